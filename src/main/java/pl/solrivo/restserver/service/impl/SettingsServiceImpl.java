/*
 * Reads and saves LAN device settings for the logged-in user or an admin, checks whether a device
 * answers, and renames shared devices. Each public method checks the session or role first, loads
 * the device or share, and returns NOTFOUND or NOTSAVED when nothing matches. Saving goes through
 * saveSettings, which copies fields into the entity, updates it and passes the saved entity to the
 * device driver. The push_notification parameter is never stored on the device: reads add it from
 * EventNotificationDAO, and writes turn it into creating or removing an IPHONE event notification
 * before the rest is saved.
 */
package pl.solrivo.restserver.service.impl;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceParam;
import pl.solrivo.restserver.db.dao.EventNotificationDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.ShareDAO;
import pl.solrivo.restserver.db.main.EventNotificationEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.ShareEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.SettingsResponse;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SettingsService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.AuthenticationUtils.Role;

/**
 * Settings of a LAN device: its name, description, location and parameters. Changed parameters are sent to the
 * device by its driver. With an Apple device id (the mobile app), the parameter push_notification (ON/OFF) tells and
 * sets whether that iPhone gets the device's event notifications.
 */
@Service
public class SettingsServiceImpl implements SettingsService {

	private static Logger log = Logger.getLogger(SettingsServiceImpl.class);

	/**
	 * A pseudo-parameter name: saveSettings skips it, and only the overloads that take an Apple id
	 * act on it.
	 */
	static final String PARAM_PUSH_NOTIFICATION = "push_notification";

	private AuthenticationUtils authUtils;
	private LanDeviceDAO lanDeviceDAO;
	private ShareDAO shareDAO;
	private EventNotificationDAO eventNotificationDAO;
	private DeviceDriverFactory deviceDriverFactory;
	private GatewayDeviceConnectionService gatewayDeviceConnection;
	private ProductManagementService productManagementService;

	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}

	@Autowired
	@Required
	public void setShareDAO(ShareDAO shareDAO) {
		this.shareDAO = shareDAO;
	}

	@Autowired
	@Required
	public void setEventNotificationDAO(EventNotificationDAO eventNotificationDAO) {
		this.eventNotificationDAO = eventNotificationDAO;
	}

	@Autowired
	@Required
	public void setDeviceDriverFactory(DeviceDriverFactory deviceDriverFactory) {
		this.deviceDriverFactory = deviceDriverFactory;
	}

	@Autowired
	@Required
	public void setGatewayDeviceConnection(GatewayDeviceConnectionService gatewayDeviceConnection) {
		this.gatewayDeviceConnection = gatewayDeviceConnection;
	}

	@Autowired
	@Required
	public void setProductManagementService(ProductManagementService productManagementService) {
		this.productManagementService = productManagementService;
	}

	@Override
	@Transactional(readOnly = true)
	public SettingsResponse getLanDeviceSettings(Integer lanDeviceId) throws InvalidSessionException {
		// A null Apple id skips the push_notification lookup.
		return getLanDeviceSettings(lanDeviceId, null);
	}

	@Override
	@Transactional(readOnly = true)
	public SettingsResponse getLanDeviceSettings(Integer lanDeviceId, String appleDeviceId) throws InvalidSessionException {
		log.debug("start getLanDeviceSettings(lanDeviceId=" + lanDeviceId + ", appleDeviceId=" + appleDeviceId + ")");
		// The session check runs before any database access.
		authUtils.ensureLoggedIn();

		Integer userId = authUtils.getCurrentUserId();
		// Only the owner lookup is used here; getLanDeviceStatus also tries devices shared with
		// the user.
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, userId);
		if (device == null) {
			log.debug("Not found lan device with lanDeviceId=" + lanDeviceId + " for the current user.");
			return new SettingsResponse(LanDevice.LanDeviceStatus.NOTFOUND);
		}
		LanDevice settings = device.toDTO(gatewayDeviceConnection, deviceDriverFactory, true, true, true, null, productManagementService, userId);
		// The Apple id is trimmed and blank ids count as absent; if the DTO has no parameter list,
		// the flag is not added.
		if (appleDeviceId != null && !appleDeviceId.trim().isEmpty() && settings.getLanDeviceParams() != null) {
			boolean notified = eventNotificationDAO.findEventNotificationsByLanDeviceIdAndToken(lanDeviceId, appleDeviceId.trim()) != null;
			// ON means a notification row exists for this device and token, for example one made
			// earlier by updateLanDeviceSettings with push_notification=ON.
			settings.getLanDeviceParams().add(new LanDeviceParam(PARAM_PUSH_NOTIFICATION, notified ? "ON" : "OFF", null));
		}
		SettingsResponse response = new SettingsResponse(settings);
		response.status = LanDevice.LanDeviceStatus.OK;
		return response;
	}

	/**
	 * Whether the device (own or shared) answers its gateway client now: OK, ERROR, or NOTFOUND.
	 */
	@Override
	@Transactional(readOnly = true)
	public LanDevice.LanDeviceStatus getLanDeviceStatus(Integer lanDeviceId) throws InvalidSessionException {
		log.debug("start getLanDeviceStatus(lanDeviceId=" + lanDeviceId + ")");
		authUtils.ensureLoggedIn();

		Integer userId = authUtils.getCurrentUserId();
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, userId);
		if (device == null) {
			// Falls back to devices shared with the user, so a user the device is shared with can
			// check its status, while the settings methods here only look up owned devices.
			device = lanDeviceDAO.findLanDeviceByIdSharedWithUser(lanDeviceId, userId);
		}
		if (device == null) {
			return LanDevice.LanDeviceStatus.NOTFOUND;
		}
		GenericLanDevice driver = deviceDriverFactory.getDriver(device);
		// A device that exists but has no driver is reported as ERROR, not NOTFOUND.
		if (driver == null) {
			log.warn("Not found driver for lan device with lanDeviceId=" + lanDeviceId + ".");
			return LanDevice.LanDeviceStatus.ERROR;
		}
		// The check gets a DTO built without the gateway connection, driver factory or user.
		AccessVerificationStatus status = driver.checkStatus(device.toDTO(null, null, true, false, false, null, null));
		log.debug("lan device with lanDeviceId=" + lanDeviceId + " checked: " + status);
		// Every status other than OK becomes ERROR, whatever its cause.
		return status == AccessVerificationStatus.OK ? LanDevice.LanDeviceStatus.OK : LanDevice.LanDeviceStatus.ERROR;
	}

	@Override
	@Transactional
	public SaveResponse updateLanDeviceSettings(Integer lanDeviceId, LanDevice settings) throws InvalidSessionException {
		// A null Apple id leaves push notifications untouched.
		return updateLanDeviceSettings(lanDeviceId, settings, null);
	}

	@Override
	@Transactional
	public SaveResponse updateLanDeviceSettings(Integer lanDeviceId, LanDevice settings, String appleDeviceId) throws InvalidSessionException {
		log.debug("start updateLanDeviceSettings(lanDeviceId=" + lanDeviceId + ", appleDeviceId=" + appleDeviceId + ")");
		authUtils.ensureLoggedIn();

		LanDeviceEntity device = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, authUtils.getCurrentUserId());
		if (device == null) {
			log.debug("Not found lan device with lanDeviceId=" + lanDeviceId + " for the current user.");
			return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
		}
		// Notification changes run first, and when they fail nothing else is saved; a later
		// NOTSAVED from saveSettings does not undo them, since no exception is thrown.
		if (appleDeviceId != null && !appleDeviceId.trim().isEmpty() && settings != null
				&& !updatePushNotification(device, appleDeviceId.trim(), settings.getLanDeviceParams())) {
			return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
		}
		return saveSettings(device, settings);
	}

	@Override
	@Transactional
	public SaveResponse updateLanDeviceSettingsAsAdmin(Integer lanDeviceId, LanDevice settings) throws InvalidSessionException {
		log.debug("start updateLanDeviceSettingsAsAdmin(lanDeviceId=" + lanDeviceId + ")");
		// Admins may change any device, so the lookup uses the id alone and push notifications are
		// not handled.
		authUtils.ensureHasRole(Role.ADMIN);

		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		if (device == null) {
			log.debug("Not found lan device with lanDeviceId=" + lanDeviceId + ".");
			return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
		}
		return saveSettings(device, settings);
	}

	/**
	 * The name under which a device shared with the current user is shown to that user.
	 */
	@Override
	@Transactional
	public SaveResponse updateSharedLanDeviceName(Integer lanDeviceId, String name) throws InvalidSessionException {
		log.debug("start updateSharedLanDeviceName(lanDeviceId=" + lanDeviceId + ", name=" + name + ")");
		authUtils.ensureLoggedIn();

		// Blank names are rejected; the stored name is trimmed.
		if (name == null || name.trim().isEmpty()) {
			return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
		}
		// Only this user's share record is renamed; the device's own name is untouched.
		ShareEntity share = shareDAO.findSharesByLanDeviceIdAndUserId(lanDeviceId, authUtils.getCurrentUserId());
		if (share == null) {
			log.debug("Lan device with lanDeviceId=" + lanDeviceId + " is not shared with the current user.");
			return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
		}
		share.setName(name.trim());
		// A null result from update counts as a failed save.
		return new SaveResponse(shareDAO.update(share) == null ? SaveResponse.SaveStatus.NOTSAVED : SaveResponse.SaveStatus.SAVED);
	}

	/**
	 * Takes the name, description, location and the values of the device's existing parameters from the settings,
	 * saves them and has the driver send the changed parameters to the device.
	 */
	private SaveResponse saveSettings(LanDeviceEntity device, LanDevice settings) {
		// Null settings save nothing and leave the entity as it was.
		if (settings == null) {
			return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
		}
		// A blank name is ignored so the device keeps its name, while a non-null description or
		// location is taken as is, even when empty.
		if (settings.getName() != null && !settings.getName().trim().isEmpty()) {
			device.setName(settings.getName().trim());
		}
		if (settings.getDescription() != null) {
			device.setDescription(settings.getDescription());
		}
		if (settings.getLocation() != null) {
			device.setLocation(settings.getLocation());
		}
		if (settings.getLanDeviceParams() != null) {
			for (LanDeviceParam param : settings.getLanDeviceParams()) {
				// Null entries, unnamed parameters and push_notification are skipped;
				// push_notification is handled by updatePushNotification.
				if (param == null || param.getName() == null || PARAM_PUSH_NOTIFICATION.equals(param.getName())) {
					continue;
				}
				LanDeviceParamEntity current = device.getParam(param.getName());
				// Unknown names are ignored, so only parameters the device already has can change;
				// a null value is copied as is.
				if (current == null) {
					log.debug("Lan device with lanDeviceId=" + device.getLanDeviceId() + " has no parameter " + param.getName() + ", ignored.");
					continue;
				}
				current.setValue(param.getValue());
			}
		}
		// A null from updateLanDevice means the save failed, and the driver is not called.
		LanDeviceEntity saved = lanDeviceDAO.updateLanDevice(device);
		if (saved == null) {
			return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
		}
		GenericLanDevice driver = deviceDriverFactory.getDriver(saved);
		if (driver != null) {
			// The driver gets the entity after the database update; a missing driver still returns
			// SAVED.
			driver.updateSettings(saved);
		} else {
			log.warn("Not found driver for lan device with lanDeviceId=" + device.getLanDeviceId() + ", settings not sent to the device.");
		}
		return new SaveResponse(SaveResponse.SaveStatus.SAVED);
	}

	/**
	 * Registers (ON) or removes (OFF) the iPhone for the device's event notifications, when the settings say.
	 */
	private boolean updatePushNotification(LanDeviceEntity device, String appleDeviceId, List<LanDeviceParam> params) {
		// No parameter list means no change was asked for, which counts as success.
		if (params == null) {
			return true;
		}
		for (LanDeviceParam param : params) {
			// Both branches below return, so only the first push_notification entry that needs a
			// change is applied.
			if (param == null || !PARAM_PUSH_NOTIFICATION.equals(param.getName())) {
				continue;
			}
			EventNotificationEntity notification = eventNotificationDAO.findEventNotificationsByLanDeviceIdAndToken(device.getLanDeviceId(),
					appleDeviceId);
			// ON with an existing row, or OFF with none, is already in place and the loop goes on;
			// values other than exactly ON or OFF, such as lowercase on, change nothing.
			if ("ON".equals(param.getValue()) && notification == null) {
				notification = new EventNotificationEntity();
				notification.setToken(appleDeviceId);
				notification.setNotificationType(EventNotificationType.IPHONE.name());
				notification.setLanDevice(device);
				// A null from create makes updateLanDeviceSettings return NOTSAVED.
				return eventNotificationDAO.createEventNotification(notification) != null;
			}
			if ("OFF".equals(param.getValue()) && notification != null) {
				// A false from remove also makes updateLanDeviceSettings return NOTSAVED.
				return eventNotificationDAO.removeEventNotification(notification);
			}
		}
		return true;
	}
}
