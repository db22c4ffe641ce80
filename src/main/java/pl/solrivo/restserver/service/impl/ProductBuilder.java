/*
 * Assembles a ProductEntity in memory, starting with an empty feature set that grows by one
 * ProductfeatureEntity per set call. getProduct returns the same instance each time, so later set
 * calls still change a product already handed out.
 */
package pl.solrivo.restserver.service.impl;

import java.util.HashSet;

import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.main.FeatureEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.ProductfeatureEntity;

public class ProductBuilder {

	private ProductEntity product = new ProductEntity();

	public ProductBuilder() {
		// Id, name and code stay unset with this constructor.
		product.setProductfeatures(new HashSet<ProductfeatureEntity>());
	}

	public ProductBuilder(final Integer productId, final String productName, final String productCode) {
		product.setProductId(productId);
		product.setName(productName);
		product.setCode(productCode);
		product.setProductfeatures(new HashSet<ProductfeatureEntity>());
	}

	public void setUserFeature(final UserFeatureCode code, final String value) {
		setFeature(code.name(), value);
	}

	public void setDeviceFeature(final DeviceFeatureCode code, final String value) {
		setFeature(code.name(), value);
	}

	private void setFeature(final String code, final String value) {
		final ProductfeatureEntity productfeature = new ProductfeatureEntity();
		productfeature.setFeatureValue(value);
		// The feature gets the enum constant's name as its middle constructor argument and null
		// for the other two.
		productfeature.setFeature(new FeatureEntity(null, code, null));
		// The set is a HashSet, so whether a second call with the same code adds another entry
		// depends on ProductfeatureEntity's equals and hashCode.
		product.getProductfeatures().add(productfeature);
	}

	public ProductEntity getProduct() {
		return product;
	}
}
