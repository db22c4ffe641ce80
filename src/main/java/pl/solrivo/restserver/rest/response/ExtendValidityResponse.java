/*
 * Returns a validity-extension status and, from the two-argument constructor, a validTo date that
 * DateAdapter writes as date-only text. equals and hashCode compare both fields.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class ExtendValidityResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum ExtendValidityStatus
	{
		SUCCESS,
		FAILED_INVALIDDEVICEID,
		FAILED_INVALID,
		FAILED_NOTFOUNDDEVICE,
		ERROR
	};

	public ExtendValidityStatus status;

	/**
	 * Through DateAdapter the time of day is not written, so a Date with a time part unmarshals
	 * back as midnight of that day in the default time zone.
	 */
	@XmlJavaTypeAdapter(value = DateAdapter.class, type = Date.class)
	public Date validTo;

	public ExtendValidityResponse()
	{
	}

	public ExtendValidityResponse(ExtendValidityStatus status)
	{
		this.status = status;
	}

	public ExtendValidityResponse(ExtendValidityStatus status, Date validTo)
	{
		this.status = status;
		this.validTo = validTo;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		// Date.hashCode folds the millisecond value, so times on the same day usually hash
		// differently.
		result = prime * result + ((validTo == null) ? 0 : validTo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		if ( getClass() != obj.getClass() ) return false;
		ExtendValidityResponse other = (ExtendValidityResponse) obj;
		if ( status != other.status ) return false;
		if ( validTo == null ) {
			if ( other.validTo != null ) return false;
		}
		else
			if ( !validTo.equals(other.validTo) ) return false;
		return true;
	}
}
