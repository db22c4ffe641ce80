package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.solrivo.restserver.test.rest.WebApp;

public class AccountJobTests {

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
	public void messagesAnswerJson() throws Exception {
		WebApp.Client client = WebApp.get().client();
		String answer = client.get("/rest/messages?version=1&lang=en&platform=android");
		assertTrue(client.status + " " + answer, client.status == 200 && answer.startsWith("["));
	}
}
