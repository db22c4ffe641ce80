/*
 * Reply to CheckDeviceConfiguration that holds one CheckConfigurationStatus, which stays null
 * until setStatus is called.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;

public class CheckDeviceConfigurationResult implements Result {

	private static final long serialVersionUID = 1L;

	private CheckConfigurationStatus status;

	public CheckConfigurationStatus getStatus() {
		return status;
	}

	public void setStatus(CheckConfigurationStatus status) {
		this.status = status;
	}

	

}
