/*
 * Carries a status as free text rather than an enum, so JAXB writes any string the caller sets as
 * it is.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class StatusResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String status;

	public StatusResponse()
	{
	}

	public StatusResponse(String status)
	{
		this.status = status;
	}
}
