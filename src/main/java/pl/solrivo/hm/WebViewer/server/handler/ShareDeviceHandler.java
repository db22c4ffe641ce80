/*
 * Serves the ShareDevice action by asking the LAN-device service to share a device with an e-mail
 * address. A session failure becomes a SESSION_ERROR validation error. Every status is an error
 * except SUCCESS and FAILED_EMAILPROBLEM. Both of those are returned as the result's status, so
 * the caller must read it to tell them apart.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.ShareDevice;
import pl.solrivo.hm.WebViewer.shared.rpc.ShareDeviceResult;
import pl.solrivo.restserver.rest.response.ShareDeviceResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class ShareDeviceHandler implements ActionHandler<ShareDevice, ShareDeviceResult> {

	@Autowired
	private LanDeviceServiceExt lanDeviceService;

	@Override
	public ShareDeviceResult execute(ShareDevice action, ExecutionContext context) throws ActionException {

		Log.info("> ShareDevice::Request: lanDeviceId = " + action.getLanDeviceId() +
                 ", email = " + action.getEmail());
		
		ShareDeviceResponse response = null;
		try {
            // The device id and the target e-mail are passed through exactly as the client sent
            // them.
            response = lanDeviceService.shareLanDevice(action.getLanDeviceId(), action.getEmail());
        }
		catch (InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
		}			
        Log.info("< ShareDevice::Response: " + response.status.toString());

		// FAILED_EMAILPROBLEM does not raise an error. It comes back as a normal result with that
		// status, while every other non-SUCCESS status gives SHARE_DEVICE_STATUS_ plus its text.
		if (response.status != ShareDeviceResult.ShareDeviceStatus.SUCCESS && response.status != ShareDeviceResult.ShareDeviceStatus.FAILED_EMAILPROBLEM) {
			ServerValidation.exception("SHARE_DEVICE_STATUS_" + response.status.toString(), "");
		}

		ShareDeviceResult result = new ShareDeviceResult();
		// The reply's status already has the result's own enum type, so it is copied without
		// mapping.
		result.setStatus(response.status);				
		
		return result;
	}

	/**
	 * Nothing is undone here.
	 */
	@Override
	public void rollback(ShareDevice action, ShareDeviceResult result, ExecutionContext context)
			throws ActionException {
	}

	public Class<ShareDevice> getActionType() {
		return ShareDevice.class;
	}

}
