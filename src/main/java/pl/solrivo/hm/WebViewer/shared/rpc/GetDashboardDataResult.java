/*
 * Reply to GetDashboardData that holds a list of DashboardData entries. The list is null until
 * setDashboardDatas is called and is stored and returned as given.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.List;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.DashboardData;

public class GetDashboardDataResult implements Result {

	
	private static final long serialVersionUID = 1L;
	
	
	private List<DashboardData> dashboardDatas;


	public List<DashboardData> getDashboardDatas() {
		return dashboardDatas;
	}


	public void setDashboardDatas(List<DashboardData> dashboardDatas) {
		this.dashboardDatas = dashboardDatas;
	}


	
}
