/*
 * Guards the camera event requests. doFilter first takes the MAC address, event type, time and
 * attached media out of the request through readEvent, readMessage and readFile. It answers 404 to
 * a missing or malformed MAC, an unknown device or a device without a driver, and stores the
 * device id and the event data in Shiro's ThreadContext. The driver's auth type then picks the
 * path: a null type goes straight to the chain, BASIC and DIGEST go through the Spring Security
 * filters built once in initFilterBean, and any other type gets 401. Every setter has to run
 * before initFilterBean, which passes the injected managers and entry points to those filters.
 */
package pl.solrivo.restserver.rest.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.apache.shiro.util.ThreadContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.authentication.www.DigestAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.DigestAuthenticationFilter;
import org.springframework.web.filter.GenericFilterBean;

import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.util.Utils;

/**
 * Front of the camera event servlets. Finds the device of the request (MAC address in the parameter id, or in
 * the form field "eventType=..&message=id=..&MAC=..&TIME=.." of a multipart request, whose file part is the
 * snapshot or video clip), puts the device id and the event into the Shiro ThreadContext, and lets the request
 * through when the device's driver requires no authentication or the request passes the Basic or Digest
 * authentication (alarm_user / alarm_pass of the device) that the driver requires.
 */
public class FrontAuthenticationFilter extends GenericFilterBean {

	private static Logger log = Logger.getLogger(FrontAuthenticationFilter.class);

	/**
	 * Keys under which doFilter puts the event into Shiro's ThreadContext. Code reading the event
	 * back has to use these same constants.
	 */
	public static final String LAN_DEVICE_ID = "lanDecviceId";
	public static final String LAN_DEVICE_EVENT_DATE = "lanDeviceEventDate";
	public static final String LAN_DEVICE_EVENT_TYPE = "lanDeviceEventType";
	public static final String LAN_DEVICE_SNAPSHOT = "lanDeviceSnapshot";
	public static final String LAN_DEVICE_VIDEO_CLIP = "lanDeviceVideoClip";

	/**
	 * The test runs on the value from Utils.formatMacAddress, not on the raw parameter. It accepts
	 * only upper-case hex pairs joined by colons, such as AC:81:12:34:56:78.
	 */
	private static final String MAC_PATTERN = "([0-9A-F]{2}:){5}[0-9A-F]{2}";
	/**
	 * Matches times such as "Wed Jan 7 18:21:54 2009". readMessage collapses runs of whitespace
	 * first, so a padded "Jan  7" also parses.
	 */
	private static final String EVENT_TIME_PATTERN = "EEE MMM d HH:mm:ss yyyy";
	/**
	 * Chunk size readFully uses when it copies a video stream.
	 */
	private static final int BUFFER_SIZE = 256;

	/**
	 * Holds what readEvent found, and any field may stay null. For a request carrying only the id
	 * parameter, only mac and eventType are set.
	 */
	private static class CameraEvent {
		String mac;
		String eventType;
		Date eventDate;
		byte[] snapshot;
		byte[] videoClip;
	}

	private LanDeviceDAO lanDeviceDAO;
	private DeviceDriverFactory deviceDriverFactory;
	private BasicAuthenticationEntryPoint basicEntryPoint;
	private DigestAuthenticationEntryPoint digestEntryPoint;
	private BasicAuthenticationManager basicAuthenticationManager;
	private DigestUserDetailsService digestUserDetailsService;

	private Filter basicAuthenticationFilter;
	private Filter digestAuthenticationFilter;

	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}

	@Autowired
	@Required
	public void setDeviceDriverFactory(DeviceDriverFactory deviceDriverFactory) {
		this.deviceDriverFactory = deviceDriverFactory;
	}

	@Autowired
	@Required
	public void setBasicEntryPoint(BasicAuthenticationEntryPoint basicEntryPoint) {
		this.basicEntryPoint = basicEntryPoint;
	}

	@Autowired
	@Required
	public void setDigestEntryPoint(DigestAuthenticationEntryPoint digestEntryPoint) {
		this.digestEntryPoint = digestEntryPoint;
	}

	@Autowired
	@Required
	public void setBasicAuthenticationManager(BasicAuthenticationManager basicAuthenticationManager) {
		this.basicAuthenticationManager = basicAuthenticationManager;
	}

	@Autowired
	@Required
	public void setDigestUserDetailsService(DigestUserDetailsService digestUserDetailsService) {
		this.digestUserDetailsService = digestUserDetailsService;
	}

	/**
	 * Builds the two Spring Security filters here instead of as separate beans. afterPropertiesSet
	 * checks each filter's required collaborators, so a missing manager, user details service or
	 * entry point fails at startup instead of on the first request.
	 */
	@Override
	protected void initFilterBean() throws ServletException {
		BasicAuthenticationFilter basicFilter = new BasicAuthenticationFilter(basicAuthenticationManager, basicEntryPoint);
		basicFilter.afterPropertiesSet();
		basicAuthenticationFilter = basicFilter;

		DigestAuthenticationFilter digestFilter = new DigestAuthenticationFilter();
		digestFilter.setUserDetailsService(digestUserDetailsService);
		digestFilter.setAuthenticationEntryPoint(digestEntryPoint);
		digestFilter.afterPropertiesSet();
		digestAuthenticationFilter = digestFilter;
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;

		// readEvent never returns null, but any of its fields may be null.
		CameraEvent event = readEvent(request);
		String mac = Utils.formatMacAddress(event.mac);
		if (mac == null || !mac.matches(MAC_PATTERN)) {
			log.debug("Event request without a valid MAC address (" + event.mac + "), returning 404");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		LanDeviceEntity device = lanDeviceDAO.findNotDeletedLanDeviceByMac(mac);
		// An unknown device gets the same 404 as a malformed MAC, so the response does not tell
		// the two cases apart.
		if (device == null) {
			log.debug("Event request of an unknown device MAC=" + mac + ", returning 404");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// Stored before the driver and the credentials are checked, so the values are in place for
		// whatever the chain runs on this thread.
		ThreadContext.put(LAN_DEVICE_ID, device.getLanDeviceId());
		ThreadContext.put(LAN_DEVICE_EVENT_DATE, event.eventDate);
		ThreadContext.put(LAN_DEVICE_EVENT_TYPE, event.eventType);
		ThreadContext.put(LAN_DEVICE_SNAPSHOT, event.snapshot);
		ThreadContext.put(LAN_DEVICE_VIDEO_CLIP, event.videoClip);

		GenericLanDevice driver = deviceDriverFactory.getDriver(device);
		if (driver == null) {
			log.debug("Not found driver of device MAC=" + mac + ", returning 404");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		GenericLanDevice.AuthType authType = driver.getAuthType();
		String authorization = request.getHeader("Authorization");
		// A null auth type means the driver asks for no credentials, so the request passes without
		// any look at the Authorization header.
		if (authType == null) {
			chain.doFilter(request, response);
			return;
		}

		switch (authType) {
		case BASIC:
			// the same test as BasicAuthenticationFilter's: any other header would pass it unauthenticated
			if (authorization != null && authorization.startsWith("Basic ")) {
				authenticate(basicAuthenticationFilter, request, response, chain);
			} else {
				// Without a matching header, the entry point sends the challenge (401 with a
				// WWW-Authenticate header) and the chain is not called.
				basicEntryPoint.commence(request, response,
						new AuthenticationRequiredException("Basic authentication required for device MAC=" + mac));
			}
			break;
		case DIGEST:
			// The same prefix test as in the Basic branch, applied to the Digest scheme.
			if (authorization != null && authorization.startsWith("Digest ")) {
				authenticate(digestAuthenticationFilter, request, response, chain);
			} else {
				digestEntryPoint.commence(request, response,
						new AuthenticationRequiredException("Digest authentication required for device MAC=" + mac));
			}
			break;
		// Reached for any auth type other than BASIC or DIGEST. It answers 401 without a challenge
		// header.
		default:
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			break;
		}
	}

	/** Runs the Spring Security filter, which calls the chain on success and its entry point on failure. */
	private void authenticate(Filter authenticationFilter, HttpServletRequest request, HttpServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		// Clearing before the call keeps an authentication left on this thread by an earlier
		// request from carrying over. Clearing afterwards, in finally, keeps this device's
		// authentication from reaching the next request handled on the thread.
		SecurityContextHolder.clearContext();
		try {
			authenticationFilter.doFilter(request, response, chain);
		} finally {
			SecurityContextHolder.clearContext();
		}
	}

	/**
	 * A plain id parameter takes priority: when it is present, the body is never parsed as
	 * multipart and the event type comes from the eventType parameter. A request that is neither
	 * gets an empty event. Parse and read failures are only logged, and the event keeps whatever
	 * was gathered up to that point.
	 */
	private CameraEvent readEvent(HttpServletRequest request) {
		CameraEvent event = new CameraEvent();

		String id = request.getParameter("id");
		if (id != null) {
			event.mac = id;
			event.eventType = request.getParameter("eventType");
			return event;
		}

		if (!ServletFileUpload.isMultipartContent(request)) {
			return event;
		}

		// DiskFileItemFactory keeps small parts in memory and writes larger ones to temporary
		// files.
		FileItemFactory fileItemFactory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(fileItemFactory);
		try {
			List<FileItem> items = upload.parseRequest(request);
			for (FileItem item : items) {
				// Every form field goes through readMessage whatever its name, so a later field
				// can overwrite values that an earlier one set.
				if (item.isFormField()) {
					readMessage(item.getString(), event);
				} else if ("file".equals(item.getFieldName())) {
					readFile(item, event);
				}
			}
		} catch (FileUploadException e) {
			log.debug("Cannot parse the multipart event request: " + e.getMessage());
		} catch (IOException e) {
			log.debug("Cannot read the file of the multipart event request: " + e.getMessage());
		}
		return event;
	}

	/** Form field "eventType=AUDIO&message=id=AC:81:..&SN=..&MAC=ac:81:..&TIME=Wed Jan 7 18:21:54 2009" (UTC). */
	private void readMessage(String message, CameraEvent event) {
		if (message == null) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : message.split("&")) {
			int separator = pair.indexOf('=');
			// Skips pairs without an = and pairs with an empty name such as "=x".
			if (separator <= 0) {
				continue;
			}
			String name = pair.substring(0, separator).trim();
			String value = pair.substring(separator + 1).trim();
			params.put(name, value);
			int innerSeparator = value.indexOf('=');
			if ("message".equals(name) && innerSeparator > 0) {
				params.put(value.substring(0, innerSeparator).trim(), value.substring(innerSeparator + 1).trim());
			}
		}

		if (params.containsKey("eventType")) {
			event.eventType = params.get("eventType");
		}
		String mac = params.containsKey("MAC") ? params.get("MAC") : params.get("id");
		if (mac != null) {
			event.mac = mac;
		}
		String time = params.get("TIME");
		if (time != null) {
			// TIME is read with English day and month names in UTC, whatever the server's locale
			// and time zone are.
			event.eventDate = Utils.parseDate(time.replaceAll("\\s+", " "), EVENT_TIME_PATTERN, Locale.ENGLISH,
					TimeZone.getTimeZone("UTC"));
		}
	}

	private void readFile(FileItem item, CameraEvent event) throws IOException {
		log.debug("Event request file of type " + item.getContentType());
		// An image is taken whole with get(). A video is read through a stream, and the item is
		// deleted afterwards, which removes any temporary file behind it. A part of any other type
		// is ignored.
		if (isImage(item.getContentType())) {
			event.snapshot = item.get();
		} else if (isVideo(item.getContentType())) {
			InputStream inputStream = item.getInputStream();
			try {
				event.videoClip = readFully(inputStream);
			} finally {
				inputStream.close();
				item.delete();
			}
		}
	}

	private static boolean isImage(String contentType) {
		return contentType != null && contentType.startsWith("image/");
	}

	private static boolean isVideo(String contentType) {
		// application/octet-stream counts as video, so an untyped file part ends up in videoClip.
		return contentType != null && (contentType.startsWith("video/") || contentType.equals("application/octet-stream"));
	}

	/**
	 * Copies the stream in BUFFER_SIZE chunks until read returns -1. It does not close the stream;
	 * readFile does that.
	 */
	private byte[] readFully(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
			outputStream.write(buffer, 0, read);
		}
		outputStream.flush();
		return outputStream.toByteArray();
	}
}
