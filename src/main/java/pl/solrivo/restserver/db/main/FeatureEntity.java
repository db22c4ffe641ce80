/*
 * Maps one row of the feature table, with a sequence-generated id, a required code and an optional
 * description, and gives value equality over all three columns.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "feature")
public class FeatureEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Ids come from the feature_seq sequence one value per insert (allocationSize 1), so no block
	 * of ids is reserved ahead. The id is null until the entity is persisted, unless a constructor
	 * or setter supplies one.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "feature_seq")
	@SequenceGenerator(name = "feature_seq", sequenceName = "feature_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "feature_id")
	private Integer featureId;

	@Basic(optional = false)
	@Column(name = "feature_code")
	private String featureCode;

	@Basic(optional = true)
	@Column(name = "description")
	private String description;


	public FeatureEntity() {
	}

	/**
	 * Holds only the id; code and description stay null.
	 */
	public FeatureEntity(Integer featureId) {
		this.featureId = featureId;
	}

	public FeatureEntity(Integer featureId, String featureCode, String description) {
		this.featureId = featureId;
		this.featureCode = featureCode;
		this.description = description;
	}

	public Integer getFeatureId() {
		return featureId;
	}

	public void setFeatureId(Integer featureId) {
		this.featureId = featureId;
	}

	public String getFeatureCode() {
		return featureCode;
	}

	public void setFeatureCode(String featureCode) {
		this.featureCode = featureCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public int hashCode() {
		// Starts at 1 and folds in each field as 31 * result + hash, with 0 for null. For example,
		// field hashes 5, 7 and 0 give 31*(31*(31+5)+7)+0 = 34813. It uses the same fields as
		// equals, so equal objects hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + (featureId == null ? 0 : featureId.hashCode());
		result = prime * result + (featureCode == null ? 0 : featureCode.hashCode());
		result = prime * result + (description == null ? 0 : description.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The runtime classes must match exactly, so a subclass instance is never equal to a plain
		// FeatureEntity.
		if (getClass() != obj.getClass())
			return false;
		FeatureEntity other = (FeatureEntity) obj;
		if (featureId == null) {
			if (other.featureId != null)
				return false;
		} else if (!featureId.equals(other.featureId))
			return false;
		if (featureCode == null) {
			if (other.featureCode != null)
				return false;
		} else if (!featureCode.equals(other.featureCode))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Only the id is printed.
		return "FeatureEntity [featureId=" + featureId + "]";
	}

}
