/*
 * Serves the SharedWith action by asking the LAN-device service which users a device is shared
 * with. A session failure becomes a SESSION_ERROR validation error, and so does any status other
 * than SUCCESS. On SUCCESS, the status and the user list from the reply are copied into a
 * SharedWithResult. The injected service is the only shared state.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.SharedWith;
import pl.solrivo.hm.WebViewer.shared.rpc.SharedWithResult;
import pl.solrivo.restserver.rest.response.DeviceSharedWithResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class SharedWithHandler implements ActionHandler<SharedWith, SharedWithResult> {

	@Autowired
	private LanDeviceServiceExt lanDeviceService;

	@Override
	public SharedWithResult execute(SharedWith action, ExecutionContext context) throws ActionException {

		Log.info("> SharedWith::Request: lanDeviceId = " + action.getLanDeviceId());
		
		DeviceSharedWithResponse response = null;
		try {
            // Only the device id is needed; the service decides which users to return.
            response = lanDeviceService.getDeviceSharedWith(action.getLanDeviceId());
        }
		catch (InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
		}			
        Log.info("< SharedWith::Response: " + response.status.toString());

		// Only SUCCESS goes through; other statuses give SHARED_WITH_STATUS_ plus the status text.
		if (response.status != SharedWithResult.DeviceSharedWithStatus.SUCCESS) {
			ServerValidation.exception("SHARED_WITH_STATUS_" + response.status.toString(), "");
		}

		SharedWithResult result = new SharedWithResult();
		// Whenever this line runs the status is SUCCESS, since every other value was rejected just
		// above.
		result.setStatus(response.status);
		// The user list is stored exactly as the service returned it.
		result.setUsers(response.users);
		
		return result;
	}

	@Override
	public void rollback(SharedWith action, SharedWithResult result, ExecutionContext context)
			throws ActionException {
	}

	public Class<SharedWith> getActionType() {
		return SharedWith.class;
	}

}
