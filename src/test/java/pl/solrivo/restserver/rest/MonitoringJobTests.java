/*
 * Checks the admin monitoring actions of the WebViewer dispatch, GetEventlogs, GetDashboardData
 * and GetStatistics, against activity a test creates itself. Counters are read before and after
 * the activity and compared with "at least" rather than exact values, since other tests add rows
 * of their own. The three helpers pick one entry out of a returned list and fail with an
 * AssertionError that names the entry when it is absent.
 */
package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.List;

import net.customware.gwt.dispatch.shared.Action;
import net.customware.gwt.dispatch.shared.ActionException;

import org.junit.Test;

import pl.solrivo.hm.WebViewer.shared.model.DashboardData;
import pl.solrivo.hm.WebViewer.shared.model.DashboardData.DashboadDataId;
import pl.solrivo.hm.WebViewer.shared.model.Eventlog;
import pl.solrivo.hm.WebViewer.shared.model.Period;
import pl.solrivo.hm.WebViewer.shared.model.StatData;
import pl.solrivo.hm.WebViewer.shared.model.StatisticsType;
import pl.solrivo.hm.WebViewer.shared.rpc.GetDashboardData;
import pl.solrivo.hm.WebViewer.shared.rpc.GetEventlogs;
import pl.solrivo.hm.WebViewer.shared.rpc.GetStatistics;

/**
 * Admin monitoring through the WebViewer dispatch: GetEventlogs, GetDashboardData and GetStatistics as an
 * administrator, refused to other accounts.
 */
public class MonitoringJobTests {

	private static long dashboardValue(List<DashboardData> data, DashboadDataId id) {
		for (DashboardData item : data) {
			// Enum values are compared by identity; the value is parsed as a long, so a
			// non-numeric value throws NumberFormatException.
			if (item.getName() == id) {
				return Long.parseLong(item.getValue());
			}
		}
		throw new AssertionError(id + " missing in " + data);
	}

	private static Eventlog eventOfType(List<Eventlog> log, String eventType) {
		for (Eventlog event : log) {
			if (eventType.equals(event.getEventType())) {
				return event;
			}
		}
		throw new AssertionError(eventType + " missing in " + log);
	}

	private static long iceSetUpsThisHour(DeviceJobFixture f, String admin) throws Exception {
		List<StatData> hours = f.dispatch(admin, DeviceJobFixture.PASSWORD,
				new GetStatistics(StatisticsType.ICE_SESSIONS_SETUP, null, null, null, null, true)).getStatistics();
		// The hourly ICE statistics hold one entry per hour of the day, and the entry for the
		// current local hour is picked.
		assertEquals(24, hours.size());
		int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		for (StatData hour : hours) {
			if (hour.getHour() == now) {
				return hour.getCount();
			}
		}
		throw new AssertionError("no hour " + now);
	}

	@Test
	public void adminFollowsEventlogDashboardAndStatistics() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String admin = DeviceJobFixture.unique("admin");
		// The second argument makes this account an administrator, which the dispatch calls below
		// need.
		f.user(admin, "admin");
		long users = dashboardValue(f.dispatch(admin, DeviceJobFixture.PASSWORD, new GetDashboardData()).getDashboardDatas(),
				DashboadDataId.REGISTERED_USERS_COUNT);
		long iceSetUps = iceSetUpsThisHour(f, admin);

		// a viewer sets up ICE and reports it
		String viewer = DeviceJobFixture.unique("viewer");
		int[] ids = f.userWithCamera(viewer);
		String gcMac = f.db.queryForObject("SELECT mac FROM gatewayclient WHERE gatewayclient_id = ?", String.class, ids[1]);
		// The viewer's ICE search and the gateway's icestatus report produce the ICESETUP and
		// CLIENTICE events read below.
		f.logIn(viewer).get("/rest/ice/search?gcId=" + ids[1] + "&candidates=c1");
		f.app.client().get("/rest/gc/" + ids[1] + "/icestatus?status=true&icetype=relay");

		List<Eventlog> log = f.dispatch(admin, DeviceJobFixture.PASSWORD,
				new GetEventlogs(null, null, null, gcMac, null, null)).getEventlogs();
		// Filtering by gateway MAC leaves exactly the two events this test caused.
		assertEquals(2, log.size());
		// both rows may fall in one second of eventlog.timestamp (DATETIME): found by type, not by position
		Eventlog iceSetUp = eventOfType(log, "ICESETUP");
		Eventlog clientIce = eventOfType(log, "CLIENTICE");
		assertEquals(gcMac, iceSetUp.getSourceMac());
		assertEquals("GC", iceSetUp.getSource());
		assertEquals(gcMac, clientIce.getSourceMac());
		assertEquals("relay", clientIce.getDescription());
		// The last filter argument narrows the log to one event type.
		assertEquals(1, f.dispatch(admin, DeviceJobFixture.PASSWORD,
				new GetEventlogs(null, null, null, gcMac, null, "CLIENTICE")).getEventlogs().size());

		List<DashboardData> dashboard = f.dispatch(admin, DeviceJobFixture.PASSWORD, new GetDashboardData()).getDashboardDatas();
		// The dashboard returns one entry per DashboadDataId value.
		assertEquals(DashboadDataId.values().length, dashboard.size());
		assertTrue(dashboardValue(dashboard, DashboadDataId.REGISTERED_USERS_COUNT) >= users + 1);
		assertTrue(iceSetUpsThisHour(f, admin) >= iceSetUps + 1);

		List<StatData> days = f.dispatch(admin, DeviceJobFixture.PASSWORD,
				new GetStatistics(StatisticsType.AGGREGATED_USER_REGISTRATIONS_PER_DAY, Period.LAST_7_DAYS, null, null, null, null))
				.getStatistics();
		assertEquals(8, days.size());
		// The test expects the last of the eight daily entries to count at least the two accounts
		// it created.
		assertTrue(days.get(days.size() - 1).getCount() >= 2);
	}

	@Test
	public void monitoringIsRefusedToOtherAccounts() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String user = DeviceJobFixture.unique("operator");
		f.user(user, "operator", "integration");
		for (Action<?> action : new Action<?>[] { new GetDashboardData(), new GetEventlogs(),
				new GetStatistics(StatisticsType.GC_CONNECTIONS, null, null, null, null, true) }) {
			// fail throws AssertionError, which the ActionException catch does not take, so an
			// action that answers a non-admin fails the test.
			try {
				f.dispatch(user, DeviceJobFixture.PASSWORD, action);
				fail(action.getClass().getSimpleName() + " answered a non-admin");
			} catch (ActionException e) {
				// Each refused action reports SESSION_ERROR as its message.
				assertEquals("SESSION_ERROR", e.getMessage());
			}
		}
	}
}
