/*
 * Reply to adding a domain name: the status inherited from Response, plus an error code when the
 * request failed.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class AddDomainNameResponse extends Response {
	private ErrorCode errorCode;

	public static enum ErrorCode {
		ERROR
	}

	public AddDomainNameResponse() {
	}

	public AddDomainNameResponse(Status status) {
		super(status);
	}

	/**
	 * Shortcut for a failure that sets status FAILURE and the given code in one step.
	 */
	public AddDomainNameResponse(ErrorCode errorCode) {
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
