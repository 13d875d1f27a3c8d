/*
 * Opens the server configuration window. It registers Server as the application class and tries
 * the platform look and feel, silently keeping the default on any error. It then shows a
 * ServerUserInterface keyed by "ServerDataDir", the same preference Server uses for its data
 * directory.
 */
package com.evdevel.awebrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awrserver.ui.ServerUserInterface;

import javax.swing.UIManager;

/**
 * AWR Server Manager (configurator)
 */
public class ServerConfig
{
	public static void main(String args[])
	{
		AbstractApplication.setAppClass(Server.class);
		AbstractApplication.SetTransformer();

		String lafName = UIManager.getSystemLookAndFeelClassName();

		try
		{
			UIManager.setLookAndFeel(lafName);
		}
		catch (Throwable t) { }
				
		ServerUserInterface ui =
			new ServerUserInterface(
				null, AdvancedWebRanking.class,
				0,  
				"ServerDataDir", Server.getUserPath("AWR User Data"), 
				Server.GetDefaultApplicationServerPort()
		);

		ui.setVisible(true);
	}
}
