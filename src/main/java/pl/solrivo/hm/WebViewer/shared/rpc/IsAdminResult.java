/*
 * Dispatch result holding one admin flag, false until setAdmin is called.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

public class IsAdminResult implements Result {

	private static final long serialVersionUID = 1L;

	private boolean admin;

	public IsAdminResult() {
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}
}
