/*
 * Dispatch action naming a user by id whose activation code is to be sent again, answered with a
 * VoidResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class ResendActivationCode implements Action<VoidResult> {

	private static final long serialVersionUID = 1L;

	private Integer userId;

	public ResendActivationCode() {
	}

	public ResendActivationCode(Integer userId) {
		this.userId = userId;
	}

	public Integer getUserId() {
		return userId;
	}
}
