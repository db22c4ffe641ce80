/*
 * Codes of product features, sent by GWT RPC: alarm, playback, amount, validity of LAN devices and
 * its end action, maximum video quality, storage quotas, and codes of email templates.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Feature codes of a device product (FeatureEntity.featureCode).
 */
public enum DeviceFeatureCode implements IsSerializable {
	ALARM,
	PLAYBACK,
	AMOUNT,
	LANDEVICE_VALIDITY,
	LANDEVICE_VALIDITY_END_ACTION,
	MAX_VIDEO_QUALITY,
	STORAGE_QUOTA_COUNT,
	STORAGE_QUOTA_SIZE,
	PRODUCT_WELCOME_EMAIL_TEMPLATE,
	PAYMENT_CONFIRMATION_NEW_EMAIL_TEMPLATE,
	PAYMENT_CONFIRMATION_CONT_EMAIL_TEMPLATE,
	VALIDITY_EXPIRY_SOON_EMAIL_TEMPLATE,
	VALIDITY_EXPIRED_EMAIL_TEMPLATE
}
