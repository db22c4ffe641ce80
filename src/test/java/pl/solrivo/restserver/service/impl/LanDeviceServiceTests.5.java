package pl.solrivo.restserver.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.rpc.ConfigureFoundLanDevicesResult;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.security.PasswordGenerator;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest(LanDeviceServiceImpl.class)
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

    private Set<EventEntity> prepareEvents(boolean deleted) {
        Set<EventEntity> events = new HashSet<EventEntity>();
        EventEntity e1 = new EventEntity();
        e1.setEventId(1);
        e1.setDeleted(deleted);
        events.add(e1);
        EventEntity e2 = new EventEntity();
        e2.setEventId(2);
        e2.setDeleted(deleted);
        events.add(e2);
        EventEntity e3 = new EventEntity();
        e3.setEventId(1);
        e3.setDeleted(deleted);
        events.add(e3);
        return events;
    }



    @Ignore("Test for old wizard version")
    @Test
    public void testAddLanDevice() throws Exception {
        
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expectLastCall().times(3);
        
        UserEntity user = TestDataUtils.prepareUserEntity();

        EasyMock.expect(lanDeviceDAO.findLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
        GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
        EasyMock.expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, false)).andReturn(gatewayClient);
        
        PasswordGenerator passwordGenerator = (PasswordGenerator)PowerMock.createMock(PasswordGenerator.class);
        lanDeviceService.setPasswordGenerator(passwordGenerator);
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("123");
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("321");

        LanDevice newDevice = new LanDevice();
        newDevice.setLanDeviceId(null);
        newDevice.setMac("00:02:D1:06:CD:80");
        newDevice.setIpAddress("192.168.21.138");
        newDevice.setGatewayClient(TestDataUtils.prepareGatewaClient());
        newDevice.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
        
        LanDeviceEntity newLanDeviceEntity = new LanDeviceEntity();
        newLanDeviceEntity.setLanDeviceId(null);
        newLanDeviceEntity.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());
        newLanDeviceEntity.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        newLanDeviceEntity.setMac("00:02:D1:06:CD:80");
        newLanDeviceEntity.setIpAddress("192.168.21.138");
        newLanDeviceEntity.setUsername("root");
        newLanDeviceEntity.setPass("123");
        newLanDeviceEntity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        newLanDeviceEntity.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(null, "viewer_user", "0002D106CD80", null));
        newLanDeviceEntity.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(null, "viewer_pass", "321", null));
        
        Date addedDate = Utils.constructDate(2011, 5, 27, 7, 34, 45);
        PowerMock.expectNew(Date.class).andReturn(addedDate);
        EasyMock.expectLastCall().times(2);
        
        LanDeviceEntity newLanDeviceEntityToSave = new LanDeviceEntity();
        newLanDeviceEntityToSave.setLanDeviceId(null);
        newLanDeviceEntityToSave.setName("Camera #3"); //generated name
        newLanDeviceEntityToSave.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());
        newLanDeviceEntityToSave.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        newLanDeviceEntityToSave.setMac("00:02:D1:06:CD:80");
        newLanDeviceEntityToSave.setIpAddress("192.168.21.138");
        newLanDeviceEntityToSave.setUsername("root");
        newLanDeviceEntityToSave.setPass("123");
        newLanDeviceEntityToSave.setAddedDate(addedDate);
        newLanDeviceEntityToSave.setUser(user);
        newLanDeviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        newLanDeviceEntityToSave.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        newLanDeviceEntityToSave.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(null, "viewer_user", "0002D106CD80", null));
        newLanDeviceEntityToSave.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(null, "viewer_pass", "321", null));
        newLanDeviceEntityToSave.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(null, "dateLastCheckAddress", "2011-05-27 07:34:45", "2011-05-27 07:34:45"));
        
        LanDeviceEntity savedLanDeviceEntity = new LanDeviceEntity();
        savedLanDeviceEntity.setLanDeviceId(1);
        savedLanDeviceEntity.setMac("00:02:D1:06:CD:80");
        savedLanDeviceEntity.setIpAddress("192.168.21.138");
        savedLanDeviceEntity.setUsername("root");
        savedLanDeviceEntity.setPass("123");
        savedLanDeviceEntity.setAddedDate(addedDate);
        newLanDeviceEntityToSave.setUser(user);
        newLanDeviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        savedLanDeviceEntity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        savedLanDeviceEntity.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(null, "viewer_user", "0002D106CD80", null));
        savedLanDeviceEntity.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(null, "viewer_pass", "321", null));
        savedLanDeviceEntity.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(null, "dateLastCheckAddress", "2011-05-27 07:34:45", "2011-05-27 07:34:45"));
        
        GenericLanDevice driver = (GenericLanDevice)PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriverClassNameByMacPrefix("00:02:D1:06:CD:80")).andReturn("CameraVivotekGeneric");
        EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
        EasyMock.expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric")).andReturn(TestDataUtils.prepareDeviceDescEntity());
        EasyMock.expect(driver.init(newLanDeviceEntity, null)).andReturn(GenericLanDevice.ConfigurationStatus.OK);
        
        authUtils.ensureLoggedIn();
        EasyMock.expectLastCall();
        EasyMock.expect(authUtils.getCurrentUser()).andReturn(user);
        EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn((double)0);
        EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(1)).andReturn(2L);
        DeviceDescEntity deviceDesc = new DeviceDescEntity(newDevice.getDeviceDesc());
        EasyMock.expect(deviceDescDAO.findDeviceDescById(1)).andReturn(deviceDesc);
        EasyMock.expect(lanDeviceDAO.saveLanDevice(newLanDeviceEntityToSave)).andReturn(savedLanDeviceEntity);
        eventlogService.registerEventlog(
                LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "192.168.21.138", "OK", null);
        
        PowerMock.replayAll();
        SaveResponse response = lanDeviceService.addLanDevice(newDevice);
        PowerMock.verifyAll();

        Assert.assertEquals(response.status, pl.solrivo.restserver.rest.response.SaveResponse.SaveStatus.SAVED);
    }

    @Ignore("Test for old wizard version")
    @Test
    public void testFindLanDevicesForAllGatewayClients() throws InvalidSessionException {
        throw new Error("Unresolved compilation problems: \n\tgatewayDevice cannot be resolved to a variable\n\tgatewayDevice cannot be resolved to a variable\n");
    }

    @Ignore("Test for old wizard version")
    @Test
    public void testConfigureFoundLanDevices() throws Exception {
        authUtils.ensureLoggedIn();
        
        Map<LanDevice, AccessVerificationStatus> foundDevices = new LinkedHashMap<LanDevice, AccessVerificationStatus>();
        LanDevice dev1 = new LanDevice();
        dev1.setMac("00:02:D1:09:D9:37");
        dev1.setIpAddress("192.168.21.145");
        dev1.setName("TC5633-TCSW-0100g");
        dev1.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
        dev1.setGatewayClient(TestDataUtils.prepareGatewaClient());
        foundDevices.put(dev1, AccessVerificationStatus.OK);
        LanDevice dev2 = new LanDevice();
        dev2.setMac("00:02:D1:09:D9:38");
        dev2.setIpAddress("192.168.21.146");
        dev2.setName("TC5633-TCSW-0100h");
        dev2.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
        dev2.setGatewayClient(TestDataUtils.prepareGatewaClient());
        foundDevices.put(dev2, AccessVerificationStatus.NOT_SUPPORTED);
        LanDevice dev3 = new LanDevice();
        dev3.setMac("00:02:D1:09:D9:39");
        dev3.setIpAddress("192.168.21.147");
        dev3.setName("TC5633-TCSW-0100i");
        dev3.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
        dev3.setGatewayClient(TestDataUtils.prepareGatewaClient());
        foundDevices.put(dev3, AccessVerificationStatus.NOACCESS);
        LanDevice dev4 = new LanDevice();
        dev4.setMac("00:02:D1:09:D9:40");
        dev4.setIpAddress("192.168.21.148");
        dev4.setName("TC5633-TCSW-0100j");
        dev4.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
        dev4.setGatewayClient(TestDataUtils.prepareGatewaClient());
        foundDevices.put(dev4, AccessVerificationStatus.OK);
        LanDevice dev5 = new LanDevice();
        dev5.setMac("00:02:D1:09:D9:41");
        dev5.setIpAddress("192.168.21.149");
        dev5.setName("TC5633-TCSW-0100k");
        dev5.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
        dev5.setGatewayClient(TestDataUtils.prepareGatewaClient());
        foundDevices.put(dev5, AccessVerificationStatus.OK);
        
        
        EasyMock.expect(authUtils.getStoredData("found_devices")).andReturn(
                foundDevices);
        
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expectLastCall().times(5);
        
        EasyMock.expect(authUtils.getCurrentUser()).andReturn(TestDataUtils.prepareUserEntity());

        EasyMock.expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, false)).andReturn(TestDataUtils.prepareGatewaClientEntity());
        EasyMock.expectLastCall().times(3);
        
        EasyMock.expect(lanDeviceDAO.findLanDeviceByMac("00:02:D1:09:D9:37")).andReturn(null);
        
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("dev1Pass");
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("dev1ViewerPass");
        EasyMock.expect(deviceDescDAO.findDeviceDescById(1)).andReturn(TestDataUtils.prepareDeviceDescEntity());
        EasyMock.expectLastCall().times(3);
        
        LanDeviceEntity dev1Entity = new LanDeviceEntity();
        dev1Entity.setName("TC5633-TCSW-0100g");
        dev1Entity.setMac("00:02:D1:09:D9:37");
        dev1Entity.setIpAddress("192.168.21.145");
        dev1Entity.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        dev1Entity.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());
        dev1Entity.setUsername("root");
        dev1Entity.setPass("dev1Pass");
        dev1Entity.setParam("viewer_user", "0002D109D937");
        dev1Entity.setParam("viewer_pass", "dev1ViewerPass");

        LanDeviceEntity dev1EntitySave = new LanDeviceEntity();
        dev1EntitySave.setLanDeviceId(null);
        dev1EntitySave.setMac("00:02:D1:09:D9:37");
        dev1EntitySave.setIpAddress("192.168.21.145");
        dev1EntitySave.setName("Camera #1");
        dev1EntitySave.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        dev1EntitySave.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());
        dev1EntitySave.setUsername("root");
        dev1EntitySave.setPass("dev1Pass");
        dev1EntitySave.setAddedDate(new Date()); //to-be-ignored
        dev1EntitySave.setUser(TestDataUtils.prepareUserEntity());
        dev1EntitySave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
        dev1EntitySave.setLanDeviceParams(params);
        LanDeviceParamEntity param1 = new LanDeviceParamEntity();
        param1.setName("viewer_user");
        param1.setValue("0002D109D937");
        params.add(param1);
        LanDeviceParamEntity param2 = new LanDeviceParamEntity();
        param2.setName("viewer_pass");
        param2.setValue("dev1ViewerPass");
        params.add(param2);
        LanDeviceParamEntity param3 = new LanDeviceParamEntity();
        param3.setName("dateLastCheckAddress");
        param3.setValue("2011-05-27 07:45:39");
        param3.setRemoteValue("2011-05-27 07:45:39");
        params.add(param3);
        
        Date addedDate = Utils.constructDate(2011, 5, 27, 7, 45, 39);
        PowerMock.expectNew(Date.class).andReturn(addedDate);
        EasyMock.expectLastCall().times(2);
        
        dev1EntitySave.setAddedDate(addedDate);
        LanDeviceEntity dev1EntitySaved = new LanDeviceEntity();
        dev1EntitySaved.setLanDeviceId(1);
        dev1EntitySaved.setMac("00:02:D1:09:D9:37");
        dev1EntitySaved.setIpAddress("192.168.21.145");
        dev1EntitySaved.setName("TC5633-TCSW-0100g");
        dev1EntitySaved.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        dev1EntitySaved.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());
        dev1EntitySaved.setAddedDate(addedDate);
        

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
        EasyMock.expect(driver.init(dev1Entity, "")).andReturn(GenericLanDevice.ConfigurationStatus.OK);
        EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn((double)0);
        EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(1)).andReturn(0L);
        EasyMock.expect(lanDeviceDAO.saveLanDevice(dev1EntitySave)).andReturn(dev1EntitySaved);
        eventlogService.registerEventlog(
                LDEventType.CONFIGURE, "00:02:D1:09:D9:37", "192.168.21.145", "OK", null);
        
        
        EasyMock.expect(lanDeviceDAO.findLanDeviceByMac("00:02:D1:09:D9:40")).andReturn(null);
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("dev4Pass");
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("dev4ViewerPass");

        LanDeviceEntity dev4Entity = new LanDeviceEntity();
        dev4Entity.setName("TC5633-TCSW-0100j");
        dev4Entity.setMac("00:02:D1:09:D9:40");
        dev4Entity.setIpAddress("192.168.21.148");
        dev4Entity.setUsername("root");
        dev4Entity.setPass("dev4Pass");
        dev4Entity.setParam("viewer_user", "0002D109D940");
        dev4Entity.setParam("viewer_pass", "dev4ViewerPass");
        dev4Entity.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        dev4Entity.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());

        EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
        EasyMock.expect(driver.init(dev4Entity, "")).andReturn(GenericLanDevice.ConfigurationStatus.MANUAL);
        eventlogService.registerEventlog(
                LDEventType.CONFIGURE, "00:02:D1:09:D9:40", "192.168.21.148", "MANUAL", null);
        
        
        EasyMock.expect(lanDeviceDAO.findLanDeviceByMac("00:02:D1:09:D9:41")).andReturn(null);
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("dev5Pass");
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("dev5ViewerPass");

        LanDeviceEntity dev5Entity = new LanDeviceEntity();
        dev5Entity.setName("TC5633-TCSW-0100k");
        dev5Entity.setMac("00:02:D1:09:D9:41");
        dev5Entity.setIpAddress("192.168.21.149");
        dev5Entity.setUsername("root");
        dev5Entity.setPass("dev5Pass");
        dev5Entity.setParam("viewer_user", "0002D109D941");
        dev5Entity.setParam("viewer_pass", "dev5ViewerPass");
        dev5Entity.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        dev5Entity.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());

        EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
        EasyMock.expect(driver.init(dev5Entity, "")).andReturn(GenericLanDevice.ConfigurationStatus.FAILED);
        eventlogService.registerEventlog(
                LDEventType.CONFIGURE, "00:02:D1:09:D9:41", "192.168.21.149", "FAILED", null);

        List<LanDeviceEntity> manualDevices = new ArrayList<LanDeviceEntity>();
        manualDevices.add(dev4Entity);
        authUtils.storeData("manual_devices", manualDevices);
        authUtils.removeData("found_devices");
        
        PowerMock.replayAll();
        
        ConfigureFoundLanDevicesResult response = lanDeviceService.configureFoundLanDevices();
        
        ConfigureFoundLanDevicesResult expectedResponse = new ConfigureFoundLanDevicesResult();
        expectedResponse.setFailed(1);
        expectedResponse.setManual(1);
        expectedResponse.setOk(1);
        
        Assert.assertEquals(expectedResponse, response);
        
        PowerMock.verifyAll();
    }
}
