/*
 * Request carrying a whole GatewayClient object whose settings are to be stored, answered by
 * VoidResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;

public class UpdateGcSettings implements Action<VoidResult> {

    private static final long serialVersionUID = 1L;

    private GatewayClient gatewayClient;

    /**
     * GWT RPC uses this form; gatewayClient stays null until setGatewayClient supplies it.
     */
    public UpdateGcSettings() {
    }

    public UpdateGcSettings(GatewayClient gatewayClient) {
        this.gatewayClient = gatewayClient;
    }

    public GatewayClient getGatewayClient() {
        return gatewayClient;
    }

    public void setGatewayClient(GatewayClient gatewayClient) {
        this.gatewayClient = gatewayClient;
    }
}
