/*
 * Declares payment operations: starting a transaction for a LAN device, the amount with currency
 * for a device product type, an admin listing of transactions filtered by dates, username and
 * status, and resending a transaction's receipt with an operator flag. Each method may throw
 * InvalidSessionException.
 */
package pl.solrivo.restserver.service.ext;

import java.util.Date;
import java.util.List;

import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct.DeviceProductType;
import pl.solrivo.hm.WebViewer.shared.model.ResendPaymentReceiptStatus;
import pl.solrivo.hm.WebViewer.shared.model.Transaction;
import pl.solrivo.restserver.rest.response.InitTransactionResponse;

public interface PaymentServiceExt {

	InitTransactionResponse initTransaction(Integer lanDeviceId)
			throws InvalidSessionException;

	String getAmountWithCurrency(DeviceProductType deviceProductType)
			throws InvalidSessionException;

	List<Transaction> getTransactionsAsAdmin(Date dateFrom, Date dateTo, String username, String status)
			throws InvalidSessionException;

	ResendPaymentReceiptStatus resendPaymentReceipt(Integer transactionId, boolean notifyOperator)
			throws InvalidSessionException;

}
