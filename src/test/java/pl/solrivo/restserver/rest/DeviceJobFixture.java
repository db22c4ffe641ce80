package pl.solrivo.restserver.rest;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import net.customware.gwt.dispatch.server.Dispatch;
import net.customware.gwt.dispatch.shared.Action;
import net.customware.gwt.dispatch.shared.Result;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.subject.WebSubject;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import pl.solrivo.restserver.rest.security.PasswordHashGenerator;
import pl.solrivo.restserver.test.rest.WebApp;

/**
 * Rows the device job tests start from, put in the shared database the way the application keeps them: an account
 * (default product), its activated gateway client connected to the gdserver stand-in, a camera behind it. Names and
 * MACs are unique per call. Also calls the WebViewer dispatch as a logged-in browser would.
 */
class DeviceJobFixture {

	static final String PASSWORD = "Secret123";

	/**
	 * Seeded from the low 40 bits of the clock so that test runs sharing one database start from
	 * different values. mac() and unique() share this counter, so every call takes a fresh value.
	 */
	private static final AtomicLong counter = new AtomicLong(System.nanoTime() & 0xffffffffffL);

	final WebApp app;
	final JdbcTemplate db;

	DeviceJobFixture() throws Exception {
		app = WebApp.get();
		db = new JdbcTemplate(app.getContext().getBean(DataSource.class));
	}

	/** 02:xx:xx:xx:xx:xx, unique in this run */
	static String mac() {
		// Only the low 40 bits of n reach the MAC, so two values collide only 2^40 calls apart.
		// For example, n = 0x0102030405 gives 02:01:02:03:04:05.
		long n = counter.incrementAndGet();
		// The first octet 0x02 sets the locally administered bit and leaves the multicast bit
		// clear, so the address is a unicast one.
		StringBuilder mac = new StringBuilder("02");
		// Shifts 32, 24, 16, 8 and 0 give five octets, most significant first.
		for (int shift = 32; shift >= 0; shift -= 8) {
			mac.append(String.format(":%02X", (n >> shift) & 0xff));
		}
		return mac.toString();
	}

	static String unique(String prefix) {
		return prefix + counter.incrementAndGet();
	}

	/** An activated account with the default product; its e-mail is username@example.com. Returns its id. */
	int user(String username, String... roles) throws Exception {
		// The salt is derived from the username, so PASSWORD hashes the same way for every user
		// and logIn can use it.
		String salt = "salt-" + username;
		db.update("INSERT INTO user (id, username, password, password_salt, email, firstname, lastname, language, mailing, "
				+ "activation_code, added_date, deleted, product_id) VALUES (NEXTVAL(user_seq), ?, ?, ?, ?, 'First', ?, 'en', "
				+ "FALSE, NULL, NOW(), 0, (SELECT value FROM parameter WHERE code = 'productmanagement.defaultProductId'))",
				username, new PasswordHashGenerator().generate(PASSWORD, salt), salt, username + "@example.com", username);
		// queryForObject fails unless exactly one row matches, so usernames must be unique across
		// runs sharing the database; callers use unique().
		int id = db.queryForObject("SELECT id FROM user WHERE username = ?", Integer.class, username);
		for (String role : roles) {
			// A role name missing from the role table inserts nothing and raises no error.
			db.update("INSERT INTO user_role (user_id, role_id) SELECT ?, role_id FROM role WHERE name = ?", id, role);
		}
		return id;
	}

	/** An activated gateway client of the user, connected to the gdserver stand-in. Returns its id. */
	int gatewayClient(int userId, String mac) throws Exception {
		// The device must be registered with the stub before its serverUrl can be asked for.
		app.gdServer("POST", "/stub/device/" + mac + "?publicIp=198.51.100.7&localIp=192.168.1.1");
		// the database may be shared with other test runs, each with its own stand-in: point it back at ours
		app.updateParameter("gdserver.addresses", json(app.gdServer("GET", "/rest/device/" + mac + "/serverUrl"))
				.get("serverUrl").getTextValue());
		db.update("INSERT INTO gatewayclient (gatewayclient_id, name, mac, activation_date, deleted, force_reboot, user_id) "
				+ "VALUES (NEXTVAL(gatewayclient_seq), 'gc', ?, NOW(), FALSE, FALSE, ?)", mac, userId);
		// The MAC identifies the row, so a reused MAC makes this lookup fail.
		return db.queryForObject("SELECT gatewayclient_id FROM gatewayclient WHERE mac = ?", Integer.class, mac);
	}

	/**
	 * A configured Vivotek camera of the user behind the gateway client (also in the stand-in's LAN), with the given
	 * device product (BASIC, TRIAL) valid to validTo (yyyy-MM-dd or null). Returns its id.
	 */
	int camera(int userId, int gcId, String gcMac, String mac, String product, String validTo) throws Exception {
		// The stub's LAN entry must carry the same IP and port as the landevice row inserted
		// below.
		app.gdServer("POST", "/stub/device/" + gcMac + "/lan/" + mac + "?ip=192.168.1.20&port=80&make=vivotek");
		// validTo is bound as a string or NULL, and the product is looked up by its code.
		db.update("INSERT INTO landevice (landevice_id, name, mac, ip_address, port, username, pass, added_date, deleted, "
				+ "configuration_status, valid_to, user_id, gatewayclient_id, devicedesc_id, product_id) VALUES "
				+ "(NEXTVAL(landevice_seq), ?, ?, '192.168.1.20', 80, 'root', 'pass', NOW(), FALSE, 'OK', ?, ?, ?, "
				+ "(SELECT devicedesc_id FROM devicedesc WHERE driverclass = 'CameraVivotekGeneric'), "
				+ "(SELECT product_id FROM product WHERE code = ?))", "cam " + mac, mac, validTo, userId, gcId, product);
		int id = db.queryForObject("SELECT landevice_id FROM landevice WHERE mac = ?", Integer.class, mac);
		// The value and remote_value are equal, so the local and remote settings agree from the
		// start.
		db.update("INSERT INTO landeviceparam (landeviceparam_id, name, value, remote_value, landevice_id) VALUES "
				+ "(NEXTVAL(landeviceparam_seq), 'video_quality', 'GOOD', 'GOOD', ?)", id);
		return id;
	}

	/** A user with a gateway client and one BASIC camera; ids: {userId, gcId, cameraId}. */
	int[] userWithCamera(String username) throws Exception {
		int userId = user(username);
		String gcMac = mac();
		int gcId = gatewayClient(userId, gcMac);
		// The camera gets its own fresh MAC, distinct from the gateway client's.
		return new int[] { userId, gcId, camera(userId, gcId, gcMac, mac(), "BASIC", null) };
	}

	String productOf(int lanDeviceId) {
		return db.queryForObject("SELECT p.code FROM landevice l JOIN product p ON p.product_id = l.product_id "
				+ "WHERE l.landevice_id = ?", String.class, lanDeviceId);
	}

	/** A REST client logged in as the user. */
	WebApp.Client logIn(String username) throws Exception {
		WebApp.Client client = app.client();
		client.logIn(username, PASSWORD);
		return client;
	}

	/** Runs a WebViewer action as the dispatch servlet does for a browser logged in as username. */
	<R extends Result> R dispatch(String username, String password, final Action<R> action) throws Exception {
		SecurityManager securityManager = app.getContext().getBean(SecurityManager.class);
		MockHttpServletRequest request = new MockHttpServletRequest("POST", WebApp.CONTEXT + "/dispatch");
		// The subject is bound to a mock request and response, because the security manager works
		// with web subjects.
		Subject subject = new WebSubject.Builder(securityManager, request, new MockHttpServletResponse()).buildWebSubject();
		// The log-in must come before execute so the handler runs as this user. Wrong credentials
		// throw here, before any dispatch.
		subject.login(new UsernamePasswordToken(username, password));
		final Dispatch dispatch = app.getContext().getBean(Dispatch.class);
		try {
			// execute binds the subject to the thread only for the call and wraps what the call
			// throws.
			return subject.execute(new Callable<R>() {
				@Override
				public R call() throws Exception {
					return dispatch.execute(action);
				}
			});
		} catch (org.apache.shiro.subject.ExecutionException e) {
			// The cause is rethrown unwrapped so tests can assert on the handler's own exception
			// type.
			throw (Exception) e.getCause(); // e.g. the handler's ActionException
		}
	}

	/** Subjects of the e-mails GreenMail received for the address, in order. */
	java.util.List<String> mailSubjects(String address) throws Exception {
		java.util.List<String> subjects = new java.util.ArrayList<String>();
		for (javax.mail.internet.MimeMessage message : app.getMail().getReceivedMessagesForDomain(address)) {
			subjects.add(message.getSubject());
		}
		return subjects;
	}

	static JsonNode json(String text) throws Exception {
		// Parses text into a tree; text that is not JSON throws.
		return new ObjectMapper().readTree(text);
	}
}
