/*
 * Starts a payment transaction for a LAN device. execute passes the action's ldId to
 * PaymentServiceExt.initTransaction. When the response is present and its status is SUCCESS, it
 * copies the order id, amount, currency, gateway name and gateway data into an
 * InitTransactionResult. A null response or any other status maps to INIT_TRANSACTION_ERROR, whose
 * key carries no status name, and an invalid session maps to SESSION_ERROR. rollback does nothing,
 * so this handler never undoes a started transaction.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.InitTransaction;
import pl.solrivo.hm.WebViewer.shared.rpc.InitTransactionResult;
import pl.solrivo.restserver.rest.response.InitTransactionResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.PaymentServiceExt;

@ActionHandlerBean
public class InitTransactionHandler implements ActionHandler<InitTransaction, InitTransactionResult> {

    @Autowired
    private PaymentServiceExt paymentService;

    @Override
    public InitTransactionResult execute(InitTransaction action, ExecutionContext executionContext) throws ActionException {

        Log.info("> InitTransaction::Request: " + action.getLdId());

        InitTransactionResponse response = null;

        try {
            response = paymentService.initTransaction(action.getLdId());

            // String concatenation prints a null response as "null", so logging before the check
            // is fine even when the service returns nothing.
            Log.info("< InitTransaction::Response: " + response);

            // The null test comes first so that the short-circuit stops the status read on a null
            // response; both cases produce the same key.
            if (response == null || response.status != InitTransactionResponse.InitTransactionStatus.SUCCESS) {
                ServerValidation.exception("INIT_TRANSACTION_ERROR", "");
            }
        } catch (InvalidSessionException ex) {
            ServerValidation.exception("SESSION_ERROR", "");
        }

        InitTransactionResult result = new InitTransactionResult();
        // The five fields are copied one by one; the gateway name and data go to the client
        // exactly as the service returned them.
        result.setOrderId(response.orderId);
        result.setAmount(response.amount);
        result.setCurrency(response.currency);
        result.setGatewayName(response.gatewayName);
        result.setGatewayData(response.gatewayData);

        return result;

    }

    @Override
    public void rollback(InitTransaction action, InitTransactionResult result, ExecutionContext context) throws ActionException {

    }


    /**
     * Routing key for InitTransaction actions.
     */
    public Class<InitTransaction> getActionType() {
        return InitTransaction.class;
    }
}
