package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.powermock.api.easymock.PowerMock.expectNew;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest(LanDeviceServiceImpl.class)
public class LanDeviceServiceTests extends LanDeviceServiceInternal{

	@Test
	public void testGetRegistredLanDevicesWithoutDeviceLimit() throws Exception {
		List<LanDeviceEntity> foundLanDeviceEntities = new ArrayList<LanDeviceEntity>();
		ProductEntity productEntity = new ProductEntity();
		productEntity.setProductId(1);
		productEntity.setName("productName");
		productEntity.setCode("productCode");
		productEntity.setProductfeatures(new HashSet<>());
		
		Date dt = Utils.constructDate(2011, 3, 24, 8, 12, 15);
		GatewayClientEntity gatewayClientEntity1 = TestDataUtils.prepareGatewaClientEntity(1,
				"00:1A:B6:00:0B:B5",
				"00:1A:B6:00:0B:B5",
				"00:1A:B6:00:0B:B5", 
				dt,
				false
				);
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
		foundLanDeviceEntity1.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
		foundLanDeviceEntity1.setUser(null);
		foundLanDeviceEntity1.setDeleted(false);
		foundLanDeviceEntity1.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		foundLanDeviceEntity1.setProduct(productEntity);
		foundLanDeviceEntities.add(foundLanDeviceEntity1);
		
		GenericLanDevice ldd1 = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(foundLanDeviceEntity1)).andReturn(ldd1);
		expect(ldd1.isFirmwareUpToDate(foundLanDeviceEntity1)).andReturn(true);
		expect(ldd1.getConnCheckUrl()).andReturn("/device1");
		expect(videoStreamService.getVideoStreamPameters(1, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
		expect(videoStreamService.getVideoStreamPameters(1, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));

		GatewayClientEntity gatewayClientEntity2 = TestDataUtils.prepareGatewaClientEntity(2,
				"00:1A:B6:00:0B:B6",
				"00:1A:B6:00:0B:B6",
				"00:1A:B6:00:0B:B6", 
				dt,
				false
				);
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
		foundLanDeviceEntity2.setLanDeviceParams(new ArrayList<>());
		foundLanDeviceEntity2.setProduct(productEntity);
		foundLanDeviceEntities.add(foundLanDeviceEntity2);

		GenericLanDevice ldd2 = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(foundLanDeviceEntity2)).andReturn(ldd2);
		expect(ldd2.isFirmwareUpToDate(foundLanDeviceEntity2)).andReturn(true);
		expect(ldd2.getConnCheckUrl()).andReturn("/device2");
		expect(videoStreamService.getVideoStreamPameters(2, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
		
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn(null);
		
		List<LanDevice> servicedLanDevices = new ArrayList<LanDevice>();

		GatewayClient gatewayClient1 = TestDataUtils.prepareGatewaClient(1,
				"00:1A:B6:00:0B:B5",
				"00:1A:B6:00:0B:B5",
				"00:1A:B6:00:0B:B5", 
				dt,
				false
				);
		DeviceProduct deviceProduct = new DeviceProduct();
		deviceProduct.setProductId(1);
		deviceProduct.setName("productName");
		deviceProduct.setCode("productCode");
		deviceProduct.setType(DeviceProduct.DeviceProductType.BASIC);
		deviceProduct.setFeatures(new HashMap<>());
		
		LanDevice servicedLanDevice1 = new LanDevice();
		servicedLanDevice1.setLanDeviceId(1);
		servicedLanDevice1.setName("TC5633-TCSW-0100h");
		servicedLanDevice1.setDescription("Vivotek camea in office");
		servicedLanDevice1.setLocation("Room No. 106");
		servicedLanDevice1.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		servicedLanDevice1.setMac("00:02:D1:06:CD:80");
		servicedLanDevice1.setIpAddress("192.168.21.138");
		servicedLanDevice1.setPort(80);
		servicedLanDevice1.setUser("root");
		servicedLanDevice1.setPass("rootPass");
		servicedLanDevice1.setVersion("TC5633-TCSW-0100h");
		servicedLanDevice1.setGatewayClient(gatewayClient1);
		servicedLanDevice1.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		servicedLanDevice1.setRecording(false);
		servicedLanDevice1.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		servicedLanDevice1.setDeleted(false);
		servicedLanDevice1.setHasHome(false);
		servicedLanDevice1.setHasPan(false);
		servicedLanDevice1.setHasTilt(false);
		servicedLanDevice1.setHasZoom(false);
		servicedLanDevice1.setHasIllumination(false);
		servicedLanDevice1.setHasMotionDetection(false);
		servicedLanDevice1.setHasLedControl(false);
		servicedLanDevice1.setHasPrivacyButtonControl(false);
		servicedLanDevice1.setHasAudioDetection(false);
		servicedLanDevice1.setNeedsRestartAfterNetworkChanges(false);
		servicedLanDevice1.setFirmwareUpToDate(true);
		servicedLanDevice1.setConnCheckUrl("/device1");
		servicedLanDevice1.setLanDeviceParams(new ArrayList<>());
		servicedLanDevice1.setProduct(deviceProduct);
		servicedLanDevices.add(servicedLanDevice1);

		GatewayClient gatewayClient2 = TestDataUtils.prepareGatewaClient(2,
				"00:1A:B6:00:0B:B6",
				"00:1A:B6:00:0B:B6",
				"00:1A:B6:00:0B:B6", 
				dt,
				false
				);
		LanDevice servicedLanDevice2 = new LanDevice();
		servicedLanDevice2.setLanDeviceId(2);
		servicedLanDevice2.setName("TC5633-TCSW-0100g");
		servicedLanDevice2.setDescription("Vivotek camea in office");
		servicedLanDevice2.setLocation("Room No. 106");
		servicedLanDevice2.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		servicedLanDevice2.setMac("00:02:D1:06:CD:81");
		servicedLanDevice2.setIpAddress("192.168.21.139");
		servicedLanDevice2.setPort(80);
		servicedLanDevice2.setUser("root");
		servicedLanDevice2.setPass("rootPass");
		servicedLanDevice2.setVersion("TC5633-TCSW-0100g");
		servicedLanDevice2.setGatewayClient(gatewayClient2);
		servicedLanDevice2.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		servicedLanDevice2.setRecording(false);
		servicedLanDevice2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		servicedLanDevice2.setDeleted(false);
		servicedLanDevice2.setHasHome(false);
		servicedLanDevice2.setHasPan(false);
		servicedLanDevice2.setHasTilt(false);
		servicedLanDevice2.setHasZoom(false);
		servicedLanDevice2.setHasIllumination(false);
		servicedLanDevice2.setHasMotionDetection(false);
		servicedLanDevice2.setHasLedControl(false);
		servicedLanDevice2.setHasPrivacyButtonControl(false);
		servicedLanDevice2.setHasAudioDetection(false);
		servicedLanDevice2.setNeedsRestartAfterNetworkChanges(false);
		servicedLanDevice2.setLanDeviceParams(new ArrayList<>());
		servicedLanDevice2.setFirmwareUpToDate(true);
		servicedLanDevice2.setConnCheckUrl("/device2");
		servicedLanDevice2.setLanDeviceParams(new ArrayList<>());
		servicedLanDevice2.setProduct(deviceProduct);
		servicedLanDevices.add(servicedLanDevice2);
		
		List<LanDevice> servicedCsLanDevices = new ArrayList<LanDevice>();

		GatewayClient csGatewayClient2 = TestDataUtils.prepareGatewaClient(3,
				"00:00:00:00:00:00",
				"00:00:00:00:00:00",
				"00:00:00:00:00:00", 
				dt,
				false
				);
		LanDevice csServicedLanDevice2 = new LanDevice();
		csServicedLanDevice2.setLanDeviceId(3);
		csServicedLanDevice2.setName("TC5633-TCSW-0100g");
		csServicedLanDevice2.setDescription("Vivotek camea in office");
		csServicedLanDevice2.setLocation("Room No. 106");
		csServicedLanDevice2.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		csServicedLanDevice2.setMac("00:02:D1:06:CD:81");
		csServicedLanDevice2.setIpAddress("192.168.21.139");
		csServicedLanDevice2.setPort(80);
		csServicedLanDevice2.setUser("root");
		csServicedLanDevice2.setPass("rootPass");
		csServicedLanDevice2.setVersion("TC5633-TCSW-0100g");
		csServicedLanDevice2.setGatewayClient(csGatewayClient2);
		csServicedLanDevice2.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		csServicedLanDevice2.setRecording(false);
		csServicedLanDevice2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		csServicedLanDevice2.setDeleted(false);
		csServicedLanDevice2.setHasHome(false);
		csServicedLanDevice2.setHasPan(false);
		csServicedLanDevice2.setHasTilt(false);
		csServicedLanDevice2.setHasZoom(false);
		csServicedLanDevice2.setHasIllumination(false);
		csServicedLanDevice2.setHasMotionDetection(false);
		csServicedLanDevice2.setHasLedControl(false);
		csServicedLanDevice2.setHasPrivacyButtonControl(false);
		csServicedLanDevice2.setHasAudioDetection(false);
		csServicedLanDevice2.setNeedsRestartAfterNetworkChanges(false);
		csServicedLanDevice2.setFirmwareUpToDate(true);
		csServicedLanDevice2.setConnCheckUrl("/driver2");
		csServicedLanDevice2.setLanDeviceParams(new ArrayList<>());
		csServicedLanDevice2.setProduct(deviceProduct);
		servicedCsLanDevices.add(csServicedLanDevice2);
		
		authUtils.ensureLoggedIn();
		expectLastCall();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(lanDeviceDAO.findLanDevicesByUserId(1, false, "camera")).andReturn(foundLanDeviceEntities);
		
		expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null).times(2);
		expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B6")).andReturn(null).times(2);
		
		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProduct.DeviceProductType.BASIC);
		expect(productManagementService.getDeviceProductType(2)).andReturn(DeviceProduct.DeviceProductType.BASIC);
		
		expect(videoStreamService.getICEParameters()).andReturn(prepareIceParameters());
		
		replayAll();
		
		GetLanDevicesResponse response = lanDeviceService.getLanDevices(null, "camera");
		GetLanDevicesResponse expectedResponse = new GetLanDevicesResponse(GetLanDevicesResponse.GetLanDevicesStatus.SUCCESS, servicedLanDevices, servicedCsLanDevices, null, prepareIceParameters());
		
		verifyAll();
		
		Assert.assertEquals(expectedResponse, response);
	}
	
	@Test
	public void testRemoveLanDeviceFailedNoDeviceFound() throws Exception {
		authUtils.ensureLoggedIn();
		expectLastCall();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(null);
		eventlogService.registerEventlog(LDEventType.DELETE, null, null, "FAILED", "Not found lan device with lanDeviceId=1.");

		replayAll();
		
		RemoveResponse response = lanDeviceService.removeLanDevice(1);
		RemoveResponse expectedResponse = new RemoveResponse(RemoveResponse.RemoveStatus.FAILED);

		verifyAll();
		
		Assert.assertEquals(expectedResponse, response);
	}
	
	@Test
	public void testRemoveLanDeviceFailedUpdateData() throws Exception {
		authUtils.ensureLoggedIn();
		expectLastCall();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity updatedLanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		updatedLanDeviceEntity.getGatewayClient().setDeviceType(0);
		updatedLanDeviceEntity.setEvents(prepareEvents(false));
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(updatedLanDeviceEntity);
		LanDeviceEntity updatedLanDeviceEntity1 = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		updatedLanDeviceEntity1.setEvents(prepareEvents(true));
		updatedLanDeviceEntity1.getGatewayClient().setDeviceType(0);
		updatedLanDeviceEntity1.setDeleted(true);
		Date dt = Utils.constructDate(2011, 5, 27, 7, 32, 14);
		expectNew(Date.class).andReturn(dt);
		updatedLanDeviceEntity1.setDeletedDate(dt);
		expect(lanDeviceDAO.updateLanDevice(updatedLanDeviceEntity1)).andReturn(null);
		eventlogService.registerEventlog(LDEventType.DELETE, "00:02:D1:06:CD:80", "192.168.21.138", "ERROR", "Lan device has not been updated in database.");

		replayAll();
		
		RemoveResponse response = lanDeviceService.removeLanDevice(1);
		RemoveResponse expectedResponse = new RemoveResponse(RemoveResponse.RemoveStatus.ERROR);

		verifyAll();
		
		Assert.assertEquals(expectedResponse, response);
	}

	@Test
	public void testRemoveRegularLanDeviceSuccesful() throws Exception {
		authUtils.ensureLoggedIn();
		expectLastCall();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity updatedLanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		updatedLanDeviceEntity.getGatewayClient().setDeviceType(0);
		updatedLanDeviceEntity.setEvents(prepareEvents(false));
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(updatedLanDeviceEntity);
		LanDeviceEntity updatedLanDeviceEntity1 = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		updatedLanDeviceEntity1.setEvents(prepareEvents(true));
		updatedLanDeviceEntity1.getGatewayClient().setDeviceType(0);
		updatedLanDeviceEntity1.setDeleted(true);
		Date dt = Utils.constructDate(2011, 5, 27, 7, 32, 14);
		expectNew(Date.class).andReturn(dt);
		updatedLanDeviceEntity1.setDeletedDate(dt);
		expect(lanDeviceDAO.updateLanDevice(updatedLanDeviceEntity1)).andReturn(updatedLanDeviceEntity1);
		eventlogService.registerEventlog(LDEventType.DELETE, "00:02:D1:06:CD:80", "192.168.21.138", "OK", null);

		replayAll();
		
		RemoveResponse response = lanDeviceService.removeLanDevice(1);
		RemoveResponse expectedResponse = new RemoveResponse(RemoveResponse.RemoveStatus.OK);

		verifyAll();
		
		Assert.assertEquals(expectedResponse, response);
	}

	@Test
	public void testRemoveComboLanDeviceSuccesful() throws Exception {
		authUtils.ensureLoggedIn();
		expectLastCall();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity updatedLanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		updatedLanDeviceEntity.getGatewayClient().setDeviceType(16);
		updatedLanDeviceEntity.setEvents(prepareEvents(false));
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(updatedLanDeviceEntity);
		LanDeviceEntity updatedLanDeviceEntity1 = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		updatedLanDeviceEntity1.setEvents(prepareEvents(true));
		updatedLanDeviceEntity1.getGatewayClient().setDeviceType(16);
		updatedLanDeviceEntity1.setDeleted(true);
		Date dt = Utils.constructDate(2011, 5, 27, 7, 32, 14);
		expectNew(Date.class).andReturn(dt);
		updatedLanDeviceEntity1.setDeletedDate(dt);
		updatedLanDeviceEntity1.getGatewayClient().setDeleted(true);
		expect(lanDeviceDAO.updateLanDevice(updatedLanDeviceEntity1)).andReturn(updatedLanDeviceEntity1);
		eventlogService.registerEventlog(LDEventType.DELETE, "00:02:D1:06:CD:80", "192.168.21.138", "OK", null);
		
		replayAll();
		
		RemoveResponse response = lanDeviceService.removeLanDevice(1);
		RemoveResponse expectedResponse = new RemoveResponse(RemoveResponse.RemoveStatus.OK);

		verifyAll();
		
		Assert.assertEquals(expectedResponse, response);
	}
}
