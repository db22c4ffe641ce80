/*
 * Wraps an OK, FAILED or ERROR status and defines equality by that status alone.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RemoveResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum RemoveStatus
	{
		OK,
		FAILED,
		ERROR
	};

	public RemoveStatus status;

	public RemoveResponse()
	{
	}

	public RemoveResponse(RemoveStatus status)
	{
		this.status = status;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// A null status gives 31 * 1 + 0 = 31; otherwise the result is 31 plus the enum's identity
		// hash.
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		// The exact class check means a subclass instance never compares equal.
		if ( getClass() != obj.getClass() ) return false;
		RemoveResponse other = (RemoveResponse) obj;
		if ( status != other.status ) return false;
		return true;
	}
}
