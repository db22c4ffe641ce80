/*
 * Wraps one status value for a password change answer. The empty constructor is there for JAXB;
 * the other one sets the status directly.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ChangePasswordResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum ChangePasswordStatus
	{
		SUCCESS,
		FAILED_NOTFOUNDUSER,
		ERROR
	};

	public ChangePasswordStatus status;

	public ChangePasswordResponse()
	{
	}

	public ChangePasswordResponse(ChangePasswordStatus status)
	{
		this.status = status;
	}
}
