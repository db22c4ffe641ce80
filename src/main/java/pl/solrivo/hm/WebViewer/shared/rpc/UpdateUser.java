/*
 * Dispatch action that carries an edited User to be saved, answered with a VoidResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

import pl.solrivo.hm.WebViewer.shared.model.User;

public class UpdateUser implements Action<VoidResult> {

	private static final long serialVersionUID = 1L;

	private User user;

	public UpdateUser() {
	}

	public UpdateUser(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}
}
