/*
 * Maps a row of the parameter table as a code/value pair whose id comes from parameter_seq. The
 * constructors allow an empty, id-only or fully filled instance, and equality and hashing use all
 * three columns.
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
@Table(name = "parameter")
public class ParameterEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * allocationSize = 1 means each insert fetches the next sequence value on its own.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "parameter_seq")
	@SequenceGenerator(name = "parameter_seq", sequenceName = "parameter_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "parameter_id")
	private Integer parameterId;

	/**
	 * The code is required while the value is optional, so a parameter row may exist with a null
	 * value.
	 */
	@Basic(optional = false)
	@Column(name = "code")
	private String code;

	@Basic(optional = true)
	@Column(name = "value")
	private String value;


	public ParameterEntity() {
	}

	public ParameterEntity(Integer parameterId) {
		this.parameterId = parameterId;
	}

	/**
	 * Sets all three columns; passing null for the id leaves it to the generator to assign one
	 * when the entity is persisted.
	 */
	public ParameterEntity(Integer parameterId, String code, String value) {
		this.parameterId = parameterId;
		this.code = code;
		this.value = value;
	}

	public Integer getParameterId() {
		return parameterId;
	}

	public void setParameterId(Integer parameterId) {
		this.parameterId = parameterId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Null fields contribute 0; for example, with all three null the result is 1→31→961→29791.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (parameterId == null ? 0 : parameterId.hashCode());
		result = prime * result + (code == null ? 0 : code.hashCode());
		result = prime * result + (value == null ? 0 : value.hashCode());
		return result;
	}

	/**
	 * Requires the exact same class, then compares the id, code and value null-safely and stops at
	 * the first difference.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ParameterEntity other = (ParameterEntity) obj;
		if (parameterId == null) {
			if (other.parameterId != null)
				return false;
		} else if (!parameterId.equals(other.parameterId))
			return false;
		if (code == null) {
			if (other.code != null)
				return false;
		} else if (!code.equals(other.code))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ParameterEntity [parameterId=" + parameterId + "]";
	}

}
