/*
 * Request for a GetLanDeviceStatusResult that names one LAN device by id. The id can be given to
 * the constructor or changed later through the setter.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetLanDeviceStatus implements Action<GetLanDeviceStatusResult> {
    private static final long serialVersionUID = 1L;
    private Integer lanDeviceId;

    public GetLanDeviceStatus() {
    }

    public GetLanDeviceStatus(Integer lanDeviceId) {
        this.lanDeviceId = lanDeviceId;
    }

    public void setLanDeviceId(Integer lanDeviceId) {
        this.lanDeviceId = lanDeviceId;
    }

    public Integer getLanDeviceId() {
        return lanDeviceId;
    }
}
