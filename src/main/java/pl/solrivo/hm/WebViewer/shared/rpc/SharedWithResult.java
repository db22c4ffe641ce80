/*
 * Reply to SharedWith that pairs a status with a list of DeviceShare. The two are set
 * independently, so the list stays null unless setUsers is called, whatever the status says; a
 * reader should check the status before using the list.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.DeviceShare;

public class SharedWithResult implements Result {

    private static final long serialVersionUID = 1L;

    /**
     * The IsSerializable marker lets GWT RPC carry these enum values to the client.
     */
    public enum DeviceSharedWithStatus implements IsSerializable {
        SUCCESS, FAILED_DEVICEIDUNDEFINED, FAILED_DEVICENOTFOUND, ERROR
    };


    private DeviceSharedWithStatus status;
    private List<DeviceShare> users;


    public void setStatus(DeviceSharedWithStatus status) {
        this.status = status;
    }

    public DeviceSharedWithStatus getStatus() {
        return status;
    }

    public void setUsers(List<DeviceShare> users) {
        this.users = users;
    }

    public List<DeviceShare> getUsers() {
        return users;
    }
}
