/*
 * Dispatch action carrying a username and an email address, answered with VoidResult. Both are
 * fixed at construction, and either may be null.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class ForgotPassword implements Action<VoidResult> {

	private static final long serialVersionUID = 1L;

	private String username;
	private String email;

	public ForgotPassword() {
	}

	public ForgotPassword(String username, String email) {
		this.username = username;
		this.email = email;
	}

	public String getUsername() {
		return username;
	}

	public String getEmail() {
		return email;
	}
}
