/*
 * Reply to a device lookup, carrying the GatewayDevice record when the device is known.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class GetDeviceResponse extends Response {
	/**
	 * Stays null, and is left out of the JSON, when no device was set.
	 */
	private GatewayDevice device;

	public GetDeviceResponse() {
	}

	public GetDeviceResponse(Status status) {
		super(status);
	}

	public GatewayDevice getDevice() {
		return device;
	}

	public void setDevice(GatewayDevice device) {
		this.device = device;
	}

}
