package pl.solrivo.restserver.servlet;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.PaymentService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

/**
 * The payment gateway's notification of a transaction's result (PostFinance's post-sale request, as
 * PostfinanceServerMock sends it to ${lanDevice.serverUrl}/payment), handed to PaymentService only when its SHASign
 * is the gateway's SHA-OUT signature.
 */
public class PaymentNotificationServlet implements HttpRequestHandler {

	private static Logger log = Logger.getLogger(PaymentNotificationServlet.class);

	// the fields the gateway signs (SHA-OUT), in alphabetical order
	private static final String[] SHA_OUT_FIELDS = { "ACCEPTANCE", "amount", "BRAND", "currency", "CVCCheck", "NCERROR",
			"orderID", "PAYID", "PM", "STATUS", "TRXDATE" };

	private PaymentService paymentService;

	private ParameterService parameterService;

	@Autowired
	@Required
	public void setPaymentService(PaymentService paymentService) {
		this.paymentService = paymentService;
	}

	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		log.debug("start handleRequest(query=" + request.getQueryString() + ")");
		if (!isSigned(request)) {
			log.warn("Payment notification without the gateway's signature ignored: " + toRawResponse(request));
			return;
		}
		try {
			paymentService.processPaymentNotification(request.getParameter("orderID"),
					toStatus(request.getParameter("STATUS")), request.getParameter("PAYID"), request.getParameter("PM"),
					toRawResponse(request));
		} catch (InvalidSessionException e) {
			log.warn("processPaymentNotification threw InvalidSessionException");
		}
	}

	// SHA-OUT: SHA-1 over NAME=value followed by the passphrase, for each signed field that is not empty, upper-case hex
	private boolean isSigned(HttpServletRequest request) {
		String passphrase = parameterService.getParameterValue(ParameterService.ParameterCode.POSTFINANCE_SHA_OUT_PASSPHRASE);
		if (passphrase == null || passphrase.isEmpty()) {
			log.warn("No SHA-OUT passphrase set (postfinance.shaOutPassphrase): no notification can be checked.");
			return false;
		}
		StringBuilder signed = new StringBuilder();
		for (String field : SHA_OUT_FIELDS) {
			String value = request.getParameter(field);
			if (value != null && !value.trim().isEmpty()) {
				signed.append(field.toUpperCase()).append('=').append(value).append(passphrase);
			}
		}
		return DigestUtils.sha1Hex(signed.toString()).toUpperCase().equals(request.getParameter("SHASign"));
	}

	// the notification's parameters as name=value&..., kept with the transaction
	private String toRawResponse(HttpServletRequest request) {
		StringBuilder raw = new StringBuilder();
		for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
			for (String value : parameter.getValue()) {
				raw.append(raw.length() == 0 ? "" : "&").append(parameter.getKey()).append('=').append(value);
			}
		}
		return raw.toString();
	}

	// PostFinance status codes: 9 payment requested, 2 refused, 1 cancelled by the customer, 0 invalid
	private String toStatus(String postfinanceStatus) {
		if ("9".equals(postfinanceStatus)) {
			return "success";
		} else if ("2".equals(postfinanceStatus)) {
			return "declined";
		} else if ("1".equals(postfinanceStatus)) {
			return "cancelled";
		}
		return "exception";
	}
}
