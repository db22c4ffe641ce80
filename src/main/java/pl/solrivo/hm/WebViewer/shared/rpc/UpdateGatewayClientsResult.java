/*
 * Reply to UpdateGatewayClients holding one count of successful upgrades, boxed so it stays null
 * until setSuccessfulUpgradeCount is called.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

public class UpdateGatewayClientsResult implements Result {

    private static final long serialVersionUID = 1L;

    private Integer successfulUpgradeCount;

    public void setSuccessfulUpgradeCount(Integer successfulUpgradeCount) {
        this.successfulUpgradeCount = successfulUpgradeCount;
    }

    public Integer getSuccessfulUpgradeCount() {
        return successfulUpgradeCount;
    }

}
