/*
 * Asks the payment service to resend the receipt for a transaction, passing along whether the
 * operator should be notified. The returned status becomes a validation error unless it is
 * SUCCESS. The request log carries no ids.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.ResendPaymentReceiptStatus;
import pl.solrivo.hm.WebViewer.shared.rpc.ResendPaymentReceipt;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.PaymentServiceExt;

@ActionHandlerBean
public class ResendPaymentReceiptHandler implements
		ActionHandler<ResendPaymentReceipt, VoidResult> {

	/**
	 * Injected by Spring; used only for resendPaymentReceipt.
	 */
	@Autowired
	private PaymentServiceExt paymentService;
	
	@Override
	public VoidResult execute(ResendPaymentReceipt action,
			ExecutionContext context) throws ActionException {
		ResendPaymentReceiptStatus status = null;
		Log.info("> ResendPaymentReceipt::Request");
		try{
			// Both the transaction id and the notify-operator flag are passed unchanged from the
			// action.
			status = paymentService.resendPaymentReceipt(action.getTransactionId(), action.getNotifyOperator());
		}catch(InvalidSessionException e){
			ServerValidation.exception("SESSION_ERROR", "");
		}
		Log.info("< ResendPaymentReceipt::Response: " + status);
		
		// The key is RESEND_PAYMENT_RECEIPT_ plus the status. A status still null after the catch
		// is not SUCCESS and gives RESEND_PAYMENT_RECEIPT_null.
		if(status != ResendPaymentReceiptStatus.SUCCESS){
			ServerValidation.exception("RESEND_PAYMENT_RECEIPT_" + status, "");
		}
		
		return VoidResult.VOID;
	}

	/**
	 * Empty, so nothing is reverted for this action.
	 */
	@Override
	public void rollback(ResendPaymentReceipt action, VoidResult result,
			ExecutionContext context) throws ActionException {
	}

	public Class<ResendPaymentReceipt> getActionType() {
		return ResendPaymentReceipt.class;
	}

}
