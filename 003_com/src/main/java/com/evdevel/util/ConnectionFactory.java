package com.evdevel.util;

import java.security.NoSuchAlgorithmException;

/**
 * Factory for creating {@link RemoteTransport} objects
 * 
 */
public class ConnectionFactory
{
	/**
	 * Create a {@link RemoteTransport} which has the type specified in the transfer protocol
	 * 
	 * @param host the ftp host
	 * @param port the port used for this connection
	 * @param user user name
	 * @param password password
	 * @param proxyMode defines the type of proxy to be used
	 * @param useProxy defines wether the connection will be made using a proxy or not
	 * @param proxyHost the proxy host
	 * @param proxyPort the proxy port
	 * @param proxyUser the username for the proxy
	 * @param proxyPassword the password for the proxy
	 * @param proxyType the type of the proxy, socks(5 or 4), http
	 * @param controlTimeout the timeout for connect/disconnect, send command , quit
	 * @param dataTimeout timeout for uploading data
	 * @param maxRetries the maximum number of connection retries
	 * @param retryInterval the time between retries
	 * @param protocol the transfer protocol; 0, 2 and 3 use an FTP connection, any other value an SFTP connection
	 * @param strictMode the connection mode passed to the FTP connection
	 * @return the created RemoteTransport, or null if it could not be created
	 */
	public static RemoteTransport createTransport(String host, int port, String user, String password, int proxyMode,
			boolean useProxy, String proxyHost, int proxyPort, String proxyUser, String proxyPassword, int proxyType,
			int controlTimeout, int dataTimeout, int maxRetries, int retryInterval, int protocol, boolean strictMode)
	{
		// Stays null when the FTP connection cannot be built because a required algorithm is
		// missing. Callers must expect a null result.
		RemoteTransport transport = null;

		// Protocols 0, 2 and 3 select FTP. Every other value, negative ones included, selects
		// SFTP.
		if (protocol == 0 || protocol == 3 || protocol == 2)
		{
			try
			{
				transport = new FtpConnection(host, port, user, password, proxyMode, useProxy, proxyHost, proxyPort,
						proxyUser, proxyPassword, proxyType, controlTimeout, dataTimeout, maxRetries, retryInterval,
						strictMode, protocol);
			}
			catch (NoSuchAlgorithmException e)
			{
				// no transport is created
			}
		}
		else
		{
			// The SFTP connection gets no proxy settings, strictMode or protocol. Those values
			// only reach the FTP connection.
			transport = new SftpConnection(host, port, user, password, controlTimeout, dataTimeout, maxRetries,
					retryInterval);

		}
		return transport;
	}
}
