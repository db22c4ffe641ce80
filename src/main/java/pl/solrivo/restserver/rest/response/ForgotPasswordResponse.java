/*
 * Wraps a single status for a forgotten-password request. FAILED_NOTFOUNDUSER and ERROR are the
 * two non-success outcomes it can carry.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ForgotPasswordResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum ForgotPasswordStatus
	{
		SUCCESS,
		FAILED_NOTFOUNDUSER,
		ERROR
	};

	public ForgotPasswordStatus status;

	public ForgotPasswordResponse()
	{
	}

	public ForgotPasswordResponse(ForgotPasswordStatus status)
	{
		this.status = status;
	}
}
