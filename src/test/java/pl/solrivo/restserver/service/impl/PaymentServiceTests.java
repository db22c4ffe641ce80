/*
 * Tests PaymentServiceImpl in isolation. Each test injects fresh EasyMock mocks for every
 * collaborator and records the calls the service must make and what they return. It then switches
 * all mocks to replay, calls one service method and verifies that every recorded call happened.
 * The tests cover starting a payment, formatting a price, listing transactions for a user or an
 * admin, handling a gateway's payment notification, resending a receipt and extending a device's
 * validity from an integration call. PowerMock intercepts `new Date()` inside the service so that
 * timestamps and order ids are predictable. Private builders produce matching entity and DTO
 * graphs, so that equality-based argument matching and assertions line up.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.junit.Assert.assertEquals;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;
import static pl.solrivo.hm.WebViewer.shared.model.DeviceProduct.DeviceProductType.BASIC;
import static pl.solrivo.hm.WebViewer.shared.model.DeviceProduct.DeviceProductType.PREMIUM;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct.DeviceProductType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice.LanDeviceConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.PaymentGateway;
import pl.solrivo.hm.WebViewer.shared.model.ResendPaymentReceiptStatus;
import pl.solrivo.hm.WebViewer.shared.model.Transaction;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse.UpdateDeviceProductStatus;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.TransactionDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.TransactionEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.ExtendValidityResponse;
import pl.solrivo.restserver.rest.response.ExtendValidityResponse.ExtendValidityStatus;
import pl.solrivo.restserver.rest.response.InitTransactionResponse;
import pl.solrivo.restserver.rest.response.InitTransactionResponse.InitTransactionStatus;
import pl.solrivo.restserver.rest.validator.CurrencyValidator;
import pl.solrivo.restserver.rest.validator.NotEmptyValidator;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EmailNotificationService.EmailCode;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.AuthenticationUtils.Role;
import pl.solrivo.restserver.test.rest.Utils;

/**
 * PowerMockRunner together with PrepareForTest on the service class is what lets
 * PowerMock.expectNew replace the `new Date()` calls made inside PaymentServiceImpl. Without the
 * annotation those tests would get a real current date and their equality-matched expectations
 * would fail.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest( PaymentServiceImpl.class )
public class PaymentServiceTests {

	/**
	 * The service under test is rebuilt before each test, so no state or injected collaborator
	 * carries over from one test to the next.
	 */
	private PaymentServiceImpl paymentService;
	
	/**
	 * These are mocks of every collaborator the service accepts through its setters. Keeping them
	 * in fields lets each test record expectations on them after setUp has injected them.
	 */
	private EmailNotificationService emailNotificationService;
	private ParameterService parameterService;
	private AuthenticationUtils authUtils;
	private TransactionDAO transactionDAO;
	private LanDeviceService lanDeviceService;
	private LanDeviceDAO lanDeviceDAO;
	private SystemSupport systemSupport;
	private CurrencyValidator currencyValidator;
	private NotEmptyValidator notEmptyValidator;
	private ProductManagementService productManagementService;

	/**
	 * Selects the gateway for the prepare helpers, which store its name() as the gateway string,
	 * either "DATATRANS" or "POSTFINANCE".
	 */
	private enum Gateway {
		DATATRANS,
		POSTFINANCE
	}

	@Before
	public void setUp() {
		// Each mock is created through PowerMock.createMock, so replayAll and verifyAll cover all
		// of them, and the assignment inside each setter call keeps a field handle for recording.
		// These are default, non-strict mocks: any call that was not recorded fails the test, but
		// the order of calls across and within mocks is not checked.
		paymentService = new PaymentServiceImpl();
		paymentService.setEmailNotificationService( emailNotificationService = createMock( EmailNotificationService.class ));
		paymentService.setParameterService( parameterService = createMock( ParameterService.class ));
		paymentService.setAuthUtils( authUtils = createMock( AuthenticationUtils.class ));
		paymentService.setTransactionDAO( transactionDAO = createMock( TransactionDAO.class ));
		paymentService.setLanDeviceService( lanDeviceService = createMock( LanDeviceService.class ));
		paymentService.setLanDeviceDAO( lanDeviceDAO = createMock( LanDeviceDAO.class ));
		paymentService.setSystemSupport( systemSupport = createMock( SystemSupport.class ));
		paymentService.setCurrencyValidator( currencyValidator = createMock( CurrencyValidator.class ));
		paymentService.setNotEmptyValidator( notEmptyValidator = createMock( NotEmptyValidator.class ));
		paymentService.setProductManagementService( productManagementService = createMock( ProductManagementService.class ));
	}
	
	/**
	 * Happy path for initTransaction with the PostFinance gateway. Calling the void ensureLoggedIn
	 * on the mock before replayAll records it as an expected call, so verifyAll fails unless the
	 * service checks the session. The order in which the expectations are written below does not
	 * constrain the service, because the mocks are not strict.
	 */
	@Test
	public void testInitPostFinanceTransactionSuccessfuly() throws Exception{
		//given
		authUtils.ensureLoggedIn();
		// The three gateway values are expected back in the response list in this order: pspId,
		// then url, then the SHA-in passphrase, matching the three parameter lookups recorded
		// later. List.equals is order-sensitive, so if the service adds them in another order the
		// assertion fails.
		String pspId = "PSPID";
		String pspUrl = "url";
		String shaIn = "shaIn";
		// The parameter holds the gateway name in lower case, while the stored transaction carries
		// "POSTFINANCE" and the response carries PaymentGateway.POSTFINANCE. The service therefore
		// has to map the value without regard to case.
		String paymentGateway = "postfinance";
		List<String> gatewayData = new ArrayList<String>();
		gatewayData.add(pspId);
		gatewayData.add(pspUrl);
		gatewayData.add(shaIn);
		Integer ldId = 1;
		String currency = "CHF";
		// The amount arrives as a product feature string. The service is expected to turn it into
		// the same BigDecimal that the test builds from that string.
		String amount = "82.80";
		String gateway = "POSTFINANCE";
		UserEntity user = new UserEntity(1, "user","user@company.example", "pass");
		LanDeviceEntity ld = new LanDeviceEntity(1, "ld", new Date(), "", "", 0, "user", "pass");
		Date timestamp = Utils.constructDate(2011, 10, 14, 9, 57, 7);
		// expectNew makes the next `new Date()` inside PaymentServiceImpl return this fixed
		// instant, 2011-10-14 09:57:07. That instant both lands on the created entity and feeds
		// the order id checked at the end.
		PowerMock.expectNew(Date.class).andReturn(timestamp);
		// transaction is the entity the service must hand to createTransaction, matched by equals.
		// savedTransaction is what the DAO hands back; only the saved copy carries an id, and that
		// id is what the order id ends with.
		TransactionEntity transaction = new TransactionEntity();
		TransactionEntity savedTransaction = new TransactionEntity();
		//when
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.CURRENCY)).andReturn(currency);
		// The current user's id, 1, is the key for the PREMIUM product lookup. The product's own
		// id, also 1, is then the key for the AMOUNT feature.
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.PREMIUM)).andReturn(new ProductEntity(1));
		expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.AMOUNT)).andReturn(amount);
		expect(authUtils.getCurrentUser()).andReturn(user);
		expect(lanDeviceDAO.findLanDeviceById(ldId)).andReturn(ld);
		// The gateway parameter is consulted only after the device has been found; the
		// device-not-found test records no parameter lookup at all.
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_GATEWAY)).andReturn(paymentGateway);
		// The id stays null because the row does not exist yet. The DAO returns the stored copy
		// with id 1.
		transaction.setTransactionId(null);
		transaction.setAmount(new BigDecimal(amount));
		transaction.setCurrency(currency);
		transaction.setLanDevice(ld);
		transaction.setTimestamp(timestamp);
		transaction.setUser(user);
		transaction.setGateway(gateway);
		Integer transactionId = 1;
		savedTransaction.setTransactionId(transactionId);
		savedTransaction.setAmount(new BigDecimal(amount));
		savedTransaction.setCurrency(currency);
		savedTransaction.setLanDevice(ld);
		savedTransaction.setTimestamp(timestamp);
		savedTransaction.setUser(user);
		expect(transactionDAO.createTransaction(transaction)).andReturn(savedTransaction);
		// The gateway credentials are read only once a transaction with an id has come back from
		// the DAO. The tests with a null saved transaction or a null id record none of these
		// lookups.
		expect(parameterService.getParameterValue(ParameterCode.POSTFINANCE_PSP_ID)).andReturn(pspId);
		expect(parameterService.getParameterValue(ParameterCode.POSTFINANCE_URL)).andReturn(pspUrl);
		expect(parameterService.getParameterValue(ParameterCode.POSTFINANCE_SHA_IN_PASSPHRASE)).andReturn(shaIn);
		replayAll();
		// Expected order id: the timestamp as yyyyMMddHHmmss gives 20111014095707, followed by the
		// transaction id 1 left-padded with zeros to six digits, 000001.
		InitTransactionResponse response  = new InitTransactionResponse(InitTransactionStatus.SUCCESS, "20111014095707000001", new BigDecimal(amount), currency, gatewayData, PaymentGateway.POSTFINANCE);
		//then
		assertEquals(response, paymentService.initTransaction(ldId));
		// verifyAll fails the test if any recorded call did not happen, including the session
		// check and the expected Date construction.
		verifyAll();
	}
	
	/**
	 * Same flow as the PostFinance case, but with the parameter set to "datatrans". This switches
	 * the credential lookups to the merchant id, URL and sign parameters, and sets the gateway
	 * recorded on the entity to "DATATRANS".
	 */
	@Test
	public void testInitDatatransTransactionSuccessfuly() throws Exception{
		//given
		authUtils.ensureLoggedIn();
		String datatransId = "id";
		String datatransUrl = "url";
		String datatransSign = "sign";
		String paymentGateway = "datatrans";
		List<String> gatewayData = new ArrayList<String>();
		// The response is expected to list the merchant id, URL and sign in that order, mirroring
		// the three Datatrans parameter lookups.
		gatewayData.add(datatransId);
		gatewayData.add(datatransUrl);
		gatewayData.add(datatransSign);
		Integer ldId = 1;
		String currency = "CHF";
		String amount = "82.80";
		String gateway = "DATATRANS";
		UserEntity user = new UserEntity(1, "user","user@company.example", "pass");
		LanDeviceEntity ld = new LanDeviceEntity(1, "ld", new Date(), "", "", 0, "user", "pass");
		Date timestamp = Utils.constructDate(2011, 10, 14, 9, 57, 7);
		PowerMock.expectNew(Date.class).andReturn(timestamp);
		TransactionEntity transaction = new TransactionEntity();
		TransactionEntity savedTransaction = new TransactionEntity();
		//when
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.CURRENCY)).andReturn(currency);
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.PREMIUM)).andReturn(new ProductEntity(1));
		expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.AMOUNT)).andReturn(amount);
		expect(authUtils.getCurrentUser()).andReturn(user);
		expect(lanDeviceDAO.findLanDeviceById(ldId)).andReturn(ld);
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_GATEWAY)).andReturn(paymentGateway);
		transaction.setTransactionId(null);
		transaction.setAmount(new BigDecimal(amount));
		transaction.setCurrency(currency);
		transaction.setLanDevice(ld);
		transaction.setTimestamp(timestamp);
		transaction.setUser(user);
		transaction.setGateway(gateway);
		Integer transactionId = 1;
		savedTransaction.setTransactionId(transactionId);
		savedTransaction.setAmount(new BigDecimal(amount));
		savedTransaction.setCurrency(currency);
		savedTransaction.setLanDevice(ld);
		savedTransaction.setTimestamp(timestamp);
		savedTransaction.setUser(user);
		expect(transactionDAO.createTransaction(transaction)).andReturn(savedTransaction);
		expect(parameterService.getParameterValue(ParameterCode.DATATRANS_MERCHANT_ID)).andReturn(datatransId);
		expect(parameterService.getParameterValue(ParameterCode.DATATRANS_URL)).andReturn(datatransUrl);
		expect(parameterService.getParameterValue(ParameterCode.DATATRANS_SIGN)).andReturn(datatransSign);
		replayAll();
		// The order id is derived the same way for either gateway: 20111014095707 followed by
		// 000001.
		InitTransactionResponse response  = new InitTransactionResponse(InitTransactionStatus.SUCCESS, "20111014095707000001", new BigDecimal(amount), currency, gatewayData, PaymentGateway.DATATRANS);
		//then
		assertEquals(response, paymentService.initTransaction(ldId));
		verifyAll();
	}
	
	/**
	 * When the user's currency feature is null, initTransaction returns a bare ERROR response and
	 * makes no other collaborator call. Nothing else is recorded, so a further call such as
	 * getCurrentUserId would fail as unexpected. The device id 0 is never looked up on this path.
	 */
	@Test
	public void testInitTransactionCurrencyProductFeatureNotFound() throws InvalidSessionException{
		//given
		authUtils.ensureLoggedIn();
		//when
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.CURRENCY)).andReturn(null);
		replayAll();
		InitTransactionResponse response  = new InitTransactionResponse(InitTransactionStatus.ERROR);
		//then
		assertEquals(response, paymentService.initTransaction(0));
		verifyAll();
	}
	
	/**
	 * A null PREMIUM product for the current user yields ERROR. On this path the test demands
	 * exactly two getCurrentUserId calls, whereas the other initTransaction paths record one.
	 * Changing how often the id is fetched here breaks verifyAll.
	 */
	@Test
	public void testInitTransactionPremiumProductNotFound() throws InvalidSessionException{
		//given
		authUtils.ensureLoggedIn();
		//when
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.CURRENCY)).andReturn("CHF");
		expect(authUtils.getCurrentUserId()).andReturn(1).times(2);
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.PREMIUM)).andReturn(null);
		replayAll();
		InitTransactionResponse response  = new InitTransactionResponse(InitTransactionStatus.ERROR);
		//then
		assertEquals(response, paymentService.initTransaction(1));
		verifyAll();
	}
	
	/**
	 * A product without an AMOUNT feature yields ERROR before the current user or device is
	 * loaded, because neither getCurrentUser nor findLanDeviceById is recorded.
	 */
	@Test
	public void testInitTransactionAmountProductFeatureNotFound() throws InvalidSessionException{
		//given
		authUtils.ensureLoggedIn();
		//when
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.CURRENCY)).andReturn("CHF");
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.PREMIUM)).andReturn(new ProductEntity(1));
		expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.AMOUNT)).andReturn(null);
		replayAll();
		InitTransactionResponse response  = new InitTransactionResponse(InitTransactionStatus.ERROR);
		//then
		assertEquals(response, paymentService.initTransaction(1));
		verifyAll();
	}
	
	/**
	 * An amount feature that does not parse as a number, here the word "amount", must come back as
	 * an ERROR response. An exception escaping initTransaction would fail the test. As with a null
	 * amount, processing stops before the user is fetched.
	 */
	@Test
	public void testInitTransactionAmountProductFeatureNotANumber() throws InvalidSessionException{
		//given
		authUtils.ensureLoggedIn();
		//when
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.CURRENCY)).andReturn("CHF");
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.PREMIUM)).andReturn(new ProductEntity(1));
		expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.AMOUNT)).andReturn("amount");
		replayAll();
		InitTransactionResponse response  = new InitTransactionResponse(InitTransactionStatus.ERROR);
		//then
		assertEquals(response, paymentService.initTransaction(1));
		verifyAll();
	}
	
	/**
	 * An unknown device id yields ERROR after the currency, product, amount and current user have
	 * been read. This happens before the gateway parameter is consulted or anything is saved. Here
	 * ensureLoggedIn is recorded after the local values, which makes no difference because call
	 * order is not checked.
	 */
	@Test
	public void testInitTransactionLanDeviceNotFound() throws InvalidSessionException{
		//given
		String currency = "CHF";
		String amount = "82.80";
		UserEntity user = new UserEntity(1, "user","user@company.example", "pass");
		//when
		authUtils.ensureLoggedIn();
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.CURRENCY)).andReturn(currency);
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.PREMIUM)).andReturn(new ProductEntity(1));
		expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.AMOUNT)).andReturn(amount);
		expect(authUtils.getCurrentUser()).andReturn(user);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(null);
		replayAll();
		InitTransactionResponse response  = new InitTransactionResponse(InitTransactionStatus.ERROR);
		//then
		assertEquals(response, paymentService.initTransaction(1));
		verifyAll();
	}
	
	/**
	 * When createTransaction returns null, the result is ERROR and no gateway credential lookups
	 * are made. The mixed-case parameter "postFinance" still has to produce gateway "POSTFINANCE"
	 * on the entity. Otherwise the entity would not equal the recorded argument and the mock would
	 * reject the call.
	 */
	@Test
	public void testInitTransactionSavedTransactionIsNULL() throws Exception{
		//given
		authUtils.ensureLoggedIn();
		Integer ldId = 1;
		String currency = "CHF";
		String amount = "82.80";
		UserEntity user = new UserEntity(1, "user","user@company.example", "pass");
		LanDeviceEntity ld = new LanDeviceEntity(1, "ld", new Date(), "", "", 0, "user", "pass");
		// Any Date works here because expectNew hands this same instance to the service, so the
		// entity it builds carries an identical timestamp.
		Date timestamp = new Date();
		PowerMock.expectNew(Date.class).andReturn(timestamp);
		TransactionEntity transaction = new TransactionEntity();
		//when
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.CURRENCY)).andReturn(currency);
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.PREMIUM)).andReturn(new ProductEntity(1));
		expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.AMOUNT)).andReturn(amount);
		expect(authUtils.getCurrentUser()).andReturn(user);
		expect(lanDeviceDAO.findLanDeviceById(ldId)).andReturn(ld);
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_GATEWAY)).andReturn("postFinance");
		transaction.setTransactionId(null);
		transaction.setAmount(new BigDecimal(amount));
		transaction.setCurrency(currency);
		transaction.setLanDevice(ld);
		transaction.setTimestamp(timestamp);
		transaction.setUser(user);
		transaction.setGateway("POSTFINANCE");
		// Returning null is the failure under test. The entity argument still has to equal the one
		// built above for the mock to accept the call.
		expect(transactionDAO.createTransaction(transaction)).andReturn(null);
		replayAll();
		InitTransactionResponse response  = new InitTransactionResponse(InitTransactionStatus.ERROR);
		//then
		assertEquals(response, paymentService.initTransaction(ldId));
		verifyAll();
	}
	
	/**
	 * A saved entity whose id is still null is handled like a failed save: the result is ERROR and
	 * the credential lookups are never reached.
	 */
	@Test
	public void testInitTransactionSavedTransactionIdIsNULL() throws Exception{
		//given
		authUtils.ensureLoggedIn();
		Integer ldId = 1;
		String currency = "CHF";
		String amount = "82.80";
		UserEntity user = new UserEntity(1, "user","user@company.example", "pass");
		LanDeviceEntity ld = new LanDeviceEntity(1, "ld", new Date(), "", "", 0, "user", "pass");
		Date timestamp = new Date();
		PowerMock.expectNew(Date.class).andReturn(timestamp);
		TransactionEntity transaction = new TransactionEntity();
		//when
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.CURRENCY)).andReturn(currency);
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.PREMIUM)).andReturn(new ProductEntity(1));
		expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.AMOUNT)).andReturn(amount);
		expect(authUtils.getCurrentUser()).andReturn(user);
		expect(lanDeviceDAO.findLanDeviceById(ldId)).andReturn(ld);
		// Upper-case "POSTFINANCE" maps to the same gateway as the lower-case and mixed-case
		// values used in the other tests.
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_GATEWAY)).andReturn("POSTFINANCE");
		transaction.setTransactionId(null);
		transaction.setAmount(new BigDecimal(amount));
		transaction.setCurrency(currency);
		transaction.setLanDevice(ld);
		transaction.setTimestamp(timestamp);
		transaction.setUser(user);
		transaction.setGateway("POSTFINANCE");
		TransactionEntity savedTransaction = new TransactionEntity();
		savedTransaction.setTransactionId(null);
		expect(transactionDAO.createTransaction(transaction)).andReturn(savedTransaction);
		replayAll();
		InitTransactionResponse response  = new InitTransactionResponse(InitTransactionStatus.ERROR);
		//then
		assertEquals(response, paymentService.initTransaction(ldId));
		verifyAll();
	}
	
	/**
	 * A null PAYMENT_GATEWAY parameter yields ERROR before any transaction is created.
	 * createTransaction is not recorded, so an attempt to save would fail as an unexpected call.
	 */
	@Test
	public void testInitTransactionNullPaymentGateway() throws Exception{
		//given
		authUtils.ensureLoggedIn();
		Integer ldId = 1;
		String currency = "CHF";
		String amount = "82.80";
		UserEntity user = new UserEntity(1, "user","user@company.example", "pass");
		LanDeviceEntity ld = new LanDeviceEntity(1, "ld", new Date(), "", "", 0, "user", "pass");
		Date timestamp = new Date();
		PowerMock.expectNew(Date.class).andReturn(timestamp);
		//when
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.CURRENCY)).andReturn(currency);
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.PREMIUM)).andReturn(new ProductEntity(1));
		expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.AMOUNT)).andReturn(amount);
		expect(authUtils.getCurrentUser()).andReturn(user);
		expect(lanDeviceDAO.findLanDeviceById(ldId)).andReturn(ld);
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_GATEWAY)).andReturn(null);
		replayAll();
		InitTransactionResponse response  = new InitTransactionResponse(InitTransactionStatus.ERROR);
		//then
		assertEquals(response, paymentService.initTransaction(ldId));
		verifyAll();
	}
	
	/**
	 * getAmountWithCurrency joins the user's currency and the product's amount feature with one
	 * space, so "CHF" and "82.80" give "CHF 82.80". The product is looked up for the current user
	 * and the requested product type.
	 */
	@Test
	public void testGetAmountWithCurrencySuccess() throws Exception{
		//given
		String currency = "CHF";
		String amount = "82.80";
		//when
		authUtils.ensureLoggedIn();
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.CURRENCY)).andReturn(currency);
		expect(authUtils.getCurrentUserId()).andReturn(1);
		// The product id set here, 1, is what the service must pass to getFeatureValue. The name,
		// code and empty feature set only complete the entity.
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		product.setCode("productCode");
		product.setProductfeatures(new HashSet<>());
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.PREMIUM)).andReturn(product);
		expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.AMOUNT)).andReturn(amount);
		replayAll();
		String response  = "CHF 82.80";
		//then
		assertEquals(response, paymentService.getAmountWithCurrency(DeviceProductType.PREMIUM));
		verifyAll();
	}
	
	/**
	 * With no currency the method returns null and does not go on to fetch the user id or the
	 * product; neither call is recorded.
	 */
	@Test
	public void testGetAmountWithCurrencyCurrencyIsNULL() throws Exception{
		//given
		String currency = null;
		//when
		authUtils.ensureLoggedIn();
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.CURRENCY)).andReturn(currency);
		replayAll();
		String response  = null;
		//then
		assertEquals(response, paymentService.getAmountWithCurrency(DeviceProductType.PREMIUM));
		verifyAll();
	}
	
	/**
	 * A null amount feature makes the whole result null, not a string that merely starts with the
	 * currency.
	 */
	@Test
	public void testGetAmountWithCurrencyAmountIsNULL() throws Exception{
		//given
		String currency = "CHF";
		String amount = null;
		//when
		authUtils.ensureLoggedIn();
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.CURRENCY)).andReturn(currency);
		expect(authUtils.getCurrentUserId()).andReturn(1);
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		product.setCode("productCode");
		product.setProductfeatures(new HashSet<>());
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.PREMIUM)).andReturn(product);
		expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.AMOUNT)).andReturn(amount);
		replayAll();
		String response  = null;
		//then
		assertEquals(response, paymentService.getAmountWithCurrency(DeviceProductType.PREMIUM));
		verifyAll();
	}
	
	/**
	 * getTransactions scopes the DAO query to the current user id and passes the date range and
	 * status through unchanged. It then converts each entity into a shared-model Transaction. The
	 * assertion relies on the two builders below producing an entity and a DTO that the service's
	 * conversion maps onto each other.
	 */
	@Test
	public void testGetTransactionsSuccessfully() throws InvalidSessionException{
		//given
		authUtils.ensureLoggedIn();
		// The id returned here becomes the first argument of the user-scoped findTransactions
		// overload.
		expect(authUtils.getCurrentUserId()).andReturn(1);
		Date dateFrom = Utils.constructDate(2011, 11, 15, 10, 11, 11);
		Date dateTo = Utils.constructDate(2011, 11, 20, 10, 11, 11);
		List<TransactionEntity> foundTransactions = new ArrayList<TransactionEntity>();
		// Amounts go through new BigDecimal(float), which keeps the float's exact binary value
		// rather than exactly 3.3. Both builders use the same constructor, so the values still
		// compare equal.
		foundTransactions.add(buildTransactionEntity(1, Utils.constructDate(2011, 11, 28, 9, 12, 45), "PLN", 3.3F, "111", "OK"));
		foundTransactions.add(buildTransactionEntity(2, Utils.constructDate(2011, 11, 29, 10, 23, 32), "PLN", 3.23F, "222", "OK"));
		//when
		expect(transactionDAO.findTransactions(1, dateFrom, dateTo, "OK")).andReturn(foundTransactions);
		replayAll();
		List<Transaction> expectedResponse = new ArrayList<Transaction>();
		expectedResponse.add(buildTransaction(1, Utils.constructDate(2011, 11, 28, 9, 12, 45), "PLN", 3.3F, "111", "OK"));
		expectedResponse.add(buildTransaction(2, Utils.constructDate(2011, 11, 29, 10, 23, 32), "PLN", 3.23F, "222", "OK"));
		List<Transaction> response = paymentService.getTransactions(dateFrom, dateTo, "OK");
		//then
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	/**
	 * A null DAO result is passed back to the caller as null, not as an empty list.
	 */
	@Test
	public void testGetTransactionsFailure() throws InvalidSessionException {
		//given
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		Date dateFrom = Utils.constructDate(2011, 11, 15, 10, 11, 11);
		Date dateTo = Utils.constructDate(2011, 11, 20, 10, 11, 11);
		//when
		expect(transactionDAO.findTransactions(1, dateFrom, dateTo, "OK")).andReturn(null);
		replayAll();
		List<Transaction> response = paymentService.getTransactions(dateFrom, dateTo, "OK");
		//then
		assertEquals(null, response);
		verifyAll();
	}
	
	/**
	 * The admin variant checks for the ADMIN role instead of a login and does not read the current
	 * user id. Its third argument, "heh" here, reaches the DAO as given, alongside the dates and
	 * the status.
	 */
	@Test
	public void testGetTransactionsAsAdminSuccessfully() throws InvalidSessionException{
		//given
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		Date dateFrom = Utils.constructDate(2011, 11, 15, 10, 11, 11);
		Date dateTo = Utils.constructDate(2011, 11, 20, 10, 11, 11);
		List<TransactionEntity> foundTransactions = new ArrayList<TransactionEntity>();
		foundTransactions.add(buildTransactionEntity(1, Utils.constructDate(2011, 11, 28, 9, 12, 45), "PLN", 3.3F, "111", "OK"));
		foundTransactions.add(buildTransactionEntity(2, Utils.constructDate(2011, 11, 29, 10, 23, 32), "PLN", 3.23F, "222", "OK"));
		//when
		expect(transactionDAO.findTransactions(dateFrom, dateTo, "heh", "OK")).andReturn(foundTransactions);
		replayAll();
		List<Transaction> expectedResponse = new ArrayList<Transaction>();
		expectedResponse.add(buildTransaction(1, Utils.constructDate(2011, 11, 28, 9, 12, 45), "PLN", 3.3F, "111", "OK"));
		expectedResponse.add(buildTransaction(2, Utils.constructDate(2011, 11, 29, 10, 23, 32), "PLN", 3.23F, "222", "OK"));
		List<Transaction> response = paymentService.getTransactionsAsAdmin(dateFrom, dateTo, "heh", "OK");
		//then
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	/**
	 * As in the user variant, a null DAO result comes back as null.
	 */
	@Test
	public void testGetTransactionsAsAdminFailure() throws InvalidSessionException {
		//given
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		Date dateFrom = Utils.constructDate(2011, 11, 15, 10, 11, 11);
		Date dateTo = Utils.constructDate(2011, 11, 20, 10, 11, 11);
		//when
		expect(transactionDAO.findTransactions(dateFrom, dateTo, "heh", "OK")).andReturn(null);
		replayAll();
		List<Transaction> response = paymentService.getTransactionsAsAdmin(dateFrom, dateTo, "heh", "OK");
		//then
		assertEquals(null, response);
		verifyAll();
	}
	
	
	/**
	 * Builds the entity side of a transaction graph, with its user, device and product, all set to
	 * fixed values. buildTransaction must stay field for field aligned with it, because the list
	 * tests compare the service's conversion of these entities against those DTOs.
	 */
	private TransactionEntity buildTransactionEntity(Integer transactionId, Date timestamp, String currency, float amount, String refNr, String status) {
		TransactionEntity transaction = new TransactionEntity();
		transaction.setTransactionId(transactionId);
		transaction.setTimestamp(timestamp);
		transaction.setCurrency(currency);
		transaction.setAmount(new BigDecimal(amount));
		transaction.setReferenceNr(refNr);
		transaction.setStatus(status);
		transaction.setValidTo(Utils.constructDate(2014, 10, 10));
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setUsername("test");
		user.setEmail("test@test.pl");
		// Deleted is stored here as the integer 0, and the matching DTO expects false.
		user.setDeleted(0);
		user.setFirstname("firstname");
		user.setLastname("lastname");
		user.setAddress("address");
		user.setTown("town");
		user.setZipCode("zipCode");
		user.setState("state");
		user.setCountry("PL");
		user.setLanguage("en");
		user.setMailing(false);
		transaction.setUser(user);
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		product.setCode("productCode");
		product.setProductfeatures(new HashSet<>());
		// The device keeps its login under setUsername here, while the DTO side expects the same
		// value under setUser.
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setName("Camera #1");
		device.setMac("11:22:33:44:55:66");
		device.setIpAddress("127.0.0.1");
		device.setPort(80);
		device.setUsername("admin");
		device.setPass("admin");
		device.setConfigurationStatus(LanDeviceConfigurationStatus.OK);
		device.setProduct(product);
		transaction.setLanDevice(device);
		return transaction;
	}

	/**
	 * Builds the DTO the service is expected to produce from buildTransactionEntity's output given
	 * the same arguments. The entity never sets fields such as the capability flags, deleted,
	 * recording and configurationStatusChanged. The expected DTO holds false for each of them and
	 * an empty parameter list.
	 */
	private Transaction buildTransaction(Integer transactionId, Date timestamp, String currency, float amount, String refNr, String status) {
		Transaction transaction = new Transaction();
		transaction.setTransactionId(transactionId);
		transaction.setTimestamp(timestamp);
		transaction.setCurrency(currency);
		transaction.setAmount(new BigDecimal(amount));
		transaction.setReferenceNr(refNr);
		transaction.setStatus(status);
		transaction.setValidTo(Utils.constructDate(2014, 10, 10));
		User user = new User();
		user.setId(1);
		user.setUsername("test");
		user.setEmail("test@test.pl");
		user.setDeleted(false);
		user.setFirstname("firstname");
		user.setLastname("lastname");
		user.setAddress("address");
		user.setTown("town");
		user.setZipCode("zipCode");
		user.setState("state");
		user.setCountry("PL");
		user.setLanguage("en");
		user.setMailing(false);
		transaction.setUser(user);
		DeviceProduct deviceProduct = new DeviceProduct();
		deviceProduct.setProductId(1);
		deviceProduct.setName("productName");
		deviceProduct.setCode("productCode");
		LanDevice device = new LanDevice();
		device.setLanDeviceId(1);
		device.setName("Camera #1");
		device.setMac("11:22:33:44:55:66");
		device.setIpAddress("127.0.0.1");
		device.setPort(80);
		device.setUser("admin");
		device.setPass("admin");
		device.setHasPrivacyButtonControl(false);
		device.setDeleted(false);
		device.setRecording(false);
		device.setHasAudioDetection(false);
		device.setHasHome(false);
		device.setHasIllumination(false);
		device.setHasLedControl(false);
		device.setHasMotionDetection(false);
		device.setHasPan(false);
		device.setHasPrivacyButtonControl(false);
		device.setHasTilt(false);
		device.setHasZoom(false);
		device.setNeedsRestartAfterNetworkChanges(false);
		device.setConfigurationStatus(LanDeviceConfigurationStatus.OK);
		device.setConfigurationStatusChanged(false);
		device.setLanDeviceParams(new ArrayList<>());
		device.setProduct(deviceProduct);
		transaction.setLanDevice(device);
		return transaction;
	}
	
	/**
	 * Full success path of processPaymentNotification. The order id "20111013123456000014" splits
	 * into the timestamp 2011-10-13 12:34:56 and the transaction id 14, which together locate the
	 * transaction. No session or role check is recorded, so this path makes no authUtils call.
	 */
	@Test
	public void testProcessPaymentNotificationWithDefaultEmailTemplate() throws InvalidSessionException {
		//given
		Date timestamp = Utils.constructDate(2011, 10, 13, 12, 34, 56);
		// The stored transaction starts with a null status, reference, validity, raw response and
		// payment type, so the success branch runs in full.
		TransactionEntity transaction = prepareTransactionEntity(timestamp, null, null, null, null, Gateway.DATATRANS, null);
		//when
		expect(transactionDAO.findTransactionByIdAndTimestamp(14, timestamp)).andReturn(transaction);
		Date prolongValidTo = Utils.constructDate(2011, 11, 13, 12, 34, 56);
		// The response carries only a status and validTo. With no previous or new product type
		// set, and no template features on the product, the default PAYMENT_CONFIRMATION template
		// is chosen.
		UpdateDeviceProductResponse updateDeviceProductResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		updateDeviceProductResponse.setValidTo(prolongValidTo);
		// The device passed on is the entity found by the lookup, and the target type is PREMIUM
		// in every notification test.
		expect(lanDeviceService.updateDeviceProduct(transaction.getLanDevice(), DeviceProduct.DeviceProductType.PREMIUM)).andReturn(updateDeviceProductResponse);
		// This is the DTO form of the updated transaction. Its User is what getUserPlaceholders
		// and the user's sendEmail receive, and EasyMock matches that argument by equals.
		Transaction transactionDto = prepareTransaction(timestamp, "success", "12092917", prolongValidTo, "rawResponse", Gateway.DATATRANS, "VIS");
		// %VALID_TO% is the new validTo as yyyy-MM-dd and %DATE% is the transaction timestamp in
		// the same format. %AMOUNT% is the stored 4.99, and %PAYMENT_METHOD% is the DATATRANS code
		// "VIS" shown as "VISA". %USERNAME% comes from the user placeholder map returned below,
		// merged into the same map.
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%VALID_TO%", "2011-11-13");
		placeholders.put("%REFERENCE_NR%", "12092917");
		placeholders.put("%AMOUNT%", "4.99");
		placeholders.put("%CURRENCY%", "CHF");
		placeholders.put("%CAMERA_NAME%", "Camera name");
		placeholders.put("%CAMERA_MAC%", "Camera mac");
		placeholders.put("%DATE%", "2011-10-13");
		placeholders.put("%PAYMENT_METHOD%", "VISA");
		placeholders.put("%USERNAME%", "user username");
		Map<String, String> userPlaceholders = new HashMap<String, String>();
		userPlaceholders.put("%USERNAME%", "user username");
		expect(emailNotificationService.getUserPlaceholders(transactionDto.getUser())).andReturn(userPlaceholders);
		// The operator address comes from the PAYMENT_NOTIFICATION_EMAIL parameter. The operator
		// message is sent in "en" while the user's language is "user language", so it does not
		// follow the user's setting.
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_NOTIFICATION_EMAIL)).andReturn("paymentOperatorEmail");
		expect(emailNotificationService.sendEmail("paymentOperatorEmail", EmailCode.PAYMENT_OPERATOR_NOTIFICATION, "en", placeholders, null)).andReturn(true);
		// The user's copy goes through the overload that takes the User DTO and a template code
		// string. The default template is passed as the enum constant's name.
		expect(emailNotificationService.sendEmail(transactionDto.getUser(), EmailCode.PAYMENT_CONFIRMATION.name(), placeholders, null)).andReturn(true);
		// This is the entity the service saves: the looked-up transaction plus status "success",
		// reference "12092917", the validTo from the product update, the raw response, and the
		// payment code. The code is stored as received, "VIS", not as "VISA".
		TransactionEntity transactionSaved = prepareTransactionEntity(timestamp, "success", "12092917", prolongValidTo, "rawResponse", Gateway.DATATRANS, "VIS");
		expect(transactionDAO.updateTransaction(transactionSaved)).andReturn(transactionSaved);
		replayAll();
		//then
		paymentService.processPaymentNotification("20111013123456000014", "success", "12092917", "VIS", "rawResponse");
		verifyAll();
	}
	
	/**
	 * The device's product carries both template features, and the product type is PREMIUM before
	 * and after the update. The user therefore gets the template named by the CONT feature,
	 * "contProductEmailCode".
	 */
	@Test
	public void testProcessPaymentNotificationWithDediacatedEmailTemplateWithoutProductChange() throws InvalidSessionException {
		//given
		Date timestamp = Utils.constructDate(2011, 10, 13, 12, 34, 56);
		TransactionEntity transaction = prepareTransactionEntity(timestamp, null, null, null, null, Gateway.DATATRANS, null);
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.PAYMENT_CONFIRMATION_CONT_EMAIL_TEMPLATE, "contProductEmailCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.PAYMENT_CONFIRMATION_NEW_EMAIL_TEMPLATE, "newProductEmailCode");
		// The product with the two template features replaces the featureless product that
		// prepareTransactionEntity attached.
		transaction.getLanDevice().setProduct(productBuilder.getProduct());
		//when
		expect(transactionDAO.findTransactionByIdAndTimestamp(14, timestamp)).andReturn(transaction);
		Date prolongValidTo = Utils.constructDate(2011, 11, 13, 12, 34, 56);
		UpdateDeviceProductResponse updateDeviceProductResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		updateDeviceProductResponse.setValidTo(prolongValidTo);
		updateDeviceProductResponse.setPrevoiusProductType(PREMIUM);
		updateDeviceProductResponse.setProductType(PREMIUM);
		expect(lanDeviceService.updateDeviceProduct(transaction.getLanDevice(), DeviceProduct.DeviceProductType.PREMIUM)).andReturn(updateDeviceProductResponse);
		Transaction transactionDto = prepareTransaction(timestamp, "success", "12092917", prolongValidTo, "rawResponse", Gateway.DATATRANS, "VIS");
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%VALID_TO%", "2011-11-13");
		placeholders.put("%REFERENCE_NR%", "12092917");
		placeholders.put("%AMOUNT%", "4.99");
		placeholders.put("%CURRENCY%", "CHF");
		placeholders.put("%CAMERA_NAME%", "Camera name");
		placeholders.put("%CAMERA_MAC%", "Camera mac");
		placeholders.put("%DATE%", "2011-10-13");
		placeholders.put("%PAYMENT_METHOD%", "VISA");
		placeholders.put("%USERNAME%", "user username");
		Map<String, String> userPlaceholders = new HashMap<String, String>();
		userPlaceholders.put("%USERNAME%", "user username");
		expect(emailNotificationService.getUserPlaceholders(transactionDto.getUser())).andReturn(userPlaceholders);
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_NOTIFICATION_EMAIL)).andReturn("paymentOperatorEmail");
		expect(emailNotificationService.sendEmail("paymentOperatorEmail", EmailCode.PAYMENT_OPERATOR_NOTIFICATION, "en", placeholders, null)).andReturn(true);
		expect(emailNotificationService.sendEmail(transactionDto.getUser(), "contProductEmailCode", placeholders, null)).andReturn(true);
		TransactionEntity transactionSaved = prepareTransactionEntity(timestamp, "success", "12092917", prolongValidTo, "rawResponse", Gateway.DATATRANS, "VIS");
		// The saved entity must carry the same product, or the equals match on updateTransaction
		// fails.
		transactionSaved.getLanDevice().setProduct(productBuilder.getProduct());
		expect(transactionDAO.updateTransaction(transactionSaved)).andReturn(transactionSaved);
		replayAll();
		//then
		paymentService.processPaymentNotification("20111013123456000014", "success", "12092917", "VIS", "rawResponse");
		verifyAll();
	}
	
	/**
	 * When the update response reports BASIC before and PREMIUM after, the NEW feature's template,
	 * "newProductEmailCode", is used instead of the CONT one.
	 */
	@Test
	public void testProcessPaymentNotificationWithDediacatedEmailTemplateWithProductChange() throws InvalidSessionException {
		//given
		Date timestamp = Utils.constructDate(2011, 10, 13, 12, 34, 56);
		TransactionEntity transaction = prepareTransactionEntity(timestamp, null, null, null, null, Gateway.DATATRANS, null);
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		product.setCode("productCode");
		product.setProductfeatures(new HashSet<>());
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.PAYMENT_CONFIRMATION_CONT_EMAIL_TEMPLATE, "contProductEmailCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.PAYMENT_CONFIRMATION_NEW_EMAIL_TEMPLATE, "newProductEmailCode");
		transaction.getLanDevice().setProduct(productBuilder.getProduct());
		//when
		expect(transactionDAO.findTransactionByIdAndTimestamp(14, timestamp)).andReturn(transaction);
		Date prolongValidTo = Utils.constructDate(2011, 11, 13, 12, 34, 56);
		UpdateDeviceProductResponse updateDeviceProductResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		updateDeviceProductResponse.setValidTo(prolongValidTo);
		updateDeviceProductResponse.setPrevoiusProductType(BASIC);
		updateDeviceProductResponse.setProductType(PREMIUM);
		expect(lanDeviceService.updateDeviceProduct(transaction.getLanDevice(), DeviceProduct.DeviceProductType.PREMIUM)).andReturn(updateDeviceProductResponse);
		Transaction transactionDto = prepareTransaction(timestamp, "success", "12092917", prolongValidTo, "rawResponse", Gateway.DATATRANS, "VIS");
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%VALID_TO%", "2011-11-13");
		placeholders.put("%REFERENCE_NR%", "12092917");
		placeholders.put("%AMOUNT%", "4.99");
		placeholders.put("%CURRENCY%", "CHF");
		placeholders.put("%CAMERA_NAME%", "Camera name");
		placeholders.put("%CAMERA_MAC%", "Camera mac");
		placeholders.put("%DATE%", "2011-10-13");
		placeholders.put("%PAYMENT_METHOD%", "VISA");
		placeholders.put("%USERNAME%", "user username");
		Map<String, String> userPlaceholders = new HashMap<String, String>();
		userPlaceholders.put("%USERNAME%", "user username");
		expect(emailNotificationService.getUserPlaceholders(transactionDto.getUser())).andReturn(userPlaceholders);
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_NOTIFICATION_EMAIL)).andReturn("paymentOperatorEmail");
		expect(emailNotificationService.sendEmail("paymentOperatorEmail", EmailCode.PAYMENT_OPERATOR_NOTIFICATION, "en", placeholders, null)).andReturn(true);
		expect(emailNotificationService.sendEmail(transactionDto.getUser(), "newProductEmailCode", placeholders, null)).andReturn(true);
		TransactionEntity transactionSaved = prepareTransactionEntity(timestamp, "success", "12092917", prolongValidTo, "rawResponse", Gateway.DATATRANS, "VIS");
		transactionSaved.getLanDevice().setProduct(productBuilder.getProduct());
		expect(transactionDAO.updateTransaction(transactionSaved)).andReturn(transactionSaved);
		replayAll();
		//then
		paymentService.processPaymentNotification("20111013123456000014", "success", "12092917", "VIS", "rawResponse");
		verifyAll();
	}
	
	/**
	 * A null payment code from the gateway leaves %PAYMENT_METHOD% as an empty string and is
	 * stored as null on the entity. The rest of the success path is unchanged.
	 */
	@Test
	public void testProcessPaymentNotificationWithNullPaymentMethod() throws InvalidSessionException {
		//given
		Date timestamp = Utils.constructDate(2011, 10, 13, 12, 34, 56);
		TransactionEntity transaction = prepareTransactionEntity(timestamp, null, null, null, null, Gateway.DATATRANS, null);
		//when
		expect(transactionDAO.findTransactionByIdAndTimestamp(14, timestamp)).andReturn(transaction);
		Date prolongValidTo = Utils.constructDate(2011, 11, 13, 12, 34, 56);
		UpdateDeviceProductResponse updateDeviceProductResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		updateDeviceProductResponse.setValidTo(prolongValidTo);
		expect(lanDeviceService.updateDeviceProduct(transaction.getLanDevice(), DeviceProduct.DeviceProductType.PREMIUM)).andReturn(updateDeviceProductResponse);
		Transaction transactionDto = prepareTransaction(timestamp, "success", "12092917", prolongValidTo, "rawResponse", Gateway.DATATRANS, null);
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%VALID_TO%", "2011-11-13");
		placeholders.put("%REFERENCE_NR%", "12092917");
		placeholders.put("%AMOUNT%", "4.99");
		placeholders.put("%CURRENCY%", "CHF");
		placeholders.put("%CAMERA_NAME%", "Camera name");
		placeholders.put("%CAMERA_MAC%", "Camera mac");
		placeholders.put("%DATE%", "2011-10-13");
		placeholders.put("%PAYMENT_METHOD%", "");
		placeholders.put("%USERNAME%", "user username");
		Map<String, String> userPlaceholders = new HashMap<String, String>();
		userPlaceholders.put("%USERNAME%", "user username");
		expect(emailNotificationService.getUserPlaceholders(transactionDto.getUser())).andReturn(userPlaceholders);
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_NOTIFICATION_EMAIL)).andReturn("paymentOperatorEmail");
		expect(emailNotificationService.sendEmail("paymentOperatorEmail", EmailCode.PAYMENT_OPERATOR_NOTIFICATION, "en", placeholders, null)).andReturn(true);
		expect(emailNotificationService.sendEmail(transactionDto.getUser(), EmailCode.PAYMENT_CONFIRMATION.name(), placeholders, null)).andReturn(true);
		TransactionEntity transactionSaved = prepareTransactionEntity(timestamp, "success", "12092917", prolongValidTo, "rawResponse", Gateway.DATATRANS, null);
		expect(transactionDAO.updateTransaction(transactionSaved)).andReturn(transactionSaved);
		replayAll();
		//then
		paymentService.processPaymentNotification("20111013123456000014", "success", "12092917", null, "rawResponse");
		verifyAll();
	}
	
	/**
	 * For a POSTFINANCE transaction the code "VIS" is not translated, so %PAYMENT_METHOD% is
	 * empty. The code itself is still stored on the saved entity.
	 */
	@Test
	public void testProcessPaymentNotificationForPosfincence() throws InvalidSessionException {
		//given
		Date timestamp = Utils.constructDate(2011, 10, 13, 12, 34, 56);
		TransactionEntity transaction = prepareTransactionEntity(timestamp, null, null, null, null, Gateway.POSTFINANCE, null);
		//when
		expect(transactionDAO.findTransactionByIdAndTimestamp(14, timestamp)).andReturn(transaction);
		Date prolongValidTo = Utils.constructDate(2011, 11, 13, 12, 34, 56);
		UpdateDeviceProductResponse updateDeviceProductResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		updateDeviceProductResponse.setValidTo(prolongValidTo);
		expect(lanDeviceService.updateDeviceProduct(transaction.getLanDevice(), DeviceProduct.DeviceProductType.PREMIUM)).andReturn(updateDeviceProductResponse);
		Transaction transactionDto = prepareTransaction(timestamp, "success", "12092917", prolongValidTo, "rawResponse", Gateway.POSTFINANCE, "VIS");
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%VALID_TO%", "2011-11-13");
		placeholders.put("%REFERENCE_NR%", "12092917");
		placeholders.put("%AMOUNT%", "4.99");
		placeholders.put("%CURRENCY%", "CHF");
		placeholders.put("%CAMERA_NAME%", "Camera name");
		placeholders.put("%CAMERA_MAC%", "Camera mac");
		placeholders.put("%DATE%", "2011-10-13");
		placeholders.put("%PAYMENT_METHOD%", "");
		placeholders.put("%USERNAME%", "user username");
		Map<String, String> userPlaceholders = new HashMap<String, String>();
		userPlaceholders.put("%USERNAME%", "user username");
		expect(emailNotificationService.getUserPlaceholders(transactionDto.getUser())).andReturn(userPlaceholders);
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_NOTIFICATION_EMAIL)).andReturn("paymentOperatorEmail");
		expect(emailNotificationService.sendEmail("paymentOperatorEmail", EmailCode.PAYMENT_OPERATOR_NOTIFICATION, "en", placeholders, null)).andReturn(true);
		expect(emailNotificationService.sendEmail(transactionDto.getUser(), EmailCode.PAYMENT_CONFIRMATION.name(), placeholders, null)).andReturn(true);
		TransactionEntity transactionSaved = prepareTransactionEntity(timestamp, "success", "12092917", prolongValidTo, "rawResponse", Gateway.POSTFINANCE, "VIS");
		expect(transactionDAO.updateTransaction(transactionSaved)).andReturn(transactionSaved);
		replayAll();
		//then
		paymentService.processPaymentNotification("20111013123456000014", "success", "12092917", "VIS", "rawResponse");
		verifyAll();
	}
	
	/**
	 * A null result from updateTransaction does not raise out of processPaymentNotification. The
	 * product update and both emails are still expected.
	 */
	@Test
	public void testProcessPaymentNotificationFailureUpdateTransaction() throws InvalidSessionException {
		//given
		Date timestamp = Utils.constructDate(2011, 10, 13, 12, 34, 56);
		TransactionEntity transaction = prepareTransactionEntity(timestamp, null, null, null, null, Gateway.DATATRANS, null);
		//when
		expect(transactionDAO.findTransactionByIdAndTimestamp(14, timestamp)).andReturn(transaction);
		Date prolongValidTo = Utils.constructDate(2011, 11, 13, 12, 34, 56);
		UpdateDeviceProductResponse updateDeviceProductResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		updateDeviceProductResponse.setValidTo(prolongValidTo);
		expect(lanDeviceService.updateDeviceProduct(transaction.getLanDevice(), DeviceProduct.DeviceProductType.PREMIUM)).andReturn(updateDeviceProductResponse);
		Transaction transactionDto = prepareTransaction(timestamp, "success", "12092917", prolongValidTo, "rawResponse", Gateway.DATATRANS, "VIS");
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%VALID_TO%", "2011-11-13");
		placeholders.put("%REFERENCE_NR%", "12092917");
		placeholders.put("%AMOUNT%", "4.99");
		placeholders.put("%CURRENCY%", "CHF");
		placeholders.put("%CAMERA_NAME%", "Camera name");
		placeholders.put("%CAMERA_MAC%", "Camera mac");
		placeholders.put("%DATE%", "2011-10-13");
		placeholders.put("%PAYMENT_METHOD%", "VISA");
		placeholders.put("%USERNAME%", "user username");
		Map<String, String> userPlaceholders = new HashMap<String, String>();
		userPlaceholders.put("%USERNAME%", "user username");
		expect(emailNotificationService.getUserPlaceholders(transactionDto.getUser())).andReturn(userPlaceholders);
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_NOTIFICATION_EMAIL)).andReturn("paymentOperatorEmail");
		expect(emailNotificationService.sendEmail("paymentOperatorEmail", EmailCode.PAYMENT_OPERATOR_NOTIFICATION, "en", placeholders, null)).andReturn(true);
		expect(emailNotificationService.sendEmail(transactionDto.getUser(), EmailCode.PAYMENT_CONFIRMATION.name(), placeholders, null)).andReturn(true);
		TransactionEntity transactionSaved = prepareTransactionEntity(timestamp, "success", "12092917", prolongValidTo, "rawResponse", Gateway.DATATRANS, "VIS");
		expect(transactionDAO.updateTransaction(transactionSaved)).andReturn(null);
		replayAll();
		//then
		paymentService.processPaymentNotification("20111013123456000014", "success", "12092917", "VIS", "rawResponse");
		verifyAll();
	}
	
	/**
	 * When the product update returns ERROR, no placeholders are built and no email goes out. The
	 * transaction is still saved with status "success" and a null validTo, because the response
	 * supplied no date.
	 */
	@Test
	public void testProcessPaymentNotificationFailureProlongDeviceValidity() throws InvalidSessionException {
		//given
		Date timestamp = Utils.constructDate(2011, 10, 13, 12, 34, 56);
		TransactionEntity transaction = prepareTransactionEntity(timestamp, null, null, null, null, Gateway.DATATRANS, null);
		//when
		expect(transactionDAO.findTransactionByIdAndTimestamp(14, timestamp)).andReturn(transaction);
		UpdateDeviceProductResponse updateDeviceProductResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);
		expect(lanDeviceService.updateDeviceProduct(transaction.getLanDevice(), DeviceProduct.DeviceProductType.PREMIUM)).andReturn(updateDeviceProductResponse);
		TransactionEntity transactionSaved = prepareTransactionEntity(timestamp, "success", "12092917", null, "rawResponse", Gateway.DATATRANS, "VIS");
		expect(transactionDAO.updateTransaction(transactionSaved)).andReturn(transactionSaved);
		replayAll();
		//then
		paymentService.processPaymentNotification("20111013123456000014", "success", "12092917", "VIS", "rawResponse");
		verifyAll();
	}
	
	/**
	 * A failed user confirmation, false from sendEmail, does not stop the transaction from being
	 * saved.
	 */
	@Test
	public void testProcessPaymentNotificationFailureSendPaymentConfiramtion() throws InvalidSessionException {
		//given
		Date timestamp = Utils.constructDate(2011, 10, 13, 12, 34, 56);
		TransactionEntity transaction = prepareTransactionEntity(timestamp, null, null, null, null, Gateway.DATATRANS, null);
		//when
		expect(transactionDAO.findTransactionByIdAndTimestamp(14, timestamp)).andReturn(transaction);
		Date prolongValidTo = Utils.constructDate(2011, 11, 13, 12, 34, 56);
		UpdateDeviceProductResponse updateDeviceProductResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		updateDeviceProductResponse.setValidTo(prolongValidTo);
		expect(lanDeviceService.updateDeviceProduct(transaction.getLanDevice(), DeviceProduct.DeviceProductType.PREMIUM)).andReturn(updateDeviceProductResponse);
		Transaction transactionDto = prepareTransaction(timestamp, "success", "12092917", prolongValidTo, "rawResponse", Gateway.DATATRANS, "VIS");
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%VALID_TO%", "2011-11-13");
		placeholders.put("%REFERENCE_NR%", "12092917");
		placeholders.put("%AMOUNT%", "4.99");
		placeholders.put("%CURRENCY%", "CHF");
		placeholders.put("%CAMERA_NAME%", "Camera name");
		placeholders.put("%CAMERA_MAC%", "Camera mac");
		placeholders.put("%DATE%", "2011-10-13");
		placeholders.put("%PAYMENT_METHOD%", "VISA");
		placeholders.put("%USERNAME%", "user username");
		Map<String, String> userPlaceholders = new HashMap<String, String>();
		userPlaceholders.put("%USERNAME%", "user username");
		expect(emailNotificationService.getUserPlaceholders(transactionDto.getUser())).andReturn(userPlaceholders);
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_NOTIFICATION_EMAIL)).andReturn("paymentOperatorEmail");
		expect(emailNotificationService.sendEmail("paymentOperatorEmail", EmailCode.PAYMENT_OPERATOR_NOTIFICATION, "en", placeholders, null)).andReturn(true);
		expect(emailNotificationService.sendEmail(transactionDto.getUser(), EmailCode.PAYMENT_CONFIRMATION.name(), placeholders, null)).andReturn(false);
		TransactionEntity transactionSaved = prepareTransactionEntity(timestamp, "success", "12092917", prolongValidTo, "rawResponse", Gateway.DATATRANS, "VIS");
		expect(transactionDAO.updateTransaction(transactionSaved)).andReturn(transactionSaved);
		replayAll();
		//then
		paymentService.processPaymentNotification("20111013123456000014", "success", "12092917", "VIS", "rawResponse");
		verifyAll();
	}
	
	/**
	 * A failed operator email likewise stops neither the user email nor the save.
	 */
	@Test
	public void testProcessPaymentNotificationFailureSendPaymentNotificationOperator() throws InvalidSessionException {
		//given
		Date timestamp = Utils.constructDate(2011, 10, 13, 12, 34, 56);
		TransactionEntity transaction = prepareTransactionEntity(timestamp, null, null, null, null, Gateway.DATATRANS, null);
		//when
		expect(transactionDAO.findTransactionByIdAndTimestamp(14, timestamp)).andReturn(transaction);
		Date prolongValidTo = Utils.constructDate(2011, 11, 13, 12, 34, 56);
		UpdateDeviceProductResponse updateDeviceProductResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		updateDeviceProductResponse.setValidTo(prolongValidTo);
		expect(lanDeviceService.updateDeviceProduct(transaction.getLanDevice(), DeviceProduct.DeviceProductType.PREMIUM)).andReturn(updateDeviceProductResponse);
		Transaction transactionDto = prepareTransaction(timestamp, "success", "12092917", prolongValidTo, "rawResponse", Gateway.DATATRANS, "VIS");
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%VALID_TO%", "2011-11-13");
		placeholders.put("%REFERENCE_NR%", "12092917");
		placeholders.put("%AMOUNT%", "4.99");
		placeholders.put("%CURRENCY%", "CHF");
		placeholders.put("%CAMERA_NAME%", "Camera name");
		placeholders.put("%CAMERA_MAC%", "Camera mac");
		placeholders.put("%DATE%", "2011-10-13");
		placeholders.put("%PAYMENT_METHOD%", "VISA");
		placeholders.put("%USERNAME%", "user username");
		Map<String, String> userPlaceholders = new HashMap<String, String>();
		userPlaceholders.put("%USERNAME%", "user username");
		expect(emailNotificationService.getUserPlaceholders(transactionDto.getUser())).andReturn(userPlaceholders);
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_NOTIFICATION_EMAIL)).andReturn("paymentOperatorEmail");
		expect(emailNotificationService.sendEmail("paymentOperatorEmail", EmailCode.PAYMENT_OPERATOR_NOTIFICATION, "en", placeholders, null)).andReturn(false);
		expect(emailNotificationService.sendEmail(transactionDto.getUser(), EmailCode.PAYMENT_CONFIRMATION.name(), placeholders, null)).andReturn(true);
		TransactionEntity transactionSaved = prepareTransactionEntity(timestamp, "success", "12092917", prolongValidTo, "rawResponse", Gateway.DATATRANS, "VIS");
		expect(transactionDAO.updateTransaction(transactionSaved)).andReturn(transactionSaved);
		replayAll();
		//then
		paymentService.processPaymentNotification("20111013123456000014", "success", "12092917", "VIS", "rawResponse");
		verifyAll();
	}
	
	/**
	 * A "declined" status skips the product update and both emails. Only the gateway's status,
	 * reference, raw response and payment code are written, and validTo stays null.
	 */
	@Test
	public void testProcessPaymentNotificationWithDecliendPayment() throws InvalidSessionException {
		//given
		Date timestamp = Utils.constructDate(2011, 10, 13, 12, 34, 56);
		TransactionEntity transaction = prepareTransactionEntity(timestamp, null, null, null, null, Gateway.DATATRANS, null);
		//when
		expect(transactionDAO.findTransactionByIdAndTimestamp(14, timestamp)).andReturn(transaction);
		TransactionEntity transactionSaved = prepareTransactionEntity(timestamp, "declined", "12092917", null, "rawResponse", Gateway.DATATRANS, "VIS");
		expect(transactionDAO.updateTransaction(transactionSaved)).andReturn(transactionSaved);
		replayAll();
		//then
		paymentService.processPaymentNotification("20111013123456000014", "declined", "12092917", "VIS", "rawResponse");
		verifyAll();
	}
	
	/**
	 * If the stored transaction already has status "success", a repeated success notification
	 * changes nothing. No call is recorded after the lookup, so the product, the emails and the
	 * stored row are all left alone.
	 */
	@Test
	public void testProcessPaymentNotificationOverrideSuccessStatus() throws InvalidSessionException {
		//given
		Date timestamp = Utils.constructDate(2011, 10, 13, 12, 34, 56);
		TransactionEntity transaction = prepareTransactionEntity(timestamp, "success", null, null, null, Gateway.DATATRANS, null);
		//when
		expect(transactionDAO.findTransactionByIdAndTimestamp(14, timestamp)).andReturn(transaction);
		replayAll();
		//then
		paymentService.processPaymentNotification("20111013123456000014", "success", "12092917", "VIS", "rawResponse");
		verifyAll();
	}
	
	/**
	 * A stored "error" status does not block a later success notification. That notification runs
	 * the full success path and overwrites the status.
	 */
	@Test
	public void testProcessPaymentNotificationOverrideErrorStatus() throws InvalidSessionException {
		//given
		Date timestamp = Utils.constructDate(2011, 10, 13, 12, 34, 56);
		TransactionEntity transaction = prepareTransactionEntity(timestamp, "error", null, null, null, Gateway.DATATRANS, null);
		//when
		expect(transactionDAO.findTransactionByIdAndTimestamp(14, timestamp)).andReturn(transaction);
		Date prolongValidTo = Utils.constructDate(2011, 11, 13, 12, 34, 56);
		UpdateDeviceProductResponse updateDeviceProductResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		updateDeviceProductResponse.setValidTo(prolongValidTo);
		expect(lanDeviceService.updateDeviceProduct(transaction.getLanDevice(), DeviceProduct.DeviceProductType.PREMIUM)).andReturn(updateDeviceProductResponse);
		Transaction transactionDto = prepareTransaction(timestamp, "success", "12092917", prolongValidTo, "rawResponse", Gateway.DATATRANS, "VIS");
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%VALID_TO%", "2011-11-13");
		placeholders.put("%REFERENCE_NR%", "12092917");
		placeholders.put("%AMOUNT%", "4.99");
		placeholders.put("%CURRENCY%", "CHF");
		placeholders.put("%CAMERA_NAME%", "Camera name");
		placeholders.put("%CAMERA_MAC%", "Camera mac");
		placeholders.put("%DATE%", "2011-10-13");
		placeholders.put("%PAYMENT_METHOD%", "VISA");
		placeholders.put("%USERNAME%", "user username");
		Map<String, String> userPlaceholders = new HashMap<String, String>();
		userPlaceholders.put("%USERNAME%", "user username");
		expect(emailNotificationService.getUserPlaceholders(transactionDto.getUser())).andReturn(userPlaceholders);
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_NOTIFICATION_EMAIL)).andReturn("paymentOperatorEmail");
		expect(emailNotificationService.sendEmail("paymentOperatorEmail", EmailCode.PAYMENT_OPERATOR_NOTIFICATION, "en", placeholders, null)).andReturn(true);
		expect(emailNotificationService.sendEmail(transactionDto.getUser(), EmailCode.PAYMENT_CONFIRMATION.name(), placeholders, null)).andReturn(true);
		TransactionEntity transactionSaved = prepareTransactionEntity(timestamp, "success", "12092917", prolongValidTo, "rawResponse", Gateway.DATATRANS, "VIS");
		expect(transactionDAO.updateTransaction(transactionSaved)).andReturn(transactionSaved);
		replayAll();
		//then
		paymentService.processPaymentNotification("20111013123456000014", "success", "12092917", "VIS", "rawResponse");
		verifyAll();
	}
	
	/**
	 * When no transaction matches the parsed id and timestamp, processing ends after the lookup.
	 */
	@Test
	public void testProcessPaymentNotificationNotFoundTransaction() throws InvalidSessionException {
		//given
		Date timestamp = Utils.constructDate(2011, 10, 13, 12, 34, 56);
		//when
		expect(transactionDAO.findTransactionByIdAndTimestamp(14, timestamp)).andReturn(null);
		replayAll();
		//then
		paymentService.processPaymentNotification("20111013123456000014", "success", "12092917", "VIS", "rawResponse");
		verifyAll();
	}
	
	/**
	 * An order id with a non-digit "A" in its id part fails before any DAO call, and no exception
	 * escapes the method.
	 */
	@Test
	public void testProcessPaymentNotificationInvalidOrderId() throws InvalidSessionException {
		//when
		replayAll();
		//then
		paymentService.processPaymentNotification("2011101312345600001A", "success", "12092917", "VIS", "rawResponse");
		verifyAll();
	}
	
	/**
	 * resendPaymentReceipt requires the ADMIN role, loads the transaction by id and sends both
	 * emails again from the stored data. It neither touches the device nor saves the transaction.
	 * With the template features present and true as the second argument, the user email uses the
	 * NEW feature's template.
	 */
	@Test
	public void testResendPaymentReceiptForDatatransAndCorrectPaymentMethodWithDedicatedEmailTemplate() throws InvalidSessionException {
		//given
		authUtils.ensureHasRole(Role.ADMIN);
		// The helper fixes the timestamp 2012-01-30 10:26:31, the reference "111220083347196307"
		// and validTo 2012-06-30. These reappear below as %DATE%, %REFERENCE_NR% and %VALID_TO%.
		TransactionEntity transactionEntity = prepareTransactionEntity(Gateway.DATATRANS, "VIS");
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.PAYMENT_CONFIRMATION_CONT_EMAIL_TEMPLATE, "contProductEmailCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.PAYMENT_CONFIRMATION_NEW_EMAIL_TEMPLATE, "newProductEmailCode");
		transactionEntity.getLanDevice().setProduct( productBuilder.getProduct() );
		// The lookup is by id alone, unlike the notification path, which also matches the
		// timestamp.
		expect(transactionDAO.findTransactionById(1)).andReturn(transactionEntity);
		// Only this DTO's User is used, as the argument to getUserPlaceholders and the user's
		// sendEmail. That User does not depend on the gateway or payment code, so tests below can
		// build the DTO with values that differ from the entity's.
		Transaction transaction = prepareTransaction(Gateway.DATATRANS, "VIS");
		//when
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%VALID_TO%", "2012-06-30");
		placeholders.put("%REFERENCE_NR%", "111220083347196307");
		placeholders.put("%AMOUNT%", "4.99");
		placeholders.put("%CURRENCY%", "CHF");
		placeholders.put("%CAMERA_NAME%", "Camera name");
		placeholders.put("%CAMERA_MAC%", "Camera mac");
		placeholders.put("%DATE%", "2012-01-30");
		placeholders.put("%PAYMENT_METHOD%", "VISA");
		placeholders.put("%USERNAME%", "user username");
		Map<String, String> userPlaceholders = new HashMap<String, String>();
		userPlaceholders.put("%USERNAME%", "user username");
		expect(emailNotificationService.getUserPlaceholders(transaction.getUser())).andReturn(userPlaceholders);
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_NOTIFICATION_EMAIL)).andReturn("paymentOperatorEmail");
		// Both emails use one placeholder map, built as in the notification path, but here from
		// stored values only.
		expect(emailNotificationService.sendEmail("paymentOperatorEmail", EmailCode.PAYMENT_OPERATOR_NOTIFICATION, "en", placeholders, null)).andReturn(true);
		expect(emailNotificationService.sendEmail(transaction.getUser(), "newProductEmailCode", placeholders, null)).andReturn(true);
		replayAll();
		//then
		assertEquals( ResendPaymentReceiptStatus.SUCCESS, paymentService.resendPaymentReceipt(1, true) );
		verifyAll();
	}
	
	/**
	 * Without template features on the product, the default PAYMENT_CONFIRMATION template is used
	 * even with true as the second argument.
	 */
	@Test
	public void testResendPaymentReceiptForDatatransAndCorrectPaymentMethodWithDefaultEmailTemplate() throws InvalidSessionException {
		//given
		authUtils.ensureHasRole(Role.ADMIN);
		TransactionEntity transactionEntity = prepareTransactionEntity(Gateway.DATATRANS, "VIS");
		expect(transactionDAO.findTransactionById(1)).andReturn(transactionEntity);
		Transaction transaction = prepareTransaction(Gateway.DATATRANS, "VIS");
		//when
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%VALID_TO%", "2012-06-30");
		placeholders.put("%REFERENCE_NR%", "111220083347196307");
		placeholders.put("%AMOUNT%", "4.99");
		placeholders.put("%CURRENCY%", "CHF");
		placeholders.put("%CAMERA_NAME%", "Camera name");
		placeholders.put("%CAMERA_MAC%", "Camera mac");
		placeholders.put("%DATE%", "2012-01-30");
		placeholders.put("%PAYMENT_METHOD%", "VISA");
		placeholders.put("%USERNAME%", "user username");
		Map<String, String> userPlaceholders = new HashMap<String, String>();
		userPlaceholders.put("%USERNAME%", "user username");
		expect(emailNotificationService.getUserPlaceholders(transaction.getUser())).andReturn(userPlaceholders);
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_NOTIFICATION_EMAIL)).andReturn("paymentOperatorEmail");
		expect(emailNotificationService.sendEmail("paymentOperatorEmail", EmailCode.PAYMENT_OPERATOR_NOTIFICATION, "en", placeholders, null)).andReturn(true);
		expect(emailNotificationService.sendEmail(transaction.getUser(), EmailCode.PAYMENT_CONFIRMATION.name(), placeholders, null)).andReturn(true);
		replayAll();
		//then
		assertEquals( ResendPaymentReceiptStatus.SUCCESS, paymentService.resendPaymentReceipt(1, true) );
		verifyAll();
	}
	
	
	/**
	 * An unrecognised DATATRANS payment code, "DDD", yields an empty %PAYMENT_METHOD% and does not
	 * fail the resend.
	 */
	@Test
	public void testResendPaymentReceiptForDatatransAndIncorrectPaymentMethod() throws InvalidSessionException {
		//given
		authUtils.ensureHasRole(Role.ADMIN);
		TransactionEntity transactionEntity = prepareTransactionEntity(Gateway.DATATRANS, "DDD");
		expect(transactionDAO.findTransactionById(1)).andReturn(transactionEntity);
		Transaction transaction = prepareTransaction(Gateway.DATATRANS, "VIS");
		//when
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%VALID_TO%", "2012-06-30");
		placeholders.put("%REFERENCE_NR%", "111220083347196307");
		placeholders.put("%AMOUNT%", "4.99");
		placeholders.put("%CURRENCY%", "CHF");
		placeholders.put("%CAMERA_NAME%", "Camera name");
		placeholders.put("%CAMERA_MAC%", "Camera mac");
		placeholders.put("%DATE%", "2012-01-30");
		placeholders.put("%PAYMENT_METHOD%", "");
		placeholders.put("%USERNAME%", "user username");
		Map<String, String> userPlaceholders = new HashMap<String, String>();
		userPlaceholders.put("%USERNAME%", "user username");
		expect(emailNotificationService.getUserPlaceholders(transaction.getUser())).andReturn(userPlaceholders);
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_NOTIFICATION_EMAIL)).andReturn("paymentOperatorEmail");
		expect(emailNotificationService.sendEmail("paymentOperatorEmail", EmailCode.PAYMENT_OPERATOR_NOTIFICATION, "en", placeholders, null)).andReturn(true);
		expect(emailNotificationService.sendEmail(transaction.getUser(), EmailCode.PAYMENT_CONFIRMATION.name(), placeholders, null)).andReturn(true);
		replayAll();
		//then
		assertEquals( ResendPaymentReceiptStatus.SUCCESS, paymentService.resendPaymentReceipt(1, true) );
		verifyAll();
	}
	
	/**
	 * A null payment code likewise yields an empty %PAYMENT_METHOD% and still reports SUCCESS.
	 */
	@Test
	public void testResendPaymentReceiptForDatatransAndNullPaymentMethod() throws InvalidSessionException {
		//given
		authUtils.ensureHasRole(Role.ADMIN);
		TransactionEntity transactionEntity = prepareTransactionEntity(Gateway.DATATRANS, null);
		expect(transactionDAO.findTransactionById(1)).andReturn(transactionEntity);
		Transaction transaction = prepareTransaction(Gateway.DATATRANS, "VIS");
		//when
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%VALID_TO%", "2012-06-30");
		placeholders.put("%REFERENCE_NR%", "111220083347196307");
		placeholders.put("%AMOUNT%", "4.99");
		placeholders.put("%CURRENCY%", "CHF");
		placeholders.put("%CAMERA_NAME%", "Camera name");
		placeholders.put("%CAMERA_MAC%", "Camera mac");
		placeholders.put("%DATE%", "2012-01-30");
		placeholders.put("%PAYMENT_METHOD%", "");
		placeholders.put("%USERNAME%", "user username");
		Map<String, String> userPlaceholders = new HashMap<String, String>();
		userPlaceholders.put("%USERNAME%", "user username");
		expect(emailNotificationService.getUserPlaceholders(transaction.getUser())).andReturn(userPlaceholders);
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_NOTIFICATION_EMAIL)).andReturn("paymentOperatorEmail");
		expect(emailNotificationService.sendEmail("paymentOperatorEmail", EmailCode.PAYMENT_OPERATOR_NOTIFICATION, "en", placeholders, null)).andReturn(true);
		expect(emailNotificationService.sendEmail(transaction.getUser(), EmailCode.PAYMENT_CONFIRMATION.name(), placeholders, null)).andReturn(true);
		replayAll();
		//then
		assertEquals( ResendPaymentReceiptStatus.SUCCESS, paymentService.resendPaymentReceipt(1, true) );
		verifyAll();
	}
	
	/**
	 * For POSTFINANCE the stored code "VIS" is not translated, so %PAYMENT_METHOD% is empty.
	 */
	@Test
	public void testResendPaymentReceiptForPostfinanceAndNotNullPaymentMethod() throws InvalidSessionException {
		//given
		authUtils.ensureHasRole(Role.ADMIN);
		TransactionEntity transactionEntity = prepareTransactionEntity(Gateway.POSTFINANCE, "VIS");
		expect(transactionDAO.findTransactionById(1)).andReturn(transactionEntity);
		Transaction transaction = prepareTransaction(Gateway.DATATRANS, "VIS");
		//when
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%VALID_TO%", "2012-06-30");
		placeholders.put("%REFERENCE_NR%", "111220083347196307");
		placeholders.put("%AMOUNT%", "4.99");
		placeholders.put("%CURRENCY%", "CHF");
		placeholders.put("%CAMERA_NAME%", "Camera name");
		placeholders.put("%CAMERA_MAC%", "Camera mac");
		placeholders.put("%DATE%", "2012-01-30");
		placeholders.put("%PAYMENT_METHOD%", "");
		placeholders.put("%USERNAME%", "user username");
		Map<String, String> userPlaceholders = new HashMap<String, String>();
		userPlaceholders.put("%USERNAME%", "user username");
		expect(emailNotificationService.getUserPlaceholders(transaction.getUser())).andReturn(userPlaceholders);
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_NOTIFICATION_EMAIL)).andReturn("paymentOperatorEmail");
		expect(emailNotificationService.sendEmail("paymentOperatorEmail", EmailCode.PAYMENT_OPERATOR_NOTIFICATION, "en", placeholders, null)).andReturn(true);
		expect(emailNotificationService.sendEmail(transaction.getUser(), EmailCode.PAYMENT_CONFIRMATION.name(), placeholders, null)).andReturn(true);
		replayAll();
		//then
		assertEquals( ResendPaymentReceiptStatus.SUCCESS, paymentService.resendPaymentReceipt(1, true) );
		verifyAll();
	}
	
	/**
	 * The resend result follows the user email: false from that send gives ERROR, even though the
	 * operator email succeeded.
	 */
	@Test
	public void testResendPaymentReceiptFailureSendPaymentConfirmation() throws InvalidSessionException {
		//given
		authUtils.ensureHasRole(Role.ADMIN);
		TransactionEntity transactionEntity = prepareTransactionEntity(Gateway.DATATRANS, "VIS");
		expect(transactionDAO.findTransactionById(1)).andReturn(transactionEntity);
		Transaction transaction = prepareTransaction(Gateway.DATATRANS, "VIS");
		//when
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%VALID_TO%", "2012-06-30");
		placeholders.put("%REFERENCE_NR%", "111220083347196307");
		placeholders.put("%AMOUNT%", "4.99");
		placeholders.put("%CURRENCY%", "CHF");
		placeholders.put("%CAMERA_NAME%", "Camera name");
		placeholders.put("%CAMERA_MAC%", "Camera mac");
		placeholders.put("%DATE%", "2012-01-30");
		placeholders.put("%PAYMENT_METHOD%", "VISA");
		placeholders.put("%USERNAME%", "user username");
		Map<String, String> userPlaceholders = new HashMap<String, String>();
		userPlaceholders.put("%USERNAME%", "user username");
		expect(emailNotificationService.getUserPlaceholders(transaction.getUser())).andReturn(userPlaceholders);
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_NOTIFICATION_EMAIL)).andReturn("paymentOperatorEmail");
		expect(emailNotificationService.sendEmail("paymentOperatorEmail", EmailCode.PAYMENT_OPERATOR_NOTIFICATION, "en", placeholders, null)).andReturn(true);
		expect(emailNotificationService.sendEmail(transaction.getUser(), EmailCode.PAYMENT_CONFIRMATION.name(), placeholders, null)).andReturn(false);
		replayAll();
		//then
		assertEquals( ResendPaymentReceiptStatus.ERROR, paymentService.resendPaymentReceipt(1, true) );
		verifyAll();
	}
	
	/**
	 * A failed operator email does not affect the result, which stays SUCCESS because the user
	 * email went out.
	 */
	@Test
	public void testResendPaymentReceiptFailureSendPaymentNotificationOperator() throws InvalidSessionException {
		//given
		authUtils.ensureHasRole(Role.ADMIN);
		TransactionEntity transactionEntity = prepareTransactionEntity(Gateway.DATATRANS, "VIS");
		expect(transactionDAO.findTransactionById(1)).andReturn(transactionEntity);
		Transaction transaction = prepareTransaction(Gateway.DATATRANS, "VIS");
		//when
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%VALID_TO%", "2012-06-30");
		placeholders.put("%REFERENCE_NR%", "111220083347196307");
		placeholders.put("%AMOUNT%", "4.99");
		placeholders.put("%CURRENCY%", "CHF");
		placeholders.put("%CAMERA_NAME%", "Camera name");
		placeholders.put("%CAMERA_MAC%", "Camera mac");
		placeholders.put("%DATE%", "2012-01-30");
		placeholders.put("%PAYMENT_METHOD%", "VISA");
		placeholders.put("%USERNAME%", "user username");
		Map<String, String> userPlaceholders = new HashMap<String, String>();
		userPlaceholders.put("%USERNAME%", "user username");
		expect(emailNotificationService.getUserPlaceholders(transaction.getUser())).andReturn(userPlaceholders);
		expect(parameterService.getParameterValue(ParameterCode.PAYMENT_NOTIFICATION_EMAIL)).andReturn("paymentOperatorEmail");
		expect(emailNotificationService.sendEmail("paymentOperatorEmail", EmailCode.PAYMENT_OPERATOR_NOTIFICATION, "en", placeholders, null)).andReturn(false);
		expect(emailNotificationService.sendEmail(transaction.getUser(), EmailCode.PAYMENT_CONFIRMATION.name(), placeholders, null)).andReturn(true);
		replayAll();
		//then
		assertEquals( ResendPaymentReceiptStatus.SUCCESS, paymentService.resendPaymentReceipt(1, true) );
		verifyAll();
	}
	
	/**
	 * An id with no stored transaction gives FAILED_TRANSACTIONNOTFOUND, and no email is
	 * attempted.
	 */
	@Test
	public void testResendPaymentReceiptNotFoundTransaction() throws InvalidSessionException {
		//given
		authUtils.ensureHasRole(Role.ADMIN);
		expect(transactionDAO.findTransactionById(1)).andReturn(null);
		//when
		replayAll();
		//then
		assertEquals( ResendPaymentReceiptStatus.FAILED_TRANSACTIONNOTFOUND, paymentService.resendPaymentReceipt(1, true) );
		verifyAll();
	}
	
	/**
	 * A null id is rejected as FAILD_INVALIDTRANSACTIONID before the DAO is queried.
	 */
	@Test
	public void testResendPaymentReceiptInvalidTransactionid() throws InvalidSessionException {
		//given
		authUtils.ensureHasRole(Role.ADMIN);
		//when
		replayAll();
		//then
		assertEquals( ResendPaymentReceiptStatus.FAILD_INVALIDTRANSACTIONID, paymentService.resendPaymentReceipt(null, true) );
		verifyAll();
	}
	
	/**
	 * extendValidity, called under the INTEGRATION role, validates the incoming transaction, loads
	 * the device, upgrades it to PREMIUM and stores a transaction built from the request. The
	 * currency goes through CurrencyValidator, and the gateway, reference and payment type each go
	 * through NotEmptyValidator. The stored timestamp is the value from
	 * SystemSupport.getCurrentDate, so no expectNew is needed.
	 */
	@Test
	public void testExtendValidity() throws InvalidSessionException {
		//given
		Transaction transaction = new Transaction();
		transaction.setAmount(BigDecimal.valueOf(4.99));
		transaction.setCurrency("CHF");
		transaction.setGateway("DATATRANS");
		transaction.setReferenceNr("" + "1234567890");
		transaction.setPaymentType("VISA");
		authUtils.ensureHasRole(Role.INTEGRATION);
		expect(currencyValidator.validate("CHF")).andReturn(true);
		expect(notEmptyValidator.validate("DATATRANS")).andReturn(true);
		expect(notEmptyValidator.validate("1234567890")).andReturn(true);
		expect(notEmptyValidator.validate("VISA")).andReturn(true);
		// The device is not deleted and belongs to a UserEntity with id 1; the stored transaction
		// is expected to reference that same user.
		LanDeviceEntity device = buildLanDeviceEntity(1, false);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		Date validTo = Utils.constructDate(2012, 6, 30);
		UpdateDeviceProductResponse updateDeviceProductResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS, PREMIUM, PREMIUM, "premium", validTo);
		// Here the product update is keyed by the device id, whereas the notification path passes
		// the device entity.
		expect(lanDeviceService.updateDeviceProduct(1, DeviceProduct.DeviceProductType.PREMIUM)).andReturn(updateDeviceProductResponse);
		Date currentDate = Utils.constructDate(2012, 2, 10, 13, 26, 35);
		// The current date is requested only after the product update succeeds; the failed-update
		// test records no such call.
		expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		// The new row has no transaction id and status "success". It carries the request's
		// currency, amount, reference, gateway and payment type, plus the device, the timestamp
		// from getCurrentDate and the validTo from the product update. The service stores it
		// through updateTransaction, not createTransaction.
		TransactionEntity savedTransaction = new TransactionEntity();
		savedTransaction.setTimestamp(currentDate);
		savedTransaction.setUser(new UserEntity(1));
		savedTransaction.setCurrency("CHF");
		savedTransaction.setAmount(BigDecimal.valueOf(4.99));
		savedTransaction.setReferenceNr("" + "1234567890");
		savedTransaction.setStatus("success");
		savedTransaction.setLanDevice(device);
		savedTransaction.setValidTo(validTo);
		savedTransaction.setGateway("DATATRANS");
		savedTransaction.setPaymentType("VISA");
		expect(transactionDAO.updateTransaction(savedTransaction)).andReturn(savedTransaction);
		//when
		replayAll();
		ExtendValidityResponse response = paymentService.extendValidity(1, transaction);
		//then
		ExtendValidityResponse expectedResponse = new ExtendValidityResponse(ExtendValidityStatus.SUCCESS, validTo);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	/**
	 * If updateTransaction returns null, the response is ERROR even though the product update
	 * succeeded.
	 */
	@Test
	public void testExtendValidityFailureStoreTransactionInDatabase() throws InvalidSessionException {
		//given
		Transaction transaction = new Transaction();
		transaction.setAmount(BigDecimal.valueOf(4.99));
		transaction.setCurrency("CHF");
		transaction.setGateway("DATATRANS");
		transaction.setReferenceNr("" + "1234567890");
		transaction.setPaymentType("VISA");
		authUtils.ensureHasRole(Role.INTEGRATION);
		expect(currencyValidator.validate("CHF")).andReturn(true);
		expect(notEmptyValidator.validate("DATATRANS")).andReturn(true);
		expect(notEmptyValidator.validate("1234567890")).andReturn(true);
		expect(notEmptyValidator.validate("VISA")).andReturn(true);
		LanDeviceEntity device = buildLanDeviceEntity(1, false);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		Date validTo = Utils.constructDate(2012, 6, 30);
		UpdateDeviceProductResponse updateDeviceProductResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS, PREMIUM, PREMIUM, "premium", validTo);
		expect(lanDeviceService.updateDeviceProduct(1, DeviceProduct.DeviceProductType.PREMIUM)).andReturn(updateDeviceProductResponse);
		Date currentDate = Utils.constructDate(2012, 2, 10, 13, 26, 35);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		TransactionEntity savedTransaction = new TransactionEntity();
		savedTransaction.setTimestamp(currentDate);
		savedTransaction.setUser(new UserEntity(1));
		savedTransaction.setCurrency("CHF");
		savedTransaction.setAmount(BigDecimal.valueOf(4.99));
		savedTransaction.setReferenceNr("" + "1234567890");
		savedTransaction.setStatus("success");
		savedTransaction.setLanDevice(device);
		savedTransaction.setValidTo(validTo);
		savedTransaction.setGateway("DATATRANS");
		savedTransaction.setPaymentType("VISA");
		expect(transactionDAO.updateTransaction(savedTransaction)).andReturn(null);
		//when
		replayAll();
		ExtendValidityResponse response = paymentService.extendValidity(1, transaction);
		//then
		ExtendValidityResponse expectedResponse = new ExtendValidityResponse(ExtendValidityStatus.ERROR);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	
	/**
	 * A failed product update gives ERROR without asking for the current date or storing a
	 * transaction.
	 */
	@Test
	public void testExtendValidityFailureProlongDeviceValidity() throws InvalidSessionException {
		//given
		Transaction transaction = new Transaction();
		transaction.setAmount(BigDecimal.valueOf(4.99));
		transaction.setCurrency("CHF");
		transaction.setGateway("DATATRANS");
		transaction.setReferenceNr("" + "1234567890");
		transaction.setPaymentType("VISA");
		authUtils.ensureHasRole(Role.INTEGRATION);
		expect(currencyValidator.validate("CHF")).andReturn(true);
		expect(notEmptyValidator.validate("DATATRANS")).andReturn(true);
		expect(notEmptyValidator.validate("1234567890")).andReturn(true);
		expect(notEmptyValidator.validate("VISA")).andReturn(true);
		LanDeviceEntity device = buildLanDeviceEntity(1, false);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		UpdateDeviceProductResponse updateDeviceProductResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);
		expect(lanDeviceService.updateDeviceProduct(1, DeviceProduct.DeviceProductType.PREMIUM)).andReturn(updateDeviceProductResponse);
		//when
		replayAll();
		ExtendValidityResponse response = paymentService.extendValidity(1, transaction);
		//then
		ExtendValidityResponse expectedResponse = new ExtendValidityResponse(ExtendValidityStatus.ERROR);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	/**
	 * A device id with no match gives FAILED_NOTFOUNDDEVICE after all four validators pass and
	 * before any product update.
	 */
	@Test
	public void testExtendValidityForNotExistingDevice() throws InvalidSessionException {
		//given
		Transaction transaction = new Transaction();
		transaction.setAmount(BigDecimal.valueOf(4.99));
		transaction.setCurrency("CHF");
		transaction.setGateway("DATATRANS");
		transaction.setReferenceNr("" + "1234567890");
		transaction.setPaymentType("VISA");
		authUtils.ensureHasRole(Role.INTEGRATION);
		expect(currencyValidator.validate("CHF")).andReturn(true);
		expect(notEmptyValidator.validate("DATATRANS")).andReturn(true);
		expect(notEmptyValidator.validate("1234567890")).andReturn(true);
		expect(notEmptyValidator.validate("VISA")).andReturn(true);
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(null);
		//when
		replayAll();
		ExtendValidityResponse response = paymentService.extendValidity(1, transaction);
		//then
		ExtendValidityResponse expectedResponse = new ExtendValidityResponse(ExtendValidityStatus.FAILED_NOTFOUNDDEVICE);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	/**
	 * A device flagged deleted is treated exactly like one that was not found.
	 */
	@Test
	public void testExtendValidityForDeletedDevice() throws InvalidSessionException {
		//given
		Transaction transaction = new Transaction();
		transaction.setAmount(BigDecimal.valueOf(4.99));
		transaction.setCurrency("CHF");
		transaction.setGateway("DATATRANS");
		transaction.setReferenceNr("" + "1234567890");
		transaction.setPaymentType("VISA");
		authUtils.ensureHasRole(Role.INTEGRATION);
		expect(currencyValidator.validate("CHF")).andReturn(true);
		expect(notEmptyValidator.validate("DATATRANS")).andReturn(true);
		expect(notEmptyValidator.validate("1234567890")).andReturn(true);
		expect(notEmptyValidator.validate("VISA")).andReturn(true);
		LanDeviceEntity device = buildLanDeviceEntity(1, true);
		// No product update is recorded, so a deleted device never reaches updateDeviceProduct.
		expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(device);
		//when
		replayAll();
		ExtendValidityResponse response = paymentService.extendValidity(1, transaction);
		//then
		ExtendValidityResponse expectedResponse = new ExtendValidityResponse(ExtendValidityStatus.FAILED_NOTFOUNDDEVICE);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	/**
	 * Validation stops at the first failing check. Here the payment type, the last check, fails,
	 * so all four validators run. The tests that follow fail earlier checks and record fewer
	 * validator calls, which fixes the sequence as currency, gateway, reference, payment type.
	 */
	@Test
	public void testExtendValidityInvalidPaymentType() throws InvalidSessionException {
		//given
		Transaction transaction = new Transaction();
		transaction.setAmount(BigDecimal.valueOf(4.99));
		transaction.setCurrency("CHF");
		transaction.setGateway("DATATRANS");
		transaction.setReferenceNr("" + "1234567890");
		transaction.setPaymentType("VISA");
		authUtils.ensureHasRole(Role.INTEGRATION);
		expect(currencyValidator.validate("CHF")).andReturn(true);
		expect(notEmptyValidator.validate("DATATRANS")).andReturn(true);
		expect(notEmptyValidator.validate("1234567890")).andReturn(true);
		expect(notEmptyValidator.validate("VISA")).andReturn(false);
		//when
		replayAll();
		ExtendValidityResponse response = paymentService.extendValidity(1, transaction);
		//then
		ExtendValidityResponse expectedResponse = new ExtendValidityResponse(ExtendValidityStatus.FAILED_INVALID);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	/**
	 * A rejected reference means the payment type validator is never called.
	 */
	@Test
	public void testExtendValidityInvalidReferenceNumber() throws InvalidSessionException {
		//given
		Transaction transaction = new Transaction();
		transaction.setAmount(BigDecimal.valueOf(4.99));
		transaction.setCurrency("CHF");
		transaction.setGateway("DATATRANS");
		transaction.setReferenceNr("" + "1234567890");
		transaction.setPaymentType("VISA");
		authUtils.ensureHasRole(Role.INTEGRATION);
		expect(currencyValidator.validate("CHF")).andReturn(true);
		expect(notEmptyValidator.validate("DATATRANS")).andReturn(true);
		expect(notEmptyValidator.validate("1234567890")).andReturn(false);
		//when
		replayAll();
		ExtendValidityResponse response = paymentService.extendValidity(1, transaction);
		//then
		ExtendValidityResponse expectedResponse = new ExtendValidityResponse(ExtendValidityStatus.FAILED_INVALID);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	/**
	 * A rejected gateway means neither the reference nor the payment type is validated.
	 */
	@Test
	public void testExtendValidityInvalidGateway() throws InvalidSessionException {
		//given
		Transaction transaction = new Transaction();
		transaction.setAmount(BigDecimal.valueOf(4.99));
		transaction.setCurrency("CHF");
		transaction.setGateway("DATATRANS");
		transaction.setReferenceNr("" + "1234567890");
		transaction.setPaymentType("VISA");
		authUtils.ensureHasRole(Role.INTEGRATION);
		expect(currencyValidator.validate("CHF")).andReturn(true);
		expect(notEmptyValidator.validate("DATATRANS")).andReturn(false);
		//when
		replayAll();
		ExtendValidityResponse response = paymentService.extendValidity(1, transaction);
		//then
		ExtendValidityResponse expectedResponse = new ExtendValidityResponse(ExtendValidityStatus.FAILED_INVALID);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	/**
	 * A rejected currency ends validation before any NotEmptyValidator call.
	 */
	@Test
	public void testExtendValidityInvalidCurrency() throws InvalidSessionException {
		//given
		Transaction transaction = new Transaction();
		transaction.setAmount(BigDecimal.valueOf(4.99));
		transaction.setCurrency("CHF");
		transaction.setGateway("DATATRANS");
		transaction.setReferenceNr("" + "1234567890");
		transaction.setPaymentType("VISA");
		authUtils.ensureHasRole(Role.INTEGRATION);
		expect(currencyValidator.validate("CHF")).andReturn(false);
		//when
		replayAll();
		ExtendValidityResponse response = paymentService.extendValidity(1, transaction);
		//then
		ExtendValidityResponse expectedResponse = new ExtendValidityResponse(ExtendValidityStatus.FAILED_INVALID);
		assertEquals(expectedResponse, response);
		verifyAll();
	}
	
	/**
	 * A null amount is rejected before any validator is called, so no validator expectation is
	 * recorded.
	 */
	@Test
	public void testExtendValidityInvalidAmount() throws InvalidSessionException {
		//given
		Transaction transaction = new Transaction();
		transaction.setAmount(null);
		transaction.setCurrency("CHF");
		transaction.setGateway("DATATRANS");
		transaction.setReferenceNr("" + "1234567890");
		transaction.setPaymentType("VISA");
		authUtils.ensureHasRole(Role.INTEGRATION);
		//when
		replayAll();
		ExtendValidityResponse response = paymentService.extendValidity(1, transaction);
		//then
		ExtendValidityResponse expectedResponse = new ExtendValidityResponse(ExtendValidityStatus.FAILED_INVALID);
		assertEquals(expectedResponse, response);
		verifyAll();
	}

	/**
	 * Minimal device for extendValidity: its id, the deleted flag that decides the not-found
	 * outcome, and owning user 1, which the stored transaction must reference.
	 */
	private LanDeviceEntity buildLanDeviceEntity(Integer lanDeviceId, boolean deleted) {
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(lanDeviceId);
		device.setDeleted(deleted);
		UserEntity user = new UserEntity(1);
		device.setUser(user);
		return device;
	}

	/**
	 * Shorthand for a settled DTO with timestamp 2012-01-30 10:26:31, status "success", reference
	 * "111220083347196307", validTo 2012-06-30 and raw response "raw_response", used by the resend
	 * tests.
	 */
	private Transaction prepareTransaction(Gateway gateway, String paymentType) {
		return prepareTransaction(Utils.constructDate(2012, 1, 30, 10, 26, 31), "success", "111220083347196307", Utils.constructDate(2012, 6, 30), "raw_response", gateway, paymentType);
	}

	/**
	 * Entity counterpart of the DTO shorthand above, with the same fixed values, so that the two
	 * describe one transaction.
	 */
	private TransactionEntity prepareTransactionEntity(Gateway gateway, String paymentType) {
		return prepareTransactionEntity(Utils.constructDate(2012, 1, 30, 10, 26, 31), "success", "111220083347196307", Utils.constructDate(2012, 6, 30), "raw_response", gateway, paymentType);
	}
	
	/**
	 * Builds the stored transaction used by the notification and resend tests: id 1, CHF 4.99,
	 * user "user username", and device "Camera name" / "Camera mac" with a featureless product.
	 * These values are the source of the expected %CURRENCY%, %AMOUNT%, %CAMERA_NAME% and
	 * %CAMERA_MAC% placeholders. The gateway is stored as the Gateway constant's name.
	 */
	private TransactionEntity prepareTransactionEntity(Date timestamp, String status, String referenceNumber, Date validTo, String rawResponse, Gateway gateway, String paymentType) {
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setUsername("user username");
		user.setEmail("user email");
		user.setFirstname("user firstname");
		user.setLastname("user lastname");
		user.setAddress("user address");
		user.setTown("user town");
		user.setZipCode("user zip");
		user.setState("user state");
		user.setCountry("user country");
		user.setLanguage("user language");
		// Deleted is the integer 0 on the entity, and its DTO mirror uses false.
		user.setDeleted(0);
		user.setMailing(false);
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		product.setCode("productCode");
		product.setProductfeatures(new HashSet<>());
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setName("Camera name");
		device.setMac("Camera mac");
		device.setProduct(product);
		TransactionEntity transaction = new TransactionEntity();
		transaction.setTransactionId(1);
		transaction.setTimestamp(timestamp);
		transaction.setCurrency("CHF");
		// BigDecimal.valueOf(4.99) goes through Double.toString, so it holds exactly 4.99 and
		// prints as the "4.99" expected in %AMOUNT%.
		transaction.setAmount(BigDecimal.valueOf(4.99));
		transaction.setStatus(status);
		transaction.setReferenceNr(referenceNumber);
		transaction.setValidTo(validTo);
		transaction.setGateway(gateway.name());
		transaction.setRawResponse(rawResponse);
		transaction.setPaymentType(paymentType);
		transaction.setUser(user);
		transaction.setLanDevice(device);
		return transaction;
	}
	
	/**
	 * DTO mirror of prepareTransactionEntity. For the email expectations to match, the service's
	 * conversion of the entity's user has to equal the User built here.
	 */
	private Transaction prepareTransaction(Date timestamp, String status, String referenceNumber, Date validTo, String rawResponse, Gateway gateway, String paymentType) {
		User user = new User();
		user.setId(1);
		user.setUsername("user username");
		user.setEmail("user email");
		user.setFirstname("user firstname");
		user.setLastname("user lastname");
		user.setAddress("user address");
		user.setTown("user town");
		user.setZipCode("user zip");
		user.setState("user state");
		user.setCountry("user country");
		user.setLanguage("user language");
		user.setDeleted(false);
		user.setMailing(false);
		DeviceProduct product = new DeviceProduct();
		product.setProductId(1);
		product.setName("productName");
		product.setCode("productCode");
		// The empty features map mirrors the empty feature set on the entity's product.
		product.setFeatures(new HashMap<>());
		LanDevice device = new LanDevice();
		device.setLanDeviceId(1);
		device.setName("Camera name");
		device.setMac("Camera mac");
		device.setProduct(product);
		Transaction transaction = new Transaction();
		transaction.setTransactionId(1);
		transaction.setTimestamp(timestamp);
		transaction.setCurrency("CHF");
		transaction.setAmount(BigDecimal.valueOf(4.99));
		transaction.setStatus(status);
		transaction.setReferenceNr(referenceNumber);
		transaction.setValidTo(validTo);
		transaction.setGateway(gateway.name());
		transaction.setRawResponse(rawResponse);
		transaction.setPaymentType(paymentType);
		transaction.setUser(user);
		transaction.setLanDevice(device);
		return transaction;
	}
	
}
