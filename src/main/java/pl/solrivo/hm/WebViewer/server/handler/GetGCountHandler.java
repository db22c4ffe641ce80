/*
 * Answers a GetGCCount action with the integer count that the gateway client service returns,
 * wrapped in a GetGCCountResult. Unlike the list and map handlers, response starts as null rather
 * than as an empty default, so the count set on the result is exactly the service's value. A
 * session failure takes the same SESSION_ERROR path as the other handlers.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.GetGCCount;
import pl.solrivo.hm.WebViewer.shared.rpc.GetGCCountResult;
import pl.solrivo.restserver.service.ext.GatewayClientServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class GetGCountHandler implements ActionHandler<GetGCCount, GetGCCountResult> {
    /**
     * Injected by Spring before execute can run.
     */
    @Autowired
    private GatewayClientServiceExt gatewayClientService;

    @Override
    public GetGCCountResult execute(GetGCCount action, ExecutionContext context) throws ActionException {
        Log.debug("> GetGCCount::Request: " + action.toString());
        // A boxed Integer, so the result carries the service value as is, with no unboxing to a
        // primitive default.
        Integer response = null;
        try {
            response = gatewayClientService.getGCCount();
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
        Log.debug("< GetGCCount::Response: " + response.toString());
        GetGCCountResult result = new GetGCCountResult();
        result.setCount(response);
        return result;
    }

    @Override
    public void rollback(GetGCCount action, GetGCCountResult result, ExecutionContext context) throws ActionException {
    }

    @Override
    public Class<GetGCCount> getActionType() {
        // Routing key that ties GetGCCount actions to this handler.
        return GetGCCount.class;
    }
}
