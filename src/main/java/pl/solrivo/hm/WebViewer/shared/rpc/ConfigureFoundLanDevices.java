/*
 * Request with no parameters that tells the server to configure the LAN devices it found. The
 * counts come back in ConfigureFoundLanDevicesResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class ConfigureFoundLanDevices implements Action<ConfigureFoundLanDevicesResult> {

	private static final long serialVersionUID = 8430151852185697070L;

	
	public ConfigureFoundLanDevices() {
	}

	
	
	
}
