package pl.solrivo.restserver.service;

import java.util.List;

import pl.solrivo.hm.WebViewer.shared.model.Eventlog;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.restserver.service.ext.EventlogServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

/**
 * Implementations must also fulfil EventlogServiceExt.
 */
public interface EventlogService extends EventlogServiceExt {

	List<Eventlog> getEventlogs() throws InvalidSessionException;

	/**
	 * The two overloads differ only in the event-type enum, so a call with a bare null event type
	 * does not compile until the null is cast to one of them.
	 */
	void registerEventlog(GCEventType eventType, String sourceMac, String sourceIp, String status, String description);

	void registerEventlog(LDEventType eventType, String sourceMac, String sourceIp, String status, String description);

}
