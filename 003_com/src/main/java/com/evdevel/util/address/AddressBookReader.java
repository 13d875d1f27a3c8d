package com.evdevel.util.address;

import com.evdevel.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the address book file of the older program versions (data/AddressBook.xml: an ADDRESSBOOK
 * element with one PERSON element per entry holding LASTNAME, FIRSTNAME, EMAIL and COMPANY).
 */
public class AddressBookReader {

	private static final String PERSON_TAG = "PERSON";
	private static final String LASTNAME_TAG = "LASTNAME";
	private static final String FIRSTNAME_TAG = "FIRSTNAME";
	private static final String EMAIL_TAG = "EMAIL";
	private static final String COMPANY_TAG = "COMPANY";

	/**
	 * @return the entries of the file, none when it is missing or can't be read
	 */
	public static AddressBook open(String path) {
		AddressBook book = new AddressBook();
		// An error partway leaves the entries read before it in the book.
		try {
			Document document = XmlUtils.loadDocument(path);
			int count = XmlUtils.countElements(document, PERSON_TAG);
			for (int i = 0; i < count; i++) {
				// The i-th PERSON element in document order.
				Element person = XmlUtils.getNthElement(document, PERSON_TAG, i);
				// The id stays -1, so an imported entry counts as not stored.
				MailAddress address = new MailAddress();
				// The setters turn a null text into an empty string.
				address.setLastName(XmlUtils.getElementText(person, LASTNAME_TAG));
				address.setFirstName(XmlUtils.getElementText(person, FIRSTNAME_TAG));
				address.setEmail(XmlUtils.getElementText(person, EMAIL_TAG));
				address.setCompany(XmlUtils.getElementText(person, COMPANY_TAG));
				book.addAddress(address);
			}
		} catch (Exception e) {
			// an unreadable file imports no entries
		}
		return book;
	}
}
