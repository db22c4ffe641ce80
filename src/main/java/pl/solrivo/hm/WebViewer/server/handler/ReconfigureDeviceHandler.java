/*
 * Asks the LAN device service to reconfigure a device as an administrator and wraps the returned
 * status for the client. The execute call logs the request, calls the injected service, and turns
 * a session failure or an ERROR status into a validation error keyed by name. Any other status is
 * returned unchanged in a ReconfigureDeviceResult.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.ReconfigurationDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.rpc.ReconfigureDevice;
import pl.solrivo.hm.WebViewer.shared.rpc.ReconfigureDeviceResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class ReconfigureDeviceHandler implements
		ActionHandler<ReconfigureDevice, ReconfigureDeviceResult> {

	/**
	 * Injected by Spring; execute uses it for its one service call.
	 */
	@Autowired
	private LanDeviceServiceExt lanDeviceService;

	@Override
	public ReconfigureDeviceResult execute(ReconfigureDevice action,
			ExecutionContext context) throws ActionException {
		Log.info("> ReconfigureDevice::Request: " + action.getLanDeviceId());

		// Null until the service answers; the catch below leaves it unset.
		ReconfigurationDeviceStatus response = null;
		try{
			response = lanDeviceService.reconfigureLanDeviceAsAdmin(action.getLanDeviceId());
		}catch(InvalidSessionException e){
			ServerValidation.exception("SESSION_ERROR", "");
		}
		
		Log.info("< ReconfigureDevice::Response: " + response + "."); 
		// Only ERROR is rejected here, which gives the key RECONFIGURE_DEVICE_STATUS_ERROR. Every
		// other status reaches the client as the result.
		if(response == ReconfigurationDeviceStatus.ERROR){
			ServerValidation.exception("RECONFIGURE_DEVICE_STATUS_" + response, "");
		}

		ReconfigureDeviceResult result = new ReconfigureDeviceResult();
		result.setStatus(response);

		return result;
	}

	/**
	 * Empty, so nothing is undone for this action.
	 */
	@Override
	public void rollback(ReconfigureDevice action, ReconfigureDeviceResult result,
			ExecutionContext context) throws ActionException {
	}

	/**
	 * Tells the dispatcher that this handler serves ReconfigureDevice actions.
	 */
	public Class<ReconfigureDevice> getActionType() {
		return ReconfigureDevice.class;
	}

}
