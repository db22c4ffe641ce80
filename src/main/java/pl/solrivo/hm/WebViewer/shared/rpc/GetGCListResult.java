/*
 * Carries the GatewayClient list that answers GetGCList. The setter keeps the list reference it is
 * given, and the getter returns it, or null if it was never set.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.List;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;

public class GetGCListResult implements Result {

    private static final long serialVersionUID = 1L;
    private List<GatewayClient> gcList;

    public void setGcList(List<GatewayClient> gcList) {
        this.gcList = gcList;
    }

    public List<GatewayClient> getGcList() {
        return gcList;
    }
}
