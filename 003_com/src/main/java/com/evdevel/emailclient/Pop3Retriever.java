package com.evdevel.emailclient;

/**
 * Reads an account's mail from a POP3 server.
 */
public class Pop3Retriever extends JavaMailRetriever
{
	public Pop3Retriever() throws InstantiationException
	{
		super();
	}

	protected String getProtocol(boolean isSSL)
	{
		// "pop3s" is the JavaMail provider for POP3 over SSL.
		return isSSL ? "pop3s" : "pop3";
	}
}
