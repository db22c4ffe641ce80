/*
 * Carries one remember-me cookie value as a java.io.Serializable JAXB root element, unlike the GWT
 * models beside it that use IsSerializable.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AuthenticationCheckData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String rememberMeCookie;

	public AuthenticationCheckData() {
	}

	public String getRememberMeCookie() {
		return rememberMeCookie;
	}

	public void setRememberMeCookie(String rememberMeCookie) {
		this.rememberMeCookie = rememberMeCookie;
	}
}
