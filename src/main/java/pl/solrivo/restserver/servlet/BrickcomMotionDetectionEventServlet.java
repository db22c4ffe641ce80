/*
 * Turns a camera event, already parsed and authenticated upstream into ThreadContext values, into
 * a call to EventService with a trigger type, snapshot and video clip. Only the device id is
 * required; a request without it gets a 404.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.shiro.util.ThreadContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.restserver.rest.security.FrontAuthenticationFilter;
import pl.solrivo.restserver.service.EventService;

/**
 * Event of a Brickcom camera. FrontAuthenticationFilter has read the request (device, date, type, snapshot,
 * video clip) into the ThreadContext and authenticated the camera.
 */
public class BrickcomMotionDetectionEventServlet implements HttpRequestHandler
{
	private static Logger log = Logger.getLogger(BrickcomMotionDetectionEventServlet.class);

	private EventService eventService;

	@Autowired
	@Required
	public void setEventService(EventService eventService)
	{
		this.eventService = eventService;
	}

	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		Integer lanDeviceId = (Integer) ThreadContext.get(FrontAuthenticationFilter.LAN_DEVICE_ID);
		Date eventDate = (Date) ThreadContext.get(FrontAuthenticationFilter.LAN_DEVICE_EVENT_DATE);
		String eventType = (String) ThreadContext.get(FrontAuthenticationFilter.LAN_DEVICE_EVENT_TYPE);
		byte[] snapshot = (byte[]) ThreadContext.get(FrontAuthenticationFilter.LAN_DEVICE_SNAPSHOT);
		byte[] videoClip = (byte[]) ThreadContext.get(FrontAuthenticationFilter.LAN_DEVICE_VIDEO_CLIP);

		// Only the device id is checked; a null date, type, snapshot or clip is passed on as it
		// is.
		if (lanDeviceId == null)
		{
			log.debug("no device of the event (request not passed through FrontAuthenticationFilter), returning 404");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// "VIDEO" and null are fixed arguments for every event; on success nothing is written, so
		// the response keeps its default status.
		eventService.processEvent(lanDeviceId, toTriggerType(eventType), snapshot, "VIDEO", null, eventDate, videoClip);
	}

	private String toTriggerType(String eventType)
	{
		// Example: null, blank or "PIR" gives "MOTION"; any other value is returned unchanged, and
		// the comparison is case-sensitive, so "pir" stays "pir".
		if (eventType == null || eventType.trim().isEmpty() || "PIR".equals(eventType))
			return "MOTION";
		return eventType;
	}
}
