/*
 * Maps rows of the ssoservice table to a JPA entity with a generated id, a required name and the
 * inverse side of a one-to-many link to SSOParameterEntity rows. toDTO copies only the id and name
 * into the nested serializable SSOService, so callers get a value object without the parameter
 * set. Equality and hashing use those same two columns and ignore the parameter set.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "ssoservice")
public class SSOServiceEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Values come from the ssoservice_seq database sequence, one per insert because allocationSize
	 * is 1. An instance built with the no-arg constructor holds null here until the provider
	 * assigns an id at persist.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ssoservice_seq")
	@SequenceGenerator(name = "ssoservice_seq", sequenceName = "ssoservice_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "ssoservice_id")
	private Integer ssoSeviceId;

	@Basic(optional = false)
	@Column(name = "name")
	private String name;

	/**
	 * mappedBy makes SSOParameterEntity.ssoService the owning side, so only that field decides the
	 * stored link, and adding to this set alone writes nothing. The set starts empty rather than
	 * null.
	 */
	@OneToMany(mappedBy = "ssoService")
	private Set<SSOParameterEntity> parameters = new HashSet<SSOParameterEntity>();


	public SSOServiceEntity() {
	}

	public Integer getSsoSeviceId() {
		return ssoSeviceId;
	}

	public void setSsoSeviceId(Integer ssoSeviceId) {
		this.ssoSeviceId = ssoSeviceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Set<SSOParameterEntity> getParameters() {
		return parameters;
	}

	public void setParameters(Set<SSOParameterEntity> parameters) {
		this.parameters = parameters;
	}

	/**
	 * Builds a new SSOService on each call from the current id and name; for an entity that has
	 * not been saved, the id in it is null.
	 */
	public SSOService toDTO() {
		return new SSOService(ssoSeviceId, name);
	}

	/**
	 * What an SSO request needs to know of its service: the name its parameters are stored under.
	 */
	public static class SSOService implements Serializable {

		private static final long serialVersionUID = 1L;

		private Integer ssoServiceId;
		private String name;

		public SSOService() {
		}

		public SSOService(Integer ssoServiceId, String name) {
			this.ssoServiceId = ssoServiceId;
			this.name = name;
		}

		public Integer getSsoServiceId() {
			return ssoServiceId;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Starts at 1 and folds in id and then name, with null counting as 0. With both null the
	 * result is 31*1+0 = 31, then 31*31+0 = 961.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (ssoSeviceId == null ? 0 : ssoSeviceId.hashCode());
		result = prime * result + (name == null ? 0 : name.hashCode());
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
		SSOServiceEntity other = (SSOServiceEntity) obj;
		if (ssoSeviceId == null) {
			if (other.ssoSeviceId != null)
				return false;
		} else if (!ssoSeviceId.equals(other.ssoSeviceId))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "SSOServiceEntity [ssoSeviceId=" + ssoSeviceId + "]";
	}

}
