/*
 * Reply to VerifyLANDevice holding one LanDevice, which is null until setLd is called.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;

public class VerifyLANDeviceResult implements Result {

    private static final long serialVersionUID = 1L;

    private LanDevice ld;

    public void setLd(LanDevice ld) {
        this.ld = ld;
    }

    public LanDevice getLd() {
        return ld;
    }
}
