/*
 * Implements the account lifecycle on top of UserDAO and AuthenticationUtils, combining
 * validation, persistence, e-mail sending and session checks in each call. Registration and
 * activation resends generate a random password and activation code, store only the salted hash,
 * and mark the transaction rollback-only when the mail fails, so the stored changes are undone
 * together with the failed send. Admin-only calls run ensureHasRole(ADMIN) before reading data,
 * and own-account calls run ensureLoggedIn. Each password this class writes goes through
 * setPassword, which stores a fresh salt with the hash; verification rehashes the given text with
 * that stored salt and compares the strings.
 */
package pl.solrivo.restserver.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.NoTransactionException;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.hm.WebViewer.shared.model.AccountSettings;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationData;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ResendActivationCodeStatus;
import pl.solrivo.hm.WebViewer.shared.model.SendActivationCodeStatus;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.hm.WebViewer.shared.model.UserDetails;
import pl.solrivo.hm.WebViewer.shared.model.UserNameId;
import pl.solrivo.hm.WebViewer.shared.model.VerifyPasswordStatus;
import pl.solrivo.hm.WebViewer.shared.rpc.RegisterUserResult;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.ProductDAO;
import pl.solrivo.restserver.db.dao.SSOParameterDAO;
import pl.solrivo.restserver.db.dao.ShareDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.ShareEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.AuthenticateResponse;
import pl.solrivo.restserver.rest.response.ChangePasswordResponse;
import pl.solrivo.restserver.rest.response.CreateSessionResponse;
import pl.solrivo.restserver.rest.response.ForgotPasswordResponse;
import pl.solrivo.restserver.rest.response.GetUsersResponse;
import pl.solrivo.restserver.rest.response.LogoutResponse;
import pl.solrivo.restserver.rest.response.NewChangePasswordReponse;
import pl.solrivo.restserver.rest.response.RegisterResponse;
import pl.solrivo.restserver.rest.response.RemoveUserResponse;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.UpdateAccountSettingsResponse;
import pl.solrivo.restserver.rest.security.PasswordGenerator;
import pl.solrivo.restserver.rest.security.PasswordHashGenerator;
import pl.solrivo.restserver.rest.validator.EmailValidator;
import pl.solrivo.restserver.rest.validator.NotEmptyValidator;
import pl.solrivo.restserver.rest.validator.PasswordValidator;
import pl.solrivo.restserver.rest.validator.UsernameValidator;
import pl.solrivo.restserver.service.ChangePasswordException;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.UserService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

/**
 * User accounts: registration with activation by e-mail link, log in/out, passwords, account removal and the admin's
 * user management. The account is active when it has no activation code; the link of the activation e-mail is
 * ${lanDevice.serverUrl}/activate?code=<activation code>_<user id, 6 digits> (AccountActivationServlet), the link of
 * the forgotten-password e-mail ${lanDevice.serverUrl}/changePassword?code=<change password code> (ChangePasswordServlet).
 */
@Service
public class UserServiceImpl implements UserService {

	private static Logger log = Logger.getLogger(UserServiceImpl.class);

	/** template codes of the account e-mails (src/main/resources/mail/&lt;code&gt;.txt) */
	public static final String ACCOUNT_ACTIVATION_EMAIL = "ACCOUNT_ACTIVATION";
	public static final String FORGOT_PASSWORD_EMAIL = "FORGOT_PASSWORD";

	/**
	 * Both paths are appended to getBaseUrl(), which has trailing slashes removed, so the joined
	 * link has exactly one slash before the path.
	 */
	public static final String ACTIVATION_PATH = "/activate?code=";
	public static final String CHANGE_PASSWORD_PATH = "/changePassword?code=";

	/**
	 * Length passed to passwordGenerator.generate for the activation code; isActive treats any
	 * non-empty code as "still waiting for activation".
	 */
	private static final int ACTIVATION_CODE_LENGTH = 20;
	/**
	 * Length of the code in the forgotten-password link; changePasswordByCode finds the user by
	 * this code.
	 */
	private static final int CHANGE_PASSWORD_CODE_LENGTH = 32;
	/**
	 * Length of the passwords made by generatePassword, which retries until passwordValidator
	 * accepts one.
	 */
	private static final int GENERATED_PASSWORD_LENGTH = 10;

	/**
	 * These collaborators are assigned only by the setters below.
	 */
	private UserDAO userDAO;
	private AuthenticationUtils authUtils;
	private PasswordHashGenerator passwordHashGenerator;
	private PasswordGenerator passwordGenerator;
	private EmailNotificationService emailNotificationService;
	private GatewayDeviceConnectionService gatewayDeviceConnection;
	private DeviceDriverFactory deviceDriverFactory;
	private ProductManagementService productManagementService;
	private ProductDAO productDAO;
	private GatewayClientDAO gatewayClientDAO;
	private LanDeviceDAO lanDeviceDAO;
	private SSOParameterDAO ssoParameterDAO;
	private ShareDAO shareDAO;
	private EmailValidator emailValidator;
	private UsernameValidator usernameValidator;
	private PasswordValidator passwordValidator;
	private NotEmptyValidator notEmptyValidator;
	private SystemSupport systemSupport;
	private ParameterService parameterService;
	/**
	 * Comes from the lanDevice.serverUrl property; getBaseUrl treats null as an empty string.
	 */
	private String serverUrl;

	@Autowired
	@Required
	public void setUserDAO(UserDAO userDAO) {
		this.userDAO = userDAO;
	}

	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Autowired
	@Required
	public void setPasswordHashGenerator(PasswordHashGenerator passwordHashGenerator) {
		this.passwordHashGenerator = passwordHashGenerator;
	}

	@Autowired
	@Required
	public void setPasswordGenerator(PasswordGenerator passwordGenerator) {
		this.passwordGenerator = passwordGenerator;
	}

	@Autowired
	@Required
	public void setEmailNotificationService(EmailNotificationService emailNotificationService) {
		this.emailNotificationService = emailNotificationService;
	}

	@Autowired
	@Required
	public void setGatewayDeviceConnection(GatewayDeviceConnectionService gatewayDeviceConnection) {
		this.gatewayDeviceConnection = gatewayDeviceConnection;
	}

	@Autowired
	@Required
	public void setDeviceDriverFactory(DeviceDriverFactory deviceDriverFactory) {
		this.deviceDriverFactory = deviceDriverFactory;
	}

	@Autowired
	@Required
	public void setProductManagementService(ProductManagementService productManagementService) {
		this.productManagementService = productManagementService;
	}

	@Autowired
	@Required
	public void setProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	@Autowired
	@Required
	public void setGatewayClientDAO(GatewayClientDAO gatewayClientDAO) {
		this.gatewayClientDAO = gatewayClientDAO;
	}

	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}

	@Autowired
	@Required
	public void setSSOParameterDAO(SSOParameterDAO ssoParameterDAO) {
		this.ssoParameterDAO = ssoParameterDAO;
	}

	@Autowired
	@Required
	public void setShareDAO(ShareDAO shareDAO) {
		this.shareDAO = shareDAO;
	}

	@Autowired
	@Required
	public void setEmailValidator(EmailValidator emailValidator) {
		this.emailValidator = emailValidator;
	}

	@Autowired
	@Required
	public void setUsernameValidator(UsernameValidator usernameValidator) {
		this.usernameValidator = usernameValidator;
	}

	@Autowired
	@Required
	public void setPasswordValidator(PasswordValidator passwordValidator) {
		this.passwordValidator = passwordValidator;
	}

	@Autowired
	@Required
	public void setNotEmptyValidator(NotEmptyValidator notEmptyValidator) {
		this.notEmptyValidator = notEmptyValidator;
	}

	@Autowired
	@Required
	public void setSystemSupport(SystemSupport systemSupport) {
		this.systemSupport = systemSupport;
	}

	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Value("${lanDevice.serverUrl}")
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	// ---------------------------------------------------------------- registration and activation

	/**
	 * Registers a not yet active account. The User model carries no password: one is generated and sent, with the
	 * activation link, to the user's e-mail address.
	 */
	@Override
	@Transactional
	public RegisterResponse registerUser(User user, String captcha) {
		log.debug("start registerUser(user=" + (user == null ? null : user.getUsername()) + ")");

		// The captcha is checked before the null test, so a null user with a wrong captcha gets
		// FAILED_CAPTCHAINVALID rather than ERROR.
		if (!authUtils.isCaptchaCorrect(captcha)) {
			return new RegisterResponse(RegisterResponse.RegisterStatus.FAILED_CAPTCHAINVALID);
		}
		if (user == null) {
			return new RegisterResponse(RegisterResponse.RegisterStatus.ERROR);
		}
		// Null means every checked field passed; otherwise it is the status of the first failing
		// field.
		RegisterResponse.RegisterStatus invalid = validateRegistration(user);
		if (invalid != null) {
			return new RegisterResponse(invalid);
		}

		try {
			// The username is checked before the e-mail, so a request where both are taken reports
			// FAILED_USERNAMETAKEN.
			if (userDAO.findUserByName(user.getUsername()) != null) {
				return new RegisterResponse(RegisterResponse.RegisterStatus.FAILED_USERNAMETAKEN);
			}
			UserEntity userWithEmail = userDAO.findUserByEmailAddress(user.getEmail());
			if (userWithEmail != null) {
				// An address that belongs to an account still waiting for activation gets its own
				// status, which sendActivationCode can then serve; an active owner gives
				// FAILED_EMAILTAKEN.
				if (!isActive(userWithEmail)) {
					return new RegisterResponse(RegisterResponse.RegisterStatus.FAILED_USERNOTACTIVATED);
				}
				return new RegisterResponse(RegisterResponse.RegisterStatus.FAILED_EMAILTAKEN);
			}
		} catch (RuntimeException re) {
			// Only DAO failures in these lookups are mapped to ERROR; exceptions from the store
			// below are not caught here.
			log.error("Error checking the username and e-mail of a new account: " + re.getMessage());
			return new RegisterResponse(RegisterResponse.RegisterStatus.ERROR);
		}

		UserEntity entity = new UserEntity();
		entity.setUsername(user.getUsername());
		entity.setEmail(user.getEmail());
		entity.setFirstname(user.getFirstname());
		entity.setLastname(user.getLastname());
		entity.setAddress(user.getAddress());
		entity.setTown(user.getTown());
		entity.setZipCode(user.getZipCode());
		entity.setState(user.getState());
		entity.setCountry(user.getCountry());
		entity.setLanguage(user.getLanguage());
		entity.setMailing(user.isMailing());
		entity.setAddedDate(systemSupport.getCurrentDate());
		// Zero marks a live account; removeUser replaces it with a counter of 1 or more.
		entity.setDeleted(0);
		// A non-empty code keeps the account inactive until it is activated.
		entity.setActivationCode(passwordGenerator.generate(ACTIVATION_CODE_LENGTH));
		// A missing parameter or an unknown product id leaves the product null, and then no
		// product log entry is written.
		Integer defaultProductId = parameterService.getIntegerParameterValue(ParameterService.ParameterCode.PRODUCTMANAGEMENT_DEFAULT_PRODUCT_ID);
		ProductEntity defaultProduct = defaultProductId == null ? null : productDAO.findProductById(defaultProductId);
		entity.setProduct(defaultProduct);
		// The plain password lives only long enough to be hashed and put into the activation mail.
		String password = generatePassword();
		setPassword(entity, password);

		UserEntity stored = userDAO.store(entity);
		// The generated id is required because the activation link ends with it, zero padded.
		if (stored == null || stored.getId() == null) {
			return new RegisterResponse(RegisterResponse.RegisterStatus.ERROR);
		}
		if (defaultProduct != null) {
			productManagementService.logUserproduct(stored.getId(), defaultProduct.getProductId());
		}

		// devices shared with this e-mail address before the account existed
		List<ShareEntity> shares = shareDAO.findSharesByEmail(stored.getEmail());
		if (shares != null) {
			for (ShareEntity share : shares) {
				// Shares recorded for this address before registration are attached to the new
				// account in the same transaction.
				share.setUser(stored);
				shareDAO.update(share);
			}
		}

		if (!sendActivationEmail(stored, password)) {
			// The caller gets FAILED_EMAILPROBLEM as a normal response, while the rollback mark
			// undoes the stored user and the share updates made in this transaction.
			setRollbackOnly();
			return new RegisterResponse(RegisterResponse.RegisterStatus.FAILED_EMAILPROBLEM);
		}
		return new RegisterResponse(RegisterResponse.RegisterStatus.OK, RegisterUserResult.ActivationStatus.CONFIRMATION_NEEDED);
	}

	/**
	 * Fields are checked in a fixed order and the first failure wins; state is the only copied
	 * field that is not checked.
	 */
	private RegisterResponse.RegisterStatus validateRegistration(User user) {
		if (!usernameValidator.validate(user.getUsername()))
			return RegisterResponse.RegisterStatus.FAILED_USERNAMEINVALID;
		if (!emailValidator.validate(user.getEmail()))
			return RegisterResponse.RegisterStatus.FAILED_EMAILINVALID;
		if (!notEmptyValidator.validate(user.getFirstname()))
			return RegisterResponse.RegisterStatus.FAILED_FIRSTNAMEINVALID;
		if (!notEmptyValidator.validate(user.getLastname()))
			return RegisterResponse.RegisterStatus.FAILED_LASTNAMEINVALID;
		if (!notEmptyValidator.validate(user.getAddress()))
			return RegisterResponse.RegisterStatus.FAILED_ADDRESSINVALID;
		if (!notEmptyValidator.validate(user.getTown()))
			return RegisterResponse.RegisterStatus.FAILED_TOWNINVALID;
		if (!notEmptyValidator.validate(user.getZipCode()))
			return RegisterResponse.RegisterStatus.FAILED_ZIPCODEINVALID;
		if (!notEmptyValidator.validate(user.getCountry()))
			return RegisterResponse.RegisterStatus.FAILED_COUNTRYINVALID;
		if (!notEmptyValidator.validate(user.getLanguage()))
			return RegisterResponse.RegisterStatus.FAILED_LANGUAGEINVALID;
		return null;
	}

	/**
	 * Sends the activation e-mail again to a not yet active account of this e-mail address (with a new password, as
	 * only its hash is stored). Returns null when there is no such account or the mail cannot be sent.
	 */
	@Override
	@Transactional
	public SendActivationCodeStatus sendActivationCode(String email) {
		log.debug("start sendActivationCode(email=" + email + ")");
		// An invalid address, a lookup error, an unknown or already active account and a failed
		// mail all produce the same null, so callers cannot tell them apart.
		if (!emailValidator.validate(email)) {
			return null;
		}
		UserEntity user;
		try {
			user = userDAO.findUserByEmailAddress(email);
		} catch (RuntimeException re) {
			return null;
		}
		// Active accounts are excluded because resendActivation replaces the password; without
		// this check, anyone knowing the address could reset an active user's password.
		if (user == null || isActive(user)) {
			log.debug("no account waiting for activation for email=" + email);
			return null;
		}
		return resendActivation(user) ? SendActivationCodeStatus.SUCCESS : null;
	}

	/**
	 * Admin: sends the activation e-mail again to the account (with a new password). Returns null when the account
	 * does not exist, is already active or the mail cannot be sent.
	 */
	@Override
	@Transactional
	public ResendActivationCodeStatus resendActivationCode(Integer userId) throws InvalidSessionException {
		log.debug("start resendActivationCode(userId=" + userId + ")");
		// ensureHasRole throws InvalidSessionException before any lookup, so non-admins learn
		// nothing about the id.
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		UserEntity user = userId == null ? null : userDAO.findUserById(userId);
		// Deleted accounts are also excluded here, so no mail goes to a removed account.
		if (user == null || user.isDeleted() || isActive(user)) {
			return null;
		}
		return resendActivation(user) ? ResendActivationCodeStatus.SUCCESS : null;
	}

	private boolean resendActivation(UserEntity user) {
		// A new password is generated each time, because only its hash is stored and the old one
		// cannot be resent; the password from any earlier activation mail stops working.
		String password = generatePassword();
		setPassword(user, password);
		// An existing code is kept, so a link from an earlier activation mail still carries the
		// same code.
		if (user.getActivationCode() == null || user.getActivationCode().isEmpty()) {
			user.setActivationCode(passwordGenerator.generate(ACTIVATION_CODE_LENGTH));
		}
		if (userDAO.store(user) == null) {
			// If storing fails, no mail is sent and no rollback is marked.
			return false;
		}
		if (!sendActivationEmail(user, password)) {
			// Rolling back keeps the previous password hash, which is the one the user last
			// received.
			setRollbackOnly();
			return false;
		}
		return true;
	}

	private boolean sendActivationEmail(UserEntity user, String password) {
		Map<String, String> placeholders = new HashMap<String, String>();
		// The id is zero padded to at least six digits: id 42 gives "_000042", while id 1234567
		// keeps all seven digits because %06d sets only a minimum width.
		placeholders.put("%ACTIVATION_LINK%", getBaseUrl() + ACTIVATION_PATH + user.getActivationCode() + "_"
				+ String.format("%06d", user.getId()));
		placeholders.put("%PASSWORD%", password);
		// The result is the mail service's boolean, which the callers use to decide on a rollback.
		return emailNotificationService.sendEmail(user.toDTO(), ACCOUNT_ACTIVATION_EMAIL, placeholders, null);
	}

	// ---------------------------------------------------------------- log in / log out / sessions

	@Override
	public AuthenticateResponse authenticateUser(AuthenticationData authData) {
		log.debug("start authenticateUser(username=" + (authData == null ? null : authData.getUsername()) + ")");
		// Missing credentials are answered with FAILED without calling authenticate.
		if (authData == null || authData.getUsername() == null || authData.getPassword() == null) {
			return new AuthenticateResponse(AuthenticateResponse.AuthenticateStatus.FAILED);
		}
		AuthenticateResponse.AuthenticateStatus status = authUtils.authenticate(authData.getUsername(), authData.getPassword(),
				null, authData.isRememberMe());
		if (status != AuthenticateResponse.AuthenticateStatus.OK) {
			// Non-OK statuses are passed through unchanged, and a null status becomes ERROR.
			return new AuthenticateResponse(status == null ? AuthenticateResponse.AuthenticateStatus.ERROR : status);
		}
		// The session id is read from the current subject, which authenticate has just logged in;
		// this must happen after the OK check.
		String sessionId = authUtils.getCurrentSubject().getSession().getId().toString();
		AuthenticateResponse response = new AuthenticateResponse(status, sessionId, authUtils.getRememberMeCookie());
		// subscriptionValidTo is a public field set after construction, not a constructor
		// argument.
		response.subscriptionValidTo = authUtils.getSubscriptionValidTo();
		return response;
	}

	@Override
	public LogoutResponse logoutUser() throws InvalidSessionException {
		log.debug("start logoutUser()");
		// Without a session, ensureLoggedIn throws InvalidSessionException and no logout is
		// attempted.
		authUtils.ensureLoggedIn();
		return new LogoutResponse(authUtils.logoutUser());
	}

	@Override
	public AuthenticationStatus checkAuthenticationStatus(String sessionKey) {
		log.debug("start checkAuthenticationStatus()");
		// No login check happens here; the status for the given key comes straight from authUtils.
		return authUtils.checkAuthenticationStatus(sessionKey);
	}

	/**
	 * Integration partner: opens a session for the user of this name and returns its id.
	 */
	@Override
	@Transactional(readOnly = true)
	public CreateSessionResponse createSession(String username) throws InvalidSessionException {
		log.debug("start createSession(username=" + username + ")");
		// This needs the INTEGRATION role, not ADMIN.
		authUtils.ensureHasRole(AuthenticationUtils.Role.INTEGRATION);
		UserEntity user = username == null ? null : userDAO.findUserByName(username);
		// An account still waiting for activation cannot get a session this way.
		if (user == null || !isActive(user)) {
			return new CreateSessionResponse(CreateSessionResponse.CreateSessionStatus.ERROR);
		}
		String sessionId = authUtils.createSession(user);
		if (sessionId == null) {
			return new CreateSessionResponse(CreateSessionResponse.CreateSessionStatus.ERROR);
		}
		return new CreateSessionResponse(CreateSessionResponse.CreateSessionStatus.SUCCESS, sessionId);
	}

	// ---------------------------------------------------------------- own account

	@Override
	public AccountSettings getSettings() throws InvalidSessionException {
		log.debug("start getSettings()");
		authUtils.ensureLoggedIn();
		UserEntity user = authUtils.getCurrentUser();
		AccountSettings settings = new AccountSettings();
		settings.setEmail(user.getEmail());
		settings.setFirstname(user.getFirstname());
		settings.setLastname(user.getLastname());
		settings.setAddress(user.getAddress());
		settings.setTown(user.getTown());
		settings.setZipCode(user.getZipCode());
		settings.setCountry(user.getCountry());
		settings.setLanguage(user.getLanguage());
		// Boolean.TRUE.equals maps a null mailing flag to false.
		settings.setMailing(Boolean.TRUE.equals(user.getMailing()));
		return settings;
	}

	@Override
	@Transactional
	public UpdateAccountSettingsResponse updateSettings(AccountSettings settings) throws InvalidSessionException {
		log.debug("start updateSettings()");
		authUtils.ensureLoggedIn();
		UserEntity user = authUtils.getCurrentUser();
		// A null settings object, a missing current user and any invalid field all give the same
		// ERROR.
		if (settings == null || user == null || !isValid(settings)) {
			return new UpdateAccountSettingsResponse(UpdateAccountSettingsResponse.UpdateAccountSettingsStatus.ERROR);
		}
		// Uniqueness is checked only when the address actually changes, so keeping one's own
		// address does not collide with itself; an address taken by another account also gives
		// ERROR.
		if (!settings.getEmail().equals(user.getEmail()) && userDAO.findUserByEmailAddress(settings.getEmail()) != null) {
			return new UpdateAccountSettingsResponse(UpdateAccountSettingsResponse.UpdateAccountSettingsStatus.ERROR);
		}
		// State is neither returned by getSettings nor changed here; after registration only
		// updateUserSettings writes it.
		user.setEmail(settings.getEmail());
		user.setFirstname(settings.getFirstname());
		user.setLastname(settings.getLastname());
		user.setAddress(settings.getAddress());
		user.setTown(settings.getTown());
		user.setZipCode(settings.getZipCode());
		user.setCountry(settings.getCountry());
		user.setLanguage(settings.getLanguage());
		user.setMailing(settings.isMailing());
		// A null result from updateUser is treated as a failed save.
		if (userDAO.updateUser(user) == null) {
			return new UpdateAccountSettingsResponse(UpdateAccountSettingsResponse.UpdateAccountSettingsStatus.ERROR);
		}
		return new UpdateAccountSettingsResponse(UpdateAccountSettingsResponse.UpdateAccountSettingsStatus.SUCCESS);
	}

	/** The validators of registration, on the same fields. */
	private boolean isValid(AccountSettings settings) {
		// The && short-circuits, so after the first invalid value the remaining validators are not
		// called; username and state are not checked.
		boolean valid = emailValidator.validate(settings.getEmail());
		for (String value : new String[] { settings.getFirstname(), settings.getLastname(), settings.getAddress(),
				settings.getTown(), settings.getZipCode(), settings.getCountry(), settings.getLanguage() }) {
			valid = valid && notEmptyValidator.validate(value);
		}
		return valid;
	}

	@Override
	@Transactional(readOnly = true)
	public VerifyPasswordStatus verifyPassword(String password) throws InvalidSessionException {
		log.debug("start verifyPassword()");
		authUtils.ensureLoggedIn();
		UserEntity user = authUtils.getCurrentUser();
		// A missing user, missing input or missing stored hash gives INCORRECT instead of an
		// exception.
		if (user == null || password == null || user.getPassword() == null) {
			return VerifyPasswordStatus.INCORRECT;
		}
		// The input is rehashed with the salt stored for this user and compared as strings with
		// the stored hash.
		String hash = passwordHashGenerator.generate(password, user.getPasswordSalt());
		return user.getPassword().equals(hash) ? VerifyPasswordStatus.CORRECT : VerifyPasswordStatus.INCORRECT;
	}

	/**
	 * Changes the password of the logged in user (WebViewer).
	 */
	@Override
	@Transactional
	public ChangePasswordResponse changePassword(String currentPass, String newPass) throws InvalidSessionException {
		log.debug("start changePassword()");
		authUtils.ensureLoggedIn();
		try {
			// The call goes to this object directly, so it runs inside this method's transaction
			// rather than through the proxy's own annotation.
			changePassword(authUtils.getCurrentUserId(), currentPass, newPass);
		} catch (ChangePasswordException e) {
			log.debug("changePassword failed: " + e.getErrorCode());
			// Only USER_NOT_FOUND gets its own status; every other code, including a wrong current
			// password, becomes ERROR.
			if (e.getErrorCode() == NewChangePasswordReponse.ErrorCode.USER_NOT_FOUND) {
				return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.FAILED_NOTFOUNDUSER);
			}
			return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.ERROR);
		}
		return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.SUCCESS);
	}

	/**
	 * Changes the password of the user when the old one is right; throws ChangePasswordException with the reason
	 * otherwise.
	 */
	@Override
	@Transactional
	public void changePassword(Integer userId, String oldPassword, String newPassword) {
		log.debug("start changePassword(userId=" + userId + ")");
		// The null checks run in this order, so the first missing argument decides the error code.
		if (userId == null) {
			throw new ChangePasswordException(NewChangePasswordReponse.ErrorCode.NO_USER_ID);
		}
		if (oldPassword == null) {
			throw new ChangePasswordException(NewChangePasswordReponse.ErrorCode.NO_OLD_PASSWORD);
		}
		if (newPassword == null) {
			throw new ChangePasswordException(NewChangePasswordReponse.ErrorCode.NO_NEW_PASSWORD);
		}
		// The new password is validated before the lookup, so an invalid one reports
		// PASSWORD_INVALID even for an unknown user.
		if (!passwordValidator.validate(newPassword)) {
			throw new ChangePasswordException(NewChangePasswordReponse.ErrorCode.PASSWORD_INVALID);
		}
		UserEntity user = userDAO.getUserById(userId);
		if (user == null || user.isDeleted()) {
			// ChangePasswordException is thrown here without a throws clause, so it is unchecked,
			// and a call through the Spring proxy rolls the transaction back by the default rule.
			throw new ChangePasswordException(NewChangePasswordReponse.ErrorCode.USER_NOT_FOUND);
		}
		String password = user.getPassword();
		String oldPasswordHash = passwordHashGenerator.generate(oldPassword, user.getPasswordSalt());
		// An account without a stored hash is treated as a wrong old password.
		if (password == null || !password.equals(oldPasswordHash)) {
			throw new ChangePasswordException(NewChangePasswordReponse.ErrorCode.PASSWORD_INCORRECT);
		}
		// setPassword picks a new salt, so the hash changes even when the new password equals the
		// old one.
		setPassword(user, newPassword);
		if (userDAO.store(user) == null) {
			throw new ChangePasswordException(NewChangePasswordReponse.ErrorCode.ERROR);
		}
	}

	/**
	 * Sends the link of the change password page to the user found by name and e-mail address (either may be
	 * missing).
	 */
	@Override
	@Transactional
	public ForgotPasswordResponse forgotPassword(String username, String email) {
		log.debug("start forgotPassword(username=" + username + ", email=" + email + ")");
		// The non-empty validator decides which of the two inputs count as given.
		boolean hasUsername = notEmptyValidator.validate(username);
		boolean hasEmail = notEmptyValidator.validate(email);
		UserEntity user = null;
		try {
			// Both inputs given means both must match the same account; if neither is given, user
			// stays null and the result is FAILED_NOTFOUNDUSER.
			if (hasUsername && hasEmail) {
				user = userDAO.findUserByUsernameAndEmailAddress(username, email);
			} else if (hasUsername) {
				user = userDAO.findUserByName(username);
			} else if (hasEmail) {
				user = userDAO.findUserByEmailAddress(email);
			}
		} catch (RuntimeException re) {
			return new ForgotPasswordResponse(ForgotPasswordResponse.ForgotPasswordStatus.ERROR);
		}
		if (user == null) {
			return new ForgotPasswordResponse(ForgotPasswordResponse.ForgotPasswordStatus.FAILED_NOTFOUNDUSER);
		}

		// The new code overwrites any earlier one stored for the user.
		user.setChangePasswordCode(passwordGenerator.generate(CHANGE_PASSWORD_CODE_LENGTH));
		if (userDAO.store(user) == null) {
			return new ForgotPasswordResponse(ForgotPasswordResponse.ForgotPasswordStatus.ERROR);
		}
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CHANGE_PASSWORD_LINK%", getBaseUrl() + CHANGE_PASSWORD_PATH + user.getChangePasswordCode());
		if (!emailNotificationService.sendEmail(user.toDTO(), FORGOT_PASSWORD_EMAIL, placeholders, null)) {
			// The rollback drops the new code when the mail cannot be sent.
			setRollbackOnly();
			return new ForgotPasswordResponse(ForgotPasswordResponse.ForgotPasswordStatus.ERROR);
		}
		return new ForgotPasswordResponse(ForgotPasswordResponse.ForgotPasswordStatus.SUCCESS);
	}

	/**
	 * Sets the password of the user holding this change password code (the link of the forgotten-password e-mail);
	 * the code is used up.
	 */
	@Override
	@Transactional
	public ChangePasswordResponse changePasswordByCode(String code, String password, String confirmPassword) {
		log.debug("start changePasswordByCode()");
		// An empty or missing code is rejected before the database is queried.
		if (!notEmptyValidator.validate(code)) {
			return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.FAILED_NOTFOUNDUSER);
		}
		UserEntity user = userDAO.findUserByChangePasswordCode(code);
		if (user == null) {
			// The code is looked up before the passwords are checked, so an unknown code reports
			// FAILED_NOTFOUNDUSER even when the passwords also mismatch.
			return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.FAILED_NOTFOUNDUSER);
		}
		// A mismatch with the confirmation and a password the validator rejects both give the
		// generic ERROR.
		if (password == null || !password.equals(confirmPassword) || !passwordValidator.validate(password)) {
			return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.ERROR);
		}
		setPassword(user, password);
		// The code is cleared in the same store as the new password, so the link cannot set a
		// password twice.
		user.setChangePasswordCode(null);
		if (userDAO.store(user) == null) {
			return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.ERROR);
		}
		return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.SUCCESS);
	}

	/**
	 * Deletes an account: the own one (userId null) or, for the admin, the one of userId. Its gateway clients and
	 * LAN devices are marked deleted too; the username is freed (deleted holds a counter per username).
	 */
	@Override
	@Transactional
	public RemoveUserResponse removeUser(Integer userId) throws InvalidSessionException {
		log.debug("start removeUser(userId=" + userId + ")");
		UserEntity user;
		// A null userId selects the caller's own account and needs only a login; any other id
		// needs the ADMIN role.
		boolean ownAccount = userId == null;
		if (ownAccount) {
			authUtils.ensureLoggedIn();
			user = authUtils.getCurrentUser();
		} else {
			authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
			user = userDAO.findUserById(userId);
		}
		if (user == null || user.isDeleted()) {
			return new RemoveUserResponse(RemoveUserResponse.RemoveUserStatus.ERROR);
		}

		// The false argument is the fetchDeleted flag, as in getUserDetailsByUserId, so only
		// gateway clients not yet deleted are marked.
		List<GatewayClientEntity> gatewayClients = gatewayClientDAO.findGatewayClients(user.getId(), false);
		if (gatewayClients != null) {
			for (GatewayClientEntity gatewayClient : gatewayClients) {
				gatewayClient.setDeleted(true);
				gatewayClientDAO.updateGatewayClient(gatewayClient);
			}
		}
		List<LanDeviceEntity> lanDevices = lanDeviceDAO.findLanDevices(user.getId(), false);
		if (lanDevices != null) {
			for (LanDeviceEntity lanDevice : lanDevices) {
				lanDevice.setDeleted(true);
				// LAN devices also get a deletion date, while gateway clients only get the flag.
				lanDevice.setDeletedDate(systemSupport.getCurrentDate());
				lanDeviceDAO.updateLanDevice(lanDevice);
			}
		}

		// The deleted counter is the highest counter for this username plus one: the first removal
		// of a name gives 1, and if rows with counters 1 and 2 exist, the next gets 3, so removed
		// rows of one username stay distinct.
		Integer maxDeleted = userDAO.getMaxDeletedValueByUsername(user.getUsername());
		user.setDeleted((maxDeleted == null ? 0 : maxDeleted) + 1);
		if (userDAO.updateUser(user) == null) {
			// The rollback also undoes the gateway client and LAN device updates above.
			setRollbackOnly();
			return new RemoveUserResponse(RemoveUserResponse.RemoveUserStatus.ERROR);
		}
		// A non-admin who removes their own account is logged out; an admin keeps the session.
		if (ownAccount && !authUtils.hasRole(AuthenticationUtils.Role.ADMIN)) {
			authUtils.logoutUser();
		}
		return new RemoveUserResponse(RemoveUserResponse.RemoveUserStatus.SUCCESS);
	}

	// ---------------------------------------------------------------- admin

	@Override
	public Boolean isAdmin() throws InvalidSessionException {
		// Without a session this throws InvalidSessionException instead of returning false.
		authUtils.ensureLoggedIn();
		return authUtils.hasRole(AuthenticationUtils.Role.ADMIN);
	}

	/**
	 * Admin: acts as the user of userId (session attribute sudoUserId) until logoutAsUser.
	 */
	@Override
	@Transactional(readOnly = true)
	public void loginAsUser(Integer userId) throws InvalidSessionException {
		log.debug("start loginAsUser(userId=" + userId + ")");
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		UserEntity user = userId == null ? null : userDAO.findUserById(userId);
		if (user == null || user.isDeleted()) {
			// A missing or deleted target is reported with the same exception as a missing
			// session.
			throw new InvalidSessionException();
		}
		// The target id is kept in the admin's session data under SUDO_USER_ID until logoutAsUser
		// removes it; activation is not checked.
		authUtils.storeData(AuthenticationUtils.SUDO_USER_ID, user.getId());
	}

	@Override
	public void logoutAsUser() throws InvalidSessionException {
		log.debug("start logoutAsUser()");
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		authUtils.removeData(AuthenticationUtils.SUDO_USER_ID);
	}

	@Override
	@Transactional
	public ChangePasswordResponse changePasswordAsAdmin(Integer userId, String newPassword) throws InvalidSessionException {
		log.debug("start changePasswordAsAdmin(userId=" + userId + ")");
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		UserEntity user = userId == null ? null : userDAO.findUserById(userId);
		if (user == null || user.isDeleted()) {
			return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.FAILED_NOTFOUNDUSER);
		}
		// No old password is needed here; null handling is left to the validator.
		if (!passwordValidator.validate(newPassword)) {
			return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.ERROR);
		}
		setPassword(user, newPassword);
		if (userDAO.store(user) == null) {
			return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.ERROR);
		}
		return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.SUCCESS);
	}

	@Override
	@Transactional(readOnly = true)
	public GetUsersResponse getAllUsers() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		return toGetUsersResponse(userDAO.findAllUsers());
	}

	@Override
	@Transactional(readOnly = true)
	public GetUsersResponse getUsers(boolean fetchDeleted) throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		return toGetUsersResponse(userDAO.findUsers(fetchDeleted));
	}

	private GetUsersResponse toGetUsersResponse(List<UserEntity> users) {
		// A null list from the DAO becomes ERROR; an empty list is a SUCCESS with no users.
		if (users == null) {
			return new GetUsersResponse(GetUsersResponse.GetUsersStatus.ERROR);
		}
		List<User> dtos = new ArrayList<User>();
		for (UserEntity user : users) {
			dtos.add(user.toDTO());
		}
		return new GetUsersResponse(GetUsersResponse.GetUsersStatus.SUCCESS, dtos);
	}

	@Override
	@Transactional(readOnly = true)
	public List<UserNameId> findUsersByName(String name, boolean fetchDeleted) throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		return toUserNameIds(userDAO.findUsersByName(name, fetchDeleted));
	}

	@Override
	@Transactional(readOnly = true)
	public List<UserNameId> findAllUsers(boolean fetchDeleted) throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		return toUserNameIds(userDAO.findUsers(fetchDeleted));
	}

	private List<UserNameId> toUserNameIds(List<UserEntity> users) {
		if (users == null) {
			// Null is passed through as null rather than reported as an error; an empty list gives
			// an empty result.
			return null;
		}
		List<UserNameId> result = new ArrayList<UserNameId>();
		for (UserEntity user : users) {
			UserNameId userNameId = new UserNameId();
			userNameId.setId(user.getId());
			userNameId.setName(user.getUsername());
			result.add(userNameId);
		}
		return result;
	}

	/**
	 * Admin: the user with the gateway clients and LAN devices (deleted ones too when fetchDeleted).
	 */
	@Override
	@Transactional(readOnly = true)
	public UserDetails getUserDetailsByUserId(Integer userId, boolean fetchDeleted) throws InvalidSessionException {
		log.debug("start getUserDetailsByUserId(userId=" + userId + ", fetchDeleted=" + fetchDeleted + ")");
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		UserEntity user = userId == null ? null : userDAO.findUserById(userId);
		// Deleted users are returned here, unlike in the other admin lookups by id.
		if (user == null) {
			return null;
		}
		UserDetails details = new UserDetails();
		details.setUser(user.toDTO());
		// Both lists are queried with the caller's fetchDeleted and converted by the entity DTO
		// helpers, with the connection service and driver factory passed in.
		details.setGatewayClients(GatewayClientEntity.toDTOs(gatewayClientDAO.findGatewayClients(userId, fetchDeleted),
				gatewayDeviceConnection, deviceDriverFactory, false, false));
		details.setLanDevices(LanDeviceEntity.toDTOs(gatewayDeviceConnection, deviceDriverFactory,
				lanDeviceDAO.findLanDevices(userId, fetchDeleted), true, true, false, null, productManagementService, null));
		return details;
	}

	/**
	 * Admin: updates the data of a user.
	 */
	@Override
	@Transactional
	public SaveResponse updateUserSettings(User user) throws InvalidSessionException {
		log.debug("start updateUserSettings(userId=" + (user == null ? null : user.getId()) + ")");
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		// A missing user or id gives NOTSAVED without any lookup.
		UserEntity entity = user == null || user.getId() == null ? null : userDAO.findUserById(user.getId());
		if (entity == null) {
			return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
		}
		try {
			// The username changes only when one is given and it differs; the new name must pass
			// the validator and be unused.
			if (user.getUsername() != null && !user.getUsername().equals(entity.getUsername())) {
				if (!usernameValidator.validate(user.getUsername()) || userDAO.findUserByName(user.getUsername()) != null) {
					return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
				}
				entity.setUsername(user.getUsername());
			}
			// The e-mail follows the same rule as the username: given, different, valid and not
			// yet used.
			if (user.getEmail() != null && !user.getEmail().equals(entity.getEmail())) {
				if (!emailValidator.validate(user.getEmail()) || userDAO.findUserByEmailAddress(user.getEmail()) != null) {
					return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
				}
				entity.setEmail(user.getEmail());
			}
		} catch (RuntimeException re) {
			// DAO failures in the uniqueness lookups are reported as NOTSAVED.
			return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
		}
		// The remaining fields are copied as given, including null values, without validation.
		entity.setFirstname(user.getFirstname());
		entity.setLastname(user.getLastname());
		entity.setAddress(user.getAddress());
		entity.setTown(user.getTown());
		entity.setZipCode(user.getZipCode());
		entity.setState(user.getState());
		entity.setCountry(user.getCountry());
		entity.setLanguage(user.getLanguage());
		entity.setMailing(user.isMailing());
		if (userDAO.updateUser(entity) == null) {
			return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
		}
		return new SaveResponse(SaveResponse.SaveStatus.SAVED);
	}

	// ---------------------------------------------------------------- helpers

	private static boolean isActive(UserEntity user) {
		// Null and empty codes both count as active.
		return user.getActivationCode() == null || user.getActivationCode().isEmpty();
	}

	private void setPassword(UserEntity user, String password) {
		// A new salt is taken on each call and stored beside the hash, so verifyPassword and
		// changePassword can rehash with it.
		String salt = passwordHashGenerator.getSalt();
		user.setPassword(passwordHashGenerator.generate(password, salt));
		user.setPasswordSalt(salt);
	}

	private String generatePassword() {
		String password = passwordGenerator.generate(GENERATED_PASSWORD_LENGTH);
		// At most 101 candidates are drawn; if none passes the validator, the last one is returned
		// anyway.
		for (int i = 0; i < 100 && !passwordValidator.validate(password); i++) {
			password = passwordGenerator.generate(GENERATED_PASSWORD_LENGTH);
		}
		return password;
	}

	private String getBaseUrl() {
		// Whitespace is trimmed and all trailing slashes are removed: " host/app// " becomes
		// "host/app", and null becomes an empty string.
		String url = serverUrl == null ? "" : serverUrl.trim();
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	private static void setRollbackOnly() {
		try {
			// This marks the surrounding Spring transaction so that it is undone instead of
			// committed, while the method still returns a normal response.
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
		} catch (NoTransactionException e) {
			// Outside a transaction there is nothing to mark, so NoTransactionException is only
			// logged.
			log.debug("no transaction to roll back");
		}
	}

}
