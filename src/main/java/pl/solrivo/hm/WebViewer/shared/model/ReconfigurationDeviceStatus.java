/*
 * Outcome codes for a device reconfiguration, sent over GWT RPC: SUCCESS, MANUAL, four FAILED
 * variants and ERROR.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum ReconfigurationDeviceStatus implements IsSerializable {
	SUCCESS,
	MANUAL,
	FAILED,
	FAILED_DEVICENOTFOUND,
	FAILED_DRIVERNOTFOUND,
	FAILED_DEVICENOTCONNECTED,
	ERROR
}
