/*
 * Adds three payment operations to PaymentServiceExt: listing transactions between two dates
 * filtered by a status string, recording a payment notification for an order together with its raw
 * response, and extending a device's validity for a transaction. All three declare
 * InvalidSessionException.
 */
package pl.solrivo.restserver.service;

import java.util.Date;
import java.util.List;

import pl.solrivo.hm.WebViewer.shared.model.Transaction;
import pl.solrivo.restserver.rest.response.ExtendValidityResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.PaymentServiceExt;

public interface PaymentService extends PaymentServiceExt {

	List<Transaction> getTransactions(Date dateFrom, Date dateTo, String status) throws InvalidSessionException;

	void processPaymentNotification(String orderId, String status, String referenceNumber, String paymentMethod, String rawResponse)
			throws InvalidSessionException;

	ExtendValidityResponse extendValidity(Integer lanDeviceId, Transaction transaction) throws InvalidSessionException;

}
