/*
 * Result for GetStatus that holds a map from Integer keys to the top-level LanDeviceStatus type.
 * The map is stored and returned as the same reference and is null until setStates is called.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.Map;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.LanDeviceStatus;

public class GetStatusResult implements Result {

    private static final long serialVersionUID = 1L;
    private Map<Integer, LanDeviceStatus> states;

    public void setStates(Map<Integer, LanDeviceStatus> states) {
        this.states = states;
    }

    public Map<Integer, LanDeviceStatus> getStates() {
        return states;
    }

}
