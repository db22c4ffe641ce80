/*
 * Drives live-video and ICE requests end to end against the running application through
 * DeviceJobFixture, which builds users, gateway clients and cameras in the database and logs
 * clients in. Each test makes its own fixture and takes its user names from
 * DeviceJobFixture.unique. Results are checked in two places: in the JSON answers, and in the
 * eventlog table, which is read back per device MAC in insertion order. So the order of requests
 * within a test decides which event row sits at which index.
 */
package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import pl.solrivo.restserver.test.rest.WebApp;

/**
 * Live video and ICE through the REST API: /ld/{id}/videostream, /ice/params, /ice/search (answered by the
 * gdserver stand-in's candidates) and the viewers' reports /ld/{id}/videostatus, /gc/{id}/icestatus, which the event
 * log keeps.
 */
public class VideoStreamJobTests {

	/**
	 * Rows come back as maps keyed by the selected column names and ordered by event_id, so index
	 * 0 is the first event logged for that MAC. The filter is source_mac alone, which is why each
	 * test looks up its own device's MAC first.
	 */
	private List<Map<String, Object>> eventlog(DeviceJobFixture f, String mac) {
		return f.db.queryForList("SELECT event_type, source, status, description FROM eventlog WHERE source_mac = ? "
				+ "ORDER BY event_id", mac);
	}

	@Test
	public void viewerGetsStreamParametersAndIceCandidatesAndReportsTheResult() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String owner = DeviceJobFixture.unique("viewer");
		// As the queries below use them, ids[1] is the gateway client id and ids[2] the camera's
		// landevice id; ids[0] is not read in this test.
		int[] ids = f.userWithCamera(owner);
		String gcMac = f.db.queryForObject("SELECT mac FROM gatewayclient WHERE gatewayclient_id = ?", String.class, ids[1]);
		String cameraMac = f.db.queryForObject("SELECT mac FROM landevice WHERE landevice_id = ?", String.class, ids[2]);
		// the stored address is stale: the gateway client finds the camera at 192.168.1.20 now
		f.db.update("UPDATE landevice SET ip_address = '192.168.1.99' WHERE landevice_id = ?", ids[2]);
		WebApp.Client client = f.logIn(owner);

		// The stream answer must carry the address the gateway client reports now, not the stale
		// stored one, together with the ICE type, port 80 and the gateway client's id.
		JsonNode stream = DeviceJobFixture.json(client.get("/rest/ld/" + ids[2] + "/videostream"));
		assertEquals("OK", stream.get("status").getTextValue());
		JsonNode params = stream.get("params");
		assertEquals("HTTP_ICE", params.get("type").getTextValue());
		assertEquals("192.168.1.20", params.get("address").getTextValue());
		assertEquals(80, params.get("port").getIntValue());
		assertEquals(ids[1], params.get("gcId").getIntValue());
		assertEquals("127.0.0.1", params.get("iceParams").get("stunAddress").getTextValue());

		// The ICE parameters list exactly one gateway client id, the owner's only one.
		JsonNode ice = DeviceJobFixture.json(client.get("/rest/ice/params"));
		assertEquals(1, ice.get("gcIds").size());
		assertEquals(ids[1], ice.get("gcIds").get(0).getIntValue());
		assertEquals("restserver", ice.get("params").get("turnUsername").getTextValue());

		JsonNode candidates = DeviceJobFixture.json(client.get("/rest/ice/search?gcId=" + ids[1] + "&candidates=client1"));
		assertEquals("OK", candidates.get("status").getTextValue());
		String found = candidates.get("candidates").getTextValue();
		// The candidate string is checked for substrings. The trailing space after each address
		// stops a longer address that merely starts with the same digits from matching.
		assertTrue(found, found.contains("192.168.1.1 ") && found.contains("198.51.100.7 ") && found.contains("typ relay"));
		// The end of the port range must be exactly nine above its start: a start of 100 must pair
		// with an end of 109.
		assertEquals(candidates.get("portRangeStart").getIntValue() + 9, candidates.get("portRangeEnd").getIntValue());
		// The search leaves exactly one ICESETUP row on the gateway client, and its description
		// holds the client's candidates as JSON.
		List<Map<String, Object>> gcLog = eventlog(f, gcMac);
		assertEquals(1, gcLog.size());
		assertEquals("ICESETUP", gcLog.get(0).get("event_type"));
		assertEquals("OK", gcLog.get(0).get("status"));
		assertTrue(String.valueOf(gcLog.get(0).get("description")).contains("\"clientCandidates\":\"client1\""));

		// The video status report answers with an empty body. It is logged on the camera's MAC
		// with the stale stored address and port, not the address handed to the viewer.
		assertEquals("", client.get("/rest/ld/" + ids[2] + "/videostatus?status=true&ip=203.0.113.5"));
		List<Map<String, Object>> cameraLog = eventlog(f, cameraMac);
		assertEquals(1, cameraLog.size());
		assertEquals("VIDEOSTREAM", cameraLog.get(0).get("event_type"));
		assertEquals("VIEWER", cameraLog.get(0).get("source"));
		assertEquals("OK", cameraLog.get(0).get("status"));
		assertEquals("192.168.1.99:80", cameraLog.get(0).get("description"));

		// reports need no login
		WebApp.Client anonymous = f.app.client();
		// status=false is logged as FAILED. The row is appended after the earlier ICESETUP row, so
		// it sits at index 1.
		assertEquals("", anonymous.get("/rest/gc/" + ids[1] + "/icestatus?status=false&icetype=relay"));
		gcLog = eventlog(f, gcMac);
		assertEquals(2, gcLog.size());
		assertEquals("CLIENTICE", gcLog.get(1).get("event_type"));
		assertEquals("VIEWER", gcLog.get(1).get("source"));
		assertEquals("FAILED", gcLog.get(1).get("status"));
	}

	@Test
	public void streamsAndCandidatesOnlyForOwnDevices() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String owner = DeviceJobFixture.unique("viewer"), other = DeviceJobFixture.unique("viewer");
		int[] ids = f.userWithCamera(owner);
		String gcMac = f.db.queryForObject("SELECT mac FROM gatewayclient WHERE gatewayclient_id = ?", String.class, ids[1]);
		f.user(other);
		WebApp.Client b = f.logIn(other);

		// Another user gets DEVICENOTFOUND, FAILED and an empty gcIds list rather than an error
		// status, and the refused search writes nothing to the owner's event log.
		assertEquals("DEVICENOTFOUND", DeviceJobFixture.json(b.get("/rest/ld/" + ids[2] + "/videostream")).get("status").getTextValue());
		assertEquals("FAILED", DeviceJobFixture.json(b.get("/rest/ice/search?gcId=" + ids[1] + "&candidates=c")).get("status").getTextValue());
		assertEquals(0, DeviceJobFixture.json(b.get("/rest/ice/params")).get("gcIds").size());
		assertEquals(0, eventlog(f, gcMac).size());

		WebApp.Client anonymous = f.app.client();
		anonymous.get("/rest/ld/" + ids[2] + "/videostream");
		// Without a session the stream request is answered with status 204, so the test checks the
		// client's status field instead of parsing JSON.
		assertEquals(204, anonymous.status);
	}

	@Test
	public void candidateSearchFailsWhenTheGatewayIsOffline() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String owner = DeviceJobFixture.unique("viewer");
		int[] ids = f.userWithCamera(owner);
		String gcMac = f.db.queryForObject("SELECT mac FROM gatewayclient WHERE gatewayclient_id = ?", String.class, ids[1]);
		// Removing the gateway client from the stub server makes it offline for the search. The
		// failure is still logged, as one ICESETUP row with status FAILED.
		f.app.gdServer("DELETE", "/stub/device/" + gcMac);
		WebApp.Client client = f.logIn(owner);

		assertEquals("FAILED", DeviceJobFixture.json(client.get("/rest/ice/search?gcId=" + ids[1] + "&candidates=c")).get("status").getTextValue());
		List<Map<String, Object>> gcLog = eventlog(f, gcMac);
		assertEquals(1, gcLog.size());
		assertEquals("ICESETUP", gcLog.get(0).get("event_type"));
		assertEquals("FAILED", gcLog.get(0).get("status"));
	}

	@Test
	public void legacyCameraIsReachedThroughItsRouter() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String owner = DeviceJobFixture.unique("viewer");
		int camera = f.userWithCamera(owner)[2];
		// Two router parameters on the camera switch the stream to HTTP_TCP, with the router's
		// host and port in place of the camera's own. The port is stored as the text '8081' and is
		// returned as the number 8081.
		f.db.update("INSERT INTO landeviceparam (landeviceparam_id, name, value, landevice_id) VALUES "
				+ "(NEXTVAL(landeviceparam_seq), 'router_address', 'cam.example.net', ?), "
				+ "(NEXTVAL(landeviceparam_seq), 'router_port', '8081', ?)", camera, camera);

		JsonNode params = DeviceJobFixture.json(f.logIn(owner).get("/rest/ld/" + camera + "/videostream")).get("params");
		assertEquals("HTTP_TCP", params.get("type").getTextValue());
		assertEquals("cam.example.net", params.get("address").getTextValue());
		assertEquals(8081, params.get("port").getIntValue());
	}
}
