/*
 * Checks the device validity job through the /rest/test/processDevices hook, called without a
 * login. The test builds an owner with a gateway client and two TRIAL cameras through
 * DeviceJobFixture, one valid until yesterday and one until seven days from now. It then expects
 * the first camera to be downgraded to BASIC with one BASIC row in landeviceproductlog, the second
 * to stay on TRIAL, and exactly one expiry mail and one warning mail sent to the owner.
 */
package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import pl.solrivo.restserver.test.rest.WebApp;

/**
 * Test and diagnostic hooks, none of which asks for a login: /rest/test/processDevices (the validity expiry
 * jobs) and /rest/sessions (the captcha hook /testCaptcha is used by the account job tests).
 */
public class DiagnosticHooksJobTests {

	/**
	 * Today moved by offset days in the default time zone, formatted yyyy-MM-dd as the fixture
	 * stores valid_to and as the mail subjects show it; day(-1) is yesterday and day(7) is a week
	 * ahead.
	 */
	private static String day(int offset) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
	}

	@Test
	public void processDevicesDowngradesExpiredTrialsAndWarnsBeforeExpiry() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		// A unique owner keeps the mail count below limited to this test's own messages.
		String owner = DeviceJobFixture.unique("expiring");
		int userId = f.user(owner);
		String gcMac = DeviceJobFixture.mac();
		int gcId = f.gatewayClient(userId, gcMac);
		int expired = f.camera(userId, gcId, gcMac, DeviceJobFixture.mac(), "TRIAL", day(-1));
		int expiring = f.camera(userId, gcId, gcMac, DeviceJobFixture.mac(), "TRIAL", day(7));

		WebApp.Client anonymous = f.app.client();
		assertEquals("ok", anonymous.get("/rest/sessions"));
		// The hook answers with an empty body; the 200 status confirms that the anonymous call was
		// accepted.
		assertEquals("", anonymous.get("/rest/test/processDevices"));
		assertEquals(200, anonymous.status);

		assertEquals("BASIC", f.productOf(expired));
		assertEquals(1, (int) f.db.queryForObject("SELECT COUNT(*) FROM landeviceproductlog l JOIN product p ON "
				+ "p.product_id = l.product_id WHERE l.landevice_id = ? AND p.code = 'BASIC'", Integer.class, expired));
		assertEquals("TRIAL", f.productOf(expiring));
		List<String> mails = f.mailSubjects(owner + "@example.com");
		// Exactly two mails, one per camera; the list is printed if the assertion fails.
		assertEquals(mails.toString(), 2, mails.size());
		assertTrue(mails.toString(), mails.contains("Your camera cam " + macOf(f, expired) + " expired on " + day(-1)));
		assertTrue(mails.toString(), mails.contains("Your camera cam " + macOf(f, expiring) + " expires on " + day(7)));
	}

	/**
	 * Reads the camera's MAC back from the database, because the test passes mac() straight to
	 * camera() without keeping it.
	 */
	private static String macOf(DeviceJobFixture f, int lanDeviceId) {
		return f.db.queryForObject("SELECT mac FROM landevice WHERE landevice_id = ?", String.class, lanDeviceId);
	}
}
