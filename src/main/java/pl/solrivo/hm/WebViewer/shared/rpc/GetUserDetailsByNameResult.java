/*
 * Result carrying one User in answer to GetUserDetailsByName; it is null until the handler sets
 * it.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.User;

public class GetUserDetailsByNameResult implements Result {

	private static final long serialVersionUID = 1L;

	private User user;

	public GetUserDetailsByNameResult() {
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
