/*
 * Contract for sending templated e-mails. A message is chosen either by an EmailCode constant or
 * by a raw template code string. It is addressed to a shared-model User, to a UserEntity, or to a
 * bare address with an explicit language. Placeholders fill the template, and attachments are byte
 * arrays keyed by string. Each send reports its outcome as a boolean, and getUserPlaceholders
 * builds a placeholder map from a user.
 */
package pl.solrivo.restserver.service;

import java.util.Map;

import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.restserver.db.main.UserEntity;

public interface EmailNotificationService {

	/**
	 * E-mail templates the services send by code.
	 */
	public enum EmailCode {
		CAMERA_VALIDITY_EXPIRED,
		CAMERA_VALIDITY_EXPIRY_APPROACH,
		PAYMENT_CONFIRMATION,
		PAYMENT_OPERATOR_NOTIFICATION,
		SHARE_DEVICE_CAMERA,
		SHARE_DEVICE_NAS,
		SHARE_DEVICE_INVITATION_CAMERA,
		SHARE_DEVICE_INVITATION_NAS,
		UNSHARE_DEVICE_CAMERA,
		UNSHARE_DEVICE_NAS
	}

	boolean sendEmail(User user, EmailCode emailCode, Map<String, String> placeholders, Map<String, byte[]> attachments);

	boolean sendEmail(User user, String templateCode, Map<String, String> placeholders, Map<String, byte[]> attachments);

	boolean sendEmail(UserEntity user, EmailCode emailCode, Map<String, String> placeholders, Map<String, byte[]> attachments);

	boolean sendEmail(String email, EmailCode emailCode, String language, Map<String, String> placeholders, Map<String, byte[]> attachments);

	Map<String, String> getUserPlaceholders(User user);

}
