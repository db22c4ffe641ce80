/*
 * Shiro realm that resolves two kinds of token to users through UserDAO: username/password tokens
 * and SsoToken. For a password token it returns the stored password and salt, leaving the
 * comparison to the realm's credentials matcher. For an SSO token it returns
 * SsoAuthenticationInfo. In both cases the principal is the user's id, which
 * doGetAuthorizationInfo reads back to turn the user's roles into role names. The DAO is only set
 * through setUserDAO, which must be called before the realm is used.
 */
package pl.solrivo.restserver.rest.security;

import org.apache.log4j.Logger;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.ByteSource;
import org.apache.shiro.util.SimpleByteSource;

import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.RoleEntity;
import pl.solrivo.restserver.db.main.UserEntity;

public class CustomRealm extends AuthorizingRealm {
    private static Logger log = Logger.getLogger(CustomRealm.class);

    private UserDAO userDAO;

    public void setUserDAO(UserDAO userDAO) {
        this.userDAO = userDAO;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authcToken) throws AuthenticationException {
        log.info("start doGetAuthenticationInfo");
        AuthenticationToken token = null;

        if (authcToken instanceof UsernamePasswordToken) {
            token = (UsernamePasswordToken) authcToken;
            UserEntity user = userDAO.findUserByName(((UsernamePasswordToken) token).getUsername());
            if (user != null) {
                log.info("Found user for name " + user.getUsername() + ": " + user.toString());
                // A non-empty activation code means the account is not yet activated, and it is
                // rejected before any password check; null and "" both count as activated.
                if (user.getActivationCode() != null && !user.getActivationCode().equals("")) {
                    throw new LockedAccountException("Account called '" + ((UsernamePasswordToken) token).getUsername()
                            + "' has not been activated yet!");
                }
                ByteSource salt = new SimpleByteSource(user.getPasswordSalt());
                // The principal is the numeric user id rather than the name, which lets
                // doGetAuthorizationInfo cast it to Integer.
                return new SimpleAuthenticationInfo(user.getId(), user.getPassword(), salt, getName());
            } else {
                // Returning null tells Shiro that no account exists for this name.
                return null;
            }
        } else if (authcToken instanceof SsoToken) {
            token = (SsoToken) authcToken;
            UserEntity user = userDAO.findUserBySsoId(((SsoToken) token).getSsoId());
            if (user != null) {
                log.info("Found user for ssoId " + user.getSsoId() + ": " + user.toString());
                // The principal is again the user id, with the SSO id passed alongside it.
                return new SsoAuthenticationInfo(user.getId(), user.getSsoId(), getName());
            } else {
                return null;
            }
        }

        return null;
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        log.debug("start doGetAuthorizationInfo(principals=" + principals + ")");
        // Takes the first principal this realm contributed and expects it to be the Integer id set
        // during authentication; if the realm contributed none, next() throws
        // NoSuchElementException.
        Integer userId = (Integer) principals.fromRealm(getName()).iterator().next();
        log.debug("userId: " + userId);

        UserEntity user = userDAO.findUserById(userId, false, false, true);

        if (user != null) {
            SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
            for (RoleEntity role : user.getRoles()) {
                info.addRole(role.getName());
            }

            // Only role names are added; no permissions are granted here.
            return info;
        } else {
            return null;
        }
    }

    @Override
    public boolean supports(AuthenticationToken token) {
        // Limits the realm to the two token types that doGetAuthenticationInfo handles, so Shiro
        // never passes it any other kind.
        if (token instanceof UsernamePasswordToken || token instanceof SsoToken) {
            return true;
        }
        return false;
    }
}
