/*
 * Saves settings for one LAN device through the settings service's ordinary, non-admin update.
 * execute passes the device id and settings from the action to updateLanDeviceSettings and logs
 * the SaveResponse status. Any status other than SAVED becomes a validation error keyed
 * UPDATE_SETTINGS_STATUS_ plus the status name. A session failure becomes SESSION_ERROR. On
 * success only VoidResult.VOID is returned.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.UpdateSettings;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.SettingsServiceExt;

@ActionHandlerBean
public class UpdateSettingsHandler implements
        ActionHandler<UpdateSettings, VoidResult> {

    @Autowired
    private SettingsServiceExt settingsService;

    @Override
    public VoidResult execute(UpdateSettings action, ExecutionContext context)
            throws ActionException {
        Log.info("> UpdateSettings::Request: " + action.getLanDeviceId() + " "
                + action.getSettings());

        // The placeholder response is there only so the variable is assigned before the try block;
        // the service's response replaces it.
        SaveResponse response = new SaveResponse();
        try {
            response = settingsService.updateLanDeviceSettings(
                    action.getLanDeviceId(), action.getSettings());
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
        // response.status is dereferenced here, so the service must return a response whose status
        // is set.
        Log.info("< UpdateSettings::Response: " + response.status.toString());

        // Reference comparison works for the SaveStatus enum. A status named INVALID, for example,
        // would be reported as UPDATE_SETTINGS_STATUS_INVALID.
        if (response.status != SaveResponse.SaveStatus.SAVED) {
            ServerValidation.exception("UPDATE_SETTINGS_STATUS_"
                    + response.status.toString(), "");
        }
        return VoidResult.VOID;
    }

    /**
     * No rollback is performed: once the service has saved the settings, they stay saved.
     */
    @Override
    public void rollback(UpdateSettings action, VoidResult result,
            ExecutionContext context) throws ActionException {

    }

    @Override
    public Class<UpdateSettings> getActionType() {
        return UpdateSettings.class;
    }

}
