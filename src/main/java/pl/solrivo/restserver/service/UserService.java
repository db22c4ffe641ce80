/*
 * Extends UserServiceExt by redeclaring six inherited methods with identical signatures and adding
 * one password-change overload that takes a user id and a code.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.hm.WebViewer.shared.model.AuthenticationData;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationStatus;
import pl.solrivo.hm.WebViewer.shared.model.SendActivationCodeStatus;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.restserver.rest.response.AuthenticateResponse;
import pl.solrivo.restserver.rest.response.ChangePasswordResponse;
import pl.solrivo.restserver.rest.response.ForgotPasswordResponse;
import pl.solrivo.restserver.rest.response.RegisterResponse;
import pl.solrivo.restserver.service.ext.UserServiceExt;

public interface UserService extends UserServiceExt{
	
	/**
	 * Parameter names here differ from the inherited declarations. Names are not part of a Java
	 * signature, so both refer to one method and arguments bind by position.
	 */
	@Override
	RegisterResponse registerUser(User user, String password);

	@Override
	SendActivationCodeStatus sendActivationCode(String login);

	@Override
	AuthenticateResponse authenticateUser(AuthenticationData authData);

	@Override
	AuthenticationStatus checkAuthenticationStatus(String token);

	@Override
	ForgotPasswordResponse forgotPassword(String email, String hmId);

	@Override
	ChangePasswordResponse changePasswordByCode(String userName, String hmId, String newPass);

	/**
	 * This three-argument overload is separate from the inherited two-argument changePassword and
	 * declares no InvalidSessionException.
	 */
	void changePassword(Integer userId, String newPassword, String code);
	
}
