/*
 * Serves the RunScriptOnGC dispatch action. It passes the action's MAC address and script name to
 * the injected gateway-client service and logs the reply. A session failure or any status other
 * than OK becomes a ServerValidation error. Otherwise the reply's body and status code are copied
 * into a RunScriptOnGCResult. The handler keeps no per-request state; the only shared state is the
 * Spring-injected service field.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.RunScriptOnGC;
import pl.solrivo.hm.WebViewer.shared.rpc.RunScriptOnGCResult;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.service.ext.GatewayClientServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class RunScriptOnGCHandler implements ActionHandler<RunScriptOnGC, RunScriptOnGCResult> {

	/**
	 * Filled in by Spring. Every call to execute uses this same field.
	 */
	@Autowired
	private GatewayClientServiceExt gatewayClientService;

	@Override
	public RunScriptOnGCResult execute(RunScriptOnGC action, ExecutionContext context) throws ActionException {
		
		Log.debug("> RunScriptOnGC::Request: macAddress=" + action.getMacAddress() + ", scriptName=" + action.getScriptName() + ".");		
		
		GatewayClientResponse response = null;		
		// An InvalidSessionException from the service is not passed on. It is turned into a
		// validation error keyed SESSION_ERROR.
		try {
		    response = gatewayClientService.runScript(action.getMacAddress(), action.getScriptName());
		}
		catch (InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
		}		
		
		Log.info("< RunScriptOnGC::Response: " + 
                 response.status + 
                 ", body=" + response.body);
        
        // Only OK goes through. Any other status builds a key from its text; a status printing as
        // FAILED would give RUN_SCRIPT_ON_GC_STATUS_FAILED.
        if (response.status != GatewayClientResponse.GatewayClientResponseStatus.OK) {
        	ServerValidation.exception("RUN_SCRIPT_ON_GC_STATUS_" + response.status.toString(), "");
        }			
		
        RunScriptOnGCResult result = new RunScriptOnGCResult();
		// Both the raw body and the numeric status code go back to the client.
		result.setBody(response.body);				
		result.setStatusCode(response.statusCode);
		return result;
		
	}

	/**
	 * Nothing is undone here.
	 */
	@Override
	public void rollback(RunScriptOnGC action, RunScriptOnGCResult result, ExecutionContext context) throws ActionException {		
	}

	/**
	 * Tells the dispatcher which action class this handler serves.
	 */
	public Class<RunScriptOnGC> getActionType() {
		return RunScriptOnGC.class;
	}
	
}
