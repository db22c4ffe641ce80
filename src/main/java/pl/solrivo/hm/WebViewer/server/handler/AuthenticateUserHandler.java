/*
 * Logs a user in by passing the client's authentication data to the user service. When the status
 * is OK, it returns the session id, the remember-me cookie and the username to the client. Any
 * other status becomes a validation error keyed AUTHENTICATION_ plus the status name. No session
 * error path exists here, unlike the handlers that act within a session.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.AuthenticateUser;
import pl.solrivo.hm.WebViewer.shared.rpc.AuthenticateUserResult;
import pl.solrivo.restserver.rest.response.AuthenticateResponse;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class AuthenticateUserHandler implements ActionHandler<AuthenticateUser, AuthenticateUserResult> {

    @Autowired
    private UserServiceExt userService;

    @Override
    public AuthenticateUserResult execute(AuthenticateUser action, ExecutionContext context)
            throws ActionException {
        Log.info("> AuthenticationUser::Request: " + action.getAuthenticationData());
        AuthenticateResponse response = userService.authenticateUser(action.getAuthenticationData());
        Log.info("< AuthenticationUser::Response: " + response.status.toString());
        // For example, a status named FAILED would give the key AUTHENTICATION_FAILED, raised with
        // no field attached.
        if (response.status != AuthenticateResponse.AuthenticateStatus.OK)
            ServerValidation.exception("AUTHENTICATION_" + response.status.toString(), "");
        AuthenticateUserResult result = new AuthenticateUserResult();
        result.setSessionId(response.sessionId);
        result.setRememberMeCookie(response.rememberMeCookie);
        // The username comes from the request's authentication data, not from the service
        // response.
        result.setUsername(action.getAuthenticationData().getUsername());
        return result;
    }

    /**
     * Does nothing; a session created by a successful login is not undone on rollback.
     */
    @Override
    public void rollback(AuthenticateUser action, AuthenticateUserResult result, ExecutionContext context) throws ActionException {

    }

    @Override
    public Class<AuthenticateUser> getActionType() {
        return AuthenticateUser.class;
    }
}
