/*
 * Dispatch action pairing a GC's MAC address with a URL to be requested through it, answered with
 * a SendViaGCResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class SendViaGC implements Action<SendViaGCResult> {

	private static final long serialVersionUID = 1L;

	private String macAddress;
	private String url;

	public SendViaGC() {
	}

	public SendViaGC(String macAddress, String url) {
		this.macAddress = macAddress;
		this.url = url;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getUrl() {
		return url;
	}
}
