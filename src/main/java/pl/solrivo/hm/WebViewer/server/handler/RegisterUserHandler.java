/*
 * Registers a new user with a captcha answer and returns the activation status that the user
 * service reports. The user and captcha come straight from the action, and the request log
 * includes the captcha. Any status other than OK becomes a validation error keyed REGISTER_USER_
 * plus the status name. No InvalidSessionException is caught here.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.hm.WebViewer.shared.rpc.RegisterUser;
import pl.solrivo.hm.WebViewer.shared.rpc.RegisterUserResult;
import pl.solrivo.restserver.rest.response.RegisterResponse;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class RegisterUserHandler implements
		ActionHandler<RegisterUser, RegisterUserResult> {

	/**
	 * Injected by Spring; used for the single registerUser call.
	 */
	@Autowired
	private UserServiceExt userService;

	@Override
	public RegisterUserResult execute(RegisterUser action,
			ExecutionContext context) throws ActionException {
		Log.info("> RegisterUser::Request: " + action.getUser() + " captcha: "
				+ action.getCaptcha());

		User user = action.getUser();
		// The service gets the captcha together with the user object.
		RegisterResponse response = userService.registerUser(user,
				action.getCaptcha());

		Log.info("< RegisterUser::Response: " + response.toString());

		// The client key is REGISTER_USER_ followed by the status name, so renaming a
		// RegisterStatus constant changes the key. Only OK goes on to build the result.
		if (response.status != RegisterResponse.RegisterStatus.OK) {
			ServerValidation.exception(
					"REGISTER_USER_" + response.status.toString(), "");
		}

		RegisterUserResult result = new RegisterUserResult();
		// Only activationStatus is copied to the client; the rest of the response is logged above
		// and then dropped.
		result.setActivationStatus(response.activationStatus);
		return result;
	}

	@Override
	public void rollback(RegisterUser action, RegisterUserResult result,
			ExecutionContext context) throws ActionException {
	}

	/**
	 * Binds this handler to RegisterUser actions.
	 */
	public Class<RegisterUser> getActionType() {
		return RegisterUser.class;
	}

}
