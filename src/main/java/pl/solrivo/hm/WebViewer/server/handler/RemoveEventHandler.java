/*
 * Deletes an event by id through the event service and reports failure as a validation error. The
 * handler logs the id and calls removeEvent. A session failure maps to SESSION_ERROR, any status
 * other than SUCCESS maps to REMOVE_EVENT_ plus the status name, and success returns the shared
 * VoidResult.VOID.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.RemoveEvent;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.rest.response.RemoveEventResponse;
import pl.solrivo.restserver.service.ext.EventServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class RemoveEventHandler implements ActionHandler<RemoveEvent, VoidResult> {

	/**
	 * Injected by Spring; used only for removeEvent.
	 */
	@Autowired
	private EventServiceExt eventService;
	
	@Override
	public VoidResult execute(RemoveEvent action, ExecutionContext context)
			throws ActionException {
		Log.info("> RemoveEvenet::Request: " + action.getEventId());

		// Left null when the catch below runs.
		RemoveEventResponse response = null;
		try{
			response = eventService.removeEvent(action.getEventId());
		}catch(InvalidSessionException e){
			ServerValidation.exception("SESSION_ERROR", "");
		}
		
		Log.info("< RemoveEvent::Response: " + response.status.toString());

		// The client key is REMOVE_EVENT_ followed by the status name, so renaming a
		// RemoveEventStatus constant changes the key.
		if (response.status != RemoveEventResponse.RemoveEventStatus.SUCCESS) {
			ServerValidation.exception(
					"REMOVE_EVENT_" + response.status.toString(), "");
		}

		return VoidResult.VOID;
	}

	/**
	 * Empty, so nothing is reverted for this action.
	 */
	@Override
	public void rollback(RemoveEvent action, VoidResult result,
			ExecutionContext context) throws ActionException {
	}

	/**
	 * Binds this handler to RemoveEvent actions.
	 */
	public Class<RemoveEvent> getActionType() {
		return RemoveEvent.class;
	}

}
