/*
 * Request carrying a whole AccountSettings object to store for the account, answered by
 * VoidResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

import pl.solrivo.hm.WebViewer.shared.model.AccountSettings;

public class UpdateAccountSettings implements Action<VoidResult> {

    /**
     * Held by reference, so changes made to the passed object before the request is sent are seen
     * in the request.
     */
    private AccountSettings settings;

    public UpdateAccountSettings() {
        super();
    }

    public UpdateAccountSettings(AccountSettings settings) {
        super();
        this.settings = settings;
    }

    public AccountSettings getSettings() {
        return settings;
    }

    public void setSettings(AccountSettings settings) {
        this.settings = settings;
    }
}
