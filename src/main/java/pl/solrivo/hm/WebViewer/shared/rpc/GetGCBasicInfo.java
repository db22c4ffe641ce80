/*
 * Request for a GetGCBasicInfoResult that carries one MAC string.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetGCBasicInfo implements
        Action<GetGCBasicInfoResult> {
    private static final long serialVersionUID = 1L;
    private String mac;

    public GetGCBasicInfo() {
    }

    /**
     * Stores gatewayClientMAC as mac without checking its format.
     */
    public GetGCBasicInfo(String gatewayClientMAC) {
        this.mac = gatewayClientMAC;
    }

    public String getMac() {
        return this.mac;
    }
}
