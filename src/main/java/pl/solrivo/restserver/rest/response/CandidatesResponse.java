/*
 * JAXB response that flattens a Candidates model into public fields: the candidate string and the
 * port range, next to a status and an int error code. asCandidates builds a Candidates back from
 * those fields. The status and error code are not part of the rebuilt model.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.Candidates;

@XmlRootElement
public class CandidatesResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum CandidatesStatus
	{
		OK,
		FAILED
	};

	public CandidatesStatus status;

	public String candidates;

	public Integer portRangeStart;

	public Integer portRangeEnd;

	/** 0 when no error occurred. */
	public int errorCode;

	public CandidatesResponse()
	{
	}

	/**
	 * Leaves the three candidate fields null and errorCode at 0.
	 */
	public CandidatesResponse(CandidatesStatus status)
	{
		this.status = status;
	}

	/**
	 * A null candidates argument is allowed. In that case the three copied fields stay null, while
	 * the status and errorCode are still set.
	 */
	public CandidatesResponse(CandidatesStatus status, Candidates candidates, int errorCode)
	{
		this.status = status;
		if ( candidates != null ) {
			this.candidates = candidates.getCandidates();
			this.portRangeStart = candidates.getPortRangeStart();
			this.portRangeEnd = candidates.getPortRangeEnd();
		}
		this.errorCode = errorCode;
	}

	/**
	 * Returns a new Candidates on every call, even when all three fields are null. The result is
	 * therefore never null, but its values may be.
	 */
	public Candidates asCandidates()
	{
		Candidates result = new Candidates();
		result.setCandidates(candidates);
		result.setPortRangeStart(portRangeStart);
		result.setPortRangeEnd(portRangeEnd);
		return result;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((candidates == null) ? 0 : candidates.hashCode());
		// errorCode is an int, so it is added directly without a null check; the port bounds are
		// Integer and count as 0 when null.
		result = prime * result + errorCode;
		result = prime * result + ((portRangeEnd == null) ? 0 : portRangeEnd.hashCode());
		result = prime * result + ((portRangeStart == null) ? 0 : portRangeStart.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		if ( getClass() != obj.getClass() ) return false;
		CandidatesResponse other = (CandidatesResponse) obj;
		if ( candidates == null ) {
			if ( other.candidates != null ) return false;
		}
		else
			if ( !candidates.equals(other.candidates) ) return false;
		if ( errorCode != other.errorCode ) return false;
		if ( portRangeEnd == null ) {
			if ( other.portRangeEnd != null ) return false;
		}
		else
			if ( !portRangeEnd.equals(other.portRangeEnd) ) return false;
		if ( portRangeStart == null ) {
			if ( other.portRangeStart != null ) return false;
		}
		else
			if ( !portRangeStart.equals(other.portRangeStart) ) return false;
		if ( status != other.status ) return false;
		return true;
	}

}
