/*
 * On construction, registers itself with the MRJ runtime as the About, Quit and Preferences
 * handler. It forwards each of these events to the given user interface on the Swing event thread.
 */
package com.evdevel.util;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJPrefsHandler;
import com.apple.mrj.MRJQuitHandler;

import javax.swing.SwingUtilities;

public class MacOSXHandlersImpl implements MRJAboutHandler, MRJQuitHandler, MRJPrefsHandler
{

    private final IMacOSXHandlersImpl userInterface;

    public MacOSXHandlersImpl(IMacOSXHandlersImpl userInterface)
    {
        this.userInterface = userInterface;

        MRJApplicationUtils.registerQuitHandler(this);
        MRJApplicationUtils.registerAboutHandler(this);
        MRJApplicationUtils.registerPrefsHandler(this);
    }

    public void handleAbout()
    {
        // Running the call later lets this handler return before any window opens.
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    userInterface.DisplayAboutBox();
                }
            });
    }

    public void handleQuit()
    {
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    userInterface.QuitApplication();
                }
            });

        // Throwing after scheduling the quit tells the MRJ runtime not to quit by itself, which
        // leaves the decision to QuitApplication.
        throw new IllegalStateException("Quit Pending User Confirmation");
    }

    public void handlePrefs()
    {
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    userInterface.DisplayNewPreferences(0);
                }
            });

    }
}
