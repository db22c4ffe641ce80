/*
 * Reply to ConfigureFoundLanDevices with three counts: devices configured, devices that failed and
 * devices that need manual setup. All counts start at zero, and equals, hashCode and toString use
 * all three.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

public class ConfigureFoundLanDevicesResult implements Result {

	private static final long serialVersionUID = 1L;


	private int ok;
	private int failed;
	private int manual;

	public ConfigureFoundLanDevicesResult() {
	}


	public void setOk(int ok) {
		this.ok = ok;
	}


	public int getOk() {
		return ok;
	}


	public void setFailed(int failed) {
		this.failed = failed;
	}


	public int getFailed() {
		return failed;
	}


	public void setManual(int manual) {
		this.manual = manual;
	}


	public int getManual() {
		return manual;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds in failed, manual and ok in that order. With failed=1, manual=2 and ok=3 the steps
		// are 31+1=32, then 31*32+2=994, then 31*994+3=30817.
		result = prime * result + failed;
		result = prime * result + manual;
		result = prime * result + ok;
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConfigureFoundLanDevicesResult other = (ConfigureFoundLanDevicesResult) obj;
		if (failed != other.failed)
			return false;
		if (manual != other.manual)
			return false;
		if (ok != other.ok)
			return false;
		return true;
	}


	@Override
	public String toString() {
		return "ConfigureFoundLanDevicesResult [ok=" + ok + ", failed="
				+ failed + ", manual=" + manual + "]";
	}

	
}
