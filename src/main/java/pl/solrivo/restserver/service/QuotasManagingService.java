/*
 * Declares a single operation, manageQuatas, which can fail with InvalidSessionException.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.restserver.service.ext.InvalidSessionException;

public interface QuotasManagingService {

	void manageQuatas() throws InvalidSessionException;

}
