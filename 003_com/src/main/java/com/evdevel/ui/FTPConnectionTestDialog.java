/*
 * Runs a connection test for one FTP profile in a modal dialog and shows its progress as HTML in a
 * read-only pane. Display starts a worker thread that prints the profile, connects, creates a
 * timestamped remote test folder and deletes it, uploads a temporary local file, and then reports
 * success or failure. Every message goes through AppendMessage, which moves the work onto the
 * Swing event thread when it is called from elsewhere. The one button starts as Cancel and becomes
 * Close when the run finishes or is cancelled. Cancelling clears the worker's running flag, which
 * ends message output and the remaining steps, and aborts the session on a separate thread.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.util.FTPException;
import com.evdevel.util.FileUploader;
import com.evdevel.util.FtpSettings;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

class FTPConnectionTestDialog extends JDialog
{
	private JDialog mParentWindow;

	private FtpSettings mFtpProfile;

	private AntialiasEditorPane mStatusTextArea;

	private JButton mCancelButton;

	/**
	 * Holds every HTML fragment appended so far and is never cleared, so each render redraws the
	 * whole transcript.
	 */
	private StringBuffer mContentBuffer = new StringBuffer();

	private static final ResourceBundle mStrBundle;

	/**
	 * Created in StartConnectionTesting; AppendMessage dereferences it, so no message may be
	 * appended before Display has run.
	 */
	private TestConnectionThread mTestingConnectionThread;

	static
	{
		mStrBundle = AbstractApplication.getResourceBundle();
	}

	/**
	 * The button's label also serves as its action command, and the listener tells Cancel and
	 * Close apart only by comparing against these two strings.
	 */
	private final String kCancel = LocalizedStrings.getString(mStrBundle, "button.cancel"); //$NON-NLS-1$

	private final String kClose = LocalizedStrings.getString(mStrBundle, "button.close"); //$NON-NLS-1$
	
	private static final String kLine = "<hr>"; //$NON-NLS-1$

	public FTPConnectionTestDialog(JDialog parent, FtpSettings ftpProfile)
	{
		super(parent, LocalizedStrings.getString(mStrBundle, "test.connection"), true); //$NON-NLS-1$
		
		// Closing the window from its frame is ignored, so the dialog goes away only when the
		// button is pressed in its Close state.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		mParentWindow = parent;
		mFtpProfile = ftpProfile;

		BuildDialog();
	}

	public void Display()
	{
		pack();
		// Replaces the packed size with a fixed 400 by 300.
		setSize(new Dimension(400, 300));
		setLocationRelativeTo(mParentWindow);

		// Must come before setVisible, because setVisible on a modal dialog blocks until the
		// dialog is disposed.
		StartConnectionTesting();

		setVisible(true);
	}

	private void StartConnectionTesting()
	{
		mTestingConnectionThread = new TestConnectionThread();
		mTestingConnectionThread.start();
	}

	// builds the contents of the dialog
	private void BuildDialog()
	{
		JPanel contentPane = (JPanel)getContentPane();
		contentPane.setLayout(new BorderLayout());

		contentPane.add(BuildStatusPanel(), BorderLayout.CENTER);
		contentPane.add(BuildButtonPanel(), BorderLayout.SOUTH);
	}

	// builds the status area of the dialog
	private Component BuildStatusPanel()
	{
		// The HTML content type makes setText treat the tags that Append builds as markup.
		mStatusTextArea = new AntialiasEditorPane("text/html", ""); //$NON-NLS-1$ //$NON-NLS-2$
		mStatusTextArea.setEditable(false);

		return new JScrollPane(mStatusTextArea);
	}

	private Component BuildButtonPanel()
	{
		mCancelButton = new JButton(kCancel);
		mCancelButton.setActionCommand(kCancel);
		mCancelButton.addActionListener(new CancelButtonListener());
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(mCancelButton);

		return buttonPanel;
	}

	private void SetButtonCloseAction()
	{
		mCancelButton.setText(kClose);
		mCancelButton.setActionCommand(kClose);
	}

	private void AppendMessage(final String message, final boolean bold)
	{
		// Messages are dropped once the worker is no longer running. The check is made when a
		// message is posted, so messages already queued on the event thread still render after a
		// cancel.
		if (!mTestingConnectionThread.isRunning())
			return;
		
		// add synchronization
		if (!EventQueue.isDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					Append(message, bold);
				}
			});
		}
		else
		{
			Append(message, bold);
		}
	}

	private void Append(String s, boolean bold)
	{
		// A blank or whitespace-only message becomes a line break, so AppendMessage("", false)
		// ends the current line. Otherwise the text is added raw or wrapped in bold tags.
		if (s.trim().length() == 0)
			mContentBuffer.append("<br>"); //$NON-NLS-1$
		else
		{
			if (bold)
			{
				mContentBuffer.append("<b>" + s + "</b>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
				mContentBuffer.append(s);
		}

		// The whole buffer is re-rendered each time inside a 10px Verdana font. For example,
		// fragments "<hr>" and bold "Server: " render as "...<font ...><hr><b>Server:
		// </b></font>...".
		mStatusTextArea.setText("<html><body><font style=\"" + "font-family:Verdana;font-size:10px;" + "\">" + mContentBuffer.toString() + "</font></body></html>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private class CancelButtonListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// The command is read from the button because this one listener serves both the Cancel
			// and the Close state.
			String command = mCancelButton.getActionCommand();

			if (command.equals(kClose))
			{
				dispose();
			}
			else if (command.equals(kCancel))
			{
				// These messages must be appended before cancel() clears the running flag, or
				// AppendMessage would discard them.
				AppendMessage(ReportHtmlHelper.LINE_SEPARATOR, false);
				AppendMessage(kLine, false);
				AppendMessage(ReportHtmlHelper.LINE_SEPARATOR, false);
				AppendMessage(LocalizedStrings.getString(mStrBundle, "cancelled.pressed"), true); //$NON-NLS-1$

				SetButtonCloseAction();

				// Returns at once; the session is aborted on another thread, so the event thread
				// is not held up by network calls.
				mTestingConnectionThread.cancel();
			}
		}
	}

	private class TestConnectionThread extends GroupThread
	{
		private boolean running = false;

		private FileUploader ftpSession;

		public TestConnectionThread()
		{
		}

		public void run()
		{
			// Set first because AppendMessage drops everything while this flag is false.
			running = true;
			
			printProfileDetails();
			// After a cancel, the remaining phases are skipped and so is SetButtonCloseAction,
			// because the cancel handler has already switched the button.
			if (!running)
				return;
			
			runTests();
			if (!running)
				return;
			
			printResult();
			
			SetButtonCloseAction();
		}

		public boolean isRunning()
		{
			return running;
		}

		public void cancel()
		{
			// Cleared before the abort starts, so that exceptions raised in the worker after
			// cancellation are caught silently instead of being printed.
			running = false;
			
			new GroupThread() {
				public void run() 
				{
					abortSession();
				}
			}.start();
		}
		
		private void runTests()
		{	
			try
			{
				// If construction throws, the failure is logged as a decryption error and
				// ftpSession stays null. Both checks then return at once, and printResult reports
				// failure.
				ftpSession = new FileUploader("", mFtpProfile, //$NON-NLS-1$
						AbstractApplication.getResourceBundle(),
						FtpOptionPanel.getRetry(),
						FtpOptionPanel.getDelay(), FtpOptionPanel.getReadTimeout(), 
						FtpOptionPanel.getConnectionTimeout(), false);
			}
			catch (Exception e)
			{
				AbstractApplication.log(Level.WARNING, LocalizedStrings.getString(mStrBundle, "decryption.error"), e); //$NON-NLS-1$
			}
			
			try
			{
				checkConnection();
				checkWriteAccess();
			}
			catch (Exception e)
			{
				if (!running)
					return;
				// Setting ftpSession to null is the failure marker that printResult reads.
				printError(e);
				ftpSession = null;
			}
			finally
			{
				// Runs on every path, including the early return after a cancel.
				closeSession();
			}
		}
		
		private void printError(Exception e) 
		{
			final String message;
			// An FTPException shows its localized message; any other exception shows its full
			// stack trace as text. The exception is logged at INFO either way.
			if (e instanceof FTPException)
			{
				message = ((FTPException)e).GetMessage(mStrBundle);
			}
			else
			{
				StringWriter stringWriter = null;
				stringWriter = new StringWriter();
				e.printStackTrace(new PrintWriter(stringWriter));
				message = stringWriter.toString();
			}
			AppendMessage(message, false);
			AppendMessage(ReportHtmlHelper.LINE_SEPARATOR, false);
			
			AbstractApplication.log(Level.INFO, "Error testing ftp connection ", e); //$NON-NLS-1$				
		}
		
		private void printProfileDetails()
		{
			AppendMessage(kLine, false);
			AppendMessage(ReportHtmlHelper.LINE_SEPARATOR, false);
			AppendMessage(LocalizedStrings.getString(mStrBundle, "connect.to") + ":", true); //$NON-NLS-1$ //$NON-NLS-2$
			AppendMessage(ReportHtmlHelper.LINE_SEPARATOR, false);
			AppendMessage(LocalizedStrings.getString(mStrBundle, "ftpbook.server") + ": ", true); //$NON-NLS-1$ //$NON-NLS-2$
			AppendMessage(mFtpProfile.getHost(), false);
			AppendMessage(":", false); //$NON-NLS-1$
			AppendMessage(Integer.toString(mFtpProfile.getPort()), false);
			AppendMessage(ReportHtmlHelper.LINE_SEPARATOR, false);
			AppendMessage(LocalizedStrings.getString(mStrBundle, "ftpbook.user") + ": ", true); //$NON-NLS-1$ //$NON-NLS-2$
			AppendMessage(mFtpProfile.getUser(), false);
			AppendMessage(ReportHtmlHelper.LINE_SEPARATOR, false);
			AppendMessage(LocalizedStrings.getString(mStrBundle, "ftp.folder"), true); //$NON-NLS-1$
			AppendMessage(mFtpProfile.getRemoteDir(), false);
			AppendMessage(ReportHtmlHelper.LINE_SEPARATOR, false);
			AppendMessage(LocalizedStrings.getString(mStrBundle, "ftp.mode"), true); //$NON-NLS-1$
			AppendMessage(mFtpProfile.getTransferModeName(), false);
			AppendMessage(ReportHtmlHelper.LINE_SEPARATOR, false);
			AppendMessage(ReportHtmlHelper.LINE_SEPARATOR, false);
		}
		
		private void printResult()
		{
			AppendMessage(ReportHtmlHelper.LINE_SEPARATOR, false);
			AppendMessage(kLine, false);
			AppendMessage(ReportHtmlHelper.LINE_SEPARATOR, false);

			// Success is judged only by whether ftpSession is still non-null after runTests.
			if (ftpSession != null)
			{
				AppendMessage(LocalizedStrings.getString(mStrBundle, "ftp.connection.is.ok"), true); //$NON-NLS-1$
			}
			else
			{
				AppendMessage(LocalizedStrings.getString(mStrBundle, "ftp.connection.failed"), true); //$NON-NLS-1$
			}
		}
		
		private void checkConnection() throws Exception
		{
			if (!running)
				return;
			
			if (ftpSession == null)
				return;
			
			AppendMessage(LocalizedStrings.getString(mStrBundle, "ftp.testing.connection") + "...", true); //$NON-NLS-1$ //$NON-NLS-2$
			AppendMessage(ReportHtmlHelper.LINE_SEPARATOR, false);
			
			// If connect throws, runTests prints the error and the write test never starts.
			ftpSession.connect();
			
			AppendMessage(LocalizedStrings.format(mStrBundle, "ftp.server.response", ""), false); //$NON-NLS-1$ //$NON-NLS-2$
			AppendMessage(ReportHtmlHelper.LINE_SEPARATOR, false);
			AppendMessage(ftpSession.getRemoteDirectory(), false);
			AppendMessage(ReportHtmlHelper.LINE_SEPARATOR, false);
			AppendMessage(ReportHtmlHelper.LINE_SEPARATOR, false);
		}
		
		private void checkWriteAccess() throws Exception
		{
			if (!running)
				return;
			
			if (ftpSession == null)
				return;
			
			AppendMessage(LocalizedStrings.getString(mStrBundle, "ftp.testing.write.access") + "...", true); //$NON-NLS-1$ //$NON-NLS-2$
			AppendMessage(ReportHtmlHelper.LINE_SEPARATOR, false);
			
			// The folder test runs first. The session is closed before the upload test, which runs
			// next.
			createTestDirectory();
			
			ftpSession.close();
			
			uploadTestFile();
		}
		
		private void createTestDirectory() throws Exception
		{
			// The name is unique by time; for example, a clock reading of 1000 ms gives
			// "test1000".
			String testFolderName = "test" + System.currentTimeMillis(); //$NON-NLS-1$
			String existingFolder = ftpSession.getRemoteRoot();
			
			ftpSession.createRemoteDirectories(existingFolder, testFolderName);
			
			AppendMessage(LocalizedStrings.format(mStrBundle, "ftp.server.response", ""), false); //$NON-NLS-1$ //$NON-NLS-2$
			AppendMessage(ReportHtmlHelper.LINE_SEPARATOR, false);
			AppendMessage(ftpSession.getRemoteDirectory(), false);
			AppendMessage("", false); //$NON-NLS-1$
						
			ftpSession.createRemoteDirectory(ftpSession.getRemoteRoot());
			// Deletes the test folder by its bare name after the call on the remote root, so no
			// test folder remains when the test passes.
			ftpSession.deleteFile(testFolderName);
			
			AppendMessage(ftpSession.getRemoteDirectory(), false);
			AppendMessage("", false); //$NON-NLS-1$
		}
		
		private void uploadTestFile() throws Exception
		{
			String tempPath = AbstractApplication.GetApplicationFolder() + File.separator + "temp"; //$NON-NLS-1$							
			File tempDirectory = new File(tempPath);
			if (!tempDirectory.exists())
			{
				// The application's temp folder is created on demand, including any missing parent
				// folders.
				tempDirectory.mkdirs();
			}

			File tempFile = null;

			try
			{
				// With a null suffix, createTempFile uses ".tmp", and deleteOnExit removes the
				// local file when the JVM exits.
				tempFile = File.createTempFile("test", null, tempDirectory); //$NON-NLS-1$
				tempFile.deleteOnExit();
			}
			catch (IOException e)
			{
				AbstractApplication.log(Level.INFO, "Could not create source file for testing FTP file upload " + e.getMessage(), e); //$NON-NLS-1$
			}
			
			// If no local file could be created, the upload is skipped silently and the test can
			// still report success.
			if (tempFile == null)
				return;
			
			ftpSession.setLocalPath(tempFile.getPath());
			ftpSession.upload();
			
			AppendMessage(ftpSession.getRemoteDirectory(), false);
			AppendMessage("", false); //$NON-NLS-1$
			
			ftpSession.createRemoteDirectory(ftpSession.getRemoteRoot());
			ftpSession.changeDirectory(tempFile.getName());
			
			AppendMessage(ftpSession.getRemoteDirectory(), false);
			AppendMessage("", false); //$NON-NLS-1$
		}
		
		private void closeSession()
		{
			// A failure of this final keepAlive call also counts as a failed test, unless the run
			// was cancelled.
			if (ftpSession != null)
			{
				try
				{
					ftpSession.keepAlive();
				}
				catch (Exception e)
				{
					if (!running)
						return;
					printError(e);
					ftpSession = null;
				}
			}
		}
		
		/**
		 * Calls finish and then keepAlive, and ignores failures from either, because this runs
		 * after cancellation when nothing more is reported.
		 */
		private void abortSession()
		{
			try
			{
				if (ftpSession != null)
				{
					ftpSession.finish();
				}
			}
			catch (Exception e)
			{
				// the session is still released below
			}
			finally
			{
				try
				{
					if (ftpSession != null)
					{
						ftpSession.keepAlive();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
