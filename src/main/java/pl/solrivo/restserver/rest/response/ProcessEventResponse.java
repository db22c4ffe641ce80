/*
 * Reports an event processing outcome as SUCCESS or ERROR in one public status field, set by the
 * constructor or left null.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ProcessEventResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum ProcessEventStatus
	{
		SUCCESS,
		ERROR
	};

	public ProcessEventStatus status;

	public ProcessEventResponse()
	{
	}

	public ProcessEventResponse(ProcessEventStatus status)
	{
		this.status = status;
	}
}
