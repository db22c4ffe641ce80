package pl.solrivo.hm.WebViewer.shared.model;

/**
 * Feature codes of a user product (FeatureEntity.featureCode).
 */
public enum UserFeatureCode {
	ACTIVATION_METHOD,
	AUTOMATIC_TRIAL,
	CURRENCY,
	MAC_BASED_ACTIVATION,
	MAX_DEVICE_COUNT,
	PRODUCT_BASIC,
	PRODUCT_TRIAL,
	PRODUCT_PREMIUM
}
