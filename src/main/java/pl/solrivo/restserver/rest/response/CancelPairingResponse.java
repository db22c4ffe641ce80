/*
 * JAXB response with a single public status field, SUCCESS or ERROR; the no-arg constructor leaves
 * it null.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CancelPairingResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum Status
	{
		SUCCESS,
		ERROR
	};

	public Status status;

	public CancelPairingResponse()
	{
	}

	public CancelPairingResponse(Status status)
	{
		this.status = status;
	}
}
