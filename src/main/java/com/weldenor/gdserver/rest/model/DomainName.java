package com.weldenor.gdserver.rest.model;

/** A DNS name the gdserver is to point at the local or the public address of a gateway device. */
public class DomainName {
	private String domain;
	private String mac;
	private AddressType type;

	public static enum AddressType {
		LOCAL, PUBLIC
	}

	public DomainName() {
	}

	public DomainName(String domain, String mac, AddressType type) {
		this.domain = domain;
		this.mac = mac;
		this.type = type;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public AddressType getType() {
		return type;
	}

	public void setType(AddressType type) {
		this.type = type;
	}

}
