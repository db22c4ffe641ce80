package pl.solrivo.restserver.service.impl;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.ICEParameters;
import pl.solrivo.hm.WebViewer.shared.model.ICEParams;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LogConfiguration;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest({ LanDeviceServiceImpl.class })
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

	@Test
	public void testGetRegistredLanDevicesWithDeviceLimit() throws Exception {
		List<LanDeviceEntity> foundLanDeviceEntities = new ArrayList<LanDeviceEntity>();
		ProductEntity productEntity = new ProductEntity();
		productEntity.setProductId(1);
		productEntity.setName("productName");
		productEntity.setCode("productCode");
		productEntity.setProductfeatures(new HashSet<>());

		Date activationDate = Utils.constructDate(2011, 3, 24, 8, 12, 15);
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity(1, "00:1A:B6:00:0B:B5",
				"00:1A:B6:00:0B:B5", "00:1A:B6:00:0B:B5", activationDate, false);
		LanDeviceEntity foundLanDeviceEntity = new LanDeviceEntity();
		foundLanDeviceEntity.setLanDeviceId(1);
		foundLanDeviceEntity.setName("TC5633-TCSW-0100h");
		foundLanDeviceEntity.setDescription("Vivotek camea in office");
		foundLanDeviceEntity.setLocation("Room No. 106");
		foundLanDeviceEntity.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDeviceEntity.setMac("00:02:D1:06:CD:80");
		foundLanDeviceEntity.setIpAddress("192.168.21.138");
		foundLanDeviceEntity.setPort(80);
		foundLanDeviceEntity.setUsername("root");
		foundLanDeviceEntity.setPass("rootPass");
		foundLanDeviceEntity.setVersion("TC5633-TCSW-0100h");
		foundLanDeviceEntity.setGatewayClient(gatewayClientEntity);
		foundLanDeviceEntity.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
		foundLanDeviceEntity.setUser(null);
		foundLanDeviceEntity.setDeleted(false);
		foundLanDeviceEntity.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);		
		foundLanDeviceEntity.setProduct(productEntity);
		
		foundLanDeviceEntities.add(foundLanDeviceEntity);
		GenericLanDevice driver1 = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(foundLanDeviceEntity)).andReturn(driver1);
		EasyMock.expect(driver1.isFirmwareUpToDate(foundLanDeviceEntity)).andReturn(true);
		EasyMock.expect(driver1.getConnCheckUrl()).andReturn("/driver1");
		EasyMock.expect(videoStreamService.getVideoStreamPameters(1, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
		EasyMock.expect(videoStreamService.getVideoStreamPameters(1, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));

		GatewayClientEntity gatewayClientEntity2 = TestDataUtils.prepareGatewaClientEntity(2, "00:1A:B6:00:0B:B6",
				"00:1A:B6:00:0B:B6", "00:1A:B6:00:0B:B6", activationDate, false);
		LanDeviceEntity foundLanDeviceEntity2 = new LanDeviceEntity();
		foundLanDeviceEntity2.setLanDeviceId(2);
		foundLanDeviceEntity2.setName("TC5633-TCSW-0100g");
		foundLanDeviceEntity2.setDescription("Vivotek camea in office");
		foundLanDeviceEntity2.setLocation("Room No. 106");
		foundLanDeviceEntity2.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDeviceEntity2.setMac("00:02:D1:06:CD:81");
		foundLanDeviceEntity2.setIpAddress("192.168.21.139");
		foundLanDeviceEntity2.setPort(80);
		foundLanDeviceEntity2.setUsername("root");
		foundLanDeviceEntity2.setPass("rootPass");
		foundLanDeviceEntity2.setVersion("TC5633-TCSW-0100g");
		foundLanDeviceEntity2.setGatewayClient(gatewayClientEntity2);
		foundLanDeviceEntity2.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
		foundLanDeviceEntity2.setUser(null);
		foundLanDeviceEntity2.setDeleted(false);
		foundLanDeviceEntity2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		foundLanDeviceEntity2.setProduct(productEntity);
		
		foundLanDeviceEntities.add(foundLanDeviceEntity2);
		GenericLanDevice driver2 = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(foundLanDeviceEntity2)).andReturn(driver2);
		EasyMock.expect(driver2.isFirmwareUpToDate(foundLanDeviceEntity2)).andReturn(true);
		EasyMock.expect(driver2.getConnCheckUrl()).andReturn("/driver2");
		EasyMock.expect(videoStreamService.getVideoStreamPameters(2, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
		
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn("3");
		
		List<LanDevice> expectedDevices = new ArrayList<LanDevice>();

		GatewayClient gatewayClient = TestDataUtils.prepareGatewaClient(1, "00:1A:B6:00:0B:B5", "00:1A:B6:00:0B:B5",
				"00:1A:B6:00:0B:B5", activationDate, false);
		DeviceProduct deviceProduct = new DeviceProduct();
		deviceProduct.setProductId(1);
		deviceProduct.setName("productName");
		deviceProduct.setCode("productCode");
		deviceProduct.setType(DeviceProduct.DeviceProductType.BASIC);
		deviceProduct.setFeatures(new HashMap<>());
		
		LanDevice foundLanDevice = new LanDevice();
		foundLanDevice.setLanDeviceId(1);
		foundLanDevice.setName("TC5633-TCSW-0100h");
		foundLanDevice.setDescription("Vivotek camea in office");
		foundLanDevice.setLocation("Room No. 106");
		foundLanDevice.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDevice.setMac("00:02:D1:06:CD:80");
		foundLanDevice.setIpAddress("192.168.21.138");
		foundLanDevice.setPort(80);
		foundLanDevice.setUser("root");
		foundLanDevice.setPass("rootPass");
		foundLanDevice.setVersion("TC5633-TCSW-0100h");
		foundLanDevice.setGatewayClient(gatewayClient);
		foundLanDevice.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		foundLanDevice.setRecording(false);
		foundLanDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);		
		foundLanDevice.setDeleted(false);
		foundLanDevice.setHasHome(false);
		foundLanDevice.setHasPan(false);
		foundLanDevice.setHasTilt(false);
		foundLanDevice.setHasZoom(false);
		foundLanDevice.setHasIllumination(false);
		foundLanDevice.setHasMotionDetection(false);
		foundLanDevice.setHasLedControl(false);
		foundLanDevice.setHasPrivacyButtonControl(false);		
		foundLanDevice.setHasAudioDetection(false);
		foundLanDevice.setNeedsRestartAfterNetworkChanges(false);
		foundLanDevice.setFirmwareUpToDate(true);
		foundLanDevice.setConnCheckUrl("/driver1");	
		foundLanDevice.setLanDeviceParams(new ArrayList<>());
		foundLanDevice.setProduct(deviceProduct);	
		
		expectedDevices.add(foundLanDevice);

		GatewayClient gatewayClient2 = TestDataUtils.prepareGatewaClient(2, "00:1A:B6:00:0B:B6", "00:1A:B6:00:0B:B6",
				"00:1A:B6:00:0B:B6", activationDate, false);
		LanDevice foundLanDevice2 = new LanDevice();
		foundLanDevice2.setLanDeviceId(2);
		foundLanDevice2.setName("TC5633-TCSW-0100g");
		foundLanDevice2.setDescription("Vivotek camea in office");
		foundLanDevice2.setLocation("Room No. 106");
		foundLanDevice2.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDevice2.setMac("00:02:D1:06:CD:81");
		foundLanDevice2.setIpAddress("192.168.21.139");
		foundLanDevice2.setPort(80);
		foundLanDevice2.setUser("root");
		foundLanDevice2.setPass("rootPass");
		foundLanDevice2.setVersion("TC5633-TCSW-0100g");
		foundLanDevice2.setGatewayClient(gatewayClient2);
		foundLanDevice2.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		foundLanDevice2.setRecording(false);
		foundLanDevice2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);		
		foundLanDevice2.setDeleted(false);
		foundLanDevice2.setHasHome(false);
		foundLanDevice2.setHasPan(false);
		foundLanDevice2.setHasTilt(false);
		foundLanDevice2.setHasZoom(false);
		foundLanDevice2.setHasIllumination(false);
		foundLanDevice2.setHasMotionDetection(false);
		foundLanDevice2.setHasLedControl(false);
		foundLanDevice2.setHasPrivacyButtonControl(false);
		foundLanDevice2.setHasAudioDetection(false);
		foundLanDevice2.setNeedsRestartAfterNetworkChanges(false);
		foundLanDevice2.setFirmwareUpToDate(true);
		foundLanDevice2.setConnCheckUrl("/driver2");	
		foundLanDevice2.setLanDeviceParams(new ArrayList<>());
		foundLanDevice2.setProduct(deviceProduct);	
		
		expectedDevices.add(foundLanDevice2);

		List<LanDevice> expectedSharedDevices = new ArrayList<LanDevice>();

		GatewayClient sharedGatewayClient = TestDataUtils.prepareGatewaClient(3, "00:00:00:00:00:00",
				"00:00:00:00:00:00", "00:00:00:00:00:00", activationDate, false);
		LanDevice sharedLanDevice = new LanDevice();
		sharedLanDevice.setLanDeviceId(3);
		sharedLanDevice.setName("TC5633-TCSW-0100g");
		sharedLanDevice.setDescription("Vivotek camea in office");
		sharedLanDevice.setLocation("Room No. 106");
		sharedLanDevice.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		sharedLanDevice.setMac("00:02:D1:06:CD:81");
		sharedLanDevice.setIpAddress("192.168.21.139");
		sharedLanDevice.setPort(80);
		sharedLanDevice.setUser("root");
		sharedLanDevice.setPass("rootPass");
		sharedLanDevice.setVersion("TC5633-TCSW-0100g");
		sharedLanDevice.setGatewayClient(sharedGatewayClient);
		sharedLanDevice.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		sharedLanDevice.setRecording(false);
		sharedLanDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);		
		sharedLanDevice.setDeleted(false);
		sharedLanDevice.setHasHome(false);
		sharedLanDevice.setHasPan(false);
		sharedLanDevice.setHasTilt(false);
		sharedLanDevice.setHasZoom(false);
		sharedLanDevice.setHasIllumination(false);
		sharedLanDevice.setHasMotionDetection(false);
		sharedLanDevice.setHasLedControl(false);
		sharedLanDevice.setHasPrivacyButtonControl(false);
		sharedLanDevice.setHasAudioDetection(false);
		sharedLanDevice.setNeedsRestartAfterNetworkChanges(false);
		sharedLanDevice.setFirmwareUpToDate(true);
		sharedLanDevice.setConnCheckUrl("/driver2");	
		sharedLanDevice.setLanDeviceParams(new ArrayList<>());
		sharedLanDevice.setProduct(deviceProduct);	
		
		expectedSharedDevices.add(sharedLanDevice);

		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByUserId(1, false, "camera")).andReturn(
				foundLanDeviceEntities);
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null).times(2);
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B6")).andReturn(null).times(2);
		EasyMock.expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProduct.DeviceProductType.BASIC);
		EasyMock.expect(productManagementService.getDeviceProductType(2)).andReturn(DeviceProduct.DeviceProductType.BASIC);
		EasyMock.expect(videoStreamService.getICEParameters()).andReturn(prepareIceParameters());
		PowerMock.replayAll();
		GetLanDevicesResponse response = lanDeviceService.getLanDevices(null, "camera");
		GetLanDevicesResponse expectedResponse = new GetLanDevicesResponse(GetLanDevicesResponse.GetLanDevicesStatus.SUCCESS, expectedDevices,
				expectedSharedDevices, 3, prepareIceParameters());
		PowerMock.verifyAll();

		Assert.assertEquals(expectedResponse, response);

	}

	private ICEParameters prepareIceParameters() {
		ICEParams iceParams = new ICEParams();
		iceParams.setStunAddress("192.168.1.1");
		iceParams.setStunPort(9001);
		iceParams.setTurnAddress("192.168.1.2");
		iceParams.setTurnPort(9002);
		ICEParameters iceParameters = new ICEParameters();
		iceParameters.setParams(iceParams);
		Set<Integer> gcIds = new HashSet<Integer>();
		gcIds.add(1);
		gcIds.add(3);
		gcIds.add(8);
		gcIds.add(9);
		gcIds.add(10);
		gcIds.add(11);
		gcIds.add(12);
		iceParameters.setGcIds(gcIds);
		LogConfiguration logConf = new LogConfiguration();
		logConf.setConf("test log conf");
		logConf.setUrl("http://192.168.21.105:8080/RESTServer/debuglog");
		iceParameters.setLogConf(logConf);
		return iceParameters;
	}

}
