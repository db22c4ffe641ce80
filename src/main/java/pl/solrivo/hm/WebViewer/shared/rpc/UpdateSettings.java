/*
 * Request to store new settings for one LAN device, given as its id plus a LanDevice object that
 * holds the values; the reply is a VoidResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;

public class UpdateSettings implements Action<VoidResult>{

    /**
     * A fixed serialVersionUID keeps Java serialization compatible as long as the field layout
     * stays the same.
     */
    private static final long serialVersionUID = 3893387628937376610L;

    private Integer lanDeviceId;
    private LanDevice settings;

    public UpdateSettings() {
        super();
    }

    /**
     * Either value may be null; the constructor stores both without checks.
     */
    public UpdateSettings(Integer lanDeviceId, LanDevice settings) {
        super();
        this.lanDeviceId = lanDeviceId;
        this.settings = settings;
    }

    public Integer getLanDeviceId() {
        return lanDeviceId;
    }

    public void setLanDeviceId(Integer lanDeviceId) {
        this.lanDeviceId = lanDeviceId;
    }

    public LanDevice getSettings() {
        return settings;
    }

    public void setSettings(LanDevice settings) {
        this.settings = settings;
    }
}
