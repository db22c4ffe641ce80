/*
 * JPA entity for a row of the event table. It holds a sequence-generated key, a trigger string,
 * several optional timestamps, two file sizes, two soft-delete flags with a date, and a required
 * link to a LanDeviceEntity through landevice_id. There is no conversion to a transfer object
 * here, so state is read and written only through the accessors. equals and hashCode include the
 * linked device, which means they delegate to LanDeviceEntity's own methods.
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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "event")
public class EventEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled from event_seq on persist, one value per insert because allocationSize is 1; it is
	 * null before that.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "event_seq")
	@SequenceGenerator(name = "event_seq", sequenceName = "event_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "event_id")
	private Integer eventId;

	@Basic(optional = true)
	@Column(name = "eventtrigger")
	private String eventtrigger;

	/**
	 * Each of the six date fields is stored as TIMESTAMP, which keeps the date and the time of
	 * day. Any of them may be null, so a caller cannot assume one has been set.
	 */
	@Basic(optional = true)
	@Column(name = "date_event")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateEvent;

	@Basic(optional = true)
	@Column(name = "date_start_requested")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateStartRequested;

	@Basic(optional = true)
	@Column(name = "date_started")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateStarted;

	@Basic(optional = true)
	@Column(name = "date_stop_requested")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateStopRequested;

	@Basic(optional = true)
	@Column(name = "date_stopped")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateStopped;

	/**
	 * Both sizes are nullable Integer values, so they cannot exceed 2147483647.
	 */
	@Basic(optional = true)
	@Column(name = "image_file_size")
	private Integer imageFileSize;

	@Basic(optional = true)
	@Column(name = "video_file_size")
	private Integer videoFileSize;

	/**
	 * The column is non-optional, so the field starts at false. A newly constructed event
	 * therefore persists as not deleted unless a setter changes it.
	 */
	@Basic(optional = false)
	@Column(name = "deleted")
	private Boolean deleted = false;

	/**
	 * Uses the same default as deleted. deletedVideoDate below is a separate nullable column, so
	 * setting this flag does not fill in a date by itself.
	 */
	@Basic(optional = false)
	@Column(name = "deleted_video")
	private Boolean deletedVideo = false;

	@Basic(optional = true)
	@Column(name = "deleted_video_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date deletedVideoDate;

	/**
	 * Required many-to-one link: the device must be set before persisting. Under JPA defaults a
	 * many-to-one is fetched eagerly, so loading an event also loads its device.
	 */
	@ManyToOne(optional = false)
	@JoinColumn(name = "landevice_id", referencedColumnName = "landevice_id")
	private LanDeviceEntity lanDevice;


	/**
	 * No-argument constructor used by JPA; it leaves both flags at false and every other field
	 * null.
	 */
	public EventEntity() {
	}

	public Integer getEventId() {
		return eventId;
	}

	public void setEventId(Integer eventId) {
		this.eventId = eventId;
	}

	public String getEventtrigger() {
		return eventtrigger;
	}

	public void setEventtrigger(String eventtrigger) {
		this.eventtrigger = eventtrigger;
	}

	public Date getDateEvent() {
		return dateEvent;
	}

	public void setDateEvent(Date dateEvent) {
		this.dateEvent = dateEvent;
	}

	public Date getDateStartRequested() {
		return dateStartRequested;
	}

	public void setDateStartRequested(Date dateStartRequested) {
		this.dateStartRequested = dateStartRequested;
	}

	public Date getDateStarted() {
		return dateStarted;
	}

	public void setDateStarted(Date dateStarted) {
		this.dateStarted = dateStarted;
	}

	public Date getDateStopRequested() {
		return dateStopRequested;
	}

	public void setDateStopRequested(Date dateStopRequested) {
		this.dateStopRequested = dateStopRequested;
	}

	public Date getDateStopped() {
		return dateStopped;
	}

	public void setDateStopped(Date dateStopped) {
		this.dateStopped = dateStopped;
	}

	public Integer getImageFileSize() {
		return imageFileSize;
	}

	public void setImageFileSize(Integer imageFileSize) {
		this.imageFileSize = imageFileSize;
	}

	public Integer getVideoFileSize() {
		return videoFileSize;
	}

	public void setVideoFileSize(Integer videoFileSize) {
		this.videoFileSize = videoFileSize;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Boolean getDeletedVideo() {
		return deletedVideo;
	}

	public void setDeletedVideo(Boolean deletedVideo) {
		this.deletedVideo = deletedVideo;
	}

	public Date getDeletedVideoDate() {
		return deletedVideoDate;
	}

	public void setDeletedVideoDate(Date deletedVideoDate) {
		this.deletedVideoDate = deletedVideoDate;
	}

	public LanDeviceEntity getLanDevice() {
		return lanDevice;
	}

	public void setLanDevice(LanDeviceEntity lanDevice) {
		this.lanDevice = lanDevice;
	}

	/**
	 * Combines all thirteen fields with the factor 31 in declaration order, counting null as 0.
	 * The last step calls lanDevice.hashCode(), so the result depends on how that class hashes,
	 * and it changes once the sequence fills eventId.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (eventId == null ? 0 : eventId.hashCode());
		result = prime * result + (eventtrigger == null ? 0 : eventtrigger.hashCode());
		result = prime * result + (dateEvent == null ? 0 : dateEvent.hashCode());
		result = prime * result + (dateStartRequested == null ? 0 : dateStartRequested.hashCode());
		result = prime * result + (dateStarted == null ? 0 : dateStarted.hashCode());
		result = prime * result + (dateStopRequested == null ? 0 : dateStopRequested.hashCode());
		result = prime * result + (dateStopped == null ? 0 : dateStopped.hashCode());
		result = prime * result + (imageFileSize == null ? 0 : imageFileSize.hashCode());
		result = prime * result + (videoFileSize == null ? 0 : videoFileSize.hashCode());
		// Boolean.hashCode gives 1231 for true and 1237 for false, so the flags contribute even at
		// their default value.
		result = prime * result + (deleted == null ? 0 : deleted.hashCode());
		result = prime * result + (deletedVideo == null ? 0 : deletedVideo.hashCode());
		result = prime * result + (deletedVideoDate == null ? 0 : deletedVideoDate.hashCode());
		result = prime * result + (lanDevice == null ? 0 : lanDevice.hashCode());
		return result;
	}

	/**
	 * Equal only for the same runtime class with all thirteen fields matching, where null matches
	 * only null. The device comparison goes through LanDeviceEntity.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EventEntity other = (EventEntity) obj;
		if (eventId == null) {
			if (other.eventId != null)
				return false;
		} else if (!eventId.equals(other.eventId))
			return false;
		if (eventtrigger == null) {
			if (other.eventtrigger != null)
				return false;
		} else if (!eventtrigger.equals(other.eventtrigger))
			return false;
		// Dates match only when Date.equals holds, which means both have the same millisecond
		// value from getTime().
		if (dateEvent == null) {
			if (other.dateEvent != null)
				return false;
		} else if (!dateEvent.equals(other.dateEvent))
			return false;
		if (dateStartRequested == null) {
			if (other.dateStartRequested != null)
				return false;
		} else if (!dateStartRequested.equals(other.dateStartRequested))
			return false;
		if (dateStarted == null) {
			if (other.dateStarted != null)
				return false;
		} else if (!dateStarted.equals(other.dateStarted))
			return false;
		if (dateStopRequested == null) {
			if (other.dateStopRequested != null)
				return false;
		} else if (!dateStopRequested.equals(other.dateStopRequested))
			return false;
		if (dateStopped == null) {
			if (other.dateStopped != null)
				return false;
		} else if (!dateStopped.equals(other.dateStopped))
			return false;
		if (imageFileSize == null) {
			if (other.imageFileSize != null)
				return false;
		} else if (!imageFileSize.equals(other.imageFileSize))
			return false;
		if (videoFileSize == null) {
			if (other.videoFileSize != null)
				return false;
		} else if (!videoFileSize.equals(other.videoFileSize))
			return false;
		if (deleted == null) {
			if (other.deleted != null)
				return false;
		} else if (!deleted.equals(other.deleted))
			return false;
		if (deletedVideo == null) {
			if (other.deletedVideo != null)
				return false;
		} else if (!deletedVideo.equals(other.deletedVideo))
			return false;
		if (deletedVideoDate == null) {
			if (other.deletedVideoDate != null)
				return false;
		} else if (!deletedVideoDate.equals(other.deletedVideoDate))
			return false;
		if (lanDevice == null) {
			if (other.lanDevice != null)
				return false;
		} else if (!lanDevice.equals(other.lanDevice))
			return false;
		return true;
	}

	/**
	 * Prints only the id, so an unsaved event shows eventId=null.
	 */
	@Override
	public String toString() {
		return "EventEntity [eventId=" + eventId + "]";
	}

}
