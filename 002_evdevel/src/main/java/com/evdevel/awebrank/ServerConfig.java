/*
 * Opens the server configuration window. The instance class is set to Server first, and a failure
 * to apply the system look and feel is ignored. The window uses the "ServerDataDir" preference key
 * and the default server folder and port.
 */
package com.evdevel.awebrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awrserver.ui.ServerUserInterface;

import javax.swing.UIManager;

/**
 * {@link ServerUserInterface} launcher.
 */
public class ServerConfig {

	public static void main(String[] args) {
		AbstractApplication.SetInstanceClass(Server.class);
		AbstractApplication.SetTransformer();
				
		String className = UIManager.getSystemLookAndFeelClassName();
		try {
			// Any failure here leaves the default look and feel in place.
			UIManager.setLookAndFeel(className);
		} catch (Throwable e) {
			//go forward and try to start
		}
		
		ServerUserInterface dialog = new ServerUserInterface(null,
				AdvancedWebRanking.class, 0, "ServerDataDir",
				Server.GetDefaultApplicationFolder("AWR User Data"),
				Server.GetDefaultApplicationServerPort());

		dialog.setVisible(true);
	}
}
