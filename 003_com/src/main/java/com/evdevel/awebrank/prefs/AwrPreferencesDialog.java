/*
 * Resizes and shows a preferences dialog whose size depends on the operating system and the UI
 * language. ShowDialog clears each option's built flag and reloads the preferences into the
 * dialog. SetDialog then packs the dialog, replaces the packed size, sets context help and centres
 * it on the parent before it becomes visible.
 */
package com.evdevel.awebrank.prefs;

import com.evdevel.awebrank.Application;
import com.evdevel.project.AbstractProject;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.OsDetector;
import com.evdevel.util.prefs.BasePrefsOption;
import com.evdevel.util.prefs.PreferencesDialog;

import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;

public class AwrPreferencesDialog extends PreferencesDialog
{

    public AwrPreferencesDialog( AbstractProject project, Frame parent, HelpDialog helpDialog )
    {
        super(project, parent, helpDialog);
    }

    /**
     * After pack, the size is replaced. Windows gets 915x700 for French and 820x700 for any other
     * language. Other systems get 820x740 for English and 997x740 otherwise, so preferredSize is
     * set on every path.
     */
    protected void SetDialog()
    {
        this.pack();
        Dimension preferredSize = null;
        Dimension size = this.getSize();

        String locale = Application.GetLocale().getLanguage();

        if ( OsDetector.isWindows() )
        {
            if(locale.equals("fr"))
                preferredSize = new Dimension(915,700);
            else if(!locale.equals("en"))
                preferredSize = new Dimension(820,700);
            else if(locale.equals("en"))
                preferredSize = new Dimension(820,700);
        }
        else
        {
            if(!locale.equals("en"))
                preferredSize = new Dimension(997,740);
            else if(locale.equals("en"))
                preferredSize = new Dimension(820,740);
        }

        setSize(preferredSize);

        //---- Set help links ----
        SetContextHelp();

        // center the dialog within its parent
        setLocationRelativeTo( this.mParent );
    }

    public void ShowDialog()
    {
        ArrayList options = this.mOptions;
        for ( Iterator i = options.iterator(); i.hasNext();)
        {
            BasePrefsOption basePrefsOption = (BasePrefsOption) i.next();
            basePrefsOption.setBuilt( false );
        }
        // Preferences are loaded before sizing, so the dialog is packed with its current contents.
        LoadDialogPrefs();
        SetDialog();

        setVisible( true );
    }

}
