/*
 * Runs one background thread per recording event. Each thread asks a recording server over TCP to
 * capture a camera stream into a file and waits until the event's requested stop time. It then
 * stops the capture, turns the file into an MP4 plus a poster image and uploads both. Jobs live in
 * a map keyed by event id, guarded by synchronizing on that map: startRecording adds an entry and
 * exitVideoRecording removes it when the worker ends normally or by a caught exception. Stop
 * requests change the job's event stop time and count down its latch to wake the worker early.
 * beanDestroyed clears the running flag, wakes all workers and joins them until the map is empty,
 * and event changes are persisted through updateEvent.
 */
package pl.solrivo.restserver.service.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoPostprocessingService;

@Service
public class VideoRecorderServiceImpl {
	
	private static Logger log = Logger.getLogger(VideoRecorderServiceImpl.class);
	
	/**
	 * Holds one recording: its worker thread, the event whose stop time drives the wait loop, and
	 * a one-shot latch; once it has been counted down, every later await returns at once.
	 */
	public class VideoRecordingJob {
		Thread workerThread;
		EventEntity event;
		CountDownLatch signal;
		
		public VideoRecordingJob(EventEntity event) {
			this.event = event;
			signal = new CountDownLatch(1);
		}
	}
	
	/**
	 * Cleared only by beanDestroyed; the worker loop tests it on each pass, so a shutdown ends the
	 * wait and moves the worker on to stopping the capture and post-processing.
	 */
	private boolean running=true;
	
	/**
	 * Event id to running job; a second startRecording with the same id replaces the earlier
	 * entry. Every access synchronizes on this map.
	 */
	private Map<Integer, VideoRecordingJob> jobs = new HashMap<Integer,VideoRecordingJob>();
	
	private VideoPostprocessingService videoPostprocessingService;
	
	private SystemSupport systemSupport;
	
	private EventDAO eventDAO;
	
	@Autowired
	private EventlogService eventlogService;
	
	/**
	 * Directory for the raw video, converted MP4 and poster files; it defaults to ./events.
	 */
	private String snapshotsPath;
	private String recordingServerAddress;
	/**
	 * Kept as text and parsed on each recording; a non-numeric value throws NumberFormatException
	 * inside the worker, which run catches before removing the job.
	 */
	private String recordingServerPort;
	private DeviceDriverFactory deviceDriverFactory;
	private EventsFilesControllerFactory eventsFilesControllerFactory;
	private EventsFilesController eventsFilesController;
	
	@Autowired
	@Required
	public void setEventDAO(EventDAO eventDAO) {
		this.eventDAO = eventDAO;
	}
	
	@Value("${lanDevice.snapshotsPath:./events}")
	public void setSnapshotsPath(String snapshotsPath) {
		this.snapshotsPath = snapshotsPath;
	}
	
	@Autowired
	@Required
	public void setSystemSupport(SystemSupport systemSupport) {
		this.systemSupport = systemSupport;
	}
	
	@Value("${lanDevice.recordingServerAddress:127.0.0.1}") 
	public void setRecordingServerAddress(String recordingServerAddress) {
		this.recordingServerAddress = recordingServerAddress;
	}
	
	@Value("${lanDevice.recordingServerPort:8500}") 
	public void setRecordingServerPort(String recordingServerPort) {
		this.recordingServerPort = recordingServerPort;
	}

	@Autowired
	@Required	
	public void setEventlogService(EventlogService eventlogService) {
		this.eventlogService = eventlogService;
	}
	
	@Autowired
	@Required
	public void setDeviceDriverFactory(DeviceDriverFactory deviceDriverFactory) {
		this.deviceDriverFactory = deviceDriverFactory;
	}

	public void setEventsFilesController(EventsFilesController eventsFilesController) {
		this.eventsFilesController = eventsFilesController;
	}
	
	public EventsFilesController getEventsFilesController() {
		return eventsFilesController;
	}

	@Autowired
	@Required
	public void setVideoPostprocessingService(VideoPostprocessingService videoPostprocessingService) {
		this.videoPostprocessingService = videoPostprocessingService;
	}

	@Autowired
	@Required
	public void setEventsFilesControllerFactory(
			EventsFilesControllerFactory eventsFilesControllerFactory) {
		this.eventsFilesControllerFactory = eventsFilesControllerFactory;
	}
	
	/**
	 * The controller fetched here is used for poster existence checks and uploads in
	 * doVideoRecording and for stop in beanDestroyed, so this must run before any recording
	 * starts.
	 */
	@PostConstruct
	public void init() {
		setEventsFilesController(eventsFilesControllerFactory.getEventsFilesController());
		log.debug("PostConstruct::eventsFilesController = " + eventsFilesController);
	}
	
	/**
	 * Order matters: clear running, wake every worker, wait for all of them to finish, and only
	 * then stop the files controller, so no upload runs against a stopped controller.
	 */
	public void beanDestroyed() {
		log.info("Destroying bean. Waiting for all ("+this.jobs.size()+") threads to finish recording");
		running=false;
		synchronized(jobs) {
			for(VideoRecordingJob job:jobs.values())
				job.signal.countDown();
		}
		
		VideoRecordingJob job = null;
		// One remaining job is picked under the lock and joined outside it; joining while holding
		// the lock would deadlock, because a finishing worker must take the same lock in
		// exitVideoRecording to remove itself. Interrupts are ignored and the map is checked
		// again.
		while(true) {
			synchronized(jobs) {
				if(jobs.isEmpty()) break;
				job = jobs.values().iterator().next();
			}
			if(job==null) continue;
			try {
				job.workerThread.join();
			} catch(InterruptedException ex) {
			}
		}
		log.info("All recording threads have finished");
		
		eventsFilesController.stop();
	}
		
	/**
	 * Returns at once; the recording itself runs in the new thread, whose name ends with the event
	 * id. Any Exception escaping doVideoRecording is logged and the job is removed.
	 */
	public void startRecording(final EventEntity event, final String camip, final int camport, final String camusername, final String campassword, final String url, final String resolution, final String videoEncoding, final boolean supportsRtcpOverRtsp, final boolean audioEnabled) {
		final VideoRecordingJob job = new VideoRecordingJob(event);
		
		log.debug("start startRecording(event="+event+", camip="+camip+", camusername="+camusername+", url="+url+", resolution="+resolution+")");
		
		job.workerThread = new Thread() { 
			public void run() {
				log.debug("VideoRecordingThread started");
				super.setName("VideoRecordingThread-"+event.getEventId());
				try {
					doVideoRecording(job, camip, camport, camusername, campassword, url, resolution, videoEncoding, supportsRtcpOverRtsp, audioEnabled);
				} catch(Exception ex) {
					log.error("VideoRecordingThread got exception", ex);
					exitVideoRecording(event);
				}
				log.debug("VideoRecordingThread stopped");
			}
		};
		
		// The job is registered before its thread starts; if the order were reversed, a worker
		// failing fast could remove itself before the put, leaving an entry that would keep
		// beanDestroyed looping forever.
		synchronized(jobs) {
			jobs.put(event.getEventId(), job);
		}
		
		job.workerThread.start();	
	}
	
	/**
	 * Sets the stop time to now and wakes the worker, so its next loop pass sees no time left.
	 */
	public void stopRecording(Integer eventId) {
		log.debug("start stopRecording(eventId="+eventId+")");
		updateRequestedStopTime(eventId, systemSupport.getCurrentDate());
	}
	
	/**
	 * The deleted flag is set only on the in-memory event; the worker persists it at its next
	 * updateEvent.
	 */
	public void forceStopRecordingAndDeleteEvent(Integer eventId) {
		log.debug("start forceStopRecordingAndDeleteEvent(eventId="+eventId+")");
		updateRequestedStopTime(eventId, systemSupport.getCurrentDate(), true);
	}

	public void updateRequestedStopTime(Integer eventId, Date dateStopRequested) {
		updateRequestedStopTime(eventId, dateStopRequested, false);
	}
	
	/**
	 * With no job for the id (already finished or never started), it only logs a warning and the
	 * new stop time is lost. Otherwise it mutates the shared event and counts down the latch to
	 * make the worker re-check at once.
	 */
	public void updateRequestedStopTime(Integer eventId, Date dateStopRequested, boolean delete) {
		log.debug("updateRequestedStopTime eventId: "+eventId+", dateStopRequested: "+dateStopRequested);
		VideoRecordingJob job;
		synchronized(jobs) {
			job = jobs.get(eventId);
		}
		if (job != null) {
			job.event.setDateStopRequested(dateStopRequested);
			if(delete) {
				job.event.setDeleted(true);
			}
			job.signal.countDown();
		}
		else {
			log.warn("Could not find job for eventId: "+eventId);
		}
	}
	
	void doVideoRecording(VideoRecordingJob job, String camip, int camport, String camusername, String campassword, String url, String resolution, String videoEncoding, boolean supportsRtcpOverRtsp, boolean audioEnabled) {
		final EventEntity event = job.event;
				
		log.debug("doVideoRecording: event: "+event+", camip: "+camip+", camport: "+camport+", camusername: "+camusername+", url: "+url+", resolution: "+resolution);
		
		// Base name is the event date as yyyyMMddHHmmss, an underscore, then the event id; for
		// example, event 42 gives 14 digits followed by _42.
		String videoFileNameBase = new SimpleDateFormat("yyyyMMddHHmmss").format(event.getDateEvent())+"_"+event.getEventId();
		
		String videoFilePath,posterFilePath;
		
		// The raw-file extension depends on the encoding: MJPEG gives .flv, MPEG4 gives .3gp, and
		// anything else gives .mp4. In the last case the raw file and the MP4 output share one
		// path, so the final delete is skipped.
		if(videoEncoding.equals("MJPEG"))
			videoFilePath = snapshotsPath+"/"+videoFileNameBase+".flv";
		else 
		if(videoEncoding.equals("MPEG4"))
			videoFilePath = snapshotsPath+"/"+videoFileNameBase+".3gp";
		else 
			videoFilePath = snapshotsPath+"/"+videoFileNameBase+".mp4";
		
		posterFilePath = snapshotsPath+"/"+videoFileNameBase+".jpg";
		
		String videooutFilePath = snapshotsPath+"/"+videoFileNameBase+".mp4";
		
		log.debug("videoFilePath: "+videoFilePath);
		
		TCPClient tcpClient = new TCPClient();
		
		boolean res;
		
		// A failed connection ends the job before any capture. MANUAL events are marked deleted,
		// MOTION and AUDIO events get all four dates cleared, and other triggers are left
		// unchanged.
		res = tcpClient.start(recordingServerAddress, Integer.parseInt(recordingServerPort));
		if ( !res ) {
			eventlogService.registerEventlog(LDEventType.VIDEORECORDING, event.getLanDevice().getMac(), event.getLanDevice().getIpAddress(), "FAILED", "Unable to start TCPClient.");
			log.error("Unable to start TCPClient");
			if(event.getEventtrigger().equals("MANUAL")) {
				event.setDeleted(true);
				updateEvent(event);
			} 
			else 
			if(event.getEventtrigger().equals("MOTION") || event.getEventtrigger().equals("AUDIO")) {
				event.setDateStartRequested(null);
				event.setDateStarted(null);
				event.setDateStopRequested(null);
				event.setDateStopped(null);
				updateEvent(event);
			}
			exitVideoRecording(event);
			return;
		}
	
		log.debug("started TCPClient: "+recordingServerAddress+":"+recordingServerPort);
		
		// The start time is persisted before the server is asked to record.
		event.setDateStarted(systemSupport.getCurrentDate());
		updateEvent(event);
		
		log.debug("after updateEvent");
		
		TCPClient.RecordingStatus status;
		
		status = tcpClient.startRecording(event.getLanDevice().getGatewayClient().getMac(), camip, camport, camusername, campassword, url, videoFilePath, videoEncoding, supportsRtcpOverRtsp);
				
		log.debug("after tcpClient.startRecording, status = "+(status==null?"NULL":status.toString()));
		
		// Unlike the connection failure and ERROR cases, a null status only marks MANUAL events
		// deleted and leaves the dates of MOTION and AUDIO events as they are.
		if ( status == null ) {
			eventlogService.registerEventlog(LDEventType.VIDEORECORDING, event.getLanDevice().getMac(), event.getLanDevice().getIpAddress(), "FAILED", "Unable to start recording.");
			log.error("Unable to start recording.");
			if(event.getEventtrigger().equals("MANUAL")) {
				event.setDeleted(true);
				updateEvent(event);
			}
			exitVideoRecording(event);
			return;
		}
		
		if ( status == TCPClient.RecordingStatus.ERROR ) {
			eventlogService.registerEventlog(LDEventType.VIDEORECORDING, event.getLanDevice().getMac(), event.getLanDevice().getIpAddress(), "ERROR", null);
			log.debug("RecordingStatus.ERROR");
			if(event.getEventtrigger().equals("MANUAL")) {
				event.setDeleted(true);
				updateEvent(event);
			} 
			else 
			if(event.getEventtrigger().equals("MOTION") || event.getEventtrigger().equals("AUDIO")) {
				event.setDateStartRequested(null);
				event.setDateStarted(null);
				event.setDateStopRequested(null);
				event.setDateStopped(null);
				updateEvent(event);
			}
			exitVideoRecording(event);
			return;
		}
		
		eventlogService.registerEventlog(LDEventType.VIDEORECORDING, event.getLanDevice().getMac(), event.getLanDevice().getIpAddress(), "OK", null);

		// Each pass waits at most a second; for a stop time 2500 ms ahead the waits are 1000, 1000
		// and 500 ms, then the remaining time is zero or less and the loop breaks. A latch
		// count-down ends a wait early.
		while(running) {
			long duration = event.getDateStopRequested().getTime() - systemSupport.getCurrentDate().getTime();
			if (duration > 0 ) { // not yet time to stop; wait at most a second or until signalled
				try {
					job.signal.await(Math.min(1000, duration), TimeUnit.MILLISECONDS);
				} catch (InterruptedException ex) {
				}
			}
			else {
				log.debug("Recording time is up");
				break;
			}
		}
		
		// The stop command is sent whether the loop ended by timeout or by shutdown; a null reply
		// is only logged and processing continues.
		TCPClient.RecordingStatus stat = tcpClient.stopRecording(event.getLanDevice().getGatewayClient().getMac().toString(), camip, camport);
		
		if ( stat == null ) {
			eventlogService.registerEventlog(LDEventType.VIDEORECORDING, event.getLanDevice().getMac(), event.getLanDevice().getIpAddress(), "ERROR", "Unable to stop recording.");
			log.error("Unable to stop recording.");
		}
		
		tcpClient.stop();
		
		// The stop time is persisted before post-processing, which may take a while.
		event.setDateStopped(systemSupport.getCurrentDate());
		updateEvent(event);
		
		log.debug("Recording finished");
		
		// For motion and audio events the device's illumination is switched off after the capture
		// ends.
		if( isMotionEvent(event) || isAudioEvent(event))
			disableIllumination(event.getLanDevice());
				
		// process output file
		if ( systemSupport.getFile(videoFilePath).exists() ) {
			
			log.debug("doVideoRecording::eventsFilesController = " + eventsFilesController);
			
			// A poster is made only when neither the local file nor a file with the same name (the
			// part after the last slash) on the controller exists.
			if ( !systemSupport.getFile(posterFilePath).exists() && !eventsFilesController.fileExists(posterFilePath.substring(posterFilePath.lastIndexOf("/")+1))) {
						long posterFileSize = videoPostprocessingService.convertToPoster(videoFilePath, posterFilePath, resolution, videoEncoding);
						event.setImageFileSize((int)posterFileSize);
			}
			
			long videoFileSize;
			
			// Conversion runs when audio is recorded or the encoding is not H264. For H264 without
			// audio the raw file is already the .mp4 output, so its length is taken as the size.
			if(audioEnabled || !videoEncoding.equals("H264")) {
				videoFileSize = videoPostprocessingService.convertToMP4(videoFilePath, videooutFilePath, resolution, videoEncoding);
			} else {
				videoFileSize = systemSupport.getFile(videoFilePath).length();
			}
			
			// Sizes are stored as int, so a file larger than 2^31-1 bytes does not fit and wraps.
			event.setVideoFileSize((int)videoFileSize);
						
			// add hint track to mp4 video file
			if(videoFileSize>0)
				videoPostprocessingService.hintVideoFile(videooutFilePath);
						
			// Both paths are uploaded, including a poster that was not generated in this run.
			eventsFilesController.uploadFile(videooutFilePath);
			eventsFilesController.uploadFile(posterFilePath);
			
			if(!videoFilePath.equals(videooutFilePath)) {
				systemSupport.deleteFile(videoFilePath);
			}
		} else {
			log.warn(videoFilePath+" not created!");
		}
		
		// Writes the file sizes and any deleted flag set by a stop request during recording.
		updateEvent(event);
		exitVideoRecording(event);
	}
	
	private void exitVideoRecording(EventEntity event) {
		synchronized(jobs) {
			jobs.remove(event.getEventId());
		}		
	}
	
	/**
	 * Reloads the stored event and copies the recording-related fields onto it, so stored fields
	 * outside this list keep their values. If the event no longer exists, nothing is written and
	 * null is returned.
	 */
	private EventEntity updateEvent(EventEntity event) {
		log.debug("start updateEvent(event with eventId="+event.getEventId()+")");
		EventEntity e = eventDAO.findEventById(event.getEventId());
		if( e==null ) {
			log.warn("Not found event for eventId="+event.getEventId()+".");
			return null;
		}
		
		e.setDateEvent(event.getDateEvent());
		e.setDateStartRequested(event.getDateStartRequested());
		e.setDateStarted(event.getDateStarted());
		e.setDateStopped(event.getDateStopped());
		e.setDateStopRequested(event.getDateStopRequested());
		e.setEventtrigger(event.getEventtrigger());
		e.setImageFileSize(event.getImageFileSize());
		e.setVideoFileSize(event.getVideoFileSize());
		e.setDeletedVideo(event.getDeletedVideo());
		e.setDeleted(event.getDeleted());
		e.setDeletedVideoDate(event.getDeletedVideoDate());
		
		log.debug("stop updateEvent(event with eventId="+event.getEventId()+")");
		
		EventEntity ent = eventDAO.updateEvent(e);
		
		log.debug("transactionUpdated (event with eventId="+event.getEventId()+")");
			
		log.debug("stop updateEvent(event with eventId="+event.getEventId()+")");
		return ent;
	}
	
	private boolean isMotionEvent(EventEntity event) {
		return isMotionEvent( event.getEventtrigger() );
	}
	
	/**
	 * A null trigger counts as not motion; the comparison is case-sensitive.
	 */
	private boolean isMotionEvent(String triggerType) {
		if( triggerType != null && triggerType.equals("MOTION") ) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isAudioEvent(EventEntity event) {
		return isAudioEvent( event.getEventtrigger() );
	}
	
	private boolean isAudioEvent(String triggerType) {
		if( triggerType != null && triggerType.equals("AUDIO") ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Acts only when the device parameter event_led_light is ON. An exception from
	 * updateSingleSetting is turned into an ERROR status and logged, so it does not reach the
	 * recording thread.
	 */
	private void disableIllumination(LanDeviceEntity device) {
		log.debug("start disableIllumination(lanDevice with landeviceId="+device.getLanDeviceId()+")");
		if( isEventLedLightEnabled(device) ) {
			GenericLanDevice driver = deviceDriverFactory.getDriver(device);
			UpdateSettingStatus status = null;
			try{
			    status = driver.updateSingleSetting(device, "illumination", "OFF");
			}catch(Exception e){
				status = UpdateSettingStatus.ERROR;
				log.warn("Exception during disableIllumination for lanDeviceId = " + device.getLanDeviceId() + " and mac = " + device.getMac());
			}
			log.debug("disable illumination status: " + status);
			
			if(status != UpdateSettingStatus.SUCCESS) {
				String logMsg = "Failed to disable illumination for device with lanDeviceId="+device.getLanDeviceId()+": "+status+".";
				// FAILED_NOANSEWER is logged only at debug level
				if(status == UpdateSettingStatus.FAILED_NOANSEWER) {
					log.debug(logMsg);
				} else {
					log.warn(logMsg);
				}
			}
		} //else ignore
	}
	
	/**
	 * Exact, case-sensitive match; a missing parameter yields false.
	 */
	private boolean isEventLedLightEnabled(LanDeviceEntity device) {
		return "ON".equals(device.getParamValue("event_led_light"));
	}
	
}
