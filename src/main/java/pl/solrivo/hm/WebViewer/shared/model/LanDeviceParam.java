/*
 * Holds one named device parameter with two string values, value and remoteValue, as a GWT RPC
 * bean. LanDevice keeps a list of these and compares the list element by element through the
 * equals below.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.Objects;

public class LanDeviceParam implements IsSerializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;
	/**
	 * value and remoteValue are independent: nothing here keeps them in sync, and equality
	 * requires both to match.
	 */
	private String remoteValue;

	public LanDeviceParam() {
	}

	public LanDeviceParam(String name, String value, String remoteValue) {
		this.name = name;
		this.value = value;
		this.remoteValue = remoteValue;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getRemoteValue() {
		return remoteValue;
	}

	public void setRemoteValue(String remoteValue) {
		this.remoteValue = remoteValue;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, value, remoteValue);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		LanDeviceParam other = (LanDeviceParam) obj;
		return Objects.equals(name, other.name)
				&& Objects.equals(value, other.value)
				&& Objects.equals(remoteValue, other.remoteValue);
	}
}
