package pl.solrivo.restserver.service.impl;

import java.util.ArrayList;
import java.util.List;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ReconfigurationDeviceStatus;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.TestDataUtils;

@RunWith(PowerMockRunner.class)
@PrepareForTest(LanDeviceServiceImpl.class)
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

	@Test
	public void testCheckLanDeviceConfigurationCorrect() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(checkConfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(checkConfigurationDriver.checkConfiguration(lanDevice)).andReturn(CheckConfigurationStatus.CORRECT);
		PowerMock.replayAll();
		
		Assert.assertEquals(CheckConfigurationStatus.CORRECT, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));
		
		PowerMock.verifyAll();
	}

	@Test
	public void testCheckLanDeviceConfigurationIncorrect() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(checkConfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(checkConfigurationDriver.checkConfiguration(lanDevice)).andReturn(CheckConfigurationStatus.INCORRECT);
		PowerMock.replayAll();
		
		Assert.assertEquals(CheckConfigurationStatus.INCORRECT, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));
		
		PowerMock.verifyAll();
	}

	@Test
	public void testCheckLanDeviceConfigurationNoAccess() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(checkConfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(checkConfigurationDriver.checkConfiguration(lanDevice)).andReturn(CheckConfigurationStatus.FAILED_NOACCESS);
		PowerMock.replayAll();
		
		Assert.assertEquals(CheckConfigurationStatus.FAILED_NOACCESS, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));
		
		PowerMock.verifyAll();
	}

	@Test
	public void testCheckLanDeviceConfigurationNoAnswer() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(checkConfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(checkConfigurationDriver.checkConfiguration(lanDevice)).andReturn(CheckConfigurationStatus.FAILED_NOANSWER);
		PowerMock.replayAll();
		
		Assert.assertEquals(CheckConfigurationStatus.FAILED_NOANSWER, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));
		
		PowerMock.verifyAll();
	}

	@Test
	public void testCheckLanDeviceConfigurationError() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(checkConfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(checkConfigurationDriver.checkConfiguration(lanDevice)).andReturn(CheckConfigurationStatus.ERROR);
		PowerMock.replayAll();
		
		Assert.assertEquals(CheckConfigurationStatus.ERROR, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));
		
		PowerMock.verifyAll();
	}

	@Test
	public void testCheckLanDeviceConfigurationDeviceNotConnected() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(checkConfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(false);
		PowerMock.replayAll();
		
		Assert.assertEquals(CheckConfigurationStatus.FAILED_DEVICENOTCONNECTED, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));
		
		PowerMock.verifyAll();
	}

	@Test
	public void testCheckLanDeviceConfigurationDriverNotFound() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(null);
		PowerMock.replayAll();
		
		Assert.assertEquals(CheckConfigurationStatus.FAILED_DRIVERNOTFOUND, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));
		
		PowerMock.verifyAll();
	}

	@Test
	public void testCheckLanDeviceConfigurationDeviceNotFound() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(null);
		PowerMock.replayAll();
		
		Assert.assertEquals(CheckConfigurationStatus.FAILED_DEVICENOTFOUND, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));
		
		PowerMock.verifyAll();
	}

	@Test
	public void testReconfigureLanDeviceSuccess() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice reconfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(reconfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(reconfigurationDriver.reconfigure(lanDevice)).andReturn(GenericLanDevice.ConfigurationStatus.OK);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(lanDevice)).andReturn(lanDevice);
		PowerMock.replayAll();
		
		Assert.assertEquals(ReconfigurationDeviceStatus.SUCCESS, lanDeviceService.reconfigureLanDeviceAsAdmin(1));
		
		PowerMock.verifyAll();
	}

	@Test
	public void testReconfigureLanDeviceManual() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice reconfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(reconfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(reconfigurationDriver.reconfigure(lanDevice)).andReturn(GenericLanDevice.ConfigurationStatus.MANUAL);
		PowerMock.replayAll();
		
		Assert.assertEquals(ReconfigurationDeviceStatus.MANUAL, lanDeviceService.reconfigureLanDeviceAsAdmin(1));
		
		PowerMock.verifyAll();
	}

	@Test
	public void testReconfigureLanDeviceFailed() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice reconfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(reconfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(reconfigurationDriver.reconfigure(lanDevice)).andReturn(GenericLanDevice.ConfigurationStatus.FAILED);
		PowerMock.replayAll();
		
		Assert.assertEquals(ReconfigurationDeviceStatus.FAILED, lanDeviceService.reconfigureLanDeviceAsAdmin(1));
		
		PowerMock.verifyAll();
	}

	@Test
	public void testReconfigureLanDeviceError() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice reconfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(reconfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(reconfigurationDriver.reconfigure(lanDevice)).andReturn(GenericLanDevice.ConfigurationStatus.ERROR);
		PowerMock.replayAll();
		
		Assert.assertEquals(ReconfigurationDeviceStatus.ERROR, lanDeviceService.reconfigureLanDeviceAsAdmin(1));
		
		PowerMock.verifyAll();
	}

	@Test
	public void testReconfigureLanDeviceNotConnected() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice reconfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(reconfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(false);
		PowerMock.replayAll();
		
		Assert.assertEquals(ReconfigurationDeviceStatus.FAILED_DEVICENOTCONNECTED, lanDeviceService.reconfigureLanDeviceAsAdmin(1));
		
		PowerMock.verifyAll();
	}

	@Test
	public void testReconfigureLanDeviceDriverNotFound() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(null);
		PowerMock.replayAll();
		
		Assert.assertEquals(ReconfigurationDeviceStatus.FAILED_DRIVERNOTFOUND, lanDeviceService.reconfigureLanDeviceAsAdmin(1));
		
		PowerMock.verifyAll();
	}

	@Test
	public void testReconfigureLanDeviceDeviceNotFound() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(null);
		PowerMock.replayAll();
		
		Assert.assertEquals(ReconfigurationDeviceStatus.FAILED_DEVICENOTFOUND, lanDeviceService.reconfigureLanDeviceAsAdmin(1));
		
		PowerMock.verifyAll();
	}
	
	/**
	 * Test case: function is invoked with registered gateway client having 1 device; found device in db, incorrect configuration, then invoke reconfigure
	 * Expected: data is read from db and driver and function returns
	 */
	@Test
	public void verifyLanDevicesConfigurationForDeviceWithIncorrectConfiguration() {
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress("00:1A:B6:00:0B:B5")).andReturn(TestDataUtils.prepareGatewaClientEntity());
		List<LanDeviceEntity> lanDevices = new ArrayList<>();
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDevices.add(lanDevice);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(checkConfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(checkConfigurationDriver.checkConfiguration(lanDevice)).andReturn(CheckConfigurationStatus.INCORRECT);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice reconfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(reconfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(reconfigurationDriver.reconfigure(lanDevice)).andReturn(GenericLanDevice.ConfigurationStatus.OK);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(lanDevice)).andReturn(lanDevice);
		PowerMock.replayAll();
		
		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");
		
		PowerMock.verifyAll();
	}

	/**
	 * Test case: function is invoked with registered gateway client having 1 device; found device in db, correct configuration, gateway client is connected
	 * Expected: data is read from db and driver and function returns; no reconfiguration will be done
	 */
	@Test
	public void verifyLanDevicesConfigurationForDeviceWithCorrectConfiguration() {
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress("00:1A:B6:00:0B:B5")).andReturn(TestDataUtils.prepareGatewaClientEntity());
		List<LanDeviceEntity> lanDevices = new ArrayList<>();
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDevices.add(lanDevice);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(checkConfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(checkConfigurationDriver.checkConfiguration(lanDevice)).andReturn(CheckConfigurationStatus.CORRECT);
		PowerMock.replayAll();
		
		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");
		
		PowerMock.verifyAll();
	}

	/**
	 * Test case: function is invoked with NOT registered gateway client
	 * Expected: after 1st query function returns; no other repository method will be invoked
	 */
	@Test
	public void verifyLanDevicesConfigurationForNoneRegistredGatewayClient() {
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress("00:1A:B6:00:0B:B5")).andReturn(null);
		PowerMock.replayAll();
		
		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");
		
		PowerMock.verifyAll();
	}
	
	/**
	 * Test case: function is invoked with registered gateway client; query to lanDevice returns empty list
	 * Expected: after 2nd query function returns; no other repository method will be invoked
	 */
	@Test
	public void verifyLanDevicesConfigurationForGatewaclientWithoutAnyDevices() {
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress("00:1A:B6:00:0B:B5")).andReturn(TestDataUtils.prepareGatewaClientEntity());  
		List<LanDeviceEntity> lanDevices = new ArrayList<>();
		EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);
		PowerMock.replayAll();
		
		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");
		
		PowerMock.verifyAll();
	}

	/**
	 * Test case: function is invoked with registered gateway client having 1 device; found device in db, no driver for device
	 * Expected: after 3rd query function returns; returns after getting null as driver instance
	 */
	@Test
	public void verifyLanDevicesConfigurationForDeviceWithEmptyDriver() {
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress("00:1A:B6:00:0B:B5")).andReturn(TestDataUtils.prepareGatewaClientEntity());
		List<LanDeviceEntity> lanDevices = new ArrayList<>();
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDevices.add(lanDevice);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(null);
		PowerMock.replayAll();
		
		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");
		
		PowerMock.verifyAll();
	}

}
