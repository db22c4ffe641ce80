/*
 * Dispatch action carrying the email address an activation code is to be sent to, answered with a
 * VoidResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class SendActivationCode implements Action<VoidResult> {

	private static final long serialVersionUID = 1L;

	private String emailAddress;

	public SendActivationCode() {
	}

	public SendActivationCode(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getEmailAddress() {
		return emailAddress;
	}
}
