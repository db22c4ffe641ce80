/*
 * Result for GetUserDetailsByUserId that bundles three separately set parts: a User, a list of
 * GatewayClient objects and a list of LanDevice objects.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.List;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.User;

public class GetUserDetailsByUserIdResult implements Result {
    private static final long serialVersionUID = 1L;
    /**
     * Each field stays null until its own setter runs, and the setters can run in any order. The
     * lists are kept as the references passed in, and nothing here links them to the user or to
     * each other.
     */
    private User user;
    private List<GatewayClient> gatewayClients;
    private List<LanDevice> lanDevices;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public List<GatewayClient> getGatewayClients() {
        return gatewayClients;
    }

    public void setGatewayClients(List<GatewayClient> gatewayClients) {
        this.gatewayClients = gatewayClients;
    }

    public List<LanDevice> getLanDevices() {
        return lanDevices;
    }

    public void setLanDevices(List<LanDevice> lanDevices) {
        this.lanDevices = lanDevices;
    }

}
