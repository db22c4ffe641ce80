/*
 * Maps the share table: a generated id, an optional email and name, a required LanDeviceEntity and
 * an optional UserEntity. Equality and hashing look at the LAN device only through its
 * getLanDeviceId value. The user is compared through UserEntity.equals, which checks that user's
 * columns.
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
@Table(name = "share")
public class ShareEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "share_seq")
	@SequenceGenerator(name = "share_seq", sequenceName = "share_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "share_id")
	private Integer shareId;

	@Basic(optional = true)
	@Column(name = "email")
	private String email;

	@Basic(optional = true)
	@Column(name = "name")
	private String name;

	/**
	 * The device link is declared non-optional, so landevice_id is a required column, while the
	 * user_id link below may be null.
	 */
	@ManyToOne(optional = false)
	@JoinColumn(name = "landevice_id", referencedColumnName = "landevice_id")
	private LanDeviceEntity lanDevice;

	@ManyToOne(optional = true)
	@JoinColumn(name = "user_id", referencedColumnName = "id")
	private UserEntity user;


	public ShareEntity() {
	}

	public ShareEntity(Integer shareId) {
		this.shareId = shareId;
	}

	/**
	 * Leaves name null; only setName fills it.
	 */
	public ShareEntity(Integer shareId, String email, LanDeviceEntity lanDevice, UserEntity user) {
		this.shareId = shareId;
		this.email = email;
		this.lanDevice = lanDevice;
		this.user = user;
	}

	public Integer getShareId() {
		return shareId;
	}

	public void setShareId(Integer shareId) {
		this.shareId = shareId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LanDeviceEntity getLanDevice() {
		return lanDevice;
	}

	public void setLanDevice(LanDeviceEntity lanDevice) {
		this.lanDevice = lanDevice;
	}

	public UserEntity getUser() {
		return user;
	}

	public void setUser(UserEntity user) {
		this.user = user;
	}

	/**
	 * The device adds only the hash of its id, and adds 0 when the device or its id is null. This
	 * matches equals, which also compares devices by id rather than by object.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (shareId == null ? 0 : shareId.hashCode());
		result = prime * result + (email == null ? 0 : email.hashCode());
		result = prime * result + (name == null ? 0 : name.hashCode());
		result = prime * result + (lanDevice == null || lanDevice.getLanDeviceId() == null ? 0 : lanDevice.getLanDeviceId().hashCode());
		result = prime * result + (user == null ? 0 : user.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ShareEntity other = (ShareEntity) obj;
		if (shareId == null) {
			if (other.shareId != null)
				return false;
		} else if (!shareId.equals(other.shareId))
			return false;
		if (email == null) {
			if (other.email != null)
				return false;
		} else if (!email.equals(other.email))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		// Passes when both fields point to the same device object, including when both are null.
		// Otherwise it fails if either side is null or this device's id is null, and if not, it
		// compares the two ids. Devices with id 7 and 7 match even as separate objects, while two
		// separate devices with null ids do not.
		if (lanDevice != other.lanDevice && (lanDevice == null || other.lanDevice == null || lanDevice.getLanDeviceId() == null || !lanDevice.getLanDeviceId().equals(other.lanDevice.getLanDeviceId())))
			return false;
		// Delegates to UserEntity.equals, so two users count as the same only when all of their
		// compared columns match, the password included.
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (!user.equals(other.user))
			return false;
		return true;
	}

	/**
	 * Shows only the id; neither linked entity is read.
	 */
	@Override
	public String toString() {
		return "ShareEntity [shareId=" + shareId + "]";
	}

}
