/*
 * Dispatch action naming one event by id for removal, answered with a VoidResult that carries no
 * data.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class RemoveEvent implements Action<VoidResult> {

	private static final long serialVersionUID = 1L;

	private Integer eventId;

	public RemoveEvent() {
	}

	public RemoveEvent(Integer eventId) {
		this.eventId = eventId;
	}

	public Integer getEventId() {
		return eventId;
	}
}
