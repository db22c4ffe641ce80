/*
 * Result holding one string in result, which stays null until the handler sets it.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

public class GetAmountWithCurrencyResult implements Result {

	private static final long serialVersionUID = 1L;

	private String result;

	public GetAmountWithCurrencyResult() {
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
