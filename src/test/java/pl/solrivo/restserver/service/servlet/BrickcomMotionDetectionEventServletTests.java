/*
 * Tests that BrickcomMotionDetectionEventServlet.handleRequest builds an event from values held in
 * Shiro's ThreadContext and hands it to EventService.processEvent. ThreadContext is mocked
 * statically and returns a device id, an event date, an event type and two byte arrays. Each test
 * then checks that processEvent receives them together with a mapped event-type string, the fixed
 * "VIDEO" and a null. Only the event type changes between tests, which pins the mapping: "PIR" and
 * null both become "MOTION", and "AD" is passed through.
 */
package pl.solrivo.restserver.service.servlet;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.shiro.util.ThreadContext;
import org.easymock.EasyMock;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.service.EventService;
import pl.solrivo.restserver.servlet.BrickcomMotionDetectionEventServlet;
import pl.solrivo.restserver.test.rest.Utils;

/**
 * Static mocking of ServletFileUpload and ThreadContext works only for classes named here, because
 * PowerMockRunner loads them through its own class loader.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({BrickcomMotionDetectionEventServlet.class, ServletFileUpload.class, FileItemFactory.class, ThreadContext.class})
public class BrickcomMotionDetectionEventServletTests {

    private BrickcomMotionDetectionEventServlet servlet;
    private EventService eventService;
    private HttpServletRequest servletRequest;
    private HttpServletResponse servletResponse;

    // Nothing is recorded on the request or response mocks, so these tests pass only if
    // handleRequest takes all its inputs from ThreadContext. ServletFileUpload is mocked
    // statically with no expectations, so any static call on it would fail a test.
    @Before
    public void setUp() {
        servlet = new BrickcomMotionDetectionEventServlet();
        eventService = PowerMock.createMock(EventService.class);
        servlet.setEventService(eventService);

        servletRequest = PowerMock.createMock(HttpServletRequest.class);
        servletResponse = PowerMock.createMock(HttpServletResponse.class);

        PowerMock.mockStatic(ServletFileUpload.class);
        PowerMock.mockStatic(ThreadContext.class);
    }

    // The key strings must match the servlet's keys character for character, "lanDecviceId"
    // included, or the mocked ThreadContext.get receives a call that was not recorded. The same
    // array instances are returned and expected, so processEvent must get exactly the arrays read
    // from ThreadContext.
    @Test
    public void testWithPirEventType() throws ServletException, IOException {
        EasyMock.expect(ThreadContext.get("lanDecviceId")).andReturn(1);
        Date eventDate = Utils.constructDate(2012, 2, 23, 14, 32, 9);
        EasyMock.expect(ThreadContext.get("lanDeviceEventDate")).andReturn(eventDate);
        EasyMock.expect(ThreadContext.get("lanDeviceEventType")).andReturn("PIR");
        byte[] snapshot = new byte[5];
        EasyMock.expect(ThreadContext.get("lanDeviceSnapshot")).andReturn(snapshot);
        byte[] videoClip = new byte[5];
        EasyMock.expect(ThreadContext.get("lanDeviceVideoClip")).andReturn(videoClip);
        EasyMock.expect(eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, eventDate, videoClip)).andReturn(null);

        PowerMock.replayAll();

        servlet.handleRequest(servletRequest, servletResponse);

        PowerMock.verifyAll();
    }

    // An "AD" event type must reach processEvent as "AD" and not be mapped to "MOTION".
    @Test
    public void testWithAudioEventType() throws ServletException, IOException {
        EasyMock.expect(ThreadContext.get("lanDecviceId")).andReturn(1);
        Date eventDate = Utils.constructDate(2012, 2, 23, 14, 32, 9);
        EasyMock.expect(ThreadContext.get("lanDeviceEventDate")).andReturn(eventDate);
        EasyMock.expect(ThreadContext.get("lanDeviceEventType")).andReturn("AD");
        byte[] snapshot = new byte[5];
        EasyMock.expect(ThreadContext.get("lanDeviceSnapshot")).andReturn(snapshot);
        byte[] videoClip = new byte[5];
        EasyMock.expect(ThreadContext.get("lanDeviceVideoClip")).andReturn(videoClip);
        EasyMock.expect(eventService.processEvent(1, "AD", snapshot, "VIDEO", null, eventDate, videoClip)).andReturn(null);

        PowerMock.replayAll();

        servlet.handleRequest(servletRequest, servletResponse);

        PowerMock.verifyAll();
    }

    // A null event type must fall back to "MOTION", the same value that "PIR" produces.
    @Test
    public void testWithEmptyEventType() throws ServletException, IOException {
        EasyMock.expect(ThreadContext.get("lanDecviceId")).andReturn(1);
        Date eventDate = Utils.constructDate(2012, 2, 23, 14, 32, 9);
        EasyMock.expect(ThreadContext.get("lanDeviceEventDate")).andReturn(eventDate);
        EasyMock.expect(ThreadContext.get("lanDeviceEventType")).andReturn(null);
        byte[] snapshot = new byte[5];
        EasyMock.expect(ThreadContext.get("lanDeviceSnapshot")).andReturn(snapshot);
        byte[] videoClip = new byte[5];
        EasyMock.expect(ThreadContext.get("lanDeviceVideoClip")).andReturn(videoClip);
        EasyMock.expect(eventService.processEvent(1, "MOTION", snapshot, "VIDEO", null, eventDate, videoClip)).andReturn(null);

        PowerMock.replayAll();

        servlet.handleRequest(servletRequest, servletResponse);

        PowerMock.verifyAll();
    }

}
