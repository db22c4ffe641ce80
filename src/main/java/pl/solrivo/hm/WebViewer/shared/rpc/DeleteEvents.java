/*
 * Request to delete the events whose ids are listed, answered with a VoidResult. The list is
 * stored as given, so changing it before dispatch also changes the request.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.List;

import net.customware.gwt.dispatch.shared.Action;

public class DeleteEvents implements Action<VoidResult> {

	private static final long serialVersionUID = 1L;

	private List<Integer> eventIds;
	
	public DeleteEvents() {
	}

	public DeleteEvents(List<Integer> eventIds) {
		this.eventIds = eventIds;
	}

	public void setEventIds(List<Integer> eventIds) {
		this.eventIds = eventIds;
	}

	public List<Integer> getEventIds() {
		return eventIds;
	}
	

}
