/*
 * Result holding a single Integer count. Because it is boxed, it is null rather than zero until
 * set.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

public class GetGCCountResult implements Result {

	private static final long serialVersionUID = 1L;

	private Integer count;

	public GetGCCountResult() {
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}
}
