/*
 * Request for the RSSI (received signal strength) of one LAN device, chosen by its id. The answer
 * comes back as CheckRssiResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class CheckRssi implements Action<CheckRssiResult> {

	private static final long serialVersionUID = 8430151852185697070L;

	private Integer lanDeviceId;

	public CheckRssi() {
	}

	public CheckRssi(Integer lanDeviceId) {
		this.lanDeviceId = lanDeviceId;
	}

	public Integer getLanDeviceId() {
		return lanDeviceId;
	}

	public void setLanDeviceId(Integer lanDeviceId) {
		this.lanDeviceId = lanDeviceId;
	}

	

}
