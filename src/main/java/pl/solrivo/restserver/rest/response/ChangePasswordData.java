/*
 * Carries an old and a new password as a JAXB-mappable bean. The public no-argument constructor
 * and the getter and setter pairs let the binder create the object and fill both fields.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of POST /user/changePassword.
 */
@XmlRootElement
public class ChangePasswordData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String oldPassword;

	private String newPassword;

	public ChangePasswordData()
	{
	}

	public String getOldPassword()
	{
		return oldPassword;
	}

	public void setOldPassword(String oldPassword)
	{
		this.oldPassword = oldPassword;
	}

	public String getNewPassword()
	{
		return newPassword;
	}

	public void setNewPassword(String newPassword)
	{
		this.newPassword = newPassword;
	}
}
