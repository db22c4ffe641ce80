/*
 * Declares the user-account operations: registration and activation codes, authentication and
 * session-status checks, logout, password changes by current password, by admin and by code,
 * account settings, user listing and lookup, loginAsUser and logoutAsUser by user id, and creating
 * a session for a MAC. The six methods for registration, activation, authentication, status check,
 * forgotten password and change by code declare no InvalidSessionException. Every other method
 * declares it.
 */
package pl.solrivo.restserver.service.ext;

import java.util.List;

import pl.solrivo.hm.WebViewer.shared.model.AccountSettings;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationData;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ResendActivationCodeStatus;
import pl.solrivo.hm.WebViewer.shared.model.SendActivationCodeStatus;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.hm.WebViewer.shared.model.UserDetails;
import pl.solrivo.hm.WebViewer.shared.model.UserNameId;
import pl.solrivo.hm.WebViewer.shared.model.VerifyPasswordStatus;
import pl.solrivo.restserver.rest.response.AuthenticateResponse;
import pl.solrivo.restserver.rest.response.ChangePasswordResponse;
import pl.solrivo.restserver.rest.response.CreateSessionResponse;
import pl.solrivo.restserver.rest.response.ForgotPasswordResponse;
import pl.solrivo.restserver.rest.response.GetUsersResponse;
import pl.solrivo.restserver.rest.response.LogoutResponse;
import pl.solrivo.restserver.rest.response.RegisterResponse;
import pl.solrivo.restserver.rest.response.RemoveUserResponse;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.UpdateAccountSettingsResponse;

public interface UserServiceExt{

	RegisterResponse registerUser(User user, String validationUrl);

	SendActivationCodeStatus sendActivationCode(String email);

	AuthenticateResponse authenticateUser(AuthenticationData authData);

	LogoutResponse logoutUser() throws InvalidSessionException;

	RemoveUserResponse removeUser(Integer userId)
			throws InvalidSessionException;

	/**
	 * Takes the session key as an explicit argument, unlike the session-bound methods in this
	 * interface.
	 */
	AuthenticationStatus checkAuthenticationStatus(String sessionKey);

	ChangePasswordResponse changePassword(String currentPass, String newPass)
			throws InvalidSessionException;

	/**
	 * Takes a user id plus an email, rather than the current and new passwords that changePassword
	 * above takes.
	 */
	ChangePasswordResponse changePasswordAsAdmin(Integer userId, String email)
			throws InvalidSessionException;

	ForgotPasswordResponse forgotPassword(String login, String email);

	AccountSettings getSettings() throws InvalidSessionException;

	UpdateAccountSettingsResponse updateSettings(AccountSettings settings)
			throws InvalidSessionException;

	/**
	 * This is paired with logoutAsUser below, which takes no user id.
	 */
	void loginAsUser(Integer userId) throws InvalidSessionException;

	void logoutAsUser() throws InvalidSessionException;

	GetUsersResponse getAllUsers() throws InvalidSessionException;

	GetUsersResponse getUsers(boolean activeOnly)
			throws InvalidSessionException;

	SaveResponse updateUserSettings(User user)
			throws InvalidSessionException;

	UserDetails getUserDetailsByUserId(Integer userId, boolean getSettings)
			throws InvalidSessionException;

	/**
	 * Returns a Boolean wrapper, so unboxing a null result would throw NullPointerException.
	 */
	Boolean isAdmin() throws InvalidSessionException;

	ChangePasswordResponse changePasswordByCode(String email,
			String passCode, String newPass);

	VerifyPasswordStatus verifyPassword(String password)
			throws InvalidSessionException;

	List<UserNameId> findUsersByName(String name, boolean active)
			throws InvalidSessionException;

	List<UserNameId> findAllUsers(boolean active)
			throws InvalidSessionException;

	ResendActivationCodeStatus resendActivationCode(Integer userId)
			throws InvalidSessionException;

	/**
	 * Takes a MAC string and, unlike authenticateUser, declares InvalidSessionException.
	 */
	CreateSessionResponse createSession(String mac) throws InvalidSessionException;

}
