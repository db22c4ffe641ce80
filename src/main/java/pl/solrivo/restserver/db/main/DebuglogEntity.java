/*
 * Maps one row of the debuglog table to a JPA entity: a sequence-generated key plus optional text,
 * timestamp and integer columns that describe a log record with device and user context. Values
 * are set and read only through the accessors. equals and hashCode compare every field, the id
 * included, while toString prints the id alone.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "debuglog")
public class DebuglogEntity implements Serializable {

	/**
	 * A fixed serialVersionUID keeps previously serialized instances readable after recompilation,
	 * as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The key comes from the database sequence debuglog_seq. With allocationSize 1 each persist
	 * draws exactly one value, and the id stays null until the entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "debuglog_seq")
	@SequenceGenerator(name = "debuglog_seq", sequenceName = "debuglog_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "debuglog_id")
	private Integer debuglogId;

	/**
	 * Every column besides the key is optional, so each of these fields may be null, and the
	 * comparisons below handle null explicitly.
	 */
	@Basic(optional = true)
	@Column(name = "mac")
	private String mac;

	@Basic(optional = true)
	@Column(name = "username")
	private String username;

	@Basic(optional = true)
	@Column(name = "logger_name")
	private String loggerName;

	@Basic(optional = true)
	@Column(name = "log_level")
	private String logLevel;

	@Basic(optional = true)
	@Column(name = "ndc")
	private String ndc;

	@Basic(optional = true)
	@Column(name = "message")
	private String message;

	@Basic(optional = true)
	@Column(name = "thread")
	private String thread;

	/**
	 * TIMESTAMP keeps both the date and the time of day when the value is written to the column.
	 */
	@Basic(optional = true)
	@Column(name = "timestamp")
	@Temporal(TemporalType.TIMESTAMP)
	private Date timestamp;

	@Basic(optional = true)
	@Column(name = "file")
	private String file;

	@Basic(optional = true)
	@Column(name = "line")
	private Integer line;


	/**
	 * JPA needs this public no-argument constructor to create instances when it reads rows.
	 */
	public DebuglogEntity() {
	}

	public Integer getDebuglogId() {
		return debuglogId;
	}

	public void setDebuglogId(Integer debuglogId) {
		this.debuglogId = debuglogId;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getLoggerName() {
		return loggerName;
	}

	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public String getNdc() {
		return ndc;
	}

	public void setNdc(String ndc) {
		this.ndc = ndc;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getThread() {
		return thread;
	}

	public void setThread(String thread) {
		this.thread = thread;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public Integer getLine() {
		return line;
	}

	public void setLine(Integer line) {
		this.line = line;
	}

	/**
	 * Folds each field into the result as result = 31 * result + fieldHash, using 0 for null, in
	 * declaration order; int overflow wraps silently. Because the generated id takes part, the
	 * value computed before persist differs from the one after the sequence fills the id.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (debuglogId == null ? 0 : debuglogId.hashCode());
		result = prime * result + (mac == null ? 0 : mac.hashCode());
		result = prime * result + (username == null ? 0 : username.hashCode());
		result = prime * result + (loggerName == null ? 0 : loggerName.hashCode());
		result = prime * result + (logLevel == null ? 0 : logLevel.hashCode());
		result = prime * result + (ndc == null ? 0 : ndc.hashCode());
		result = prime * result + (message == null ? 0 : message.hashCode());
		result = prime * result + (thread == null ? 0 : thread.hashCode());
		result = prime * result + (timestamp == null ? 0 : timestamp.hashCode());
		result = prime * result + (file == null ? 0 : file.hashCode());
		result = prime * result + (line == null ? 0 : line.hashCode());
		return result;
	}

	/**
	 * Two entries are equal only when they have the same runtime class and all eleven fields
	 * match, with two nulls counting as a match. A subclass instance never equals a
	 * DebuglogEntity.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DebuglogEntity other = (DebuglogEntity) obj;
		// Each block below follows the same pattern: a null field matches only a null counterpart,
		// and otherwise the field's own equals decides.
		if (debuglogId == null) {
			if (other.debuglogId != null)
				return false;
		} else if (!debuglogId.equals(other.debuglogId))
			return false;
		if (mac == null) {
			if (other.mac != null)
				return false;
		} else if (!mac.equals(other.mac))
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		if (loggerName == null) {
			if (other.loggerName != null)
				return false;
		} else if (!loggerName.equals(other.loggerName))
			return false;
		if (logLevel == null) {
			if (other.logLevel != null)
				return false;
		} else if (!logLevel.equals(other.logLevel))
			return false;
		if (ndc == null) {
			if (other.ndc != null)
				return false;
		} else if (!ndc.equals(other.ndc))
			return false;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		if (thread == null) {
			if (other.thread != null)
				return false;
		} else if (!thread.equals(other.thread))
			return false;
		if (timestamp == null) {
			if (other.timestamp != null)
				return false;
		} else if (!timestamp.equals(other.timestamp))
			return false;
		if (file == null) {
			if (other.file != null)
				return false;
		} else if (!file.equals(other.file))
			return false;
		if (line == null) {
			if (other.line != null)
				return false;
		} else if (!line.equals(other.line))
			return false;
		return true;
	}

	/**
	 * Only the id is printed, so an unsaved entry shows debuglogId=null.
	 */
	@Override
	public String toString() {
		return "DebuglogEntity [debuglogId=" + debuglogId + "]";
	}

}
