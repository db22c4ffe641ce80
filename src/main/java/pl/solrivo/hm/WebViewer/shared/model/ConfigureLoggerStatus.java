/*
 * Outcomes of configuring a logger; unlike the enums beside it, it does not implement
 * IsSerializable.
 */
package pl.solrivo.hm.WebViewer.shared.model;

public enum ConfigureLoggerStatus {
	SUCCESS,
	FAILED_INVALIDID,
	FAILED_GCNOTFOUND,
	FAILED_GCNOTCONNECTED,
	FAILED_NOANSWER,
	ERROR
}
