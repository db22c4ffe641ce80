package pl.solrivo.restserver.rest.security;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * Log-in of a user whom an SSO provider has already authenticated: the principal is the user id,
 * the credentials the user's SSO id.
 */
public class SsoToken implements AuthenticationToken {

	private static final long serialVersionUID = 1L;

	private Integer userId;
	private String ssoId;

	public SsoToken(Integer userId, String ssoId) {
		this.userId = userId;
		this.ssoId = ssoId;
	}

	public Integer getUserId() {
		return userId;
	}

	public String getSsoId() {
		return ssoId;
	}

	@Override
	public Object getPrincipal() {
		return userId;
	}

	@Override
	public Object getCredentials() {
		return ssoId;
	}
}
