/*
 * Runs the server as a service wrapper listener. runService calls onStart, polls every second
 * until running turns false, asks ServerApplication to stop, then polls again until it reports
 * stopped.
 */
package com.evdevel.awrserver.server;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public abstract class ServerService implements WrapperListener
{
	/**
	 * Static, so its value is shared by every instance and is read by isRunning.
	 */
	protected static boolean running = true;
	
	protected final void runService(String[] args)
	{
		onStart(args);
		
		while (running)
		{
			// An interrupt is ignored and the loop simply checks the flag again.
			try { Thread.sleep(1000); }
			catch (InterruptedException e) {}
		}
		
		ServerApplication.stopInstance();
		
		while (!ServerApplication.isStopped())
		{
			try { Thread.sleep(1000); }
			catch (InterruptedException e) {}
		}
		
		// Server has stopped stop service.
	}
	
	abstract protected void onStart(String[] args);
	
	public void controlEvent(int event)
	{
		System.out.println(event);		
		// A logoff event is ignored only when launched as a service; any other event stops the
		// wrapper with exit code 0.
		if ((event == WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT) && (WrapperManager.isLaunchedAsService()))
		{
			System.out.println("  Ignoring logoff event");
		}
		else
		{
			WrapperManager.stop(0);
		}
	}
	
	public static boolean isRunning()
	{
		return running;
	}
}
