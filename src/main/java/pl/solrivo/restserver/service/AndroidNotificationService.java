package pl.solrivo.restserver.service;

import pl.solrivo.restserver.rest.response.UnregisterDeviceResponse;
import pl.solrivo.restserver.rest.response.UpdateDeviceResponse;

/**
 * Both operations identify the device only by its registration id; no user or session is passed.
 */
public interface AndroidNotificationService {

	UpdateDeviceResponse updateDeviceId(String registrationId);

	UnregisterDeviceResponse deleteInactiveDevice(String registrationId);

}
