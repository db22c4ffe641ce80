package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import pl.solrivo.codegenerator.GCActivationCodeGenerator;
import pl.solrivo.containerserver.GdServerTestSupport;
import pl.solrivo.restserver.service.impl.DnsimpleGate;
import pl.solrivo.restserver.test.rest.WebApp;

/**
 * Gateway clients through the REST API, against gateway devices connected at the gdserver stand-in: activation
 * and ownership (/gc/activate, /gc/{id}), remote maintenance by an administrator (/gc/executeScript,
 * /gc/restartGatewayClient, /gc/getPublicIP, /gc/sendData) and the gdserver's callbacks (/gd/{mac}/...), with the
 * gateways' DNS names at the DNSimple stand-in.
 */
public class GatewayClientJobTests {

	/** The code on the device's label: its MAC with a device hash (here 90), as the CLI code generator makes it. */
	static String code(String mac) {
		return new GCActivationCodeGenerator().generateCode(mac, "90");
	}

	static JsonNode json(String text) throws Exception {
		return DeviceJobFixture.json(text);
	}

	static String status(String answer) throws Exception {
		// Reads the top-level status text of an answer; when the answer has no status field,
		// Jackson's get returns null and this throws NullPointerException.
		return json(answer).get("status").getTextValue();
	}

	/** Connects the gateway device at the stand-in, which reports it to the server's /gd callback as gdserver does. */
	static void connect(DeviceJobFixture f, String mac) throws Exception {
		f.app.gdServer("POST", "/stub/device/" + mac + "?publicIp=198.51.100.9&localIp=192.168.1.1&notify="
				+ f.app.getBaseUrl() + "/rest/gd");
	}

	static JsonNode atGdServer(DeviceJobFixture f, String mac) throws Exception {
		return json(f.app.gdServer("GET", "/stub/device/" + mac));
	}

	/** A user (logged in) who has activated a connected gateway device; returns the gateway client's id. */
	static int activated(DeviceJobFixture f, WebApp.Client client, String mac) throws Exception {
		connect(f, mac);
		// Activation is refused for a device the gdserver does not know, which is why connect runs
		// first.
		JsonNode activated = json(client.get("/rest/gc/activate?code=" + code(mac)));
		// The whole answer is the failure message, so a refused activation shows its status and
		// details.
		assertEquals(activated.toString(), "SUCCESS", activated.get("status").getTextValue());
		return activated.get("gatewayClient").get("gatewayClientId").getIntValue();
	}

	static List<String> eventlog(DeviceJobFixture f, String mac) {
		// COALESCE turns a null status into an empty string, so an event without status reads as
		// its type plus one space, for example "CONNECT "; rows come back in event_id order.
		return f.db.queryForList("SELECT CONCAT(event_type, ' ', COALESCE(status, '')) FROM eventlog WHERE source_mac = ? "
				+ "ORDER BY event_id", String.class, mac);
	}

	/** Waits (up to 20 s) for work the server does on its task executor. */
	static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// The condition is checked before each wait. After a false check the loop asserts the
		// deadline, then sleeps 100 ms, so it polls about 200 times before failing with the
		// message what.
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(100)) {
			// Fails on the first false check made after the 20 s deadline has passed.
			assertTrue(what, System.currentTimeMillis() < end);
		}
	}

	@Test
	public void userActivatesConnectedGatewayWithItsCodeAndRemovesIt() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String user = DeviceJobFixture.unique("gcowner"), mac = DeviceJobFixture.mac();
		int userId = f.user(user);
		WebApp.Client client = f.logIn(user);

		int gcId = activated(f, client, mac);
		// Activation binds the gatewayclient row to the id of the user who sent the code.
		assertEquals(userId, (int) f.db.queryForObject("SELECT user_id FROM gatewayclient WHERE gatewayclient_id = ?",
				Integer.class, gcId));
		// Activation also registers the device at the gdserver.
		assertTrue(atGdServer(f, mac).get("registered").getBooleanValue());
		JsonNode status = json(client.get("/rest/gc/" + gcId));
		assertEquals("OK", status.get("status").getTextValue());
		// The status answer carries the public IP the device connected with.
		assertEquals("198.51.100.9", status.get("gatewayClient").get("publicIpAddress").getTextValue());

		assertEquals("OK", status(client.delete("/rest/gc/" + gcId)));
		// Deleting unregisters the device at the gdserver but keeps the row, only setting its
		// deleted flag, as the next assertion checks.
		assertFalse(atGdServer(f, mac).get("registered").getBooleanValue());
		assertTrue(f.db.queryForObject("SELECT deleted FROM gatewayclient WHERE gatewayclient_id = ?", Boolean.class, gcId));
	}

	@Test
	public void activationRefusesWrongCodeUnconnectedGatewayAndAnotherAccountsGateway() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String owner = DeviceJobFixture.unique("gcowner"), other = DeviceJobFixture.unique("gcother");
		String mac = DeviceJobFixture.mac();
		int ownerId = f.user(owner);
		f.user(other);
		WebApp.Client a = f.logIn(owner), b = f.logIn(other);
		connect(f, mac);

		String code = code(mac);
		// Flips the character at index 13 (to 'b' if it is 'a', else to 'a'), so the wrong code
		// differs from the real one in exactly one position.
		String wrong = code.substring(0, 13) + (code.charAt(13) == 'a' ? 'b' : 'a') + code.substring(14);
		assertEquals("INCORRECTCODE", status(a.get("/rest/gc/activate?code=" + wrong)));
		assertEquals("NOTCONNECTED", status(a.get("/rest/gc/activate?code=" + code(DeviceJobFixture.mac()))));
		// Neither refusal creates a gatewayclient row for the connected MAC.
		assertEquals(0, (int) f.db.queryForObject("SELECT COUNT(*) FROM gatewayclient WHERE mac = ?", Integer.class, mac));

		int gcId = json(a.get("/rest/gc/activate?code=" + code)).get("gatewayClient").get("gatewayClientId").getIntValue();
		// Once the owner holds the gateway, the second account is refused on each path with a
		// different status: activate, read and delete.
		assertEquals("ALREADYACTIVATED", status(b.get("/rest/gc/activate?code=" + code)));
		assertEquals("INVALIDID", status(b.get("/rest/gc/" + gcId)));
		assertEquals("FAILED", status(b.delete("/rest/gc/" + gcId)));
		// The refused calls leave ownership and registration as they were.
		assertEquals(ownerId, (int) f.db.queryForObject("SELECT user_id FROM gatewayclient WHERE mac = ? AND deleted = FALSE",
				Integer.class, mac));
		assertTrue(atGdServer(f, mac).get("registered").getBooleanValue());
	}

	@Test
	public void administratorMaintainsConnectedGatewayRemotely() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String user = DeviceJobFixture.unique("gcowner"), mac = DeviceJobFixture.mac();
		f.user(user);
		int gcId = activated(f, f.logIn(user), mac);
		WebApp.Client admin = f.app.client();
		admin.logIn("admin", "admin");

		JsonNode script = json(admin.get("/rest/gc/executeScript/" + mac + "/reboot.sh"));
		assertEquals("OK", script.get("status").getTextValue());
		assertEquals(mac + "$ reboot.sh\n", script.get("body").getTextValue());
		assertEquals("OK", status(admin.get("/rest/gc/restartGatewayClient/" + mac)));
		JsonNode device = atGdServer(f, mac);
		assertEquals("[\"reboot.sh\"]", device.get("commands").toString());
		assertEquals(1, device.get("forcedUpgrades").getIntValue());
		// getPublicIP takes the gateway client id and reports the connection state along with the
		// address.
		JsonNode ip = json(admin.get("/rest/gc/getPublicIP/" + gcId));
		assertEquals("198.51.100.9", ip.get("ipAddress").getTextValue());
		assertEquals("CONNECTED", ip.get("status").getTextValue());
		// an HTTP request the gateway device sends into its LAN, here to itself (its integrated camera)
		JsonNode sent = json(admin.postJson("/rest/gc/sendData", "{\"mac\":\"" + mac + "\",\"method\":\"GET\",\"url\":"
				+ "\"http://127.0.0.1/cgi-bin/admin/getparam.cgi?system_info_serialnumber\"}"));
		assertEquals(sent.toString(), "OK", sent.get("status").getTextValue());
		assertEquals("system_info_serialnumber='" + mac.replace(":", "") + "'\r\n", sent.get("body").getTextValue());
	}

	@Test
	public void remoteMaintenanceNeedsAdministratorAndConnectedGateway() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String user = DeviceJobFixture.unique("gcowner"), mac = DeviceJobFixture.mac();
		f.user(user);
		WebApp.Client owner = f.logIn(user);
		int gcId = activated(f, owner, mac);

		for (String path : new String[] { "/rest/gc/executeScript/" + mac + "/reboot.sh",
				"/rest/gc/restartGatewayClient/" + mac, "/rest/gc/getPublicIP/" + gcId }) {
			// A non-admin gets an empty body and HTTP 204 on each admin path, not an error status.
			assertEquals(path, "", owner.get(path));
			assertEquals(path, 204, owner.status);
		}
		// sendData is refused to the owner the same way, with an empty body.
		assertEquals("", owner.postJson("/rest/gc/sendData", "{\"mac\":\"" + mac + "\",\"method\":\"GET\",\"url\":\"http://127.0.0.1/\"}"));
		JsonNode device = atGdServer(f, mac);
		assertEquals(0, device.get("commands").size());
		assertEquals(0, device.get("forcedUpgrades").getIntValue());

		WebApp.Client admin = f.app.client();
		admin.logIn("admin", "admin");
		f.app.gdServer("DELETE", "/stub/device/" + mac);
		assertEquals("FAILED_GCDISCONNECTED", status(admin.get("/rest/gc/executeScript/" + mac + "/reboot.sh")));
		assertEquals("FAILED_GCDISCONNECTED", status(admin.get("/rest/gc/restartGatewayClient/" + mac)));
		assertEquals("DISCONNECTED", json(admin.get("/rest/gc/getPublicIP/" + gcId)).get("status").getTextValue());
		// The same MAC without colons is refused as malformed rather than as disconnected.
		assertEquals("FAILED_INVALIDMACADDRESS", status(admin.get("/rest/gc/restartGatewayClient/" + mac.replace(":", ""))));
	}

	@Test
	public void gdServerReportsRegisteredGatewayConnectedLogsAndDisconnected() throws Exception {
		final DeviceJobFixture f = new DeviceJobFixture();
		String user = DeviceJobFixture.unique("gcowner");
		final String mac = DeviceJobFixture.mac();
		f.user(user);
		activated(f, f.logIn(user), mac);
		// The /gd callbacks are called with a fresh client that has not logged in.
		assertTrue(json(f.app.client().get("/rest/gd/" + mac + "/registered")).get("registered").getBooleanValue());

		// it reconnects with a new version: its session and version are recorded, the connect handler runs on the task
		// executor and sets up UPnP forwarding at the gdserver
		f.app.gdServer("POST", "/stub/device/" + mac + "?version=2.1.7");
		connect(f, mac);
		assertEquals("2.1 7 2.1 7", f.db.queryForObject("SELECT CONCAT(s.version, ' ', s.build_no, ' ', g.version, ' ', g.build_no) "
				+ "FROM gatewayclientsession s JOIN gatewayclient g ON g.mac = s.mac AND g.deleted = FALSE AND g.connected_date "
				+ "IS NOT NULL WHERE s.mac = ?", String.class, mac));
		// The connect handler runs on the task executor, so the UPnP port is polled until it is
		// stored rather than read at once.
		await("UPnP set up after connect", () -> f.db.queryForObject("SELECT upnp_port FROM gatewayclient WHERE mac = ? AND deleted = FALSE",
				Integer.class, mac) != null);
		int upnpPort = atGdServer(f, mac).get("upnpPort").getIntValue();
		assertEquals(upnpPort, (int) f.db.queryForObject("SELECT upnp_port FROM gatewayclient WHERE mac = ? AND deleted = FALSE",
				Integer.class, mac));
		// The eventlog is also filled from the executor; UPNPSETUP OK is awaited, and CONNECT with
		// no status is checked after it.
		await("connect and UPnP logged", () -> eventlog(f, mac).contains("UPNPSETUP OK"));
		assertTrue(eventlog(f, mac).toString(), eventlog(f, mac).contains("CONNECT "));

		WebApp.Client gdServer = f.app.client();
		// A log batch posted by the gdserver is answered SUCCESS and stored in debuglog.
		assertEquals("SUCCESS", status(gdServer.postJson("/rest/gd/" + mac + "/logs", "[{\"loggerName\":\"gdclient\","
				+ "\"logLevel\":300,\"message\":\"link up\",\"timestampSec\":1700000000,\"timestampUSec\":0}]")));
		// The stored debuglog row carries the username of the gateway's owner, which the posted
		// batch did not contain.
		assertEquals("link up " + user, f.db.queryForObject("SELECT CONCAT(message, ' ', username) FROM debuglog WHERE mac = ?",
				String.class, mac));
		// A Failed UPnP report stores its reason on the gateway client and logs UPNPSETUP with
		// status FAILED.
		assertEquals("SUCCESS", status(gdServer.get("/rest/gd/" + mac + "/upnpStatus?state=Failed&upnpPort=" + upnpPort
				+ "&statusCode=501&reason=router%20refused&publicIp=198.51.100.9")));
		assertEquals("router refused", f.db.queryForObject("SELECT upnp_reason FROM gatewayclient WHERE mac = ? AND deleted = FALSE",
				String.class, mac));
		assertTrue(eventlog(f, mac).toString(), eventlog(f, mac).contains("UPNPSETUP FAILED"));

		f.app.gdServer("DELETE", "/stub/device/" + mac);
		assertTrue(eventlog(f, mac).toString(), eventlog(f, mac).contains("DISCONNECT "));
		// "0 1" means no session rows remain for the MAC and disconnected_date is set on the live
		// gateway client row.
		assertEquals("0 1", f.db.queryForObject("SELECT CONCAT((SELECT COUNT(*) FROM gatewayclientsession WHERE mac = ?), ' ', "
				+ "disconnected_date IS NOT NULL) FROM gatewayclient WHERE mac = ? AND deleted = FALSE", String.class, mac, mac));
	}

	@Test
	public void unregisteredStargateAtTheCallersAddressShowsItsActivationCode() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String user = DeviceJobFixture.unique("gcowner"), mac = DeviceJobFixture.mac();
		f.user(user);
		f.app.gdServer("POST", "/stub/device/" + mac + "?publicIp=127.0.0.1&stargate=true&notify=" + f.app.getBaseUrl() + "/rest/gd");
		WebApp.Client client = f.logIn(user);
		assertEquals("OK", status(client.get("/rest/gc/showactivationcode")));
		JsonNode commands = atGdServer(f, mac).get("commands");
		assertEquals(commands.toString(), 1, commands.size());
		// the code the gateway shows activates it
		String shown = commands.get(0).getTextValue();
		assertTrue(shown, shown.startsWith("showcode.sh "));
		// "showcode.sh " is 12 characters long, so substring(12) leaves the code that follows the
		// space.
		assertEquals("SUCCESS", status(client.get("/rest/gc/activate?code=" + shown.substring(12))));
	}

	@Test
	public void upnpWorksCreatesTheGatewaysDomainRecordAtDnsimpleAndANewPublicIpReplacesIt() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String mac = DeviceJobFixture.mac();
		f.gatewayClient(f.user(DeviceJobFixture.unique("gcowner")), mac);
		String dnsimple = StubProcess.start("DnsimpleStub");
		// the setting dnsimple.url as the application context sets it at start-up
		f.app.getContext().getBean(DnsimpleGate.class).setUrl(dnsimple + "/v1");
		// The parameter's current value is saved so the finally block can restore it for the other
		// tests.
		String dns = f.db.queryForObject("SELECT value FROM parameter WHERE code = 'gatewayclient.upnpAddressDns'", String.class);
		f.app.updateParameter("gatewayclient.upnpAddressDns", "ON");
		try {
			int first = upnpWorks(f, dnsimple, mac, "198.51.100.9");
			// A second report with a new public IP must replace the record; upnpWorks still finds
			// exactly one record, and its id differs from the first.
			assertTrue(upnpWorks(f, dnsimple, mac, "198.51.100.10") != first);
		} finally {
			f.app.updateParameter("gatewayclient.upnpAddressDns", dns);
		}
	}

	/** The gdserver reports UPnP working at publicIp: the gateway's one record at the stand-in, stored on it (its id). */
	static int upnpWorks(DeviceJobFixture f, String dnsimple, String mac, String publicIp) throws Exception {
		// A Works report with HTTP status 200 makes the server create or replace the gateway's DNS
		// record.
		assertEquals("SUCCESS", status(f.app.client().get("/rest/gd/" + mac + "/upnpStatus?state=Works&upnpPort=40000"
				+ "&statusCode=200&reason=OK&publicIp=" + publicIp)));
		JsonNode records = json(GdServerTestSupport.http("GET", dnsimple + "/stub/records")).get("gc.localdomain");
		// Exactly one record in the zone, so any older record for this gateway has been removed.
		assertEquals(records.toString(), 1, records.size());
		JsonNode record = records.get(0);
		// The record points at the public IP the gdserver just reported.
		assertEquals(publicIp, record.get("content").getTextValue());
		int id = record.get("id").getIntValue();
		// The gateway client stores the record id and the full name (the record name plus
		// ".gc.localdomain") in domain_record_id and upnp_address.
		assertEquals(id + " " + record.get("name").getTextValue() + ".gc.localdomain", f.db.queryForObject(
				"SELECT CONCAT(domain_record_id, ' ', upnp_address) FROM gatewayclient WHERE mac = ?", String.class, mac));
		// the gdserver knows the gateway under that one name: a replaced record's name is removed there too
		List<String> names = new ArrayList<String>();
		for (JsonNode name : json(f.app.gdServer("GET", "/stub/dns"))) {
			// The MAC is compared case-insensitively, so a difference in letter case between the
			// two MAC forms does not drop a name.
			if (name.get("mac").getTextValue().equalsIgnoreCase(mac)) {
				names.add(name.get("domain").getTextValue());
			}
		}
		// The gdserver holds exactly the current name for this MAC, so after a replacement the old
		// name is gone there too.
		assertEquals(Arrays.asList(record.get("name").getTextValue() + ".gc.localdomain"), names);
		return id;
	}

	@Test
	public void unregisteredGatewayIsToldSoAndCallbacksAnswerOnlyOnTheClusterPort() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String mac = DeviceJobFixture.mac();
		connect(f, mac);
		// A connected device that no one has activated is left unregistered at the gdserver, and
		// the /registered callback answers false.
		assertFalse(atGdServer(f, mac).get("registered").getBooleanValue());
		assertFalse(json(f.app.client().get("/rest/gd/" + mac + "/registered")).get("registered").getBooleanValue());
		// connected with no registration state: the server sets it at the gdserver
		f.app.gdServer("POST", "/stub/device/" + mac + "?registered=true");
		f.app.client().get("/rest/gd/" + mac + "/conected?publicIpAddress=198.51.100.9&gdServerAddress="
				+ json(f.app.gdServer("GET", "/stub/device/" + mac)).get("node").getTextValue());
		// The server sets the unactivated device back to unregistered and writes no eventlog row
		// for it.
		assertFalse(atGdServer(f, mac).get("registered").getBooleanValue());
		assertEquals(0, eventlog(f, mac).size());

		Filter restFilter = f.app.getContext().getBean("restFilter", Filter.class);
		MockHttpServletRequest request = new MockHttpServletRequest("GET", WebApp.CONTEXT + "/rest/gd/" + mac + "/registered");
		// A local port one above the cluster.restPort system property stands for any port other
		// than the cluster port.
		request.setLocalPort(Integer.parseInt(System.getProperty("cluster.restPort")) + 1);
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();
		restFilter.doFilter(request, response, chain);
		// restFilter answers 401 on that port and does not pass the request on, so the chain never
		// receives it.
		assertEquals(HttpServletResponse.SC_UNAUTHORIZED, response.getStatus());
		assertNull(chain.getRequest());
	}
}
