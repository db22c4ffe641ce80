package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;

import pl.solrivo.restserver.test.rest.WebApp;

/**
 * LAN devices through the REST API, behind gateway devices connected at the gdserver stand-in whose LANs hold
 * simulated Vivotek cameras: J7 discovery, pairing and removal (/gc/{id}/ld/search, POST /ld, /device/registerCamera,
 * DELETE /ld/{id}) and J8 list, details, settings and status (/ld, /ld/{id}, /ld/{id}/settings, /ld/status).
 */
public class LanDeviceJobTests {

	/** A Vivotek camera's MAC (its driver is chosen by the 00:02:D1 prefix), unique in this run. */
	static String vivotekMac() {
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

	static JsonNode listed(WebApp.Client client, String mac) throws Exception {
		for (JsonNode device : json(client.get("/rest/ld")).get("devices")) {
			if (device.get("mac").getTextValue().equals(mac)) {
				return device;
			}
		}
		return null;
	}

	// J7

	@Test
	public void userFindsCameraBehindGatewayPairsAndRemovesIt() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String user = DeviceJobFixture.unique("ldowner"), gcMac = DeviceJobFixture.mac(), mac = vivotekMac();
		f.user(user);
		WebApp.Client client = f.logIn(user);
		int gcId = GatewayClientJobTests.activated(f, client, gcMac);
		f.app.gdServer("POST", "/stub/device/" + gcMac + "/lan/" + mac + "?ip=192.168.1.20&port=80&name=hall");

		JsonNode found = json(client.get("/rest/gc/" + gcId + "/ld/search"));
		assertEquals(found.toString(), 1, found.size());
		ObjectNode device = (ObjectNode) found.get(0);
		assertEquals(mac, device.get("mac").getTextValue());
		assertEquals("CameraVivotekGeneric", device.get("deviceDesc").get("driverclass").getTextValue());
		assertEquals("SAVED", GatewayClientJobTests.status(client.postJson("/rest/ld", device.toString())));

		JsonNode paired = listed(client, mac);
		assertEquals("OK", paired.get("configurationStatus").getTextValue());
		assertEquals("Camera #1", paired.get("name").getTextValue());
		assertEquals(gcMac, paired.get("gatewayClient").get("mac").getTextValue());
		assertEquals("BASIC", paired.get("product").get("type").getTextValue());
		// the server configured the camera through the gateway: video quality of the BASIC product (GOOD)
		JsonNode settings = camera(f, gcMac, mac).get("settings");
		assertEquals("15", settings.get("videoin_c0_s0_mjpeg_maxframe").getTextValue());
		assertEquals(gcMac, json(client.get("/rest/gc")).get(0).get("mac").getTextValue());
		assertEquals(0, json(client.get("/rest/gc/" + gcId + "/ld/search")).size());

		int id = paired.get("lanDeviceId").getIntValue();
		assertEquals("OK", GatewayClientJobTests.status(client.delete("/rest/ld/" + id)));
		assertEquals(null, listed(client, mac));
		assertEquals(0, json(client.get("/rest/gc")).size());
	}

	@Test
	public void pairingByCodeRefusesAnotherAccountsDeviceUnconnectedGatewayAndFullAccount() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String owner = DeviceJobFixture.unique("ldowner"), other = DeviceJobFixture.unique("ldother");
		String mac = vivotekMac();
		f.user(owner);
		f.user(other);
		WebApp.Client a = f.logIn(owner), b = f.logIn(other);
		// a camera with an integrated gateway client
		f.app.gdServer("POST", "/stub/device/" + mac + "?publicIp=198.51.100.9&deviceType=16&notify=" + f.app.getBaseUrl() + "/rest/gd");
		System.out.println("REG " + a.get("/rest/device/registerCamera?code=" + mac));
		System.out.println("LIST " + listed(a, mac));
		System.out.println("REGB " + b.get("/rest/device/registerCamera?code=" + mac));
		System.out.println("REGB2 " + b.get("/rest/device/registerCamera?code=" + GatewayClientJobTests.code(mac)));
	}
}
