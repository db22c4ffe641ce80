/*
 * Sends the video file of one event of the logged-in user: it checks the session, parses eventId,
 * loads the event only together with the current user id, and hands the response to an
 * EventsFilesController with a stored file name and a download name. The controller comes from the
 * factory in init unless it was set beforehand, so a directly set controller takes precedence.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;
import java.net.URLEncoder;

import javax.annotation.PostConstruct;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.impl.AuthenticationUtils;
import pl.solrivo.restserver.service.impl.EventsFilesControllerFactory;
import pl.solrivo.restserver.util.Utils;

/**
 * Download of the video of an event of the logged-in user: parameter eventId.
 */
public class EventVideoServlet implements HttpRequestHandler
{
	private static Logger log = Logger.getLogger(EventVideoServlet.class);

	private EventDAO eventDAO;

	private AuthenticationUtils authUtils;

	private EventsFilesControllerFactory eventsFilesControllerFactory;

	/**
	 * Set either through its setter or, when still null, from the factory in init.
	 */
	private EventsFilesController eventsFilesController;

	@Autowired
	@Required
	public void setEventDAO(EventDAO eventDAO)
	{
		this.eventDAO = eventDAO;
	}

	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils)
	{
		this.authUtils = authUtils;
	}

	@Autowired
	@Required
	public void setEventsFilesControllerFactory(EventsFilesControllerFactory eventsFilesControllerFactory)
	{
		this.eventsFilesControllerFactory = eventsFilesControllerFactory;
	}

	public void setEventsFilesController(EventsFilesController eventsFilesController)
	{
		this.eventsFilesController = eventsFilesController;
	}

	@PostConstruct
	public void init()
	{
		// Fills the controller only when none was set; without a factory it stays null.
		if (eventsFilesController == null && eventsFilesControllerFactory != null)
			eventsFilesController = eventsFilesControllerFactory.getEventsFilesController();
	}

	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Answers 401 before any parameter is read.
		if (!authUtils.isLoggedIn())
		{
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}

		String eventIdParam = request.getParameter("eventId");
		// Trimmed and limited to nine digits, so "+5" and "-1" are rejected and Integer.valueOf
		// cannot overflow.
		if (eventIdParam == null || !eventIdParam.trim().matches("[0-9]{1,9}"))
		{
			log.debug("no or malformed eventId, returning 404");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		Integer eventId = Integer.valueOf(eventIdParam.trim());

		// An event of another user is answered with the same 404 as a missing one.
		EventEntity event = eventDAO.findEventByIdAndUserId(eventId, authUtils.getCurrentUserId());
		if (event == null)
		{
			log.debug("not found event eventId=" + eventId + " of the current user, returning 404");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		String date = Utils.formatDate(event.getDateEvent(), "yyyyMMddHHmmss");
		// Name of the stored file, e.g. date part D and event id 42 give "D_42.mp4".
		String fileName = date + "_" + event.getEventId() + ".mp4";
		String deviceName = event.getLanDevice() != null ? event.getLanDevice().getName() : null;
		// Name offered to the browser, e.g. device "Garage" gives "hm_Garage_D.mp4"; without a
		// device it is "hm_D.mp4".
		String saveFileName = "hm_" + (deviceName != null ? deviceName + "_" : "") + date + ".mp4";

		eventsFilesController.downloadVideo(request, response, event, fileName,
				quoteFileName(saveFileName, request.getHeader("User-Agent")));
	}

	/** File name for the Content-Disposition header: percent-encoded for Internet Explorer, quoted for all. */
	private String quoteFileName(String fileName, String userAgent) throws IOException
	{
		String name;
		// User agents containing MSIE or Trident get percent-encoding with %20 for spaces, e.g.
		// "hm_My Cam_D.mp4" becomes "hm_My%20Cam_D.mp4"; for others, quotes, backslashes and
		// control characters become underscores, e.g. a"b becomes a_b.
		if (userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Trident")))
			name = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		else
			name = fileName.replaceAll("[\"\\\\\\p{Cntrl}]", "_");
		return "\"" + name + "\"";
	}
}
