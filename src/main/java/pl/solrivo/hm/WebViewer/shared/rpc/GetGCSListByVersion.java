/*
 * Dispatch action carrying one version string, answered with GetGCSListByVersionResult; the
 * version is fixed at construction.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetGCSListByVersion implements Action<GetGCSListByVersionResult> {

	private static final long serialVersionUID = 1L;

	private String version;

	public GetGCSListByVersion() {
	}

	public GetGCSListByVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}
}
