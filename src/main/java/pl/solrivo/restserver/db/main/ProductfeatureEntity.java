/*
 * Maps one row of the productfeature table, linking a product to a feature and holding the value
 * that feature takes for that product. The id comes from the productfeature_seq database sequence,
 * and both links are required many-to-one joins on product_id and feature_id. Equality and hashing
 * both combine the linked feature, the value and the id. The product link is left out of both,
 * though toString reads the product's name.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "productfeature")
public class ProductfeatureEntity implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	/**
	 * allocationSize = 1 makes the provider draw each new id straight from the sequence rather
	 * than reserving a block of ids. On a new object the field stays null until the entity is
	 * persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "productfeature_seq")
	@SequenceGenerator(name = "productfeature_seq", sequenceName = "productfeature_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "productfeature_id")
	private Integer				productfeatureId;
	@Basic(optional = false)
	@Column(name = "feature_value")
	private String				featureValue;
	/**
	 * Required link (optional = false) to the owning product through the product_id foreign key.
	 * It plays no part in equals or hashCode.
	 */
	@JoinColumn(name = "product_id", referencedColumnName = "product_id")
	@ManyToOne(optional = false)
	private ProductEntity		product;
	@JoinColumn(name = "feature_id", referencedColumnName = "feature_id")
	@ManyToOne(optional = false)
	private FeatureEntity		feature;

	public ProductfeatureEntity()
	{}

	public ProductfeatureEntity(Integer productfeatureId)
	{
		this.productfeatureId = productfeatureId;
	}

	/**
	 * Sets only the id and the value. Product and feature must still be set before the row can be
	 * stored, because both joins are non-optional.
	 */
	public ProductfeatureEntity(Integer productfeatureId, String featureValue)
	{
		this.productfeatureId = productfeatureId;
		this.featureValue = featureValue;
	}

	public Integer getProductfeatureId()
	{
		return productfeatureId;
	}

	public void setProductfeatureId(Integer productfeatureId)
	{
		this.productfeatureId = productfeatureId;
	}

	public String getFeatureValue()
	{
		return featureValue;
	}

	public void setFeatureValue(String featureValue)
	{
		this.featureValue = featureValue;
	}

	public ProductEntity getProduct()
	{
		return product;
	}

	public void setProduct(ProductEntity product)
	{
		this.product = product;
	}

	public FeatureEntity getFeature()
	{
		return feature;
	}

	public void setFeature(FeatureEntity feature)
	{
		this.feature = feature;
	}

	/**
	 * Starts at 1 and folds in feature, featureValue and productfeatureId in that order with
	 * multiplier 31, counting null fields as 0. For example, with only id 5 set: 31*1+0=31, then
	 * 31*31+0=961, then 31*961+5=29796.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((feature == null) ? 0 : feature.hashCode());
		result = prime * result + ((featureValue == null) ? 0 : featureValue.hashCode());
		result = prime * result + ((productfeatureId == null) ? 0 : productfeatureId.hashCode());
		return result;
	}

	/**
	 * Compares the same three fields as hashCode, each null-safely. Because the runtime classes
	 * must match exactly, a subclass instance is never equal to an instance of this class.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProductfeatureEntity other = (ProductfeatureEntity) obj;
		if (feature == null)
		{
			if (other.feature != null)
				return false;
		} else if (!feature.equals(other.feature))
			return false;
		if (featureValue == null)
		{
			if (other.featureValue != null)
				return false;
		} else if (!featureValue.equals(other.featureValue))
			return false;
		if (productfeatureId == null)
		{
			if (other.productfeatureId != null)
				return false;
		} else if (!productfeatureId.equals(other.productfeatureId))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "ProductfeatureEntity [productfeatureId=" + productfeatureId + ", featureValue=" + featureValue + ", productName="
				+ product.getName() + ", feature=" + feature + "]";
	}
}
