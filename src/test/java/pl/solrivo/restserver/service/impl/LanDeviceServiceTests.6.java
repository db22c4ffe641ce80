package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.junit.Assert.assertEquals;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.resetAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.easymock.EasyMock;
import org.easymock.IAnswer;
import org.junit.After;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.rpc.ConfigureFoundLanDevicesResult;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

@PrepareForTest({LanDeviceServiceImpl.class})
@RunWith(PowerMockRunner.class)
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

    @Ignore("Test for old wizard version")
    @Test
    public void testConfigurePreviouslyDeletedLanDevice() throws Exception {
        authUtils.ensureLoggedIn();

        Map<LanDevice, AccessVerificationStatus> foundDevices = new LinkedHashMap<>();
        LanDevice dev1 = new LanDevice();
        dev1.setLanDeviceId(1);
        dev1.setMac("00:02:D1:06:CD:80");
        dev1.setIpAddress("192.168.21.145");
        dev1.setName("TC5633-TCSW-0100h");
        dev1.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
        dev1.setGatewayClient(TestDataUtils.prepareGatewaClient());
        foundDevices.put(dev1, AccessVerificationStatus.OK);
        expect(authUtils.getStoredData("found_devices")).andReturn(foundDevices);

        expect(authUtils.getCurrentUserId()).andReturn(1);

        expectLastCall().times(3);

        expect(authUtils.getCurrentUser()).andReturn(TestDataUtils.prepareUserEntity());

        expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, false)).andReturn(TestDataUtils.prepareGatewaClientEntity());

        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        expect(lanDeviceDAO.findLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(foundDevice);

        expect(deviceDescDAO.findDeviceDescById(1)).andReturn(TestDataUtils.prepareDeviceDescEntity());

        LanDeviceEntity dev1Entity = new LanDeviceEntity();
        dev1Entity.setLanDeviceId(1);
        dev1Entity.setName("TC5633-TCSW-0100h");
        dev1Entity.setMac("00:02:D1:06:CD:80");
        dev1Entity.setIpAddress("192.168.21.145");
        dev1Entity.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        dev1Entity.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());
        dev1Entity.setUsername("root");
        dev1Entity.setPass("rootPass");
        dev1Entity.setPort(null);
        dev1Entity.setVersion(null);
        dev1Entity.setConfigurationStatus(null);
        dev1Entity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        dev1Entity.getLanDeviceParams().add(createParam(null, "viewer_user", "viewer", "viewer"));
        dev1Entity.getLanDeviceParams().add(createParam(null, "viewer_pass", "NgbE78eBUB", "NgbE78eBUB"));

        LanDeviceEntity dev1EntitySave = new LanDeviceEntity();
        dev1EntitySave.setLanDeviceId(1);
        dev1EntitySave.setMac("00:02:D1:06:CD:80");
        dev1EntitySave.setIpAddress("192.168.21.145");
        dev1EntitySave.setName("Camera #1");
        dev1EntitySave.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        dev1EntitySave.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());
        dev1EntitySave.setUsername("root");
        dev1EntitySave.setPass("rootPass");
        dev1EntitySave.setVersion("TC5633-TCSW-0100h");
        dev1EntitySave.setPort(80);
        dev1EntitySave.setAddedDate(new Date());
        dev1EntitySave.setUser(TestDataUtils.prepareUserEntity());
        dev1EntitySave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        List<LanDeviceParamEntity> params = new ArrayList<>();
        dev1EntitySave.setLanDeviceParams(params);
        params.add(createParam(null, "viewer_user", "viewer", "viewer"));
        params.add(createParam(null, "viewer_pass", "NgbE78eBUB", "NgbE78eBUB"));
        Date addedDate = Utils.constructDate(2011, 5, 27, 7, 45, 39);
        params.add(createParam(null, "dateLastCheckAddress", "2011-05-27 07:45:39", "2011-05-27 07:45:39"));
        PowerMock.expectNew(Date.class).andReturn(addedDate);
        EasyMock.expectLastCall().times(2);
        dev1EntitySave.setAddedDate(addedDate);

        LanDeviceEntity dev1EntitySaved = new LanDeviceEntity();
        dev1EntitySaved.setLanDeviceId(1);
        dev1EntitySaved.setMac("00:02:D1:06:CD:80");
        dev1EntitySaved.setIpAddress("192.168.21.145");
        dev1EntitySaved.setName("TC5633-TCSW-0100h");
        dev1EntitySaved.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        dev1EntitySaved.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());
        dev1EntitySaved.setAddedDate(addedDate);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
        expect(driver.init(dev1Entity, "")).andAnswer(new IAnswer<GenericLanDevice.ConfigurationStatus>() {

            @Override
            public GenericLanDevice.ConfigurationStatus answer() throws Throwable {
                LanDeviceEntity arg = (LanDeviceEntity) EasyMock.getCurrentArguments()[0];
                arg.setPort(80);
                arg.setVersion("TC5633-TCSW-0100h");
                return GenericLanDevice.ConfigurationStatus.OK;
            }
        });

        expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(0d);
        expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(1)).andReturn(0l);
        expect(lanDeviceDAO.updateLanDevice(dev1EntitySave)).andReturn(dev1EntitySaved);

        eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "192.168.21.145", "OK", null);

        List<LanDeviceEntity> manualDevices = new ArrayList<>();
        authUtils.storeData("manual_devices", manualDevices);

        authUtils.removeData("found_devices");

        replayAll();

        ConfigureFoundLanDevicesResult response = lanDeviceService.configureFoundLanDevices();

        ConfigureFoundLanDevicesResult expectedResponse = new ConfigureFoundLanDevicesResult();
        expectedResponse.setFailed(0);
        expectedResponse.setManual(0);
        expectedResponse.setOk(1);

        assertEquals(expectedResponse, response);

        verifyAll();
    }

    private LanDeviceParamEntity createParam(Integer id, String name, String value, String remoteValue) {
        LanDeviceParamEntity param = new LanDeviceParamEntity();
        param.setLanDeviceParamId(id);
        param.setName(name);
        param.setValue(value);
        param.setRemoteValue(remoteValue);
        return param;
    }

    @Test
    public void testFinalizeConfiguration() throws InvalidSessionException {
        authUtils.ensureLoggedIn();

        ProductEntity productEntity = new ProductEntity();
        productEntity.setProductId(1);
        productEntity.setName("productName");
        productEntity.setCode("productCode");
        productEntity.setProductfeatures(new HashSet<>());

        List<LanDeviceEntity> correctDevices = new ArrayList();
        LanDeviceEntity correctDevice1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        correctDevice1.setLanDeviceId(1);
        correctDevice1.setName("Camera #1");
        correctDevice1.setMac("AA:AA:AA:AA:AA:AA");
        correctDevice1.setProduct(productEntity);
        correctDevices.add(correctDevice1);
        LanDeviceEntity correctDevice2 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        correctDevice2.setLanDeviceId(2);
        correctDevice2.setName("Camera #2");
        correctDevice2.setMac("BB:BB:BB:BB:BB:BB");
        correctDevice2.setProduct(productEntity);
        correctDevices.add(correctDevice2);
        expect(authUtils.getStoredData("correct_devices")).andReturn(correctDevices);

        expect(videoStreamService.getVideoStreamPameters(1, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
        expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProduct.DeviceProductType.BASIC);
        expect(videoStreamService.getVideoStreamPameters(2, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
        expect(productManagementService.getDeviceProductType(2)).andReturn(DeviceProduct.DeviceProductType.BASIC);

        expectCheckDeviceParameters(correctDevice1);
        expectCheckDeviceParameters(correctDevice2);

        expect(authUtils.getCurrentUserId()).andReturn(1).times(3);

        expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(0d);
        expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(1)).andReturn(3l);
        List<LanDeviceEntity> manualDevices = new ArrayList();
        LanDeviceEntity manualDevice1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        manualDevice1.setLanDeviceId(null);
        manualDevice1.setName("Camera #4");
        manualDevice1.setMac("CC:CC:CC:CC:CC:CC");
        manualDevice1.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
        manualDevice1.setProduct(productEntity);
        manualDevices.add(manualDevice1);
        LanDeviceEntity manualDevice1Saved = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        manualDevice1Saved.setLanDeviceId(4);
        manualDevice1Saved.setName("Camera #4");
        manualDevice1Saved.setMac("CC:CC:CC:CC:CC:CC");
        manualDevice1Saved.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
        manualDevice1Saved.setProduct(productEntity);
        expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(4d);
        LanDeviceEntity manualDevice2 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        manualDevice2.setLanDeviceId(null);
        manualDevice2.setName("Camera #5");
        manualDevice2.setMac("DD:DD:DD:DD:DD:DD");
        manualDevice2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
        manualDevice2.setProduct(productEntity);
        LanDeviceEntity manualDevice2Saved = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        manualDevice2Saved.setLanDeviceId(5);
        manualDevice2Saved.setName("Camera #5");
        manualDevice2Saved.setMac("DD:DD:DD:DD:DD:DD");
        manualDevice2Saved.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
        manualDevice2Saved.setProduct(productEntity);
        expect(videoStreamService.getVideoStreamPameters(4, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
        expect(productManagementService.getDeviceProductType(4)).andReturn(DeviceProduct.DeviceProductType.BASIC);
        expect(videoStreamService.getVideoStreamPameters(5, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
        expect(productManagementService.getDeviceProductType(5)).andReturn(DeviceProduct.DeviceProductType.BASIC);
        manualDevices.add(manualDevice2);
        expect(authUtils.getStoredData("manual_devices")).andReturn(manualDevices);

        expect(authUtils.getCurrentUser()).andReturn(TestDataUtils.prepareUserEntity());
        expectLastCall().times(2);
        expect(gatewayClientDAO.updateGatewayClient(manualDevice1.getGatewayClient())).andReturn(manualDevice1.getGatewayClient());
        expect(lanDeviceDAO.saveLanDevice(manualDevice1)).andReturn(manualDevice1Saved);
        expectCheckDeviceParameters(manualDevice1Saved);

        expect(gatewayClientDAO.updateGatewayClient(manualDevice2.getGatewayClient())).andReturn(manualDevice1.getGatewayClient());
        expect(lanDeviceDAO.saveLanDevice(manualDevice2)).andReturn(manualDevice2Saved);
        expectCheckDeviceParameters(manualDevice2Saved);

        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");

        expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null).times(4);
        replayAll();

        DeviceProduct deviceProduct = new DeviceProduct();
        deviceProduct.setProductId(1);
        deviceProduct.setName("productName");
        deviceProduct.setCode("productCode");
        deviceProduct.setType(DeviceProduct.DeviceProductType.BASIC);
        deviceProduct.setFeatures(new HashMap<>());

        List<LanDevice> expectedResponse = new ArrayList();
        LanDevice expectedCorrectDevice1 = TestDataUtils.prepareLanDevice(true, true, true, false);
        expectedCorrectDevice1.setLanDeviceId(1);
        expectedCorrectDevice1.setName("Camera #1");
        expectedCorrectDevice1.setMac("AA:AA:AA:AA:AA:AA");
        expectedCorrectDevice1.setHasHome(false);
        expectedCorrectDevice1.setHasPan(false);
        expectedCorrectDevice1.setHasTilt(false);
        expectedCorrectDevice1.setHasZoom(false);
        expectedCorrectDevice1.setHasIllumination(false);
        expectedCorrectDevice1.setHasMotionDetection(true);
        expectedCorrectDevice1.setHasLedControl(true);
        expectedCorrectDevice1.setHasPrivacyButtonControl(true);
        expectedCorrectDevice1.setHasAudioDetection(false);
        expectedCorrectDevice1.setNeedsRestartAfterNetworkChanges(false);
        expectedCorrectDevice1.setFirmwareUpToDate(true);
        expectedCorrectDevice1.setConnCheckUrl("/connCheck");
        expectedCorrectDevice1.setProduct(deviceProduct);
        expectedResponse.add(expectedCorrectDevice1);
        LanDevice expectedCorrectDevice2 = TestDataUtils.prepareLanDevice(true, true, true, false);
        expectedCorrectDevice2.setLanDeviceId(2);
        expectedCorrectDevice2.setName("Camera #2");
        expectedCorrectDevice2.setMac("BB:BB:BB:BB:BB:BB");
        expectedCorrectDevice2.setHasHome(false);
        expectedCorrectDevice2.setHasPan(false);
        expectedCorrectDevice2.setHasTilt(false);
        expectedCorrectDevice2.setHasZoom(false);
        expectedCorrectDevice2.setHasIllumination(false);
        expectedCorrectDevice2.setHasMotionDetection(true);
        expectedCorrectDevice2.setHasLedControl(true);
        expectedCorrectDevice2.setHasPrivacyButtonControl(true);
        expectedCorrectDevice2.setHasAudioDetection(false);
        expectedCorrectDevice2.setNeedsRestartAfterNetworkChanges(false);
        expectedCorrectDevice2.setFirmwareUpToDate(true);
        expectedCorrectDevice2.setConnCheckUrl("/connCheck");
        expectedCorrectDevice2.setProduct(deviceProduct);
        expectedResponse.add(expectedCorrectDevice2);
        LanDevice expectedManualDevice1 = TestDataUtils.prepareLanDevice(true, true, true, false);
        expectedManualDevice1.setLanDeviceId(4);
        expectedManualDevice1.setName("Camera #4");
        expectedManualDevice1.setMac("CC:CC:CC:CC:CC:CC");
        expectedManualDevice1.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
        expectedManualDevice1.setHasHome(false);
        expectedManualDevice1.setHasPan(false);
        expectedManualDevice1.setHasTilt(false);
        expectedManualDevice1.setHasZoom(false);
        expectedManualDevice1.setHasIllumination(false);
        expectedManualDevice1.setHasMotionDetection(true);
        expectedManualDevice1.setHasLedControl(true);
        expectedManualDevice1.setHasPrivacyButtonControl(true);
        expectedManualDevice1.setHasAudioDetection(false);
        expectedManualDevice1.setNeedsRestartAfterNetworkChanges(false);
        expectedManualDevice1.setFirmwareUpToDate(true);
        expectedManualDevice1.setConnCheckUrl("/connCheck");
        expectedManualDevice1.setProduct(deviceProduct);
        expectedResponse.add(expectedManualDevice1);
        LanDevice expectedManualDevice2 = TestDataUtils.prepareLanDevice(true, true, true, false);
        expectedManualDevice2.setLanDeviceId(5);
        expectedManualDevice2.setName("Camera #5");
        expectedManualDevice2.setMac("DD:DD:DD:DD:DD:DD");
        expectedManualDevice2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
        expectedManualDevice2.setHasHome(false);
        expectedManualDevice2.setHasPan(false);
        expectedManualDevice2.setHasTilt(false);
        expectedManualDevice2.setHasZoom(false);
        expectedManualDevice2.setHasIllumination(false);
        expectedManualDevice2.setHasMotionDetection(true);
        expectedManualDevice2.setHasLedControl(true);
        expectedManualDevice2.setHasPrivacyButtonControl(true);
        expectedManualDevice2.setHasAudioDetection(false);
        expectedManualDevice2.setNeedsRestartAfterNetworkChanges(false);
        expectedManualDevice2.setFirmwareUpToDate(true);
        expectedManualDevice2.setConnCheckUrl("/connCheck");
        expectedManualDevice2.setProduct(deviceProduct);
        expectedResponse.add(expectedManualDevice2);

        List<LanDevice> response = lanDeviceService.finalizeConfiguration(true);

        assertEquals(expectedResponse, response);

        verifyAll();
    }

    @After
    public void tearDown() {
        resetAll();
    }

    private void expectCheckDeviceParameters(LanDeviceEntity device) {
        GenericLanDevice deviceDriver = PowerMock.createMock(GenericLanDevice.class);

        expect(deviceDriverFactory.getDriver(device)).andReturn(deviceDriver);

        expect(deviceDriver.isFirmwareUpToDate(device)).andReturn(true);
        expect(deviceDriver.getConnCheckUrl()).andReturn("/connCheck");
    }
}
