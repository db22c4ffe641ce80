/*
 * Describes one recorded event of a LAN device: its id, the device's id and name, a trigger text,
 * three timestamps, image and video sizes and a video-deleted flag. It is both a GWT RPC bean and,
 * through @XmlRootElement, a JAXB root element, so both mechanisms rely on the public no-argument
 * constructor.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Event implements IsSerializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every field is a wrapper or Date that starts at null, so sizes and the flag must be
	 * null-checked before unboxing. No equals or hashCode is defined, so events compare by
	 * identity.
	 */
	private Integer eventId;
	private Integer lanDeviceId;
	private String lanDeviceName;
	private String eventTrigger;
	private Date dateEvent;
	private Date dateStarted;
	private Date dateStopped;
	private Integer imageFileSize;
	private Integer videoFileSize;
	private Boolean videoDeleted;

	public Event() {
	}

	public Integer getEventId() {
		return eventId;
	}

	public void setEventId(Integer eventId) {
		this.eventId = eventId;
	}

	public Integer getLanDeviceId() {
		return lanDeviceId;
	}

	public void setLanDeviceId(Integer lanDeviceId) {
		this.lanDeviceId = lanDeviceId;
	}

	public String getLanDeviceName() {
		return lanDeviceName;
	}

	public void setLanDeviceName(String lanDeviceName) {
		this.lanDeviceName = lanDeviceName;
	}

	public String getEventTrigger() {
		return eventTrigger;
	}

	public void setEventTrigger(String eventTrigger) {
		this.eventTrigger = eventTrigger;
	}

	/**
	 * Returns the stored Date itself, so changing it through the result changes this event.
	 */
	public Date getDateEvent() {
		return dateEvent;
	}

	public void setDateEvent(Date dateEvent) {
		this.dateEvent = dateEvent;
	}

	public Date getDateStarted() {
		return dateStarted;
	}

	public void setDateStarted(Date dateStarted) {
		this.dateStarted = dateStarted;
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

	public Boolean getVideoDeleted() {
		return videoDeleted;
	}

	public void setVideoDeleted(Boolean videoDeleted) {
		this.videoDeleted = videoDeleted;
	}
}
