/*
 * Reports a trial check for a device's product, keeping its state in private fields reached
 * through getters and setters rather than public fields. Four constructors each fill a different
 * subset of the status, the flags and the trial window; anything not passed stays false or null.
 * The two trial dates are converted by DateAdapter, declared on their getters. equals and hashCode
 * cover all seven fields in matching order.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class CheckDeviceTrialProductResponse
{
	public enum CheckDeviceProductStatus
	{
		SUCCESS,
		FAILED_CODEINCORRECT,
		ERROR
	};
	
	private CheckDeviceProductStatus status;
	
	private boolean possibleTrial;
	
	private Date trialDateValidFrom;
	
	private Date trialDateValidTo;
	
	/**
	 * Set only through setTrialPassed; no constructor takes it.
	 */
	private boolean trialPassed;
	
	private boolean automaticTrial;
	
	private boolean noProductSupport;
			
	/**
	 * With only a status, every flag is false and both trial dates are null.
	 */
	public CheckDeviceTrialProductResponse(
			CheckDeviceProductStatus status)
	{
		this.status = status;
	}
	
	/**
	 * @param status
	 * @param possibleTrial
	 * @param automaticTrial
	 */
	public CheckDeviceTrialProductResponse(CheckDeviceProductStatus status,
			boolean possibleTrial, boolean automaticTrial)
	{
		// Leaves the trial dates null and trialPassed and noProductSupport false.
		super();
		this.status = status;
		this.possibleTrial = possibleTrial;
		this.automaticTrial = automaticTrial;
	}

	/**
	 * Sets the trial window but leaves automaticTrial, trialPassed and noProductSupport false.
	 */
	public CheckDeviceTrialProductResponse(
			CheckDeviceProductStatus status, boolean possibleTrial,
			Date trialDateValidFrom, Date trialDateValidTo)
	{
		this.status = status;
		this.possibleTrial = possibleTrial;
		this.trialDateValidFrom = trialDateValidFrom;
		this.trialDateValidTo = trialDateValidTo;
	}
	
	/**
	 * Overload choice rests on argument count: new CheckDeviceTrialProductResponse(status, true)
	 * lands here and sets noProductSupport, while adding a third boolean picks the possibleTrial
	 * and automaticTrial constructor instead.
	 */
	public CheckDeviceTrialProductResponse(
			CheckDeviceProductStatus status, boolean noProductSupport)
	{
		this.status = status;
		this.noProductSupport = noProductSupport;
	}

	public CheckDeviceProductStatus getStatus()
	{
		return status;
	}

	public void setStatus(CheckDeviceProductStatus status)
	{
		this.status = status;
	}

	public boolean isPossibleTrial()
	{
		return possibleTrial;
	}

	public void setPossibleTrial(boolean possibleTrial)
	{
		this.possibleTrial = possibleTrial;
	}

	/**
	 * The field is private, so JAXB binds the date through this public getter and setter pair, and
	 * the adapter is declared on the getter.
	 */
	@XmlJavaTypeAdapter(value = DateAdapter.class, type = Date.class)
	public Date getTrialDateValidFrom()
	{
		return trialDateValidFrom;
	}

	public void setTrialDateValidFrom(Date trialDateValidFrom)
	{
		this.trialDateValidFrom = trialDateValidFrom;
	}

	@XmlJavaTypeAdapter(value = DateAdapter.class, type = Date.class)
	public Date getTrialDateValidTo()
	{
		return trialDateValidTo;
	}

	public void setTrialDateValidTo(Date trialDateValidTo)
	{
		this.trialDateValidTo = trialDateValidTo;
	}

	public boolean isTrialPassed()
	{
		return trialPassed;
	}

	public void setTrialPassed(boolean trialPassed)
	{
		this.trialPassed = trialPassed;
	}


	public boolean isAutomaticTrial()
	{
		return automaticTrial;
	}


	public void setAutomaticTrial(boolean automaticTrial)
	{
		this.automaticTrial = automaticTrial;
	}

	public void setNoProductSupport(boolean noProductSupport)
	{
		this.noProductSupport = noProductSupport;
	}

	public boolean isNoProductSupport()
	{
		return noProductSupport;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Booleans add 1231 for true and 1237 for false, the same values Boolean.hashCode returns,
		// so flipping one flag changes the hash.
		result = prime * result + (automaticTrial ? 1231 : 1237);
		result = prime * result + (possibleTrial ? 1231 : 1237);
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((trialDateValidFrom == null) ? 0 : trialDateValidFrom.hashCode());
		result = prime * result + ((trialDateValidTo == null) ? 0 : trialDateValidTo.hashCode());
		result = prime * result + (trialPassed ? 1231 : 1237);
		result = prime * result + (noProductSupport ? 1231 : 1237);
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
		CheckDeviceTrialProductResponse other = (CheckDeviceTrialProductResponse) obj;
		// Flags and status are compared with !=; the dates use Date.equals after a null check.
		if ( automaticTrial != other.automaticTrial ) return false;
		if ( possibleTrial != other.possibleTrial ) return false;
		if ( status != other.status ) return false;
		if ( trialDateValidFrom == null ) {
			if ( other.trialDateValidFrom != null ) return false;
		}
		else
			if ( !trialDateValidFrom.equals(other.trialDateValidFrom) ) return false;
		if ( trialDateValidTo == null ) {
			if ( other.trialDateValidTo != null ) return false;
		}
		else
			if ( !trialDateValidTo.equals(other.trialDateValidTo) ) return false;
		if ( trialPassed != other.trialPassed ) return false;
		if ( noProductSupport != other.noProductSupport ) return false;
		return true;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "CheckDeviceTrialProductResponse [status=" + status + ", possibleTrial="
				+ possibleTrial + ", trialDateValidFrom=" + trialDateValidFrom + ", trialDateValidTo="
				+ trialDateValidTo + ", trialPassed=" + trialPassed + ", automaticTrial=" + automaticTrial + ", noProductSupport=" + noProductSupport + "]";
	}

	
}
