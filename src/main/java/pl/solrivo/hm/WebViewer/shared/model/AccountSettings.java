/*
 * A bean of nine account fields with plain getters and setters, sent both by GWT RPC
 * (IsSerializable) and as a JAXB root element.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The account data that its user reads and changes (GetAccountSettings / UpdateAccountSettings, GET / PUT /user): the
 * fields of registration other than the username and the password.
 */
@XmlRootElement
public class AccountSettings implements IsSerializable {

	/**
	 * The class does not implement java.io.Serializable, so Java serialization never reads this
	 * constant.
	 */
	private static final long serialVersionUID = 1L;

	private String email;
	private String firstname;
	private String lastname;
	private String address;
	private String town;
	private String zipCode;
	private String country;
	private String language;
	/**
	 * A primitive, so it is false when unset, unlike the String fields, which are null.
	 */
	private boolean mailing;

	/**
	 * The no-argument constructor that JAXB and GWT serialization need to create instances.
	 */
	public AccountSettings() {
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

	@Override
	public String toString() {
		// Includes every field, so the output carries the user's email and address.
		return "AccountSettings [email=" + email + ", firstname=" + firstname + ", lastname=" + lastname + ", address="
				+ address + ", town=" + town + ", zipCode=" + zipCode + ", country=" + country + ", language=" + language
				+ ", mailing=" + mailing + "]";
	}
}
