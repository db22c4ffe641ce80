/*
 * Reply to a registration check. The constructor chosen decides its form: a registered flag with
 * SUCCESS, or an error code with FAILURE.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class GetRegisteredResponse extends Response {
	private Boolean registered;
	private ErrorCode errorCode;

	public static enum ErrorCode {
		NO_MAC, ERROR
	}

	public GetRegisteredResponse() {
	}

	public GetRegisteredResponse(Status status) {
		super(status);
	}

	/**
	 * The primitive argument is boxed into the Boolean field, so this constructor never leaves
	 * registered null.
	 */
	public GetRegisteredResponse(boolean registered) {
		super(Status.SUCCESS);
		this.registered = registered;
	}

	/**
	 * NO_MAC and ERROR are the two codes. Here registered stays null, so it is left out of the
	 * JSON.
	 */
	public GetRegisteredResponse(ErrorCode errorCode) {
		super(Status.FAILURE);
		this.errorCode = errorCode;
	}

	public Boolean getRegistered() {
		return registered;
	}

	public void setRegistered(Boolean registered) {
		this.registered = registered;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

}
