/*
 * Requires 3 to 64 pattern characters, then rejects the reserved names ignoring case, so
 * "Internal" fails even though it matches the pattern. Null fails.
 */
package pl.solrivo.restserver.rest.validator;

import org.springframework.stereotype.Component;

@Component
public class UsernameValidator implements Validator {

	// 3 to 64 letters, digits or _ @ . -
	private static final String USERNAME_PATTERN = "^[A-Za-z0-9_@.\\-]{3,64}$";

	private static final String[] RESERVED_NAMES = { "internal" };

	@Override
	public boolean validate(String text) {
		if (text == null || !text.matches(USERNAME_PATTERN))
			return false;

		for (String reserved : RESERVED_NAMES) {
			if (reserved.equalsIgnoreCase(text))
				return false;
		}

		return true;
	}

}
