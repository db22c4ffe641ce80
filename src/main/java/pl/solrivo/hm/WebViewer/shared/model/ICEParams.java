/*
 * Holds STUN, TURN and relay endpoints as address and port pairs, plus TURN credentials, as a GWT
 * RPC bean. All eight fields take part in equals and hashCode, so two parameter sets match only
 * when every endpoint and credential is identical. ICEParameters relies on this for its own
 * equality.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.Objects;

public class ICEParams implements IsSerializable {

	private static final long serialVersionUID = 1L;

	private String stunAddress;
	/**
	 * Ports are Integer wrappers with no range check: null means unset, and any int, negative or
	 * above 65535, is accepted as it is.
	 */
	private Integer stunPort;
	private String turnAddress;
	private Integer turnPort;
	private String turnUsername;
	/**
	 * Stored and returned as a plain string; it also feeds hashCode, so a password change alone
	 * alters the hash.
	 */
	private String turnPassword;
	private String relayIp;
	private Integer relayPort;

	public ICEParams() {
	}

	public String getStunAddress() {
		return stunAddress;
	}

	public void setStunAddress(String stunAddress) {
		this.stunAddress = stunAddress;
	}

	public Integer getStunPort() {
		return stunPort;
	}

	public void setStunPort(Integer stunPort) {
		this.stunPort = stunPort;
	}

	public String getTurnAddress() {
		return turnAddress;
	}

	public void setTurnAddress(String turnAddress) {
		this.turnAddress = turnAddress;
	}

	public Integer getTurnPort() {
		return turnPort;
	}

	public void setTurnPort(Integer turnPort) {
		this.turnPort = turnPort;
	}

	public String getTurnUsername() {
		return turnUsername;
	}

	public void setTurnUsername(String turnUsername) {
		this.turnUsername = turnUsername;
	}

	public String getTurnPassword() {
		return turnPassword;
	}

	public void setTurnPassword(String turnPassword) {
		this.turnPassword = turnPassword;
	}

	public String getRelayIp() {
		return relayIp;
	}

	public void setRelayIp(String relayIp) {
		this.relayIp = relayIp;
	}

	public Integer getRelayPort() {
		return relayPort;
	}

	public void setRelayPort(Integer relayPort) {
		this.relayPort = relayPort;
	}

	@Override
	public int hashCode() {
		// Null fields count as 0. With every field null the result is 31 to the 8th power,
		// 852891037441, which wraps in int arithmetic to -1807454463.
		return Objects.hash(stunAddress, stunPort, turnAddress, turnPort, turnUsername, turnPassword, relayIp, relayPort);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ICEParams other = (ICEParams) obj;
		return Objects.equals(stunAddress, other.stunAddress)
				&& Objects.equals(stunPort, other.stunPort)
				&& Objects.equals(turnAddress, other.turnAddress)
				&& Objects.equals(turnPort, other.turnPort)
				&& Objects.equals(turnUsername, other.turnUsername)
				&& Objects.equals(turnPassword, other.turnPassword)
				&& Objects.equals(relayIp, other.relayIp)
				&& Objects.equals(relayPort, other.relayPort);
	}
}
