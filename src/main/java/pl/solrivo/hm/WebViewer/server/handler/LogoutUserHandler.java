/*
 * Logs the current user out. execute calls UserServiceExt.logoutUser, checks the status of the
 * returned LogoutResponse and returns VoidResult.VOID when it is OK. An invalid session maps to
 * SESSION_ERROR, and any other status maps to LOGOUT_USER_ plus the status name. rollback does
 * nothing.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.LogoutUser;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.rest.response.LogoutResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class LogoutUserHandler implements ActionHandler<LogoutUser, VoidResult> {

    @Autowired
    private UserServiceExt userService;

    @Override
    public VoidResult execute(LogoutUser action, ExecutionContext executionContext) throws ActionException {

        Log.info("> LogoutUser::Request: ");

        // Starts from an empty response object, which the service call replaces on success.
        LogoutResponse response = new LogoutResponse();

        try {
            response = userService.logoutUser();
        } catch (InvalidSessionException ex) {
            ServerValidation.exception("SESSION_ERROR", "");
        }

        // Dereferences status for logging, so this line depends on the response having its status
        // set.
        Log.info("< LogoutUser::Response: " + response.status.toString());

        // OK is the only accepted status; any other one builds its key from the LOGOUT_USER_
        // prefix and the enum's toString.
        if (response.status != LogoutResponse.LogoutStatus.OK) {
            ServerValidation.exception("LOGOUT_USER_" + response.status.toString(), "");
        }

        return VoidResult.VOID;
    }

    @Override
    public void rollback(LogoutUser action, VoidResult result, ExecutionContext context) throws ActionException {

    }

    /**
     * Routing key for LogoutUser actions.
     */
    public Class<LogoutUser> getActionType() {
        return LogoutUser.class;
    }

}
