/*
 * Uploads a report template's local file to every FTP profile selected for it and reports which
 * uploads failed. upload() gathers the profile ids, loadProfiles() refreshes the static
 * id-to-profile map, and uploadProfileAt() walks the ids one by one, with uploadProfile()
 * connecting and then handing off to the subclass's uploadFile(). Each failure goes into
 * failedUploads through addFailure(), and after the last id an FtpStatusDialog lists them.
 * isValid() is true once the progress dialog has been canceled, and it is checked before each step
 * so a cancel stops the rest quietly. profileMap and resourceBundle are static, so every instance
 * shares them.
 */
package com.evdevel.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FTPException;
import com.evdevel.util.FileUploader;
import com.evdevel.util.FtpSettings;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.Validator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.table.AbstractTableModel;

public abstract class AbstractFtpUploader implements Validator
{
    protected AbstractProject project;
    /**
     * Read once in the constructor; isValid() and showFailures() use this value, while upload()
     * asks AbstractApplication.ShowUI() again.
     */
    protected boolean showUi;
    /**
     * Static, so each new instance reassigns it for every other instance as well.
     */
    protected static ResourceBundle resourceBundle;
    protected AbstractReportTemplate report;

    /**
     *  Failed uploads. 
     *  If this is not null, dialog for displaying failed uploads will open. 
     */
    protected ArrayList failedUploads;
    
    /** The identifiers of the profiles to upload to */
    protected ArrayList profileIds = new ArrayList ();
    /** Dictionary containing server information */
    protected static HashMap profileMap;

    protected ProgressDialog progressDialog;
    protected UserLogger userLogger;
    
    /**
     * Needs a non-null project, because it is asked for its name to pick the user logger;
     * progressDialog may be null, in which case cancelling is impossible.
     */
    public AbstractFtpUploader(AbstractProject project, ProgressDialog progressDialog)
    {
        showUi = AbstractApplication.ShowUI();
        resourceBundle = AbstractApplication.getResourceBundle();
        this.project = project;
        this.userLogger = UserLogger.forProject(project.getProjectName());
        this.progressDialog = progressDialog;
    }

    public void upload(AbstractReportTemplate report)
    {
        failedUploads = null;
        this.report = report;
        // Ids come from two places: the template's own ids, where -1 entries are skipped, and the
        // stored client relations when isUseProjectClientFtps() is set. The HashSet drops
        // duplicates, so ids {5,-1,5} plus stored [5,9] give {5,9}. Their order in profileIds
        // follows the set's iteration order.
        int[] ids = this.report.getFtpIds();
        HashSet ftpIds = new HashSet();
        ArrayList getIdsFromClientFtpRelations = new ArrayList();
        if(this.report.isUseProjectClientFtps())
        {
            
            getIdsFromClientFtpRelations = this.report.getStoredList(this.project.GetID());
        }
            
        if (ids!=null && ids.length>0)
        {
            for (int i = 0; i < ids.length; i++)
                if(ids[i] != -1)
                    ftpIds.add(ids[i]);
        }
        
        if(getIdsFromClientFtpRelations != null && getIdsFromClientFtpRelations.size() > 0)
            for(int i = 0; i < getIdsFromClientFtpRelations.size(); i ++)
                ftpIds.add(((Integer) getIdsFromClientFtpRelations.get(i)).intValue());
        
        // profileIds is cleared first, so a second call on the same instance does not keep the ids
        // of the earlier call in the list.
        profileIds.clear();
        profileIds.addAll(ftpIds);

        // With no ids the method logs and returns early, so neither the success message nor
        // onUploadFinished() runs.
        if (profileIds.size() == 0)
        {
            userLogger.logEvent(1, 1, LocalizedStrings.format(this.resourceBundle, 
                    "ftpupload.ftpdest.notfound", this.report.getTemplateName()));
            return;
        }

        loadProfiles();

        // Build the list of destinations from the profile ids.
        int count = profileIds.size();
        StringBuffer destination = new StringBuffer();
        for(int i = 0; i < count; i++)
        {
            // Ids with no matching profile add nothing to the list.
            FtpSettings ftpProfile = (FtpSettings)profileMap.get(profileIds.get(i));
            if (ftpProfile != null)
            {
                destination.append(ftpProfile.getUrl());
                if(i < count-1)
                    destination.append(", ");
            }
        }

        uploadProfileAt(0);
        // The success message appears only when nothing failed, the upload was not canceled, no
        // project update is running and a UI is shown.
        if((failedUploads == null || failedUploads.size() == 0)
           && !isValid()
           && !  AbstractProject.isUpdateActive()
           && AbstractApplication.ShowUI())
        {
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), 
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"ftp.success"),
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"message"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
        
        onUploadFinished();
    }

    /**
     * Called at the end of every upload() that found at least one profile id, whether or not
     * uploads failed or were canceled.
     */
    protected abstract void onUploadFinished();

    /**
     * Despite the name, true means the user canceled: this only happens with a UI and a progress
     * dialog. FileUploader may also call it, because uploadProfile() registers this object as its
     * filter.
     */
    public boolean isValid()
    {
        if (showUi && progressDialog != null)
          return progressDialog.isCanceled();
        else
          return false;
    }

    /**
     * Rebuilds the shared static map from the application's profile storage on every call. Ids map
     * to FtpSettings, and a later profile with the same id replaces an earlier one.
     */
    public static HashMap loadProfiles()
    {
        profileMap = null;

        profileMap = new HashMap ();
        // Create a dictionary of <profileIdentifier, FtpProfile> pairs with the server profiles
        for (Iterator iter = AbstractApplication.GetApplicationStorage().getFtpProfiles().getProfiles().iterator();iter.hasNext();)
        {
            FtpSettings ftpProfile = (FtpSettings) iter.next();
            Integer profileId = ftpProfile.getId();
            profileMap.put(profileId, ftpProfile);
        }

        return profileMap;
    }

    /**
     * Recursive: each call handles index i and then calls itself with i+1. For ids [3,7], calls 0
     * and 1 upload, and call 2 reaches the end and shows the failures. A cancel stops the chain
     * before the dialog is shown.
     */
    private void uploadProfileAt(int i)
    {
        if (isValid())
        {
            // return silently
            return;
        }

        if (i >= profileIds.size())
        {
            // No more more profiles in the list.
            showFailures();
            return;
        }

        // Get the profile and attempt to upload.
        Integer profileId = (Integer) profileIds.get(i);
        FtpSettings profile = (FtpSettings) profileMap.get(profileId);
        if(profile != null)
            uploadProfile(profile);
        else
        {
            // A stored id with no profile in storage is recorded as a failure with an empty
            // address.
            String profileName = "";
            addFailure(profileName, LocalizedStrings.getString(resourceBundle, "report.upload.profile.error"));
            AbstractApplication.log(Level.INFO, LocalizedStrings.getString(resourceBundle, "report.upload.profile.error"));

            // Log to the user log
            userLogger.logEvent(2, 1, LocalizedStrings.format(resourceBundle,
                    "log.report.upload.profile.error", this.report.getTemplateName(), profileName));
        }

        // Upload next profile.
        i++;
        uploadProfileAt(i);
    }

    private void uploadProfile(FtpSettings profile)
    {
        if (isValid())
        {
            // return silently
            return;
        }

        FileUploader uploader = null;
        String url = profile.getHost();
        int port = profile.getPort();
        String user = profile.getUser();
        String password;
        try
        {
            // If reading this value throws, a warning is logged and null is passed on to
            // FileUploader in its place.
            password = profile.getRemotePath();
        }
        catch (Exception ex)
        {
            AbstractApplication.log(Level.WARNING,
                    LocalizedStrings.getString(resourceBundle, "decryption.error"), ex);
            password = null;
        }
        int passiveMode = profile.getTransferModeId();
        String targetDirectory = profile.getRemoteDir();
        String sshRsaKeyFile = null;
        int sshPort = 21;
        String sshSecretPassPhrase = null;
        String sshPrivateKey = null;
        //default the verbose level to -10
        int  verboseLevel = -10;
        int dataTimeout = profile.getDataTimeout();
        int socketTimeout = profile.getControlTimeout();
        boolean keepAlive = profile.isEnabled();
        
        // Only when isKeepAliveEnabled() is true are the ssh* values and the verbose level read
        // from the profile. Otherwise FileUploader gets null, port 21 and -10.
        if(profile.isKeepAliveEnabled())
        {
           sshRsaKeyFile = profile.getKeyFile();
           sshPort = profile.getLocalPort();
           sshSecretPassPhrase = profile.getPassphrase();
           try
           {
               sshPrivateKey = profile.getPrivateKey();
           }
           catch (Exception ex)
           {
               AbstractApplication.log(Level.WARNING,
                       LocalizedStrings.getString(resourceBundle, "decryption.error"), ex);
               sshPrivateKey = null;
            }
           verboseLevel = profile.getConnectTimeout();
        }
        
        try
        {
            // Report xml file
            String localPath;
            localPath = getLocalFile(report).getAbsolutePath();

            uploader = new FileUploader(".", url, port, targetDirectory, user, password,
                    passiveMode, sshRsaKeyFile, sshPort, sshSecretPassPhrase, sshPrivateKey, verboseLevel, keepAlive, dataTimeout, socketTimeout, resourceBundle,
                    profile.isKeepAliveEnabled(), profile.getRetries());

            // Without a progress dialog no filter is set.
            if (progressDialog!=null)
            {
                uploader.setFilter(this);
            }

            uploader.connect();

            // The template-built path is created under the remote root and then appended to it. A
            // leading slash is dropped when the root already ends in one, so root "/out/" plus
            // "/a/b" becomes "/out/a/b".
            if(report.isCreateFtpTempletizedPath())
            {
                String remotePathToCreate = buildRemotePath(report);
                //create the path at the given ftp address
                uploader.createRemoteDirectories(uploader.getRemoteRoot(), remotePathToCreate);
                //now i need to append the created path to the old one 
                if(uploader.getRemoteRoot().endsWith("/") && (remotePathToCreate.startsWith("/")))
                    remotePathToCreate = remotePathToCreate.substring(1);
                uploader.setRemoteRoot(uploader.getRemoteRoot() + remotePathToCreate);
            }
            
            // Checked again after connecting and creating directories, since these steps may take
            // a while.
            if (isValid())
            {
                // User canceled the upload
                uploader.finish();
                return;
            }

            uploadFile(uploader, localPath);

            userLogger.logEvent(0, 1, LocalizedStrings.format(resourceBundle,
                "ftpupload.uploadsuccesfull", this.report.getFolderName(), profile.getUrl()));
        }
        catch (Throwable th)
        {
            // Any Throwable, including one from getLocalFile() or the subclass's uploadFile(),
            // becomes a failure row keyed by host:port. A fixed text stands in when the exception
            // has no message.
            if (uploader != null)
            {
                uploader.disconnect();
            }
            String profileDest = "";
            String ftpServerResponse = th instanceof FTPException 
                ? ((FTPException)th).GetMessage(resourceBundle) 
                : th.getMessage();
            if (ftpServerResponse == null)
                ftpServerResponse = "NULL ERROR MESSAGE?";
            addFailure(url + ":" + port, LocalizedStrings.format(resourceBundle,"ftp.server.response", ftpServerResponse));
            AbstractApplication.log(Level.INFO, ftpServerResponse, th);

            // Log to the user log
            userLogger.logEvent(2, 1, LocalizedStrings.format(resourceBundle,
                "ftpupload.error", this.report.getFolderName(), profile.getUrl(),
                    LocalizedStrings.format(resourceBundle, "ftp.server.response", ftpServerResponse)));
        }
        finally
        {
            // keepAlive() runs after both success and failure. If it throws, disconnect is tried
            // and any error from it is ignored.
            try
            {
                if (uploader != null)
                  uploader.keepAlive();
            }
            catch (Exception ex)
            {
                try
                {
                    uploader.disconnect();
                }
                catch (Exception e)
                {
                }
            }
        }
    }


    /**
     * Runs after the connection and remote root are set up. Any exception it throws is recorded as
     * a failure for the current profile.
     */
    protected abstract void uploadFile(FileUploader fileUploader, String localPath) throws Exception;

    /**
     * A helper for uploadFile(): on cancel it calls finish() instead of uploading. Otherwise it
     * sets the local path before calling upload().
     */
    protected void performUpload(FileUploader uploader, String localPath) throws Exception
    {
        if (isValid())
        {
            // User canceled the upload
            uploader.finish();
            return;
        }

        uploader.setLocalPath(localPath);
        uploader.upload();
    }

    /**
     * Builds a templetized remote path from the path order and the path
     * selection stored in the report template.
     * 
     * @param abstractReportTemplate the report template holding the path settings
     * @return the remote path, starting with "/"
     */
    private String buildRemotePath(AbstractReportTemplate abstractReportTemplate)
    {
        String[] pathParts = null;
        // The template's path order and selection are joined with "/", and a leading "/" is added
        // so the result can be appended to the remote root.
        String remotePath = AbstractReportTemplate.buildPathWith(abstractReportTemplate, 
                abstractReportTemplate.getFtpPathOrder(), 
                abstractReportTemplate.getFtpPathSelection(), 
                "/");
        remotePath = "/" + remotePath;
        
        return remotePath;
    }

    /**
     * Its absolute path becomes the local path given to uploadFile(). Exceptions here are recorded
     * as upload failures.
     */
    protected abstract File getLocalFile(AbstractReportTemplate report) throws Exception;

    /**
     * A read-only table over failedUploads: column 0 shows the address, any other column shows the
     * status, and both headers are localized from the keys "address" and "status".
     */
    private class FtpTableModel extends AbstractTableModel
    {
        private String[] kColumnName = new String[] { "address", "status" };
        private ArrayList mFtpList; // FtpFailure

        FtpTableModel(ArrayList ftpList)
        {
            mFtpList = ftpList;
        }

        public int getColumnCount()
        {
            return kColumnName.length;
        }

        public int getRowCount()
        {
            return mFtpList.size();
        }

        public String getColumnName(int c)
        {
            return LocalizedStrings.getString(resourceBundle, kColumnName[c]);
        }

        public Class getColumnClass(int c)
        {
            return String.class;
        }

        public Object getValueAt(int r, int c)
        {
            FtpFailure ftp = (FtpFailure)mFtpList.get(r);
            // A null entry gives a blank row instead of an exception.
            if(ftp == null) return null;
            if(c == 0) return ftp.address;
            return ftp.status;
        }
    }

    /**
     * One row of the failure table: the address (host:port, or empty for a missing profile) and
     * the localized server response.
     */
    public class FtpFailure
    {
        public String address;
        public String status;

        FtpFailure(String address, String status)
        {
            this.address = address;
            this.status = status;
        }
    }

    /**
     * Building the dialog is enough to show it, since the constructor packs it, centers it on the
     * main frame and makes it visible.
     */
    class FtpStatusDialog extends EscapeDialog
    {
        public FtpStatusDialog(JFrame owner)
        {
            super(owner, false);
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(GetUploadStatusPanel(), BorderLayout.NORTH);
            setTitle(resourceBundle.getString("error"));
            pack();
            setLocationRelativeTo(AbstractUserInterface.getMainFrame());
            setVisible(true);
        }

        private void Close()
        {
            setVisible(false);
            dispose();
        }

        private JPanel GetUploadStatusPanel()
        {
            // The table model takes the failedUploads list itself, so this dialog needs that list
            // to be non-null, as showFailures() checks.
            JTable table = new JTable(new FtpTableModel(failedUploads));
            JScrollPane scrollPane = new CustomScrollPane(table);
            scrollPane.setPreferredSize(new Dimension(300, 150));

            GridBagLayout grid = new GridBagLayout();
            JPanel panel = new JPanel(grid);
            panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

            String message = LocalizedStrings.getString(resourceBundle,"report.upload.failed");
            JTextPane text = new JTextPane();
            text.setText(message);
            text.setBackground(new JLabel().getBackground());
            text.setEditable(false);
            panel.add(text);

            panel.add(scrollPane);

            // A single constraints object is reused: row 0 is the message stretched across, and
            // row 1 is the table, which takes all extra space. The button in row 2 inherits the
            // row 1 weights but neither fills nor stretches.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 0.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            grid.addLayoutComponent(text, c);

            c.gridx = 0;
            c.gridy = 1;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.BOTH;
            grid.addLayoutComponent(scrollPane, c);

            c.gridy = 2;
            c.anchor = GridBagConstraints.CENTER;
            c.fill  = GridBagConstraints.NONE;
            c.insets = new Insets(4,4,4,4);
            JButton button = new JButton(LocalizedStrings.getString(resourceBundle, "button.ok"));
            // The OK button only hides and disposes the dialog.
            button.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {Close();}});
            panel.add(button, c);

            return panel;
        }
    }

    
    private void showFailures()
    {
        // Shown only with a UI, with at least one failure and when not canceled.
        if(!isValid() && showUi && failedUploads!= null)

            new FtpStatusDialog(AbstractUserInterface.getMainFrame());
    }

    /**
     * A null name, or a null File, counts as not existing.
     */
    protected boolean fileExists(String filename)
    {
        if(filename == null)
            return false;
        return fileExists(new File(filename));
    }

    protected boolean fileExists(File file)
    {
        if(file == null)
            return false;
        return file.exists();
    }
    
    /**
     * Creates the list on the first failure, so it stays null until something actually fails.
     */
    protected void addFailure(String address, String status)
    {
        if(failedUploads == null)
            failedUploads = new ArrayList();

        FtpFailure fail = new FtpFailure(address, status);
        failedUploads.add(fail);
    }
}
