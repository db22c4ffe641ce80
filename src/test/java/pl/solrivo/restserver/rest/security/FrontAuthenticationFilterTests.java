/*
 * Unit tests for FrontAuthenticationFilter.doFilter, built on PowerMock and EasyMock mocks for the
 * request, response, chain, DAO, driver factory, both entry points and the device driver. Each
 * test records the calls it expects, including static ThreadContext.put calls and constructors
 * invoked inside the filter. It then calls replayAll, runs doFilter once and calls verifyAll,
 * which fails on a missing or unexpected call. The cases cover a malformed MAC, an unknown device,
 * a missing driver, passing through without authentication, and picking the Basic or Digest entry
 * point from the driver's auth type whatever header is sent.
 */
package pl.solrivo.restserver.rest.security;

import static javax.servlet.http.HttpServletResponse.SC_NOT_FOUND;
import static org.easymock.EasyMock.aryEq;
import static org.easymock.EasyMock.eq;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.isA;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.expectNew;
import static org.powermock.api.easymock.PowerMock.mockStatic;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;
import static pl.solrivo.restserver.test.rest.TestDataUtils.prepareLanDeviceEntity;
import static pl.solrivo.restserver.test.rest.Utils.constructDate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.shiro.util.ThreadContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.DigestAuthenticationEntryPoint;

import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.containerserver.landevice.GenericLanDevice.AuthType;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;

/**
 * PrepareForTest lets PowerMock intercept the statics of ServletFileUpload and ThreadContext, and
 * the constructor calls inside FrontAuthenticationFilter that expectNew replaces.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ FrontAuthenticationFilter.class, ServletFileUpload.class, FileItemFactory.class,
		ThreadContext.class })
public class FrontAuthenticationFilterTests {

	// Built directly with its no-argument constructor; its collaborators are injected through the
	// setters in setUp.
	private FrontAuthenticationFilter authenticationFilter;
	private HttpServletRequest servletRequest;
	private HttpServletResponse servletResponse;
	private FilterChain filterChain;
	private LanDeviceDAO lanDeviceDAO;
	private DeviceDriverFactory deviceDriverFactory;
	private BasicAuthenticationEntryPoint basicEntryPoint;
	private DigestAuthenticationEntryPoint digestEntryPoint;
	// Stands in for the driver returned by the factory; getAuthType is the only call the tests
	// expect on it.
	private GenericLanDevice driver;

	// Creates a fresh filter and fresh mocks for each test. The static mocks have to exist before
	// a test records ThreadContext.put or isMultipartContent expectations.
	@Before
	public void setUp() {
		authenticationFilter = new FrontAuthenticationFilter();
		servletRequest = createMock(HttpServletRequest.class);
		servletResponse = createMock(HttpServletResponse.class);
		filterChain = createMock(FilterChain.class);
		lanDeviceDAO = createMock(LanDeviceDAO.class);
		authenticationFilter.setLanDeviceDAO(lanDeviceDAO);
		deviceDriverFactory = createMock(DeviceDriverFactory.class);
		authenticationFilter.setDeviceDriverFactory(deviceDriverFactory);
		basicEntryPoint = createMock(BasicAuthenticationEntryPoint.class);
		authenticationFilter.setBasicEntryPoint(basicEntryPoint);
		digestEntryPoint = createMock(DigestAuthenticationEntryPoint.class);
		authenticationFilter.setDigestEntryPoint(digestEntryPoint);
		driver = createMock(GenericLanDevice.class);
		mockStatic(ServletFileUpload.class);
        mockStatic(ThreadContext.class);
	}

	@Test
	public void testDoFilterIncorrectMac() throws IOException, ServletException {
		// The id has only five octet groups, so the filter answers 404 with no DAO lookup;
		// eventType is still read, so its expectation is required.
		expect(servletRequest.getParameter("id")).andReturn("00:02:D1:06:CD");
		expect(servletRequest.getParameter("eventType")).andReturn("PIR");
		// A void call on a mock in record state registers an expected call instead of doing
		// anything.
		servletResponse.setStatus(SC_NOT_FOUND);
		// replayAll switches every mock, the static ones included, from recording to checking.
		replayAll();
		authenticationFilter.doFilter(servletRequest, servletResponse, filterChain);
		// verifyAll checks that every recorded call, including the 404 status, actually happened.
		verifyAll();
	}

	@Test
	public void testDoFilterNotFoundDevice() throws IOException, ServletException {
		expect(servletRequest.getParameter("id")).andReturn("00:02:D1:06:CD:80");
		expect(servletRequest.getParameter("eventType")).andReturn(null);
		// A null lookup result ends the request with 404, and no ThreadContext.put is expected, so
		// storing event data in this case would fail the test.
		expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
		servletResponse.setStatus(SC_NOT_FOUND);
		replayAll();
		authenticationFilter.doFilter(servletRequest, servletResponse, filterChain);
		verifyAll();
	}

	@Test
	public void testDoFilterNotFoundDeviceDriver() throws IOException, ServletException {
		expect(servletRequest.getParameter("id")).andReturn("00:02:D1:06:CD:80");
		expect(servletRequest.getParameter("eventType")).andReturn(null);
		// The device found here is expected to be stored under lanDecviceId with the value 1.
		LanDeviceEntity device = prepareLanDeviceEntity(true, true, true);
		expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(device);
		// With no driver, the event values are still stored and the response is 404 without
		// reaching the chain.
		expect(deviceDriverFactory.getDriver(device)).andReturn(null);
		// eventType was null in the request, so the stored event type, date, snapshot and clip are
		// all null.
		ThreadContext.put("lanDecviceId", 1);
		ThreadContext.put("lanDeviceEventDate", null);
		ThreadContext.put("lanDeviceSnapshot", null);
		ThreadContext.put("lanDeviceEventType", null);
		ThreadContext.put("lanDeviceVideoClip", null);
		servletResponse.setStatus(SC_NOT_FOUND);
		replayAll();
		authenticationFilter.doFilter(servletRequest, servletResponse, filterChain);
		verifyAll();
	}

	@Test
	public void testDoFilterMacInQueryNoAuthRequired() throws IOException, ServletException {
		expect(servletRequest.getParameter("id")).andReturn("00:02:D1:06:CD:80");
		expect(servletRequest.getParameter("eventType")).andReturn("PIR");
		LanDeviceEntity device = prepareLanDeviceEntity(true, true, true);
		expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(device);
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		// A null auth type with no Authorization header lets the request through to the chain
		// unchanged.
		expect(driver.getAuthType()).andReturn(null);
		expect(servletRequest.getHeader("Authorization")).andReturn(null);
		ThreadContext.put("lanDecviceId", 1);
		ThreadContext.put("lanDeviceEventDate", null);
		ThreadContext.put("lanDeviceSnapshot", null);
		// A query request stores the eventType parameter as given, with null for date, snapshot
		// and clip.
		ThreadContext.put("lanDeviceEventType", "PIR");
		ThreadContext.put("lanDeviceVideoClip", null);
		filterChain.doFilter(servletRequest, servletResponse);
		replayAll();
		authenticationFilter.doFilter(servletRequest, servletResponse, filterChain);
		verifyAll();
	}

	@Test
	public void testDoFilterMacInMultipartWithSnapshotNoAuthRequired() throws Exception {
		// With no id parameter the filter falls back to parsing a multipart body; eventType is not
		// read as a parameter in this path.
		expect(servletRequest.getParameter("id")).andReturn(null);
		expect(ServletFileUpload.isMultipartContent(servletRequest)).andReturn(true);
		DiskFileItemFactory fileItemFactory = createMock(DiskFileItemFactory.class);
		// expectNew hands these mocks to the filter when it constructs a DiskFileItemFactory and
		// then a ServletFileUpload with that factory.
		expectNew(DiskFileItemFactory.class).andReturn(fileItemFactory);
		ServletFileUpload upload = createMock(ServletFileUpload.class);
		expectNew(ServletFileUpload.class, fileItemFactory).andReturn(upload);
		List<FileItem> fileItems = new ArrayList<FileItem>();
		FileItem item1 = createMock(FileItem.class);
		fileItems.add(item1);
		FileItem item2 = createMock(FileItem.class);
		fileItems.add(item2);
		expect(upload.parseRequest(servletRequest)).andReturn(fileItems);
		expect(item1.isFormField()).andReturn(true);
		// The form field carries a query-like string: eventType gives AUDIO, and the id value
		// AC:81:12:25:76:41 is the one passed to the DAO, not the lower-case MAC value.
		expect(item1.getString()).andReturn("eventType=AUDIO&message=id=AC:81:12:25:76:41&SN=AAHB01BB01452&MAC=ac:81:12:25:76:41&TIME=Wed Jan 7 18:21:54 2009");
		expect(item2.isFormField()).andReturn(false);
		expect(item2.getFieldName()).andReturn("file");
		// An image/jpeg file part is taken whole through get() as the snapshot; the filter reads
		// its content type twice.
		expect(item2.getContentType()).andReturn("image/jpeg").times(2);
		byte[] snapshot = new byte[5];
		expect(item2.get()).andReturn(snapshot);
		ThreadContext.put("lanDecviceId", 1);
		// The TIME text 18:21:54 is expected to be stored as 19:21:54 on the same day.
		ThreadContext.put("lanDeviceEventDate", constructDate(2009, 1, 7, 19, 21, 54));
		ThreadContext.put("lanDeviceEventType", "AUDIO");
		ThreadContext.put("lanDeviceSnapshot", snapshot);
		ThreadContext.put("lanDeviceVideoClip", null);
		LanDeviceEntity device = prepareLanDeviceEntity(true, true, true);
		// The lookup comes after parsing, using the id taken from the form field.
		expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("AC:81:12:25:76:41")).andReturn(device);
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		expect(driver.getAuthType()).andReturn(null);
		expect(servletRequest.getHeader("Authorization")).andReturn(null);
		filterChain.doFilter(servletRequest, servletResponse);
		replayAll();
		authenticationFilter.doFilter(servletRequest, servletResponse, filterChain);
		verifyAll();
	}

	@Test
	public void testDoFilterMacInMultipartWithVideoClipNoAuthRequired() throws Exception {
		expect(servletRequest.getParameter("id")).andReturn(null);
		expect(ServletFileUpload.isMultipartContent(servletRequest)).andReturn(true);
		DiskFileItemFactory fileItemFactory = createMock(DiskFileItemFactory.class);
		expectNew(DiskFileItemFactory.class).andReturn(fileItemFactory);
		ServletFileUpload upload = createMock(ServletFileUpload.class);
		expectNew(ServletFileUpload.class, fileItemFactory).andReturn(upload);
		List<FileItem> fileItems = new ArrayList<FileItem>();
		FileItem item1 = createMock(FileItem.class);
		fileItems.add(item1);
		FileItem item2 = createMock(FileItem.class);
		fileItems.add(item2);
		expect(upload.parseRequest(servletRequest)).andReturn(fileItems);
		expect(item1.isFormField()).andReturn(true);
		expect(item1.getString()).andReturn("eventType=AUDIO&message=id=AC:81:12:25:76:41&SN=AAHB01BB01452&MAC=ac:81:12:25:76:41&TIME=Wed Jan 7 18:21:54 2009");
		expect(item2.isFormField()).andReturn(false);
		expect(item2.getFieldName()).andReturn("file");
		// An application/octet-stream part is read as the video clip; its content type is read
		// three times.
		expect(item2.getContentType()).andReturn("application/octet-stream").times(3);
		byte[] videoClip = new byte[128];
		InputStream inputStream = createMock(InputStream.class);
		expect(item2.getInputStream()).andReturn(inputStream);
		// aryEq compares contents, so this zero-filled 256-byte array matches the filter's read
		// buffer, since the mocked read never writes into it.
		byte[] buffer = new byte[256];
		ByteArrayOutputStream outputStream = createMock(ByteArrayOutputStream.class);
		expectNew(ByteArrayOutputStream.class).andReturn(outputStream);
		// Both read expectations share arguments, so EasyMock returns 128 on the first call and -1
		// on the second: one write of 128 bytes, then end of stream.
		expect(inputStream.read(aryEq(buffer), eq(0), eq(256))).andReturn(128);
		outputStream.write(aryEq(buffer), eq(0), eq(128));
		expect(inputStream.read(aryEq(buffer), eq(0), eq(256))).andReturn(-1);
		outputStream.flush();
		// The clip is whatever toByteArray returns; afterwards the stream must be closed and the
		// upload item deleted, both as recorded calls.
		expect(outputStream.toByteArray()).andReturn(videoClip);
		inputStream.close();
		item2.delete();
		ThreadContext.put("lanDecviceId", 1);
		ThreadContext.put("lanDeviceEventDate", constructDate(2009, 1, 7, 19, 21, 54));
		ThreadContext.put("lanDeviceEventType", "AUDIO");
		// With the file part read as a clip, the snapshot is expected as null.
		ThreadContext.put("lanDeviceSnapshot", null);
		ThreadContext.put("lanDeviceVideoClip", videoClip);
		LanDeviceEntity device = prepareLanDeviceEntity(true, true, true);
		expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("AC:81:12:25:76:41")).andReturn(device);
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		expect(driver.getAuthType()).andReturn(null);
		expect(servletRequest.getHeader("Authorization")).andReturn(null);
		filterChain.doFilter(servletRequest, servletResponse);
		replayAll();
		authenticationFilter.doFilter(servletRequest, servletResponse, filterChain);
		verifyAll();
	}
	
	@Test
	public void testDoFilterBasicAuthRequired() throws IOException, ServletException {
		expect(servletRequest.getParameter("id")).andReturn("00:02:D1:06:CD:80");
		expect(servletRequest.getParameter("eventType")).andReturn("PIR");
		LanDeviceEntity device = prepareLanDeviceEntity(true, true, true);
		expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(device);
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		// BASIC with no Authorization header keeps the request from the chain and starts the Basic
		// entry point with an AuthenticationRequiredException.
		expect(driver.getAuthType()).andReturn(AuthType.BASIC);
		expect(servletRequest.getHeader("Authorization")).andReturn(null);
		// The event values are stored even though authentication then fails.
		ThreadContext.put("lanDecviceId", 1);
		ThreadContext.put("lanDeviceEventDate", null);
		ThreadContext.put("lanDeviceSnapshot", null);
		ThreadContext.put("lanDeviceEventType", "PIR");
		ThreadContext.put("lanDeviceVideoClip", null);
		basicEntryPoint.commence(eq(servletRequest), eq(servletResponse), isA(AuthenticationRequiredException.class));
		replayAll();
		authenticationFilter.doFilter(servletRequest, servletResponse, filterChain);
		verifyAll();
	}
	
	@Test
	public void testDoFilterDigestAuthRequired() throws IOException, ServletException {
		expect(servletRequest.getParameter("id")).andReturn("00:02:D1:06:CD:80");
		expect(servletRequest.getParameter("eventType")).andReturn("PIR");
		LanDeviceEntity device = prepareLanDeviceEntity(true, true, true);
		expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(device);
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		expect(driver.getAuthType()).andReturn(AuthType.DIGEST);
		expect(servletRequest.getHeader("Authorization")).andReturn(null);
		ThreadContext.put("lanDecviceId", 1);
		ThreadContext.put("lanDeviceEventDate", null);
		ThreadContext.put("lanDeviceSnapshot", null);
		ThreadContext.put("lanDeviceEventType", "PIR");
		ThreadContext.put("lanDeviceVideoClip", null);
		// Digest is chosen from the driver's auth type because the header is absent.
		digestEntryPoint.commence(eq(servletRequest), eq(servletResponse), isA(AuthenticationRequiredException.class));
		replayAll();
		authenticationFilter.doFilter(servletRequest, servletResponse, filterChain);
		verifyAll();
	}
	
	@Test
	public void testDoFilterUnexpectedBasicAuth() throws IOException, ServletException {
		expect(servletRequest.getParameter("id")).andReturn("00:02:D1:06:CD:80");
		expect(servletRequest.getParameter("eventType")).andReturn("PIR");
		LanDeviceEntity device = prepareLanDeviceEntity(true, true, true);
		expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(device);
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		expect(driver.getAuthType()).andReturn(AuthType.DIGEST);
		// A Basic header sent for a DIGEST device is not accepted; the Digest entry point is
		// started again.
		expect(servletRequest.getHeader("Authorization"))
				.andReturn("Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ==");
		ThreadContext.put("lanDecviceId", 1);
		ThreadContext.put("lanDeviceEventDate", null);
		ThreadContext.put("lanDeviceSnapshot", null);
		ThreadContext.put("lanDeviceEventType", "PIR");
		ThreadContext.put("lanDeviceVideoClip", null);
		digestEntryPoint.commence(eq(servletRequest), eq(servletResponse), isA(AuthenticationRequiredException.class));
		replayAll();
		authenticationFilter.doFilter(servletRequest, servletResponse, filterChain);
		verifyAll();
	}
	
	@Test
	public void testDoFilterUnexpectedDigestAuth() throws IOException, ServletException {
		expect(servletRequest.getParameter("id")).andReturn("00:02:D1:06:CD:80");
		expect(servletRequest.getParameter("eventType")).andReturn("PIR");
		LanDeviceEntity device = prepareLanDeviceEntity(true, true, true);
		expect(lanDeviceDAO.findNotDeletedLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(device);
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		expect(driver.getAuthType()).andReturn(AuthType.BASIC);
		// A well-formed Digest header for a BASIC device is still answered through the Basic entry
		// point.
		String authHeader = "Digest username=\"Mufasa\","
        		+ "realm=\"testrealm@host.com\","
        		+ "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\","
        		+ "uri=\"/dir/index.html\","
        		+ "qop=auth,"
        		+ "nc=00000001,cnonce=\"0a4f113b\","
        		+ "response=\"6629fae49393a05397450978507c4ef1\","
        		+ "opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"";
		expect(servletRequest.getHeader("Authorization"))
				.andReturn(authHeader);
		ThreadContext.put("lanDecviceId", 1);
		ThreadContext.put("lanDeviceEventDate", null);
		ThreadContext.put("lanDeviceSnapshot", null);
		ThreadContext.put("lanDeviceEventType", "PIR");
		ThreadContext.put("lanDeviceVideoClip", null);
		basicEntryPoint.commence(eq(servletRequest), eq(servletResponse), isA(AuthenticationRequiredException.class));
		replayAll();
		authenticationFilter.doFilter(servletRequest, servletResponse, filterChain);
		verifyAll();
	}
	
	// Drops mock references after each test; setUp builds new ones before the next.
	@After
	public void tearDown() {
		servletRequest = null;
		servletResponse = null;
		filterChain = null;
		lanDeviceDAO = null;
		deviceDriverFactory = null;
		basicEntryPoint = null;
		digestEntryPoint = null;
	}

}
