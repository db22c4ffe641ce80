/*
 * Request for a GetSettingsResult for one LAN device id. The id is set through the constructor or
 * the setter, and the no-argument form leaves it null.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetSettings implements Action<GetSettingsResult> {
    private static final long serialVersionUID = 8430151852185697070L;

    private Integer lanDeviceId;

    public GetSettings() {
    }

    public GetSettings(Integer lanDeviceId) {
        this.lanDeviceId = lanDeviceId;
    }

    public Integer getLanDeviceId() {
        return lanDeviceId;
    }

    public void setLanDeviceId(Integer lanDeviceId) {
        this.lanDeviceId = lanDeviceId;
    }

}
