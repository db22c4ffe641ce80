/*
 * Request object asking for the LAN device with the given id to be removed; the reply is a
 * VoidResult, which carries no data back.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class RemoveLanDevice implements Action<VoidResult>{

    private static final long serialVersionUID = -3607638864636594531L;

    private Integer lanDeviceId;
    
    /**
     * The no-argument form leaves lanDeviceId null until setLanDeviceId is called.
     */
    public RemoveLanDevice() {
        super();
    }

    public RemoveLanDevice(Integer lanDeviceId) {
        super();
        this.lanDeviceId = lanDeviceId;
    }

    public Integer getLanDeviceId() {
        return lanDeviceId;
    }

    public void setLanDeviceId(Integer lanDeviceId) {
        this.lanDeviceId = lanDeviceId;
    }
}
