package pl.solrivo.restserver.rest.security;

import org.springframework.security.core.AuthenticationException;

/**
 * A device request came without the authentication its driver requires (or with another scheme).
 */
public class AuthenticationRequiredException extends AuthenticationException {

	private static final long serialVersionUID = 1L;

	public AuthenticationRequiredException(String msg) {
		super(msg);
	}
}
