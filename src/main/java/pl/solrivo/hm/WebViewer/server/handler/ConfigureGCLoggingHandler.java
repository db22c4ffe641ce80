/*
 * Handles ConfigureGCLogging by sending the action's gcId and logging configuration to the gateway
 * client service. It then turns the returned ConfigureLoggerStatus into either the empty
 * VoidResult or a validation error. A session failure is reported as SESSION_ERROR, and any status
 * other than SUCCESS is reported under a key built from the status name.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.ConfigureLoggerStatus;
import pl.solrivo.hm.WebViewer.shared.rpc.ConfigureGCLogging;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.service.ext.GatewayClientServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class ConfigureGCLoggingHandler implements ActionHandler<ConfigureGCLogging, VoidResult> {
	@Autowired
	private GatewayClientServiceExt gatewayClientService;

	@Override
	public VoidResult execute(ConfigureGCLogging action, ExecutionContext context) throws ActionException {
		Log.debug("> ConfigureGCLogging::Request: gcId=" + action.getGcId() + ", loggingConfiguration="
				+ action.getLoggingConfiguration() + ".");
		// Left null until configureLogs returns a status.
		ConfigureLoggerStatus response = null;
		try {
			response = gatewayClientService.configureLogs(action.getGcId(), action.getLoggingConfiguration());
		}
		catch (InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
		}

		// Logged at info level while the request is logged at debug, so the outcome still appears
		// when debug output is off.
		Log.info("< ConfigureGCLogging::Response: " + response + ".");

		// Comparing by reference is enough for enum constants, and every value except SUCCESS
		// counts as a failure.
		if (response != ConfigureLoggerStatus.SUCCESS) {
			// The key is the prefix plus the enum's name, so a status constant named X yields
			// CONFIGURE_GC_LOGGING_STATUS_X, and a null response would concatenate as the text
			// null.
			ServerValidation.exception("CONFIGURE_GC_LOGGING_STATUS_" + response,
					"");
		}

		// VOID is the shared empty result, because a successful call carries no data back.
		return VoidResult.VOID;
	}

	@Override
	public void rollback(ConfigureGCLogging action, VoidResult result, ExecutionContext context)
			throws ActionException {
		// Empty
	}

	public Class<ConfigureGCLogging> getActionType() {
		return ConfigureGCLogging.class;
	}
}
