/*
 * Four public sendEmail overloads lead to the private send. The User and UserEntity variants first
 * merge getUserPlaceholders with the caller's map, while the address-and-language variant uses the
 * caller's map alone. send asks buildSubjectAndBody for the text, which comes from loadTemplate
 * and readResource and is filled by replacePlaceholders. It then builds a fresh JavaMail Session
 * and message from the injected SMTP fields. A missing code, user or address, or a
 * MessagingException or RuntimeException while sending, is logged and reported as false.
 */
package pl.solrivo.restserver.service.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.service.EmailNotificationService;

/**
 * Sends plain text e-mails over SMTP (mail.smtp.host, mail.smtp.port, sender mail.from). The text of a template code
 * is the classpath file mail/&lt;code&gt;_&lt;language&gt;.txt or mail/&lt;code&gt;.txt: first line "Subject: ...",
 * then the body; each placeholder key (e.g. %CAMERANAME%) is replaced by its value. A code without a file is sent
 * with the code as subject and the placeholders as body.
 */
@Service
public class EmailNotificationServiceImpl implements EmailNotificationService {

	private static Logger log = Logger.getLogger(EmailNotificationServiceImpl.class);

	/**
	 * Resolved through ClassLoader.getResourceAsStream, whose names are relative to the classpath
	 * root and take no leading slash.
	 */
	private static final String TEMPLATE_DIR = "mail/";
	private static final String SUBJECT_PREFIX = "Subject:";
	/**
	 * Passed as a String into the JavaMail properties; it caps both the connection attempt and
	 * each socket read at ten seconds.
	 */
	private static final String TIMEOUT_MILLIS = "10000";

	private String smtpHost;
	private int smtpPort;
	private String from;

	@Value("${mail.smtp.host:localhost}")
	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	@Value("${mail.smtp.port:3025}")
	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	@Value("${mail.from:noreply@localhost}")
	public void setFrom(String from) {
		this.from = from;
	}

	@Override
	public boolean sendEmail(User user, EmailCode emailCode, Map<String, String> placeholders, Map<String, byte[]> attachments) {
		// The enum's name() becomes the template code, so code X looks for mail/X_<language>.txt
		// and then mail/X.txt.
		if (emailCode == null) {
			log.warn("sendEmail without e-mail code, nothing sent");
			return false;
		}
		return sendEmail(user, emailCode.name(), placeholders, attachments);
	}

	@Override
	public boolean sendEmail(User user, String templateCode, Map<String, String> placeholders, Map<String, byte[]> attachments) {
		log.debug("start sendEmail(user=" + (user == null ? null : user.getId()) + ", templateCode=" + templateCode + ")");
		if (user == null) {
			log.warn("sendEmail without user, nothing sent");
			return false;
		}
		// The caller's entries are put last and win: a caller value for %EMAIL% replaces the
		// user's address in the text, though the recipient stays user.getEmail().
		Map<String, String> allPlaceholders = getUserPlaceholders(user);
		if (placeholders != null) {
			allPlaceholders.putAll(placeholders);
		}
		return send(user.getEmail(), templateCode, user.getLanguage(), allPlaceholders, attachments);
	}

	@Override
	public boolean sendEmail(UserEntity user, EmailCode emailCode, Map<String, String> placeholders, Map<String, byte[]> attachments) {
		if (user == null) {
			log.warn("sendEmail without user, nothing sent");
			return false;
		}
		// The entity is turned into a User with toDTO so its placeholders come from the same
		// getUserPlaceholders path.
		return sendEmail(user.toDTO(), emailCode, placeholders, attachments);
	}

	@Override
	public boolean sendEmail(String email, EmailCode emailCode, String language, Map<String, String> placeholders,
			Map<String, byte[]> attachments) {
		log.debug("start sendEmail(email=" + email + ", emailCode=" + emailCode + ", language=" + language + ")");
		if (emailCode == null) {
			log.warn("sendEmail without e-mail code, nothing sent");
			return false;
		}
		// No user placeholders are added here, so keys such as %USERNAME% stay literal unless the
		// caller's map supplies them.
		return send(email, emailCode.name(), language, placeholders, attachments);
	}

	/**
	 * Returns a new mutable HashMap on each call, which the User overload extends; null user
	 * fields become empty strings so the text shows nothing for them.
	 */
	@Override
	public Map<String, String> getUserPlaceholders(User user) {
		Map<String, String> placeholders = new HashMap<String, String>();
		if (user == null) {
			return placeholders;
		}
		placeholders.put("%USERNAME%", nullToEmpty(user.getUsername()));
		placeholders.put("%EMAIL%", nullToEmpty(user.getEmail()));
		placeholders.put("%FIRSTNAME%", nullToEmpty(user.getFirstname()));
		placeholders.put("%LASTNAME%", nullToEmpty(user.getLastname()));
		placeholders.put("%ADDRESS%", nullToEmpty(user.getAddress()));
		placeholders.put("%TOWN%", nullToEmpty(user.getTown()));
		placeholders.put("%ZIP_CODE%", nullToEmpty(user.getZipCode()));
		placeholders.put("%STATE%", nullToEmpty(user.getState()));
		placeholders.put("%COUNTRY%", nullToEmpty(user.getCountry()));
		return placeholders;
	}

	private boolean send(String email, String templateCode, String language, Map<String, String> placeholders,
			Map<String, byte[]> attachments) {
		// A null or blank address stops before the template is even loaded.
		if (email == null || email.trim().isEmpty()) {
			log.warn("No e-mail address for template " + templateCode + ", nothing sent");
			return false;
		}
		// Built outside the try, so an exception thrown while building the text is not caught by
		// the handlers below.
		String[] subjectAndBody = buildSubjectAndBody(templateCode, language, placeholders);
		try {
			Properties properties = new Properties();
			properties.put("mail.smtp.host", smtpHost);
			properties.put("mail.smtp.port", String.valueOf(smtpPort));
			properties.put("mail.smtp.connectiontimeout", TIMEOUT_MILLIS);
			properties.put("mail.smtp.timeout", TIMEOUT_MILLIS);
			// Session.getInstance creates a new, unshared session each time, so changed SMTP
			// fields take effect on the next message.
			Session session = Session.getInstance(properties);

			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			// InternetAddress.parse accepts a comma-separated list, so one string can name several
			// recipients. A malformed address throws AddressException, a MessagingException
			// handled below.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email.trim()));
			message.setSubject(subjectAndBody[0], "UTF-8");
			message.setSentDate(new Date());
			// Without attachments the message is a single text part. With them, the text becomes
			// the first part of a multipart, followed by one part per map entry.
			if (attachments == null || attachments.isEmpty()) {
				message.setText(subjectAndBody[1], "UTF-8");
			} else {
				MimeMultipart multipart = new MimeMultipart();
				MimeBodyPart textPart = new MimeBodyPart();
				textPart.setText(subjectAndBody[1], "UTF-8");
				multipart.addBodyPart(textPart);
				for (Map.Entry<String, byte[]> attachment : attachments.entrySet()) {
					// The map key serves as the file name for both the MIME type guess and the
					// attachment name, e.g. "photo.jpg" gives image/jpeg. An unrecognized
					// extension falls back to application/octet-stream.
					String contentType = URLConnection.guessContentTypeFromName(attachment.getKey());
					MimeBodyPart part = new MimeBodyPart();
					part.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.getValue(),
							contentType == null ? "application/octet-stream" : contentType)));
					part.setFileName(attachment.getKey());
					multipart.addBodyPart(part);
				}
				message.setContent(multipart);
			}
			Transport.send(message);
			log.info("Sent e-mail " + templateCode + " to " + email);
			return true;
		} catch (MessagingException e) {
			// Only this handler adds the SMTP host and port to the log; both handlers fall through
			// to false.
			log.error("Cannot send e-mail " + templateCode + " to " + email + " over " + smtpHost + ":" + smtpPort + ": " + e.getMessage());
		} catch (RuntimeException e) {
			log.error("Cannot send e-mail " + templateCode + " to " + email + ": " + e.getMessage());
		}
		return false;
	}

	/**
	 * @return subject and body of the template with the placeholders replaced
	 */
	private String[] buildSubjectAndBody(String templateCode, String language, Map<String, String> placeholders) {
		// A null template, whether the file is missing or unreadable, takes the fallback branch.
		String template = loadTemplate(templateCode, language);
		String subject;
		String body;
		if (template == null) {
			log.warn("No e-mail template mail/" + templateCode + ".txt, sending the placeholders");
			subject = templateCode;
			StringBuilder text = new StringBuilder();
			if (placeholders != null) {
				// The TreeMap sorts keys so fallback lines come in a fixed order. Each line drops
				// the percent signs, e.g. key %TOWN% with value abc becomes "TOWN: abc".
				for (Map.Entry<String, String> placeholder : new TreeMap<String, String>(placeholders).entrySet()) {
					text.append(placeholder.getKey().replace("%", "")).append(": ").append(nullToEmpty(placeholder.getValue())).append("\n");
				}
			}
			body = text.toString();
		} else {
			// loadTemplate has already turned CRLF into LF, so only '\n' marks the end of the
			// first line.
			int endOfFirstLine = template.indexOf('\n');
			String firstLine = endOfFirstLine < 0 ? template : template.substring(0, endOfFirstLine);
			// The prefix is case-sensitive and must open the text; otherwise the whole text, first
			// line included, is the body and the code is the subject.
			if (firstLine.startsWith(SUBJECT_PREFIX)) {
				subject = firstLine.substring(SUBJECT_PREFIX.length()).trim();
				// E.g. "Subject: Hi\n\nBody" gives subject "Hi" and body "Body", since one blank
				// line after the subject is dropped; a one-line template gives an empty body.
				body = endOfFirstLine < 0 ? "" : template.substring(endOfFirstLine + 1);
				if (body.startsWith("\n")) {
					body = body.substring(1);
				}
			} else {
				subject = templateCode;
				body = template;
			}
		}
		// The subject is filled too, so a subject line may itself use placeholders.
		return new String[] { replacePlaceholders(subject, placeholders), replacePlaceholders(body, placeholders) };
	}

	private String loadTemplate(String templateCode, String language) {
		if (templateCode == null) {
			return null;
		}
		String template = null;
		// The language-specific file wins, with the language trimmed and lower-cased: code ABC
		// with language "EN " tries mail/ABC_en.txt, then mail/ABC.txt.
		if (language != null && !language.trim().isEmpty()) {
			template = readResource(TEMPLATE_DIR + templateCode + "_" + language.trim().toLowerCase() + ".txt");
		}
		if (template == null) {
			template = readResource(TEMPLATE_DIR + templateCode + ".txt");
		}
		return template == null ? null : template.replace("\r\n", "\n");
	}

	private String readResource(String name) {
		InputStream in = EmailNotificationServiceImpl.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// Bytes are collected in full before UTF-8 decoding, so a multi-byte character split
			// across two 4096-byte reads still decodes correctly.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			log.error("Cannot read e-mail template " + name + ": " + e.getMessage());
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/**
	 * Plain String.replace, not a regular expression, so characters such as $ in keys or values
	 * are literal. Keys are applied in the map's iteration order, which is unspecified for a
	 * HashMap, so a value containing another key may or may not be replaced in turn.
	 */
	private static String replacePlaceholders(String text, Map<String, String> placeholders) {
		if (placeholders == null) {
			return text;
		}
		String result = text;
		for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
			// A null key, which a HashMap allows, is skipped instead of failing replace.
			if (placeholder.getKey() != null) {
				result = result.replace(placeholder.getKey(), nullToEmpty(placeholder.getValue()));
			}
		}
		return result;
	}

	private static String nullToEmpty(String text) {
		return text == null ? "" : text;
	}

}
