/*
 * JPA entity for a row of the devicedesc table, with a conversion pair to and from the DeviceDesc
 * transfer object. The DTO constructor and toDTO carry only the id, classDevice and driverclass,
 * so make and model never cross that boundary in either direction. equals and hashCode, by
 * contrast, cover all five fields.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import pl.solrivo.hm.WebViewer.shared.model.DeviceDesc;

@Entity
@Table(name = "devicedesc")
public class DeviceDescEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "devicedesc_seq")
	@SequenceGenerator(name = "devicedesc_seq", sequenceName = "devicedesc_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "devicedesc_id")
	private Integer deviceDescId;

	/**
	 * This column is marked non-optional, so a row must carry a device class; the DTO constructor
	 * copies whatever value the DTO holds.
	 */
	@Basic(optional = false)
	@Column(name = "class_device")
	private String classDevice;

	@Basic(optional = true)
	@Column(name = "make")
	private String make;

	@Basic(optional = true)
	@Column(name = "model")
	private String model;

	@Basic(optional = true)
	@Column(name = "driverclass")
	private String driverclass;


	/**
	 * No-argument constructor required by JPA to instantiate rows.
	 */
	public DeviceDescEntity() {
	}

	public Integer getDeviceDescId() {
		return deviceDescId;
	}

	public void setDeviceDescId(Integer deviceDescId) {
		this.deviceDescId = deviceDescId;
	}

	public String getClassDevice() {
		return classDevice;
	}

	public void setClassDevice(String classDevice) {
		this.classDevice = classDevice;
	}

	public String getMake() {
		return make;
	}

	public void setMake(String make) {
		this.make = make;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getDriverclass() {
		return driverclass;
	}

	public void setDriverclass(String driverclass) {
		this.driverclass = driverclass;
	}

	/**
	 * Copies three fields from the DTO and leaves make and model null. A null deviceDesc raises
	 * NullPointerException at the first getter call.
	 */
	public DeviceDescEntity(DeviceDesc deviceDesc) {
		this.deviceDescId = deviceDesc.getDeviceDescId();
		this.classDevice = deviceDesc.getClassDevice();
		this.driverclass = deviceDesc.getDriverclass();
	}

	/**
	 * Builds a new DTO on each call without make or model. An entity rebuilt from that DTO through
	 * the constructor therefore has null make and model.
	 */
	public DeviceDesc toDTO() {
		DeviceDesc deviceDesc = new DeviceDesc();
		deviceDesc.setDeviceDescId(deviceDescId);
		deviceDesc.setClassDevice(classDevice);
		deviceDesc.setDriverclass(driverclass);
		return deviceDesc;
	}

	/**
	 * Example: id 5 with every other field null gives 31*1+5=36, then four more multiplications by
	 * 31 with 0 added: 1116, 34596, 1072476, 33246756.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (deviceDescId == null ? 0 : deviceDescId.hashCode());
		result = prime * result + (classDevice == null ? 0 : classDevice.hashCode());
		result = prime * result + (make == null ? 0 : make.hashCode());
		result = prime * result + (model == null ? 0 : model.hashCode());
		result = prime * result + (driverclass == null ? 0 : driverclass.hashCode());
		return result;
	}

	/**
	 * Equal only for the same runtime class with all five fields matching, where null matches only
	 * null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeviceDescEntity other = (DeviceDescEntity) obj;
		if (deviceDescId == null) {
			if (other.deviceDescId != null)
				return false;
		} else if (!deviceDescId.equals(other.deviceDescId))
			return false;
		if (classDevice == null) {
			if (other.classDevice != null)
				return false;
		} else if (!classDevice.equals(other.classDevice))
			return false;
		if (make == null) {
			if (other.make != null)
				return false;
		} else if (!make.equals(other.make))
			return false;
		if (model == null) {
			if (other.model != null)
				return false;
		} else if (!model.equals(other.model))
			return false;
		if (driverclass == null) {
			if (other.driverclass != null)
				return false;
		} else if (!driverclass.equals(other.driverclass))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "DeviceDescEntity [deviceDescId=" + deviceDescId + "]";
	}

}
