/*
 * Reply to creating a TCP proxy, returning the proxy's local port on success.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class CreateTcpProxyResponse extends Response {
	/**
	 * Stays null, and is left out of the JSON, until a port is set.
	 */
	private Integer localPort;

	public CreateTcpProxyResponse() {
	}

	public CreateTcpProxyResponse(Status status) {
		super(status);
	}

	public Integer getLocalPort() {
		return localPort;
	}

	public void setLocalPort(Integer localPort) {
		this.localPort = localPort;
	}

}
