/*
 * True for any non-null string with at least one character, even a string of spaces.
 */
package pl.solrivo.restserver.rest.validator;

import org.springframework.stereotype.Component;

@Component
public class NotEmptyValidator implements Validator {

	@Override
	public boolean validate(String text) {
		return text != null && text.length() > 0;
	}

}
