/*
 * Removes a LAN device by id through the LAN device service and turns a failed removal into a
 * validation error keyed REMOVE_LD_ plus the status name. It shares RemoveResponse and its OK
 * check with the gateway client removal above, but uses its own key prefix.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.RemoveLanDevice;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class RemoveLanDeviceHandler implements ActionHandler<RemoveLanDevice, VoidResult> {

	/**
	 * Injected by Spring; used only for removeLanDevice.
	 */
	@Autowired
	private LanDeviceServiceExt lanDeviceService;
	
	@Override
	public VoidResult execute(RemoveLanDevice action, ExecutionContext context)
			throws ActionException {
		// toString is called on the id, so the action must carry a non-null device id before
		// anything else runs.
		Log.info("> RemoveLanDevice::Request: " + action.getLanDeviceId().toString());
		
		// Starts as a fresh RemoveResponse, so a caught session exception still leaves an object
		// whose status the log and the check below can read.
		RemoveResponse response = new RemoveResponse();
		try{
			response = lanDeviceService.removeLanDevice(action.getLanDeviceId());
		}catch(InvalidSessionException e){
			ServerValidation.exception("SESSION_ERROR", "");
		}
		
		Log.info("< RemoveLanDevice::Response: " + response.status.toString());
		
		// Any status but OK is reported, and the key uses the short LD prefix.
		if(response.status != RemoveResponse.RemoveStatus.OK){
			ServerValidation.exception("REMOVE_LD_" + response.status.toString(), "");
		}
		
		return VoidResult.VOID;
	}

	@Override
	public void rollback(RemoveLanDevice action, VoidResult result,
			ExecutionContext context) throws ActionException {
	}

	/**
	 * Binds this handler to RemoveLanDevice actions.
	 */
	public Class<RemoveLanDevice> getActionType() {
		return RemoveLanDevice.class;
	}

}
