/*
 * Serves a user's LAN devices (cameras, NAS units and web interfaces reached through a gateway
 * client): listing and status, discovery, access checks, activation and configuration, removal and
 * pairing cancellation, sharing, product and validity handling, and upkeep of IP addresses,
 * firmware versions and configuration. Nearly every device operation goes to a GenericLanDevice
 * driver from DeviceDriverFactory, found either by MAC prefix or from the stored entity;
 * persistence goes through the DAOs. The discovery wizard keeps its state in per-session data
 * under found_devices, correct_devices and manual_devices. findLanDevices() fills the first key,
 * configureFoundLanDevices() turns it into the other two, and finalizeConfiguration reads and
 * clears them; activateCamera writes the same two keys. Entry points such as updateIpAddresses,
 * manageDevicesProduct, the validity notifications, getPairing and updateLanDeviceAfterConnect
 * never call ensureLoggedIn.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.VivotekCameraDiscoveryService;
import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.containerserver.landevice.CameraDiscoveryService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.containerserver.landevice.GenericLanDevice.ConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.DeviceShare;
import pl.solrivo.hm.WebViewer.shared.model.FoundLanDevices;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice.LanDeviceConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.ReconfigurationDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.Rssi;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.UpgradeFirmwareStatus;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.VideoQualityLevel;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoints;
import pl.solrivo.hm.WebViewer.shared.rpc.ActivateCameraResult;
import pl.solrivo.hm.WebViewer.shared.rpc.ConfigureFoundLanDevicesResult;
import pl.solrivo.hm.WebViewer.shared.rpc.ShareDeviceResult;
import pl.solrivo.hm.WebViewer.shared.rpc.SharedWithResult;
import pl.solrivo.hm.WebViewer.shared.rpc.UnshareDeviceResult;
import pl.solrivo.restserver.db.dao.DeviceDescDAO;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.LanDeviceParamDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.ShareEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.rest.response.ActivateCameraResponse;
import pl.solrivo.restserver.rest.response.CancelPairingResponse;
import pl.solrivo.restserver.rest.response.CheckDeviceTrialProductResponse;
import pl.solrivo.restserver.rest.response.DeviceSharedWithResponse;
import pl.solrivo.restserver.rest.response.DeviceVerificationResponse;
import pl.solrivo.restserver.rest.response.DeviceVerificationResponse.DeviceVerificationStatus;
import pl.solrivo.restserver.rest.response.ErrorReportResponse;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse;
import pl.solrivo.restserver.rest.response.GetPairingResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse.RemoveStatus;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.SaveResponse.SaveStatus;
import pl.solrivo.restserver.rest.response.ShareDeviceResponse;
import pl.solrivo.restserver.rest.response.UnshareDeviceResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.rest.security.PasswordGenerator;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;
import pl.solrivo.restserver.util.Utils;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {

	private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);
	
	
	/**
	 * Turns a MAC prefix, a driver class name or a stored entity into a GenericLanDevice driver.
	 * Callers below treat a null result as "no driver".
	 */
	private DeviceDriverFactory deviceDriverFactory;
	
	private LanDeviceDAO lanDeviceDAO;
	
	private GatewayClientDAO gatewayClientDAO;
	
	private ContainerserverServiceFactory containerserverServiceFactory;
	
	private DeviceDescDAO deviceDescDAO;

	private PasswordGenerator passwordGenerator;

	private AuthenticationUtils authUtils;

	/**
	 * Live gateway connections looked up by MAC through findById; a null result is read throughout
	 * as "gateway not connected".
	 */
	private GatewayDeviceConnectionService gatewayDeviceConnection;
	
	private EventlogService eventlogService;

	private GatewayClientService gatewayClientService;
	
	private LanDeviceParamDAO lanDeviceParamDAO;
	
	private ProductManagementService productManagementService;

	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}

	@Autowired
	@Required
	public void setGatewayClientDAO(GatewayClientDAO gatewayClientDAO) {
		this.gatewayClientDAO = gatewayClientDAO;
	}
	
	@Autowired
	@Required
	public void setDeviceDescDAO(DeviceDescDAO deviceDescDAO) {
		this.deviceDescDAO = deviceDescDAO;
	}

	@Autowired
	@Required
	public void setPasswordGenerator(PasswordGenerator passwordGenerator) {
		this.passwordGenerator = passwordGenerator;
	}
	
	@Autowired
	@Required
	public void setDeviceDriverFactory(DeviceDriverFactory deviceDriverFactory) {
		this.deviceDriverFactory = deviceDriverFactory;
	}

	@Autowired
	@Required
	public void setContainerserverServiceFactory(
			ContainerserverServiceFactory containerserverServiceFactory) {
		this.containerserverServiceFactory = containerserverServiceFactory;
	}
	
	@Autowired
	@Required
	public void setGatewayDeviceConnection(
			GatewayDeviceConnectionService gatewayDeviceConnection) {
		this.gatewayDeviceConnection = gatewayDeviceConnection;
	}

	/**
	 * Read only by updateLanDevicesVersion. When false, firmware versions are not queried after a
	 * gateway connects.
	 */
	private boolean updateVersionOnConnect;
	/**
	 * The property defaults to true when lanDevice.updateVersionOnConnect is not configured.
	 */
	@Value("${lanDevice.updateVersionOnConnect:true}")
	public void setUpdateVersionOnConnect(boolean updateVersionOnConnect) {
		this.updateVersionOnConnect = updateVersionOnConnect;
	}

	@Autowired
	@Required
	public void setEventlogService(EventlogService eventlogService) {
		this.eventlogService = eventlogService;
	}

	private ActivationCodeHandler activationCodeHandler;
	
	@Autowired
	@Required
	public void setActivationCodeHandler(ActivationCodeHandler activationCodeHandler) {
		this.activationCodeHandler = activationCodeHandler;
	}

	@Autowired
	@Required
	public void setGatewayClientService(GatewayClientService gatewayClientService) {
		this.gatewayClientService = gatewayClientService;
	}
	
	@Autowired
	@Required
	public void setLanDeviceParamDAO(LanDeviceParamDAO lanDeviceParamDAO) {
		this.lanDeviceParamDAO = lanDeviceParamDAO;
	}

	@Autowired
	@Required
	public void setProductManagementService(ProductManagementService productManagementService) {
		this.productManagementService = productManagementService;
	}

	private SystemSupport systemSupport;
	
	@Autowired
	@Required
	public void setSystemSupport(SystemSupport systemSupport) {
		this.systemSupport = systemSupport;
	}


	private EmailNotificationService emailNotificationService;
	
	@Autowired
	@Required
	public void setEmailNotificationService(EmailNotificationService emailNotificationService) {
		this.emailNotificationService = emailNotificationService;
	}


	private VideoStreamService videoStreamService;

	@Autowired
	@Required
	public void setVideoStreamService(VideoStreamService videoStreamService) {
		this.videoStreamService = videoStreamService;
	}

	private EventDAO eventDAO;

	@Autowired
	@Required
	public void setEventDAO(EventDAO eventDAO) {
		this.eventDAO = eventDAO;
	}

	private ParameterService parameterService;

	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	private UserDAO userDAO;

	@Autowired
	@Required
	public void setUserDAO(UserDAO userDAO) {
		this.userDAO = userDAO;
	}

	private String serverUrl;

	@Value("${lanDevice.serverUrl}")
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	private Connector connector;

	@Autowired
	@Required
	public void setConnector(Connector connector) {
		this.connector = connector;
	}

	private static final String LANDEVICE_VALIDITY_END_ACTION_LOCK = "LOCK";
	private static final String LANDEVICE_VALIDITY_END_ACTION_DOWNGRADE = "DOWNGRADE";

	/**
	 * Runs after the setters have filled videoStreamService, and hands this service to it so each
	 * service holds a reference to the other.
	 */
	@PostConstruct
	public void init() {
		videoStreamService.setLanDeviceService(this);
	}

	
	/**
	 * Session key for the devices configured with status OK. configureFoundLanDevices and the
	 * LanDevice overload of configureIntegratedDevice write it; finalizeConfiguration reads it and
	 * then removes it.
	 */
	private static final String CORRECT_DEVICES = "correct_devices";
	

	/**
	 * Lists the devices the user owns followed by the devices shared with the user, both narrowed
	 * by deviceClass. It also returns the user's device limit and the ICE parameters from the
	 * video stream service.
	 */
	@Override
	@Transactional(readOnly = true)
	public GetLanDevicesResponse getLanDevices(String remoteAddress, String deviceClass) throws InvalidSessionException {
		log.trace("start getLanDevices()");
		authUtils.ensureLoggedIn();
		
		// Owned and shared devices come from separate queries and are concatenated. The boolean
		// argument is passed to the DAO as is.
		List<LanDeviceEntity> devices = 
				lanDeviceDAO.findLanDevicesByUserId(authUtils.getCurrentUserId(), false, deviceClass);
		List<LanDeviceEntity> sharedDevices =
				lanDeviceDAO.findLanDevicesSharedWithUser(authUtils.getCurrentUserId(), deviceClass);
		// A null from either query yields an ERROR response; empty lists still succeed with no
		// devices.
		if (devices != null && sharedDevices != null) {
			GetLanDevicesResponse response = new GetLanDevicesResponse();
			response.status = GetLanDevicesResponse.GetLanDevicesStatus.SUCCESS;
			response.devices = LanDeviceEntity.toDTOs(gatewayDeviceConnection, deviceDriverFactory, devices
					, true, true, true, videoStreamService, productManagementService, authUtils.getCurrentUserId());
			response.devices.addAll(LanDeviceEntity.toDTOs(gatewayDeviceConnection, deviceDriverFactory, sharedDevices
					, true, true, true, videoStreamService, productManagementService, authUtils.getCurrentUserId()));			
			
			// Each DTO's gateway client is rewritten in place, so a caller behind the gateway's
			// public address is given the local address instead.
			for(LanDevice ld : response.devices) {
				detectAndSetLocalIpAddress(remoteAddress, ld);				
			}
			String maxDeviceCount = productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT);
			// MAX_DEVICE_COUNT is a text feature. Null leaves the limit unset; any other value
			// goes through Integer.parseInt, so "10" becomes 10.
			response.maxDeviceCount = maxDeviceCount == null ? null : Integer.parseInt(maxDeviceCount);
			response.iceParameters = videoStreamService.getICEParameters();
			return response;		
		} else {
			return new GetLanDevicesResponse(GetLanDevicesResponse.GetLanDevicesStatus.ERROR);
		}
	}

	/**
	 * Chooses which gateway address the client will use. If remote_addr equals the connected
	 * gateway's public IP, both the public and the local fields get the gateway's local IP. In
	 * every other case, including no live connection or a null remote address, the local address
	 * and its DNS name are cleared and only the public address is left. The GatewayClient inside
	 * ld is changed in place.
	 */
	private void detectAndSetLocalIpAddress(String remote_addr, LanDevice ld) {			
		GatewayClient gc = ld.getGatewayClient();
		//lookup gatewayDevice by mac
		GatewayDevice gd = gatewayDeviceConnection.findById(gc.getMac());
		if (remote_addr != null && gd != null && remote_addr.equals(gd.getPublicIpAddress())) {
			//jesli    addres zrodlowy jest ten sam co publicIpAddress na GD
			gc.setPublicIpAddress(gd.getLocalIpAddress());
			gc.setLocalIpAddress(gd.getLocalIpAddress());
			log.debug("plugin and gd have same ip addresses, sending localIp");
		} else {
			gc.setLocalIpAddress(null);
			gc.setLocalIpAddressDns(null);
			log.debug("plugin and gd have different ip addresses, sending publicIp");

			// These checks only log which condition failed; the addresses were already cleared
			// above.
			if (remote_addr == null) {
				log.debug("remote_addr == null");
			}
			if (gd == null) {
				log.debug("gd == null, mac = "+gc.getMac());
			}
			if (gd != null && remote_addr != null) {
				log.debug("remote_addr=["+remote_addr+"] != publicIp=[" + gd.getPublicIpAddress()+"]");
			}
		}
	}

	/**
	 * Returns only the current user's devices on the given gateway client. Unlike getLanDevices,
	 * shared devices are not included and the third toDTO flag is false.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<LanDevice> getLanDevicesForGc(Integer gcId) throws InvalidSessionException {
		log.trace("start getLanDevicesForGc("+gcId+")");
		authUtils.ensureLoggedIn();
		List<LanDeviceEntity> devices 
			= lanDeviceDAO.findLanDevicesByGatewayClientIdAndUserId(gcId, authUtils.getCurrentUserId());
		return LanDeviceEntity.toDTOs(gatewayDeviceConnection, deviceDriverFactory, devices
				, true, true, false, videoStreamService, productManagementService, authUtils.getCurrentUserId());
	}

	private final static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	
	/**
	 * The gateway client is looked up only among the current user's clients. A foreign or unknown
	 * gcId therefore reaches the private overload as null and yields an empty list.
	 */
	@Override
	public List<LanDevice> findLanDevices(Integer gcId) throws InvalidSessionException {	
		log.debug("start findLanDevices("+gcId+")");
		authUtils.ensureLoggedIn();		

		// The final false is passed to the DAO as is.
		GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientByIdAndUserId(gcId, authUtils.getCurrentUserId(), false);
		return findLanDevices(gatewayClient);
	}


	private static final String FOUND_DEVICES = "found_devices";
	private static final String MANUAL_DEVICES = "manual_devices";
	
	/**
	 * Runs discovery through the gateway identified by the client's MAC. It returns DTOs only for
	 * devices not yet registered on that gateway client. A null client or an empty discovery
	 * returns an empty list before any DAO lookup.
	 */
	private List<LanDevice> findLanDevices(GatewayClientEntity gatewayClient) throws InvalidSessionException{

	    log.trace("start findLanDevices(gatewayClient="+gatewayClient+")");
	    authUtils.ensureLoggedIn();

	    if (gatewayClient == null) return Collections.emptyList();

	    log.debug("Finding lan devices for for gateway client with id "+gatewayClient.getGatewayClientId()+" and mac address "+gatewayClient.getMac()+".");

		// The same discovery service from the container-server factory is used whatever kind of
		// device is being looked for.
		VivotekCameraDiscoveryService vivotekCameraDiscovery = containerserverServiceFactory.getVivotekCameraDiscoveryService();
		List<DiscoveredLanDevice> discoveredDevices = vivotekCameraDiscovery.discover(gatewayClient.getMac());
		log.debug("Total number of discovered lan devices for gateway client with id = " + gatewayClient.getGatewayClientId() + ": "+ discoveredDevices.size() + ".");

		if(discoveredDevices.isEmpty()) return Collections.emptyList();

		return extractNewDiscoveredLanDevice(discoveredDevices, gatewayClient);
	}

	/**
	 * First wizard step. It discovers new devices on every gateway client of the user and sorts
	 * them into counters. It keeps the verification result of every device not held by another
	 * account for configureFoundLanDevices. Clearing all three session keys first discards an
	 * earlier, unfinished run.
	 */
	@Override
	public FoundLanDevices findLanDevices() throws InvalidSessionException{	
		log.trace("start findLanDevices()");
		authUtils.ensureLoggedIn();
		
		authUtils.removeData(FOUND_DEVICES);
		authUtils.removeData(CORRECT_DEVICES);
		authUtils.removeData(MANUAL_DEVICES);

		List<GatewayClientEntity> gatewayClients = gatewayClientDAO.findGatewayClientsByUserId(authUtils.getCurrentUserId());
		if (gatewayClients!=null && !gatewayClients.isEmpty()) {
			// Gateway clients are searched one after another. Each search is a separate discovery,
			// and its results are appended in client order.
			log.debug("Searching lan devices for " +gatewayClients.size() +" gateway clients.");	
			
			List<LanDevice> discoveredDevices = new ArrayList<LanDevice>();
			for(GatewayClientEntity gatewayClient : gatewayClients) {
				discoveredDevices.addAll(findLanDevices(gatewayClient));
			}
			
			log.debug("Total number of discovered lan devices: " + discoveredDevices.size() + ".");
			
			// An empty discovery returns all-zero counters and leaves found_devices removed, so
			// configureFoundLanDevices will then return an empty result.
			if(discoveredDevices.isEmpty()) {
				return new FoundLanDevices();
			}
			// Only devices not held by another account enter this map, which
			// configureFoundLanDevices reads later. Each value is the driver's verification
			// outcome.
			Map<LanDevice, AccessVerificationStatus> discoveredDevicesState = new HashMap<LanDevice, AccessVerificationStatus>();
			FoundLanDevices foundLanDevices = new FoundLanDevices();
			foundLanDevices.setTotal(discoveredDevices.size());
			
			for(LanDevice device : discoveredDevices) {				
				// Example: five devices found, one held by another account, three verified OK and
				// one NOT_SUPPORTED gives total 5, anotherAccountAssigned 1, available 3,
				// unsupported 1 and unavailable 0. NOANSWER, NOACCESS and ERROR all count as
				// unavailable.
				if(isAssignedToAnotherAccount(device)) {
					foundLanDevices.setAnotherAccountAssigned(foundLanDevices.getAnotherAccountAssigned()+1);
				} else {
					AccessVerificationStatus status = verifyDiscoveredLanDevice(device);
					discoveredDevicesState.put(device, status);
					if(status == AccessVerificationStatus.OK) { 
						foundLanDevices.setAvailable(foundLanDevices.getAvailable()+1);
					} else {
						if(status == AccessVerificationStatus.NOT_SUPPORTED) {
							foundLanDevices.setUnsupported(foundLanDevices.getUnsupported()+1);
						} else {
							foundLanDevices.setUnavailable(foundLanDevices.getUnavailable()+1);
						}
					}
				}
			}
						
			// Stored even when it is empty because every device was held by another account.
			authUtils.storeData(FOUND_DEVICES, discoveredDevicesState);

			return foundLanDevices;
		} else {
			log.debug("No gateway clients found for user with id = " + authUtils.getCurrentUserId() + ".");
			return new FoundLanDevices();
		}
		
		
	}
	
	/**
	 * Ownership is not compared. Any not-deleted device with this MAC makes the result true,
	 * whoever owns it.
	 */
	private boolean isAssignedToAnotherAccount(LanDevice device) {
		LanDeviceEntity foundDevice = lanDeviceDAO.findNotDeletedLanDeviceByMac(device.getMac());
	    return foundDevice != null;
	}
	

	/**
	 * Builds one DTO per discovered device, keyed by MAC in a LinkedHashMap. Discovery order is
	 * kept, and a repeated MAC keeps its first position but holds the later DTO. Every MAC already
	 * registered on this gateway client is then removed. Keys must match exactly, so a MAC that
	 * differs only in letter case stays in the result.
	 */
	private List<LanDevice> extractNewDiscoveredLanDevice(List<DiscoveredLanDevice> discoveredDevices, GatewayClientEntity gatewayClient) {
	    if(discoveredDevices.isEmpty()) return Collections.emptyList();
	    
	    Map<String, LanDevice> newDevices = new LinkedHashMap<String, LanDevice>();

	    for (DiscoveredLanDevice discoveredDevice : discoveredDevices){
	    	LanDevice device = new LanDevice();
	    	device.setMac(discoveredDevice.getMac());
	    	device.setIpAddress(discoveredDevice.getIpAddress());
	    	device.setName(discoveredDevice.getName());
	    	// The device description is found through the driver class that discovery reported for
	    	// the device.
	    	device.setDeviceDesc(deviceDescDAO.findDeviceDescByDriverclass(discoveredDevice.getDeviceDriver()).toDTO());
	    	// The gateway client DTO is built with both flags false and attached to every
	    	// discovered device.
	    	device.setGatewayClient(gatewayClient.toDTO(gatewayDeviceConnection, deviceDriverFactory, false, false));

	    	newDevices.put(discoveredDevice.getMac(), device);
	    }

	    List<LanDeviceEntity> registeredDevices = lanDeviceDAO.findLanDevicesByGatewayClientId(gatewayClient.getGatewayClientId());
	    log.debug("Number of already registred lan devices for gateway client with id " + gatewayClient.getGatewayClientId() + ": "+ registeredDevices.size());
	    for (LanDeviceEntity registeredDevice : registeredDevices) {
	    	newDevices.remove(registeredDevice.getMac());
	    }

	    log.debug("Number of new discovered lan devices for gateway client with id = " + gatewayClient.getGatewayClientId() + ": "+ newDevices.size() + ".");

	    return new ArrayList<LanDevice>(newDevices.values());
	}

	/**
	 * Produces the N in names such as "Camera #N". The DAO returns the highest existing index as a
	 * Double, and null gives 0. A highest index of 0 falls back to the count of the user's
	 * not-deleted devices of that class. The result is that value plus one: highest 3 gives 4, and
	 * highest 0 with 2 devices gives 3. A null count returns 0 directly, without adding one.
	 */
	private Integer getLanDeviceNameIndex(String classDevice) {
		log.trace("start getLanDeviceNameIndex()");
		
		Double foundIndex = lanDeviceDAO.findMaxCameraIndex(authUtils.getCurrentUserId(), classDevice);
		if(foundIndex == null) {			
			log.debug("Found max camera index is null. Returning 0!");
			return 0;
		} else {
			int index = foundIndex.intValue(); 
			log.debug("Found max camera index is " + index);
			
			if(index == 0) {
				Long devicesCount = lanDeviceDAO.countNotDeletedLanDeviceByUserId(authUtils.getCurrentUserId(), classDevice);
				if(devicesCount == null) {
					return 0;
				} else {
					index = devicesCount.intValue();
				}
			}
			
			log.trace("exit getLanDeviceNameIndex(): "+(index+1));
			return index + 1;
		}		
	}

	
	/**
	 * Before the driver is asked, copies the username and password from the first entity that
	 * findAllLanDevicesByMac returns for this MAC. The driver is chosen from the description's
	 * driver class with the false flag.
	 */
	private AccessVerificationStatus verifyDiscoveredLanDevice(LanDevice device) {
		log.trace("start verifyDiscoveredLanDevice(device="+device+")");
		
		List<LanDeviceEntity> registredDevices = lanDeviceDAO.findAllLanDevicesByMac(device.getMac());
		if(!registredDevices.isEmpty()) {
			log.debug("found previous LD with MAC "+device.getMac()+", copying credentials");
			device.setUser(registredDevices.get(0).getUsername());
			device.setPass(registredDevices.get(0).getPass());
		}
		
		GenericLanDevice driver = deviceDriverFactory.getDriver(device.getDeviceDesc().getDriverclass(), false);
		return driver.verify(device);
		
	}
	
	
	/**
	 * Treats the first element returned by findAllLanDevicesByMac as the latest; an empty list
	 * gives null.
	 */
	private LanDeviceEntity retrieveLatestLanDevice(String macAddress) {
		List<LanDeviceEntity> devices = lanDeviceDAO.findAllLanDevicesByMac(macAddress);
		return devices.isEmpty() ? null : devices.get(0); 
	}
	


	/**
	 * Checks access to a device the client names by gateway client id, MAC, address and
	 * description id. An unknown or foreign gcId returns FAILED with no device. Credentials come
	 * from the first registered device on that gateway client whose MAC matches
	 * case-insensitively; a null MAC skips that search. The checked DTO, with any copied
	 * credentials, is returned together with the mapped status.
	 */
	@Override
	public DeviceVerificationResponse verifyDiscoveredLanDevice(Integer gcId, String mac,
			String address, Integer deviceDescId) throws InvalidSessionException {
		log.trace("start verifyDescoveredLanDevice(gcId="+gcId+", mac="+mac+", address="+address+", deviceDescId="+deviceDescId+")");
		authUtils.ensureLoggedIn();
		
		GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientByIdAndUserId(gcId, authUtils.getCurrentUserId(), false);
		if(gatewayClient==null) {
			DeviceVerificationResponse resp = new DeviceVerificationResponse(DeviceVerificationResponse.DeviceVerificationStatus.FAILED);
			return resp;
		}
		LanDevice device = new LanDevice();
		List<LanDeviceEntity> registredDevices = lanDeviceDAO.findLanDevicesByGatewayClientId(gatewayClient.getGatewayClientId());
		if(mac != null && registredDevices != null) {
			for (LanDeviceEntity registredDevice : registredDevices) {
				if (mac.equalsIgnoreCase(registredDevice.getMac())) {
					device.setUser(registredDevice.getUsername());
					device.setPass(registredDevice.getPass());
					break;
				}
			}
		}
		
		device.setMac(mac);
		device.setIpAddress(address);
		DeviceDescEntity deviceDesc = deviceDescDAO.findDeviceDescById(deviceDescId);
		// deviceDescId must refer to an existing description, because the result is used straight
		// away.
		device.setDeviceDesc(deviceDesc.toDTO());
		device.setGatewayClient(gatewayClient.toDTO(gatewayDeviceConnection, deviceDriverFactory, false, false));
		log.debug("veryfied lanDevice: "+device.toString());
		
		GenericLanDevice driver = deviceDriverFactory.getDriver(device.getDeviceDesc().getDriverclass(), false);
		AccessVerificationStatus status = driver.verify(device);
		return new DeviceVerificationResponse(getDeviceVerificationStatus(status), device);
	}

	/**
	 * OK, NOANSWER and NOACCESS pass through unchanged. Every other value, NOT_SUPPORTED included,
	 * becomes ERROR.
	 */
	private DeviceVerificationStatus getDeviceVerificationStatus(AccessVerificationStatus status) {
		switch(status) {
			case OK:
				return DeviceVerificationStatus.OK;
			case NOANSWER:
				return DeviceVerificationStatus.NOANSWER;
			case NOACCESS:
				return DeviceVerificationStatus.NOACCESS;
			default:
				return DeviceVerificationStatus.ERROR;
		}
	}

	/**
	 * Adds one device without a trial. Only ConfigurationStatus.OK counts as SAVED; MANUAL, FAILED
	 * and ERROR all report NOTSAVED, and nothing is put into session data.
	 */
	@Override
	@Transactional
	public SaveResponse addLanDevice(LanDevice dev) throws InvalidSessionException {
		log.trace("start addLanDevice(" + dev +")");
		authUtils.ensureLoggedIn();
		return configureLanDevice(dev, false).status == ConfigurationStatus.OK
				? new SaveResponse(SaveStatus.SAVED)
				: new SaveResponse(SaveStatus.NOTSAVED);
	}

	/**
	 * The lookup is by id and current user, so a shared or foreign device is not found. That case
	 * is event-logged as FAILED with a null MAC and address.
	 */
	@Override
	@Transactional
	public RemoveResponse removeLanDevice(Integer lanDeviceId) throws InvalidSessionException {
		log.trace("start removeLanDevice(lanDeviceId="+lanDeviceId+")");
		authUtils.ensureLoggedIn();
		LanDeviceEntity lanDevice = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, authUtils.getCurrentUserId());
		if(lanDevice == null) {
			log.warn("Not found device with landeviceId="+lanDeviceId+" and current user!");
			eventlogService.registerEventlog(LDEventType.DELETE, null, null, RemoveStatus.FAILED.name(),
					"Not found lan device with lanDeviceId="+lanDeviceId+".");
			return new RemoveResponse(RemoveStatus.FAILED);
		} else {
			return removeLanDevice(lanDevice);
		}
	}

	/**
	 * Soft delete: the device is flagged deleted with a timestamp, and every event attached to it
	 * is flagged too; no rows are removed. The matching web-interface device on the same gateway
	 * client is removed by recursion. For device type 16 the gateway client may be released. The
	 * result depends only on the final updateLanDevice of this device.
	 */
	private RemoveResponse removeLanDevice(LanDeviceEntity lanDevice) {
		lanDevice.setDeleted(true);
		lanDevice.setDeletedDate(new Date());
		for(EventEntity eventEntity : lanDevice.getEvents()) {
			eventEntity.setDeleted(true);
		}
		GatewayClientEntity gatewayClient = lanDevice.getGatewayClient();

		// The companion MAC is the configured prefix followed by the gateway MAC from its ninth
		// character on. For a gateway MAC of the form AA:BB:CC:DD:EE:FF the kept suffix is
		// :DD:EE:FF.
		String webInterfaceMac = parameterService.getParameterValue(ParameterCode.LANDEVICE_STARGATE_WEB_INTERFACE_PREFIXES)+gatewayClient.getMac().substring(8);
		List<LanDeviceEntity> webInterfaceLanDevices = lanDeviceDAO.findLanDevicesByGatewacClientId(gatewayClient.getGatewayClientId(), false);
		if(webInterfaceLanDevices != null) {
			for(LanDeviceEntity webInterfaceLanDevice : webInterfaceLanDevices) {
				// Matching ignores case and stops at the first hit. The recursive call marks that
				// device's own events and runs its own gateway-client check.
				if(webInterfaceMac.equalsIgnoreCase(webInterfaceLanDevice.getMac())) {
					removeLanDevice(webInterfaceLanDevice);
					break;
				}
			}
		}
		// Only gateway clients of device type 16 are released here. removeGatewayClientIfNeeded
		// releases one only when its owner has no other not-deleted devices on it.
		if(gatewayClient.getDeviceType().equals(16))
			removeGatewayClientIfNeeded(gatewayClient);
		LanDeviceEntity updatedLanDevice = lanDeviceDAO.updateLanDevice(lanDevice);
		// A null from the DAO counts as a storage failure and is logged as ERROR, which is kept
		// apart from the FAILED used for a missing device.
		if(updatedLanDevice != null) {
			eventlogService.registerEventlog(LDEventType.DELETE, lanDevice.getMac(), lanDevice.getIpAddress(),
					RemoveStatus.OK.name(), null);
			return new RemoveResponse(RemoveStatus.OK);
		} else {
			eventlogService.registerEventlog(LDEventType.DELETE, lanDevice.getMac(), lanDevice.getIpAddress(),
					RemoveStatus.ERROR.name(), "Lan device has not been updated in database.");
			return new RemoveResponse(RemoveStatus.ERROR);
		}
	}

	/**
	 * Second wizard step. It takes the map stored by findLanDevices() and configures, without a
	 * trial, every entry verified OK; other entries are skipped. OK results go to correct_devices
	 * and MANUAL results to manual_devices. FAILED and ERROR are only counted, and any other
	 * status is neither counted nor stored. The map is removed afterwards, so it can be used only
	 * once.
	 */
	@Override
	@Transactional
	public ConfigureFoundLanDevicesResult configureFoundLanDevices() throws InvalidSessionException {
		log.trace("start configureFoundLanDevices()");
		authUtils.ensureLoggedIn();
		// With no stored map (wizard not started, or already used) the result is empty, with every
		// counter at its default.
		Map<LanDevice, AccessVerificationStatus> foundDevices = (Map<LanDevice, AccessVerificationStatus>) authUtils.getStoredData("found_devices");
		if(foundDevices == null)
			return new ConfigureFoundLanDevicesResult();
		List<LanDeviceEntity> correctDevices = new ArrayList<LanDeviceEntity>();
		List<LanDeviceEntity> manualDevices = new ArrayList<LanDeviceEntity>();
		ConfigureFoundLanDevicesResult devicesConfigResult = new ConfigureFoundLanDevicesResult();
		for(Map.Entry<LanDevice, AccessVerificationStatus> entry : foundDevices.entrySet()) {
			if(entry.getValue() == AccessVerificationStatus.OK) {
				ConfigurationDeviceResponse configResp = configureLanDevice(entry.getKey(), false);
				if(configResp.status == ConfigurationStatus.OK) {
					correctDevices.add(configResp.device);
					devicesConfigResult.setOk(devicesConfigResult.getOk()+1);
				} else if(configResp.status == ConfigurationStatus.FAILED || configResp.status == ConfigurationStatus.ERROR) {
					devicesConfigResult.setFailed(devicesConfigResult.getFailed()+1);
				} else if(configResp.status == ConfigurationStatus.MANUAL) {
					devicesConfigResult.setManual(devicesConfigResult.getManual()+1);
					manualDevices.add(configResp.device);
				}
			}
		}
		// These string keys are the same as the MANUAL_DEVICES, CORRECT_DEVICES and FOUND_DEVICES
		// constants. Both lists are stored even when empty and replace any earlier lists.
		authUtils.storeData("manual_devices", manualDevices);
		authUtils.storeData("correct_devices", correctDevices);
		authUtils.removeData("found_devices");
		return devicesConfigResult;
	}

	/**
	 * Looks up the gateway client by the DTO's gateway client id, limited to the current user, and
	 * finds the driver from the device MAC prefix, then delegates. An unknown or foreign gateway
	 * client returns ERROR with no device and no event log entry.
	 */
	private ConfigurationDeviceResponse configureLanDevice(LanDevice dev, boolean trial) throws InvalidSessionException {
		log.trace("start configureLanDevice(device="+dev+")");
		Integer gcId = dev.getGatewayClient().getGatewayClientId();
		GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientByIdAndUserId(gcId, authUtils.getCurrentUserId(), false);
		if(gatewayClient == null) {
			log.debug("Not found gateway client. Return ERROR status.");
			return new ConfigurationDeviceResponse(ConfigurationStatus.ERROR);
		}
		return configureLanDevice(dev, gatewayClient, getDriver(dev.getMac()), trial);
	}

	/**
	 * Main configuration routine for the wizard, addLanDevice and activation. It checks who owns a
	 * known MAC, builds or reuses the entity and issues new viewer and alarm credentials. It then
	 * chooses product, validity and admin password and lets the driver push the configuration,
	 * logging in with the current admin password. The entity is persisted only when the driver
	 * reports OK. The response carries the entity for OK, for other driver results and for a
	 * missing driver; early checks and storage failures return ERROR without one.
	 */
	private ConfigurationDeviceResponse configureLanDevice(LanDevice dev, GatewayClientEntity gatewayClient, GenericLanDevice driver, boolean trial) throws InvalidSessionException {
		log.trace("start configureLanDevice(device="+dev+", gatewayClient="+gatewayClient+", trial="+trial+")");
		Date currentDate = systemSupport.getCurrentDate();
		LanDeviceEntity foundDevice = lanDeviceDAO.findLatestLanDeviceByMac(dev.getMac());
		log.debug("Found lan device: "+foundDevice);
		// Rejects the MAC when a latest entity exists, is live or under reconfiguration, and is
		// not found for the current user. A deleted entity of another user is accepted for a fresh
		// add, so a device released by one account can be added by another.
		if(foundDevice != null && (isReconfiguration(dev.getReconfiguration()) || !foundDevice.getDeleted())
				&& lanDeviceDAO.findLanDeviceByIdAndUserId(foundDevice.getLanDeviceId(), authUtils.getCurrentUserId()) == null) {
			log.warn("Lan device with mac "+dev.getMac()+" does not belong to current user. Return ERROR status.");
			eventlogService.registerEventlog(LDEventType.CONFIGURE, dev.getMac(), dev.getIpAddress(),
					ConfigurationStatus.ERROR.name(), "Not found lan device for current user.");
			return new ConfigurationDeviceResponse(ConfigurationStatus.ERROR);
		}
		// A fresh entity is built from the DTO; the three false flags are passed to the entity
		// constructor as is.
		LanDeviceEntity device = new LanDeviceEntity(dev, false, false, false);
		// Taken from the latest entity before any change. It later decides whether a MANUAL result
		// takes back a trial granted in this call.
		boolean trialUsed = (foundDevice != null) ? foundDevice.getTrialProductDate() != null : false;

		// Only a live device under reconfiguration keeps its managed entity. A deleted one is
		// rebuilt from the DTO, though it still takes data from foundDevice below.
		if(isReconfiguration(dev.getReconfiguration()) && foundDevice != null && !foundDevice.getDeleted())
			device = foundDevice;

		dev.setDeleted(false);
		// The password the driver must log in with: the one the user typed for a new device, or
		// the stored one for a known device. The entity's own password may differ, because a new
		// one can be generated below.
		String currentAdminPassword = null;
		// Viewer and alarm credentials are issued again on every configuration, reconfiguration
		// included. The viewer user is the MAC without colons, so AA:BB:CC:DD:EE:FF becomes
		// AABBCCDDEEFF.
		device.setParam("viewer_user", device.getMac().replace(":", ""));
		device.setParam("viewer_pass", passwordGenerator.generate(10));
		device.setParam("alarm_user", generateAlarmUserName());
		device.setParam("alarm_pass", passwordGenerator.generate(10));

		boolean productChanged = false;
		if(foundDevice == null) {
			// device is new to application
			productChanged = true;
			device.setUsername(dev.getUser());
			currentAdminPassword = dev.getPass();
			device.setProductDate(currentDate);
			ProductEntity product = null;
			if(trial) {
				device.setTrialProductDate(currentDate);
				// For a trial, productDate and trialProductDate are both the current date, and
				// validTo comes from the trial product's LANDEVICE_VALIDITY period. A missing or
				// malformed period returns ERROR before anything is stored.
				product = productManagementService.getProduct(authUtils.getCurrentUserId(), DeviceProduct.DeviceProductType.TRIAL);
				Date trialValidTo = constructTrialValidTo(product.getProductId());
				if(trialValidTo == null) {
					log.warn("Calculated trial valid to date is null.");
					return new ConfigurationDeviceResponse(ConfigurationStatus.ERROR);
				}
				device.setValidTo(trialValidTo);
				// Video quality is set to GOOD for a trial. The same text is passed for both
				// values, as updateDateLastCheckIpAddress does when it creates a parameter.
				device.setParam("video_quality", VideoQualityLevel.GOOD.name(), VideoQualityLevel.GOOD.name());
			} else {
				product = productManagementService.getProduct(authUtils.getCurrentUserId(), DeviceProduct.DeviceProductType.BASIC);
				// For a BASIC product, video quality is the product's MAX_VIDEO_QUALITY capped at
				// GOOD. validTo is one day before productDate, so the device starts past its
				// validity date: on day D, validTo is D-1.
				VideoQualityLevel videoQuality = getTrialVideoQuality(product);
				device.setParam("video_quality", videoQuality.name(), videoQuality.name());
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(device.getProductDate());
				cal.add(Calendar.DAY_OF_MONTH, -1);
				Date newValidTo = cal.getTime();
				device.setValidTo(newValidTo);
			}
			device.setProduct(product);
			// With root password generation disabled, the entity keeps the password the user
			// typed. Otherwise a new 10-character password replaces it; the driver gets that
			// password through the entity while logging in with currentAdminPassword.
			if(isDisabledRootPassGeneration()) {
				log.debug("Root password generation disabled. Retyping password.");
				device.setPass(dev.getPass());
			} else {
				log.debug("Root password generation enabled. Generating new password.");
				device.setPass(passwordGenerator.generate(10));
			}
		} else {
			// device is already in database
			currentAdminPassword = foundDevice.getPass();
			// A known device keeps its stored username and password in the entity.
			device.setUsername(foundDevice.getUsername());
			device.setPass(foundDevice.getPass());
			if(trial && foundDevice.getTrialProductDate() == null) {
				// trial requested and not used before
				productChanged = true;
				ProductEntity trialProduct = productManagementService.getProduct(authUtils.getCurrentUserId(), DeviceProduct.DeviceProductType.TRIAL);
				device.setProduct(trialProduct);
				device.setProductDate(currentDate);
				device.setTrialProductDate(currentDate);
				// The trial period starts now, even when the device had time left on its previous
				// product.
				device.setValidTo(constructTrialValidTo(trialProduct.getProductId()));
			} else {
				// keep the found product, falling back to BASIC when it has expired
				productChanged = !isReconfiguration(dev.getReconfiguration());
				// validTo carries over in this branch whichever product is kept.
				device.setValidTo(foundDevice.getValidTo());
				ProductEntity basicProduct = productManagementService.getProduct(authUtils.getCurrentUserId(), DeviceProduct.DeviceProductType.BASIC);
				// invalid is true when the stored validTo is not after the reference date from
				// Utils.adjustDate (current date, DAY_OF_MONTH, -1) and the product is not already
				// the user's BASIC product. In that case BASIC replaces the product and
				// productDate becomes now; otherwise both are kept.
				Date exceededValidTo = Utils.adjustDate(systemSupport.getCurrentDate(), Calendar.DAY_OF_MONTH, -1, true);
				boolean invalid = !foundDevice.getValidTo().after(exceededValidTo) &&
						!foundDevice.getProduct().getProductId().equals(basicProduct.getProductId());
				device.setProduct(invalid ? basicProduct : foundDevice.getProduct());
				device.setProductDate(invalid ? systemSupport.getCurrentDate() : foundDevice.getProductDate());
				device.setTrialProductDate(foundDevice.getTrialProductDate());
			}
			// Reconfiguration keeps the database id and copies the shares into a new set on the
			// entity being saved. A fresh add of a known MAC clears location and description
			// instead.
			if(isReconfiguration(dev.getReconfiguration())) {
				device.setLanDeviceId(foundDevice.getLanDeviceId());
				// Keep shares of the reconfigured device
				LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
				shares.addAll(foundDevice.getShares());
				device.setShares(shares);
			} else {
				device.setLocation(null);
				device.setDescription(null);
			}
			// The known-device path always revives the entity: deletion markers, the modified date
			// and the added date are cleared, and the IP comes from the DTO. addedDate is set
			// again on OK.
			device.setDeleted(false);
			device.setDeletedDate(null);
			device.setModifiedDate(null);
			device.setIpAddress(dev.getIpAddress());
			device.setAddedDate(null);
		}
		device.setReconfiguration(dev.getReconfiguration());
		// The passed gateway client is attached even on reconfiguration, so the saved device
		// points to whichever gateway client the caller supplied.
		device.setGatewayClient(gatewayClient);
		// A missing driver is reported as FAILED together with the unsaved entity, after all the
		// in-memory changes above.
		if(driver == null) {
			log.error("No driver found for device "+dev+". Return FAILED status!");
			eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(),
					ConfigurationStatus.FAILED.name(), "Not found driver.");
			return new ConfigurationDeviceResponse(ConfigurationStatus.FAILED, device);
		}
		// The driver gets the entity with its new credentials and logs in with
		// currentAdminPassword. Its status decides every step that follows.
		ConfigurationStatus configurationStatus = driver.init(device, currentAdminPassword);
		log.debug("Camera with mac address "+device.getMac()+" and IP address "+device.getIpAddress()+" configuration status: "+configurationStatus);
		// On MANUAL, a new device or one granted its first trial in this call falls back to BASIC
		// through resetProductToBasic. The condition reads foundDevice == null || (!trialUsed &&
		// trial).
		if(configurationStatus == ConfigurationStatus.MANUAL) {
			if(foundDevice == null || !trialUsed && trial)
				resetProductToBasic(device);
		}
		if(configurationStatus == ConfigurationStatus.OK){
			log.debug("Camera with mac address "+device.getMac()+" and IP address "+device.getIpAddress()+
					" has been configured succesfully. Preparig to save data in database.");
			// On success the gateway client is revived and assigned to the current user in memory,
			// together with the device.
			gatewayClient.setDeleted(false);
			gatewayClient.setUser(authUtils.getCurrentUser());
			device.setAddedDate(new Date());
			device.setUser(authUtils.getCurrentUser());
			device.setConfigurationStatus(LanDeviceConfigurationStatus.OK);
			// For device type 16 on a first add, the gateway's connection date is copied from the
			// live connection, or set to null when it is not connected.
			if(isIntegratedDevice(gatewayClient) && !isReconfiguration(dev.getReconfiguration()))
				gatewayClient.setConnectedDate(getGatewayDeviceConnectedDate(gatewayClient.getMac()));
			// Generate device name for newly added devices.
			if(!isReconfiguration(dev.getReconfiguration())) {
				if(device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")) {
					device.setName("Camera #"+getLanDeviceNameIndex("camera"));
				} else if(device.getDeviceDesc().getClassDevice().equalsIgnoreCase("nas")) {
					device.setName("NAS #"+getLanDeviceNameIndex("nas"));
				} else if(device.getDeviceDesc().getClassDevice().equalsIgnoreCase("webinterface")) {
					device.setName("Web Interface "+gatewayClient.getMac());
				}
			}
			// Sets dateLastCheckAddress to now, so the periodic IP check counts from configuration
			// time.
			updateDateLastCheckIpAddress(device);
			LanDeviceEntity savedDevice = null;
			// Reconfiguration updates twice. The first update runs with the parameter list emptied
			// and returns ERROR if it fails; the second runs with the original parameters
			// restored. A new device is saved once.
			if(Boolean.TRUE.equals(device.getReconfiguration())) {
				List<LanDeviceParamEntity> params = device.getLanDeviceParams();
				device.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
				if(lanDeviceDAO.updateLanDeviceWithTransaction(device) == null) {
					eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(),
							ConfigurationStatus.ERROR.name(), "Lan device has not been stored in database.");
					return new ConfigurationDeviceResponse(ConfigurationStatus.ERROR);
				}
				device.setLanDeviceParams(params);
				savedDevice = lanDeviceDAO.updateLanDeviceWithTransaction(device);
			} else
				savedDevice = lanDeviceDAO.saveLanDeviceWithTransaction(device);
			// productChanged is true for new devices, first trials and every non-reconfiguration
			// of a known MAC. The product log entry is written before the saved-id check.
			if(productChanged)
				productManagementService.logDeviceproduct(savedDevice.getLanDeviceId(), savedDevice.getProduct().getProductId());
			// Only a saved entity with an id counts. Then the CONFIGURE event is logged as OK,
			// UPnP forwarding is set up for the gateway's port, and the gateway MAC is marked
			// registered in the connector.
			if(isSavedDevice(savedDevice)) {
				eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(),
						ConfigurationStatus.OK.name(), null);
				gatewayClientService.setUpUpnpForwarding(device.getMac(), device.getGatewayClient().getUpnpPort());
				connector.setRegistered(device.getGatewayClient().getMac(), true);
				return new ConfigurationDeviceResponse(ConfigurationStatus.OK, savedDevice);
			} else {
				eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(),
						ConfigurationStatus.ERROR.name(), "Lan device has not been stored in database.");
				return new ConfigurationDeviceResponse(ConfigurationStatus.ERROR);
			}
		} else {
			// Every other driver status is logged and returned with the unsaved entity, which the
			// wizard keeps for finalizeConfiguration.
			eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(),
					configurationStatus.name(), null);
			return new ConfigurationDeviceResponse(configurationStatus, device);
		}
	}

	/**
	 * The parameter is read on every call, so a change applies from the next configuration.
	 */
	private boolean isDisabledRootPassGeneration() {
		return parameterService.getBoolParameterValue(ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION);
	}

	/**
	 * The same device-type-16 test appears inline in removeLanDevice and isAllowedUpdateIpAddress.
	 */
	private boolean isIntegratedDevice(GatewayClientEntity gatewayClient) {
		return gatewayClient.getDeviceType().equals(16);
	}

	/**
	 * Returns the product's MAX_VIDEO_QUALITY capped at GOOD by enum order. A level declared after
	 * GOOD becomes GOOD; GOOD and earlier levels pass unchanged. The only caller passes the BASIC
	 * product.
	 */
	private VideoQualityLevel getTrialVideoQuality(ProductEntity product) {
		String basicVideoQualityText = product.getProductFeatureValue(DeviceFeatureCode.MAX_VIDEO_QUALITY);
		VideoQualityLevel basicVideoQuality = VideoQualityLevel.parse(basicVideoQualityText);
		return (basicVideoQuality.ordinal() > VideoQualityLevel.GOOD.ordinal()) ? VideoQualityLevel.GOOD : basicVideoQuality;
	}

	/**
	 * A null MAC or no live connection gives null.
	 */
	private Date getGatewayDeviceConnectedDate(String macAddress) {
		if(macAddress == null)
			return null;
		GatewayDevice device = gatewayDeviceConnection.findById(macAddress);
		return (device == null) ? null : device.getConnectedDate();
	}

	/**
	 * The result is the user id, an underscore and 10 generated characters; user 42 gives 42_
	 * followed by the generated part.
	 */
	private String generateAlarmUserName() {
		return authUtils.getCurrentUserId()+"_"+passwordGenerator.generate(10);
	}

	/**
	 * A null id means the entity has never been stored, so it is inserted; otherwise it is
	 * updated. These DAO calls are the plain variants, not the WithTransaction ones used in
	 * configureLanDevice.
	 */
	private LanDeviceEntity saveOrUpdateDevice(LanDeviceEntity device) {
		log.trace("start saveOrUpdateDevice(device=" + device + ")");
		log.trace("gc=" + device.getGatewayClient() + ")");
		return device.getLanDeviceId() == null ? lanDeviceDAO.saveLanDevice(device) : lanDeviceDAO.updateLanDevice(device);
	}

	/**
	 * True only for a non-null entity that has a database id.
	 */
	private boolean isSavedDevice(LanDeviceEntity device) {
		return device == null || device.getLanDeviceId() == null ? false : true;
	}

	/**
	 * Last step of the wizard and of activation. Correct devices are reloaded by id and returned
	 * as DTOs; any that are missing are skipped with a warning. With needManual set, the devices
	 * stored as MANUAL are now saved with status MANUAL, a generated name and the current user.
	 * Both session keys are removed at the end.
	 */
	@SuppressWarnings("unchecked")
	@Override
	@Transactional
	public List<LanDevice> finalizeConfiguration(boolean needManual) throws InvalidSessionException {
		log.trace("start finalizeConfiguration(needManual=" + needManual + ")");
		authUtils.ensureLoggedIn();
		List<LanDevice> activatedDevices = new ArrayList<LanDevice>();
		Object correctDevices = authUtils.getStoredData("correct_devices");
		if (correctDevices != null) {
			for (LanDeviceEntity correctDevice : (List<LanDeviceEntity>) correctDevices) {
				// The boolean flags are passed to the DAO as is.
				LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(correctDevice.getLanDeviceId(), true, true, true, false);
				if (device == null) {
					log.warn("Not found device with lanDeviceId=" + correctDevice.getLanDeviceId() + ".");
				} else {
					activatedDevices.add(device.toDTO(gatewayDeviceConnection, deviceDriverFactory, true, true, true, videoStreamService,
							productManagementService));
				}
			}
		}

		if (needManual) {
			List<LanDeviceEntity> manualDevices = (List<LanDeviceEntity>) authUtils.getStoredData("manual_devices");
			// Returning here skips the removals at the end, so correct_devices stays in the
			// session when needManual is set but no manual list was stored.
			if (manualDevices == null) {
				log.debug("Found no devices that require manual configuration");
				return activatedDevices;
			} else {
				for (LanDeviceEntity device : manualDevices) {
					GatewayClientEntity gatewayClient = device.getGatewayClient();
					// A gateway client that already has an id is revived and updated, and the
					// instance the DAO returns replaces the one on the device. A gateway client
					// without an id is left as is.
					if (gatewayClient.getGatewayClientId() != null) {
						gatewayClient.setDeleted(false);
						GatewayClientEntity mergedGC = gatewayClientDAO.updateGatewayClient(gatewayClient);
						device.setGatewayClient(mergedGC);
					}
					device.setAddedDate(new Date());
					device.setUser(authUtils.getCurrentUser());
					// Same naming rule as in configureLanDevice; a reconfigured device keeps its
					// name.
					if (!isReconfiguration(device.getReconfiguration())) {
						if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")) {
							device.setName("Camera #" + getLanDeviceNameIndex("camera"));
						} else if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("nas")) {
							device.setName("NAS #" + getLanDeviceNameIndex("nas"));
						} else if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("webinterface")) {
							device.setName("Web Interface " + gatewayClient.getMac());
						}
					}
					device.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
					LanDeviceEntity savedDevice = saveOrUpdateDevice(device);
					if (savedDevice == null) {
						log.warn("Lan device has not benn saved!");
					} else {
						activatedDevices.add(savedDevice.toDTO(gatewayDeviceConnection, deviceDriverFactory, true, true, true,
								videoStreamService, productManagementService));
					}
				}
			}
		}

		authUtils.removeData("correct_devices");
		authUtils.removeData("manual_devices");

		log.trace("exit finalizeConfiguration(needManual=" + needManual + "): " + activatedDevices);
		return activatedDevices;
	}

	/**
	 * Acts only when the current product is the user's TRIAL product. It switches to BASIC, sets
	 * productDate to now and validTo to the day before, and clears trialProductDate, so the trial
	 * counts as unused again.
	 */
	private void resetProductToBasic(LanDeviceEntity device) {
		ProductEntity trialProduct = productManagementService.getProduct(authUtils.getCurrentUserId(), DeviceProduct.DeviceProductType.TRIAL);
		if (device.getProduct().getProductId().equals(trialProduct.getProductId())) {
			ProductEntity basicProduct = productManagementService.getProduct(authUtils.getCurrentUserId(), DeviceProduct.DeviceProductType.BASIC);
			device.setProduct(basicProduct);
			device.setProductDate(new Date());

			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(device.getProductDate());
			cal.add(Calendar.DAY_OF_MONTH, -1);

			Date newValidTo = cal.getTime();
			device.setValidTo(newValidTo);
			device.setTrialProductDate(null);
		}
	}

	/**
	 * Null and FALSE both give false.
	 */
	private boolean isReconfiguration(Boolean reconfiguration) {
		return reconfiguration != null && reconfiguration.equals(Boolean.TRUE);
	}

	/**
	 * Checks every device in pages of 100, using the cyclic check period. The loop stops at the
	 * first page shorter than 100: 250 devices give pages of 100, 100 and 50, and exactly 200 give
	 * 100, 100 and an empty page.
	 */
	@Override
	public void updateIpAddresses() {
		log.trace("start updateIpAddresses()");
		Integer firstResult = 0;
		Integer maxResult = 100;
		List<LanDeviceEntity> devices = null;
		do {
			devices = lanDeviceDAO.findAllLanDevices(firstResult, maxResult);
			firstResult += devices.size();
			for (LanDeviceEntity device : devices) {
				updateIpAddress(device, true);
			}
		} while (devices.size() == maxResult);
	}

	/**
	 * Normal, non-forced check; the period still decides whether anything happens.
	 */
	private void updateIpAddress(LanDeviceEntity device, boolean cyclic) {
		updateIpAddress(device, cyclic, false);
	}

	/**
	 * Skips devices that isAllowedUpdateIpAddress rejects. When forced, or when the period since
	 * dateLastCheckAddress has passed, the device is reloaded, the check date is set and the
	 * driver is asked for the device's MAC. If that MAC differs from the stored one, the IP is
	 * looked up again through the gateway and a LANIPCHANGE event is logged. The entity is saved
	 * in every checked case, so the new check date is kept even when the address is unchanged.
	 */
	private void updateIpAddress(LanDeviceEntity device, boolean cyclic, boolean force) {
		if (!isAllowedUpdateIpAddress(device.getGatewayClient(), device)) {
			return;
		}
		String lastDateText = device.getParamValue("dateLastCheckAddress");
		log.debug("Last date of ip address check: " + lastDateText + " for device with mac address " + device.getMac() + ".");
		if (force || isRequiredIpAddressCheck(lastDateText, getVerifyIpAddressPeriod(cyclic))) {
			// Reloading replaces the caller's instance, and every change below goes to the
			// reloaded entity; the boolean flags are passed to the DAO as is.
			device = lanDeviceDAO.findLanDeviceById(device.getLanDeviceId(), true, true);
			updateDateLastCheckIpAddress(device);
			log.debug("Verify ip address is required.");
			GenericLanDevice driver = deviceDriverFactory.getDriver(device);
			String retrievedMac = driver.getMacAddress(device);
			log.debug("Retrieved mac for device with id: '" + device.getLanDeviceId() + "'.");
			// A null MAC from the driver counts as a mismatch, so a device that does not answer
			// also triggers a new address lookup.
			if (!areMacsEqual(retrievedMac, device.getMac())) {
				log.debug("ip address has changed.");
				String ipAddress = discoverIpAddress(device, driver);
				log.debug("discovered ip address: " + ipAddress + ".");
				// A failed lookup keeps the old IP and logs ERROR with a null address.
				if (ipAddress != null) {
					device.setIpAddress(ipAddress);
					eventlogService.registerEventlog(LDEventType.LANIPCHANGE, device.getMac(), ipAddress, "OK", null);
				} else {
					eventlogService.registerEventlog(LDEventType.LANIPCHANGE, device.getMac(), ipAddress, "ERROR", "IP address lookup failed");
				}
			}
			lanDeviceDAO.updateLanDeviceWithTransaction(device);
		}
	}

	/**
	 * Compares ignoring case and colons, so aa:bb:cc:dd:ee:ff equals AABBCCDDEEFF. A null on
	 * either side counts as unequal.
	 */
	private boolean areMacsEqual(String retrievedMac, String deviceMac) {
		if (retrievedMac == null || deviceMac == null) {
			return false;
		}

		return retrievedMac.toUpperCase().replace(":", "").equals(deviceMac.toUpperCase().replace(":", ""));
	}

	/**
	 * Cyclic runs and post-connect runs use separate period parameters, both in the format
	 * prepareBoundaryDate reads.
	 */
	private String getVerifyIpAddressPeriod(boolean cyclic) {
		if (cyclic) {
			return parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_VERIFY_IP_ADDRESS_CYCLIC_PERIOD);
		} else {
			return parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_VERIFY_IP_ADDRESS_WHEN_GC_CONNECTED_PERIOD);
		}
	}

	/**
	 * Writes the current time as yyyy-MM-dd HH:mm:ss into dateLastCheckAddress. A missing
	 * parameter is created; an existing one gets both its value and its remote value updated. An
	 * entity with a null parameter list is left unchanged.
	 */
	private void updateDateLastCheckIpAddress(LanDeviceEntity device) {
		if (device == null || device.getLanDeviceParams() == null) {
			return;
		} else {
			LanDeviceParamEntity param = device.getParam("dateLastCheckAddress");
			String dateLastCheck = dateToString(new Date());
			if (param == null) {
				device.setParam("dateLastCheckAddress", dateLastCheck, dateLastCheck);
			} else {
				param.setValue(dateLastCheck);
				param.setRemoteValue(dateLastCheck);
			}
		}
	}

	private String discoverIpAddress(LanDeviceEntity device, GenericLanDevice driver) {
		return driver.getIpAddress(device.getGatewayClient().getMac(), device.getMac());
	}

	/**
	 * No stored date means the device has never been checked, so a check is due. Text that cannot
	 * be parsed also makes a check due, because textToDate then returns null.
	 */
	private boolean isRequiredIpAddressCheck(String date, String period) {
		log.trace("start isRequiredIpAddressCheck(date=" + date + ", period=" + period + ")");
		if (date == null) {
			return true;
		}

		return isRequiredIpAddressCheck(textToDate(date), period);
	}

	/**
	 * Due when date plus period lies strictly before now.
	 */
	private boolean isRequiredIpAddressCheck(Date date, String period) {
		log.trace("start isRequiredIpAddressCheck(date=" + date + ", period=" + period + ")");
		if (date == null) {
			return true;
		}
		Date currentDate = new Date();
		Date boundryDate = prepareBoundaryDate(date, period);
		return boundryDate.before(currentDate);
	}

	/**
	 * Adds a period written as space-separated segments ending in d, h or m (days, hours, minutes)
	 * to date. Missing segments count as zero, and a blank period adds nothing. Example: "1d 2h
	 * 30m" added to 08:00 gives 10:30 on the next day. Here m means minutes, while adjustDate
	 * reads m as months.
	 */
	private Date prepareBoundaryDate(Date date, String period) {
		log.trace("start prepareBoundaryDate(date=" + date + ", period=" + period + ")");

		if (date == null) {
			return null;
		}

		if (period == null || period.trim().length() == 0) {
			return date;
		}

		String[] periodSegs = period.toLowerCase().split(" ");
		int dayPeriod = 0;
		int hourPeriod = 0;
		int minutePeriod = 0;
		for (String periodSeg : periodSegs) {
			// Each segment is tested against all three letters separately, so a later segment with
			// the same letter replaces the earlier value.
			if (periodSeg.contains("d")) {
				dayPeriod = Integer.parseInt(periodSeg.replace("d", ""));
			}
			if (periodSeg.contains("h")) {
				hourPeriod = Integer.parseInt(periodSeg.replace("h", ""));
			}
			if (periodSeg.contains("m")) {
				minutePeriod = Integer.parseInt(periodSeg.replace("m", ""));
			}
		}

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		// Days are added first, then hours and minutes; GregorianCalendar carries any overflow
		// into the following days, months or years.
		cal.add(Calendar.DAY_OF_YEAR, dayPeriod);
		cal.add(Calendar.HOUR_OF_DAY, hourPeriod);
		cal.add(Calendar.MINUTE, minutePeriod);
		return cal.getTime();
	}

	/**
	 * Parses the yyyy-MM-dd HH:mm:ss text written by dateToString, in the default time zone. Blank
	 * or unparsable text yields null after the parse error's stack trace is printed. A new
	 * SimpleDateFormat is created on each call, so no formatter instance is shared between
	 * threads; SimpleDateFormat is not thread-safe.
	 */
	public Date textToDate(String date) {
		if (date == null || date.trim().length() == 0) {
			return null;
		}
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date convertedDate = format.parse(date);
			return convertedDate;
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reverse of textToDate with the same pattern; null in, null out.
	 */
	public String dateToString(Date date) {
		if (date == null) {
			return null;
		}
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}

	/**
	 * Runs the post-connect IP check for each device of the gateway client found by serial number.
	 * An unknown serial, or a client with no devices, does nothing.
	 */
	@Override
	public void updateIpAddresses(String gcSerialNumber) {
		log.trace("start updateIpAddresses(gcSerialNumber=" + gcSerialNumber + ")");
		GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientBySerialNumber(gcSerialNumber);
		if (gatewayClient == null) {
			return;
		}

		List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByGatewayClientId(gatewayClient.getGatewayClientId());
		if (devices == null || devices.isEmpty()) {
			return;
		}

		for (LanDeviceEntity device : devices) {
			if (isAllowedUpdateIpAddress(gatewayClient, device)) {
				updateIpAddress(device, false);
			}
		}
	}

	/**
	 * Called here and again inside updateIpAddress, so the serial-number path runs this check
	 * twice for each device.
	 */
	private boolean isAllowedUpdateIpAddress(GatewayClientEntity gatewayClient, LanDeviceEntity device) {
		/*
		 * Only gateway clients with an active connection are updated
		 */
		if (gatewayDeviceConnection.findById(gatewayClient.getMac()) == null) {
			log.debug("not allowing IP address update on not connected gatewayClient " + gatewayClient.getMac());
			return false;

		}

		/*
		 * Devices of gateway client type 16 that still have the address
		 * 127.0.0.1 are skipped.
		 */
		if (gatewayClient.getDeviceType().equals(16) && device.getIpAddress().equals("127.0.0.1")) {
			return false;
		}
		return true;
	}

	@Override
	public ActivateCameraResponse activateCamera(String activationCode, LanDeviceServiceExt.DeviceType deviceType) throws InvalidSessionException {
		// Same activation without a trial.
		return activateCamera(activationCode, false, deviceType);
	}

	/**
	 * Activates a device named by an activation code. The code yields the device MAC, and the
	 * gateway client is verified with the same code. If verification reports the gateway as not
	 * connected, the device is treated as sitting behind another of the user's gateways; that
	 * gateway is found by parallel discovery, but only when REMOTE_GATEWAY_CLIENTS_ENABLED is
	 * "ON". Otherwise verification must succeed, and the gateway is the live connection under the
	 * device MAC itself. Next come the MAC-based activation check, the ownership check and the
	 * device limit, and then configuration.
	 */
	@Override
	public ActivateCameraResponse activateCamera(String activationCode, boolean trial, LanDeviceServiceExt.DeviceType deviceType) throws InvalidSessionException {
		log.trace("start activateCamera(activationCode=" + activationCode + ")");
		authUtils.ensureLoggedIn();
		// Activation writes its own correct and manual lists, so lists left from an earlier wizard
		// run are removed first.
		authUtils.removeData("correct_devices");
		authUtils.removeData("manual_devices");
		GatewayDevice gatewayDevice = null;
		String macAddress = activationCodeHandler.getMacAddress(activationCode);
		VerifyGcResponse verifyGcResponse = gatewayClientService.verifyGatewayClient(activationCode, true);
		boolean addingLanDeviceOnly = verifyGcResponse.status == VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED
				|| verifyGcResponse.status == VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED_TRYINSTALL;
		if (addingLanDeviceOnly) {
			String remoteGatewayClientsEnabled = parameterService.getParameterValue(ParameterService.ParameterCode.REMOTE_GATEWAY_CLIENTS_ENABLED);
			// Compared exactly with "ON", so null or any other text turns remote gateways off.
			if (!"ON".equals(remoteGatewayClientsEnabled)) {
				eventlogService.registerEventlog(LDEventType.CONFIGURE, null, null, verifyGcResponse.status.name(), null);
				// Both refusals in this branch report NOTCONNECTED_TRYINSTALL with
				// ActivateStatus.ERROR. toActivateCameraResponse, by contrast, reports the
				// not-connected statuses with SUCCESS.
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR, ActivateCameraResult.CameraActivationStatus.NOTCONNECTED_TRYINSTALL);
			}
			gatewayDevice = findGatewayDeviceForLanDevice(macAddress);
			if (gatewayDevice == null) {
				eventlogService.registerEventlog(LDEventType.CONFIGURE, null, null, verifyGcResponse.status.name(), null);
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR, ActivateCameraResult.CameraActivationStatus.NOTCONNECTED_TRYINSTALL);
			}
		} else {
			if (verifyGcResponse.status != VerifyGcResponse.VerifyGcStatus.SUCCESS) {
				eventlogService.registerEventlog(LDEventType.CONFIGURE, null, null, verifyGcResponse.status.name(), null);
				return toActivateCameraResponse(verifyGcResponse);
			}
			// In the integrated case the connection is looked up by the device's own MAC, and the
			// result may be null.
			gatewayDevice = gatewayDeviceConnection.findById(macAddress);
		}
		// This runs before any ownership test, so a device outside the caller's network is refused
		// even when the caller already owns it.
		if (!isAllowedLanDeviceActivation(gatewayDevice)) {
			return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResult.CameraActivationStatus.FAILED_ACTIVATIONOUTSIDEDEVICELOCALNETWORK);
		}
		// Only not-deleted devices count here; a deleted entry with this MAC goes on to a fresh
		// add.
		LanDeviceEntity foundDevice = lanDeviceDAO.findNotDeletedLanDeviceByMac(macAddress);
		if (foundDevice != null) {
			if (belongsToCurrentUser(foundDevice)) {
				String gcMac = foundDevice.getGatewayClient().getMac();
				log.debug("Reconfiguration lan device with mac address " + macAddress + " and gc mac = " + gcMac + ".");
				// The gateway MAC is passed as the serial number; createGatewayClient stores the
				// MAC in both fields.
				GatewayClientEntity foundGC = gatewayClientDAO.findGatewayClientBySerialNumber(gcMac);
				if (foundGC == null) {
					eventlogService.registerEventlog(LDEventType.CONFIGURE, macAddress, null, "ERROR",
							"No gateway client found for mac address " + gcMac + ".");
					return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
				}
				// The reconfiguration flag makes configureLanDevice keep the entity id and the
				// shares. The driver is chosen by the device MAC prefix.
				foundDevice.setReconfiguration(true);
				return configureIntegratedDevice(foundDevice.toDTO(gatewayDeviceConnection, deviceDriverFactory, true, true, true,
						videoStreamService, productManagementService), foundGC, getDriver(macAddress), trial);
			} else {
				log.debug("Lan device with mac address '" + macAddress + "' has been registered to another account!");
				eventlogService.registerEventlog(LDEventType.CONFIGURE, macAddress, null,
						ActivateCameraResult.CameraActivationStatus.FAILED_ANOTHERACCOUNTASSIGNED.name(), null);
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResult.CameraActivationStatus.FAILED_ANOTHERACCOUNTASSIGNED);
			}
		}
		/*
		 * Validation if total number of activated devices does not exceed
		 * settled limit. When such error occurs activation is not performed.
		 */
		if (isReachedDeviceLimit()) {
			log.debug("User already reached limit of the number of devices");
			return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResult.CameraActivationStatus.FAILED_REACHEDMAXDEVICECOUNT);
		}

		// Passes the device MAC, the gateway and the not-connected flag on to the integrated
		// configuration flow.
		return configureIntegratedDevice(macAddress, gatewayDevice, addingLanDeviceOnly, trial, deviceType);
	}

	/**
	 * Searches all gateway clients of the current user in parallel for the one
	 * whose LAN discovers a device with the given MAC address.
	 */
	private GatewayDevice findGatewayDeviceForLanDevice(final String macAddress) throws InvalidSessionException {
		// The driver is found once from the LAN device MAC, and its discovery service is used for
		// every gateway. Without a driver there is nothing to search with.
		final GenericLanDevice driver = getDriver(macAddress);
		if (driver == null) {
			log.debug("Cannot find device driver for MAC " + macAddress);
			return null;
		}

		// Only gateway clients whose MAC has a live connection marked as a gateway are searched. A
		// driver without a discovery service skips the search for that gateway.
		List<GatewayClient> gatewayClients = gatewayClientService.getAllGatewayClients();
		// A cached pool starts threads as tasks are submitted, so the gateways are searched at the
		// same time.
		ExecutorService executor = Executors.newCachedThreadPool();

		List<Future<GatewayDevice>> results = new LinkedList<Future<GatewayDevice>>();

		for (GatewayClient gc : gatewayClients) {
			final GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(gc.getMac());
			if (gatewayDevice == null || !gatewayDevice.isGateway())
				continue;

			final CameraDiscoveryService cameraDiscovery = driver.getCameraDiscoveryService();
			if (cameraDiscovery == null)
				continue;

			// Each task returns its gateway if the discovery list holds the MAC, compared
			// case-insensitively, and null otherwise.
			Future<GatewayDevice> callable = executor.submit(new Callable<GatewayDevice>() {

				@Override
				public GatewayDevice call() throws Exception {
					List<DiscoveredLanDevice> devices = cameraDiscovery.discover(gatewayDevice.getMac());
					for (DiscoveredLanDevice device : devices) {
						if (device.getMac().equalsIgnoreCase(macAddress)) {
							log.debug("Found camera " + device.getIpAddress() + ":" + device.getPort()
									+ " with MAC " + macAddress);
							return gatewayDevice;
						}
					}

					return null;
				}
			});
			results.add(callable);

		}
		// shutdown stops new submissions but lets the searches already submitted finish.
		executor.shutdown();

		// Futures are read in submission order and get() blocks, so the first gateway in list
		// order that reports the MAC wins, even if a later one finished sooner. Returning does not
		// cancel the other tasks. A task that throws is printed and skipped, and if every task
		// returns null the result is null.
		for (Future<GatewayDevice> result : results) {
			try {
				GatewayDevice gatewayDevice = result.get();
				if (gatewayDevice == null)
					continue;
				return gatewayDevice;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Checks if the device's MAC prefix is listed in the parameter of
	 * prefixes that are added as gateway-client only.
	 */
	private boolean deviceIsGatewayClientOnly(String macAddress) {
		// The first eight characters of the MAC (three octets with colons, such as AA:BB:CC) are
		// searched for as a substring of the parameter text. A null parameter means no prefixes
		// are listed.
		String macAddressPrefix = macAddress.substring(0, 8);

		final String value = parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAY_CLIENT_ONLY_MAC_PREFIXES);
		if (value != null && value.contains(macAddressPrefix))
			return true;
		else
			return false;
	}

	/**
	 * Marks the gateway client as deleted and unregisters it in the connector
	 * when the user has no other not deleted LAN devices on it.
	 */
	private void removeGatewayClientIfNeeded(GatewayClientEntity gatewayClient) {

		// The count is taken for the gateway client's own user, who need not be the current user.
		Integer userId = gatewayClient.getUser().getId();

		Integer gatewayClientId = gatewayClient.getGatewayClientId();

		// check if any other camera is registred to this gateway
		long num = lanDeviceDAO.countNotDeletedLanDeviceByUserIdAndGatewayClientId(userId, gatewayClientId);

		if (num == 0) {
			// and then save it with new status
			gatewayClient.setDeleted(true);

			gatewayClientDAO.updateGatewayClientWithTransaction(gatewayClient);
			connector.setRegistered(gatewayClient.getMac(), false); // unregisters the channel in connector
		}
	}

    /**
     * Adds a gateway client only, a LAN device for an existing gateway client,
     * or an integrated device (gateway client together with its LAN device).
     * For Stargate its web interface LAN device is configured as well.
     */
	private ActivateCameraResponse configureIntegratedDevice(String lanDeviceMacAddress,
			GatewayDevice gatewayDevice, boolean addingLanDeviceOnly, boolean trial,
			LanDeviceServiceExt.DeviceType deviceType) throws InvalidSessionException {
		// An existing gateway client is found by the gateway's MAC and reused in every branch
		// below. The driver is found from the LAN device MAC.
		GatewayClientEntity gatewayClientEntity = gatewayClientDAO.findGatewayClientByMacAddress(gatewayDevice.getMac());
		GenericLanDevice driver = getDriver(lanDeviceMacAddress);

		/* Only GatewayClient should be added */
		if (deviceIsGatewayClientOnly(lanDeviceMacAddress)) {
			// Whether a device is added as gateway client only depends on the LAN device MAC
			// prefix. A new gateway client is created only when none exists for that MAC, and an
			// existing one still reports OK.
			log.debug("Adding only GC with MAC " + gatewayDevice.getMac());

			if (!validateSupportedServicesGCOnly(gatewayDevice)) {
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR,
						ActivateCameraResult.CameraActivationStatus.NOTSUPPORTED);
			}
			if (gatewayClientEntity != null) {
				log.debug("trying to add already added and not deleted GC");
			} else {
				createGatewayClient(gatewayDevice);
			}

			return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResult.CameraActivationStatus.OK);
		}

		/* Only LanDevice should be added to an existing GatewayClient */
		if (addingLanDeviceOnly) {
			log.debug("Adding LD " + lanDeviceMacAddress + " for GC " + gatewayDevice.getMac());

			// Adding only a LAN device requires the requested device type to match the driver
			// class and the gateway to be a non-embedded gateway. NAS devices are refused on this
			// path.
			if (!validateDeviceType(lanDeviceMacAddress, deviceType)
					|| !validateSupportedServicesLDOnly(gatewayDevice, lanDeviceMacAddress)) {
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR,
						ActivateCameraResult.CameraActivationStatus.NOTSUPPORTED);
			}

			// Unlike the integrated path, a missing gateway client is not created here.
			if (gatewayClientEntity == null) {
				log.debug("cannot find GC, check for exceptions");
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR,
						ActivateCameraResult.CameraActivationStatus.FAILED_NOTCONNECTED);
			}

			LanDevice lanDevice = createLanDevice(gatewayDevice, driver, lanDeviceMacAddress);
			return configureIntegratedDevice(lanDevice, gatewayClientEntity, driver, trial);
		}

		/* Add integrated device */
		log.debug("Adding integrated device LD " + lanDeviceMacAddress + " GC " + gatewayDevice.getMac());

		// Integrated adds check the device type against the LAN device MAC, but check NAS support
		// against the gateway's own MAC prefix.
		if (!validateDeviceType(lanDeviceMacAddress, deviceType)
				|| !validateSupportedServicesIntegratedDevice(gatewayDevice, lanDeviceMacAddress)) {
			return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR,
					ActivateCameraResult.CameraActivationStatus.NOTSUPPORTED);
		}

		/* 1. Save information about GatewayClient */
		if (gatewayClientEntity == null) {
			// createGatewayClient saves the client at once. Later failures call
			// removeGatewayClientIfNeeded, which flags it deleted while it holds no devices.
			gatewayClientEntity = createGatewayClient(gatewayDevice);
		}
		/* 2. If Stargate, add also its web interface */
		if (gatewayDevice.isStargate()) {
			// Same companion MAC rule as in removeLanDevice: the configured prefix followed by the
			// gateway MAC from its ninth character.
			String webInterfaceMac = parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_STARGATE_WEB_INTERFACE_PREFIXES)
					+ gatewayDevice.getMac().substring(8);

			GenericLanDevice webInterfaceDriver = getDriver(webInterfaceMac);
			// The web-interface device goes through the same verify-and-configure overload. Each
			// call of that overload replaces the session list it writes, so only the last device
			// stored under a key stays there.
			ActivateCameraResponse stargateLanDeviceConfigurationResponse = configureIntegratedDevice(createLanDevice(gatewayDevice,
					webInterfaceDriver, webInterfaceMac), gatewayClientEntity, webInterfaceDriver, trial);

			// Only a bare ERROR stops the flow before the main device. Verification results such
			// as NOANSWER and the MANUAL configuration result map to SUCCESS, so the main device
			// is still configured.
			if (stargateLanDeviceConfigurationResponse.status != ActivateCameraResponse.ActivateStatus.SUCCESS) {
				log.debug("failed to configure Stargate's web interface for " + gatewayDevice.getMac());
				removeGatewayClientIfNeeded(gatewayClientEntity);
				return stargateLanDeviceConfigurationResponse;
			}
		}

		/* 3. Configure the LAN device itself */
		LanDevice lanDevice = createLanDevice(gatewayDevice, driver, lanDeviceMacAddress);
		// The main device is configured last, and its response is what the caller receives.
		return configureIntegratedDevice(lanDevice, gatewayClientEntity, driver, trial);
	}

	/**
	 * The MAC prefix must map to a driver class. A NAS class (any letter case) must be requested
	 * as DeviceType.NAS, and any other class must not be; a camera-class MAC requested as NAS is
	 * refused.
	 */
	private boolean validateDeviceType(String lanDeviceMacAddress, LanDeviceServiceExt.DeviceType deviceType) {
		String driverClass = deviceDriverFactory.getDriverClassNameByMacPrefix(lanDeviceMacAddress);
		if (driverClass == null) {
			log.debug("cannot find driver for MAC " + lanDeviceMacAddress);
			return false;
		}

		boolean deviceIsNAS = driverClass.equalsIgnoreCase("NAS");

		if (deviceIsNAS && deviceType != LanDeviceServiceExt.DeviceType.NAS) {
			log.debug("trying to add camera as NAS");
			return false;
		} else if (!deviceIsNAS && deviceType == LanDeviceServiceExt.DeviceType.NAS) {
			log.debug("trying to add NAS as camera");
			return false;
		}
		return true;
	}

	/**
	 * Refuses only a NAS driver class on the gateway's own MAC when the gateway does not report
	 * NAS support. The LAN device MAC is not consulted.
	 */
	private boolean validateSupportedServicesIntegratedDevice(GatewayDevice gatewayDevice, String lanDeviceMacAddress) {
		String driverClass = deviceDriverFactory.getDriverClassNameByMacPrefix(gatewayDevice.getMac());
		if ("NAS".equalsIgnoreCase(driverClass) && !gatewayDevice.isNas()) {
			log.debug("cannot add NAS device - GC doesn't support NAS");
			return false;
		}

		return true;
	}

	/**
	 * Refuses, in this order: a NAS class, a device not marked as a gateway, and an embedded
	 * gateway.
	 */
	private boolean validateSupportedServicesLDOnly(GatewayDevice gatewayDevice, String lanDeviceMacAddress) {
		String driverClass = deviceDriverFactory.getDriverClassNameByMacPrefix(lanDeviceMacAddress);
		if ("NAS".equalsIgnoreCase(driverClass)) {
			log.debug("cannot add NAS device to separate GC");
			return false;
		} else if (!gatewayDevice.isGateway()) {
			log.debug("trying to add LD only for device with MAC " + lanDeviceMacAddress
					+ " but GC is not a gateway");
			return false;
		} else if (gatewayDevice.isEmbedded()) {
			log.debug("trying to add LD only for device with MAC " + lanDeviceMacAddress + " but it's embedded");
			return false;
		}
		return true;
	}

	/**
	 * A gateway-client-only add requires that no driver class matches the gateway's MAC prefix,
	 * and that the device is a gateway and not embedded.
	 */
	private boolean validateSupportedServicesGCOnly(GatewayDevice gatewayDevice) {
		String driverClass = deviceDriverFactory.getDriverClassNameByMacPrefix(gatewayDevice.getMac());
		if (driverClass != null) {
			log.debug("trying to add GC only for device with MAC " + gatewayDevice.getMac()
					+ " but it should be added with LD of class " + driverClass);
			return false;
		} else if (!gatewayDevice.isGateway()) {
			log.debug("trying to add GC only for device with MAC " + gatewayDevice.getMac()
					+ " but it's not a gateway");
			return false;
		} else if (gatewayDevice.isEmbedded()) {
			log.debug("trying to add GC only for device with MAC " + gatewayDevice.getMac()
					+ " but it's embedded");
			return false;
		}
		return true;
	}

	/**
	 * The false flag is passed to the factory as is; callers treat a null driver as missing.
	 */
	private GenericLanDevice getDriver(String macAddress) {
		return deviceDriverFactory.getDriverByMacPrefix(macAddress, false);

	}

	/**
	 * A null MAX_DEVICE_COUNT means no limit. Otherwise the limit is reached once the count of the
	 * user's not-deleted devices equals or exceeds it, so a limit of "5" with 5 devices blocks a
	 * sixth.
	 */
	private boolean isReachedDeviceLimit() throws InvalidSessionException {
		log.trace("start isReachedDeviceLimit()");

		String maxDeviceCount = productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT);

		if (maxDeviceCount == null)
			return false;

		if (Integer.parseInt(maxDeviceCount) <= lanDeviceDAO.countNotDeletedLanDeviceByUserId(authUtils.getCurrentUserId())) {
			return true;
		}

		return false;
	}

	/**
	 * An incorrect code and both not-connected statuses become ActivateStatus.SUCCESS with a
	 * failure detail, and TRYINSTALL collapses into FAILED_NOTCONNECTED. ERROR and every other
	 * status become a bare ERROR.
	 */
	private ActivateCameraResponse toActivateCameraResponse(VerifyGcResponse verifyGcResponse) {
		switch (verifyGcResponse.status) {
			case FAILED_CODEINCORRECT:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
						ActivateCameraResult.CameraActivationStatus.FAILED_CODEINCORRECT);
			case FAILED_NOTCONNECTED:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
						ActivateCameraResult.CameraActivationStatus.FAILED_NOTCONNECTED);
			case FAILED_NOTCONNECTED_TRYINSTALL:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
						ActivateCameraResult.CameraActivationStatus.FAILED_NOTCONNECTED);
			case ERROR:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
			default:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
		}
	}

	/** Verifies access to the LAN device, configures it and stores the result in session data. */
	private ActivateCameraResponse configureIntegratedDevice(LanDevice device,
			GatewayClientEntity gatewayClient, GenericLanDevice driver, boolean trial)
			throws InvalidSessionException {
		// A missing driver, a failed verification and every configuration result other than OK all
		// release the gateway client while it holds no devices of its owner.
		if (driver == null) {
			log.warn("No driver found for device " + device + ". Return ERROR status!");
            eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(),
                    device.getIpAddress(), GenericLanDevice.ConfigurationStatus.FAILED.name(), "Not found driver.");
			removeGatewayClientIfNeeded(gatewayClient);
			return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
		}

		// Verification
		AccessVerificationStatus verificationStatus = driver.verify(device);

		if (verificationStatus != AccessVerificationStatus.OK) {
			removeGatewayClientIfNeeded(gatewayClient);
			// returns additionally NOANSWER, NOACCESS, NOTSUPPORTED
			return toActivateCameraResponse(verificationStatus);
		} else {
			// Configuration
			ConfigurationDeviceResponse configResp = configureLanDevice(device, gatewayClient, driver, trial);
			// A MANUAL entity goes to manual_devices and an OK entity to correct_devices, each as
			// a one-element list that replaces any earlier one. finalizeConfiguration later saves
			// or reloads them.
			if (configResp.status == GenericLanDevice.ConfigurationStatus.MANUAL) {
				List<LanDeviceEntity> manualDevices = new ArrayList<>();
				manualDevices.add(configResp.device);
				authUtils.storeData("manual_devices", manualDevices);
			}
			if (configResp.status == GenericLanDevice.ConfigurationStatus.OK) {
				List<LanDeviceEntity> correctDevices = new ArrayList<>();
				correctDevices.add(configResp.device);
				authUtils.storeData("correct_devices", correctDevices);
			} else {
				// MANUAL also reaches this branch, so the gateway client is released while the
				// device waits in manual_devices; finalizeConfiguration revives that client when
				// it has an id.
				removeGatewayClientIfNeeded(gatewayClient);
			}
			// returns additionally OK, MANUAL
			return toActivateCameraResponse(configResp);
		}
	}

	/**
	 * NOT_SUPPORTED, NOANSWER and NOACCESS are reported as ActivateStatus.SUCCESS with a detail
	 * status. ERROR and every other value give a bare ERROR.
	 */
	private ActivateCameraResponse toActivateCameraResponse(AccessVerificationStatus status) {
		switch (status) {
			case NOT_SUPPORTED:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
						ActivateCameraResult.CameraActivationStatus.NOTSUPPORTED);
			case NOANSWER:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
						ActivateCameraResult.CameraActivationStatus.NOANSWER);
			case NOACCESS:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
						ActivateCameraResult.CameraActivationStatus.NOACCESS);
			case ERROR:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
			default:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
		}
	}

    private ActivateCameraResponse toActivateCameraResponse(ConfigurationDeviceResponse response) {
        // OK and MANUAL succeed with their detail status; FAILED, ERROR and any other status give
        // a bare ERROR.
        switch (response.status) {
            case OK:
                return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
                        ActivateCameraResult.CameraActivationStatus.OK);
            case FAILED:
                return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
            case MANUAL:
                return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
                        ActivateCameraResult.CameraActivationStatus.MANUAL);
            case ERROR:
                return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
            default:
                return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
        }
    }

	private DeviceDescEntity retrieveDeviceDesc(GatewayDevice gatewayDevice) {
		if (gatewayDevice.getDeviceType() != 0x10) {
			log.warn("You are ryin register standalone camera. This wizard can register integrated cameras only!");
			return null;
		}

		String driverClassName = deviceDriverFactory.getDriverClassNameByMacPrefix(gatewayDevice.getMac());
		if (driverClassName == null) {
			return null;
		}
		return deviceDescDAO.findDeviceDescByDriverclass(driverClassName);
	}

	/**
	 * Creates a gateway client owned by the current user. Serial number, MAC and name all take the
	 * gateway MAC, and the version is major.minor, so 2 and 5 give "2.5". The client is saved
	 * straight away through the DAO's WithTransaction method.
	 */
	private GatewayClientEntity createGatewayClient(GatewayDevice gatewayDevice) {
		GatewayClientEntity gatewayClient = new GatewayClientEntity();
		gatewayClient.setSerialNumber(gatewayDevice.getMac());
		gatewayClient.setMac(gatewayDevice.getMac());
		gatewayClient.setName(gatewayDevice.getMac());
		gatewayClient.setDeleted(false);
		gatewayClient.setUser(authUtils.getCurrentUser());
		gatewayClient.setActivationDate(new Date());
		gatewayClient.setDeviceType(gatewayDevice.getDeviceType());
		gatewayClient.setVersion(gatewayDevice.getVersionMajor() + "." + gatewayDevice.getVersionMinor());
		gatewayClient.setBuildNo(gatewayDevice.getBuildNo());

		gatewayClientDAO.saveGatewayClientWithTransaction(gatewayClient);

		return gatewayClient;
	}

	/**
	 * Unsaved DTO with the same identity fields as createGatewayClient but no owner, dates or
	 * version. It is attached to the LAN device DTO used for verification, and configureLanDevice
	 * then attaches the gateway client entity it is given.
	 */
	private GatewayClient createGatewayClientDTO(GatewayDevice gatewayDevice) {
		GatewayClient gatewayClient = new GatewayClient();
		gatewayClient.setSerialNumber(gatewayDevice.getMac());
		gatewayClient.setMac(gatewayDevice.getMac());
		gatewayClient.setName(gatewayDevice.getMac());
		gatewayClient.setDeleted(false);

		gatewayClient.setDeviceType(gatewayDevice.getDeviceType());

		return gatewayClient;
	}

    /**
     * Units read by adjustDate: d or D for days, m or M for months.
     */
    private enum PeriodUnit {
    	DAY, MONTH;
    }

    /**
     * The driver builds the DTO for this MAC behind the gateway, and a null DTO is passed on as
     * null. Username and password from the latest entity with the MAC, if there is one, replace
     * the ones the driver set. The gateway client on the DTO is the unsaved one from
     * createGatewayClientDTO.
     */
    private LanDevice createLanDevice(GatewayDevice gatewayDevice, GenericLanDevice driver, String lanDeviceMac) {
        LanDevice device = driver.getLanDevice(gatewayDevice, lanDeviceMac);
        if (device == null) {
            return null;
        }

        // reuse the credentials of the latest device known under this MAC
        LanDeviceEntity latestDevice = retrieveLatestLanDevice(lanDeviceMac);
        if (latestDevice != null) {
            log.debug("found previous LD, borrowing credentials");
            device.setUser(latestDevice.getUsername());
            device.setPass(latestDevice.getPass());
        }
        device.setGatewayClient(createGatewayClientDTO(gatewayDevice));
        return device;
    }

    private boolean belongsToCurrentUser(GatewayClientEntity gatewayClient) {
        return gatewayClient.getUser().getId().equals(authUtils.getCurrentUserId());
    }

    /**
     * Ownership is compared by user id.
     */
    private boolean belongsToCurrentUser(LanDeviceEntity device) {
        return device.getUser().getId().equals(authUtils.getCurrentUserId());
    }

    @Override
    @Transactional(readOnly = true)
    public WlanAccessPoints getWlanAccessPoints(Integer lanDeviceId) throws InvalidSessionException {
        log.trace("start getWlanAccessPoints(lanDeviceId=" + lanDeviceId + ")");

        authUtils.ensureLoggedIn();
        LanDeviceEntity foundDevice = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, authUtils.getCurrentUserId());
        if (foundDevice == null) {
            return new WlanAccessPoints(WlanAccessPoints.GetWlanAccessPointsStatus.FAILED_DEVICENOTFOUND);
        }

        GenericLanDevice driver = deviceDriverFactory.getDriver(foundDevice);
        if (driver == null) {
            return new WlanAccessPoints(WlanAccessPoints.GetWlanAccessPointsStatus.FAILED_DRIVERNOTFOUND);
        }

        List<WlanAccessPoint> wlanAccessPoints = driver.getWirelessNetworks(foundDevice);
        // Sorts by signal strength, highest first, with ties ordered by SSID ascending. Strength
        // 80 with SSID b, 80 with a, and 50 with c gives the order a, b, c.
        Collections.sort(wlanAccessPoints, new Comparator<WlanAccessPoint>() {
            @Override
            public int compare(WlanAccessPoint accessPoint1, WlanAccessPoint accessPoint2) {
                int signalStrengthComparison = accessPoint1.getSignalStrength().compareTo(accessPoint2.getSignalStrength());
                return signalStrengthComparison == 0 ? accessPoint1.getSsid().compareTo(accessPoint2.getSsid()) : -signalStrengthComparison;
            }
        });

        return new WlanAccessPoints(WlanAccessPoints.GetWlanAccessPointsStatus.SUCCESS, wlanAccessPoints);
    }

    @Override
    @Transactional
    public UpdateSettingStatus updateLanDeviceParam(Integer lanDeviceId, Integer userId, String paramName, String paramValue) {
        log.debug("start updateLanDeviceParam(lanDeviceId=" + lanDeviceId + ", paramName=" + paramName + ", paramValue=" + paramValue + ")");

        LanDeviceEntity device = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, userId);

        if (device == null) {
            log.warn("Not found lan device for lanDeviceId=" + lanDeviceId + ".");
            return UpdateSettingStatus.FAILED_DEVICENOTFOUND;
        }

        GenericLanDevice driver = deviceDriverFactory.getDriver(device);
        if (driver == null) {
            log.warn("Not found driver for lan device " + device + ".");
            return UpdateSettingStatus.FAILED_DRIVERNOTFOUND;
        }

        LanDeviceParamEntity currentParam = device.getParam(paramName);
        if (currentParam == null) {
            log.warn("Not found param for paramName=" + paramName + " for device with lanDeviceId=" + lanDeviceId + ".");
            return UpdateSettingStatus.FAILED_PARAMNOTFOUND;
        }

        if (driver.getSupportedSettings().contains(paramName)) {
            return driver.updateSingleSetting(device, paramName, paramValue);
        } else {
            currentParam.setValue(paramValue);
            currentParam.setRemoteValue(paramValue);
            LanDeviceParamEntity mergedParam = lanDeviceParamDAO.updateLanDeviceParam(currentParam);
            return mergedParam == null ? UpdateSettingStatus.ERROR : UpdateSettingStatus.SUCCESS;
        }
    }

    @Override
    @Transactional
    public UpdateSettingStatus updateLanDeviceParamWithAuth(Integer lanDeviceId, String paramName, String paramValue) throws InvalidSessionException {
        log.trace("start updateLanDeviceParamWithAuth(lanDeviceId=" + lanDeviceId + ", paramName=" + paramName + ", paramValue=" + paramValue + ")");

        authUtils.ensureLoggedIn();
        LanDeviceEntity lanDevice = getLanDeviceByIdWithAccessVerification(lanDeviceId);
        if (lanDevice == null) {
            log.warn("Not found lan device for lanDeviceId=" + lanDeviceId + " and accessed by userId=" + authUtils.getCurrentUserId() + ".");
            return UpdateSettingStatus.FAILED_DEVICENOTFOUND;
        }

        UpdateSettingStatus status = updateLanDeviceParam(lanDeviceId, lanDevice.getUser().getId(), paramName, paramValue);
        log.trace ("exit updateLanDeviceParamWithAuth(lanDeviceId=" + lanDeviceId + ", paramName=" + paramName + ", paramValue=" + paramValue + ") status = " + status);
        return status;
    }

    @Override
    public String getLanDeviceMACById(Integer lanDeviceId) throws InvalidSessionException {
        log.trace("start getLanDeviceMACById(lanDeviceId=" + lanDeviceId + ")");
        LanDeviceEntity foundDevice = lanDeviceDAO.findLanDeviceById(lanDeviceId);
        if (foundDevice == null) {
            return null;
        }
        return foundDevice.getMac();
    }

    @Override
    public String getLanDeviceIpAndPortById(Integer lanDeviceId) throws InvalidSessionException {
        log.trace("start getLanDeviceIpAndPortById(lanDeviceId=" + lanDeviceId + ")");
        LanDeviceEntity foundDevice = lanDeviceDAO.findLanDeviceById(lanDeviceId);
        if (foundDevice == null) {
            return null;
        }

        return foundDevice.getIpAddress() + ":" + foundDevice.getPort();
    }

    /**
     * The product's LANDEVICE_VALIDITY must be digits followed by one unit letter d, D, m or M,
     * such as "30d" or "1M"; anything else, or null, gives null. The period is added to the
     * current system date: "30d" gives today plus 30 days, "1M" the same day next month.
     */
    private Date constructTrialValidTo(Integer productId) throws InvalidSessionException {
    	String period = productManagementService.getFeatureValue(productId, DeviceFeatureCode.LANDEVICE_VALIDITY);
    	if (period == null){
    		log.warn("Unexpected LANDEVICE_VALIDITY feature value: null");
    		return null;
    	}
    	if (! period.matches("^[0-9]+[dDmM]{1}$")) {
    		log.warn("Unexpected LANDEVICE_VALIDITY feature value: '" + period + "'.");
    		return null;
    	}
    	return adjustDate(systemSupport.getCurrentDate(), period);
    }

    /**
     * Starts from the stored validTo, or from today when it is missing or already past, so paid
     * time is added on top of any time left. A device that has never had a trial first gets the
     * trial period, then the premium period. Example: validTo already past, trial "14d", premium
     * "1m" gives today plus 14 days plus one month. Null when a period is missing or invalid.
     */
    private Date constructPremiumValidTo(LanDeviceEntity device){
    	log.trace("start constructPremiumValidTo(device" + (device == null ? "=null)" :
    		" with lanDeviceId=" + device.getLanDeviceId() + ")"));

    	if (device == null) {
    		log.debug("Can not construct premium valid to date for null device.");
    		return null;
    	}

    	Date validTo = device.getValidTo();
    	Date today = systemSupport.getCurrentDate();
    	if (validTo == null || validTo.before(today)) {
    		validTo = today;
    		log.debug("ValidTo date was null. Now is " + validTo);
    	}

    	//If first trial
    	if (device.getTrialProductDate() == null) {
    		String trialPeriod = getDeviceValidityPeriod(device, DeviceProduct.DeviceProductType.TRIAL);
    		log.debug("Trial period: " + trialPeriod);
    		if (trialPeriod == null) {
    			return null;
    		}
    		validTo = adjustDate(validTo, trialPeriod);
    		log.debug("ValidTo after apply trial period: " + validTo);
    	}

    	//even if first trial
    	String premiumPeriod = getDeviceValidityPeriod(device, DeviceProduct.DeviceProductType.PREMIUM);
    	log.debug("Premium period: " + premiumPeriod);
    	if (premiumPeriod == null){
    		return null;
    	}
    	validTo = adjustDate(validTo, premiumPeriod);
    	log.debug("ValidTo after apply premium period: " + validTo);

    	return validTo;
    }

    /**
     * Looks up the product for the device owner and checks its LANDEVICE_VALIDITY the same way as
     * constructTrialValidTo. A missing product or a bad value gives null.
     */
    private String getDeviceValidityPeriod(LanDeviceEntity device, DeviceProduct.DeviceProductType productType) {
    	log.trace("start getDeviceValidityPeriod(device=" + device + ", productType=" + productType + ")");

    	ProductEntity product = productManagementService.getProduct(device.getUser().getId(), productType);
    	if (product == null) {
    		log.warn("Not found product for device with lanDeviceId=" + device.getLanDeviceId() + " and for productType=" + productType + ".");
    		return null;
    	}

    	String period = productManagementService.getFeatureValue(product.getProductId(), DeviceFeatureCode.LANDEVICE_VALIDITY);
    	if (period == null){
    		log.warn("Unexpected LANDEVICE_VALIDITY feature value for device with lanDeviceId=" + device.getLanDeviceId() + " and productType=" + productType + ": null.");
    		return null;
    	}
    	if (! period.matches("^[0-9]+[dDmM]{1}$")) {
    		log.warn("Unexpected LANDEVICE_VALIDITY feature value for device with lanDeviceId=" + device.getLanDeviceId() + " and productType=" + productType + ": " + period + ".");
    		return null;
    	}
    	return period;
    }

    /**
     * The last character is the unit and the rest is the count, so "3m" adds three months; an
     * unknown unit or a count that is not all digits gives null. Adding months keeps the day of
     * month where it can and otherwise uses the last day, so the 31st plus "1m" lands on the last
     * day of a 30-day month.
     */
    private Date adjustDate(Date date, String period){
    	log.trace("start adjustDate(date=" + date + ", perdiod=" + period + ")");

        PeriodUnit periodUnit = extractPeriodUnit(period);

        if (periodUnit == null){
        	log.warn("Unexpected period unit in period '" + period + "'. Allowed period units: d, D, m, M.");
        	return null;
        }

        Integer periodValue = extractPeriodValue(period);
        if (periodValue == null){
        	log.warn("Unexpected period value in period '" + period + "'.");
        	return null;
        }

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);

        if (periodUnit == PeriodUnit.DAY){
        	cal.add(Calendar.DAY_OF_MONTH, periodValue);
        	return cal.getTime();
        }
        if (periodUnit == PeriodUnit.MONTH){
        	cal.add(Calendar.MONTH, periodValue);
        	return cal.getTime();
        }
        return null;
    }

    /**
     * The unit letter is compared case-insensitively; any letter other than d or m gives null.
     */
    private PeriodUnit extractPeriodUnit(String period){
    	String periodUnit = period.substring(period.length() - 1, period.length());
    	if (periodUnit.equalsIgnoreCase("d")) {
    		return PeriodUnit.DAY;
    	}
    	if (periodUnit.equalsIgnoreCase("m")) {
    		return PeriodUnit.MONTH;
    	}
    	return null;
    }

    /**
     * Everything before the last character must be digits only; a sign or space gives null.
     */
    private Integer extractPeriodValue(String period){
    	String periodValue = period.substring(0, period.length() - 1);
    	if (! periodValue.matches("[0-9]+")){
    		return null;
    	}
    	return Integer.parseInt(periodValue);
    }

    @Transactional(readOnly = true)
	@Override
	public void notifyDeviceValidityExpiryApproach() {
		log.trace("start notifyDeviceValidityExpiryApproach()");

		String notifyDeviceValidityDays = parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_NOTIFY_DEVICE_VALIDITY_DAYS);
		Date validTo = adjustDate(systemSupport.getCurrentDate(), notifyDeviceValidityDays);
		List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByValidTo(validTo);
		if (devices == null || devices.isEmpty()){
			return;
		}

		for (LanDeviceEntity device : devices){
			Map<String, String> placeholders = new HashMap<String, String>();
			placeholders.put("%CAMERANAME%", device.getName());
			// The expiry date shown is the computed target date, not each device's own validTo.
			placeholders.put("%EXPIRYDATE%", Utils.formatDate(validTo, "yyyy-MM-dd"));
			String emailCode = device.getProductFeatureValue (DeviceFeatureCode.VALIDITY_EXPIRY_SOON_EMAIL_TEMPLATE);
			if (emailCode == null || emailCode.isEmpty()){
				emailNotificationService.sendEmail(device.getUser().toDTO(), 
						EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRY_APPROACH, placeholders, null);
			}
			else {
				emailNotificationService.sendEmail(device.getUser().toDTO(), 
						emailCode, placeholders, null);
			}

		}
	}

	@Transactional(readOnly = true)
	public void notifyDeviceValidityExpired() {
		log.trace("start notifyDeviceValidityExpired()");

		Date currentDate = systemSupport.getCurrentDate();
		List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByValidTo(currentDate);
		if (devices == null || devices.isEmpty()){
			return;
		}

		for (LanDeviceEntity device : devices){
			Map<String, String> placeholders = new HashMap<String, String>();
			placeholders.put("%CAMERANAME%", device.getName());
			placeholders.put("%EXPIRYDATE%", Utils.formatDate(currentDate, "yyyy-MM-dd"));

			emailNotificationService.sendEmail(device.getUser().toDTO(), 
					EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRED, placeholders, null);
		}
	}

	/**
	 * Activation is allowed unless the user's MAC_BASED_ACTIVATION feature is "ON" (trimmed, any
	 * letter case). When it is ON, the gateway's public IP must equal the client's IP exactly.
	 */
	private boolean isAllowedLanDeviceActivation(GatewayDevice gatewayDevice) throws InvalidSessionException{
    	String macBasedActivation = productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION);
    	log.debug("macBasedActivation: " + macBasedActivation);
    	if (macBasedActivation == null || ! macBasedActivation.trim().equalsIgnoreCase("ON")){
    		return true;
    	}

    	return gatewayDevice.getPublicIpAddress().equals(authUtils.getClientIpAddress());
    }

    /**
     * Package-private. It checks each device of the gateway client found by MAC and reconfigures
     * the ones found INCORRECT; the DAO's false flag is passed as is. A null device list is logged
     * as a failure, while an empty list does nothing.
     */
    void verifyLanDevicesConfiguration(String gatewayClientMacAddress) {
    	log.trace("start verifyLanDevicesConfiguration(gatewayClientMacAddress=" + gatewayClientMacAddress + ")");

        GatewayClientEntity client = gatewayClientDAO.findGatewayClientByMacAddress(gatewayClientMacAddress);
        if (client == null) {
        	log.debug("Not found gateway client with mac=" + gatewayClientMacAddress + ".");
        	return;
        }

		List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByGatewacClientId(client.getGatewayClientId(), false);
        if (devices == null) {
            log.warn("Failed to get lan devices for gateway client with gatewayClientId=" + client.getGatewayClientId() + ".");
            return;
        }

        for (LanDeviceEntity device : devices) {
        	verifyLanDeviceConfiguration(device);
        }

    }

    private void verifyLanDeviceConfiguration(LanDeviceEntity device){
    	log.trace("start verifyLanDeviceConfiguration(device=" + device + ")");

    	// Any status other than CORRECT or INCORRECT ends here: FAILED_NOANSWER is logged at debug
    	// level and the rest at info. INCORRECT triggers reconfigureLanDevice, and a non-SUCCESS
    	// result from it is only logged.
    	CheckConfigurationStatus configurationStatus = checkLanDeviceConfiguration(device.getLanDeviceId());
    	if (configurationStatus != CheckConfigurationStatus.CORRECT &&
        		configurationStatus != CheckConfigurationStatus.INCORRECT){
    		String logMsg = "Failed to check configuration for device with lanDeviceId=" + device.getLanDeviceId() + ": " +
    			configurationStatus + ".";
    		if (configurationStatus == CheckConfigurationStatus.FAILED_NOANSWER) {
    			log.debug(logMsg);
    		}
    		else {
    			log.info(logMsg);
    		}
    		return;
    	}

    	if (configurationStatus == CheckConfigurationStatus.CORRECT){
    		log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " has correct configuration.");
    		return;
    	}

    	// configuration is INCORRECT
		log.info("Device with lanDeviceId=" + device.getLanDeviceId() + " requires to be reconfigured.");

		ReconfigurationDeviceStatus reconfigureStatus = reconfigureLanDevice(device.getLanDeviceId());

		if (reconfigureStatus != ReconfigurationDeviceStatus.SUCCESS){
			log.warn("Failed to reconfigure device with lanDeviceId=" + device.getLanDeviceId() + ": " +
	            		reconfigureStatus + ".");
			return;
		}

		log.info("Device with lanDeviceId=" + device.getLanDeviceId() + " has been reconfigured successfully.");
    }

    @Transactional
	public void updateLanDevicesVersion(String gatewayClientMacAddress) {
    	if (! updateVersionOnConnect){
    		log.debug("updateLanDevicesVersion(gatewayClientMacAddress=" + gatewayClientMacAddress + ") - disabled");
    		return;
    	}

    	log.debug("start updateLanDevicesVersion(gatewayClientMacAddress=" + gatewayClientMacAddress + ")");

		GatewayClientEntity client = gatewayClientDAO.findGatewayClientByMacAddress(gatewayClientMacAddress);
        if (client == null) {
        	log.debug("Not found gateway client with mac=" + gatewayClientMacAddress + ".");
        	return;
        }

		List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByGatewacClientId(client.getGatewayClientId(), false);
		if (devices == null) {
            log.warn("Failed to get lan devices for gateway client with gatewayClientId=" + client.getGatewayClientId() + ".");
            return;
        }

		for (LanDeviceEntity device : devices) {
        	updateLanDeviceVersion(device);
        }
	}

    /**
     * Skips devices that have no driver or whose gateway client, found by serial number, is not
     * connected. A null version keeps the stored one.
     */
    private void updateLanDeviceVersion(LanDeviceEntity device) {
        GenericLanDevice driver = deviceDriverFactory.getDriver(device);

        if (driver == null) {
            log.warn(new StringBuilder("Failed to get driver for device with lanDeviceId=").append(device.getLanDeviceId()).append(".").toString());
            return;
        }

        if (!gatewayClientService.isGatewayClientConnected(device.getGatewayClient().getSerialNumber())) {
            return;
        }

        String version = driver.getVersion(device);
        if (version == null) {
            log.warn(new StringBuilder("Failed to get firmware version for device with lanDeviceId=").append(device.getLanDeviceId()).append(".").toString());
            return;
        }

        device.setVersion(version);
        if (lanDeviceDAO.updateLanDeviceWithTransaction(device) == null) {
            log.warn(new StringBuilder("Failed to update firmware version for device with lanDeviceId=").append(device.getLanDeviceId()).append(".").toString());
            return;
        }

        log.info(new StringBuilder("Firmware version for device with lanDeviceId=").append(device.getLanDeviceId()).append(" has been update successfuly.").toString());
    }

    @Override
    public CheckConfigurationStatus checkLanDeviceConfigurationAsAdmin(Integer lanDeviceId) throws InvalidSessionException {
        log.trace(new StringBuilder("start checkLanDeviceConfigurationAsAdmin(lanDeviceId=").append(lanDeviceId).append(")").toString());

        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        return checkLanDeviceConfiguration(lanDeviceId);
    }

    /**
     * Checks, in this order, that the device exists, that a driver exists and that the gateway is
     * connected. Only then does the driver judge the configuration, and nothing is written to the
     * database.
     */
    CheckConfigurationStatus checkLanDeviceConfiguration(Integer lanDeviceId) {
        log.trace(new StringBuilder("start checkLanDeviceConfiguration(lanDeviceId=").append(lanDeviceId).append(")").toString());

        LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
        if (device == null) {
            return CheckConfigurationStatus.FAILED_DEVICENOTFOUND;
        }

        GenericLanDevice driver = deviceDriverFactory.getDriver(device);

        if (driver == null) {
            return CheckConfigurationStatus.FAILED_DRIVERNOTFOUND;
        }

        if (!gatewayClientService.isGatewayClientConnected(device.getGatewayClient().getSerialNumber())) {
            return CheckConfigurationStatus.FAILED_DEVICENOTCONNECTED;
        }

        return driver.checkConfiguration(device);
    }

    @Override
    @Transactional
    public ReconfigurationDeviceStatus reconfigureLanDeviceAsAdmin(Integer lanDeviceId) throws InvalidSessionException {
        log.trace(new StringBuilder("start reconfigureLanDeviceAsAdmin(lanDeviceId=").append(lanDeviceId).append(")").toString());

        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        return reconfigureLanDevice(lanDeviceId);
    }

    /**
     * Same preconditions as checkLanDeviceConfiguration. Only the driver status OK saves the
     * entity. FAILED and MANUAL map directly, and every other status becomes ERROR.
     */
    ReconfigurationDeviceStatus reconfigureLanDevice(Integer lanDeviceId) {
        log.trace(new StringBuilder("start reconfigureLanDevice(lanDeviceId=").append(lanDeviceId).append(")").toString());

        LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
        if (device == null) {
            return ReconfigurationDeviceStatus.FAILED_DEVICENOTFOUND;
        }

        GenericLanDevice driver = deviceDriverFactory.getDriver(device);
        if (driver == null) {
            return ReconfigurationDeviceStatus.FAILED_DRIVERNOTFOUND;
        }

        if (!gatewayClientService.isGatewayClientConnected(device.getGatewayClient().getSerialNumber())) {
            return ReconfigurationDeviceStatus.FAILED_DEVICENOTCONNECTED;
        }

        GenericLanDevice.ConfigurationStatus status = driver.reconfigure(device);
        switch (status) {
            case OK:
                lanDeviceDAO.updateLanDeviceWithTransaction(device);
                return ReconfigurationDeviceStatus.SUCCESS;
            case FAILED:
                return ReconfigurationDeviceStatus.FAILED;
            case MANUAL:
                return ReconfigurationDeviceStatus.MANUAL;
            default:
                return ReconfigurationDeviceStatus.ERROR;
        }
    }

    @Override
    @Transactional(readOnly = true)
    public LanDevice getLanDevice(Integer lanDeviceId, String remoteIPAddress) throws InvalidSessionException {
        log.trace(new StringBuilder("start getLanDevice(lanDeviceId=").append(lanDeviceId).append(")").toString());

        authUtils.ensureLoggedIn();

        LanDeviceEntity device = getLanDeviceByIdWithAccessVerification(lanDeviceId);
        if (device == null) {
            return null;
        }
        LanDevice ld = device.toDTO(gatewayDeviceConnection, deviceDriverFactory, true, true, true, videoStreamService, productManagementService, authUtils.getCurrentUserId());
        detectAndSetLocalIpAddress(remoteIPAddress, ld);

        return ld;
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Integer, LanDeviceStatus> getStatus() throws InvalidSessionException {
        authUtils.ensureLoggedIn();

        Map<Integer, LanDeviceStatus> devicesStatus = new HashMap<>();

        List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByUserId(authUtils.getCurrentUserId(), false);
        List<LanDeviceEntity> sharedDevices = lanDeviceDAO.findLanDevicesSharedWithUser(authUtils.getCurrentUserId(), null);

        // Either DAO list may be null; the result is empty only when both are.
        if (devices == null)
            devices = sharedDevices;
        else if (sharedDevices != null)
            devices.addAll(sharedDevices);

        if (devices == null)
            return devicesStatus;

        for (LanDeviceEntity device: devices) {
            LanDeviceStatus deviceStatus = new LanDeviceStatus(hasActiveEvent(device),
                                                               isIlluminationEnabled(device),
                                                               isFirmwareUpgrade(device),
                                                               device.getUpgradeStatus());
            devicesStatus.put(device.getLanDeviceId(), deviceStatus);
        }

        return devicesStatus;
    }

    /**
     * Any active event the DAO returns for the device counts.
     */
    private boolean hasActiveEvent(LanDeviceEntity device) {
        EventEntity event = eventDAO.getActiveEvent(device.getLanDeviceId());
        if (event != null)
            return true;

        return false;
    }

    /**
     * Matches exactly "ON", with case sensitivity.
     */
    private boolean isIlluminationEnabled(LanDeviceEntity device) {
        return "ON".equals(device.getParamValue("illumination"));
    }

    /**
     * True while upgradeFirmware has the device marked FIRMWARE_UPGRADE.
     */
    private boolean isFirmwareUpgrade(LanDeviceEntity device) {
        if (LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE == device.getConfigurationStatus())
            return true;

        return false;
    }

    @Override
    public Rssi checkRssi(Integer lanDeviceId) throws InvalidSessionException {
        log.trace(new StringBuilder("start checkRssi(lanDeviceId=").append(lanDeviceId).append(")").toString());

        authUtils.ensureLoggedIn();

        if (lanDeviceId == null) {
            return new Rssi(Rssi.CheckRssiStatus.FAILED_INVALIDDEVICEID);
        }

        LanDeviceEntity device = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, authUtils.getCurrentUserId());
        if (device == null) {
            return new Rssi(Rssi.CheckRssiStatus.FAILED_DEVICENOTFOUND);
        }

        if (!gatewayClientService.isGatewayClientConnected(device.getGatewayClient().getSerialNumber())) {
            return new Rssi(Rssi.CheckRssiStatus.FAILED_DEVICEDISCONNECTED);
        }

        GenericLanDevice driver = deviceDriverFactory.getDriver(device);
        if (driver == null) {
            return new Rssi(Rssi.CheckRssiStatus.FAILED_DRIVERNOTFOUND);
        }

        Integer rssi = driver.checkRSSI(device);

        Rssi.CheckRssiStatus status = rssi == null ? Rssi.CheckRssiStatus.ERROR : Rssi.CheckRssiStatus.SUCCESS;

        return new Rssi(status, rssi);
    }

    @Override
    @Transactional
    public void updateLanDeviceAfterConnect(String gatewayClientMacAddress) {
        updateIpAddresses(gatewayClientMacAddress);

        updateLanDevicesVersion(gatewayClientMacAddress);

        if (parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_AUTO_CORRECT_CONFIG)) {
            verifyLanDevicesConfiguration(gatewayClientMacAddress);
        }
    }

    @Override
    public UpgradeFirmwareStatus upgradeFirmware(Integer lanDeviceId) throws InvalidSessionException {
        log.trace(new StringBuilder("start upgradeFirmware(lanDeviceId=").append(lanDeviceId).append(")").toString());

        authUtils.ensureLoggedIn();

        if (lanDeviceId == null) {
            logFirmwareUpgrade(null,
                               UpgradeFirmwareStatus.FAILED_INVALIDDEVICEID,
                               new StringBuilder().append("Attempt to make upgrade for device with lanDeiceId=").append(lanDeviceId).append(".").toString());
            return UpgradeFirmwareStatus.FAILED_INVALIDDEVICEID;
        }

        LanDeviceEntity device = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, authUtils.getCurrentUserId());
        if (device == null) {
            logFirmwareUpgrade(null,
                               UpgradeFirmwareStatus.FAILED_DEVICENOTFOUND,
                               new StringBuilder().append("Attempt to make upgrade for device with lanDeiceId=").append(lanDeviceId).append(".").toString());
            return UpgradeFirmwareStatus.FAILED_DEVICENOTFOUND;
        }

        GenericLanDevice driver = deviceDriverFactory.getDriver(device);
        if (driver == null) {
            logFirmwareUpgrade(device, UpgradeFirmwareStatus.FAILED_DRIVERNOTFOUND, null);
            return UpgradeFirmwareStatus.FAILED_DRIVERNOTFOUND;
        }

        if (driver.isFirmwareUpToDate(device)) {
            logFirmwareUpgrade(device, UpgradeFirmwareStatus.FAILED_FIRMWAREISUPTODATE, null);
            return UpgradeFirmwareStatus.FAILED_FIRMWAREISUPTODATE;
        }

        if (!gatewayClientService.isGatewayClientConnected(device.getGatewayClient().getSerialNumber())) {
            logFirmwareUpgrade(device, UpgradeFirmwareStatus.FAILED_DEVICEDISCONNECTED, null);
            return UpgradeFirmwareStatus.FAILED_DEVICEDISCONNECTED;
        }

        // mark the device as being upgraded while the driver works on it
        device.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE);
        device.setUpgradeDate(systemSupport.getCurrentDate());
        device.setUpgradeStatus(null);
        // Saved before the driver call, so status queries made during the upgrade see
        // FIRMWARE_UPGRADE and a cleared result.
        if (lanDeviceDAO.updateLanDeviceWithTransaction(device) == null) {
            log.warn(new StringBuilder().append("Failed to change device configuration status to 'FIRMWARE_UPGRADE' for device with lanDeviceId=").append(lanDeviceId).toString());
        }

        boolean status = driver.upgradeFirmware(device);
        log.debug(new StringBuilder("upgrade firmware staus for device with lanDeviceId=").append(lanDeviceId).append(": ").append(status).append(".").toString());
        if (status) {
            logFirmwareUpgrade(device, UpgradeFirmwareStatus.SUCCESS, null);
            device.setUpgradeStatus(LanDevice.FirmwareUpgradeStatus.SUCCESS);
        } else {
            logFirmwareUpgrade(device, UpgradeFirmwareStatus.ERROR, null);
            device.setUpgradeStatus(LanDevice.FirmwareUpgradeStatus.FAILURE);
        }
        // Whatever the outcome, the configuration status returns to OK, and the result is kept in
        // upgradeStatus.
        device.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        if (lanDeviceDAO.updateLanDeviceWithTransaction(device) == null) {
            log.warn(new StringBuilder().append("Failed to restore device configuration status for device with lanDeviceId=").append(lanDeviceId).toString());
        }

        return status ? UpgradeFirmwareStatus.SUCCESS : UpgradeFirmwareStatus.ERROR;
    }

    /**
     * Events without a device use empty strings for MAC and IP.
     */
    private void logFirmwareUpgrade(LanDeviceEntity device, UpgradeFirmwareStatus status, String description) {
        String mac = device == null ? "" : device.getMac();
        String ip = device == null ? "" : device.getIpAddress();

        eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, mac, ip, status.name(), description);
    }

    @Override
    public CheckDeviceTrialProductResponse checkDeviceTrialProduct(String activationCode) throws InvalidSessionException {
        log.trace(new StringBuilder().append("checkDeviceProduct(activationCode=").append(activationCode).append(")").toString());

        // Obtain MAC address from activation code
        String macAddress = activationCodeHandler.getMacAddress(activationCode);
        if (macAddress == null)
            return new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.FAILED_CODEINCORRECT);

        // The feature must be exactly "ON".
        boolean automaticTrial = "ON".equals(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL));

        // Find latest device by MAC address
        LanDeviceEntity device = lanDeviceDAO.findLatestLanDeviceByMac(macAddress);

        if (deviceIsGatewayClientOnly(macAddress)) {
            return new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true);
        } else if (device == null || device.getTrialProductDate() == null) {
            return new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, automaticTrial);
        } else {
            // Find trial product defined for user
            ProductEntity trialProduct = productManagementService.getProduct(authUtils.getCurrentUserId(), DeviceProduct.DeviceProductType.TRIAL);
            if (trialProduct == null) {
                log.warn(new StringBuilder().append("Not found trial product for device with lanDeviceId=").append(device.getLanDeviceId()).append(".").toString());
                return new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.ERROR);
            }

            // Obtain trial period from trial product
            String trialPeriod = productManagementService.getFeatureValue(trialProduct.getProductId(), DeviceFeatureCode.LANDEVICE_VALIDITY);
            if (trialPeriod == null) {
                log.warn(new StringBuilder().append("Not found LANDEVICE_VALIDITY product feature for trial product identyficated by productId=").append(trialProduct.getProductId()).append(".").toString());
                return new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.ERROR);
            }

            CheckDeviceTrialProductResponse response = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS);

            response.setAutomaticTrial(automaticTrial);
            response.setPossibleTrial(false);

            response.setTrialDateValidFrom(device.getTrialProductDate());

            Date trialDateValidTo = adjustDate(device.getTrialProductDate(), trialPeriod);
            response.setTrialDateValidTo(trialDateValidTo);

            response.setTrialPassed(isTrialPassed(device));

            return response;
        }
    }

    /**
     * A device with no trial date has not passed a trial. Otherwise the trial counts as passed
     * once the device's current product type is no longer TRIAL.
     */
    private boolean isTrialPassed(LanDeviceEntity device) {
        DeviceProduct.DeviceProductType productType = productManagementService.getDeviceProductType(device.getLanDeviceId(), device.getDeleted());

        if (device.getTrialProductDate() == null)
            return false;

        if (productType != DeviceProduct.DeviceProductType.TRIAL)
            return true;

        return false;
    }

    @Override
    @Transactional
    public void manageDevicesProduct() throws InvalidSessionException {
        log.trace("start manageDevicesProduct()");

        Date exceededValidTo = Utils.adjustDate(systemSupport.getCurrentDate(), 5, -1, true);

        List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo);
        if (devices == null || devices.isEmpty())
            return;

        for (LanDeviceEntity device : devices) {
            if (device.getProductFeature(DeviceFeatureCode.LANDEVICE_VALIDITY) != null)
                manageDeviceProduct(device);
        }
    }

    /**
     * LOCK writes a log line and then sends the email. DOWNGRADE switches to BASIC first and stops
     * without email if that fails. Any other value, or no value, stops without email. A non-empty
     * VALIDITY_EXPIRED_EMAIL_TEMPLATE on the product replaces the default template.
     */
    private void manageDeviceProduct(LanDeviceEntity device) throws InvalidSessionException {
        log.trace(new StringBuilder().append("start manageDeviceProduct(device with lanDeviceId=").append(device.getLanDeviceId()).append(")").toString());

        String endAction = device.getProductFeatureValue(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION);
        if (endAction == null) {
            log.warn(new StringBuilder().append("Not found LANDEVICE_VALIDITY_END_ACTION product feature for device with lanDeviceId=").append(device.getLanDeviceId()).append(".").toString());
            return;
        }

        String emailCode = device.getProductFeatureValue(DeviceFeatureCode.VALIDITY_EXPIRED_EMAIL_TEMPLATE);

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("%CAMERANAME%", device.getName());
        placeholders.put("%EXPIRYDATE%", Utils.formatDate(device.getValidTo(), "yyyy-MM-dd"));

        if (endAction.equalsIgnoreCase("LOCK")) {
            log.info(new StringBuilder().append("Device with lanDeviceId=").append(device.getLanDeviceId()).append(" has been locked.").toString());

        } else if (endAction.equalsIgnoreCase("DOWNGRADE")) {
            if (!downgradeDeviceProduct(device)) {
                log.debug(new StringBuilder().append("Failed to downgrade device product for device with lanDeviceId=").append(device.getLanDeviceId()).append(".").toString());
                return;
            }
        } else {
            log.warn(new StringBuilder("Unexpected LANDEVICE_VALIDITY_END_ACTION feature value for device with lanDeviceId=").append(device.getLanDeviceId()).append(": ").append(endAction).append(".").toString());
            return;
        }

        if (emailCode != null && !emailCode.isEmpty()) {
            emailNotificationService.sendEmail(device.getUser().toDTO(), emailCode, placeholders, null);
        } else {
            emailNotificationService.sendEmail(device.getUser().toDTO(),
                    EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRED,
                    placeholders, null);
        }
    }

	/**
	 * Method downgrades device product to basic product type. Do not change device product if basic product does not found.
	 * @param  device
	 * @return {@code true} if product downgraded and {@code false} otherwise
	 * @throws InvalidSessionException
	 */
	private boolean downgradeDeviceProduct(LanDeviceEntity device) throws InvalidSessionException {
		// Uses the BASIC product of the device owner, not of a session user. After a successful
		// update, the change is logged and video quality is lowered to the new product's limit.
		log.trace(new StringBuilder("downgradeDeviceProduct(device with lanDeviceId=").append(device.getLanDeviceId()).append(")").toString());

		ProductEntity productDowngradeTo = productManagementService.getProduct(device.getUser().getId(), DeviceProduct.DeviceProductType.BASIC);
		if ( productDowngradeTo == null ) {
			log.warn(new StringBuilder("Not found basic product for device with lanDeviceId=").append(device.getLanDeviceId()).append(".").toString());
			return false;
		}

		device.setProduct(productDowngradeTo);
		device.setProductDate(systemSupport.getCurrentDate());
		if ( lanDeviceDAO.updateLanDevice(device) == null ) {
			log.warn(new StringBuilder("Failed to update device with lanDeviceId=").append(device.getLanDeviceId()).append(".").toString());
			return false;
		}

		productManagementService.logDeviceproduct(device.getLanDeviceId(), productDowngradeTo.getProductId());

		downgradeVideoQuality(device, productDowngradeTo);

		return true;
	}

	/**
	 * Method do video quality downgrade if necessary
	 * @param  device
	 * @param  product new product type
	 * @throws InvalidSessionException
	 */
	private void downgradeVideoQuality(LanDeviceEntity device, ProductEntity product) throws InvalidSessionException {
		// A product without a parsable MAX_VIDEO_QUALITY leaves quality alone.
		// updateLanDeviceParam is tried first, and it pushes the value through the driver when the
		// driver supports it. On any other status the lower level is written straight into the
		// entity's parameter, with value and remote value equal, and saved.
		log.trace(new StringBuilder("start downgradeVideoQuality(device with lanDeviceId=").append(device.getLanDeviceId())
				  .append(", product with productId=").append(product.getProductId()).append(")").toString());

		VideoQualityLevel maxVideoQuality = VideoQualityLevel.parse(product.getProductFeatureValue(DeviceFeatureCode.MAX_VIDEO_QUALITY));
		if ( maxVideoQuality == null ) {
			log.debug(new StringBuilder("Max video quality for product with productId=").append(product.getProductId()).
					  append(" is not . Video quality for device wth lanDeviceId=").append(device.getLanDeviceId()).
					  append(" will not bee downgraded.").toString());
			return;
		}

		VideoQualityLevel currentVideoQuality = VideoQualityLevel.parse(device.getParamValue("video_quality"));
		if ( !isNeedToDowngradeVideoQaulity(currentVideoQuality, maxVideoQuality) ) {
			log.debug(new StringBuilder("There is no need to downgrade video quality for device with lanDeviceId=").append(device.getLanDeviceId()).append(".").toString());			
			return;
		}

		log.debug(new StringBuilder("Device with lanDeviceId=").append(device.getLanDeviceId()).
				  append(" has video quality with higher rank than product max video quality. Video quality will be downgraded.").toString());
		UpdateSettingStatus updateSettingStatus = updateLanDeviceParam(device.getLanDeviceId(), device.getUser().getId(), "video_quality", maxVideoQuality.name());
		if ( updateSettingStatus != UpdateSettingStatus.SUCCESS ) {
			log.debug(new StringBuilder("Failed to downgrade video quality for device with lanDeviceId=").append(device.getLanDeviceId())
					  .append(": ").append(updateSettingStatus).append(".").toString());
			log.debug(new StringBuilder("Downgrade video quality for device with lanDeviceId=").append(device.getLanDeviceId()).append(" will be done during restore configuration procedure.").toString());

			device.setParam("video_quality", maxVideoQuality.name(), maxVideoQuality.name());
			if ( lanDeviceDAO.updateLanDevice(device) == null ) {
				log.warn(new StringBuilder("Failed to defer downgrade video quality for device with lanDeviceId=").append(device.getLanDeviceId()).append(" to restore configuration procedure.").toString());
			}
		}
	}

	/**
	 * Method checks if video quality need to be downgraded. 
	 * Video quality will be downgraded if rank of {@code currentQuality} video quality higher than rank of {@code otherQaulity} video quality. 
	 * If rank of {@code currentQuality} is 1 video quality will not downgraded (it has lowest possible rank).
	 * @param  currentQaulity
	 * @param  otherQaulity
	 * @return {@code true} if video quality have to be downgraded and {@code false} otherwise
	 */
	private boolean isNeedToDowngradeVideoQaulity(VideoQualityLevel currentQaulity, VideoQualityLevel otherQaulity) {
		// Compares enum ordinals. A current ordinal of 1 never triggers a downgrade; otherwise a
		// downgrade is due when the current ordinal is greater than the limit's. Current 3 with
		// limit 2 gives true; current 2 with limit 2 gives false.
		log.trace(new StringBuilder("start isNeedToDowngradeVideoQaulity(currentQaulity=").append(currentQaulity).append(", otherQaulity=").append(otherQaulity).append(")").toString());

		if ( currentQaulity.ordinal() == 1 ) {
			log.debug("Current video quality has the lowest rank. There is no need to downgrade video quality.");
			return false;
		} else if ( (currentQaulity.ordinal() - otherQaulity.ordinal()) > 0 )
			return true;

		return false;
	}

	@Override
	@Transactional
	public UpdateDeviceProductResponse updateDeviceProduct(Integer lanDeviceId, DeviceProduct.DeviceProductType productType) throws InvalidSessionException {

		// Only the owner's not-deleted device is changed. After a successful switch to TRIAL, the
		// device's PRODUCT_WELCOME_EMAIL_TEMPLATE is sent when one is set; with no template, no
		// email goes out.
		if ( lanDeviceId == null ) {
			return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_INVALIDDEVICEID);
		}

		LanDeviceEntity device = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, authUtils.getCurrentUserId());
		if ( device == null || device.getDeleted() ) {
			return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_NOTFOUNDDEVICE);
		}

		UpdateDeviceProductResponse response = updateDeviceProduct(device, productType);

		if ( productType == DeviceProduct.DeviceProductType.TRIAL && response.getStatus() == UpdateDeviceProductResponse.UpdateDeviceProductStatus.SUCCESS  ) {
			String templateCode = productManagementService.getDeviceFeatureValue(lanDeviceId, DeviceFeatureCode.PRODUCT_WELCOME_EMAIL_TEMPLATE);
			if ( templateCode != null ) {
				Map<String, String> placeholders = new HashMap<String, String>();
				placeholders.put("%CAMERANAME%", device.getName());
				placeholders.put("%EXPIRYDATE%", Utils.formatDate(response.getValidTo(), "yyyy-MM-dd"));
				emailNotificationService.sendEmail(device.getUser().toDTO(), templateCode, placeholders, null);
			}
		}

		return response;
	}

	@Override
	@Transactional
	public UpdateDeviceProductResponse updateDeviceProduct(LanDeviceEntity device, DeviceProduct.DeviceProductType productType) throws InvalidSessionException {
		// TRIAL sets the trial date and takes validTo from the trial period. PREMIUM extends
		// validTo through constructPremiumValidTo and marks the trial as used if it was not yet.
		// Other types keep validTo and the trial date. In every case product and productDate are
		// replaced and the change is logged.
		log.trace(new StringBuilder("start updateDeviceProduct(device with lanDeviceId=").append(device.getLanDeviceId())
				  .append(", productType=").append(productType).append(")").toString());

		if ( productType == null) {
			return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_INVALIDPRODUCTTYPE);
		}

		ProductEntity product = productManagementService.getProduct(device.getUser().getId(), productType);
		if ( product == null ) {
			return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_NOTFOUNDPRODUCT);
		}

		// Read before the entity changes, so the response can report the previous type.
		DeviceProduct.DeviceProductType previousProductType = productManagementService.getDeviceProductType(device.getLanDeviceId());

		Date currentDate = systemSupport.getCurrentDate();
		if ( productType == DeviceProduct.DeviceProductType.TRIAL ) {
			Date trialValidTo = constructTrialValidTo(product.getProductId());
			if ( trialValidTo == null ) {
				log.warn(new StringBuilder("Calculated trial valid to date for device with lanDeviceId=").append(device.getLanDeviceId()).append(" is null.").toString());
				return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.ERROR);
			}
			device.setTrialProductDate(currentDate);
			device.setValidTo(trialValidTo);
		} else if ( productType == DeviceProduct.DeviceProductType.PREMIUM ) {
			Date premiumValidTo = constructPremiumValidTo(device);
			if ( premiumValidTo == null ) {
				log.warn(new StringBuilder("Calculated premium valid to date for device with lanDeviceId=").append(device.getLanDeviceId()).append(" is null.").toString());
				return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.ERROR);
			}
			device.setValidTo(premiumValidTo);
			if ( device.getTrialProductDate() == null ) {
				device.setTrialProductDate(currentDate);
			}
		}

		device.setProduct(product);
		device.setProductDate(currentDate);
		if ( lanDeviceDAO.updateLanDevice(device) == null ) {
			return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.ERROR);
		}

		productManagementService.logDeviceproduct(device.getLanDeviceId(), product.getProductId());

		return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.SUCCESS, previousProductType, productType, product.getName(), device.getValidTo());
	}

	/**
	 * Refreshes the IP address of the device (unless its gateway is not connected or is embedded)
	 * and returns the current state of the device.
	 */
	@Override
	@Transactional
	public ErrorReportResponse checkLanDeviceAfterErrorReport(Integer lanDeviceId, String remoteAddress) throws InvalidSessionException {
		log.trace("checkLanDeviceAfterErrorReport");
		authUtils.ensureLoggedIn();

		// Access follows the owner-or-share rules. The IP refresh is skipped when the gateway is
		// not connected or is embedded.
		LanDeviceEntity device = getLanDeviceByIdWithAccessVerification(lanDeviceId);
		if (device == null) {
			log.warn(new StringBuilder("cannot find LD with id ").append(lanDeviceId).toString());
			return new ErrorReportResponse(ErrorReportResponse.Status.FAILED);
		}
		String gatewayClientMacAddress = device.getGatewayClient().getMac();
		GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(gatewayClientMacAddress);
		if (gatewayDevice == null) {
      log.debug(new StringBuilder("GC ").append(gatewayClientMacAddress).append(" not connected, ignoring error report").toString());
    } else if (gatewayDevice.isEmbedded()) {
			log.debug(new StringBuilder("GC ").append(gatewayClientMacAddress).append(" is embedded, ignoring error report").toString());
		}
		else {
			// The forced check ignores the period, so the driver is asked straight away.
			updateIpAddress(device, false, true);
		}

		// Reloaded because updateIpAddress saves its own reloaded instance; the DTO reflects the
		// database after the check.
		device = lanDeviceDAO.findLanDeviceById(device.getLanDeviceId(), true, true);
		LanDevice lanDevice = device.toDTO(gatewayDeviceConnection, deviceDriverFactory, true, true, true, videoStreamService, productManagementService, authUtils.getCurrentUserId());
		detectAndSetLocalIpAddress(remoteAddress, lanDevice);
		return new ErrorReportResponse(lanDevice);
	}

  @Override
  @Transactional
  public ShareDeviceResponse shareLanDevice(Integer lanDeviceId, String email) throws InvalidSessionException {
    log.trace(new StringBuilder("start shareLanDevice(lanDeviceId=")
        .append(lanDeviceId).append(", email=").append(email).append(")").toString());
    authUtils.ensureLoggedIn();

    if (lanDeviceId == null) {
      return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.FAILED_DEVICEIDUNDEFINED);
    }

    if (email == null || email.trim().isEmpty()) {
      return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.FAILED_EMAILUNDEFINED);
    }

    UserEntity donor = authUtils.getCurrentUser();
    LanDeviceEntity device = lanDeviceDAO.findLanDevice(lanDeviceId, donor.getId());
    if (device == null) {
      return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.FAILED_DEVICENOTFOUND);
    }
    //so let's see if exist in user table
    UserEntity recipient = null;
    try {
      recipient = userDAO.findUserByEmailAddress(email);
    } catch (RuntimeException re) {
      return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.ERROR);
    }
    if (recipient == null) {
      // The duplicate check compares the email text exactly, with case sensitivity.
      if (isDeviceShared(device, email)) {
        return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.FAILED_DEVICESHAREDALREADY);
      }
      device.addShare(email);
      if (lanDeviceDAO.updateLanDevice(device) == null) {
        return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.ERROR);
      }

      // send invitation to register
      if (!sendShareDeviceInvitation(email, donor, device)) {
        return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.FAILED_EMAILPROBLEM);
      }
    } else {
      //check if already shared
      if (isDeviceShared(device, recipient)) {
        return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.FAILED_DEVICESHAREDALREADY);
      }
      device.addShare(recipient);
      if (lanDeviceDAO.updateLanDevice(device) == null) {
        return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.ERROR);
      }

      // notify the registered user
      if (!sendShareDeviceNotification(recipient, donor, device)) {
        return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.FAILED_EMAILPROBLEM);
      }

    }
    return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.SUCCESS);
  }

  /**
   * Only shares that store this email text match; user shares without email text never do.
   */
  private boolean isDeviceShared(LanDeviceEntity device, String email) {
    for(ShareEntity share : device.getShares()) {
      if (share.getEmail() != null && share.getEmail().equals(email)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Chooses the template by device class, camera or NAS, in any letter case. For any other class,
   * sendEmail is called with a null code and no placeholders. The donor's language is passed along
   * with the plain address.
   */
  private boolean sendShareDeviceInvitation(String recipient, UserEntity donor, LanDeviceEntity device) {
    Map<String, String> placeholders = new HashMap<String, String>();
    EmailNotificationService.EmailCode emailCode = null;

    if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")) {
      emailCode = EmailNotificationService.EmailCode.SHARE_DEVICE_INVITATION_CAMERA;
      placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
      placeholders.put("%USER_EMAIL%", donor.getEmail());
      placeholders.put("%LANDEVICE_NAME%", device.getName());
      placeholders.put("%SHARE_EMAIL%", recipient);
    } else if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")) {
      emailCode = EmailNotificationService.EmailCode.SHARE_DEVICE_INVITATION_NAS;
      placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
      placeholders.put("%USER_EMAIL%", donor.getEmail());
      placeholders.put("%LANDEVICE_NAME%", device.getName());
      placeholders.put("%SHARE_EMAIL%", recipient);
    }
    return emailNotificationService.sendEmail(recipient, emailCode, donor.getLanguage(), placeholders, null);

  }

  private boolean isBlank(String text) {
    if (text == null || text.isEmpty()) {
      return true;
    }
    return false;
  }

  /**
   * Matches shares whose linked user has the same id as user.
   */
  private boolean isDeviceShared(LanDeviceEntity device, UserEntity user) {
    for(ShareEntity share : device.getShares()) {
      if (share.getUser() != null && share.getUser().getId().equals(user.getId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same template choice as the invitation, sent to the registered user; the recipient's username
   * fills %SHARE_EMAIL%.
   */
  private boolean sendShareDeviceNotification(UserEntity recipient, UserEntity donor, LanDeviceEntity device) {
    Map<String, String> placeholders = new HashMap<String, String>();
    EmailNotificationService.EmailCode emailCode = null;

    if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")) {
      emailCode = EmailNotificationService.EmailCode.SHARE_DEVICE_CAMERA;
      placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
      placeholders.put("%USER_EMAIL%", donor.getEmail());
      placeholders.put("%LANDEVICE_NAME%", device.getName());
      placeholders.put("%SHARE_EMAIL%", recipient.getUsername());
    } else if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")) {
      emailCode = EmailNotificationService.EmailCode.SHARE_DEVICE_NAS;
      placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
      placeholders.put("%USER_EMAIL%", donor.getEmail());
      placeholders.put("%LANDEVICE_NAME%", device.getName());
      placeholders.put("%SHARE_EMAIL%", recipient.getUsername());
    }
    return emailNotificationService.sendEmail(recipient, emailCode, placeholders, null);

  }

	@Override
	@Transactional
	public UnshareDeviceResponse unshareLanDevice(Integer lanDeviceId, String email) throws InvalidSessionException {
		log.trace(
			new StringBuilder()
			.append("start unshareLanDevice(lanDeviceId=").append(lanDeviceId)
			.append(", email=").append(email).append(")")
			.toString());

		authUtils.ensureLoggedIn();

		// null parameter check: lanDeviceId
		if (lanDeviceId == null) {
			return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.FAILED_DEVICEIDUNDEFINED);
		}

		// Unlike sharing, this lookup is not limited to the owner; the checks below decide what
		// the caller may do.
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);

		// device exists?
		if (device == null) {
			return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.FAILED_DEVICENOTFOUND);
		}

		UserEntity claimant = authUtils.getCurrentUser();

		// does the current user own the device?
		if (isOwnerOfDevice(claimant, device)) {

			// null parameter check: email
			if (email == null || email.trim().isEmpty()) {
				return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.FAILED_EMAILUNDEFINED);
			}

			UserEntity recipient = null;

			try {
				// An address that belongs to a registered user is handled through user shares; any
				// other address goes through email shares.
				recipient = this.userDAO.findUserByEmailAddress(email);
			} catch (RuntimeException re) {
				return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.ERROR);
			}

			// unregistered user
			if(recipient == null) {
				// is device shared with email?
				if (!isDeviceShared(device, email)) {
					return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.FAILED_DEVICENOTSHARED);
				} else {
					device.removeShare(email);
				}

				if (lanDeviceDAO.updateLanDevice(device) == null) {
					return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.ERROR);
				}

				if (!this.sendUnshareDeviceNotification(email, claimant, device)) {
					return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.FAILED_EMAILPROBLEM);
				}
			} else
			// registered user
			{
				// is device shared with that user?
				if (!isDeviceShared(device, recipient)) {
					return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.FAILED_DEVICENOTSHARED);
				} else {
					device.removeShare(recipient);
				}

				if (lanDeviceDAO.updateLanDevice(device) == null) {
					return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.ERROR);
				}

				if (!this.sendUnshareDeviceNotification(recipient, claimant, device)) {
					return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.FAILED_EMAILPROBLEM);
				}
			}

		// claimant is the shared user
		} else {
			// is device shared with claimant?
			if (!isDeviceShared(device, claimant)) {
				return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.FAILED_DEVICENOTSHARED);
			} else {
				device.removeShare(claimant);
			}

			if (lanDeviceDAO.updateLanDevice(device) == null) {
				return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.ERROR);
			}
		}

		return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.SUCCESS);
	}

	/**
	 * Ownership is compared by user id.
	 */
	private boolean isOwnerOfDevice(UserEntity user, LanDeviceEntity device) {
		return device.getUser().getId().equals(user.getId());
	}

	/**
	 * Same template choice as the invitation. The recipient is a plain address, so the donor's
	 * language is passed along.
	 */
	private boolean sendUnshareDeviceNotification(String recipient,
			UserEntity donor, LanDeviceEntity device) {

		Map<String, String> placeholders = new HashMap<String, String>();			
		EmailNotificationService.EmailCode emailCode = null;

		if(device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")){
			placeholders.put("%USER_NAME%", new StringBuilder()
					.append(donor.getFirstname())
					.append(" ")
					.append(donor.getLastname())
					.toString());
			placeholders.put("%USER_EMAIL%", donor.getEmail());
			placeholders.put("%LANDEVICE_NAME%", device.getName());
			placeholders.put("%SHARE_EMAIL%", recipient);
			emailCode = EmailNotificationService.EmailCode.UNSHARE_DEVICE_CAMERA;
		}else if(device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")){
			placeholders.put("%USER_NAME%", new StringBuilder()
					.append(donor.getFirstname())
					.append(" ")
					.append(donor.getLastname())
					.toString());
			placeholders.put("%USER_EMAIL%", donor.getEmail());
			placeholders.put("%LANDEVICE_NAME%", device.getName());
			placeholders.put("%SHARE_EMAIL%", recipient);
			emailCode = EmailNotificationService.EmailCode.UNSHARE_DEVICE_NAS;
		}
		return emailNotificationService.sendEmail(recipient, emailCode, donor.getLanguage(), placeholders, null);
	}

	/**
	 * Registered-user variant: the recipient's username fills %SHARE_EMAIL%, and no language
	 * argument is passed.
	 */
	private boolean sendUnshareDeviceNotification(UserEntity recipient,
			UserEntity donor, LanDeviceEntity device) {

		Map<String, String> placeholders = new HashMap<String, String>();			
		EmailNotificationService.EmailCode emailCode = null;

		if(device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")){
			placeholders.put("%USER_NAME%", new StringBuilder()
					.append(donor.getFirstname())
					.append(" ")
					.append(donor.getLastname())
					.toString());
			placeholders.put("%USER_EMAIL%", donor.getEmail());
			placeholders.put("%LANDEVICE_NAME%", device.getName());
			placeholders.put("%SHARE_EMAIL%", recipient.getUsername());
			emailCode = EmailNotificationService.EmailCode.UNSHARE_DEVICE_CAMERA;
		}else if(device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")){
			placeholders.put("%USER_NAME%", new StringBuilder()
					.append(donor.getFirstname())
					.append(" ")
					.append(donor.getLastname())
					.toString());
			placeholders.put("%USER_EMAIL%", donor.getEmail());
			placeholders.put("%LANDEVICE_NAME%", device.getName());
			placeholders.put("%SHARE_EMAIL%", recipient.getUsername());
			emailCode = EmailNotificationService.EmailCode.UNSHARE_DEVICE_NAS;
		}

		return emailNotificationService.sendEmail(recipient, emailCode, placeholders, null);
	}

	@Override
	@Transactional(readOnly=true)
	public DeviceSharedWithResponse getDeviceSharedWith(Integer lanDeviceId) throws InvalidSessionException {
		log.trace(
			new StringBuilder()
			.append("start deviceSharedWith(lanDeviceId=")
			.append(lanDeviceId)
			.append(")")
			.toString());

		authUtils.ensureLoggedIn();

		// null parameter check: lanDeviceId
		if (lanDeviceId == null) {
			return new DeviceSharedWithResponse(SharedWithResult.DeviceSharedWithStatus.FAILED_DEVICEIDUNDEFINED);
		}

		LanDeviceEntity device = lanDeviceDAO.findLanDevice(lanDeviceId, authUtils.getCurrentUserId());

		if (device == null) {
			// either device does not exist or does not belong to current user
			return new DeviceSharedWithResponse(SharedWithResult.DeviceSharedWithStatus.FAILED_DEVICENOTFOUND);
		}

		if (device.getShares() == null) {
			return new DeviceSharedWithResponse(SharedWithResult.DeviceSharedWithStatus.ERROR);
		}

		List<DeviceShare> shares = new ArrayList<DeviceShare>();

		for (ShareEntity share : device.getShares()) {
			UserEntity user = share.getUser();
			if (user == null) {
				shares.add(new DeviceShare(share.getEmail(), null, share.getName()));
			} else {
				shares.add(new DeviceShare(user.getEmail(), user.getId(), share.getName()));
			}
		}

		return new DeviceSharedWithResponse(SharedWithResult.DeviceSharedWithStatus.SUCCESS, shares);
	}

	@Transactional
	@Override
	public LanDeviceEntity getLanDeviceByIdWithAccessVerification(Integer lanDeviceId)
	throws InvalidSessionException {
		log.trace(
			new StringBuilder()
			.append("start getLanDeviceByIdWithAccessVerification(lanDeviceId=")
			.append(lanDeviceId)
			.append(")")
			.toString());

		authUtils.ensureLoggedIn();

		LanDeviceEntity lanDevice = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		Integer currentUserId = authUtils.getCurrentUserId();

		if (lanDevice == null) {
			log.debug(
				new StringBuilder()
				.append("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=")
				.append(lanDeviceId)
				.append(") - not found lanDevice, returning null").toString());
			return null;
		}

		if (currentUserId.equals(lanDevice.getUser().getId())) {
			log.debug(
				new StringBuilder()
				.append("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=")
				.append(lanDeviceId)
				.append(") - lanDevice belongs to current user - returning lanDevice=")
				.append(lanDevice.toString())
				.toString());
			return lanDevice;

		} else {
			if (lanDevice.getShares().isEmpty()) {
				log.debug(
					new StringBuilder()
					.append("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=")
					.append(lanDeviceId)
					.append(") - lanDevice does not belong to current and doesn't have shares - returning null")
					.toString());
				return null;

			} else {
				for (ShareEntity share : lanDevice.getShares()) {
					Integer userId = share.getUser() != null ? share.getUser().getId() : null;

					if (currentUserId.equals(userId)) {
						log.debug(
							new StringBuilder()
							.append("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=")
							.append(lanDeviceId)
							.append(") - lanDevice shared with current user - returning lanDevice=")
							.append(lanDevice.toString())
							.toString());
						return lanDevice;
					}
				}

				log.trace(
					new StringBuilder()
					.append("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=")
					.append(lanDeviceId)
					.append(") - lanDevice does not belong to current and user_id not found in shares - returning null")
					.toString());
				return null;
			}
		}
	}

	@Override
	public GetPairingResponse getPairing(String mac) {
		LanDeviceEntity lanDeviceEntity = lanDeviceDAO.findNotDeletedLanDeviceByMac(mac);

		if(lanDeviceEntity == null) {
			log.debug(new StringBuilder("pairing details requested for LD ").append(mac).toString());
			return new GetPairingResponse(GetPairingResponse.Status.ERROR);
		}

		return new GetPairingResponse(GetPairingResponse.Status.SUCCESS, lanDeviceEntity.getUser().getEmail());
	}

	@Override
	@Transactional
	public CancelPairingResponse cancelPairing(String mac, String email) {
		LanDeviceEntity lanDeviceEntity = lanDeviceDAO.findNotDeletedLanDeviceByMac(mac);

		if(lanDeviceEntity == null) {
			log.debug(new StringBuilder("cannot cancel pairing for LD ").append(mac).append(": no such lan device").toString());
			return new CancelPairingResponse(CancelPairingResponse.Status.ERROR);
		}

		String currentEmail = lanDeviceEntity.getUser().getEmail();
		if(!currentEmail.equals(email)) {
			log.debug(new StringBuilder("cannot cancel pairing for LD ").append(mac).append(": email addresses don't match").toString());
			return new CancelPairingResponse(CancelPairingResponse.Status.ERROR);
		}

		RemoveResponse removeResponse = removeLanDevice(lanDeviceEntity);
		if(removeResponse.status != RemoveResponse.RemoveStatus.OK) {
			log.debug(new StringBuilder("cannot cancel pairing for LD ").append(mac).append(": failed to delete device").toString());
			return new CancelPairingResponse(CancelPairingResponse.Status.ERROR);
		}

		return new CancelPairingResponse(CancelPairingResponse.Status.SUCCESS);			
	}

	/**
	 * Result of configureLanDevice. status is always set; device is set for OK, for other driver
	 * results and for a missing driver, and left null for early errors and storage failures.
	 */
	private class ConfigurationDeviceResponse {
		private GenericLanDevice.ConfigurationStatus status;
		private LanDeviceEntity device;
		public ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus status) {
			super();
			this.status = status;
		}
		public ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus status,
				LanDeviceEntity device) {
			super();
			this.status = status;
			this.device = device;
		}
	}

}
