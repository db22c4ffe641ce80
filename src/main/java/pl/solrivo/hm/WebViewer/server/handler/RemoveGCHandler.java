/*
 * Removes a gateway client by id through the gateway client service. The handler logs the id and
 * calls removeGatewayClient. A session failure maps to SESSION_ERROR, any status other than OK
 * maps to REMOVE_GC_ plus the status name, and otherwise the shared VoidResult.VOID is returned.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.RemoveGC;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.service.ext.GatewayClientServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class RemoveGCHandler implements ActionHandler<RemoveGC, VoidResult> {

	/**
	 * Injected by Spring; used only for removeGatewayClient.
	 */
	@Autowired
	private GatewayClientServiceExt gatewayClientService;
	
	@Override
	public VoidResult execute(RemoveGC action, ExecutionContext context)
			throws ActionException {
		Log.info("> RemoveGC::Request: " + action.getGcId());

		// Starts as a fresh RemoveResponse rather than null. If the session exception is caught,
		// this object's own status is what the log and the check below read.
		RemoveResponse response = new RemoveResponse();
		try{
			response = gatewayClientService.removeGatewayClient(action.getGcId());
		}catch(InvalidSessionException e){
			ServerValidation.exception("SESSION_ERROR", "");
		}
		
		Log.info("< RemoveGC::Response: " + response.status.toString());

		// Renaming a RemoveStatus constant changes the client key, which is REMOVE_GC_ plus the
		// constant's name.
		if (response.status != RemoveResponse.RemoveStatus.OK) {
			ServerValidation.exception(
					"REMOVE_GC_" + response.status.toString(), "");
		}

		return VoidResult.VOID;
	}

	@Override
	public void rollback(RemoveGC action, VoidResult result,
			ExecutionContext context) throws ActionException {
	}

	/**
	 * Binds this handler to RemoveGC actions.
	 */
	public Class<RemoveGC> getActionType() {
		return RemoveGC.class;
	}

}
