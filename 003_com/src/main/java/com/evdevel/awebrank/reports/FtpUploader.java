/*
 * Uploads a report's local output to every FTP profile listed on the report, one profile after
 * another, then optionally emails a notification that carries the collected failures. upload
 * resets the failure list, rebuilds the static profile map with loadProfiles and walks the profile
 * ids through uploadProfileAt, which recurses index by index and considers a failure dialog after
 * the last id. Each profile gets its own FtpClient: connect, optionally create and enter a remote
 * path, then one or more transfers chosen by report type and settings. Any Throwable during a
 * profile's upload is recorded as a FailedUpload rather than ending the run. Cancellation is
 * polled through the progress dialog before most steps.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.document.BaseReport;
import com.evdevel.reports.ReportExtras;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.Cancellable;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ftp.FtpClient;
import com.evdevel.util.profiles.FtpProfile;

import java.awt.BorderLayout;
import java.awt.Container;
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
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * This class is used to upload reports to ftp servers.
 */
public class FtpUploader implements Cancellable
{
	/**
	 * Maps a profile id, written as a decimal string, to its FtpProfile; lookups convert int ids
	 * with Integer.toString, so id 7 is looked up as "7".
	 */
	private static HashMap profilesById;
	private Project project;
	/**
	 * Static and reassigned by every constructor; the static nested FtpTableModel reads it to
	 * localize its column names.
	 */
	private static ResourceBundle resourceBundle;
	/**
	 * Captured once at construction; when false, isCancelled always returns false and the failure
	 * dialog is never shown.
	 */
	private boolean showUI;
	private ProgressDialog progressDialog;
	private Report report;
	private UserLogger logger;
	/**
	 * FailedUpload entries for the current upload call; null means nothing has failed yet, since
	 * addFailure creates the list lazily.
	 */
	private ArrayList failures;
	
	/**
	 * constructor
	 */
	public FtpUploader(Project project, ProgressDialog progressDialog)
	{
		this.project = project;
		this.showUI = Application.ShowUI();
		resourceBundle = Application.GetResourceBundle();
		logger = UserLogger.forProject(this.project.getName());
		this.progressDialog = progressDialog;
	}

	/**
	 * Upload a report
	 */
	public void upload(Report report)
	{
		// Reset so failures from an earlier call on the same instance are not reported again or
		// passed to the email.
		failures = null;
		this.report = report;
		int[] profileIds = this.report.getFtpProfileIds();
		// With no profile ids the method returns here, so neither uploads nor the email
		// notification happen.
		if (this.report.getFtpProfileIds() == null  || this.report.getFtpProfileIds().length == 0)
		{
			logger.log(1, 1, LocalizedStrings.getString(resourceBundle, "ftpupload.ftpdest.notfound", this.report.getName()));
			return;
		}

		// Must run before uploadProfileAt, which reads profilesById.
		loadProfiles();
		int profileCount = profileIds.length;
		// Collects the names of the ids found in the map, separated by ", "; ids that have no
		// profile are skipped.
		StringBuffer profileNames = new StringBuffer();
		for (int i = 0; i < profileCount; i++)
		{
			FtpProfile profile = (FtpProfile) profilesById.get(Integer.toString(profileIds[i]));
			if (profile == null)
				continue;
			profileNames.append(profile.getName());
			if (i < profileCount - 1)
				profileNames.append(", ");
		}
		// Covers every profile id starting at index 0 and returns after the last one, or earlier
		// if cancelled.
		uploadProfileAt(0);
		
		// Runs after all profiles, and also after a cancelled run; failures is still null when
		// every upload succeeded.
		if (report.isEmailNotificationEnabled())
		{
			Emailer emailer = new Emailer(project.getName());
			emailer.sendNotification (this.report, failures);
		}
	}

	/**
	 * Has the current task been canceled?
	 */
	public boolean isCancelled()
	{
		// Only the progress dialog in UI mode can cancel a run.
		if (showUI && progressDialog != null)
			return progressDialog.isCanceled();
		return false;
	}

	/**
	 * Loads the FTP profiles, keyed by their id
	 */
	public static HashMap loadProfiles()
	{
		// Replaces the shared map with a fresh one, so profiles removed from storage no longer
		// resolve.
		profilesById = null;
		profilesById = new HashMap();
		HashSet ftpProfiles = Application.GetStorage().getFtpProfileManager().getProfiles();
		for (Iterator it = ftpProfiles.iterator(); it.hasNext();)
		{
			FtpProfile profile = (FtpProfile) it.next();
			String profileId = Integer.toString(profile.getId());
			// If two profiles share an id, the one iterated later overwrites the earlier, and
			// HashSet order decides which.
			profilesById.put(profileId, profile);
		}
		return profilesById;
	}

	/**
	 * Upload a specific profile
	 */
	private void uploadProfileAt(int index)
	{
		// Each profile adds one recursion level; a cancel stops the walk without showing the
		// failure dialog.
		if (isCancelled())
			return;

		// Base case after the last id: the failure dialog is considered exactly once per run.
		if (index >= report.getFtpProfileIds().length)
		{
			showFailureDialog();
			return;
		}
		
		String currentProfileId = Integer.toString(report.getFtpProfileIds()[index]);
		FtpProfile profile = (FtpProfile) profilesById.get(currentProfileId);
		// An id missing from the map is recorded as a failure with an empty address, and the run
		// continues.
		if (profile != null)
		{
			uploadProfile(profile);
		}
		else
		{
			String message = "";			
			addFailure(message, LocalizedStrings.getString(resourceBundle, "report.upload.profile.error"));
			AbstractApplication.log(Level.INFO, LocalizedStrings.getString(resourceBundle, "report.upload.profile.error"));
			logger.log(2, 1, LocalizedStrings.getString(resourceBundle, "log.report.upload.profile.error", report.getName(), message));
		}
		// Proceeds to the next profile whatever happened here, so one failing server does not
		// block the others.
		uploadProfileAt(index + 1);
	}

	/**
	 * Perform the upload itself
	 */
	private void uploadProfile(FtpProfile profile)
	{
		if (isCancelled())
			return;
		
		FtpClient ftpClient = null;
		String localFile = null;
		String server = profile.getHost();
		// Parsed before the try block, so a port that is not a decimal integer throws
		// NumberFormatException out of upload instead of being recorded as a failure.
		int port = Integer.parseInt(profile.getPort());
		String username = profile.getUsername();
		String password = profile.getPassword();
		String homeDir = profile.getHomeDirectory();
		String transferMode = profile.getTransferMode();
		String proxyHost = null;
		String proxyUsername = null;
		String proxyPassword = null;
		String proxyType = null;
		int connectionTimeout = profile.getConnectionTimeout();
		int maxRetries = profile.getMaxRetries();
		boolean useSSL = profile.useSsl();
		// Keeps this value, and the proxy fields stay null, when the profile does not use a proxy;
		// they are passed to FtpClient as they are.
		int proxyPort = -10;
		
		if (profile.useProxy())
		{
			proxyHost = profile.getProxyHost();
			proxyUsername = profile.getProxyUsername();
			proxyPassword = profile.getProxyPassword();
			proxyType = profile.getProxyType();
			proxyPort = profile.getProxyPort();
		}
		
		try
		{
			// Inside the try so that errors from resolving the local file are recorded as failures
			// for this profile.
			localFile = getLocalFile(this.report).getAbsolutePath();
			ftpClient = new FtpClient(".", server, port, username, password, homeDir, transferMode, proxyHost, proxyUsername,
												 proxyPassword, proxyType, proxyPort, useSSL, connectionTimeout, maxRetries, resourceBundle);
			
			// Lets FtpClient poll isCancelled during its work when a progress dialog exists.
			if (progressDialog != null)
				ftpClient.setCancellable(this);
			
			ftpClient.setUseProxy(profile.useProxy());
			ftpClient.connect();
			
			// Creates each directory of the report's remote path below the login directory and
			// enters it, so later transfers land there; e.g. current "/pub" plus "/reports/weekly"
			// gives "/pub/reports/weekly".
			if (report.useRemotePath())
			{
				String remotePath = getRemotePath((BaseReport) report);
				ftpClient.createDirectories(ftpClient.getCurrentDirectory(), remotePath);
				ftpClient.changeDirectory(ftpClient.getCurrentDirectory() + remotePath);
			}
			
			if (isCancelled())
			{
				ftpClient.abort();
				return;
			}
			
			// A report of type 2 without a target file also sends its additional files; every
			// other case sends only the local file.
			if (report.getReportType() == 2)
			{
				if (report.hasTargetFile())
					uploadFile(ftpClient, localFile);
				else
					uploadWithSettings(ftpClient, localFile);
			}
			else
			{
				uploadFile(ftpClient, localFile);
			}

			logger.log(0, 1,
			   LocalizedStrings.getString(resourceBundle, "ftpupload.uploadsuccesfull", report.getTitle(), profile.getName()));
		}
		catch (Throwable t)
		{
			// Forced disconnect first; the finally block still tries a normal disconnect
			// afterwards.
			if (ftpClient != null)
			{
				ftpClient.forceDisconnect();
			}
			
			String message = "";
			message = t.getMessage();
			
			// The address column reads host:port, e.g. host "files" on port 21 gives "files:21".
			addFailure(server+":"+port, LocalizedStrings.getString(resourceBundle, "ftp.server.response", message));
			AbstractApplication.log(Level.INFO, message);
			logger.log(2, 1, LocalizedStrings.getString(resourceBundle, "ftpupload.error", report.getTitle(), profile.getName(),
            	LocalizedStrings.getString(resourceBundle, "ftp.server.response", message)));
		}
		finally
		{
			// Runs after success, failure and the early cancel return; a failing disconnect falls
			// back to forceDisconnect, whose exceptions are swallowed so cleanup never throws.
			if (ftpClient != null)
			{
				try
				{
					ftpClient.disconnect();
				}
				catch (Exception e)
				{
					try
					{
						ftpClient.forceDisconnect();
					}
					catch (Exception e2)
					{					
					}
				}
			}
		}
	}

	/**
	 * Upload a specific file
	 */
	private void uploadFile(FtpClient ftpClient, String localFile) throws Exception
	{
		if (isCancelled())
		{
			ftpClient.abort();
			return;
		}
		// FtpClient keeps the source as state, so each transfer sends the path most recently set.
		ftpClient.setSource(localFile);
		ftpClient.transfer();
	}

	/**
	 * Upload the report's additional files, then the report itself
	 */
	private void uploadWithSettings(FtpClient ftpClient, String localFile) throws Exception
	{
		if (isCancelled())
		{
			ftpClient.abort();
			return;
		}

		if (ftpClient == null)
			return;

		// Each optional path is sent only when it is non-null and exists on disk, in this order:
		// executive summary, scheduled report, model directory, custom logo, then the main report.
		String execSumFileName = this.report.getExecutiveSummaryPath();
		if (pathExists(execSumFileName))
		{
			ftpClient.setSource(execSumFileName);
			ftpClient.transfer();
		}

		String scheduledFileName = this.report.getScheduledReportPath();
		if (pathExists(scheduledFileName))
		{
			ftpClient.setSource(scheduledFileName);
			ftpClient.transfer();
		}

		// the parent directory of this file is uploaded
		String dmaFileName = this.report.getModelPath(false);
		if (pathExists(dmaFileName))
		{
			// The source is the model file's parent directory, not the file itself.
			File dma = new File(dmaFileName);
			ftpClient.setSource(dma.getParentFile().getAbsolutePath());
			ftpClient.transfer();
		}

		String customLogoName = this.report.getCustomLogoPath();
		if (pathExists(customLogoName))
		{
			ftpClient.setSource(customLogoName);
			ftpClient.transfer();
		}

		// Main-only reports skip the report directories that uploadWithExtras would also send.
		if (this.report.uploadMainReportOnly())
		{
			uploadFile(ftpClient, localFile);
			return;
		}
		uploadWithExtras(ftpClient, localFile);
	}

	/**
	 * Upload file and extras
	 */
	private void uploadWithExtras(FtpClient ftpClient, String localFile) throws Exception
	{
		// upload the main report
		uploadFile(ftpClient, localFile);
		// if we should upload extras, process them too
		if (ReportExtras.hasExtras(this.report))
		{
			// Reached only when ReportExtras reports extras; each directory that exists is
			// transferred after the main report.
			String[] reportDirs = this.report.getReportDirectories();
			if (reportDirs == null)
				return;
			for (int i = 0; i < reportDirs.length; i++)
			{
				String currentDirName = reportDirs[i] + File.separator;
				File currentDir = new File(currentDirName);
				if (currentDir.exists())
				{
					// File drops the appended trailing separator, so getPath returns the plain
					// directory path.
					String dirName = currentDir.getPath();
					if (dirName != null)
					{
						ftpClient.setSource(dirName);
						ftpClient.transfer();
					}
				}
			}
		}
	}
	
	/**
	 * Builds the remote path of a report
	 */
	private String getRemotePath(BaseReport report)
	{
		String remotePath = null;
		// Joins the report's folder parts with "/"; the leading "/" lets the result be appended to
		// the current remote directory, e.g. "reports/weekly" becomes "/reports/weekly".
		remotePath = BaseReport.buildPath(report, report.getRootFolder(), report.getFolderName(), "/");
		return "/" + remotePath;
	}
	
	/**
	 * @param report the report for which we need the local file
	 * @return the local file to upload
	 */
	private File getLocalFile(Report report) throws Exception
	{
		File localFile = null;
		// A target file wins; otherwise the file path is used, replaced by the output file path
		// when one exists.
		if (report.hasTargetFile())
			localFile = report.getTargetFile();
		else
		{	
			String fileName = report.getFilePath();
			if (report.uploadMainReportOnly() && report.getReportType() == 2)
			{
				if (!report.hasOutputFile())
					fileName = report.getFilePath().replaceAll(
							".xml",
							".html");
				else
					fileName = report.getOutputFilePath();
			}
			else
				if (report.hasOutputFile())
					fileName = report.getOutputFilePath();
			localFile = new File(fileName);
		}
		return localFile;
	}

	/**
	 * Pop-up the dialog showing files and errors for last upload(s)
	 */
	private void showFailureDialog()
	{
		// The dialog is skipped when failure notification is flagged, the run was cancelled, there
		// is no UI, or nothing failed.
		if(report.isFtpFailureNotified())
			return;
		
		if (isCancelled())
			return;
		if (!showUI)
			return;
		if (failures == null)
			return;
		// The dialog constructor packs and shows itself, so nothing more is needed here.
		new FtpStatusDialog(UserInterface.getMainFrame());
	}

	/**
	 * Does the specified file exist?
	 */
	private boolean fileExists(File file)
	{
		if (file == null)
			return false;
		return file.exists();
	}

	/**
	 * Does the specified path exist?
	 */
	private boolean pathExists(String pathName)
	{
		if (pathName == null)
			return false;
		return fileExists(new File(pathName));
	}

	/**
	 * Address and status become the two columns of the failure table.
	 */
	private void addFailure(String address, String status)
	{
		if (failures == null)
			failures = new ArrayList();
		FailedUpload failure = new FailedUpload(address, status);
		failures.add(failure);
	}
	
	/**
	 * Contains the upload details that failed: address and failure description
	 */
	static class FailedUpload
	{
		String address, status;
		FailedUpload(String address, String status)
		{
			this.address = address;
			this.status = status;
		}
	}

	/**
	 * Shows the details of a failed upload
	 */
	class FtpStatusDialog extends EscapeDialog
	{
		public FtpStatusDialog(JFrame parent)
		{
			super(parent, false);
			Container contentPane = getContentPane();
			contentPane.setLayout(new BorderLayout());
			contentPane.add(GetUploadStatusPanel(), BorderLayout.NORTH);
			setTitle(resourceBundle.getString("error"));
			pack();
			setLocationRelativeTo(UserInterface.getMainFrame());
			setVisible(true);
		}

		private void Close()
		{
			setVisible(false);
			dispose();
		}

		/**
		 * Builds the panel with the failure message, the failures table and the OK button
		 */
		private JPanel GetUploadStatusPanel()
		{
			// Reads the outer instance's failure list, which showFailureDialog has checked is
			// non-null.
			TableModel model = new FtpTableModel(failures);
			JTable table = new JTable(model);
			CustomScrollPane ftpListScrollPane = new CustomScrollPane(table);
			ftpListScrollPane.setPreferredSize(new Dimension(300, 150));
			
			GridBagLayout gbl = new GridBagLayout();
			JPanel mainPanel = new JPanel(gbl);
			mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			
			String error = LocalizedStrings.getString(resourceBundle, "report.upload.failed");
			JTextPane txtError = new JTextPane();
			txtError.setText(error);			
			JLabel tempLbl = new JLabel();
			// Copies a default label's background so the read-only text pane blends into the
			// panel.
			txtError.setBackground(tempLbl.getBackground());
			txtError.setEditable(false);
			mainPanel.add(txtError);
			mainPanel.add(ftpListScrollPane);
			GridBagConstraints loc = new GridBagConstraints();
			
			loc.gridx = 0;
			loc.gridy = 0;
			loc.weightx = 1;
			loc.weighty = 0;
			loc.fill = GridBagConstraints.HORIZONTAL;
			// Constraints are registered after add; GridBagLayout copies them, so the same object
			// can be reused for the next row.
			gbl.addLayoutComponent(txtError, loc);

			loc.gridx = 0;
			loc.gridy = 1;
			loc.weightx = 1;
			loc.weighty = 1;
			loc.fill = GridBagConstraints.BOTH;
			// The table row takes all extra height and stretches both ways, while the message row
			// only widens.
			gbl.addLayoutComponent(ftpListScrollPane, loc);
			
			// gridx and the weights carry over from the table row; the OK button stays centered at
			// its natural size.
			loc.gridy = 2;
			loc.anchor = GridBagConstraints.CENTER;
			loc.fill = GridBagConstraints.NONE;
			loc.insets = new Insets(4, 4, 4, 4);
			
			JButton btnStart = new JButton(LocalizedStrings.getString(resourceBundle, "button.ok"));
			btnStart.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Close();
				}
			});
			// This add passes the constraints directly instead of calling addLayoutComponent.
			mainPanel.add(btnStart, loc);
			return mainPanel;
		}
	}

	/**
	 * Model for the FTP fails list.
	 */
	private static class FtpTableModel extends AbstractTableModel
	{
		private ArrayList mFtpList;
		/**
		 * Resource bundle keys localized in getColumnName; column 0 shows the address, column 1
		 * the status.
		 */
		private String[] kColumnName =
		{
			("address"),
			("status")
		};

		/**
		 * constructor
		 * @param ftpList a list with the failed uploads
		 */
		FtpTableModel(ArrayList ftpList)
		{
			mFtpList = ftpList;
		}

		/**
		 * Returns the number of columns in the model.
		 * A JTable uses this method to determine how many columns
		 * it should create and display by default.
		 */
		public int getColumnCount()
		{
			return kColumnName.length;
		}

		/**
		 * Returns the number of rows in the model.
		 * A JTable uses this method to determine how many rows it should
		 * display. This method should be quick, as it is called frequently
		 * during rendering.
		 */
		public int getRowCount()
		{
			return mFtpList.size();
		}

		/**
		 * Returns the name of the column to be displayed to the user.
		 */
		public String getColumnName(int index)
		{
			return LocalizedStrings.getString(
				resourceBundle, kColumnName[index]);
		}

		/**
		 * Returns the class of the elements stored in the specified column.
		 */
		public Class getColumnClass(int columnIndex)
		{
			return String.class;
		} // getColumnClass(int)

		/**
		 * Returns the value to be displayed for the cell at columnIndex and
		 * rowIndex.
		 */
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			FailedUpload entry = (FailedUpload) mFtpList.get(rowIndex);
			if (entry == null)
				return null;
			// Column 0 gives the address; any other index gives the status.
			return columnIndex == 0 ? entry.address : entry.status;
		}
	}
}
