package pl.solrivo.restserver.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.CheckDeviceTrialProductResponse;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest(LanDeviceServiceImpl.class)
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

	@Test
	public void testCheckDeviceTrialProductForNewCamera() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(null);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("ON");
		PowerMock.replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, true);
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}
	
	@Test
	public void testCheckDeviceTrialProductForNewCameraWithAutomaticTrialFeatureOn() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(null);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("ON");
		PowerMock.replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, true);
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}
	
	@Test
	public void testCheckDeviceTrialProductForNewCameraWithAutomaticTrialFeatureOff() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(null);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("OFF");
		PowerMock.replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, false);
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}
	
	@Test
	public void testCheckDeviceTrialProductForNewCameraWithAutomaticTrialFeatureNull() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(null);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn(null);
		PowerMock.replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, false);
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	@Test
	public void testCheckDeviceTrialProductForCameraTrialNotUsed() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setTrialProductDate(null);
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(device);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("ON");

		PowerMock.replayAll();

		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");

		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, true);

		Assert.assertEquals(expectedResponse, response);

		PowerMock.verifyAll();
	}

	@Test
	public void testCheckDeviceTrialProductForCameraTrialOngoing() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("ON");

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		Date trialProductDate = Utils.constructDate(2012, 2, 28);
		device.setTrialProductDate(trialProductDate);
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(device);

		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);

		ProductEntity trialProduct = new ProductEntity(3);
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.TRIAL)).andReturn(trialProduct);

		EasyMock.expect(productManagementService.getFeatureValue(3, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("1m");

		EasyMock.expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProduct.DeviceProductType.TRIAL);

		PowerMock.replayAll();

		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");

		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS);
		expectedResponse.setPossibleTrial(false);
		expectedResponse.setTrialDateValidFrom(trialProductDate);
		expectedResponse.setTrialDateValidTo(Utils.constructDate(2012, 3, 28));
		expectedResponse.setTrialPassed(false);
		expectedResponse.setAutomaticTrial(true);

		Assert.assertEquals(expectedResponse, response);

		PowerMock.verifyAll();
	}

	@Test
	public void testCheckDeviceTrialProductForCameraTrialPassed() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("ON");

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		Date trialProductDate = Utils.constructDate(2012, 2, 28);
		device.setTrialProductDate(trialProductDate);
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(device);

		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);

		ProductEntity trialProduct = new ProductEntity(3);
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.TRIAL)).andReturn(trialProduct);

		EasyMock.expect(productManagementService.getFeatureValue(3, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("1m");

		EasyMock.expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProduct.DeviceProductType.PREMIUM);

		PowerMock.replayAll();

		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");

		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS);
		expectedResponse.setPossibleTrial(false);
		expectedResponse.setTrialDateValidFrom(trialProductDate);
		expectedResponse.setTrialDateValidTo(Utils.constructDate(2012, 3, 28));
		expectedResponse.setTrialPassed(true);
		expectedResponse.setAutomaticTrial(true);

		Assert.assertEquals(expectedResponse, response);

		PowerMock.verifyAll();
	}

	@Test
	public void testCheckDeviceTrialFailureFindDeviceValidityProductFeature() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("ON");

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		Date trialProductDate = Utils.constructDate(2012, 2, 28);
		device.setTrialProductDate(trialProductDate);
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(device);

		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);

		ProductEntity trialProduct = new ProductEntity(3);
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.TRIAL)).andReturn(trialProduct);

		EasyMock.expect(productManagementService.getFeatureValue(3, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn(null);

		PowerMock.replayAll();

		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");

		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.ERROR);

		Assert.assertEquals(expectedResponse, response);

		PowerMock.verifyAll();
	}

	@Test
	public void testCheckDeviceTrialProductForCameraTrialOngoingFailureFindTrialProduct() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("ON");

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		Date trialProductDate = Utils.constructDate(2012, 2, 28);
		device.setTrialProductDate(trialProductDate);
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(device);

		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);

		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.TRIAL)).andReturn(null);

		PowerMock.replayAll();

		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");

		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.ERROR);

		Assert.assertEquals(expectedResponse, response);

		PowerMock.verifyAll();
	}

	@Test
	public void testManageDevicesProductWithLockAndSendDefaultNotificatonEmail() throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);

		Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "LOCK");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		devices.add(device);

		LanDeviceEntity deviceBasic = new LanDeviceEntity();
		deviceBasic.setLanDeviceId(2);
		deviceBasic.setUser(user);
		deviceBasic.setValidTo(exceededValidTo);
		deviceBasic.setName("cameraName");
		ProductBuilder productBuilderBasic = new ProductBuilder();
		productBuilderBasic.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "LOCK");
		deviceBasic.setProduct(productBuilderBasic.getProduct());
		devices.add(deviceBasic);
		
		EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		EasyMock.expect(emailNotificationService.sendEmail(user.toDTO(), EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRED, placeholders, null)).andReturn(true);

		PowerMock.replayAll();

		lanDeviceService.manageDevicesProduct();

		PowerMock.verifyAll();
	}

	@Test
	public void testManageDevicesProductWithLockAndSendDedicatedNotificatonEmail() throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);

		Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "LOCK");
		productBuilder.setDeviceFeature(DeviceFeatureCode.VALIDITY_EXPIRED_EMAIL_TEMPLATE, "code");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		EasyMock.expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);

		PowerMock.replayAll();

		lanDeviceService.manageDevicesProduct();

		PowerMock.verifyAll();
	}

	@Test
	public void testManageDevicesProductWithDowngradeAndSendDefaultNotificationEmail() throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);

		Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);

		ProductBuilder basicProduct = new ProductBuilder(2, "basic", "basic");
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(basicProduct.getProduct());

		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setName("cameraName");
		updatedDevice.setUser(user);
		updatedDevice.setProduct(basicProduct.getProduct());
		updatedDevice.setValidTo(exceededValidTo);
		updatedDevice.setProductDate(currentDate);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);

		productManagementService.logDeviceproduct(1, 2);

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		EasyMock.expect(emailNotificationService.sendEmail(user.toDTO(), EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRED, placeholders, null)).andReturn(true);

		PowerMock.replayAll();

		lanDeviceService.manageDevicesProduct();

		PowerMock.verifyAll();
	}

}
