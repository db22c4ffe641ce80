/*
 * Answers a GetParameter action with the string value that the parameter service returns for the
 * action's parameter code, wrapped in a GetParameterResult. The value is passed through unchanged,
 * including when it is null, and is logged at info level.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.GetParameter;
import pl.solrivo.hm.WebViewer.shared.rpc.GetParameterResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.ParameterServiceExt;

@ActionHandlerBean
public class GetParameterHandler implements ActionHandler<GetParameter, GetParameterResult> {
    @Autowired
    private ParameterServiceExt parameterService;

    @Override
    public GetParameterResult execute(GetParameter action, ExecutionContext context) throws ActionException {
        Log.info("> GetParameter::Request: " + action.getParameterCode());
        String response = null;
        try {
            // The parameter code from the action is forwarded as given, with no checks in this
            // handler.
            response = parameterService.getParameterValueWhenLoggedIn(action.getParameterCode());
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
        // The null check keeps the log from calling toString on a missing value; a null is logged
        // as the text "null" and still set on the result.
        Log.info("< GetParameter::Response: " + (response != null ? response.toString() : "null"));
        GetParameterResult result = new GetParameterResult();
        result.setValue(response);
        return result;
    }

    @Override
    public void rollback(GetParameter action, GetParameterResult result, ExecutionContext context) throws ActionException {
    }

    @Override
    public Class<GetParameter> getActionType() {
        // Routing key that ties GetParameter actions to this handler.
        return GetParameter.class;
    }
}
