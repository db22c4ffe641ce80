/*
 * Handles DeleteEvents by asking the event service to remove the events whose ids the action
 * carries. It then maps the status of the returned RemoveEventsResponse onto the dispatch outcome.
 * SUCCESS yields the shared VoidResult, an invalid session raises SESSION_ERROR, and any other
 * status raises a validation error whose key names that status.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.DeleteEvents;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.rest.response.RemoveEventsResponse;
import pl.solrivo.restserver.service.ext.EventServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class DeleteEventsHandler implements ActionHandler<DeleteEvents, VoidResult> {
	@Autowired
	private EventServiceExt eventService;

	@Override
	public VoidResult execute(DeleteEvents action, ExecutionContext context) throws ActionException {
		Log.info("> DeleteEvents::Request: " + action.getEventIds());
		// The other handlers start from null, but here a fresh RemoveEventsResponse is the
		// placeholder until removeEvents returns and replaces it.
		RemoveEventsResponse response = new RemoveEventsResponse();
		try {
			response = eventService.removeEvents(action.getEventIds());
		}
		catch (InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
		}

		// status is a public field and is read directly, with no getter.
		Log.info("< DeleteEvents::Response: " + response.status.toString());

		// Every status other than SUCCESS is treated as a failed removal.
		if (response.status != RemoveEventsResponse.RemoveEventsStatus.SUCCESS) {
			// For a status named X the reported key is REMOVE_EVENTS_STATUS_X.
			ServerValidation.exception("REMOVE_EVENTS_STATUS_" + response.status.toString(),
					"");
		}

		return VoidResult.VOID;
	}

	/**
	 * Removal has no undo step here, so rollback does nothing.
	 */
	@Override
	public void rollback(DeleteEvents action, VoidResult result, ExecutionContext context) throws ActionException {
		// Empty
	}

	public Class<DeleteEvents> getActionType() {
		return DeleteEvents.class;
	}
}
