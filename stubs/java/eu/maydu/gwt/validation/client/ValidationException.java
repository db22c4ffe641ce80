/*
 * Stand-in for gwt-vl's eu.maydu.gwt.validation.client.ValidationException
 * (the gwt-vl library is not served by any registry), written from the calls in this project.
 * It extends gwt-dispatch's ActionException so that the handlers' "throws ActionException"
 * carry it to the client.
 */
package eu.maydu.gwt.validation.client;

import com.google.gwt.user.client.rpc.IsSerializable;

import net.customware.gwt.dispatch.shared.ActionException;

public class ValidationException extends ActionException implements IsSerializable {
	private static final long serialVersionUID = 1L;

	public ValidationException() {
	}

	public ValidationException(String msgKey) {
		super(msgKey);
	}
}
