package pl.solrivo.restserver.service.impl;
import com.weldenor.gdserver.rest.response.GatewayDevice;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.rpc.ActivateCameraResult;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.rest.response.ActivateCameraResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {

	private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);

	private DeviceDriverFactory deviceDriverFactory;

	private LanDeviceDAO lanDeviceDAO;

	private GatewayClientDAO gatewayClientDAO;

	private AuthenticationUtils authUtils;

	private GatewayDeviceConnectionService gatewayDeviceConnection;

	private EventlogService eventlogService;

	private GatewayClientService gatewayClientService;

	private ActivationCodeHandler activationCodeHandler;

	private ProductManagementService productManagementService;

	private VideoStreamService videoStreamService;

	private ParameterService parameterService;

	private LanDeviceEntity saveOrUpdateDevice(LanDeviceEntity device) {
		log.trace("start saveOrUpdateDevice(device=" + device + ")");
		log.trace("gc=" + device.getGatewayClient() + ")");
		return device.getLanDeviceId() == null ? lanDeviceDAO.saveLanDevice(device) : lanDeviceDAO.updateLanDevice(device);
	}

	private boolean isSavedDevice(LanDeviceEntity device) {
		return device == null || device.getLanDeviceId() == null ? false : true;
	}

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
			if (manualDevices == null) {
				log.debug("Found no devices that require manual configuration");
				return activatedDevices;
			} else {
				for (LanDeviceEntity device : manualDevices) {
					GatewayClientEntity gatewayClient = device.getGatewayClient();
					if (gatewayClient.getGatewayClientId() != null) {
						gatewayClient.setDeleted(false);
						GatewayClientEntity mergedGC = gatewayClientDAO.updateGatewayClient(gatewayClient);
						device.setGatewayClient(mergedGC);
					}
					device.setAddedDate(new Date());
					device.setUser(authUtils.getCurrentUser());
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

	private boolean isReconfiguration(Boolean reconfiguration) {
		return reconfiguration != null && reconfiguration.equals(Boolean.TRUE);
	}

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

	private void updateIpAddress(LanDeviceEntity device, boolean cyclic) {
		updateIpAddress(device, cyclic, false);
	}

	private void updateIpAddress(LanDeviceEntity device, boolean cyclic, boolean force) {
		if (!isAllowedUpdateIpAddress(device.getGatewayClient(), device)) {
			return;
		}
		String lastDateText = device.getParamValue("dateLastCheckAddress");
		log.debug("Last date of ip address check: " + lastDateText + " for device with mac address " + device.getMac() + ".");
		if (force || isRequiredIpAddressCheck(lastDateText, getVerifyIpAddressPeriod(cyclic))) {
			device = lanDeviceDAO.findLanDeviceById(device.getLanDeviceId(), true, true);
			updateDateLastCheckIpAddress(device);
			log.debug("Verify ip address is required.");
			GenericLanDevice driver = deviceDriverFactory.getDriver(device);
			String retrievedMac = driver.getMacAddress(device);
			log.debug("Retrieved mac for device with id: '" + device.getLanDeviceId() + "'.");
			if (!areMacsEqual(retrievedMac, device.getMac())) {
				log.debug("ip address has changed.");
				String ipAddress = discoverIpAddress(device, driver);
				log.debug("discovered ip address: " + ipAddress + ".");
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

	private boolean areMacsEqual(String retrievedMac, String deviceMac) {
		if (retrievedMac == null || deviceMac == null) {
			return false;
		}

		return retrievedMac.toUpperCase().replace(":", "").equals(deviceMac.toUpperCase().replace(":", ""));
	}

	private String getVerifyIpAddressPeriod(boolean cyclic) {
		if (cyclic) {
			return parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_VERIFY_IP_ADDRESS_CYCLIC_PERIOD);
		} else {
			return parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_VERIFY_IP_ADDRESS_WHEN_GC_CONNECTED_PERIOD);
		}
	}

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

	private boolean isRequiredIpAddressCheck(String date, String period) {
		log.trace("start isRequiredIpAddressCheck(date=" + date + ", period=" + period + ")");
		if (date == null) {
			return true;
		}

		return isRequiredIpAddressCheck(textToDate(date), period);
	}

	private boolean isRequiredIpAddressCheck(Date date, String period) {
		log.trace("start isRequiredIpAddressCheck(date=" + date + ", period=" + period + ")");
		if (date == null) {
			return true;
		}
		Date currentDate = new Date();
		Date boundryDate = prepareBoundaryDate(date, period);
		return boundryDate.before(currentDate);
	}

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
		cal.add(Calendar.DAY_OF_YEAR, dayPeriod);
		cal.add(Calendar.HOUR_OF_DAY, hourPeriod);
		cal.add(Calendar.MINUTE, minutePeriod);
		return cal.getTime();
	}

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

	public String dateToString(Date date) {
		if (date == null) {
			return null;
		}
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}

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
		return activateCamera(activationCode, false, deviceType);
	}

	@Override
	public ActivateCameraResponse activateCamera(String activationCode, boolean trial, LanDeviceServiceExt.DeviceType deviceType) throws InvalidSessionException {
		log.trace("start activateCamera(activationCode=" + activationCode + ")");
		authUtils.ensureLoggedIn();
		authUtils.removeData("correct_devices");
		authUtils.removeData("manual_devices");
		GatewayDevice gatewayDevice = null;
		String macAddress = activationCodeHandler.getMacAddress(activationCode);
		VerifyGcResponse verifyGcResponse = gatewayClientService.verifyGatewayClient(activationCode, true);
		boolean addingLanDeviceOnly = verifyGcResponse.status == VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED
				|| verifyGcResponse.status == VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED_TRYINSTALL;
		if (addingLanDeviceOnly) {
			String remoteGatewayClientsEnabled = parameterService.getParameterValue(ParameterService.ParameterCode.REMOTE_GATEWAY_CLIENTS_ENABLED);
			if (!"ON".equals(remoteGatewayClientsEnabled)) {
				eventlogService.registerEventlog(LDEventType.CONFIGURE, null, null, verifyGcResponse.status.name(), null);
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
			gatewayDevice = gatewayDeviceConnection.findById(macAddress);
		}
		if (!isAllowedLanDeviceActivation(gatewayDevice)) {
			return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResult.CameraActivationStatus.FAILED_ACTIVATIONOUTSIDEDEVICELOCALNETWORK);
		}
		LanDeviceEntity foundDevice = lanDeviceDAO.findNotDeletedLanDeviceByMac(macAddress);
		if (foundDevice != null) {
			if (belongsToCurrentUser(foundDevice)) {
				String gcMac = foundDevice.getGatewayClient().getMac();
				log.debug("Reconfiguration lan device with mac address " + macAddress + " and gc mac = " + gcMac + ".");
				GatewayClientEntity foundGC = gatewayClientDAO.findGatewayClientBySerialNumber(gcMac);
				if (foundGC == null) {
					eventlogService.registerEventlog(LDEventType.CONFIGURE, macAddress, null, "ERROR",
							"No gateway client found for mac address " + gcMac + ".");
					return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
				}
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

		return configureIntegratedDevice(macAddress, gatewayDevice, addingLanDeviceOnly, trial, deviceType);
	}

}
