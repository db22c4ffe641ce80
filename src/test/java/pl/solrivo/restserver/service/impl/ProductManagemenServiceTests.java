/*
 * Unit tests for ProductManagementServiceImpl that build the real service with new, wire a
 * PowerMock/EasyMock mock into each of its setters, and then drive one service method per test.
 * Each test follows the same order: record expected calls and their return values, call
 * PowerMock.replayAll, invoke the service, assert the result, then call PowerMock.verifyAll so
 * that an expected call that never happened fails the test. The mocks come from createMock, not a
 * nice mock, so a DAO or support call that a test did not record also fails. The recorded calls
 * therefore pin down exactly which lookups each code path makes and where it stops. setUp rebuilds
 * every mock before each test, so expectations and call counts never carry over.
 */
package pl.solrivo.restserver.service.impl;

import java.util.Date;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct.DeviceProductType;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.LanDeviceProductlogDAO;
import pl.solrivo.restserver.db.dao.ProductDAO;
import pl.solrivo.restserver.db.dao.ProductFeatureDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.dao.UserproductlogDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceProductlogEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.ProductfeatureEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.db.main.UserproductlogEntity;
import pl.solrivo.restserver.rest.response.GetAccountResponse;
import pl.solrivo.restserver.rest.response.GetAccountResponse.GetAccountStatus;
import pl.solrivo.restserver.rest.response.UpdateAccountStatus;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.AuthenticationUtils.Role;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

/**
 * PowerMockRunner runs each test under PowerMock's class loader, and PrepareForTest lets it
 * instrument ProductManagementServiceImpl's bytecode.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ProductManagementServiceImpl.class})
public class ProductManagemenServiceTests {

	// The real object under test; every collaborator below is a mock injected through its setters.
	private ProductManagementServiceImpl productManagementService;
	// Tests record expectations on these same references, so each field must hold the exact
	// instance that setUp handed to the service.
	private AuthenticationUtils authUtils;
	private ProductDAO productDAO;
	private ProductFeatureDAO productFeatureDAO;
	private UserproductlogDAO userproductlogDAO;
	private UserDAO userDAO;
	private ParameterService parameterService;
	private SystemSupport systemSupport;
	private LanDeviceDAO lanDeviceDAO;
	private LanDeviceProductlogDAO lanDeviceProductlogDAO;

	// Runs before every test and leaves a fresh service with fresh mocks, all in record state,
	// ready for that test's expectations.
	@Before
	public void setUp() {
		productManagementService = new ProductManagementServiceImpl();
		
		// AuthenticationUtils supplies the login check, the role check and the current user id. A
		// test that records none of its calls proves the method under test never consults the
		// session.
		authUtils = PowerMock.createMock(AuthenticationUtils.class);
		productManagementService.setAuthUtils(authUtils);

		productDAO = PowerMock.createMock(ProductDAO.class);
		productManagementService.setProductDAO(productDAO);;
		
		productFeatureDAO = PowerMock.createMock(ProductFeatureDAO.class);
		productManagementService.setProductFeatureDAO(productFeatureDAO);
		
		userproductlogDAO = PowerMock.createMock(UserproductlogDAO.class);
		productManagementService.setUserproductlogDAO(userproductlogDAO);
		
		userDAO = PowerMock.createMock(UserDAO.class);
		productManagementService.setUserDAO(userDAO);
		
		parameterService = PowerMock.createMock(ParameterService.class);
		productManagementService.setParameterService(parameterService);
		
		// SystemSupport supplies the current date that log entries are stamped with, which lets
		// tests fix the timestamp and match the saved entry exactly.
		systemSupport = PowerMock.createMock(SystemSupport.class);
		productManagementService.setSystemSupport(systemSupport);

		// Both LAN device mocks back the device product log tests and the device product type
		// checks near the end.
		lanDeviceDAO = PowerMock.createMock(LanDeviceDAO.class);
		productManagementService.setLanDeviceDAO(lanDeviceDAO);

		lanDeviceProductlogDAO = PowerMock.createMock(LanDeviceProductlogDAO.class);
		productManagementService.setLanDeviceProductlogDAO(lanDeviceProductlogDAO);

		parameterService = PowerMock.createMock(ParameterService.class);
		productManagementService.setParameterService(parameterService);
	}
	
	// The default product id comes from the PRODUCTMANAGEMENT_DEFAULT_PRODUCT_ID parameter and is
	// then looked up by id. Here the parameter yields 3, so findProductById(3) must be the call
	// made.
	@Test public void testGetDefaultProductSuccessfuly(){
		//prepare data
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterCode.PRODUCTMANAGEMENT_DEFAULT_PRODUCT_ID)).andReturn(3);
		// The entity's own id is 1, not 3, so the test shows the service returns whatever the DAO
		// gives for id 3 without comparing ids.
		ProductEntity product = new ProductEntity(1, "test", null, null);
		EasyMock.expect(productDAO.findProductById(3)).andReturn(product);
		
		// Switches every PowerMock-created mock from recording to replay; from here on, calls are
		// checked against the expectations above.
		PowerMock.replayAll();
		
		//run test
		Assert.assertEquals(product, productManagementService.getDefaultProduct());
		
		// Fails if either recorded call, the parameter read or the product lookup, was not made.
		PowerMock.verifyAll();
	}
	
	@Test public void testNotFoundGetDefaultProductSuccessfuly(){
		//prepare data
		EasyMock.expect(parameterService.getIntegerParameterValue(ParameterCode.PRODUCTMANAGEMENT_DEFAULT_PRODUCT_ID)).andReturn(3);
		// When the DAO finds nothing, getDefaultProduct passes the null through instead of
		// throwing.
		EasyMock.expect(productDAO.findProductById(3)).andReturn(null);
		
		PowerMock.replayAll();
		
		//run test
		Assert.assertEquals(null, productManagementService.getDefaultProduct());
		
		PowerMock.verifyAll();
	}

	@Test public void testGetUserFeatureValueForCurrentUserSuccessfuly() throws InvalidSessionException {
		//prepare data
		authUtils.ensureLoggedIn();
		// The ensureLoggedIn call just above is made in record state, which is how EasyMock
		// expects a void method, so it must then happen once during replay. The current user id 1
		// returned here is what the feature query must receive.
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		// The overload without a user id resolves the user from the session, and the feature code
		// reaches the DAO as its name string MAX_DEVICE_COUNT. The entity's feature value 123 is
		// returned as is.
		EasyMock.expect(productFeatureDAO.findUserProductfeature(1, "MAX_DEVICE_COUNT")).andReturn(new ProductfeatureEntity(1, "123"));
		
		PowerMock.replayAll();
		
		//run test
		Assert.assertEquals("123", productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT));
		
		PowerMock.verifyAll();
	}

	@Test public void testGetUserFeatureValueForCurrentUserProductFeatureNotFound() throws InvalidSessionException{
		//prepare data
		authUtils.ensureLoggedIn();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		// A missing feature row makes the service return null, not throw.
		EasyMock.expect(productFeatureDAO.findUserProductfeature(1, "MAX_DEVICE_COUNT")).andReturn(null);
		
		PowerMock.replayAll();
		
		//run test
		Assert.assertEquals(null, productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT));
		
		PowerMock.verifyAll();
	}

	// The overload with an explicit user id skips the session: no AuthenticationUtils call is
	// recorded, so any login check or id lookup would fail the test.
	@Test public void testGetUserFeatureValueSuccessfuly() throws InvalidSessionException {
		//prepare data
		EasyMock.expect(productFeatureDAO.findUserProductfeature(1, "MAX_DEVICE_COUNT")).andReturn(new ProductfeatureEntity(1, "123"));
		
		PowerMock.replayAll();
		
		//run test
		Assert.assertEquals("123", productManagementService.getUserFeatureValue(1, UserFeatureCode.MAX_DEVICE_COUNT));
		
		PowerMock.verifyAll();
	}

	@Test public void testGetUserFeatureValueProductFeatureNotFound() throws InvalidSessionException{
		//prepare data
		EasyMock.expect(productFeatureDAO.findUserProductfeature(1, "MAX_DEVICE_COUNT")).andReturn(null);
		
		PowerMock.replayAll();
		
		//run test
		Assert.assertEquals(null, productManagementService.getUserFeatureValue(1, UserFeatureCode.MAX_DEVICE_COUNT));
		
		PowerMock.verifyAll();
	}

	// Device features go through findDeviceProductfeature instead of the user query, again keyed
	// by the code name, here ALARM for id 1.
	@Test public void testGetDeviceFeatureValueSuccessfuly() throws InvalidSessionException {
		//prepare data
		EasyMock.expect(productFeatureDAO.findDeviceProductfeature(1, "ALARM")).andReturn(new ProductfeatureEntity(1, "123"));
		
		PowerMock.replayAll();
		
		//run test
		Assert.assertEquals("123", productManagementService.getDeviceFeatureValue(1, DeviceFeatureCode.ALARM));
		
		PowerMock.verifyAll();
	}

	// As with user features, a missing device feature gives null.
	@Test public void testGetDeviceFeatureValueProductFeatureNotFound() throws InvalidSessionException{
		//prepare data
		EasyMock.expect(productFeatureDAO.findDeviceProductfeature(1, "ALARM")).andReturn(null);
		
		PowerMock.replayAll();
		
		//run test
		Assert.assertEquals(null, productManagementService.getDeviceFeatureValue(1, DeviceFeatureCode.ALARM));
		
		PowerMock.verifyAll();
	}

	// getAccount

	@Test public void testGetAccountSuccessfuly() throws InvalidSessionException{
		//prepare data
		authUtils.ensureLoggedIn();
		// The success path reads the current user id once, loads that user, and wraps the user's
		// product in a SUCCESS response.
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		EasyMock.expect(userDAO.findUserById(1)).andReturn(TestDataUtils.prepareUserEntity());
		
		PowerMock.replayAll();
		
		//run test
		GetAccountResponse response = productManagementService.getAccount();
		
		// The test expects the user built by TestDataUtils.prepareUserEntity to carry a product
		// that converts into the same value TestDataUtils.prepareProduct builds for the name
		// DefaultName.
		GetAccountResponse excpectedResponse = new GetAccountResponse(GetAccountStatus.SUCCESS, TestDataUtils.prepareProduct("DefaultName"));
		Assert.assertEquals(excpectedResponse, response);
		
		PowerMock.verifyAll();		
	}

	@Test public void testGetAccountFailureUserNotFound() throws InvalidSessionException{
		//prepare data
		authUtils.ensureLoggedIn();
		// On the user-not-found path the service asks for the current user id a second time;
		// times(2) makes verifyAll require both calls and allows no third.
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1).times(2);
		EasyMock.expect(userDAO.findUserById(1)).andReturn(null);
		
		PowerMock.replayAll();
		
		//run test
		GetAccountResponse response = productManagementService.getAccount();
		
		// The failure response is built with the status alone, without a product.
		GetAccountResponse excpectedResponse = new GetAccountResponse(GetAccountStatus.FAILED_USERNOTFOUND);
		Assert.assertEquals(excpectedResponse, response);
		
		PowerMock.verifyAll();		
	}

	@Test public void testGetAccountFailureNoneProductAssigned() throws InvalidSessionException{
		//prepare data
		authUtils.ensureLoggedIn();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		UserEntity user = TestDataUtils.prepareUserEntity();
		// Clearing the product on an otherwise valid user drives the FAILED_NONEPRODUCTASSIGNED
		// branch, kept apart from the missing-user case.
		user.setProduct(null);
		EasyMock.expect(userDAO.findUserById(1)).andReturn(user);
		
		PowerMock.replayAll();
		
		//run test
		GetAccountResponse response = productManagementService.getAccount();
		
		GetAccountResponse excpectedResponse = new GetAccountResponse(GetAccountStatus.FAILED_NONEPRODUCTASSIGNED);
		Assert.assertEquals(excpectedResponse, response);
		
		PowerMock.verifyAll();		
	}
	
	// updateAccount 

	@Test public void testUpdateAccountSuccessfuly() throws Exception{
		//prepare data
		authUtils.ensureHasRole(Role.ADMIN);
		// The ADMIN role check is recorded as a void expectation just above. The user and the
		// product are then each loaded by id 1.
		EasyMock.expect(userDAO.findUserById(1)).andReturn(TestDataUtils.prepareUserEntity());
		ProductEntity product = TestDataUtils.prepareProductEntity("NewProduct");
		EasyMock.expect(productDAO.findProductById(1)).andReturn(product);

		// A separately built user with the new product set stands for what the service must pass
		// to updateUser. EasyMock matches the argument with equals, so the service has to set the
		// product on the loaded user before saving it.
		UserEntity userToSave = TestDataUtils.prepareUserEntity();
		userToSave.setProduct(product);
		EasyMock.expect(userDAO.updateUser(userToSave)).andReturn(userToSave);
		
		// The assignment timestamp comes from SystemSupport rather than the clock, so the log
		// entry's date is fixed and the entry can be matched.
		Date productAssignDate = Utils.constructDate(2012, 2, 27, 8, 27, 3);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(productAssignDate);
		// The unsaved log entry has no id and must equal what the service passes to save. The
		// saved copy differs only by id 1, as a stored row would.
		UserproductlogEntity userproductlog = new UserproductlogEntity();
		userproductlog.setDateAdded(productAssignDate);
		userproductlog.setUser(userToSave);
		userproductlog.setProduct(product);
		UserproductlogEntity savedUserproductlog = new UserproductlogEntity();
		savedUserproductlog.setUserproductlogId(1);
		savedUserproductlog.setDateAdded(productAssignDate);
		savedUserproductlog.setUser(userToSave);
		savedUserproductlog.setProduct(product);

		EasyMock.expect(userproductlogDAO.save(userproductlog)).andReturn(savedUserproductlog);
		
		PowerMock.replayAll();
		
		//run test
		Assert.assertEquals(UpdateAccountStatus.SUCCESS, productManagementService.updateAccount(1, 1));

		PowerMock.verifyAll();		
	}

	@Test public void testUpdateAccountFailureUserNotFound() throws InvalidSessionException{
		//prepare data
		authUtils.ensureHasRole(Role.ADMIN);
		// With no user found, no product lookup is recorded, so the service must stop at this
		// point and report FAILED_USERNOTFOUND.
		EasyMock.expect(userDAO.findUserById(1)).andReturn(null);
		
		PowerMock.replayAll();
		
		//run test
		Assert.assertEquals(UpdateAccountStatus.FAILED_USERNOTFOUND, productManagementService.updateAccount(1, 1));

		PowerMock.verifyAll();		
	}

	@Test public void testUpdateAccountFailureProductNotFound() throws InvalidSessionException{
		//prepare data
		authUtils.ensureHasRole(Role.ADMIN);
		EasyMock.expect(userDAO.findUserById(1)).andReturn(TestDataUtils.prepareUserEntity());
		// A found user with a missing product yields FAILED_PRODUCTNOTFOUND, and no update is
		// recorded, so none may be attempted.
		EasyMock.expect(productDAO.findProductById(1)).andReturn(null);
		
		PowerMock.replayAll();
		
		//run test
		Assert.assertEquals(UpdateAccountStatus.FAILED_PRODUCTNOTFOUND, productManagementService.updateAccount(1, 1));

		PowerMock.verifyAll();		
	}

	@Test public void testUpdateAccountFailureNotSavedInDatabase() throws InvalidSessionException{
		//prepare data
		authUtils.ensureHasRole(Role.ADMIN);
		EasyMock.expect(userDAO.findUserById(1)).andReturn(TestDataUtils.prepareUserEntity());
		ProductEntity product = TestDataUtils.prepareProductEntity("NewProduct");
		EasyMock.expect(productDAO.findProductById(1)).andReturn(product);

		UserEntity userToSave = TestDataUtils.prepareUserEntity();
		userToSave.setProduct(product);
		// A null from updateUser counts as a failed write. The result is ERROR, and because
		// neither getCurrentDate nor the log save is recorded, no product log entry may be
		// written.
		EasyMock.expect(userDAO.updateUser(userToSave)).andReturn(null);
		
		PowerMock.replayAll();
		
		//run test
		Assert.assertEquals(UpdateAccountStatus.ERROR, productManagementService.updateAccount(1, 1));

		PowerMock.verifyAll();		
	}

	// logUserproduct loads the user and the product by id, stamps a new entry with SystemSupport's
	// date and saves it. It returns nothing, so the calls checked by verifyAll are the whole
	// check.
	@Test public void testLogUserProductSuccessfully(){
		//prepare data
		UserEntity user = new UserEntity(1);
		EasyMock.expect(userDAO.findUserById(1)).andReturn(user);
		ProductEntity product = new ProductEntity(1);
		EasyMock.expect(productDAO.findProductById(1)).andReturn(product );
		Date currentDate = Utils.constructDate(2012, 2, 27, 8, 27, 3);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		
		UserproductlogEntity userproductlog = new UserproductlogEntity();
		userproductlog.setProduct(product);
		userproductlog.setUser(user);
		userproductlog.setDateAdded(currentDate);
		
		// The copy the DAO hands back carries id 1; the service's use of it is not asserted.
		UserproductlogEntity userproductlogSaved = new UserproductlogEntity();
		userproductlogSaved.setUserproductlogId(1);
		userproductlogSaved.setProduct(product);
		userproductlogSaved.setUser(user);
		userproductlogSaved.setDateAdded(currentDate);
		EasyMock.expect(userproductlogDAO.save(userproductlog)).andReturn(userproductlogSaved);
		
		PowerMock.replayAll();
		
		//run test
		productManagementService.logUserproduct(1, 1);

		PowerMock.verifyAll();
	}

	@Test public void testLogUserProductFailureStoreInDatabase(){
		//prepare data
		UserEntity user = new UserEntity(1);
		EasyMock.expect(userDAO.findUserById(1)).andReturn(user);
		ProductEntity product = new ProductEntity(1);
		EasyMock.expect(productDAO.findProductById(1)).andReturn(product );
		Date currentDate = Utils.constructDate(2012, 2, 27, 8, 27, 3);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		
		UserproductlogEntity userproductlog = new UserproductlogEntity();
		userproductlog.setProduct(product);
		userproductlog.setUser(user);
		userproductlog.setDateAdded(currentDate);
		// A null from save is tolerated: the method must return normally, since this test declares
		// no expected exception.
		EasyMock.expect(userproductlogDAO.save(userproductlog)).andReturn(null);
		
		PowerMock.replayAll();
		
		//run test
		productManagementService.logUserproduct(1, 1);

		PowerMock.verifyAll();
	}

	// A missing product makes logUserproduct throw IllegalArgumentException instead of saving an
	// entry.
	@Test(expected = IllegalArgumentException.class)
	public void testLogUserProductNotFoundProduct(){
		//prepare data
		UserEntity user = new UserEntity(1);
		EasyMock.expect(userDAO.findUserById(1)).andReturn(user);

		EasyMock.expect(productDAO.findProductById(1)).andReturn(null);
		
		PowerMock.replayAll();
		
		//run test
		productManagementService.logUserproduct(1, 1);

		PowerMock.verifyAll();
	}

	// A user lookup that returns null must likewise end in IllegalArgumentException.
	@Test(expected = IllegalArgumentException.class)
	public void testLogUserProductNotFoundUser(){
		//prepare data
		EasyMock.expect(userDAO.findUserById(1)).andReturn(null);

		ProductEntity product = new ProductEntity(1);
		EasyMock.expect(productDAO.findProductById(1)).andReturn(product);
		
		PowerMock.replayAll();
		
		//run test
		productManagementService.logUserproduct(1, 1);

		PowerMock.verifyAll();
	}

	// logDeviceproduct follows the same steps for LAN devices: it loads the device and the
	// product, dates the entry from SystemSupport and writes it through persist instead of save.
	@Test public void testLogDeviceProductSuccessfully(){
		//prepare data
		LanDeviceEntity device = new LanDeviceEntity(1);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		ProductEntity product = new ProductEntity(1);
		EasyMock.expect(productDAO.findProductById(1)).andReturn(product );
		Date currentDate = Utils.constructDate(2012, 2, 27, 8, 27, 3);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		
		LanDeviceProductlogEntity productlog = new LanDeviceProductlogEntity();
		productlog.setLandevice(device);
		productlog.setProduct(product);
		productlog.setDateAdded(currentDate);
		
		LanDeviceProductlogEntity productlogSaved = new LanDeviceProductlogEntity();
		productlogSaved.setLandeviceproductlogId(1);
		productlogSaved.setLandevice(device);
		productlogSaved.setProduct(product);
		productlogSaved.setDateAdded(currentDate);
		// Matched by equals against the entry built above, so the service must fill in the same
		// device, product and date.
		EasyMock.expect(lanDeviceProductlogDAO.persist(productlog)).andReturn(productlogSaved);
		
		PowerMock.replayAll();
		
		//run test
		productManagementService.logDeviceproduct(1, 1);

		PowerMock.verifyAll();
	}

	@Test public void testLogDeviceProductFailureStoreInDatabase(){
		//prepare data
		LanDeviceEntity device = new LanDeviceEntity(1);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		ProductEntity product = new ProductEntity(1);
		EasyMock.expect(productDAO.findProductById(1)).andReturn(product );
		Date currentDate = Utils.constructDate(2012, 2, 27, 8, 27, 3);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		
		LanDeviceProductlogEntity productlog = new LanDeviceProductlogEntity();
		productlog.setLandevice(device);
		productlog.setProduct(product);
		productlog.setDateAdded(currentDate);
		
		// A null from persist must not raise an exception.
		EasyMock.expect(lanDeviceProductlogDAO.persist(productlog)).andReturn(null);
		
		PowerMock.replayAll();
		
		//run test
		productManagementService.logDeviceproduct(1, 1);

		PowerMock.verifyAll();
	}

	// A device whose product id is not found is rejected with IllegalArgumentException.
	@Test(expected = IllegalArgumentException.class)
	public void testLogDeviceProductNotFoundProduct(){
		//prepare data
		LanDeviceEntity device = new LanDeviceEntity(1);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		EasyMock.expect(productDAO.findProductById(1)).andReturn(null);
		
		PowerMock.replayAll();
		
		//run test
		productManagementService.logDeviceproduct(1, 1);

		PowerMock.verifyAll();
	}

	// Here the device lookup itself returns null, which must also end in IllegalArgumentException.
	@Test(expected = IllegalArgumentException.class)
	public void testLogDeviceProductNotFoundUser(){
		//prepare data
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(null);

		ProductEntity product = new ProductEntity(1);
		EasyMock.expect(productDAO.findProductById(1)).andReturn(product);
		
		PowerMock.replayAll();
		
		//run test
		productManagementService.logDeviceproduct(1, 1);

		PowerMock.verifyAll();
	}

	// getProduct maps the product type to a user feature code, BASIC to PRODUCT_BASIC, reads that
	// feature for user 1, and uses its value basicCode as the product code to look up.
	@Test public void testGetBasicProduct(){
		//prepare data
		ProductfeatureEntity productFeature = new ProductfeatureEntity(1, "basicCode"); 
		EasyMock.expect(productFeatureDAO.findUserProductfeature(1, "PRODUCT_BASIC")).andReturn(productFeature );
		
		ProductEntity product = new ProductEntity(1);
		EasyMock.expect(productDAO.findProductByCode("basicCode")).andReturn(product );
		
		PowerMock.replayAll();
		
		//run test
		ProductEntity response = productManagementService.getProduct(1, DeviceProductType.BASIC);
		
		Assert.assertEquals(product, response);
		
		PowerMock.verifyAll();
	}

	// TRIAL takes the same path through PRODUCT_TRIAL: the feature value trialCode selects the
	// product with that code.
	@Test public void testGetTrialProduct(){
		//prepare data
		ProductfeatureEntity productFeature = new ProductfeatureEntity(1, "trialCode"); 
		EasyMock.expect(productFeatureDAO.findUserProductfeature(1, "PRODUCT_TRIAL")).andReturn(productFeature );
		
		ProductEntity product = new ProductEntity(1);
		EasyMock.expect(productDAO.findProductByCode("trialCode")).andReturn(product );
		
		PowerMock.replayAll();
		
		//run test
		ProductEntity response = productManagementService.getProduct(1, DeviceProductType.TRIAL);
		
		Assert.assertEquals(product, response);
		
		PowerMock.verifyAll();
	}

	@Test public void testGetPremiumProduct(){
		//prepare data
		ProductfeatureEntity productFeature = new ProductfeatureEntity(1, "premiumCode"); 
		// PREMIUM maps to PRODUCT_PREMIUM in the same way, and premiumCode is the code passed on
		// to findProductByCode.
		EasyMock.expect(productFeatureDAO.findUserProductfeature(1, "PRODUCT_PREMIUM")).andReturn(productFeature );
		
		ProductEntity product = new ProductEntity(1);
		EasyMock.expect(productDAO.findProductByCode("premiumCode")).andReturn(product );
		
		PowerMock.replayAll();
		
		//run test
		ProductEntity response = productManagementService.getProduct(1, DeviceProductType.PREMIUM);
		
		Assert.assertEquals(product, response);
		
		PowerMock.verifyAll();
	}

	// The feature exists but no product has the code premiumCode, so getProduct returns the DAO's
	// null.
	@Test public void testGetProductNotFoundProduct(){
		//prepare data
		ProductfeatureEntity productFeature = new ProductfeatureEntity(1, "premiumCode"); 
		EasyMock.expect(productFeatureDAO.findUserProductfeature(1, "PRODUCT_PREMIUM")).andReturn(productFeature );
		
		EasyMock.expect(productDAO.findProductByCode("premiumCode")).andReturn(null);
		
		PowerMock.replayAll();
		
		//run test
		ProductEntity response = productManagementService.getProduct(1, DeviceProductType.PREMIUM);
		
		Assert.assertEquals(null, response);
		
		PowerMock.verifyAll();
	}

	@Test public void testGetProductNotFoundProductCode(){
		// With no PRODUCT_PREMIUM feature for the user, no product lookup is recorded, so
		// getProduct must return null without calling findProductByCode.
		EasyMock.expect(productFeatureDAO.findUserProductfeature(1, "PRODUCT_PREMIUM")).andReturn(null);
		
		PowerMock.replayAll();
		
		//run test
		ProductEntity response = productManagementService.getProduct(1, DeviceProductType.PREMIUM);
		
		Assert.assertEquals(null, response);
		
		PowerMock.verifyAll();
	}

	@Test public void testGetProductNullArgumentProductType(){
		// Nothing is recorded before replay, so a null product type must lead straight to null
		// without touching any mock.
		PowerMock.replayAll();
		
		//run test
		ProductEntity response = productManagementService.getProduct(1, null);
		
		Assert.assertEquals(null, response);
		
		PowerMock.verifyAll();
	}

	@Test public void testGetProductNullArgumentUserId(){
		// A null user id likewise returns null before any DAO call, which also means the parameter
		// is a reference type rather than an int.
		PowerMock.replayAll();
		
		//run test
		ProductEntity response = productManagementService.getProduct(null, DeviceProductType.PREMIUM);
		
		Assert.assertEquals(null, response);
		
		PowerMock.verifyAll();
	}

	// getFeatureValue with a device feature code uses the general findProductfeature query rather
	// than the user or device variants, with id 1 and the name LANDEVICE_VALIDITY; the stored
	// value 1m comes back unchanged.
	@Test public void testGetFeatureValueByDeviceFeatureCode(){
		//prepare data
		ProductfeatureEntity productFeature = new ProductfeatureEntity(1, "1m");
		EasyMock.expect(productFeatureDAO.findProductfeature(1, "LANDEVICE_VALIDITY")).andReturn(productFeature);
		
		PowerMock.replayAll();
		
		//run test
		String response = productManagementService.getFeatureValue(1, DeviceFeatureCode.LANDEVICE_VALIDITY);
		
		String expectedResponse = "1m";
		Assert.assertEquals(expectedResponse, response);
		
		PowerMock.verifyAll();
	}

	@Test public void testGetFeatureValueByDeviceFeatureCodeNotFoundFeature(){
		//prepare data
		EasyMock.expect(productFeatureDAO.findProductfeature(1, "LANDEVICE_VALIDITY")).andReturn(null);
		
		PowerMock.replayAll();
		
		//run test
		String response = productManagementService.getFeatureValue(1, DeviceFeatureCode.LANDEVICE_VALIDITY);
		
		String expectedResponse = null;
		Assert.assertEquals(expectedResponse, response);
		
		PowerMock.verifyAll();
	}

	// The overload for user feature codes uses the same findProductfeature query, so CURRENCY
	// resolves to the stored value CHF.
	@Test public void testGetFeatureValueByUserFeatureCode(){
		//prepare data
		ProductfeatureEntity productFeature = new ProductfeatureEntity(1, "CHF");
		EasyMock.expect(productFeatureDAO.findProductfeature(1, "CURRENCY")).andReturn(productFeature);
		
		PowerMock.replayAll();
		
		//run test
		String response = productManagementService.getFeatureValue(1, UserFeatureCode.CURRENCY);
		
		String expectedResponse = "CHF";
		Assert.assertEquals(expectedResponse, response);
		
		PowerMock.verifyAll();
	}

	@Test public void testGetFeatureValueByUserFeatureCodeNotFoundFeature(){
		//prepare data
		EasyMock.expect(productFeatureDAO.findProductfeature(1, "CURRENCY")).andReturn(null);
		
		PowerMock.replayAll();
		
		//run test
		String response = productManagementService.getFeatureValue(1, UserFeatureCode.CURRENCY);
		
		String expectedResponse = null;
		Assert.assertEquals(expectedResponse, response);
		
		PowerMock.verifyAll();
	}

	
	//getDeviceProductType

	@Test public void testGetBasicDeviceProductType(){
		//prepare data
		LanDeviceEntity device = new LanDeviceEntity();
		// getDeviceProductType loads the device with findLanDeviceById(1, false) and compares the
		// code of the device's product with the user's PRODUCT_BASIC, PRODUCT_TRIAL and
		// PRODUCT_PREMIUM feature values in that order, returning the first type that matches.
		device.setLanDeviceId(1);
		device.setUser(new UserEntity(1));
		
		ProductEntity product = new ProductEntity();
		product.setCode("basic");
		device.setProduct(product);
		
		ProductfeatureEntity productFeature = new ProductfeatureEntity();
		productFeature.setFeatureValue("basic");

		// The code basic matches the first feature checked, so only the PRODUCT_BASIC lookup is
		// recorded, and any further lookup would be an unexpected call.
		EasyMock.expect(productFeatureDAO.findUserProductfeature(1, "PRODUCT_BASIC")).andReturn(productFeature);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1, false)).andReturn(device);
		
		PowerMock.replayAll();
		
		//run test
		DeviceProductType response = productManagementService.getDeviceProductType(1);
		
		DeviceProductType expectedResponse = DeviceProductType.BASIC;
		Assert.assertEquals(expectedResponse, response);
		
		PowerMock.verifyAll();
	}

	@Test public void testGetTrialDeviceProductType(){
		//prepare data
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(new UserEntity(1));
		
		ProductEntity product = new ProductEntity();
		product.setCode("trial");
		device.setProduct(product);
		
		ProductfeatureEntity basicProductFeature = new ProductfeatureEntity();
		basicProductFeature.setFeatureValue("basic");
		// TRIAL needs two lookups: basic does not equal the device's code trial, so the check
		// moves on to PRODUCT_TRIAL, which matches and ends the search.
		EasyMock.expect(productFeatureDAO.findUserProductfeature(1, "PRODUCT_BASIC")).andReturn(basicProductFeature);

		ProductfeatureEntity trialProductFeature = new ProductfeatureEntity();
		trialProductFeature.setFeatureValue("trial");
		EasyMock.expect(productFeatureDAO.findUserProductfeature(1, "PRODUCT_TRIAL")).andReturn(trialProductFeature);

		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1, false)).andReturn(device);
		
		PowerMock.replayAll();
		
		//run test
		DeviceProductType response = productManagementService.getDeviceProductType(1);
		
		DeviceProductType expectedResponse = DeviceProductType.TRIAL;
		Assert.assertEquals(expectedResponse, response);
		
		PowerMock.verifyAll();
	}

	@Test public void testGetPremiumDeviceProductType(){
		//prepare data
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(new UserEntity(1));
		
		ProductEntity product = new ProductEntity();
		product.setCode("premium");
		device.setProduct(product);
		
		// These mocks do not check call order, so the device lookup can be recorded first here and
		// last in the tests above.
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1, false)).andReturn(device);

		ProductfeatureEntity basicProductFeature = new ProductfeatureEntity();
		basicProductFeature.setFeatureValue("basic");
		EasyMock.expect(productFeatureDAO.findUserProductfeature(1, "PRODUCT_BASIC")).andReturn(basicProductFeature);

		ProductfeatureEntity trialProductFeature = new ProductfeatureEntity();
		trialProductFeature.setFeatureValue("trial");
		EasyMock.expect(productFeatureDAO.findUserProductfeature(1, "PRODUCT_TRIAL")).andReturn(trialProductFeature);

		ProductfeatureEntity premiumProductFeature = new ProductfeatureEntity();
		premiumProductFeature.setFeatureValue("premium");
		// PREMIUM is reached only after basic and trial both fail to match the code premium, so
		// all three feature lookups must take place.
		EasyMock.expect(productFeatureDAO.findUserProductfeature(1, "PRODUCT_PREMIUM")).andReturn(premiumProductFeature);

		
		PowerMock.replayAll();
		
		//run test
		DeviceProductType response = productManagementService.getDeviceProductType(1);
		
		DeviceProductType expectedResponse = DeviceProductType.PREMIUM;
		Assert.assertEquals(expectedResponse, response);
		
		PowerMock.verifyAll();
	}

}
