/*
 * Wraps an ArrayList of Contact entries addressed by row index; the index methods throw
 * IndexOutOfBoundsException for rows outside 0 to size()-1.
 */
package com.evdevel.util.addressbook;

import java.util.ArrayList;
import java.util.List;

public class ContactList {
  private List contacts;

  public ContactList() {
    contacts = new ArrayList();
  }

  public void addContact(Contact contact) {
    contacts.add(contact);
  }

  public void removeContact(int rowIndex) {
    contacts.remove(rowIndex);
  }

  public void setContact(int rowIndex, Contact contact) {
    contacts.set(rowIndex, contact);
  }

  public Contact getContact(int rowIndex) {
    return (Contact)contacts.get(rowIndex);
  }

  public int size() {
    return contacts.size();
  }

  /**
   * Returns the backing list itself, so changes made through it show up in this ContactList.
   */
  public List getContacts() {
    return contacts;
  }
}
