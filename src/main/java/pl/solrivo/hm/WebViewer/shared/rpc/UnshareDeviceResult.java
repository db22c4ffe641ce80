/*
 * Reply to UnshareDevice carrying one status; FAILED_DEVICENOTSHARED takes the place of
 * ShareDevice's FAILED_DEVICESHAREDALREADY, and the other values match.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

import net.customware.gwt.dispatch.shared.Result;

public class UnshareDeviceResult implements Result {

    private static final long serialVersionUID = 1L;

    public enum UnshareDeviceStatus implements IsSerializable {
        SUCCESS, FAILED_DEVICEIDUNDEFINED, FAILED_EMAILUNDEFINED, FAILED_DEVICENOTFOUND, 
        FAILED_DEVICENOTSHARED, FAILED_EMAILPROBLEM, ERROR
    };

    /**
     * Null until setStatus is called.
     */
    private UnshareDeviceStatus status;

    public void setStatus(UnshareDeviceStatus status) {
        this.status = status;
    }

    public UnshareDeviceStatus getStatus() {
        return status;
    }
}
