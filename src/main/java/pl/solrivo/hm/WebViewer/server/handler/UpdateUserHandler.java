/*
 * Saves a user's settings. execute passes the user object from the action to the user service,
 * logs the SaveResponse status, and turns any status other than SAVED into a validation error
 * keyed UPDATE_USER_STATUS_ plus the status name. A session failure becomes SESSION_ERROR. On
 * success only VoidResult.VOID goes back to the client.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.UpdateUser;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class UpdateUserHandler implements ActionHandler<UpdateUser, VoidResult> {

    @Autowired
    private UserServiceExt userService;

    @Override
    public VoidResult execute(UpdateUser action, ExecutionContext context)
            throws ActionException {
        // getUser() must not return null here, because its toString is called for the log line.
        Log.info("> UpdateUser::Request: " + action.getUser().toString());

        // The placeholder SaveResponse assigns the variable before the try block; the service
        // result replaces it.
        SaveResponse response = new SaveResponse();
        try {
            response = userService.updateUserSettings(action.getUser());
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
        // The log label reads UpdateUserSettings, after the service method, rather than
        // UpdateUser.
        Log.info("< UpdateUserSettings::Response: "
                + response.status.toString());

        // A status named EMAIL_TAKEN, for example, would be reported as
        // UPDATE_USER_STATUS_EMAIL_TAKEN.
        if (response.status != SaveResponse.SaveStatus.SAVED) {
            ServerValidation.exception("UPDATE_USER_STATUS_"
                    + response.status.toString(), "");
        }
        return VoidResult.VOID;
    }

    /**
     * Nothing to undo: user changes saved by the service are kept.
     */
    @Override
    public void rollback(UpdateUser action, VoidResult result,
            ExecutionContext context) throws ActionException {
    }

    @Override
    public Class<UpdateUser> getActionType() {
        return UpdateUser.class;
    }

}
