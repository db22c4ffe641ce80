/*
 * Enforces per-device storage limits in repeated passes: it pages through non-deleted LAN devices
 * 100 at a time and, for each device, trims events over the count quota, deletes video files until
 * the size quota is met, and removes files of events already marked deleted. Quotas come from
 * device feature values through ProductManagementService, and a missing value means no limit.
 * Files are deleted through an EventsFilesController fetched from the factory once at startup and
 * are named from the event date and id. Each processed event is saved through EventDAO right after
 * its files are handled.
 */
package pl.solrivo.restserver.service.impl;

import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.QuotasManagingService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

@Service
public class QuotasManagingServiceImpl implements QuotasManagingService {

	private static Logger log = Logger.getLogger(QuotasManagingServiceImpl.class);

	private ProductManagementService productManagementService;
	private SystemSupport systemSupport;
	private EventDAO eventDAO;
	private EventsFilesControllerFactory eventsFilesControllerFactory;
	/**
	 * Filled by init from the factory; the setter can replace it, but init overwrites any earlier
	 * value when the bean is initialised.
	 */
	private EventsFilesController eventsFilesController;
	private LanDeviceDAO lanDeviceDAO;

	@Autowired
	@Required
	public void setProductManagementService(ProductManagementService productManagementService) {
		this.productManagementService = productManagementService;
	}

	@Autowired
	@Required
	public void setEventDAO(EventDAO eventDAO) {
		this.eventDAO = eventDAO;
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
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}

	@PostConstruct
	public void init() {
		// Runs after injection, so the factory is already set; the controller is fetched once and
		// reused for every file deletion.
		eventsFilesController = eventsFilesControllerFactory.getEventsFilesController();
	}

	@Override
	public void manageQuatas() throws InvalidSessionException {
		log.trace("start manageQuatas()");

		// firstResult advances by the page size, and the loop continues only while a page is full.
		// For example, 250 devices give pages of 100, 100 and 50, and the 50 ends the loop. With
		// exactly 200 devices, a third query returns an empty page and the loop ends. A null page
		// returns at once and skips the sleep below.
		Integer firstResult = 0;
		Integer maxResult = 100;

		List<LanDeviceEntity> devices = null;

		do {
			devices = lanDeviceDAO.findNotDeletedLanDevices(firstResult, maxResult);
			if (devices == null) {
				return;
			}

			firstResult += devices.size();

			for (LanDeviceEntity device : devices) {

				// 1 enforce storage quota count
				enforceStorageQuotaCount(device);

				// 2 enforce storage quota size
				enforceStorageQuotaSize(device);

				// 3 delete files of deleted events
				deleteFilesOfDeletedEvents(device);
			}
			//jesli strona byla pelna to kontynuuj
		} while (devices.size() == maxResult);

		try {
			// A completed pass sleeps 30 seconds on the calling thread before returning, which
			// spaces out passes when the caller invokes this in a loop; an interruption only
			// prints the stack trace, and the method then returns normally.
			Thread.sleep(30000); //30s
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	private void enforceStorageQuotaCount(LanDeviceEntity device) throws InvalidSessionException {
		//get device quota count
		Integer storageQuotaCount = getStorageQuotaCount(device);
		if (storageQuotaCount == null) {
			log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " can have unlimited number of events.");
			
			return;
		}

		//sprawdz liczbe eventow i wybierz te do usuniecia
		Integer eventsCount = eventDAO.countDeviceEvents(device.getLanDeviceId()).intValue();
		if (eventsCount > storageQuotaCount) {
			log.debug("Exceeded storage quota count on device with lanDeviceId=" + device.getLanDeviceId() + ".");

			//pobierz eventy do usuniecia
			List<EventEntity> events = eventDAO.findDeviceEvents(device.getLanDeviceId(),
							eventsCount.intValue() - storageQuotaCount.intValue());

			for (EventEntity event : events) {
				log.debug("Processing event: " + event);
				//jesli ma video to je usun
				if (event.getVideoFileSize() != null
								&& event.getVideoFileSize() > 0
								&& !event.getDeletedVideo()) {
					log.debug("Event still keeps a video file. The video file will be deleted.");
					event.setDeletedVideo(true);
					event.setDeletedVideoDate(systemSupport.getCurrentDate());
					deleteEventVideoFiles(event);
				}

				//oznacz event jako usuniety
				event.setDeleted(true);
				//usun plik jpg
				if (!deleteEventFile(event, "jpg")) {
					log.warn("Could not delete file '" + prepareFilename(event, "jpg") + "' for event with eventId=" + event.getEventId());
				}

				//zapisz event
				eventDAO.updateEvent(event);
			}
		}
	}

	private void enforceStorageQuotaSize(LanDeviceEntity device) throws InvalidSessionException {
		//get device quota size
		Integer storageQuotaSize = getStorageQuotaSize(device);
		if (storageQuotaSize == null) {
			log.debug("Device ith lanDeviceId=" + device.getLanDeviceId() + " have unlimited storage space for video.");
			return;
		}

		//check device video size
		Long videoFilesSize = eventDAO.sumDeviceVideoFileSize(device.getLanDeviceId());
		//if device video size is over quota size
		if (videoFilesSize > storageQuotaSize * 1000000L) {
			log.debug("Exceeded storage quota size for device with lanDeviceId=" + device.getLanDeviceId() + ".");

			//find events with video files for device
			List<EventEntity> events = eventDAO.findDeviceEventsWithVideo(device.getLanDeviceId());

			//get difference between current size and quota size
			Long sizeDiff = videoFilesSize - storageQuotaSize * 1000000L;
			log.debug("initial size diff: " + sizeDiff);

			//for each event
			for (EventEntity event : events) {
				log.debug("Processing event: " + event);
				//delete video file
				event.setDeletedVideo(true);
				event.setDeletedVideoDate(systemSupport.getCurrentDate());
				deleteEventVideoFiles(event);
				
				eventDAO.updateEvent(event);
				
				//subtract size of deleted file
				sizeDiff -= event.getVideoFileSize().intValue();
				log.debug("current size diff: " + sizeDiff);

				//if quota is no longer exceeded, break loop
				if (sizeDiff <= 0) {
					break;
				}
			}
		}
	}

	private void deleteFilesOfDeletedEvents(LanDeviceEntity device) throws InvalidSessionException {
		//find deleted events with video
		List<EventEntity> events = eventDAO.findDeviceDeletedEventsWithVideo(device.getLanDeviceId());

		//for each event
		for (EventEntity event : events) {
			log.debug("Processing event: " + event);

			//mark event as deleted video
			event.setDeletedVideo(true);
			event.setDeletedVideoDate(systemSupport.getCurrentDate());

			//delete files
			deleteEventVideoFiles(event);
			//usun plik jpg
			if (!deleteEventFile(event, "jpg")) {
				log.warn("Could not delete file '" + prepareFilename(event, "jpg") + "' for event with eventId=" + event.getEventId());
			}

			//zapisz event
			eventDAO.updateEvent(event);
		}
	}

	private Integer getStorageQuotaSize(LanDeviceEntity device) throws InvalidSessionException {
		String quotaSizeText = productManagementService.getDeviceFeatureValue(device.getLanDeviceId(), DeviceFeatureCode.STORAGE_QUOTA_SIZE);
		// Null means unlimited. Non-numeric text makes parseInt throw NumberFormatException, which
		// propagates out of manageQuatas and ends the pass.
		if (quotaSizeText == null) {
			return null;
		} else {
			//rozmiar w MB
			return Integer.parseInt(quotaSizeText);
		}
	}

	private Integer getStorageQuotaCount(LanDeviceEntity device) throws InvalidSessionException {
		String quotaCountText = productManagementService.getDeviceFeatureValue(device.getLanDeviceId(), DeviceFeatureCode.STORAGE_QUOTA_COUNT);
		if (quotaCountText == null) {
			return null;
		} else {
			return Integer.parseInt(quotaCountText);
		}
	}

	private void deleteEventVideoFiles(EventEntity event) {
		//delete flv file
		String flvVideoFilename = prepareFilename(event, "flv");
		deleteFile(flvVideoFilename);

		//delete mp4 file
		String mp4VideoFilename = prepareFilename(event, "mp4");
		if (!deleteFile(mp4VideoFilename)) {
			log.warn("Could not delete file '" + mp4VideoFilename + "' for event with eventId=" + event.getEventId());
		}
	}

	private boolean deleteEventFile(EventEntity event, String fileExtension) {
		return deleteFile(prepareFilename(event, fileExtension));
	}

	private String prepareFilename(EventEntity event, String fileExtension) {
		StringBuilder filename = new StringBuilder();
		// Names take the form of 14 date digits, an underscore, the event id and the extension,
		// such as the timestamp followed by _42.jpg for event 42; the same scheme must match how
		// the files were stored.
		filename.append(Utils.formatDate(event.getDateEvent(), "yyyyMMddHHmmss"));
		filename.append("_").append(event.getEventId()).append(".").append(fileExtension);

		return filename.toString();
	}

	private boolean deleteFile(String filename) {
		// Returns the controller's success flag, which callers use only to decide whether to log a
		// warning.
		return eventsFilesController.deleteFile(filename);
	}
}
