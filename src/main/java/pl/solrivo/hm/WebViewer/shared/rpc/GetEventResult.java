/*
 * Result carrying a single Event in answer to the GetEvent action; it is null until set.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.Event;

public class GetEventResult implements Result {

	private static final long serialVersionUID = 1L;

	private Event event;

	public GetEventResult() {
	}

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}
}
