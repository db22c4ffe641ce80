package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;

import pl.solrivo.hm.WebViewer.shared.model.EncryptionMode;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;
import pl.solrivo.hm.WebViewer.shared.rpc.GetWLANAccessPoints;
import pl.solrivo.restserver.test.rest.WebApp;

/**
 * LAN devices through the REST API, behind gateway devices connected at the gdserver stand-in whose LANs hold
 * simulated Vivotek cameras: discovery, pairing and removal (/gc/{id}/ld/search, POST /ld, /device/registerCamera,
 * DELETE /ld/{id}) and list, details, settings and status (/ld, /ld/{id}, /ld/{id}/settings, /ld/status), WLAN
 * scan (WebViewer GetWLANAccessPoints).
 */
public class LanDeviceJobTests {

	/** A Vivotek camera's MAC (its driver is chosen by the 00:02:D1 prefix), unique in this run. */
	static String vivotekMac() {
		// substring(8) skips the first three octets and their two colons of a colon-separated MAC
		// and keeps the colon before the fourth octet, so the prefix plus the rest is again six
		// octets.
		return "00:02:D1" + DeviceJobFixture.mac().substring(8);
	}

	static JsonNode json(String text) throws Exception {
		return DeviceJobFixture.json(text);
	}

	static JsonNode camera(DeviceJobFixture f, String gcMac, String mac) throws Exception {
		for (JsonNode lan : json(f.app.gdServer("GET", "/stub/device/" + gcMac)).get("lanDevices")) {
			if (lan.get("mac").getTextValue().equals(mac)) {
				return lan;
			}
		}
		return null;
	}

	/**
	 * Scans the /rest/ld list of whoever is logged in on this client by exact MAC; null means this
	 * session cannot see the device, which the ownership checks rely on.
	 */
	static JsonNode listed(WebApp.Client client, String mac) throws Exception {
		for (JsonNode device : json(client.get("/rest/ld")).get("devices")) {
			if (device.get("mac").getTextValue().equals(mac)) {
				return device;
			}
		}
		return null;
	}

	@Test
	public void userFindsCameraBehindGatewayPairsAndRemovesIt() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String user = DeviceJobFixture.unique("ldowner"), gcMac = DeviceJobFixture.mac(), mac = vivotekMac();
		f.user(user);
		WebApp.Client client = f.logIn(user);
		// The returned gateway client id is the one the search URL below needs.
		int gcId = GatewayClientJobTests.activated(f, client, gcMac);
		// the camera's password, as its owner types it in, holds characters that a URL reserves
		f.app.gdServer("POST", "/stub/device/" + gcMac + "/lan/" + mac + "?ip=192.168.1.20&port=80&name=hall&user=root&pass=p%40ss%23w%2Frd");

		// Only the one unpaired device placed on this gateway's LAN is expected in the result.
		JsonNode found = json(client.get("/rest/gc/" + gcId + "/ld/search"));
		assertEquals(found.toString(), 1, found.size());
		ObjectNode device = (ObjectNode) found.get(0);
		assertEquals(mac, device.get("mac").getTextValue());
		// The search entry is posted back as it came, with the credentials added; the password is
		// the percent-decoded form of pass in the stub URL above.
		device.put("user", "root");
		device.put("pass", "p@ss#w/rd");
		assertEquals("CameraVivotekGeneric", device.get("deviceDesc").get("driverclass").getTextValue());
		assertEquals("SAVED", GatewayClientJobTests.status(client.postJson("/rest/ld", device.toString())));

		JsonNode paired = listed(client, mac);
		assertEquals("OK", paired.get("configurationStatus").getTextValue());
		// The server names the camera itself; as the account's first camera it gets number 1.
		assertEquals("Camera #1", paired.get("name").getTextValue());
		assertEquals(gcMac, paired.get("gatewayClient").get("mac").getTextValue());
		assertEquals("BASIC", paired.get("product").get("type").getTextValue());
		// the server configured the camera through the gateway: video quality of the BASIC product (GOOD)
		JsonNode settings = camera(f, gcMac, mac).get("settings");
		assertEquals("15", settings.get("videoin_c0_s0_mjpeg_maxframe").getTextValue());
		assertEquals(gcMac, json(client.get("/rest/gc")).get(0).get("mac").getTextValue());
		// Once paired, the camera is no longer offered by the search.
		assertEquals(0, json(client.get("/rest/gc/" + gcId + "/ld/search")).size());

		int id = paired.get("lanDeviceId").getIntValue();
		assertEquals("OK", GatewayClientJobTests.status(client.delete("/rest/ld/" + id)));
		assertEquals(null, listed(client, mac));
		// With its only camera deleted, the account no longer lists the gateway either.
		assertEquals(0, json(client.get("/rest/gc")).size());
	}

	@Test
	public void integratedCameraPairsByCodeOnlyForOneAccountWithinItsDeviceLimit() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String owner = DeviceJobFixture.unique("ldowner"), other = DeviceJobFixture.unique("ldother");
		String mac = vivotekMac();
		int ownerId = f.user(owner);
		int otherId = f.user(other);
		WebApp.Client a = f.logIn(owner), b = f.logIn(other);
		// a camera with an integrated gateway client (device type 16): its own MAC is the code
		f.app.gdServer("POST", "/stub/device/" + mac + "?publicIp=198.51.100.9&deviceType=16&notify=" + f.app.getBaseUrl() + "/rest/gd");

		// An integrated camera's own MAC is accepted as its code.
		assertEquals("OK", json(a.get("/rest/device/registerCamera?code=" + mac)).get("cameraActivationStatus").getTextValue());
		JsonNode paired = listed(a, mac);
		assertEquals("OK", paired.get("configurationStatus").getTextValue());
		assertEquals(mac, paired.get("gatewayClient").get("mac").getTextValue());
		assertTrue(GatewayClientJobTests.atGdServer(f, mac).get("registered").getBooleanValue());
		// registered again by its owner: configured anew
		assertEquals("OK", json(a.get("/rest/device/registerCamera?code=" + mac)).get("cameraActivationStatus").getTextValue());

		// another account is refused, by MAC or by code
		assertEquals("ERROR", GatewayClientJobTests.status(b.get("/rest/device/registerCamera?code=" + mac)));
		// GatewayClientJobTests.code derives the other code form from the MAC; it is refused as
		// well.
		assertEquals("ERROR", GatewayClientJobTests.status(b.get("/rest/device/registerCamera?code=" + GatewayClientJobTests.code(mac))));
		assertEquals(null, listed(b, mac));
		// deleted = FALSE skips soft-deleted rows, so this proves the live row still belongs to
		// the owner.
		assertEquals(ownerId, (int) f.db.queryForObject("SELECT user_id FROM landevice WHERE mac = ? AND deleted = FALSE", Integer.class, mac));

		// a camera behind a gateway of the account, not itself connected: only with remote gateway clients (OFF)
		String behind = vivotekMac(), gcMac = DeviceJobFixture.mac();
		GatewayClientJobTests.activated(f, b, gcMac);
		f.app.gdServer("POST", "/stub/device/" + gcMac + "/lan/" + behind + "?ip=192.168.1.30&port=80");
		JsonNode refused = json(b.get("/rest/device/registerCamera?code=" + behind));
		assertEquals("NOTCONNECTED_TRYINSTALL", refused.get("cameraActivationStatus").getTextValue());

		// an account at its device limit (MAX_DEVICE_COUNT 5 in the default product)
		int gcId = f.db.queryForObject("SELECT gatewayclient_id FROM gatewayclient WHERE mac = ? AND deleted = FALSE", Integer.class, gcMac);
		// Five cameras are written straight through the fixture, without the API, to fill the
		// limit of five.
		for (int i = 0; i < 5; i++) {
			f.camera(otherId, gcId, gcMac, DeviceJobFixture.mac(), "BASIC", null);
		}
		String full = vivotekMac();
		f.app.gdServer("POST", "/stub/device/" + full + "?publicIp=198.51.100.9&deviceType=16&notify=" + f.app.getBaseUrl() + "/rest/gd");
		assertEquals("FAILED_REACHEDMAXDEVICECOUNT",
				json(b.get("/rest/device/registerCamera?code=" + full)).get("cameraActivationStatus").getTextValue());
		// No row at all, deleted or not, shows the refused registration left nothing behind.
		assertEquals(0, (int) f.db.queryForObject("SELECT COUNT(*) FROM gatewayclient WHERE mac = ?", Integer.class, full));

		// removing the integrated camera removes its gateway client too
		assertEquals("OK", GatewayClientJobTests.status(a.delete("/rest/ld/" + paired.get("lanDeviceId").getIntValue())));
		assertEquals(0, (int) f.db.queryForObject("SELECT COUNT(*) FROM gatewayclient WHERE mac = ? AND deleted = FALSE", Integer.class, mac));
		assertFalse(GatewayClientJobTests.atGdServer(f, mac).get("registered").getBooleanValue());
	}

	@Test
	public void integratedNasIsActivatedByItsCode() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		// Same octet-splicing as vivotekMac, under another vendor prefix.
		String owner = DeviceJobFixture.unique("nasowner"), mac = "00:11:32" + DeviceJobFixture.mac().substring(8);
		f.user(owner);
		WebApp.Client client = f.logIn(owner);
		f.app.gdServer("POST", "/stub/device/" + mac + "?publicIp=198.51.100.9&deviceType=16&nas=true&notify=" + f.app.getBaseUrl() + "/rest/gd");
		// NAS devices use /rest/ld/activate with the derived code rather than
		// /device/registerCamera.
		JsonNode answer = json(client.get("/rest/ld/activate?code=" + GatewayClientJobTests.code(mac)));
		assertEquals(answer.toString(), "OK", answer.get("cameraActivationStatus").getTextValue());
		// class=nas filters the list, so the one activated NAS is the first entry.
		JsonNode nas = json(client.get("/rest/ld?class=nas")).get("devices").get(0);
		assertEquals(mac, nas.get("mac").getTextValue());
		assertEquals("OK", nas.get("configurationStatus").getTextValue());
		assertTrue(GatewayClientJobTests.atGdServer(f, mac).get("registered").getBooleanValue());
	}

	/** A user with an activated gateway and a configured Vivotek camera behind it; {userId, gcId, cameraId}. */
	static int[] userWithCamera(DeviceJobFixture f, String user, WebApp.Client client, String gcMac, String mac) throws Exception {
		int userId = f.user(user);
		// Logs the caller's own client in, so the caller keeps a session as this user.
		client.logIn(user, DeviceJobFixture.PASSWORD);
		int gcId = GatewayClientJobTests.activated(f, client, gcMac);
		int id = f.camera(userId, gcId, gcMac, mac, "BASIC", null);
		// The parameter row is written directly so the device reports LED control; it starts with
		// value and remote value equal.
		f.db.update("INSERT INTO landeviceparam (landeviceparam_id, name, value, remote_value, landevice_id) VALUES "
				+ "(NEXTVAL(landeviceparam_seq), 'system_ledoff', 'OFF', 'OFF', ?)", id);
		return new int[] { userId, gcId, id };
	}

	@Test
	public void userListsCameraReadsAndChangesItsSettingsAndStatus() throws Exception {
		final DeviceJobFixture f = new DeviceJobFixture();
		WebApp.Client client = f.app.client();
		final String gcMac = DeviceJobFixture.mac(), mac = vivotekMac();
		// Index 2 of {userId, gcId, cameraId} is the camera id.
		int id = userWithCamera(f, DeviceJobFixture.unique("ldowner"), client, gcMac, mac)[2];

		JsonNode listed = listed(client, mac);
		assertEquals(id, listed.get("lanDeviceId").getIntValue());
		// The gateway was activated above, so it reports CONNECTED.
		assertEquals("CONNECTED", listed.get("gatewayClient").get("status").getTextValue());
		JsonNode device = json(client.get("/rest/ld/" + id));
		assertEquals(mac, device.get("mac").getTextValue());
		assertTrue(device.get("hasLedControl").getBooleanValue()); // it has the system_ledoff parameter
		assertFalse(device.get("hasMotionDetection").getBooleanValue());
		assertEquals("BASIC", device.get("product").get("type").getTextValue());
		JsonNode settings = json(client.get("/rest/ld/" + id + "/settings"));
		assertEquals("OK", settings.get("status").getTextValue());
		// video_quality comes from creating the camera with the BASIC product; system_ledoff is
		// the row userWithCamera added.
		assertEquals("[{\"name\":\"video_quality\",\"value\":\"GOOD\",\"remoteValue\":\"GOOD\"},"
				+ "{\"name\":\"system_ledoff\",\"value\":\"OFF\",\"remoteValue\":\"OFF\"}]",
				settings.get("settings").get("lanDeviceParams").toString());

		// One PUT changes both the display name and a single parameter; parameters not named are
		// left as they were.
		assertEquals("SAVED", GatewayClientJobTests.status(client.putJson("/rest/ld/" + id + "/settings",
				"{\"name\":\"Garden\",\"lanDeviceParams\":[{\"name\":\"system_ledoff\",\"value\":\"ON\"}]}")));
		assertEquals("Garden", listed(client, mac).get("name").getTextValue());
		// the driver sends the changed setting to the camera through the gateway, on its own thread
		GatewayClientJobTests.await("LED setting sent to the camera",
				() -> "1".equals(camera(f, gcMac, mac).get("settings").path("system_ledoff").getTextValue()));

		// A directly inserted illumination parameter with value ON is what /ld/status reports as
		// illumination true.
		f.db.update("INSERT INTO landeviceparam (landeviceparam_id, name, value, remote_value, landevice_id) VALUES "
				+ "(NEXTVAL(landeviceparam_seq), 'illumination', 'ON', 'ON', ?)", id);
		// The status answer is an object keyed by the device id as a string.
		JsonNode status = json(client.get("/rest/ld/status")).get(String.valueOf(id));
		assertTrue(status.toString(), status.get("illumination").getBooleanValue());
		assertFalse(status.get("activeEvent").getBooleanValue());
	}

	@Test
	public void anotherAccountNeitherReadsNorChangesTheCamera() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		WebApp.Client owner = f.app.client();
		String gcMac = DeviceJobFixture.mac(), mac = vivotekMac(), other = DeviceJobFixture.unique("ldother");
		int id = userWithCamera(f, DeviceJobFixture.unique("ldowner"), owner, gcMac, mac)[2];
		f.user(other);
		WebApp.Client b = f.logIn(other);

		assertEquals(null, listed(b, mac));
		String answer = b.get("/rest/ld/" + id);
		// Any non-200 answer is accepted, as long as the body does not reveal the camera's MAC.
		assertTrue(b.status + " " + answer, b.status != 200 && !answer.contains(mac));
		assertEquals("NOTFOUND", GatewayClientJobTests.status(b.get("/rest/ld/" + id + "/settings")));
		assertEquals("NOTSAVED", GatewayClientJobTests.status(b.putJson("/rest/ld/" + id + "/settings",
				"{\"name\":\"Mine\",\"lanDeviceParams\":[{\"name\":\"system_ledoff\",\"value\":\"ON\"}]}")));
		assertFalse(json(b.get("/rest/ld/status")).has(String.valueOf(id)));
		assertTrue(json(owner.get("/rest/ld/status")).has(String.valueOf(id)));
		// The owner's camera keeps the name it got at creation, so the refused PUT changed
		// nothing.
		assertEquals("cam " + mac, listed(owner, mac).get("name").getTextValue());
		// Nor did the refused PUT reach the camera through the gateway.
		assertFalse(camera(f, gcMac, mac).get("settings").has("system_ledoff"));

		// nor pairs it when it shows up behind a gateway of his own
		String otherGcMac = DeviceJobFixture.mac();
		int otherGcId = GatewayClientJobTests.activated(f, b, otherGcMac);
		f.app.gdServer("POST", "/stub/device/" + otherGcMac + "/lan/" + mac + "?ip=192.168.1.20&port=80");
		JsonNode found = json(b.get("/rest/gc/" + otherGcId + "/ld/search"));
		// The search offers the owner's camera now seen behind this user's gateway, yet pairing it
		// is refused.
		assertEquals("NOTSAVED", GatewayClientJobTests.status(b.postJson("/rest/ld", found.get(0).toString())));
		assertEquals(null, listed(b, mac));
		assertEquals("cam " + mac, listed(owner, mac).get("name").getTextValue());
	}

	@Test
	public void userListsTheWlanAccessPointsHisCameraFindsStrongestFirst() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String user = DeviceJobFixture.unique("ldowner"), mac = vivotekMac();
		int userId = f.user(user);
		// a camera with an integrated gateway client: scanwlan.sh runs on it
		int id = f.camera(userId, f.gatewayClient(userId, mac), mac, mac, "BASIC", null);
		// Access points are separated by ';', each giving BSSID, channel, signal strength,
		// encryption and a URL-encoded SSID, as the assertions below read them.
		f.app.gdServer("POST", "/stub/device/" + mac + "?wlan=00:0A:0B:0C:0D:01,11,-71,none,Cafe;00:0A:0B:0C:0D:02,6,-48,WPA2,Home%20net");

		// The WebViewer RPC action is dispatched with the user's credentials rather than through a
		// REST session.
		List<WlanAccessPoint> found = f.dispatch(user, DeviceJobFixture.PASSWORD, new GetWLANAccessPoints(id)).getwLANAccessPoints();
		assertEquals(2, found.size());
		// Signal -48 is stronger than -71, so the second access point in the stub's list comes
		// first.
		assertEquals("Home net", found.get(0).getSsid());
		assertEquals("00:0A:0B:0C:0D:02", found.get(0).getBssid());
		assertEquals(-48, (int) found.get(0).getSignalStrength());
		// WPA2 is reported as one mode with AES_CCMP; the "none" entry gives an empty list.
		assertEquals(Collections.singletonList(new EncryptionMode(EncryptionMode.Encryption.WPA2, EncryptionMode.Algorithm.AES_CCMP)),
				found.get(0).getEncryptionModes());
		assertEquals("Cafe", found.get(1).getSsid());
		assertEquals(11, (int) found.get(1).getChannel());
		assertTrue(found.get(1).getEncryptionModes().isEmpty());
	}
}
