package com.evdevel.linkmanager.ui.update;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.linkmanager.Application;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.PatchUpdater;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The Help menu's "check for updates": asks the vendor's update server for a patch of this
 * version, off the event thread, and offers it when there is one (the check the start runs
 * after a delay, on demand).
 */
public class UpdateChecker
{
    private final Action action = new AbstractAction(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),
            "check.for.updates"))
    {
        public void actionPerformed(ActionEvent e)
        {
            // The check contacts the update server, so it runs on its own thread and the menu
            // returns at once. Each click starts a new check.
            new GroupThread()
            {
                @Override
                public void run()
                {
                    PatchUpdater.checkAndOfferPatch(Application.Version, Application.PatchVersion);
                }
            }.start();
        }
    };

    public Action getAction()
    {
        return action;
    }
}
