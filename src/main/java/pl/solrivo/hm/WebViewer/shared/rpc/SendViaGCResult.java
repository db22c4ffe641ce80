/*
 * Dispatch result for SendViaGC holding a single response body, null until setBody is called.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

public class SendViaGCResult implements Result {

	private static final long serialVersionUID = 1L;

	private String body;

	public SendViaGCResult() {
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
