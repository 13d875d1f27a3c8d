/*
 * Runs a modal dialog that tests an FTP profile and reports progress as HTML. Display starts a
 * ConnectionTestThread and then shows the dialog. The thread prints the profile details, connects,
 * writes and deletes a remote file, uploads a local temp file and then prints a verdict. Every
 * message goes through AppendMessage, which hands the work to the event dispatch thread and drops
 * messages once the test is no longer running. The Cancel button reports the cancel, turns itself
 * into Close and stops the thread, which aborts the FTP client on another task.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.util.ColorUtil;
import com.evdevel.util.Messages;
import com.evdevel.util.ftpbook.FtpProfile;
import com.evdevel.util.ftp.FtpConnection;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Class that generates a test FTP Connection Panel
 * 
 */
class FTPConnectionTestDialog extends JDialog
{
	private JDialog mParentWindow;
	
	private FtpProfile mFtpProfile;

	/** Area that contains the text to be displayed */
	private AntialiasEditorPane mStatusTextArea;

	/**
	 * Button to perform currently Cancel or Close - fuction dependent on when one of
	 * the buttons is clicked
	 */
	private JButton mCancelButton;

	/**
	 * Holds all HTML appended so far; Append re-renders the whole buffer into the pane on each
	 * call.
	 */
	private StringBuffer mContentBuffer = new StringBuffer();

	private static final ResourceBundle mStrBundle = AbstractApplication
		.GetResourceBundle();

	private ConnectionTestThread mTestingConnectionThread;

	/**
	 * The button labels also serve as its action commands, so CancelActionListener picks its
	 * branch by comparing the current command with these strings.
	 */
	private final String kCancel = Messages.getString(mStrBundle,
		"button.cancel");
	private final String kClose = Messages.getString(mStrBundle,
		"button.close");

	/**
	 * A horizontal rule used to mark off the sections of the report.
	 */
	private static final String kLine = "<hr>";

	/**
	 * Constructor
	 * 
	 * @param ftpProfile
	 */
	public FTPConnectionTestDialog(JDialog parentWindow, FtpProfile ftpProfile)
	{
		super(parentWindow, Messages.getString(mStrBundle, "test.connection"),
			true);
		// The window's close control does nothing, so the dialog can be closed only through the
		// Close button, which disposes it.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		mParentWindow = parentWindow;
		mFtpProfile = ftpProfile;
		BuildDialog();
	}

	public void Display()
	{
		pack();
		setSize(new Dimension(400, 300));
		setLocationRelativeTo(mParentWindow);
		// The thread must start before setVisible, because setVisible on a modal dialog blocks
		// until the dialog is disposed.
		StartConnectionTesting();

		setVisible(true);
	}

	private void StartConnectionTesting()
	{
		mTestingConnectionThread = new ConnectionTestThread();
		mTestingConnectionThread.start();
	}

	/**
	 * Build the dialog
	 */
	private void BuildDialog()
	{
		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setLayout(new BorderLayout());

		contentPane.add(BuildStatusPanel(), BorderLayout.CENTER);
		contentPane.add(BuildButtonPanel(), BorderLayout.SOUTH);
	}

	private Component BuildStatusPanel()
	{
		mStatusTextArea = new AntialiasEditorPane(
			"text/html", "");
		mStatusTextArea.setEditable(false);

		return new JScrollPane(mStatusTextArea);
	}

	private Component BuildButtonPanel()
	{
		// set the cancel button
		mCancelButton = new JButton(kCancel);
		// The listener reads this command to choose between cancelling and closing, and
		// SetButtonCloseAction later changes it.
		mCancelButton.setActionCommand(kCancel);
		mCancelButton.addActionListener(new CancelActionListener());

		JPanel panel = new JPanel();
		panel.add(mCancelButton);
		return panel;
	}

	/**
	 * Change the button to Close, once the process fo testing is over
	 * 
	 */
	private void SetButtonCloseAction()
	{
		mCancelButton.setText(kClose);
		mCancelButton.setActionCommand(kClose);
	}

	private void AppendMessage(final String message, final boolean bold)
	{
		// Messages that arrive before run sets the flag, or after a cancel clears it, are dropped,
		// so a cancelled test prints nothing more.
		if (!mTestingConnectionThread.isRunning())
		{
			return;
		}
		
		// Background callers are moved onto the event dispatch thread with invokeLater, so the
		// buffer and the pane are only touched there.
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

	/**
	 * Append the given message to the text area
	 * 
	 * @param message the message to be appended
	 * @param bold whether to make the text bold
	 */
	private void Append(final String message, final boolean bold)
	{
		// A message that is blank after trimming, such as "" or a spaces-only string, becomes a
		// line break. Otherwise the text is added as is, or wrapped in b tags, so ("Server: ",
		// true) adds "<b>Server: </b>".
		if (message.trim().length() == 0)
		{
			mContentBuffer.append("<br>");
		}
		else
		{
			if (bold)
			{
				mContentBuffer.append("<b>" + message + "</b>");
			}
			else
			{
				mContentBuffer.append(message);
			}
		}

		mStatusTextArea
			.setText("<html><body>" + "<font style=\"font-family:Verdana;font-size:10px;\">"
				+ mContentBuffer.toString() + "</font>"
				+ "</body></html>");
	}

	/**
	 * Listener for clicking "Cancel" or "Close" buttons
	 * 
	 */
	private class CancelActionListener 
		implements ActionListener
	{
		public void actionPerformed(final ActionEvent ae)
		{
			String action = mCancelButton.getActionCommand();
			if (action.equals(kClose))
			{
				dispose();
			}
			else if (action.equals(kCancel))
			{
				// These messages are appended before cancel() clears the running flag; if the
				// order were swapped, AppendMessage would drop them.
				AppendMessage(ColorUtil.SPACER, false);
				AppendMessage(kLine, false);
				AppendMessage(ColorUtil.SPACER, false);
				AppendMessage(Messages.getString(mStrBundle,
					"cancelled.pressed"), true);
				
				SetButtonCloseAction();
				mTestingConnectionThread.cancel();
			}
		}
	}
	
	private class ConnectionTestThread
		extends BackgroundTask
	{
		private boolean mRunning = false;
		
		private FtpConnection mFtpClient;

		public ConnectionTestThread()
		{
		}
		
		public void run()
		{
			// Each phase is followed by a flag check, so a cancel skips the remaining phases and
			// leaves the button as the cancel handler set it.
			mRunning = true;
			appendProfileDetails();
			if (!mRunning)
			{
				return;
			}
			
			runConnectionTests();
			if (!mRunning)
			{
				return;
			}

			appendResult();
			SetButtonCloseAction();
		}
		
		public boolean isRunning()
		{
			return mRunning;
		}

		public void cancel()
		{
			// The flag is cleared first so that failures caused by the abort are not reported. The
			// disconnect runs on its own BackgroundTask, so the thread that called cancel does not
			// wait on the network.
			mRunning = false;
			
			new BackgroundTask()
			{
				public void run()
				{
					disconnectClient();
				}
			}.start();		
		}

		/**
		 * Perform tests on the given FTP profile
		 * 
		 */
		private void runConnectionTests()
		{
			mFtpClient = new FtpConnection("", mFtpProfile);
			try
			{
				testConnection();
				testWriteAccess();
			}
			catch (Exception e)
			{
				// After a cancel, an exception from the aborted client is expected and is not
				// shown.
				if (!mRunning)
				{
					return;
				}

				AppendMessage(e.getMessage(), false);
				AppendMessage(ColorUtil.SPACER, false);
				// A null client is how a failure reaches appendResult, which then reports the
				// connection as failed; it also makes closeClient in the finally block do nothing.
				mFtpClient = null;
				return;
			}
			finally
			{
				closeClient();
			}
		}

		private void appendProfileDetails()
		{
			AppendMessage(kLine, false);
			AppendMessage(ColorUtil.SPACER, false);

			AppendMessage(Messages.getString(mStrBundle, "connect.to")
				+ ":", true);
			AppendMessage(ColorUtil.SPACER, false);

			AppendMessage(Messages.getString(mStrBundle,
				"ftpbook.server")
				+ ": ", true);
			AppendMessage(mFtpProfile.getHost(), false);
			AppendMessage(":", false);
			AppendMessage(mFtpProfile.getPort(), false);
			AppendMessage(ColorUtil.SPACER, false);

			AppendMessage(Messages.getString(mStrBundle,
				"ftpbook.user")
				+ ": ", true);
			AppendMessage(mFtpProfile.getUser(), false);
			AppendMessage(ColorUtil.SPACER, false);

			AppendMessage(Messages.getString(mStrBundle, "ftp.folder"), true);
			AppendMessage(mFtpProfile.getFolder(), false);
			AppendMessage(ColorUtil.SPACER, false);

			AppendMessage(Messages.getString(mStrBundle, "ftp.mode"), true);
			AppendMessage(mFtpProfile.getMode(), false);
			AppendMessage(ColorUtil.SPACER, false);
			AppendMessage(ColorUtil.SPACER, false);
		}

		private void appendResult()
		{
			AppendMessage(ColorUtil.SPACER, false);
			AppendMessage(kLine, false);
			AppendMessage(ColorUtil.SPACER, false);

			// The client is still set only when no test threw and the disconnect succeeded.
			if (mFtpClient != null)
			{
				AppendMessage(
					Messages.getString(mStrBundle, "ftp.connection.is.ok"),
					true);
			}
			else
			{
				AppendMessage(Messages.getString(mStrBundle,
					"ftp.connection.failed"), true);
			}
		}

		/**
		 * Test the connection for the given profile
		 * 
		 * @throws Exception
		 */
		private void testConnection()
			throws Exception
		{
			if (!mRunning)
			{
				return;
			}
			
			if (mFtpClient != null)
			{
				AppendMessage(Messages.getString(mStrBundle,
					"ftp.testing.connection")
					+ "...", true);
				AppendMessage(ColorUtil.SPACER, false);

				// connect may throw; the exception skips the write test and runConnectionTests
				// shows its message.
				mFtpClient.connect();

				AppendMessage(Messages.getString(mStrBundle,
					"ftp.server.response", ""), false);
				AppendMessage(ColorUtil.SPACER, false);
				AppendMessage(mFtpClient.getResponse(), false);
				AppendMessage(ColorUtil.SPACER, false);
				AppendMessage(ColorUtil.SPACER, false);
			}
		}

		/**
		 * Test the write access for the given profile
		 * 
		 * @throws Exception
		 */
		private void testWriteAccess()
			throws Exception
		{
			if (!mRunning)
			{
				return;
			}

			if (mFtpClient != null)
			{
				AppendMessage(Messages.getString(mStrBundle,
					"ftp.testing.write.access")
					+ "...", true);
				AppendMessage(ColorUtil.SPACER, false);

				testRemoteFileRoundTrip();
				testLocalFileUpload();
			}
		}

		private void testRemoteFileRoundTrip()
			throws Exception
		{
			// "test" followed by the millisecond clock gives each run its own remote name, so the
			// file can be written and then deleted by name.
			String fileName = "test" + System.currentTimeMillis();
			String remoteDir = mFtpClient.getCurrentDirectory();

			mFtpClient.writeFile(remoteDir, fileName);
			AppendMessage(Messages.getString(mStrBundle,
				"ftp.server.response", ""), false);
			AppendMessage(ColorUtil.SPACER, false);
			AppendMessage(mFtpClient.getResponse(), false);
			AppendMessage("", false);

			// Changes back into the current directory before the delete by bare file name, then
			// logs out once the round trip is done.
			mFtpClient.changeDirectory(mFtpClient.getCurrentDirectory());
			mFtpClient.deleteFile(fileName);
			AppendMessage(mFtpClient.getResponse(), false);
			AppendMessage("", false);
			mFtpClient.logout();
		}

		private void testLocalFileUpload()
			throws Exception
		{
			File sent = null;
			String folderName = AbstractApplication.GetApplicationFolder()
				+ File.separator + "temp";
			File folder = new File(folderName);

			try
			{
				// The temp file goes into the temp subfolder of the application folder and is
				// removed when the JVM exits.
				sent = File.createTempFile("test", null, folder);
				sent.deleteOnExit();
			}
			catch (IOException ioe)
			{
				AbstractApplication.log(Level.INFO,
					"Could not create source file for testing FTP file upload "
						+ ioe.getMessage(), ioe);
			}

			// If the file could not be created, the upload test is skipped and only logged, so the
			// verdict can still report success.
			if (sent == null)
				return;

			mFtpClient.setLocalFile(sent.getPath());

			mFtpClient.upload();
			AppendMessage(mFtpClient.getResponse(), false);
			AppendMessage("", false);

			mFtpClient.changeDirectory(mFtpClient.getCurrentDirectory());
			// The listing response shows whether the uploaded name is now in the remote directory.
			mFtpClient.listFile(sent.getName());
			AppendMessage(mFtpClient.getResponse(), false);

			AppendMessage("", false);
			mFtpClient.logout();
		}

		private void closeClient()
		{
			if (mFtpClient != null)
			{
				try
				{
					mFtpClient.disconnect();
				}
				catch (Exception e)
				{
					if (!mRunning)
					{
						return;
					}
					
					AppendMessage(e.getMessage(), false);
					AppendMessage(ColorUtil.SPACER, false);
					// A failed disconnect also marks the test as failed by clearing the client.
					mFtpClient = null;
					return;
				}
			}
		}
		
		private void disconnectClient()
		{
			try
			{
				if (mFtpClient != null)
				{
					mFtpClient.abort();
				}
			}
			catch (Exception e)
			{
				// Ignore any exception
			}
			finally
			{
				// The disconnect is tried whether or not abort threw, and both exceptions are
				// swallowed because the dialog is already being closed.
				try
				{
					if (mFtpClient != null)
					{
						// in case abort() throws an exception, we need to make sure
						// an disconnect is attempted
						mFtpClient.disconnect();
					}
				}
				catch (Exception e)
				{
					// Ignore any exception
				}
			}
		}
	}
}
