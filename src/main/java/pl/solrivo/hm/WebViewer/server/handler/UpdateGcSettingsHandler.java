/*
 * Saves the edited settings of one gateway client. execute hands the client object from the action
 * to the gateway client service and then inspects the status of the SaveResponse it gets back. Any
 * status other than SAVED is reported as a validation error whose key is built from that status
 * name. A session failure is reported as SESSION_ERROR. On success the shared VoidResult.VOID
 * marker is returned, because this action carries no data back.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.UpdateGcSettings;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.service.ext.GatewayClientServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class UpdateGcSettingsHandler implements
        ActionHandler<UpdateGcSettings, VoidResult> {

    @Autowired
    private GatewayClientServiceExt gatewayClientService;

    @Override
    public VoidResult execute(UpdateGcSettings action, ExecutionContext context)
            throws ActionException {
        Log.info("> UpdateGcSettings::Request: " + action.getGatewayClient());

        // A placeholder SaveResponse gives the variable a value before the try block; the
        // service's response replaces it.
        SaveResponse response = new SaveResponse();
        try {
            response = gatewayClientService.updateGatewayClient(action
                    .getGatewayClient());
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
        Log.info("< UpdateGcSettings::Response: " + response.status);

        // Enum constants can be compared with !=. A status named NOT_FOUND, for example, would
        // produce the key UPDATE_GC_SETTINGS_STATUS_NOT_FOUND.
        if (response.status != SaveResponse.SaveStatus.SAVED) {
            ServerValidation.exception("UPDATE_GC_SETTINGS_STATUS_"
                    + response.status.toString(), "");
        }
        return VoidResult.VOID;
    }

    /**
     * Empty, so the service-side save is kept even when the dispatcher rolls back.
     */
    @Override
    public void rollback(UpdateGcSettings action, VoidResult result,
            ExecutionContext context) throws ActionException {
    }

    @Override
    public Class<UpdateGcSettings> getActionType() {
        return UpdateGcSettings.class;
    }
}
