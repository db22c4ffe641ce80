/*
 * Request for a GetGCDetailsResult keyed by a gateway client id. The public no-argument
 * constructor leaves that id null.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetGCDetails implements Action<GetGCDetailsResult> {
    private static final long serialVersionUID = 1L;
    private Integer gatewayClientId;

    public GetGCDetails() {
    }

    public GetGCDetails(Integer gatewayClientId) {
        this.gatewayClientId = gatewayClientId;
    }

    public Integer getGatewayClientId() {
        return gatewayClientId;
    }
}
