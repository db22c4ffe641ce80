/*
 * Request that checks the configuration of one LAN device, chosen by its id. The server replies
 * with a CheckConfigurationStatus inside CheckDeviceConfigurationResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class CheckDeviceConfiguration implements Action<CheckDeviceConfigurationResult> {

	private static final long serialVersionUID = 1L;

	private Integer lanDeviceId;
	
	/**
	 * Leaves lanDeviceId null; serialization uses it.
	 */
	CheckDeviceConfiguration(){
		
	}

	public CheckDeviceConfiguration(Integer lanDeviceId) {
		this.lanDeviceId = lanDeviceId;
	}

	public Integer getLanDeviceId() {
		return lanDeviceId;
	}

	public void setLanDeviceId(Integer lanDeviceId) {
		this.lanDeviceId = lanDeviceId;
	}

	
	
}
