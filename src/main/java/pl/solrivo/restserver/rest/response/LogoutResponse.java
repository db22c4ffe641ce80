/*
 * Reports whether a logout succeeded, as OK or FAILED, through one public status field that JAXB
 * writes as an element.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LogoutResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum LogoutStatus
	{
		OK,
		FAILED
	};

	public LogoutStatus status;

	public LogoutResponse()
	{
	}

	public LogoutResponse(LogoutStatus status)
	{
		this.status = status;
	}
}
