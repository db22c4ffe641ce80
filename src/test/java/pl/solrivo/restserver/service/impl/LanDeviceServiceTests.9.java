package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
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
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct.DeviceProductType;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse.UpdateDeviceProductStatus;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest(value = LanDeviceServiceImpl.class)
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

	@Test
	public void testActivateCameraLastDayOfMonthWithDayFreePeriod() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}
	
	@Test
	public void testActivateCameraInMiddleOfMonthWithMonthFreePeriod() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}
	
	@Test
	public void testActivateCameraLastDayOfMonthWithOneMonthFreePeriod() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}
	
	@Test
	public void testActivateCameraLastDayOfMonthWithTwoMonthFreePeriod() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}
	
	private ParameterService parameterService;
	
	@Test
	public void testNotifyDeviceValidityExpiryApproachSuccessfuly() {
		expect(parameterService.getParameterValue(ParameterCode.LANDEVICE_NOTIFY_DEVICE_VALIDITY_DAYS)).andReturn("14d");
		
		/*Current date*/
		Date currentDate = Utils.constructDate(2011, 9, 26, 10, 57, 48);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		
		/*Result of findLanDevicesByValidTo(...)*/
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
		
		LanDeviceEntity device1 = createLanDevice(1, "Camera #1", "user1@test.pl", "en");
		addDeviceFeature(device1, DeviceFeatureCode.VALIDITY_EXPIRY_SOON_EMAIL_TEMPLATE, "testTemplate1");
		devices.add(device1);
		
		LanDeviceEntity device2 = createLanDevice(2, "Camera #2", "user2@test.pl", "de");
		addDeviceFeature(device2, DeviceFeatureCode.VALIDITY_EXPIRY_SOON_EMAIL_TEMPLATE, "testTemplate2");
		devices.add(device2);
			
		Date twoWeeksForward = Utils.constructDate(2011, 10, 10, 10, 57, 48);
		expect(lanDeviceDAO.findLanDevicesByValidTo(twoWeeksForward)).andReturn(devices);
		
		/*Send emails for camera #1*/
		Map<String, String> placeholders1 = new HashMap<String, String>();
		placeholders1.put("%CAMERANAME%", "Camera #1");
		placeholders1.put("%EXPIRYDATE%", "2011-10-10");
		expect(emailNotificationService.sendEmail(createUser("user1@test.pl", "en"), "testTemplate1", placeholders1, null)).andReturn(true);
		
		/*Send emails for camera #2*/
		Map<String, String> placeholders2 = new HashMap<String, String>();
		placeholders2.put("%CAMERANAME%", "Camera #2");
		placeholders2.put("%EXPIRYDATE%", "2011-10-10");
		expect(emailNotificationService.sendEmail(createUser("user2@test.pl", "de"), "testTemplate2", placeholders2, null)).andReturn(true);
		
		PowerMock.replayAll();
		
		lanDeviceService.notifyDeviceValidityExpiryApproach();
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testNotifyDeviceValidityExpiryApproachNullDevicesFound() {
		expect(parameterService.getParameterValue(ParameterCode.LANDEVICE_NOTIFY_DEVICE_VALIDITY_DAYS)).andReturn("14d");
		
		/*Current date*/
		Date currentDate = Utils.constructDate(2011, 9, 26, 10, 57, 48);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		
		/*Result of findLanDevicesByValidTo(...)*/
		Date twoWeeksForward = Utils.constructDate(2011, 10, 10, 10, 57, 48);
		expect(lanDeviceDAO.findLanDevicesByValidTo(twoWeeksForward)).andReturn(null);
		
		PowerMock.replayAll();
		
		lanDeviceService.notifyDeviceValidityExpiryApproach();
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testNotifyDeviceValidityExpiryApproachNoDevicesFound() {
		expect(parameterService.getParameterValue(ParameterCode.LANDEVICE_NOTIFY_DEVICE_VALIDITY_DAYS)).andReturn("14d");
		
		/*Current date*/
		Date currentDate = Utils.constructDate(2011, 9, 26, 10, 57, 48);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		
		/*Result of findLanDevicesByValidTo(...)*/
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
		Date twoWeeksForward = Utils.constructDate(2011, 10, 10, 10, 57, 48);
		expect(lanDeviceDAO.findLanDevicesByValidTo(twoWeeksForward)).andReturn(devices);
		
		PowerMock.replayAll();
		
		lanDeviceService.notifyDeviceValidityExpiryApproach();
		
		PowerMock.verifyAll();
	}

	@Test
	public void testUpdateDeviceProductToBasicProductSuccessfully() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setUser(new UserEntity(1));
		
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		
		expect(productManagementService.getProduct(1, DeviceProductType.BASIC)).andReturn(product);
		
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);		
		expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		
		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.TRIAL);
		
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		updatedDevice.setProductDate(currentDate);
		updatedDevice.setValidTo(null);
		updatedDevice.setUser(new UserEntity(1));
		
		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		
		productManagementService.logDeviceproduct(1, 1);
		
		replayAll();
		
		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, DeviceProductType.BASIC);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		expectedResponse.setPrevoiusProductType(DeviceProductType.TRIAL);
		expectedResponse.setProductType(DeviceProductType.BASIC);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(null);
		assertEquals(expectedResponse, response);
		
		verifyAll();
	}
	
	@Test
	public void testUpdateDeviceProductToTrialProductWithSendEmailNoificationSuccessfully() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setName("cameraName");
		device.setDeleted(false);
		device.setUser(user);
		
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		
		expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(product);
		
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);		
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		
		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);
		expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("1m");
		
		Date validTo = Utils.constructDate(2012, 4, 6, 10, 21, 11);
		
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setName("cameraName");
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		updatedDevice.setProductDate(currentDate);
		updatedDevice.setTrialProductDate(currentDate);
		updatedDevice.setValidTo(validTo);
		updatedDevice.setUser(user);
		
		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		
		productManagementService.logDeviceproduct(1, 1);
		
		expect(productManagementService.getDeviceFeatureValue(1, DeviceFeatureCode.PRODUCT_WELCOME_EMAIL_TEMPLATE))
				.andReturn("code");
		
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-04-06");
		expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);
		
		replayAll();
		
		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, DeviceProductType.TRIAL);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		expectedResponse.setProductType(DeviceProductType.TRIAL);
		expectedResponse.setPrevoiusProductType(DeviceProductType.BASIC);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(validTo);
		assertEquals(expectedResponse, response);
		
		verifyAll();
	}
	
	@Test
	public void testUpdateDeviceProductToTrialProductWithoutSendEmailNoificationSuccessfully() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setUser(new UserEntity(1));
		
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		
		expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(product);
		
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);		
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		
		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);
		expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("1m");
		
		Date validTo = Utils.constructDate(2012, 4, 6, 10, 21, 11);
		
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		updatedDevice.setProductDate(currentDate);
		updatedDevice.setTrialProductDate(currentDate);
		updatedDevice.setValidTo(validTo);
		updatedDevice.setUser(new UserEntity(1));
		
		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		
		productManagementService.logDeviceproduct(1, 1);
		
		expect(productManagementService.getDeviceFeatureValue(1, DeviceFeatureCode.PRODUCT_WELCOME_EMAIL_TEMPLATE))
				.andReturn(null);
		
		replayAll();
		
		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, DeviceProductType.TRIAL);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		expectedResponse.setProductType(DeviceProductType.TRIAL);
		expectedResponse.setPrevoiusProductType(DeviceProductType.BASIC);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(validTo);
		assertEquals(expectedResponse, response);
		
		verifyAll();
	}
	
	@Test
	public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialSuccessfully() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setTrialProductDate(null);
		device.setUser(new UserEntity(1));
		
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		
		expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(product);
		
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);		
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		
		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);
		
		ProductEntity trialProduct = new ProductEntity(3);
		expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(trialProduct);
		expect(productManagementService.getFeatureValue(3, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("1m");
		
		ProductEntity premiumProduct = new ProductEntity(4);
		expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(premiumProduct);
		expect(productManagementService.getFeatureValue(4, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("12m");
		
		Date validTo = Utils.constructDate(2013, 4, 6, 10, 21, 11);
		
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		updatedDevice.setProductDate(currentDate);
		updatedDevice.setTrialProductDate(currentDate);
		updatedDevice.setValidTo(validTo);
		updatedDevice.setUser(new UserEntity(1));
		
		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		
		productManagementService.logDeviceproduct(1, 1);
		
		replayAll();
		
		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, DeviceProductType.PREMIUM);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		expectedResponse.setProductType(DeviceProductType.PREMIUM);
		expectedResponse.setPrevoiusProductType(DeviceProductType.BASIC);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(validTo);		
		assertEquals(expectedResponse, response);
		
		verifyAll();
	}
}
