/*
 * Maps a row of the landevice table: a device with a required MAC address, its network address and
 * login, version, status and date columns, and optional links to a user, gateway, device
 * description and product. Named params, events and shares are child collections. setParam and the
 * share-building addShare variants link each new child back to this device so its join column gets
 * written. One constructor builds the entity from a client's LanDevice model, and toDTO goes the
 * other way, adding derived values: a per-user name from shares, a recording flag from events,
 * stream controls, product type and driver firmware status. Equality ignores the collections.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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

import org.hibernate.collection.spi.PersistentCollection;

import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.ControlParams;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceParam;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@Entity
@Table(name = "landevice")
public class LanDeviceEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Generated from landevice_seq one value per insert (allocationSize 1). The LanDevice
	 * constructor copies a client-supplied id here only when withId is true; otherwise the id
	 * stays null until persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "landevice_seq")
	@SequenceGenerator(name = "landevice_seq", sequenceName = "landevice_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "landevice_id")
	private Integer lanDeviceId;

	@Basic(optional = true)
	@Column(name = "name")
	private String name;

	@Basic(optional = true)
	@Column(name = "description")
	private String description;

	@Basic(optional = true)
	@Column(name = "location")
	private String location;

	/**
	 * mac is the only non-optional text column. The LanDevice constructor copies it from the
	 * client model without any check.
	 */
	@Basic(optional = false)
	@Column(name = "mac")
	private String mac;

	@Basic(optional = true)
	@Column(name = "ip_address")
	private String ipAddress;

	@Basic(optional = true)
	@Column(name = "port")
	private Integer port;

	@Basic(optional = true)
	@Column(name = "username")
	private String username;

	@Basic(optional = true)
	@Column(name = "pass")
	private String pass;

	@Basic(optional = true)
	@Column(name = "version")
	private String version;

	@Basic(optional = true)
	@Column(name = "video_encoding")
	private String videoEncoding;

	@Basic(optional = true)
	@Column(name = "added_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date addedDate;

	@Basic(optional = true)
	@Column(name = "modified_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date modifiedDate;

	@Basic(optional = true)
	@Column(name = "deleted_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date deletedDate;

	/**
	 * Defaults to false so new entities fill the non-optional column. The LanDevice constructor
	 * also maps a null client flag to false.
	 */
	@Basic(optional = false)
	@Column(name = "deleted")
	private Boolean deleted = false;

	/**
	 * Stored as the enum constant's name (EnumType.STRING), so renaming a constant in LanDevice
	 * leaves existing rows holding a name that no longer maps.
	 */
	@Basic(optional = true)
	@Column(name = "configuration_status")
	@Enumerated(EnumType.STRING)
	private LanDevice.LanDeviceConfigurationStatus configurationStatus;

	@Basic(optional = true)
	@Column(name = "upgrade_status")
	@Enumerated(EnumType.STRING)
	private LanDevice.FirmwareUpgradeStatus upgradeStatus;

	@Basic(optional = true)
	@Column(name = "upgrade_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date upgradeDate;

	@Basic(optional = true)
	@Column(name = "reconfiguration")
	private Boolean reconfiguration;

	@Basic(optional = true)
	@Column(name = "product_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date productDate;

	@Basic(optional = true)
	@Column(name = "trial_product_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date trialProductDate;

	/**
	 * TemporalType.DATE keeps only the calendar date and drops the time of day, unlike the
	 * TIMESTAMP columns above.
	 */
	@Basic(optional = true)
	@Column(name = "valid_to")
	@Temporal(TemporalType.DATE)
	private Date validTo;

	/**
	 * All four many-to-one links are optional and owned by this side. Each join column lives on
	 * the landevice row, so setting these fields is what writes the relation.
	 */
	@ManyToOne(optional = true)
	@JoinColumn(name = "user_id", referencedColumnName = "id")
	private UserEntity user;

	@ManyToOne(optional = true)
	@JoinColumn(name = "gatewayclient_id", referencedColumnName = "gatewayclient_id")
	private GatewayClientEntity gatewayClient;

	@ManyToOne(optional = true)
	@JoinColumn(name = "devicedesc_id", referencedColumnName = "devicedesc_id")
	private DeviceDescEntity deviceDesc;

	@ManyToOne(optional = true)
	@JoinColumn(name = "product_id", referencedColumnName = "product_id")
	private ProductEntity product;

	/**
	 * Every operation cascades to params, so saving the device saves params added through
	 * setParam. Without orphanRemoval, removing a param from this list does not by itself delete
	 * its row.
	 */
	@OneToMany(mappedBy = "lanDevice", cascade = CascadeType.ALL)
	private List<LanDeviceParamEntity> lanDeviceParams = new ArrayList<LanDeviceParamEntity>();

	/**
	 * No cascade applies, so events are saved separately. They are read here only by isRecording.
	 */
	@OneToMany(mappedBy = "lanDevice")
	private Set<EventEntity> events = new HashSet<EventEntity>();

	/**
	 * Shares cascade, and with orphanRemoval a share dropped from a loaded collection is deleted
	 * at flush. Iteration order decides which share getNameFor meets first; a new entity's
	 * LinkedHashSet keeps insertion order.
	 */
	@OneToMany(mappedBy = "lanDevice", cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<ShareEntity> shares = new LinkedHashSet<ShareEntity>();


	public LanDeviceEntity() {
	}

	public LanDeviceEntity(Integer lanDeviceId) {
		this.lanDeviceId = lanDeviceId;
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

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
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

	public String getVideoEncoding() {
		return videoEncoding;
	}

	public void setVideoEncoding(String videoEncoding) {
		this.videoEncoding = videoEncoding;
	}

	public Date getAddedDate() {
		return addedDate;
	}

	public void setAddedDate(Date addedDate) {
		this.addedDate = addedDate;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public Date getDeletedDate() {
		return deletedDate;
	}

	public void setDeletedDate(Date deletedDate) {
		this.deletedDate = deletedDate;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public LanDevice.LanDeviceConfigurationStatus getConfigurationStatus() {
		return configurationStatus;
	}

	public void setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus configurationStatus) {
		this.configurationStatus = configurationStatus;
	}

	public LanDevice.FirmwareUpgradeStatus getUpgradeStatus() {
		return upgradeStatus;
	}

	public void setUpgradeStatus(LanDevice.FirmwareUpgradeStatus upgradeStatus) {
		this.upgradeStatus = upgradeStatus;
	}

	public Date getUpgradeDate() {
		return upgradeDate;
	}

	public void setUpgradeDate(Date upgradeDate) {
		this.upgradeDate = upgradeDate;
	}

	public Boolean getReconfiguration() {
		return reconfiguration;
	}

	public void setReconfiguration(Boolean reconfiguration) {
		this.reconfiguration = reconfiguration;
	}

	public Date getProductDate() {
		return productDate;
	}

	public void setProductDate(Date productDate) {
		this.productDate = productDate;
	}

	public Date getTrialProductDate() {
		return trialProductDate;
	}

	public void setTrialProductDate(Date trialProductDate) {
		this.trialProductDate = trialProductDate;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public UserEntity getUser() {
		return user;
	}

	public void setUser(UserEntity user) {
		this.user = user;
	}

	public GatewayClientEntity getGatewayClient() {
		return gatewayClient;
	}

	public void setGatewayClient(GatewayClientEntity gatewayClient) {
		this.gatewayClient = gatewayClient;
	}

	public DeviceDescEntity getDeviceDesc() {
		return deviceDesc;
	}

	public void setDeviceDesc(DeviceDescEntity deviceDesc) {
		this.deviceDesc = deviceDesc;
	}

	public ProductEntity getProduct() {
		return product;
	}

	public void setProduct(ProductEntity product) {
		this.product = product;
	}

	public List<LanDeviceParamEntity> getLanDeviceParams() {
		return lanDeviceParams;
	}

	public void setLanDeviceParams(List<LanDeviceParamEntity> lanDeviceParams) {
		this.lanDeviceParams = lanDeviceParams;
	}

	public Set<EventEntity> getEvents() {
		return events;
	}

	public void setEvents(Set<EventEntity> events) {
		this.events = events;
	}

	public Set<ShareEntity> getShares() {
		return shares;
	}

	/** A device read from the database keeps its collection (whose removed shares are deleted), filled with these. */
	public void setShares(Set<ShareEntity> shares) {
		// The identity check matters: if the caller passes back the same set, clear() would empty
		// it before addAll could copy from it. A null argument, or an entity whose set is not a
		// persistent collection, takes the else branch and replaces the field outright.
		if (this.shares instanceof PersistentCollection && shares != null && shares != this.shares) {
			this.shares.clear();
			this.shares.addAll(shares);
		} else {
			this.shares = shares;
		}
	}

	/**
	 * Fills only the id, name, added date, address and credentials. Status, relations and
	 * collections keep their field defaults: deleted is false and the collections are empty.
	 */
	public LanDeviceEntity(Integer lanDeviceId, String name, Date addedDate, String mac, String ipAddress, Integer port,
			String username, String pass) {
		this.lanDeviceId = lanDeviceId;
		this.name = name;
		this.addedDate = addedDate;
		this.mac = mac;
		this.ipAddress = ipAddress;
		this.port = port;
		this.username = username;
		this.pass = pass;
	}

	/**
	 * Builds an entity from a device the client sent: its description, address and credentials,
	 * with its id, parameters and configuration status only when asked for.
	 */
	public LanDeviceEntity(LanDevice device, boolean withId, boolean withParams, boolean withConfigurationStatus) {
		// Without withId the id stays null, so saving the result inserts a new row rather than
		// targeting the client's id.
		if (withId) {
			this.lanDeviceId = device.getLanDeviceId();
		}
		this.name = device.getName();
		this.description = device.getDescription();
		this.location = device.getLocation();
		this.addedDate = device.getAddedDate();
		this.mac = device.getMac();
		this.ipAddress = device.getIpAddress();
		this.port = device.getPort();
		// The model's getUser value goes into username, and toDTO writes it back through setUser.
		this.username = device.getUser();
		this.pass = device.getPass();
		this.version = device.getVersion();
		this.reconfiguration = device.getReconfiguration();
		// Boolean.TRUE.equals turns a null or false flag into false, so this constructor never
		// puts null into the non-optional column.
		this.deleted = Boolean.TRUE.equals(device.getDeleted());
		// A new DeviceDescEntity is built from the model's description. With no description in the
		// model, the field stays null.
		if (device.getDeviceDesc() != null) {
			this.deviceDesc = new DeviceDescEntity(device.getDeviceDesc());
		}
		if (withParams && device.getLanDeviceParams() != null) {
			// Goes through setParam so each param is linked back to this entity. If the model
			// lists a name twice, the later entry overwrites the earlier one instead of adding a
			// second row.
			for (LanDeviceParam param : device.getLanDeviceParams()) {
				setParam(param.getName(), param.getValue(), param.getRemoteValue());
			}
		}
		// Without the flag, configurationStatus stays null.
		if (withConfigurationStatus) {
			this.configurationStatus = device.getConfigurationStatus();
		}
	}

	/**
	 * A linear search returns the first param whose name equals paramName, or null when there is
	 * no match or no list. paramName must not be null, because equals is called on it.
	 */
	public LanDeviceParamEntity getParam(String paramName) {
		if (lanDeviceParams == null) {
			return null;
		}
		for (LanDeviceParamEntity param : lanDeviceParams) {
			if (paramName.equals(param.getName())) {
				return param;
			}
		}
		return null;
	}

	public String getParamValue(String paramName) {
		LanDeviceParamEntity param = getParam(paramName);
		return param == null ? null : param.getValue();
	}

	/**
	 * Updates the value of an existing param and keeps its remoteValue; a missing param is created
	 * with a null remoteValue. Example: with "a" stored as ("1","r"), setParam("a","2") leaves
	 * ("2","r").
	 */
	public LanDeviceParamEntity setParam(String paramName, String value) {
		LanDeviceParamEntity param = getParam(paramName);
		if (param == null) {
			return addParam(paramName, value, null);
		}
		param.setValue(value);
		return param;
	}

	/**
	 * Unlike the two-argument form, this overwrites remoteValue too, even with null.
	 */
	public LanDeviceParamEntity setParam(String paramName, String value, String remoteValue) {
		LanDeviceParamEntity param = getParam(paramName);
		if (param == null) {
			return addParam(paramName, value, remoteValue);
		}
		param.setValue(value);
		param.setRemoteValue(remoteValue);
		return param;
	}

	private LanDeviceParamEntity addParam(String paramName, String value, String remoteValue) {
		LanDeviceParamEntity param = new LanDeviceParamEntity(null, paramName, value, remoteValue);
		// The list is mappedBy lanDevice, so the child's lanDevice field is what fills the
		// landevice_id join column; adding to the list alone would not link it.
		param.setLanDevice(this);
		// The list can be null after setLanDeviceParams(null), and a fresh ArrayList takes its
		// place then.
		if (lanDeviceParams == null) {
			lanDeviceParams = new ArrayList<LanDeviceParamEntity>();
		}
		lanDeviceParams.add(param);
		return param;
	}

	/**
	 * Both feature lookups return null when no product is linked and otherwise defer to
	 * ProductEntity.
	 */
	public ProductfeatureEntity getProductFeature(DeviceFeatureCode featureCode) {
		return product == null ? null : product.getProductFeature(featureCode);
	}

	public String getProductFeatureValue(DeviceFeatureCode featureCode) {
		return product == null ? null : product.getProductFeatureValue(featureCode);
	}

	/**
	 * Adds the share as given, without setting its device. The share side owns the relation, so
	 * its device must already point here for the link to be saved. Whether an equal share is added
	 * twice depends on ShareEntity.equals.
	 */
	public void addShare(ShareEntity share) {
		getSharesOrCreate().add(share);
	}

	/**
	 * Builds a share for a registered user, copying the user's email into it and linking both this
	 * device and the user.
	 */
	public void addShare(UserEntity user) {
		getSharesOrCreate().add(new ShareEntity(null, user.getEmail(), this, user));
	}

	/**
	 * Builds a share for an email alone, with no user attached, and links it to this device.
	 */
	public void addShare(String email) {
		getSharesOrCreate().add(new ShareEntity(null, email, this, null));
	}

	/**
	 * For a loaded entity, removing the share from the set is enough for orphanRemoval to delete
	 * it at flush.
	 */
	public void removeShare(ShareEntity share) {
		if (shares != null) {
			shares.remove(share);
		}
	}

	public void removeShare(String email) {
		if (shares == null || email == null) {
			return;
		}
		// Removes every share with that email, not just the first. Removing through the iterator
		// avoids a ConcurrentModificationException during the loop.
		for (Iterator<ShareEntity> it = shares.iterator(); it.hasNext();) {
			if (email.equals(it.next().getEmail())) {
				it.remove();
			}
		}
	}

	public void removeShare(UserEntity user) {
		if (shares == null || user == null) {
			return;
		}
		for (Iterator<ShareEntity> it = shares.iterator(); it.hasNext();) {
			UserEntity shareUser = it.next().getUser();
			// Matches the same instance or the same non-null id. A share whose user has no id
			// matches only that exact object, and so does a user argument with a null id.
			if (shareUser != null && (shareUser == user || (shareUser.getId() != null && shareUser.getId().equals(user.getId())))) {
				it.remove();
			}
		}
	}

	/**
	 * Shares can be null after setShares(null). A new LinkedHashSet replaces it then, so the
	 * addShare variants never fail on a null set.
	 */
	private Set<ShareEntity> getSharesOrCreate() {
		if (shares == null) {
			shares = new LinkedHashSet<ShareEntity>();
		}
		return shares;
	}

	public LanDevice toDTO(GatewayDeviceConnectionService gatewayDeviceConnection, DeviceDriverFactory deviceDriverFactory,
			boolean fetchGatewayClient, boolean fetchDeviceDesc, boolean fetchParams, VideoStreamService videoStreamService,
			ProductManagementService productManagementService) {
		// With no current user, getNameFor always returns the device's own name.
		return toDTO(gatewayDeviceConnection, deviceDriverFactory, fetchGatewayClient, fetchDeviceDesc, fetchParams,
				videoStreamService, productManagementService, null);
	}

	/**
	 * @param currentUserId when the device is shared with this user, the name the user gave the share is shown
	 */
	public LanDevice toDTO(GatewayDeviceConnectionService gatewayDeviceConnection, DeviceDriverFactory deviceDriverFactory,
			boolean fetchGatewayClient, boolean fetchDeviceDesc, boolean fetchParams, VideoStreamService videoStreamService,
			ProductManagementService productManagementService, Integer currentUserId) {
		LanDevice device = new LanDevice();
		device.setLanDeviceId(lanDeviceId);
		device.setName(getNameFor(currentUserId));
		device.setDescription(description);
		device.setLocation(location);
		device.setAddedDate(addedDate);
		device.setMac(mac);
		device.setIpAddress(ipAddress);
		device.setPort(port);
		device.setUser(username);
		device.setPass(pass);
		device.setVersion(version);
		device.setConfigurationStatus(configurationStatus);
		device.setDeleted(deleted);
		device.setReconfiguration(reconfiguration);
		// Worked out from the loaded events at call time; it is not stored.
		device.setRecording(isRecording());
		// The gateway is converted only when requested and present. It uses the same connection
		// service, so its status is live as well.
		if (fetchGatewayClient && gatewayClient != null) {
			device.setGatewayClient(gatewayClient.toDTO(gatewayDeviceConnection, deviceDriverFactory, false, false));
		}
		if (fetchDeviceDesc && deviceDesc != null) {
			device.setDeviceDesc(deviceDesc.toDTO());
		}
		if (fetchParams) {
			// When params are fetched, the DTO always gets a list, empty if the entity has none.
			// When they are not fetched, the list and the three capability flags are left unset.
			List<LanDeviceParam> params = new ArrayList<LanDeviceParam>();
			if (lanDeviceParams != null) {
				for (LanDeviceParamEntity param : lanDeviceParams) {
					params.add(new LanDeviceParam(param.getName(), param.getValue(), param.getRemoteValue()));
				}
			}
			device.setLanDeviceParams(params);
			// Each capability flag only tests whether a param with that name exists; its value,
			// even null, does not matter.
			device.setHasMotionDetection(getParam("motion_detection") != null);
			device.setHasLedControl(getParam("system_ledoff") != null);
			device.setHasPrivacyButtonControl(getParam("privacy_button") != null);
		}
		// Stream controls need both a service and a persisted id, so an unsaved entity gets none.
		if (videoStreamService != null && lanDeviceId != null) {
			setControlCapabilities(device, videoStreamService);
		}
		if (product != null) {
			DeviceProduct deviceProduct = product.toDTO();
			if (productManagementService != null && lanDeviceId != null) {
				// setType overwrites the type on the DTO built from the product, using the
				// service's answer for this device id. It is skipped when either the service or
				// the id is missing.
				deviceProduct.setType(productManagementService.getDeviceProductType(lanDeviceId));
			}
			device.setProduct(deviceProduct);
		}
		// Without a factory, or when the factory has no driver for this device, the firmware
		// status and connection-check URL stay unset.
		GenericLanDevice driver = deviceDriverFactory == null ? null : deviceDriverFactory.getDriver(this);
		if (driver != null) {
			// A null answer from the driver counts as not up to date.
			device.setFirmwareUpToDate(Boolean.TRUE.equals(driver.isFirmwareUpToDate(this)));
			device.setConnCheckUrl(driver.getConnCheckUrl());
		}
		return device;
	}

	/**
	 * Pan, tilt, zoom and home come from the control commands the device's video stream offers.
	 */
	private void setControlCapabilities(LanDevice device, VideoStreamService videoStreamService) {
		VideoStreamParamsResponse response;
		try {
			response = videoStreamService.getVideoStreamPameters(lanDeviceId, true);
		} catch (InvalidSessionException e) {
			return; // nobody logged in: no video stream, no controls
		}
		// A missing level anywhere in the response leaves all four flags unset rather than false.
		if (response == null || response.params == null || response.params.controlParams == null) {
			return;
		}
		ControlParams controls = response.params.controlParams;
		device.setHasPan(controls.getPanLeft() != null || controls.getPanRight() != null);
		// Tilt is read from the panUp and panDown commands, and home only from panCenter. Example:
		// controls with only zoomIn set give hasZoom true and the other three flags false.
		device.setHasTilt(controls.getPanUp() != null || controls.getPanDown() != null);
		device.setHasZoom(controls.getZoomIn() != null || controls.getZoomOut() != null);
		device.setHasHome(controls.getPanCenter() != null);
	}

	public static List<LanDevice> toDTOs(GatewayDeviceConnectionService gatewayDeviceConnection, DeviceDriverFactory deviceDriverFactory,
			List<LanDeviceEntity> devices, boolean fetchGatewayClient, boolean fetchDeviceDesc, boolean fetchParams,
			VideoStreamService videoStreamService, ProductManagementService productManagementService, Integer currentUserId) {
		List<LanDevice> dtos = new ArrayList<LanDevice>();
		// A null list gives an empty list, and output order follows the input.
		if (devices == null) {
			return dtos;
		}
		for (LanDeviceEntity device : devices) {
			dtos.add(device.toDTO(gatewayDeviceConnection, deviceDriverFactory, fetchGatewayClient, fetchDeviceDesc, fetchParams,
					videoStreamService, productManagementService, currentUserId));
		}
		return dtos;
	}

	private String getNameFor(Integer currentUserId) {
		// The stored name is returned when there is no current user, no owner or no shares, or
		// when the current user is the owner. Example: with owner id 3, currentUserId 7 and a
		// share for user 7 named "Hall", the result is "Hall"; with currentUserId 3 it is the
		// device name.
		if (currentUserId == null || user == null || currentUserId.equals(user.getId()) || shares == null) {
			return name;
		}
		try {
			for (ShareEntity share : shares) {
				// The first share in iteration order whose user has this id and a non-null name
				// wins. A matching share without a name is skipped and the loop goes on.
				if (share.getUser() != null && currentUserId.equals(share.getUser().getId()) && share.getName() != null) {
					return share.getName();
				}
			}
		} catch (RuntimeException e) {
			// shares not loaded: show the owner's name
		}
		return name;
	}

	/**
	 * A device records while one of its events has a requested stop time in the future and has not stopped.
	 */
	private boolean isRecording() {
		// A null event set counts as not recording.
		if (events == null) {
			return false;
		}
		// One timestamp is taken before the loop, so every event is compared with the same
		// instant.
		Date now = new Date();
		try {
			for (EventEntity event : events) {
				// Deleted events are skipped, and a null deleted flag counts as not deleted.
				// Example: at 10:00, an event with a stop requested for 10:30 and no stopped date
				// gives true. A stop requested for 09:30, or a set stopped date, rules that event
				// out.
				if (!Boolean.TRUE.equals(event.getDeleted()) && event.getDateStopRequested() != null
						&& event.getDateStopRequested().after(now) && event.getDateStopped() == null) {
					return true;
				}
			}
		} catch (RuntimeException e) {
			// events not loaded
		}
		return false;
	}

	/**
	 * Debug text with the id, name, address, version, status, deletion flag, product and validTo.
	 * The username and pass fields are left out, and product is printed through its own toString.
	 */
	public String dump() {
		StringBuilder builder = new StringBuilder();
		builder.append("LanDeviceEntity [lanDeviceId=").append(lanDeviceId);
		builder.append(", name=").append(name);
		builder.append(", mac=").append(mac);
		builder.append(", ipAddress=").append(ipAddress);
		builder.append(", port=").append(port);
		builder.append(", version=").append(version);
		builder.append(", configurationStatus=").append(configurationStatus);
		builder.append(", deleted=").append(deleted);
		builder.append(", product=").append(product);
		builder.append(", validTo=").append(validTo);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		// Uses the same 31-multiplier scheme and the same fields as equals: the columns plus the
		// user, gateway, description and product links, but none of the three collections. Loading
		// params, events or shares therefore never changes the hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + (lanDeviceId == null ? 0 : lanDeviceId.hashCode());
		result = prime * result + (name == null ? 0 : name.hashCode());
		result = prime * result + (description == null ? 0 : description.hashCode());
		result = prime * result + (location == null ? 0 : location.hashCode());
		result = prime * result + (mac == null ? 0 : mac.hashCode());
		result = prime * result + (ipAddress == null ? 0 : ipAddress.hashCode());
		result = prime * result + (port == null ? 0 : port.hashCode());
		result = prime * result + (username == null ? 0 : username.hashCode());
		result = prime * result + (pass == null ? 0 : pass.hashCode());
		result = prime * result + (version == null ? 0 : version.hashCode());
		result = prime * result + (videoEncoding == null ? 0 : videoEncoding.hashCode());
		result = prime * result + (addedDate == null ? 0 : addedDate.hashCode());
		result = prime * result + (modifiedDate == null ? 0 : modifiedDate.hashCode());
		result = prime * result + (deletedDate == null ? 0 : deletedDate.hashCode());
		result = prime * result + (deleted == null ? 0 : deleted.hashCode());
		result = prime * result + (configurationStatus == null ? 0 : configurationStatus.hashCode());
		result = prime * result + (upgradeStatus == null ? 0 : upgradeStatus.hashCode());
		result = prime * result + (upgradeDate == null ? 0 : upgradeDate.hashCode());
		result = prime * result + (reconfiguration == null ? 0 : reconfiguration.hashCode());
		result = prime * result + (productDate == null ? 0 : productDate.hashCode());
		result = prime * result + (trialProductDate == null ? 0 : trialProductDate.hashCode());
		result = prime * result + (validTo == null ? 0 : validTo.hashCode());
		result = prime * result + (user == null ? 0 : user.hashCode());
		result = prime * result + (gatewayClient == null ? 0 : gatewayClient.hashCode());
		result = prime * result + (deviceDesc == null ? 0 : deviceDesc.hashCode());
		result = prime * result + (product == null ? 0 : product.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the columns and the four links through their own equals, so equality reaches
		// into GatewayClientEntity and its user as well. The collections are not compared.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The runtime classes must match exactly, so a subclass instance never compares equal.
		if (getClass() != obj.getClass())
			return false;
		LanDeviceEntity other = (LanDeviceEntity) obj;
		if (lanDeviceId == null) {
			if (other.lanDeviceId != null)
				return false;
		} else if (!lanDeviceId.equals(other.lanDeviceId))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (mac == null) {
			if (other.mac != null)
				return false;
		} else if (!mac.equals(other.mac))
			return false;
		if (ipAddress == null) {
			if (other.ipAddress != null)
				return false;
		} else if (!ipAddress.equals(other.ipAddress))
			return false;
		if (port == null) {
			if (other.port != null)
				return false;
		} else if (!port.equals(other.port))
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		if (pass == null) {
			if (other.pass != null)
				return false;
		} else if (!pass.equals(other.pass))
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		if (videoEncoding == null) {
			if (other.videoEncoding != null)
				return false;
		} else if (!videoEncoding.equals(other.videoEncoding))
			return false;
		if (addedDate == null) {
			if (other.addedDate != null)
				return false;
		} else if (!addedDate.equals(other.addedDate))
			return false;
		if (modifiedDate == null) {
			if (other.modifiedDate != null)
				return false;
		} else if (!modifiedDate.equals(other.modifiedDate))
			return false;
		if (deletedDate == null) {
			if (other.deletedDate != null)
				return false;
		} else if (!deletedDate.equals(other.deletedDate))
			return false;
		if (deleted == null) {
			if (other.deleted != null)
				return false;
		} else if (!deleted.equals(other.deleted))
			return false;
		if (configurationStatus == null) {
			if (other.configurationStatus != null)
				return false;
		} else if (!configurationStatus.equals(other.configurationStatus))
			return false;
		if (upgradeStatus == null) {
			if (other.upgradeStatus != null)
				return false;
		} else if (!upgradeStatus.equals(other.upgradeStatus))
			return false;
		if (upgradeDate == null) {
			if (other.upgradeDate != null)
				return false;
		} else if (!upgradeDate.equals(other.upgradeDate))
			return false;
		if (reconfiguration == null) {
			if (other.reconfiguration != null)
				return false;
		} else if (!reconfiguration.equals(other.reconfiguration))
			return false;
		if (productDate == null) {
			if (other.productDate != null)
				return false;
		} else if (!productDate.equals(other.productDate))
			return false;
		if (trialProductDate == null) {
			if (other.trialProductDate != null)
				return false;
		} else if (!trialProductDate.equals(other.trialProductDate))
			return false;
		if (validTo == null) {
			if (other.validTo != null)
				return false;
		} else if (!validTo.equals(other.validTo))
			return false;
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (!user.equals(other.user))
			return false;
		if (gatewayClient == null) {
			if (other.gatewayClient != null)
				return false;
		} else if (!gatewayClient.equals(other.gatewayClient))
			return false;
		if (deviceDesc == null) {
			if (other.deviceDesc != null)
				return false;
		} else if (!deviceDesc.equals(other.deviceDesc))
			return false;
		if (product == null) {
			if (other.product != null)
				return false;
		} else if (!product.equals(other.product))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Only the id is printed, so no relation or collection is read.
		return "LanDeviceEntity [lanDeviceId=" + lanDeviceId + "]";
	}

}
