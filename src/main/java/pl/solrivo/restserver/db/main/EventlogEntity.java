/*
 * JPA entity for a row of the eventlog table. It records a timestamp together with an event's
 * source, that source's MAC and IP, a type, a status and a description, and it converts to the
 * Eventlog transfer object. toDTO copies all eight fields into a new DTO, and toDTOs applies it
 * across a list. dump prints every field, while toString prints only the id.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

import pl.solrivo.hm.WebViewer.shared.model.Eventlog;

@Entity
@Table(name = "eventlog")
public class EventlogEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The field and column are named event_id, but the key is drawn from eventlog_seq, one value
	 * per persist because allocationSize is 1.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "eventlog_seq")
	@SequenceGenerator(name = "eventlog_seq", sequenceName = "eventlog_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "event_id")
	private Integer eventId;

	/**
	 * This is the only required column besides the key, so a timestamp must be set before
	 * persisting; it keeps both date and time of day.
	 */
	@Basic(optional = false)
	@Column(name = "timestamp")
	@Temporal(TemporalType.TIMESTAMP)
	private Date timestamp;

	@Basic(optional = true)
	@Column(name = "source")
	private String source;

	@Basic(optional = true)
	@Column(name = "source_mac")
	private String sourceMac;

	@Basic(optional = true)
	@Column(name = "source_ip")
	private String sourceIp;

	@Basic(optional = true)
	@Column(name = "event_type")
	private String eventType;

	@Basic(optional = true)
	@Column(name = "status")
	private String status;

	@Basic(optional = true)
	@Column(name = "description")
	private String description;


	/**
	 * No-argument constructor required by JPA.
	 */
	public EventlogEntity() {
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

	/**
	 * Creates a new Eventlog on each call and copies every field into it. The timestamp is passed
	 * as the same Date reference the entity holds.
	 */
	public Eventlog toDTO() {
		Eventlog eventlog = new Eventlog();
		eventlog.setEventId(eventId);
		eventlog.setTimestamp(timestamp);
		eventlog.setSource(source);
		eventlog.setSourceMac(sourceMac);
		eventlog.setSourceIp(sourceIp);
		eventlog.setEventType(eventType);
		eventlog.setStatus(status);
		eventlog.setDescription(description);
		return eventlog;
	}

	/**
	 * Converts the entries in list order into a new ArrayList. An empty input gives an empty list,
	 * a null input throws NullPointerException from the loop, and a null element throws at its
	 * toDTO call.
	 */
	public static List<Eventlog> toDTOs(List<EventlogEntity> eventlogs) {
		List<Eventlog> dtos = new ArrayList<Eventlog>();
		for (EventlogEntity eventlog : eventlogs) {
			dtos.add(eventlog.toDTO());
		}
		return dtos;
	}

	/**
	 * Lists every field, unlike toString, which keeps only the id; Date fields appear in
	 * Date.toString format.
	 */
	public String dump() {
		return "EventlogEntity [eventId=" + eventId + ", timestamp=" + timestamp + ", source=" + source + ", sourceMac=" + sourceMac
				+ ", sourceIp=" + sourceIp + ", eventType=" + eventType + ", status=" + status + ", description=" + description + "]";
	}

	/**
	 * Mixes the eight fields with the factor 31 in declaration order, counting null as 0. Because
	 * eventId takes part, the value before persist differs from the value after.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (eventId == null ? 0 : eventId.hashCode());
		result = prime * result + (timestamp == null ? 0 : timestamp.hashCode());
		result = prime * result + (source == null ? 0 : source.hashCode());
		result = prime * result + (sourceMac == null ? 0 : sourceMac.hashCode());
		result = prime * result + (sourceIp == null ? 0 : sourceIp.hashCode());
		result = prime * result + (eventType == null ? 0 : eventType.hashCode());
		result = prime * result + (status == null ? 0 : status.hashCode());
		result = prime * result + (description == null ? 0 : description.hashCode());
		return result;
	}

	/**
	 * Equal only for the same runtime class with all eight fields matching, where each null
	 * matches only null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EventlogEntity other = (EventlogEntity) obj;
		if (eventId == null) {
			if (other.eventId != null)
				return false;
		} else if (!eventId.equals(other.eventId))
			return false;
		// The timestamp matches only when Date.equals holds, meaning both have the same
		// millisecond value.
		if (timestamp == null) {
			if (other.timestamp != null)
				return false;
		} else if (!timestamp.equals(other.timestamp))
			return false;
		if (source == null) {
			if (other.source != null)
				return false;
		} else if (!source.equals(other.source))
			return false;
		if (sourceMac == null) {
			if (other.sourceMac != null)
				return false;
		} else if (!sourceMac.equals(other.sourceMac))
			return false;
		if (sourceIp == null) {
			if (other.sourceIp != null)
				return false;
		} else if (!sourceIp.equals(other.sourceIp))
			return false;
		if (eventType == null) {
			if (other.eventType != null)
				return false;
		} else if (!eventType.equals(other.eventType))
			return false;
		if (status == null) {
			if (other.status != null)
				return false;
		} else if (!status.equals(other.status))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		return true;
	}

	/**
	 * The output is kept short; dump gives the full contents.
	 */
	@Override
	public String toString() {
		return "EventlogEntity [eventId=" + eventId + "]";
	}

}
