/*
 * Unit tests run StatisticsServiceImpl against PowerMock/EasyMock mocks of its DAOs and
 * AuthenticationUtils, checking that each statistics call first demands the ADMIN role and then
 * returns what its DAO yields. Each test records its expected calls: the role check, the DAO query
 * with exact arguments, and sometimes intercepted GregorianCalendar or Date constructions. It then
 * calls replayAll, invokes the service, compares the result and calls verifyAll, so a missing call
 * or an unexpected call fails the test. Per-day and per-hour queries return raw Object[] rows that
 * the service must turn into StatData lists. The private helpers at the end build those rows and
 * the matching expected lists.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.expectNew;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.hm.WebViewer.shared.model.DashboardData;
import pl.solrivo.hm.WebViewer.shared.model.DashboardData.DashboadDataId;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice.LanDeviceConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.Period;
import pl.solrivo.hm.WebViewer.shared.model.StatData;
import pl.solrivo.hm.WebViewer.shared.model.StatisticsType;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.EventlogDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.ReportingdateDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.AuthenticationUtils.Role;
import pl.solrivo.restserver.test.rest.Utils;

/**
 * PowerMockRunner together with StatisticsServiceImpl in PrepareForTest lets expectNew replace
 * constructor calls made inside that class, so its "now" can be pinned. Constructions done
 * elsewhere, such as inside Utils when building expected values, are not intercepted and produce
 * real objects.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest(value = { StatisticsServiceImpl.class })
public class StatisticsServiceImplTests {

	// A default (not nice) mock, so during replay any call the test did not record throws. Every
	// test therefore records ensureHasRole(Role.ADMIN) as many times as the service path will
	// invoke it.
	private AuthenticationUtils authUtils;
	// Rebuilt in setUp before every test, so no collaborator or recorded state carries over from
	// one test to the next.
	private StatisticsServiceImpl statisticsService;
	// Backs the registered-user count and the plain and cumulated per-day registration queries.
	private UserDAO userDAO;
	// Backs the activated gateway client count and its plain and cumulated per-day series.
	private GatewayClientDAO gatewayClientDAO;
	// One counting method serves both camera figures, told apart only by the
	// LanDeviceConfigurationStatus argument (OK or MANUAL). It also backs the camera configuration
	// per-day series.
	private LanDeviceDAO lanDeviceDAO;
	// Source of the stored-event figures: event count, total video and image content sizes, and
	// maximum and average video size.
	private EventDAO eventDAO;
	private GatewayDeviceConnectionService gatewayDeviceConnection;
	// Injected into the service, but no test records any call on it. Any call the service made to
	// it during replay would therefore fail as unexpected.
	private ReportingdateDAO reportingdateDAO;
	// Backs the ICE session setup and gateway client connection statistics, in both daily (date
	// range) and hourly (single date) form.
	private EventlogDAO eventlogDAO;

	@Before
	public void setUp() {
		// Plain construction. Every collaborator reaches the service only through the setters that
		// follow.
		statisticsService = new StatisticsServiceImpl();

		// PowerMock.createMock rather than EasyMock's, so the mock is registered for replayAll and
		// verifyAll. A mock made with plain EasyMock would stay in record state and escape
		// verification.
		authUtils = createMock(AuthenticationUtils.class);
		statisticsService.setAuthUtils(authUtils);

		userDAO = createMock(UserDAO.class);
		statisticsService.setUserDAO(userDAO);

		gatewayClientDAO = createMock(GatewayClientDAO.class);
		statisticsService.setGatewayClientDAO(gatewayClientDAO);

		lanDeviceDAO = createMock(LanDeviceDAO.class);
		statisticsService.setLanDeviceDAO(lanDeviceDAO);

		eventDAO = createMock(EventDAO.class);
		statisticsService.setEventDAO(eventDAO);

		gatewayDeviceConnection = createMock(GatewayDeviceConnectionService.class);
		
		// Created and injected like the other DAOs so the service never holds a null reference for
		// it, even though no expectation is set.
		reportingdateDAO = createMock(ReportingdateDAO.class);
		statisticsService.setReportingdateDAO(reportingdateDAO);
		
		eventlogDAO = createMock(EventlogDAO.class);
		statisticsService.setEventlogDAO(eventlogDAO);
	}

	@Test
	public void testGetRegistredUsersCountSuccessfully() throws InvalidSessionException {
		// On a mock in record state this line records an expected call instead of running a check.
		// Default times means the service must call it exactly once with Role.ADMIN before the
		// test can pass verifyAll.
		authUtils.ensureHasRole(Role.ADMIN);
		// The stubbed count flows straight through: the DAO's 5L must come back from the service
		// as Long 5.
		expect(userDAO.countRegistredUsers()).andReturn(5L);
		// Switches every PowerMock-created mock, including any constructor mocks set up with
		// expectNew, from recording to replay. Expectations recorded after this line would be
		// treated as real calls.
		replayAll();

		Assert.assertEquals(Long.valueOf(5), statisticsService.getRegistredUsersCount());

		// Fails if any recorded call, such as the role check or the DAO query, never happened
		// during the service call.
		verifyAll();
	}

	@Test
	public void testGetRegistredUsersCountFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// Null path: a DAO that returns null must make the service return null too, not zero and
		// not an exception.
		expect(userDAO.countRegistredUsers()).andReturn(null);
		replayAll();

		Assert.assertEquals(null, statisticsService.getRegistredUsersCount());

		verifyAll();
	}

	@Test
	public void testGetActivatedGatewayClientsCountSuccessfully() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// Same pass-through pattern as the user count, here for activated gateway clients.
		expect(gatewayClientDAO.countActivatedGatewayClients()).andReturn(5L);
		replayAll();

		Assert.assertEquals(Long.valueOf(5), statisticsService.getActivatedGatewayClientsCount());

		verifyAll();
	}

	@Test
	public void testGetActivatedGatewayClientsCountFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		expect(gatewayClientDAO.countActivatedGatewayClients()).andReturn(null);
		replayAll();

		Assert.assertEquals(null, statisticsService.getActivatedGatewayClientsCount());

		verifyAll();
	}

	@Test
	public void testGetConfiguredCamerasCountSuccessfully() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// Only the OK status is counted as configured. EasyMock matches the enum argument by
		// equals, so a service that asked with MANUAL here would make an unexpected call and fail.
		expect(lanDeviceDAO.countConfiguredCameras(LanDeviceConfigurationStatus.OK)).andReturn(5L);
		replayAll();

		Assert.assertEquals(Long.valueOf(5), statisticsService.getConfiguredCamerasCount());

		verifyAll();
	}

	@Test
	public void testGetConfiguredCamerasCountFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		expect(lanDeviceDAO.countConfiguredCameras(LanDeviceConfigurationStatus.OK)).andReturn(null);
		replayAll();

		Assert.assertEquals(null, statisticsService.getConfiguredCamerasCount());

		verifyAll();
	}

	@Test
	public void testGetManualConfigurationCamerasCountSuccessfully() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// The manual-configuration figure reuses the same DAO method, differing only in the MANUAL
		// status argument.
		expect(lanDeviceDAO.countConfiguredCameras(LanDeviceConfigurationStatus.MANUAL)).andReturn(5L);
		replayAll();

		Assert.assertEquals(Long.valueOf(5), statisticsService.getManualConfigurationCamerasCount());

		verifyAll();
	}

	@Test
	public void testGetManualConfigurationCamerasCountFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		expect(lanDeviceDAO.countConfiguredCameras(LanDeviceConfigurationStatus.MANUAL)).andReturn(null);
		replayAll();

		Assert.assertEquals(null, statisticsService.getManualConfigurationCamerasCount());

		verifyAll();
	}

	@Test
	public void testGetCurrentlyStoredEventsCountSuccessfully() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// Count of stored events, checked for plain pass-through of the DAO value.
		expect(eventDAO.countCurrentlyStoredEvents()).andReturn(5L);
		replayAll();

		Assert.assertEquals(Long.valueOf(5), statisticsService.getCurrentlyStoredEventsCount());

		verifyAll();
	}

	@Test
	public void testGetCurrentlyStoredEventsCountFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		expect(eventDAO.countCurrentlyStoredEvents()).andReturn(null);
		replayAll();

		Assert.assertEquals(null, statisticsService.getCurrentlyStoredEventsCount());

		verifyAll();
	}

	@Test
	public void testGetRecordedVideoContentSizeSuccessfully() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// Total recorded video size uses a Long result like the counts above.
		expect(eventDAO.countRecordedVideoContentSize()).andReturn(5L);
		replayAll();

		Assert.assertEquals(Long.valueOf(5), statisticsService.getRecordedVideoContentSize());

		verifyAll();
	}

	@Test
	public void testGetRecordedVideoContentSizeFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		expect(eventDAO.countRecordedVideoContentSize()).andReturn(null);
		replayAll();

		Assert.assertEquals(null, statisticsService.getRecordedVideoContentSize());

		verifyAll();
	}

	@Test
	public void testGetRecordedImageContentSizeSuccessfully() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// Image content size mirrors the video size test, but against its own DAO method.
		expect(eventDAO.countRecordedImageContentSize()).andReturn(5L);
		replayAll();

		Assert.assertEquals(Long.valueOf(5), statisticsService.getRecordedImageContentSize());

		verifyAll();
	}

	@Test
	public void testGetRecordedImageContentSizeFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		expect(eventDAO.countRecordedImageContentSize()).andReturn(null);
		replayAll();

		Assert.assertEquals(null, statisticsService.getRecordedImageContentSize());

		verifyAll();
	}

	@Test
	public void testGetMaximumSizeOfStoredVideoSuccessfully() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// This figure is an Integer rather than a Long. assertEquals compares boxed values with
		// equals, so Integer.valueOf(5) would not match a Long 5; the service must keep the
		// Integer type.
		expect(eventDAO.getMaximumSizeOfStoredVideo()).andReturn(5);
		replayAll();

		Assert.assertEquals(Integer.valueOf(5), statisticsService.getMaximumSizeOfStoredVideo());

		verifyAll();
	}

	@Test
	public void testGetMaximumSizeOfStoredVideoFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		expect(eventDAO.getMaximumSizeOfStoredVideo()).andReturn(null);
		replayAll();

		Assert.assertEquals(null, statisticsService.getMaximumSizeOfStoredVideo());

		verifyAll();
	}

	@Test
	public void testGetAverageSizeOfStoredVideoSuccessfully() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// A Double passed through unchanged, so exact equality of 5.30 holds without any
		// tolerance.
		expect(eventDAO.getAverageSizeOfStoredVideo()).andReturn(5.30);
		replayAll();

		Assert.assertEquals(Double.valueOf(5.30d), statisticsService.getAverageSizeOfStoredVideo());

		verifyAll();
	}

	@Test
	public void testGetAverageSizeOfStoredVideoFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		expect(eventDAO.getAverageSizeOfStoredVideo()).andReturn(null);
		replayAll();

		Assert.assertEquals(null, statisticsService.getAverageSizeOfStoredVideo());

		verifyAll();
	}

	// JUnit skips this test entirely because of @Ignore; neither setUp nor the body runs.
	@Ignore("stale: it sets up no source of the connected gateway-client count (the gatewayDeviceConnection mock is never injected), yet expects 5 / null / \"10\" from the same set-up")
	@Test
	public void testGetCurrentConnectedGatewayClientsCountSuccessfully() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		replayAll();

		Assert.assertEquals(Integer.valueOf(5), statisticsService.getCurrentConnectedGatewayClientsCount());

		verifyAll();
	}

	@Ignore("stale: it sets up no source of the connected gateway-client count (the gatewayDeviceConnection mock is never injected), yet expects 5 / null / \"10\" from the same set-up")
	@Test
	public void testGetCurrentConnectedGatewayClientsCountFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		replayAll();

		Assert.assertEquals(null, statisticsService.getCurrentConnectedGatewayClientsCount());

		verifyAll();
	}

	@Test
	public void testGetUserRegistrationsPerDayFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// A null Period leads to a DAO call with both bounds null, meaning no date filtering at
		// all. A null row list then comes back as null rather than as an empty list.
		expect(userDAO.getUserRegistrationsPerDay(null, null)).andReturn(null);
		replayAll();

		List<StatData> expectedResponse = null;
		List<StatData> response = statisticsService.getUserRegistrationsPerDay(null);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetUserRegistrationsPerDayForNullPeriod() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// Conversion check: the two rows {date, BigInteger 3} and {date, BigInteger 7} must become
		// StatData items with the same dates, Long counts 3 and 7, and the same order.
		expect(userDAO.getUserRegistrationsPerDay(null, null)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getUserRegistrationsPerDay(null);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetUserRegistrationsPerDayForAllPeriod() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		expect(userDAO.getUserRegistrationsPerDay(null, null)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		// Period.ALL behaves exactly like a null period; both reach the DAO as (null, null).
		List<StatData> response = statisticsService.getUserRegistrationsPerDay(Period.ALL);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetUserRegistrationsPerDayForLastYearPeriod() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		Date dateFrom = Utils.constructDate(2010, 6, 1, 0, 0, 0);
		// The upper bound equals the stubbed current instant, so the window ends at "now" rather
		// than at the end of that day.
		Date dateTo = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		// The service creates two GregorianCalendar instances when it resolves a period. Both are
		// intercepted and return the same fixed instant, so the range it computes depends only on
		// the period and never on the real clock. A third construction inside the service would be
		// unexpected.
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		// Date arguments are matched by Date.equals, so the computed bounds must equal the
		// constructed values to the exact millisecond, time of day included.
		expect(userDAO.getUserRegistrationsPerDay(dateFrom, dateTo)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getUserRegistrationsPerDay(Period.LAST_YEAR);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetUserRegistrationsPerDayForLastMonthPeriod() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		// For LAST_MONTH only the lower bound moves; the upper bound stays at the same stubbed
		// instant used by the yearly case.
		Date dateFrom = Utils.constructDate(2011, 5, 2, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expect(userDAO.getUserRegistrationsPerDay(dateFrom, dateTo)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getUserRegistrationsPerDay(Period.LAST_MONTH);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetUserRegistrationsPerDayForLast7DaysPeriod() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		// LAST_7_DAYS gives the narrowest window. Again only the start differs from the other
		// period tests.
		Date dateFrom = Utils.constructDate(2011, 5, 25, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expect(userDAO.getUserRegistrationsPerDay(dateFrom, dateTo)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getUserRegistrationsPerDay(Period.LAST_7_DAYS);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testCumulatedGetUserRegistrationsPerDayFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// The cumulated variant follows the same null rule as the plain one: a null DAO result
		// becomes a null response.
		expect(userDAO.getCumulatedUserRegistrationsPerDay(null, null)).andReturn(null);
		replayAll();

		List<StatData> expectedResponse = null;
		List<StatData> response = statisticsService.getCumulatedUserRegistrationsPerDay(Period.ALL);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testCumulatedGetUserRegistrationsPerDayForAllPeriod() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// Input and expected lists carry the same 3 and 7, so the running totals must come from
		// the DAO as is. A service that summed them itself would produce 3 and 10 and fail.
		expect(userDAO.getCumulatedUserRegistrationsPerDay(null, null)).andReturn(prepareCumulatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getCumulatedUserRegistrationsPerDay(Period.ALL);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testCumulatedGetUserRegistrationsPerDayForLastYearPeriod() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		Date dateFrom = Utils.constructDate(2010, 6, 1, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		// The cumulated query takes the same period-derived bounds as the plain per-day query,
		// computed from the two pinned calendars.
		expect(userDAO.getCumulatedUserRegistrationsPerDay(dateFrom, dateTo)).andReturn(prepareCumulatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getCumulatedUserRegistrationsPerDay(Period.LAST_YEAR);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testCumulatedGetUserRegistrationsPerDayForLastMonthPeriod() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		Date dateFrom = Utils.constructDate(2011, 5, 2, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expect(userDAO.getCumulatedUserRegistrationsPerDay(dateFrom, dateTo)).andReturn(prepareCumulatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getCumulatedUserRegistrationsPerDay(Period.LAST_MONTH);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testCumulatedGetUserRegistrationsPerDayForLast7DaysPeriod() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		Date dateFrom = Utils.constructDate(2011, 5, 25, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expect(userDAO.getCumulatedUserRegistrationsPerDay(dateFrom, dateTo)).andReturn(prepareCumulatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getCumulatedUserRegistrationsPerDay(Period.LAST_7_DAYS);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetActivatedGatewayClientsPerDayFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// Gateway activations use the ALL period here, so the DAO is called with (null, null) and
		// its null result passes through.
		expect(gatewayClientDAO.getActivatedGatewayClientsPerDay(null, null)).andReturn(null);
		replayAll();

		List<StatData> expectedResponse = null;
		List<StatData> response = statisticsService.getActivatedGatewayClientsPerDay(Period.ALL);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetActivatedGatewayClientsPerDayForAllPeriod() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// Same row-to-StatData conversion, applied to gateway activations instead of
		// registrations.
		expect(gatewayClientDAO.getActivatedGatewayClientsPerDay(null, null)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getActivatedGatewayClientsPerDay(Period.ALL);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetActivatedGatewayClientsPerDayForLastYearPeriod() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		Date dateFrom = Utils.constructDate(2010, 6, 1, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		// The yearly window for activations is derived the same way as for registrations, from the
		// pinned calendar pair.
		expect(gatewayClientDAO.getActivatedGatewayClientsPerDay(dateFrom, dateTo)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getActivatedGatewayClientsPerDay(Period.LAST_YEAR);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetActivatedGatewayClientsPerDayForLastMonthPeriod() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		Date dateFrom = Utils.constructDate(2011, 5, 2, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expect(gatewayClientDAO.getActivatedGatewayClientsPerDay(dateFrom, dateTo)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getActivatedGatewayClientsPerDay(Period.LAST_MONTH);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetActivatedGatewayClientsPerDayForLast7DaysPeriod() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		Date dateFrom = Utils.constructDate(2011, 5, 25, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expect(gatewayClientDAO.getActivatedGatewayClientsPerDay(dateFrom, dateTo)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getActivatedGatewayClientsPerDay(Period.LAST_7_DAYS);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetCumulatedActivatedGatewayClientsPerDayFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// A null cumulated activation series must come back as null.
		expect(gatewayClientDAO.getCumulatedActivatedGatewayClientsPerDay(null, null)).andReturn(null);
		replayAll();

		List<StatData> expectedResponse = null;
		List<StatData> response = statisticsService.getCumulatedActivatedGatewayClientsPerDay(Period.ALL);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetCumulatedActivatedGatewayClientsPerDayForAllPeriod() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// Cumulated activation counts also pass through unchanged: 3 and 7 in, 3 and 7 out.
		expect(gatewayClientDAO.getCumulatedActivatedGatewayClientsPerDay(null, null)).andReturn(prepareCumulatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getCumulatedActivatedGatewayClientsPerDay(Period.ALL);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetCumulatedActivatedGatewayClientsPerDayForLastYearPeriod() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		Date dateFrom = Utils.constructDate(2010, 6, 1, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expect(gatewayClientDAO.getCumulatedActivatedGatewayClientsPerDay(dateFrom, dateTo)).andReturn(prepareCumulatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getCumulatedActivatedGatewayClientsPerDay(Period.LAST_YEAR);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetCumulatedActivatedGatewayClientsPerDayForLastMonthPeriod() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		Date dateFrom = Utils.constructDate(2011, 5, 2, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expect(gatewayClientDAO.getCumulatedActivatedGatewayClientsPerDay(dateFrom, dateTo)).andReturn(prepareCumulatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getCumulatedActivatedGatewayClientsPerDay(Period.LAST_MONTH);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetCumulatedActivatedGatewayClientsPerDayForLast7DaysPeriod() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		Date dateFrom = Utils.constructDate(2011, 5, 25, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expect(gatewayClientDAO.getCumulatedActivatedGatewayClientsPerDay(dateFrom, dateTo)).andReturn(prepareCumulatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getCumulatedActivatedGatewayClientsPerDay(Period.LAST_7_DAYS);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetCameraConfigurationsPerDayFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// Camera configurations per day share the null-result rule with the other series.
		expect(lanDeviceDAO.getCameraConfigurationsPerDay(null, null)).andReturn(null);
		replayAll();

		List<StatData> expectedResponse = null;
		List<StatData> response = statisticsService.getCameraConfigurationsPerDay(Period.ALL);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetCameraConfigurationsPerDayForAllPeriod() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// The camera series uses the daily row shape too: a date first, then a BigInteger count.
		expect(lanDeviceDAO.getCameraConfigurationsPerDay(null, null)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getCameraConfigurationsPerDay(Period.ALL);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetCameraConfigurationsPerDayForLastYearPeriod() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		Date dateFrom = Utils.constructDate(2010, 6, 1, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		// The period bounds for camera configurations come from the same pinned clock as the other
		// series.
		expect(lanDeviceDAO.getCameraConfigurationsPerDay(dateFrom, dateTo)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getCameraConfigurationsPerDay(Period.LAST_YEAR);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetCameraConfigurationsPerDayForLastMonthPeriod() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		Date dateFrom = Utils.constructDate(2011, 5, 2, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expect(lanDeviceDAO.getCameraConfigurationsPerDay(dateFrom, dateTo)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getCameraConfigurationsPerDay(Period.LAST_MONTH);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetCameraConfigurationsPerDayForLast7DaysPeriod() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		Date dateFrom = Utils.constructDate(2011, 5, 25, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expect(lanDeviceDAO.getCameraConfigurationsPerDay(dateFrom, dateTo)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getCameraConfigurationsPerDay(Period.LAST_7_DAYS);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGgetCumulatedCameraConfigurationsPerDayFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// The cumulated camera series returns null when its DAO does.
		expect(lanDeviceDAO.getCumulatedCameraConfigurationsPerDay(null, null)).andReturn(null);
		replayAll();

		List<StatData> expectedResponse = null;
		List<StatData> response = statisticsService.getCumulatedCameraConfigurationsPerDay(Period.ALL);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGgetCumulatedCameraConfigurationsPerDayForAllPeriod() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// Cumulated camera counts are taken as delivered by the DAO, with no further summation.
		expect(lanDeviceDAO.getCumulatedCameraConfigurationsPerDay(null, null)).andReturn(prepareCumulatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getCumulatedCameraConfigurationsPerDay(Period.ALL);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGgetCumulatedCameraConfigurationsPerDayForLastYearPeriod() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		Date dateFrom = Utils.constructDate(2010, 6, 1, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expect(lanDeviceDAO.getCumulatedCameraConfigurationsPerDay(dateFrom, dateTo)).andReturn(prepareCumulatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getCumulatedCameraConfigurationsPerDay(Period.LAST_YEAR);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGgetCumulatedCameraConfigurationsPerDayForLastMonthPeriod() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		Date dateFrom = Utils.constructDate(2011, 5, 2, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expect(lanDeviceDAO.getCumulatedCameraConfigurationsPerDay(dateFrom, dateTo)).andReturn(prepareCumulatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getCumulatedCameraConfigurationsPerDay(Period.LAST_MONTH);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGgetCumulatedCameraConfigurationsPerDayForLast7DaysPeriod() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		Date dateFrom = Utils.constructDate(2011, 5, 25, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expectNew(GregorianCalendar.class).andReturn(Utils.constructGregorianCalendar(2011, 6, 1, 0, 0, 0));
		expect(lanDeviceDAO.getCumulatedCameraConfigurationsPerDay(dateFrom, dateTo)).andReturn(prepareCumulatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getCumulatedCameraConfigurationsPerDay(Period.LAST_7_DAYS);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetDailyIceSessionSetUpCountSuccessfully() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// The explicit range is handed to the DAO unchanged, with no intercepted calendar. The
		// service must not shift or round these dates, or the argument match fails.
		Date dateFrom = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 10, 0, 0, 0);
		expect(eventlogDAO.getDailyIceSessionSetUpCount(dateFrom, dateTo)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getDailyIceSessionSetUpCount(dateFrom, dateTo);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetDailyIceSessionSetUpCountFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		Date dateFrom = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 10, 0, 0, 0);
		// With an explicit range, a null result from the event log DAO still propagates as null.
		expect(eventlogDAO.getDailyIceSessionSetUpCount(dateFrom, dateTo)).andReturn(null);
		replayAll();

		List<StatData> expectedResponse = null;
		List<StatData> response = statisticsService.getDailyIceSessionSetUpCount(dateFrom, dateTo);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetHourlyIceSessionSetUpCountSuccessfullyWithDate() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		Date date = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		// Hourly rows pair an Integer hour with a BigInteger count. Expected items set only hour
		// and count, so 14→3 and 15→7 must arrive with no date set.
		expect(eventlogDAO.getHourlyIceSessionSetUpCount(date)).andReturn(prepareHourlyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareHourlyExpectedTestData();
		List<StatData> response = statisticsService.getHourlyIceSessionSetUpCount(date);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetHourlyIceSessionSetUpCountSuccessfullyWithNullDate() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		Date date = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		// A null date makes the service fall back to new Date(). That construction is intercepted
		// to return the fixed date, so the DAO call matches exactly.
		expectNew(Date.class).andReturn(date);
		expect(eventlogDAO.getHourlyIceSessionSetUpCount(date)).andReturn(prepareHourlyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareHourlyExpectedTestData();
		List<StatData> response = statisticsService.getHourlyIceSessionSetUpCount(null);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetHourlyIceSessionSetUpCountFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		Date date = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		// For a given date, a null hourly result is returned as null.
		expect(eventlogDAO.getHourlyIceSessionSetUpCount(date)).andReturn(null);
		replayAll();

		List<StatData> expectedResponse = null;
		List<StatData> response = statisticsService.getHourlyIceSessionSetUpCount(date);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetDailyGatewayClientConnectionsCountSuccessfully() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		Date dateFrom = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 10, 0, 0, 0);
		// Daily gateway client connections follow the same explicit-range pass-through as the ICE
		// session counts.
		expect(eventlogDAO.getDailyGatewayClientConnectionsCount(dateFrom, dateTo)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getDailyGatewayClientConnectionsCount(dateFrom, dateTo);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetDailyGatewayClientConnectionsCountFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		Date dateFrom = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 10, 0, 0, 0);
		expect(eventlogDAO.getDailyGatewayClientConnectionsCount(dateFrom, dateTo)).andReturn(null);
		replayAll();

		List<StatData> expectedResponse = null;
		List<StatData> response = statisticsService.getDailyGatewayClientConnectionsCount(dateFrom, dateTo);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetHourlyGatewayClientConnectionsCountSuccessfullyWithDate() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		Date date = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		// Hourly gateway connection rows go through the same hour/count conversion as the ICE
		// hourly series.
		expect(eventlogDAO.getHourlyGatewayClientConnectionsCount(date)).andReturn(prepareHourlyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareHourlyExpectedTestData();
		List<StatData> response = statisticsService.getHourlyGatewayClientConnectionsCount(date);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetHourlyGatewayClientConnectionsCountSuccessfullyWithNullDate() throws Exception {
		authUtils.ensureHasRole(Role.ADMIN);
		Date date = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		// As with ICE sessions, a missing date is replaced by a freshly constructed, here
		// intercepted, Date.
		expectNew(Date.class).andReturn(date);
		expect(eventlogDAO.getHourlyGatewayClientConnectionsCount(date)).andReturn(prepareHourlyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareHourlyExpectedTestData();
		List<StatData> response = statisticsService.getHourlyGatewayClientConnectionsCount(null);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetHourlyGatewayClientConnectionsCountFailure() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		Date date = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		expect(eventlogDAO.getHourlyGatewayClientConnectionsCount(date)).andReturn(null);
		replayAll();

		List<StatData> expectedResponse = null;
		List<StatData> response = statisticsService.getHourlyGatewayClientConnectionsCount(date);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Ignore("stale: it sets up no source of the connected gateway-client count (the gatewayDeviceConnection mock is never injected), yet expects 5 / null / \"10\" from the same set-up")
	@Test
	public void testGetDashboardData() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// Raises the recorded role check to eleven calls. The ten dashboard entries plus one fits
		// one check by the dashboard method itself and one in each per-figure getter it calls.
		expectLastCall().times(11);
		expect(userDAO.countRegistredUsers()).andReturn(1L);
		expect(gatewayClientDAO.countActivatedGatewayClients()).andReturn(2L);
		expect(lanDeviceDAO.countConfiguredCameras(LanDeviceConfigurationStatus.OK)).andReturn(3L);
		// A null figure must appear as an entry whose value is null, not the string "null".
		expect(lanDeviceDAO.countConfiguredCameras(LanDeviceConfigurationStatus.MANUAL)).andReturn(null);
		expect(eventDAO.countCurrentlyStoredEvents()).andReturn(5L);
		expect(eventDAO.countRecordedVideoContentSize()).andReturn(6L);
		expect(eventDAO.countRecordedImageContentSize()).andReturn(7L);
		expect(eventDAO.getMaximumSizeOfStoredVideo()).andReturn(8);
		// The Double 9d is expected to become the text "9.0", which is Double's own string form.
		expect(eventDAO.getAverageSizeOfStoredVideo()).andReturn(9d);
		replayAll();

		// Order matters: List.equals compares entries pairwise, so the service must emit the
		// figures in this sequence.
		List<DashboardData> expectedResponse = new ArrayList<DashboardData>();
		expectedResponse.add(createDashboardData(DashboadDataId.REGISTERED_USERS_COUNT, "1"));
		expectedResponse.add(createDashboardData(DashboadDataId.ACTIVATED_GCS_COUNT, "2"));
		expectedResponse.add(createDashboardData(DashboadDataId.CONFIGURED_CAMERAS_COUNT, "3"));
		expectedResponse.add(createDashboardData(DashboadDataId.MANUAL_CONFIGURATION_CAMERAS_COUNT, null));
		expectedResponse.add(createDashboardData(DashboadDataId.CURRENTLY_STORED_EVENTS_COUNT, "5"));
		expectedResponse.add(createDashboardData(DashboadDataId.RECORDED_VIDEO_CONTENT_SIZE, "6"));
		expectedResponse.add(createDashboardData(DashboadDataId.RECORDED_IMAGE_CONTENT_SIZE, "7"));
		expectedResponse.add(createDashboardData(DashboadDataId.MAXIMUM_SIZE_OF_STORED_VIDEO, "8"));
		expectedResponse.add(createDashboardData(DashboadDataId.AVERAGE_SIZE_OF_STORED_VIDEO, "9.0"));
		expectedResponse.add(createDashboardData(DashboadDataId.CURRENTLY_CONNECTED_GCS_COUNT, "10"));

		List<DashboardData> response = statisticsService.getDashboardData();
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetAggregatedUsersRegistrationsStatistics() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		// Two role checks are recorded: one by the getStatistics dispatcher and one by the
		// specific getter it delegates to.
		expectLastCall().times(2);
		expect(userDAO.getUserRegistrationsPerDay(null, null)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		// The arguments are statistics type, period, dateFrom, dateTo, single date and hourly
		// flag. For user registrations only the type and the period drive the choice, and ALL maps
		// to (null, null).
		List<StatData> response = statisticsService.getStatistics(StatisticsType.AGGREGATED_USER_REGISTRATIONS_PER_DAY, Period.ALL, null, null, null,
				false);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetCumulatedUsersRegistrationsStatistics() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		expectLastCall().times(2);
		expect(userDAO.getCumulatedUserRegistrationsPerDay(null, null)).andReturn(prepareCumulatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getStatistics(StatisticsType.CUMULATED_USER_REGISTRATIONS_PER_DAY, Period.ALL, null, null, null,
				false);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetAggregatedGcActivationsStatistics() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		expectLastCall().times(2);
		expect(gatewayClientDAO.getActivatedGatewayClientsPerDay(null, null)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getStatistics(StatisticsType.AGGREGATED_GC_ACITIVATIONS_PER_DAY, Period.ALL, null, null, null,
				false);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetCumulatedGcActivationsStatistics() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		expectLastCall().times(2);
		// The dispatcher routes CUMULATED_GC_ACITIVATIONS_PER_DAY, spelled as the enum defines it,
		// to the cumulated gateway query.
		expect(gatewayClientDAO.getCumulatedActivatedGatewayClientsPerDay(null, null)).andReturn(prepareCumulatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getStatistics(StatisticsType.CUMULATED_GC_ACITIVATIONS_PER_DAY, Period.ALL, null, null, null,
				false);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetAggregatedCameraConfigurationsStatistics() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		expectLastCall().times(2);
		// Camera configuration statistics reach lanDeviceDAO through the dispatcher with unbounded
		// dates.
		expect(lanDeviceDAO.getCameraConfigurationsPerDay(null, null)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getStatistics(StatisticsType.AGGREGATED_CAMERA_CONFIGURATIONS_PER_DAY, Period.ALL, null, null,
				null, false);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetCumulatedCameraConfigurationsStatistics() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		expectLastCall().times(2);
		expect(lanDeviceDAO.getCumulatedCameraConfigurationsPerDay(null, null)).andReturn(prepareCumulatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getStatistics(StatisticsType.CUMULATED_CAMERA_CONFIGURATIONS_PER_DAY, Period.ALL, null, null,
				null, false);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetHourlyIceSetupStatistics() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		expectLastCall().times(2);
		Date date = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		// The explicit date is passed through to the hourly DAO call, so no Date construction is
		// intercepted in this test.
		expect(eventlogDAO.getHourlyIceSessionSetUpCount(date)).andReturn(prepareHourlyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareHourlyExpectedTestData();
		// A true flag selects the hourly path, which reads only the single date argument and
		// ignores the period and the range.
		List<StatData> response = statisticsService.getStatistics(StatisticsType.ICE_SESSIONS_SETUP, null, null, null, date, true);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetDailyIceSetupStatistics() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		expectLastCall().times(2);
		// With the flag false and no range given, the daily ICE query receives nulls directly; the
		// dispatcher supplies no default dates.
		expect(eventlogDAO.getDailyIceSessionSetUpCount(null, null)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		List<StatData> response = statisticsService.getStatistics(StatisticsType.ICE_SESSIONS_SETUP, null, null, null, null, false);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetHourlyGcConnectionsStatistics() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		expectLastCall().times(2);
		Date date = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		expect(eventlogDAO.getHourlyGatewayClientConnectionsCount(date)).andReturn(prepareHourlyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareHourlyExpectedTestData();
		List<StatData> response = statisticsService.getStatistics(StatisticsType.GC_CONNECTIONS, null, null, null, date, true);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@Test
	public void testGetDailyGcConnectionsStatistics() throws InvalidSessionException {
		authUtils.ensureHasRole(Role.ADMIN);
		expectLastCall().times(2);
		Date dateFrom = Utils.constructDate(2011, 6, 1, 0, 0, 0);
		Date dateTo = Utils.constructDate(2011, 6, 10, 0, 0, 0);
		expect(eventlogDAO.getDailyGatewayClientConnectionsCount(dateFrom, dateTo)).andReturn(prepareDailyAggregatedTestData());
		replayAll();

		List<StatData> expectedResponse = prepareDailyExpectedTestData();
		// GC_CONNECTIONS on the daily path uses dateFrom and dateTo, not the period, which is null
		// here.
		List<StatData> response = statisticsService.getStatistics(StatisticsType.GC_CONNECTIONS, null, dateFrom, dateTo, null, false);
		Assert.assertEquals(expectedResponse, response);

		verifyAll();
	}

	@After
	public void tearDown() {
		// Drops the mock references after each test. setUp builds new ones before the next test
		// regardless.
		userDAO = null;
		gatewayClientDAO = null;
		lanDeviceDAO = null;
		eventDAO = null;
		gatewayDeviceConnection = null;
		reportingdateDAO = null;
	}

	// Builds the raw daily rows a DAO returns: an Object[] per day holding the date first and a
	// BigInteger count second.
	private List<Object[]> prepareDailyAggregatedTestData() {
		List<Object[]> datas = new ArrayList<Object[]>();

		Date date1 = Utils.constructDate(2011, 6, 15, 0, 0, 0);
		BigInteger data1 = BigInteger.valueOf(3);

		Date date2 = Utils.constructDate(2011, 6, 16, 0, 0, 0);
		BigInteger data2 = BigInteger.valueOf(7);

		Object[] row1 = { date1, data1 };
		Object[] row2 = { date2, data2 };

		datas.add(row1);
		datas.add(row2);

		return datas;
	}

	// Builds the list the service should produce from the daily rows: same dates, counts 3 and 7
	// as Long, same order. Comparison goes through List.equals and StatData's equals.
	private List<StatData> prepareDailyExpectedTestData() {
		List<StatData> datas = new ArrayList<StatData>();

		Date date1 = Utils.constructDate(2011, 6, 15, 0, 0, 0);
		Long data1 = 3L;

		Date date2 = Utils.constructDate(2011, 6, 16, 0, 0, 0);
		Long data2 = 7L;

		StatData row1 = new StatData();
		row1.setDate(date1);
		row1.setCount(data1);

		StatData row2 = new StatData();
		row2.setDate(date2);
		row2.setCount(data2);

		datas.add(row1);
		datas.add(row2);

		return datas;
	}

	// Builds the hourly raw rows, with an Integer hour of 14 or 15 in place of a date, and
	// BigInteger counts.
	private List<Object[]> prepareHourlyAggregatedTestData() {
		List<Object[]> datas = new ArrayList<Object[]>();

		Integer hour1 = 14;
		BigInteger data1 = BigInteger.valueOf(3);

		Integer hour2 = 15;
		BigInteger data2 = BigInteger.valueOf(7);

		Object[] row1 = { hour1, data1 };
		Object[] row2 = { hour2, data2 };

		datas.add(row1);
		datas.add(row2);

		return datas;
	}

	// Builds the expected hourly output: StatData items with hour and Long count set and no date.
	private List<StatData> prepareHourlyExpectedTestData() {
		List<StatData> datas = new ArrayList<StatData>();

		Integer hour1 = 14;
		Long data1 = 3L;

		Integer hour2 = 15;
		Long data2 = 7L;

		StatData row1 = new StatData();
		row1.setHour(hour1);
		row1.setCount(data1);

		StatData row2 = new StatData();
		row2.setHour(hour2);
		row2.setCount(data2);

		datas.add(row1);
		datas.add(row2);

		return datas;
	}

	// Builds the cumulated input rows. They hold the same values as the daily rows, which is why
	// the cumulated tests expect the daily expected list.
	private List<Object[]> prepareCumulatedTestData() {
		List<Object[]> datas = new ArrayList<Object[]>();

		Date date1 = Utils.constructDate(2011, 6, 15, 0, 0, 0);
		BigInteger data1 = BigInteger.valueOf(3);

		Date date2 = Utils.constructDate(2011, 6, 16, 0, 0, 0);
		BigInteger data2 = BigInteger.valueOf(7);

		Object[] row1 = { date1, data1 };
		Object[] row2 = { date2, data2 };

		datas.add(row1);
		datas.add(row2);

		return datas;
	}

	// Builds one expected dashboard entry from an id and its already formatted string value, which
	// may be null.
	private DashboardData createDashboardData(DashboadDataId name, String value) {
		DashboardData data = new DashboardData();
		data.setName(name);
		data.setValue(value);
		return data;
	}
}
