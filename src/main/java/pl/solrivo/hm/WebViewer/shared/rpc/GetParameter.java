/*
 * Request for a GetParameterResult that names one parameter by a String code.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetParameter implements Action<GetParameterResult> {

    private static final long serialVersionUID = 1L;

    public GetParameter(){

    }

    public GetParameter(String parameterCode) {
        this.parameterCode = parameterCode;
    }

    /**
     * Declared below the constructors that assign it. It has no initializer, so its position has
     * no effect on construction.
     */
    private String parameterCode;

    public String getParameterCode() {
        return parameterCode;
    }

    public void setParameterCode(String parameterCode){
        this.parameterCode = parameterCode;
    }
}
