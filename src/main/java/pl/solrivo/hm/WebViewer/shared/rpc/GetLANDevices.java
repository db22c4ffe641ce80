/*
 * Request with no parameters, answered with a GetLANDevicesResult; only its type identifies it.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetLANDevices implements Action<GetLANDevicesResult> {
    private static final long serialVersionUID = 1L;
}
