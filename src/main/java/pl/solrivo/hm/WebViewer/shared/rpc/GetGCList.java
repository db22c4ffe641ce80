/*
 * Request with no parameters, answered with a GetGCListResult; only its type identifies it.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetGCList implements Action<GetGCListResult> {
    private static final long serialVersionUID = 1L;
}
