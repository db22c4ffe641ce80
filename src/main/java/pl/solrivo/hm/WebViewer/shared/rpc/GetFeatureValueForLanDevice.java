/*
 * Request for a GetFeatureValueForLanDeviceResult that carries a device feature code and a LAN
 * device id. Both are set only by the public constructor and read back through the getters.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;

public class GetFeatureValueForLanDevice implements Action<GetFeatureValueForLanDeviceResult> {

    private static final long serialVersionUID = 1L;
    private DeviceFeatureCode code;
    private Integer lanDeviceId;

    /**
     * Package-private no-argument constructor that serialization uses to create the object before
     * its fields are filled.
     */
    @SuppressWarnings("unused")
    GetFeatureValueForLanDevice() {
    }

    public GetFeatureValueForLanDevice(DeviceFeatureCode code, Integer lanDeviceId) {
        this.code = code;
        this.lanDeviceId = lanDeviceId;
    }

    public DeviceFeatureCode getCode() {
        return code;
    }

    public Integer getLanDeviceId() {
        return lanDeviceId;
    }
}
