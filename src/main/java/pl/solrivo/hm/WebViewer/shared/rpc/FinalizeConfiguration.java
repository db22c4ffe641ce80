/*
 * Request that finishes configuration, with a flag saying whether manual configuration is needed.
 * The server answers with a list of LanDevice objects. needManual is false by default.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class FinalizeConfiguration implements Action<FinalizeConfigurationResult> {

	private static final long serialVersionUID = 1L;

	private boolean needManual;

	
	
	public FinalizeConfiguration() {
	}

	public FinalizeConfiguration(boolean needManual) {
		setNeedManual(needManual);
	}

	public void setNeedManual(boolean needManual) {
		this.needManual = needManual;
	}

	public boolean isNeedManual() {
		return needManual;
	}
	
	
}
