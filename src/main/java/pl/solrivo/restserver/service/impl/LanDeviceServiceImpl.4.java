package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.containerserver.landevice.CameraDiscoveryService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.hm.WebViewer.shared.rpc.ActivateCameraResult;
import pl.solrivo.restserver.db.dao.DeviceDescDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.rest.response.ActivateCameraResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {

	private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);

	private DeviceDriverFactory deviceDriverFactory;
	private LanDeviceDAO lanDeviceDAO;
	private GatewayClientDAO gatewayClientDAO;
	private DeviceDescDAO deviceDescDAO;
	private AuthenticationUtils authUtils;
	private GatewayDeviceConnectionService gatewayDeviceConnection;
	private EventlogService eventlogService;
	private GatewayClientService gatewayClientService;
	private ProductManagementService productManagementService;
	private ParameterService parameterService;
	private Connector connector;
	private static int[] $SWITCH_TABLE$pl$solrivo$restserver$rest$response$AccessVerificationStatus;
	private static int[] $SWITCH_TABLE$pl$solrivo$restserver$rest$response$VerifyGcResponse$VerifyGcStatus;
	private static int[] $SWITCH_TABLE$pl$solrivo$containerserver$landevice$GenericLanDevice$ConfigurationStatus;

    private class ConfigurationDeviceResponse {
        private GenericLanDevice.ConfigurationStatus status;
        private LanDeviceEntity device;

        public ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus status) {
            this.status = status;
        }

        public ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus status, LanDeviceEntity device) {
            this.status = status;
            this.device = device;
        }
    }

	/**
	 * Searches all gateway clients of the current user in parallel for the one
	 * whose LAN discovers a device with the given MAC address.
	 */
	private GatewayDevice findGatewayDeviceForLanDevice(final String macAddress) throws InvalidSessionException {
		final GenericLanDevice driver = getDriver(macAddress);
		if (driver == null) {
			log.debug("Cannot find device driver for MAC " + macAddress);
			return null;
		}

		List<GatewayClient> gatewayClients = gatewayClientService.getAllGatewayClients();
		ExecutorService executor = Executors.newCachedThreadPool();

		List<Future<GatewayDevice>> results = new LinkedList<Future<GatewayDevice>>();

		for (GatewayClient gc : gatewayClients) {
			final GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(gc.getMac());
			if (gatewayDevice == null || !gatewayDevice.isGateway())
				continue;

			final CameraDiscoveryService cameraDiscovery = driver.getCameraDiscoveryService();
			if (cameraDiscovery == null)
				continue;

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
		executor.shutdown();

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
		GatewayClientEntity gatewayClientEntity = gatewayClientDAO.findGatewayClientByMacAddress(gatewayDevice.getMac());
		GenericLanDevice driver = getDriver(lanDeviceMacAddress);

		/* Only GatewayClient should be added */
		if (deviceIsGatewayClientOnly(lanDeviceMacAddress)) {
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

			if (!validateDeviceType(lanDeviceMacAddress, deviceType)
					|| !validateSupportedServicesLDOnly(gatewayDevice, lanDeviceMacAddress)) {
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR,
						ActivateCameraResult.CameraActivationStatus.NOTSUPPORTED);
			}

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

		if (!validateDeviceType(lanDeviceMacAddress, deviceType)
				|| !validateSupportedServicesIntegratedDevice(gatewayDevice, lanDeviceMacAddress)) {
			return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR,
					ActivateCameraResult.CameraActivationStatus.NOTSUPPORTED);
		}

		/* 1. Save information about GatewayClient */
		if (gatewayClientEntity == null) {
			gatewayClientEntity = createGatewayClient(gatewayDevice);
		}
		/* 2. If Stargate, add also its web interface */
		if (gatewayDevice.isStargate()) {
			String webInterfaceMac = parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_STARGATE_WEB_INTERFACE_PREFIXES)
					+ gatewayDevice.getMac().substring(8);

			GenericLanDevice webInterfaceDriver = getDriver(webInterfaceMac);
			ActivateCameraResponse stargateLanDeviceConfigurationResponse = configureIntegratedDevice(createLanDevice(gatewayDevice,
					webInterfaceDriver, webInterfaceMac), gatewayClientEntity, webInterfaceDriver, trial);

			if (stargateLanDeviceConfigurationResponse.status != ActivateCameraResponse.ActivateStatus.SUCCESS) {
				log.debug("failed to configure Stargate's web interface for " + gatewayDevice.getMac());
				removeGatewayClientIfNeeded(gatewayClientEntity);
				return stargateLanDeviceConfigurationResponse;
			}
		}

		/* 3. Configure the LAN device itself */
		LanDevice lanDevice = createLanDevice(gatewayDevice, driver, lanDeviceMacAddress);
		return configureIntegratedDevice(lanDevice, gatewayClientEntity, driver, trial);
	}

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

	private boolean validateSupportedServicesIntegratedDevice(GatewayDevice gatewayDevice, String lanDeviceMacAddress) {
		String driverClass = deviceDriverFactory.getDriverClassNameByMacPrefix(gatewayDevice.getMac());
		if ("NAS".equalsIgnoreCase(driverClass) && !gatewayDevice.isNas()) {
			log.debug("cannot add NAS device - GC doesn't support NAS");
			return false;
		}

		return true;
	}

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

	private GenericLanDevice getDriver(String macAddress) {
		return deviceDriverFactory.getDriverByMacPrefix(macAddress, false);

	}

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

	// case labels are the enum constants' positions (ordinal + 1)
	private ActivateCameraResponse toActivateCameraResponse(VerifyGcResponse verifyGcResponse) {
		switch ($SWITCH_TABLE$pl$solrivo$restserver$rest$response$VerifyGcResponse$VerifyGcStatus()[verifyGcResponse.status.ordinal()]) {
			case 2:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
						ActivateCameraResult.CameraActivationStatus.FAILED_CODEINCORRECT);
			case 3:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
						ActivateCameraResult.CameraActivationStatus.FAILED_NOTCONNECTED);
			case 4:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
						ActivateCameraResult.CameraActivationStatus.FAILED_NOTCONNECTED);
			case 6:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
			default:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
		}
	}

	/** Verifies access to the LAN device, configures it and stores the result in session data. */
	private ActivateCameraResponse configureIntegratedDevice(LanDevice device,
			GatewayClientEntity gatewayClient, GenericLanDevice driver, boolean trial)
			throws InvalidSessionException {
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
				removeGatewayClientIfNeeded(gatewayClient);
			}
			// returns additionally OK, MANUAL
			return toActivateCameraResponse(configResp);
		}
	}

	private ActivateCameraResponse toActivateCameraResponse(AccessVerificationStatus status) {
		switch ($SWITCH_TABLE$pl$solrivo$restserver$rest$response$AccessVerificationStatus()[status.ordinal()]) {
			case 2:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
						ActivateCameraResult.CameraActivationStatus.NOTSUPPORTED);
			case 3:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
						ActivateCameraResult.CameraActivationStatus.NOANSWER);
			case 4:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
						ActivateCameraResult.CameraActivationStatus.NOACCESS);
			case 5:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
			default:
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
		}
	}

    private ActivateCameraResponse toActivateCameraResponse(ConfigurationDeviceResponse response) {
        switch ($SWITCH_TABLE$pl$solrivo$containerserver$landevice$GenericLanDevice$ConfigurationStatus()[response.status.ordinal()]) {
            case 1:
                return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
                        ActivateCameraResult.CameraActivationStatus.OK);
            case 2:
                return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
            case 3:
                return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
                        ActivateCameraResult.CameraActivationStatus.MANUAL);
            case 4:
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

	private GatewayClient createGatewayClientDTO(GatewayDevice gatewayDevice) {
		GatewayClient gatewayClient = new GatewayClient();
		gatewayClient.setSerialNumber(gatewayDevice.getMac());
		gatewayClient.setMac(gatewayDevice.getMac());
		gatewayClient.setName(gatewayDevice.getMac());
		gatewayClient.setDeleted(false);

		gatewayClient.setDeviceType(gatewayDevice.getDeviceType());

		return gatewayClient;
	}

}
