/*
 * Declares one eventlog query filtered by date range, source, MAC address, IP address and event
 * type, throwing InvalidSessionException.
 */
package pl.solrivo.restserver.service.ext;

import java.util.Date;
import java.util.List;

import pl.solrivo.hm.WebViewer.shared.model.Eventlog;
import pl.solrivo.hm.WebViewer.shared.model.EventlogSource;

public interface EventlogServiceExt {

	List<Eventlog> getEventlogs(Date dateFrom, Date dateTo, EventlogSource source, String macAddress, String ipAddress, String eventType)
			throws InvalidSessionException;

}
