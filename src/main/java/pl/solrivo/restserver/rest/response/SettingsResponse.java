/*
 * Answers a settings request with either a LanDevice holding the settings or a
 * LanDevice.LanDeviceStatus. Each non-empty constructor sets one of the two fields and leaves the
 * other null.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;

@XmlRootElement
public class SettingsResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Set only when the settings could not be read. */
	public LanDevice.LanDeviceStatus status;

	public LanDevice settings;

	public SettingsResponse()
	{
	}

	public SettingsResponse(LanDevice.LanDeviceStatus status)
	{
		this.status = status;
	}

	public SettingsResponse(LanDevice settings)
	{
		this.settings = settings;
	}
}
