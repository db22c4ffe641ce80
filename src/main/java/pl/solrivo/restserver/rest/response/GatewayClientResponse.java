/*
 * Carries the outcome of a call through a gateway client: a status, an optional body text and an
 * optional Integer statusCode. Value equality covers all three fields.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GatewayClientResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum GatewayClientResponseStatus
	{
		OK,
		FAILED_INVALIDMACADDRESS,
		FAILED_GCDISCONNECTED,
		FAILED_MALFORMEDURL,
		FAILED_NOANSWER,
		ERROR
	};

	public GatewayClientResponseStatus status;

	/** Exit code of a script run on the gateway client. */
	public Integer statusCode;

	public String body;

	public GatewayClientResponse()
	{
	}

	/**
	 * Leaves body and statusCode null.
	 */
	public GatewayClientResponse(GatewayClientResponseStatus status)
	{
		this.status = status;
	}

	/**
	 * Neither constructor sets statusCode, so callers must assign the public field after
	 * construction.
	 */
	public GatewayClientResponse(GatewayClientResponseStatus status, String body)
	{
		this.status = status;
		this.body = body;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Each field folds in as result = 31 * result + hash, with null counting as 0. With all
		// three fields null the result is 31 * 31 * 31 = 29791.
		result = prime * result + ((body == null) ? 0 : body.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((statusCode == null) ? 0 : statusCode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		if ( getClass() != obj.getClass() ) return false;
		GatewayClientResponse other = (GatewayClientResponse) obj;
		if ( body == null ) {
			if ( other.body != null ) return false;
		}
		else
			if ( !body.equals(other.body) ) return false;
		if ( status != other.status ) return false;
		// Integer.equals compares values, so boxed codes outside the small-value cache still
		// match.
		if ( statusCode == null ) {
			if ( other.statusCode != null ) return false;
		}
		else
			if ( !statusCode.equals(other.statusCode) ) return false;
		return true;
	}
}
