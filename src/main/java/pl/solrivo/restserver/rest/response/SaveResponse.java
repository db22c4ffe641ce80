/*
 * Reports SAVED or NOTSAVED in one public status field. The no-argument constructor leaves the
 * status null.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SaveResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum SaveStatus
	{
		SAVED,
		NOTSAVED
	};

	public SaveStatus status;

	public SaveResponse()
	{
	}

	public SaveResponse(SaveStatus status)
	{
		this.status = status;
	}
}
