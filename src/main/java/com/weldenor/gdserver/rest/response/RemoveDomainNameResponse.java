/*
 * Reply to removing a domain name: the inherited status, plus an error code on failure.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class RemoveDomainNameResponse extends Response {
	private ErrorCode errorCode;

	public static enum ErrorCode {
		ERROR
	}

	public RemoveDomainNameResponse() {
	}

	public RemoveDomainNameResponse(Status status) {
		super(status);
	}

	/**
	 * Sets FAILURE and the code in one step; ERROR is the only code defined.
	 */
	public RemoveDomainNameResponse(ErrorCode errorCode) {
		super(Status.FAILURE);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

}
