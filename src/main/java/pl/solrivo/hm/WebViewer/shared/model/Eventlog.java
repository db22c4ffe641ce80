/*
 * Holds one event-log row as a GWT RPC bean: id, timestamp, source name with its MAC and IP, event
 * type, status and description. equals and hashCode cover all eight fields. Source and event type
 * are plain strings, and nothing in this class ties them to the EventlogSource, GCEventType or
 * LDEventType enums.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.Date;
import java.util.Objects;

public class Eventlog implements IsSerializable {

	private static final long serialVersionUID = 1L;

	private Integer eventId;
	/**
	 * Compared through Date.equals, which compares millisecond values. The getter returns this
	 * same mutable Date, so changing it alters the row's equality and hash.
	 */
	private Date timestamp;
	private String source;
	private String sourceMac;
	private String sourceIp;
	private String eventType;
	private String status;
	private String description;

	public Eventlog() {
	}

	public Integer getEventId() {
		return eventId;
	}

	public void setEventId(Integer eventId) {
		this.eventId = eventId;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSourceMac() {
		return sourceMac;
	}

	public void setSourceMac(String sourceMac) {
		this.sourceMac = sourceMac;
	}

	public String getSourceIp() {
		return sourceIp;
	}

	public void setSourceIp(String sourceIp) {
		this.sourceIp = sourceIp;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public int hashCode() {
		return Objects.hash(eventId, timestamp, source, sourceMac, sourceIp, eventType, status, description);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Comparing getClass() rather than using instanceof keeps equality symmetric: a subclass
		// instance never equals a plain Eventlog.
		if (obj == null || getClass() != obj.getClass())
			return false;
		Eventlog other = (Eventlog) obj;
		return Objects.equals(eventId, other.eventId)
				&& Objects.equals(timestamp, other.timestamp)
				&& Objects.equals(source, other.source)
				&& Objects.equals(sourceMac, other.sourceMac)
				&& Objects.equals(sourceIp, other.sourceIp)
				&& Objects.equals(eventType, other.eventType)
				&& Objects.equals(status, other.status)
				&& Objects.equals(description, other.description);
	}
}
