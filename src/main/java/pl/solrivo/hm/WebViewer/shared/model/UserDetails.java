/*
 * Bundles a User with lists of GatewayClient and LanDevice objects into one Java-serializable
 * object. The lists are stored and returned as given, with no copy and no null check, so callers
 * share the same list instance.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.io.Serializable;
import java.util.List;

public class UserDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private User user;
	private List<GatewayClient> gatewayClients;
	private List<LanDevice> lanDevices;

	public UserDetails() {
	}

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
