/*
 * Request to set a name on a shared camera identified by its LAN device id, answered by
 * VoidResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class UpdateSharedCameraName implements Action<VoidResult> {

    private static final long serialVersionUID = 1L;

    private Integer lanDeviceId;
    private String name;

    public UpdateSharedCameraName() {
    }

    /**
     * Stores both values as given; nothing here rejects a null or empty name or a missing id.
     */
    public UpdateSharedCameraName(Integer lanDeviceId, String name) {
        super();
        this.lanDeviceId = lanDeviceId;
        this.name = name;
    }

    public Integer getLanDeviceId() {
        return lanDeviceId;
    }

    public void setLanDeviceId(Integer lanDeviceId) {
        this.lanDeviceId = lanDeviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }



}
