package com.evdevel.ftpbrowser.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ftpbrowser.listing.ListingCallback;
import com.evdevel.ftpbrowser.listing.ListingMonitor;
import com.evdevel.ftpbrowser.listing.ListingThread;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.PleaseWait;
import com.evdevel.util.FileEntry;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.MyFTPFile;
import com.evdevel.util.RemoteTransport;

import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 * Abstract base class for the views of the FTP browser.
 * 
 * @see com.evdevel.ftpbrowser.ui.table.FilesTableView
 * @see com.evdevel.ftpbrowser.ui.tree.FilesTreePanel
 */
public abstract class AbstractFtpPanel implements ListingCallback
{

    public static final String SEPARATOR = "/";
    public static final String ROOT_NAME = SEPARATOR;
    public static final String PARENT_NAME = "..";
    /**
     * Shared directory entries for the root and the ".." parent, built once in the static block.
     */
    public static final MyFTPFile ROOT_FILE = new MyFTPFile();
    public static final MyFTPFile PARENT_FILE = new MyFTPFile();
    private static Icon fileIcon = null;
    private static Icon folderIcon = null;
    private static String progressTitle = null;

    static
    {
        // Type 1 marks these entries as folders, the same value parsePath uses for path parts.
        ROOT_FILE.setType(1);
        ROOT_FILE.setName(ROOT_NAME);
        ROOT_FILE.setTimestamp(new GregorianCalendar());
        PARENT_FILE.setType(1);
        PARENT_FILE.setName(PARENT_NAME);
        PARENT_FILE.setTimestamp(new GregorianCalendar());
        URL fileIconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/file.png");
        fileIcon = new ImageIcon(fileIconURL);
        URL folderIconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/folder.gif");
        folderIcon = new ImageIcon(folderIconURL);
        // The title is fetched once per class load, so a later change of resource bundle is not
        // picked up.
        progressTitle = LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                "ftpbrowser.progress.dialog.title");
    }
    protected JDialog dialog; // the parent dialog
    protected RemoteTransport ftpClient; // the FTP client used to access files
    private PleaseWait waitDialog = null;
    private ListingMonitor worker = null;
    private ListingThread listingThread = null;
    protected ArrayList files = null; // the files of the last listing
    protected ArrayList pathStack = null; // the elements of the current path (view specific)

    public static Icon getFolderIcon()
    {
        return folderIcon;
    }

    public static Icon getFileIcon()
    {
        return fileIcon;
    }

    public void reload()
    {
        startListing(null);
    }

    /**
     * Starts a listing thread to perform a list files operation.
     * @param path The path to be listed.
     */
    public void startListing(String path)
    {

        // start task to list files
        listingThread = new ListingThread(this, ftpClient, path);
        // The thread starts before the wait dialog exists; its callbacks use waitDialog, so a very
        // fast listing can reach them while it is still null or the previous one.
        listingThread.start();
        // create wait dialog
        waitDialog = new PleaseWait(dialog, null, progressTitle, false, true,
                AbstractUserInterface.GetSimpleResource("reg.send.wait"), 200, 100, false, true);
        // launch task
        worker = new ListingMonitor(listingThread, waitDialog);
        // The monitor ties the wait dialog to the listing thread.
        worker.start();
    }

    /**
     * Callback when listing files on the server completed successfully.
     */
    public final void onSuccess()
    {
        // Runs on the listing thread, not the Swing event thread.
        files = listingThread.getFiles();
        showListing(files);
        waitDialog.close();
    }

    /**
     * Callback when listing files on the server completed erroneously.
     */
    public final void onError(Exception e)
    {
        // Clears the view so no stale listing stays visible after a failure.
        clearView();
        waitDialog.close();
        FtpBrowserDialog.showError(ftpClient, e, dialog);
    }

    /**
     * Creates a new folder on the server.
     * @param path Where to create it.
     * @return True if the operation succeeded, false otherwise.
     */
    public boolean createFolder(String path)
    {
        boolean success = true;
        try
        {
            ftpClient.isDirectory(path);
        }
        catch (Exception e)
        {
            FtpBrowserDialog.showError(ftpClient, e, dialog);
            success = false;
        }
        return success;
    }

    /**
     * Abort the connection on the server.
     */
    public boolean connect()
    {
        boolean success = true;
        try
        {
            ftpClient.quit();
        }
        catch (Exception e)
        {
            FtpBrowserDialog.showError(ftpClient, e, dialog);
            success = false;
        }
        return success;
    }

    /**
     * Checks whether the listing operation has completed or not.
     */
    public boolean isListingFinished()
    {
        // Reduces to: finished when no listing has started, or the current one is done.
        if (listingThread != null && (listingThread == null || !listingThread.isDone()))
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Sets the current path to the root folder (/).
     */
    public void resetPath()
    {
        // pathStack must be set first; it stays null until setPathStack is called.
        pathStack.clear();
        pathStack.add(ROOT_FILE);
    }

    /**
     * Removes the last element of the current path and returns the resulting path.
     */
    public String currentPath()
    {
        // The root entry is never removed, so the stack keeps at least one element.
        if (pathStack.size() > 1)
        {
            pathStack.remove(pathStack.size() - 1);
        }
        if (pathStack.size() == 1)
            return ROOT_NAME;
        return pathToString(pathStack);
    }

    /**
     * Pushes a new path to the top of the path
     * @param f The file that will be added to the path
     */
    public void pushPath(FileEntry f)
    {
        pathStack.add(f);
    }

    /**
     * Displays a listing.
     */
    abstract public void showListing(ArrayList paths);

    /**
     * Clears all items displayed in the view.
     */
    abstract public void clearView();

    /**
     * This method converts the array of files representing a path to a string.
     * @param path The array of path elements.
     */
    public static String pathToString(ArrayList path)
    {
        String result = "";
        // skip the first element - it's the root and it shouldn't be appended

        for (int i = 1; i < path.size(); i++)
        {
            result += SEPARATOR + ((FileEntry) path.get(i)).GetName();
        }
        return result.equals("") ? SEPARATOR : result;
    }

    /**
     * Builds the path up to a file.
     * @param path The path containing the files.
     */
    public static List buildPathList(ArrayList path)
    {
        // Every prefix is listed: [root, a, b] gives ["/", "/a", "/a/b"].
        List result = new ArrayList();
        result.add(SEPARATOR); // root (/)
        String prefixPath = "";

        for (int i = 1; i < path.size(); i++)
        {
            FileEntry f = (FileEntry) path.get(i);
            prefixPath += SEPARATOR + f.GetName();
            result.add(prefixPath);
        }
        return result;
    }

    /**
     * Parses a path and extracts all directories form the path and adds them to a list.
     * @param path The path to be parsed.
     */
    public static ArrayList parsePath(String path)
    {
        ArrayList result = new ArrayList();
        // A leading "/" makes index 0 empty and it is skipped, so "/a/b" gives folders a and b.
        // Without a leading slash the first name is dropped, and empty parts from "//" are kept.
        String[] dirNames = path.split(SEPARATOR);
        for (int i = 1; i < dirNames.length; i++)
        {
            String name = dirNames[i];
            MyFTPFile curr = new MyFTPFile();
            curr.setName(name);
            curr.setType(1);
            result.add(curr);
        }
        return result;
    }

    /**
     * This method returns the gui.
     * @return The view.
     */
    abstract public JComponent getView();

    /**
     * Shows the files in the view.
     * @param paths The files to be shown.
     */
    abstract public void showFiles(ArrayList paths);

    /**
     * Shows the files in the view and highlights the paths.
     * @param files The files to be shown.
     * @param paths the paths to be highlighted
     */
    abstract public void showFilesAndPaths(ArrayList files, ArrayList paths);

    public ArrayList getPathStack()
    {
        return pathStack;
    }

    public ArrayList getFiles()
    {
        return files;
    }

    public void setPathStack(ArrayList pathStack)
    {
        this.pathStack = pathStack;
    }

    public void setFiles(ArrayList files)
    {
        this.files = files;
    }
}
