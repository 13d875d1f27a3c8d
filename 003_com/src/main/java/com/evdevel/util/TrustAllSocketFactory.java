package com.evdevel.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ControllerThreadSocketFactory;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * This class is meant to be registered into HttpClient's protocol registry so that SSL connections won't fail when a
 * server hosting a page uses a self-signed certificate
 * 
 */
public class TrustAllSocketFactory implements ProtocolSocketFactory
{

	// the same socket factory for all the sockets
	private static SSLContext sharedContext = null;

	// Create a context without any kind of certificate checking
	private static SSLContext createTrustAllContext()
	{

		SSLContext context = null;

		// set up a TrustManager that trusts everything
		try
		{
			// create a trust manager that does not validate certificate chains
			TrustManager[] trustAllCerts = new TrustManager[1];
			trustAllCerts[0] = new DefaultTrustManager();

			context = SSLContext.getInstance("TLS");

			// A null KeyManager array and a null SecureRandom make init use the default key
			// managers and randomness source.
			context.init(null, trustAllCerts, null);
		}
		catch (Exception ex)
		{
			// Any setup failure becomes an unchecked IllegalStateException that carries only the
			// message, not the cause.
			throw new IllegalStateException(ex.getMessage());
		}

		return context;
	}

	// Get one and only shared context
	private static SSLContext getSharedContext()
	{
		// The lazy creation is unsynchronized. Two threads may each build a context, and either
		// one works.
		if (sharedContext == null)
		{
			sharedContext = createTrustAllContext();
		}

		return sharedContext;
	}

	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort, HttpConnectionParams params)
			throws IOException, UnknownHostException, ConnectTimeoutException
	{
		if (params == null)
		{
			throw new IllegalArgumentException("Parameters can not be null");
		}
		int timeout = params.getConnectionTimeout();
		// A timeout of 0 means no limit, so the socket is opened directly. A positive value, in
		// milliseconds, is enforced by ControllerThreadSocketFactory.
		if (timeout == 0)
		{
			return createSocket(host, port, clientHost, clientPort);
		}
		else
		{
			return ControllerThreadSocketFactory.createSocket(this, host, port, clientHost, clientPort, timeout);
		}

	}

	public Socket createSocket(final String host, final int port, final InetAddress localAddress, final int localPort)
			throws IOException, UnknownHostException
	{
		return getSharedContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException
	{
		return getSharedContext().getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
			UnknownHostException
	{

		// Layers TLS over an already connected socket. With autoClose true, closing the result
		// also closes socket.
		return getSharedContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}

}
