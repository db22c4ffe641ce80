/*
 * Asks the user service for the authentication status that matches the remember-me cookie sent by
 * the client, and returns that status wrapped in a result. It raises no validation errors of its
 * own: whatever status the service gives is passed through unchanged.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationStatus;
import pl.solrivo.hm.WebViewer.shared.rpc.CheckAuthenticationStatus;
import pl.solrivo.hm.WebViewer.shared.rpc.CheckAuthenticationStatusResult;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class CheckAuthenticationStatusHandler implements ActionHandler<CheckAuthenticationStatus, CheckAuthenticationStatusResult> {

    @Autowired
    private UserServiceExt userService;

    @Override
    public CheckAuthenticationStatusResult execute(CheckAuthenticationStatus action, ExecutionContext context)
            throws ActionException {
        Log.info("> CheckAuthenticationStatusResult::Request");
        // Despite its name, this is the result sent back to the client, not the service's reply.
        CheckAuthenticationStatusResult response = new CheckAuthenticationStatusResult();
        AuthenticationStatus status = userService.checkAuthenticationStatus(action.getRememberMeCookie());
        response.setStatus(status);

        // Logs the status after it is stored, using its string form.
        Log.info("< CheckAuthenticationStatusResult::Response: " + status.toString());
        return response;
    }

    /**
     * Does nothing, since checking the status changes no state here.
     */
    @Override
    public void rollback(CheckAuthenticationStatus action, CheckAuthenticationStatusResult result, ExecutionContext context) throws ActionException {

    }

    @Override
    public Class<CheckAuthenticationStatus> getActionType() {
        return CheckAuthenticationStatus.class;
    }
}
