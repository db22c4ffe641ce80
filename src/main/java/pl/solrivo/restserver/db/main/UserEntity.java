/*
 * Maps the user table: a login name, a password and salt, contact and address fields, flags and
 * codes, a deleted marker, optional links to a product and an SSO service, and three sets for LAN
 * devices, gateway clients and roles. The named query UserEntity.FIND_BY_ID looks a user up by an
 * id parameter. toDTO copies the profile fields to the shared User model and turns the nullable
 * mailing and deleted columns into plain flags. Credentials, codes and links are left out of that
 * copy. equals and hashCode compare all columns and both single links, but none of the three sets.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pl.solrivo.hm.WebViewer.shared.model.User;

@Entity
@Table(name = "user")
@NamedQueries({
		// Takes one named parameter, id. Because id is the primary key, the result holds at most
		// one row.
		@NamedQuery(name = "UserEntity.FIND_BY_ID", query = "select u from UserEntity u where u.id = :id")
})
public class UserEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	// Values are taken from user_seq, one per insert. A new instance holds null here until persist
	// assigns the id.
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "user_seq")
	@SequenceGenerator(name = "user_seq", sequenceName = "user_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "id")
	private Integer id;

	// Required, unlike the profile text fields below it, which may all be null.
	@Basic(optional = false)
	@Column(name = "username")
	private String username;

	// Kept next to passwordSalt as two plain strings; this class only holds them and never
	// computes or checks either one.
	@Basic(optional = true)
	@Column(name = "password")
	private String password;

	@Basic(optional = true)
	@Column(name = "password_salt")
	private String passwordSalt;

	@Basic(optional = true)
	@Column(name = "email")
	private String email;

	@Basic(optional = true)
	@Column(name = "firstname")
	private String firstname;

	@Basic(optional = true)
	@Column(name = "lastname")
	private String lastname;

	@Basic(optional = true)
	@Column(name = "address")
	private String address;

	@Basic(optional = true)
	@Column(name = "town")
	private String town;

	@Basic(optional = true)
	@Column(name = "zip_code")
	private String zipCode;

	@Basic(optional = true)
	@Column(name = "state")
	private String state;

	@Basic(optional = true)
	@Column(name = "country")
	private String country;

	@Basic(optional = true)
	@Column(name = "language")
	private String language;

	// A Boolean that may be null; toDTO reads null as false.
	@Basic(optional = true)
	@Column(name = "mailing")
	private Boolean mailing;

	@Basic(optional = true)
	@Column(name = "activation_code")
	private String activationCode;

	@Basic(optional = true)
	@Column(name = "change_password_code")
	private String changePasswordCode;

	@Basic(optional = true)
	@Column(name = "sso_id")
	private String ssoId;

	@Basic(optional = true)
	@Column(name = "log_conf")
	private String logConf;

	@Basic(optional = true)
	@Column(name = "added_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date addedDate;

	// Non-optional, and set to 0 on every new instance, including those built by the id
	// constructors. isDeleted counts any value other than 0 as deleted.
	@Basic(optional = false)
	@Column(name = "deleted")
	private Integer deleted = 0;

	// Both single links are optional, so product_id and ssoservice_id may be null.
	@ManyToOne(optional = true)
	@JoinColumn(name = "product_id", referencedColumnName = "product_id")
	private ProductEntity product;

	@ManyToOne(optional = true)
	@JoinColumn(name = "ssoservice_id", referencedColumnName = "ssoservice_id")
	private SSOServiceEntity ssoService;

	// mappedBy makes the user field of LanDeviceEntity and GatewayClientEntity the owning side.
	// Changing these two sets alone therefore writes nothing to the database. They start empty
	// rather than null.
	@OneToMany(mappedBy = "user")
	private Set<LanDeviceEntity> lanDevices = new HashSet<LanDeviceEntity>();

	@OneToMany(mappedBy = "user")
	private Set<GatewayClientEntity> gatewayClients = new HashSet<GatewayClientEntity>();

	// This side owns the many-to-many link: each row in user_role pairs a user_id with a role_id.
	// Adding or removing roles in this set is what changes that table when the entity is saved.
	@ManyToMany
	@JoinTable(name = "user_role", joinColumns = @JoinColumn(name = "user_id"), inverseJoinColumns = @JoinColumn(name = "role_id"))
	private Set<RoleEntity> roles = new HashSet<RoleEntity>();


	public UserEntity() {
	}

	public UserEntity(Integer id) {
		this.id = id;
	}

	// Leaves every other field at its default, so deleted is 0 and all three sets are empty.
	public UserEntity(Integer id, String username, String email, String password) {
		this.id = id;
		this.username = username;
		this.email = email;
		this.password = password;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPasswordSalt() {
		return passwordSalt;
	}

	public void setPasswordSalt(String passwordSalt) {
		this.passwordSalt = passwordSalt;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTown() {
		return town;
	}

	public void setTown(String town) {
		this.town = town;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public Boolean getMailing() {
		return mailing;
	}

	public void setMailing(Boolean mailing) {
		this.mailing = mailing;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public String getChangePasswordCode() {
		return changePasswordCode;
	}

	public void setChangePasswordCode(String changePasswordCode) {
		this.changePasswordCode = changePasswordCode;
	}

	public String getSsoId() {
		return ssoId;
	}

	public void setSsoId(String ssoId) {
		this.ssoId = ssoId;
	}

	public String getLogConf() {
		return logConf;
	}

	public void setLogConf(String logConf) {
		this.logConf = logConf;
	}

	public Date getAddedDate() {
		return addedDate;
	}

	public void setAddedDate(Date addedDate) {
		this.addedDate = addedDate;
	}

	public Integer getDeleted() {
		return deleted;
	}

	public void setDeleted(Integer deleted) {
		this.deleted = deleted;
	}

	public ProductEntity getProduct() {
		return product;
	}

	public void setProduct(ProductEntity product) {
		this.product = product;
	}

	public SSOServiceEntity getSsoService() {
		return ssoService;
	}

	public void setSsoService(SSOServiceEntity ssoService) {
		this.ssoService = ssoService;
	}

	public Set<LanDeviceEntity> getLanDevices() {
		return lanDevices;
	}

	public void setLanDevices(Set<LanDeviceEntity> lanDevices) {
		this.lanDevices = lanDevices;
	}

	public Set<GatewayClientEntity> getGatewayClients() {
		return gatewayClients;
	}

	public void setGatewayClients(Set<GatewayClientEntity> gatewayClients) {
		this.gatewayClients = gatewayClients;
	}

	public Set<RoleEntity> getRoles() {
		return roles;
	}

	public void setRoles(Set<RoleEntity> roles) {
		this.roles = roles;
	}

	// Both null and 0 mean not deleted. For example, deleted = 1 or 2 gives true, and deleted =
	// null gives false.
	public boolean isDeleted() {
		return deleted != null && deleted.intValue() != 0;
	}

	// Builds a new User on each call from the profile columns only. The password, salt, activation
	// and change-password codes, ssoId, logConf, addedDate, the product, the SSO service and the
	// three sets are not copied.
	public User toDTO() {
		User user = new User();
		user.setId(id);
		user.setUsername(username);
		user.setEmail(email);
		user.setFirstname(firstname);
		user.setLastname(lastname);
		user.setAddress(address);
		user.setTown(town);
		user.setZipCode(zipCode);
		user.setState(state);
		user.setCountry(country);
		user.setLanguage(language);
		// Boolean.TRUE.equals maps null to false without unboxing, so a null mailing column does
		// not throw here.
		user.setMailing(Boolean.TRUE.equals(mailing));
		user.setDeleted(isDeleted());
		return user;
	}

	// Hashes twenty-two values: the twenty columns, then the product and the SSO service through
	// their own hashCode, with null counting as 0. The three sets are left out, so changing
	// devices, gateway clients or roles never changes the hash.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (id == null ? 0 : id.hashCode());
		result = prime * result + (username == null ? 0 : username.hashCode());
		result = prime * result + (password == null ? 0 : password.hashCode());
		result = prime * result + (passwordSalt == null ? 0 : passwordSalt.hashCode());
		result = prime * result + (email == null ? 0 : email.hashCode());
		result = prime * result + (firstname == null ? 0 : firstname.hashCode());
		result = prime * result + (lastname == null ? 0 : lastname.hashCode());
		result = prime * result + (address == null ? 0 : address.hashCode());
		result = prime * result + (town == null ? 0 : town.hashCode());
		result = prime * result + (zipCode == null ? 0 : zipCode.hashCode());
		result = prime * result + (state == null ? 0 : state.hashCode());
		result = prime * result + (country == null ? 0 : country.hashCode());
		result = prime * result + (language == null ? 0 : language.hashCode());
		result = prime * result + (mailing == null ? 0 : mailing.hashCode());
		result = prime * result + (activationCode == null ? 0 : activationCode.hashCode());
		result = prime * result + (changePasswordCode == null ? 0 : changePasswordCode.hashCode());
		result = prime * result + (ssoId == null ? 0 : ssoId.hashCode());
		result = prime * result + (logConf == null ? 0 : logConf.hashCode());
		result = prime * result + (addedDate == null ? 0 : addedDate.hashCode());
		result = prime * result + (deleted == null ? 0 : deleted.hashCode());
		result = prime * result + (product == null ? 0 : product.hashCode());
		result = prime * result + (ssoService == null ? 0 : ssoService.hashCode());
		return result;
	}

	// Mirrors hashCode field for field and returns false at the first difference. Because the
	// password and salt are compared, a user loaded before a password change does not equal the
	// same user loaded after it.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserEntity other = (UserEntity) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		if (password == null) {
			if (other.password != null)
				return false;
		} else if (!password.equals(other.password))
			return false;
		if (passwordSalt == null) {
			if (other.passwordSalt != null)
				return false;
		} else if (!passwordSalt.equals(other.passwordSalt))
			return false;
		if (email == null) {
			if (other.email != null)
				return false;
		} else if (!email.equals(other.email))
			return false;
		if (firstname == null) {
			if (other.firstname != null)
				return false;
		} else if (!firstname.equals(other.firstname))
			return false;
		if (lastname == null) {
			if (other.lastname != null)
				return false;
		} else if (!lastname.equals(other.lastname))
			return false;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (town == null) {
			if (other.town != null)
				return false;
		} else if (!town.equals(other.town))
			return false;
		if (zipCode == null) {
			if (other.zipCode != null)
				return false;
		} else if (!zipCode.equals(other.zipCode))
			return false;
		if (state == null) {
			if (other.state != null)
				return false;
		} else if (!state.equals(other.state))
			return false;
		if (country == null) {
			if (other.country != null)
				return false;
		} else if (!country.equals(other.country))
			return false;
		if (language == null) {
			if (other.language != null)
				return false;
		} else if (!language.equals(other.language))
			return false;
		if (mailing == null) {
			if (other.mailing != null)
				return false;
		} else if (!mailing.equals(other.mailing))
			return false;
		if (activationCode == null) {
			if (other.activationCode != null)
				return false;
		} else if (!activationCode.equals(other.activationCode))
			return false;
		if (changePasswordCode == null) {
			if (other.changePasswordCode != null)
				return false;
		} else if (!changePasswordCode.equals(other.changePasswordCode))
			return false;
		if (ssoId == null) {
			if (other.ssoId != null)
				return false;
		} else if (!ssoId.equals(other.ssoId))
			return false;
		if (logConf == null) {
			if (other.logConf != null)
				return false;
		} else if (!logConf.equals(other.logConf))
			return false;
		if (addedDate == null) {
			if (other.addedDate != null)
				return false;
		} else if (!addedDate.equals(other.addedDate))
			return false;
		// deleted is compared as an Integer, so the values 1 and 2 differ here even though
		// isDeleted returns true for both.
		if (deleted == null) {
			if (other.deleted != null)
				return false;
		} else if (!deleted.equals(other.deleted))
			return false;
		if (product == null) {
			if (other.product != null)
				return false;
		} else if (!product.equals(other.product))
			return false;
		// The SSO service is compared by SSOServiceEntity.equals, which looks only at its id and
		// name.
		if (ssoService == null) {
			if (other.ssoService != null)
				return false;
		} else if (!ssoService.equals(other.ssoService))
			return false;
		return true;
	}

	// Shows only the id; no other column and no link is read.
	@Override
	public String toString() {
		return "UserEntity [id=" + id + "]";
	}

}
