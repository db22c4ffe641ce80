/*
 * Holds an id, a device class and a driver class; the driver class is the kind of key
 * CameraVivotekGeneric.init passes to findDeviceDescByDriverclass.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.Objects;

/**
 * Device description of a LAN device (the DTO of DeviceDescEntity).
 */
public class DeviceDesc implements IsSerializable {

	private static final long serialVersionUID = 1L;

	private Integer deviceDescId;
	private String classDevice;
	private String driverclass;

	public DeviceDesc() {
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

	public String getDriverclass() {
		return driverclass;
	}

	public void setDriverclass(String driverclass) {
		this.driverclass = driverclass;
	}

	@Override
	public int hashCode() {
		// Equality covers all three fields, the id included, so two unsaved descriptions with null
		// ids and equal class names are equal.
		return Objects.hash(deviceDescId, classDevice, driverclass);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Exact class match: an instance of a subclass never equals a DeviceDesc.
		if (obj == null || getClass() != obj.getClass())
			return false;
		DeviceDesc other = (DeviceDesc) obj;
		return Objects.equals(deviceDescId, other.deviceDescId)
				&& Objects.equals(classDevice, other.classDevice)
				&& Objects.equals(driverclass, other.driverclass);
	}
}
