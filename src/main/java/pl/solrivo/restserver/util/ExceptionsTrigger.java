/*
 * Throws the given, already built exception when a value is null or, via Utils.isBlank, blank or
 * whitespace-only.
 */
package pl.solrivo.restserver.util;

public class ExceptionsTrigger {

	private ExceptionsTrigger() {
	}

	public static <T extends RuntimeException> void throwIfBlank(String value, T exception) {
		if (Utils.isBlank(value)) {
			throw exception;
		}
	}

	public static <T extends RuntimeException> void throwIfNull(Object value, T exception) {
		if (value == null) {
			throw exception;
		}
	}

}
