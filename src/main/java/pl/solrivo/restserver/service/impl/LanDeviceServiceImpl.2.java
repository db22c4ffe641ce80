package pl.solrivo.restserver.service.impl;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.containerserver.landevice.GenericLanDevice.ConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice.LanDeviceConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.VideoQualityLevel;
import pl.solrivo.hm.WebViewer.shared.rpc.ConfigureFoundLanDevicesResult;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.ShareEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.rest.response.DeviceVerificationResponse.DeviceVerificationStatus;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse.RemoveStatus;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.SaveResponse.SaveStatus;
import pl.solrivo.restserver.rest.security.PasswordGenerator;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {

	private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);

	private LanDeviceDAO lanDeviceDAO;

	private GatewayClientDAO gatewayClientDAO;

	private PasswordGenerator passwordGenerator;

	private AuthenticationUtils authUtils;

	private GatewayDeviceConnectionService gatewayDeviceConnection;

	private EventlogService eventlogService;

	private GatewayClientService gatewayClientService;

	private ProductManagementService productManagementService;

	private SystemSupport systemSupport;

	private ParameterService parameterService;

	private Connector connector;

	private class ConfigurationDeviceResponse {

		private ConfigurationStatus status;
		private LanDeviceEntity device;

		public ConfigurationDeviceResponse(ConfigurationStatus status) {
			this.status = status;
		}

		public ConfigurationDeviceResponse(ConfigurationStatus status, LanDeviceEntity device) {
			this.status = status;
			this.device = device;
		}

	}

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

	@Override
	@Transactional
	public SaveResponse addLanDevice(LanDevice dev) throws InvalidSessionException {
		log.trace("start addLanDevice(" + dev +")");
		authUtils.ensureLoggedIn();
		return configureLanDevice(dev, false).status == ConfigurationStatus.OK
				? new SaveResponse(SaveStatus.SAVED)
				: new SaveResponse(SaveStatus.NOTSAVED);
	}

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

	private RemoveResponse removeLanDevice(LanDeviceEntity lanDevice) {
		lanDevice.setDeleted(true);
		lanDevice.setDeletedDate(new Date());
		for(EventEntity eventEntity : lanDevice.getEvents()) {
			eventEntity.setDeleted(true);
		}
		GatewayClientEntity gatewayClient = lanDevice.getGatewayClient();

		String webInterfaceMac = parameterService.getParameterValue(ParameterCode.LANDEVICE_STARGATE_WEB_INTERFACE_PREFIXES)+gatewayClient.getMac().substring(8);
		List<LanDeviceEntity> webInterfaceLanDevices = lanDeviceDAO.findLanDevicesByGatewacClientId(gatewayClient.getGatewayClientId(), false);
		if(webInterfaceLanDevices != null) {
			for(LanDeviceEntity webInterfaceLanDevice : webInterfaceLanDevices) {
				if(webInterfaceMac.equalsIgnoreCase(webInterfaceLanDevice.getMac())) {
					removeLanDevice(webInterfaceLanDevice);
					break;
				}
			}
		}
		if(gatewayClient.getDeviceType().equals(16))
			removeGatewayClientIfNeeded(gatewayClient);
		LanDeviceEntity updatedLanDevice = lanDeviceDAO.updateLanDevice(lanDevice);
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

	@Override
	@Transactional
	public ConfigureFoundLanDevicesResult configureFoundLanDevices() throws InvalidSessionException {
		log.trace("start configureFoundLanDevices()");
		authUtils.ensureLoggedIn();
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
		authUtils.storeData("manual_devices", manualDevices);
		authUtils.storeData("correct_devices", correctDevices);
		authUtils.removeData("found_devices");
		return devicesConfigResult;
	}

	private ConfigurationDeviceResponse configureLanDevice(LanDevice dev, boolean trial) throws InvalidSessionException {
		log.trace("start configureLanDevice(device="+dev+")");
		Integer gcId = dev.getGatewayClient().getGatewayClientId();
		GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientByIdAndUserId(gcId, authUtils.getCurrentUserId(), false);
		if(gatewayClient == null) {
			log.debug("Not found gateway client. Return ERROR status.");
			return new ConfigurationDeviceResponse(ConfigurationStatus.ERROR);
		}
		return configureLanDevice(dev, gatewayClient, getDriver(gatewayClient.getMac()), trial);
	}

	private ConfigurationDeviceResponse configureLanDevice(LanDevice dev, GatewayClientEntity gatewayClient, GenericLanDevice driver, boolean trial) throws InvalidSessionException {
		log.trace("start configureLanDevice(device="+dev+", gatewayClient="+gatewayClient+", trial="+trial+")");
		Date currentDate = systemSupport.getCurrentDate();
		LanDeviceEntity foundDevice = lanDeviceDAO.findLatestLanDeviceByMac(dev.getMac());
		log.debug("Found lan device: "+foundDevice);
		if(isReconfiguration(dev.getReconfiguration()) && foundDevice != null
				&& lanDeviceDAO.findLanDeviceByIdAndUserId(foundDevice.getLanDeviceId(), authUtils.getCurrentUserId()) == null) {
			log.warn("Lan device with mac "+dev.getMac()+" does not belong to current user. Return ERROR status.");
			eventlogService.registerEventlog(LDEventType.CONFIGURE, dev.getMac(), dev.getIpAddress(),
					ConfigurationStatus.ERROR.name(), "Not found lan device for current user.");
			return new ConfigurationDeviceResponse(ConfigurationStatus.ERROR);
		}
		LanDeviceEntity device = new LanDeviceEntity(dev, false, false, false);
		boolean trialUsed = (foundDevice != null) ? foundDevice.getTrialProductDate() != null : false;

		if(isReconfiguration(dev.getReconfiguration()) && foundDevice != null && !foundDevice.getDeleted())
			device = foundDevice;

		dev.setDeleted(false);
		String currentAdminPassword = null;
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
				product = productManagementService.getProduct(authUtils.getCurrentUserId(), DeviceProduct.DeviceProductType.TRIAL);
				Date trialValidTo = constructTrialValidTo(product.getProductId());
				if(trialValidTo == null) {
					log.warn("Calculated trial valid to date is null.");
					return new ConfigurationDeviceResponse(ConfigurationStatus.ERROR);
				}
				device.setValidTo(trialValidTo);
				device.setParam("video_quality", VideoQualityLevel.GOOD.name(), VideoQualityLevel.GOOD.name());
			} else {
				product = productManagementService.getProduct(authUtils.getCurrentUserId(), DeviceProduct.DeviceProductType.BASIC);
				VideoQualityLevel videoQuality = getTrialVideoQuality(product);
				device.setParam("video_quality", videoQuality.name(), videoQuality.name());
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(device.getProductDate());
				cal.add(Calendar.DAY_OF_MONTH, -1);
				Date newValidTo = cal.getTime();
				device.setValidTo(newValidTo);
			}
			device.setProduct(product);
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
			device.setUsername(foundDevice.getUsername());
			device.setPass(foundDevice.getPass());
			if(trial && foundDevice.getTrialProductDate() == null) {
				// trial requested and not used before
				productChanged = true;
				ProductEntity trialProduct = productManagementService.getProduct(authUtils.getCurrentUserId(), DeviceProduct.DeviceProductType.TRIAL);
				device.setProduct(trialProduct);
				device.setProductDate(currentDate);
				device.setTrialProductDate(currentDate);
				device.setValidTo(constructTrialValidTo(trialProduct.getProductId()));
			} else {
				// keep the found product, falling back to BASIC when it has expired
				productChanged = !isReconfiguration(dev.getReconfiguration());
				device.setValidTo(foundDevice.getValidTo());
				ProductEntity basicProduct = productManagementService.getProduct(authUtils.getCurrentUserId(), DeviceProduct.DeviceProductType.BASIC);
				Date exceededValidTo = Utils.adjustDate(systemSupport.getCurrentDate(), Calendar.DAY_OF_MONTH, -1, true);
				boolean invalid = !foundDevice.getValidTo().after(exceededValidTo) &&
						!foundDevice.getProduct().getProductId().equals(basicProduct.getProductId());
				device.setProduct(invalid ? basicProduct : foundDevice.getProduct());
				device.setProductDate(invalid ? systemSupport.getCurrentDate() : foundDevice.getProductDate());
				device.setTrialProductDate(foundDevice.getTrialProductDate());
			}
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
			device.setDeleted(false);
			device.setDeletedDate(null);
			device.setModifiedDate(null);
			device.setIpAddress(dev.getIpAddress());
			device.setAddedDate(null);
		}
		device.setReconfiguration(dev.getReconfiguration());
		device.setGatewayClient(gatewayClient);
		if(driver == null) {
			log.error("No driver found for device "+dev+". Return FAILED status!");
			eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(),
					ConfigurationStatus.FAILED.name(), "Not found driver.");
			return new ConfigurationDeviceResponse(ConfigurationStatus.FAILED, device);
		}
		ConfigurationStatus configurationStatus = driver.init(device, currentAdminPassword);
		log.debug("Camera with mac address "+device.getMac()+" and IP address "+device.getIpAddress()+" configuration status: "+configurationStatus);
		if(configurationStatus == ConfigurationStatus.MANUAL) {
			if(foundDevice == null || !trialUsed && trial)
				resetProductToBasic(device);
		}
		if(configurationStatus == ConfigurationStatus.OK){
			log.debug("Camera with mac address "+device.getMac()+" and IP address "+device.getIpAddress()+
					" has been configured succesfully. Preparig to save data in database.");
			gatewayClient.setDeleted(false);
			gatewayClient.setUser(authUtils.getCurrentUser());
			device.setAddedDate(new Date());
			device.setUser(authUtils.getCurrentUser());
			device.setConfigurationStatus(LanDeviceConfigurationStatus.OK);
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
			updateDateLastCheckIpAddress(device);
			LanDeviceEntity savedDevice = null;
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
			if(productChanged)
				productManagementService.logDeviceproduct(savedDevice.getLanDeviceId(), savedDevice.getProduct().getProductId());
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
			eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(),
					configurationStatus.name(), null);
			return new ConfigurationDeviceResponse(configurationStatus, device);
		}
	}

	private boolean isDisabledRootPassGeneration() {
		return parameterService.getBoolParameterValue(ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION);
	}

	private boolean isIntegratedDevice(GatewayClientEntity gatewayClient) {
		return gatewayClient.getDeviceType().equals(16);
	}

	private VideoQualityLevel getTrialVideoQuality(ProductEntity product) {
		String basicVideoQualityText = product.getProductFeatureValue(DeviceFeatureCode.MAX_VIDEO_QUALITY);
		VideoQualityLevel basicVideoQuality = VideoQualityLevel.parse(basicVideoQualityText);
		return (basicVideoQuality.ordinal() > VideoQualityLevel.GOOD.ordinal()) ? VideoQualityLevel.GOOD : basicVideoQuality;
	}

	private Date getGatewayDeviceConnectedDate(String macAddress) {
		if(macAddress == null)
			return null;
		GatewayDevice device = gatewayDeviceConnection.findById(macAddress);
		return (device == null) ? null : device.getConnectedDate();
	}


	private String generateAlarmUserName() {
		return authUtils.getCurrentUserId()+"_"+passwordGenerator.generate(10);
	}
}
