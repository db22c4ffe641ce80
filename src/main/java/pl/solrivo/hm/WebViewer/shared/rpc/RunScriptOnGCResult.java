/*
 * Dispatch result holding a response body and a status code, both null until their setters are
 * called.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

public class RunScriptOnGCResult implements Result {

	private static final long serialVersionUID = 1L;

	private String body;
	private Integer statusCode;

	public RunScriptOnGCResult() {
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}
}
