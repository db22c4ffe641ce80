/*
 * Result of a signal-strength check: a status code plus an optional reading, Java-serializable for
 * transport. The constructors cover three cases: empty, status only, and status with a reading.
 * equals and hashCode compare both fields, so two results with the same status and reading are
 * equal.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.io.Serializable;
import java.util.Objects;

public class Rssi implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum CheckRssiStatus {
		SUCCESS,
		FAILED_INVALIDDEVICEID,
		FAILED_DEVICENOTFOUND,
		FAILED_DEVICEDISCONNECTED,
		FAILED_DRIVERNOTFOUND,
		ERROR
	}

	private CheckRssiStatus status;
	/**
	 * The status-only constructor leaves this null, so check status before reading it.
	 */
	private Integer rssi;

	public Rssi() {
	}

	public Rssi(CheckRssiStatus status) {
		this.status = status;
	}

	public Rssi(CheckRssiStatus status, Integer rssi) {
		this.status = status;
		this.rssi = rssi;
	}

	public CheckRssiStatus getStatus() {
		return status;
	}

	public void setStatus(CheckRssiStatus status) {
		this.status = status;
	}

	public Integer getRssi() {
		return rssi;
	}

	public void setRssi(Integer rssi) {
		this.rssi = rssi;
	}

	@Override
	public String toString() {
		return "Rssi [status=" + status + ", rssi=" + rssi + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hash(status, rssi);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Comparing with getClass means an instance of a subclass never equals a plain Rssi.
		if (obj == null || getClass() != obj.getClass())
			return false;
		Rssi other = (Rssi) obj;
		return Objects.equals(status, other.status)
				&& Objects.equals(rssi, other.rssi);
	}
}
