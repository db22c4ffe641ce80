/*
 * Lists users for the dispatch layer. execute calls UserServiceExt.getUsers with the action's
 * deleted flag and checks the status of the GetUsersResponse. On SUCCESS it copies the response's
 * users into a GetUsersResult. Failures come back as validation keys: SESSION_ERROR for an invalid
 * session, or GETUSERS_ followed by the status name for any other status.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.GetUsers;
import pl.solrivo.hm.WebViewer.shared.rpc.GetUsersResult;
import pl.solrivo.restserver.rest.response.GetUsersResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class GetUsersHandler implements ActionHandler<GetUsers, GetUsersResult> {

    @Autowired
    private UserServiceExt userService;

    @Override
    public GetUsersResult execute(GetUsers action, ExecutionContext executionContext) throws ActionException {
        Log.debug("> GetUsers::Request: " + action.toString());

        GetUsersResponse response = null;

        try {

            // The deleted flag is passed through as given; the service decides what it filters.
            response = userService.getUsers(action.isDeleted());
        } catch (InvalidSessionException ex) {
            ServerValidation.exception("SESSION_ERROR", "");
        }

        Log.debug("< GetUsers::Response: " + response.toString());

        // Only SUCCESS passes. Any other status becomes a key made of the GETUSERS_ prefix joined
        // directly to the enum's toString.
        if (response.status != GetUsersResponse.GetUsersStatus.SUCCESS) {
            ServerValidation.exception("GETUSERS_" + response.status.toString(), "");
        }

        GetUsersResult result = new GetUsersResult();
        // The users list from the response is handed to the result as is.
        result.setUsers(response.users);


        return result;
    }

    @Override
    public void rollback(GetUsers action, GetUsersResult result, ExecutionContext context) throws ActionException {

    }

    /**
     * Routing key for GetUsers actions.
     */
    public Class<GetUsers> getActionType() {
        return GetUsers.class;
    }
}
