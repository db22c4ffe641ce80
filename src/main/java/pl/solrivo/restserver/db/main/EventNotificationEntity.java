/*
 * JPA entity for a row of the eventnotification table. It ties a required token and an optional
 * notification type to a required LanDeviceEntity through landevice_id. equals and hashCode cover
 * all four fields, including the linked device, whose own methods they call.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;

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

@Entity
@Table(name = "eventnotification")
public class EventNotificationEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key comes from eventnotification_seq, one value per persist because allocationSize is 1.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "eventnotification_seq")
	@SequenceGenerator(name = "eventnotification_seq", sequenceName = "eventnotification_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "eventnotification_id")
	private Integer eventNotificationId;

	/**
	 * Non-optional column, so a notification row must have a token when it is persisted.
	 */
	@Basic(optional = false)
	@Column(name = "token")
	private String token;

	@Basic(optional = true)
	@Column(name = "notification_type")
	private String notificationType;

	/**
	 * Mandatory many-to-one link: the device must be assigned before persist. JPA's default eager
	 * fetch loads it together with the notification.
	 */
	@ManyToOne(optional = false)
	@JoinColumn(name = "landevice_id", referencedColumnName = "landevice_id")
	private LanDeviceEntity lanDevice;


	public EventNotificationEntity() {
	}

	public Integer getEventNotificationId() {
		return eventNotificationId;
	}

	public void setEventNotificationId(Integer eventNotificationId) {
		this.eventNotificationId = eventNotificationId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}

	public LanDeviceEntity getLanDevice() {
		return lanDevice;
	}

	public void setLanDevice(LanDeviceEntity lanDevice) {
		this.lanDevice = lanDevice;
	}

	/**
	 * Example with id 2 and all other fields null: 31*1+2=33, then 1023, 31713, 983103. When a
	 * device is set, its term calls LanDeviceEntity.hashCode.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (eventNotificationId == null ? 0 : eventNotificationId.hashCode());
		result = prime * result + (token == null ? 0 : token.hashCode());
		result = prime * result + (notificationType == null ? 0 : notificationType.hashCode());
		result = prime * result + (lanDevice == null ? 0 : lanDevice.hashCode());
		return result;
	}

	/**
	 * Equal only for the same runtime class with matching id, token, type and device. A field that
	 * is null on one side matches only null on the other.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EventNotificationEntity other = (EventNotificationEntity) obj;
		if (eventNotificationId == null) {
			if (other.eventNotificationId != null)
				return false;
		} else if (!eventNotificationId.equals(other.eventNotificationId))
			return false;
		if (token == null) {
			if (other.token != null)
				return false;
		} else if (!token.equals(other.token))
			return false;
		if (notificationType == null) {
			if (other.notificationType != null)
				return false;
		} else if (!notificationType.equals(other.notificationType))
			return false;
		if (lanDevice == null) {
			if (other.lanDevice != null)
				return false;
		} else if (!lanDevice.equals(other.lanDevice))
			return false;
		return true;
	}

	/**
	 * Prints only the id, which is null until the entity is persisted.
	 */
	@Override
	public String toString() {
		return "EventNotificationEntity [eventNotificationId=" + eventNotificationId + "]";
	}

}
