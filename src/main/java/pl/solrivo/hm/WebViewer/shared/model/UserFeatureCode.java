package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Feature codes of a user product (FeatureEntity.featureCode).
 */
public enum UserFeatureCode implements IsSerializable {
	ACTIVATION_METHOD,
	AUTOMATIC_TRIAL,
	CURRENCY,
	MAC_BASED_ACTIVATION,
	MAX_DEVICE_COUNT,
	PRODUCT_BASIC,
	PRODUCT_TRIAL,
	PRODUCT_PREMIUM
}
