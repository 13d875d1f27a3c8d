package com.evdevel.db;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.GroupThread;
import com.evdevel.LicenseManager;
import com.evdevel.TaggedValue;
import com.evdevel.awrserver.LockException;
import com.evdevel.awrserver.MessageInputStream;
import com.evdevel.awrserver.db.SQLQuery;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.UserProfile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.logging.Level;

/**
 * This is the remote client that will connect to the server. Instances of this class are tied tightly to the
 * session that owns them, since they deal with issuing commands to the server. As such the code is completely dependent
 * to the package to which it belongs so it should not be generalized.
 */
class RemoteClient
{ 

	private Socket socket = null;
	private ObjectOutputStream output;
	private ObjectInputStream input;
	private String host;
	private int    port;
	private int    retryCount = 0;
	private boolean connected = false;			// true if connected right now
	private boolean pendingConnect = false; // true if received command to connect and was disconnected before connecting 
	private boolean disabled = false;       // true if connection failed 
	private final static boolean autoReconnect = true;
	private int connectionId;              // id of conection 
	private boolean loggedIn = false;

	private static int connectionCounter = 0; // keeps track of number of connections made

	//cached instances of the remote client, one for the main connection and one for the eventmanager connection
	private static RemoteClient instance;
	private static RemoteClient secondaryInstance;

	// time interval in msec between KeepAlive messeges
	private static final long keepAliveInterval = 30 * 1000L;

	// maximum number of reconnect attempts, after which we give up 
	private static final int maxReconnectAttempts = 30;

	//The socket connect has to complete within this timespan
	private static final int connectTimeout = 10 * 1000;

	// thread responsible for KeepAlive messeges 
	private KeepAliveThread keepAliveThread;

	private static final int maxRetries = 9000;
	private static final int shortDelay = 10;
	private static final int longDelay = 100;

	private static final String beginCommand = "begin";

	/**
	 * Returns an instance of this class. If reset is true a reconnection is requested for an already existing instance.
	 */
	static RemoteClient getInstance( Object theOwner, boolean useEventMgrConnection, boolean reset )
	{
		// add a fake first entry so we can get a start time on the first command timing, if such a request will be made
		if ( AbstractApplication.timingSessions.size() == 0 )
		{
			AbstractApplication.timingSessions.add( new AbstractApplication.TimingEntry( "", 0, System.currentTimeMillis( ) ) );
		}

		if (!(theOwner instanceof SessionBase))
		{
			IllegalArgumentException e = new IllegalArgumentException( "Invalid argument type :" + theOwner.getClass() + "." );
			AbstractApplication.log( Level.SEVERE,"Failed creating the remote client : ",e );
			throw e;
		}
		if ( useEventMgrConnection )
		{
			if ( secondaryInstance == null )
			{
				secondaryInstance = new RemoteClient();
			}
			else if ( reset )
			{
				secondaryInstance.requestReconnect();
			}
			secondaryInstance.disabled = false;
			return secondaryInstance;
		}
		else
		{
			if ( instance == null )
			{
				instance = new RemoteClient();
			}
			else if ( reset )
			{
				instance.requestReconnect();
			}
			instance.disabled = false;
			return instance;
		}
	}

	private RemoteClient()
	{
		/* empty */
	}

	void setDisabled( Object theOwner )
	{
		if (!(theOwner instanceof SessionBase))
		{
			IllegalArgumentException e = new IllegalArgumentException( "Invalid argument type :" + theOwner.getClass() + "." );
			AbstractApplication.log( Level.SEVERE,"Failed setting the connection failed status for the remote client: ",e );
			throw e;
		}
		disabled = true;
	}

	void setLoggedIn(Object theOwner, boolean theLoggedIn)
	{
		if (!(theOwner instanceof SessionBase))
		{
			IllegalArgumentException e = new IllegalArgumentException( "Invalid argument type :" + theOwner.getClass() + "." );
			AbstractApplication.log( Level.SEVERE,"Failed setting the logged in status for the remote client: ",e );
			throw e;
		}
		loggedIn = theLoggedIn;
	}

	boolean isLoggedIn(Object theOwner)
	{
		if (!(theOwner instanceof SessionBase))
		{
			IllegalArgumentException e = new IllegalArgumentException( "Invalid argument type :" + theOwner.getClass() + "." );
			AbstractApplication.log( Level.SEVERE,"Failed setting getting logged in status for the remote client: ",e );
			throw e;
		}
		return loggedIn;
	}

	/** 
	 * connect to specific address and port. This is a static method used to check connection only.
	 * @param theHost server ip address
	 * @param thePort server port
	 * @return  the result of the connection test
	 */
	static TaggedValue connect( String theHost, int thePort )
	{
		RemoteClient conn = new RemoteClient();

		TaggedValue retVal = null;
		try
		{
			conn.connectTo( theHost, thePort );
			retVal = new TaggedValue( conn.connected ? 1 : 2, null );
		}
		catch ( UnknownHostException ex )
		{
			retVal = new TaggedValue( 2, ex.getMessage() );
		}
		catch ( SocketException ex )
		{
			retVal = new TaggedValue( 2, ex.getMessage() );
		}
		catch ( IOException ex )
		{
			retVal = new TaggedValue( 2, ex.getMessage() );
		}
		catch ( ConfigurationException ex )
		{
			// status 5 is used when the server refuses the client's IP
			if ( ex.getMessage() != null && ex.GetStatus() == 5 )
				retVal = new TaggedValue( 3, ex.getMessage() );
			else
				retVal = new TaggedValue( 2, ex.getMessage() );
		}
		finally
		{
			try
			{
				conn.quitSession();
			}
			catch ( Throwable ex ) { /* do nothing */ }
			try
			{
				conn.disconnect();
			}
			catch ( Throwable ex ) { /* do nothing */ }
		}

		return retVal;
	}

	synchronized boolean isConnected()
	{
		return connected;
	}

	/**
	 * Connect to specific address and port if not connected. Only sets up the connection. does not authenticate anyone.
	 * @param theHost server ip address
	 * @param thePort server port
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	synchronized void connectTo( String theHost, int thePort ) throws UnknownHostException, IOException, SocketException, ConfigurationException
	{
		establishConnection(theHost,thePort,false);
	}

	//reestablish the connection, which is dropped or not established 
	synchronized void establishConnection( String theHost, int thePort, boolean theReconnect ) 
		throws UnknownHostException, IOException, SocketException, ConfigurationException
	{
		if ( connected )
		{
			// already connected 
			return;
		}

		connected = false;

		host = theHost;
		port = thePort;

		socket = new Socket();
		try
		{
			socket.connect( new InetSocketAddress( InetAddress.getByName( host ), port), connectTimeout );
		}
		catch ( IOException e )
		{
			AbstractApplication.log( Level.INFO,"Cannot connect to "+host+":"+port,e ); 
			throw new ConfigurationException( LocalizedStrings.getString( AbstractApplication.getResourceBundle(), "remote.conn.failed" ),	4 );
		}
		output = new ObjectOutputStream( new BufferedOutputStream( socket.getOutputStream(), bufferSize ) );

		//we generate the connection id here.
		//a new connection gets a new id, a reconnect keeps the old one
		if (!theReconnect)
			connectionId = ++connectionCounter;

		try {

			if (checkIpAllowed())
			{
				this.connected = true;
				this.pendingConnect = false;
				startKeepAlive();
			}

		} catch (java.lang.ClassNotFoundException c) {

			AbstractApplication.log( Level.INFO,"Failed reading server's welcome message at connect : ",c );

		} catch (java.io.EOFException eof) {

			disconnect();
			// the isipallowed has failed
			AbstractApplication.log( Level.INFO,"The command \"is ip allowed\" has failed",eof );
			throw new ConfigurationException( eof.getMessage(), 4 );

		}

	}

	private boolean checkIpAllowed() throws IOException, ClassNotFoundException, ConfigurationException
	{
		final String command = "isIPAllowed";
		writeRequest(command);
		Object response = readResponse();
		if( response instanceof String )
		{
			if (((String)response).equals("NotAllowed"))
			{
				disconnect();
				throw new ConfigurationException( LocalizedStrings.getString( AbstractApplication.getResourceBundle(), "remote.conn.accessdenied" ),
					5 );
			} 
			else
			{
				return true;
			}
		}
		return false;
	}

	//send the quit command and wait for an answer
	synchronized void quitSession() throws ConfigurationException, LockException, ClassNotFoundException, IOException
	{
		if ( isAvailable() )
		{
			sendCommand( "quit", false, null );
		}

	}

	//disconnect the output and socket streams and close the socket.
	synchronized void disconnect()
	{

		connected = false;

		if ( keepAliveThread != null )
			keepAliveThread.stopRunning();

		if (output != null)
		{
			try 
			{
				output.close();
			} catch (Exception egeneral) {
				AbstractApplication.log( Level.INFO,"Failed closing the outputstream at disconnect : ",egeneral );
			}
		}

		//the input stream exists only once a response has been read
		if (input != null)
		{
			try
			{
				input.close();
			} 
			catch (Exception egeneral)
			{
				AbstractApplication.log( Level.INFO,"Failed closing the inputstream at disconnect : ",egeneral );
			}
			finally
			{
				input = null;
			}
		}

		if (socket != null)
		{
			try
			{ 
				socket.close(); 
			}
			catch (Exception egeneral)
			{  
				AbstractApplication.log( Level.INFO,"Failed closing the socket at disconnect : ",egeneral );
			}
		}
	}

	synchronized boolean isAvailable()
	{
		return !disabled && (connected || pendingConnect);
	}

	/**
	 * Sends the command to the server. Handles conection requests, but does not respond to disconnect requests.
	 * Returns the object sent back by the server.
	 */
	synchronized Object sendCommand( String theCommand, boolean retryPossible, DatabaseOperations op ) 
		throws IOException, ClassNotFoundException, LockException, ConfigurationException
	{
		if(!isAvailable()) throw new IOException( "Server comunication interrupted" );

		// connect if requested and not connected
		if ( !connected )
		{
			if( !pendingConnect )
				return null;
			else
			{
				establishConnection(AbstractApplication.GetApplicationServer(),
									AbstractApplication.GetApplicationServerPort(),
									true);
			}
		}

		long startTime = 0;
		long endTime;

		final int retryDelay = retryPossible && theCommand.toLowerCase( ).startsWith( beginCommand ) 
			? longDelay : shortDelay;

		startTime = System.currentTimeMillis( );
		try
		{
			retryCount = 0;
			if( retryPossible )
			{
				Object response = null;
				boolean isErrorRetryable;
				do
				{
					writeRequest( theCommand );
					response = readResponse( );
					if( response instanceof String )
					{
						// KeepAlive responses are returned as they are
						if( response.equals("KeepAlive") )
							return response;

						int failedCode= parseFailedCode( response );

						// the application (8) or project (4) lock could not be acquired
						isErrorRetryable =  failedCode == 8 ||
						failedCode == 4;

						if( isErrorRetryable ) // it is a retryable error
						{
							try
							{
								Thread.sleep( retryDelay );
							}
							catch( InterruptedException e )
							{
								/* do nothing */
							}

							if( retryCount >= maxRetries ) // have we reached the maximum number of retries ?
							{
								throw new LockException( "Reached the maximum number of retries when trying to run "
									+ "command '" + theCommand + "': "
									+ " failed to acquire the "
									+ ( failedCode == 8 ? "application" : "project" ) 
									+ " lock" );
							}
							retryCount++;
						} 
						else 
						{// not retryable or succesful command  
							if (failedCode == 15 )// not logged in: authenticate or continue to return at the end
							{ 
								// Reopen the user session automatically if the profile is available.
								
								UserProfile profile = AbstractApplication.GetUserProfile();
								boolean okLogin = true;
								if ( profile != null )
								{
									Object loginResponse = null;
									try
									{
										//prepare login command and append client version
										String loginCommand = "login " + AbstractApplication.GetClientDbVersion() + "|" 
																+ AbstractApplication.GetAppVersion() 
																+ '\t' + profile.GetUserName() + '\t' 
																+ profile.GetEncPassword() + '\t' 
																+ LicenseManager.getLicenseId( );
										loginResponse = sendCommand(loginCommand, true, null);
															
									} catch ( Exception e )
									{
										okLogin = false;
									}
									if ( loginResponse == null )
									{
										okLogin = false;
									}
									else if ( !( loginResponse instanceof ServerAccessData ) )
									{
										okLogin = false;
									}
									else if ( ((ServerAccessData)loginResponse).GetErrorMessage() != null )
									{
										okLogin = false;
									}
									
									if (okLogin)
									{
										if( AbstractApplication.GetCurrentProject() != null )
										{
											String prjName = AbstractApplication.GetCurrentProject().getProjectName();
											
											// reopen the current project after logging in again
											AbstractApplication.GetCurrentProject().GetProjectStorage().openProject( prjName, false, 
											AbstractApplication.GetCurrentProject());
										}
										return sendCommand( theCommand, retryPossible, op );
									}
								}
							}
							
							// not retryable
							break;
						} 
					} // if instanceof
					else
					{
						// not a String, so a command result
						
						if(response == null)
							throw new IOException( "Server comunication interrupted" );

						break;
					}
				} // do

				while (isErrorRetryable); 	// do while retriable

				return response;
			}
			else
			{ //  if retryPossible

				writeRequest( theCommand );
				Object response = readResponse( ); 

				if( response instanceof String )
				{
					// KeepAlive responses are returned as they are
					if( response.equals("KeepAlive") )
						return response;

					int code= parseFailedCode( response );
		
					if (code == 15 )
					{
						// Reopen the user session automatically if the profile is available.
				
						UserProfile profile = AbstractApplication.GetUserProfile();
						boolean okLogin = true;
						if ( profile != null )
						{
							Object loginResponse = null;
							try
							{
								//prepare login command and append client version
								String loginCommand = "login " + AbstractApplication.GetClientDbVersion() + "|" 
														+ AbstractApplication.GetAppVersion() 
														+ '\t' + profile.GetUserName() + '\t' 
														+ profile.GetEncPassword() + '\t'
														+ LicenseManager.getLicenseId( );
								loginResponse = sendCommand(loginCommand, true, null);				
							} catch ( Exception e )
							{
								okLogin = false;
							}
							if ( loginResponse == null )
							{
								okLogin = false;
							}
							else if ( !( loginResponse instanceof ServerAccessData ) )
							{
								okLogin = false;
							}
							else if ( ((ServerAccessData)loginResponse).GetErrorMessage() != null )
							{
								okLogin = false;
							}
							
							if (okLogin)
							{
								if( AbstractApplication.GetCurrentProject() != null )
								{
									String prjName = AbstractApplication.GetCurrentProject().getProjectName();

									// reopen the current project after logging in again
									AbstractApplication.GetCurrentProject().GetProjectStorage().openProject( prjName, false, 
									AbstractApplication.GetCurrentProject());
								}
								
								return sendCommand( theCommand, retryPossible, op );
							}
						}
					}
				}

				return response;
			}
		}
		// if there was an I/O error and we cannot reconnect consider that
		// the login has failed 
		catch ( IOException e )
		{
			disconnect();

			if ( !reconnect( e ) )
			{
				throw new ConfigurationException( 
					e.getMessage(), 4 );
			}
			return sendCommand( theCommand, retryPossible, op);
		}
		finally 
		{
			endTime = System.currentTimeMillis();

			if ( AbstractApplication.timingEnabled )
			{
				AbstractApplication.timingSessions.add (
					new AbstractApplication.TimingEntry( theCommand, startTime, endTime ) );	
			}
		}
	}

	synchronized Object executeQuery( SQLQuery query, DatabaseOperations op ) 
		throws IOException, ClassNotFoundException, LockException, ConfigurationException
	{
		if ( !connected )
		{
			if ( !pendingConnect )
				return null;
			else
			{
				establishConnection(AbstractApplication.GetApplicationServer(),
									AbstractApplication.GetApplicationServerPort(),
									true);
			}
		}

		long startTime = 0;
		long endTime;

		startTime = System.currentTimeMillis( );
		try
		{
			AbstractResultSet rs = query.GetResultSet();

			if ( rs != null )
			{
				query.SetResultSet( new ResultSet() );
			}

			writeRequest( query );

			Object response = readResponse( ); 

			if ( response == null )
			{
				throw new IOException( "Server comunication interrupted" );
			}

			if ( response instanceof String )
			{
				int code = parseFailedCode( response );

				if ( code != 15 )
				{
					return response;
				}

				// Reopen the user session automatically if the profile is available.

				UserProfile profile = AbstractApplication.GetUserProfile( );
				boolean okLogin = true;

				if ( profile != null )
				{
					Object response2 = null;

					try
					{
						//prepare login command and append client version
						String loginCommand = "login " + AbstractApplication.GetClientDbVersion() + "|" 
												+ AbstractApplication.GetAppVersion() 
												+ '\t' + profile.GetUserName() + '\t' 
												+ profile.GetEncPassword() + '\t' 
												+ LicenseManager.getLicenseId( );
						response2 = sendCommand(loginCommand, true, null);
					}
					catch ( Exception e )
					{
						okLogin = false;
					}

					if ( response2 == null )
					{
						okLogin = false;
					}
					else if ( !( response2 instanceof ServerAccessData ) )
					{
						okLogin = false;
					}
					else if ( ((ServerAccessData)response2).GetErrorMessage() != null )
					{
						okLogin = false;
					}

					if ( okLogin )
					{
						if ( AbstractApplication.GetCurrentProject( ) != null )
						{
							// reopen the current project after logging in again

							String prjName = AbstractApplication.GetCurrentProject( ).getProjectName( );

							AbstractApplication.GetCurrentProject().GetProjectStorage( ).openProject( 
								prjName, false, AbstractApplication.GetCurrentProject( ) );
						}

						// let the operations object restore its state after the new login
						// (isFileMissing: a lock is held; isDirty: it is exclusive; reconnect takes it again)
						if ( op != null && op.isFileMissing() )
						{
							op.reconnect( op.isDirty() );
						}

						return executeQuery( query, op );
					}
				}
			}
			else if( response instanceof ResultSet )
			{
				Vector tuples = ((ResultSet)response).GetRows();
				while (tuples.size()>0)
				{
					rs.newrow((String[])tuples.remove(0));
				}
				return rs;
			}

			return response;

		}
		catch ( IOException e )
		{
			if(e instanceof InvalidClassException)
				AbstractApplication.log( Level.SEVERE, e.getMessage() );
			
			disconnect();

			if ( !reconnect( e ) )
			{
				throw new ConfigurationException( 
					e.getMessage(), 4 );
			}

			return executeQuery( query, op );
		}
		finally 
		{
			endTime = System.currentTimeMillis();

			if ( AbstractApplication.timingEnabled )
			{
				AbstractApplication.timingSessions.add (
					new AbstractApplication.TimingEntry(query.toString(), startTime, endTime ) );	
			}
		}
	}

	private synchronized boolean reconnect( Exception e )
	{
		AbstractApplication.log( Level.INFO, "Connection failed. Trying to reconnect...", e );

		if ( isConnected( ) )
		{
			return true;
		}

		for ( int i = 0; i < maxReconnectAttempts; i++ )
		{
			try
			{
				establishConnection( host, port, true );
				if ( loginAndOpenProject( ) )
				{
					AbstractApplication.log( Level.INFO, "Reconnect successful... " );
					if ( AbstractApplication.GetCurrentProject( ) != null )
					{
						// reopen the current project after reconnecting

						String prjName = AbstractApplication.GetCurrentProject( ).getProjectName( );

						AbstractApplication.GetCurrentProject().GetProjectStorage( ).openProject( 
							prjName, false, AbstractApplication.GetCurrentProject( ) );
					}
					AbstractApplication.log( Level.INFO, "Opened project after reconnect... " );
					return true;
				}
			}
			catch ( Exception e2 )
			{
				AbstractApplication.log( Level.INFO, "Reconnect failed... " + i, e2 );
			}
			try
			{
				Thread.sleep( 10 * 1000 );
			}
			catch ( InterruptedException e1 )
			{
				e1.printStackTrace( );
			}
		}

		return false;
	}

	private boolean loginAndOpenProject( ) throws ConfigurationException
	{
		UserProfile profile = AbstractApplication.GetUserProfile( );
		boolean okLogin = true;

		if ( profile != null )
		{
			Object response = null;
			//prepare login command and append client version
			String loginCommand = "login " + AbstractApplication.GetClientDbVersion() + "|" 
									+ AbstractApplication.GetAppVersion() + '\t' 
									+ profile.GetUserName() + '\t' 
									+ profile.GetEncPassword() + '\t' + LicenseManager.getLicenseId( );

			try
			{
				response = sendCommand( loginCommand, true, null );
			}
			catch ( Exception e )
			{
				AbstractApplication.log( Level.INFO, "Error running login command: " + loginCommand, e );
				okLogin = false;
			}

			if ( response == null )
			{
				okLogin = false;
			}
			else if ( response instanceof String && response.toString( ).contains("already logged in" ))
			{
				return true;
			}
			else if ( !( response instanceof ServerAccessData ) )
			{
				okLogin = false;
			}
			else if ( ((ServerAccessData)response).GetErrorMessage() != null )
			{
				okLogin = false;
			}

			if ( okLogin )
			{
				if ( AbstractApplication.GetCurrentProject() != null )
				{
					String prjName = AbstractApplication.GetCurrentProject().getProjectName( );

					String openProject = "open " + prjName;
					try
					{
						response = sendCommand( openProject, false, null );
					}
					catch ( Exception e )
					{
						AbstractApplication.log( Level.INFO, "Error running open project command: " + openProject, e );
						return false;
					}

					if ( response instanceof String && ( ( String ) response ).equals( "OK" ) )
					{
						return true;
					}
				}
				else
				{
					return true;
				}
			}
		}

		return false;
	}

	private void writeRequest( Object command ) throws IOException, ClassNotFoundException, ConfigurationException
	{
		if ( output == null )
		{
			throw new ConfigurationException( "not connected", 4 );
		}

		try
		{
			output.reset();
			output.writeObject( command );
			output.flush();	
		}
		catch ( SocketException e )
		{
			disconnect();

			if ( !reconnect( e ) )
			{
				throw new ConfigurationException( 
					e.getMessage(), 4 );
			}

			writeRequest( command );
		}
		catch ( SocketTimeoutException e )
		{
			disconnect();

			if ( !reconnect( e ) )
			{
				throw new ConfigurationException( 
					e.getMessage(), 4 );
			}

			writeRequest( command );
		}
		catch ( EOFException e )
		{
			disconnect();
			if ( !reconnect( e ) )
			{
				throw new ConfigurationException( 
					e.getMessage(), 4 );
			}
			writeRequest( command );
		}
	}


	/**
	 * Requests a (re)connection the remote server. Only used in case the server has been previously disconnected without
	 * receiving a quit command.
	 */
	void requestReconnect()
	{
		if ( ! connected ) pendingConnect = true;
	}

	/**
	 * Reads the result of a command from the server. The result can be a String, an AbstractResultSet or an Object, ClassNotFound is thrown 
	 * if the result is of another Type; an object of a class that no message carries is refused unread (InvalidClassException)  
	 */
	private Object readResponse( ) throws IOException, ClassNotFoundException, ConfigurationException
	{ 
		//this assures an objectinputstream is always constructed after the socket
		//to avoid infinite deadlocks. The stream blocks until the corresponding 
		//objectoutputstream on the other side has written at least the stream header 
		//to the underlying stream.
		if (input==null)
			input = new MessageInputStream( new BufferedInputStream( socket.getInputStream(), bufferSize ) );
		return (input != null)? input.readUnshared() : null;
	}

	/**
	 * returns the id of this connection. ConnectionIds for each consecutive connections are different
	 * @return
	 */
	int getConnectionId()
	{
		return connectionId;
	}

	String getHost()
	{
		return host;
	}

	int getPort()
	{
		return port;
	}

	//returns the numeric code that follows "Failed" in the response, or -1
	final static synchronized int parseFailedCode( Object inputstring )
	{
		String msg = (String)inputstring;
		int result = msg.indexOf("Failed");

		if ( result == 0 )
		{
			result += "Failed".length() + 1;
			int space = msg.indexOf(' ', result );
			if ( space == -1 ) 
			{
				space = msg.length();
			}
			String id = msg.substring( result, space );
			try 
			{
				return Integer.parseInt(id);
			}
			catch ( NumberFormatException nfe )
			{
				return -1;
			}
		}
		else
		{
			return -1; //command succesful or failed with non-Command code.
		}

	}

	public static final int bufferSize = 1024 * 1024;

	/**
	 * sends a KeepAlive message each keepAliveInterval msec to prevent the server from
	 * disconnecting because of inactiviti
	 */
	void startKeepAlive()
	{
		keepAliveThread = new KeepAliveThread();
		keepAliveThread.start();
	}

	/**
	 * thread responsible for KeepAlive messages
	 */
	class KeepAliveThread extends GroupThread
	{
		private boolean running = true;

		@Override
		public void run()
		{
			while( running )
			{
				try
				{
					Thread.sleep( keepAliveInterval );
					if ( running )
					{
						sendCommand("KeepAlive",false, null);
					}
				}
				catch( ConfigurationException e )
				{
					AbstractProject.setConfigurationError( e );
					break;
				}
				catch ( Exception e ) 
				{
					break;
				}
			}
		}

		public void stopRunning()
		{
			running = false;
		}
	}


}
