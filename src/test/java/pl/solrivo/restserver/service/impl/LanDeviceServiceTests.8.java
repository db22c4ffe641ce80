package pl.solrivo.restserver.service.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.EncryptionMode;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoints;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.TestDataUtils;

/**
 * Tests for the LAN device service: camera activation, WLAN access point lookup
 * and device parameter updates.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({LanDeviceServiceImpl.class})
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

	@Test
	public void testActivateCameraVerificationError() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Test
	public void testActivateCameraNoAccess() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Test
	public void testActivateCameraNoAnswer() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Test
	public void testActivateCameraNotSupported() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Test
	public void testActivateCameraInitError() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Test
	public void testActivateCameraInitFailed() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Test
	public void testActivateManualCamera() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Test
	public void testActivateNewCameraNotSaved() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n");
	}

	@Test
	public void testActivateNewCameraSuccessfulWithoutDeviceLimit() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}

	@Test
	public void testActivateNewCameraWithMacBasedActivationFeatureSuccessful() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}

	@Test
	public void testActivateNewCameraWithMacBasedActivationFeatureFailure() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Test
	public void testActivateNewCameraSuccessfulWithDeviceLimit() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}

	@Test
	public void testActivateNewCameraDeviceLimitReached() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Test
	public void testActivateNewCameraDeviceLimitExceed() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n");
	}

	@Test
	public void testActivateCameraPrevoiuslyDeleted() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}

	@Test
	public void testActivateCameraAsignedToAnotherAccount() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Test
	public void testActivateCameraAlreadyRegistredToCurrentUserDriverNotFound() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Test
	public void testActivateCameraAlreadyRegistredToCurrentUserSuccessful() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}

	public void testActivateCameraAlreadyRegistredToCurrentUserFailureRemoveOrphanParams() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}
	
	@Test
	public void testGetWlanAccessPointsDeviceNotFound() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(null);
		
		PowerMock.replayAll();
		WlanAccessPoints expectedResponse = new WlanAccessPoints(WlanAccessPoints.GetWlanAccessPointsStatus.FAILED_DEVICENOTFOUND);
		WlanAccessPoints response = lanDeviceService.getWlanAccessPoints(1);
		Assert.assertEquals(expectedResponse, response);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testGetWlanAccessPointsDriverNotFound() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		EasyMock.expect(deviceDriverFactory.getDriver(device)).andReturn(null);
		
		PowerMock.replayAll();
		WlanAccessPoints expectedResponse = new WlanAccessPoints(WlanAccessPoints.GetWlanAccessPointsStatus.FAILED_DRIVERNOTFOUND);
		WlanAccessPoints response = lanDeviceService.getWlanAccessPoints(1);
		Assert.assertEquals(expectedResponse, response);
		
		PowerMock.verifyAll();
	}
	
	private WlanAccessPoint buildWlanAccessPoint(WlanAccessPoint.WlanMode wlanMode, String ssid, int channel, int signalStrength, EncryptionMode.Encryption encryption, EncryptionMode.Algorithm algorithm) {
		WlanAccessPoint w = new WlanAccessPoint();
		w.setWlanMode(wlanMode);
		w.setSsid(ssid);
		w.setBssid("bssid");
		w.setChannel(channel);
		w.setSignalStrength(signalStrength);
		List<EncryptionMode> encryptionModes = new ArrayList<EncryptionMode>();
		encryptionModes.add(new EncryptionMode(encryption, algorithm));
		w.setEncryptionModes(encryptionModes);
		return w;
	}
	
	@Test
	public void testGetWlanAccessPointsSuccesful() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		
		List<WlanAccessPoint> wlanAccessPoints = new ArrayList<WlanAccessPoint>();
		WlanAccessPoint w1 = buildWlanAccessPoint(WlanAccessPoint.WlanMode.INFRASTRUCTURE, "netia", 2, 95, EncryptionMode.Encryption.WPA2, EncryptionMode.Algorithm.AES_CCMP);
		WlanAccessPoint w2 = buildWlanAccessPoint(WlanAccessPoint.WlanMode.INFRASTRUCTURE, "office-wlan", 2, 100, EncryptionMode.Encryption.WPA2, EncryptionMode.Algorithm.AES_CCMP);
		WlanAccessPoint w3 = buildWlanAccessPoint(WlanAccessPoint.WlanMode.INFRASTRUCTURE, "bb", 2, 44, EncryptionMode.Encryption.WPA2, EncryptionMode.Algorithm.AES_CCMP);
		WlanAccessPoint w4 = buildWlanAccessPoint(WlanAccessPoint.WlanMode.INFRASTRUCTURE, "ba", 2, 44, EncryptionMode.Encryption.WPA2, EncryptionMode.Algorithm.AES_CCMP);
		WlanAccessPoint w5 = buildWlanAccessPoint(WlanAccessPoint.WlanMode.INFRASTRUCTURE, "bt", 2, 44, EncryptionMode.Encryption.WPA2, EncryptionMode.Algorithm.AES_CCMP);
		wlanAccessPoints.add(w1);
		wlanAccessPoints.add(w2);
		wlanAccessPoints.add(w3);
		wlanAccessPoints.add(w4);
		wlanAccessPoints.add(w5);
		EasyMock.expect(driver.getWirelessNetworks(device)).andReturn(wlanAccessPoints);
		
		PowerMock.replayAll();
		
		//Expected order: strongest signal first, then by SSID
		List<WlanAccessPoint> expectedWlanAccessPoints = new ArrayList<WlanAccessPoint>();
		expectedWlanAccessPoints.add(w2);
		expectedWlanAccessPoints.add(w1);
		expectedWlanAccessPoints.add(w4);
		expectedWlanAccessPoints.add(w3);
		expectedWlanAccessPoints.add(w5);
		WlanAccessPoints expectedResponse = new WlanAccessPoints(WlanAccessPoints.GetWlanAccessPointsStatus.SUCCESS, expectedWlanAccessPoints);
		WlanAccessPoints response = lanDeviceService.getWlanAccessPoints(1);
		Assert.assertEquals(expectedResponse, response);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testUpdateLanDeviceParamNotFoundDevice() throws InvalidSessionException {
		
		authUtils.ensureLoggedIn();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(null);
		PowerMock.replayAll();
		
		UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "system_ledoff", "ON");
		
		UpdateSettingStatus expectedResponse = UpdateSettingStatus.FAILED_DEVICENOTFOUND;
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();

	}
	
	@Test
	public void testUpdateLanDeviceParamDriverNotFound() throws InvalidSessionException {
		
		authUtils.ensureLoggedIn();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1,1)).andReturn(foundDevice);
		EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(null);
		PowerMock.replayAll();
		
		UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "system_ledoff", "ON");
		
		UpdateSettingStatus expectedResponse = UpdateSettingStatus.FAILED_DRIVERNOTFOUND;
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();

	}
	
	@Test
	public void testUpdateLanDeviceParamNotFoundParam() throws InvalidSessionException {
		
		authUtils.ensureLoggedIn();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1,1)).andReturn(foundDevice);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(driver);
		PowerMock.replayAll();
		
		UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "test", "ON");
		
		UpdateSettingStatus expectedResponse = UpdateSettingStatus.FAILED_PARAMNOTFOUND;
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();

	}
	
	@Test
	public void testUpdateLanDeviceParamOnCameraSuccessfuly() throws InvalidSessionException {
		
		authUtils.ensureLoggedIn();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1,1)).andReturn(foundDevice);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(driver);
		Set<String> supportedParams = new HashSet<String>();
		supportedParams.add("system_ledoff");
		EasyMock.expect(driver.getSupportedSettings()).andReturn(supportedParams);
		EasyMock.expect(driver.updateSingleSetting(foundDevice, "system_ledoff", "ON")).andReturn(UpdateSettingStatus.SUCCESS);
		
		PowerMock.replayAll();
		
		UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "system_ledoff", "ON");
		
		UpdateSettingStatus expectedResponse = UpdateSettingStatus.SUCCESS;
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();

	}
	
	@Test
	public void testUpdateLanDeviceParamOnDatabaseOnlySuccessfuly() throws InvalidSessionException {
		
		authUtils.ensureLoggedIn();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1,1)).andReturn(foundDevice);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(driver);
		Set<String> supportedParams = new HashSet<String>();
		supportedParams.add("system_ledoff");
		EasyMock.expect(driver.getSupportedSettings()).andReturn(supportedParams);
		
		LanDeviceParamEntity param = new LanDeviceParamEntity(6, "alarm_limit", "120", "120");
		EasyMock.expect(lanDeviceParamDAO.updateLanDeviceParam(param)).andReturn(param);
		
		PowerMock.replayAll();
		
		UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "alarm_limit", "120");
		
		UpdateSettingStatus expectedResponse = UpdateSettingStatus.SUCCESS;
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();

	}
	
	@Test
	public void testUpdateLanDeviceParamOnDatabaseOnlyFailure() throws InvalidSessionException {
		
		authUtils.ensureLoggedIn();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1,1)).andReturn(foundDevice);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(driver);
		Set<String> supportedParams = new HashSet<String>();
		supportedParams.add("system_ledoff");
		EasyMock.expect(driver.getSupportedSettings()).andReturn(supportedParams);
		
		LanDeviceParamEntity param = new LanDeviceParamEntity(6, "alarm_limit", "120", "120");
		EasyMock.expect(lanDeviceParamDAO.updateLanDeviceParam(param)).andReturn(null);
		
		PowerMock.replayAll();
		
		UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "alarm_limit", "120");
		
		UpdateSettingStatus expectedResponse = UpdateSettingStatus.ERROR;
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();

	}
	
	@Test
	public void testGetLanDeviceMACById() throws InvalidSessionException {
		LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(foundDevice);
		PowerMock.replayAll();
		
		String mac = lanDeviceService.getLanDeviceMACById(1);
		
		Assert.assertEquals(foundDevice.getMac(), mac);
		PowerMock.verifyAll();
	}
	
	@Test
	public void testGetLanDeviceIpAndPortById() throws InvalidSessionException {
		LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(foundDevice);
		PowerMock.replayAll();
		
		String ipAndPort = lanDeviceService.getLanDeviceIpAndPortById(1);
		
		Assert.assertEquals(foundDevice.getIpAddress() + ":" + foundDevice.getPort(), ipAndPort);
		PowerMock.verifyAll();
	}

	@Test
	public void testActivateCameraWithNullFreePeriod() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}
	
	private void testActivateCameraWithIncorrectPeriod(String period) throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}

	@Test
	public void testActivateCameraWithIncorectPeriodValue() throws Exception {
		testActivateCameraWithIncorrectPeriod("a1d");
	}

	@Test
	public void testActivateCameraWithIncorectPeriodUnit() throws Exception {
		testActivateCameraWithIncorrectPeriod("a1S");
	}

	@Test
	public void testActivateCameraInMiddleOfMonthWithDayFreePeriod() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}
}
