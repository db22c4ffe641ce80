/*
 * Stand-in for gwt-vl's eu.maydu.gwt.validation.client.server.ServerValidation
 * (the gwt-vl library is not served by any registry), written from the calls in this project:
 * only ServerValidation.exception(msgKey, propertyName).
 */
package eu.maydu.gwt.validation.client.server;

import eu.maydu.gwt.validation.client.ValidationException;

public class ServerValidation {

	/** Reports the failure {@code msgKey} (of the form field {@code propertyName}, "" for none) to the client: always throws. */
	public static void exception(String msgKey, String propertyName) throws ValidationException {
		throw new ValidationException(msgKey);
	}
}
