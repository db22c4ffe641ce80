/*
 * Handles GetAmountWithCurrency by asking the payment service for the amount text that matches the
 * action's product type. It returns that string in a GetAmountWithCurrencyResult. An invalid
 * session is reported as SESSION_ERROR. The string is passed through without parsing or
 * formatting.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.GetAmountWithCurrency;
import pl.solrivo.hm.WebViewer.shared.rpc.GetAmountWithCurrencyResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.PaymentServiceExt;

@ActionHandlerBean
public class GetAmountWithCurrencyHandler implements ActionHandler<GetAmountWithCurrency, GetAmountWithCurrencyResult> {
	@Autowired
	private PaymentServiceExt paymentService;

	@Override
	public GetAmountWithCurrencyResult execute(GetAmountWithCurrency action, ExecutionContext context)
			throws ActionException {
		// The product type is logged through toString, so the action must carry a non-null product
		// type.
		Log.debug("> GetAmountWithCurrency::Request: " + action.getProductType().toString());

		// Null until getAmountWithCurrency returns.
		String response = null;

		try {
			// The product type is forwarded unchanged, and the service decides the amount and
			// currency text.
			response = paymentService.getAmountWithCurrency(action.getProductType());
		}
		catch (InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
		}

		Log.debug("< GetAmountWithCurrency::Response: " + response.toString());
		GetAmountWithCurrencyResult result = new GetAmountWithCurrencyResult();
		// The service's string is stored without any change.
		result.setResult(response);
		return result;
	}

	@Override
	public void rollback(GetAmountWithCurrency action, GetAmountWithCurrencyResult result, ExecutionContext context)
			throws ActionException {
		// Empty
	}

	public Class<GetAmountWithCurrency> getActionType() {
		return GetAmountWithCurrency.class;
	}
}
