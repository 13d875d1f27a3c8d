/*
 * Modal dialog that reports installed and server-side search engine data, reused as one lazily
 * created static instance. ShowSearchEngineUpdates creates that instance and runs ReadServerData
 * on a background task. ReadServerData starts ServerCheckThread and then polls the application's
 * connection-done flag every 100 ms until the thread sets it. The thread passes its results back
 * through the static fields mVersionAndDateData and mText, and the dialog is filled by SetValues
 * and shown only when both arrived.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.BackgroundTask;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.prefs.ConnectionPrefs;
import com.evdevel.awebrank.registration.LicenseEndedDialog;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.JarLocator;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LinkMouseListener;
import com.evdevel.util.Messages;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SearchEngineUpdates extends EscapeDialog
{
    private static SearchEngineUpdates mSEUpdatesDialog;
    private JLabel mServerVersion;
    /**
     * Written by ServerCheckThread and read after the done flag is set; SetValues compares index 0
     * with the installed jar version.
     */
    private static String[] mVersionAndDateData;
    private static String mText;
    private String mJarVersion;
    private ResourceBundle mStrBundle = Application.GetResourceBundle();
    private JTextArea mTextArea;

    /**
     * The instance is created once and kept, since the close button only hides it; each call
     * starts a new server read.
     */
    public static void ShowSearchEngineUpdates()
    {
        if (mSEUpdatesDialog == null)
        {
            mSEUpdatesDialog = new SearchEngineUpdates();
        }
        new BackgroundTask()
        {
            @Override
            public void run()
            {
                SearchEngineUpdates.ReadServerData();
            }
        }.start();
    }

    public SearchEngineUpdates()
    {
        super(UserInterface.getMainFrame(), true);

        SetPanel();

        setTitle(Messages.getMessage(mStrBundle, "se.update.title"));
        setSize(400, 300);

        setLocationRelativeTo(UserInterface.getMainFrame());
    }

    /**
     * Needs mSEUpdatesDialog to exist, as ShowSearchEngineUpdates ensures, because the last step
     * calls SetValues on it.
     */
    public static void ReadServerData()
    {
        UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Cleared before the thread starts, so the loop below cannot see a true left over from an
        // earlier check.
        Application.GetInstance().SetServerConnectionDone(false);
        Application.GetInstance().DisplayConnectionDialog(UserInterface.getMainFrame());

        new ServerCheckThread ("http://updates.example/newupdate/check.php").start();

        // Waits in 100 ms steps and ends only when ServerCheckThread sets the flag, so this method
        // blocks its calling thread until then.
        while (true)
        {
            if (Application.GetInstance().GetServerConnectionDone() == false)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    // do nothing
                }
            }
            else
            {
                break;
            }
        }

        Application.GetInstance().HideConnectionDialog();
        UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        // If either fetch returned null, the dialog stays hidden and no message is shown.
        if (mVersionAndDateData != null && mText != null)
        {
            mSEUpdatesDialog.SetValues();
            mSEUpdatesDialog.setVisible(true);
        }
    }

    /**
     * The server line puts index 1 into the first message and index 0 into the second. The text
     * turns red when index 0 differs from the installed jar version, for example a server value 2
     * against an installed 1, and stays black when the two are equal.
     */
    private void SetValues()
    {
        String s = null;
        if (mVersionAndDateData != null)
        {
            s = Messages.getMessage(mStrBundle, "server.se.updates", mVersionAndDateData[1]) + ". " + Messages.getMessage(mStrBundle, "server.se.updates1",
                mVersionAndDateData[0]);
        }
        else
        {
            s = Messages.getMessage(mStrBundle, "server.se.updates", Messages.getMessage(mStrBundle, "unknown"));
        }
        mServerVersion.setText(s);
        if (mVersionAndDateData != null && !mVersionAndDateData[0].equals(mJarVersion))
        {
            mServerVersion.setForeground(Color.RED);
        }
        else
        {
            mServerVersion.setForeground(Color.BLACK);
        }
        mTextArea.setText(mText);
    }

    /**
     * Fills one GridBagLayout column with rows 0 to 4: the installed version, the server version,
     * an optional licence expiry, the read-only text area that takes all spare space, and the
     * close button. Row 2 is added only when the licence has ended, and otherwise it simply stays
     * empty.
     */
    private void SetPanel()
    {
        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());
        GridBagConstraints sc = new GridBagConstraints();

        // The value from locateJar is both displayed and kept in mJarVersion for the colour
        // comparison in SetValues.
        mJarVersion = JarLocator.locateJar(this.getClass().getClassLoader(), "awrse_new.jar", "awrse.jar");
        JLabel installedVersion = new JLabel(Messages.getMessage(mStrBundle, "app.se.updates", mJarVersion));
        sc.gridy = 0;
        sc.insets = new Insets(5, 10, 5, 10);
        sc.anchor = GridBagConstraints.WEST;
        pane.add(installedVersion, sc);

        mServerVersion = new JLabel();
        sc.gridy = 1;
        sc.anchor = GridBagConstraints.WEST;
        pane.add(mServerVersion, sc);

        if (FeatureFlags.isLicenseEnded())
        {
            // The expiry day is converted from a Julian day number to a Gregorian date before
            // formatting. The label then acts as a red link that opens the maintenance page in the
            // browser.
            Date date = new JulianDay(FeatureFlags.getExpirationDay()).GetGregorianDate();
            String expirationDate = Application.GetDateFormatter().format(date);
            JLabel expirationLabel = new JLabel();
            LinkMouseListener linkListener = new LinkMouseListener(expirationLabel, Application.GetBrowserOpener(), LicenseEndedDialog.GetMantenanceURL());
            expirationLabel.addMouseListener(linkListener);
            String expirationMsg = mStrBundle.getString("lic.expirationdate1") + " " + expirationDate;
            expirationLabel.setForeground(Color.RED);
            linkListener.setLinkColor(Color.RED);
            expirationLabel.setText(expirationMsg);
            sc.gridy = 2;
            sc.anchor = GridBagConstraints.WEST;
            pane.add(expirationLabel, sc);
        }

        mTextArea = new JTextArea();
        mTextArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(mTextArea);
        sc.gridy = 3;
        sc.weighty = 1;
        sc.weightx = 1;
        sc.fill = GridBagConstraints.BOTH;
        sc.anchor = GridBagConstraints.CENTER;
        pane.add(scrollPane, sc);

        JButton close = new JButton(Messages.getMessage(mStrBundle, "button.close"));
        close.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Hides the dialog rather than disposing it, so the static instance can be shown
                // again.
                setVisible(false);
            }
        });
        sc.gridy = 4;
        sc.weighty = 0;
        sc.weightx = 1;
        sc.fill = GridBagConstraints.NONE;
        sc.anchor = GridBagConstraints.CENTER;
        pane.add(close, sc);
    }

    /**
     * Runs the two fetches in order and only then sets the done flag, so the polling loop never
     * reads mVersionAndDateData or mText before both are written.
     */
    static class ServerCheckThread extends BackgroundTask
    {
        private String serverUrl;

        ServerCheckThread(String serverUrl)
        {
            this.serverUrl = serverUrl;
        }

        @Override
        public void run()
        {
            mVersionAndDateData = JarLocator.fetchVersionData(true, "6.3", Application.GetDefaultProxySettings(), ConnectionPrefs.getProxyUser(), ConnectionPrefs.getProxyPassword(), serverUrl);
            mText = JarLocator.fetchText(Application.GetDefaultProxySettings(), ConnectionPrefs.getProxyUser(), ConnectionPrefs.getProxyPassword(), "http://updates.example/newupdate/new.txt");
            Application.GetInstance().SetServerConnectionDone(true);
        }

    }
}
