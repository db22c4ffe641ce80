package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.junit.Assert.assertEquals;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.Rssi;
import pl.solrivo.hm.WebViewer.shared.model.UpgradeFirmwareStatus;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.CheckDeviceTrialProductResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest({LanDeviceServiceImpl.class})
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

    @Test
    public void testGetStatusForSomeDevices() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
        devices.add(createLanDeviceEntity(1, false, false, LanDevice.FirmwareUpgradeStatus.SUCCESS));
        devices.add(createLanDeviceEntity(2, true, false, LanDevice.FirmwareUpgradeStatus.FAILURE));
        devices.add(createLanDeviceEntity(3, false, true, LanDevice.FirmwareUpgradeStatus.SUCCESS));
        devices.add(createLanDeviceEntity(4, true, true, LanDevice.FirmwareUpgradeStatus.FAILURE));
        expect(lanDeviceDAO.findLanDevicesByUserId(1, false)).andReturn(devices);
        expect(eventDAO.getActiveEvent(1)).andReturn(null);
        expect(eventDAO.getActiveEvent(2)).andReturn(null);
        expect(eventDAO.getActiveEvent(3)).andReturn(new EventEntity());
        expect(eventDAO.getActiveEvent(4)).andReturn(new EventEntity());

        Map<Integer, LanDeviceStatus> expectedResponse = new HashMap<Integer, LanDeviceStatus>();
        expectedResponse.put(1, new LanDeviceStatus(false, false, false, LanDevice.FirmwareUpgradeStatus.SUCCESS));
        expectedResponse.put(2, new LanDeviceStatus(false, true, false, LanDevice.FirmwareUpgradeStatus.FAILURE));
        expectedResponse.put(3, new LanDeviceStatus(true, false, true, LanDevice.FirmwareUpgradeStatus.SUCCESS));
        expectedResponse.put(4, new LanDeviceStatus(true, true, true, LanDevice.FirmwareUpgradeStatus.FAILURE));
        replayAll();
        // when
        Map<Integer, LanDeviceStatus> response = lanDeviceService.getStatus();
        // then
        assertEquals(expectedResponse, response);
        verifyAll();
    }

    @Test
    public void testGetStatusForNoneDevices() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
        expect(lanDeviceDAO.findLanDevicesByUserId(1, false)).andReturn(devices);

        Map<Integer, LanDeviceStatus> expectedResponse = new HashMap<Integer, LanDeviceStatus>();
        replayAll();
        // when
        Map<Integer, LanDeviceStatus> response = lanDeviceService.getStatus();
        // then
        assertEquals(expectedResponse, response);
        verifyAll();
    }

    @Test
    public void testGetStatusForNullDevices() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(lanDeviceDAO.findLanDevicesByUserId(1, false)).andReturn(null);

        Map<Integer, LanDeviceStatus> expectedResponse = new HashMap<Integer, LanDeviceStatus>();
        replayAll();
        // when
        Map<Integer, LanDeviceStatus> response = lanDeviceService.getStatus();
        // then
        assertEquals(expectedResponse, response);
        verifyAll();
    }

    private LanDeviceEntity createLanDeviceEntity(Integer lanDeviceId, boolean illuminationEnabled, boolean firmwareUpgradeInProgress, LanDevice.FirmwareUpgradeStatus firmwareUpgradeStatus) {
        LanDeviceEntity device = new LanDeviceEntity();
        device.setLanDeviceId(lanDeviceId);

        String value = illuminationEnabled ? "ON" : "OFF";
        Utils.addDeviceParam(device, "illumination", value, value);

        device.setConfigurationStatus(firmwareUpgradeInProgress ? LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE : LanDevice.LanDeviceConfigurationStatus.OK);
        device.setUpgradeStatus(firmwareUpgradeStatus);
        return device;
    }

    @Test
    public void testCheckRssiSuccessfully() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);

        LanDeviceEntity device = TestDataUtils.prepareBrickcomLanDeviceEntity(true, true, false);
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
        expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
        expect(driver.checkRSSI(device)).andReturn(83);
        replayAll();

        // when
        Rssi expectedResponse = new Rssi(Rssi.CheckRssiStatus.SUCCESS, 83);
        Rssi response = lanDeviceService.checkRssi(1);
        // then
        assertEquals(expectedResponse, response);
        verifyAll();
    }

    @Test
    public void testCheckRssiFailureDriverNotFound() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);

        LanDeviceEntity device = TestDataUtils.prepareBrickcomLanDeviceEntity(true, true, false);
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
        expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);

        expect(deviceDriverFactory.getDriver(device)).andReturn(null);
        replayAll();

        // when
        Rssi expectedResponse = new Rssi(Rssi.CheckRssiStatus.FAILED_DRIVERNOTFOUND, null);
        Rssi response = lanDeviceService.checkRssi(1);
        // then
        assertEquals(expectedResponse, response);
        verifyAll();
    }

    @Test
    public void testCheckRssiFailureDeviceDisconnected() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(TestDataUtils.prepareBrickcomLanDeviceEntity(true, true, false));
        expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(false);
        replayAll();
        // when
        Rssi expectedResponse = new Rssi(Rssi.CheckRssiStatus.FAILED_DEVICEDISCONNECTED, null);
        Rssi response = lanDeviceService.checkRssi(1);
        // then
        assertEquals(expectedResponse, response);
        verifyAll();
    }

    @Test
    public void testCheckRssiFailureNotFoundDevice() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);

        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(null);
        replayAll();
        // when
        Rssi expectedResponse = new Rssi(Rssi.CheckRssiStatus.FAILED_DEVICENOTFOUND, null);
        Rssi response = lanDeviceService.checkRssi(1);
        // then
        assertEquals(expectedResponse, response);
        verifyAll();
    }

    @Test
    public void testCheckRssiFailureInvalidId() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        replayAll();
        // when
        Rssi expectedResponse = new Rssi(Rssi.CheckRssiStatus.FAILED_INVALIDDEVICEID, null);
        Rssi response = lanDeviceService.checkRssi(null);
        // then
        assertEquals(expectedResponse, response);
        verifyAll();
    }

    @Test
    public void testUpgradeFirmwareSuccessfully() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);

        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
        expect(driver.isFirmwareUpToDate(device)).andReturn(false);

        expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);

        LanDeviceEntity firmwareUpgradeInProgresDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        firmwareUpgradeInProgresDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE);
        Date firmwareUpgradeDate = Utils.constructDate(2012, 1, 11, 10, 4, 5);
        expect(systemSupport.getCurrentDate()).andReturn(firmwareUpgradeDate);
        firmwareUpgradeInProgresDevice.setUpgradeDate(firmwareUpgradeDate);
        expect(lanDeviceDAO.updateLanDeviceWithTransaction(firmwareUpgradeInProgresDevice)).andReturn(firmwareUpgradeInProgresDevice);

        expect(driver.upgradeFirmware(device)).andReturn(true);
        eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", UpgradeFirmwareStatus.SUCCESS.name(), null);

        LanDeviceEntity firmwareUpgradedDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        firmwareUpgradedDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        firmwareUpgradedDevice.setUpgradeStatus(LanDevice.FirmwareUpgradeStatus.SUCCESS);
        firmwareUpgradedDevice.setUpgradeDate(firmwareUpgradeDate);
        expect(lanDeviceDAO.updateLanDeviceWithTransaction(firmwareUpgradedDevice)).andReturn(firmwareUpgradedDevice);
        replayAll();

        // when
        UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
        // then
        assertEquals(UpgradeFirmwareStatus.SUCCESS, response);
        verifyAll();
    }

    @Test
    public void testUpgradeFirmwareFailure() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);

        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
        expect(driver.isFirmwareUpToDate(device)).andReturn(false);

        expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);

        LanDeviceEntity firmwareUpgradeInProgresDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        firmwareUpgradeInProgresDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE);
        Date firmwareUpgradeDate = Utils.constructDate(2012, 1, 11, 10, 4, 5);
        expect(systemSupport.getCurrentDate()).andReturn(firmwareUpgradeDate);
        firmwareUpgradeInProgresDevice.setUpgradeDate(firmwareUpgradeDate);
        expect(lanDeviceDAO.updateLanDeviceWithTransaction(firmwareUpgradeInProgresDevice)).andReturn(firmwareUpgradeInProgresDevice);

        expect(driver.upgradeFirmware(device)).andReturn(false);
        eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", UpgradeFirmwareStatus.ERROR.name(), null);

        LanDeviceEntity firmwareUpgradedDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        firmwareUpgradedDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        firmwareUpgradedDevice.setUpgradeStatus(LanDevice.FirmwareUpgradeStatus.FAILURE);
        firmwareUpgradedDevice.setUpgradeDate(firmwareUpgradeDate);
        expect(lanDeviceDAO.updateLanDeviceWithTransaction(firmwareUpgradedDevice)).andReturn(firmwareUpgradedDevice);
        replayAll();

        // when
        UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
        // then
        assertEquals(UpgradeFirmwareStatus.ERROR, response);
        verifyAll();
    }

    @Test
    public void testUpgradeFirmwareDeviceDisconected() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);

        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
        expect(driver.isFirmwareUpToDate(device)).andReturn(false);

        expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(false);
        eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", "FAILED_DEVICEDISCONNECTED", null);
        replayAll();

        // when
        UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
        // then
        assertEquals(UpgradeFirmwareStatus.FAILED_DEVICEDISCONNECTED, response);
        verifyAll();
    }

    @Test
    public void testUpgradeUpToDateFirmware() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);

        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
        expect(driver.isFirmwareUpToDate(device)).andReturn(true);

        eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", "FAILED_FIRMWAREISUPTODATE", null);

        replayAll();

        // when
        UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
        // then
        assertEquals(UpgradeFirmwareStatus.FAILED_FIRMWAREISUPTODATE, response);
        verifyAll();
    }

    @Test
    public void testUpgradeFirmwareDriverNotFound() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);

        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

        expect(deviceDriverFactory.getDriver(device)).andReturn(null);
        eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", "FAILED_DRIVERNOTFOUND", null);
        replayAll();

        // when
        UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
        // then
        assertEquals(UpgradeFirmwareStatus.FAILED_DRIVERNOTFOUND, response);
        verifyAll();
    }

    @Test
    public void testUpgradeFirmwareDeviceNotFound() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);

        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(null);
        eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "", "", "FAILED_DEVICENOTFOUND", "Attempt to make upgrade for device with lanDeiceId=1.");


        replayAll();

        // when
        UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
        // then
        assertEquals(UpgradeFirmwareStatus.FAILED_DEVICENOTFOUND, response);
        verifyAll();
    }

    @Test
    public void testUpgradeFirmwareInvelidDeviceId() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();

        eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "", "", "FAILED_INVALIDDEVICEID", "Attempt to make upgrade for device with lanDeiceId=null.");


        replayAll();

        // when
        UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(null);
        // then
        assertEquals(UpgradeFirmwareStatus.FAILED_INVALIDDEVICEID, response);
        verifyAll();
    }

    @Test(expected = InvalidSessionException.class)
    public void testUpgradeFirmwareUserNotLoggedIn() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expectLastCall().andThrow(new InvalidSessionException());
        replayAll();
        // when
        lanDeviceService.upgradeFirmware(1);
        // then
        verifyAll();
    }

    @Test
    public void testCheckDeviceTrialProductWithIncorrectActivationCode() throws InvalidSessionException {
        // given
        expect(activationCodeHandler.getMacAddress("activationCode")).andReturn(null);
        replayAll();
        // when
        CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
        CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.FAILED_CODEINCORRECT);
        // then
        assertEquals(expectedResponse, response);
        verifyAll();
    }



}
