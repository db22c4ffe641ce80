/*
 * Maps a row of the gatewayclient table to a JPA entity: a generated id, a required MAC address,
 * name, serial number, version, build and device type, four timestamps, a soft-delete flag, DNS
 * and UPnP details, log_conf and a force-reboot flag. A gateway optionally belongs to a user and
 * is referenced by LAN devices, through a join column that LanDeviceEntity owns. toDTO copies part
 * of the columns into the shared GatewayClient model and asks the connection service, by MAC,
 * whether the gateway is connected at that moment; toDTOs does this for a list. Equality and
 * hashing cover every column plus the user, but not the device set.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.weldenor.gdserver.rest.response.GatewayDevice;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;

@Entity
@Table(name = "gatewayclient")
public class GatewayClientEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Drawn from gatewayclient_seq one value per insert (allocationSize 1). It stays null until
	 * persisted unless set through the setter.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "gatewayclient_seq")
	@SequenceGenerator(name = "gatewayclient_seq", sequenceName = "gatewayclient_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "gatewayclient_id")
	private Integer gatewayClientId;

	@Basic(optional = true)
	@Column(name = "name")
	private String name;

	/**
	 * mac is the non-optional text column and also the key that toDTO passes to findById for the
	 * live-connection lookup.
	 */
	@Basic(optional = false)
	@Column(name = "mac")
	private String mac;

	@Basic(optional = true)
	@Column(name = "serial_number")
	private String serialNumber;

	@Basic(optional = true)
	@Column(name = "version")
	private String version;

	@Basic(optional = true)
	@Column(name = "build_no")
	private Integer buildNo;

	@Basic(optional = true)
	@Column(name = "device_type")
	private Integer deviceType;

	/**
	 * The TIMESTAMP columns keep both date and time. toDTO passes on the activation, connected and
	 * disconnected dates, but not modificationDate.
	 */
	@Basic(optional = true)
	@Column(name = "activation_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date activationDate;

	@Basic(optional = true)
	@Column(name = "connected_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date connectedDate;

	@Basic(optional = true)
	@Column(name = "disconnected_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date disconnectedDate;

	@Basic(optional = true)
	@Column(name = "modification_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date modificationDate;

	/**
	 * Starts false so a new entity fills the non-optional column without a setter call.
	 * setDeleted(null) would still store null here, and equals and hashCode treat null as a value
	 * of its own.
	 */
	@Basic(optional = false)
	@Column(name = "deleted")
	private Boolean deleted = false;

	@Basic(optional = true)
	@Column(name = "domain_record_id")
	private Integer domainRecordId;

	@Basic(optional = true)
	@Column(name = "local_domain_record_id")
	private Integer localDomainRecordId;

	@Basic(optional = true)
	@Column(name = "local_address_dns")
	private String localAddressDns;

	@Basic(optional = true)
	@Column(name = "upnp_address")
	private String upnpAddress;

	@Basic(optional = true)
	@Column(name = "upnp_port")
	private Integer upnpPort;

	@Basic(optional = true)
	@Column(name = "upnp_reason")
	private String upnpReason;

	@Basic(optional = true)
	@Column(name = "log_conf")
	private String logConf;

	/**
	 * This is a primitive boolean, so it defaults to false and can never be null, unlike deleted.
	 */
	@Basic(optional = false)
	@Column(name = "force_reboot")
	private boolean forceReboot;

	/**
	 * Optional owner, joined through user_id to UserEntity's id column. Null leaves the gateway
	 * unassigned.
	 */
	@ManyToOne(optional = true)
	@JoinColumn(name = "user_id", referencedColumnName = "id")
	private UserEntity user;

	/**
	 * Inverse side of LanDeviceEntity.gatewayClient. The gatewayclient_id column lives on the
	 * landevice row, so adding a device to this set alone writes nothing; the device's
	 * gatewayClient must be set. The initial empty set lets a fresh entity take additions without
	 * a null check.
	 */
	@OneToMany(mappedBy = "gatewayClient")
	private Set<LanDeviceEntity> lanDevices = new HashSet<LanDeviceEntity>();


	public GatewayClientEntity() {
	}

	public Integer getGatewayClientId() {
		return gatewayClientId;
	}

	public void setGatewayClientId(Integer gatewayClientId) {
		this.gatewayClientId = gatewayClientId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Integer getBuildNo() {
		return buildNo;
	}

	public void setBuildNo(Integer buildNo) {
		this.buildNo = buildNo;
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

	public Date getModificationDate() {
		return modificationDate;
	}

	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Integer getDomainRecordId() {
		return domainRecordId;
	}

	public void setDomainRecordId(Integer domainRecordId) {
		this.domainRecordId = domainRecordId;
	}

	public Integer getLocalDomainRecordId() {
		return localDomainRecordId;
	}

	public void setLocalDomainRecordId(Integer localDomainRecordId) {
		this.localDomainRecordId = localDomainRecordId;
	}

	public String getLocalAddressDns() {
		return localAddressDns;
	}

	public void setLocalAddressDns(String localAddressDns) {
		this.localAddressDns = localAddressDns;
	}

	public String getUpnpAddress() {
		return upnpAddress;
	}

	public void setUpnpAddress(String upnpAddress) {
		this.upnpAddress = upnpAddress;
	}

	public Integer getUpnpPort() {
		return upnpPort;
	}

	public void setUpnpPort(Integer upnpPort) {
		this.upnpPort = upnpPort;
	}

	public String getUpnpReason() {
		return upnpReason;
	}

	public void setUpnpReason(String upnpReason) {
		this.upnpReason = upnpReason;
	}

	public String getLogConf() {
		return logConf;
	}

	public void setLogConf(String logConf) {
		this.logConf = logConf;
	}

	public boolean isForceReboot() {
		return forceReboot;
	}

	public void setForceReboot(boolean forceReboot) {
		this.forceReboot = forceReboot;
	}

	public UserEntity getUser() {
		return user;
	}

	public void setUser(UserEntity user) {
		this.user = user;
	}

	public Set<LanDeviceEntity> getLanDevices() {
		return lanDevices;
	}

	public void setLanDevices(Set<LanDeviceEntity> lanDevices) {
		this.lanDevices = lanDevices;
	}

	public GatewayClient toDTO(GatewayDeviceConnectionService gatewayDeviceConnection, DeviceDriverFactory deviceDriverFactory,
			boolean fetchLanDevices, boolean fetchUser) {
		// Only the id, MAC, name, serial number, three dates and the deleted flag are copied.
		// Version, build, device type, domain, DNS, UPnP, log_conf, reboot and user data do not
		// reach the DTO.
		GatewayClient gatewayClient = new GatewayClient();
		gatewayClient.setGatewayClientId(gatewayClientId);
		gatewayClient.setMac(mac);
		gatewayClient.setName(name);
		gatewayClient.setSerialNumber(serialNumber);
		gatewayClient.setActivationDate(activationDate);
		gatewayClient.setDeleted(deleted);
		gatewayClient.setConnectedDate(connectedDate);
		gatewayClient.setDisconnectedDate(disconnectedDate);
		// Connection state is looked up live, not read from a column. The gateway counts as
		// connected only if the service finds a device under this MAC at call time. When no
		// service is passed, the lookup is skipped and the status is always DISCONNECTED.
		GatewayDevice gatewayDevice = gatewayDeviceConnection == null ? null : gatewayDeviceConnection.findById(mac);
		if (gatewayDevice == null) {
			gatewayClient.setStatus(GatewayClient.GatewayClientStatus.DISCONNECTED);
		} else {
			gatewayClient.setStatus(GatewayClient.GatewayClientStatus.CONNECTED);
			// The public IP comes only from the live connection, so this method leaves it unset
			// for a disconnected gateway.
			gatewayClient.setPublicIpAddress(gatewayDevice.getPublicIpAddress());
		}
		return gatewayClient;
	}

	public static List<GatewayClient> toDTOs(List<GatewayClientEntity> gatewayClients, GatewayDeviceConnectionService gatewayDeviceConnection,
			DeviceDriverFactory deviceDriverFactory, boolean fetchLanDevices, boolean fetchUser) {
		// A null list gives null, not an empty list; LanDeviceEntity.toDTOs returns an empty list
		// instead. An empty list gives a new empty list, and list order is kept. A null element
		// would throw when its toDTO is called.
		if (gatewayClients == null) {
			return null;
		}
		List<GatewayClient> dtos = new ArrayList<GatewayClient>();
		for (GatewayClientEntity gatewayClient : gatewayClients) {
			dtos.add(gatewayClient.toDTO(gatewayDeviceConnection, deviceDriverFactory, fetchLanDevices, fetchUser));
		}
		return dtos;
	}

	@Override
	public int hashCode() {
		// Folds fields as 31 * result + fieldHash starting from 1, with 0 for null. For example,
		// two fields hashing 5 and 7 give 31*(31+5)+7 = 1123. It covers the same fields as equals,
		// including user.hashCode but not lanDevices, so equal objects hash alike. Changing any
		// column moves the hash of an entity already held in a hash-based collection.
		final int prime = 31;
		int result = 1;
		result = prime * result + (gatewayClientId == null ? 0 : gatewayClientId.hashCode());
		result = prime * result + (name == null ? 0 : name.hashCode());
		result = prime * result + (mac == null ? 0 : mac.hashCode());
		result = prime * result + (serialNumber == null ? 0 : serialNumber.hashCode());
		result = prime * result + (version == null ? 0 : version.hashCode());
		result = prime * result + (buildNo == null ? 0 : buildNo.hashCode());
		result = prime * result + (deviceType == null ? 0 : deviceType.hashCode());
		result = prime * result + (activationDate == null ? 0 : activationDate.hashCode());
		result = prime * result + (connectedDate == null ? 0 : connectedDate.hashCode());
		result = prime * result + (disconnectedDate == null ? 0 : disconnectedDate.hashCode());
		result = prime * result + (modificationDate == null ? 0 : modificationDate.hashCode());
		result = prime * result + (deleted == null ? 0 : deleted.hashCode());
		result = prime * result + (domainRecordId == null ? 0 : domainRecordId.hashCode());
		result = prime * result + (localDomainRecordId == null ? 0 : localDomainRecordId.hashCode());
		result = prime * result + (localAddressDns == null ? 0 : localAddressDns.hashCode());
		result = prime * result + (upnpAddress == null ? 0 : upnpAddress.hashCode());
		result = prime * result + (upnpPort == null ? 0 : upnpPort.hashCode());
		result = prime * result + (upnpReason == null ? 0 : upnpReason.hashCode());
		result = prime * result + (logConf == null ? 0 : logConf.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false, so the primitive
		// hashes the same way a boxed flag would.
		result = prime * result + (forceReboot ? 1231 : 1237);
		result = prime * result + (user == null ? 0 : user.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Field-by-field value equality in hashCode's order, with null equal to null; the first
		// differing field returns false. The id is one field among many: two copies of a row with
		// the same id but a changed name are unequal, and two unsaved entities with identical
		// columns are equal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The runtime classes must match exactly, so an instance of any subclass never equals a
		// plain GatewayClientEntity.
		if (getClass() != obj.getClass())
			return false;
		GatewayClientEntity other = (GatewayClientEntity) obj;
		if (gatewayClientId == null) {
			if (other.gatewayClientId != null)
				return false;
		} else if (!gatewayClientId.equals(other.gatewayClientId))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (mac == null) {
			if (other.mac != null)
				return false;
		} else if (!mac.equals(other.mac))
			return false;
		if (serialNumber == null) {
			if (other.serialNumber != null)
				return false;
		} else if (!serialNumber.equals(other.serialNumber))
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		if (buildNo == null) {
			if (other.buildNo != null)
				return false;
		} else if (!buildNo.equals(other.buildNo))
			return false;
		if (deviceType == null) {
			if (other.deviceType != null)
				return false;
		} else if (!deviceType.equals(other.deviceType))
			return false;
		if (activationDate == null) {
			if (other.activationDate != null)
				return false;
		} else if (!activationDate.equals(other.activationDate))
			return false;
		if (connectedDate == null) {
			if (other.connectedDate != null)
				return false;
		} else if (!connectedDate.equals(other.connectedDate))
			return false;
		if (disconnectedDate == null) {
			if (other.disconnectedDate != null)
				return false;
		} else if (!disconnectedDate.equals(other.disconnectedDate))
			return false;
		if (modificationDate == null) {
			if (other.modificationDate != null)
				return false;
		} else if (!modificationDate.equals(other.modificationDate))
			return false;
		if (deleted == null) {
			if (other.deleted != null)
				return false;
		} else if (!deleted.equals(other.deleted))
			return false;
		if (domainRecordId == null) {
			if (other.domainRecordId != null)
				return false;
		} else if (!domainRecordId.equals(other.domainRecordId))
			return false;
		if (localDomainRecordId == null) {
			if (other.localDomainRecordId != null)
				return false;
		} else if (!localDomainRecordId.equals(other.localDomainRecordId))
			return false;
		if (localAddressDns == null) {
			if (other.localAddressDns != null)
				return false;
		} else if (!localAddressDns.equals(other.localAddressDns))
			return false;
		if (upnpAddress == null) {
			if (other.upnpAddress != null)
				return false;
		} else if (!upnpAddress.equals(other.upnpAddress))
			return false;
		if (upnpPort == null) {
			if (other.upnpPort != null)
				return false;
		} else if (!upnpPort.equals(other.upnpPort))
			return false;
		if (upnpReason == null) {
			if (other.upnpReason != null)
				return false;
		} else if (!upnpReason.equals(other.upnpReason))
			return false;
		if (logConf == null) {
			if (other.logConf != null)
				return false;
		} else if (!logConf.equals(other.logConf))
			return false;
		// forceReboot is primitive, so it is compared with != rather than equals.
		if (forceReboot != other.forceReboot)
			return false;
		// Equality extends into UserEntity.equals, so comparing two gateways also compares their
		// owners.
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (!user.equals(other.user))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Only the id is printed, so toString reads no other field or relation.
		return "GatewayClientEntity [gatewayClientId=" + gatewayClientId + "]";
	}

}
