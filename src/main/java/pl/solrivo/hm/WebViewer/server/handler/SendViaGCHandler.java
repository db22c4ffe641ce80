/*
 * Serves the SendViaGC action. It asks the gateway-client service to send the action's URL through
 * the client with the given MAC address, and logs the reply's status and body. A session failure
 * or a status other than OK becomes a ServerValidation error. On OK, only the reply body is handed
 * back in a SendViaGCResult. The injected service is the only shared state.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.SendViaGC;
import pl.solrivo.hm.WebViewer.shared.rpc.SendViaGCResult;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.service.ext.GatewayClientServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class SendViaGCHandler implements ActionHandler<SendViaGC, SendViaGCResult> {

	@Autowired
	private GatewayClientServiceExt gatewayClientService;

	@Override
	public SendViaGCResult execute(SendViaGC action, ExecutionContext context) throws ActionException {
		
		Log.debug("> SendViaGC::Request: macAddress=" + action.getMacAddress() + ", url=" + action.getUrl() + ".");		
		
		GatewayClientResponse response = null;		
		try {
		    // The MAC address selects the gateway client, and the URL is what it is asked to send.
		    response = gatewayClientService.send(action.getMacAddress(), action.getUrl());
		}
		catch (InvalidSessionException e) {
			// Session problems reach the client as SESSION_ERROR, not as the service's own
			// exception.
			ServerValidation.exception("SESSION_ERROR", "");
		}		
		
		Log.info("< SendViaGC::Response: " + 
                 response.status + 
                 ", body=" + response.body);
        
        // A non-OK status gives a key like SEND_VIA_GC_STATUS_ followed by the status text.
        if (response.status != GatewayClientResponse.GatewayClientResponseStatus.OK) {
        	ServerValidation.exception("SEND_VIA_GC_STATUS_" + response.status.toString(), "");
        }			
		
        SendViaGCResult result = new SendViaGCResult();
		// Only the body is copied. Unlike RunScriptOnGC, the status code is not passed back.
		result.setBody(response.body);				
		return result;
		
	}

	@Override
	public void rollback(SendViaGC action, SendViaGCResult result, ExecutionContext context) throws ActionException {		
	}

	public Class<SendViaGC> getActionType() {
		return SendViaGC.class;
	}
	
}
