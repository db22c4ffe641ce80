/*
 * Unit tests for UserServiceImpl.changePassword that fix the order of its checks and the
 * ChangePasswordException error code each failure yields. setUp builds a fresh service and injects
 * a PowerMock EasyMock mock for every collaborator before each test. Each test records the exact
 * calls it expects, switches all mocks to replay, calls changePassword, captures any error code
 * from the exception and lets verifyAll confirm every recorded call happened. Unrecorded calls on
 * these mocks fail, so a test that records nothing also proves the service rejects the input
 * before touching any collaborator.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.junit.Assert.assertEquals;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.ProductDAO;
import pl.solrivo.restserver.db.dao.SSOParameterDAO;
import pl.solrivo.restserver.db.dao.ShareDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.NewChangePasswordReponse;
import pl.solrivo.restserver.rest.security.EpicentroUserInfoRequest;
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

/**
 * PowerMockRunner loads the listed classes through its own class loader so they can be mocked
 * beyond plain EasyMock's reach; replayAll and verifyAll act on every mock made with
 * PowerMock.createMock.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({UserServiceImpl.class,EpicentroUserInfoRequest.class})
public class UserServiceChangePasswordTests {
	// Recreated in setUp, so no state carries from one test to the next.
	private UserServiceImpl userService;
	private PasswordHashGenerator passwordHashGenerator;
	private UserDAO userDAO;
	private AuthenticationUtils authUtils;
	private PasswordGenerator passwordGenerator;
	private EmailNotificationService emailNotificationService;
	private GatewayDeviceConnectionService gatewayDeviceConnection;
	private DeviceDriverFactory deviceDriverFactory;
	private ProductManagementService productManagementService;
	private String serverUrl;
	private ProductDAO productDAO;
	private GatewayClientDAO gatewayClientDAO;
	private LanDeviceDAO lanDeviceDAO;
	private EmailValidator emailValidator;
	private UsernameValidator usernameValidator;
	private PasswordValidator passwordValidator;
	private NotEmptyValidator notEmptyValidator;
	private SystemSupport systemSupport;
	private ParameterService parameterService;
	private SSOParameterDAO ssoParameterDAO;
	private ShareDAO shareDAO;
	
	// Every setter gets a mock, even for collaborators a test never uses, so a stray call in the
	// service hits a mock that rejects it instead of a null field. The email and product
	// management collaborators are mocked from their implementation classes, not their interfaces.
	@Before
	public void setUp() {
		userService = new UserServiceImpl();
		userDAO = createMock(UserDAO.class);
		userService.setUserDAO(userDAO);
		authUtils = createMock(AuthenticationUtils.class);
		userService.setAuthUtils(authUtils);
		passwordHashGenerator = createMock(PasswordHashGenerator.class);
		userService.setPasswordHashGenerator(passwordHashGenerator);
		passwordGenerator = createMock(PasswordGenerator.class);
		userService.setPasswordGenerator(passwordGenerator);
		emailNotificationService = createMock(EmailNotificationServiceImpl.class);
		userService.setEmailNotificationService(emailNotificationService);
		gatewayDeviceConnection = createMock(GatewayDeviceConnectionService.class);
		userService.setGatewayDeviceConnection(gatewayDeviceConnection);
		productManagementService = createMock(ProductManagementServiceImpl.class);
		userService.setProductManagementService(productManagementService);
		productDAO = createMock(ProductDAO.class);
		userService.setProductDAO(productDAO);
		gatewayClientDAO = createMock(GatewayClientDAO.class);
		userService.setGatewayClientDAO(gatewayClientDAO);
		lanDeviceDAO = createMock(LanDeviceDAO.class);
		userService.setLanDeviceDAO(lanDeviceDAO);
		ssoParameterDAO = createMock(SSOParameterDAO.class);
		userService.setSSOParameterDAO(ssoParameterDAO);
		emailValidator = createMock(EmailValidator.class);
		userService.setEmailValidator(emailValidator);
		usernameValidator = createMock(UsernameValidator.class);
		userService.setUsernameValidator(usernameValidator);
		passwordValidator = createMock(PasswordValidator.class);
		userService.setPasswordValidator(passwordValidator);
		notEmptyValidator = createMock(NotEmptyValidator.class);
		userService.setNotEmptyValidator(notEmptyValidator);
		systemSupport = createMock(SystemSupport.class);
		userService.setSystemSupport(systemSupport);
		parameterService = createMock(ParameterService.class);
		userService.setParameterService(parameterService);
		shareDAO = createMock(ShareDAO.class);
		userService.setShareDAO(shareDAO);
	}
	
	// The stored password equals the hash of oldPassword with the stored salt, since both are
	// mocked as "oldPassword". So the service draws a fresh salt, hashes newPassword with it,
	// writes hash and salt onto the user and stores it; with no exception, errorCode stays null.
	@Test
	public void testChangePaswordSuccessfully() {
		Integer userId = 1;
		String oldPassword = "oldPassword";
		String newPassword = "newPassword";
		expect(passwordValidator.validate(newPassword)).andReturn(true);
		UserEntity user = createMock(UserEntity.class);
		expect(userDAO.getUserById(userId)).andReturn(user);
		expect(user.isDeleted()).andReturn(false);
		expect(user.getPassword()).andReturn(oldPassword);
		String oldPasswordSalt = "oldPasswordSalt";
		expect(user.getPasswordSalt()).andReturn(oldPasswordSalt);
		expect(passwordHashGenerator.generate(oldPassword, oldPasswordSalt)).andReturn(oldPassword);
		String newPasswordSalt = "newPasswordSalt";
		expect(passwordHashGenerator.getSalt()).andReturn(newPasswordSalt);
		String newPasswordHash = "newPasswrdHash";
		expect(passwordHashGenerator.generate(newPassword, newPasswordSalt)).andReturn(newPasswordHash);
		// Calling void setters on the mock while recording registers them as expected calls with
		// these exact arguments: other arguments fail at call time, and verifyAll fails if either
		// call is skipped.
		user.setPassword(newPasswordHash);
		user.setPasswordSalt(newPasswordSalt);
		expect(userDAO.store(user)).andReturn(user);
		
		// From here on, the mocks answer the recorded calls instead of recording new ones.
		replayAll();
		NewChangePasswordReponse.ErrorCode errorCode = null;
		try {
			userService.changePassword(userId, oldPassword, newPassword);
		} catch (ChangePasswordException ex) {
			errorCode = ex.getErrorCode();
		}
		// A null code here means changePassword threw no ChangePasswordException.
		assertEquals(null, errorCode);
		verifyAll();
	}

	// Same flow as the success case, except that userDAO.store returns null. The service must turn
	// this into the generic ERROR code even though the new hash and salt were already set on the
	// entity.
	@Test
	public void testChangePaswordFailureToUpdateUser() {
		Integer userId = 1;
		String oldPassword = "oldPassword";
		String newPassword = "newPassword";
		expect(passwordValidator.validate(newPassword)).andReturn(true);
		UserEntity user = createMock(UserEntity.class);
		expect(userDAO.getUserById(userId)).andReturn(user);
		expect(user.isDeleted()).andReturn(false);
		expect(user.getPassword()).andReturn(oldPassword);
		String oldPasswordSalt = "oldPasswordSalt";
		expect(user.getPasswordSalt()).andReturn(oldPasswordSalt);
		expect(passwordHashGenerator.generate(oldPassword, oldPasswordSalt)).andReturn(oldPassword);
		String newPasswordSalt = "newPasswordSalt";
		expect(passwordHashGenerator.getSalt()).andReturn(newPasswordSalt);
		String newPasswordHash = "newPasswrdHash";
		expect(passwordHashGenerator.generate(newPassword, newPasswordSalt)).andReturn(newPasswordHash);
		user.setPassword(newPasswordHash);
		user.setPasswordSalt(newPasswordSalt);
		expect(userDAO.store(user)).andReturn(null);
		
		replayAll();
		NewChangePasswordReponse.ErrorCode errorCode = null;
		try {
			userService.changePassword(userId, oldPassword, newPassword);
		} catch (ChangePasswordException ex) {
			errorCode = ex.getErrorCode();
		}
		assertEquals(NewChangePasswordReponse.ErrorCode.ERROR, errorCode);
		verifyAll();
	}

	// The old-password hash comes back as "123", not the stored "oldPassword", so the check yields
	// PASSWORD_INCORRECT. No salt, setter or store calls are recorded, which proves the service
	// stops at the mismatch.
	@Test
	public void testChangePaswordPasswordIncorrect() {
		Integer userId = 1;
		String oldPassword = "oldPassword";
		String newPassword = "newPassword";
		expect(passwordValidator.validate(newPassword)).andReturn(true);
		UserEntity user = createMock(UserEntity.class);
		expect(userDAO.getUserById(userId)).andReturn(user);
		expect(user.isDeleted()).andReturn(false);
		expect(user.getPassword()).andReturn(oldPassword);
		String oldPasswordSalt = "oldPasswordSalt";
		expect(user.getPasswordSalt()).andReturn(oldPasswordSalt);
		expect(passwordHashGenerator.generate(oldPassword, oldPasswordSalt)).andReturn("123");
		
		replayAll();
		NewChangePasswordReponse.ErrorCode errorCode = null;
		try {
			userService.changePassword(userId, oldPassword, newPassword);
		} catch (ChangePasswordException ex) {
			errorCode = ex.getErrorCode();
		}
		assertEquals(NewChangePasswordReponse.ErrorCode.PASSWORD_INCORRECT, errorCode);
		verifyAll();
	}

	// A user that exists but is flagged deleted is reported as USER_NOT_FOUND, the same as a
	// missing user, and its password and salt must not be read.
	@Test
	public void testChangePaswordUserDeleted() {
		Integer userId = 1;
		String oldPassword = "oldPassword";
		String newPassword = "newPassword";
		expect(passwordValidator.validate(newPassword)).andReturn(true);
		UserEntity user = createMock(UserEntity.class);
		expect(userDAO.getUserById(userId)).andReturn(user);
		expect(user.isDeleted()).andReturn(true);
		
		replayAll();
		NewChangePasswordReponse.ErrorCode errorCode = null;
		try {
			userService.changePassword(userId, oldPassword, newPassword);
		} catch (ChangePasswordException ex) {
			errorCode = ex.getErrorCode();
		}
		assertEquals(NewChangePasswordReponse.ErrorCode.USER_NOT_FOUND, errorCode);
		verifyAll();
	}

	// getUserById returning null yields USER_NOT_FOUND, with no calls on any user entity.
	@Test
	public void testChangePaswordUserNotFound() {
		Integer userId = 1;
		String oldPassword = "oldPassword";
		String newPassword = "newPassword";
		expect(passwordValidator.validate(newPassword)).andReturn(true);
		expect(userDAO.getUserById(userId)).andReturn(null);
		
		replayAll();
		NewChangePasswordReponse.ErrorCode errorCode = null;
		try {
			userService.changePassword(userId, oldPassword, newPassword);
		} catch (ChangePasswordException ex) {
			errorCode = ex.getErrorCode();
		}
		assertEquals(NewChangePasswordReponse.ErrorCode.USER_NOT_FOUND, errorCode);
		verifyAll();
	}

	// The new-password validator is the first collaborator consulted: when it returns false, the
	// service answers PASSWORD_INVALID without looking up the user.
	@Test
	public void testChangePaswordNewPasswordInvalid() {
		Integer userId = 1;
		String oldPassword = "oldPassword";
		String newPassword = "newPassword";
		expect(passwordValidator.validate(newPassword)).andReturn(false);
		
		replayAll();
		NewChangePasswordReponse.ErrorCode errorCode = null;
		try {
			userService.changePassword(userId, oldPassword, newPassword);
		} catch (ChangePasswordException ex) {
			errorCode = ex.getErrorCode();
		}
		assertEquals(NewChangePasswordReponse.ErrorCode.PASSWORD_INVALID, errorCode);
		verifyAll();
	}

	// Nothing is recorded, so a null new password must be rejected as NO_NEW_PASSWORD before the
	// validator or the DAO is called.
	@Test
	public void testChangePaswordNoNewPassword() {
		
		replayAll();
		NewChangePasswordReponse.ErrorCode errorCode = null;
		try {
			userService.changePassword(1, "oldPassword", null);
		} catch (ChangePasswordException ex) {
			errorCode = ex.getErrorCode();
		}
		assertEquals(NewChangePasswordReponse.ErrorCode.NO_NEW_PASSWORD, errorCode);
		verifyAll();
	}

	// A null old password gives NO_OLD_PASSWORD with no collaborator calls. The new password is
	// non-null here, so this does not show which null check wins when both are null.
	@Test
	public void testChangePaswordNoOldPassword() {
		
		replayAll();
		NewChangePasswordReponse.ErrorCode errorCode = null;
		try {
			userService.changePassword(1, null, "newPassword");
		} catch (ChangePasswordException ex) {
			errorCode = ex.getErrorCode();
		}
		assertEquals(NewChangePasswordReponse.ErrorCode.NO_OLD_PASSWORD, errorCode);
		verifyAll();
	}

	// A null userId gives NO_USER_ID without any collaborator call.
	@Test
	public void testChangePaswordNoUserId() {
		
		replayAll();
		NewChangePasswordReponse.ErrorCode errorCode = null;
		try {
			userService.changePassword(null, "oldPassword", "newPassword");
		} catch (ChangePasswordException ex) {
			errorCode = ex.getErrorCode();
		}
		assertEquals(NewChangePasswordReponse.ErrorCode.NO_USER_ID, errorCode);
		verifyAll();
	}

}
