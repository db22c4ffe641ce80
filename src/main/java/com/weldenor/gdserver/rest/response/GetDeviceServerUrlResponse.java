/*
 * Reply to a server URL query. It adds no fields, so the answer travels in the inherited status
 * and serverUrl.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class GetDeviceServerUrlResponse extends Response {

	public GetDeviceServerUrlResponse() {
	}

	public GetDeviceServerUrlResponse(Status status) {
		super(status);
	}

}
