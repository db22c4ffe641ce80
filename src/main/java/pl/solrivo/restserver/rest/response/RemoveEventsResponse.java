/*
 * Reports the outcome of removing several events as one SUCCESS or ERROR, not as one status per
 * event.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RemoveEventsResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum RemoveEventsStatus
	{
		SUCCESS,
		ERROR
	};

	public RemoveEventsStatus status;

	public RemoveEventsResponse()
	{
	}

	public RemoveEventsResponse(RemoveEventsStatus status)
	{
		this.status = status;
	}
}
