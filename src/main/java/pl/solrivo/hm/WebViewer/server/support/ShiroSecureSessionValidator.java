package pl.solrivo.hm.WebViewer.server.support;

import javax.servlet.http.HttpServletRequest;

import net.customware.gwt.dispatch.server.secure.SecureSessionValidator;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.ShiroException;
import org.apache.shiro.session.Session;

/**
 * The session check of ShiroSecureDispatchServlet: a request that runs in a Shiro session must send that
 * session's id; a missing, empty or other id is refused. A request in no session yet (a new browser's
 * first log-in) passes and acts as no one: the handlers check the log-in themselves.
 */
public class ShiroSecureSessionValidator implements SecureSessionValidator {
	private static Logger log = Logger.getLogger(ShiroSecureSessionValidator.class);

	@Override
	public boolean isValid(String sessionId, HttpServletRequest request) {
		try {
			Session session = SecurityUtils.getSubject().getSession(false);
			if (session == null || String.valueOf(session.getId()).equals(sessionId)) {
				return true;
			}
			log.info("isValid: the session id sent is not the one of the Shiro session");
		} catch (ShiroException e) {
			log.warn("isValid: no Shiro session: " + e.getMessage());
		}
		return false;
	}
}
