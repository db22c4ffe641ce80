/*
 * Dispatch action asking for one event by its Integer id, answered with GetEventResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetEvent implements Action<GetEventResult> {

	private static final long serialVersionUID = 1L;

	private Integer eventId;

	public GetEvent() {
	}

	public GetEvent(Integer eventId) {
		this.eventId = eventId;
	}

	public Integer getEventId() {
		return eventId;
	}
}
