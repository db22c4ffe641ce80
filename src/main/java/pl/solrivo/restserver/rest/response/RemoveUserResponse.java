/*
 * Wraps a user removal status behind a getter and setter. JAXB maps that public property pair
 * because the field itself is private.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RemoveUserResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum RemoveUserStatus
	{
		SUCCESS,
		ERROR
	};

	private RemoveUserStatus status;

	public RemoveUserResponse()
	{
	}

	public RemoveUserResponse(RemoveUserStatus status)
	{
		this.status = status;
	}

	public RemoveUserStatus getStatus()
	{
		return status;
	}

	public void setStatus(RemoveUserStatus status)
	{
		this.status = status;
	}
}
