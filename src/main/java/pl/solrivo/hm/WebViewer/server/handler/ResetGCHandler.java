/*
 * Restarts a gateway client identified by MAC address through the gateway client service. The
 * request is logged at debug level and the response at info level with its status and body. A
 * session failure becomes SESSION_ERROR, and a status other than OK becomes RESET_GC_STATUS_ plus
 * the status name. Success returns the shared VoidResult.VOID.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.ResetGC;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.service.ext.GatewayClientServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class ResetGCHandler implements ActionHandler<ResetGC, VoidResult> {

	/**
	 * Injected by Spring; used only for the restart call.
	 */
	@Autowired
	private GatewayClientServiceExt gatewayClientService;
	
	@Override
	public VoidResult execute(ResetGC action, ExecutionContext context)
			throws ActionException {
		Log.debug("> ResetGC::Request: macAddress=" + action.getMacAddress() + ".");
		GatewayClientResponse response = null;
		
		try{
			// The MAC address is passed as given; it is the only target the action supplies.
			response = gatewayClientService.restart(action.getMacAddress());
		}catch(InvalidSessionException e){
			ServerValidation.exception("SESSION_ERROR", "");
		}
		// The body is only logged and is never sent to the client.
		Log.info("< ResetGC::Response: " + response.status + ", body=" + response.body);
		
		// Only OK passes. Renaming a GatewayClientResponseStatus constant changes the client key.
		if(response.status != GatewayClientResponse.GatewayClientResponseStatus.OK){
			ServerValidation.exception("RESET_GC_STATUS_" + response.status.toString(), "");
		}
		
		VoidResult result = VoidResult.VOID;
		return result;
	}

	@Override
	public void rollback(ResetGC action, VoidResult result,
			ExecutionContext context) throws ActionException {
	}

	/**
	 * Binds this handler to ResetGC actions.
	 */
	public Class<ResetGC> getActionType() {
		return ResetGC.class;
	}

}
