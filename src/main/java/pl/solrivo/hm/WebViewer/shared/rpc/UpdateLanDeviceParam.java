/*
 * Request to set one named parameter of a LAN device to a string value, answered by VoidResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class UpdateLanDeviceParam implements Action<VoidResult>{

    private Integer lanDeviceId;
    private String paramName;
    private String paramValue;

    public UpdateLanDeviceParam() {
        super();
    }

    /**
     * The name and value have no setters, so they can be given only here; the no-argument form
     * leaves both null.
     */
    public UpdateLanDeviceParam(Integer lanDeviceId, String paramName, String paramValue) {
        super();
        this.lanDeviceId = lanDeviceId;
        this.paramName = paramName;
        this.paramValue = paramValue;
    }

    public Integer getLanDeviceId() {
        return lanDeviceId;
    }

    public void setLanDeviceId(Integer lanDeviceId) {
        this.lanDeviceId = lanDeviceId;
    }

    public String getParamValue() {
        return paramValue;
    }

    public String getParamName() {
        return paramName;
    }
}
