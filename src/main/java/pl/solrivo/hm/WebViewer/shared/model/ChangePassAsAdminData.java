/*
 * A request body pairing a user id with a new password, sent as a java.io.Serializable JAXB root
 * element; the boxed userId is null when not sent.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ChangePassAsAdminData implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer userId;
	private String password;

	public ChangePassAsAdminData() {
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
