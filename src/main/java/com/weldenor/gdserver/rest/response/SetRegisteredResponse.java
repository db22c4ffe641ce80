/*
 * Reply to setting a device's registration. It adds no fields, so only Response's status and
 * serverUrl are sent.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class SetRegisteredResponse extends Response {

	public SetRegisteredResponse() {
	}

	public SetRegisteredResponse(Status status) {
		super(status);
	}

}
