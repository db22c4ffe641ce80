/*
 * Sends one push payload to a list of Apple device tokens without blocking the caller. sendMessage
 * returns at once for an empty list. Otherwise it starts a new thread, which gets a service from
 * the factory, starts it, pushes the payload to all tokens in one call and stops it in a finally
 * block. Exceptions are caught and logged inside that thread, so they never reach the caller.
 */
package pl.solrivo.restserver.service.impl;

import com.notnoop.apns.ApnsService;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.service.IphoneNotificationService;

@Component
public class IphoneNotificationServiceImpl implements IphoneNotificationService {
	
	private static Logger log = Logger.getLogger(IphoneNotificationServiceImpl.class);
	
	private ApnsServiceFactory apnsServiceFactory;
	
	@Autowired
	@Required
	public void setApnsServiceFactory(ApnsServiceFactory apnsServiceFactory) {
		this.apnsServiceFactory = apnsServiceFactory;
	}

	@Override
	public void sendMessage(final List<String> tokens, final String payload) {
		log.debug("start sendMessage(tokens="+tokens+", payload="+payload+")");
		
		if (tokens.isEmpty()) {
			return;
		}
		
		// A new thread is created for each call, and tokens and payload are final so that the
		// anonymous Runnable can capture them.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				ApnsService service = apnsServiceFactory.getInstance();
				try {
					service.start();
					
					log.debug("Sending message '"+payload+"' for apple device tokens '"+tokens+"'.");
					service.push(tokens, payload);
				} 
				catch(Exception e) {
					log.warn("Error during sending iphone notification: " + e.getMessage());
					if (log.isDebugEnabled()) {
						e.printStackTrace();
					}
				}
				finally {
					if (service != null)
						service.stop();
				}
			}
		});
		thread.start();
	}

}
