/*
 * Reports a registration result as a RegisterStatus, which is OK, ERROR or a FAILED_ value naming
 * one rejected input or condition, plus an optional activation status from RegisterUserResult. The
 * one-argument constructor delegates to the two-argument one, and equals and hashCode cover both
 * fields.
 */
package pl.solrivo.restserver.rest.response;

import pl.solrivo.hm.WebViewer.shared.rpc.RegisterUserResult;

public class RegisterResponse
{
	public enum RegisterStatus
	{
		OK,
		FAILED_USERNAMEINVALID,
		FAILED_USERNAMETAKEN,
		FAILED_EMAILINVALID,	
		FAILED_EMAILTAKEN,	
		FAILED_PASSWORDINVALID,
		FAILED_CAPTCHAINVALID,
		FAILED_FIRSTNAMEINVALID,
		FAILED_LASTNAMEINVALID,
		FAILED_ADDRESSINVALID,
		FAILED_TOWNINVALID,
		FAILED_ZIPCODEINVALID,
		FAILED_COUNTRYINVALID,
		FAILED_LANGUAGEINVALID,
		FAILED_USERNOTACTIVATED,	
		FAILED_EMAILPROBLEM,
		ERROR
	};
	
	public RegisterStatus status;
	
	public RegisterUserResult.ActivationStatus activationStatus;
	
	public RegisterResponse()
	{
	}

	public RegisterResponse(RegisterStatus status)
	{
		// Passes null for the activation status so all assignment happens in one constructor.
		this(status, null);
	}
	
	public RegisterResponse(RegisterStatus status, RegisterUserResult.ActivationStatus activationStatus)
	{
		this.status = status;
		this.activationStatus = activationStatus;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// With both fields null the hash is 961: 1 times 31 is 31, then 31 times 31.
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((activationStatus == null) ? 0 : activationStatus.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		if ( getClass() != obj.getClass() ) return false;
		RegisterResponse other = (RegisterResponse) obj;
		if ( status != other.status ) return false;
		// Compared by reference, so only the same instance or two nulls match.
		if ( activationStatus != other.activationStatus ) return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "RegisterResponse [status=" + status + ", activationStatus=" + activationStatus + "]";
	}
	
	
}
