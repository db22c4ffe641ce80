/*
 * Request with no parameters, answered with an IsAdminResult; only its type identifies it.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class IsAdmin implements Action<IsAdminResult> {

    private static final long serialVersionUID = 1L;
}
