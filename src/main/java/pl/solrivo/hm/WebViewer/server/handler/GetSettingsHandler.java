/*
 * Answers a GetSettings action with the settings of one LAN device, fetched from the settings
 * service by the id in the action. The response carries both a status and a settings object.
 * Statuses ERROR and NOTFOUND become validation exceptions keyed GET_SETTINGS_STATUS_ plus the
 * status name, and any other status is returned to the client together with the settings.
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
import pl.solrivo.hm.WebViewer.shared.rpc.GetSettings;
import pl.solrivo.hm.WebViewer.shared.rpc.GetSettingsResult;
import pl.solrivo.restserver.rest.response.SettingsResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.SettingsServiceExt;

@ActionHandlerBean
public class GetSettingsHandler implements ActionHandler<GetSettings, GetSettingsResult> {
    @Autowired
    private SettingsServiceExt settingsService;

    @Override
    public GetSettingsResult execute(GetSettings action, ExecutionContext context) throws ActionException {
        // The default object keeps response definitely assigned after the try/catch.
        SettingsResponse response = new SettingsResponse();
        Log.info("> GetSettings::Request: " + action.getLanDeviceId().toString());
        try {
            response = settingsService.getLanDeviceSettings(action.getLanDeviceId());
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
        // The settings field is checked for null before toString, so a response without settings
        // can still be logged.
        Log.info("< GetSettings::Response: " + response.status.toString() + " " + (response.settings == null ? "null" : response.settings.toString()));
        // Only these two statuses are rejected; any other status passes, with settings null or
        // not, and both fields are copied to the result.
        if (response.status == LanDevice.LanDeviceStatus.ERROR || response.status == LanDevice.LanDeviceStatus.NOTFOUND) {
            ServerValidation.exception("GET_SETTINGS_STATUS_" + response.status.toString(), "");
        }
        GetSettingsResult result = new GetSettingsResult();
        result.setStatus(response.status);
        result.setSettings(response.settings);
        return result;
    }

    @Override
    public void rollback(GetSettings action, GetSettingsResult result, ExecutionContext context) throws ActionException {
    }

    @Override
    public Class<GetSettings> getActionType() {
        return GetSettings.class;
    }
}
