/*
 * Accepts a string as a MAC address when it fully matches one of three hex patterns, after null
 * and blank input has been rejected.
 */
package pl.solrivo.restserver.rest.validator;

import org.springframework.stereotype.Component;

@Component
public class MacAddressValidator implements Validator {

	// accepted forms: dash separated, colon separated, or 12 bare hex digits
	private static final String[] MAC_PATTERNS = { "^([0-9A-Fa-f]{2}-){5}[0-9A-Fa-f]{2}$", "^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$", "^[0-9A-Fa-f]{12}$" };

	@Override
	public boolean validate(String text) {
		if (text == null || text.trim().length() == 0)
			return false;

		return isMacAddress(text);
	}

	private boolean isMacAddress(String text) {
		// Each pattern uses one separator throughout, so a mixed form such as 00:11-22:33:44:55
		// fails all three.
		for (String pattern : MAC_PATTERNS) {
			if (text.matches(pattern))
				return true;
		}

		return false;
	}

}
