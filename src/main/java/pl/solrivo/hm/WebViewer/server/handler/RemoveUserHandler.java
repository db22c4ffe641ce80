/*
 * Removes a user through the user service without reading anything from the action: null is passed
 * as the user id. Any status other than SUCCESS is reported as a validation error.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.RemoveUser;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.rest.response.RemoveUserResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class RemoveUserHandler implements ActionHandler<RemoveUser, VoidResult> {

	/**
	 * Injected by Spring; used only for removeUser.
	 */
	@Autowired
	private UserServiceExt userService;
	
	@Override
	public VoidResult execute(RemoveUser action, ExecutionContext context)
			throws ActionException {
		Log.info("> RemoveUser::Request");
		
		RemoveUserResponse response = null;
		try{
			// No id is taken from the action. The call receives null, and what that selects is
			// decided inside the service.
			response = userService.removeUser(null);
		}catch(InvalidSessionException e){
			ServerValidation.exception("SESSION_ERROR", "");
		}
		Log.info("< RemoveUser::Response: " + response.getStatus());
		
		if(response.getStatus() != RemoveUserResponse.RemoveUserStatus.SUCCESS){
			// The status is appended directly to REMOVE_USER_ERROR with no separator, so a client
			// must match keys of that form. This differs from the REMOVE_USER_ form used by the
			// admin variant.
			ServerValidation.exception("REMOVE_USER_ERROR" + response.getStatus(), "");
		}
		return VoidResult.VOID;
	}

	@Override
	public void rollback(RemoveUser action, VoidResult result,
			ExecutionContext context) throws ActionException {
	}

	/**
	 * Binds this handler to RemoveUser actions.
	 */
	public Class<RemoveUser> getActionType() {
		return RemoveUser.class;
	}

}
