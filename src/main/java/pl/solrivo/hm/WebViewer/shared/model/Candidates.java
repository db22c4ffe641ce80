/*
 * Holds a candidates string and a port range whose ends are boxed Integers, so either end may be
 * null; it is sent by GWT RPC only, with no JAXB annotation.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

public class Candidates implements IsSerializable {

	private static final long serialVersionUID = 1L;

	private String candidates;
	private Integer portRangeStart;
	private Integer portRangeEnd;

	public Candidates() {
	}

	public String getCandidates() {
		return candidates;
	}

	public void setCandidates(String candidates) {
		this.candidates = candidates;
	}

	public Integer getPortRangeStart() {
		return portRangeStart;
	}

	public void setPortRangeStart(Integer portRangeStart) {
		this.portRangeStart = portRangeStart;
	}

	public Integer getPortRangeEnd() {
		return portRangeEnd;
	}

	public void setPortRangeEnd(Integer portRangeEnd) {
		this.portRangeEnd = portRangeEnd;
	}
}
