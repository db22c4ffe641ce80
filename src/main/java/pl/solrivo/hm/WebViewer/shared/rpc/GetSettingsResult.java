/*
 * Result for GetSettings with two independent parts: a full LanDevice object held as settings, and
 * a separate LanDevice.LanDeviceStatus.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;

public class GetSettingsResult implements Result {

    private static final long serialVersionUID = 2167429252345359655L;

    /**
     * Set apart from settings. The two setters can be called in either order, and neither one
     * fills the other.
     */
    private LanDevice.LanDeviceStatus status;
    private LanDevice settings;

    public LanDevice getSettings() {
        return settings;
    }

    public void setSettings(LanDevice settings) {
        this.settings = settings;
    }

    public LanDevice.LanDeviceStatus getStatus() {
        return status;
    }

    public void setStatus(LanDevice.LanDeviceStatus status) {
        this.status = status;
    }


}
