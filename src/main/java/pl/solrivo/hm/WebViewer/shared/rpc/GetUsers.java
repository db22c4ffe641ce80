/*
 * Dispatch action asking for users, answered with a GetUsersResult; deleted stays false unless the
 * one-argument constructor sets it.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetUsers implements Action<GetUsersResult> {

	private static final long serialVersionUID = 1L;

	private boolean deleted;

	public GetUsers() {
	}

	public GetUsers(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isDeleted() {
		return deleted;
	}
}
