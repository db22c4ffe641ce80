/*
 * Describes one gateway client as a GWT RPC bean with three groups of data. Identity covers id,
 * MAC, name, serial number and a numeric device type, lifecycle covers activation date and a
 * deleted flag, and connection covers status, public and local addresses, a local DNS name, and
 * connect and disconnect times. equals and hashCode cover all thirteen fields, so a copy with only
 * a newer connection time or a changed status is a different value. LanDevice embeds one of these
 * and folds it into its own equality.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.Date;
import java.util.Objects;

public class GatewayClient implements IsSerializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Two connection states; status can also be null when never set, a case neither constant
	 * covers.
	 */
	public enum GatewayClientStatus implements IsSerializable {
		CONNECTED,
		DISCONNECTED
	}

	private Integer gatewayClientId;
	private String mac;
	private String name;
	private String serialNumber;
	/**
	 * Kept as a raw Integer code; no mapping to names lives in this class.
	 */
	private Integer deviceType;
	private Date activationDate;
	/**
	 * A wrapper Boolean, so null, true and false are three distinct values, and unboxing a null
	 * one throws NullPointerException.
	 */
	private Boolean deleted;
	private GatewayClientStatus status;
	private String publicIpAddress;
	private String localIpAddress;
	private String localIpAddressDns;
	/**
	 * connectedDate and disconnectedDate are stored independently: nothing here orders them or
	 * clears one when the other is set. The getters return the stored mutable Date objects.
	 */
	private Date connectedDate;
	private Date disconnectedDate;

	public GatewayClient() {
	}

	public Integer getGatewayClientId() {
		return gatewayClientId;
	}

	public void setGatewayClientId(Integer gatewayClientId) {
		this.gatewayClientId = gatewayClientId;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Integer getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(Integer deviceType) {
		this.deviceType = deviceType;
	}

	public Date getActivationDate() {
		return activationDate;
	}

	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public GatewayClientStatus getStatus() {
		return status;
	}

	public void setStatus(GatewayClientStatus status) {
		this.status = status;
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

	public String getLocalIpAddressDns() {
		return localIpAddressDns;
	}

	public void setLocalIpAddressDns(String localIpAddressDns) {
		this.localIpAddressDns = localIpAddressDns;
	}

	public Date getConnectedDate() {
		return connectedDate;
	}

	public void setConnectedDate(Date connectedDate) {
		this.connectedDate = connectedDate;
	}

	public Date getDisconnectedDate() {
		return disconnectedDate;
	}

	public void setDisconnectedDate(Date disconnectedDate) {
		this.disconnectedDate = disconnectedDate;
	}

	@Override
	public int hashCode() {
		// Every field is already an object, so nothing is boxed. Null fields add 0 before each
		// multiply by 31, and the enum status adds an identity hash, so results are not stable
		// across JVM runs.
		return Objects.hash(gatewayClientId, mac, name, serialNumber, deviceType, activationDate, deleted, status, publicIpAddress, localIpAddress, localIpAddressDns, connectedDate, disconnectedDate);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		GatewayClient other = (GatewayClient) obj;
		return Objects.equals(gatewayClientId, other.gatewayClientId)
				&& Objects.equals(mac, other.mac)
				&& Objects.equals(name, other.name)
				&& Objects.equals(serialNumber, other.serialNumber)
				&& Objects.equals(deviceType, other.deviceType)
				&& Objects.equals(activationDate, other.activationDate)
				&& Objects.equals(deleted, other.deleted)
				&& Objects.equals(status, other.status)
				&& Objects.equals(publicIpAddress, other.publicIpAddress)
				&& Objects.equals(localIpAddress, other.localIpAddress)
				&& Objects.equals(localIpAddressDns, other.localIpAddressDns)
				&& Objects.equals(connectedDate, other.connectedDate)
				&& Objects.equals(disconnectedDate, other.disconnectedDate);
	}
}
