/*
 * Counts found LAN devices in five int categories, all starting at zero. It uses
 * java.io.Serializable rather than GWT's IsSerializable and defines no equality of its own.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.io.Serializable;

public class FoundLanDevices implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Nothing here keeps total equal to the sum of the other four counters, so whoever fills the
	 * object must set each one.
	 */
	private int total;
	private int available;
	private int unavailable;
	private int unsupported;
	private int anotherAccountAssigned;

	public FoundLanDevices() {
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getAvailable() {
		return available;
	}

	public void setAvailable(int available) {
		this.available = available;
	}

	public int getUnavailable() {
		return unavailable;
	}

	public void setUnavailable(int unavailable) {
		this.unavailable = unavailable;
	}

	public int getUnsupported() {
		return unsupported;
	}

	public void setUnsupported(int unsupported) {
		this.unsupported = unsupported;
	}

	public int getAnotherAccountAssigned() {
		return anotherAccountAssigned;
	}

	public void setAnotherAccountAssigned(int anotherAccountAssigned) {
		this.anotherAccountAssigned = anotherAccountAssigned;
	}
}
