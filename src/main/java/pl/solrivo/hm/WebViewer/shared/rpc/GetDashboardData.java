/*
 * Request with no parameters for dashboard data, answered with GetDashboardDataResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetDashboardData implements Action<GetDashboardDataResult> {

	private static final long serialVersionUID = 1L;

	
	public GetDashboardData() {
	}

	
	
	
}
