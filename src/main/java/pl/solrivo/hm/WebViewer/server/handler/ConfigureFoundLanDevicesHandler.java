/*
 * Handles the ConfigureFoundLanDevices dispatch action by asking the LAN device service to
 * configure the devices it has found, and passes the service's result object back unchanged. A
 * request and response pair is logged at debug level around the single service call. An
 * InvalidSessionException is turned into a SESSION_ERROR validation error for the caller.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.ConfigureFoundLanDevices;
import pl.solrivo.hm.WebViewer.shared.rpc.ConfigureFoundLanDevicesResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class ConfigureFoundLanDevicesHandler implements
		ActionHandler<ConfigureFoundLanDevices, ConfigureFoundLanDevicesResult> {
	@Autowired
	private LanDeviceServiceExt lanDeviceService;

	@Override
	public ConfigureFoundLanDevicesResult execute(
			ConfigureFoundLanDevices action, ExecutionContext context)
			throws ActionException {
		Log.debug("> ConfigureFoundLanDevices::Request: "
				+ action.toString());
		
		// Starts as null and is replaced only when configureFoundLanDevices returns normally.
		ConfigureFoundLanDevicesResult result = null;
		try {
			result = lanDeviceService.configureFoundLanDevices();
		}
		catch (InvalidSessionException ise) {
			// The empty second argument adds no detail, so the caller sees only the SESSION_ERROR
			// key.
			ServerValidation.exception("SESSION_ERROR", "");
		}

		Log.debug("< ConfigureFoundLanDevices::Response: "
				+ result.toString());
		return result;
	}

	/**
	 * The handler keeps no state of its own, so a dispatch rollback has nothing to undo.
	 */
	@Override
	public void rollback(ConfigureFoundLanDevices action,
			ConfigureFoundLanDevicesResult result, ExecutionContext context)
			throws ActionException {
		// Empty
	}

	/**
	 * Tells the dispatcher which action class this handler is registered for.
	 */
	public Class<ConfigureFoundLanDevices> getActionType() {
		return ConfigureFoundLanDevices.class;
	}
}
