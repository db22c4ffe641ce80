package pl.solrivo.restserver.rest.security;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;

/**
 * Account of a user logging in with an SsoToken. Its credentials are the SSO id hashed the way the realm's
 * credentials matcher hashes a token's credentials (SHA-256, 1024 iterations, Base64, no salt), so that an
 * SsoToken carrying the user's SSO id matches.
 */
public class SsoAuthenticationInfo implements AuthenticationInfo {

	private static final long serialVersionUID = 1L;

	private static final int HASH_ITERATIONS = 1024;

	private PrincipalCollection principals;
	private String credentials;

	public SsoAuthenticationInfo(Integer userId, String ssoId, String realmName) {
		this.principals = new SimplePrincipalCollection(userId, realmName);
		this.credentials = new Sha256Hash(ssoId, null, HASH_ITERATIONS).toBase64();
	}

	@Override
	public PrincipalCollection getPrincipals() {
		return principals;
	}

	@Override
	public Object getCredentials() {
		return credentials;
	}
}
