/*
 * Checks an activation code by asking the gateway client service to activate a gateway client with
 * it, so validating the code and activating the client happen in one call. The returned
 * ActivateGcResponse carries a status and possibly the activated gateway client, and both are
 * logged. Any status other than SUCCESS becomes a validation error keyed ACTIVATE_STATUS_ plus the
 * status name. That error is attributed to the ACTIVATION_CODE property. The activated client
 * itself is not returned: the caller receives only VoidResult.VOID.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.ValidateActivationCode;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.hm.WebViewer.shared.validation.ValidationPropertyEnum;
import pl.solrivo.restserver.rest.response.ActivateGcResponse;
import pl.solrivo.restserver.service.ext.GatewayClientServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class ValidateActivationCodeHandler implements
        ActionHandler<ValidateActivationCode, VoidResult> {

    @Autowired
    private GatewayClientServiceExt gatewayClientService;

    @Override
    public VoidResult execute(ValidateActivationCode action,
            ExecutionContext context) throws ActionException {
        // Read once into a local and passed to the service; the log line fetches the same value
        // from the action again.
        String activationCode = action.getActivationCode();
        Log.info("> ValidateActivationCode::Request: "
                + action.getActivationCode());

        // A placeholder response, so the variable is assigned before the try block; the service
        // result replaces it.
        ActivateGcResponse response = new ActivateGcResponse();
        try {
            response = gatewayClientService.activeteGatewaClient(activationCode);
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
        // gatewayClient may be null and is checked before its toString is called. status is
        // dereferenced without a check, so it must be set.
        Log.info("< ValidateActivationCode::Response: "
                + response.status.toString()
                + " "
                + ((response.gatewayClient == null) ? "null"
                        : response.gatewayClient.toString()));
        
        // Unlike the other handlers, this one passes a property name as the second argument, so
        // the error is tied to the activation code field. A status named EXPIRED, for example,
        // would produce ACTIVATE_STATUS_EXPIRED.
        if (response.status != ActivateGcResponse.ActivateStatus.SUCCESS)
            ServerValidation.exception("ACTIVATE_STATUS_" + response.status.toString(), ValidationPropertyEnum.ACTIVATION_CODE.toString());
        
        return VoidResult.VOID;
    }

    /**
     * Empty, so an activation performed by the service is never reverted.
     */
    @Override
    public void rollback(ValidateActivationCode action, VoidResult result,
            ExecutionContext context) throws ActionException {
    }

    @Override
    public Class<ValidateActivationCode> getActionType() {
        return ValidateActivationCode.class;
    }

}
