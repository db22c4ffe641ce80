package pl.solrivo.restserver.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.hm.WebViewer.shared.model.Eventlog;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.restserver.db.dao.EventlogDAO;
import pl.solrivo.restserver.db.main.EventlogEntity;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.Utils;

/**
 * Unit tests for EventlogServiceImpl
 *
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest(EventlogServiceImpl.class)
public class EventlogServiceImplTests {

    private EventlogServiceImpl eventlogService;

    private AuthenticationUtils authUtils;
    private EventlogDAO eventlogDAO;

    @Before
    public void setUp() {
        // A fresh service and fresh mocks for each test, so expectations never carry over between
        // tests.
        eventlogService = new EventlogServiceImpl();

        authUtils = PowerMock.createMock(AuthenticationUtils.class);
        eventlogService.setAuthUtils(authUtils);
        eventlogDAO = PowerMock.createMock(EventlogDAO.class);
        eventlogService.setEventlogDAO(eventlogDAO);
    }

    /**
     * Tests for the getEventlogs() operation.
     */
    @Test
    public void testGetEventlogsSuccess() throws InvalidSessionException {
        // Made while the mock is still recording, so this is an expected call. getEventlogs must
        // check for the ADMIN role exactly once, or verifyAll fails.
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        List<EventlogEntity> eventlogs = new ArrayList<EventlogEntity>();

        EventlogEntity eventlog1 = new EventlogEntity();
        eventlog1.setEventId(1);
        eventlog1.setSource("GD");
        eventlog1.setSourceMac("00:1A:B6:00:0E:9A");
        eventlog1.setSourceIp("192.168.21.18");
        eventlog1.setEventType("CONNECT");
        eventlog1.setTimestamp(Utils.constructDate(2011, 6, 10, 11, 43, 44));
        eventlog1.setStatus(null);
        eventlog1.setDescription(null);
        eventlogs.add(eventlog1);

        EventlogEntity eventlog2 = new EventlogEntity();
        eventlog2.setEventId(1);
        eventlog2.setSource("GD");
        eventlog2.setSourceMac("00:1A:B6:00:0E:9A");
        eventlog2.setSourceIp("192.168.21.18");
        eventlog2.setEventType("ACTIVATE");
        eventlog2.setTimestamp(Utils.constructDate(2011, 6, 10, 11, 43, 44));
        eventlog2.setStatus("OK");
        eventlog2.setDescription(null);
        eventlogs.add(eventlog2);

        EventlogEntity eventlog3 = new EventlogEntity();
        eventlog3.setEventId(1);
        eventlog3.setSource("LD");
        eventlog3.setSourceMac("00:1A:B6:00:0E:9A");
        eventlog3.setSourceIp("192.168.21.18");
        eventlog3.setEventType("CONFIGURE");
        eventlog3.setTimestamp(Utils.constructDate(2011, 6, 10, 11, 43, 44));
        eventlog3.setStatus("ERROR");
        eventlog3.setDescription("Error message");
        eventlogs.add(eventlog3);

        EasyMock.expect(eventlogDAO.findEventlogs()).andReturn(eventlogs);

        // Switches every mock made with PowerMock.createMock from recording to replay. All
        // expectations must be recorded before this line, and the service calls must come after
        // it.
        PowerMock.replayAll();

        List<Eventlog> expectedResponse = new ArrayList<Eventlog>();

        Eventlog dto1 = new Eventlog();
        dto1.setEventId(1);
        dto1.setSource("GD");
        dto1.setSourceMac("00:1A:B6:00:0E:9A");
        dto1.setSourceIp("192.168.21.18");
        dto1.setEventType("CONNECT");
        dto1.setTimestamp(Utils.constructDate(2011, 6, 10, 11, 43, 44));
        dto1.setStatus(null);
        dto1.setDescription(null);
        expectedResponse.add(dto1);

        Eventlog dto2 = new Eventlog();
        dto2.setEventId(1);
        dto2.setSource("GD");
        dto2.setSourceMac("00:1A:B6:00:0E:9A");
        dto2.setSourceIp("192.168.21.18");
        dto2.setEventType("ACTIVATE");
        dto2.setTimestamp(Utils.constructDate(2011, 6, 10, 11, 43, 44));
        dto2.setStatus("OK");
        dto2.setDescription(null);
        expectedResponse.add(dto2);

        Eventlog dto3 = new Eventlog();
        dto3.setEventId(1);
        dto3.setSource("LD");
        dto3.setSourceMac("00:1A:B6:00:0E:9A");
        dto3.setSourceIp("192.168.21.18");
        dto3.setEventType("CONFIGURE");
        dto3.setTimestamp(Utils.constructDate(2011, 6, 10, 11, 43, 44));
        dto3.setStatus("ERROR");
        dto3.setDescription("Error message");
        expectedResponse.add(dto3);

        List<Eventlog> response = eventlogService.getEventlogs();

        // List equality depends on order and on Eventlog.equals. The service must keep the DAO's
        // order and copy every field, nulls included.
        Assert.assertEquals(expectedResponse, response);

        // Fails if any recorded call, such as the role check or findEventlogs, did not happen.
        PowerMock.verifyAll();
    }

    @Test
    public void testGetEventlogsSuccessEmptyList() throws InvalidSessionException {
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        List<EventlogEntity> eventlogs = new ArrayList<EventlogEntity>();

        // An empty DAO result must map to an empty list, not to null.
        EasyMock.expect(eventlogDAO.findEventlogs()).andReturn(eventlogs);

        PowerMock.replayAll();

        List<Eventlog> expectedResponse = new ArrayList<Eventlog>();

        List<Eventlog> response = eventlogService.getEventlogs();

        Assert.assertEquals(expectedResponse, response);

        PowerMock.verifyAll();
    }

    @Test
    public void testGetEventlogsFailure() throws InvalidSessionException {
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        // A null result from the DAO is expected to come back from the service as null, not as an
        // empty list.
        EasyMock.expect(eventlogDAO.findEventlogs()).andReturn(null);

        PowerMock.replayAll();

        List<Eventlog> expectedResponse = null;

        List<Eventlog> response = eventlogService.getEventlogs();

        Assert.assertEquals(expectedResponse, response);

        PowerMock.verifyAll();
    }

    @Test
    public void testRegisterGCEventlog() throws Exception {
        Date date = Utils.constructDate(2011, 6, 10, 11, 43, 44);
        // Only works because of @PrepareForTest on the service class. The next `new Date()` inside
        // EventlogServiceImpl returns this fixed date, so the entity's timestamp can be compared
        // exactly. verifyAll fails if that constructor is never called.
        PowerMock.expectNew(Date.class).andReturn(date);

        EventlogEntity newEventlog = new EventlogEntity();
        newEventlog.setEventId(null);
        newEventlog.setSource("GC");
        newEventlog.setSourceMac("00:1A:B6:00:0E:9A");
        newEventlog.setSourceIp("192.168.21.18");
        newEventlog.setEventType("CONNECT");
        newEventlog.setTimestamp(date);
        newEventlog.setStatus("OK");
        newEventlog.setDescription("message");

        // The returned entity only satisfies the DAO's return type. Nothing in this test inspects
        // it.
        EventlogEntity savedEventlog = new EventlogEntity();
        savedEventlog.setEventId(1);
        savedEventlog.setSource("GC");
        savedEventlog.setSourceMac("00:1A:B6:00:0E:9A");
        savedEventlog.setSourceIp("192.168.21.18");
        savedEventlog.setEventType("CONNECT");
        savedEventlog.setTimestamp(date);
        savedEventlog.setStatus("OK");
        savedEventlog.setDescription("message");

        // Arguments are matched with EventlogEntity.equals. The service must build an entity with
        // a null id, source "GC" taken from the GCEventType, and the fixed timestamp, with every
        // other field passed through.
        EasyMock.expect(eventlogDAO.createEventlogWithTransaction(newEventlog)).andReturn(savedEventlog);

        PowerMock.replayAll();

        // There is no recorded ensureHasRole call, and the mock is not a nice mock. Any call to
        // authUtils during registerEventlog would fail the test, so registering must not do a role
        // check.
        eventlogService.registerEventlog(GCEventType.CONNECT, "00:1A:B6:00:0E:9A", "192.168.21.18", "OK", "message");

        PowerMock.verifyAll();
    }

    @Test
    public void testRegisterGCEventlogMinimumData() throws Exception {
        Date date = Utils.constructDate(2011, 6, 10, 11, 43, 44);
        PowerMock.expectNew(Date.class).andReturn(date);

        EventlogEntity newEventlog = new EventlogEntity();
        newEventlog.setEventId(null);
        newEventlog.setSource("GC");
        newEventlog.setSourceMac(null);
        newEventlog.setSourceIp(null);
        newEventlog.setEventType("CONNECT");
        newEventlog.setTimestamp(date);
        newEventlog.setStatus(null);
        newEventlog.setDescription(null);

        EventlogEntity savedEventlog = new EventlogEntity();
        savedEventlog.setEventId(1);
        savedEventlog.setSource("GC");
        savedEventlog.setSourceMac(null);
        savedEventlog.setSourceIp(null);
        savedEventlog.setEventType("CONNECT");
        savedEventlog.setTimestamp(date);
        savedEventlog.setStatus(null);
        savedEventlog.setDescription(null);

        EasyMock.expect(eventlogDAO.createEventlogWithTransaction(newEventlog)).andReturn(savedEventlog);

        PowerMock.replayAll();

        // Null MAC, IP, status and description must reach the entity unchanged. Only source, event
        // type and timestamp are filled in by the service.
        eventlogService.registerEventlog(GCEventType.CONNECT, null, null, null, null);

        PowerMock.verifyAll();
    }

    @Test
    public void testRegisterLDEventlog() throws Exception {
        Date date = Utils.constructDate(2011, 6, 10, 11, 43, 44);
        PowerMock.expectNew(Date.class).andReturn(date);

        EventlogEntity newEventlog = new EventlogEntity();
        newEventlog.setEventId(null);
        // The source is derived from the enum type, so LDEventType gives "LD".
        newEventlog.setSource("LD");
        newEventlog.setSourceMac("00:1A:B6:00:0E:9A");
        newEventlog.setSourceIp("192.168.21.18");
        newEventlog.setEventType("CONFIGURE");
        newEventlog.setTimestamp(date);
        newEventlog.setStatus("OK");
        newEventlog.setDescription("message");

        EventlogEntity savedEventlog = new EventlogEntity();
        savedEventlog.setEventId(1);
        savedEventlog.setSource("LD");
        savedEventlog.setSourceMac("00:1A:B6:00:0E:9A");
        savedEventlog.setSourceIp("192.168.21.18");
        savedEventlog.setEventType("CONFIGURE");
        savedEventlog.setTimestamp(date);
        savedEventlog.setStatus("OK");
        savedEventlog.setDescription("message");

        EasyMock.expect(eventlogDAO.createEventlogWithTransaction(newEventlog)).andReturn(savedEventlog);

        PowerMock.replayAll();

        eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:1A:B6:00:0E:9A", "192.168.21.18", "OK", "message");

        PowerMock.verifyAll();
    }

    @Test
    public void testRegisterLDEventlogMinimumData() throws Exception {
        Date date = Utils.constructDate(2011, 6, 10, 11, 43, 44);
        PowerMock.expectNew(Date.class).andReturn(date);

        EventlogEntity newEventlog = new EventlogEntity();
        newEventlog.setEventId(null);
        newEventlog.setSource("LD");
        newEventlog.setSourceMac(null);
        newEventlog.setSourceIp(null);
        newEventlog.setEventType("CONFIGURE");
        newEventlog.setTimestamp(date);
        newEventlog.setStatus(null);
        newEventlog.setDescription(null);

        EventlogEntity savedEventlog = new EventlogEntity();
        savedEventlog.setEventId(1);
        newEventlog.setSource("LD");
        newEventlog.setSourceMac(null);
        newEventlog.setSourceIp(null);
        newEventlog.setEventType("CONFIGURE");
        newEventlog.setTimestamp(date);
        newEventlog.setStatus(null);
        newEventlog.setDescription(null);

        EasyMock.expect(eventlogDAO.createEventlogWithTransaction(newEventlog)).andReturn(savedEventlog);

        PowerMock.replayAll();

        eventlogService.registerEventlog(LDEventType.CONFIGURE, null, null, null, null);

        PowerMock.verifyAll();
    }
}
