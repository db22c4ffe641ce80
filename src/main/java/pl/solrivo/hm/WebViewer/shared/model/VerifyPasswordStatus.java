/*
 * Two-valued outcome of a password check: CORRECT or INCORRECT.
 */
package pl.solrivo.hm.WebViewer.shared.model;

public enum VerifyPasswordStatus {
	CORRECT,
	INCORRECT
}
