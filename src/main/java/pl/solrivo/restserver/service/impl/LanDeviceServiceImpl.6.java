package pl.solrivo.restserver.service.impl;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.ReconfigurationDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.Rssi;
import pl.solrivo.hm.WebViewer.shared.model.UpgradeFirmwareStatus;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.rest.response.CheckDeviceTrialProductResponse;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {

    private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);

    private DeviceDriverFactory deviceDriverFactory;

    private LanDeviceDAO lanDeviceDAO;

    private AuthenticationUtils authUtils;

    private GatewayDeviceConnectionService gatewayDeviceConnection;

    private EventlogService eventlogService;

    private GatewayClientService gatewayClientService;

    private ActivationCodeHandler activationCodeHandler;

    private ProductManagementService productManagementService;

    private SystemSupport systemSupport;

    private EmailNotificationService emailNotificationService;

    private VideoStreamService videoStreamService;

    private EventDAO eventDAO;

    private ParameterService parameterService;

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
            case SUCCESS:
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
        LanDevice ld = device.toDTO(gatewayDeviceConnection, deviceDriverFactory, true, true, true, videoStreamService, productManagementService, authUtils.getCurrentUserId());
        detectAndSetLocalIpAddress(remoteIPAddress, ld);

        return ld;
    }

    @Override
    public Map<Integer, LanDeviceStatus> getStatus() throws InvalidSessionException {
        authUtils.ensureLoggedIn();

        Map<Integer, LanDeviceStatus> devicesStatus = new HashMap<>();

        List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByUserId(authUtils.getCurrentUserId(), false);
        List<LanDeviceEntity> sharedDevices = lanDeviceDAO.findLanDevicesSharedWithUser(authUtils.getCurrentUserId(), null);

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

    private boolean hasActiveEvent(LanDeviceEntity device) {
        EventEntity event = eventDAO.getActiveEvent(device.getLanDeviceId());
        if (event != null)
            return true;

        return false;
    }

    private boolean isIlluminationEnabled(LanDeviceEntity device) {
        return "ON".equals(device.getParamValue("illumination"));
    }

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
        device.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        if (lanDeviceDAO.updateLanDeviceWithTransaction(device) == null) {
            log.warn(new StringBuilder().append("Failed to restore device configuration status for device with lanDeviceId=").append(lanDeviceId).toString());
        }

        return status ? UpgradeFirmwareStatus.SUCCESS : UpgradeFirmwareStatus.ERROR;
    }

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
}
