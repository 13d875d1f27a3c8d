/*
 * Runs the server as an OS service: on non-Windows systems WrapperManager drives it, on Windows
 * runService is called directly, and either way onStart calls Server.main. The static stop clears
 * the inherited running flag, and Server.main calls it when startup fails.
 */
package com.evdevel.awebrank;

import com.evdevel.GroupThread;
import com.evdevel.util.OsDetector;

import org.tanukisoftware.wrapper.WrapperManager;

public class ServerService extends com.evdevel.awrserver.server.ServerService
{
	public static void main(final String[] args)
	{
		if (!OsDetector.isWindows())
		{
			ServerService server = new ServerService();
			WrapperManager.start(server, args);
		}
		else
		{
			ServerService server = new ServerService();
			server.runService(args);
		}
	}

	/**
	 * Starts the server.
	 * @param args 
	 */
	@Override
	protected void onStart(String[] args)
    {
		Server.main(args);
	}

	/**
	 * Sets the "running" flag to false.
	 */
	public static void stop()
	{
		running = false;
	}

	public int stop(int exitCode)
	{
		stop();
		return exitCode;
	}

	/**
	 * Runs the service in a new thread.
	 */
	public Integer start(final String[] arg)
	{
		new GroupThread()
		{
			@Override
			public void run()
			{
				runService(arg);
			}
		}.start();

		// Returns null at once while the service keeps running on its own GroupThread.
		return null;
	}
}
