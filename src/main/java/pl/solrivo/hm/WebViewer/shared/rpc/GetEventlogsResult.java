/*
 * Result carrying the Eventlog list for a GetEventlogs request. The list is stored and returned as
 * given and is null until set.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.List;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.Eventlog;

public class GetEventlogsResult implements Result {

	private static final long serialVersionUID = 1L;

	private List<Eventlog> eventlogs;

	public GetEventlogsResult() {
	}

	public List<Eventlog> getEventlogs() {
		return eventlogs;
	}

	public void setEventlogs(List<Eventlog> eventlogs) {
		this.eventlogs = eventlogs;
	}
}
