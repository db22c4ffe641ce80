/*
 * Declares reading a LAN device's settings and status and saving changes keyed by lanDeviceId.
 * Saves come in a user variant, an admin variant and a rename of a shared device, and each returns
 * a SaveResponse. Every method may throw InvalidSessionException.
 */
package pl.solrivo.restserver.service.ext;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.SettingsResponse;

public interface SettingsServiceExt {

	SettingsResponse getLanDeviceSettings(Integer lanDeviceId)
			throws InvalidSessionException;

	LanDevice.LanDeviceStatus getLanDeviceStatus(Integer lanDeviceId)
			throws InvalidSessionException;

	SaveResponse updateLanDeviceSettings(Integer lanDeviceId, LanDevice settings)
			throws InvalidSessionException;

	SaveResponse updateLanDeviceSettingsAsAdmin(Integer lanDeviceId, LanDevice settings)
			throws InvalidSessionException;

	SaveResponse updateSharedLanDeviceName(Integer lanDeviceId, String name)
			throws InvalidSessionException;

}
