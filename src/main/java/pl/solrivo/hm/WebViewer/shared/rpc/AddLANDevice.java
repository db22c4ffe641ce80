/*
 * Request that hands one LanDevice to the server to add. The reply is a VoidResult, so no data
 * comes back.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;

public class AddLANDevice implements Action<VoidResult>{

	private static final long serialVersionUID = 1L;

	private LanDevice ld;
	
	public AddLANDevice() {}

	public AddLANDevice(LanDevice ld) {
		setLd(ld);
	}

	public void setLd(LanDevice ld) {
		this.ld = ld;
	}

	public LanDevice getLd() {
		return ld;
	}
	
	
}
