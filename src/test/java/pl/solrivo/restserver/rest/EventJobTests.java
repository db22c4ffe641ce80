package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import pl.solrivo.containerserver.GdServerTestSupport;
import pl.solrivo.restserver.service.InactiveAppleDeviceService;
import pl.solrivo.restserver.service.impl.ApnsServiceFactory;
import pl.solrivo.restserver.test.rest.WebApp;

/**
 * Events through the running application: camera alarms (Vivotek upload behind FrontAuthenticationFilter), the events
 * their owner browses and removes, manual recording against the recording server stand-in, the recorded video's
 * download.
 */
public class EventJobTests {

	private static final String ALARM_USER = "alarm";
	private static final String ALARM_PASS = "alarm-secret";

	private final DeviceJobFixture f;

	public EventJobTests() throws Exception {
		f = new DeviceJobFixture();
	}

	@Test
	public void motionAlarmBecomesAnEventOnlyItsOwnerSees() throws Exception {
		String owner = DeviceJobFixture.unique("evowner");
		String mac = DeviceJobFixture.mac();
		int camera = camera(owner, mac, "TRIAL");
		String other = DeviceJobFixture.unique("evother");
		f.user(other);

		SimpleDateFormat fileDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
		fileDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date taken = fileDate.parse(fileDate.format(new Date()));
		byte[] snapshot = "jpeg of the alarm".getBytes(StandardCharsets.UTF_8);
		int[] status = upload(mac, ALARM_USER + ":" + ALARM_PASS, snapshot, mac.replace(":", "") + "_" + fileDate.format(taken) + "M.jpg");
		assertEquals(200, status[0]);

		WebApp.Client ownerClient = f.logIn(owner);
		JsonNode listed = eventOf(DeviceJobFixture.json(ownerClient.get("/rest/event")), camera);
		assertEquals("MOTION", listed.get("eventTrigger").getTextValue());
		assertEquals(taken.getTime(), listed.get("dateEvent").getLongValue());
		assertEquals(snapshot.length, listed.get("imageFileSize").getIntValue());
		int eventId = listed.get("eventId").getIntValue();
		assertEquals(camera, DeviceJobFixture.json(ownerClient.get("/rest/event/" + eventId)).get("lanDeviceId").getIntValue());

		WebApp.Client otherClient = f.logIn(other);
		assertEquals("", otherClient.get("/rest/event/" + eventId));
		assertTrue(otherClient.delete("/rest/event/" + eventId).contains("ERROR"));

		assertTrue(ownerClient.delete("/rest/event/" + eventId).contains("SUCCESS"));
		assertEquals("", ownerClient.get("/rest/event/" + eventId));
		assertEquals(null, eventOf(DeviceJobFixture.json(ownerClient.get("/rest/event")), camera));
	}

	/** The iPhone registered for the camera's events gets the push (APNs stand-in); APNs feedback removes it. */
	@Test
	public void cameraEventIsPushedToTheRegisteredIphone() throws Exception {
		int gatewayPort = GdServerTestSupport.freePort(), feedbackPort = GdServerTestSupport.freePort();
		String apns = StubProcess.start("ApnsStub", String.valueOf(gatewayPort), String.valueOf(feedbackPort));
		// its keystore is the application's certificate and trust store, the apns.* settings set as at start-up
		System.setProperty("javax.net.ssl.trustStore", "target/apns-stub.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "apns-stub");
		ApnsServiceFactory settings = f.app.getContext().getBean(ApnsServiceFactory.class);
		settings.setCertificatePath("target/apns-stub.p12");
		settings.setCertificatePassword("apns-stub");
		settings.setGatewayHost("127.0.0.1");
		settings.setGatewayPort(gatewayPort);
		settings.setFeedbackHost("127.0.0.1");
		settings.setFeedbackPort(feedbackPort);

		String owner = DeviceJobFixture.unique("evpush");
		String mac = DeviceJobFixture.mac();
		int camera = camera(owner, mac, "TRIAL");
		String token = String.format("%064X", System.nanoTime());
		WebApp.Client client = f.logIn(owner);
		assertEquals("SAVED", GatewayClientJobTests.status(client.putJson("/rest/ld/" + camera + "/settings?appleDeviceId=" + token,
				"{\"lanDeviceParams\":[{\"name\":\"push_notification\",\"value\":\"ON\"}]}")));
		assertEquals(200, upload(mac, ALARM_USER + ":" + ALARM_PASS, new byte[] { 1, 2, 3 }, "snap.jpg")[0]);
		int eventId = eventOf(DeviceJobFixture.json(client.get("/rest/event")), camera).get("eventId").getIntValue();
		GatewayClientJobTests.await("push to " + token, () -> GdServerTestSupport.http("GET", apns + "/stub/pushes").contains(token));
		JsonNode payload = null;
		for (JsonNode push : DeviceJobFixture.json(GdServerTestSupport.http("GET", apns + "/stub/pushes"))) {
			payload = token.equals(push.get("token").getTextValue()) ? push.get("payload") : payload;
		}
		assertEquals(eventId, payload.get("eventId").getIntValue());
		assertEquals("cam " + mac + ": MOTION", payload.get("aps").get("alert").getTextValue());

		assertEquals(1, notifications(token));
		GdServerTestSupport.http("POST", apns + "/stub/inactive?token=" + token);
		f.app.getContext().getBean(InactiveAppleDeviceService.class).deleteInactiveDevices(); // as the scheduler runs it
		assertEquals(0, notifications(token));
	}

	/** Alarms are taken only from the camera's alarm account, of a known device whose product has ALARM on. */
	@Test
	public void cameraAlarmIsRefused() throws Exception {
		String mac = DeviceJobFixture.mac();
		int camera = camera(DeviceJobFixture.unique("evrefused"), mac, "TRIAL");
		byte[] snapshot = { 1, 2, 3 };

		int[] anonymous = upload(mac, null, snapshot, "snap.jpg");
		assertEquals(401, anonymous[0]);
		assertEquals(1, anonymous[1]);
		assertEquals(401, upload(mac, ALARM_USER + ":wrong", snapshot, "snap.jpg")[0]);
		assertEquals(404, upload(DeviceJobFixture.mac(), ALARM_USER + ":" + ALARM_PASS, snapshot, "snap.jpg")[0]);
		assertEquals(0, eventCount(camera));

		String basicMac = DeviceJobFixture.mac();
		int basicCamera = camera(DeviceJobFixture.unique("evbasic"), basicMac, "BASIC");
		assertEquals(200, upload(basicMac, ALARM_USER + ":" + ALARM_PASS, snapshot, "snap.jpg")[0]);
		assertEquals(0, eventCount(basicCamera));
	}

	@Test
	public void manualRecordingEndsAsADownloadableVideo() throws Exception {
		String owner = DeviceJobFixture.unique("evrec");
		int camera = camera(owner, DeviceJobFixture.mac(), "TRIAL");
		String other = DeviceJobFixture.unique("evrecother");
		f.user(other);
		waitForRecordingServer();

		WebApp.Client client = f.logIn(owner);
		WebApp.Client otherClient = f.logIn(other);
		assertTrue(client.get("/rest/ld/" + camera + "/recording?isRecording=true").contains("SUCCESS"));
		assertTrue(client.get("/rest/ld/" + camera + "/recording?isRecording=true").contains("SUCCESS"));
		assertEquals(1, eventCount(camera));
		assertTrue(DeviceJobFixture.json(client.get("/rest/ld/recordingStatus")).get(String.valueOf(camera)).getBooleanValue());
		assertTrue(otherClient.get("/rest/ld/" + camera + "/recording?isRecording=false").contains("ERROR"));
		assertTrue(client.get("/rest/ld/" + camera + "/recording?isRecording=false").contains("SUCCESS"));
		assertTrue(client.get("/rest/ld/" + camera + "/recording?isRecording=false").contains("FAILED_NORECORDING"));

		JsonNode event = eventOf(DeviceJobFixture.json(client.get("/rest/event")), camera);
		assertEquals("MANUAL", event.get("eventTrigger").getTextValue());
		int eventId = event.get("eventId").getIntValue();
		long deadline = System.currentTimeMillis() + 60000;
		while (!event.get("videoFileSize").isInt() && System.currentTimeMillis() < deadline) {
			Thread.sleep(500);
			event = DeviceJobFixture.json(client.get("/rest/event/" + eventId));
		}
		assertTrue(event.toString(), event.get("videoFileSize").getIntValue() > 0 && event.get("imageFileSize").getIntValue() > 0);

		HttpURLConnection download = (HttpURLConnection) new URL(f.app.getBaseUrl() + "/events/video?eventId=" + eventId).openConnection();
		download.setRequestProperty("Cookie", sessionCookie(owner));
		assertEquals(200, download.getResponseCode());
		assertEquals("video/mp4", download.getContentType());
		byte[] video = read(download.getInputStream());
		assertEquals(event.get("videoFileSize").getIntValue(), video.length);
		assertEquals("ftyp", new String(video, 4, 4, StandardCharsets.US_ASCII));
		otherClient.get("/events/video?eventId=" + eventId);
		assertEquals(404, otherClient.status);
		WebApp.Client anonymous = f.app.client();
		anonymous.get("/events/video?eventId=" + eventId);
		assertEquals(401, anonymous.status);
	}

	/** A user with a gateway client and a Vivotek camera of the product with the alarm account set. */
	private int camera(String username, String mac, String product) throws Exception {
		int userId = f.user(username);
		String gcMac = DeviceJobFixture.mac();
		int camera = f.camera(userId, f.gatewayClient(userId, gcMac), gcMac, mac, product, "2099-12-31");
		String[][] params = { { "alarm_user", ALARM_USER }, { "alarm_pass", ALARM_PASS }, { "videoclip_duration", "1" } };
		for (String[] param : params) {
			f.db.update("INSERT INTO landeviceparam (landeviceparam_id, name, value, remote_value, landevice_id) VALUES "
					+ "(NEXTVAL(landeviceparam_seq), ?, ?, ?, ?)", param[0], param[1], param[1], camera);
		}
		return camera;
	}

	private int notifications(String token) {
		return f.db.queryForObject("SELECT COUNT(*) FROM eventnotification WHERE token = ?", Integer.class, token);
	}

	private int eventCount(int camera) {
		return f.db.queryForObject("SELECT COUNT(*) FROM event WHERE landevice_id = ?", Integer.class, camera);
	}

	private static JsonNode eventOf(JsonNode events, int camera) {
		for (JsonNode event : events) {
			if (event.get("lanDeviceId").getIntValue() == camera) {
				return event;
			}
		}
		return null;
	}

	/**
	 * The camera's upload as a Vivotek sends it: multipart, the snapshot in the part "file". Returns the status and
	 * 1 if the answer asks for Basic authentication.
	 */
	private int[] upload(String mac, String credentials, byte[] snapshot, String fileName) throws Exception {
		String boundary = "----vivotek" + System.nanoTime();
		HttpURLConnection connection = (HttpURLConnection) new URL(f.app.getBaseUrl() + "/events/motion/vivotek?id="
				+ mac.replace(":", "")).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		if (credentials != null) {
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"form\"\r\n\r\nmotion\r\n--" + boundary
					+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(snapshot);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		String challenge = connection.getHeaderField("WWW-Authenticate");
		connection.disconnect();
		return new int[] { status, challenge != null && challenge.startsWith("Basic") ? 1 : 0 };
	}

	/** The session cookie of a REST log-in (the WebApp client does not hand out binary bodies). */
	private String sessionCookie(String username) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(f.app.getBaseUrl() + "/rest/user/log").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("usr=" + username + "&pass=" + DeviceJobFixture.PASSWORD + "&rm=false").getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(new String(read(connection.getInputStream()), StandardCharsets.UTF_8).contains("OK"));
		StringBuilder cookie = new StringBuilder();
		for (String setCookie : connection.getHeaderFields().get("Set-Cookie")) {
			cookie.append(cookie.length() == 0 ? "" : "; ").append(setCookie.split(";", 2)[0]);
		}
		return cookie.toString();
	}

	private static byte[] read(InputStream in) throws Exception {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	/** WebApp starts the stand-in with the application; its JVM may still be starting. */
	private static void waitForRecordingServer() throws Exception {
		int port = Integer.parseInt(System.getProperty("lanDevice.recordingServerPort"));
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (java.io.IOException notYet) {
				if (System.currentTimeMillis() > deadline) {
					throw notYet;
				}
				Thread.sleep(200);
			}
		}
	}
}
