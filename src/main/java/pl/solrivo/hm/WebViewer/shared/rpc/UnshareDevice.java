/*
 * Request to stop sharing a LAN device with the user at an email address, answered by an
 * UnshareDeviceResult. Both fields can be set only through the constructor.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class UnshareDevice implements Action<UnshareDeviceResult> {

    private static final long serialVersionUID = 1L;
    
    private Integer lanDeviceId;
    private String email;

    public UnshareDevice() {
    }

    public UnshareDevice(Integer lanDeviceId, String email) {
        this.lanDeviceId = lanDeviceId;
        this.email = email;
    }

    public Integer getLanDeviceId() {
        return lanDeviceId;
    }

    public String getEmail() {
        return email;
    }


}
