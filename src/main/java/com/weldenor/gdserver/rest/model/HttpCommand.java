/*
 * Describes one HTTP request for the gateway device to send: method, target URL, how the
 * connection is made, a timeout, headers and a Base64 body. Every field starts null and is filled
 * through its setter.
 */
package com.weldenor.gdserver.rest.model;

import java.util.Map;

/** An HTTP request the gateway device is to send to a device of its LAN. */
public class HttpCommand {
	private SendMethod method;
	private String url;
	private ConnectionType connectionType;
	/**
	 * Integer, so a request can leave the timeout unset as null rather than 0.
	 */
	private Integer timeout;
	private Map<String, String> headers;
	/** Base64 of the request body. */
	private String body;

	public static enum SendMethod {
		GET, POST
	}

	/**
	 * TCP_PROXY is the only connection type, so a set value can only name it, and null leaves it
	 * unset.
	 */
	public static enum ConnectionType {
		TCP_PROXY
	}

	public HttpCommand() {
	}

	public SendMethod getMethod() {
		return method;
	}

	public void setMethod(SendMethod method) {
		this.method = method;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(ConnectionType connectionType) {
		this.connectionType = connectionType;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

}
