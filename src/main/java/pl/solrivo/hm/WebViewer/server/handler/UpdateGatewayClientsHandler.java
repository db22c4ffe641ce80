/*
 * Receives an UpdateGatewayClients action from the client, passes its version and count to the
 * gateway client service, and wraps the returned number of successful upgrades in an
 * UpdateGatewayClientsResult. If the service throws InvalidSessionException, a validation error
 * keyed SESSION_ERROR is reported. Rollback is empty, so the dispatcher never undoes an update the
 * service has made.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.UpdateGatewayClients;
import pl.solrivo.hm.WebViewer.shared.rpc.UpdateGatewayClientsResult;
import pl.solrivo.restserver.service.ext.GatewayClientServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class UpdateGatewayClientsHandler
		implements
		ActionHandler<UpdateGatewayClients, UpdateGatewayClientsResult> {

	/**
	 * Injected by Spring and used only inside execute.
	 */
	@Autowired
	private GatewayClientServiceExt gatewayClientService;

	@Override
	public UpdateGatewayClientsResult execute(UpdateGatewayClients action,
			ExecutionContext context) throws ActionException {
		Log.debug("> UpdateGatewayClients::Request: " + action);

		// Set to null because it is assigned inside the try block but read after it, both in the
		// log line and in the result.
		Integer response = null;
		try {
			// The service returns the number of clients it upgraded, as an Integer.
			response = gatewayClientService.updateGatewayClients(
					action.getVersion(), action.getCount());
		} catch (InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
		}
		Log.debug("< UpdateGatewayClients::Response: " + response);

		UpdateGatewayClientsResult result = new UpdateGatewayClientsResult();
		// The count is passed on unchanged: a service return of 3 reaches the client as a
		// successful upgrade count of 3.
		result.setSuccessfulUpgradeCount(response);

		return result;
	}

	/**
	 * No compensating step exists, so a rollback leaves the upgrade the service performed in
	 * place.
	 */
	@Override
	public void rollback(UpdateGatewayClients action,
			UpdateGatewayClientsResult result, ExecutionContext context)
			throws ActionException {
	}

	@Override
	public Class<UpdateGatewayClients> getActionType() {
		return UpdateGatewayClients.class;
	}
}
