package pl.solrivo.hm.WebViewer.shared.validation;

/**
 * Names of the form properties a server-side validation error is attached to.
 */
public enum ValidationPropertyEnum {
	ACTIVATION_CODE
}
