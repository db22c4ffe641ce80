/*
 * Result wrapping a single AuthenticationStatus value, which the handler sets through the setter;
 * it stays null until then.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.AuthenticationStatus;

public class CheckAuthenticationStatusResult implements Result {

	private static final long serialVersionUID = 1L;

	private AuthenticationStatus status;

	public CheckAuthenticationStatusResult() {
	}

	public AuthenticationStatus getStatus() {
		return status;
	}

	public void setStatus(AuthenticationStatus status) {
		this.status = status;
	}
}
