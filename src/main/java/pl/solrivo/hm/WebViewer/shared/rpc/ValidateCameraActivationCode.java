/*
 * Request carrying a camera activation code. It is answered by a
 * ValidateCameraActivationCodeResult rather than VoidResult, so the reply can carry data.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class ValidateCameraActivationCode implements Action<ValidateCameraActivationCodeResult> {

    private static final long serialVersionUID = 1L;

    private String activationCode;

    /**
     * Package-private no-argument constructor for GWT RPC; code here builds instances with the
     * public constructor.
     */
    @SuppressWarnings("unused")
    ValidateCameraActivationCode() {
    }

    public ValidateCameraActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public String getActivationCode() {
        return activationCode;
    }
}
