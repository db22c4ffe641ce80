/*
 * Records that a LAN device was tied to a product at a given time, as a row in landeviceproductlog
 * with links to a LanDeviceEntity and a ProductEntity. The constructors set only the id and the
 * date, so callers attach the device and product through the setters; both joins are declared
 * non-optional. Equality and hashing include both linked entities, so they depend on those
 * classes' own equals and hashCode. toString prints the id alone, while dump adds the date and the
 * linked entities.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.util.Date;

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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "landeviceproductlog")
public class LanDeviceProductlogEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * With allocationSize 1, each insert takes one value from landeviceproductlog_seq.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "landeviceproductlog_seq")
	@SequenceGenerator(name = "landeviceproductlog_seq", sequenceName = "landeviceproductlog_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "landeviceproductlog_id")
	private Integer landeviceproductlogId;

	@Basic(optional = false)
	@Column(name = "date_added")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateAdded;

	/**
	 * As a ManyToOne this link is eager by default, so loading a log row also loads its device;
	 * the foreign key is this table's landevice_id column.
	 */
	@ManyToOne(optional = false)
	@JoinColumn(name = "landevice_id", referencedColumnName = "landevice_id")
	private LanDeviceEntity landevice;

	@ManyToOne(optional = false)
	@JoinColumn(name = "product_id", referencedColumnName = "product_id")
	private ProductEntity product;


	public LanDeviceProductlogEntity() {
	}

	public LanDeviceProductlogEntity(Integer landeviceproductlogId) {
		this.landeviceproductlogId = landeviceproductlogId;
	}

	/**
	 * Leaves both relations null; set them before persisting.
	 */
	public LanDeviceProductlogEntity(Integer landeviceproductlogId, Date dateAdded) {
		this.landeviceproductlogId = landeviceproductlogId;
		this.dateAdded = dateAdded;
	}

	public Integer getLandeviceproductlogId() {
		return landeviceproductlogId;
	}

	public void setLandeviceproductlogId(Integer landeviceproductlogId) {
		this.landeviceproductlogId = landeviceproductlogId;
	}

	public Date getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(Date dateAdded) {
		this.dateAdded = dateAdded;
	}

	public LanDeviceEntity getLandevice() {
		return landevice;
	}

	public void setLandevice(LanDeviceEntity landevice) {
		this.landevice = landevice;
	}

	public ProductEntity getProduct() {
		return product;
	}

	public void setProduct(ProductEntity product) {
		this.product = product;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (dateAdded == null ? 0 : dateAdded.hashCode());
		result = prime * result + (landevice == null ? 0 : landevice.hashCode());
		result = prime * result + (landeviceproductlogId == null ? 0 : landeviceproductlogId.hashCode());
		result = prime * result + (product == null ? 0 : product.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LanDeviceProductlogEntity other = (LanDeviceProductlogEntity) obj;
		if (dateAdded == null) {
			if (other.dateAdded != null)
				return false;
		} else if (!dateAdded.equals(other.dateAdded))
			return false;
		if (landevice == null) {
			if (other.landevice != null)
				return false;
		} else if (!landevice.equals(other.landevice))
			return false;
		if (landeviceproductlogId == null) {
			if (other.landeviceproductlogId != null)
				return false;
		} else if (!landeviceproductlogId.equals(other.landeviceproductlogId))
			return false;
		if (product == null) {
			if (other.product != null)
				return false;
		} else if (!product.equals(other.product))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LanDeviceProductlogEntity [landeviceproductlogId=");
		builder.append(landeviceproductlogId);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Appends the device and product through their own toString, and prints null when a link is
	 * unset.
	 */
	public String dump() {
		StringBuilder builder = new StringBuilder();
		builder.append("LanDeviceProductlogEntity [landeviceproductlogId=");
		builder.append(landeviceproductlogId);
		builder.append(", dateAdded=");
		builder.append(dateAdded);
		builder.append(", landevice=");
		builder.append(landevice);
		builder.append(", product=");
		builder.append(product);
		builder.append("]");
		return builder.toString();
	}

}
