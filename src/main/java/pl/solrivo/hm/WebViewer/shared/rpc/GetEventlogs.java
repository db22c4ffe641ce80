/*
 * Dispatch action asking for event log entries, answered with GetEventlogsResult. It carries a
 * date range, an EventlogSource, and MAC address, IP address and event type strings, all fixed at
 * construction. None of them is validated, so a dateFrom later than dateTo, or null filters, reach
 * the handler unchanged.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.Date;

import net.customware.gwt.dispatch.shared.Action;

import pl.solrivo.hm.WebViewer.shared.model.EventlogSource;

public class GetEventlogs implements Action<GetEventlogsResult> {

	private static final long serialVersionUID = 1L;

	private Date dateFrom;
	private Date dateTo;
	private EventlogSource source;
	private String macAddress;
	private String ipAddress;
	private String eventType;

	public GetEventlogs() {
	}

	public GetEventlogs(Date dateFrom, Date dateTo, EventlogSource source, String macAddress, String ipAddress, String eventType) {
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.source = source;
		this.macAddress = macAddress;
		this.ipAddress = ipAddress;
		this.eventType = eventType;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public EventlogSource getSource() {
		return source;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getEventType() {
		return eventType;
	}
}
