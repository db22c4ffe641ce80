package com.weldenor.gdserver.rest.model;

/** Binary content, sent in JSON as a Base64 string. */
public class Bytes {
	private byte[] bytes;

	public Bytes() {
	}

	public Bytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

}
