/*
 * Answers a GetGCSummary action with a map from string keys to integer values produced by the
 * gateway client service, placed in a GetGCSummaryResult. A session failure in the service is
 * turned into a SESSION_ERROR validation exception, and the request and the map are logged at
 * debug level around the call.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import java.util.HashMap;
import java.util.Map;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.GetGCSummary;
import pl.solrivo.hm.WebViewer.shared.rpc.GetGCSummaryResult;
import pl.solrivo.restserver.service.ext.GatewayClientServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class GetGCSummaryHandler implements ActionHandler<GetGCSummary, GetGCSummaryResult> {
    @Autowired
    private GatewayClientServiceExt gatewayClientService;

    @Override
    public GetGCSummaryResult execute(GetGCSummary action, ExecutionContext context) throws ActionException {
        Log.debug("> GetGCSummary::Request: " + action.toString());

        // The empty HashMap default keeps response definitely assigned; should the catch block
        // complete normally, this empty map is logged and returned.
        Map<String, Integer> response = new HashMap<>();
        try {
            response = gatewayClientService.getGCSummary();
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }

        Log.debug("< GetGCSummary::Response: " + response.toString());
        GetGCSummaryResult result = new GetGCSummaryResult();
        result.setSummary(response);
        return result;
    }

    /**
     * No undo step is performed for this action.
     */
    @Override
    public void rollback(GetGCSummary action, GetGCSummaryResult result, ExecutionContext context) throws ActionException {
    }

    @Override
    public Class<GetGCSummary> getActionType() {
        // Used by the dispatcher to pick this handler for GetGCSummary actions.
        return GetGCSummary.class;
    }
}
