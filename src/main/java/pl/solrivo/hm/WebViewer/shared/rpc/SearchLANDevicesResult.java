/*
 * Reply to SearchLANDevices carrying a list of LanDevice; the list is stored and returned as the
 * same reference and is null until setLdList runs.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.List;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;

public class SearchLANDevicesResult implements Result {

    private static final long serialVersionUID = 1L;
    private List<LanDevice> ldList;

    public void setLdList(List<LanDevice> ldList) {
        this.ldList = ldList;
    }

    public List<LanDevice> getLdList() {
        return ldList;
    }
}
