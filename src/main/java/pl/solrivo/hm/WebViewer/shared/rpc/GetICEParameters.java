/*
 * Request with no parameters, answered with a GetICEParametersResult; only its type identifies it.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetICEParameters implements Action<GetICEParametersResult> {

    private static final long serialVersionUID = 1L;

}
