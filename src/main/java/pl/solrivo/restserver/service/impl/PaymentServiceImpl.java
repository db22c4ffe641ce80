/*
 * Handles paying for the premium product of a LAN device and the records kept for it.
 * initTransaction stores a new transaction with no status and returns an order id plus the
 * settings of the configured gateway. processPaymentNotification takes that order id back, splits
 * it into the transaction id and timestamp to find the row, stores the reported status, and on
 * "success" upgrades the device and sends confirmation emails. extendValidity upgrades a device
 * and records an already settled payment in one call. The other methods list transactions for the
 * current user or an admin, and resend receipts.
 */
package pl.solrivo.restserver.service.impl;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct.DeviceProductType;
import pl.solrivo.hm.WebViewer.shared.model.PaymentGateway;
import pl.solrivo.hm.WebViewer.shared.model.ResendPaymentReceiptStatus;
import pl.solrivo.hm.WebViewer.shared.model.Transaction;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse.UpdateDeviceProductStatus;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.TransactionDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.TransactionEntity;
import pl.solrivo.restserver.rest.response.ExtendValidityResponse;
import pl.solrivo.restserver.rest.response.ExtendValidityResponse.ExtendValidityStatus;
import pl.solrivo.restserver.rest.response.InitTransactionResponse;
import pl.solrivo.restserver.rest.response.InitTransactionResponse.InitTransactionStatus;
import pl.solrivo.restserver.rest.validator.CurrencyValidator;
import pl.solrivo.restserver.rest.validator.NotEmptyValidator;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.PaymentService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.AuthenticationUtils.Role;
import pl.solrivo.restserver.util.Utils;

@Service
public class PaymentServiceImpl implements PaymentService {
	/**
	 * Shared by every instance; each public method logs its arguments at trace level on entry.
	 */
	private static Logger log = Logger.getLogger(PaymentServiceImpl.class);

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

	@Autowired
	@Required
	public void setEmailNotificationService(EmailNotificationService emailNotificationService) {
		this.emailNotificationService = emailNotificationService;
	}

	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Autowired
	@Required
	public void setTransactionDAO(TransactionDAO transactionDAO) {
		this.transactionDAO = transactionDAO;
	}

	@Autowired
	@Required
	public void setLanDeviceService(LanDeviceService lanDeviceService) {
		this.lanDeviceService = lanDeviceService;
	}

	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}

	@Autowired
	@Required
	public void setSystemSupport(SystemSupport systemSupport) {
		this.systemSupport = systemSupport;
	}

	@Autowired
	@Required
	public void setCurrencyValidator(CurrencyValidator currencyValidator) {
		this.currencyValidator = currencyValidator;
	}

	@Autowired
	@Required
	public void setNotEmptyValidator(NotEmptyValidator notEmptyValidator) {
		this.notEmptyValidator = notEmptyValidator;
	}

	@Autowired
	@Required
	public void setProductManagementService(ProductManagementService productManagementService) {
		this.productManagementService = productManagementService;
	}

	/**
	 * Each failure ends in an ERROR response rather than an exception, so callers must check the
	 * status before they use the order id or gateway data.
	 */
	@Override
	@Transactional
	public InitTransactionResponse initTransaction(Integer lanDeviceId) throws InvalidSessionException {
		log.trace("start initTransaction(lanDeviceId=" + lanDeviceId + ")");
		authUtils.ensureLoggedIn();

		// The timestamp set here is later encoded into the order id, and the notification looks
		// the row up by it again.
		TransactionEntity newTransaction = new TransactionEntity();
		newTransaction.setTimestamp(new Date());

		// Currency comes from the logged-in user's features, not from the product, so two users
		// can pay the same amount in different currencies.
		String currency = productManagementService.getUserFeatureValue(UserFeatureCode.CURRENCY);
		if (currency == null) {
			log.error("initTransaction::currency is NULL");
			return new InitTransactionResponse(InitTransactionStatus.ERROR);
		}
		newTransaction.setCurrency(currency);

		// The price always comes from the user's PREMIUM product, whatever product the device has
		// now.
		ProductEntity premiumProduct = productManagementService.getProduct(authUtils.getCurrentUserId(), DeviceProductType.PREMIUM);
		if (premiumProduct == null) {
			log.warn("Not found premium product for current logged user with userId=" + authUtils.getCurrentUserId() + ".");

			return new InitTransactionResponse(InitTransactionStatus.ERROR);
		}

		BigDecimal amount = getAmount(premiumProduct);
		if (amount == null) {
			log.error("Amount value is null");
			return new InitTransactionResponse(InitTransactionStatus.ERROR);
		}
		newTransaction.setAmount(amount);

		newTransaction.setUser(authUtils.getCurrentUser());

		LanDeviceEntity lanDevice = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		if (lanDevice == null) {
			log.error("initTransaction::lanDevice is NULL");
			return new InitTransactionResponse(InitTransactionStatus.ERROR);
		}
		newTransaction.setLanDevice(lanDevice);

		// The stored gateway is uppercased so that it matches the enum constant names and the
		// "DATATRANS" check in getPaymentType.
		String paymentGateway = parameterService.getParameterValue(ParameterService.ParameterCode.PAYMENT_GATEWAY);
		if (paymentGateway == null) {
			log.warn("Not found payment gateway.");
			return new InitTransactionResponse(InitTransactionStatus.ERROR);
		}
		newTransaction.setGateway(paymentGateway.toUpperCase());

		// The row is saved before the response is built, because the order id needs the generated
		// transaction id.
		TransactionEntity savedTransaction = transactionDAO.createTransaction(newTransaction);

		if (savedTransaction != null && savedTransaction.getTransactionId() != null) {
			// The uppercased parameter must be the name of a PaymentGateway constant, because
			// valueOf throws IllegalArgumentException for any other text.
			PaymentGateway gateway = PaymentGateway.valueOf(paymentGateway.toUpperCase());
			List<String> gatewayData = new ArrayList<String>();
			// For both gateways the list holds, in order, the merchant or PSP id, the gateway URL
			// and the signing value, so consumers read it by position; for any other constant it
			// stays empty.
			switch (gateway) {
				case POSTFINANCE:
					gatewayData.add(parameterService.getParameterValue(ParameterService.ParameterCode.POSTFINANCE_PSP_ID));
					gatewayData.add(parameterService.getParameterValue(ParameterService.ParameterCode.POSTFINANCE_URL));
					gatewayData.add(parameterService.getParameterValue(ParameterService.ParameterCode.POSTFINANCE_SHA_IN_PASSPHRASE));
					break;
				case DATATRANS:
					gatewayData.add(parameterService.getParameterValue(ParameterService.ParameterCode.DATATRANS_MERCHANT_ID));
					gatewayData.add(parameterService.getParameterValue(ParameterService.ParameterCode.DATATRANS_URL));
					gatewayData.add(parameterService.getParameterValue(ParameterService.ParameterCode.DATATRANS_SIGN));
					break;
				default:
					break;
			}

			InitTransactionResponse response = new InitTransactionResponse(InitTransactionStatus.SUCCESS, buildOrderId(savedTransaction),
					savedTransaction.getAmount(), savedTransaction.getCurrency(), gatewayData, gateway);

			return response;
		}

		log.error("initTransaction::savedTransaction " + (savedTransaction == null ? "is NULL" : "has NULL id"));
		return new InitTransactionResponse(InitTransactionStatus.ERROR);
	}

	/**
	 * Returns null for a missing, empty or non-numeric AMOUNT feature, which initTransaction turns
	 * into an ERROR response; text such as "12.50" becomes BigDecimal 12.50 with no rounding.
	 */
	private BigDecimal getAmount(ProductEntity product) {
		String amountText = productManagementService.getFeatureValue(product.getProductId(), DeviceFeatureCode.AMOUNT);

		if (amountText == null || amountText.length() == 0) {
			log.warn("Invalid amount value for product with productId=" + product.getProductId() + ": " + amountText + ".");
			return null;
		}

		try {
			return new BigDecimal(amountText);
		} catch (NumberFormatException ex) {
			log.warn("Amount value for product wwith productId=" + product.getProductId() + " is not a number: " + amountText + ".");
			return null;
		}
	}

	/**
	 * Builds the order id as a 14-digit timestamp followed by the id padded to at least six
	 * digits: id 42 gives the timestamp digits plus "000042", 20 digits in all. An id above 999999
	 * simply adds digits, which verifyOrderId and getTransacionId still accept.
	 */
	private String buildOrderId(TransactionEntity transaction) {
		return Utils.formatDate(transaction.getTimestamp(), "yyyyMMddHHmmss") + formatNumber(transaction.getTransactionId(), "000000");
	}

	/**
	 * Returns null when either argument is null; otherwise the zeros in the pattern set the
	 * minimum digit count, so pattern "000000" turns 7 into "000007".
	 */
	private String formatNumber(Integer number, String pattern) {
		if (number == null) {
			log.warn("Number converted to text can not be null");
			return null;
		}

		if (pattern == null) {
			log.warn("Pattern can not be null to convert number to text.");
			return null;
		}

		NumberFormat numberFormatter = new DecimalFormat(pattern);
		return numberFormatter.format(number);
	}

	/**
	 * Returns null on any failure. When the amount parses, the result is the currency, a space and
	 * the amount text unchanged, for example "CHF" and "12.50" give "CHF 12.50".
	 */
	@Override
	public String getAmountWithCurrency(DeviceProductType deviceProductType) throws InvalidSessionException {
		log.trace("start getAmountWithCurrency(deviceProductType=" + deviceProductType + ")");
		authUtils.ensureLoggedIn();

		String currency = productManagementService.getUserFeatureValue(UserFeatureCode.CURRENCY);
		if (currency == null) {
			log.error("initTransaction::currency is NULL");
			return null;
		}

		ProductEntity product = productManagementService.getProduct(authUtils.getCurrentUserId(), deviceProductType);
		if (product == null) {
			log.warn("Not found product for current logged user and for device product type '" + deviceProductType + "'.");
			return null;
		}

		String amount = productManagementService.getFeatureValue(product.getProductId(), DeviceFeatureCode.AMOUNT);
		if (amount == null || amount.length() == 0) {
			log.error("initTransaction::amount is NULL or empty");
			return null;
		}

		try {
			// The parse only checks that the text is numeric and its result is dropped. Float
			// parsing accepts some forms, such as a trailing "f", that the BigDecimal parse in
			// getAmount rejects.
			Float.parseFloat(amount);
		} catch (NumberFormatException ex) {
			log.error("initTransaction::amount is not a number");
			return null;
		}

		return currency + " " + amount;
	}

	@Override
	public List<Transaction> getTransactions(Date dateFrom, Date dateTo, String status) throws InvalidSessionException {
		log.trace("start getTransactions(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ", status=" + status + ")");
		authUtils.ensureLoggedIn();

		// The filter always uses the current user's id, so a user only ever sees their own
		// transactions.
		List<TransactionEntity> transactions = transactionDAO.findTransactions(authUtils.getCurrentUserId(), dateFrom, dateTo, status);

		return toDTOs(transactions);
	}

	@Override
	public List<Transaction> getTransactionsAsAdmin(Date dateFrom, Date dateTo, String username, String status) throws InvalidSessionException {
		log.trace("start getTransactionsAsAdmin(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ", username=" + username + ", status=" + status + ")");
		authUtils.ensureHasRole(Role.ADMIN);

		// Unlike the user version, this one may filter by any username and needs the ADMIN role.
		List<TransactionEntity> transactions = transactionDAO.findTransactions(dateFrom, dateTo, username, status);

		return toDTOs(transactions);
	}

	/**
	 * Both the transaction's user and its LAN device must be set, because their toDTO methods are
	 * called without null checks.
	 */
	private Transaction toDTO(TransactionEntity transaction) {
		Transaction dto = new Transaction();

		dto.setTransactionId(transaction.getTransactionId());
		dto.setTimestamp(transaction.getTimestamp());
		dto.setCurrency(transaction.getCurrency());
		dto.setAmount(transaction.getAmount());
		dto.setStatus(transaction.getStatus());
		dto.setReferenceNr(transaction.getReferenceNr());
		dto.setValidTo(transaction.getValidTo());
		dto.setRawResponse(transaction.getRawResponse());

		dto.setUser(transaction.getUser().toDTO());
		dto.setLanDevice(transaction.getLanDevice().toDTO(null, null, false, false, true, null, null));

		return dto;
	}

	/**
	 * Null input gives null, and an empty list gives an empty list, so callers can tell "no query
	 * result" from "no rows".
	 */
	private List<Transaction> toDTOs(List<TransactionEntity> transactions) {
		if (transactions == null) {
			return null;
		}

		List<Transaction> dtos = new ArrayList<Transaction>();
		for (TransactionEntity transaction : transactions) {
			dtos.add(toDTO(transaction));
		}

		return dtos;
	}

	/**
	 * Unlike the other public methods it checks no session. Every failure is only logged, so the
	 * caller gets no sign of whether the notification was applied.
	 */
	@Override
	@Transactional
	public void processPaymentNotification(String orderId, String status, String referenceNumber, String paymentMethod, String rawResponse)
			throws InvalidSessionException {
		log.trace("start processPaymentNotification(orderId=" + orderId + ", status=" + status + ", referenceNumber=" + referenceNumber
				+ ", paymentMethod=" + paymentMethod + "rawResponse=...)");

		//verify orderId
		if (!verifyOrderId(orderId)) {
			log.warn("Unexpected form of orderId: " + orderId + ".");
			return;
		}

		//extract transaction identifier and timestamp from orderId and find the transaction
		TransactionEntity transaction = transactionDAO.findTransactionByIdAndTimestamp(getTransacionId(orderId), getTransactionTimestamp(orderId));
		if (transaction == null) {
			log.debug("Transaction not found with orderId=" + orderId + ".");
			return;
		}

		//check status - if it is already set, put a warning to the log; if it is success, stop the process
		if (transaction.getStatus() != null) {
			log.warn("Transaction status has been already set and its status was: " + transaction.getStatus());
			if (transaction.getStatus().equals("success")) {
				log.warn("Trying to override success status.");
				return;
			}
		}

		//set status and reference number
		transaction.setStatus(status);
		transaction.setReferenceNr(referenceNumber);

		transaction.setRawResponse(rawResponse);

		transaction.setPaymentType(paymentMethod);

		// The comparison is exact and case-sensitive: only the lowercase "success" triggers the
		// upgrade.
		if ("success".equals(status)) {
			UpdateDeviceProductResponse productUpdateResponse = lanDeviceService.updateDeviceProduct(transaction.getLanDevice(),
					DeviceProductType.PREMIUM);

			log.debug("productUpdateResponse: " + productUpdateResponse);
			// validTo is set only when the upgrade succeeds. A failed upgrade still saves the new
			// status below, leaving validTo unchanged.
			if (productUpdateResponse.getStatus() == UpdateDeviceProductStatus.SUCCESS) {
				//set validTo date
				//send confirmation to customer
				transaction.setValidTo(productUpdateResponse.getValidTo());
				// A changed product type means the customer gets the "new" template; an extension
				// of the same type gets the "continue" template.
				boolean productChanged = productUpdateResponse.getProductType() != productUpdateResponse.getPrevoiusProductType();
				if (!sendPaymentConfirmationEmail(transaction, productChanged, true)) {
					log.warn("Failed to send payment confirmation email for transaction with transactionId=" + transaction.getTransactionId() + ".");
				}
			} else {
				log.warn("Validity for lan device with lanDeviceId=" + transaction.getLanDevice().getLanDeviceId() + " was not prolonged.");
			}
		}

		//update transaction
		if (transactionDAO.updateTransaction(transaction) == null) {
			log.warn("Transaction state was not updated in the database.");
		}
	}

	/**
	 * Requires only digits and at least 20 of them: 14 for the timestamp and at least six for the
	 * padded id. The timestamp part is not checked to be a real date here.
	 */
	private boolean verifyOrderId(String orderId) {
		if (orderId == null) {
			return false;
		}

		if (!orderId.matches("[0-9]{20,}")) {
			log.warn("Unexpected form of orderId: " + orderId + ".");
			return false;
		}

		return true;
	}

	/**
	 * Everything after the 14 timestamp digits is the id, so "000042" gives 42. A suffix above
	 * Integer.MAX_VALUE makes parseInt throw NumberFormatException.
	 */
	private Integer getTransacionId(String orderId) {
		return Integer.parseInt(orderId.substring(14));
	}

	private Date getTransactionTimestamp(String orderId) {
		return Utils.parseDate(orderId.substring(0, 14), "yyyyMMddHHmmss");
	}

	/**
	 * Returns only the result of the customer email. An operator email that fails is logged and
	 * does not change the result.
	 */
	private boolean sendPaymentConfirmationEmail(TransactionEntity transaction, boolean changedProduct, boolean notifyOperator) {
		log.trace("start sendPaymentConfirmationEmail(transaction with transactionId=" + transaction.getTransactionId() + ", changedProduct="
				+ changedProduct + ", notifyOperator=" + notifyOperator + ")");

		//prepare content
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%VALID_TO%", Utils.formatDate(transaction.getValidTo(), "yyyy-MM-dd"));
		placeholders.put("%REFERENCE_NR%", transaction.getReferenceNr());
		placeholders.put("%AMOUNT%", String.valueOf(transaction.getAmount()));
		placeholders.put("%CURRENCY%", transaction.getCurrency());
		placeholders.put("%CAMERA_NAME%", transaction.getLanDevice().getName());
		placeholders.put("%CAMERA_MAC%", transaction.getLanDevice().getMac());
		placeholders.put("%DATE%", Utils.formatDate(transaction.getTimestamp(), "yyyy-MM-dd"));
		placeholders.put("%PAYMENT_METHOD%", getPaymentType(transaction));

		//user specific placeholders
		placeholders.putAll(emailNotificationService.getUserPlaceholders(transaction.getUser().toDTO()));

		//send to operator
		if (notifyOperator) {
			String paymentOperatorEmail = parameterService.getParameterValue(ParameterService.ParameterCode.PAYMENT_NOTIFICATION_EMAIL);
			// The operator email always uses the "en" language and goes to the address held in the
			// PAYMENT_NOTIFICATION_EMAIL parameter.
			if (!emailNotificationService.sendEmail(paymentOperatorEmail, EmailNotificationService.EmailCode.PAYMENT_OPERATOR_NOTIFICATION, "en",
					placeholders, null)) {
				log.warn("Failed to send payment operator notification for transaction with transactionId=" + transaction.getTransactionId()
						+ ".");
			}
		}

		//send to customer
		String templateCode = null;
		if (changedProduct) {
			log.debug("Product has been changed. Sending email with product changed.");
			templateCode = transaction.getLanDevice().getProductFeatureValue(DeviceFeatureCode.PAYMENT_CONFIRMATION_NEW_EMAIL_TEMPLATE);
		} else {
			log.debug("Product has not been changed. Sending email with product continue.");
			templateCode = transaction.getLanDevice().getProductFeatureValue(DeviceFeatureCode.PAYMENT_CONFIRMATION_CONT_EMAIL_TEMPLATE);
		}

		// A null template code from the device's product falls back to the generic
		// PAYMENT_CONFIRMATION template, so a customer email is always tried.
		if (templateCode == null) {
			log.debug("Not found any templates for payment. Sending default template");
			templateCode = EmailNotificationService.EmailCode.PAYMENT_CONFIRMATION.name();
		}

		return emailNotificationService.sendEmail(transaction.getUser().toDTO(), templateCode, placeholders, null);
	}

	/**
	 * Returns "" instead of null so the %PAYMENT_METHOD% placeholder never holds null. Only
	 * DATATRANS codes are mapped: "VIS" gives "VISA", while an unknown code or any other gateway
	 * gives "".
	 */
	private String getPaymentType(TransactionEntity transaction) {
		if (transaction == null) {
			return "";
		}

		if (transaction.getPaymentType() == null) {
			return "";
		}

		String paymentType = null;
		if ("DATATRANS".equals(transaction.getGateway())) {
			paymentType = datatrancePaymentTypes.get(transaction.getPaymentType());
		}

		return paymentType == null ? "" : paymentType;
	}

	@Override
	public ResendPaymentReceiptStatus resendPaymentReceipt(Integer transactionId, boolean notifyOperator) throws InvalidSessionException {
		log.trace("start resendPaymentReceipt(transactionId=" + transactionId + ", notifyOperator=" + notifyOperator + ")");
		authUtils.ensureHasRole(Role.ADMIN);

		if (transactionId == null) {
			return ResendPaymentReceiptStatus.FAILD_INVALIDTRANSACTIONID;
		}

		TransactionEntity transaction = transactionDAO.findTransactionById(transactionId);
		if (transaction == null) {
			return ResendPaymentReceiptStatus.FAILED_TRANSACTIONNOTFOUND;
		}

		// changedProduct is always true here, so a resent receipt uses the "new product" template
		// even for an extension.
		return sendPaymentConfirmationEmail(transaction, true, notifyOperator) ? ResendPaymentReceiptStatus.SUCCESS
				: ResendPaymentReceiptStatus.ERROR;
	}

	/**
	 * Filled once per service instance by an instance initializer of an anonymous HashMap
	 * subclass, and read only by getPaymentType. The serialVersionUID is there because HashMap is
	 * Serializable.
	 */
	private Map<String, String> datatrancePaymentTypes = new HashMap<String, String>() {
		private static final long serialVersionUID = 4695479592632097564L;

		{
			put("VIS", "VISA");
			put("ECA", "Mastercard");
			put("AMX", "American Express");
			put("DIN", "Diners Club / Discover");
			put("POS", "Swiss Post Yellow Account");
			put("PAP", "PayPal");
			put("MYO", "Manor MyOne Card");
			put("JEL", "Jelmoli Bonus Card");
			put("JCB", "JCB");
			put("PSC", "Paysafecard");
			put("PST", "CashTicket");
			put("ELV", "Deutsches ELV");
			put("MNB", "Moneybookers");
			put("DNK", "Dankort");
			put("DVI", "Deltavista");
			put("EPS", "EPS Online-U\u0308berweisung");
			put("MAU", "Maestro UK");
			put("DIB", "Sofortu\u0308berweisung");
			put("MFG", "Brand \u201aPowercard\u201b. E.g. Schild");
			put("DEA", "iDeal");
		}

	};

	/**
	 * Meant for the INTEGRATION role: the payment is already settled outside this service, so no
	 * pending transaction or order id is involved. The checks run in order: device id, then
	 * transaction fields, then the device lookup.
	 */
	@Override
	@Transactional
	public ExtendValidityResponse extendValidity(Integer lanDeviceId, Transaction transaction) throws InvalidSessionException {
		log.trace("start extendValidity(lanDeviceId=" + lanDeviceId + ", transaction=" + transaction + ")");
		authUtils.ensureHasRole(Role.INTEGRATION);

		if (lanDeviceId == null) {
			return new ExtendValidityResponse(ExtendValidityStatus.FAILED_INVALIDDEVICEID);
		}

		if (!verifyTransation(transaction)) {
			return new ExtendValidityResponse(ExtendValidityStatus.FAILED_INVALID);
		}

		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);

		// A soft-deleted device is treated like a missing one.
		if (device == null || device.getDeleted()) {
			return new ExtendValidityResponse(ExtendValidityStatus.FAILED_NOTFOUNDDEVICE);
		}

		// The device is upgraded before the transaction record is built, so the new validTo can be
		// stored on the record.
		UpdateDeviceProductResponse updateDeviceProductResponse = lanDeviceService.updateDeviceProduct(lanDeviceId, DeviceProductType.PREMIUM);
		if (updateDeviceProductResponse.getStatus() != UpdateDeviceProductStatus.SUCCESS) {
			log.warn("Failed to prolong device validity for device with lanDeviceId=" + lanDeviceId + ": " + updateDeviceProductResponse.getStatus());
			return new ExtendValidityResponse(ExtendValidityStatus.ERROR);
		}

		// The record is owned by the device's user, not the caller, and is stored straight away
		// with status "success".
		TransactionEntity transactionEntity = new TransactionEntity();
		transactionEntity.setTimestamp(systemSupport.getCurrentDate());
		transactionEntity.setUser(device.getUser());
		transactionEntity.setCurrency(transaction.getCurrency());
		transactionEntity.setAmount(transaction.getAmount());
		transactionEntity.setReferenceNr(transaction.getReferenceNr());
		transactionEntity.setStatus("success");
		transactionEntity.setLanDevice(device);
		transactionEntity.setValidTo(updateDeviceProductResponse.getValidTo());
		transactionEntity.setGateway(transaction.getGateway());
		transactionEntity.setPaymentType(transaction.getPaymentType());

		// A null result from the DAO yields ERROR, even though the device was already upgraded
		// above.
		if (transactionDAO.updateTransaction(transactionEntity) == null) {
			return new ExtendValidityResponse(ExtendValidityStatus.ERROR);
		}

		return new ExtendValidityResponse(ExtendValidityStatus.SUCCESS, updateDeviceProductResponse.getValidTo());
	}

	/**
	 * Returns false at the first failed check, logging which field failed; amount only has to be
	 * non-null, while currency, gateway, reference number and payment type each go through their
	 * validators.
	 */
	private boolean verifyTransation(Transaction transaction) {
		if (transaction == null) {
			log.debug("Invalid transation: null.");
			return false;
		}

		if (transaction.getAmount() == null) {
			log.debug("Invalid amount: null.");
			return false;
		}

		if (!currencyValidator.validate(transaction.getCurrency())) {
			log.debug("Invalid currency: " + transaction.getCurrency() + ".");
			return false;
		}

		if (!notEmptyValidator.validate(transaction.getGateway())) {
			log.debug("Invalid gateway: " + transaction.getGateway() + ".");
			return false;
		}

		if (!notEmptyValidator.validate(transaction.getReferenceNr())) {
			log.debug("Invalid reference number: " + transaction.getReferenceNr() + ".");
			return false;
		}

		if (!notEmptyValidator.validate(transaction.getPaymentType())) {
			log.debug("Invalid payment type: " + transaction.getPaymentType() + ".");
			return false;
		}

		return true;
	}
}
