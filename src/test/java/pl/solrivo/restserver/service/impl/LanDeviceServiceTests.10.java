package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.junit.Assert.assertEquals;

import java.util.Date;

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
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.Utils;

/**
 * Tests of the device product update logic: upgrading to premium or trial products, the
 * handling of unused and used trials, and the failure paths for missing products,
 * missing devices and invalid product types.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({LanDeviceServiceImpl.class})
public class LanDeviceServiceTests extends LanDeviceServiceInternal {

	@Test
	public void testUpdateDeviceProductToPremiumProductWithTrialOngoingSuccessfully() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		Date trialProductDate = Utils.constructDate(2012, 3, 1, 10, 21, 11);
		device.setTrialProductDate(trialProductDate);
		Date trialValidTo = Utils.constructDate(2012, 4, 1, 10, 21, 11);
		device.setValidTo(trialValidTo);
		device.setUser(new UserEntity(1));
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(product);
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.TRIAL);
		ProductEntity premiumProduct = new ProductEntity(4);
		expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(premiumProduct);		
		expect(productManagementService.getFeatureValue(4, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("12m");
		Date validTo = Utils.constructDate(2013, 4, 1, 10, 21, 11);
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		updatedDevice.setProductDate(currentDate);
		updatedDevice.setTrialProductDate(trialProductDate);
		updatedDevice.setValidTo(validTo);
		updatedDevice.setUser(new UserEntity(1));
		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		productManagementService.logDeviceproduct(1, 1);
		PowerMock.replayAll();

		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, DeviceProductType.PREMIUM);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		expectedResponse.setProductType(DeviceProductType.PREMIUM);
		expectedResponse.setPrevoiusProductType(DeviceProductType.TRIAL);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(validTo);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	@Test
	public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialFailureGetPremiumPeriod() throws InvalidSessionException {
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
		expect(productManagementService.getFeatureValue(4, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn(null);
		PowerMock.replayAll();
		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, DeviceProductType.PREMIUM);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	@Test
	public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialFailureGetPremiumProduct() throws InvalidSessionException {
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

		expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(null);
		PowerMock.replayAll();
		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, DeviceProductType.PREMIUM);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	@Test
	public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialFailureGetTrialPeriod() throws InvalidSessionException {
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
		expect(productManagementService.getFeatureValue(3, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn(null);		
		PowerMock.replayAll();

		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, DeviceProductType.PREMIUM);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	@Test
	public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialFailureGetTrialProduct() throws InvalidSessionException {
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
		expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(null);
		PowerMock.replayAll();

		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, DeviceProductType.PREMIUM);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	
	@Test
	public void testUpdateDeviceProductToPremiumProductWithUsedAndPassedTrialSuccessfully() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		Date trialProductDate = Utils.constructDate(2011, 3, 6, 10, 21, 11);
		device.setTrialProductDate(trialProductDate);
		device.setValidTo(null);
		device.setUser(new UserEntity(1));
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(product);
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);
		ProductEntity premiumProduct = new ProductEntity(4);
		expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(premiumProduct);		
		expect(productManagementService.getFeatureValue(4, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("12m");
		Date validTo = Utils.constructDate(2013, 3, 6, 10, 21, 11);
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		updatedDevice.setProductDate(currentDate);
		updatedDevice.setTrialProductDate(trialProductDate);
		updatedDevice.setValidTo(validTo);
		updatedDevice.setUser(new UserEntity(1));
		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		productManagementService.logDeviceproduct(1, 1);
		PowerMock.replayAll();

		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, DeviceProductType.PREMIUM);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		expectedResponse.setPrevoiusProductType(DeviceProductType.BASIC);
		expectedResponse.setProductType(DeviceProductType.PREMIUM);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(validTo);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	@Test
	public void testUpdateDeviceProductToTrialProductWithNotUsedTrialFailureGetTrialPeriod() throws InvalidSessionException {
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
		expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(product);
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);
		expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn(null);
		PowerMock.replayAll();

		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, DeviceProductType.TRIAL);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}
	
	@Test
	public void testUpdateDeviceProductFailureGetProduct() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setTrialProductDate(null);
		device.setUser(new UserEntity(1));
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(null);
		PowerMock.replayAll();

		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, DeviceProductType.TRIAL);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.FAILED_NOTFOUNDPRODUCT);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	
	
	@Test
	public void testUpdateDeviceProductFailureGetDevice() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(null);
		PowerMock.replayAll();

		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, DeviceProductType.TRIAL);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.FAILED_NOTFOUNDDEVICE);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	@Test
	public void testUpdateDeviceProductInvalidProductType() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(new LanDeviceEntity());
		PowerMock.replayAll();

		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, null);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.FAILED_INVALIDPRODUCTTYPE);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}
}
