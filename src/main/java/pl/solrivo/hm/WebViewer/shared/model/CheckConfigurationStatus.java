/*
 * The result of a configuration check; CameraVivotekGeneric.checkConfiguration returns CORRECT,
 * INCORRECT, FAILED_NOACCESS, FAILED_NOANSWER or ERROR.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum CheckConfigurationStatus implements IsSerializable {
	CORRECT,
	INCORRECT,
	FAILED_DEVICENOTFOUND,
	FAILED_DRIVERNOTFOUND,
	FAILED_DEVICENOTCONNECTED,
	FAILED_NOACCESS,
	FAILED_NOANSWER,
	ERROR
}
