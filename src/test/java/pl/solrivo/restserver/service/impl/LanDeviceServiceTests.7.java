package pl.solrivo.restserver.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.rpc.ActivateCameraResult;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.rest.response.ActivateCameraResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest(LanDeviceServiceImpl.class)
public class LanDeviceServiceTests extends LanDeviceServiceInternal {
    
    private ParameterService parameterService;
    
    private LanDeviceEntity createLanDevice(Integer id, String mac, String ip, String lastCheckDate, boolean fills) {
        LanDeviceEntity dev = new LanDeviceEntity();
        dev.setLanDeviceId(id);
        dev.setMac(mac);
        dev.setIpAddress(ip);
        dev.setPort(80);
        dev.setUsername("root");
        dev.setPass("rootPass");
        dev.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        LanDeviceParamEntity ldp = new LanDeviceParamEntity();
        ldp.setLanDeviceParamId(id);
        ldp.setName("dateLastCheckAddress");
        ldp.setValue(lastCheckDate);
        ldp.setRemoteValue(lastCheckDate);
        dev.getLanDeviceParams().add(ldp);
        if(fills) {
            dev.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
            dev.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());
        }
        return dev;
    }
    
    @Test
    public void testUpdateIpAddresses() throws Exception {
        
        EasyMock.expect(parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_VERIFY_IP_ADDRESS_CYCLIC_PERIOD)).andReturn("3d").times(6);
        
        List<LanDeviceEntity> list = new ArrayList<LanDeviceEntity>();
        list.add(createLanDevice(1, "00:02:D1:06:CD:01", "192.168.21.101", "2011-05-27 10:00:00", true));
        list.add(createLanDevice(2, "00:02:D1:06:CD:02", "192.168.21.102", "2011-05-27 10:00:00", true));
        list.add(createLanDevice(3, "00:02:D1:06:CD:03", "192.168.21.103", "2011-05-27 10:00:00", true));
        list.add(createLanDevice(4, "00:02:D1:06:CD:04", "192.168.21.104", "2011-05-27 14:01:00", true));
        
        LanDeviceEntity ie1 = createLanDevice(5, "00:02:D1:06:CD:05", "127.0.0.1", "2011-05-27 10:00:00", true);
        ie1.getGatewayClient().setDeviceType(16);
        list.add(ie1);
        
        LanDeviceEntity ie2 = createLanDevice(6, "00:02:D1:06:CD:06", "127.0.0.1", "2011-05-27 10:00:00", true);
        list.add(ie2);
        
        LanDeviceEntity ie3 = createLanDevice(7, "00:02:D1:06:CD:07", "127.0.0.2", "2011-05-27 10:00:00", true);
        ie3.getGatewayClient().setDeviceType(16);
        list.add(ie3);
        
        // gc returned chunk 0-100
        EasyMock.expect(lanDeviceDAO.findAllLanDevices(0, 100)).andReturn(list);
        
        // current time
        Date date = Utils.constructDate(2011, 5, 30, 14, 0, 0);
        
        // while processing devices current time must be asked
        PowerMock.expectNew(Date.class).andReturn(date);
        EasyMock.expectLastCall().times(11);
        
        // device with ID is too late for check and found hwaddress and ipaddress has not changed 
        LanDeviceEntity dev1 = createLanDevice(1, "00:02:D1:06:CD:01", "192.168.21.101", "2011-05-27 10:00:00", true);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1, true, true)).andReturn(dev1);
        
        GenericLanDevice driver1 = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(dev1)).andReturn(driver1);
        EasyMock.expect(driver1.getMacAddress(dev1)).andReturn("00:02:D1:06:CD:01");
        
        // Update device in DB
        LanDeviceEntity dev1_save = createLanDevice(1, "00:02:D1:06:CD:01", "192.168.21.101", "2011-05-30 14:00:00", true);
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev1_save)).andReturn(dev1_save);
        
        
        // device with ID is too late for check and found hwaddress and ipaddress has changed but camera NOT FOUND
        LanDeviceEntity dev2 = createLanDevice(2, "00:02:D1:06:CD:02", "192.168.21.102", "2011-05-27 10:00:00", true);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(2, true, true)).andReturn(dev2);
        
        // Get driver
        EasyMock.expect(deviceDriverFactory.getDriver(dev2)).andReturn(driver1);
        EasyMock.expect(driver1.getMacAddress(dev2)).andReturn("00:02:D1:06:CD:03");
        
        // Get new camera IP address
        EasyMock.expect(containerserverServiceFactory.getVivotekCameraIpAddressDiscoveryService()).andReturn(ipAddressDiscoveryService);
        EasyMock.expect(ipAddressDiscoveryService.getCameraIpAddress("00:1A:B6:00:0B:B5",  "00:02:D1:06:CD:02")).andReturn("192.168.21.199");
        
        // Update device in DB
        LanDeviceEntity dev2_save = createLanDevice(2, "00:02:D1:06:CD:02", "192.168.21.199", "2011-05-30 14:00:00", true);
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev2_save)).andReturn(dev2_save);

        eventlogService.registerEventlog(LDEventType.LANIPCHANGE, "00:02:D1:06:CD:02", "192.168.21.199", "OK", null);
        
        // device with ID is too late for check and cannot get hw address, so new ipaddress is discovered
        LanDeviceEntity dev3 = createLanDevice(3, "00:02:D1:06:CD:03", "192.168.21.103", "2011-05-27 10:00:00", true);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(3, true, true)).andReturn(dev3);
        
        // Get driver
        EasyMock.expect(deviceDriverFactory.getDriver(dev3)).andReturn(driver1);
        EasyMock.expect(driver1.getMacAddress(dev3)).andReturn(null);
        
        // Get new camera IP address
        EasyMock.expect(containerserverServiceFactory.getVivotekCameraIpAddressDiscoveryService()).andReturn(ipAddressDiscoveryService);
        EasyMock.expect(ipAddressDiscoveryService.getCameraIpAddress("00:1A:B6:00:0B:B5",  "00:02:D1:06:CD:03")).andReturn("192.168.21.191");

        // Update device in DB
        LanDeviceEntity dev3_save = createLanDevice(3, "00:02:D1:06:CD:03", "192.168.21.191", "2011-05-30 14:00:00", true);
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev3_save)).andReturn(dev3_save);
        
        eventlogService.registerEventlog(LDEventType.LANIPCHANGE, "00:02:D1:06:CD:03", "192.168.21.191", "OK", null);
        
        // Skip integrated camera with ip=127.0.0.1
        
        // device with ID is too late for check and found hwaddress and ipaddress has not changed 
        LanDeviceEntity dev6 = createLanDevice(6, "00:02:D1:06:CD:06", "127.0.0.1", "2011-05-27 10:00:00", true);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(6, true, true)).andReturn(dev6);
        
        // Get driver
        EasyMock.expect(deviceDriverFactory.getDriver(dev6)).andReturn(driver1);
        EasyMock.expect(driver1.getMacAddress(dev6)).andReturn("00:02:D1:06:CD:06");
        
        // Update device in DB
        LanDeviceEntity dev6_save = createLanDevice(6, "00:02:D1:06:CD:06", "127.0.0.1", "2011-05-30 14:00:00", true);
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev6_save)).andReturn(dev6_save);
        
        // device with ID is too late for check and found hwaddress and ipaddress has not changed but it is Integrated Gateway
        LanDeviceEntity dev7 = createLanDevice(7, "00:02:D1:06:CD:07", "127.0.0.2", "2011-05-27 10:00:00", true);
        dev7.getGatewayClient().setDeviceType(16);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(7, true, true)).andReturn(dev7);
        
        // Get driver
        EasyMock.expect(deviceDriverFactory.getDriver(dev7)).andReturn(driver1);
        EasyMock.expect(driver1.getMacAddress(dev7)).andReturn("00:02:D1:06:CD:07");
        
        // Update device in DB
        LanDeviceEntity dev7_save = createLanDevice(7, "00:02:D1:06:CD:07", "127.0.0.2", "2011-05-30 14:00:00", true);
        dev7_save.getGatewayClient().setDeviceType(16);
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev7_save)).andReturn(dev7_save);
        
        /*
         * Execute test
         */
        PowerMock.replayAll();
        lanDeviceService.updateIpAddresses();
        PowerMock.verifyAll();
    }
    
    @Test
    public void testUpdateIpAddressesForUnregisteredGc() {
        // gateway Client is not registered - so null
        EasyMock.expect(gatewayClientDAO.findGatewayClientBySerialNumber("00:1A:B6:00:0B:B5")).andReturn(null);
        
        /*
         * Execute test
         */
        PowerMock.replayAll();
        lanDeviceService.updateIpAddresses("00:1A:B6:00:0B:B5");
        PowerMock.verifyAll();
    }
    
    @Test
    public void testUpdateIpAddressForIntegratedCamera() {
        // gateway Client is Integrated Gateway
        GatewayClientEntity gc = TestDataUtils.prepareGatewaClientEntity();
        gc.setDeviceType(16);
        EasyMock.expect(gatewayClientDAO.findGatewayClientBySerialNumber("00:1A:B6:00:0B:B5")).andReturn(gc);
        
        // gc has one integrated camera
        
        List<LanDeviceEntity> list = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity ie1 = createLanDevice(5, "00:02:D1:06:CD:05", "127.0.0.1", "2011-05-27 10:00:00", true);
        ie1.getGatewayClient().setDeviceType(16);
        list.add(ie1);
        
        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewayClientId(1)).andReturn(list);
        
        
        /*
         * Execute test
         */
        PowerMock.replayAll();
        lanDeviceService.updateIpAddresses("00:1A:B6:00:0B:B5");
        PowerMock.verifyAll();
    }
    
    @Test
    public void testUpdateIpAddressesForGcWithNullDevices() {
        // gc exists
        EasyMock.expect(gatewayClientDAO.findGatewayClientBySerialNumber("00:1A:B6:00:0B:B5")).andReturn(TestDataUtils.prepareGatewaClientEntity());
        
        // gc has no devices and dao returns null
        
        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewayClientId(1)).andReturn(null);
        
        /*
         * Execute test
         */
        PowerMock.replayAll();
        lanDeviceService.updateIpAddresses("00:1A:B6:00:0B:B5");
        PowerMock.verifyAll();
    }
    
    @Test
    public void testUpdateIpAddressesForGcWithoutDevices() {
        // gc exists
        EasyMock.expect(gatewayClientDAO.findGatewayClientBySerialNumber("00:1A:B6:00:0B:B5")).andReturn(TestDataUtils.prepareGatewaClientEntity());
        
        // gc has no devices but dao returns empty list
        List<LanDeviceEntity> list = new ArrayList<LanDeviceEntity>();
        
        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewayClientId(1)).andReturn(list);
        
        /*
         * Execute test
         */
        PowerMock.replayAll();
        lanDeviceService.updateIpAddresses("00:1A:B6:00:0B:B5");
        PowerMock.verifyAll();
    }
    
    @Test
    public void testUpdateIpAddressesForGc() throws Exception {
        
        EasyMock.expect(parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_VERIFY_IP_ADDRESS_WHEN_GC_CONNECTED_PERIOD)).andReturn("4h").times(4);
        
        EasyMock.expect(gatewayClientDAO.findGatewayClientBySerialNumber("00:1A:B6:00:0B:B5")).andReturn(TestDataUtils.prepareGatewaClientEntity());
        
        List<LanDeviceEntity> list = new ArrayList<LanDeviceEntity>();
        list.add(createLanDevice(1, "00:02:D1:06:CD:01", "192.168.21.101", "2011-05-30 09:00:00", false));
        list.add(createLanDevice(2, "00:02:D1:06:CD:02", "192.168.21.102", "2011-05-30 09:00:00", false));
        list.add(createLanDevice(3, "00:02:D1:06:CD:03", "192.168.21.103", "2011-05-30 09:00:00", false));
        list.add(createLanDevice(4, "00:02:D1:06:CD:04", "192.168.21.104", "2011-05-30 11:01:00", false));
        
        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewayClientId(1)).andReturn(list);
        
        // current time
        Date date = Utils.constructDate(2011, 5, 30, 14, 0, 0);
        
        // while processing devices current time must be asked
        PowerMock.expectNew(Date.class).andReturn(date);
        EasyMock.expectLastCall().times(7);
        
        // device with ID is too late for check and found hwaddress and ipaddress has not changed 
        LanDeviceEntity dev1 = createLanDevice(1, "00:02:D1:06:CD:01", "192.168.21.101", "2011-05-30 09:00:00", true);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1, true, true)).andReturn(dev1);
        
        GenericLanDevice driver1 = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(dev1)).andReturn(driver1);
        EasyMock.expect(driver1.getMacAddress(dev1)).andReturn("00:02:D1:06:CD:01");
        
        // Update device in DB
        LanDeviceEntity dev1_save = createLanDevice(1, "00:02:D1:06:CD:01", "192.168.21.101", "2011-05-30 14:00:00", true);
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev1_save)).andReturn(dev1_save);
        
        
        // device with ID is too late for check and found hwaddress and ipaddress has changed but camera NOT FOUND
        LanDeviceEntity dev2 = createLanDevice(2, "00:02:D1:06:CD:02", "192.168.21.102", "2011-05-30 09:00:00", true);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(2, true, true)).andReturn(dev2);
        
        // Get driver
        EasyMock.expect(deviceDriverFactory.getDriver(dev2)).andReturn(driver1);
        EasyMock.expect(driver1.getMacAddress(dev2)).andReturn("00:02:D1:06:CD:03");
        
        // Get new camera IP address
        EasyMock.expect(containerserverServiceFactory.getVivotekCameraIpAddressDiscoveryService()).andReturn(ipAddressDiscoveryService);
        EasyMock.expect(ipAddressDiscoveryService.getCameraIpAddress("00:1A:B6:00:0B:B5",  "00:02:D1:06:CD:02")).andReturn("192.168.21.199");
        
        // Update device in DB
        LanDeviceEntity dev2_save = createLanDevice(2, "00:02:D1:06:CD:02", "192.168.21.199", "2011-05-30 14:00:00", true);
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev2_save)).andReturn(dev2_save);
        
        eventlogService.registerEventlog(LDEventType.LANIPCHANGE, "00:02:D1:06:CD:02", "192.168.21.199", "OK", null);
        
        // device with ID is too late for check and cannot get hw address, so new ipaddress is discovered
        LanDeviceEntity dev3 = createLanDevice(3, "00:02:D1:06:CD:03", "192.168.21.103", "2011-05-30 09:00:00", true);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(3, true, true)).andReturn(dev3);
        
        // Get driver
        EasyMock.expect(deviceDriverFactory.getDriver(dev3)).andReturn(driver1);
        EasyMock.expect(driver1.getMacAddress(dev3)).andReturn(null);
        
        // Get new camera IP address
        EasyMock.expect(containerserverServiceFactory.getVivotekCameraIpAddressDiscoveryService()).andReturn(ipAddressDiscoveryService);
        EasyMock.expect(ipAddressDiscoveryService.getCameraIpAddress("00:1A:B6:00:0B:B5",  "00:02:D1:06:CD:03")).andReturn("192.168.21.191");

        // Update device in DB
        LanDeviceEntity dev3_save = createLanDevice(3, "00:02:D1:06:CD:03", "192.168.21.191", "2011-05-30 14:00:00", true);
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev3_save)).andReturn(dev3_save);
        
        eventlogService.registerEventlog(LDEventType.LANIPCHANGE, "00:02:D1:06:CD:03", "192.168.21.191", "OK", null);
        
        /*
         * Execute test
         */
        PowerMock.replayAll();
        lanDeviceService.updateIpAddresses("00:1A:B6:00:0B:B5");
        PowerMock.verifyAll();
    }
        
    @Test
    public void testActivateCameraGCVerificationCodeIncorrect() throws Exception {
        // GCAccount exists and user logged in
        authUtils.ensureLoggedIn();
        
        // saved devices removed from session
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");
        // gatewayClientService.verifyGatewayClient returns response
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.FAILED_CODEINCORRECT, "", ""));

        eventlogService.registerEventlog(LDEventType.CONFIGURE, null, null, "FAILED_CODEINCORRECT", null);
        
        /*
         * Execute test
         */
        PowerMock.replayAll();
        
        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResult.CameraActivationStatus.FAILED_CODEINCORRECT);
        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);
        Assert.assertEquals(expectedResponse, response); 
        
        PowerMock.verifyAll();
    }
    
    @Test
    public void testActivateCameraGCVerificationNotConnected() throws Exception {
        // GCAccount exists and user logged in
        authUtils.ensureLoggedIn();
        
        // saved devices removed from session
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");
        // gatewayClientService.verifyGatewayClient returns response
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED, "", ""));
        
        eventlogService.registerEventlog(LDEventType.CONFIGURE, null, null, "FAILED_NOTCONNECTED", null);
        
        /*
         * Execute test
         */
        PowerMock.replayAll();
        
        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResult.CameraActivationStatus.FAILED_NOTCONNECTED);
        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);
        Assert.assertEquals(expectedResponse, response); 
        
        PowerMock.verifyAll();
    }
    
    @Test
    public void testActivateCameraGCVerificationNotConnectedTryInstall() throws Exception {
        // GCAccount exists and user logged in
        authUtils.ensureLoggedIn();
        
        // saved devices removed from session
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");
        // gatewayClientService.verifyGatewayClient returns response
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED_TRYINSTALL, "", ""));

        eventlogService.registerEventlog(LDEventType.CONFIGURE, null, null, "FAILED_NOTCONNECTED_TRYINSTALL", null);
        
        /*
         * Execute test
         */
        PowerMock.replayAll();
        
        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResult.CameraActivationStatus.FAILED_NOTCONNECTED);
        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);
        Assert.assertEquals(expectedResponse, response); 
        
        PowerMock.verifyAll();
    }
    
    @Test
    public void testActivateCameraDriverNotFound() throws Exception {
        throw new Error("Unresolved compilation problem: \n\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
    }
}
