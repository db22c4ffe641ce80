/*
 * Dispatch action that carries AuthenticationData to its handler and is answered with an
 * AuthenticateUserResult. The data is fixed at construction with no setter; the empty constructor
 * serves serialization.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

import pl.solrivo.hm.WebViewer.shared.model.AuthenticationData;

public class AuthenticateUser implements Action<AuthenticateUserResult> {

	private static final long serialVersionUID = 1L;

	private AuthenticationData authenticationData;

	public AuthenticateUser() {
	}

	public AuthenticateUser(AuthenticationData authenticationData) {
		this.authenticationData = authenticationData;
	}

	public AuthenticationData getAuthenticationData() {
		return authenticationData;
	}
}
