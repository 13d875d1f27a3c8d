/*
 * Serves one client socket on its own thread. The constructor sets a 500 ms read timeout and takes
 * a per-thread id. run then checks the client address, sends the session's opening reply, and
 * loops reading requests. String commands go to the session's execute, and SQL query objects go to
 * processCommand. Each reply is written back through send. When the loop ends, cleanup closes the
 * streams and the socket and releases whatever the registry, the application manager and the
 * session hold for that id.
 */
package com.evdevel.awrserver.server;

import com.evdevel.ConfigurationException;
import com.evdevel.GroupThread;
import com.evdevel.awrserver.MessageInputStream;
import com.evdevel.awrserver.application.ApplicationManager;
import com.evdevel.awrserver.db.SQLCrossMonthQuery;
import com.evdevel.awrserver.db.SQLQuery;
import com.evdevel.awrserver.registry.ProjectManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

/**
 * Serves a single client connection.
 */
class ServerThread extends GroupThread
{
	private Socket socket = null;
	private ProjectManager registry = null;
	private ApplicationManager applications = null;
	private String configName;
	private ServerConfig config;
	
	/**
	 * Shared by all instances; each new thread takes the next value as its id, so the first thread
	 * gets 1.
	 */
	private static int threadCounter = 0;
	
	private ObjectOutputStream output;
	
	private ClientSession session;
	private Integer threadId;
	private ObjectInputStream input;
	
	/**
	 * With the 500 ms socket timeout, 120 consecutive timeouts mean about 60 seconds without input
	 * before the client is dropped.
	 */
	private static final int MAX_TIMEOUTS = 120;
	
	public static final int BUFFER_SIZE = 1048576;
	
	
	ServerThread(Socket socket, String configName, ProjectManager registry, ApplicationManager applications, ServerConfig config)
	{
		this.socket = socket;
		
		try
		{
			// Makes readObject throw SocketTimeoutException after 500 ms, so the loop can recheck
			// ServerService.isRunning and count idle time.
			this.socket.setSoTimeout(500);
		}
		catch (SocketException e) 
		{
			//ignore
		}
		
		this.configName = configName;
		this.registry = registry;
		this.applications = applications;
		this.config = config;
		
		// The id is the key under which cleanup closes projects, releases the application lock and
		// identifies the session.
		threadId = ++threadCounter;
		
		ServerApplication.log(Level.CONFIG, "Server thread started");
	}
	
	
	private void send(Object o) throws IOException
	{
		// Created lazily, so the object stream header goes out with the first reply.
		if(output == null)
			output = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream(), BUFFER_SIZE));
		
		// writeUnshared followed by reset keeps no back-references to earlier replies, so each
		// reply is serialized in full; flush pushes it past the 1 MiB buffer at once.
		output.writeUnshared(o);
		output.flush();
		output.reset();
	}
	
	
	public void run()
	{	
		try
		{
			// Got connection from client.
			
			// Setup message stream; an object of a class that no message carries is refused unread.
			input = new MessageInputStream(new BufferedInputStream(socket.getInputStream(), BUFFER_SIZE));
			
			session = new ClientSession(threadId, configName, registry, applications, socket.getInetAddress().getHostAddress());
			
			Object session_data = null;
			boolean session_refused = false;
			
			// A refused client still receives "NotAllowed", but session_refused keeps the request
			// loop from running.
			if (!config.isAllowed(InetAddress.getAllByName(socket.getInetAddress().getHostAddress())))
			{
				session_refused = true;
				session_data = "NotAllowed";
			}
			else
			{
				// execute(null) yields the session's greeting that is sent before any request is
				// served.
				session_data = session.execute(null);
			}
			
			// Reads at most one object before replying; if none arrives within 500 ms the timeout
			// is ignored.
			try
			{
				// Skip the first input (if any)
				input.readObject();
			}
			catch (SocketTimeoutException e)
			{
				//ignore input timeout
			}
			
			send(session_data);
			
			int timeoutCounter = 0;
			
			// Client good to go!
			while (!session_refused && ServerService.isRunning())
			{
				Object inputObj;
				
				try 
				{ 
					inputObj = input.readObject(); 
				}
				catch (SocketTimeoutException e)
				{
					// For example, the 121st timeout in a row logs the timeout against this id and
					// ends the loop.
					if (++timeoutCounter > MAX_TIMEOUTS) 
					{
						registry.logClientTimeout(threadId);
						break;		
					}
					continue;
				}
				
				// Any received object restarts the idle count.
				timeoutCounter = 0;
				
				if(inputObj == null)
					break;

				Object retVal = null;
				
				if (inputObj instanceof String)
				{
					String cmd = (String)inputObj;
					
					if (cmd.equals("KeepAlive"))
					{
						// Answered here without reaching the session or logging memory usage.
						send("KeepAlive");
						continue;
					}
					
					retVal = session.execute(cmd);
				}
				else if (inputObj instanceof SQLCrossMonthQuery)
				{
					// Tested before SQLQuery, so an object that matches both tests is routed to
					// "dateSql".
					SQLCrossMonthQuery query = (SQLCrossMonthQuery) inputObj;
					retVal = session.processCommand("dateSql", query);
				}
				else if (inputObj instanceof SQLQuery)
				{
					SQLQuery query = (SQLQuery) inputObj;
					retVal = session.processCommand("sql", query);
				}
				else
				{
					// retVal stays null here, so null is sent and the loop ends.
					ServerApplication.log(Level.INFO, "Server thread encountered an unexpected input type: " + inputObj.getClass());
				}
				
				// A null reply or "Bye" is still sent to the client before the loop exits.
				boolean finish = retVal == null || (retVal instanceof String && retVal.equals("Bye"));
				    
				send(retVal);
				
				ServerApplication.logMemoryUsage();
				
				if(finish)
					break;
			}
			
			// Client exiting
			if (ServerService.isRunning())
				ServerApplication.log(Level.FINE, "Server thread finished");
		}
		catch (SocketException e)
		{
			ServerApplication.log(Level.FINE, "Server thread could not receive data from client (connection reset by peer): ", e);
		}
		catch (IOException e)
		{
			ServerApplication.log(Level.FINE, "Server thread encountered an error: ", e);
		}
		catch (ClassNotFoundException e)
		{
			ServerApplication.log(Level.INFO, "Server thread encountered an error: ", e);
		}
		catch (Exception e)
		{
			ServerApplication.log(Level.INFO, "Server thread encountered an error: ", e);
		}
		finally
		{
			// Runs on every exit path, including refusal, timeout and exceptions.
			cleanup();
		}
	}
	
	
	/**
	 * Called at the end of the thread to clean up resources.
	 */
	void cleanup()
	{
		// Cleanup any resources
		if (output != null)
		{
			try 
			{ 
				output.close();
			} 
			catch (IOException e) 
			{
				ServerApplication.log(Level.INFO, "Server thread failed to close output stream: ", e);
			}
		}
		
		if (input != null)
		{
			try 
			{
				input.close();			
			}
			catch (IOException e)
			{
				ServerApplication.log(Level.INFO, "Server thread failed to close input stream: ", e); 
			}
		}
		
		if (ServerService.isRunning())
			ServerApplication.log(Level.FINE, "Server thread cleaning up and exiting.");
		
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			ServerApplication.log(Level.INFO, "Server thread failed to close socket: ", e); 
		}
		finally
		{
			socket = null;
		}
		
		// A ConfigurationException from any of these calls skips the ones after it.
		try
		{
			registry.closeClientProjects(threadId);
			applications.releaseLock(threadId);
			if (session != null) session.disconnect();				
		}
		catch (ConfigurationException e)
		{
			ServerApplication.log(Level.INFO, "Server thread failed to clean up: ", e);
		}
	}
	
}
