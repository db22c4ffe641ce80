/*
 * Maps a product row with a required name, an optional code and an eagerly loaded set of
 * ProductfeatureEntity rows on the inverse side of their relation. Feature lookups scan that set
 * for the entry whose feature code equals the name() of a DeviceFeatureCode. toDTO flattens the
 * set into a map from feature code to value on the shared DeviceProduct model. Equality and
 * hashing use only the id, name and code, so the feature set never affects them.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;

@Entity
@Table(name = "product")
public class ProductEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "product_seq")
	@SequenceGenerator(name = "product_seq", sequenceName = "product_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "product_id")
	private Integer productId;

	@Basic(optional = false)
	@Column(name = "name")
	private String name;

	@Basic(optional = true)
	@Column(name = "code")
	private String code;

	/**
	 * mappedBy = "product" makes the ProductfeatureEntity side own the foreign key, so adding to
	 * this set alone does not write the link. The set starts empty, but the setter and the
	 * constructor can replace it with null, which is why readers check for null.
	 */
	@OneToMany(mappedBy = "product", fetch = FetchType.EAGER) // read outside transactions (activateCamera, SSO login)
	private Set<ProductfeatureEntity> productfeatures = new HashSet<ProductfeatureEntity>();


	public ProductEntity() {
	}

	public ProductEntity(Integer productId) {
		this.productId = productId;
	}

	public Integer getProductId() {
		return productId;
	}

	public void setProductId(Integer productId) {
		this.productId = productId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Set<ProductfeatureEntity> getProductfeatures() {
		return productfeatures;
	}

	/**
	 * Stores the reference as given; null is accepted, and the lookups and toDTO then behave as
	 * they would for an empty set.
	 */
	public void setProductfeatures(Set<ProductfeatureEntity> productfeatures) {
		this.productfeatures = productfeatures;
	}

	/**
	 * Stores the given set reference directly, so a null argument leaves productfeatures null.
	 */
	public ProductEntity(Integer productId, String name, String code, Set<ProductfeatureEntity> productfeatures) {
		this.productId = productId;
		this.name = name;
		this.code = code;
		this.productfeatures = productfeatures;
	}

	/**
	 * Delegates to the string lookup with the code's name() and returns null when no entry
	 * matches.
	 */
	public ProductfeatureEntity getProductFeature(DeviceFeatureCode featureCode) {
		return getProductFeature(featureCode.name());
	}

	/**
	 * Returns null both when no entry matches and when the matching entry's value is null, so
	 * callers cannot tell the two cases apart from the result.
	 */
	public String getProductFeatureValue(DeviceFeatureCode featureCode) {
		ProductfeatureEntity productfeature = getProductFeature(featureCode.name());
		return productfeature == null ? null : productfeature.getFeatureValue();
	}

	/**
	 * A linear scan that returns the first entry whose feature is non-null and whose feature code
	 * equals the argument, skipping entries without a feature. If two entries share a code, the
	 * set's iteration order decides which one is returned.
	 */
	private ProductfeatureEntity getProductFeature(String featureCode) {
		if (productfeatures == null) {
			return null;
		}
		for (ProductfeatureEntity productfeature : productfeatures) {
			if (productfeature.getFeature() != null && featureCode.equals(productfeature.getFeature().getFeatureCode())) {
				return productfeature;
			}
		}
		return null;
	}

	/**
	 * Always produces a non-null features map, which is empty when the set is null or none of its
	 * entries has a feature. Null values are kept: entries A="1" and B=null give {A=1, B=null}. A
	 * repeated code is overwritten, so the entry seen last in iteration order wins.
	 */
	public DeviceProduct toDTO() {
		DeviceProduct product = new DeviceProduct();
		product.setProductId(productId);
		product.setName(name);
		product.setCode(code);
		Map<String, String> features = new HashMap<String, String>();
		if (productfeatures != null) {
			for (ProductfeatureEntity productfeature : productfeatures) {
				if (productfeature.getFeature() != null) {
					features.put(productfeature.getFeature().getFeatureCode(), productfeature.getFeatureValue());
				}
			}
		}
		product.setFeatures(features);
		return product;
	}

	/**
	 * Hashes only the id, name and code, so hashing never touches the feature collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (productId == null ? 0 : productId.hashCode());
		result = prime * result + (name == null ? 0 : name.hashCode());
		result = prime * result + (code == null ? 0 : code.hashCode());
		return result;
	}

	/**
	 * Requires the exact same class, then compares the id, name and code null-safely.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProductEntity other = (ProductEntity) obj;
		if (productId == null) {
			if (other.productId != null)
				return false;
		} else if (!productId.equals(other.productId))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (code == null) {
			if (other.code != null)
				return false;
		} else if (!code.equals(other.code))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ProductEntity [productId=" + productId + "]";
	}

}
