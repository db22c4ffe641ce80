/*
 * Accepts exactly three upper-case letters such as "EUR". Null and lower-case codes such as "eur"
 * fail.
 */
package pl.solrivo.restserver.rest.validator;

import org.springframework.stereotype.Component;

@Component
public class CurrencyValidator implements Validator {

	// ISO 4217 alphabetic code: three upper case letters
	private static final String CURRENCY_PATTERN = "^[A-Z]{3}$";

	@Override
	public boolean validate(String text) {
		if (text == null)
			return false;

		return text.matches(CURRENCY_PATTERN);
	}

}
