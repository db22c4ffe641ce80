/*
 * Reply to a forced upgrade. It adds no fields, so only the status and serverUrl from Response are
 * sent.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class ForceUpgradeResponse extends Response {

	public ForceUpgradeResponse() {
	}

	public ForceUpgradeResponse(Status status) {
		super(status);
	}

}
