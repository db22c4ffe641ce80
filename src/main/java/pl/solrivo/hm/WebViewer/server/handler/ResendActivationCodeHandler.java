/*
 * Asks the user service to resend the activation code for a user id and maps the result. A session
 * failure reports SESSION_ERROR, and any status other than SUCCESS reports
 * RESEND_ACTIVATION_CODE_STATUS_ plus the status. Success returns the shared VoidResult.VOID.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.ResendActivationCodeStatus;
import pl.solrivo.hm.WebViewer.shared.rpc.ResendActivationCode;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class ResendActivationCodeHandler implements
		ActionHandler<ResendActivationCode, VoidResult> {

	/**
	 * Injected by Spring; used only for resendActivationCode.
	 */
	@Autowired
	private UserServiceExt userService;
	
	@Override
	public VoidResult execute(ResendActivationCode action,
			ExecutionContext context) throws ActionException {
		Log.info("> ResendActivationCode::Request: " + action.getUserId());
		
		// The service returns a shared model status directly, not a response object, so the value
		// is compared and logged as it is.
		ResendActivationCodeStatus response = null;
		try{
			response = userService.resendActivationCode(action.getUserId());
		}catch(InvalidSessionException e){
			ServerValidation.exception("SESSION_ERROR", "");
		}
		
		Log.info("< ResendActivationCode::Response: " + response);
		
		// A response still null after the catch is not SUCCESS, and concatenation then gives the
		// key RESEND_ACTIVATION_CODE_STATUS_null.
		if(response != ResendActivationCodeStatus.SUCCESS){
			ServerValidation.exception("RESEND_ACTIVATION_CODE_STATUS_" + response, "");
		}
		
		return VoidResult.VOID;
	}

	@Override
	public void rollback(ResendActivationCode action, VoidResult result,
			ExecutionContext context) throws ActionException {
	}

	/**
	 * Binds this handler to ResendActivationCode actions.
	 */
	public Class<ResendActivationCode> getActionType() {
		return ResendActivationCode.class;
	}

}
