/*
 * Request that asks the server to activate a camera with an activation code. The dispatcher pairs
 * it with ActivateCameraResult as its reply type.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class ActivateCamera implements Action<ActivateCameraResult> {

	private static final long serialVersionUID = 1L;

	private String activationCode;
	/**
	 * This is a boxed Boolean, but the public constructor always stores a non-null value from its
	 * primitive parameter.
	 */
	private Boolean trial;
	private boolean setupByPlugin;
	
	ActivateCamera(){
		//serialization
	}

	public ActivateCamera(String activationCode, boolean trial, boolean setupByPlugin) {
		this.activationCode = activationCode;
		this.trial = trial;
		this.setupByPlugin = setupByPlugin;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public Boolean getTrial() {
		return trial;
	}

	public boolean isSetupByPlugin() {
		return setupByPlugin;
	}
	
	
}
