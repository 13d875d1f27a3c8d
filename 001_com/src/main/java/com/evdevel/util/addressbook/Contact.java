/*
 * Holds one person's last name, first name, company and email as mutable fields with plain getters
 * and setters.
 */
package com.evdevel.util.addressbook;

public class Contact {
  protected String lastName;
  protected String firstName;
  protected String company;
  protected String email;

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  /**
   * Only company is normalised: null becomes empty text, so getCompany returns null only before
   * this setter has been called.
   */
  public void setCompany(String company) {
    if (company == null)
      this.company = "";
    else
      this.company = company;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getLastName() {
    return lastName;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getCompany() {
    return company;
  }

  public String getEmail() {
    return email;
  }
}
