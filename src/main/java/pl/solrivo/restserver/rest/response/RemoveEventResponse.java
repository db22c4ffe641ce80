/*
 * Reports the outcome of removing one event as SUCCESS or ERROR. The empty constructor leaves the
 * status null for the binder to fill.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RemoveEventResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum RemoveEventStatus
	{
		SUCCESS,
		ERROR
	};

	public RemoveEventStatus status;

	public RemoveEventResponse()
	{
	}

	public RemoveEventResponse(RemoveEventStatus status)
	{
		this.status = status;
	}
}
