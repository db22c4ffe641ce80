/*
 * Reports a recording control outcome. Besides SUCCESS and ERROR it can carry FAILED_NORECORDING,
 * and the no-argument constructor leaves the status null.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RecordingControlResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum RecordingControlStatus
	{
		SUCCESS,
		FAILED_NORECORDING,
		ERROR
	};

	public RecordingControlStatus status;

	public RecordingControlResponse()
	{
	}

	public RecordingControlResponse(RecordingControlStatus status)
	{
		this.status = status;
	}
}
