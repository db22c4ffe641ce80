/*
 * Unit tests that drive VivotekMotionDetectionEventServlet.handleRequest against mocks and check
 * exactly which collaborator calls it makes. The servlet reads the "id" MAC parameter and looks
 * the device up through LanDeviceDAO. It then reads the query string and, for a multipart body,
 * parses the uploaded items with commons-fileupload. Finally it hands the device id, media bytes
 * and a date taken from the file name to EventService.processEvent. Each test records
 * expectations, calls replayAll, runs the servlet once and ends with verifyAll.
 */
package pl.solrivo.restserver.service.servlet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.shiro.util.ThreadContext;
import org.easymock.EasyMock;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.EventService;
import pl.solrivo.restserver.servlet.VivotekMotionDetectionEventServlet;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest({VivotekMotionDetectionEventServlet.class, ServletFileUpload.class, FileItemFactory.class, ThreadContext.class})
public class VivotekMotionDetectionEventServletTests {

	// The servlet is a real instance; only its collaborators are mocks, and setUp injects them
	// through setters.
	private VivotekMotionDetectionEventServlet servlet;
	private EventService eventService;
	private LanDeviceDAO lanDeviceDAO;
	private HttpServletRequest servletRequest;
	private HttpServletResponse servletResponse;
	
	@Before
	public void setUp(){
		servlet = new VivotekMotionDetectionEventServlet();
		eventService = PowerMock.createMock(EventService.class);
		servlet.setEventService(eventService);
		lanDeviceDAO = PowerMock.createMock(LanDeviceDAO.class);
		servlet.setLanDeviceDAO(lanDeviceDAO);
		// These mocks come from PowerMock.createMock, so replayAll and verifyAll cover them
		// together with the static and constructor mocks. Any call that was not recorded fails the
		// test, which is why no test records a call on servletResponse.
		servletRequest = PowerMock.createMock(HttpServletRequest.class);
		servletResponse = PowerMock.createMock(HttpServletResponse.class);
		// Mocking ServletFileUpload statically makes isMultipartContent a recorded expectation
		// instead of a real header check.
		PowerMock.mockStatic(ServletFileUpload.class);
	}
	
	@Test
	public void testRequestWithSnapshot() throws Exception {
		String macWithColon = "00:02:D1:09:D9:37";
		EasyMock.expect(servletRequest.getParameter("id")).andReturn(macWithColon);
		EasyMock.expect(servletRequest.getQueryString()).andReturn("");
		LanDeviceEntity device = new LanDeviceEntity(1);
		EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac(macWithColon)).andReturn(device);
		
		DiskFileItemFactory fileItemFactory = PowerMock.createMock(DiskFileItemFactory.class);
		// expectNew makes the servlet's own new DiskFileItemFactory() return this mock. That mock
		// is then expected as the constructor argument of ServletFileUpload, so the parser must be
		// built from that factory.
		PowerMock.expectNew(DiskFileItemFactory.class).andReturn(fileItemFactory);
		ServletFileUpload upload = PowerMock.createMock(ServletFileUpload.class);
		PowerMock.expectNew(ServletFileUpload.class, fileItemFactory).andReturn(upload);
		
		EasyMock.expect(ServletFileUpload.isMultipartContent(servletRequest)).andReturn(true);
		
		List<FileItem> fileItems = new ArrayList<FileItem>();
		FileItem item1 = PowerMock.createMock(FileItem.class);
		fileItems.add(item1);
		FileItem item2 = PowerMock.createMock(FileItem.class);
		fileItems.add(item2);
		
		EasyMock.expect(upload.parseRequest(servletRequest)).andReturn(fileItems);
		
		EasyMock.expect(item1.getFieldName()).andReturn("form");
		EasyMock.expect(item2.getFieldName()).andReturn("file");
		EasyMock.expect(item2.getContentType()).andReturn("image/jpeg");
		byte[] snapshot = new byte[5];
		EasyMock.expect(item2.get()).andReturn(snapshot);
		// Only the digits in the name carry the event time: 20120220 is the date and 115756 is
		// 11:57:56.
		EasyMock.expect(item2.getName()).andReturn("0002D109D937_20120220_115756M.jpg");
		
		// The expected Date is built with hour 12 while the file name says 11. The expectation
		// therefore pins down whatever hour adjustment the servlet applies together with
		// Utils.constructDate.
		Date eventDate = Utils.constructDate(2012, 2, 20, 12, 57, 56);
		
		// The 1 given to LanDeviceEntity comes back as the first argument. For an image the
		// snapshot is the third argument and the last argument stays null.
		EasyMock.expect(eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, eventDate, null)).andReturn(null);
		
		PowerMock.replayAll();
		
		servlet.handleRequest(servletRequest, servletResponse);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testRequestWithVideoClip() throws Exception {
		String macWithColon = "00:02:D1:09:D9:37";
		EasyMock.expect(servletRequest.getQueryString()).andReturn("");
		EasyMock.expect(servletRequest.getParameter("id")).andReturn(macWithColon);
		LanDeviceEntity device = new LanDeviceEntity(1);
		EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac(macWithColon)).andReturn(device);
		
		DiskFileItemFactory fileItemFactory = PowerMock.createMock(DiskFileItemFactory.class);
		PowerMock.expectNew(DiskFileItemFactory.class).andReturn(fileItemFactory);
		ServletFileUpload upload = PowerMock.createMock(ServletFileUpload.class);
		PowerMock.expectNew(ServletFileUpload.class, fileItemFactory).andReturn(upload);
		
		EasyMock.expect(ServletFileUpload.isMultipartContent(servletRequest)).andReturn(true);
		
		List<FileItem> fileItems = new ArrayList<FileItem>();
		FileItem item1 = PowerMock.createMock(FileItem.class);
		fileItems.add(item1);
		FileItem item2 = PowerMock.createMock(FileItem.class);
		fileItems.add(item2);
		
		EasyMock.expect(upload.parseRequest(servletRequest)).andReturn(fileItems);
		
		EasyMock.expect(item1.getFieldName()).andReturn("form");
		EasyMock.expect(item2.getFieldName()).andReturn("file");
		// times(2) means the servlet reads the content type of a video item twice. A different
		// number of reads fails verifyAll.
		EasyMock.expect(item2.getContentType()).andReturn("video/mpeg").times(2);
		byte[] videoClip = new byte[5];
		EasyMock.expect(item2.get()).andReturn(videoClip);
		EasyMock.expect(item2.getName()).andReturn("0002D109D937_20120220_120012.mp4");
		// Calling a void method on a mock before replay records it as expected, so the servlet
		// must call delete on the video item exactly once. In the JPEG tests no delete is
		// recorded, so calling it there would fail.
		item2.delete();

		// Here 120012 in the file name becomes hour 13, minute 0, second 12 in the expected date,
		// the same one-hour difference as in the JPEG cases.
		Date eventDate = Utils.constructDate(2012, 2, 20, 13, 00, 12);
		
		EasyMock.expect(eventService.processEvent(1, "MOTION", null, "VIDEO", null, eventDate, videoClip)).andReturn(null);
		
		PowerMock.replayAll();
		
		servlet.handleRequest(servletRequest, servletResponse);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testMacWithColons() throws Exception {
		String macWithColon = "00:02:D1:09:D9:37";
		EasyMock.expect(servletRequest.getQueryString()).andReturn("");
		EasyMock.expect(servletRequest.getParameter("id")).andReturn(macWithColon);
		LanDeviceEntity device = new LanDeviceEntity(1);
		EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac(macWithColon)).andReturn(device);
		
		DiskFileItemFactory fileItemFactory = PowerMock.createMock(DiskFileItemFactory.class);
		PowerMock.expectNew(DiskFileItemFactory.class).andReturn(fileItemFactory);
		ServletFileUpload upload = PowerMock.createMock(ServletFileUpload.class);
		PowerMock.expectNew(ServletFileUpload.class, fileItemFactory).andReturn(upload);
		
		EasyMock.expect(ServletFileUpload.isMultipartContent(servletRequest)).andReturn(true);
		
		List<FileItem> fileItems = new ArrayList<FileItem>();
		FileItem item1 = PowerMock.createMock(FileItem.class);
		fileItems.add(item1);
		FileItem item2 = PowerMock.createMock(FileItem.class);
		fileItems.add(item2);
		
		EasyMock.expect(upload.parseRequest(servletRequest)).andReturn(fileItems);
		
		EasyMock.expect(item1.getFieldName()).andReturn("form");
		EasyMock.expect(item2.getFieldName()).andReturn("file");
		EasyMock.expect(item2.getContentType()).andReturn("image/jpeg");
		byte[] snapshot = new byte[5];
		EasyMock.expect(item2.get()).andReturn(snapshot);
		EasyMock.expect(item2.getName()).andReturn("evt20120220_115756.log");

		Date eventDate = Utils.constructDate(2012, 2, 20, 12, 57, 56);
		
		EasyMock.expect(eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, eventDate, null)).andReturn(null);
		
		PowerMock.replayAll();
		
		servlet.handleRequest(servletRequest, servletResponse);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testMacWithDashes() throws Exception {
		String macWithDashes = "00-02-D1-09-D9-37";
		EasyMock.expect(servletRequest.getQueryString()).andReturn("");
		EasyMock.expect(servletRequest.getParameter("id")).andReturn(macWithDashes);
		LanDeviceEntity device = new LanDeviceEntity(1);
		String macWithColon = "00:02:D1:09:D9:37";
		// The DAO expectation uses the colon form, so looking up "00-02-D1-09-D9-37" unchanged
		// would be an unexpected call.
		EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac(macWithColon)).andReturn(device);
		
		DiskFileItemFactory fileItemFactory = PowerMock.createMock(DiskFileItemFactory.class);
		PowerMock.expectNew(DiskFileItemFactory.class).andReturn(fileItemFactory);
		ServletFileUpload upload = PowerMock.createMock(ServletFileUpload.class);
		PowerMock.expectNew(ServletFileUpload.class, fileItemFactory).andReturn(upload);
		
		EasyMock.expect(ServletFileUpload.isMultipartContent(servletRequest)).andReturn(true);
		
		List<FileItem> fileItems = new ArrayList<FileItem>();
		FileItem item1 = PowerMock.createMock(FileItem.class);
		fileItems.add(item1);
		FileItem item2 = PowerMock.createMock(FileItem.class);
		fileItems.add(item2);
		
		EasyMock.expect(upload.parseRequest(servletRequest)).andReturn(fileItems);
		
		EasyMock.expect(item1.getFieldName()).andReturn("form");
		EasyMock.expect(item2.getFieldName()).andReturn("file");
		EasyMock.expect(item2.getContentType()).andReturn("image/jpeg");
		byte[] snapshot = new byte[5];
		EasyMock.expect(item2.get()).andReturn(snapshot);
		EasyMock.expect(item2.getName()).andReturn("0002D109D937_20120220_115756M.jpg");
		
		Date eventDate = Utils.constructDate(2012, 2, 20, 12, 57, 56);
		
		EasyMock.expect(eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, eventDate, null)).andReturn(null);
		
		PowerMock.replayAll();
		
		servlet.handleRequest(servletRequest, servletResponse);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testMacWithoutAnySeparators() throws Exception {
		String macWithoutSeparator = "0002D109D937";
		EasyMock.expect(servletRequest.getQueryString()).andReturn("");
		EasyMock.expect(servletRequest.getParameter("id")).andReturn(macWithoutSeparator);
		LanDeviceEntity device = new LanDeviceEntity(1);
		String macWithColon = "00:02:D1:09:D9:37";
		EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac(macWithColon)).andReturn(device);
		
		DiskFileItemFactory fileItemFactory = PowerMock.createMock(DiskFileItemFactory.class);
		PowerMock.expectNew(DiskFileItemFactory.class).andReturn(fileItemFactory);
		ServletFileUpload upload = PowerMock.createMock(ServletFileUpload.class);
		PowerMock.expectNew(ServletFileUpload.class, fileItemFactory).andReturn(upload);
		
		EasyMock.expect(ServletFileUpload.isMultipartContent(servletRequest)).andReturn(true);
		
		List<FileItem> fileItems = new ArrayList<FileItem>();
		FileItem item1 = PowerMock.createMock(FileItem.class);
		fileItems.add(item1);
		FileItem item2 = PowerMock.createMock(FileItem.class);
		fileItems.add(item2);
		
		EasyMock.expect(upload.parseRequest(servletRequest)).andReturn(fileItems);
		
		EasyMock.expect(item1.getFieldName()).andReturn("form");
		EasyMock.expect(item2.getFieldName()).andReturn("file");
		EasyMock.expect(item2.getContentType()).andReturn("image/jpeg");
		byte[] snapshot = new byte[5];
		EasyMock.expect(item2.get()).andReturn(snapshot);
		EasyMock.expect(item2.getName()).andReturn("0002D109D937_20120220_115756M.jpg");
		
		Date eventDate = Utils.constructDate(2012, 2, 20, 12, 57, 56);
		
		EasyMock.expect(eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, eventDate, null)).andReturn(null);
		
		PowerMock.replayAll();
		
		servlet.handleRequest(servletRequest, servletResponse);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testForUnknownDevice() throws Exception {
		String mac = "00:02:D1:09:D9:37";
		EasyMock.expect(servletRequest.getParameter("id")).andReturn(mac);
		EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac(mac)).andReturn(null);
		PowerMock.replayAll();
		
		servlet.handleRequest(servletRequest, servletResponse);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testNoneFileItems() throws Exception {
		String mac = "00:02:D1:09:D9:37";
		EasyMock.expect(servletRequest.getQueryString()).andReturn("");
		EasyMock.expect(servletRequest.getParameter("id")).andReturn(mac);
		LanDeviceEntity device = new LanDeviceEntity(1);
		EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac(mac)).andReturn(device);
		
		DiskFileItemFactory fileItemFactory = PowerMock.createMock(DiskFileItemFactory.class);
		PowerMock.expectNew(DiskFileItemFactory.class).andReturn(fileItemFactory);
		ServletFileUpload upload = PowerMock.createMock(ServletFileUpload.class);
		PowerMock.expectNew(ServletFileUpload.class, fileItemFactory).andReturn(upload);
		
		EasyMock.expect(ServletFileUpload.isMultipartContent(servletRequest)).andReturn(true);
		
		List<FileItem> fileItems = new ArrayList<FileItem>();
		FileItem item1 = PowerMock.createMock(FileItem.class);
		fileItems.add(item1);
		FileItem item2 = PowerMock.createMock(FileItem.class);
		fileItems.add(item2);
		
		EasyMock.expect(upload.parseRequest(servletRequest)).andReturn(fileItems);
		
		EasyMock.expect(item1.getFieldName()).andReturn("form");
		EasyMock.expect(item2.getFieldName()).andReturn("form");
		
		// A null date shows that the event time only comes from an uploaded file's name.
		EasyMock.expect(eventService.processEvent(1, "MOTION", null, "VIDEO", null, null, null)).andReturn(null);
		
		PowerMock.replayAll();
		
		servlet.handleRequest(servletRequest, servletResponse);
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testNoMultipartRequest() throws Exception {
		String mac = "00:02:D1:09:D9:37";
		EasyMock.expect(servletRequest.getQueryString()).andReturn("");
		EasyMock.expect(servletRequest.getParameter("id")).andReturn(mac);
		LanDeviceEntity device = new LanDeviceEntity(1);
		EasyMock.expect(lanDeviceDAO.findNotDeletedLanDeviceByMac(mac)).andReturn(device);
		
		// No expectNew or parseRequest is recorded in this test, so the servlet must not parse the
		// body when this check returns false.
		EasyMock.expect(ServletFileUpload.isMultipartContent(servletRequest)).andReturn(false);
		
		// The same all-null call as in testNoneFileItems: a missing body and a body without a
		// "file" item end up the same way.
		EasyMock.expect(eventService.processEvent(1, "MOTION", null, "VIDEO", null, null, null)).andReturn(null);
		
		PowerMock.replayAll();
		
		servlet.handleRequest(servletRequest, servletResponse);
		
		PowerMock.verifyAll();
	}
}
