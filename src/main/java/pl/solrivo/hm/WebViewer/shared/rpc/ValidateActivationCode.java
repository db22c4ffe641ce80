/*
 * Request carrying one activation code string to validate. The reply is a VoidResult, so no data
 * comes back with it.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class ValidateActivationCode implements Action<VoidResult> {

    private static final long serialVersionUID = 1L;

    private String activationCode;

    @SuppressWarnings("unused")
    ValidateActivationCode() {
    }

    public ValidateActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public String getActivationCode() {
        return activationCode;
    }
}
