/*
 * Request for the LAN devices of one gateway client, keyed by gcId. It reuses GetLANDevicesResult
 * as its answer type, so the reply has the same list-plus-count shape.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetLanDevicesForGC implements Action<GetLANDevicesResult> {

    private static final long serialVersionUID = 3624634274282400173L;

    private Integer gcId;

    public GetLanDevicesForGC() {
    }

    public GetLanDevicesForGC(Integer gcId) {
        this.gcId = gcId;
    }

    public Integer getGcId() {
        return gcId;
    }

    public void setGcId(Integer gcId) {
        this.gcId = gcId;
    }

}
