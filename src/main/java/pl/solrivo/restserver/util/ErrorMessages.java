/*
 * Holds fixed and built log texts; the builders join their arguments into one line and add only
 * the exception's message.
 */
package pl.solrivo.restserver.util;

/**
 * Texts of the errors the DAOs log.
 */
public final class ErrorMessages {

	public static final String FIND_BY_NULL_ID_REQUEST = "Find by null id requested";

	private ErrorMessages() {
	}

	public static String STORE_ENTITY_EXCEPTION(Object entity, Exception ex) {
		// A null exception prints as the word null.
		return "Exception storing entity " + entity + ": " + (ex == null ? null : ex.getMessage());
	}

	public static String DB_QUERY_EXECUTION_FAIL(String queryName, String query, Exception ex) {
		return "Execution of query " + queryName + " (" + query + ") failed: " + (ex == null ? null : ex.getMessage());
	}
}
