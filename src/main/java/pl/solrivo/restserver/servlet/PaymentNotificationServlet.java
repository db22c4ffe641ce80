package pl.solrivo.restserver.servlet;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.restserver.service.PaymentService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

/**
 * The payment gateway's notification of a transaction's result (PostFinance's post-sale request, as
 * PostfinanceServerMock sends it to ${lanDevice.serverUrl}/payment), handed to PaymentService.
 */
public class PaymentNotificationServlet implements HttpRequestHandler {

	private static Logger log = Logger.getLogger(PaymentNotificationServlet.class);

	private PaymentService paymentService;

	@Autowired
	@Required
	public void setPaymentService(PaymentService paymentService) {
		this.paymentService = paymentService;
	}

	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		log.debug("start handleRequest(query=" + request.getQueryString() + ")");
		try {
			paymentService.processPaymentNotification(request.getParameter("orderID"),
					toStatus(request.getParameter("STATUS")), request.getParameter("PAYID"), request.getParameter("PM"),
					toRawResponse(request));
		} catch (InvalidSessionException e) {
			log.warn("processPaymentNotification threw InvalidSessionException");
		}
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
