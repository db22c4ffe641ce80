/*
 * Holds a list of GcMacId entries. The setter and getter pass the same list reference through, and
 * it stays null until it is set.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.List;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.GcMacId;

public class GetGCSListByVersionResult implements Result {

    private static final long serialVersionUID = 1L;

    private List<GcMacId> gcs;

    public void setGcs(List<GcMacId> gcs) {
        this.gcs = gcs;
    }

    public List<GcMacId> getGcs() {
        return gcs;
    }

}
