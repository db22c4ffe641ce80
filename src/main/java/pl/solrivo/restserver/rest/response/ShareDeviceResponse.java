/*
 * Wraps one status whose constants come from ShareDeviceResult.ShareDeviceStatus, so this answer
 * reuses that result type's values.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.rpc.ShareDeviceResult;

@XmlRootElement
public class ShareDeviceResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public ShareDeviceResult.ShareDeviceStatus status;

	public ShareDeviceResponse()
	{
	}

	public ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus status)
	{
		this.status = status;
	}
}
