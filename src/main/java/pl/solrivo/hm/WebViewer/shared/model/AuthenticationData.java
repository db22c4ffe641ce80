/*
 * Log-in input of username, password and a remember-me flag, serializable by GWT RPC and JAXB.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AuthenticationData implements IsSerializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private String password;
	/**
	 * A primitive, so it is false when the client does not send it.
	 */
	private boolean rememberMe;

	public AuthenticationData() {
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isRememberMe() {
		return rememberMe;
	}

	public void setRememberMe(boolean rememberMe) {
		this.rememberMe = rememberMe;
	}
}
