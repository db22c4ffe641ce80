/*
 * Request to send the payment receipt for one transaction id again, with a flag choosing whether
 * an operator is also notified; the reply is a VoidResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class ResendPaymentReceipt implements Action<VoidResult> {

    private Integer transactionId;
    /**
     * Boxed Boolean, so it may be null as well as true or false, and is null after the no-argument
     * constructor.
     */
    private Boolean notifyOperator;

    public ResendPaymentReceipt() {
    }

    public ResendPaymentReceipt(Integer transactionId, Boolean notifyOperator) {
        super();
        this.transactionId = transactionId;
        this.notifyOperator = notifyOperator;
    }

    public Integer getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(Integer transactionId) {
        this.transactionId = transactionId;
    }

    public Boolean getNotifyOperator() {
        return notifyOperator;
    }

    public void setNotifyOperator(Boolean notifyOperator) {
        this.notifyOperator = notifyOperator;
    }
}
