/*
 * Reply to an HTTP command sent through the gateway device, carrying an HTTPClientServiceResult
 * with the outcome and the raw body.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class ExecuteHttpCommandResponse extends Response {
	/**
	 * The nested result has its own outcome code, which is separate from the status of this reply.
	 */
	private HTTPClientServiceResult result;

	public ExecuteHttpCommandResponse() {
	}

	public ExecuteHttpCommandResponse(Status status) {
		super(status);
	}

	public HTTPClientServiceResult getResult() {
		return result;
	}

	public void setResult(HTTPClientServiceResult result) {
		this.result = result;
	}

}
