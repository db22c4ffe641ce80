/*
 * Request for a GetWLANAccessPointsResult for one LAN device id.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetWLANAccessPoints implements Action<GetWLANAccessPointsResult> {

    private static final long serialVersionUID = 1L;

    private Integer lanDeviceId;

    public GetWLANAccessPoints() {

    }

    public GetWLANAccessPoints(Integer lanDeviceId) {
        // Assigns through setLanDeviceId instead of writing the field directly, so construction
        // and later updates share one path.
        this.setLanDeviceId(lanDeviceId);
    }

    public void setLanDeviceId(Integer lanDeviceId) {
        this.lanDeviceId = lanDeviceId;
    }

    public Integer getLanDeviceId() {
        return lanDeviceId;
    }
}
