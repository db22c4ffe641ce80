/*
 * Lists four account update outcomes: success, two not-found failures and a general error.
 */
package pl.solrivo.restserver.rest.response;

public enum UpdateAccountStatus
{
	SUCCESS,
	FAILED_USERNOTFOUND,
	FAILED_PRODUCTNOTFOUND,
	ERROR
}
