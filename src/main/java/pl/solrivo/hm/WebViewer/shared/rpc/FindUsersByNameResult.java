/*
 * Reply to FindUsersByName that holds a list of UserNameId. The list is null until setUsers is
 * called and is returned as stored.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.List;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.UserNameId;

public class FindUsersByNameResult implements Result{

	
	private static final long serialVersionUID = -7449676943205406784L;
	private List<UserNameId> users;
	public void setUsers(List<UserNameId> users) {
		this.users = users;
	}
	public List<UserNameId> getUsers() {
		return users;
	}
}
