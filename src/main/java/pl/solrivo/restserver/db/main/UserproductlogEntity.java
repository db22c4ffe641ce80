/*
 * Maps the userproductlog table. Each row ties one UserEntity to one ProductEntity and carries a
 * date-and-time value in date_added. The id, the date and both links are required. Equality and
 * hashing cover all four of these, so two rows for the same user and product still differ when
 * their ids or dates differ.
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
@Table(name = "userproductlog")
public class UserproductlogEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Values come one per insert from userproductlog_seq. A new instance holds null here until
	 * persist assigns the id.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "userproductlog_seq")
	@SequenceGenerator(name = "userproductlog_seq", sequenceName = "userproductlog_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "userproductlog_id")
	private Integer userproductlogId;

	/**
	 * Non-optional and stored with the time of day. The caller must set it before saving, as
	 * nothing in this class fills it.
	 */
	@Basic(optional = false)
	@Column(name = "date_added")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateAdded;

	/**
	 * Both links are declared non-optional, so user_id and product_id must be present in every
	 * stored row.
	 */
	@ManyToOne(optional = false)
	@JoinColumn(name = "user_id", referencedColumnName = "id")
	private UserEntity user;

	@ManyToOne(optional = false)
	@JoinColumn(name = "product_id", referencedColumnName = "product_id")
	private ProductEntity product;


	public UserproductlogEntity() {
	}

	public Integer getUserproductlogId() {
		return userproductlogId;
	}

	public void setUserproductlogId(Integer userproductlogId) {
		this.userproductlogId = userproductlogId;
	}

	public Date getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(Date dateAdded) {
		this.dateAdded = dateAdded;
	}

	public UserEntity getUser() {
		return user;
	}

	public void setUser(UserEntity user) {
		this.user = user;
	}

	public ProductEntity getProduct() {
		return product;
	}

	public void setProduct(ProductEntity product) {
		this.product = product;
	}

	/**
	 * Folds the id, date, user and product in that order with multiplier 31, and null counts as 0.
	 * The user part is UserEntity.hashCode, which covers the user's columns but not its sets.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (userproductlogId == null ? 0 : userproductlogId.hashCode());
		result = prime * result + (dateAdded == null ? 0 : dateAdded.hashCode());
		result = prime * result + (user == null ? 0 : user.hashCode());
		result = prime * result + (product == null ? 0 : product.hashCode());
		return result;
	}

	/**
	 * Compares the same four fields and stops at the first difference. Because the user is matched
	 * through UserEntity.equals, the same user loaded before and after a password change no longer
	 * matches.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserproductlogEntity other = (UserproductlogEntity) obj;
		if (userproductlogId == null) {
			if (other.userproductlogId != null)
				return false;
		} else if (!userproductlogId.equals(other.userproductlogId))
			return false;
		if (dateAdded == null) {
			if (other.dateAdded != null)
				return false;
		} else if (!dateAdded.equals(other.dateAdded))
			return false;
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (!user.equals(other.user))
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
		return "UserproductlogEntity [userproductlogId=" + userproductlogId + "]";
	}

}
