/*
 * Reports a device unregistration outcome as SUCCESS or ERROR in one public field, filled by the
 * constructor or left null.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UnregisterDeviceResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum UnregisterDeviceStatus
	{
		SUCCESS,
		ERROR
	};

	public UnregisterDeviceStatus status;

	public UnregisterDeviceResponse()
	{
	}

	public UnregisterDeviceResponse(UnregisterDeviceStatus status)
	{
		this.status = status;
	}
}
