package pl.solrivo.restserver.service;

import pl.solrivo.restserver.rest.response.NewChangePasswordReponse;

/**
 * Thrown by a password change that fails; carries the error code the REST API returns.
 */
public class ChangePasswordException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final NewChangePasswordReponse.ErrorCode errorCode;

	public ChangePasswordException(NewChangePasswordReponse.ErrorCode errorCode) {
		super(String.valueOf(errorCode));
		this.errorCode = errorCode;
	}

	public NewChangePasswordReponse.ErrorCode getErrorCode() {
		return errorCode;
	}

}
