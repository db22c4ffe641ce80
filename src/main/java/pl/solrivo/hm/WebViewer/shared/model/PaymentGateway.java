/*
 * Payment gateway names as constants that GWT RPC can serialize.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum PaymentGateway implements IsSerializable {
	POSTFINANCE,
	DATATRANS
}
