/*
 * Helpers for the unit tests: building Dates from one-based months, and checking captured or
 * returned entities field by field. All comparisons are null-safe. The verify methods return a
 * boolean rather than asserting, and they compare only the fields they list, not the entities' own
 * equals.
 */
package pl.solrivo.restserver.test.rest;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.easymock.Capture;

import pl.solrivo.restserver.db.main.DebuglogEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;

/**
 * Dates and comparisons for the tests.
 */
public class Utils {

	/**
	 * @param month 1 (January) to 12
	 * @return the local midnight of the day
	 */
	public static Date constructDate(int year, int month, int day) {
		// Midnight in the JVM's default time zone, so the exact instant depends on the machine
		// running the test.
		return constructDate(year, month, day, 0, 0, 0);
	}

	/**
	 * @param month 1 (January) to 12
	 * @return the local time given
	 */
	public static Date constructDate(int year, int month, int day, int hour, int minute, int second) {
		return constructGregorianCalendar(year, month, day, hour, minute, second).getTime();
	}

	/**
	 * @param month 1 (January) to 12
	 */
	public static GregorianCalendar constructGregorianCalendar(int year, int month, int day, int hour, int minute, int second) {
		// Calendar counts months from zero, so month 3 becomes index 2. GregorianCalendar is
		// lenient by default, so out-of-range values roll over: month 13 lands in January of the
		// next year.
		GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day, hour, minute, second);
		// Milliseconds are pinned to zero, so two calls with the same arguments give equal Dates.
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * Compares the captured debug log with the expected one, all but the id; the timestamps to the second.
	 */
	public static boolean verifyDebullogEnity(Capture<DebuglogEntity> captured, DebuglogEntity expected) {
		// When nothing was captured, the check matches only if nothing was expected.
		if (captured == null || !captured.hasCaptured()) {
			return expected == null;
		}
		DebuglogEntity actual = captured.getValue();
		// A captured null matches only a null expectation, and the other way round.
		if (actual == null || expected == null) {
			return actual == expected;
		}
		// The id is left out, so expected entities need no particular id.
		return same(expected.getMac(), actual.getMac())
				&& same(expected.getUsername(), actual.getUsername())
				&& same(expected.getLoggerName(), actual.getLoggerName())
				&& same(expected.getLogLevel(), actual.getLogLevel())
				&& same(expected.getNdc(), actual.getNdc())
				&& same(expected.getMessage(), actual.getMessage())
				&& same(expected.getThread(), actual.getThread())
				&& sameSecond(expected.getTimestamp(), actual.getTimestamp())
				&& same(expected.getFile(), actual.getFile())
				&& same(expected.getLine(), actual.getLine());
	}

	/**
	 * Compares two LAN devices: their own fields, owner, product and parameters (by name, value and remote value).
	 */
	public static boolean verifyDevice(LanDeviceEntity expected, LanDeviceEntity actual) {
		if (expected == null || actual == null) {
			return expected == actual;
		}
		// getUser and getProduct rely on those classes' equals. Parameters go through sameParams
		// instead, which compares only name, value and remote value.
		return same(expected.getLanDeviceId(), actual.getLanDeviceId())
				&& same(expected.getName(), actual.getName())
				&& same(expected.getDescription(), actual.getDescription())
				&& same(expected.getLocation(), actual.getLocation())
				&& same(expected.getMac(), actual.getMac())
				&& same(expected.getIpAddress(), actual.getIpAddress())
				&& same(expected.getPort(), actual.getPort())
				&& same(expected.getUsername(), actual.getUsername())
				&& same(expected.getPass(), actual.getPass())
				&& same(expected.getVersion(), actual.getVersion())
				&& same(expected.getDeleted(), actual.getDeleted())
				&& same(expected.getConfigurationStatus(), actual.getConfigurationStatus())
				&& same(expected.getProductDate(), actual.getProductDate())
				&& same(expected.getTrialProductDate(), actual.getTrialProductDate())
				&& same(expected.getValidTo(), actual.getValidTo())
				&& same(expected.getUser(), actual.getUser())
				&& same(expected.getProduct(), actual.getProduct())
				&& sameParams(expected.getLanDeviceParams(), actual.getLanDeviceParams());
	}

	public static void addDeviceParam(LanDeviceEntity device, String name, String value, String remoteValue) {
		// The parameter gets a null id, as one not yet stored, and its back link to the device is
		// set, so the parameter refers to its owner.
		LanDeviceParamEntity param = new LanDeviceParamEntity(null, name, value, remoteValue);
		param.setLanDevice(device);
		device.getLanDeviceParams().add(param);
	}

	private static boolean sameParams(List<LanDeviceParamEntity> expected, List<LanDeviceParamEntity> actual) {
		// A null list counts as empty, so null and an empty list match. Lists of equal size are
		// then compared by position, not as sets.
		int expectedSize = expected == null ? 0 : expected.size();
		int actualSize = actual == null ? 0 : actual.size();
		if (expectedSize != actualSize) {
			return false;
		}
		for (int i = 0; i < expectedSize; i++) {
			LanDeviceParamEntity e = expected.get(i);
			LanDeviceParamEntity a = actual.get(i);
			if (!same(e.getName(), a.getName()) || !same(e.getValue(), a.getValue())
					|| !same(e.getRemoteValue(), a.getRemoteValue())) {
				return false;
			}
		}
		return true;
	}

	private static boolean sameSecond(Date expected, Date actual) {
		if (expected == null || actual == null) {
			return expected == actual;
		}
		// Integer division drops the milliseconds. 1500 and 1999 ms both give second 1 and match,
		// while 999 and 1000 ms fall into seconds 0 and 1 and do not.
		return expected.getTime() / 1000L == actual.getTime() / 1000L;
	}

	private static boolean same(Object expected, Object actual) {
		// Two nulls match; a null on one side only does not.
		return expected == null ? actual == null : expected.equals(actual);
	}
}
