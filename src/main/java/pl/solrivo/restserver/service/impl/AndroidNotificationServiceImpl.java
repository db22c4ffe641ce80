/*
 * Registers and unregisters an Android registration id for event notifications through
 * EventNotificationDAO, with LanDeviceDAO supplying the devices. updateDeviceId needs a logged-in
 * user and gathers the user's own and shared devices. It adds a row only where a device has no row
 * with this token yet, so a repeated call with the same id writes nothing new.
 * deleteInactiveDevice needs no login and removes the ANDROID rows carrying the token across all
 * devices. Each method runs in its own transaction and reports its outcome as ERROR or SUCCESS in
 * a response object.
 */
package pl.solrivo.restserver.service.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.restserver.db.dao.EventNotificationDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.EventNotificationEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.UnregisterDeviceResponse;
import pl.solrivo.restserver.rest.response.UpdateDeviceResponse;
import pl.solrivo.restserver.service.AndroidNotificationService;

/**
 * Registrations of Android phones for event notifications: the registration id is stored as an eventnotification
 * row of type ANDROID for each LAN device of the logged in user (own and shared).
 */
@Service
public class AndroidNotificationServiceImpl implements AndroidNotificationService {

	private static Logger log = Logger.getLogger(AndroidNotificationServiceImpl.class);

	private AuthenticationUtils authUtils;
	private EventNotificationDAO eventNotificationDAO;
	private LanDeviceDAO lanDeviceDAO;

	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Autowired
	@Required
	public void setEventNotificationDAO(EventNotificationDAO eventNotificationDAO) {
		this.eventNotificationDAO = eventNotificationDAO;
	}

	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}

	@Override
	@Transactional
	public UpdateDeviceResponse updateDeviceId(String registrationId) {
		log.debug("start updateDeviceId(registrationId=" + registrationId + ")");
		// A null, empty or whitespace-only id, or a caller without a session, gives ERROR before
		// any database access.
		if (registrationId == null || registrationId.trim().isEmpty() || !authUtils.isLoggedIn()) {
			return new UpdateDeviceResponse(UpdateDeviceResponse.UpdateDeviceStatus.ERROR);
		}
		Integer userId = authUtils.getCurrentUserId();
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
		List<LanDeviceEntity> ownDevices = lanDeviceDAO.findLanDevicesByUserId(userId, false);
		List<LanDeviceEntity> sharedDevices = lanDeviceDAO.findLanDevicesSharedWithUser(userId, null);
		// A null list from either DAO counts as a failure, while empty lists simply leave nothing
		// to register and end in SUCCESS.
		if (ownDevices == null || sharedDevices == null) {
			return new UpdateDeviceResponse(UpdateDeviceResponse.UpdateDeviceStatus.ERROR);
		}
		devices.addAll(ownDevices);
		devices.addAll(sharedDevices);

		for (LanDeviceEntity device : devices) {
			if (eventNotificationDAO.findEventNotificationsByLanDeviceIdAndToken(device.getLanDeviceId(), registrationId) != null) {
				continue;
			}
			EventNotificationEntity eventNotification = new EventNotificationEntity();
			eventNotification.setToken(registrationId);
			eventNotification.setNotificationType(EventNotificationType.ANDROID.name());
			eventNotification.setLanDevice(device);
			// Returning ERROR is a normal return, so rows already created for earlier devices in
			// this loop are not rolled back by @Transactional.
			if (eventNotificationDAO.createEventNotification(eventNotification) == null) {
				return new UpdateDeviceResponse(UpdateDeviceResponse.UpdateDeviceStatus.ERROR);
			}
		}
		return new UpdateDeviceResponse(UpdateDeviceResponse.UpdateDeviceStatus.SUCCESS);
	}

	@Override
	@Transactional
	public UnregisterDeviceResponse deleteInactiveDevice(String registrationId) {
		log.debug("start deleteInactiveDevice(registrationId=" + registrationId + ")");
		// Unlike updateDeviceId there is no session check, so the token alone selects the rows.
		if (registrationId == null || registrationId.trim().isEmpty()) {
			return new UnregisterDeviceResponse(UnregisterDeviceResponse.UnregisterDeviceStatus.ERROR);
		}
		List<EventNotificationEntity> eventNotifications = eventNotificationDAO.findEventNotificationsByToken(registrationId);
		// Null from the DAO gives ERROR; an empty list gives SUCCESS with nothing removed.
		if (eventNotifications == null) {
			return new UnregisterDeviceResponse(UnregisterDeviceResponse.UnregisterDeviceStatus.ERROR);
		}
		for (EventNotificationEntity eventNotification : eventNotifications) {
			// Rows of other types sharing the token, such as IPHONE, are kept. The first failed
			// removal stops the loop with ERROR and leaves later rows in place.
			if (EventNotificationType.ANDROID.name().equals(eventNotification.getNotificationType())
					&& !eventNotificationDAO.removeEventNotification(eventNotification)) {
				return new UnregisterDeviceResponse(UnregisterDeviceResponse.UnregisterDeviceStatus.ERROR);
			}
		}
		return new UnregisterDeviceResponse(UnregisterDeviceResponse.UnregisterDeviceStatus.SUCCESS);
	}

}
