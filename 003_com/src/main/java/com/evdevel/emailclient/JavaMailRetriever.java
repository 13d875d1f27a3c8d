package com.evdevel.emailclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Reads the INBOX of a mail account through JavaMail; the subclasses name the protocol (POP3 or
 * IMAP). Messages are numbered from 1 as on the server.
 */
abstract class JavaMailRetriever extends MailStore
{
	private Store store;

	private Folder inbox;

	JavaMailRetriever() throws InstantiationException
	{
		super();
	}

	/**
	 * The JavaMail protocol name, with or without SSL.
	 */
	protected abstract String getProtocol(boolean isSSL);

	public void login(String aHost, String aUser, String aPassword, int aPort, boolean isSSL)
		throws IOException, MailProtocolException
	{
		try
		{
			// A new session is made on each login. Host, port and user come from connect, not from
			// properties.
			Session session = Session.getInstance(new Properties());
			store = session.getStore(getProtocol(isSSL));
			// A port of 0 or less becomes -1, which JavaMail takes as the protocol's default port.
			store.connect(aHost, aPort > 0 ? aPort : -1, aUser, aPassword);
			inbox = store.getFolder("INBOX");
			// Read-write is needed to set the DELETED flag and to expunge on close.
			inbox.open(Folder.READ_WRITE);
			// Set only after the inbox is open; a failure before this leaves the flag unchanged.
			connected = true;
		}
		catch (MessagingException e)
		{
			throw new MailProtocolException(e);
		}
	}

	public void disconnect() throws IOException, MailProtocolException
	{
		// Closing without expunge leaves messages flagged deleted on the server.
		close(false);
	}

	private void close(boolean expunge) throws MailProtocolException
	{
		try
		{
			// The inbox may never have been opened, or may already be closed.
			if (inbox != null && inbox.isOpen())
			{
				inbox.close(expunge);
			}
			if (store != null)
			{
				store.close();
			}
			connected = false;
		}
		catch (MessagingException e)
		{
			throw new MailProtocolException(e);
		}
	}

	private Message message(int aMessageNr) throws MailProtocolException
	{
		if (!connected)
		{
			throw new MailProtocolException("Not connected");
		}
		try
		{
			return inbox.getMessage(aMessageNr);
		}
		catch (MessagingException e)
		{
			throw new MailProtocolException(e);
		}
	}

	public String getRawMessage(int aMessageNr) throws IOException, MailProtocolException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			message(aMessageNr).writeTo(out);
		}
		catch (MessagingException e)
		{
			throw new MailProtocolException(e);
		}
		// ISO-8859-1 maps each byte to one char, so the raw bytes pass through unchanged whatever
		// the message's charset.
		return new String(out.toByteArray(), "ISO-8859-1");
	}

	public EmailMessage getMessage(int aMessageNr) throws IOException, MailProtocolException
	{
		// Splits on CRLF or LF, and -1 keeps trailing empty lines.
		String[] lines = getRawMessage(aMessageNr).split("\r?\n", -1);
		EmailMessage result = new EmailMessage(lines);
		result.setIndex(aMessageNr);
		return result;
	}

	public int getMessageCount() throws IOException, MailProtocolException
	{
		try
		{
			// When not connected, the count is 0 and no exception is thrown.
			return connected ? inbox.getMessageCount() : 0;
		}
		catch (MessagingException e)
		{
			throw new MailProtocolException(e);
		}
	}

	public int getNewCount() throws IOException, MailProtocolException
	{
		try
		{
			return connected ? inbox.getNewMessageCount() : 0;
		}
		catch (MessagingException e)
		{
			throw new MailProtocolException(e);
		}
	}

	/**
	 * The numbers of the messages on the server (Integer), or none when no fetch is needed.
	 */
	public Vector getMessageList(boolean aChecked)
	{
		Vector list = new Vector();
		if (!aChecked || !connected)
		{
			return list;
		}
		try
		{
			int count = inbox.getMessageCount();
			// Numbers run from 1 to count inclusive, as the server numbers them.
			for (int i = 1; i <= count; i++)
			{
				list.add(Integer.valueOf(i));
			}
		}
		catch (MessagingException e)
		{
			// an unreadable folder has no messages to fetch
		}
		return list;
	}

	/**
	 * Removes the messages marked deleted and ends the session.
	 */
	public void expunge() throws IOException, MailProtocolException
	{
		close(true);
	}

	/**
	 * The first message numbered from start to end, null if there is none.
	 */
	public EmailMessage findMessage(int start, int end) throws IOException, MailProtocolException
	{
		// Returns message max(start, 1) when it is within min(end, count). With start 0, end 10
		// and 3 messages, that is message 1; with start 5 it is null.
		int last = Math.min(end, getMessageCount());
		for (int i = Math.max(start, 1); i <= last; i++)
		{
			return getMessage(i);
		}
		return null;
	}

	public void deleteMessage(int number) throws IOException, MailProtocolException
	{
		try
		{
			// Only flags the message; it is removed at expunge().
			message(number).setFlag(Flags.Flag.DELETED, true);
		}
		catch (MessagingException e)
		{
			throw new MailProtocolException(e);
		}
	}
}
