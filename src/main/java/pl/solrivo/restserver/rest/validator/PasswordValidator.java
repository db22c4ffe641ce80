package pl.solrivo.restserver.rest.validator;

import org.springframework.stereotype.Component;

@Component
public class PasswordValidator implements Validator {

	// at least 8 letters or digits, with at least one digit, one lower case and one upper case letter
	private static final String PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])[A-Za-z0-9]{8,}$";

	@Override
	public boolean validate(String text) {
		if (text == null)
			return false;

		return text.matches(PASSWORD_PATTERN);
	}

}
