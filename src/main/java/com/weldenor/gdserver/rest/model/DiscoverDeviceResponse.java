/*
 * Carries the result of a LAN device discovery back to the caller: the devices found on success,
 * or an error code, on top of the status and server URL it inherits from Response.
 */
package com.weldenor.gdserver.rest.model;

import com.weldenor.gdserver.rest.response.Response;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class DiscoverDeviceResponse extends Response {
	private List<DiscoveredLanDevice> devices;
	private ErrorCode errorCode;

	/**
	 * ERROR is the only code, so errorCode only shows that a failure was flagged, not what kind it
	 * was.
	 */
	public static enum ErrorCode {
		ERROR
	}

	public DiscoverDeviceResponse() {
	}

	public DiscoverDeviceResponse(Status status) {
		super(status);
	}

	public List<DiscoveredLanDevice> getDevices() {
		return devices;
	}

	public void setDevices(List<DiscoveredLanDevice> devices) {
		this.devices = devices;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

}
