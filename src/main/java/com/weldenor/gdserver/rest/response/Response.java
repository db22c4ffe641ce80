/*
 * Base reply of the gdserver REST calls: a status and, when another node holds the device's
 * connection, that node's URL. Null fields are left out of the JSON.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class Response {
	private Status status;
	private String serverUrl;

	/**
	 * CLUSTER_NOT_CONNECTED and ANOTHER_NODE_CONNECTED go beyond plain success and failure. Only
	 * ANOTHER_NODE_CONNECTED is paired with serverUrl by a constructor.
	 */
	public static enum Status {
		SUCCESS, FAILURE, CLUSTER_NOT_CONNECTED, ANOTHER_NODE_CONNECTED
	}

	public Response() {
	}

	public Response(Status status) {
		this.status = status;
	}

	/** The device is connected to another node: the request is to be sent again to serverUrl. */
	public Response(String serverUrl) {
		this.status = Status.ANOTHER_NODE_CONNECTED;
		this.serverUrl = serverUrl;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

}
