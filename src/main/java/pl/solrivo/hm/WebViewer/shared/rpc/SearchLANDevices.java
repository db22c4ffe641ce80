/*
 * Request for the LAN devices of one gc id, answered by a SearchLANDevicesResult holding a list of
 * LanDevice.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class SearchLANDevices implements Action<SearchLANDevicesResult> {

    private static final long serialVersionUID = 1L;

    private Integer gcId;

    public SearchLANDevices() {
    }

    public SearchLANDevices(Integer gcId) {
        super();
        this.gcId = gcId;
    }

    /**
     * Unboxes the Integer field, so it throws NullPointerException when gcId is null, as it is
     * after the no-argument constructor.
     */
    public int getGcId() {
        return gcId;
    }
}
