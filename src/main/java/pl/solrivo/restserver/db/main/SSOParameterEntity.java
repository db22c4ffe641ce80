/*
 * Maps a row of the ssoparameter table as a code/value pair owned by one SSOServiceEntity through
 * ssoservice_id, with the id taken from ssoparameter_seq. Unlike LanDeviceParamEntity, its
 * equality and hashing include the owning relation, so the results depend on SSOServiceEntity's
 * own equals and hashCode. toString shows only the id.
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
@Table(name = "ssoparameter")
public class SSOParameterEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * allocationSize = 1 makes each insert fetch its own value from ssoparameter_seq.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ssoparameter_seq")
	@SequenceGenerator(name = "ssoparameter_seq", sequenceName = "ssoparameter_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "ssoparameter_id")
	private Integer ssoParameterId;

	/**
	 * The code is required and the value is optional, so a row may hold a code with a null value.
	 */
	@Basic(optional = false)
	@Column(name = "code")
	private String code;

	@Basic(optional = true)
	@Column(name = "value")
	private String value;

	/**
	 * Non-optional, so a service must be set before the parameter is persisted.
	 */
	@ManyToOne(optional = false)
	@JoinColumn(name = "ssoservice_id", referencedColumnName = "ssoservice_id")
	private SSOServiceEntity ssoService;


	/**
	 * Only a no-argument constructor exists, so the code, value and service must all be set
	 * through setters.
	 */
	public SSOParameterEntity() {
	}

	public Integer getSsoParameterId() {
		return ssoParameterId;
	}

	public void setSsoParameterId(Integer ssoParameterId) {
		this.ssoParameterId = ssoParameterId;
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

	public SSOServiceEntity getSsoService() {
		return ssoService;
	}

	public void setSsoService(SSOServiceEntity ssoService) {
		this.ssoService = ssoService;
	}

	/**
	 * Folds the id, code, value and the service's hashCode with multiplier 31, counting nulls as
	 * 0, so any change in how SSOServiceEntity hashes changes this result too.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (ssoParameterId == null ? 0 : ssoParameterId.hashCode());
		result = prime * result + (code == null ? 0 : code.hashCode());
		result = prime * result + (value == null ? 0 : value.hashCode());
		result = prime * result + (ssoService == null ? 0 : ssoService.hashCode());
		return result;
	}

	/**
	 * Requires the exact same class and compares ssoService through its equals, so parameters with
	 * identical fields under unequal services are not equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SSOParameterEntity other = (SSOParameterEntity) obj;
		if (ssoParameterId == null) {
			if (other.ssoParameterId != null)
				return false;
		} else if (!ssoParameterId.equals(other.ssoParameterId))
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
		if (ssoService == null) {
			if (other.ssoService != null)
				return false;
		} else if (!ssoService.equals(other.ssoService))
			return false;
		return true;
	}

	/**
	 * Prints only the id, which keeps the service relation out of the string.
	 */
	@Override
	public String toString() {
		return "SSOParameterEntity [ssoParameterId=" + ssoParameterId + "]";
	}

}
