package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Result of POST /user/changePassword: no error code when the password has been changed.
 */
@XmlRootElement
public class NewChangePasswordReponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum ErrorCode
	{
		NO_USER_ID,
		NO_OLD_PASSWORD,
		NO_NEW_PASSWORD,
		PASSWORD_INVALID,
		USER_NOT_FOUND,
		PASSWORD_INCORRECT,
		ERROR
	};

	public ErrorCode errorCode;

	public NewChangePasswordReponse()
	{
	}

	public NewChangePasswordReponse(ErrorCode errorCode)
	{
		this.errorCode = errorCode;
	}
}
