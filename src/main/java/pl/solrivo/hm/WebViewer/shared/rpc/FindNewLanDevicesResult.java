/*
 * Counts from a search for new LAN devices: a total, plus how many were available, unavailable,
 * unsupported or already assigned to another account. All five are boxed and stay null until set.
 * Nothing here checks that the parts add up to the total, so readers must handle null or
 * mismatched counts.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

public class FindNewLanDevicesResult implements Result {

	private static final long serialVersionUID = 1L;

	private Integer total;
	private Integer available;
	private Integer unavailable;
	private Integer unsupported;
	private Integer anotherAccountAssigned;

	public FindNewLanDevicesResult() {
	}

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public Integer getAvailable() {
		return available;
	}

	public void setAvailable(Integer available) {
		this.available = available;
	}

	public Integer getUnavailable() {
		return unavailable;
	}

	public void setUnavailable(Integer unavailable) {
		this.unavailable = unavailable;
	}

	public Integer getUnsupported() {
		return unsupported;
	}

	public void setUnsupported(Integer unsupported) {
		this.unsupported = unsupported;
	}

	public Integer getAnotherAccountAssigned() {
		return anotherAccountAssigned;
	}

	public void setAnotherAccountAssigned(Integer anotherAccountAssigned) {
		this.anotherAccountAssigned = anotherAccountAssigned;
	}
}
