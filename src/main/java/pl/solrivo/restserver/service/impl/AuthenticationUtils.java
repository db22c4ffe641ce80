/*
 * Wraps Apache Shiro for the subject bound to the current request: logging in with a password or
 * an SSO token, role checks, logout, captcha checking, and reading and writing session attributes.
 * The constructor installs the Shiro security manager process-wide, so it must run before any
 * other method, and setUserDAO must be called before any method that loads users. State passes
 * between calls through the subject's session: authenticate writes the session type,
 * checkAuthenticationStatus reads it, and getCurrentUserId reads the sudo user id. getCurrentUser,
 * checkAuthenticationStatus and createSession all treat the principal as a user id whose text form
 * parses as an integer.
 */
package pl.solrivo.restserver.service.impl;

import java.util.Calendar;
import java.util.Date;

import nl.captcha.Captcha;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.authc.AuthenticationException;

import pl.solrivo.hm.WebViewer.server.support.ShiroSecureDispatchServlet;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationStatus;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.AuthenticateResponse;
import pl.solrivo.restserver.rest.response.LogoutResponse;
import pl.solrivo.restserver.rest.security.RememberMeManager;
import pl.solrivo.restserver.rest.security.SsoToken;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

public class AuthenticationUtils {
	private static Logger log = Logger.getLogger(AuthenticationUtils.class);
	
	/**
	 * Each code is the text hasRole passes to Shiro's checkRole, so it has to match the role names
	 * the realm grants.
	 */
	public static enum Role {
		ADMIN("admin"),
		INTEGRATION("integration"),
		OPERATOR("operator");
		
	    private final String code;
	    
		private Role(String code) {
			this.code = code;
		}
	    
	    public String getCode() {
	    	return code;
	    }
	}
	
	/**
	 * Session key whose Integer value getCurrentUserId returns in place of the principal, but only
	 * while the subject holds the ADMIN role.
	 */
	public static final String SUDO_USER_ID = "sudoUserId"; 
	/**
	 * Session attribute that authenticate sets to SESSION_TYPE_REGULAR or SESSION_TYPE_SSO and
	 * that checkAuthenticationStatus copies into its result.
	 */
	public static final String SESSION_TYPE = "sessionType";
	public static final String SESSION_TYPE_SSO = "sso";
	public static final String SESSION_TYPE_REGULAR = "regular";

	private UserDAO userDAO;
	
	/**
	 * SecurityUtils.setSecurityManager is static, so the last instance built sets the manager for
	 * every thread in the JVM.
	 */
	public AuthenticationUtils(org.apache.shiro.mgt.SecurityManager securityManager) {
		SecurityUtils.setSecurityManager(securityManager);
	}
	
	public void setUserDAO(UserDAO userDAO) {
		this.userDAO = userDAO;
	}

	/**
	 * Any non-null principal counts, so a subject known only through remember-me is logged in here
	 * even though logoutUser would refuse it.
	 */
	public boolean isLoggedIn() {
		Subject subject = getCurrentSubject();
		Object principal = subject.getPrincipal();
		log.debug("isLoggedIn: getPrincipal returned: " + principal);
		if (principal != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public void ensureLoggedIn() throws InvalidSessionException {
		log.trace("ensureLoggedIn: start");
		if (!isLoggedIn()) {
			log.debug("ensureLoggedIn: not logged in, throwing AccessException");
			throw new InvalidSessionException();
		}
	}
	
	/**
	 * A null array and an empty array both give false, and the loop stops at the first role held.
	 */
	public boolean hasAnyRole(Role... roles) {
		if (roles == null) {
			return false;
		}
		for (Role role : roles) {
			if (hasRole(role)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * checkRole signals a missing role by throwing AuthorizationException, which is caught and
	 * turned into false.
	 */
	public boolean hasRole(Role role) {
		try {
			getCurrentSubject().checkRole(role.getCode());
			return true;
		} catch (AuthorizationException ae) {}
		return false;
	}
	
	/**
	 * Not being logged in and lacking the role both raise the same InvalidSessionException, so the
	 * caller cannot tell the two cases apart.
	 */
	public void ensureHasRole(Role role) throws InvalidSessionException {
		ensureLoggedIn();
		if (!hasRole(role)) {
			throw new InvalidSessionException();
		}
	}
	
	public Subject getCurrentSubject() {
		return SecurityUtils.getSubject();
	}
	

	/**
	 * Example: an ADMIN with sudoUserId 42 in session gets 42, and a non-admin with the same
	 * attribute gets their own principal parsed as an int.
	 */
	public Integer getCurrentUserId() {
		Integer sudoUserId = (Integer)getStoredData(SUDO_USER_ID);
		if (sudoUserId != null && hasRole(AuthenticationUtils.Role.ADMIN) ) {
			return sudoUserId;
		}
		
		Subject subject = SecurityUtils.getSubject();
		if (subject.getPrincipal() == null) {
			return null;
		}
		// A principal whose text is not numeric makes parseInt throw NumberFormatException.
		return Integer.parseInt(subject.getPrincipal().toString());
	}

	public UserEntity getCurrentUser() {
		log.trace("start getCurrentUser()");
		Integer currentUserId = getCurrentUserId();
		log.debug("currentUserId: " + currentUserId);
		if (currentUserId == null) {
			return null;
		}
		// Both boolean flags are passed as false, in the same way as every other findUserById call
		// in this class.
		UserEntity currentUser = userDAO.findUserById(currentUserId, false,false);
		log.debug("currentUser: " + currentUser);
		return currentUser;
	}
	
	/**
	 * Returns OK, FAILED, FAILED_NOTACTIVATED or ERROR; a runtime exception that is not an
	 * AuthenticationException is not caught and reaches the caller.
	 */
	public AuthenticateResponse.AuthenticateStatus authenticate(String username, String password, String ssoId, boolean rememberMe) {
		AuthenticateResponse.AuthenticateStatus status = null;
		AuthenticationToken token = null;
		// Only a null ssoId selects username and password; for that path the password must be
		// non-null because toCharArray is called on it.
		if (ssoId == null) {
			token = new UsernamePasswordToken();
			((UsernamePasswordToken)token).setUsername(username);
			((UsernamePasswordToken)token).setPassword(password.toCharArray());
			((UsernamePasswordToken)token).setRememberMe(rememberMe);
		} else {
			UserEntity user = userDAO.findUserBySsoId(ssoId);
			// The SSO path finds the user by ssoId first, so the token carries both the user's id
			// and the ssoId.
			token = new SsoToken(user.getId(), ssoId);
		}
        Subject currentSubject = getCurrentSubject();
        Session session = currentSubject.getSession();
        // The old session is stopped before login, so nothing stored before login carries over,
        // and the getSession call after login creates a fresh session.
        try {
        	//Stop old session
        	session.stop();
        	currentSubject.login(token);
        	//Get new session
        	session = currentSubject.getSession();
        	//Store session type
        	if (ssoId == null || ssoId.trim().isEmpty()) {
        		// A blank but non-null ssoId is stored as regular here, although the token branch
        		// above sent it down the SSO path.
        		session.setAttribute(AuthenticationUtils.SESSION_TYPE, AuthenticationUtils.SESSION_TYPE_REGULAR);
        	} else {
        		session.setAttribute(AuthenticationUtils.SESSION_TYPE, AuthenticationUtils.SESSION_TYPE_SSO);
        	}
        	status = AuthenticateResponse.AuthenticateStatus.OK;
        	log.info("Logged on user account called '" + username + "'.");
        } catch ( UnknownAccountException uae ) { 
            // username wasn't in the system
        	status = AuthenticateResponse.AuthenticateStatus.FAILED;
        	log.info("Unknown account for username '" + username + "'.");
        } catch ( IncorrectCredentialsException ice ) {
        	status = AuthenticateResponse.AuthenticateStatus.FAILED;
        	log.info("Incorrect credentials for account called '" + username + "'.");
        } catch ( LockedAccountException lae ) {
        	// Shiro reports an account it considers locked with LockedAccountException, and that
        	// is reported to the client as not activated.
        	status = AuthenticateResponse.AuthenticateStatus.FAILED_NOTACTIVATED;
        	log.info("Account called '" + username + "' has not been activated yet!");   	
        } catch ( AuthenticationException ae ) {
        	// This catches every AuthenticationException subtype not handled above; the subclass
        	// catches have to stay before it, because Java rejects a subclass catch placed after
        	// its superclass.
        	status = AuthenticateResponse.AuthenticateStatus.ERROR;
        	log.error("An unexpected error occurred during logon to account called '" + username + "': " + ae.getMessage());
        	if (log.isDebugEnabled()) {
        		ae.printStackTrace();
        	}
        }
        return status;
	}
	
	/**
	 * Shiro's isAuthenticated is false for subjects known only through remember-me, so those get
	 * FAILED and are not logged out.
	 */
	public LogoutResponse.LogoutStatus logoutUser() {
		Subject subject = getCurrentSubject();
		if (!subject.isAuthenticated()) {
			return LogoutResponse.LogoutStatus.FAILED;
		}
		subject.logout();
		return LogoutResponse.LogoutStatus.OK;
	}
	
	/**
	 * False when no Captcha is stored under simpleCaptcha in the session, so a check that is never
	 * set up always fails.
	 */
	public boolean isCaptchaCorrect(String enteredCaptcha) {
		log.trace("start isCaptchaCorrect(enteredCaptcha=" + enteredCaptcha + ")");
		Subject subject = getCurrentSubject();
		Session session = subject.getSession();
		Captcha captcha = (Captcha) session.getAttribute("simpleCaptcha");
		if (captcha != null && captcha.isCorrect(enteredCaptcha)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The cookie sits in Shiro's per-thread context, so it is seen only by code on the same thread
	 * after storeRememberMeCookie has run.
	 */
	public String getRememberMeCookie() {
		return (String)ThreadContext.get(RememberMeManager.REMEMBER_ME_KEY);
	}
	
	public void storeRememberMeCookie(String rememberMeCookie) {
		ThreadContext.put(RememberMeManager.REMEMBER_ME_KEY, rememberMeCookie);
	}
	
	/**
	 * Shiro's getSession() creates a session when none exists, so storing, reading or removing
	 * data can start a session for an anonymous subject.
	 */
	public void storeData(String dataKey, Object data) {
		getCurrentSubject().getSession().setAttribute(dataKey, data);
	}
	
	public Object getStoredData(String dataKey) {
		return getCurrentSubject().getSession().getAttribute(dataKey);		
	}
	
	public void removeData(String dataKey) {
		getCurrentSubject().getSession().removeAttribute(dataKey);		
	}
	
	/**
	 * With a cookie, a new subject is built from the security manager and its session is set up;
	 * without one, the existing current subject is only read.
	 */
	public AuthenticationStatus checkAuthenticationStatus(String rememberMeCookie) {
		log.trace("start checkAuthenticationStatus(" + (rememberMeCookie != null ? "<cookie>" : null) + ")");
		AuthenticationStatus status = new AuthenticationStatus();
		// The session type comes from the current subject's session before either branch runs, so
		// in the cookie branch it can come from a different session than the reported session id.
		String sessionType = (String) SecurityUtils.getSubject().getSession().getAttribute(AuthenticationUtils.SESSION_TYPE);
		status.setSessionType(sessionType);
		if (rememberMeCookie != null) {
			// The cookie goes into the thread context under REMEMBER_ME_KEY before the subject is
			// built, the same key getRememberMeCookie reads.
			storeRememberMeCookie(rememberMeCookie);
			Subject.Builder builder = new Subject.Builder(SecurityUtils
					.getSecurityManager());
			Subject subject = builder.buildSubject();
			org.apache.shiro.session.Session session = subject.getSession();
			status.setSessionId(session.getId().toString());
			
			Object principal = subject.getPrincipal();
			if (principal != null) {
				// Writing the principals under Shiro's PRINCIPALS_SESSION_KEY binds this session
				// to the user, so later requests that present this session id resolve to the same
				// principal.
				session.setAttribute(
						DefaultSubjectContext.PRINCIPALS_SESSION_KEY,
						subject.getPrincipals());
				if (subject.isRemembered()) {
					// 365 * 24 * 60 * 60 * 1000 = 31,536,000,000 ms, which is larger than an int
					// can hold; the long literal 365l keeps the whole product in long arithmetic.
					session.setTimeout(365l * 24 * 60 * 60 * 1000); // 1 year
				} else {
					// 15 * 60 * 1000 = 900,000 ms.
					session.setTimeout(15l * 60 * 1000); // 15 min
				}
				// A user that is missing or marked deleted leaves loggedIn unset in the status,
				// even though the session has already been bound to the principal.
				UserEntity currentUserDAO = userDAO.findUserById(Integer.parseInt(principal.toString()), false,false);
				if (currentUserDAO != null && !currentUserDAO.isDeleted()) {
					log.debug("currentUser: " + currentUserDAO.getUsername());
					status.setSubscriptionValidTo(getSubscriptionValidTo());
					status.setLoggedIn(true);
					status.setUsername(currentUserDAO.getUsername());
				}
			}
		} else {
			// Unlike the cookie branch, this path does not change the session timeout or the
			// stored principals.
			Subject currentUser = getCurrentSubject();
			status.setSessionId(currentUser.getSession().getId().toString());
			Object principal = currentUser.getPrincipal();
			if (principal != null) {
				UserEntity currentUserDAO = userDAO.findUserById((Integer) Integer.parseInt(principal.toString()), false,false);
				if (currentUserDAO != null && !currentUserDAO.isDeleted()) {
					log.debug("currentUser: " + currentUserDAO.getUsername());
					status.setSubscriptionValidTo(getSubscriptionValidTo());
					status.setLoggedIn(true);
					status.setUsername(currentUserDAO.getUsername());
				}
			}
		}
		return status;
	}	
	
	/**
	 * Calendar.set changes only the year, month and day, so the returned Date keeps the current
	 * time of day.
	 */
	public Date getSubscriptionValidTo() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(2011, Calendar.DECEMBER, 31);
		return calendar.getTime();
	}
	
	/**
	 * Reads a ThreadLocal in ShiroSecureDispatchServlet, so it returns a value only on a request
	 * thread where that servlet has set one.
	 */
	public String getClientIpAddress() {
		return ShiroSecureDispatchServlet.threadLocalClientIpAddress.get();
	}
	
	/**
	 * Creates a session bound to the user without checking any credentials, and returns its id, or
	 * null if the builder produces no subject.
	 */
	public String createSession(UserEntity user) {
		log.trace("start createSession(user=" + user + ")");
		Subject.Builder builder = new Subject.Builder(SecurityUtils	.getSecurityManager());
		SimplePrincipalCollection principalCollection = new SimplePrincipalCollection();
		// The realm name added with the user id is the realm that the principal is recorded as
		// coming from.
		principalCollection.add(user.getId(), "pl.solrivo.restserver.rest.security.CustomRealm_0");
		builder.principals(principalCollection);
		Subject subject = builder.buildSubject();
		if (subject == null) {
			return null;
		}
		// Storing the principals in the session lets a later request that presents the returned id
		// resolve to this user.
		subject.getSession().setAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY, subject.getPrincipals());
		return subject.getSession().getId().toString();
	}
}
