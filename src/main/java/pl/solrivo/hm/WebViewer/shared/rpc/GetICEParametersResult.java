/*
 * Result for GetICEParameters that carries one ICEParams object. The explicit no-argument
 * constructor lets serialization create the object before the setter fills params.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.ICEParams;

public class GetICEParametersResult implements Result {

    private static final long serialVersionUID = 1L;
    private ICEParams params;

    public GetICEParametersResult() {
    }

    public ICEParams getParams() {
        return params;
    }

    public void setParams(ICEParams params) {
        this.params = params;
    }
}
