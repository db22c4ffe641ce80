/*
 * Result for GetWLANAccessPoints that holds a list of WlanAccessPoint objects, null until set.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.List;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;

public class GetWLANAccessPointsResult implements Result {

    private static final long serialVersionUID = -7449676943205406784L;
    private List<WlanAccessPoint> wLANAccessPoints;

    /**
     * The accessor names keep the field's lower-case w, as setwLANAccessPoints and
     * getwLANAccessPoints, so callers and bean-style tools must use them exactly as spelled.
     */
    public void setwLANAccessPoints(List<WlanAccessPoint> wLANAccessPoints) {
        this.wLANAccessPoints = wLANAccessPoints;
    }

    public List<WlanAccessPoint> getwLANAccessPoints() {
        return wLANAccessPoints;
    }
}
