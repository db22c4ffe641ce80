/*
 * Gives string feature values for products, users and devices, keyed by the shared model's feature
 * code enums, and logs which product a user or device has. getFeatureValue takes a product id.
 * getUserFeatureValue takes either no user id, a form that declares InvalidSessionException, or an
 * explicit user id. getAccount and updateAccount read and change a user's product.
 * getDeviceProductType and getProduct map between devices, product types and product entities.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.rest.response.GetAccountResponse;
import pl.solrivo.restserver.rest.response.UpdateAccountStatus;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.ProductManagementServiceExt;

public interface ProductManagementService extends ProductManagementServiceExt {

	String getFeatureValue(Integer productId, DeviceFeatureCode featureCode);

	String getFeatureValue(Integer productId, UserFeatureCode featureCode);

	@Override
	String getUserFeatureValue(UserFeatureCode featureCode) throws InvalidSessionException;

	String getUserFeatureValue(Integer userId, UserFeatureCode featureCode);

	@Override
	String getDeviceFeatureValue(Integer lanDeviceId, DeviceFeatureCode featureCode);

	void logUserproduct(Integer userId, Integer productId);

	void logDeviceproduct(Integer lanDeviceId, Integer productId);

	GetAccountResponse getAccount() throws InvalidSessionException;

	UpdateAccountStatus updateAccount(Integer userId, Integer productId) throws InvalidSessionException;

	DeviceProduct.DeviceProductType getDeviceProductType(Integer lanDeviceId);

	DeviceProduct.DeviceProductType getDeviceProductType(Integer lanDeviceId, boolean deleted);

	ProductEntity getProduct(Integer userId, DeviceProduct.DeviceProductType deviceProduct);

}
