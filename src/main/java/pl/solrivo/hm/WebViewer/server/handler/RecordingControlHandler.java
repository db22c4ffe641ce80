/*
 * Starts or stops recording on a LAN device through the event service, passing the device id and
 * the requested recording flag. A session failure reports SESSION_ERROR and returns null, and
 * SUCCESS returns the shared VoidResult.VOID. Any other status becomes a validation error whose
 * key depends on which failure it is.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.RecordingControl;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.rest.response.RecordingControlResponse;
import pl.solrivo.restserver.service.ext.EventServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class RecordingControlHandler implements
		ActionHandler<RecordingControl, VoidResult> {

	/**
	 * Injected by Spring; used only for the recordingControl call.
	 */
	@Autowired
	private EventServiceExt eventService;

	@Override
	public VoidResult execute(RecordingControl action, ExecutionContext context)
			throws ActionException {
		Log.info("> RecordingControl::Request: " + action.getLanDeviceId());

		RecordingControlResponse response = null;
		try{
			response = eventService.recordingControl(action.getLanDeviceId(), action.isRecording());
		}catch(InvalidSessionException e){
			ServerValidation.exception("SESSION_ERROR", "");
			// If ServerValidation.exception returns, the method ends here, so the status checks
			// below only see a response that the service produced.
			return null;
		}
		
		
		Log.info("< RecordingControl::Response: " + response.status.toString());

		if (response.status != RecordingControlResponse.RecordingControlStatus.SUCCESS) {
			// FAILED_NORECORDING keeps its own key, RECORDING_CONTROL_STATUS_FAILED_NORECORDING.
			// Every other non-success status is folded into RECORDING_CONTROL_STATUS_ERROR.
			if (response.status == RecordingControlResponse.RecordingControlStatus.FAILED_NORECORDING) {
				ServerValidation.exception("RECORDING_CONTROL_STATUS_"
						+ response.status.toString(), "");
			} else {
				ServerValidation.exception("RECORDING_CONTROL_STATUS_ERROR",
						"");
			}
		}

		return VoidResult.VOID;
	}

	/**
	 * Empty, so nothing is reverted for this action.
	 */
	@Override
	public void rollback(RecordingControl action, VoidResult result,
			ExecutionContext context) throws ActionException {
	}

	/**
	 * Binds this handler to RecordingControl actions.
	 */
	public Class<RecordingControl> getActionType() {
		return RecordingControl.class;
	}

}
