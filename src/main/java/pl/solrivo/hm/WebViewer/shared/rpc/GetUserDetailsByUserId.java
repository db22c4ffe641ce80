/*
 * Request for a GetUserDetailsByUserIdResult that carries a user id and a fetchDeletedDevices
 * flag. Both can be set through the constructor or through separate setters.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetUserDetailsByUserId implements Action<GetUserDetailsByUserIdResult> {

    private Integer userId;
    /**
     * A Boolean object rather than a primitive, so it can be null as well as true or false, as it
     * is after the no-argument constructor.
     */
    private Boolean fetchDeletedDevices;

    public GetUserDetailsByUserId() {
    }

    public GetUserDetailsByUserId(Integer userId, Boolean fetchDeletedDevices) {
        this.userId = userId;
        this.fetchDeletedDevices = fetchDeletedDevices;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Boolean getFetchDeletedDevices() {
        return fetchDeletedDevices;
    }

    public void setFetchDeletedDevices(Boolean fetchDeletedDevices) {
        this.fetchDeletedDevices = fetchDeletedDevices;
    }
}
