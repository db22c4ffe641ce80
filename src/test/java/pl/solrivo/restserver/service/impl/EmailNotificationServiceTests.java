package pl.solrivo.restserver.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import pl.solrivo.hm.WebViewer.shared.model.User;

/**
 * Sends an activation e-mail to a GreenMail SMTP server and reads it back.
 */
public class EmailNotificationServiceTests {

	private GreenMail greenMail;
	private EmailNotificationServiceImpl emailNotificationService;

	@Before
	public void setUp() {
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		emailNotificationService = new EmailNotificationServiceImpl();
		emailNotificationService.setSmtpHost("127.0.0.1");
		emailNotificationService.setSmtpPort(greenMail.getSmtp().getPort());
		emailNotificationService.setFrom("noreply@restserver.test");
	}

	@After
	public void tearDown() {
		greenMail.stop();
	}

	@Test
	public void testSendActivationEmail() throws Exception {
		User user = new User();
		user.setId(7);
		user.setUsername("jdoe");
		user.setEmail("jdoe@example.test");
		user.setFirstname("John");
		user.setLastname("Doe");
		user.setLanguage("en");
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%ACTIVATION_LINK%", "http://localhost:8080/RESTServer/activate?code=abc123_000007");
		placeholders.put("%PASSWORD%", "Secret123");

		assertTrue(emailNotificationService.sendEmail(user, UserServiceImpl.ACCOUNT_ACTIVATION_EMAIL, placeholders, null));

		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage[] messages = greenMail.getReceivedMessages();
		assertEquals(1, messages.length);
		MimeMessage message = messages[0];
		assertEquals("jdoe@example.test", message.getAllRecipients()[0].toString());
		assertEquals("noreply@restserver.test", message.getFrom()[0].toString());
		assertEquals("Activate your account jdoe", message.getSubject());
		String body = GreenMailUtil.getBody(message);
		assertTrue(body, body.contains("Hello John Doe,"));
		assertTrue(body, body.contains("http://localhost:8080/RESTServer/activate?code=abc123_000007"));
		assertTrue(body, body.contains("Your password: Secret123"));
	}

}
