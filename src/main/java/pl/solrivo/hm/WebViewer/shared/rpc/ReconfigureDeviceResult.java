/*
 * Result for ReconfigureDevice that carries one ReconfigurationDeviceStatus value. The setter
 * stores it, the getter returns it unchanged, and it is null until set.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.ReconfigurationDeviceStatus;

public class ReconfigureDeviceResult implements Result {

    private static final long serialVersionUID = 1L;
    private ReconfigurationDeviceStatus status;

    public ReconfigurationDeviceStatus getStatus() {
        return status;
    }

    public void setStatus(ReconfigurationDeviceStatus status) {
        this.status = status;
    }

}
