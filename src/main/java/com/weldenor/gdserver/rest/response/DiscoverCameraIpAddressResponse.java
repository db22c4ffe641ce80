/*
 * Reply to looking up a camera's IP address: the address when it is found, otherwise an error
 * code, beside the inherited status.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class DiscoverCameraIpAddressResponse extends Response {
	private String ipAddress;
	private ErrorCode errorCode;

	/**
	 * ERROR is the only code. No constructor sets it together with FAILURE, so callers have to set
	 * status and code separately.
	 */
	public static enum ErrorCode {
		ERROR
	}

	public DiscoverCameraIpAddressResponse() {
	}

	public DiscoverCameraIpAddressResponse(Status status) {
		super(status);
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

}
