package com.evdevel.util.address;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The address book: its entries in the order they were added.
 */
public class AddressBook {

	/**
	 * Duplicates are allowed; insertion order is kept.
	 */
	private ArrayList entries = new ArrayList();

	public void addAddress(MailAddress address) {
		entries.add(address);
	}

	/** The entry with the id, or null. */
	public MailAddress getAddress(int id) {
		for (Iterator it = entries.iterator(); it.hasNext();) {
			MailAddress address = (MailAddress) it.next();
			if (address.getId() == id) {
				return address;
			}
		}
		return null;
	}

	/** The distinct entries. */
	public Collection getAddresses() {
		// Uses MailAddress.equals and hashCode, so order is lost. Entries with the same address
		// but different names both stay.
		return new HashSet(entries);
	}

	/** All entries, in the order they were added. */
	public Collection getEntries() {
		// The live list: changes made through it change the book.
		return entries;
	}

	/** The entry for the e-mail address (case ignored), or null. */
	public MailAddress findAddress(String email) {
		if (email == null) {
			return null;
		}
		for (Iterator it = entries.iterator(); it.hasNext();) {
			MailAddress address = (MailAddress) it.next();
			// The stored address is already trimmed by setEmail; only the argument needs trimming.
			if (address.getEmail().equalsIgnoreCase(email.trim())) {
				return address;
			}
		}
		return null;
	}
}
