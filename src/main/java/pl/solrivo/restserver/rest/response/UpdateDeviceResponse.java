/*
 * Reports a device update as SUCCESS or ERROR in one public status field, set by the constructor
 * or left null.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UpdateDeviceResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum UpdateDeviceStatus
	{
		SUCCESS,
		ERROR
	};

	public UpdateDeviceStatus status;

	public UpdateDeviceResponse()
	{
	}

	public UpdateDeviceResponse(UpdateDeviceStatus status)
	{
		this.status = status;
	}
}
