/*
 * Result for GetLanDeviceStatus that carries one value of the nested LanDevice.LanDeviceStatus
 * type. That type is separate from the top-level LanDeviceStatus used by GetStatusResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;

public class GetLanDeviceStatusResult implements Result {
    private static final long serialVersionUID = 1L;
    private LanDevice.LanDeviceStatus status;

    public void setStatus(LanDevice.LanDeviceStatus status) {
        this.status = status;
    }

    public LanDevice.LanDeviceStatus getStatus() {
        return status;
    }
}
