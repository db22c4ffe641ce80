/*
 * Tests single sign-on against a stub process started once for the class. The @BeforeClass hook
 * starts the stub, creates a provider pointing at it, and sets sso.redirectUrl to this
 * application's context so the session cookie set by /sso is sent back; the @AfterClass hook
 * restores the saved URL. Tests fetch check tokens from the stub's token endpoint, call /sso with
 * a token and provider name, and then read the session's state from /rest/user/check or the
 * database. All tests share the static fixture and provider.
 */
package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.Arrays;

import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.solrivo.containerserver.GdServerTestSupport;
import pl.solrivo.restserver.test.rest.WebApp;

/**
 * SSO log-in: /sso asks the provider (the SSO stand-in stubs/SsoStub.java, its user_info_url an SSO parameter of
 * the provider row) who owns the check token, creates the account on the first log-in and logs it in.
 */
public class SsoJobTests {

	/**
	 * Static and shared by all tests, since the class hooks need it too.
	 */
	private static DeviceJobFixture fixture;
	private static String sso;
	private static String provider;
	private static String redirectUrl;

	@BeforeClass
	public static void provider() throws Exception {
		fixture = new DeviceJobFixture();
		// Base URL of the running stub. Both the tokens and the providers' user_info_url use it.
		sso = StubProcess.start("SsoStub");
		provider = newProvider();
		// the servlet gives its session cookie the redirect URL as path: a path of this application
		redirectUrl = fixture.db.queryForObject("SELECT value FROM parameter WHERE code = 'sso.redirectUrl'", String.class);
		fixture.app.updateParameter("sso.redirectUrl", WebApp.CONTEXT + "/");
	}

	/** A provider whose user_info_url is the stand-in's, with further SSO parameters (code, value, ...). */
	private static String newProvider(String... parameters) {
		String name = DeviceJobFixture.unique("provider");
		fixture.db.update("INSERT INTO ssoservice (ssoservice_id, name) VALUES (NEXTVAL(ssoservice_seq), ?)", name);
		// Parameters must come in code/value pairs, because an odd count makes all[i + 1] run past
		// the array. The user_info_url pair is always appended last.
		String[] all = Arrays.copyOf(parameters, parameters.length + 2);
		all[parameters.length] = "user_info_url";
		all[parameters.length + 1] = sso + "/userinfo";
		for (int i = 0; i < all.length; i += 2) {
			// Links each parameter by the provider's unique name through INSERT … SELECT.
			fixture.db.update("INSERT INTO ssoparameter (ssoparameter_id, code, value, ssoservice_id) SELECT "
					+ "NEXTVAL(ssoparameter_seq), ?, ?, ssoservice_id FROM ssoservice WHERE name = ?", all[i], all[i + 1], name);
		}
		return name;
	}

	@AfterClass
	public static void restoreRedirectUrl() throws Exception {
		fixture.app.updateParameter("sso.redirectUrl", redirectUrl);
	}

	/** A check token the provider issues for its user. */
	private static String token(String ssoId, String email) throws Exception {
		// Only the email is URL-encoded; ssoId is passed as it is.
		return GdServerTestSupport.http("POST", sso + "/stub/token?id=" + ssoId + "&email=" + URLEncoder.encode(email, "UTF-8")
				+ "&first_name=Sam&last_name=Sso");
	}

	private static JsonNode authenticationStatus(WebApp.Client client) throws Exception {
		return DeviceJobFixture.json(client.postJson("/rest/user/check", "{}"));
	}

	@Test
	public void tokenOfTheProviderLogsItsUserIn() throws Exception {
		String ssoId = DeviceJobFixture.unique("sso-id-");
		String email = ssoId + "@example.com";
		WebApp.Client client = fixture.app.client();
		// The same client then reports the SSO session, so the cookie set by /sso carries over.
		client.get("/sso?check_token=" + token(ssoId, email) + "&provider=" + provider);
		JsonNode status = authenticationStatus(client);
		assertTrue(status.toString(), status.get("loggedIn").getBooleanValue());
		assertEquals(email, status.get("username").getTextValue());
		assertEquals("sso", status.get("sessionType").getTextValue());

		WebApp.Client again = fixture.app.client();
		again.get("/sso?check_token=" + token(ssoId, email) + "&provider=" + provider);
		assertEquals(email, authenticationStatus(again).get("username").getTextValue());
		// A second log-in with the same ssoId, from a fresh client, reuses the account instead of
		// creating another.
		assertEquals(1, (int) fixture.db.queryForObject("SELECT COUNT(*) FROM user WHERE sso_id = ?", Integer.class, ssoId));
	}

	@Test
	public void firstLogInRegistersTheNasOfTheUsersLineWhereTheProviderSaysSo() throws Exception {
		String nasProvider = newProvider("should_register_nas", "true");
		String digits = DeviceJobFixture.unique("");
		// Keeps the last six characters to fill the MAC address's last three octets.
		digits = digits.substring(digits.length() - 6);
		// the NAS's serial number (cpe) holds the digits of its MAC address
		String mac = "00:11:32:" + digits.substring(0, 2) + ":" + digits.substring(2, 4) + ":" + digits.substring(4);
		// Registers the NAS with the gd server stub, which notifies this application's /rest/gd
		// endpoint.
		fixture.app.gdServer("POST", "/stub/device/" + mac + "?publicIp=198.51.100.9&deviceType=16&nas=true&notify="
				+ fixture.app.getBaseUrl() + "/rest/gd");
		String ssoId = DeviceJobFixture.unique("sso-id-");
		// The @ is encoded by hand as %40, and the cpe field carries the same digits as the MAC.
		String token = GdServerTestSupport.http("POST", sso + "/stub/token?id=" + ssoId + "&email=" + ssoId + "%40example.com"
				+ "&first_name=Sam&last_name=Sso&cpe=00113N2" + digits);
		fixture.app.client().get("/sso?check_token=" + token + "&provider=" + nasProvider);
		// After the first log-in, the NAS with that MAC belongs to the new SSO user, isn't
		// deleted, and is configured OK.
		assertEquals("OK", fixture.db.queryForObject("SELECT l.configuration_status FROM landevice l JOIN user u ON u.id = "
				+ "l.user_id WHERE l.mac = ? AND u.sso_id = ? AND l.deleted = FALSE", String.class, mac, ssoId));
	}

	@Test
	public void integrationAccountOpensASessionOfAUser() throws Exception {
		String partner = DeviceJobFixture.unique("partner");
		fixture.user(partner, "integration");
		String username = DeviceJobFixture.unique("handed");
		fixture.user(username);
		// A user without the integration role gets an empty answer.
		assertEquals("", fixture.logIn(username).postJson("/rest/user/newsession/" + username, ""));

		JsonNode answer = DeviceJobFixture.json(fixture.logIn(partner).postJson("/rest/user/newsession/" + username, ""));
		assertEquals(answer.toString(), "SUCCESS", answer.get("status").getTextValue());
		WebApp.Client handedOver = fixture.app.client();
		// Setting the returned session id as JSESSIONID on a fresh client must be enough to act as
		// that user.
		handedOver.setCookie("JSESSIONID", answer.get("sessionId").getTextValue());
		assertTrue(handedOver.get("/rest/user/ensureLogedIn").contains("OK"));
		assertEquals(username, authenticationStatus(handedOver).get("username").getTextValue());
	}

	@Test
	public void unknownTokenOrProviderAndTheEmailOfAnotherAccountAreRefused() throws Exception {
		WebApp.Client client = fixture.app.client();
		// An unknown token gives 401, and an unknown provider name gives 404.
		client.get("/sso?check_token=not-issued&provider=" + provider);
		assertEquals(401, client.status);
		String ssoId = DeviceJobFixture.unique("sso-id-");
		client.get("/sso?check_token=" + token(ssoId, ssoId + "@example.com") + "&provider=" + DeviceJobFixture.unique("nosuch"));
		assertEquals(404, client.status);

		String taken = DeviceJobFixture.unique("taken");
		fixture.user(taken);
		// The email already belongs to a non-SSO account, so the log-in is refused with 401 and no
		// session is opened.
		client.get("/sso?check_token=" + token(DeviceJobFixture.unique("sso-id-"), taken + "@example.com") + "&provider=" + provider);
		assertEquals(401, client.status);
		assertEquals(false, authenticationStatus(client).get("loggedIn").getBooleanValue());
	}
}
