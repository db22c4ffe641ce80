/*
 * Answers a GetGCList dispatch action with the gateway client list that the injected service
 * returns, wrapped in a GetGCListResult. execute logs the request at debug level and calls the
 * service. An InvalidSessionException becomes a SESSION_ERROR validation exception with an empty
 * second argument. It then logs the list and returns the result, while getActionType binds the
 * handler to its action class.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import java.util.ArrayList;
import java.util.List;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.rpc.GetGCList;
import pl.solrivo.hm.WebViewer.shared.rpc.GetGCListResult;
import pl.solrivo.restserver.service.ext.GatewayClientServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class GetGCListHandler implements ActionHandler<GetGCList, GetGCListResult> {
    /**
     * Set by Spring field injection when the bean is created; execute depends on it being present.
     */
    @Autowired
    private GatewayClientServiceExt gatewayClientService;

    @Override
    public GetGCListResult execute(GetGCList action, ExecutionContext context) throws ActionException {
        Log.debug("> GetGCList::Request: " + action.toString());

        // Starts as an empty list so the variable is definitely assigned after the try/catch; if
        // the catch block completes normally, this empty list is what gets logged and sent.
        List<GatewayClient> response = new ArrayList<>();
        try {
            response = gatewayClientService.getGatewayClients();
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }

        Log.debug("< GetGCList::Response: " + response.toString());
        GetGCListResult result = new GetGCListResult();
        result.setGcList(response);
        return result;
    }

    @Override
    public void rollback(GetGCList action, GetGCListResult result, ExecutionContext context) throws ActionException {
    }

    @Override
    public Class<GetGCList> getActionType() {
        // The dispatcher routes incoming actions to this handler by the class returned here.
        return GetGCList.class;
    }
}
