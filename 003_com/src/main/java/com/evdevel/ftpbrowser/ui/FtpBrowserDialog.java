package com.evdevel.ftpbrowser.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ftpbrowser.ui.table.FilesTableView;
import com.evdevel.ftpbrowser.ui.tree.FilesTreePanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.FtpProfileDialog;
import com.evdevel.util.ConnectionFactory;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FTPException;
import com.evdevel.util.FtpSettings;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.MyFTPFile;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.RemoteTransport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This class presents the ui for browsing an FTP server. It offers two views: a table view and a tree view.
 *
 * @see com.evdevel.ftpbrowser.ui.tree.FilesTreePanel
 *
 * @see FilesTableView
 *
 */
public class FtpBrowserDialog
{

    /**
     * The bundle is captured once when the class is loaded.
     */
    private static final ResourceBundle BUNDLE = AbstractApplication.getResourceBundle();
    private static final String VIEW_PREF_KEY = "FTPBrowserView";
    private static final String WIDTH_PREF_KEY = "FTPBrowserWidth";
    private static final String HEIGHT_PREF_KEY = "FTPBrowserHeight";
    /**
     * These indexes are positions in views and match the ViewToolBar button order.
     */
    public static final int TABLE_VIEW = 0;
    public static final int TREE_VIEW = 1;
    public static final int DEFAULT_VIEW = TABLE_VIEW;
    private static final int DEFAULT_WIDTH = 600;
    private static final int DEFAULT_HEIGHT = 400;
    private EscapeDialog dialog = null; // the browser dialog
    private int width = 0; // width of the dialog
    private int height = 0; // height of the dialog
    private ProgressDialog progressDialog = null;
    private JPanel viewPanel = null;
    private List views; // represents the two possible views, tree and table
    private int currentView; // this will only contain TREE or TABLE view
    private ViewToolBar toolBar = null;
    private FtpSettings profile = null;
    private RemoteTransport ftpClient = null;

    public FtpBrowserDialog(FtpSettings profile)
    {
        this.profile = profile;
    }

    /**
     * Tries to connect, a progressDialog will be displayed until connection is established
     */
    public void connect(final FtpProfileDialog parent)
    {
        progressDialog = new ProgressDialog(parent, LocalizedStrings.getString(BUNDLE, "connecting"), false, BUNDLE);

        progressDialog.setSize(300, 150);
        progressDialog.setLocationRelativeTo(parent);
        progressDialog.setModal(true);
        progressDialog.setIndeterminate(true);

        // Connecting runs on a separate thread because setVisible on the modal progress dialog
        // blocks until it is hidden.
        new Thread(new Runnable()
        {

            public void run()
            {
                connectAndShow(parent);
            }
        }).start();

        progressDialog.setVisible(true);
    }

    /**
     * Builds the dialog and makes it visible.
     */
    private void showDialog(final FtpProfileDialog parent)
    {

        String title = LocalizedStrings.getString(BUNDLE, "ftpbrowser.dialog.title");
        dialog = new EscapeDialog(parent, title, true);
        // Loads currentView, width and height before the views and toolbar use them.
        loadSettings();
        // main panel
        JPanel mainPanel = new JPanel(new GridBagLayout());
        Insets insets = AbstractUserInterface.getPaddingInsets();
        mainPanel.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
        dialog.setContentPane(mainPanel);
        GridBagConstraints gc = new GridBagConstraints();
        // toolbar
        this.toolBar = new ViewToolBar(new ViewSwitchListener(), new NewFolderListener());
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 2;
        gc.weightx = 1.0;
        gc.insets = new Insets(4, 4, 4, 4);
        gc.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(toolBar.getToolBar(), gc);
        //view panel
        viewPanel = new JPanel(new GridBagLayout());
        viewPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // add the possible views
        views = new ArrayList();
        FilesTableView tableView = new FilesTableView(dialog, ftpClient);
        // Insertion order must match the TABLE_VIEW and TREE_VIEW indexes.
        views.add(TABLE_VIEW, tableView);
        FilesTreePanel treeView = new FilesTreePanel(dialog, ftpClient);
        views.add(TREE_VIEW, treeView);
        gc.gridx = 0;
        gc.gridy++;
        gc.gridwidth = 2;
        gc.weightx = 1.0;
        gc.weighty = 1.0;
        gc.insets = new Insets(4, 4, 4, 4);
        gc.fill = GridBagConstraints.BOTH;
        mainPanel.add(viewPanel, gc);
        // done panel
        JPanel donePanel = new JPanel(new GridLayout(1, 2, 8, 8));
        JButton ok = new JButton(AbstractUserInterface.okLabel);
        ok.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                // pathToString never returns null, so this check always passes.
                String path = AbstractFtpPanel.pathToString
                        (((AbstractFtpPanel) views.get(currentView)).getPathStack()); // get the selected path to the FTP folder
                if (path != null)
                    parent.SetFtpFolderText(path); // save the path
                saveSettings();
                dialog.setVisible(false);
            }
        });
        donePanel.add(ok);
        JButton cancel = new JButton(AbstractUserInterface.cancelLabel);
        cancel.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                dialog.setVisible(false);
            }
        });
        donePanel.add(cancel);
        gc.gridx = 1;
        gc.gridy++;
        gc.gridwidth = 1;
        gc.weightx = 0.0;
        gc.weighty = 0.0;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.EAST;
        mainPanel.add(donePanel, gc);
        // we assume the view is initialized
        navigateToStartPath();
        dialog.pack();
        // The stored size overrides the packed size.
        dialog.setSize(width, height);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    public JDialog getDialog()
    {
        return dialog;
    }

    public void connectAndShow(FtpProfileDialog parent)
    {
        try
        {
            // ftpClient is only assigned here and shared by both views; if creation throws it
            // stays null when passed to showError.
            ftpClient = ConnectionFactory.createTransport(profile.getHost(), profile.getPort(),
                    profile.getUser(), profile.getRemotePath(), profile.getTransferModeId(),
                    false, null, 0, null, null, 0,
                    30000, 15000, 10, 5, profile.getRetries(), false);
            ftpClient.connect();
            if (profile.getRemoteDir() != null && profile.getRemoteDir().length() > 0 && profile.getRemoteDir().compareTo("null") != 0)
                ftpClient.isDirectory(profile.getRemoteDir());
        }
        catch (Exception e)
        {
            // A cancelled connect hides the progress dialog without an error message.
            if (!progressDialog.isCanceled())
                FtpBrowserDialog.showError(ftpClient, e, dialog);
            progressDialog.setVisible(false);
            return;
        }
        if (!progressDialog.isCanceled())
        {
            progressDialog.setVisible(false);
            // Runs on the connect thread, not the Swing event thread.
            showDialog(parent);
        }
    }

    /**
     * Navigates to the path set in the ftp profile
     * @return true on succes, false otherwise
     */
    public boolean navigateToStartPath()
    {
        ArrayList startPath = new ArrayList();
        // add the root element
        MyFTPFile root = new MyFTPFile();
        // The first element takes the host as its name; pathToString skips it, so it never appears
        // in the returned path.
        root.setName(profile.getHost());
        root.setType(1);
        startPath.add(root);
        // add the path elements
        if (profile.getRemoteDir() != null && profile.getRemoteDir().length() > 0)
            startPath.addAll(AbstractFtpPanel.parsePath(profile.getRemoteDir()));
        toolBar.selectView(currentView);
        // assume already initialized
        ((AbstractFtpPanel) views.get(currentView)).showFiles(startPath);
        showView(currentView);
        return true;
    }

    /**
     * Replaces the current view with the given view
     * @param type the type of the view
     */
    public void showView(int type)
    {
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.NORTH;
        gc.gridy = 0;
        gc.gridx = 0;
        gc.weightx = 1.0;
        gc.weighty = 1.0;
        gc.gridwidth = 2;
        gc.fill = GridBagConstraints.BOTH;
        viewPanel.removeAll();
        viewPanel.add(((AbstractFtpPanel) views.get(type)).getView(), gc);
        viewPanel.validate();
        viewPanel.repaint();
    }

    /**
     * As it name says, this method not only shows the FTP tree, but also highlights  <br>
     * the files given by the "paths" parameter.
     * @param paths The files to be highlighted.
     */
    public void showViewWithPaths(int type, ArrayList files, ArrayList paths)
    {
        ((AbstractFtpPanel) views.get(type)).showFilesAndPaths(files, paths);
        showView(type);
    }

    /**
     * Shows an error message.
     */
    static void showError(RemoteTransport ftpClient, Exception e, JDialog dialog)
    {
        AbstractApplication.log(Level.INFO, "FTP Browser Error", e);
        String message = null;
        boolean quit = false;
        if (e instanceof FTPException)
        {
            message = ((FTPException) e).GetMessage(BUNDLE);
            int excCode = ((FTPException) e).GetExceptionCode();
            // Only these codes mark the connection for shutdown after the message is shown.
            if (excCode == 1 || excCode == 3
                    || excCode == 4 || excCode == 5
                    || excCode == 6 || excCode == 5
                    || excCode == 7 || excCode == 8)
            {
                quit = true;
            }
        } else
        {
            message = LocalizedStrings.format(BUNDLE, "ftp.error", e.getMessage());
        }
        JOptionPane.showMessageDialog(dialog, message,
                LocalizedStrings.getString(BUNDLE, "ftpbrowser.error.dialog.title"), JOptionPane.ERROR_MESSAGE);
        if (quit)
        {
            try
            {
                // Failures here are ignored so the dialog is still hidden.
                ftpClient.keepAlive();
            }
            catch (Exception ignoreThis)
            {
            }
            if (dialog != null)
            {
                dialog.setVisible(false);
            }
        }
    }

    /**
     * Saves the current view and the dialog size to the ApplicationStorage.
     */
    private void saveSettings()
    {
        AbstractApplication.GetApplicationStorage().setInt(VIEW_PREF_KEY, currentView);
        AbstractApplication.GetApplicationStorage().setInt(HEIGHT_PREF_KEY, dialog.getHeight());
        AbstractApplication.GetApplicationStorage().setInt(WIDTH_PREF_KEY, dialog.getWidth());
    }

    /**
     * Loads the basic settings for the dialog window: current view, height  <br>
     * and width, from the ApplicationStorage.
     */
    private void loadSettings()
    {
        // A stored view index other than 0 or 1 would make views.get fail.
        currentView = AbstractApplication.GetApplicationStorage().getInt(VIEW_PREF_KEY, DEFAULT_VIEW);
        height = AbstractApplication.GetApplicationStorage().getInt(HEIGHT_PREF_KEY, DEFAULT_HEIGHT);
        width = AbstractApplication.GetApplicationStorage().getInt(WIDTH_PREF_KEY, DEFAULT_WIDTH);
    }

    public void setFtpClient(RemoteTransport ftpClient)
    {
        this.ftpClient = ftpClient;
    }

    public RemoteTransport getFtpClient()
    {
        return ftpClient;
    }

    /**
     *  <code>NewFolderListener</code> is an inner class implementing <code>ActionListener</code>  <br>
     * that will be called when the "Create new folder" button is clicked. This will open a prompt  <br>
     * to set the name of the new folder, create it, then refresh the GUI containing the view.
     *
     * @see com.evdevel.ftpbrowser.ui.AbstractFtpPanel#reload()
     */
    class NewFolderListener implements ActionListener
    {

        public void actionPerformed(ActionEvent ev)
        {
            // ask for the folder's name
            String folderName = JOptionPane.showInputDialog(dialog,
                    LocalizedStrings.getString(BUNDLE, "new.ftp.folder.name") + ":",
                    LocalizedStrings.getString(BUNDLE, "new.ftp.folder"), JOptionPane.INFORMATION_MESSAGE);
            if (folderName != null && folderName.length() > 0)
            {
                try
                {
                    // create folder
                    if (ftpClient.exists(folderName))
                    {
                        AbstractFtpPanel currView = (AbstractFtpPanel) views.get(currentView);
                        // refresh the view to display the changes
                        currView.reload();
                    } else
                    { // folder already exists
                        JOptionPane.showMessageDialog(dialog, LocalizedStrings.getString
                                (BUNDLE, "ftp.folder.already.exists") + "!",
                                LocalizedStrings.getString(BUNDLE, "error"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
                catch (Exception e)
                {
                    // Failures are only logged, with no message to the user.
                    AbstractApplication.log(Level.WARNING,
                            LocalizedStrings.getString(BUNDLE, "new.ftp.folder.error"), e);
                }
            }
        }
    }

    /**
     * <code>ViewSwitchListener</code> is an inner class implementing <code>ActionListener</code>  <br>
     * that will be called when one of the view buttons is clicked (table or tree).
     *
     * @see com.evdevel.ftpbrowser.ui.ViewToolBar
     */
    class ViewSwitchListener implements ActionListener
    {

        public void actionPerformed(ActionEvent e)
        {
            String cmd = e.getActionCommand();
            // if the switch occurs, update the currentView member field
            if (ViewToolBar.TREE_VIEW_COMMAND.equals(cmd))
            {
                currentView = TREE_VIEW;
                // The table view's data is passed across so the tree shows the same place. Path
                // stack and files arrive in the order showViewWithPaths takes as files and paths.
                showViewWithPaths(FtpBrowserDialog.TREE_VIEW, ((AbstractFtpPanel) views.get(TABLE_VIEW)).getPathStack(),
                        ((AbstractFtpPanel) views.get(TABLE_VIEW)).getFiles());
            } else if (ViewToolBar.TABLE_VIEW_COMMAND.equals(cmd))
            {
                currentView = TABLE_VIEW;
                // Mirrors the tree-to-table case with the same argument order.
                showViewWithPaths(FtpBrowserDialog.TABLE_VIEW, ((AbstractFtpPanel) views.get(TREE_VIEW)).getPathStack(),
                        ((AbstractFtpPanel) views.get(TREE_VIEW)).getFiles());
            }
        }
    }
}
