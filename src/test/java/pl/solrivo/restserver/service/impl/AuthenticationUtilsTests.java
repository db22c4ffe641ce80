/*
 * Unit tests for AuthenticationUtils that fix which Shiro calls each of its methods makes and what
 * it returns or throws. Each test records expectations on PowerMock-created mocks of the Subject,
 * Session, SecurityManager and UserDAO, and on static mocks of SecurityUtils or ThreadContext. It
 * then calls replayAll, runs one method of the class and calls verifyAll to check that every
 * recorded call happened. Because these are default mocks, any call that was not recorded throws
 * during the run. The private helpers at the end record the shared prefix of these calls: the
 * current subject, its session and one session attribute.
 */
package pl.solrivo.restserver.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import nl.captcha.Captcha;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.Subject.Builder;
import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.apache.shiro.util.ThreadContext;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.apache.shiro.authc.AuthenticationException;

import pl.solrivo.hm.WebViewer.shared.model.AuthenticationStatus;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.AuthenticateResponse;
import pl.solrivo.restserver.rest.response.LogoutResponse;
import pl.solrivo.restserver.rest.security.RememberMeManager;
import pl.solrivo.restserver.rest.security.SsoToken;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.AuthenticationUtils.Role;

/**
 * PowerMockRunner is needed for static mocking and for intercepting constructors, and the classes
 * in PrepareForTest are rewritten at load time. AuthenticationUtils is listed because expectNew
 * only catches `new Builder(...)` inside prepared classes. SecurityUtils and ThreadContext are
 * listed so mockStatic can replace their static methods.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ AuthenticationUtils.class, SecurityUtils.class, Captcha.class, ThreadContext.class })
public class AuthenticationUtilsTests {

    // Object under test, rebuilt in setUp for every test around the mocked security manager.
    private AuthenticationUtils authUtils;
    // Shared mock subject returned by the helpers' SecurityUtils.getSubject() expectation. The
    // createSession tests declare local mocks of the same name, which shadow this field there.
    private Subject subject;
    // Shared mock session that most tests return from subject.getSession(), so attribute reads and
    // writes land on it.
    private Session session;
    // Passed to the constructor and also returned by the mocked SecurityUtils.getSecurityManager()
    // in the remember-me tests, so the recorded Builder constructor argument matches it.
    private SecurityManager securityManager;


    // Mocked DAO injected through setUserDAO. User lookups are recorded as findUserById(id, false,
    // false) or findUserBySsoId(ssoId).
    private UserDAO userDAO;

    @Before
    public void setUp() {
        // createMock is called through PowerMock so that replayAll, verifyAll and resetAll handle
        // these mocks together with the static ones.
        securityManager = PowerMock.createMock(SecurityManager.class);
        authUtils = new AuthenticationUtils(securityManager);

        userDAO = PowerMock.createMock(UserDAO.class);
        authUtils.setUserDAO(userDAO);

        subject = PowerMock.createMock(Subject.class);
        session = PowerMock.createMock(Session.class);
    }

    @After
    public void tearDown() {
        // Resets every PowerMock-managed mock, static mocks included, so expectations recorded in
        // one test do not carry into the next.
        PowerMock.resetAll();
    }

    @Test
    public void testIsLoggedInTrue() {
        String principal = "";
        // Records one getSubject() call: isLoggedIn is expected to fetch the current subject once
        // and read its principal once.
        getCurrentSubjectTest();

        EasyMock.expect(subject.getPrincipal()).andReturn(principal);

        PowerMock.replayAll();
        // A non-null principal yields true.
        assertTrue(authUtils.isLoggedIn());
        PowerMock.verifyAll();
    }

    @Test
    public void testIsLoggedInFalse() {
        String principal = null;
        getCurrentSubjectTest();

        EasyMock.expect(subject.getPrincipal()).andReturn(principal);

        PowerMock.replayAll();
        // A null principal yields false.
        assertFalse(authUtils.isLoggedIn());
        PowerMock.verifyAll();
    }

    @Test
    public void testEnsureLoggedInTrue() throws InvalidSessionException {
        String principal = "";
        getCurrentSubjectTest();

        EasyMock.expect(subject.getPrincipal()).andReturn(principal);

        PowerMock.replayAll();
        // With a non-null principal the call returns normally and throws nothing.
        authUtils.ensureLoggedIn();
        PowerMock.verifyAll();
    }

    // ensureLoggedIn must throw InvalidSessionException when the subject has no principal.
    @Test(expected = InvalidSessionException.class)
    public void testEnsureLoggedInFalse() throws InvalidSessionException {
        String principal = null;
        getCurrentSubjectTest();

        EasyMock.expect(subject.getPrincipal()).andReturn(principal);

        PowerMock.replayAll();
        authUtils.ensureLoggedIn();
        PowerMock.verifyAll();
    }

    @Test
    public void testHasRoleFalse() {
        // Role.ADMIN is expected to reach Shiro as the role name "admin" through
        // subject.checkRole.
        Role role = AuthenticationUtils.Role.ADMIN;
        getCurrentSubjectTest();

        subject.checkRole("admin");
        // checkRole reports a missing role by throwing AuthorizationException. hasRole must catch
        // it and return false instead of passing it on.
        EasyMock.expectLastCall().andThrow(new AuthorizationException());

        PowerMock.replayAll();
        assertFalse(authUtils.hasRole(role));
        PowerMock.verifyAll();
    }

    @Test
    public void testHasRoleTrue() {
        Role role = AuthenticationUtils.Role.ADMIN;
        getCurrentSubjectTest();

        // The void call is recorded with no exception, so checkRole returns normally and hasRole
        // reports true.
        subject.checkRole("admin");

        PowerMock.replayAll();
        assertTrue(authUtils.hasRole(role));
        PowerMock.verifyAll();
    }

    @Test
    public void testHasAnyRoleNoRole() {
        // With no roles given and nothing recorded, hasAnyRole must return false without any role
        // check.
        PowerMock.replayAll();
        assertFalse(authUtils.hasAnyRole());
        PowerMock.verifyAll();
    }

    @Test
    public void testHasAnyRoleFalse() {
        getCurrentSubjectTest();

        subject.checkRole("admin");
        EasyMock.expectLastCall().andThrow(new AuthorizationException());

        PowerMock.replayAll();
        // A single role that fails its check yields false.
        assertFalse(authUtils.hasAnyRole(Role.ADMIN));
        PowerMock.verifyAll();
    }

    @Test
    public void testHasAnyRoleTrue() {
        getCurrentSubjectTest();

        subject.checkRole("admin");
        EasyMock.expectLastCall().andThrow(new AuthorizationException());
        // A second getSubject() is recorded because each role gets its own current-subject lookup.
        // ADMIN fails and INTEGRATION (role name "integration") passes, and one passing role is
        // enough for true.
        EasyMock.expect(SecurityUtils.getSubject()).andReturn(subject);
        subject.checkRole("integration");

        PowerMock.replayAll();
        assertTrue(authUtils.hasAnyRole(Role.ADMIN, Role.INTEGRATION));
        PowerMock.verifyAll();
    }

    @Test
    public void testEnsureHasRoleTrue() throws InvalidSessionException {
        String principal = "";
        getCurrentSubjectTest();

        EasyMock.expect(subject.getPrincipal()).andReturn(principal);

        // ensureHasRole is expected to run both the login check (one getSubject plus getPrincipal)
        // and the role check (a second getSubject plus checkRole("admin")).
        EasyMock.expect(SecurityUtils.getSubject()).andReturn(subject);
        subject.checkRole("admin");

        PowerMock.replayAll();
        authUtils.ensureHasRole(Role.ADMIN);
        PowerMock.verifyAll();
    }

    @Test(expected = InvalidSessionException.class)
    public void testEnsureHasRoleNotLoggedIn() throws InvalidSessionException {
        String principal = null;
        getCurrentSubjectTest();

        EasyMock.expect(subject.getPrincipal()).andReturn(principal);

        // With no principal the method must throw without checking any role, since no second
        // getSubject and no checkRole are recorded.
        PowerMock.replayAll();
        authUtils.ensureHasRole(Role.ADMIN);
        PowerMock.verifyAll();
    }

    @Test(expected = InvalidSessionException.class)
    public void testEnsureHasRoleFalse() throws InvalidSessionException {
        String principal = "";
        getCurrentSubjectTest();

        EasyMock.expect(subject.getPrincipal()).andReturn(principal);

        EasyMock.expect(SecurityUtils.getSubject()).andReturn(subject);
        subject.checkRole("admin");
        // The subject is logged in but lacks the role, so the AuthorizationException must come out
        // as InvalidSessionException.
        EasyMock.expectLastCall().andThrow(new AuthorizationException());

        PowerMock.replayAll();
        authUtils.ensureHasRole(Role.ADMIN);
        PowerMock.verifyAll();
    }

    @Test
    public void testGetCurrentSubject() {
        getCurrentSubjectTest();
        PowerMock.replayAll();

        // getCurrentSubject hands back exactly the subject that SecurityUtils.getSubject()
        // returns.
        assertEquals(subject, authUtils.getCurrentSubject());
        PowerMock.verifyAll();
    }

    @Test
    public void testGetCurrentUserId() {
        String key = "sudoUserId";
        Integer userId = 11;
        // getCurrentUserId first reads the session attribute "sudoUserId", which holds 11 here.
        getStoredDataTest(key, userId);

        EasyMock.expect(SecurityUtils.getSubject()).andReturn(subject);
        // A stored id plus a passing admin check returns the stored 11. No principal read is
        // recorded for this path.
        subject.checkRole("admin");

        PowerMock.replayAll();
        assertEquals(userId, authUtils.getCurrentUserId());
        PowerMock.verifyAll();
    }

    @Test
    public void testGetCurrentUserIdNotAdmin() {
        String key = "sudoUserId";
        Integer userId = 11;
        String principal = "11";
        getStoredDataTest(key, userId);

        EasyMock.expect(SecurityUtils.getSubject()).andReturn(subject);
        subject.checkRole("admin");
        // When the admin check fails, the stored id is not used. The method falls back to the
        // subject's principal, reached through another getSubject() call.
        EasyMock.expectLastCall().andThrow(new AuthorizationException());

        EasyMock.expect(SecurityUtils.getSubject()).andReturn(subject);
        // The principal is the String "11" while the expected result is the Integer 11, so the
        // method must turn the string into an Integer. The principal is read twice on this path.
        // The stored id is also 11, so the assertion alone cannot tell the two sources apart by
        // value.
        EasyMock.expect(subject.getPrincipal()).andReturn(principal).times(2);

        PowerMock.replayAll();
        assertEquals(userId, authUtils.getCurrentUserId());
        PowerMock.verifyAll();
    }

    @Test
    public void testGetCurrentUserIdNoStoredData() {
        String key = "sudoUserId";
        Integer userId = 11;
        String principal = "11";
        // No "sudoUserId" attribute is present and no checkRole is recorded, so the admin check is
        // skipped and the id comes from the principal "11".
        getStoredDataTest(key, null);

        EasyMock.expect(SecurityUtils.getSubject()).andReturn(subject);
        EasyMock.expect(subject.getPrincipal()).andReturn(principal).times(2);

        PowerMock.replayAll();
        assertEquals(userId, authUtils.getCurrentUserId());
        PowerMock.verifyAll();
    }

    @Test
    public void testGetCurrentUserIdNoPrincipal() {
        String key = "sudoUserId";
        String principal = null;
        getStoredDataTest(key, null);

        EasyMock.expect(SecurityUtils.getSubject()).andReturn(subject);
        // A null principal is read once and the result is null, so the second principal read
        // happens only for a non-null principal.
        EasyMock.expect(subject.getPrincipal()).andReturn(principal);

        PowerMock.replayAll();
        assertNull(authUtils.getCurrentUserId());
        PowerMock.verifyAll();
    }

    @Test
    public void testGetCurrentUser() {
        String key = "sudoUserId";
        Integer userId = 11;
        getStoredDataTest(key, userId);

        EasyMock.expect(SecurityUtils.getSubject()).andReturn(subject);
        subject.checkRole("admin");

        UserEntity currentUser = new UserEntity();
        currentUser.setId(userId);
        // getCurrentUser takes the id from the getCurrentUserId logic (stored 11 with the admin
        // role here), loads it with findUserById(11, false, false) and returns that entity.
        EasyMock.expect(userDAO.findUserById(userId, false, false)).andReturn(currentUser);

        PowerMock.replayAll();
        assertEquals(currentUser, authUtils.getCurrentUser());
        PowerMock.verifyAll();
    }

    @Test
    public void testGetCurrentUserNoCurrentUser() {
        String key = "sudoUserId";
        String principal = null;
        getStoredDataTest(key, null);

        EasyMock.expect(SecurityUtils.getSubject()).andReturn(subject);
        // No stored id and no principal give a null id. No DAO call is recorded, so the lookup is
        // skipped and null is returned.
        EasyMock.expect(subject.getPrincipal()).andReturn(principal);

        PowerMock.replayAll();
        assertNull(authUtils.getCurrentUser());
        PowerMock.verifyAll();
    }

    @Test
    public void testAuthenticateUserSuccesfulWithRememberMe() {
        // authenticate fetches the current subject and its session, and that session is expected
        // to be stopped as part of the login.
        getCurrentSessionTest();
        session.stop();
        // A successful login fetches the session from the subject a second time and tags it with
        // sessionType "regular".
        session.setAttribute("sessionType", "regular");

        // Captures the token given to login so its username, password characters and remember-me
        // flag can be checked after the call.
        Capture<UsernamePasswordToken> tokenCapture = Capture.newInstance();
        subject.login(EasyMock.capture(tokenCapture));
        EasyMock.expect(subject.getSession()).andReturn(session);

        PowerMock.replayAll();
        // A null ssoId with a username and password selects the UsernamePasswordToken path.
        AuthenticateResponse.AuthenticateStatus response = authUtils.authenticate("test7", "test5A", null, true);
        assertEquals(AuthenticateResponse.AuthenticateStatus.OK, response);
        assertEquals("test7", tokenCapture.getValue().getUsername());
        assertArrayEquals("test5A".toCharArray(), tokenCapture.getValue().getPassword());
        assertEquals(true, tokenCapture.getValue().isRememberMe());
        PowerMock.verifyAll();
    }

    @Test
    public void testAuthenticateUserSuccesfulWithoutRememberMe() {
        getCurrentSessionTest();
        session.stop();
        session.setAttribute("sessionType", "regular");

        Capture<UsernamePasswordToken> tokenCapture = Capture.newInstance();
        subject.login(EasyMock.capture(tokenCapture));
        EasyMock.expect(subject.getSession()).andReturn(session);

        PowerMock.replayAll();
        AuthenticateResponse.AuthenticateStatus response = authUtils.authenticate("test7", "test5A", null, false);
        assertEquals(AuthenticateResponse.AuthenticateStatus.OK, response);
        assertEquals("test7", tokenCapture.getValue().getUsername());
        assertArrayEquals("test5A".toCharArray(), tokenCapture.getValue().getPassword());
        // The rememberMe argument reaches the token's remember-me flag unchanged, false here and
        // true in the previous test.
        assertEquals(false, tokenCapture.getValue().isRememberMe());
        PowerMock.verifyAll();
    }

    @Test
    public void testAuthenticateUserUnknownAccountException() {
        getCurrentSessionTest();
        // The session is still stopped on a failed login. No second getSession and no sessionType
        // write are recorded, so a failed login leaves no session type.
        session.stop();

        Capture<UsernamePasswordToken> tokenCapture = Capture.newInstance();
        subject.login(EasyMock.capture(tokenCapture));
        EasyMock.expectLastCall().andThrow(new UnknownAccountException());

        PowerMock.replayAll();
        AuthenticateResponse.AuthenticateStatus response = authUtils.authenticate("test7", "test5A", null, false);
        // UnknownAccountException maps to FAILED.
        assertEquals(AuthenticateResponse.AuthenticateStatus.FAILED, response);
        assertEquals("test7", tokenCapture.getValue().getUsername());
        assertArrayEquals("test5A".toCharArray(), tokenCapture.getValue().getPassword());
        assertEquals(false, tokenCapture.getValue().isRememberMe());

        PowerMock.verifyAll();
    }

    @Test
    public void testAuthenticateUserIncorrectCredentialsException() {
        getCurrentSessionTest();
        session.stop();

        Capture<UsernamePasswordToken> tokenCapture = Capture.newInstance();
        subject.login(EasyMock.capture(tokenCapture));
        EasyMock.expectLastCall().andThrow(new IncorrectCredentialsException());

        PowerMock.replayAll();
        AuthenticateResponse.AuthenticateStatus response = authUtils.authenticate("test7", "test5A", null, false);
        // IncorrectCredentialsException also maps to FAILED, the same status as an unknown
        // account.
        assertEquals(AuthenticateResponse.AuthenticateStatus.FAILED, response);
        assertEquals("test7", tokenCapture.getValue().getUsername());
        assertArrayEquals("test5A".toCharArray(), tokenCapture.getValue().getPassword());
        assertEquals(false, tokenCapture.getValue().isRememberMe());

        PowerMock.verifyAll();
    }

    @Test
    public void testAuthenticateUserLockedAccountException() {
        getCurrentSessionTest();
        session.stop();

        Capture<UsernamePasswordToken> tokenCapture = Capture.newInstance();
        subject.login(EasyMock.capture(tokenCapture));
        EasyMock.expectLastCall().andThrow(new LockedAccountException());

        PowerMock.replayAll();
        AuthenticateResponse.AuthenticateStatus response = authUtils.authenticate("test7", "test5A", null, false);
        // LockedAccountException maps to the separate FAILED_NOTACTIVATED status.
        assertEquals(AuthenticateResponse.AuthenticateStatus.FAILED_NOTACTIVATED, response);
        assertEquals("test7", tokenCapture.getValue().getUsername());
        assertArrayEquals("test5A".toCharArray(), tokenCapture.getValue().getPassword());
        assertEquals(false, tokenCapture.getValue().isRememberMe());

        PowerMock.verifyAll();
    }

    @Test
    public void testAuthenticateUserOtherException() {
        getCurrentSessionTest();
        session.stop();

        Capture<UsernamePasswordToken> tokenCapture = Capture.newInstance();
        subject.login(EasyMock.capture(tokenCapture));
        // An anonymous subclass of AuthenticationException is not one of the three specific types
        // above, and it must map to ERROR.
        EasyMock.expectLastCall().andThrow(new AuthenticationException() {
        });

        PowerMock.replayAll();
        AuthenticateResponse.AuthenticateStatus response = authUtils.authenticate("test7", "test5A", null, false);
        assertEquals(AuthenticateResponse.AuthenticateStatus.ERROR, response);
        assertEquals("test7", tokenCapture.getValue().getUsername());
        assertArrayEquals("test5A".toCharArray(), tokenCapture.getValue().getPassword());
        assertEquals(false, tokenCapture.getValue().isRememberMe());

        PowerMock.verifyAll();
    }

    @Test
    public void testAuthenticateUserSuccesfulWithSsoToken() {
        String ssoId = "sso-id";
        Integer userId = 11;
        UserEntity user = PowerMock.createMock(UserEntity.class);
        // The SSO path looks up the user by ssoId and takes that user's id, 11 here, for the
        // token.
        EasyMock.expect(userDAO.findUserBySsoId(ssoId)).andReturn(user);
        EasyMock.expect(user.getId()).andReturn(userId);

        getCurrentSessionTest();
        session.stop();
        // Sessions opened through SSO are tagged "sso" instead of "regular".
        session.setAttribute("sessionType", "sso");

        Capture<SsoToken> tokenCapture = Capture.newInstance();
        subject.login(EasyMock.capture(tokenCapture));
        EasyMock.expect(subject.getSession()).andReturn(session);

        PowerMock.replayAll();
        // Null username and password with an ssoId select the SSO path. The captured login
        // argument is an SsoToken that carries userId 11 and the same ssoId.
        AuthenticateResponse.AuthenticateStatus response = authUtils.authenticate(null, null, ssoId, false);
        assertEquals(AuthenticateResponse.AuthenticateStatus.OK, response);

        assertEquals(userId, tokenCapture.getValue().getUserId());
        assertEquals(ssoId, tokenCapture.getValue().getSsoId());
        PowerMock.verifyAll();
    }

    @Test
    public void testLogoutUserOk() {
        getCurrentSubjectTest();

        // logoutUser calls subject.logout() only for an authenticated subject and then reports OK.
        EasyMock.expect(subject.isAuthenticated()).andReturn(true);

        subject.logout();

        PowerMock.replayAll();
        assertEquals(LogoutResponse.LogoutStatus.OK, authUtils.logoutUser());
        PowerMock.verifyAll();
    }

    @Test
    public void testLogoutUserFailed() {
        getCurrentSubjectTest();

        // An unauthenticated subject yields FAILED, and no logout call is recorded.
        EasyMock.expect(subject.isAuthenticated()).andReturn(false);

        PowerMock.replayAll();
        assertEquals(LogoutResponse.LogoutStatus.FAILED, authUtils.logoutUser());
        PowerMock.verifyAll();
    }

    @Test
    public void testIsCaptchaCorrectTrue() {
        String captchaText = "c4p7ch4";
        getCurrentSessionTest();

        Captcha captcha = PowerMock.createMock(Captcha.class);
        // The Captcha is read from the current session under Captcha.NAME, and the user's text is
        // passed to its isCorrect.
        EasyMock.expect(session.getAttribute(Captcha.NAME)).andReturn(captcha);
        EasyMock.expect(captcha.isCorrect(captchaText)).andReturn(true);

        PowerMock.replayAll();
        assertTrue(authUtils.isCaptchaCorrect(captchaText));
        PowerMock.verifyAll();
    }

    @Test
    public void testIsCaptchaCorrectFalse() {
        String captchaText = "c4p7ch4";
        getCurrentSessionTest();

        Captcha captcha = PowerMock.createMock(Captcha.class);
        EasyMock.expect(session.getAttribute(Captcha.NAME)).andReturn(captcha);
        EasyMock.expect(captcha.isCorrect(captchaText)).andReturn(false);

        PowerMock.replayAll();
        assertFalse(authUtils.isCaptchaCorrect(captchaText));
        PowerMock.verifyAll();
    }

    @Test
    public void testIsCaptchaCorrectNoCaptcha() {
        String captchaText = "c4p7ch4";
        getCurrentSessionTest();

        // A missing captcha attribute yields false.
        EasyMock.expect(session.getAttribute(Captcha.NAME)).andReturn(null);

        PowerMock.replayAll();
        assertFalse(authUtils.isCaptchaCorrect(captchaText));
        PowerMock.verifyAll();
    }

    @Test
    public void testGetRememberMeCookie() {
        String rememberMe = "rememberMeCookie";
        // ThreadContext is statically mocked so the remember-me value can be supplied without
        // binding a real thread context.
        PowerMock.mockStatic(ThreadContext.class);

        // getRememberMeCookie reads RememberMeManager.REMEMBER_ME_KEY from Shiro's ThreadContext
        // and returns it as is.
        EasyMock.expect(ThreadContext.get(RememberMeManager.REMEMBER_ME_KEY)).andReturn(rememberMe);
        PowerMock.replayAll();

        assertEquals(rememberMe, authUtils.getRememberMeCookie());
        PowerMock.verifyAll();
    }

    @Test
    public void testStoreRememberMeCookie() {
        String rememberMe = "rememberMeCookie";
        PowerMock.mockStatic(ThreadContext.class);

        // This records the void static put as an expectation: storeRememberMeCookie must write the
        // value under that same key.
        ThreadContext.put(RememberMeManager.REMEMBER_ME_KEY, rememberMe);
        PowerMock.replayAll();

        authUtils.storeRememberMeCookie(rememberMe);
        PowerMock.verifyAll();
    }

    @Test
    public void testStoreData() {
        String key = "";
        String value = "";
        // storeData writes the key and value as an attribute of the current subject's session.
        storeDataTest(key, value);

        PowerMock.replayAll();
        authUtils.storeData(key, value);
        PowerMock.verifyAll();
    }

    @Test
    public void testGetStoredData() {
        String key = "";
        String value = "";
        getStoredDataTest(key, value);

        PowerMock.replayAll();
        // getStoredData returns the session attribute for the key unchanged.
        assertEquals(value, authUtils.getStoredData(key));
        PowerMock.verifyAll();
    }

    @Test
    public void testRemoveData() {
        String key = "";
        String value = "";
        // removeData removes the key from the current session. The removed value is stubbed only
        // because removeAttribute returns one.
        removeDataTest(key, value);

        PowerMock.replayAll();
        authUtils.removeData(key);
        PowerMock.verifyAll();
    }

    @Test
    public void testCheckAuthenticationStatusNoRememberMePrincipalNull() {
        String rememberMeCookie = null;
        String key = "sessionType";
        String value = "regular";
        // checkAuthenticationStatus first reads the "sessionType" attribute, "regular" here, and
        // copies it into the status.
        getStoredDataTest(key, value);
        // With a null cookie the subject comes from SecurityUtils.getSubject(), a second lookup
        // after the one recorded by the helper. Its session id goes into the status.
        EasyMock.expect(SecurityUtils.getSubject()).andReturn(subject);

        String sessionId = "session-id";
        Integer principal = null;
        EasyMock.expect(subject.getSession()).andReturn(session);
        EasyMock.expect(session.getId()).andReturn(sessionId);
        // A null principal leaves loggedIn and username at the defaults of a fresh
        // AuthenticationStatus. No user lookup, principals write or timeout change is recorded.
        EasyMock.expect(subject.getPrincipal()).andReturn(principal);

        PowerMock.replayAll();
        AuthenticationStatus expectedStatus = new AuthenticationStatus();
        AuthenticationStatus status;
        expectedStatus.setSessionType(value);
        expectedStatus.setSessionId(sessionId);

        status = authUtils.checkAuthenticationStatus(rememberMeCookie);

        // Fields are compared one at a time, so the test does not depend on how
        // AuthenticationStatus defines equals.
        assertEquals(expectedStatus.getSessionType(), status.getSessionType());
        assertEquals(expectedStatus.getSessionId(), status.getSessionId());
        assertEquals(expectedStatus.isLoggedIn(), status.isLoggedIn());
        assertEquals(expectedStatus.getUsername(), status.getUsername());
        PowerMock.verifyAll();
    }

    @Test
    public void testCheckAuthenticationStatusWithRememberMePrincipalNull() throws Exception {
        String rememberMeCookie = "remember-me";
        String key = "sessionType";
        String value = "regular";
        String sessionId = "session-id";
        getStoredDataTest(key, value);

        PowerMock.mockStatic(ThreadContext.class);
        // With a cookie, the method is expected to put it into ThreadContext under REMEMBER_ME_KEY
        // and build the subject from that context.
        ThreadContext.put(RememberMeManager.REMEMBER_ME_KEY, rememberMeCookie);

        // The subject comes from `new
        // Subject.Builder(SecurityUtils.getSecurityManager()).buildSubject()`.
        // SecurityUtils.getSubject() is recorded only once, by the helper that reads sessionType.
        EasyMock.expect(SecurityUtils.getSecurityManager()).andReturn(securityManager);
        Builder builder = PowerMock.createMock(Builder.class);
        PowerMock.expectNew(Builder.class, securityManager).andReturn(builder);
        EasyMock.expect(builder.buildSubject()).andReturn(subject);

        EasyMock.expect(subject.getSession()).andReturn(session);
        EasyMock.expect(session.getId()).andReturn(sessionId);
        Integer principal = null;
        // A built subject without a principal gives the same not-logged-in result as the path
        // without a cookie.
        EasyMock.expect(subject.getPrincipal()).andReturn(principal);

        PowerMock.replayAll();
        AuthenticationStatus expectedStatus = new AuthenticationStatus();
        AuthenticationStatus status;
        expectedStatus.setSessionType(value);
        expectedStatus.setSessionId(sessionId);

        status = authUtils.checkAuthenticationStatus(rememberMeCookie);

        assertEquals(expectedStatus.getSessionType(), status.getSessionType());
        assertEquals(expectedStatus.getSessionId(), status.getSessionId());
        assertEquals(expectedStatus.isLoggedIn(), status.isLoggedIn());
        assertEquals(expectedStatus.getUsername(), status.getUsername());
        PowerMock.verifyAll();
    }

    @Test
    public void testCheckAuthenticationStatusWithRememberMeSubjectRemembered() throws Exception {
        String rememberMeCookie = "remember-me";
        String key = "sessionType";
        String value = "regular";
        String sessionId = "session-id";
        getStoredDataTest(key, value);

        PowerMock.mockStatic(ThreadContext.class);
        ThreadContext.put(RememberMeManager.REMEMBER_ME_KEY, rememberMeCookie);

        EasyMock.expect(SecurityUtils.getSecurityManager()).andReturn(securityManager);
        Builder builder = PowerMock.createMock(Builder.class);
        PowerMock.expectNew(Builder.class, securityManager).andReturn(builder);
        EasyMock.expect(builder.buildSubject()).andReturn(subject);

        EasyMock.expect(subject.getSession()).andReturn(session);
        EasyMock.expect(session.getId()).andReturn(sessionId);
        Integer principal = 11;
        EasyMock.expect(subject.getPrincipal()).andReturn(principal);

        PrincipalCollection principalCollection = PowerMock.createMock(PrincipalCollection.class);
        // For a subject with a principal, its principals are written into its session under
        // DefaultSubjectContext.PRINCIPALS_SESSION_KEY.
        EasyMock.expect(subject.getPrincipals()).andReturn(principalCollection);
        session.setAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY, principalCollection);

        // A remembered subject gets the long session timeout.
        EasyMock.expect(subject.isRemembered()).andReturn(true);
        // 365 days in milliseconds
        long timeout = 31536000000L;
        // The value is 365 × 24 × 60 × 60 × 1000 = 31,536,000,000 ms. That exceeds the int range,
        // which is why the literal needs the L suffix.
        session.setTimeout(timeout);

        UserEntity user = new UserEntity();
        String username = "username";
        user.setId(principal);
        user.setUsername(username);
        // Principal 11 is loaded with findUserById(11, false, false). A found user sets loggedIn
        // to true and copies its username into the status.
        EasyMock.expect(userDAO.findUserById(principal, false, false)).andReturn(user);

        PowerMock.replayAll();
        AuthenticationStatus expectedStatus = new AuthenticationStatus();
        AuthenticationStatus status;
        expectedStatus.setSessionType(value);
        expectedStatus.setSessionId(sessionId);
        expectedStatus.setLoggedIn(true);
        expectedStatus.setUsername(username);

        status = authUtils.checkAuthenticationStatus(rememberMeCookie);

        assertEquals(expectedStatus.getSessionType(), status.getSessionType());
        assertEquals(expectedStatus.getSessionId(), status.getSessionId());
        assertEquals(expectedStatus.isLoggedIn(), status.isLoggedIn());
        assertEquals(expectedStatus.getUsername(), status.getUsername());
        PowerMock.verifyAll();
    }

    @Test
    public void testCheckAuthenticationStatusWithRememberMeSubjectNotRememberedNoUserFound() throws Exception {
        String rememberMeCookie = "remember-me";
        String key = "sessionType";
        String value = "regular";
        String sessionId = "session-id";
        getStoredDataTest(key, value);

        PowerMock.mockStatic(ThreadContext.class);
        ThreadContext.put(RememberMeManager.REMEMBER_ME_KEY, rememberMeCookie);

        EasyMock.expect(SecurityUtils.getSecurityManager()).andReturn(securityManager);
        Builder builder = PowerMock.createMock(Builder.class);
        PowerMock.expectNew(Builder.class, securityManager).andReturn(builder);
        EasyMock.expect(builder.buildSubject()).andReturn(subject);

        EasyMock.expect(subject.getSession()).andReturn(session);
        EasyMock.expect(session.getId()).andReturn(sessionId);
        Integer principal = 11;
        EasyMock.expect(subject.getPrincipal()).andReturn(principal);

        PrincipalCollection principalCollection = PowerMock.createMock(PrincipalCollection.class);
        EasyMock.expect(subject.getPrincipals()).andReturn(principalCollection);
        session.setAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY, principalCollection);

        EasyMock.expect(subject.isRemembered()).andReturn(false);
        // 15 minutes in milliseconds
        long timeout = 900000L;
        // The value is 15 × 60 × 1000 = 900,000 ms, the timeout for a subject that is not
        // remembered.
        session.setTimeout(timeout);

        // No user for id 11 leaves the status not logged in, even though the subject has a
        // principal.
        EasyMock.expect(userDAO.findUserById(principal, false, false)).andReturn(null);

        PowerMock.replayAll();
        AuthenticationStatus expectedStatus = new AuthenticationStatus();
        AuthenticationStatus status;
        expectedStatus.setSessionType(value);
        expectedStatus.setSessionId(sessionId);

        status = authUtils.checkAuthenticationStatus(rememberMeCookie);

        assertEquals(expectedStatus.getSessionType(), status.getSessionType());
        assertEquals(expectedStatus.getSessionId(), status.getSessionId());
        assertEquals(expectedStatus.isLoggedIn(), status.isLoggedIn());
        assertEquals(expectedStatus.getUsername(), status.getUsername());
        PowerMock.verifyAll();
    }

    @Test
    public void testCheckAuthenticationStatusNoRememberMe() {
        String rememberMeCookie = null;
        String key = "sessionType";
        String value = "regular";
        getStoredDataTest(key, value);
        // This is the path without a cookie but with a principal. No principals write and no
        // timeout change are recorded, so those steps are expected only when a cookie is given.
        EasyMock.expect(SecurityUtils.getSubject()).andReturn(subject);

        String sessionId = "session-id";
        Integer principal = 11;
        String username = "username";
        EasyMock.expect(subject.getSession()).andReturn(session);
        EasyMock.expect(session.getId()).andReturn(sessionId);
        EasyMock.expect(subject.getPrincipal()).andReturn(principal);

        UserEntity user = new UserEntity();
        user.setId(principal);
        user.setUsername(username);
        EasyMock.expect(userDAO.findUserById(principal, false, false)).andReturn(user);

        PowerMock.replayAll();
        AuthenticationStatus expectedStatus = new AuthenticationStatus();
        AuthenticationStatus status;
        expectedStatus.setSessionType(value);
        expectedStatus.setSessionId(sessionId);
        expectedStatus.setLoggedIn(true);
        expectedStatus.setUsername(username);

        status = authUtils.checkAuthenticationStatus(rememberMeCookie);

        assertEquals(expectedStatus.getSessionType(), status.getSessionType());
        assertEquals(expectedStatus.getSessionId(), status.getSessionId());
        assertEquals(expectedStatus.isLoggedIn(), status.isLoggedIn());
        assertEquals(expectedStatus.getUsername(), status.getUsername());
        PowerMock.verifyAll();
    }

    @Test
    public void testCheckAuthenticationStatusNoRememberMeUserDeleted() {
        String rememberMeCookie = null;
        String key = "sessionType";
        String value = "regular";
        getStoredDataTest(key, value);
        EasyMock.expect(SecurityUtils.getSubject()).andReturn(subject);

        String sessionId = "session-id";
        Integer principal = 11;
        String username = "username";
        EasyMock.expect(subject.getSession()).andReturn(session);
        EasyMock.expect(session.getId()).andReturn(sessionId);
        EasyMock.expect(subject.getPrincipal()).andReturn(principal);

        UserEntity user = new UserEntity();
        user.setId(principal);
        user.setUsername(username);
        // A user with deleted set to 1 is treated like a missing user: loggedIn stays false and no
        // username is set.
        user.setDeleted(1);
        EasyMock.expect(userDAO.findUserById(principal, false, false)).andReturn(user);

        PowerMock.replayAll();
        AuthenticationStatus expectedStatus = new AuthenticationStatus();
        AuthenticationStatus status;
        expectedStatus.setSessionType(value);
        expectedStatus.setSessionId(sessionId);

        status = authUtils.checkAuthenticationStatus(rememberMeCookie);

        assertEquals(expectedStatus.getSessionType(), status.getSessionType());
        assertEquals(expectedStatus.getSessionId(), status.getSessionId());
        assertEquals(expectedStatus.isLoggedIn(), status.isLoggedIn());
        assertEquals(expectedStatus.getUsername(), status.getUsername());
        PowerMock.verifyAll();
    }

    @Test
    public void testCreateSessionSuccessfully() throws Exception {
        // UserEntity(1) supplies the id 1, which must appear as the principal of the new subject.
        UserEntity user = new UserEntity(1);

        // The local securityManager, subject and session declared below shadow the fields for this
        // test only.
        PowerMock.mockStatic(SecurityUtils.class);
        SecurityManager securityManager = PowerMock.createMock(SecurityManager.class);
        EasyMock.expect(SecurityUtils.getSecurityManager()).andReturn(securityManager);

        Builder builder = PowerMock.createMock(Builder.class);
        PowerMock.expectNew(Builder.class, securityManager).andReturn(builder);

        SimplePrincipalCollection principalCollection = new SimplePrincipalCollection();
        // createSession must pass Builder.principals a SimplePrincipalCollection holding id 1
        // under the realm name "pl.solrivo.restserver.rest.security.CustomRealm_0". EasyMock
        // matches the argument with equals, so both the id and the realm name must match exactly.
        principalCollection.add(1, "pl.solrivo.restserver.rest.security.CustomRealm_0");
        EasyMock.expect(builder.principals(principalCollection)).andReturn(builder);

        Subject subject = PowerMock.createMock(Subject.class);
        EasyMock.expect(builder.buildSubject()).andReturn(subject);

        Session session = PowerMock.createMock(Session.class);
        // Two session fetches are recorded, covering the principals write and the read of the
        // session id.
        EasyMock.expect(subject.getSession()).andReturn(session).times(2);
        PrincipalCollection principals = PowerMock.createMock(PrincipalCollection.class);
        EasyMock.expect(subject.getPrincipals()).andReturn(principals);
        session.setAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY, principals);
        EasyMock.expect(session.getId()).andReturn("sessionId");

        PowerMock.replayAll();
        String response = authUtils.createSession(user);
        // The session id of the built subject becomes the method's return value.
        assertEquals("sessionId", response);
        PowerMock.verifyAll();
    }

    @Test
    public void testCreateSessionFailureBuildSubject() throws Exception {
        UserEntity user = new UserEntity(1);

        PowerMock.mockStatic(SecurityUtils.class);
        SecurityManager securityManager = PowerMock.createMock(SecurityManager.class);
        EasyMock.expect(SecurityUtils.getSecurityManager()).andReturn(securityManager);

        Builder builder = PowerMock.createMock(Builder.class);
        PowerMock.expectNew(Builder.class, securityManager).andReturn(builder);

        SimplePrincipalCollection principalCollection = new SimplePrincipalCollection();
        principalCollection.add(1, "pl.solrivo.restserver.rest.security.CustomRealm_0");
        EasyMock.expect(builder.principals(principalCollection)).andReturn(builder);

        // When buildSubject returns null, createSession returns null, and no session call is
        // recorded for that case.
        EasyMock.expect(builder.buildSubject()).andReturn(null);

        PowerMock.replayAll();
        String response = authUtils.createSession(user);
        assertEquals(null, response);
        PowerMock.verifyAll();
    }

    // Statically mocks SecurityUtils and records one getSubject() that returns the shared subject.
    // Tests that need more lookups add further getSubject expectations after calling this.
    private void getCurrentSubjectTest() {
        PowerMock.mockStatic(SecurityUtils.class);
        EasyMock.expect(SecurityUtils.getSubject()).andReturn(subject);
    }

    // Adds one subject.getSession() returning the shared session, for methods that work on the
    // current session.
    private void getCurrentSessionTest() {
        PowerMock.mockStatic(SecurityUtils.class);
        EasyMock.expect(SecurityUtils.getSubject()).andReturn(subject);
        EasyMock.expect(subject.getSession()).andReturn(session);
    }

    // Records the full read of one session attribute: subject, then session, then
    // getAttribute(key) returning value. A null value stands for a missing attribute.
    private void getStoredDataTest(String key, Object value) {
        getCurrentSessionTest();
        EasyMock.expect(session.getAttribute(key)).andReturn(value);
    }

    // Records a setAttribute(key, value) call on the current session. Void calls are recorded by
    // invoking them on the mock before replayAll.
    private void storeDataTest(String key, Object value) {
        getCurrentSessionTest();
        session.setAttribute(key, value);
    }

    // Records removeAttribute(key) on the current session and stubs its return value with value.
    private void removeDataTest(String key, String value) {
        getCurrentSessionTest();
        EasyMock.expect(session.removeAttribute(key)).andReturn(value);
    }
}
