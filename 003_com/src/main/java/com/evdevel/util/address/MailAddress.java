package com.evdevel.util.address;

import java.io.Serializable;

/**
 * An entry of the address book: an e-mail address with the person's names, company and a
 * description. The id is the row id in the address book table, -1 while the entry is not stored.
 */
public class MailAddress implements Serializable {

	/**
	 * Changing this makes entries serialized earlier unreadable.
	 */
	public static final long serialVersionUID = 1111111;

	private int id = -1;
	/**
	 * Never null: every setter maps null to "". Only name may be null, meaning no name was set.
	 */
	private String email = "";
	private String firstName = "";
	private String lastName = "";
	private String company = "";
	private String description = "";
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		// Trimmed so findAddress, equals and hashCode compare without surrounding blanks.
		this.email = email == null ? "" : email.trim();
	}

	/** The e-mail address; the same value as getEmail. */
	public String getAddress() {
		return getEmail();
	}

	public void setAddress(String address) {
		setEmail(address);
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName == null ? "" : firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName == null ? "" : lastName;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company == null ? "" : company;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description == null ? "" : description;
	}

	/** The name given with setName, else the first and last names. */
	public String getName() {
		if (name != null) {
			return name;
		}
		// Example: first name "Ann" with an empty last name gives "Ann". Both names empty gives
		// "".
		return (firstName + " " + lastName).trim();
	}

	public void setName(String name) {
		// Null brings back the first-and-last-name form.
		this.name = name;
	}

	/** The name a message shows beside the address, empty when there is none. */
	public String getPersonal() {
		return getName();
	}

	/**
	 * All fields are ints or Strings, so the copy shares nothing changeable with this entry.
	 */
	public MailAddress copy() {
		MailAddress copy = new MailAddress();
		copy.id = id;
		copy.email = email;
		copy.firstName = firstName;
		copy.lastName = lastName;
		copy.company = company;
		copy.description = description;
		copy.name = name;
		return copy;
	}

	/** Two entries are equal when they hold the same address (case ignored) and name. */
	public boolean equals(Object o) {
		if (!(o instanceof MailAddress)) {
			return false;
		}
		MailAddress other = (MailAddress) o;
		// The name must match exactly, case included. Only the address ignores case.
		return email.equalsIgnoreCase(other.email) && getName().equals(other.getName());
	}

	public int hashCode() {
		// Uses only the lower-cased address, so equal entries share a hash. Entries differing only
		// in name collide but are not equal.
		return email.toLowerCase().hashCode();
	}

	/** "Name &lt;address&gt;", or the address alone when there is no name. */
	public String toString() {
		String personal = getPersonal();
		return personal.length() == 0 ? email : personal + " <" + email + ">";
	}
}
