/*
 * Request that asks the server for the authentication status and can carry a remember-me cookie
 * value. The two constants give client and server the same cookie names.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class CheckAuthenticationStatus implements
		Action<CheckAuthenticationStatusResult> {


	private static final long serialVersionUID = 1L;
	private String rememberMeCookie;
	
	public static final String REMEMBERME_COOKIE_NAME = "REMEMBERME";
	public static final String USERNAME_COOKIE_NAME = "USERNAME";
	
	public CheckAuthenticationStatus() {
	}
	
	
	public CheckAuthenticationStatus(String rememberMeCookie) {
		this.rememberMeCookie = rememberMeCookie;
	}


	public String getRememberMeCookie() {
		return rememberMeCookie;
	}


	public void setRememberMeCookie(String rememberMeCookie) {
		this.rememberMeCookie = rememberMeCookie;
	}


	
	/**
	 * Depends only on rememberMeCookie, in step with equals, so equal requests hash alike.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((rememberMeCookie == null) ? 0 : rememberMeCookie.hashCode());
		return result;
	}


	/**
	 * Two requests match when both cookies are null or the two strings are equal. getClass is
	 * compared, so an instance of a subclass never equals an instance of this class.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CheckAuthenticationStatus other = (CheckAuthenticationStatus) obj;
		if (rememberMeCookie == null) {
			if (other.rememberMeCookie != null)
				return false;
		} else if (!rememberMeCookie.equals(other.rememberMeCookie))
			return false;
		return true;
	}



}
