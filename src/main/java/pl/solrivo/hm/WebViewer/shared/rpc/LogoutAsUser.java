/*
 * Request with no parameters, answered with a VoidResult; only its type identifies it.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class LogoutAsUser implements Action<VoidResult> {

    private static final long serialVersionUID = 1L;
}
