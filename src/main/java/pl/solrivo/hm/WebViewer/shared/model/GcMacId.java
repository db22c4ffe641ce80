/*
 * Pairs a MAC string with an Integer id as a GWT RPC bean. It defines no equals or hashCode, so
 * two instances compare by identity only.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GcMacId implements IsSerializable {

	private static final long serialVersionUID = 1L;

	private String mac;
	private Integer id;

	public GcMacId() {
	}

	public GcMacId(String mac, Integer id) {
		this.mac = mac;
		this.id = id;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
