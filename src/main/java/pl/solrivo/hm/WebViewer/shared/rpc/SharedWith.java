/*
 * Request for the users a LAN device is shared with, answered by a SharedWithResult holding a
 * status and DeviceShare entries.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class SharedWith implements Action<SharedWithResult> {

    private static final long serialVersionUID = 1L;

    private Integer lanDeviceId;

    public SharedWith() {
    }

    public SharedWith(Integer lanDeviceId) {
        super();
        this.lanDeviceId = lanDeviceId;
    }

    public Integer getLanDeviceId() {
        return lanDeviceId;
    }
}
