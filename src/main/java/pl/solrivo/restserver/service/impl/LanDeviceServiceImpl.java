package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.FoundLanDevices;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.dao.DeviceDescDAO;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.LanDeviceParamDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.rest.response.DeviceVerificationResponse;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse;
import pl.solrivo.restserver.rest.security.PasswordGenerator;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {

	private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);
	
	
	private DeviceDriverFactory deviceDriverFactory;
	
	private LanDeviceDAO lanDeviceDAO;
	
	private GatewayClientDAO gatewayClientDAO;
	
	private ContainerserverServiceFactory containerserverServiceFactory;
	
	private DeviceDescDAO deviceDescDAO;

	private PasswordGenerator passwordGenerator;

	private AuthenticationUtils authUtils;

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

	private boolean updateVersionOnConnect;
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

	@PostConstruct
	public void init() {
		videoStreamService.setLanDeviceService(this);
	}

	
	private static final String CORRECT_DEVICES = "correct_devices";
	

	@Override
	@Transactional(readOnly = true)
	public GetLanDevicesResponse getLanDevices(String remoteAddress, String deviceClass) throws InvalidSessionException {
		log.trace("start getLanDevices()");
		authUtils.ensureLoggedIn();
		
		List<LanDeviceEntity> devices = 
				lanDeviceDAO.findLanDevicesByUserId(authUtils.getCurrentUserId(), false, deviceClass);
		List<LanDeviceEntity> sharedDevices =
				lanDeviceDAO.findLanDevicesSharedWithUser(authUtils.getCurrentUserId(), deviceClass);
		if (devices != null && sharedDevices != null) {
			GetLanDevicesResponse response = new GetLanDevicesResponse();
			response.status = GetLanDevicesResponse.GetLanDevicesStatus.SUCCESS;
			response.devices = LanDeviceEntity.toDTOs(gatewayDeviceConnection, deviceDriverFactory, devices
					, true, true, true, videoStreamService, productManagementService, authUtils.getCurrentUserId());
			response.devices.addAll(LanDeviceEntity.toDTOs(gatewayDeviceConnection, deviceDriverFactory, sharedDevices
					, true, true, true, videoStreamService, productManagementService, authUtils.getCurrentUserId()));			
			
			for(LanDevice ld : response.devices) {
				detectAndSetLocalIpAddress(remoteAddress, ld);				
			}
			String maxDeviceCount = productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT);
			response.maxDeviceCount = maxDeviceCount == null ? null : Integer.parseInt(maxDeviceCount);
			response.iceParameters = videoStreamService.getICEParameters();
			return response;		
		} else {
			return new GetLanDevicesResponse(GetLanDevicesResponse.GetLanDevicesStatus.ERROR);
		}
	}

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
	
	
	@Override
	public List<LanDevice> findLanDevices(Integer gcId) throws InvalidSessionException {	
		log.debug("start findLanDevices("+gcId+")");
		authUtils.ensureLoggedIn();		

		GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientByIdAndUserId(gcId, authUtils.getCurrentUserId(), false);
		return findLanDevices(gatewayClient);
	}


	private static final String FOUND_DEVICES = "found_devices";
	private static final String MANUAL_DEVICES = "manual_devices";
	
	private List<LanDevice> findLanDevices(GatewayClientEntity gatewayClient) throws InvalidSessionException{

	    log.trace("start findLanDevices(gatewayClient="+gatewayClient+")");
	    authUtils.ensureLoggedIn();

	    if (gatewayClient == null) return Collections.emptyList();

	    log.debug("Finding lan devices for for gateway client with id "+gatewayClient.getGatewayClientId()+" and mac address "+gatewayClient.getMac()+".");

		VivotekCameraDiscoveryService vivotekCameraDiscovery = containerserverServiceFactory.getVivotekCameraDiscoveryService();
		List<DiscoveredLanDevice> discoveredDevices = vivotekCameraDiscovery.discover(gatewayClient.getMac());
		log.debug("Total number of discovered lan devices for gateway client with id = " + gatewayClient.getGatewayClientId() + ": "+ discoveredDevices.size() + ".");

		if(discoveredDevices.isEmpty()) return Collections.emptyList();

		return extractNewDiscoveredLanDevice(discoveredDevices, gatewayClient);
	}

	@Override
	public FoundLanDevices findLanDevices() throws InvalidSessionException{	
		log.trace("start findLanDevices()");
		authUtils.ensureLoggedIn();
		
		authUtils.removeData(FOUND_DEVICES);
		authUtils.removeData(CORRECT_DEVICES);
		authUtils.removeData(MANUAL_DEVICES);

		List<GatewayClientEntity> gatewayClients = gatewayClientDAO.findGatewayClientsByUserId(authUtils.getCurrentUserId());
		if (gatewayClients!=null && !gatewayClients.isEmpty()) {
			log.debug("Searching lan devices for " +gatewayClients.size() +" gateway clients.");	
			
			List<LanDevice> discoveredDevices = new ArrayList<LanDevice>();
			for(GatewayClientEntity gatewayClient : gatewayClients) {
				discoveredDevices.addAll(findLanDevices(gatewayClient));
			}
			
			log.debug("Total number of discovered lan devices: " + discoveredDevices.size() + ".");
			
			if(discoveredDevices.isEmpty()) {
				return new FoundLanDevices();
			}
			Map<LanDevice, AccessVerificationStatus> discoveredDevicesState = new HashMap<LanDevice, AccessVerificationStatus>();
			FoundLanDevices foundLanDevices = new FoundLanDevices();
			foundLanDevices.setTotal(discoveredDevices.size());
			
			for(LanDevice device : discoveredDevices) {				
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
						
			authUtils.storeData(FOUND_DEVICES, discoveredDevicesState);

			return foundLanDevices;
		} else {
			log.debug("No gateway clients found for user with id = " + authUtils.getCurrentUserId() + ".");
			return new FoundLanDevices();
		}
		
		
	}
	
	private boolean isAssignedToAnotherAccount(LanDevice device) {
		LanDeviceEntity foundDevice = lanDeviceDAO.findNotDeletedLanDeviceByMac(device.getMac());
	    return foundDevice != null;
	}
	

	private List<LanDevice> extractNewDiscoveredLanDevice(List<DiscoveredLanDevice> discoveredDevices, GatewayClientEntity gatewayClient) {
	    if(discoveredDevices.isEmpty()) return Collections.emptyList();
	    
	    Map<String, LanDevice> newDevices = new LinkedHashMap<String, LanDevice>();

	    for (DiscoveredLanDevice discoveredDevice : discoveredDevices){
	    	LanDevice device = new LanDevice();
	    	device.setMac(discoveredDevice.getMac());
	    	device.setIpAddress(discoveredDevice.getIpAddress());
	    	device.setName(discoveredDevice.getName());
	    	device.setDeviceDesc(deviceDescDAO.findDeviceDescByDriverclass(discoveredDevice.getDeviceDriver()).toDTO());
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
	
	
	private LanDeviceEntity retrieveLatestLanDevice(String macAddress) {
		List<LanDeviceEntity> devices = lanDeviceDAO.findAllLanDevicesByMac(macAddress);
		return devices.isEmpty() ? null : devices.get(0); 
	}
	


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
		device.setDeviceDesc(deviceDesc.toDTO());
		device.setGatewayClient(gatewayClient.toDTO(gatewayDeviceConnection, deviceDriverFactory, false, false));
		log.debug("veryfied lanDevice: "+device.toString());
		
		GenericLanDevice driver = deviceDriverFactory.getDriver(device.getDeviceDesc().getDriverclass(), false);
		AccessVerificationStatus status = driver.verify(device);
		return new DeviceVerificationResponse(getDeviceVerificationStatus(status), device);
	}

}
