package pl.solrivo.restserver.rest.validator;

import org.springframework.stereotype.Component;

@Component
public class EmailValidator implements Validator {

	private static final String LOCAL_ATOM = "[A-Za-z0-9!#$%&'*+/=?^_`{|}~\\-]+";
	private static final String LOCAL_PART = LOCAL_ATOM + "(\\." + LOCAL_ATOM + ")*";
	// domain labels: 1-63 letters, digits or dashes, not starting or ending with a dash
	private static final String LABEL = "[A-Za-z0-9]([A-Za-z0-9\\-]{0,61}[A-Za-z0-9])?";
	private static final String HOST_NAME = "(" + LABEL + "\\.)+[A-Za-z]{2,}";
	private static final String IP_ADDRESS = "([0-9]{1,3}\\.){3}[0-9]{1,3}";
	private static final String PORT = "(:[0-9]{1,5})?";
	private static final String EMAIL_PATTERN = "^" + LOCAL_PART + "@(" + HOST_NAME + "|" + IP_ADDRESS + ")" + PORT + "$";

	@Override
	public boolean validate(String text) {
		if (text == null)
			return false;

		return text.matches(EMAIL_PATTERN);
	}

}
