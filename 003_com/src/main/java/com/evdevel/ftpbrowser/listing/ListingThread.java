package com.evdevel.ftpbrowser.listing;

import com.evdevel.AbstractApplication;
import com.evdevel.util.RemoteTransport;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * An FTP task that performs listing operations on the server.
 */
public class ListingThread extends Thread
{

    private ListingCallback callback = null;
    /**
     * Stays null when listing throws; run uses that null to choose onError over onSuccess.
     */
    private ArrayList files = null;
    private RemoteTransport ftpClient = null;
    private String path = null;
    /**
     * Written by this thread and read by others without synchronization.
     */
    private boolean done = false;

    /**
     * Constructor
     * @param c A listing callback to be called after the operation completes.
     * @param f This FTP client will be used to list the contents of the server.
     */
    public ListingThread(ListingCallback c, RemoteTransport f)
    {
        callback = c;
        ftpClient = f;
    }

    /**
     * Constructor
     * @param callback A listing callback to be called after the operation completes.
     * @param f This FTP client to be used to list the contents of the server.
     * @param path The path to be listed.
     */
    public ListingThread(ListingCallback callback, RemoteTransport f, String path)
    {
        this.callback = callback;
        ftpClient = f;
        this.path = path;
    }

    /**
     * Executes the listing operation, calling the right method 
     * from the callback interface depending upon the result.
     */
    public void run()
    {
        try
        {

            Exception ex = null;
            try
            {
                if (path == null)
                    files = ftpClient.listFiles();
                else
                    files = ftpClient.listFilesIn(path);
            }
            catch (Exception exc)
            {
                ex = exc;
            }
            // Set before the callback runs, so isDone is already true inside onSuccess or onError.
            done = true;
            // A listing that returns null without throwing also goes to onError, with a null
            // exception.
            if (files == null)
                callback.onError(ex);
            else
                callback.onSuccess();
        }
        catch (Exception e)
        {
            AbstractApplication.log(Level.INFO, "FTP error", e);
        }
    }

    /**
     * Method to retrieve the files resulted from the listing operation.
     * @return An array list containing <code>MyFTPFile</code> items.
     */
    public ArrayList getFiles()
    {
        return files;
    }

    public boolean isDone()
    {
        return done;
    }
}
