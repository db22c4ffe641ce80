/*
 * Carries one GatewayClient back for GetGCDetails, with the same shape as GetGCBasicInfoResult.
 * The field stays null until the setter is called.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;

public class GetGCDetailsResult implements Result {
    private static final long serialVersionUID = 1L;
    private GatewayClient gatewayClient;

    public GatewayClient getGatewayClient() {
        return gatewayClient;
    }

    public void setGatewayClient(GatewayClient gatewayClient) {
        this.gatewayClient = gatewayClient;
    }
}
