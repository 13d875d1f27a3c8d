package com.evdevel.emailclient;

/**
 * Reads an account's mail from the INBOX of an IMAP server.
 */
public class ImapRetriever extends JavaMailRetriever
{
	public ImapRetriever() throws InstantiationException
	{
		super();
	}

	protected String getProtocol(boolean isSSL)
	{
		// "imaps" is the JavaMail provider for IMAP over SSL.
		return isSSL ? "imaps" : "imap";
	}
}
