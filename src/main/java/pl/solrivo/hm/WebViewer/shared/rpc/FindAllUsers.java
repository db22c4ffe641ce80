/*
 * Request for all users as UserNameId entries, with a fetchDeleted flag. The flag is a boxed
 * Boolean, so it stays null if only the no-argument constructor is used.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class FindAllUsers implements Action<FindAllUsersResult>{

	private static final long serialVersionUID = 1L;
	private Boolean fetchDeleted;

	public FindAllUsers() {
	}

	public FindAllUsers(Boolean fetchDeleted) {
		this.fetchDeleted = fetchDeleted;
	}

	public Boolean getFetchDeleted() {
		return fetchDeleted;
	}

	public void setFetchDeleted(Boolean fetchDeleted) {
		this.fetchDeleted = fetchDeleted;
	}
	
	
}
