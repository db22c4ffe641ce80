package pl.solrivo.restserver.service.impl;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.ReconfigurationDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoints;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.LanDeviceParamDAO;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {
    private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);

    private DeviceDriverFactory deviceDriverFactory;

    private LanDeviceDAO lanDeviceDAO;
    
    private GatewayClientDAO gatewayClientDAO;
    
    private AuthenticationUtils authUtils;
    
    private LanDeviceParamDAO lanDeviceParamDAO;
    
    private ProductManagementService productManagementService;
    
	private SystemSupport systemSupport;
    
    private EmailNotificationService emailNotificationService;
    
    private boolean updateVersionOnConnect;
    
    private ParameterService parameterService;
    
    private enum PeriodUnit {
    	DAY, MONTH;
    }
    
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
    
    private Date constructPremiumValidTo(LanDeviceEntity device){
    	log.trace("start constructPremiumValidTo(device" + (device == null ? "=null)" :
    		" with lanDeviceId=" + device.getLanDeviceId() + ")"));

    	if (device == null) {
    		log.debug("Can not construct premium valid to date for null device.");
    		return null;
    	}
    	
    	Date validTo = device.getValidTo();
    	Date today = systemSupport.getCurrentDate();
    	if (validTo.before(today)) {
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
	
	private boolean isAllowedLanDeviceActivation(GatewayDevice gatewayDevice) throws InvalidSessionException{
    	String macBasedActivation = productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION);
    	log.debug("macBasedActivation: " + macBasedActivation);
    	if (macBasedActivation == null || ! macBasedActivation.trim().equalsIgnoreCase("ON")){
    		return true;
    	}
    	
    	return gatewayDevice.getPublicIpAddress().equals(authUtils.getClientIpAddress());
    }
	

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

}
