/*
 * Wraps one UpdateSettingStatus value from the shared model so that it can be marshalled as a root
 * element.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;

@XmlRootElement
public class UpdateSettingStatusResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public UpdateSettingStatus status;

	public UpdateSettingStatusResponse()
	{
	}

	public UpdateSettingStatusResponse(UpdateSettingStatus status)
	{
		this.status = status;
	}
}
