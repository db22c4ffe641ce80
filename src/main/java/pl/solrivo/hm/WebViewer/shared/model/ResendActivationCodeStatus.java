/*
 * Result codes for resending an activation code; SUCCESS is the only one defined.
 */
package pl.solrivo.hm.WebViewer.shared.model;

public enum ResendActivationCodeStatus {
	SUCCESS
}
