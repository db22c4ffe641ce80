/*
 * Wraps one status taken from UnshareDeviceResult.UnshareDeviceStatus. The no-argument constructor
 * leaves it null for JAXB to set when unmarshalling.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.rpc.UnshareDeviceResult;

@XmlRootElement
public class UnshareDeviceResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public UnshareDeviceResult.UnshareDeviceStatus status;

	public UnshareDeviceResponse()
	{
	}

	public UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus status)
	{
		this.status = status;
	}
}
