/*
 * Dispatch result returned for GetUsers, holding the user list; the list stays null until a
 * handler calls setUsers.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.List;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.User;

public class GetUsersResult implements Result {

	private static final long serialVersionUID = 1L;

	private List<User> users;

	public GetUsersResult() {
	}

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}
}
