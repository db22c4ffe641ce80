/*
 * Request with no parameters for the event list, answered with GetEventListResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetEventList implements Action<GetEventListResult> {

	private static final long serialVersionUID = 1L;


	public GetEventList() {
	}

	
	
}
