/*
 * Result that carries a session id String and an ActivationStatus value, each set and read
 * independently.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

public class RegisterUserResult implements Result {
    /**
     * Implements IsSerializable so that GWT RPC can send these constants between server and
     * client.
     */
    public enum ActivationStatus implements com.google.gwt.user.client.rpc.IsSerializable {
        ALREADY_ACTIVE,
        CONFIRMATION_NEEDED,
        ADMIN_ACTIVATION_NEEDED
    }

    private static final long serialVersionUID = 1L;
    private String sessionId;

    /**
     * Holds one of the three constants, or null if setActivationStatus was never called.
     */
    private ActivationStatus activationStatus;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setActivationStatus(ActivationStatus activationStatus) {
        this.activationStatus = activationStatus;
    }

    public ActivationStatus getActivationStatus() {
        return activationStatus;
    }
}
