/*
 * Request for an InitTransactionResult that carries one Integer ldId. It is given to the
 * constructor or set later, and the no-argument constructor leaves it null.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class InitTransaction implements Action<InitTransactionResult> {

    private static final long serialVersionUID = 1L;

    public InitTransaction() {
    }

    public InitTransaction(Integer ldId) {
        this.ldId = ldId;
    }

    private Integer ldId;

    public Integer getLdId() {
        return ldId;
    }

    public void setLdId(Integer ldId) {
        this.ldId = ldId;
    }

}
