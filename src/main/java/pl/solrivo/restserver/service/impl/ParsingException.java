package pl.solrivo.restserver.service.impl;

/**
 * Thrown when a message of the recording server cannot be parsed.
 */
public class ParsingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ParsingException(String message) {
		super(message);
	}
}
