/*
 * Launches the application: with no arguments it first shows a splash image, then calls
 * AdvancedWebRanking's main by reflection with the same arguments. Any startup failure is logged
 * and ends the process. A missing native library is reported on the console when arguments were
 * given, or otherwise in a dialog after the splash is closed. The window field stays null when
 * arguments were passed or the image is not found.
 */
package com.evdevel.awebrank;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.logging.Level;

import javax.swing.JOptionPane;

public class Splash {
    private static Window window;

    public static void main(String[] args) {

        // no arguments: show the splash screen
        if (args == null || args.length == 0) {
            URL splashFile = ClassLoader.getSystemResource("com/evdevel/ui/images/splash-awr.png");

            if (splashFile != null) {
                Image image = Toolkit.getDefaultToolkit().createImage(splashFile);
                window = SplashWindow.splash(image);
            }
        }

        try {
            Class<?> clazz = Class.forName("com.evdevel.awebrank.AdvancedWebRanking");
            Method mainMethod = clazz.getMethod("main", String[].class);

            // The array is wrapped so that invoke passes it as the single String[] argument
            // instead of spreading it as varargs.
            mainMethod.invoke(null, new Object[] {
                args
            });
        } catch (Throwable t) {
            AbstractApplication.log(Level.INFO, "Fatal exception occured.", t);

            // Reflective invoke wraps exceptions thrown by main in InvocationTargetException, so
            // the cause holds the real error.
            if (t.getCause() instanceof UnsatisfiedLinkError) { // sqlite dll
                if (args != null && args.length != 0) { // invoke from console
                    System.out.println(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "no.sql.dll"));
                } else { // not invoked from console
                    HideSplash();

                    String message = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "no.sql.dll");
                    String title = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning");
                    JOptionPane.showMessageDialog(null, message, title, JOptionPane.WARNING_MESSAGE);
                }
            }
            System.err.flush();
            // Every caught failure ends the process, not only a native-library error.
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
