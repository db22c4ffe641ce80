package pl.solrivo.hm.WebViewer.shared.model;

import java.io.Serializable;

public class GcMacId implements Serializable {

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
