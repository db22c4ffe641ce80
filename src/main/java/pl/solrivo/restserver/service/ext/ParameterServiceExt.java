/*
 * Declares a parameter value lookup by code that may throw InvalidSessionException.
 */
package pl.solrivo.restserver.service.ext;

public interface ParameterServiceExt {

	String getParameterValueWhenLoggedIn(String code) throws InvalidSessionException;

}
