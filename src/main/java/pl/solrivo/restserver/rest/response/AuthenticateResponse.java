/*
 * Carries the result of an authentication attempt as a JAXB root element: an AuthenticateStatus, a
 * session id, a remember-me cookie string and a subscription end date. Constructors set either the
 * status alone or the status, session id and cookie together. equals and hashCode cover all four
 * fields.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class AuthenticateResponse
{
	public enum AuthenticateStatus
	{
		OK,
		FAILED,
		FAILED_NOTACTIVATED,
		ERROR
	};
	
	public AuthenticateStatus status;

	public String sessionId;
	
	public String rememberMeCookie;
	
	/**
	 * Written and read through DatetimeAdapter; no constructor sets this field, so callers assign
	 * it after construction, otherwise it stays null.
	 */
	@XmlJavaTypeAdapter(value = DatetimeAdapter.class, type = Date.class)
	public Date subscriptionValidTo;
	
	/**
	 * Required by JAXB to instantiate the class when unmarshalling.
	 */
	public AuthenticateResponse()
	{
	}
	

	/**
	 * @param status
	 */
	public AuthenticateResponse(AuthenticateStatus status)
	{
		super();
		this.status = status;
	}


	/**
	 * @param status
	 * @param sessionId
	 * @param rememberMeCookie
	 */
	public AuthenticateResponse(AuthenticateStatus status, String sessionId,
			String rememberMeCookie)
	{
		super();
		this.status = status;
		this.sessionId = sessionId;
		this.rememberMeCookie = rememberMeCookie;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Fields are hashed in the order cookie, session id, status, date, each null adding 0, so
		// all four null gives 31 to the fourth power, 923521.
		result = prime * result + ((rememberMeCookie == null) ? 0 : rememberMeCookie.hashCode());
		result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((subscriptionValidTo == null) ? 0 : subscriptionValidTo.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		if ( getClass() != obj.getClass() ) return false;
		AuthenticateResponse other = (AuthenticateResponse) obj;
		if ( rememberMeCookie == null ) {
			if ( other.rememberMeCookie != null ) return false;
		}
		else
			if ( !rememberMeCookie.equals(other.rememberMeCookie) ) return false;
		if ( sessionId == null ) {
			if ( other.sessionId != null ) return false;
		}
		else
			if ( !sessionId.equals(other.sessionId) ) return false;
		if ( status != other.status ) return false;
		// Date.equals compares millisecond timestamps, so dates that agree to the second but not
		// to the millisecond make the responses unequal.
		if ( subscriptionValidTo == null ) {
			if ( other.subscriptionValidTo != null ) return false;
		}
		else
			if ( !subscriptionValidTo.equals(other.subscriptionValidTo) ) return false;
		return true;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "AuthenticateResponse [status=" + status + ", sessionId=" + sessionId + ", rememberMeCookie=" + rememberMeCookie
				+ ", subscriptionValidTo=" + subscriptionValidTo + "]";
	}

	
}
