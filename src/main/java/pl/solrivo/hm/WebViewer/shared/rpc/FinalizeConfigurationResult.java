/*
 * Reply to FinalizeConfiguration that holds a list of LanDevice objects. The list is null until
 * setLanDevices is called and is stored as given.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.List;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;

public class FinalizeConfigurationResult implements Result {

	private static final long serialVersionUID = -7449676943205406784L;

	private List<LanDevice> lanDevices;

	public List<LanDevice> getLanDevices() {
		return lanDevices;
	}

	public void setLanDevices(List<LanDevice> lanDevices) {
		this.lanDevices = lanDevices;
	}
	
}
