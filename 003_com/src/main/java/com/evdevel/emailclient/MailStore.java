/*
 * Declares the operations a mail store offers: logging in with host, user, password, port and SSL
 * flag, then counting, reading, finding, deleting and expunging messages by number, and
 * disconnecting. A store may be linked to a parent store through setParent, and subclasses can
 * track connection state in the shared connected flag.
 */
package com.evdevel.emailclient;

import java.io.IOException;
import java.util.Vector;

public abstract class MailStore
{
	protected MailStore	parent;
	protected boolean	connected	= false;

	public MailStore() throws InstantiationException
	{
	}

	public abstract void login(String aHost, String aUser, String aPassword, int aPort, boolean isSSL) throws IOException, MailProtocolException;

	public void setParent(MailStore anEmailStore)
	{
		parent = anEmailStore;
	}

	public MailStore getParent()
	{
		return parent;
	}

	public abstract void disconnect() throws IOException, MailProtocolException;

	public abstract EmailMessage getMessage(int aMessageNr) throws IOException, MailProtocolException;

	public abstract int getMessageCount() throws IOException, MailProtocolException;

	public abstract int getNewCount() throws IOException, MailProtocolException;

	public abstract Vector getMessageList( boolean aChecked);

	public abstract void expunge() throws IOException, MailProtocolException;

	public abstract EmailMessage findMessage(int start, int end) throws IOException, MailProtocolException;

	public abstract void deleteMessage(int number) throws IOException, MailProtocolException;

	public abstract String getRawMessage(int aMessageNr) throws IOException, MailProtocolException;
}
