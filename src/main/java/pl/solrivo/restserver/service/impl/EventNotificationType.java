package pl.solrivo.restserver.service.impl;

/**
 * Kind of a push notification registration (eventnotification.notification_type).
 */
public enum EventNotificationType {
	IPHONE,
	ANDROID
}
