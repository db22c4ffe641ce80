/*
 * Adds to SettingsServiceExt the reading and saving of one LAN device's settings. Both calls take
 * the device id and an Apple device id, and saving takes the new values as a shared-model
 * LanDevice.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.SettingsResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.SettingsServiceExt;

public interface SettingsService extends SettingsServiceExt {

	SettingsResponse getLanDeviceSettings(Integer lanDeviceId, String appleDeviceId) throws InvalidSessionException;

	SaveResponse updateLanDeviceSettings(Integer lanDeviceId, LanDevice settings, String appleDeviceId) throws InvalidSessionException;

}
