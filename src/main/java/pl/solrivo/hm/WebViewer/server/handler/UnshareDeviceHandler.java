/*
 * Serves the UnshareDevice action by asking the LAN-device service to stop sharing a device with
 * an e-mail address. A session failure becomes a SESSION_ERROR validation error. Every status is
 * an error except SUCCESS and FAILED_EMAILPROBLEM. Both of those are returned in the result's
 * status field, so the client has to check which one it got.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.UnshareDevice;
import pl.solrivo.hm.WebViewer.shared.rpc.UnshareDeviceResult;
import pl.solrivo.restserver.rest.response.UnshareDeviceResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class UnshareDeviceHandler implements ActionHandler<UnshareDevice, UnshareDeviceResult> {

	@Autowired
	private LanDeviceServiceExt lanDeviceService;

	@Override
	public UnshareDeviceResult execute(UnshareDevice action, ExecutionContext context) throws ActionException {

		Log.info("> UnshareDevice::Request: lanDeviceId = " + action.getLanDeviceId() +
                 ", email = " + action.getEmail());
		
		UnshareDeviceResponse response = null;
		try {
            // The device id and e-mail identify which share to remove, and are passed through
            // unchanged.
            response = lanDeviceService.unshareLanDevice(action.getLanDeviceId(), action.getEmail());
        }
		catch (InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
		}			
		Log.info("< UnshareDevice::Response: " + response.status.toString());				

		// As in sharing, FAILED_EMAILPROBLEM is returned, not raised. Any other non-SUCCESS status
		// gives UNSHARE_DEVICE_STATUS_ plus its text.
		if (response.status != UnshareDeviceResult.UnshareDeviceStatus.SUCCESS && response.status != UnshareDeviceResult.UnshareDeviceStatus.FAILED_EMAILPROBLEM) {
			ServerValidation.exception("UNSHARE_DEVICE_STATUS_" + response.status.toString(), "");
		}

		UnshareDeviceResult result = new UnshareDeviceResult();
		// The reply's status already has the result's enum type, so it is copied directly.
		result.setStatus(response.status);				
		
		return result;
	}

	/**
	 * Nothing is undone here.
	 */
	@Override
	public void rollback(UnshareDevice action, UnshareDeviceResult result, ExecutionContext context)
			throws ActionException {
	}

	public Class<UnshareDevice> getActionType() {
		return UnshareDevice.class;
	}

}
