/*
 * Lets an administrator set a new password for a user chosen by id, through the user service. Only
 * the user id is logged, and the new password goes straight to changePasswordAsAdmin. A
 * non-SUCCESS status becomes CHANGE_PASSWORD_STATUS_ plus the status name, and a rejected session
 * becomes SESSION_ERROR. Success returns the empty VoidResult.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.ChangePasswordAsAdmin;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.rest.response.ChangePasswordResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class ChangePasswordAsAdminHandler implements ActionHandler<ChangePasswordAsAdmin, VoidResult> {
    @Autowired
    private UserServiceExt userService;

    @Override
    public VoidResult execute(ChangePasswordAsAdmin action, ExecutionContext context) throws ActionException {
        Log.info("> ChangePasswordAsAdmin::Request: " + action.getUserId());
        try {
            // The status check sits inside the try, so it runs only after the service call returns
            // without a session error.
            ChangePasswordResponse response = userService.changePasswordAsAdmin(action.getUserId(), action.getNewPassword());
            Log.info("< ChangePasswordAsAdmin::Response: " + response.status);
            if (response.status != ChangePasswordResponse.ChangePasswordStatus.SUCCESS)
                ServerValidation.exception("CHANGE_PASSWORD_STATUS_" + response.status.toString(), "");
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
        return VoidResult.VOID;
    }

    /**
     * Does nothing, so a changed password stays changed if dispatch rolls back.
     */
    @Override
    public void rollback(ChangePasswordAsAdmin action, VoidResult result, ExecutionContext context) throws ActionException {

    }

    @Override
    public Class<ChangePasswordAsAdmin> getActionType() {
        return ChangePasswordAsAdmin.class;
    }
}
