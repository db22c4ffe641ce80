/*
 * Shared result for GetLANDevices and GetLanDevicesForGC, which both declare this as their answer
 * type. It holds a list of LanDevice objects and a separate maximum device count.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.List;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;

public class GetLANDevicesResult implements Result {

    private static final long serialVersionUID = -7449676943205406784L;
    private List<LanDevice> lanDevices;
    /**
     * Set apart from the list, so nothing here ties its value to lanDevices.size(). It is null
     * until it is set.
     */
    private Integer maxDeviceCount;

    public List<LanDevice> getLanDevices() {
        return lanDevices;
    }

    public void setLanDevices(List<LanDevice> lanDevices) {
        this.lanDevices = lanDevices;
    }

    public Integer getMaxDeviceCount() {
        return maxDeviceCount;
    }

    public void setMaxDeviceCount(Integer maxDeviceCount) {
        this.maxDeviceCount = maxDeviceCount;
    }

}
