/*
 * Serves the UpdateAccountSettings action by passing the action's settings object to the user
 * service. A session failure becomes a SESSION_ERROR validation error, and so does any status
 * other than SUCCESS. On SUCCESS it returns the shared empty VoidResult, because the client needs
 * nothing back.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.UpdateAccountSettings;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.rest.response.UpdateAccountSettingsResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class UpdateAccountSettingsHandler implements ActionHandler<UpdateAccountSettings, VoidResult> {

	@Autowired
	private UserServiceExt userService;

	@Override
	public VoidResult execute(UpdateAccountSettings action, ExecutionContext context) throws ActionException {

		// toString is called on the settings before the service runs, so the action must carry
		// non-null settings.
		Log.info("> UpdateAccountSettingsHandler::Request: " + 
                 action.getSettings().toString());
		
		UpdateAccountSettingsResponse response = null;
		try {
			// The whole settings object is handed over; this handler does not check its fields.
			response = userService.updateSettings(action.getSettings());
		}
		catch (InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
		}
		
        Log.info("< UpdateAccountSettingsHandler::Response: " + 
                 response.status);

        // Any status but SUCCESS gives UPDATE_ACCOUNT_SETTINGS_STATUS_ followed by the status
        // text.
        if (response.status != UpdateAccountSettingsResponse.UpdateAccountSettingsStatus.SUCCESS) {
        	ServerValidation.exception("UPDATE_ACCOUNT_SETTINGS_STATUS_" + response.status, "");
        }

		// Success returns no data, only the shared VOID constant.
		return VoidResult.VOID;
	}

	@Override
	public void rollback(UpdateAccountSettings action, VoidResult result, ExecutionContext context) throws ActionException {
	}

	public Class<UpdateAccountSettings> getActionType() {
		return UpdateAccountSettings.class;
	}

}
