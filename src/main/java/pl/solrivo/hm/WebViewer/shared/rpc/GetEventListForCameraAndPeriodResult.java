/*
 * Result carrying a list of Event objects, stored and returned as given. The list is null, not
 * empty, until the handler sets it.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.List;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.Event;

public class GetEventListForCameraAndPeriodResult implements Result {

	private static final long serialVersionUID = 1L;

	private List<Event> eventList;

	public GetEventListForCameraAndPeriodResult() {
	}

	public List<Event> getEventList() {
		return eventList;
	}

	public void setEventList(List<Event> eventList) {
		this.eventList = eventList;
	}
}
