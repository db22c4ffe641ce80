/*
 * Serves the admin transaction lookup for the GWT dispatch layer. execute copies the date range,
 * username and status from the GetTransactions action into
 * PaymentServiceExt.getTransactionsAsAdmin and wraps the returned list in a GetTransactionsResult.
 * An invalid session is reported under the SESSION_ERROR validation key instead of as a result.
 * The handler keeps no state between calls apart from the injected service, and rollback does
 * nothing, so a repeated request simply runs the query again.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import java.util.List;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.Transaction;
import pl.solrivo.hm.WebViewer.shared.rpc.GetTransactions;
import pl.solrivo.hm.WebViewer.shared.rpc.GetTransactionsResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.PaymentServiceExt;

@ActionHandlerBean
public class GetTransactionsHandler implements ActionHandler<GetTransactions, GetTransactionsResult> {

    /**
     * Injected by Spring from the application context; execute reads transactions only through
     * this service.
     */
    @Autowired
    private PaymentServiceExt paymentService;

    @Override
    public GetTransactionsResult execute(GetTransactions action, ExecutionContext executionContext) throws ActionException {
        Log.debug("> GetTransactions::Request: " + action.toString());

        List<Transaction> response = null;

        try {
            // The arguments go in the order dateFrom, dateTo, username, status, exactly as the
            // action holds them, and the returned list is set on the result without filtering
            // here.
            response = paymentService.getTransactionsAsAdmin(action.getDateFrom(), action.getDateTo(), action.getUsername(), action.getStatus());
        } catch (InvalidSessionException ex) {
            ServerValidation.exception("SESSION_ERROR", "");
        }

        GetTransactionsResult result = new GetTransactionsResult();
        result.setTransactions(response);

        return result;
    }

    @Override
    public void rollback(GetTransactions action, GetTransactionsResult result, ExecutionContext context) throws ActionException {

    }

    /**
     * Tells the dispatcher that GetTransactions actions are routed to this handler.
     */
    public Class<GetTransactions> getActionType() {
        return GetTransactions.class;
    }
}
