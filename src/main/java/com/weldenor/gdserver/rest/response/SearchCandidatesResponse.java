/*
 * Response body for a candidate search, serialized as an XML root and as JSON that omits null
 * fields. Each constructor picks the status passed to the superclass: an error code means FAILURE,
 * and candidates with a port range mean SUCCESS.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class SearchCandidatesResponse extends Response {
	/**
	 * Boxed types keep unset fields null, so NON_NULL drops them from the JSON.
	 */
	private ErrorCode errorCode;
	private String candidates;
	private Integer portRangeStart;
	private Integer portRangeEnd;
	
	public static enum ErrorCode {
		NO_DEVICE_ID, NO_STUN_ADDR, NO_STUN_PORT, NO_TURN_ADDR, NO_TURN_PORT, NO_TURN_USER, NO_TURN_PASS, NO_CONDIDATES, ERROR
	}

	public SearchCandidatesResponse(ErrorCode errorCode){
		super(Status.FAILURE);
		this.errorCode = errorCode;
	}
	
	/**
	 * Passes serverUrl to the superclass and leaves every field here null.
	 */
	public SearchCandidatesResponse(String serverUrl) {
		super(serverUrl);
	}
	
	public SearchCandidatesResponse(Status status) {
		super(status);
	}

	/**
	 * The int ports are boxed here, so both range fields are always set on success.
	 */
	public SearchCandidatesResponse(String candidates, int portRangeStart, int portRangeEnd) {
		super(Status.SUCCESS);
		this.candidates = candidates;
		this.portRangeStart = portRangeStart;
		this.portRangeEnd = portRangeEnd;
	}
	
	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public String getCandidates() {
		return candidates;
	}

	public void setCandidates(String candidates) {
		this.candidates = candidates;
	}

	public Integer getPortRangeStart() {
		return portRangeStart;
	}

	public void setPortRangeStart(Integer portRangeStart) {
		this.portRangeStart = portRangeStart;
	}

	public Integer getPortRangeEnd() {
		return portRangeEnd;
	}

	public void setPortRangeEnd(Integer portRangeEnd) {
		this.portRangeEnd = portRangeEnd;
	}
	

}
