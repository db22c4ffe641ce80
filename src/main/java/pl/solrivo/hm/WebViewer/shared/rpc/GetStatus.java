/*
 * Request with no parameters, answered with a GetStatusResult; only its type identifies it.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetStatus implements Action<GetStatusResult> {

    private static final long serialVersionUID = 1L;

}
