/*
 * Request for a ReconfigureDeviceResult that names one LAN device by id. The id is set in the
 * constructor or through the setter, and the no-argument constructor leaves it null.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class ReconfigureDevice implements Action<ReconfigureDeviceResult> {

    private static final long serialVersionUID = 1L;

    private Integer lanDeviceId;

    public ReconfigureDevice() {

    }

    public ReconfigureDevice(Integer lanDeviceId) {
        this.lanDeviceId = lanDeviceId;
    }

    public Integer getLanDeviceId() {
        return lanDeviceId;
    }

    public void setLanDeviceId(Integer lanDeviceId) {
        this.lanDeviceId = lanDeviceId;
    }

}
