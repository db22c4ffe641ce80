/*
 * Dispatch result with no fields: getting it back at all is the whole answer.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

public class ValidateCameraActivationCodeResult implements Result {

	private static final long serialVersionUID = 1L;

	public ValidateCameraActivationCodeResult() {
	}
}
