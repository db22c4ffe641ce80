package pl.solrivo.restserver.service.impl;

import java.util.ArrayList;
import java.util.Date;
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
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest(value = { LanDeviceServiceImpl.class })
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

	@Test 
	public void testGetRegistredLanDevicesWithDeviceLimitWithoutVideoRecording()
			throws Exception {
		// given
		List<LanDeviceEntity> foundLanDeviceEntities = new ArrayList<LanDeviceEntity>();
		ProductEntity productEntity = new ProductEntity();
		productEntity.setProductId(1);
		productEntity.setName("productName");
		productEntity.setCode("productCode");
		productEntity.setProductfeatures(new HashSet<>());
		Date activationDate = Utils.constructDate(2011, 3, 24, 8, 12, 15);
		GatewayClientEntity gatewayClientEntity1 = TestDataUtils.prepareGatewaClientEntity(Integer.valueOf(1),
				"00:1A:B6:00:0B:B5", "00:1A:B6:00:0B:B5", "00:1A:B6:00:0B:B5",
				activationDate, false);
		LanDeviceEntity foundLanDeviceEntity1 = new LanDeviceEntity();
		foundLanDeviceEntity1.setLanDeviceId(1);
		foundLanDeviceEntity1.setName("TC5633-TCSW-0100h");
		foundLanDeviceEntity1.setDescription("Vivotek camea in office");
		foundLanDeviceEntity1.setLocation("Room No. 106");
		foundLanDeviceEntity1.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDeviceEntity1.setMac("00:02:D1:06:CD:80");
		foundLanDeviceEntity1.setIpAddress("192.168.21.138");
		foundLanDeviceEntity1.setPort(80);
		foundLanDeviceEntity1.setUsername("root");
		foundLanDeviceEntity1.setPass("rootPass");
		foundLanDeviceEntity1.setVersion("TC5633-TCSW-0100h");
		foundLanDeviceEntity1.setGatewayClient(gatewayClientEntity1);
		foundLanDeviceEntity1
				.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
		foundLanDeviceEntity1.setUser(null);
		foundLanDeviceEntity1.setDeleted(false);
		foundLanDeviceEntity1.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		foundLanDeviceEntity1.setProduct(productEntity);
		

		foundLanDeviceEntities.add(foundLanDeviceEntity1);
		GenericLanDevice driver1 = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(foundLanDeviceEntity1)).andReturn(
				driver1);
		EasyMock.expect(driver1.isFirmwareUpToDate(foundLanDeviceEntity1)).andReturn(
				true);
		EasyMock.expect(driver1.getConnCheckUrl()).andReturn("/device1");
		EasyMock.expect(videoStreamService.getVideoStreamPameters(1, true)).andReturn(new VideoStreamParamsResponse(
				VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
		EasyMock.expect(videoStreamService.getVideoStreamPameters(1, true)).andReturn(new VideoStreamParamsResponse(
				VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
		
		GatewayClientEntity gatewayClientEntity2 = TestDataUtils.prepareGatewaClientEntity(Integer.valueOf(2),
				"00:1A:B6:00:0B:B6", "00:1A:B6:00:0B:B6", "00:1A:B6:00:0B:B6",
				activationDate, false);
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
		foundLanDeviceEntity2
				.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
		foundLanDeviceEntity2.setUser(null);
		foundLanDeviceEntity2.setDeleted(false);
		foundLanDeviceEntity2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		foundLanDeviceEntity2.setProduct(productEntity);
		
		

		foundLanDeviceEntities.add(foundLanDeviceEntity2);
		GenericLanDevice driver2 = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(foundLanDeviceEntity2)).andReturn(
				driver2);
		EasyMock.expect(driver2.isFirmwareUpToDate(foundLanDeviceEntity2)).andReturn(
				true);
		EasyMock.expect(driver2.getConnCheckUrl()).andReturn("/device2");
		
		EasyMock.expect(videoStreamService.getVideoStreamPameters(2, true)).andReturn(new VideoStreamParamsResponse(
				VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
		
		EasyMock.expect(
				productManagementService
						.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT))
				.andReturn("3");

		List<LanDevice> expectedDevices = new ArrayList<LanDevice>();
		GatewayClient gatewayClient1 = TestDataUtils.prepareGatewaClient(
				Integer.valueOf(1), "00:1A:B6:00:0B:B5",
				"00:1A:B6:00:0B:B5", "00:1A:B6:00:0B:B5",
				activationDate, false);

		DeviceProduct deviceProduct = new DeviceProduct();
		deviceProduct.setProductId(1);
		deviceProduct.setName("productName");
		deviceProduct.setCode("productCode");
		deviceProduct.setType(DeviceProduct.DeviceProductType.BASIC);
		deviceProduct.setFeatures(new HashMap<>());

		LanDevice foundLanDevice1 = new LanDevice();
		foundLanDevice1.setLanDeviceId(1);
		foundLanDevice1.setName("TC5633-TCSW-0100h");
		foundLanDevice1.setDescription("Vivotek camea in office");
		foundLanDevice1.setLocation("Room No. 106");
		foundLanDevice1.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDevice1.setMac("00:02:D1:06:CD:80");
		foundLanDevice1.setIpAddress("192.168.21.138");
		foundLanDevice1.setPort(80);
		foundLanDevice1.setUser("root");
		foundLanDevice1.setPass("rootPass");
		foundLanDevice1.setVersion("TC5633-TCSW-0100h");
		foundLanDevice1.setGatewayClient(gatewayClient1);
		foundLanDevice1.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		foundLanDevice1.setRecording(false);
		foundLanDevice1.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		foundLanDevice1.setDeleted(false);	
		foundLanDevice1.setHasHome(false);
		foundLanDevice1.setHasPan(false);
		foundLanDevice1.setHasTilt(false);
		foundLanDevice1.setHasZoom(false);
		foundLanDevice1.setHasIllumination(false);
		foundLanDevice1.setHasMotionDetection(false);
		foundLanDevice1.setHasLedControl(false);
		foundLanDevice1.setHasPrivacyButtonControl(false);
		foundLanDevice1.setHasAudioDetection(false);
		foundLanDevice1.setNeedsRestartAfterNetworkChanges(false);
		foundLanDevice1.setFirmwareUpToDate(true);
		foundLanDevice1.setConnCheckUrl("/device1");
		foundLanDevice1.setLanDeviceParams(new ArrayList<>());
		foundLanDevice1.setProduct(deviceProduct);
		
		expectedDevices.add(foundLanDevice1);

		GatewayClient gatewayClient2 = TestDataUtils.prepareGatewaClient(
				Integer.valueOf(2), "00:1A:B6:00:0B:B6",
				"00:1A:B6:00:0B:B6", "00:1A:B6:00:0B:B6",
				activationDate, false);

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
		foundLanDevice2.setConnCheckUrl("/device2");
		foundLanDevice2.setLanDeviceParams(new ArrayList<>());
		foundLanDevice2.setProduct(deviceProduct);

		expectedDevices.add(foundLanDevice2);
		
		List<LanDevice> expectedSharedDevices = new ArrayList<LanDevice>();
		
		GatewayClient sharedGatewayClient = TestDataUtils.prepareGatewaClient(
				Integer.valueOf(3), "00:00:00:00:00:00",
				"00:00:00:00:00:00", "00:00:00:00:00:00",
				activationDate, false);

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
		EasyMock.expect(lanDeviceDAO.findLanDevicesByUserId(Integer.valueOf(1), false, "camera")).andReturn(foundLanDeviceEntities);
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null).times(2);
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B6")).andReturn(null).times(2);
		EasyMock.expect(productManagementService.getDeviceProductType(Integer.valueOf(1))).andReturn(DeviceProduct.DeviceProductType.BASIC);
		EasyMock.expect(productManagementService.getDeviceProductType(Integer.valueOf(2))).andReturn(DeviceProduct.DeviceProductType.BASIC);
		EasyMock.expect(videoStreamService.getICEParameters()).andReturn(prepareIceParameters());
		PowerMock.replayAll();
		
		// when
		GetLanDevicesResponse response = lanDeviceService.getLanDevices(null, "camera");
		GetLanDevicesResponse expectedResponse = new GetLanDevicesResponse(
				GetLanDevicesResponse.GetLanDevicesStatus.SUCCESS, 
				expectedDevices, 
				expectedSharedDevices,
				Integer.valueOf(3),
				prepareIceParameters());
		// then
		PowerMock.verifyAll();
		Assert.assertEquals(expectedResponse, response);
	}

}
