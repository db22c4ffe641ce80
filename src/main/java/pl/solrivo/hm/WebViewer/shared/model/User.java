/*
 * Account profile record holding identity, contact address, language and two flags. It can travel
 * as a GWT RPC payload and, through @XmlRootElement, serve as a JAXB XML root element. It is built
 * empty and filled through setters. equals and hashCode cover all thirteen fields, so two User
 * objects with the same id but any other field changed are unequal.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class User implements IsSerializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id is boxed, so it is null until set. Two users that both have a null id still match on
	 * this field through Objects.equals.
	 */
	private Integer id;
	private String username;
	private String email;
	private String firstname;
	private String lastname;
	private String address;
	private String town;
	private String zipCode;
	private String state;
	private String country;
	private String language;
	/**
	 * These primitive flags default to false and, unlike the object fields, can never be null.
	 */
	private boolean mailing;
	private boolean deleted;

	public User() {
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

	public boolean isMailing() {
		return mailing;
	}

	public void setMailing(boolean mailing) {
		this.mailing = mailing;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	@Override
	public int hashCode() {
		// The booleans are autoboxed here; this list must name the same fields as equals.
		return Objects.hash(id, username, email, firstname, lastname, address, town, zipCode, state, country, language, mailing, deleted);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		// Fields are compared in the same order as hashCode. The two boolean flags are compared
		// with == because they are primitives. Transaction.equals relies on this method for its
		// user field.
		return Objects.equals(id, other.id)
				&& Objects.equals(username, other.username)
				&& Objects.equals(email, other.email)
				&& Objects.equals(firstname, other.firstname)
				&& Objects.equals(lastname, other.lastname)
				&& Objects.equals(address, other.address)
				&& Objects.equals(town, other.town)
				&& Objects.equals(zipCode, other.zipCode)
				&& Objects.equals(state, other.state)
				&& Objects.equals(country, other.country)
				&& Objects.equals(language, other.language)
				&& mailing == other.mailing
				&& deleted == other.deleted;
	}
}
