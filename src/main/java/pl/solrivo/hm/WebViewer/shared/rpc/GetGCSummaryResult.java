/*
 * Result for GetGCSummary that holds a map from String keys to Integer values. The map is stored
 * and returned as the same reference.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.Map;

import net.customware.gwt.dispatch.shared.Result;

public class GetGCSummaryResult implements Result {

    private Map<String, Integer> summary;

    public void setSummary(Map<String, Integer> summary) {
        this.summary = summary;
    }

    public Map<String, Integer> getSummary() {
        return summary;
    }
}
