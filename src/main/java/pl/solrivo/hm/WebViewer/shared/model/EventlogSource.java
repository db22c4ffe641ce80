/*
 * Three GWT-serializable constants for event-log sources; their order fixes each ordinal().
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum EventlogSource implements IsSerializable {
	GC,
	LD,
	VIEWER
}
