package com.evdevel.util.mail;

import com.evdevel.util.address.MailAddress;

import javax.mail.Message.RecipientType;

/**
 * This class memorizes a TO (or BCC, CC) recipient. The getter always return the recipientType as {@link RecipientType}
 */
public class Recipient {

	// the inner address is always a MailAddress .. this way we can preserve the nice name that was associated
	private MailAddress address;
	private int type; // TYPE_TO, TYPE_BCC or TYPE_CC

	public static final int TYPE_TO = 0;
	public static final int TYPE_BCC = 1;
	public static final int TYPE_CC = 2;

	/**
	 * Shared TO recipient with no address; copy() returns a new instance rather than sharing it.
	 */
	public static final Recipient DEFAULT = 
				new Recipient(null, RecipientType.TO.toString());
	
	/**
	 * @param name A RecipientType.toString()
	 */
	public Recipient(MailAddress address, String name) {
		this.address = address;
		setRecipientType(name);
	}

	/**
	 * An unknown name leaves type unchanged, which on a new object is the default 0, that is
	 * TYPE_TO. A null name throws NullPointerException.
	 */
	public void setRecipientType(String name) {
		if (name.equals(RecipientType.TO.toString()))
			type = TYPE_TO;
		else
		if (name.equals(RecipientType.CC.toString()))
			type = TYPE_CC;
		else
		if (name.equals(RecipientType.BCC.toString()))
			type = TYPE_BCC;
	}

	public Recipient copy() {
		return new Recipient(address, getRecipientType().toString());
	}

	/**
	 * Constant hash keeps equals and hashCode consistent, but every recipient lands in the same
	 * bucket of a hash set or map.
	 */
	public int hashCode() {
		// no hashing: all recipients share the same hash code
		return 0;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Recipient)) return false;

		Recipient otherRecipient = (Recipient)o;

		RecipientType t = RecipientType.TO;

		switch(type) {

			case TYPE_BCC: t = RecipientType.BCC; break;
			case TYPE_CC:  t = RecipientType.CC; break;

		}

		// Two address-less recipients count as equal whatever their types, while a null address
		// never equals a non-null one.
		if (getAddress() == null) {
			
			if (otherRecipient.getAddress() == null) return true;

			return false;

		}

		// Type t is rebuilt from the int code so it matches what getRecipientType returns for the
		// other object.
		return getAddress().equals(otherRecipient.getAddress()) && t == otherRecipient.getRecipientType();
	}


	public MailAddress getAddress() {
		return address;
	}

	public RecipientType getRecipientType() {
		switch(type) {

			case TYPE_BCC: return RecipientType.BCC;
			case TYPE_CC:  return RecipientType.CC;

		}

		return RecipientType.TO;	
	}
	
}
