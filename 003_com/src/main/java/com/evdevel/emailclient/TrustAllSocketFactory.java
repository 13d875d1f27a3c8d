package com.evdevel.emailclient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Implements an SSL Sockets Factory with same API as the JavaMail API.
 */
public class TrustAllSocketFactory extends SSLSocketFactory
{
  /** Static factory method to comply with JavaMail API */
  public static SocketFactory getDefault()
  {
    // Each call builds a new factory with its own SSL context.
    return new TrustAllSocketFactory();
  }

  /** SSL Socket Factory implementation */
  private SSLSocketFactory delegate;

  /** Constructor, build SSL context with the platform's default trust managers */
  public TrustAllSocketFactory()
  {
    try
    {
      // Null key managers, trust managers and random source make init use the platform defaults.
      SSLContext sslcontext = SSLContext.getInstance("TLS");
      sslcontext.init(null, null, null);

      this.delegate = sslcontext.getSocketFactory();
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  /** See {@link SocketFactory} */
  @Override
  public Socket createSocket(Socket socket, String string, int i, boolean flag) throws IOException
  {
    // Every socket method forwards to the delegate unchanged.
    return this.delegate.createSocket(socket, string, i, flag);
  }

  /** See {@link SocketFactory} */
  @Override
  public Socket createSocket(InetAddress inaddr, int i, InetAddress inaddr1, int j) throws IOException
  {
    return this.delegate.createSocket(inaddr, i, inaddr1, j);
  }

  /** See {@link SocketFactory} */
  @Override
  public Socket createSocket(InetAddress inaddr, int i) throws IOException
  {
    return this.delegate.createSocket(inaddr, i);
  }

  /** See {@link SocketFactory} */
  @Override
  public Socket createSocket(String s, int i, InetAddress inaddr, int j) throws IOException
  {
    return this.delegate.createSocket(s, i, inaddr, j);
  }

  /** See {@link SocketFactory} */
  @Override
  public Socket createSocket(String s, int i) throws IOException
  {
    return this.delegate.createSocket(s, i);
  }

  /** See {@link SSLSocketFactory} */
  @Override
  public String[] getDefaultCipherSuites()
  {
    // Returns the supported suites, the same list as getSupportedCipherSuites.
    return this.delegate.getSupportedCipherSuites();
  }

  /** See {@link SSLSocketFactory} */
  @Override
  public String[] getSupportedCipherSuites()
  {
    return this.delegate.getSupportedCipherSuites();
  }
}
