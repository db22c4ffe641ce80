/*
 * Keeps a subject's serialized remembered identity as a Base64 string in Shiro's per-thread
 * ThreadContext. rememberSerializedIdentity writes it and getRememberedSerializedIdentity reads it
 * back on the same thread. Both forgetIdentity overloads do nothing, so a stored value stays in
 * the thread context.
 */
package pl.solrivo.restserver.rest.security;

import org.apache.log4j.Logger;
import org.apache.shiro.codec.Base64;
import org.apache.shiro.mgt.AbstractRememberMeManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.SubjectContext;
import org.apache.shiro.util.ThreadContext;

public class RememberMeManager extends AbstractRememberMeManager {

	private static Logger log = Logger.getLogger(RememberMeManager.class);
	/**
	 * Prefixing the key with ThreadContext's class name keeps it apart from other entries in the
	 * same per-thread map.
	 */
	public static final String REMEMBER_ME_KEY = ThreadContext.class.getName() + "_REMEMBER_ME_KEY";
	
	public void forgetIdentity(final SubjectContext subjectContext) {
	}

	protected void forgetIdentity(final Subject subject) {
	}

	protected byte[] getRememberedSerializedIdentity(final SubjectContext subjectContext) {
		final String base64 = (String) ThreadContext.get(REMEMBER_ME_KEY);
		log.debug("RememberMeManager.getRememberedSerializedIdentity(" + base64 + ")");
		// With nothing stored on this thread, null is returned, which the base class takes as no
		// remembered identity.
		if (base64 != null) {
			final byte[] decoded = Base64.decode(base64);
			return decoded;
		}
		return null;
	}

	protected void rememberSerializedIdentity(Subject subject, byte[] serialized) {
		final String rememberMe = Base64.encodeToString(serialized);
		if (rememberMe != null) {
			ThreadContext.put(REMEMBER_ME_KEY, rememberMe);
		}
	}
}
