/*
 * Shows a splash image when there are no arguments, then calls AdvancedWebRanking.main through
 * reflection. Any Throwable is logged. When the cause is an UnsatisfiedLinkError, a message is
 * printed in console mode or shown in a dialog in GUI mode. The process then exits with code 0.
 * HideSplash and SetVisible act on the stored window only when one was created.
 */
package com.evdevel.awebrank;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Messages;

import java.awt.Toolkit;
import java.awt.Window;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.logging.Level;

import javax.swing.JOptionPane;

/**
 * Start the application with a splash screen.
 */
public class Splash {

	private static Window window;

	public static void main(String[] args) {

		// The splash appears only without arguments, which is also the case that later uses a
		// dialog instead of the console.
		if ((args == null) || (args.length == 0)) {
			URL url = Splash.class.getResource("splash.png");
			if (url != null) {
				window = SplashWindow.splash(Toolkit.getDefaultToolkit().
						createImage(url));
			}
		}

		try {
			// Exceptions thrown inside main arrive wrapped in an InvocationTargetException, which
			// is why the catch block checks getCause rather than the exception itself.
			Class c = Class.forName("com.evdevel.awebrank.AdvancedWebRanking");

			// look up the main(String[]) method
			Method m = c.getMethod("main",
					new Class[]{String[].class});

			// call the method using java reflection.
			m.invoke(null, new Object[]{args});

		} catch (Throwable e) {
			AbstractApplication.log(Level.INFO, "Fatal exception occured.", e);
			if (e.getCause() instanceof java.lang.UnsatisfiedLinkError) {
				if ((args != null) && (args.length != 0)) {
					System.out.println(Messages.getString(AbstractApplication.GetResourceBundle(),
							"no.sql.dll"));
				} else {
					// The splash is disposed first so that it does not cover the warning dialog.
					HideSplash();
					JOptionPane.showMessageDialog(
							null,
							Messages.getString(AbstractApplication.GetResourceBundle(),
									"no.sql.dll"),
							Messages.getString(AbstractApplication.GetResourceBundle(),
									"warning"),
							JOptionPane.WARNING_MESSAGE);
				}
			}


			System.err.flush();

			AbstractApplication.Exit(0);
		}

	}

	public static void SetVisible(boolean visible) {
		if (window != null) {
			window.setVisible(visible);
		}
	}

	public static void HideSplash() {
		if (window != null) {
			window.dispose();
		}
	}
}
