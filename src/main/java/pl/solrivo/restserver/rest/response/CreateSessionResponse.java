/*
 * Reports a session creation result as a status and, through the two-argument constructor, a
 * session id. The one-argument form leaves sessionId null, and JAXB then omits it from the output.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CreateSessionResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum CreateSessionStatus
	{
		SUCCESS,
		ERROR
	};

	public CreateSessionStatus status;

	public String sessionId;

	public CreateSessionResponse()
	{
	}

	public CreateSessionResponse(CreateSessionStatus status)
	{
		this.status = status;
	}

	public CreateSessionResponse(CreateSessionStatus status, String sessionId)
	{
		this.status = status;
		this.sessionId = sessionId;
	}
}
