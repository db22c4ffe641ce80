/*
 * Outcome of an HTTP request relayed by the gateway device: a result code and the raw response
 * body. The body is stored in a Bytes wrapper but exposed as a byte array or as UTF-8 text.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.gdserver.rest.model.Bytes;

import java.nio.charset.StandardCharsets;

/** Outcome of an HTTP request the gateway device sent to a device of its LAN. */
public class HTTPClientServiceResult {
	private Result result;
	private Bytes body;

	public static enum Result {
		OK, NOACCESS, NOANSWER, ERROR
	}

	public HTTPClientServiceResult() {
	}

	public HTTPClientServiceResult(Result result) {
		this.result = result;
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	public byte[] getBody() {
		// Unwraps the Bytes wrapper; a null wrapper gives null, not an empty array.
		return body == null ? null : body.getBytes();
	}

	public void setBody(byte[] body) {
		this.body = body == null ? null : new Bytes(body);
	}

	public String getBodyAsText() {
		byte[] bytes = getBody();
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		byte[] bytes = getBody();
		// Shows only the body's length, for example body=512 bytes, and never its content.
		return "HTTPClientServiceResult [result=" + result + ", body=" + (bytes == null ? "null" : bytes.length + " bytes") + "]";
	}

}
