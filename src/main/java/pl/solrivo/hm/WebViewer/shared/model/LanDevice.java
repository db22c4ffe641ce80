/*
 * Models one LAN device as a bean shared by GWT RPC and JAXB. It holds identity and network data,
 * login fields, a GatewayClient, a DeviceDesc, a DeviceProduct, a list of LanDeviceParam,
 * configuration and recording flags, and a row of has-flags for supported features. equals and
 * hashCode take in all thirty-two fields, nested objects included, so the result also depends on
 * those objects' own equality. Three nested enums carry configuration state, a device status and a
 * firmware upgrade result; the top-level LanDeviceStatus class also uses the last of these.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LanDevice implements IsSerializable {

	private static final long serialVersionUID = 1L;

	/**
	 * configurationStatus holds one of these or null. Whether it changed is tracked separately in
	 * configurationStatusChanged, and setConfigurationStatus does not update that flag.
	 */
	public enum LanDeviceConfigurationStatus implements IsSerializable {
		OK,
		MANUAL,
		FIRMWARE_UPGRADE,
		NOTSUPPORTED
	}

	/**
	 * Inside LanDevice the simple name LanDeviceStatus means this enum, hiding the top-level
	 * LanDeviceStatus class of the same package. That class must be named with its package to be
	 * reached from here.
	 */
	public enum LanDeviceStatus implements IsSerializable {
		OK,
		ERROR,
		NOTFOUND
	}

	/**
	 * Shared with the top-level LanDeviceStatus class, which stores one of these as its
	 * upgradeStatus.
	 */
	public enum FirmwareUpgradeStatus implements IsSerializable {
		SUCCESS,
		FAILURE
	}

	private Integer lanDeviceId;
	private String name;
	private String description;
	private String location;
	private Date addedDate;
	private String mac;
	private String ipAddress;
	private Integer port;
	/**
	 * user and pass are held as strings and take part in equals and hashCode like every other
	 * field.
	 */
	private String user;
	private String pass;
	private String version;
	/**
	 * Compared with GatewayClient's full thirteen-field equals, so a change in the client's
	 * connection data alone makes two otherwise identical devices unequal.
	 */
	private GatewayClient gatewayClient;
	private DeviceDesc deviceDesc;
	private DeviceProduct product;
	/**
	 * May be null. When set, List.equals compares elements in order, so the same params in another
	 * order make two devices unequal.
	 */
	private List<LanDeviceParam> lanDeviceParams;
	private LanDeviceConfigurationStatus configurationStatus;
	/**
	 * Primitive, so it defaults to false and can never be null, unlike the Boolean flags that
	 * follow.
	 */
	private boolean configurationStatusChanged;
	/**
	 * deleted, recording and reconfiguration are Boolean wrappers: each can be null, true or
	 * false, and unboxing a null one in a condition throws NullPointerException.
	 */
	private Boolean deleted;
	private Boolean recording;
	private Boolean reconfiguration;
	private String connCheckUrl;
	/**
	 * From here on every flag is a primitive boolean defaulting to false. A device built with the
	 * no-argument constructor therefore reports no feature support until the setters run.
	 */
	private boolean firmwareUpToDate;
	private boolean hasHome;
	private boolean hasPan;
	private boolean hasTilt;
	private boolean hasZoom;
	private boolean hasIllumination;
	private boolean hasMotionDetection;
	private boolean hasLedControl;
	private boolean hasPrivacyButtonControl;
	private boolean hasAudioDetection;
	private boolean needsRestartAfterNetworkChanges;

	public LanDevice() {
	}

	public Integer getLanDeviceId() {
		return lanDeviceId;
	}

	public void setLanDeviceId(Integer lanDeviceId) {
		this.lanDeviceId = lanDeviceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Date getAddedDate() {
		return addedDate;
	}

	public void setAddedDate(Date addedDate) {
		this.addedDate = addedDate;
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

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public GatewayClient getGatewayClient() {
		return gatewayClient;
	}

	public void setGatewayClient(GatewayClient gatewayClient) {
		this.gatewayClient = gatewayClient;
	}

	public DeviceDesc getDeviceDesc() {
		return deviceDesc;
	}

	public void setDeviceDesc(DeviceDesc deviceDesc) {
		this.deviceDesc = deviceDesc;
	}

	public DeviceProduct getProduct() {
		return product;
	}

	public void setProduct(DeviceProduct product) {
		this.product = product;
	}

	/**
	 * Returns the stored list itself, so callers that edit it change this device's equality and
	 * hash.
	 */
	public List<LanDeviceParam> getLanDeviceParams() {
		return lanDeviceParams;
	}

	public void setLanDeviceParams(List<LanDeviceParam> lanDeviceParams) {
		this.lanDeviceParams = lanDeviceParams;
	}

	public LanDeviceConfigurationStatus getConfigurationStatus() {
		return configurationStatus;
	}

	public void setConfigurationStatus(LanDeviceConfigurationStatus configurationStatus) {
		this.configurationStatus = configurationStatus;
	}

	public boolean isConfigurationStatusChanged() {
		return configurationStatusChanged;
	}

	public void setConfigurationStatusChanged(boolean configurationStatusChanged) {
		this.configurationStatusChanged = configurationStatusChanged;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Boolean getRecording() {
		return recording;
	}

	public void setRecording(Boolean recording) {
		this.recording = recording;
	}

	public Boolean getReconfiguration() {
		return reconfiguration;
	}

	public void setReconfiguration(Boolean reconfiguration) {
		this.reconfiguration = reconfiguration;
	}

	public String getConnCheckUrl() {
		return connCheckUrl;
	}

	public void setConnCheckUrl(String connCheckUrl) {
		this.connCheckUrl = connCheckUrl;
	}

	public boolean isFirmwareUpToDate() {
		return firmwareUpToDate;
	}

	public void setFirmwareUpToDate(boolean firmwareUpToDate) {
		this.firmwareUpToDate = firmwareUpToDate;
	}

	/**
	 * The is-prefixed getter and setHasHome form a JavaBean property named hasHome, which is the
	 * name JAXB uses when it maps this class. The other has-flags follow the same pattern.
	 */
	public boolean isHasHome() {
		return hasHome;
	}

	public void setHasHome(boolean hasHome) {
		this.hasHome = hasHome;
	}

	public boolean isHasPan() {
		return hasPan;
	}

	public void setHasPan(boolean hasPan) {
		this.hasPan = hasPan;
	}

	public boolean isHasTilt() {
		return hasTilt;
	}

	public void setHasTilt(boolean hasTilt) {
		this.hasTilt = hasTilt;
	}

	public boolean isHasZoom() {
		return hasZoom;
	}

	public void setHasZoom(boolean hasZoom) {
		this.hasZoom = hasZoom;
	}

	public boolean isHasIllumination() {
		return hasIllumination;
	}

	public void setHasIllumination(boolean hasIllumination) {
		this.hasIllumination = hasIllumination;
	}

	public boolean isHasMotionDetection() {
		return hasMotionDetection;
	}

	public void setHasMotionDetection(boolean hasMotionDetection) {
		this.hasMotionDetection = hasMotionDetection;
	}

	public boolean isHasLedControl() {
		return hasLedControl;
	}

	public void setHasLedControl(boolean hasLedControl) {
		this.hasLedControl = hasLedControl;
	}

	public boolean isHasPrivacyButtonControl() {
		return hasPrivacyButtonControl;
	}

	public void setHasPrivacyButtonControl(boolean hasPrivacyButtonControl) {
		this.hasPrivacyButtonControl = hasPrivacyButtonControl;
	}

	public boolean isHasAudioDetection() {
		return hasAudioDetection;
	}

	public void setHasAudioDetection(boolean hasAudioDetection) {
		this.hasAudioDetection = hasAudioDetection;
	}

	public boolean isNeedsRestartAfterNetworkChanges() {
		return needsRestartAfterNetworkChanges;
	}

	public void setNeedsRestartAfterNetworkChanges(boolean needsRestartAfterNetworkChanges) {
		this.needsRestartAfterNetworkChanges = needsRestartAfterNetworkChanges;
	}

	@Override
	public int hashCode() {
		// Objects.hash boxes the twelve primitive booleans into Boolean, whose hash is 1231 for
		// true and 1237 for false, and folds all 32 values left to right. The nested objects add
		// their own hashCode, so the result changes whenever any of them changes.
		return Objects.hash(lanDeviceId, name, description, location, addedDate, mac, ipAddress, port, user, pass, version, gatewayClient, deviceDesc, product, lanDeviceParams, configurationStatus, configurationStatusChanged, deleted, recording, reconfiguration, connCheckUrl, firmwareUpToDate, hasHome, hasPan, hasTilt, hasZoom, hasIllumination, hasMotionDetection, hasLedControl, hasPrivacyButtonControl, hasAudioDetection, needsRestartAfterNetworkChanges);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Comparing getClass() keeps subclasses from ever equalling a plain LanDevice.
		if (obj == null || getClass() != obj.getClass())
			return false;
		LanDevice other = (LanDevice) obj;
		// Object fields go through Objects.equals, which treats two nulls as equal, and the
		// primitive booleans further down are compared with ==. The chain stops at the first
		// mismatch, so the id is checked first and the nested objects only when everything before
		// them matches.
		return Objects.equals(lanDeviceId, other.lanDeviceId)
				&& Objects.equals(name, other.name)
				&& Objects.equals(description, other.description)
				&& Objects.equals(location, other.location)
				&& Objects.equals(addedDate, other.addedDate)
				&& Objects.equals(mac, other.mac)
				&& Objects.equals(ipAddress, other.ipAddress)
				&& Objects.equals(port, other.port)
				&& Objects.equals(user, other.user)
				&& Objects.equals(pass, other.pass)
				&& Objects.equals(version, other.version)
				&& Objects.equals(gatewayClient, other.gatewayClient)
				&& Objects.equals(deviceDesc, other.deviceDesc)
				&& Objects.equals(product, other.product)
				&& Objects.equals(lanDeviceParams, other.lanDeviceParams)
				&& Objects.equals(configurationStatus, other.configurationStatus)
				&& configurationStatusChanged == other.configurationStatusChanged
				&& Objects.equals(deleted, other.deleted)
				&& Objects.equals(recording, other.recording)
				&& Objects.equals(reconfiguration, other.reconfiguration)
				&& Objects.equals(connCheckUrl, other.connCheckUrl)
				&& firmwareUpToDate == other.firmwareUpToDate
				&& hasHome == other.hasHome
				&& hasPan == other.hasPan
				&& hasTilt == other.hasTilt
				&& hasZoom == other.hasZoom
				&& hasIllumination == other.hasIllumination
				&& hasMotionDetection == other.hasMotionDetection
				&& hasLedControl == other.hasLedControl
				&& hasPrivacyButtonControl == other.hasPrivacyButtonControl
				&& hasAudioDetection == other.hasAudioDetection
				&& needsRestartAfterNetworkChanges == other.needsRestartAfterNetworkChanges;
	}
}
