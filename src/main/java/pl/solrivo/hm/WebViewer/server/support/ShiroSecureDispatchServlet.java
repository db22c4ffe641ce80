package pl.solrivo.hm.WebViewer.server.support;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.spring.SpringSecureDispatchServlet;
import net.customware.gwt.dispatch.shared.Action;
import net.customware.gwt.dispatch.shared.DispatchException;
import net.customware.gwt.dispatch.shared.Result;
import net.customware.gwt.dispatch.shared.secure.InvalidSessionException;

import org.apache.log4j.Logger;

/**
 * The WebViewer's gwt-dispatch servlet. SpringSecureDispatchServlet takes the Dispatch and the
 * SecureSessionValidator (ShiroSecureSessionValidator) from the Spring root context. A failed session
 * check reaches the client as the ActionException the handlers send for a missing login, SESSION_ERROR.
 * Keeps the client's IP address for AuthenticationUtils.getClientIpAddress while an action runs.
 */
public class ShiroSecureDispatchServlet extends SpringSecureDispatchServlet {
	private static final long serialVersionUID = 1L;
	private static Logger log = Logger.getLogger(ShiroSecureDispatchServlet.class);

	public static final ThreadLocal<String> threadLocalClientIpAddress = new ThreadLocal<String>();

	@Override
	public Result execute(String sessionId, Action<?> action) throws DispatchException {
		// the peer address: it decides the MAC based activation (LanDeviceServiceImpl), so a client-sent
		// X-Forwarded-For is not trusted here; behind a proxy let the container set it (e.g. Jetty's ForwardedRequestCustomizer)
		threadLocalClientIpAddress.set(getThreadLocalRequest().getRemoteAddr());
		try {
			return super.execute(sessionId, action);
		} catch (InvalidSessionException e) {
			log.info("execute: session check failed for " + action.getClass().getSimpleName() + " from " + threadLocalClientIpAddress.get());
			ServerValidation.exception("SESSION_ERROR", "");
			return null; // not reached: ServerValidation.exception always throws
		} finally {
			threadLocalClientIpAddress.remove();
		}
	}
}
