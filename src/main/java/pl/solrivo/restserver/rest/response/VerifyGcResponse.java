/*
 * Returns a gateway-client verification status with a username and a password, and gives value
 * equality over all three fields.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VerifyGcResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The order of the constants matters: switches compiled by Eclipse use their positions.
	 */
	public enum VerifyGcStatus
	{
		SUCCESS,
		FAILED_CODEINCORRECT,
		FAILED_NOTCONNECTED,
		FAILED_NOTCONNECTED_TRYINSTALL,
		FAILED_ANOTHERACCOUNTASSIGNED,
		ERROR
	};

	public VerifyGcStatus status;

	/** Credentials of the device, taken from a LAN device already registered with its MAC address. */
	public String username;

	public String password;

	public VerifyGcResponse()
	{
	}

	/**
	 * Sets all three fields at once. There is no status-only form, so callers pass credentials, or
	 * null, for every outcome.
	 */
	public VerifyGcResponse(VerifyGcStatus status, String username, String password)
	{
		this.status = status;
		this.username = username;
		this.password = password;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// The fields are folded in the order password, status, username. With all three null the
		// result is 31 * 31 * 31 = 29791.
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		if ( getClass() != obj.getClass() ) return false;
		VerifyGcResponse other = (VerifyGcResponse) obj;
		// The password takes part in equality, so responses with the same status and username
		// differ when their passwords differ.
		if ( password == null ) {
			if ( other.password != null ) return false;
		}
		else
			if ( !password.equals(other.password) ) return false;
		// Enum constants are compared by identity.
		if ( status != other.status ) return false;
		if ( username == null ) {
			if ( other.username != null ) return false;
		}
		else
			if ( !username.equals(other.username) ) return false;
		return true;
	}
}
