package pl.solrivo.restserver.test.rest;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import pl.solrivo.containerserver.GdServerTestSupport;

/**
 * The whole web application for the job tests, started once per test JVM as a user would run it: the war
 * (src/main/webapp, the application's own context) in Jetty at /RESTServer on a free port, against the MariaDB
 * database that scripts/setup-db.sh prepares, the gdserver stand-in (stubs/GdServerStub.java) and a GreenMail
 * SMTP server. Settings point at them the way restserver.properties and the DB parameters do.
 */
public class WebApp {

	public static final String CONTEXT = "/RESTServer";

	private static WebApp instance;

	private Server server;
	private WebAppContext webapp;
	private Process gdServer;
	private Process recordingServer;
	private GreenMail mail;
	private String baseUrl;
	private String gdServerUrl;
	private Properties properties = new Properties();

	public static synchronized WebApp get() throws Exception {
		if (instance == null) {
			instance = new WebApp();
			instance.start();
			Runtime.getRuntime().addShutdownHook(new Thread(instance::stop));
		}
		return instance;
	}

	private void start() throws Exception {
		try (InputStream in = WebApp.class.getResourceAsStream("/restserver.properties")) {
			properties.load(in);
		}
		int gdPort = GdServerTestSupport.freePort();
		gdServer = GdServerTestSupport.startStub(gdPort);
		gdServerUrl = "http://127.0.0.1:" + gdPort;
		updateParameter("gdserver.addresses", gdServerUrl);

		int smtpPort = GdServerTestSupport.freePort();
		mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();

		int port = GdServerTestSupport.freePort();
		baseUrl = "http://127.0.0.1:" + port + CONTEXT;
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(smtpPort));
		System.setProperty("cluster.restPort", String.valueOf(port));
		System.setProperty("lanDevice.serverUrl", baseUrl);
		System.setProperty("lanDevice.snapshotsPath", "target/events");
		recordingServer = startRecordingServer(GdServerTestSupport.freePort());

		server = new Server(new InetSocketAddress("127.0.0.1", port));
		webapp = new WebAppContext("src/main/webapp", CONTEXT);
		webapp.setParentLoaderPriority(true);
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
	}

	private void stop() {
		try {
			server.stop();
		} catch (Exception e) {
			// the JVM ends anyway
		}
		mail.stop();
		gdServer.destroy();
		recordingServer.destroy();
	}

	/** The recording server stand-in (stubs/RecordingServerStub.java) on 127.0.0.1:port, the server pointed at it. */
	private static Process startRecordingServer(int port) throws Exception {
		System.setProperty("lanDevice.recordingServerPort", String.valueOf(port));
		return GdServerTestSupport.startStub("RecordingServerStub", port);
	}

	/** Sets a DB parameter (table parameter) as an administrator would. */
	public void updateParameter(String code, String value) throws Exception {
		sql("UPDATE parameter SET value = ? WHERE code = ?", value, code);
	}

	/** Runs one SQL statement on the application's database (test set-up). */
	public int sql(String statement, Object... values) throws Exception {
		try (Connection connection = DriverManager.getConnection(properties.getProperty("database.url"),
				properties.getProperty("database.user"), properties.getProperty("database.password"));
				PreparedStatement prepared = connection.prepareStatement(statement)) {
			for (int i = 0; i < values.length; i++) {
				prepared.setObject(i + 1, values[i]);
			}
			return prepared.executeUpdate();
		}
	}

	/** The application's own Spring context, as the running web application holds it. */
	public WebApplicationContext getContext() {
		return WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext());
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/** Calls the gdserver stand-in (e.g. "POST", "/stub/device/00:11:22:33:44:55?publicIp=127.0.0.1"). */
	public String gdServer(String method, String path) throws IOException {
		return GdServerTestSupport.http(method, gdServerUrl + path);
	}

	public GreenMail getMail() {
		return mail;
	}

	/** A client with its own cookies, i.e. its own session. */
	public Client client() {
		return new Client();
	}

	public class Client {

		private DefaultHttpClient http = new DefaultHttpClient();

		public int status;

		public String get(String path) throws IOException {
			return execute(new HttpGet(baseUrl + path));
		}

		public String delete(String path) throws IOException {
			return execute(new HttpDelete(baseUrl + path));
		}

		public String postJson(String path, String json) throws IOException {
			return executeJson(new HttpPost(baseUrl + path), json);
		}

		public String putJson(String path, String json) throws IOException {
			return executeJson(new HttpPut(baseUrl + path), json);
		}

		public String postForm(String path, Map<String, String> form) throws IOException {
			HttpPost post = new HttpPost(baseUrl + path);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> entry : form.entrySet()) {
				pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			return execute(post);
		}

		/** The value of this client's cookie of that name, null without one. */
		public String cookie(String name) {
			for (org.apache.http.cookie.Cookie cookie : http.getCookieStore().getCookies()) {
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
			return null;
		}

		/** Sends the cookie (e.g. a session id handed over by another client) with each request from now on. */
		public void setCookie(String name, String value) {
			org.apache.http.impl.cookie.BasicClientCookie cookie = new org.apache.http.impl.cookie.BasicClientCookie(name, value);
			cookie.setDomain("127.0.0.1");
			cookie.setPath(CONTEXT);
			http.getCookieStore().addCookie(cookie);
		}

		/** Posts a GWT-RPC request as the WebViewer's browser code does (GWT's servlets ask for the permutation header). */
		public String postGwtRpc(String path, String payload) throws IOException {
			HttpPost post = new HttpPost(baseUrl + path);
			post.setHeader("X-GWT-Permutation", "test");
			post.setEntity(new StringEntity(payload, "text/x-gwt-rpc", "UTF-8"));
			return execute(post);
		}

		/** Logs in through the REST API; returns its JSON answer. */
		public String logIn(String username, String password) throws IOException {
			Map<String, String> form = new HashMap<String, String>();
			form.put("usr", username);
			form.put("pass", password);
			form.put("rm", "false");
			return postForm("/rest/user/log", form);
		}

		private String executeJson(HttpEntityEnclosingRequestBase request, String json) throws IOException {
			request.setEntity(new StringEntity(json, "application/json", "UTF-8"));
			return execute(request);
		}

		private String execute(HttpUriRequest request) throws IOException {
			HttpResponse response = http.execute(request);
			status = response.getStatusLine().getStatusCode();
			return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		}
	}
}
