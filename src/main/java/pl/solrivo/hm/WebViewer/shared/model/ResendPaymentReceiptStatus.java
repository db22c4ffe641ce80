/*
 * Result codes for resending a payment receipt, ranging from success through specific failures to
 * ERROR.
 */
package pl.solrivo.hm.WebViewer.shared.model;

public enum ResendPaymentReceiptStatus {
	SUCCESS,
	FAILD_INVALIDTRANSACTIONID,
	FAILED_TRANSACTIONNOTFOUND,
	ERROR
}
