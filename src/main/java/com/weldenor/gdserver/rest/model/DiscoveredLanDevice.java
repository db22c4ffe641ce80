/*
 * Data bean for one discovered LAN device, holding its MAC and IP address, an optional port, a
 * display name and the name of the driver meant to handle it.
 */
package com.weldenor.gdserver.rest.model;

/** A device the gateway device found in its LAN. */
public class DiscoveredLanDevice {
	private String mac;
	private String ipAddress;
	/**
	 * Integer rather than int, so an unknown port stays null instead of reading as 0.
	 */
	private Integer port;
	private String name;
	private String deviceDriver;

	public DiscoveredLanDevice() {
	}

	/**
	 * Leaves port and deviceDriver null, so they have to be filled through their setters when
	 * known.
	 */
	public DiscoveredLanDevice(String mac, String ipAddress, String name) {
		this.mac = mac;
		this.ipAddress = ipAddress;
		this.name = name;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Name of the driver bean of the device (e.g. CameraVivotekGeneric). */
	public String getDeviceDriver() {
		return deviceDriver;
	}

	public void setDeviceDriver(String deviceDriver) {
		this.deviceDriver = deviceDriver;
	}

}
