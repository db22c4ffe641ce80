/*
 * Result holding a single Integer state, unlike the Rssi model, which pairs a status enum with a
 * reading.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

public class CheckRssiResult implements Result {

	private static final long serialVersionUID = 1L;

	private Integer state;

	public CheckRssiResult() {
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}
}
