package pl.solrivo.restserver.util;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Utils {

	private static Logger log = Logger.getLogger(Utils.class);

	private static final String JSON_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private Utils() {
	}

	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	public static int getSize(Collection<?> collection) {
		return collection == null ? 0 : collection.size();
	}

	/**
	 * Builds a date from a unix timestamp given as seconds and microseconds.
	 */
	public static Date buildDate(Number seconds, Number microseconds) {
		if (seconds == null) {
			return null;
		}
		long millis = seconds.longValue() * 1000L;
		if (microseconds != null) {
			millis += microseconds.longValue() / 1000L;
		}
		return new Date(millis);
	}

	/**
	 * Tells whether a dotted version (e.g. 3.5) is equal to or higher than the minimal version.
	 */
	public static boolean isAtMinimalVersion(String version, String minimalVersion) {
		if (isBlank(minimalVersion)) {
			return true;
		}
		if (isBlank(version)) {
			return false;
		}
		String[] versionParts = version.trim().split("\\.");
		String[] minimalParts = minimalVersion.trim().split("\\.");
		int length = Math.max(versionParts.length, minimalParts.length);
		try {
			for (int i = 0; i < length; i++) {
				int versionPart = i < versionParts.length ? Integer.parseInt(versionParts[i].trim()) : 0;
				int minimalPart = i < minimalParts.length ? Integer.parseInt(minimalParts[i].trim()) : 0;
				if (versionPart != minimalPart) {
					return versionPart > minimalPart;
				}
			}
		} catch (NumberFormatException e) {
			log.warn("Cannot compare version '" + version + "' with '" + minimalVersion + "': " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Serializes the object to JSON and wraps it in an UTF-8 entity.
	 */
	public static StringEntity createEntity(Object object) throws UnsupportedEncodingException {
		Gson gson = new GsonBuilder().setDateFormat(JSON_DATE_FORMAT).create();
		return new StringEntity(gson.toJson(object), "UTF-8");
	}

	/**
	 * Adds (add = true) the amount to the calendar field of the date or sets (add = false) the field to it.
	 */
	public static Date adjustDate(Date date, int field, int amount, boolean add) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		if (add) {
			calendar.add(field, amount);
		} else {
			calendar.set(field, amount);
		}
		return calendar.getTime();
	}

	/**
	 * Returns the day of the date at the given time.
	 */
	public static Date adjustTime(Date date, int hour, int minute, int second, int millisecond) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, millisecond);
		return calendar.getTime();
	}

	public static String formatDate(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	public static Date parseDate(String text, String pattern) {
		return parseDate(text, pattern, null, null);
	}

	/**
	 * Parses the text with the pattern; locale and time zone default to the system ones when null.
	 * Returns null when the text cannot be parsed.
	 */
	public static Date parseDate(String text, String pattern, Locale locale, TimeZone timeZone) {
		if (isBlank(text)) {
			return null;
		}
		SimpleDateFormat format = locale == null ? new SimpleDateFormat(pattern) : new SimpleDateFormat(pattern, locale);
		format.setLenient(false);
		if (timeZone != null) {
			format.setTimeZone(timeZone);
		}
		try {
			return format.parse(text);
		} catch (ParseException e) {
			log.warn("Cannot parse date '" + text + "' with pattern '" + pattern + "': " + e.getMessage());
			return null;
		}
	}

	/**
	 * Formats a MAC address given with colons, dashes or no separators as XX:XX:XX:XX:XX:XX.
	 * Returns the text unchanged when it is not a MAC address.
	 */
	public static String formatMacAddress(String mac) {
		if (mac == null) {
			return null;
		}
		String digits = mac.trim().replace(":", "").replace("-", "");
		if (!digits.matches("[0-9A-Fa-f]{12}")) {
			return mac;
		}
		digits = digits.toUpperCase();
		StringBuilder formatted = new StringBuilder();
		for (int i = 0; i < 12; i += 2) {
			if (i > 0) {
				formatted.append(':');
			}
			formatted.append(digits, i, i + 2);
		}
		return formatted.toString();
	}

}
