/*
 * Seven event kinds, kept as a plain enum without IsSerializable.
 */
package pl.solrivo.hm.WebViewer.shared.model;

public enum GCEventType {
	ACTIVATE,
	CONNECT,
	DISCONNECT,
	UPNPSETUP,
	ICESETUP,
	CLIENTICE,
	VIDEOSTREAM
}
