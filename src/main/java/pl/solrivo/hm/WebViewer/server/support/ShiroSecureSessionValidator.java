package pl.solrivo.hm.WebViewer.server.support;

import javax.servlet.http.HttpServletRequest;

import net.customware.gwt.dispatch.server.secure.SecureSessionValidator;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.ShiroException;
import org.apache.shiro.session.Session;

/**
 * The session check of ShiroSecureDispatchServlet: a request that runs in an existing Shiro session
 * must send that session's id. A client without an id yet (it learns it from CheckAuthenticationStatus,
 * AuthenticateUser or RegisterUser) and a request without a Shiro session (nothing to act on; the
 * services check the login themselves) pass.
 */
public class ShiroSecureSessionValidator implements SecureSessionValidator {
	private static Logger log = Logger.getLogger(ShiroSecureSessionValidator.class);

	@Override
	public boolean isValid(String sessionId, HttpServletRequest request) {
		if (sessionId == null || sessionId.isEmpty()) {
			return true;
		}
		try {
			Session session = SecurityUtils.getSubject().getSession(false);
			if (session == null || sessionId.equals(String.valueOf(session.getId()))) {
				return true;
			}
			log.info("isValid: the session id sent is not the one of the Shiro session");
		} catch (ShiroException e) {
			log.warn("isValid: no Shiro session: " + e.getMessage());
		}
		return false;
	}
}
