/*
 * Answers a GetLanDeviceStatus action by asking the settings service for the status of the single
 * LAN device whose id the action carries. The status comes back inside a GetLanDeviceStatusResult.
 * Logging is at info level, and the request log line omits the action contents.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.rpc.GetLanDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.rpc.GetLanDeviceStatusResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.SettingsServiceExt;

@ActionHandlerBean
public class GetLanDeviceStatusHandler implements ActionHandler<GetLanDeviceStatus, GetLanDeviceStatusResult> {
    @Autowired
    private SettingsServiceExt settingsService;

    @Override
    public GetLanDeviceStatusResult execute(GetLanDeviceStatus action, ExecutionContext context) throws ActionException {
        Log.info("> GetLanDeviceStatus::Request");

        // Left without an initial value, so the log line below can only be reached after a
        // successful service call.
        LanDevice.LanDeviceStatus response;
        try {
            response = settingsService.getLanDeviceStatus(action.getLanDeviceId());
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
            // Needed by the compiler: response has no initial value, so without this return it
            // would not be definitely assigned at the log line; when reached, the dispatcher
            // receives null instead of a result.
            return null;
        }

        Log.info("< GetLanDeviceStatus::Response: " + response.toString());
        GetLanDeviceStatusResult result = new GetLanDeviceStatusResult();
        result.setStatus(response);
        return result;
    }

    @Override
    public void rollback(GetLanDeviceStatus action, GetLanDeviceStatusResult result, ExecutionContext context) throws ActionException {
    }

    @Override
    public Class<GetLanDeviceStatus> getActionType() {
        // Routing key for the dispatcher.
        return GetLanDeviceStatus.class;
    }
}
