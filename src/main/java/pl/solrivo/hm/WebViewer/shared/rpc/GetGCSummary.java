/*
 * Request with no fields, answered with a GetGCSummaryResult; only its type identifies it.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetGCSummary implements Action<GetGCSummaryResult> {
    private static final long serialVersionUID = 8430151852185697070L;
}
