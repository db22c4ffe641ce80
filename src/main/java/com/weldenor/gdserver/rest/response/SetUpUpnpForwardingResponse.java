/*
 * Reply to a UPnP forwarding set-up request, wrapping the detailed SetUpUpnpForwardingResult.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.gdserver.rest.model.SetUpUpnpForwardingResult;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class SetUpUpnpForwardingResponse extends Response {
	/**
	 * Holds its own Works or Failed state, so a SUCCESS status does not by itself mean that
	 * forwarding works.
	 */
	private SetUpUpnpForwardingResult result;

	public SetUpUpnpForwardingResponse() {
	}

	public SetUpUpnpForwardingResponse(Status status) {
		super(status);
	}

	public SetUpUpnpForwardingResult getResult() {
		return result;
	}

	public void setResult(SetUpUpnpForwardingResult result) {
		this.result = result;
	}

}
