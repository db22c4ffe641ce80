package pl.solrivo.restserver.rest.validator;

import org.springframework.stereotype.Component;

@Component
public class ActivationCodeValidator implements Validator {

	// three groups of four characters of the activation code dictionary (no l, v, 0, 1), dash separated
	private static final String ACTIVATION_CODE_PATTERN = "^([abcdefghijkmnopqrstuwxyz23456789]{4}-){2}[abcdefghijkmnopqrstuwxyz23456789]{4}$";

	@Override
	public boolean validate(String text) {
		if (text == null || text.trim().length() == 0)
			return false;

		return text.matches(ACTIVATION_CODE_PATTERN);
	}

}
