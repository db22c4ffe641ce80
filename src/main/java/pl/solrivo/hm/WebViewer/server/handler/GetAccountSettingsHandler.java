/*
 * Handles GetAccountSettings by reading settings from the user service's no-argument getSettings
 * and returning them in a GetAccountSettingsResult. An invalid session is reported as
 * SESSION_ERROR. A null settings object is not treated as an error and is passed on as it is.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.AccountSettings;
import pl.solrivo.hm.WebViewer.shared.rpc.GetAccountSettings;
import pl.solrivo.hm.WebViewer.shared.rpc.GetAccountSettingsResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class GetAccountSettingsHandler implements ActionHandler<GetAccountSettings, GetAccountSettingsResult> {

	@Autowired
	private UserServiceExt userService;

	@Override
	public GetAccountSettingsResult execute(GetAccountSettings action, ExecutionContext context)
			throws ActionException {
		// Null until getSettings returns.
		AccountSettings settings = null;
		Log.info("> GetAccountSettings::Request");
		try {
			settings = userService.getSettings();
		}
		catch (InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
		}

		// The null check keeps the log line from calling toString on a missing settings object and
		// writes the text null instead.
		Log.info("< GetAccountSettings::Response: " + (settings == null ? "null" : settings.toString()));

		GetAccountSettingsResult result = new GetAccountSettingsResult();
		// A null settings value is stored as given, so the receiving code must handle a result
		// whose settings are null.
		result.setSettings(settings);

		return result;
	}

	@Override
	public void rollback(GetAccountSettings action, GetAccountSettingsResult result, ExecutionContext context)
			throws ActionException {
		// Empty
	}

	public Class<GetAccountSettings> getActionType() {
		return GetAccountSettings.class;
	}
}
