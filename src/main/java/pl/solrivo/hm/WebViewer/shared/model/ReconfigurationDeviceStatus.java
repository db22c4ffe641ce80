package pl.solrivo.hm.WebViewer.shared.model;

public enum ReconfigurationDeviceStatus {
	SUCCESS,
	MANUAL,
	FAILED,
	FAILED_DEVICENOTFOUND,
	FAILED_DRIVERNOTFOUND,
	FAILED_DEVICENOTCONNECTED,
	ERROR
}
