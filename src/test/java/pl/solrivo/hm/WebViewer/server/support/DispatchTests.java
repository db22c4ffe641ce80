/*
 * Tests the GWT dispatch layer of WebViewer in the running web application. One test finds every
 * handler bean and checks that the registry maps its action type back to that very bean. Another
 * logs in through a Shiro subject on a mock request and checks the session validator and a gateway
 * list. A third sends real GWT-RPC posts to /dispatch, building the request stream and reading the
 * answer with GWT's server-side serializers. requestForm turns the writer's JavaScript-array
 * output into the pipe-separated form the servlet expects.
 */
package pl.solrivo.hm.WebViewer.server.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamReader;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamWriter;

import eu.maydu.gwt.validation.client.ValidationException;

import net.customware.gwt.dispatch.client.secure.SecureDispatchService;
import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ActionHandlerRegistry;
import net.customware.gwt.dispatch.server.Dispatch;
import net.customware.gwt.dispatch.server.secure.SecureSessionValidator;
import net.customware.gwt.dispatch.shared.Action;
import net.customware.gwt.dispatch.shared.ActionException;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.ExecutionException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.subject.WebSubject;
import org.junit.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.objenesis.ObjenesisStd;

import pl.solrivo.hm.WebViewer.server.handler.LogoutAsUserHandler;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationData;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.Period;
import pl.solrivo.hm.WebViewer.shared.model.StatData;
import pl.solrivo.hm.WebViewer.shared.model.StatisticsType;
import pl.solrivo.hm.WebViewer.shared.rpc.AuthenticateUser;
import pl.solrivo.hm.WebViewer.shared.rpc.AuthenticateUserResult;
import pl.solrivo.hm.WebViewer.shared.rpc.CheckAuthenticationStatus;
import pl.solrivo.hm.WebViewer.shared.rpc.CheckAuthenticationStatusResult;
import pl.solrivo.hm.WebViewer.shared.rpc.GetGCCount;
import pl.solrivo.hm.WebViewer.shared.rpc.GetGCList;
import pl.solrivo.hm.WebViewer.shared.rpc.GetGCListResult;
import pl.solrivo.hm.WebViewer.shared.rpc.GetStatistics;
import pl.solrivo.hm.WebViewer.shared.rpc.GetStatisticsResult;
import pl.solrivo.restserver.rest.security.PasswordHashGenerator;
import pl.solrivo.restserver.test.rest.WebApp;

/** The WebViewer actions through the dispatch and session check that ShiroSecureDispatchServlet uses. */
public class DispatchTests {

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void everyHandlerIsRegisteredForItsAction() throws Exception {
		ApplicationContext context = WebApp.get().getContext();
		// false turns off the default component filters, so only the ActionHandlerBean include
		// filter selects classes.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(ActionHandlerBean.class));
		List<Class<?>> handlerTypes = new ArrayList<Class<?>>();
		for (BeanDefinition definition : scanner.findCandidateComponents("pl.solrivo")) {
			handlerTypes.add(Class.forName(definition.getBeanClassName()));
		}
		handlerTypes.add(LogoutAsUserHandler.class);

		ActionHandlerRegistry registry = context.getBean(ActionHandlerRegistry.class);
		Map<ActionHandler, Boolean> found = new IdentityHashMap<ActionHandler, Boolean>();
		for (Class<?> type : handlerTypes) {
			ActionHandler handler = (ActionHandler) context.getBean(type);
			// Objenesis builds an instance of the action type without running any of its
			// constructors, which is enough for the registry to look up its handler.
			Action action = (Action) new ObjenesisStd().newInstance(handler.getActionType());
			assertSame(type.getSimpleName(), handler, registry.findHandler(action));
			found.put(handler, true);
		}
		// The IdentityHashMap counts distinct handler instances, so equal sizes mean no two types
		// resolved to the same bean.
		assertEquals(handlerTypes.size(), found.size());
		// At least two types must be checked, which fails the test if the scan finds no annotated
		// handler besides the one added by hand.
		assertTrue(handlerTypes.size() > 1);
	}

	@Test
	public void loggedInUserGetsOwnGatewaysAndNoSessionIsRefused() throws Exception {
		WebApp app = WebApp.get();
		JdbcTemplate db = new JdbcTemplate(app.getContext().getBean(DataSource.class));
		String username = user(db, "dispatch");
		// The MAC ends with the low four bytes of nanoTime, so each run inserts a new gateway. The
		// Byte array is cast to Object[] so that format gets four separate arguments.
		String mac = String.format("02:DD:%02X:%02X:%02X:%02X", (Object[]) bytes(System.nanoTime()));
		// The camera gets a MAC that differs from the gateway's in its second byte.
		String cameraMac = mac.replace("02:DD", "02:DE");
		db.update("INSERT INTO gatewayclient (gatewayclient_id, name, mac, activation_date, deleted, force_reboot, user_id) "
				+ "SELECT NEXTVAL(gatewayclient_seq), 'gc', ?, NOW(), FALSE, FALSE, id FROM user WHERE username = ?", mac, username);
		// GetGCList lists gateways with a configured device
		db.update("INSERT INTO landevice (landevice_id, name, mac, ip_address, port, added_date, deleted, configuration_status, "
				+ "user_id, gatewayclient_id, devicedesc_id) SELECT NEXTVAL(landevice_seq), 'cam', ?, '192.168.1.20', 80, NOW(), FALSE, "
				+ "'OK', user_id, gatewayclient_id, (SELECT devicedesc_id FROM devicedesc WHERE driverclass = 'CameraVivotekGeneric') "
				+ "FROM gatewayclient WHERE mac = ?", cameraMac, mac);

		final Dispatch dispatch = app.getContext().getBean(Dispatch.class);
		SecureSessionValidator validator = app.getContext().getBean(SecureSessionValidator.class);
		MockHttpServletRequest request = new MockHttpServletRequest("POST", WebApp.CONTEXT + "/dispatch");
		// A web subject bound to the mock request stands for a browser that has no session yet.
		Subject browser = new WebSubject.Builder(app.getContext().getBean(SecurityManager.class), request,
				new MockHttpServletResponse()).buildWebSubject();
		// Running the dispatch through browser.execute binds that subject to the thread, which is
		// how the handlers see the current user.
		Callable<GetGCListResult> getGCList = new Callable<GetGCListResult>() {
			@Override
			public GetGCListResult call() throws Exception {
				return dispatch.execute(new GetGCList());
			}
		};

		try {
			browser.execute(getGCList);
			fail("GetGCList without a login");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof ActionException);
			assertEquals("SESSION_ERROR", e.getCause().getMessage());
		}

		browser.login(new UsernamePasswordToken(username, "Secret123"));
		String sessionId = browser.getSession().getId().toString();
		assertTrue(browser.execute(() -> validator.isValid(sessionId, request)));
		// A session id with one character appended must not validate, even within the logged-in
		// subject.
		assertFalse(browser.execute(() -> validator.isValid(sessionId + "x", request)));
		List<GatewayClient> gcs = browser.execute(getGCList).getGcList();
		assertEquals(1, gcs.size());
		assertEquals(mac, gcs.get(0).getMac());
	}

	@Test
	public void statisticsAndSessionErrorCrossGwtRpc() throws Exception {
		WebApp app = WebApp.get();
		JdbcTemplate db = new JdbcTemplate(app.getContext().getBean(DataSource.class));
		String admin = user(db, "dispatchadmin");
		db.update("INSERT INTO user_role (user_id, role_id) SELECT id, role_id FROM user, role WHERE username = ? AND name = 'admin'", admin);
		// a new browser (no cookie, no session yet) checks its status and logs in over /dispatch
		assertFalse(((CheckAuthenticationStatusResult) gwtRpc(app.client(), null, new CheckAuthenticationStatus(null))).getStatus().isLoggedIn());
		WebApp.Client browser = app.client();
		AuthenticationData login = new AuthenticationData();
		login.setUsername(admin);
		login.setPassword("Secret123");
		// The session id that AuthenticateUser returns must be the JSESSIONID cookie the server
		// set on this client.
		String sessionId = ((AuthenticateUserResult) gwtRpc(browser, null, new AuthenticateUser(login))).getSessionId();
		assertEquals(browser.cookie("JSESSIONID"), sessionId);
		GetStatistics perDay = new GetStatistics(StatisticsType.AGGREGATED_USER_REGISTRATIONS_PER_DAY, Period.LAST_7_DAYS, null, null, null, null);

		List<StatData> days = ((GetStatisticsResult) gwtRpc(browser, sessionId, perDay)).getStatistics();
		// Eight entries come back, and the last one must count at least the user registered by
		// this test.
		assertEquals(8, days.size());
		assertTrue(days.get(7).getCount() >= 1);
		// Both a wrong and a null session id must be refused, and the server's exception arrives
		// here as the ValidationException that gwtRpc rethrows.
		for (String wrongId : new String[] { sessionId + "x", null }) {
			try {
				gwtRpc(browser, wrongId, perDay);
				fail("GetStatistics with the session id " + wrongId);
			} catch (ValidationException e) {
				assertEquals("SESSION_ERROR", e.getMessage());
			}
		}
		try {
			// A fresh client that has never logged in is refused even though no session id is
			// checked in its request.
			gwtRpc(app.client(), null, new GetGCCount());
			fail("GetGCCount without a log-in");
		} catch (ValidationException e) {
			assertEquals("SESSION_ERROR", e.getMessage());
		}
	}

	/**
	 * Posts SecureDispatchService.execute(sessionId, action) to /dispatch as the browser does; returns the //OK answer's
	 * result or throws the //EX answer's exception. GWT's server stream writer and reader (its legacy policy, as the
	 * servlet has no policy file) write the request and read the answer.
	 */
	public static Object gwtRpc(WebApp.Client browser, String sessionId, Action<?> action) throws Exception {
		// The request holds, in order, the module base URL, the permutation name, the service
		// interface, the method, the number of parameters, each parameter type and then the
		// arguments.
		ServerSerializationStreamWriter request = new ServerSerializationStreamWriter(RPC.getDefaultSerializationPolicy());
		request.prepareToWrite();
		request.writeString(WebApp.get().getBaseUrl() + "/WebViewer/");
		request.writeString("test"); // the permutation
		request.writeString(SecureDispatchService.class.getName());
		request.writeString("execute");
		request.writeInt(2);
		// The type of the first parameter is given as GWT's serialized name for String, and the
		// second as the Action interface.
		request.writeString("java.lang.String/2004016611");
		request.writeString(Action.class.getName());
		// A null session id is written as a null string, which is how the null case in the tests
		// reaches the server.
		request.writeString(sessionId);
		request.writeObject(action);
		// The writer's output is a JavaScript array, so it is rewritten into the request form
		// before posting.
		String answer = browser.postGwtRpc("/dispatch", requestForm(request.toString()));
		ServerSerializationStreamReader reader = new ServerSerializationStreamReader(DispatchTests.class.getClassLoader(), null);
		// substring(4) drops the four-character //OK or //EX prefix, and the reader then gets the
		// same form as a request.
		reader.prepareToRead(requestForm(answer.substring(4), "0", "0")); // null module base URL and permutation first
		Object value = reader.readObject();
		// For //EX the value read is the exception the server threw, and it is rethrown here.
		if (answer.startsWith("//EX")) {
			throw (Exception) value;
		}
		assertTrue(answer, answer.startsWith("//OK"));
		return value;
	}

	/**
	 * The request form of what ServerSerializationStreamWriter wrote as a JavaScript array (tokens last first, then the
	 * string table, flags and version), the payload after firstTokens. This test's strings need no escapes.
	 */
	private static String requestForm(String array, String... firstTokens) {
		// open is the bracket of the string table, found from index 1 so the outer bracket is
		// skipped; close is the last bracket before the final one. For [3,2,1,["a","b"],0,7], open
		// is 7 and close is 15.
		int open = array.indexOf('[', 1), close = array.lastIndexOf(']', array.length() - 2);
		// In the example, the text between the brackets, 3,2,1, gives the tokens 3, 2 and 1, which
		// are reversed to 1, 2 and 3.
		List<String> tokens = new ArrayList<String>(Arrays.asList(array.substring(1, open).replace("\"", "").split(",")));
		Collections.reverse(tokens);
		tokens.addAll(0, Arrays.asList(firstTokens));
		List<String> strings = new ArrayList<String>();
		// Each quoted entry of the string table becomes one string; no escapes are undone.
		for (Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(array.substring(open, close)); m.find();) {
			strings.add(m.group(1));
		}
		// After the comma that follows close come the flags and then the version, so the example
		// yields 7|0|2|a|b|1|2|3|, that is version, flags, string count, strings and tokens, each
		// followed by a pipe.
		String[] flagsAndVersion = array.substring(close + 2, array.length() - 1).split(",");
		return flagsAndVersion[1] + "|" + flagsAndVersion[0] + "|" + strings.size() + "|" + String.join("|", strings) + "|"
				+ String.join("|", tokens) + "|";
	}

	/** An activated account with the default product and the password Secret123; returns its unique name. */
	private static String user(JdbcTemplate db, String prefix) {
		// nanoTime makes the username unique within the shared database, so tests can run
		// repeatedly without clearing it.
		String username = prefix + System.nanoTime();
		// The stored password is the hash of Secret123 with the fixed salt value 'salt', which is
		// what the login checks against.
		db.update("INSERT INTO user (id, username, password, password_salt, email, activation_code, added_date, deleted, product_id) "
				+ "VALUES (NEXTVAL(user_seq), ?, ?, 'salt', ?, NULL, NOW(), 0, "
				+ "(SELECT value FROM parameter WHERE code = 'productmanagement.defaultProductId'))",
				username, new PasswordHashGenerator().generate("Secret123", "salt"), username + "@example.com");
		return username;
	}

	/**
	 * Returns the low four bytes of n, most significant first.
	 */
	private static Byte[] bytes(long n) {
		return new Byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
	}
}
