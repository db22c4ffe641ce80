/*
 * Holds the outcome of setting up UPnP port forwarding: a Works or Failed state, the forwarded
 * port, a status code with its reason, and the public IP. Every field is a nullable wrapper or a
 * string, so any of them may be absent.
 */
package com.weldenor.gdserver.rest.model;

/** Outcome of setting up the UPnP port forwarding on the router of a gateway device. */
public class SetUpUpnpForwardingResult {
	private UpnpForwardingState state;
	private Integer upnpPort;
	/**
	 * Integer, so the code stays null when none was recorded.
	 */
	private Integer statusCode;
	private String reason;
	private String publicIp;

	public SetUpUpnpForwardingResult() {
	}

	public UpnpForwardingState getState() {
		return state;
	}

	public void setState(UpnpForwardingState state) {
		this.state = state;
	}

	public Integer getUpnpPort() {
		return upnpPort;
	}

	public void setUpnpPort(Integer upnpPort) {
		this.upnpPort = upnpPort;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getPublicIp() {
		return publicIp;
	}

	public void setPublicIp(String publicIp) {
		this.publicIp = publicIp;
	}

	@Override
	public String toString() {
		// Lists all five fields and prints null for any that is unset.
		return "SetUpUpnpForwardingResult [state=" + state + ", upnpPort=" + upnpPort + ", statusCode=" + statusCode
				+ ", reason=" + reason + ", publicIp=" + publicIp + "]";
	}

}
