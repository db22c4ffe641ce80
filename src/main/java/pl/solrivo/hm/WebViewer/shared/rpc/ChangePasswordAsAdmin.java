/*
 * Dispatch action naming a user by id together with a new password, answered with VoidResult.
 * Unlike ChangePassword, it carries no old password. Both values are fixed at construction.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class ChangePasswordAsAdmin implements Action<VoidResult> {

	private static final long serialVersionUID = 1L;

	private Integer userId;
	private String newPassword;

	public ChangePasswordAsAdmin() {
	}

	public ChangePasswordAsAdmin(Integer userId, String newPassword) {
		this.userId = userId;
		this.newPassword = newPassword;
	}

	public Integer getUserId() {
		return userId;
	}

	public String getNewPassword() {
		return newPassword;
	}
}
