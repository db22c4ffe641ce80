/*
 * One named statistic for the dashboard: a DashboadDataId key and its value as a String, whatever
 * kind of number the statistic is.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.Objects;

public class DashboardData implements IsSerializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys of the statistics; the nested enum must also be IsSerializable to cross GWT RPC.
	 */
	public enum DashboadDataId implements IsSerializable {
		REGISTERED_USERS_COUNT,
		ACTIVATED_GCS_COUNT,
		CONFIGURED_CAMERAS_COUNT,
		MANUAL_CONFIGURATION_CAMERAS_COUNT,
		CURRENTLY_STORED_EVENTS_COUNT,
		RECORDED_VIDEO_CONTENT_SIZE,
		RECORDED_IMAGE_CONTENT_SIZE,
		MAXIMUM_SIZE_OF_STORED_VIDEO,
		AVERAGE_SIZE_OF_STORED_VIDEO,
		CURRENTLY_CONNECTED_GCS_COUNT
	}

	private DashboadDataId name;
	private String value;

	public DashboardData() {
	}

	public DashboadDataId getName() {
		return name;
	}

	public void setName(DashboadDataId name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal entries hash alike, e.g. in a
		// HashSet.
		return Objects.hash(name, value);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Exact class match; two entries with the same key and value are equal, and so are two
		// with both fields null.
		if (obj == null || getClass() != obj.getClass())
			return false;
		DashboardData other = (DashboardData) obj;
		return Objects.equals(name, other.name)
				&& Objects.equals(value, other.value);
	}
}
