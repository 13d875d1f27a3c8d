/*
 * Describes one mail folder as a read-only record of its owner address, server path, message
 * count, type and position, and turns its type into a display label and a status code. Two shared
 * placeholder folders, Trash and Sent, are built lazily and handed out as the same instance on
 * each call.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

/**
 * a class for mantaining information about a mail folder
 */
public class MailFolder {
	
	private String domain;
	private String localPart;
	private String serverPath;
	private int messageCount;
	/**
	 * One of the TYPE_ constants; toString and getStatusCode branch on it.
	 */
	private int folderType;
	private int position;
	private boolean selectable;
	
	private static MailFolder trashFolder = null;
	private static MailFolder sentFolder = null;
	
	public static final int TYPE_INBOX = 0;
	public static final int TYPE_OUTBOX = 1;
	public static final int TYPE_DRAFTS = 2;
	public static final int TYPE_SENT = 3;
	public static final int TYPE_TRASH = 4;

	public static final int STATUS_INBOX = -2;
	public static final int STATUS_OUTBOX = -3;
	public static final int STATUS_SENT = -4;
	public static final int STATUS_TRASH = -5;
	
	public static final int SORT_ASCENDING = 0;
	public static final int SORT_DESCENDING = 1;

			
	public MailFolder(String domain, String localPart, String serverPath, int messageCount, int folderType, int position, boolean selectable) {
		this.domain = domain;
		this.localPart = localPart;
		this.serverPath = serverPath;
		this.messageCount = messageCount;
		this.folderType = folderType;
		this.position = position;
		this.selectable = selectable;
		
	}
	
	public String getDomain() {
		return domain;
	}

	public String getLocalPart() {
		return localPart;
	}

	public String getServerPath() {
		return serverPath;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public int getFolderType() {
		return folderType;
	}

	public int getPosition() {
		return position;
	}

	public boolean isSelectable() {
		return selectable;
	}
	
	/**
	 * Maps the folder type to a STATUS_ constant through the switch; any type without a case,
	 * unknown values included, returns -1.
	 */
	public int getStatusCode()
	{
		int toReturn = -1;
		switch (getFolderType())
		{
		case TYPE_INBOX: toReturn = MailFolder.STATUS_INBOX; break;
		case TYPE_OUTBOX: toReturn = MailFolder.STATUS_OUTBOX; break;
		case TYPE_DRAFTS: toReturn = MailFolder.STATUS_SENT; break;
		case TYPE_TRASH: toReturn = MailFolder.STATUS_TRASH; break;
		}
		
		return toReturn;
	}
	
	@Override
	public String toString()
	{
		// Sent and Trash show only their localized name; every other type is labeled as an inbox
		// followed by its address.
		if (getFolderType() == MailFolder.TYPE_SENT)
		{
			return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"email.pop.sent");
		}			
		else if (getFolderType() == MailFolder.TYPE_TRASH)
		{
			return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"trash");
		}
		StringBuilder builder = new StringBuilder("");
		builder.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.inbox") + " (");
		builder.append(localPart.indexOf("@") == -1 ? localPart + "@" + domain : localPart);
		builder.append(")");
		return builder.toString();
	}
	
		
	/**
	 * Returns the shared Trash folder, creating it on first use.
	 */
	public static MailFolder getTrashFolder()
	{
		// The placeholder keeps the localized label in its domain field, has no local part or
		// path, a count of 0 and cannot be selected; later calls reuse it.
		if (trashFolder == null)
			trashFolder = new MailFolder(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"trash"), "", "", 0, MailFolder.TYPE_TRASH, 0, false);
		return trashFolder;
	}
	
	/**
	 * Returns the shared Sent folder, creating it on first use.
	 */
	public static MailFolder getSentFolder()
	{
		if (sentFolder == null)
			sentFolder = new MailFolder(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.sent"), "", "", 0, MailFolder.TYPE_SENT, 0, false);
		return sentFolder;
	}
}
