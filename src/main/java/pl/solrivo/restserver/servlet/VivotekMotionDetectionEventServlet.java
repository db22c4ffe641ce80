/*
 * Handles motion-detection uploads from a camera named by its MAC address in the "id" parameter.
 * If a non-deleted LAN device has that MAC, the multipart body is parsed for a JPEG snapshot, an
 * MPEG clip and a timestamp taken from the file names. The result is passed to EventService as a
 * MOTION event.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.EventService;
import pl.solrivo.restserver.util.Utils;

public class VivotekMotionDetectionEventServlet implements HttpRequestHandler
{
	/**
	 * Each field stays null when the matching part is absent or parsing fails.
	 */
	private class ParsedRequest
	{
		byte[] snapshot;
		byte[] videoClip;
		Date eventDate;
	}
	
	private static Logger log = Logger.getLogger(VivotekMotionDetectionEventServlet.class);
	
	private EventService eventService;
	
	private LanDeviceDAO lanDeviceDAO;
	
	@Autowired
    @Required
	public void setEventService(EventService eventService)
    {
        this.eventService = eventService;
    }
	
	@Autowired
    @Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO)
    {
        this.lanDeviceDAO = lanDeviceDAO;
    }
	
	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		// The raw id is normalised by Utils.formatMacAddress so it matches how MAC addresses are
		// looked up in the DAO.
		String macAddress = Utils.formatMacAddress(request.getParameter("id"));
		LanDeviceEntity device = lanDeviceDAO.findNotDeletedLanDeviceByMac(macAddress);
		// An unknown or deleted device ends the request with no body and the container's default
		// status.
		if (device == null)
			return;
		
		ParsedRequest parsedRequest = parseRequest(request);
		eventService.processEvent(device.getLanDeviceId(), "MOTION", parsedRequest.snapshot, "VIDEO", null, parsedRequest.eventDate, parsedRequest.videoClip);
		
	}
	
	private ParsedRequest parseRequest(HttpServletRequest request)
	{
		log.debug(new StringBuilder("start parseRequest(request=").append(request.getQueryString()).append(")").toString());
		
		ParsedRequest parsedRequest = new ParsedRequest();

		// Check if we actually have an image
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		// A body that is not multipart yields an empty ParsedRequest, so the event is still
		// processed with null snapshot, clip and date.
		if (!isMultipart)
		{
			return parsedRequest;
		}
		
		// DiskFileItemFactory with default settings keeps small parts in memory and writes larger
		// ones to temporary files.
		FileItemFactory fileItemFoctory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(fileItemFoctory);
		
		try
		{
			@SuppressWarnings("unchecked")
			List<FileItem> items = upload.parseRequest(request);
			
			for (FileItem item : items)
			{
				if ("file".equals(item.getFieldName()))
				{
					// The test is whether the content type is a suffix of "image/jpeg", so
					// "image/jpeg" matches; the video branch uses the same test.
					if ("image/jpeg".endsWith(item.getContentType()))
					{
						parsedRequest.snapshot = item.get();
						// Both branches set eventDate, so the timestamp of the last matching part
						// wins.
						parsedRequest.eventDate = extractDate(item.getName());
					}
					else if ("video/mpeg".endsWith(item.getContentType()))
					{
						parsedRequest.videoClip = item.get();
						parsedRequest.eventDate = extractDate(item.getName());
						// delete() releases any temporary storage for the part after its bytes
						// have been copied by get().
						item.delete();
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while parsing is logged, and whatever was parsed before it is still
			// returned.
			log.debug(new StringBuilder("Error occured during extraction camera snapshot (MAC=").append(request != null ? request.getParameter("id") : "null").append("): ").append(e.getMessage()).toString());
			if (log.isDebugEnabled())
				e.printStackTrace();
		}
		
		return parsedRequest;
	}
	
	private Date extractDate(String text)
	{
		if (text == null || text.isEmpty()) return null;

		String dateString = getDateTimePartFromString(text);
		
		log.debug(new StringBuilder("extractDate text = ").append(text).append(", dateString = ").append(dateString).toString());
		
		// The name must contain eight digits, an underscore and six digits, read as
		// yyyyMMdd_HHmmss in UTC.
		return Utils.parseDate(dateString, "yyyyMMdd_HHmmss", null, TimeZone.getTimeZone("UTC"));
	}
	
	private String getDateTimePartFromString(String text)
	{
		// The greedy leading ".*" makes the group capture the last such run in the name. The whole
		// text is consumed by one find, and s stays "" when nothing matches.
		Pattern pattern = Pattern.compile(".*([0-9]{8}_[0-9]{6}).*");
		Matcher matcher = pattern.matcher(text);
		String s = "";
		while(matcher.find())
		    s = matcher.group(1);
		
		return s;
	}
}
