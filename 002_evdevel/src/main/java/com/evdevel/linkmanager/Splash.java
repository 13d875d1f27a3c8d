/*
 * Launcher that shows a splash image only when run without arguments, then calls LinkManager.main
 * through reflection with the same arguments. Any Throwable is logged, printed to stderr and ends
 * the process with code 0.
 */
package com.evdevel.linkmanager;

import com.evdevel.AbstractApplication;

import java.awt.Toolkit;
import java.awt.Window;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.logging.Level;

/**
 * Entry point for the application.  It calls LinkManager.main
 * through reflection.
 */
public class Splash
{
    private static Window splashWindow = null;
    
    public static void main(String[] argv)
    {
        if (argv == null || argv.length == 0)
        {
            URL splashURL = Splash.class.getResource("splash.png"); //$NON-NLS-1$
            // If splash.png is missing, no splash is shown; splashWindow stays null and HideSplash
            // does nothing.
            if (splashURL != null)
                splashWindow = com.evdevel.awebrank.SplashWindow.splash(Toolkit.getDefaultToolkit()
                    .createImage(splashURL));
        }
        
        try
        {
            Class<?> clazz = Class.forName("com.evdevel.linkmanager.LinkManager"); //$NON-NLS-1$
            Method method = clazz.getMethod("main", new Class[] { String[].class }); //$NON-NLS-1$

            // main is static, so the target is null. argv is wrapped in Object[] so it arrives as
            // one String[] argument rather than being spread out as varargs.
            method.invoke(null, new Object[] { argv });
        }
        catch (Throwable t)
        {
            AbstractApplication.log(Level.INFO, "Fatal exception occured.", t); //$NON-NLS-1$
            t.printStackTrace();
            System.err.flush();
           
            AbstractApplication.Exit(0);
        }
    }
    
    public static void HideSplash()
    {
        if (splashWindow != null)
        {
            splashWindow.setVisible(false);
        }
    }
}
