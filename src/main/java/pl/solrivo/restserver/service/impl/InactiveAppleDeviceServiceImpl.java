/*
 * Removes stored event notifications for Apple devices that the push service reports as inactive.
 * deleteInactiveDevices gets a service from the factory and starts it. It reads the map of
 * inactive device tokens to dates and passes only the tokens to the notification DAO, all within
 * one transaction. The service is stopped in a finally block, whether or not the removal succeeds.
 */
package pl.solrivo.restserver.service.impl;

import com.notnoop.apns.ApnsService;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.restserver.db.dao.EventNotificationDAO;
import pl.solrivo.restserver.service.InactiveAppleDeviceService;

@Service
public class InactiveAppleDeviceServiceImpl implements
		InactiveAppleDeviceService {

	private static Logger log = Logger.getLogger(InactiveAppleDeviceServiceImpl.class);
	
	@Autowired
	private ApnsServiceFactory apnsServiceFactory;
	
	@Autowired
	private EventNotificationDAO eventNotificationDAO;
	
	public void setApnsServiceFactory(ApnsServiceFactory apnsServiceFactory) {
		this.apnsServiceFactory = apnsServiceFactory;
	}
	
	public void setEventNotificationDAO(EventNotificationDAO eventNotificationDAO) {
		this.eventNotificationDAO = eventNotificationDAO;
	}
	
	@Override
	@Transactional
	public void deleteInactiveDevices() {
		
		log.debug("start deleteInactiveDevices()");
		
		// If the factory returns null, the method returns without starting anything and without
		// touching the database.
		ApnsService service = apnsServiceFactory.getInstance();
		if (service == null) {
			log.debug("APNS service is null");
			return;
		}
		
		try {
			// The service must be started before it is asked for inactive devices, and the finally
			// block pairs this with stop even when the DAO call throws.
			service.start();
			Map<String, Date> inactiveDevices = service.getInactiveDevices();
			log.debug("Number of inactive apple device to remove: " + inactiveDevices.size());
			// An empty map skips the DAO call. Otherwise only the map's keys, the device tokens,
			// are passed on, and the dates are not used.
			if (inactiveDevices.size() > 0) {
				int removedEntitiesCount = eventNotificationDAO.removeEventNotifications(inactiveDevices.keySet());
				log.debug("Number of deleted inactive event notifications: " + removedEntitiesCount);
			}
		} finally {
			if (service != null)
				service.stop();
		}
		
	}

}
