/*
 * Request with no fields, answered with a GetGCCountResult; only its type identifies it.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetGCCount implements Action<GetGCCountResult> {

    private static final long serialVersionUID = 8430151852185697070L;

}
