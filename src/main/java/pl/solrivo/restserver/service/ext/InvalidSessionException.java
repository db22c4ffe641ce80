package pl.solrivo.restserver.service.ext;

/**
 * Thrown when the caller is not logged in or lacks the role an operation needs.
 */
public class InvalidSessionException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidSessionException() {
		super();
	}

}
