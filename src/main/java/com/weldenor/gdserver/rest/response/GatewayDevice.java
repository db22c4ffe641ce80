/*
 * Data bean describing a connected gateway device: its MAC, public and local addresses, version
 * and build, device type, connection time, last keep-alive, and flags for connection encryption
 * and kinds of device. The numbers are nullable wrappers, while the five flags are primitives that
 * default to false.
 */
package com.weldenor.gdserver.rest.response;

import java.util.Date;

/** A gateway device (gdclient) as the gdserver knows it while it is connected. */
public class GatewayDevice {
	private String mac;
	private String publicIpAddress;
	private String localIpAddress;
	/**
	 * The three version fields are Integer, so a device that reports none leaves them null instead
	 * of 0.
	 */
	private Integer versionMajor;
	private Integer versionMinor;
	private Integer buildNo;
	/**
	 * A raw number; the doc comment on getDeviceType names the one value described here.
	 */
	private Integer deviceType;
	/**
	 * A Date, while lastAlive is a raw millisecond count. To compare the two, use
	 * connectedDate.getTime().
	 */
	private Date connectedDate;
	private Long lastAlive;
	/**
	 * Primitive booleans: an unset flag reads false, so a false flag can't be told apart from one
	 * that was never reported.
	 */
	private boolean encryptedControlConnection;
	/**
	 * gateway, embedded, nas and stargate are independent flags, and nothing here stops more than
	 * one of them being true.
	 */
	private boolean gateway;
	private boolean embedded;
	private boolean nas;
	private boolean stargate;

	public GatewayDevice() {
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getPublicIpAddress() {
		return publicIpAddress;
	}

	public void setPublicIpAddress(String publicIpAddress) {
		this.publicIpAddress = publicIpAddress;
	}

	public String getLocalIpAddress() {
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress) {
		this.localIpAddress = localIpAddress;
	}

	public Integer getVersionMajor() {
		return versionMajor;
	}

	public void setVersionMajor(Integer versionMajor) {
		this.versionMajor = versionMajor;
	}

	public Integer getVersionMinor() {
		return versionMinor;
	}

	public void setVersionMinor(Integer versionMinor) {
		this.versionMinor = versionMinor;
	}

	public Integer getBuildNo() {
		return buildNo;
	}

	public void setBuildNo(Integer buildNo) {
		this.buildNo = buildNo;
	}

	/** 0x10 (16) is a camera with an integrated gateway client. */
	public Integer getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(Integer deviceType) {
		this.deviceType = deviceType;
	}

	public Date getConnectedDate() {
		return connectedDate;
	}

	public void setConnectedDate(Date connectedDate) {
		this.connectedDate = connectedDate;
	}

	/** Time of the last keep-alive, in milliseconds since the epoch. */
	public Long getLastAlive() {
		return lastAlive;
	}

	public void setLastAlive(Long lastAlive) {
		this.lastAlive = lastAlive;
	}

	public boolean isEncryptedControlConnection() {
		return encryptedControlConnection;
	}

	public void setEncryptedControlConnection(boolean encryptedControlConnection) {
		this.encryptedControlConnection = encryptedControlConnection;
	}

	public boolean isGateway() {
		return gateway;
	}

	public void setGateway(boolean gateway) {
		this.gateway = gateway;
	}

	public boolean isEmbedded() {
		return embedded;
	}

	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	public boolean isNas() {
		return nas;
	}

	public void setNas(boolean nas) {
		this.nas = nas;
	}

	public boolean isStargate() {
		return stargate;
	}

	public void setStargate(boolean stargate) {
		this.stargate = stargate;
	}

}
