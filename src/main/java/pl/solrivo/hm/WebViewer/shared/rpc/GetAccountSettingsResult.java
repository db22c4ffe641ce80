/*
 * Reply to GetAccountSettings that holds one AccountSettings object, which is null until
 * setSettings is called.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.AccountSettings;

public class GetAccountSettingsResult implements Result {


	private AccountSettings settings;

	public AccountSettings getSettings() {
		return settings;
	}

	public void setSettings(AccountSettings settings) {
		this.settings = settings;
	}
	

}
