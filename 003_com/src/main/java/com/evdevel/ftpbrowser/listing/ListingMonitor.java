package com.evdevel.ftpbrowser.listing;

import com.evdevel.ui.PleaseWait;

import javax.swing.SwingUtilities;

/**
 * Shows the wait dialog of a server listing when the listing takes longer than a moment; the
 * listing's callback closes it.
 */
public class ListingMonitor extends Thread
{
    /**
     * How long a listing may run before the wait dialog appears, in milliseconds.
     */
    private static final long DELAY = 500;

    private ListingThread listing;

    private PleaseWait waitDialog;

    public ListingMonitor(ListingThread listing, PleaseWait waitDialog)
    {
        this.listing = listing;
        this.waitDialog = waitDialog;
        // Daemon, so a pending wait does not keep the application running.
        setDaemon(true);
    }

    public void run()
    {
        try
        {
            // Returns early when the listing ends within the delay.
            listing.join(DELAY);
        }
        catch (InterruptedException e)
        {
            // An interrupted monitor shows no dialog.
            return;
        }
        // Nothing is shown if the listing finished or its callback already closed the dialog.
        if (!listing.isDone() && !waitDialog.isDone())
        {
            // The dialog is shown on the event thread, as Swing requires.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    waitDialog.show();
                }
            });
        }
    }
}
