/*
 * Dispatch action carrying the old and the new password, answered with VoidResult. Both values are
 * fixed at construction and have no setters.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class ChangePassword implements Action<VoidResult> {

	private static final long serialVersionUID = 1L;

	private String oldPassword;
	private String newPassword;

	public ChangePassword() {
	}

	public ChangePassword(String oldPassword, String newPassword) {
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}

	public String getOldPassword() {
		return oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}
}
