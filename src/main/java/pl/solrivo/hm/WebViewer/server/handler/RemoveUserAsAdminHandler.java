/*
 * Removes the user whose id the action carries, through the user service. Any status other than
 * SUCCESS is reported as a validation error keyed REMOVE_USER_ plus the status name. The request
 * log leaves out the user id.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.RemoveUserAsAdmin;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.rest.response.RemoveUserResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class RemoveUserAsAdminHandler implements
		ActionHandler<RemoveUserAsAdmin, VoidResult> {
	
	/**
	 * Injected by Spring; used only for removeUser.
	 */
	@Autowired
	private UserServiceExt userService;

	@Override
	public VoidResult execute(RemoveUserAsAdmin action, ExecutionContext context)
			throws ActionException {
		Log.info("> RemoveUserAsAdmin::Request");
		
		RemoveUserResponse response = null;
		try{
			// The target user comes from the action. RemoveUserHandler calls the same method with
			// null instead.
			response = userService.removeUser(action.getUserId());
		}catch(InvalidSessionException e){
			ServerValidation.exception("SESSION_ERROR", "");
		}
		Log.info("< RemoveUserAsAdmin::Response: " + response.getStatus());
		
		// The status is read through getStatus, and the key is REMOVE_USER_ followed by the enum
		// name.
		if(response.getStatus() != RemoveUserResponse.RemoveUserStatus.SUCCESS){
			ServerValidation.exception("REMOVE_USER_" + response.getStatus().toString(), "");
		}
		
		return VoidResult.VOID;
	}

	/**
	 * Empty, so nothing is undone for this action.
	 */
	@Override
	public void rollback(RemoveUserAsAdmin action, VoidResult result,
			ExecutionContext context) throws ActionException {
	}

	public Class<RemoveUserAsAdmin> getActionType() {
		return RemoveUserAsAdmin.class;
	}

}
