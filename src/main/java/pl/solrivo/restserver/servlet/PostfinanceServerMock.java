/*
 * Simulates a payment gateway for the server's own payment flow. A request carrying a cmd
 * parameter either sets the outcome mode, which is kept in the shared command field, or, for
 * STATUS, writes back the result of the last checked payment request. Any other request is checked
 * in two stages: its SHA1 signature is recomputed and compared, then its fields are matched
 * against the stored transaction, the user's premium product, the user's currency and the expected
 * return URLs. The result goes into the shared status field. A request that passes then runs the
 * current command: it posts a signed form body to the server's /payment endpoint and redirects the
 * browser to the matching return URL. The command and status fields are shared by all requests to
 * this handler, so a test sets the mode first, then sends the payment request, then asks for
 * STATUS.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.dao.TransactionDAO;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.TransactionEntity;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

public class PostfinanceServerMock implements HttpRequestHandler {
	
	private static Logger log = Logger.getLogger(PostfinanceServerMock.class);

	private TransactionDAO transactionDAO;

	private ProductManagementService productManagementService;

	/**
	 * Result of the last payment request that reached the checks; it is written by handleRequest
	 * and read only by the STATUS command, and stays null until the first such request.
	 */
	private String status = null;

	/**
	 * Outcome mode set by the last cmd request; it applies to every later payment request until
	 * another cmd changes it.
	 */
	private Command command = Command.DECLINE_PAYMENT;

	/**
	 * Base URL of the server that receives the simulated notification; processPayment appends
	 * /payment to it.
	 */
	private String serverAddress;

	private ParameterService parameterService;

	@Autowired
	@Required
	public void setTransactionDAO(TransactionDAO transactionDAO) {
		this.transactionDAO = transactionDAO;
	}

	@Autowired
	@Required
	public void setProductManagementService(ProductManagementService productManagementService) {
		this.productManagementService = productManagementService;
	}

	@Value("${lanDevice.serverUrl}")
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		// A present cmd parameter makes this a control request: it never runs the signature or
		// field checks.
		String cmd = request.getParameter("cmd");
		
		if (cmd != null) {
			// Command.valueOf throws IllegalArgumentException for a name outside the enum. Only
			// STATUS writes a reply; the other commands just switch the mode and leave the
			// response empty.
			command = Command.valueOf(cmd);
			if (command == Command.STATUS) {
				processCommand(request, response);
			}
			return;
		}
		
		// The signature is checked before the fields, so a request with a missing signed parameter
		// never reaches verifyRequest.
		if (!isRequestAuthentic(request)) {
			status = "REQUEST_TAMPERED";
			return;
		}
		
		try {
			if (!verifyRequest(request)) {
				status = "REQUEST_INCORRECT";
				return;
			}
		} catch (InvalidSessionException e) {
			log.warn("verifyRequest threw InvalidSessionException");
			e.printStackTrace();
		}
		
		status = "REQUEST_OK";
		processCommand(request, response);
	}

	/**
	 * Sorts the given array in place, ignoring case, which puts the names in the order the
	 * signature uses. For example, PSPID sorts after orderId and accepturl sorts before amount.
	 */
	private void sortParamsAsc(String[] paymentParams) {
		Arrays.sort(paymentParams, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.toLowerCase().compareTo(o2.toLowerCase());
			}
		});
	}

	/**
	 * Sorts the nine parameter names, then builds NAME=value followed by the IN passphrase for
	 * each of them. The passphrase is appended after every value, not once at the end. The SHA1 of
	 * that text, as lowercase hex, must equal SHASign. The sorted order starts accepturl, amount,
	 * cancelurl, currency and ends orderid, pspid.
	 */
	private boolean isRequestAuthentic(HttpServletRequest request) {
		String[] shaInCaclulationParams = { "PSPID", "orderId", "amount", "currency", "language", "accepturl",
				"declineurl", "exceptionurl", "cancelurl" };
		sortParamsAsc(shaInCaclulationParams);
		StringBuilder rawMessage = new StringBuilder();

		for (String paymentParam : shaInCaclulationParams) {
			rawMessage.append(paymentParam.toUpperCase());
			rawMessage.append("=");
			String paymentParamValue = request.getParameter(paymentParam);
			if (paymentParamValue == null) {
				log.warn("Required payment parameter missing: '" + paymentParam + "'.");
				return false;
			}
			rawMessage.append(paymentParamValue);
			rawMessage.append(parameterService.getParameterValue(ParameterService.ParameterCode.POSTFINANCE_SHA_IN_PASSPHRASE));
		}

		log.debug("Raw message: " + rawMessage);
		String encodedMessage = null;
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			// getBytes() uses the platform default charset, so non-ASCII values hash differently
			// across platforms.
			encodedMessage = byteArray2Hex(sha1.digest(rawMessage.toString().getBytes()));
		} catch (NoSuchAlgorithmException e) {
			log.warn("Error when veryfing payment request: " + e.getMessage());
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
		}

		log.debug("actual message: " + encodedMessage);

		String expectedMessage = request.getParameter("SHASign");
		log.debug("expected message: " + expectedMessage);

		// The comparison is case-sensitive against lowercase hex, so an uppercase SHASign never
		// matches.
		return expectedMessage.equals(encodedMessage);
	}

	/**
	 * Writes each byte as two lowercase hex digits, taking negative bytes as unsigned: -1 gives
	 * "ff" and 10 gives "0a". A 20-byte SHA1 digest therefore becomes 40 characters.
	 */
	private static String byteArray2Hex(final byte[] hash) {
		Formatter formatter = new Formatter();
		for (byte b : hash) {
			formatter.format("%02x", b);
		}
		return formatter.toString();
	}

	/**
	 * Runs the checks in a fixed order; the first mismatch logs a warning and returns false. The
	 * amount and currency are each compared against two sources.
	 */
	private boolean verifyRequest(HttpServletRequest request) throws InvalidSessionException {
		String pspId = parameterService.getParameterValue(ParameterService.ParameterCode.POSTFINANCE_PSP_ID);
		if (!pspId.equals(request.getParameter("PSPID"))) {
			log.warn("Unexpected PSPID.");
			return false;
		}

		TransactionEntity transaction = getTransaction(request);
		if (transaction == null) {
			log.warn("Unexpected orderId.");
			return false;
		}

		// Converts the stored amount to whole cents and drops any fraction without rounding. For
		// example, 12.50 times 100 is 1250.00, and the text after the dot is cut to give "1250".
		String expectedAmount = String.valueOf(transaction.getAmount().multiply(BigDecimal.valueOf(100)));
		if (expectedAmount.contains(".")) {
			expectedAmount = expectedAmount.substring(0, expectedAmount.indexOf("."));
		}
		String amountFromRequest = request.getParameter("amount");

		// amount cannot be null here, because isRequestAuthentic already returned false for any
		// missing signed parameter.
		if (!amountFromRequest.equals(expectedAmount)) {
			log.warn("Unexpected amount value. Expected: " + expectedAmount + ", got: " + amountFromRequest);
			return false;
		}

		ProductEntity premiumProduct = productManagementService.getProduct(transaction.getLanDevice().getUser()
				.getId(), DeviceProduct.DeviceProductType.PREMIUM);
		if (premiumProduct == null) {
			log.warn("Not found premium product for current logged user with userId="
					+ transaction.getLanDevice().getUser().getId() + ".");
			return false;
		}

		String amount = productManagementService.getFeatureValue(premiumProduct.getProductId(),
				DeviceFeatureCode.AMOUNT);
		// Strips every dot from the product's amount text, so "12.50" becomes "1250". It only
		// matches the cents form when the stored text has exactly two decimals.
		String amountFromProduct = amount.replace(".", "");
		if (!amountFromRequest.equals(amountFromProduct)) {
			log.warn("Unexpected amount value. Expected: " + amountFromProduct + ", got: " + amountFromRequest);
			return false;
		}

		// The currency must equal both the transaction's currency and the user's CURRENCY feature.
		if (!request.getParameter("currency").equals(transaction.getCurrency())) {
			log.warn("Unexpected currency.");
			return false;
		}

		String currency = productManagementService.getUserFeatureValue(transaction.getUser().getId(),
				UserFeatureCode.CURRENCY);
		if (!request.getParameter("currency").equals(currency)) {
			log.warn("Unexpected currency.");
			return false;
		}

		// Only the part from "#MainPage" onward is compared, so any scheme or host before it is
		// accepted.
		String expectedAcceptUrl = "#MainPage;ShowExtendValid=true;PaymentResult=ACCEPT;Id="
				+ transaction.getLanDevice().getLanDeviceId();
		String acceptUrlFromRequest = getUrlTail(request, "accepturl");
		if (!acceptUrlFromRequest.equals(expectedAcceptUrl)) {
			log.warn("Unexpected accepturl. Expected: " + expectedAcceptUrl + ", got: " + acceptUrlFromRequest);
			return false;
		}

		if (!getUrlTail(request, "declineurl").equals(
				"#MainPage;ShowExtendValid=true;PaymentResult=DECLINE;Id="
						+ transaction.getLanDevice().getLanDeviceId())) {
			log.warn("Unexpected declineurl.");
			return false;
		}
		if (!getUrlTail(request, "exceptionurl").equals(
				"#MainPage;ShowExtendValid=true;PaymentResult=EXCEPTION;Id="
						+ transaction.getLanDevice().getLanDeviceId())) {
			log.warn("Unexpected exceptionurl.");
			return false;
		}

		// cancelurl carries no result or device id and must end in exactly "#MainPage".
		if (!getUrlTail(request, "cancelurl").equals("#MainPage")) {
			log.warn("Unexpected cancelurl.");
			return false;
		}

		return true;
	}

	/**
	 * Returns null when orderId is absent, empty or not at least 20 digits; otherwise it looks up
	 * the transaction by id and timestamp.
	 */
	private TransactionEntity getTransaction(HttpServletRequest request) {
		String orderId = request.getParameter("orderId");
		if (orderId == null || orderId.isEmpty()) {
			return null;
		}
		// orderId: 14-digit timestamp (yyyyMMddHHmmss) followed by the transaction id
		if (!orderId.matches("[0-9]{20,}")) {
			log.warn("Unexpected form of orderId: " + orderId + ".");
			return null;
		}
		// With exactly 20 digits, the id part has six digits, so smaller ids arrive zero-padded.
		// For example, a suffix of "000042" gives id 42.
		return transactionDAO.findTransactionByIdAndTimestamp(getTransacionId(orderId),
				getTransactionTimestamp(orderId));
	}

	/**
	 * Everything after the first 14 characters is the id; parseInt drops leading zeros.
	 */
	private Integer getTransacionId(String orderId) {
		return Integer.parseInt(orderId.substring(14));
	}

	private Date getTransactionTimestamp(String orderId) {
		return Utils.parseDate(orderId.substring(0, 14), "yyyyMMddHHmmss");
	}

	/**
	 * Returns the text from the first "#MainPage" onward, the whole value if that marker is
	 * absent, or null if the parameter is missing.
	 */
	private String getUrlTail(HttpServletRequest request, String paramName) {
		String paramValue = request.getParameter(paramName);
		if (paramValue == null) {
			return null;
		}
		if (paramValue.contains("#MainPage")) {
			paramValue = paramValue.substring(paramValue.indexOf("#MainPage"));
		}
		return paramValue;
	}

	/**
	 * STATUS prints the stored status. Each payment command first posts the notification and then
	 * redirects, so the redirect happens only if the post did not throw. Any other value does
	 * nothing.
	 */
	private void processCommand(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {
		switch (command) {
		case STATUS:
			response.getWriter().print(status);
			break;
		case ACCEPT_PAYMENT:
			processPayment(request, command);
			// replace swaps every occurrence of "https" in the URL, not only the scheme.
			response.sendRedirect(response.encodeRedirectURL(request.getParameter("accepturl").replace("https", "http")));
			break;
		case DECLINE_PAYMENT:
			processPayment(request, command);
			response.sendRedirect(response.encodeRedirectURL(request.getParameter("declineurl").replace("https", "http")));
			break;
		case EXCEPTION_PAYMENT:
			processPayment(request, command);
			response.sendRedirect(response.encodeRedirectURL(request.getParameter("exceptionurl").replace("https",
					"http")));
			break;
		case CANCEL_PAYMENT:
			processPayment(request, command);
			response.sendRedirect(response.encodeRedirectURL(request.getParameter("cancelurl").replace("https", "http")));
			break;
		default:
			break;
		}

	}

	/**
	 * Builds the notification body. amount, orderID and currency are copied from the request,
	 * STATUS comes from the command, and the other fields are fixed. The pairs are joined as
	 * key=value& in HashMap iteration order, and the values are appended as they are.
	 */
	private String constructResponse(HttpServletRequest request, Command command) {
		// The key orderID is filled from the request parameter orderId, which has a different
		// case.
		String[] shaOutCaclulationParams = { "amount", "PM", "orderID", "ACCEPTANCE", "PAYID", "TRXDATE", "CVCCheck",
				"BRAND", "STATUS", "NCERROR", "currency" };
		Map<String, String> params = new HashMap<String, String>();

		params.put("amount", request.getParameter("amount"));
		params.put("PM", "PostFinance e-finance");
		params.put("orderID", request.getParameter("orderId"));
		params.put("ACCEPTANCE", "TEST");
		params.put("PAYID", "11831050");
		params.put("TRXDATE", "09/28/11");
		// An empty value is left out of the signature by calcuateShaSign's blank check, but it
		// still appears in the body.
		params.put("CVCCheck", "");
		params.put("BRAND", "PostFinance e-finance");
		params.put("STATUS", getStatus(command));
		params.put("NCERROR", "0");
		params.put("currency", request.getParameter("currency"));

		String shaSign = calcuateShaSign(shaOutCaclulationParams, params);
		// The outgoing signature is uppercase, unlike the lowercase hex that isRequestAuthentic
		// expects on incoming requests.
		params.put("SHASign", shaSign.toUpperCase());

		StringBuilder content = new StringBuilder();

		for (Map.Entry<String, String> entry : params.entrySet()) {
			content.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
		}
		// The map always holds twelve entries here, so there is always one trailing '&' to drop.
		content.delete(content.length() - 1, content.length());

		return content.toString();

	}

	/**
	 * Maps each payment command to a fixed status code string; STATUS maps to null.
	 */
	private String getStatus(Command command) {
		switch (command) {
		case ACCEPT_PAYMENT:
			return "9";
		case DECLINE_PAYMENT:
			return "2";
		case EXCEPTION_PAYMENT:
			return "0";
		case CANCEL_PAYMENT:
			return "1";
		default:
			return null;
		}
	}

	/**
	 * Works like isRequestAuthentic but skips values that are blank after trimming and uses the
	 * OUT passphrase. It sorts the caller's array in place and returns null as soon as a named
	 * value is missing from the map.
	 */
	private String calcuateShaSign(String[] calculationParams, Map<String, String> params) {
		sortParamsAsc(calculationParams);
		StringBuilder rawMessage = new StringBuilder();

		for (String paramName : calculationParams) {
			String paramValue = params.get(paramName);
			if (paramValue == null) {
				log.warn("Required payment parameter missing: '" + paramName + "'.");
				return null;
			}
			if (!paramValue.trim().isEmpty()) {
				rawMessage.append(paramName.toUpperCase());
				rawMessage.append("=");
				rawMessage.append(paramValue);
				rawMessage.append(parameterService.getParameterValue(ParameterService.ParameterCode.POSTFINANCE_SHA_OUT_PASSPHRASE));
			}
		}

		log.debug("Raw message: " + rawMessage);
		String encodedMessage = null;
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			encodedMessage = byteArray2Hex(sha1.digest(rawMessage.toString().getBytes()));
		} catch (NoSuchAlgorithmException e) {
			log.warn("Error when veryfing payment request: " + e.getMessage());
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
		}

		log.debug("actual message: " + encodedMessage);

		return encodedMessage;
	}

	/**
	 * Creates a new client for each call and sends the body as UTF-8 form data; the response is
	 * not read.
	 */
	private void processPayment(HttpServletRequest request, Command command) throws ClientProtocolException,
			IOException {
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(serverAddress + "/payment");
		HttpEntity entity = new StringEntity(constructResponse(request, command), "application/x-www-form-urlencoded",
				"UTF-8");
		httpPost.setEntity(entity);
		client.execute(httpPost);
	}

	/**
	 * STATUS asks for the last check result; each other constant picks which outcome the next
	 * payment requests simulate.
	 */
	private enum Command {
		STATUS, ACCEPT_PAYMENT, DECLINE_PAYMENT, EXCEPTION_PAYMENT, CANCEL_PAYMENT;
	}

}
