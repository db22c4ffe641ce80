/*
 * Result holding one feature value as a string; it is null until the handler sets it.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

public class GetFeatureValueResult implements Result {

	private static final long serialVersionUID = 1L;

	private String value;

	public GetFeatureValueResult() {
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
