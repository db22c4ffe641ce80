/*
 * Ends acting as another user. execute calls UserServiceExt.logoutAsUser and returns
 * VoidResult.VOID. An invalid session maps to SESSION_ERROR, and rollback does nothing.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.shared.rpc.LogoutAsUser;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.UserServiceExt;

public class LogoutAsUserHandler implements ActionHandler<LogoutAsUser, VoidResult> {

    @Autowired
    private UserServiceExt userService;

    @Override
    public VoidResult execute(LogoutAsUser action, ExecutionContext executionContext) throws ActionException {

        Log.info("> LoginAsUser::LogoutAsUser");

        try {
            // Takes no input from the action; the action's type serves only to select this
            // handler.
            userService.logoutAsUser();
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }

        // Returns the shared VOID constant, since there is no payload for the client.
        return VoidResult.VOID;
    }

    @Override
    public void rollback(LogoutAsUser action, VoidResult result, ExecutionContext context) throws ActionException {

    }

    /**
     * Routing key for LogoutAsUser actions.
     */
    public Class<LogoutAsUser> getActionType() {
        return LogoutAsUser.class;
    }
}
