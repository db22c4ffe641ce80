/*
 * Maps one row of the landeviceparam table to a JPA entity: a named parameter with a local value
 * and a remote value, owned by one LanDeviceEntity through the landevice_id foreign key. The id
 * comes from the landeviceparam_seq sequence when the entity is persisted, while the constructors
 * let callers build instances with the id already set. Equality and hashing compare the id, name,
 * value and remoteValue but not the owning device, so two parameters with the same fields under
 * different devices count as equal.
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
@Table(name = "landeviceparam")
public class LanDeviceParamEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * allocationSize = 1 makes the provider take one value from the database sequence for each
	 * insert instead of reserving a block of ids.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "landeviceparam_seq")
	@SequenceGenerator(name = "landeviceparam_seq", sequenceName = "landeviceparam_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "landeviceparam_id")
	private Integer lanDeviceParamId;

	/**
	 * Marked non-optional, so a name must be set before the entity is persisted.
	 */
	@Basic(optional = false)
	@Column(name = "name")
	private String name;

	@Basic(optional = true)
	@Column(name = "value")
	private String value;

	@Basic(optional = true)
	@Column(name = "remote_value")
	private String remoteValue;

	/**
	 * Non-optional, so each parameter must reference a device before it is persisted; the join
	 * uses landevice_id on both tables.
	 */
	@ManyToOne(optional = false)
	@JoinColumn(name = "landevice_id", referencedColumnName = "landevice_id")
	private LanDeviceEntity lanDevice;


	public LanDeviceParamEntity() {
	}

	/**
	 * Builds an instance that carries only an id, leaving the name, values and device null.
	 */
	public LanDeviceParamEntity(Integer lanDeviceParamId) {
		this.lanDeviceParamId = lanDeviceParamId;
	}

	/**
	 * Sets the scalar columns but not lanDevice, so setLanDevice must still be called before
	 * persisting because the relation is required.
	 */
	public LanDeviceParamEntity(Integer lanDeviceParamId, String name, String value, String remoteValue) {
		this.lanDeviceParamId = lanDeviceParamId;
		this.name = name;
		this.value = value;
		this.remoteValue = remoteValue;
	}

	public Integer getLanDeviceParamId() {
		return lanDeviceParamId;
	}

	public void setLanDeviceParamId(Integer lanDeviceParamId) {
		this.lanDeviceParamId = lanDeviceParamId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getRemoteValue() {
		return remoteValue;
	}

	public void setRemoteValue(String remoteValue) {
		this.remoteValue = remoteValue;
	}

	public LanDeviceEntity getLanDevice() {
		return lanDevice;
	}

	public void setLanDevice(LanDeviceEntity lanDevice) {
		this.lanDevice = lanDevice;
	}

	/**
	 * Folds the four scalar fields with multiplier 31 and counts nulls as 0; for example, with all
	 * four null the result is 1→31→961→29791→923521. The device is left out, which matches equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (lanDeviceParamId == null ? 0 : lanDeviceParamId.hashCode());
		result = prime * result + (name == null ? 0 : name.hashCode());
		result = prime * result + (value == null ? 0 : value.hashCode());
		result = prime * result + (remoteValue == null ? 0 : remoteValue.hashCode());
		return result;
	}

	/**
	 * Requires the exact same runtime class, then compares the same four fields null-safely, where
	 * a null field matches only a null field, and returns false at the first difference.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LanDeviceParamEntity other = (LanDeviceParamEntity) obj;
		if (lanDeviceParamId == null) {
			if (other.lanDeviceParamId != null)
				return false;
		} else if (!lanDeviceParamId.equals(other.lanDeviceParamId))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		if (remoteValue == null) {
			if (other.remoteValue != null)
				return false;
		} else if (!remoteValue.equals(other.remoteValue))
			return false;
		return true;
	}

	/**
	 * Prints only the id, which keeps the device relation and the values out of the string.
	 */
	@Override
	public String toString() {
		return "LanDeviceParamEntity [lanDeviceParamId=" + lanDeviceParamId + "]";
	}

}
