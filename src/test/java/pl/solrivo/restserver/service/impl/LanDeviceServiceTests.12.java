package pl.solrivo.restserver.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceParam;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.restserver.db.main.FeatureEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.ProductfeatureEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.TestDataUtils;

@RunWith(PowerMockRunner.class)
@PrepareForTest(LanDeviceServiceImpl.class)
public class LanDeviceServiceTests extends LanDeviceServiceInternal {


    // VERIFY LAN DEVICES CONFIGURATION
    @Test
    public void verifyLanDevicesConfigurationForNotConnectedDevice() {

        // given
        String gatewayClientMac = "00:1A:B6:00:0B:B5";
        int lanDeviceId = 1;

        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(gatewayClientMac))
                .andReturn(TestDataUtils.prepareGatewaClientEntity());

        List<LanDeviceEntity> lanDevices = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity lanDevice1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        lanDevices.add(lanDevice1);

        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false))
                .andReturn(lanDevices);

        EasyMock.expect(lanDeviceDAO.findLanDeviceById(lanDeviceId)).andReturn(lanDevice1);
        GenericLanDevice driver1 = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(lanDevice1)).andReturn(driver1);

        EasyMock.expect(gatewayClientService.isGatewayClientConnected(gatewayClientMac)).andReturn(false);

        PowerMock.replayAll();

        //when
        lanDeviceService.verifyLanDevicesConfiguration(gatewayClientMac);

        //then
        PowerMock.verifyAll();
    }

    @Test
    public void verifyLanDevicesConfigurationForDeviceWithFirstDeviceCorrectAndSecondDeviceIncorrect() {

        // given
        String gatewayClientMac = "00:1A:B6:00:0B:B5";

        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(gatewayClientMac))
                .andReturn(TestDataUtils.prepareGatewaClientEntity());

        List<LanDeviceEntity> lanDevices = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity lanDevice1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        LanDeviceEntity lanDevice2 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        lanDevice2.setLanDeviceId(2);
        lanDevices.add(lanDevice1);
        lanDevices.add(lanDevice2);

        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false))
                .andReturn(lanDevices);

        // for first device
        // check configuration -> CORRECT
        // => reconfigure not called
        int lanDeviceId1 = 1;
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(lanDeviceId1)).andReturn(lanDevice1);
        GenericLanDevice driver1 = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(lanDevice1)).andReturn(driver1);

        EasyMock.expect(gatewayClientService.isGatewayClientConnected(gatewayClientMac)).andReturn(true);
        EasyMock.expect(driver1.checkConfiguration(lanDevice1)).andReturn(CheckConfigurationStatus.CORRECT);

        // for second device
        // check configuration -> INCORRECT
        // => reconfigure called
        int deviceId2 = 2;
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(deviceId2)).andReturn(lanDevice2);
        GenericLanDevice driver2 = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(lanDevice2)).andReturn(driver2);

        EasyMock.expect(gatewayClientService.isGatewayClientConnected(gatewayClientMac)).andReturn(true);
        EasyMock.expect(driver2.checkConfiguration(lanDevice2)).andReturn(CheckConfigurationStatus.INCORRECT);

        // reconfigure
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(deviceId2)).andReturn(lanDevice2);
        GenericLanDevice driver3 = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(lanDevice2)).andReturn(driver3);

        EasyMock.expect(gatewayClientService.isGatewayClientConnected(gatewayClientMac)).andReturn(true);
        EasyMock.expect(driver3.reconfigure(lanDevice2)).andReturn(GenericLanDevice.ConfigurationStatus.OK);

        EasyMock.expect(lanDeviceDAO.updateLanDevice(lanDevice2)).andReturn(lanDevice2);

        PowerMock.replayAll();

        //when
        lanDeviceService.verifyLanDevicesConfiguration(gatewayClientMac);

        //then
        PowerMock.verifyAll();
    }


    // UPDATE LAN DEVICES VERSION
    @Test
    public void testUpdateLanDevicesVersionSuccessfully() {
        // given
        lanDeviceService.setUpdateVersionOnConnect(true);

        String mac = "00:1A:B6:00:0B:B5";
        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac))
                .andReturn(TestDataUtils.prepareGatewaClientEntity());

        List<LanDeviceEntity> lanDevices = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity devEntity1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        LanDeviceEntity devEntity2 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        devEntity2.setLanDeviceId(2);
        lanDevices.add(devEntity1);
        lanDevices.add(devEntity2);
        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);

        // for first device
        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(devEntity1)).andReturn(driver);

        EasyMock.expect(gatewayClientService.isGatewayClientConnected(mac)).andReturn(true);

        EasyMock.expect(driver.getVersion(devEntity1)).andReturn("1.1");

        LanDeviceEntity devEntityUpdate1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        devEntityUpdate1.setVersion("1.1");
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(devEntityUpdate1)).andReturn(devEntityUpdate1);

        // for second device
        GenericLanDevice driver2 = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(devEntity2)).andReturn(driver2);

        EasyMock.expect(gatewayClientService.isGatewayClientConnected(mac)).andReturn(true);

        EasyMock.expect(driver2.getVersion(devEntity2)).andReturn("1.2");

        LanDeviceEntity devEntityUpdate2 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        devEntityUpdate2.setLanDeviceId(2);
        devEntityUpdate2.setVersion("1.2");
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(devEntityUpdate2)).andReturn(devEntityUpdate2);

        PowerMock.replayAll();

        // when
        lanDeviceService.updateLanDevicesVersion(mac);

        // then
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateLanDevicesVersionFailureDatabaseUpdate() {

        // given
        lanDeviceService.setUpdateVersionOnConnect(true);

        String mac = "00:1A:B6:00:0B:B5";
        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac))
                .andReturn(TestDataUtils.prepareGatewaClientEntity());

        List<LanDeviceEntity> lanDevices = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity devEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        lanDevices.add(devEntity);

        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(devEntity)).andReturn(driver);

        EasyMock.expect(gatewayClientService.isGatewayClientConnected(mac)).andReturn(true);

        EasyMock.expect(driver.getVersion(devEntity)).andReturn("1.1");

        LanDeviceEntity devEntityUpdate = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        devEntityUpdate.setVersion("1.1");
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(devEntityUpdate)).andReturn(null);

        PowerMock.replayAll();

        // when
        lanDeviceService.updateLanDevicesVersion(mac);

        // then
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateLanDevicesVersionFailureGetVersion() {

        // given
        lanDeviceService.setUpdateVersionOnConnect(true);

        String mac = "00:1A:B6:00:0B:B5";
        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac))
                .andReturn(TestDataUtils.prepareGatewaClientEntity());

        List<LanDeviceEntity> lanDevices = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity devEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        lanDevices.add(devEntity);

        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(devEntity)).andReturn(driver);

        EasyMock.expect(gatewayClientService.isGatewayClientConnected(mac)).andReturn(true);

        EasyMock.expect(driver.getVersion(devEntity)).andReturn(null);

        PowerMock.replayAll();

        // when
        lanDeviceService.updateLanDevicesVersion(mac);

        // then
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateLanDevicesVersionGatewacClientNotConnected() {

        // given
        lanDeviceService.setUpdateVersionOnConnect(true);

        String mac = "00:1A:B6:00:0B:B5";
        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac))
                .andReturn(TestDataUtils.prepareGatewaClientEntity());

        List<LanDeviceEntity> lanDevices = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity devEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        lanDevices.add(devEntity);

        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(devEntity)).andReturn(driver);

        EasyMock.expect(gatewayClientService.isGatewayClientConnected(mac)).andReturn(false);

        PowerMock.replayAll();

        // when
        lanDeviceService.updateLanDevicesVersion(mac);

        // then
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateLanDevicesVersionFailureGetDriver() {

        // given
        lanDeviceService.setUpdateVersionOnConnect(true);

        String mac = "00:1A:B6:00:0B:B5";
        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac))
                .andReturn(TestDataUtils.prepareGatewaClientEntity());

        List<LanDeviceEntity> lanDevices = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity devEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        lanDevices.add(devEntity);
        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);

        EasyMock.expect(deviceDriverFactory.getDriver(devEntity)).andReturn(null);

        PowerMock.replayAll();

        // when
        lanDeviceService.updateLanDevicesVersion(mac);

        // then
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateLanDevicesVersionForNoneDevices() {

        // given
        lanDeviceService.setUpdateVersionOnConnect(true);

        String mac = "00:1A:B6:00:0B:B5";
        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac))
                .andReturn(TestDataUtils.prepareGatewaClientEntity());

        List<LanDeviceEntity> lanDevices = new ArrayList<LanDeviceEntity>();
        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);

        PowerMock.replayAll();

        // when
        lanDeviceService.updateLanDevicesVersion(mac);

        // then
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateLanDevicesVersionForNullDevices() {

        // given
        lanDeviceService.setUpdateVersionOnConnect(true);

        String mac = "00:1A:B6:00:0B:B5";
        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac))
                .andReturn(TestDataUtils.prepareGatewaClientEntity());

        List<LanDeviceEntity> lanDevices = null;
        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);

        PowerMock.replayAll();

        // when
        lanDeviceService.updateLanDevicesVersion(mac);

        // then
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateLanDevicesVersionForNoneRegisteredgatewayClient() {

        // given
        lanDeviceService.setUpdateVersionOnConnect(true);

        String mac = "00:1A:B6:00:0B:B5";
        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(null);

        PowerMock.replayAll();

        // when
        lanDeviceService.updateLanDevicesVersion(mac);

        // then
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateLanDevicesVersionDisabled() {

        // given
        lanDeviceService.setUpdateVersionOnConnect(false);

        PowerMock.replayAll();

        // when
        lanDeviceService.updateLanDevicesVersion("00:1A:B6:00:0B:B5");

        // then
        PowerMock.verifyAll();
    }


    // GET LAN DEVICE BASIC
    @Test
    public void testGetLanDevice() throws InvalidSessionException {

        // given
        int lanDeviceId = 1;

        authUtils.ensureLoggedIn();
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);

        LanDeviceEntity lanDevicesEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        ProductEntity productEntity = new ProductEntity();
        productEntity.setProductId(1);
        productEntity.setName("productName");
        productEntity.setCode("productCode");
        productEntity.setProductfeatures(new HashSet<>());
        lanDevicesEntity.setProduct(productEntity);
        EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, 1)).andReturn(lanDevicesEntity);

        EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null).times(2);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(lanDevicesEntity)).andReturn(driver);
        EasyMock.expect(driver.isFirmwareUpToDate(lanDevicesEntity)).andReturn(true);
        EasyMock.expect(driver.getConnCheckUrl()).andReturn("/driver1");

        EasyMock.expect(productManagementService.getDeviceProductType(1))
                .andReturn(DeviceProduct.DeviceProductType.BASIC);
        EasyMock.expect(videoStreamService.getVideoStreamPameters(1, true))
                .andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));

        PowerMock.replayAll();

        // when
        LanDevice lanDevices = lanDeviceService.getLanDevice(1, null);

        // then
        LanDevice expectedRespone = TestDataUtils.prepareLanDevice(true, true, false, false);

        List<LanDeviceParam> params = new ArrayList<LanDeviceParam>();
        params.add(new LanDeviceParam("viewer_user", "viewer", "viewer"));
        params.add(new LanDeviceParam("viewer_pass", "NgbE78eBUB", "NgbE78eBUB"));
        params.add(new LanDeviceParam("system_ledoff", "OFF", "OFF"));
        params.add(new LanDeviceParam("privacy_button", "ON", "ON"));
        params.add(new LanDeviceParam("motion_detection", "OFF", "OFF"));
        params.add(new LanDeviceParam("alarm_limit", "15", "15"));
        params.add(new LanDeviceParam("record_video", "OFF", "OFF"));
        params.add(new LanDeviceParam("video_recording_duration", "30", "30"));
        params.add(new LanDeviceParam("email_notification_0", "q1@mail.com", "q1@mail.com"));
        params.add(new LanDeviceParam("email_notification_1", "q2@mail.com", "q2@mail.com"));
        params.add(new LanDeviceParam("path", "video2.mjpg", null));
        params.add(new LanDeviceParam("path_low", "video.mjpg", null));
        params.add(new LanDeviceParam("snapshot_path", "video2.mjpg", null));
        params.add(new LanDeviceParam("snapshot_path_low", "video.mjpg", null));
        params.add(new LanDeviceParam("resolution", "640x480", null));
        params.add(new LanDeviceParam("resolution_low", "320x240", null));
        expectedRespone.setLanDeviceParams(params);
        expectedRespone.setHasHome(false);
        expectedRespone.setHasPan(false);
        expectedRespone.setHasTilt(false);
        expectedRespone.setHasZoom(false);
        expectedRespone.setHasIllumination(false);
        expectedRespone.setHasMotionDetection(true);
        expectedRespone.setHasLedControl(true);
        expectedRespone.setHasAudioDetection(false);
        expectedRespone.setNeedsRestartAfterNetworkChanges(false);
        expectedRespone.setHasPrivacyButtonControl(true);
        expectedRespone.setFirmwareUpToDate(true);
        expectedRespone.setConnCheckUrl("/driver1");
        DeviceProduct deviceProduct = new DeviceProduct();
        deviceProduct.setProductId(1);
        deviceProduct.setName("productName");
        deviceProduct.setCode("productCode");
        deviceProduct.setType(DeviceProduct.DeviceProductType.BASIC);
        deviceProduct.setFeatures(new HashMap<>());
        expectedRespone.setProduct(deviceProduct);

        PowerMock.verifyAll();
        Assert.assertEquals(expectedRespone, lanDevices);
    }


    // HELPER METHODS
    private LanDeviceEntity createLanDevice(Integer lanDeviceId, String name, String userEmail, String language) {
        UserEntity userEntity = new UserEntity();
        userEntity.setEmail(userEmail);
        userEntity.setLanguage(language);
        userEntity.setDeleted(0);

        LanDeviceEntity device = new LanDeviceEntity();
        device.setLanDeviceId(lanDeviceId);
        device.setName(name);
        device.setUser(userEntity);

        ProductEntity product = new ProductEntity();
        product.setProductfeatures(new HashSet<ProductfeatureEntity>());
        device.setProduct(product);

        return device;
    }

    private void addDeviceFeature(LanDeviceEntity lanDevice, DeviceFeatureCode featureEnum, String value) {
        if (lanDevice.getProduct() == null) {
            ProductEntity product = new ProductEntity();
            product.setProductfeatures(new HashSet<ProductfeatureEntity>());
            lanDevice.setProduct(product);
        }

        FeatureEntity feature = new FeatureEntity(null, featureEnum.name(), featureEnum.name());

        ProductfeatureEntity productfeature = new ProductfeatureEntity();
        productfeature.setFeature(feature);
        productfeature.setFeatureValue(value);

        lanDevice.getProduct().getProductfeatures().add(productfeature);
    }

    private User createUser(String email, String language) {
        User user = new User();
        user.setEmail(email);
        user.setLanguage(language);
        user.setDeleted(false);
        user.setMailing(false);
        return user;
    }

}
