/*
 * Fetches one user's details by id for the dispatch layer. execute passes the user id and the
 * fetch-deleted-devices flag to UserServiceExt.getUserDetailsByUserId. It then splits the returned
 * UserDetails into the three fields of GetUserDetailsByUserIdResult: user, gateway clients and LAN
 * devices. An invalid session is reported under the SESSION_ERROR validation key, no state is kept
 * between calls, and rollback does nothing.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.UserDetails;
import pl.solrivo.hm.WebViewer.shared.rpc.GetUserDetailsByUserId;
import pl.solrivo.hm.WebViewer.shared.rpc.GetUserDetailsByUserIdResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class GetUserDetailsByUserIdHandler implements ActionHandler<GetUserDetailsByUserId, GetUserDetailsByUserIdResult> {

    @Autowired
    private UserServiceExt userService;

    @Override
    public GetUserDetailsByUserIdResult execute(GetUserDetailsByUserId action, ExecutionContext context) throws ActionException {
        Log.debug("> GetUserDetailsByUserId::Request: " + action.toString());

        UserDetails response = null;

        try {

            // Both values are forwarded unchanged from the action; which devices the flag selects
            // is decided inside the service.
            response = userService.getUserDetailsByUserId(action.getUserId(), action.getFetchDeletedDevices());
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }

        // Logged before the copy, so the log shows the service's whole UserDetails and not the
        // split result.
        Log.debug("< GetUserDetailsByUserId::Response: " + response);

        GetUserDetailsByUserIdResult result = new GetUserDetailsByUserIdResult();
        // The client receives the three parts of UserDetails as separate result fields rather than
        // the UserDetails object itself.
        result.setUser(response.getUser());
        result.setGatewayClients(response.getGatewayClients());
        result.setLanDevices(response.getLanDevices());

        return result;
    }

    @Override
    public void rollback(GetUserDetailsByUserId action, GetUserDetailsByUserIdResult result, ExecutionContext context) throws ActionException {

    }

    /**
     * Routing key that maps GetUserDetailsByUserId actions to this handler.
     */
    public Class<GetUserDetailsByUserId> getActionType() {
        return GetUserDetailsByUserId.class;
    }
}
