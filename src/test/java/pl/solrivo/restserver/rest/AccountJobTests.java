package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import pl.solrivo.containerserver.GdServerTestSupport;
import pl.solrivo.restserver.servlet.GetBrowserLanguageServlet;
import pl.solrivo.restserver.test.rest.WebApp;

/**
 * User account (register with captcha, activation mail and link, log in/out, change and forgotten password),
 * admin impersonation and password setting, Android push registration, app messages, parameters and browser
 * language, through the running web application.
 */
public class AccountJobTests {

	private static String status(String json) throws Exception {
		return DeviceJobFixture.json(json).get("status").getTextValue();
	}

	/** The text of the last e-mail GreenMail received for the address. */
	private static String lastMail(WebApp app, String address) throws Exception {
		MimeMessage[] messages = app.getMail().getReceivedMessagesForDomain(address);
		assertTrue("no e-mail to " + address, messages.length > 0);
		return (String) messages[messages.length - 1].getContent();
	}

	private static String find(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " not in " + text, matcher.find());
		return matcher.group(1);
	}

	private static String register(WebApp.Client client, String username, String captcha) throws Exception {
		return status(client.postJson("/rest/user/register?captcha=" + captcha, "{\"username\":\"" + username
				+ "\",\"email\":\"" + username + "@example.com\",\"firstname\":\"Ann\",\"lastname\":\"Lee\","
				+ "\"address\":\"Main Street 1\",\"town\":\"Bern\",\"zipCode\":\"3000\",\"country\":\"CH\","
				+ "\"language\":\"en\",\"mailing\":false}"));
	}

	private static String changePassword(WebApp.Client client, String oldPassword, String newPassword) throws Exception {
		return DeviceJobFixture.json(client.postJson("/rest/user/changePassword", "{\"oldPassword\":\"" + oldPassword
				+ "\",\"newPassword\":\"" + newPassword + "\"}")).get("errorCode").getTextValue();
	}

	@Test
	public void adminLogsInAndOut() throws Exception {
		WebApp.Client client = WebApp.get().client();
		String answer = client.logIn("admin", "admin");
		assertTrue(answer, answer.contains("OK"));
		assertTrue(client.get("/rest/user/ensureLogedIn").contains("OK"));
		client.get("/rest/user/logout");
		assertTrue(client.get("/rest/user/ensureLogedIn").contains("FAILED"));
	}

	@Test
	public void sessionIdIsTheCookieAndRememberMeCookieLogsInAgain() throws Exception {
		WebApp app = WebApp.get();
		WebApp.Client client = app.client();
		// the log-in takes the password in its body: one in the URL (GET) logs no one in
		client.get("/rest/user/log?usr=admin&pass=admin&rm=true");
		assertEquals(405, client.status);
		Map<String, String> form = new HashMap<String, String>();
		form.put("usr", "admin");
		form.put("pass", "admin");
		form.put("rm", "true");
		org.codehaus.jackson.JsonNode answer = DeviceJobFixture.json(client.postForm("/rest/user/log", form));
		assertEquals(client.cookie("JSESSIONID"), answer.get("sessionId").getTextValue());

		String check = "{\"rememberMeCookie\":\"" + answer.get("rememberMeCookie").getTextValue() + "\"}";
		org.codehaus.jackson.JsonNode status = DeviceJobFixture.json(app.client().postJson("/rest/user/check", check));
		assertTrue(status.toString(), status.get("loggedIn").getBooleanValue());
		assertEquals("admin", status.get("username").getTextValue());
		status = DeviceJobFixture.json(app.client().postJson("/rest/user/check", "{\"rememberMeCookie\":\"Z2FyYmFnZQ==\"}"));
		assertFalse(status.toString(), status.get("loggedIn").getBooleanValue());
	}

	@Test
	public void registeredAccountIsActivatedByMailedLinkAndChangesItsPassword() throws Exception {
		WebApp app = WebApp.get();
		WebApp.Client client = app.client();
		String username = DeviceJobFixture.unique("reg");
		client.get("/captcha");
		assertEquals("OK", register(client, username, client.get("/testCaptcha")));

		String mail = lastMail(app, username + "@example.com");
		String link = find("(\\S+/activate\\?code=\\S+)", mail);
		String password = find("password: (\\S+)", mail);
		assertTrue(link, link.startsWith(app.getBaseUrl()));
		assertEquals("FAILED_NOTACTIVATED", status(client.logIn(username, password)));
		String code = link.substring(link.indexOf("code=") + 5);

		client.get("/activate?code=X" + code);
		assertEquals("FAILED_NOTACTIVATED", status(client.logIn(username, password)));
		client.get("/activate?code=" + code);
		assertEquals("FAILED", status(client.logIn(username, password + "x")));
		assertEquals("OK", status(client.logIn(username, password)));

		assertEquals("PASSWORD_INCORRECT", changePassword(client, password + "x", "Changed123"));
		assertEquals(null, changePassword(client, password, "Changed123"));
		client.get("/rest/user/logout");
		assertEquals("FAILED", status(client.logIn(username, password)));
		assertEquals("OK", status(client.logIn(username, "Changed123")));
	}

	@Test
	public void userReadsAndChangesItsAccountSettings() throws Exception {
		DeviceJobFixture fixture = new DeviceJobFixture();
		String username = DeviceJobFixture.unique("settings");
		fixture.user(username);
		WebApp.Client client = fixture.logIn(username);
		org.codehaus.jackson.node.ObjectNode settings = (org.codehaus.jackson.node.ObjectNode) DeviceJobFixture.json(client.get("/rest/user"));
		assertEquals(username + "@example.com", settings.get("email").getTextValue());
		assertEquals(username, settings.get("lastname").getTextValue());

		settings.put("address", "Main Street 1");
		settings.put("town", "Basel");
		settings.put("zipCode", "4000");
		settings.put("country", "CH");
		settings.put("email", "new." + username + "@example.com");
		assertEquals("SUCCESS", status(client.putJson("/rest/user", settings.toString())));
		settings.put("town", "Zurich");
		settings.put("email", "not-an-address");
		assertEquals("ERROR", status(client.putJson("/rest/user", settings.toString())));
		settings = (org.codehaus.jackson.node.ObjectNode) DeviceJobFixture.json(client.get("/rest/user"));
		assertEquals("Basel", settings.get("town").getTextValue());
		assertEquals("new." + username + "@example.com", settings.get("email").getTextValue());

		// the seeded administrator saves its settings with the seed's e-mail
		WebApp.Client admin = fixture.app.client();
		admin.logIn("admin", "admin");
		settings = (org.codehaus.jackson.node.ObjectNode) DeviceJobFixture.json(admin.get("/rest/user"));
		settings.put("address", "Main Street 1");
		settings.put("town", "Basel");
		settings.put("zipCode", "4000");
		settings.put("country", "CH");
		assertEquals("SUCCESS", status(admin.putJson("/rest/user", settings.toString())));
	}

	@Test
	public void registrationNeedsTheSessionCaptchaAndAFreeUsername() throws Exception {
		WebApp app = WebApp.get();
		WebApp.Client client = app.client();
		String username = DeviceJobFixture.unique("cap");
		client.get("/captcha");
		String answer = client.get("/testCaptcha");
		assertEquals("FAILED_CAPTCHAINVALID", register(client, username, answer + "x"));
		assertEquals(0, app.getMail().getReceivedMessagesForDomain(username + "@example.com").length);
		assertEquals("FAILED_USERNAMETAKEN", register(client, "admin", answer));
	}

	@Test
	public void forgottenPasswordIsReplacedOnceThroughTheMailedLink() throws Exception {
		DeviceJobFixture fixture = new DeviceJobFixture();
		WebApp.Client client = fixture.app.client();
		String username = DeviceJobFixture.unique("forgot");
		fixture.user(username);
		String email = username + "@example.com";
		assertEquals("FAILED_NOTFOUNDUSER", status(client.get("/rest/user/forgotPassword?username=" + username + "&email=x" + email)));
		assertEquals("SUCCESS", status(client.get("/rest/user/forgotPassword?username=" + username + "&email=" + email)));

		String link = find("(\\S+/changePassword\\?code=\\S+)", lastMail(fixture.app, email));
		String page = link.substring(fixture.app.getBaseUrl().length());
		Map<String, String> form = new HashMap<String, String>();
		form.put("password", "Renewed123");
		form.put("confirmPassword", "Renewed124");
		client.postForm(page, form);
		assertEquals("FAILED", status(client.logIn(username, "Renewed123")));
		form.put("confirmPassword", "Renewed123");
		client.postForm(page, form);
		assertEquals("OK", status(client.logIn(username, "Renewed123")));
		form.put("password", "Again1234");
		form.put("confirmPassword", "Again1234");
		client.postForm(page, form);
		assertEquals("FAILED", status(client.logIn(username, "Again1234")));
	}

	@Test
	public void adminActsAsAUserAndSetsItsPassword() throws Exception {
		DeviceJobFixture fixture = new DeviceJobFixture();
		String username = DeviceJobFixture.unique("sudo");
		int userId = fixture.user(username);
		WebApp.Client admin = fixture.app.client();
		admin.logIn("admin", "admin");
		assertEquals("INCORRECT", admin.postJson("/rest/user/verifyPassword", DeviceJobFixture.PASSWORD).replace("\"", ""));

		assertEquals("FAILED", status(admin.get("/rest/user/loginAs?userId=" + Integer.MAX_VALUE)));
		assertEquals("OK", status(admin.get("/rest/user/loginAs?userId=" + userId)));
		assertEquals("CORRECT", admin.postJson("/rest/user/verifyPassword", DeviceJobFixture.PASSWORD).replace("\"", ""));

		assertEquals("SUCCESS", status(admin.postJson("/rest/user/changePassAsAdmin", "{\"userId\":" + userId
				+ ",\"password\":\"ByAdmin123\"}")));
		assertEquals("OK", status(fixture.app.client().logIn(username, "ByAdmin123")));
	}

	@Test
	public void nonAdminCannotActAsOrSetThePasswordOfAnotherUser() throws Exception {
		DeviceJobFixture fixture = new DeviceJobFixture();
		String username = DeviceJobFixture.unique("plain");
		fixture.user(username);
		String otherName = DeviceJobFixture.unique("other");
		int otherId = fixture.user(otherName);
		WebApp.Client client = fixture.logIn(username);

		assertEquals("FAILED", status(client.get("/rest/user/loginAs?userId=" + otherId)));
		client.postJson("/rest/user/changePassAsAdmin", "{\"userId\":" + otherId + ",\"password\":\"Stolen1234\"}");
		assertEquals("FAILED", status(fixture.app.client().logIn(otherName, "Stolen1234")));
		assertEquals("OK", status(fixture.app.client().logIn(otherName, DeviceJobFixture.PASSWORD)));
	}

	@Test
	public void phoneRegistersForTheDevicesOfItsUserAndUnregisters() throws Exception {
		DeviceJobFixture fixture = new DeviceJobFixture();
		String username = DeviceJobFixture.unique("push");
		int cameraId = fixture.userWithCamera(username)[2];
		String token = DeviceJobFixture.unique("android-token-");
		String rows = "SELECT COUNT(*) FROM eventnotification WHERE token = ? AND landevice_id = ? AND notification_type = 'ANDROID'";

		WebApp.Client anonymous = fixture.app.client();
		assertEquals("ERROR", status(anonymous.get("/rest/device/update?registrationId=" + token)));
		WebApp.Client client = fixture.logIn(username);
		assertEquals("SUCCESS", status(client.get("/rest/device/update?registrationId=" + token)));
		assertEquals("SUCCESS", status(client.get("/rest/device/update?registrationId=" + token)));
		assertEquals(1, (int) fixture.db.queryForObject(rows, Integer.class, token, cameraId));

		assertEquals("SUCCESS", status(anonymous.get("/rest/device/unregister?registrationId=" + token)));
		assertEquals(0, (int) fixture.db.queryForObject(rows, Integer.class, token, cameraId));
	}

	@Test
	public void messagesAreThoseOfTheLanguagePlatformAndVersion() throws Exception {
		DeviceJobFixture fixture = new DeviceJobFixture();
		String lang = DeviceJobFixture.unique("l");
		String title = DeviceJobFixture.unique("News ");
		fixture.db.update("INSERT INTO message (message_id, lang, platform, active, min_version, max_version, title, content) "
				+ "VALUES (NEXTVAL(message_seq), ?, 'android', TRUE, '2.0', '3.0', ?, 'text')", lang, title);
		WebApp.Client client = fixture.app.client();
		assertTrue(client.get("/rest/messages?version=2.5&lang=" + lang + "&platform=android").contains(title));
		assertFalse(client.get("/rest/messages?version=1.9&lang=" + lang + "&platform=android").contains(title));
		assertFalse(client.get("/rest/messages?version=3.1&lang=" + lang + "&platform=android").contains(title));
		assertFalse(client.get("/rest/messages?version=2.5&lang=" + lang + "&platform=iphone").contains(title));
	}

	@Test
	public void parametersAreReadOnlyWhenLoggedIn() throws Exception {
		DeviceJobFixture fixture = new DeviceJobFixture();
		String value = fixture.db.queryForObject("SELECT value FROM parameter WHERE code = 'ice.stunPort'", String.class);
		WebApp.Client client = fixture.app.client();
		assertEquals("", client.get("/rest/param/get?name=ice.stunPort"));
		client.logIn("admin", "admin");
		assertEquals(value, DeviceJobFixture.json(client.get("/rest/param/get?name=ice.stunPort")).get("value").getTextValue());
		assertEquals("", client.get("/rest/param/get?name=no.such.parameter"));
	}

	@Test
	public void browserLanguageTakesTheCountryOfTheClientAddressFromGeoIp() throws Exception {
		WebApp app = WebApp.get();
		String geoIp = StubProcess.start("GeoIpStub");
		GdServerTestSupport.http("POST", geoIp + "/stub/network?cidr=203.0.113.0/24&country=CH");
		// the setting geoip.url as the application context sets it at start-up
		app.getContext().getBean(GetBrowserLanguageServlet.class).setGeoIpUrl(geoIp + "/geoip?q=");

		assertEquals("de-CH", browserLanguage(app, "de-DE,de;q=0.8", "203.0.113.7"));
		assertEquals("de-DE", browserLanguage(app, "de-DE,de;q=0.8", "198.51.100.7"));
	}

	private static String browserLanguage(WebApp app, String acceptLanguage, String forwardedFor) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(app.getBaseUrl() + "/browserLanguage").openConnection();
		connection.setRequestProperty("Accept-Language", acceptLanguage);
		connection.setRequestProperty("X-Forwarded-For", forwardedFor);
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toString(in, "UTF-8");
		}
	}
}
