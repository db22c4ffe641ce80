/*
 * Contract of a string check: true accepts the text, false rejects it.
 */
package pl.solrivo.restserver.rest.validator;

public interface Validator {

	boolean validate(String text);

}
