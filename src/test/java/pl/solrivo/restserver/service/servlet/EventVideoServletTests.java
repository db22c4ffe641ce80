/*
 * Unit tests for EventVideoServlet.handleRequest covering four outcomes: an unauthenticated
 * caller, a missing eventId, an event not found for the current user, and a successful hand-off to
 * the file controller. setUp builds a fresh servlet and injects mocks of the DAO, the
 * authentication helper and the file controller through its setters. Each test records the calls
 * it expects, switches all mocks to replay, invokes the servlet, and then uses verifyAll to fail
 * if any recorded call was not made.
 */
package pl.solrivo.restserver.service.servlet;

import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.impl.AuthenticationUtils;
import pl.solrivo.restserver.service.impl.AwsS3Controller;
import pl.solrivo.restserver.servlet.EventVideoServlet;
import pl.solrivo.restserver.test.rest.TestDataUtils;

@RunWith(PowerMockRunner.class)
@PrepareForTest(EventVideoServlet.class)
public class EventVideoServletTests {

	private EventVideoServlet eventVideoServlet;
	private EventDAO eventDAO;
	private AuthenticationUtils authUtils;
	private HttpServletRequest request;
	private HttpServletResponse response;
	private EventsFilesController eventsFilesController;

	@Before
	public void setUp() {
		eventVideoServlet = new EventVideoServlet();
		eventDAO = createMock(EventDAO.class);
		eventVideoServlet.setEventDAO(eventDAO);
		authUtils = createMock(AuthenticationUtils.class);
		eventVideoServlet.setAuthUtils(authUtils);
		request = createMock(HttpServletRequest.class);
		response = createMock(HttpServletResponse.class);
		// The controller mock is built from the concrete AwsS3Controller class but held as the
		// EventsFilesController interface, so class mocking is used here. Only the success path
		// reaches it.
		eventsFilesController = createMock(AwsS3Controller.class);
		eventVideoServlet.setEventsFilesController(eventsFilesController);
	}

	@Test
	public void testCallByNotLoggedUser() throws ServletException, IOException {
		expect(authUtils.isLoggedIn()).andReturn(false);
		// A void call made before replayAll records an expectation, so the servlet must set
		// exactly 401. Because getParameter and the DAO have no expectations, any attempt to read
		// the request or look up an event fails the test.
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		replayAll();
		eventVideoServlet.handleRequest(request, response);
		verifyAll();
	}

	@Test
	public void testEventIdLack() throws ServletException, IOException {
		expect(authUtils.isLoggedIn()).andReturn(true);
		// A null eventId must stop processing with 404 before the user id is fetched, because
		// getCurrentUserId has no expectation in this test.
		expect(request.getParameter("eventId"))
				.andReturn(null);
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		replayAll();
		eventVideoServlet.handleRequest(request, response);
		verifyAll();
	}

	@Test
	public void testNotFoundEvent() throws ServletException, IOException {
		expect(authUtils.isLoggedIn()).andReturn(true);
		expect(request.getParameter("eventId"))
				.andReturn("1");
		expect(authUtils.getCurrentUserId()).andReturn(1);
		// The request string "1" must reach the DAO as event id 1, paired with user id 1 from the
		// authentication helper, so the lookup is scoped to the current user. A null result must
		// produce 404.
		expect(eventDAO.findEventByIdAndUserId(1, 1)).andReturn(null);
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		replayAll();
		eventVideoServlet.handleRequest(request, response);
		verifyAll();
	}

	@Test
	public void testSuccessfulCall() throws ServletException, IOException {
		expect(authUtils.isLoggedIn()).andReturn(true);
		expect(request.getParameter("eventId"))
				.andReturn("1");
		expect(authUtils.getCurrentUserId()).andReturn(1);
		EventEntity event = TestDataUtils.prepareEventEntity();
		expect(eventDAO.findEventByIdAndUserId(1, 1)).andReturn(event);
		// The servlet reads User-Agent on the success path. With the value Mozilla, the second
		// name expected below is wrapped in double quotes.
		expect(request.getHeader("User-Agent"))
				.andReturn("Mozilla");
		// Both names must equal what the servlet derives from the fixture returned by
		// TestDataUtils.prepareEventEntity, so changing that fixture changes these strings. The
		// same request, response and event objects must be passed through to the controller.
		eventsFilesController.downloadVideo(request, response, event,
				"20110411143000_1.mp4",
				"\"hm_TC5633-TCSW-0100h_20110411143000.mp4\"");
		replayAll();
		eventVideoServlet.handleRequest(request, response);
		verifyAll();
	}

	@After
	public void tearDown() {
		eventVideoServlet = null;
		eventDAO = null;
		authUtils = null;
	}
}
