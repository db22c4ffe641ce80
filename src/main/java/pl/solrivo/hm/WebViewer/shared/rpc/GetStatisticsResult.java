/*
 * Carries a list of StatData entries. The setter stores the given list reference, the getter
 * returns that same reference, and it is null until set.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.List;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.StatData;

public class GetStatisticsResult implements Result {
    private static final long serialVersionUID = 1L;
    private List<StatData> statistics;


    public List<StatData> getStatistics() {
        return statistics;
    }

    public void setStatistics(List<StatData> statistics) {
        this.statistics = statistics;
    }
}
