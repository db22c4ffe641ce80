package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import pl.solrivo.restserver.test.rest.WebApp;

/**
 * Device sharing through the REST API: /ld/share, /ld/unshare, /ld/{id}/sharedWith and the shared camera in the
 * recipient's /ld list, with the e-mails they send.
 */
public class SharingJobTests {

	/**
	 * Returns true as soon as an entry's lanDeviceId matches, and false for an empty list or no
	 * match.
	 */
	private static boolean lists(WebApp.Client client, int lanDeviceId) throws Exception {
		for (JsonNode device : DeviceJobFixture.json(client.get("/rest/ld")).get("devices")) {
			if (device.get("lanDeviceId").getIntValue() == lanDeviceId) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void ownerSharesCameraWithRegisteredUserAndWithdrawsIt() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String owner = DeviceJobFixture.unique("sharer"), recipient = DeviceJobFixture.unique("viewer");
		int camera = f.userWithCamera(owner)[2];
		int recipientId = f.user(recipient);
		String recipientEmail = recipient + "@example.com";
		WebApp.Client a = f.logIn(owner), b = f.logIn(recipient);
		assertFalse(lists(b, camera));

		// The device and the address travel as query parameters, and the JSON body is empty.
		String shared = a.postJson("/rest/ld/share?lanDeviceId=" + camera + "&email=" + recipientEmail, "");
		// The full answer is the failure message, so a refusal shows its status.
		assertEquals(shared, "SUCCESS", DeviceJobFixture.json(shared).get("status").getTextValue());
		assertTrue(lists(b, camera));
		JsonNode users = DeviceJobFixture.json(a.get("/rest/ld/" + camera + "/sharedWith")).get("users");
		assertEquals(1, users.size());
		assertEquals(recipientEmail, users.get(0).get("email").getTextValue());
		// A registered recipient is listed with the account's own userId.
		assertEquals(recipientId, users.get(0).get("userId").getIntValue());
		// Sharing sends exactly one mail to the recipient, and its subject names the camera.
		List<String> mails = f.mailSubjects(recipientEmail);
		assertEquals(1, mails.size());
		assertTrue(mails.get(0), mails.get(0).contains("shares the camera cam "));

		String unshared = a.postJson("/rest/ld/unshare?lanDeviceId=" + camera + "&email=" + recipientEmail, "");
		assertEquals(unshared, "SUCCESS", DeviceJobFixture.json(unshared).get("status").getTextValue());
		assertFalse(lists(b, camera));
		assertEquals(0, DeviceJobFixture.json(a.get("/rest/ld/" + camera + "/sharedWith")).get("users").size());
		mails = f.mailSubjects(recipientEmail);
		// Unsharing adds a second mail, which the test expects at index 1, after the share notice.
		assertEquals(2, mails.size());
		assertTrue(mails.get(1), mails.get(1).contains("no longer shares"));
	}

	@Test
	public void onlyTheOwnerSharesAndListsSharesAndNothingIsSharedTwice() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String owner = DeviceJobFixture.unique("sharer"), other = DeviceJobFixture.unique("viewer");
		int camera = f.userWithCamera(owner)[2];
		f.user(other);
		WebApp.Client a = f.logIn(owner), b = f.logIn(other);
		String otherEmail = other + "@example.com";

		// A non-owner is answered as if the device did not exist, both for sharing and for listing
		// shares.
		assertEquals("FAILED_DEVICENOTFOUND", status(b.postJson("/rest/ld/share?lanDeviceId=" + camera + "&email=x@example.com", "")));
		assertEquals("FAILED_DEVICENOTFOUND", status(b.get("/rest/ld/" + camera + "/sharedWith")));
		// Unsharing an address the camera was never shared with is refused.
		assertEquals("FAILED_DEVICENOTSHARED", status(a.postJson("/rest/ld/unshare?lanDeviceId=" + camera + "&email=" + otherEmail, "")));
		assertEquals("FAILED_EMAILUNDEFINED", status(a.postJson("/rest/ld/share?lanDeviceId=" + camera + "&email=", "")));

		assertEquals("SUCCESS", status(a.postJson("/rest/ld/share?lanDeviceId=" + camera + "&email=" + otherEmail, "")));
		// A second share to the same address is refused, and sharedWith still holds one entry.
		assertEquals("FAILED_DEVICESHAREDALREADY", status(a.postJson("/rest/ld/share?lanDeviceId=" + camera + "&email=" + otherEmail, "")));
		assertEquals(1, DeviceJobFixture.json(a.get("/rest/ld/" + camera + "/sharedWith")).get("users").size());
		// the recipient sees it but may not pass it on
		assertEquals("FAILED_DEVICENOTFOUND", status(b.postJson("/rest/ld/share?lanDeviceId=" + camera + "&email=x@example.com", "")));

		// A client without a session gets an empty 204 answer, and no share is added.
		WebApp.Client anonymous = f.app.client();
		anonymous.postJson("/rest/ld/share?lanDeviceId=" + camera + "&email=y@example.com", "");
		assertEquals(204, anonymous.status);
		assertEquals(1, DeviceJobFixture.json(a.get("/rest/ld/" + camera + "/sharedWith")).get("users").size());
	}

	@Test
	public void unregisteredAddressIsInvitedAndRecipientCanLeaveAShare() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String owner = DeviceJobFixture.unique("sharer"), recipient = DeviceJobFixture.unique("viewer");
		int camera = f.userWithCamera(owner)[2];
		f.user(recipient);
		WebApp.Client a = f.logIn(owner), b = f.logIn(recipient);
		String invited = DeviceJobFixture.unique("invited") + "@example.com";

		// An address with no account can be shared with. It receives a mail and appears in
		// sharedWith with a null userId.
		assertEquals("SUCCESS", status(a.postJson("/rest/ld/share?lanDeviceId=" + camera + "&email=" + invited, "")));
		List<String> mails = f.mailSubjects(invited);
		assertEquals(1, mails.size());
		JsonNode users = DeviceJobFixture.json(a.get("/rest/ld/" + camera + "/sharedWith")).get("users");
		assertEquals(invited, users.get(0).get("email").getTextValue());
		assertTrue(users.get(0).get("userId").isNull());
		assertEquals("SUCCESS", status(a.postJson("/rest/ld/unshare?lanDeviceId=" + camera + "&email=" + invited, "")));
		// Unsharing mails the invited address a second time.
		assertEquals(2, f.mailSubjects(invited).size());

		// a recipient ends a share himself (no e-mail address needed)
		assertEquals("SUCCESS", status(a.postJson("/rest/ld/share?lanDeviceId=" + camera + "&email=" + recipient + "@example.com", "")));
		assertTrue(lists(b, camera));
		// With no email parameter, the recipient's own share ends.
		assertEquals("SUCCESS", status(b.postJson("/rest/ld/unshare?lanDeviceId=" + camera, "")));
		assertFalse(lists(b, camera));
		assertEquals(0, DeviceJobFixture.json(a.get("/rest/ld/" + camera + "/sharedWith")).get("users").size());
	}

	/**
	 * Extracts the status field from a JSON answer.
	 */
	private static String status(String answer) throws Exception {
		return DeviceJobFixture.json(answer).get("status").getTextValue();
	}
}
