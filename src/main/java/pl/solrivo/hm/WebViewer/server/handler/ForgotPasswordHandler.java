/*
 * Handles ForgotPassword by passing the action's username and email to the user service. It
 * converts the status of the returned ForgotPasswordResponse into either the empty VoidResult or a
 * validation error. Unlike the other handlers here, it catches no InvalidSessionException around
 * the service call.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.ForgotPassword;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.rest.response.ForgotPasswordResponse;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class ForgotPasswordHandler implements ActionHandler<ForgotPassword, VoidResult> {
	@Autowired
	private UserServiceExt userService;

	@Override
	public VoidResult execute(ForgotPassword action, ExecutionContext context) throws ActionException {
		// The username and the email both go into the info log line.
		Log.info("> ForgotPassword::Request: " + action.getUsername() + " " + action.getEmail());
		// This call sits outside any try block, and the status is then read straight from the
		// response's public field.
		ForgotPasswordResponse response = userService.forgotPassword(action.getUsername(), action.getEmail());
		Log.info("< ForgotPassword::Response: " + response.status.toString());

		// SUCCESS is the only status accepted.
		if (response.status != ForgotPasswordResponse.ForgotPasswordStatus.SUCCESS) {
			// The key is the prefix plus the status name, so a status named X gives
			// FORGOT_PASSWORD_STATUS_X.
			ServerValidation.exception("FORGOT_PASSWORD_STATUS_" + response.status.toString(),
					"");
		}

		return VoidResult.VOID;
	}

	@Override
	public void rollback(ForgotPassword action, VoidResult result, ExecutionContext context) throws ActionException {
		// Empty
	}

	public Class<ForgotPassword> getActionType() {
		return ForgotPassword.class;
	}
}
