/*
 * Reply to CheckDeviceTrialProduct that describes trial eligibility: whether a trial is possible,
 * its validity window, whether it has passed, whether it is automatic and whether the product
 * lacks support. Each field is set on its own through its setter.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.Date;

import net.customware.gwt.dispatch.shared.Result;

public class CheckDeviceTrialProductResult implements Result {

	private static final long serialVersionUID = 1L;

	/**
	 * Like the other booleans here, this stays false until set, so a result that was never filled
	 * reports that no trial is possible.
	 */
	private boolean possibleTrial;
	
	/**
	 * Both validity dates stay null unless set, so readers must handle a result that has no
	 * window.
	 */
	private Date trialDateValidFrom;
	private Date trialDateValidTo;
	private boolean trialPassed;

	private boolean automaticTrial;

	private boolean noProductSupport;

	
	
	
	public void setPossibleTrial(boolean possibleTrial) {
		this.possibleTrial = possibleTrial;
	}

	public boolean isPossibleTrial() {
		return possibleTrial;
	}

	public void setTrialDateValidFrom(Date trialDateValidFrom) {
		this.trialDateValidFrom = trialDateValidFrom;
	}

	public Date getTrialDateValidFrom() {
		return trialDateValidFrom;
	}

	public void setTrialDateValidTo(Date trialDateValidTo) {
		this.trialDateValidTo = trialDateValidTo;
	}

	public Date getTrialDateValidTo() {
		return trialDateValidTo;
	}

	public void setTrialPassed(boolean trialPassed) {
		this.trialPassed = trialPassed;
	}

	public boolean isTrialPassed() {
		return trialPassed;
	}

	public void setAutomaticTrial(boolean automaticTrial) {
		this.automaticTrial = automaticTrial;
	}
	
	public boolean isAutomaticTrial() {
		return automaticTrial;
	}

	public void setNoProductSupport(boolean noProductSupport) {
		this.noProductSupport = noProductSupport;
	}

	public boolean isNoProductSupport() {
		return noProductSupport;
	}
	

	
}
