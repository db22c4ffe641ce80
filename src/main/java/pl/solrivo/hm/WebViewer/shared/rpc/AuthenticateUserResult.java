/*
 * Result of AuthenticateUser, holding the session id, the remember-me cookie value and the
 * username as plain strings, each set through its own setter. Any of them stays null if the
 * handler does not set it.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

public class AuthenticateUserResult implements Result {

	private static final long serialVersionUID = 1L;

	private String sessionId;
	private String rememberMeCookie;
	private String username;

	public AuthenticateUserResult() {
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getRememberMeCookie() {
		return rememberMeCookie;
	}

	public void setRememberMeCookie(String rememberMeCookie) {
		this.rememberMeCookie = rememberMeCookie;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
