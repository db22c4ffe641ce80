package pl.solrivo.hm.WebViewer.shared.model;

public enum LDEventType {
	CONFIGURE,
	DELETE,
	LANIPCHANGE,
	FIRMWAREUPGRADE,
	VIDEORECORDING
}
