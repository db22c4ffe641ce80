package pl.solrivo.hm.WebViewer.shared.model;

public enum Period {
	ALL,
	LAST_YEAR,
	LAST_MONTH,
	LAST_7_DAYS
}
