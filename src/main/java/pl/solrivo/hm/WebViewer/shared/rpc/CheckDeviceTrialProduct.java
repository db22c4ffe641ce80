/*
 * Request that asks whether the product behind an activation code allows a trial. It has no
 * setter, so the code is fixed once the object is built.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class CheckDeviceTrialProduct implements Action<CheckDeviceTrialProductResult>{

	private static final long serialVersionUID = 1L;

	private String activationCode;
	
	CheckDeviceTrialProduct(){
		//serialization
	}

	public CheckDeviceTrialProduct(String activationCode) {
		this.activationCode = activationCode;
	}

	public String getActivationCode() {
		return activationCode;
	}
	
	
	
}
