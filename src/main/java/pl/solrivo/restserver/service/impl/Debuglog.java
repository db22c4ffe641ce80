/*
 * Jackson-bound bean for one client log record: the public no-argument constructor and the setter
 * pairs let Jackson fill it from JSON. @JsonIgnoreProperties makes it skip JSON fields it does not
 * know instead of failing the request. All fields are boxed types, so any field absent from the
 * JSON stays null.
 */
package pl.solrivo.restserver.service.impl;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One log line posted by a gateway client (POST /gd/{mac}/logs), stored as a DebuglogEntity.
 * The log level is the log4c priority (0 FATAL ... 1000 UNKNOWN).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Debuglog implements Serializable {

	private static final long serialVersionUID = 1L;

	private String file;
	private Integer line;
	private String loggerName;
	private Integer logLevel;
	private String message;
	private String ndc;
	private String thread;
	/**
	 * The timestamp comes as two separate Long fields, timestampSec and timestampUSec. Either may
	 * be null, so readers must check both before combining them.
	 */
	private Long timestampSec;
	private Long timestampUSec;

	public Debuglog() {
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

	public String getLoggerName() {
		return loggerName;
	}

	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}

	public Integer getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Integer logLevel) {
		this.logLevel = logLevel;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getNdc() {
		return ndc;
	}

	public void setNdc(String ndc) {
		this.ndc = ndc;
	}

	public String getThread() {
		return thread;
	}

	public void setThread(String thread) {
		this.thread = thread;
	}

	public Long getTimestampSec() {
		return timestampSec;
	}

	public void setTimestampSec(Long timestampSec) {
		this.timestampSec = timestampSec;
	}

	public Long getTimestampUSec() {
		return timestampUSec;
	}

	public void setTimestampUSec(Long timestampUSec) {
		this.timestampUSec = timestampUSec;
	}
}
