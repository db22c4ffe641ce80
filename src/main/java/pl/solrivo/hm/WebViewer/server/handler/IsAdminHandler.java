/*
 * Reports whether the current session belongs to an administrator. execute asks
 * UserServiceExt.isAdmin and turns the Boolean answer into the admin flag of IsAdminResult. An
 * invalid session is reported under SESSION_ERROR. The handler keeps no state, and rollback does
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
import pl.solrivo.hm.WebViewer.shared.rpc.IsAdmin;
import pl.solrivo.hm.WebViewer.shared.rpc.IsAdminResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class IsAdminHandler implements ActionHandler<IsAdmin, IsAdminResult> {

    @Autowired
    private UserServiceExt userService;

    @Override
    public IsAdminResult execute(IsAdmin action, ExecutionContext context) throws ActionException {
        Log.debug("> IsAdmin::Request: " + action);
        // Boxed so that a missing answer can be told apart from false while the result is built.
        Boolean response = null;
        try {
            response = userService.isAdmin();
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }


        Log.debug("< IsAdmin::Response: " + response);
        IsAdminResult result = new IsAdminResult();
        // Only a non-null true gives admin=true; null and false both give false. The null test
        // must come first because comparing with true unboxes the value and would fail on null.
        if (response != null && response == true) {
            result.setAdmin(true);
        } else {
            result.setAdmin(false);
        }

        return result;
    }

    @Override
    public void rollback(IsAdmin action, IsAdminResult result, ExecutionContext context) throws ActionException {

    }

    /**
     * Routing key for IsAdmin actions.
     */
    public Class<IsAdmin> getActionType() {
        return IsAdmin.class;
    }
}
