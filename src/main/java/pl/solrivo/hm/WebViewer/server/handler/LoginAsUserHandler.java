/*
 * Switches the session to act as another user. execute hands the action's user id to
 * UserServiceExt.loginAsUser and returns VoidResult.VOID, because the client gets no data back. An
 * invalid session maps to SESSION_ERROR, and rollback does nothing.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.LoginAsUser;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class LoginAsUserHandler implements ActionHandler<LoginAsUser, VoidResult> {

    @Autowired
    private UserServiceExt userService;

    @Override
    public VoidResult execute(LoginAsUser action, ExecutionContext executionContext) throws ActionException {

        Log.info("> LoginAsUser::Request: " + action.getUserId());

        try {
            // Only the exception path is handled here; success is signalled just by returning
            // normally.
            userService.loginAsUser(action.getUserId());
        } catch (InvalidSessionException ex) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
        // Returns the shared VOID constant instead of allocating a new result object.
        return VoidResult.VOID;
    }

    @Override
    public void rollback(LoginAsUser action, VoidResult result, ExecutionContext context) throws ActionException {

    }

    /**
     * Routing key for LoginAsUser actions.
     */
    public Class<LoginAsUser> getActionType() {
        return LoginAsUser.class;
    }

}
