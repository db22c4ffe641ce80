/*
 * Turns camera alarms and user requests into EventEntity rows through EventDAO, with LanDeviceDAO
 * finding the devices. processEvent and recordingControl treat the row returned by
 * eventDAO.getActiveEvent as the device's running recording: a new alarm prolongs it, a stop
 * request ends it, and each change is passed on to VideoRecorderServiceImpl. Snapshots and clips
 * are written through SystemSupport under snapshotsPath and handed to the EventsFilesController,
 * which the file-checked listing queries again. A recording start is deferred until the
 * surrounding transaction commits, and both removal methods stop a recording in progress before
 * marking rows deleted. recordingControl and the query and removal methods call
 * authUtils.ensureLoggedIn first; processEvent does not.
 */
package pl.solrivo.restserver.service.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import com.notnoop.apns.APNS;

import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.Event;
import pl.solrivo.hm.WebViewer.shared.model.Period;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.EventNotificationDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.EventNotificationEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.ProcessEventResponse;
import pl.solrivo.restserver.rest.response.RecordingControlResponse;
import pl.solrivo.restserver.rest.response.RemoveEventResponse;
import pl.solrivo.restserver.rest.response.RemoveEventsResponse;
import pl.solrivo.restserver.service.EventService;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.IphoneNotificationService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoPostprocessingService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

/**
 * Camera events: alarms sent by the cameras (snapshot, video clip) or by integrations, and manual recordings. The
 * video of an event without a clip of its own is recorded by the recording server (VideoRecorderServiceImpl). Event
 * files are named yyyyMMddHHmmss_eventId.jpg/.mp4 (date of the event) in the events storage.
 */
@Service
public class EventServiceImpl implements EventService {

	private static Logger log = Logger.getLogger(EventServiceImpl.class);

	/**
	 * Stored as the trigger of recordings a user starts through recordingControl.
	 */
	private static final String TRIGGER_MANUAL = "MANUAL";
	/**
	 * mediaType must equal this exactly, case included, for processEvent to ask for a recording.
	 */
	private static final String MEDIA_VIDEO = "VIDEO";
	/** Seconds recorded after an alarm when neither the caller nor the device's videoclip_duration says. */
	private static final int DEFAULT_VIDEO_DURATION = 10;
	/** A manual recording stops after this many seconds unless stopped before. */
	private static final int MANUAL_RECORDING_MAX_DURATION = 600;
	/**
	 * Used when the device has no resolution parameter; it goes both to the recorder and to poster
	 * making.
	 */
	private static final String DEFAULT_RESOLUTION = "640x480";
	/**
	 * Used when the device has no video encoding of its own.
	 */
	private static final String DEFAULT_VIDEO_ENCODING = "MJPEG";

	private AuthenticationUtils authUtils;
	private LanDeviceDAO lanDeviceDAO;
	private EventDAO eventDAO;
	private EventNotificationDAO eventNotificationDAO;
	private VideoRecorderServiceImpl videoRecorderService;
	private VideoPostprocessingService videoPostprocessingService;
	private EventsFilesControllerFactory eventsFilesControllerFactory;
	/**
	 * Either set through its plain setter or, when left null, taken from the factory in init.
	 */
	private EventsFilesController eventsFilesController;
	private SystemSupport systemSupport;
	private ProductManagementService productManagementService;
	private IphoneNotificationService iphoneNotificationService;
	/**
	 * The default ./events is relative to the process's working directory.
	 */
	private String snapshotsPath;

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
	public void setEventDAO(EventDAO eventDAO) {
		this.eventDAO = eventDAO;
	}

	@Autowired
	@Required
	public void setEventNotificationDAO(EventNotificationDAO eventNotificationDAO) {
		this.eventNotificationDAO = eventNotificationDAO;
	}

	@Autowired
	@Required
	public void setVideoRecorderService(VideoRecorderServiceImpl videoRecorderService) {
		this.videoRecorderService = videoRecorderService;
	}

	@Autowired
	@Required
	public void setVideoPostprocessingService(VideoPostprocessingService videoPostprocessingService) {
		this.videoPostprocessingService = videoPostprocessingService;
	}

	@Autowired
	@Required
	public void setEventsFilesControllerFactory(EventsFilesControllerFactory eventsFilesControllerFactory) {
		this.eventsFilesControllerFactory = eventsFilesControllerFactory;
	}

	public void setEventsFilesController(EventsFilesController eventsFilesController) {
		this.eventsFilesController = eventsFilesController;
	}

	@Autowired
	@Required
	public void setSystemSupport(SystemSupport systemSupport) {
		this.systemSupport = systemSupport;
	}

	@Autowired
	@Required
	public void setProductManagementService(ProductManagementService productManagementService) {
		this.productManagementService = productManagementService;
	}

	@Autowired
	@Required
	public void setIphoneNotificationService(IphoneNotificationService iphoneNotificationService) {
		this.iphoneNotificationService = iphoneNotificationService;
	}

	@Value("${lanDevice.snapshotsPath:./events}")
	public void setSnapshotsPath(String snapshotsPath) {
		this.snapshotsPath = snapshotsPath;
	}

	/**
	 * Runs after all setters, so the factory is consulted only when no controller was set
	 * directly.
	 */
	@PostConstruct
	public void init() {
		if (eventsFilesController == null) {
			eventsFilesController = eventsFilesControllerFactory.getEventsFilesController();
		}
	}

	/**
	 * An alarm of a camera (the camera servlets, which do not authenticate a user) or of an integration. While the
	 * device records, the recording is only prolonged. A video clip sent after its snapshot joins the event of the
	 * same date.
	 */
	@Override
	@Transactional
	public ProcessEventResponse processEvent(Integer lanDeviceId, String triggerType, byte[] snapshot, String mediaType,
			Integer videoDuration, Date eventDate, byte[] videoClip) {
		log.debug("start processEvent(lanDeviceId=" + lanDeviceId + ", triggerType=" + triggerType + ", snapshot="
				+ (snapshot == null ? null : snapshot.length + " bytes") + ", mediaType=" + mediaType + ", videoDuration=" + videoDuration
				+ ", eventDate=" + eventDate + ", videoClip=" + (videoClip == null ? null : videoClip.length + " bytes") + ")");

		// Every rejection in processEvent returns the same ERROR status, so callers cannot tell
		// the causes apart.
		if (lanDeviceId == null || triggerType == null || triggerType.trim().isEmpty()) {
			return new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.ERROR);
		}
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		if (device == null) {
			log.debug("Not found lan device with lanDeviceId=" + lanDeviceId + ".");
			return new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.ERROR);
		}
		// Only the exact string "ON" enables alarms; null or any other value, "on" included, drops
		// the event before anything is stored.
		if (!"ON".equals(productManagementService.getDeviceFeatureValue(lanDeviceId, DeviceFeatureCode.ALARM))) {
			log.debug("Alarms are off in the product of lan device with lanDeviceId=" + lanDeviceId + ", event ignored.");
			return new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.ERROR);
		}

		// The clock comes from SystemSupport, and this single value is used for every start and
		// stop time in the call.
		Date now = systemSupport.getCurrentDate();
		int duration = getVideoDuration(device, videoDuration);

		// A clip with a date first looks for the event created at that date. When one exists the
		// clip joins it, and the snapshot, mediaType and active-event check are skipped.
		if (videoClip != null && eventDate != null) {
			EventEntity event = findEventOfDate(device, eventDate);
			if (event != null) {
				storeVideoClip(event, device, videoClip);
				return updated(event);
			}
		}

		// A running recording absorbs the alarm: no new row is made, the snapshot and clip are not
		// stored and no notification is sent.
		EventEntity activeEvent = eventDAO.getActiveEvent(lanDeviceId);
		if (activeEvent != null) {
			log.debug("Lan device with lanDeviceId=" + lanDeviceId + " records (event " + activeEvent.getEventId() + "), recording prolonged.");
			Date stop = addSeconds(now, duration);
			// The stop time only moves later. With duration 10, a recording due to stop at
			// 12:00:20 that gets an alarm at 12:00:05 computes 12:00:15 and keeps 12:00:20; an
			// alarm at 12:00:15 moves it to 12:00:25.
			if (activeEvent.getDateStopRequested() == null || stop.after(activeEvent.getDateStopRequested())) {
				activeEvent.setDateStopRequested(stop);
				eventDAO.updateEvent(activeEvent);
				videoRecorderService.updateRequestedStopTime(activeEvent.getEventId(), stop);
			}
			return new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.SUCCESS);
		}

		EventEntity event = new EventEntity();
		event.setEventtrigger(triggerType.trim());
		// This date also names the event's files, so a caller's eventDate decides the file name
		// prefix.
		event.setDateEvent(eventDate != null ? eventDate : now);
		event.setLanDevice(device);
		event.setDeleted(false);
		event.setDeletedVideo(false);
		// A recording is requested only when no clip came with the request, mediaType is VIDEO and
		// the camera does not send clips itself. Other alarms give an event without a recorder
		// video.
		boolean record = videoClip == null && MEDIA_VIDEO.equals(mediaType) && !recordsOwnClips(device);
		if (record) {
			event.setDateStartRequested(now);
			event.setDateStopRequested(addSeconds(now, duration));
		}
		// The returned entity replaces the local one. Its generated id is needed before any file
		// is written, since file names contain it.
		event = eventDAO.createEvent(event);
		if (event == null || event.getEventId() == null) {
			log.warn("Event of lan device with lanDeviceId=" + lanDeviceId + " has not been saved.");
			return new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.ERROR);
		}

		if (snapshot != null) {
			storeSnapshot(event, snapshot);
		}
		if (videoClip != null) {
			storeVideoClip(event, device, videoClip);
		}
		// A second update persists the file sizes set while storing. A failed save is only logged
		// there, so the event still reports SUCCESS.
		if (snapshot != null || videoClip != null) {
			eventDAO.updateEvent(event);
		}
		if (record) {
			// Notification follows for every new event, with or without media or recording.
			startRecordingAfterCommit(event, device);
		}
		notifyUsers(device, event);
		return new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.SUCCESS);
	}

	@Override
	@Transactional
	public RecordingControlResponse recordingControl(Integer lanDeviceId, boolean isRecording) throws InvalidSessionException {
		log.debug("start recordingControl(lanDeviceId=" + lanDeviceId + ", isRecording=" + isRecording + ")");
		authUtils.ensureLoggedIn();

		// The device is looked up by id together with the current user's id; when none is found
		// the result is ERROR.
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, authUtils.getCurrentUserId());
		if (device == null) {
			log.debug("Not found lan device with lanDeviceId=" + lanDeviceId + " for the current user.");
			return new RecordingControlResponse(RecordingControlResponse.RecordingControlStatus.ERROR);
		}
		EventEntity activeEvent = eventDAO.getActiveEvent(lanDeviceId);
		Date now = systemSupport.getCurrentDate();

		// Stopping sets the requested stop to now in the row and calls stopRecording on the
		// recorder in the same request.
		if (!isRecording) {
			if (activeEvent == null) {
				return new RecordingControlResponse(RecordingControlResponse.RecordingControlStatus.FAILED_NORECORDING);
			}
			activeEvent.setDateStopRequested(now);
			eventDAO.updateEvent(activeEvent);
			videoRecorderService.stopRecording(activeEvent.getEventId());
			return new RecordingControlResponse(RecordingControlResponse.RecordingControlStatus.SUCCESS);
		}

		// A start request while recording changes nothing and reports SUCCESS; the running
		// recording is not prolonged.
		if (activeEvent != null) {
			log.debug("Lan device with lanDeviceId=" + lanDeviceId + " already records (event " + activeEvent.getEventId() + ").");
			return new RecordingControlResponse(RecordingControlResponse.RecordingControlStatus.SUCCESS);
		}
		EventEntity event = new EventEntity();
		event.setEventtrigger(TRIGGER_MANUAL);
		event.setDateEvent(now);
		event.setDateStartRequested(now);
		// E.g. started at 10:00:00, the recording is due to stop at 10:10:00.
		event.setDateStopRequested(addSeconds(now, MANUAL_RECORDING_MAX_DURATION));
		event.setLanDevice(device);
		event.setDeleted(false);
		event.setDeletedVideo(false);
		event = eventDAO.createEvent(event);
		if (event == null || event.getEventId() == null) {
			return new RecordingControlResponse(RecordingControlResponse.RecordingControlStatus.ERROR);
		}
		// As in processEvent, the recorder starts only after this transaction commits.
		startRecordingAfterCommit(event, device);
		return new RecordingControlResponse(RecordingControlResponse.RecordingControlStatus.SUCCESS);
	}

	/**
	 * Whether each device of the user (own and shared) records now.
	 */
	@Override
	@Transactional(readOnly = true)
	public Map<Integer, Boolean> getRecordingStatus() throws InvalidSessionException {
		log.debug("start getRecordingStatus()");
		authUtils.ensureLoggedIn();

		Integer userId = authUtils.getCurrentUserId();
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
		List<LanDeviceEntity> ownDevices = lanDeviceDAO.findLanDevicesByUserId(userId, false);
		List<LanDeviceEntity> sharedDevices = lanDeviceDAO.findLanDevicesSharedWithUser(userId, null);
		// Unlike AndroidNotificationServiceImpl.updateDeviceId, a null list here is treated as
		// empty instead of failing.
		if (ownDevices != null) {
			devices.addAll(ownDevices);
		}
		if (sharedDevices != null) {
			devices.addAll(sharedDevices);
		}
		Map<Integer, Boolean> status = new HashMap<Integer, Boolean>();
		for (LanDeviceEntity device : devices) {
			// One active-event query per device; a device present in both lists ends up under a
			// single key.
			status.put(device.getLanDeviceId(), eventDAO.getActiveEvent(device.getLanDeviceId()) != null);
		}
		return status;
	}

	@Override
	@Transactional(readOnly = true)
	public List<Event> getEvents() throws InvalidSessionException {
		log.debug("start getEvents()");
		authUtils.ensureLoggedIn();
		// Unlike getEvent, no deleted check is made here: whatever findEventsByUserId returns is
		// converted.
		return toDTOs(eventDAO.findEventsByUserId(authUtils.getCurrentUserId()));
	}

	@Override
	@Transactional(readOnly = true)
	public Event getEvent(Integer eventId) throws InvalidSessionException {
		log.debug("start getEvent(eventId=" + eventId + ")");
		authUtils.ensureLoggedIn();
		EventEntity event = eventDAO.findEventByIdAndUserId(eventId, authUtils.getCurrentUserId());
		// A deleted event, or one not found for this user, yields null rather than an exception.
		if (event == null || Boolean.TRUE.equals(event.getDeleted())) {
			return null;
		}
		return toDTO(event);
	}

	/**
	 * Events of one camera (cameraId = lanDeviceId; all cameras when empty or "ALL") in a period (a Period name; all
	 * when empty) whose snapshot or video is in the events storage.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<Event> getEventsWithFileExistanceChecking(String cameraId, String period) throws InvalidSessionException {
		log.debug("start getEventsWithFileExistanceChecking(cameraId=" + cameraId + ", period=" + period + ")");
		authUtils.ensureLoggedIn();

		Integer lanDeviceId = null;
		// The id is trimmed and "all" matches in any case, so " all " also selects every camera.
		if (cameraId != null && !cameraId.trim().isEmpty() && !"ALL".equalsIgnoreCase(cameraId.trim())) {
			try {
				// A non-numeric id gives an empty list rather than an error.
				lanDeviceId = Integer.valueOf(cameraId.trim());
			} catch (NumberFormatException e) {
				log.debug("Invalid cameraId '" + cameraId + "'.");
				return new ArrayList<Event>();
			}
		}
		// Period names match in any case, e.g. "last_7_days"; an unknown name gives no start
		// bound, so every event is considered.
		Date startRange = getPeriodStart(period);
		// No end bound is passed, so the range is open towards later dates.
		List<EventEntity> events = eventDAO.findEvents(authUtils.getCurrentUserId(), lanDeviceId, startRange, null);
		List<Event> result = new ArrayList<Event>();
		if (events == null) {
			return result;
		}
		for (EventEntity event : events) {
			// Each event costs up to two storage lookups, and an event with neither file is left
			// out of the result.
			boolean image = eventsFilesController.fileExists(getFileName(event, ".jpg"));
			// A video marked deleted is not looked up and counts as absent. The DTO's videoDeleted
			// then reflects storage, not the row: an event with a .jpg but no .mp4 is listed with
			// videoDeleted true.
			boolean video = !Boolean.TRUE.equals(event.getDeletedVideo()) && eventsFilesController.fileExists(getFileName(event, ".mp4"));
			if (image || video) {
				Event dto = toDTO(event);
				dto.setVideoDeleted(!video);
				result.add(dto);
			}
		}
		return result;
	}

	/**
	 * Marks the event deleted (its files go with the deleted events' videos, QuotasManagingServiceImpl); a recording
	 * in progress is stopped.
	 */
	@Override
	@Transactional
	public RemoveEventResponse removeEvent(Integer eventId) throws InvalidSessionException {
		log.debug("start removeEvent(eventId=" + eventId + ")");
		authUtils.ensureLoggedIn();

		EventEntity event = eventDAO.findEventByIdAndUserId(eventId, authUtils.getCurrentUserId());
		// An already deleted event gives ERROR, so removing the same id twice fails the second
		// time.
		if (event == null || Boolean.TRUE.equals(event.getDeleted())) {
			return new RemoveEventResponse(RemoveEventResponse.RemoveEventStatus.ERROR);
		}
		// The recording is stopped before the row is marked, and stays stopped even if the update
		// below fails.
		stopIfRecording(event);
		event.setDeleted(true);
		if (eventDAO.updateEvent(event) == null) {
			return new RemoveEventResponse(RemoveEventResponse.RemoveEventStatus.ERROR);
		}
		return new RemoveEventResponse(RemoveEventResponse.RemoveEventStatus.SUCCESS);
	}

	@Override
	@Transactional
	public RemoveEventsResponse removeEvents(List<Integer> eventIds) throws InvalidSessionException {
		log.debug("start removeEvents(eventIds=" + eventIds + ")");
		authUtils.ensureLoggedIn();

		// Nothing to remove counts as SUCCESS.
		if (eventIds == null || eventIds.isEmpty()) {
			return new RemoveEventsResponse(RemoveEventsResponse.RemoveEventsStatus.SUCCESS);
		}
		Integer userId = authUtils.getCurrentUserId();
		List<EventEntity> events = new ArrayList<EventEntity>();
		// Every id is checked before anything changes, so one id not found for the user gives
		// ERROR with nothing stopped or marked. Already deleted events are accepted here, unlike
		// in removeEvent.
		for (Integer eventId : eventIds) {
			EventEntity event = eventDAO.findEventByIdAndUserId(eventId, userId);
			if (event == null) {
				log.debug("Event " + eventId + " is not an event of the current user.");
				return new RemoveEventsResponse(RemoveEventsResponse.RemoveEventsStatus.ERROR);
			}
			events.add(event);
		}
		for (EventEntity event : events) {
			stopIfRecording(event);
		}
		// The caller's list goes to the DAO as given, duplicates included, and its outcome is not
		// checked.
		eventDAO.setEventsAsDeleted(eventIds);
		return new RemoveEventsResponse(RemoveEventsResponse.RemoveEventsStatus.SUCCESS);
	}

	private ProcessEventResponse updated(EventEntity event) {
		// ERROR only when updateEvent returns null.
		return eventDAO.updateEvent(event) == null ? new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.ERROR)
				: new ProcessEventResponse(ProcessEventResponse.ProcessEventStatus.SUCCESS);
	}

	private void stopIfRecording(EventEntity event) {
		Date now = systemSupport.getCurrentDate();
		// An event counts as recording while its requested stop lies ahead and no actual stop is
		// stored. E.g. stop requested at 10:10, now 10:05 and dateStopped null force a stop. An
		// event never asked to record has no stop time and is left alone.
		if (event.getDateStopRequested() != null && event.getDateStopRequested().after(now) && event.getDateStopped() == null) {
			videoRecorderService.forceStopRecordingAndDeleteEvent(event.getEventId());
		}
	}

	/**
	 * The event of the device at exactly this date (the snapshot and the clip of one alarm come in two requests).
	 */
	private EventEntity findEventOfDate(LanDeviceEntity device, Date eventDate) {
		// A device without a user cannot be matched, so its clip starts a new event instead.
		if (device.getUser() == null) {
			return null;
		}
		// The date is both the lower and the upper bound; when several events match, the last in
		// the DAO's list is used.
		List<EventEntity> events = eventDAO.findEvents(device.getUser().getId(), device.getLanDeviceId(), eventDate, eventDate);
		return events == null || events.isEmpty() ? null : events.get(events.size() - 1);
	}

	private void storeSnapshot(EventEntity event, byte[] snapshot) {
		String path = getFilePath(event, ".jpg");
		// The size is recorded and the file uploaded only when the local save succeeds.
		if (systemSupport.saveFile(path, snapshot)) {
			event.setImageFileSize(snapshot.length);
			eventsFilesController.uploadFile(path);
		} else {
			log.warn("Snapshot of event " + event.getEventId() + " has not been stored.");
		}
	}

	/**
	 * The camera's own clip (MPEG-4) is stored as the event's video; a poster is made from it when there is no
	 * snapshot.
	 */
	private void storeVideoClip(EventEntity event, LanDeviceEntity device, byte[] videoClip) {
		String videoPath = getFilePath(event, ".mp4");
		if (!systemSupport.saveFile(videoPath, videoClip)) {
			log.warn("Video clip of event " + event.getEventId() + " has not been stored.");
			return;
		}
		event.setVideoFileSize(videoClip.length);
		String posterPath = getFilePath(event, ".jpg");
		// A poster is made only when no snapshot size is set and no .jpg exists at the path, so an
		// earlier snapshot under the same name is not overwritten.
		if (event.getImageFileSize() == null && !systemSupport.getFile(posterPath).exists()) {
			long posterSize = videoPostprocessingService.convertToPoster(videoPath, posterPath, getResolution(device), "MPEG4");
			// The size returned by convertToPoster counts as success only above zero; it is cast
			// to int for the entity.
			if (posterSize > 0) {
				event.setImageFileSize((int) posterSize);
				eventsFilesController.uploadFile(posterPath);
			}
		}
		videoPostprocessingService.hintVideoFile(videoPath);
		eventsFilesController.uploadFile(videoPath);
	}

	/**
	 * The recording thread reads the event from the database: it starts once the event is committed.
	 */
	private void startRecordingAfterCommit(final EventEntity event, final LanDeviceEntity device) {
		// All device values are read now, within this transaction, and captured as finals for the
		// Runnable that may run after commit.
		final String camip = device.getIpAddress();
		// A device without a port gets 80.
		final int camport = device.getPort() == null ? 80 : device.getPort().intValue();
		// The viewer_user and viewer_pass parameters, when present, take precedence over the
		// device's own credentials.
		final String user = device.getParamValue("viewer_user") != null ? device.getParamValue("viewer_user") : device.getUsername();
		final String pass = device.getParamValue("viewer_pass") != null ? device.getParamValue("viewer_pass") : device.getPass();
		final String url = device.getParamValue("path");
		final String resolution = getResolution(device);
		final String videoEncoding = device.getVideoEncoding() != null ? device.getVideoEncoding() : DEFAULT_VIDEO_ENCODING;
		// RTCP over RTSP is on unless the parameter is exactly "OFF", whereas audio is enabled
		// only when mute_audio is exactly "OFF". A missing mute_audio therefore passes
		// audioEnabled false.
		final boolean supportsRtcpOverRtsp = !"OFF".equals(device.getParamValue("rtcp_over_rtsp"));
		final boolean audioEnabled = "OFF".equals(device.getParamValue("mute_audio"));
		if (device.getGatewayClient() != null) {
			device.getGatewayClient().getMac();
		}
		Runnable start = new Runnable() {
			@Override
			public void run() {
				videoRecorderService.startRecording(event, camip, camport, user, pass, url, resolution, videoEncoding, supportsRtcpOverRtsp,
						audioEnabled);
			}
		};
		// afterCommit runs only after a successful commit, so a rolled-back event never starts a
		// recording. With no synchronization active, e.g. a caller outside a transaction, the
		// recording starts at once.
		if (TransactionSynchronizationManager.isSynchronizationActive()) {
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
				@Override
				public void afterCommit() {
					start.run();
				}
			});
		} else {
			start.run();
		}
	}

	/**
	 * Push notification to the iPhones registered for the device's events.
	 */
	private void notifyUsers(LanDeviceEntity device, EventEntity event) {
		List<EventNotificationEntity> notifications = eventNotificationDAO.findEventNotificationsByLanDeviceIdAndType(device.getLanDeviceId(),
				EventNotificationType.IPHONE);
		// Nothing is sent when no iPhone is registered for the device.
		if (notifications == null || notifications.isEmpty()) {
			return;
		}
		List<String> tokens = new ArrayList<String>();
		for (EventNotificationEntity notification : notifications) {
			tokens.add(notification.getToken());
		}
		// One payload goes to all tokens. Its alert joins device name and trigger, e.g. device
		// Door with trigger PIR gives "Door: PIR", with the default sound and lanDeviceId and
		// eventId as custom fields.
		String payload = APNS.newPayload().alertBody(device.getName() + ": " + event.getEventtrigger()).sound("default")
				.customField("lanDeviceId", device.getLanDeviceId()).customField("eventId", event.getEventId()).build();
		iphoneNotificationService.sendMessage(tokens, payload);
	}

	/**
	 * Whether the camera sends its own clip of each alarm (then the recording server is not asked).
	 */
	private boolean recordsOwnClips(LanDeviceEntity device) {
		// Both parameters must be exactly "ON"; any other combination leaves recording to the
		// recording server.
		return "ON".equals(device.getParamValue("has_videoclip_recording")) && "ON".equals(device.getParamValue("alarm_video_clip"));
	}

	private int getVideoDuration(LanDeviceEntity device, Integer videoDuration) {
		// Precedence is a positive caller value, then a positive videoclip_duration, then 10. E.g.
		// videoDuration null with videoclip_duration "15" gives 15, while "abc" or "0" gives 10.
		if (videoDuration != null && videoDuration.intValue() > 0) {
			return videoDuration.intValue();
		}
		String deviceDuration = device.getParamValue("videoclip_duration");
		if (deviceDuration != null) {
			try {
				int duration = Integer.parseInt(deviceDuration.trim());
				if (duration > 0) {
					return duration;
				}
			} catch (NumberFormatException e) {
				log.debug("Invalid videoclip_duration '" + deviceDuration + "' of lan device " + device.getLanDeviceId() + ".");
			}
		}
		return DEFAULT_VIDEO_DURATION;
	}

	private String getResolution(LanDeviceEntity device) {
		String resolution = device.getParamValue("resolution");
		return resolution != null ? resolution : DEFAULT_RESOLUTION;
	}

	private Date getPeriodStart(String period) {
		if (period == null || period.trim().isEmpty()) {
			return null;
		}
		Period value;
		try {
			value = Period.valueOf(period.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			log.debug("Unknown period '" + period + "', all events returned.");
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(systemSupport.getCurrentDate());
		switch (value) {
		case LAST_YEAR:
			// One calendar year back; Calendar pins the day to the month's end, so 29 February
			// goes to 28 February.
			calendar.add(Calendar.YEAR, -1);
			break;
		case LAST_MONTH:
			// Thirty days back, not a calendar month: 31 March gives 1 March.
			calendar.add(Calendar.DAY_OF_MONTH, -30);
			break;
		case LAST_7_DAYS:
			calendar.add(Calendar.DAY_OF_MONTH, -7);
			break;
		// Other Period values give no start bound.
		default:
			return null;
		}
		return calendar.getTime();
	}

	private Date addSeconds(Date date, int seconds) {
		// The 1000L makes the product long, so a large seconds value cannot overflow int; 600
		// seconds adds 600000 ms.
		return new Date(date.getTime() + seconds * 1000L);
	}

	private String getFileName(EventEntity event, String extension) {
		// A new SimpleDateFormat per call, as the class is not thread-safe. It uses the JVM
		// default time zone, e.g. an event at 09:05:07 with id 42 gives a name ending in
		// 090507_42.jpg.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(event.getDateEvent()) + "_" + event.getEventId() + extension;
	}

	private String getFilePath(EventEntity event, String extension) {
		return snapshotsPath + "/" + getFileName(event, extension);
	}

	private List<Event> toDTOs(List<EventEntity> events) {
		List<Event> result = new ArrayList<Event>();
		if (events != null) {
			for (EventEntity event : events) {
				result.add(toDTO(event));
			}
		}
		return result;
	}

	private Event toDTO(EventEntity event) {
		Event dto = new Event();
		dto.setEventId(event.getEventId());
		// An event without a device leaves the device id and name unset.
		if (event.getLanDevice() != null) {
			dto.setLanDeviceId(event.getLanDevice().getLanDeviceId());
			dto.setLanDeviceName(event.getLanDevice().getName());
		}
		dto.setEventTrigger(event.getEventtrigger());
		dto.setDateEvent(event.getDateEvent());
		dto.setDateStarted(event.getDateStarted());
		dto.setDateStopped(event.getDateStopped());
		dto.setImageFileSize(event.getImageFileSize());
		dto.setVideoFileSize(event.getVideoFileSize());
		// Copied from the row here; getEventsWithFileExistanceChecking overwrites it from storage.
		dto.setVideoDeleted(event.getDeletedVideo());
		return dto;
	}
}
