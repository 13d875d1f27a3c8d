/*
 * Wraps a small dialog with a message, an indeterminate progress bar and an optional Cancel
 * button, shown while other work runs. Instances share a static lock, the anyShown flag and the
 * openDialogs list: a non-persistent instance refuses to show while another non-persistent one is
 * up, and showWindow closes every dialog already in openDialogs before opening its own. When both
 * a frame and a parent dialog are given, the parent is hidden while this dialog shows and restored
 * by close. The done flag blocks showing again after a close or a suppressed show until reset is
 * called.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * A "please wait" dialog with an indeterminate progress bar. Unless it is
 * persistent, only one such dialog is shown at a time.
 */
public class PleaseWait
{
    private EscapeDialog dialog;
    private JFrame frame;
    private JDialog parentDialog;
    /**
     * Set by closeDialog and by a suppressed showHidingParent; show and showHidingParent do
     * nothing while it is true.
     */
    private boolean done;
    /**
     * Set by the Cancel button and by the escape path in CustomEscapeDialog; read through
     * wasEscaped.
     */
    private boolean escaped = false;
    private boolean persistent;
    /**
     * Guards done and anyShown across instances; one lock is shared by every PleaseWait.
     */
    private static final Object lock = new Object();
    public static final String waitMessage = LocalizedStrings.getString(AbstractApplication
            .getResourceBundle(), "reg.send.wait");
    /**
     * Raw Vector of the PleaseWait instances opened by showWindow.
     */
    private static Vector openDialogs = new Vector();
    /**
     * True while some non-persistent dialog is shown; persistent dialogs never set or clear it.
     */
    private static boolean anyShown = false;

    public PleaseWait(JDialog parent, JFrame frame, String title, boolean cancel)
    {
        // Defaults along the chain: modal, the standard wait message, 200 by 120, closeable and
        // not persistent.
        this(parent, frame, title, cancel, true);
    }

    public PleaseWait(JDialog parent, JFrame frame, String title, boolean cancel,
            boolean modal)
    {
        this(parent, frame, title, cancel, modal, waitMessage, 200, 120);
    }

    public PleaseWait(JDialog parent, JFrame frame, String title, boolean cancel,
            boolean modal, String message, int width, int height)
    {
        this(parent, frame, title, cancel, modal, message, width, height, true, false);
    }

    /**
     * @param parent the parent dialog (hidden while this dialog is shown)
     * @param frame the owner frame, used instead of parent when not null
     * @param title the dialog title
     * @param cancel if true show cancel button
     * @param modal whether the dialog is modal
     * @param message the message shown above the progress bar
     * @param width the dialog width
     * @param height the dialog height
     * @param closeable whether the user can close the dialog or escape from it
     * @param persistent if false only one window will be shown at a time
     */
    public PleaseWait(JDialog parent, JFrame frame, String title, boolean cancel,
            boolean modal, String message, int width, int height, boolean closeable,
            boolean persistent)
    {
        this.persistent = persistent;
        this.frame = frame;
        this.parentDialog = parent;
        // The frame is preferred as owner; the parent dialog owns this dialog only when no frame
        // is given.
        if (this.frame != null)
            dialog = new CustomEscapeDialog(this.frame, title, modal, closeable);
        else
            dialog = new CustomEscapeDialog(parent, title, modal, closeable);
        // Close requests that reach the dialog dispose it; CustomEscapeDialog lets them through
        // only when closeable.
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JLabel label = new JLabel(message);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setVerticalAlignment(SwingConstants.CENTER);
        
        JButton cancelB=new JButton(AbstractUserInterface.cancelLabel);
        cancelB.addActionListener(new ActionListener()
        {
           public void actionPerformed(ActionEvent ev)
           {
               // Marked before closing so a caller checking wasEscaped after the dialog goes away
               // sees the cancel.
               escaped=true;
               close();
           }    
        });
        
        JPanel buttons = new JPanel(new FlowLayout());
        if (cancel)
            buttons.add(cancelB);
        
        
        JPanel pane=(JPanel)dialog.getContentPane();
        pane.setLayout(new BorderLayout());
        pane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;

        c.gridx = 0;
        c.gridy = 0;
        panel.add(label, c);
        c.gridy++;
        JProgressBar progress = new JProgressBar();
        progress.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        progress.setPreferredSize(new Dimension(150, 15));
        progress.setSize(new Dimension(150, 15));
        progress.setMaximumSize(new Dimension(150, 15));
        progress.setIndeterminate(true);
        panel.add(progress, c);
        pane.add(panel, BorderLayout.CENTER);
        pane.add(buttons,BorderLayout.SOUTH);
        // pack lays out the content, then setSize replaces the packed size with the requested
        // width and height.
        dialog.pack();
        dialog.setSize(width, height);
        // Positioned over the parent dialog when there is one, otherwise over the frame, even
        // though the frame is the owner when both are set.
        dialog.setLocationRelativeTo(parent == null ? this.frame : parent);
        setEscapeEnabled(closeable);
    }

    public void setEscapeEnabled(boolean enabled)
    {
        if (enabled)
            dialog.SetEscape();
        else
            dialog.CancelEscape();
    }

    public void show()
    {
        synchronized (lock)
        {
            // A second non-persistent PleaseWait calling show while the first is up returns here
            // without setting done, so it can still show later.
            if (!persistent && anyShown)
            {
                return;
            }
            if (done)
            {
                return;
            }
            // The parent dialog is hidden only when both a frame and a parent dialog were given;
            // closeDialog restores it under the same condition.
            if (frame != null && parentDialog != null)
                parentDialog.setVisible(false);
            if (!persistent)
                anyShown = true;
        }

        // On Windows the dialog appears only while the main window exists and is active; on other
        // systems it always appears.
        if (OsDetector.isWindows()) // WINDOWS
        {
            if (AbstractUserInterface.getMainWindow() != null && AbstractUserInterface.getMainWindow().isActive())
                showWindow();
        }
        else
        // other Oses
        {
            showWindow();
        }
    }

    private void showWindow()
    {
        // Every instance already opened through showWindow is closed first, which hides its dialog
        // and may restore its parent; the list then holds only this instance.
        if (openDialogs.size() > 0)
        {
            // close any other open wait dialog first
            for (int i = 0; i < openDialogs.size(); i++)
                ((PleaseWait) openDialogs.get(i)).close();
        }
        openDialogs.removeAllElements();
        openDialogs.add(this);
        dialog.setVisible(true);
    }

    private void hideWindow()
    {
        dialog.setVisible(false);
        openDialogs.remove(this);
    }

    public void showHidingParent()
    {
        synchronized (lock)
        {
            // Unlike show, a suppressed call here also sets done, so later show or
            // showHidingParent calls on this instance are ignored until reset.
            if (!persistent && anyShown)
            {
                // don't show again
                done = true;
                return;
            }
            if (done)
            {
                return;
            }
            if (!persistent)
                anyShown = true;
        }
        if (frame != null && parentDialog != null)
            parentDialog.setVisible(false);
        showWindow();
    }

    public void close()
    {
        closeDialog(true);
    }

    public boolean isDone()
    {
        return done;
    }

    public void reset()
    {
        this.done = false;
    }

    public void closeDialog(boolean showParent)
    {
        synchronized (lock)
        {
            // done is set first so any later show on this instance is refused.
            this.done = true;
            if (!persistent)
                anyShown = false;
            if (dialog.isVisible())
            {
                hideWindow();
            }
            if (!persistent)
                anyShown = false;
        }
        // The parent is restored outside the lock and only when asked; close passes true.
        if (showParent && frame != null && parentDialog != null)
            parentDialog.setVisible(true);
    }
    
    public boolean isVisible()
    {
        return dialog.isVisible();
    }

    public boolean wasEscaped()
    {
        return escaped;
    }

    
    /**
     * A dialog with escape support.
     */
    private class CustomEscapeDialog extends EscapeDialog
    {
        /**
         * Mirrors the closeable argument; when false, closing the window by its frame is ignored.
         */
        private boolean mAllowClose = true;
        public CustomEscapeDialog(Frame owner, String strtitle, boolean modal,
                boolean allowUserClosing)
        {
            super(owner, strtitle, modal);
            mAllowClose = allowUserClosing;
        }

        public CustomEscapeDialog(JDialog owner, String strtitle, boolean modal,
                boolean allowUserClosing)
        {
            super(owner, strtitle, modal);
            mAllowClose = allowUserClosing;
        }

        /**
         * Events other than WINDOW_CLOSING never reach super.processWindowEvent, so window
         * listeners on this dialog receive only closing events, and those only when closing is
         * allowed.
         */
        @Override
        protected void processWindowEvent(WindowEvent ev)
        {
            // only closing requests are passed on, and only when closing is allowed
            if (ev.getID() == WindowEvent.WINDOW_CLOSING && mAllowClose)
            {
                super.processWindowEvent(ev);
            }
        }
        
        @Override
        protected void DoEscape()
        {
            // Writes the outer PleaseWait's escaped flag so an Escape press is reported the same
            // way as a Cancel click.
            escaped=true;
            super.DoEscape();
        }
    }

}
