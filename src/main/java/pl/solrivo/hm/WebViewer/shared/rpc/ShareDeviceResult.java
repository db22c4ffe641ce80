/*
 * Reply to ShareDevice holding one status: SUCCESS, ERROR, or a FAILED_ value naming the check
 * that stopped the share.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

import net.customware.gwt.dispatch.shared.Result;

public class ShareDeviceResult implements Result {

    private static final long serialVersionUID = 1L;

    /**
     * Implementing GWT's IsSerializable marker lets GWT RPC carry the enum values to the client.
     */
    public enum ShareDeviceStatus implements IsSerializable {
        SUCCESS, FAILED_DEVICEIDUNDEFINED, FAILED_EMAILUNDEFINED, FAILED_DEVICENOTFOUND, 
        FAILED_DEVICESHAREDALREADY, FAILED_EMAILPROBLEM, ERROR
    };

    private ShareDeviceStatus status;

    public void setStatus(ShareDeviceStatus status) {
        this.status = status;
    }

    public ShareDeviceStatus getStatus() {
        return status;
    }
}
