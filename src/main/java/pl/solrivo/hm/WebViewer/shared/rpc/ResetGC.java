/*
 * Dispatch action that targets a GC by its MAC address for a reset, answered with a VoidResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class ResetGC implements Action<VoidResult> {

	private static final long serialVersionUID = 1L;

	private String macAddress;

	public ResetGC() {
	}

	public ResetGC(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}
}
