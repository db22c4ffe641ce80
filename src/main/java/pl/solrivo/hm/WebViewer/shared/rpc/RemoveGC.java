/*
 * Request answered with a VoidResult that names one gateway client by id.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class RemoveGC implements Action<VoidResult> {

    private static final long serialVersionUID = 810723624825473379L;

    /**
     * A primitive int, so it defaults to 0, not null, when the no-argument constructor is used.
     */
    private int gcId;

    public RemoveGC() {
    }

    public RemoveGC(int gcId) {
        this.gcId = gcId;
    }

    public int getGcId() {
        return gcId;
    }

    public void setGcId(int gcId) {
        this.gcId = gcId;
    }
}
