/*
 * Declares feature value lookups returned as strings, either for a user feature code or for a LAN
 * device and device feature code.
 */
package pl.solrivo.restserver.service.ext;

import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;

public interface ProductManagementServiceExt {

	String getUserFeatureValue(UserFeatureCode featureCode) throws InvalidSessionException;

	String getDeviceFeatureValue(Integer lanDeviceId, DeviceFeatureCode featureCode)
			throws InvalidSessionException;

}
