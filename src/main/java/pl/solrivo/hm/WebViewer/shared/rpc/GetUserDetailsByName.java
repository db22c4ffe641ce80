/*
 * Dispatch action with no fields, answered with GetUserDetailsByNameResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetUserDetailsByName implements Action<GetUserDetailsByNameResult> {

	private static final long serialVersionUID = 1L;

	public GetUserDetailsByName() {
	}
}
