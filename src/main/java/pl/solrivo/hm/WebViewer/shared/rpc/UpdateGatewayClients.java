/*
 * Request carrying a version string and a count, answered by an UpdateGatewayClientsResult that
 * reports the number of successful upgrades.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class UpdateGatewayClients implements Action<UpdateGatewayClientsResult> {

    private static final long serialVersionUID = 1L;

    private String version;
    private Integer count;

    public UpdateGatewayClients() {
    }

    /**
     * Routes both values through the setters, so this path and the no-argument one followed by
     * setters store the fields the same way.
     */
    public UpdateGatewayClients(String version, Integer count) {
        super();
        this.setVersion(version);
        this.setCount(count);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getCount() {
        return count;
    }

}
