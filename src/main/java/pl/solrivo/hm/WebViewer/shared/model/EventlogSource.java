package pl.solrivo.hm.WebViewer.shared.model;

public enum EventlogSource {
	GC,
	LD,
	VIEWER
}
