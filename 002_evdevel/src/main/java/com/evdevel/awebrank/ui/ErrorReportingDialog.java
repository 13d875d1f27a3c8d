package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.project.Project;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.DisclaimerDialog;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.FileUtil;
import com.evdevel.util.JarLocator;
import com.evdevel.util.Messages;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.prefs.Preferences;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Dialog and action for reporting an error.<br>
 * Collects the user's comments, local information and the project data and uploads them.
 *
 */
public class ErrorReportingDialog {
	private boolean storageAvailable = true;
	private boolean runAsync = true;
	private String projectName;
	private static final ResourceBundle resources = Application.GetResourceBundle();
	private ErrorReportingAction action;
	private JTextArea commentsArea;

	private static final String deliverMessage = Messages.getMessage(resources, "error.report.deliver.msg",
			"support@vendor.example");

	/**
	 * Uses the given project as the default selection; the report is uploaded in a separate thread.
	 *
	 * @param project The project selected by default.
	 */
	public ErrorReportingDialog(Project project) {
		this(project, true);
	}

	/**
	 * Uses the given project name as the default selection.
	 *
	 * @param projectName The project name selected by default, may be null.
	 * @param runAsync When true -- will run in separate thread.
	 */
	@SuppressWarnings("unused")
	public ErrorReportingDialog(String projectName, boolean runAsync) {
		this.projectName = projectName;
		this.runAsync = runAsync;
	}

	/**
	 * Uses the given project as the default selection.
	 *
	 * @param project The project selected by default.
	 * @param runAsync When true -- will run in separate thread.
	 */
	public ErrorReportingDialog(Project project, boolean runAsync) {
		// The project must not be null, because its name is read here.
		this(project.getName(), runAsync);
	}

	/**
	 * Gets the action that displays the error reporting dialog.
	 *
	 * @return The action.
	 */
	public Action getAction() {
		// The action is created once and then reused on every later call.
		if (action == null) {
			action = new ErrorReportingAction();
		}
		return action;
	}

	/*
	 * Shows a report dialog and returns a string[] with 4 items: project name, comments, app version & SE version.
	 *
	 * @param selectProjectName Selected project name (can be null).
	 * @param comments Error comments.
	 * @return An array containing the report strings, or null if the dialog was not confirmed.
	 */
	private String[] showReportDialog(String selectProjectName, String comments) {
		String[] returnItems = null;
		JComboBox comboBox = new JComboBox();
		commentsArea = new JTextArea();
		try {
			for (final Object element : AbstractApplication.GetApplicationStorage().getProjectNames()) {
				comboBox.addItem(element);
			}
		} catch (Exception e) {
			// Any failure while listing projects hides the project selector and later skips the
			// project export. The flag is never reset, so it stays false for the lifetime of this
			// instance.
			storageAvailable = false;
		}

		final JOptionPane dialogPane = new JOptionPane();
		final String projectLabel = Messages.getMessage(resources, "prj.project"); //Project
		final JLabel commentsLabel = new JLabel(Messages.getMessage(resources, "comments")); //Comments
		Object[] params;
		final Object[] options = null;

		JScrollPane scrollPane;
		if (DisplayUtil.isCompact()) {
			scrollPane = new JScrollPane(commentsArea);
			scrollPane.setPreferredSize(new Dimension(450, 300));
		} else {
			scrollPane = new CustomScrollPane(commentsArea);
			scrollPane.setPreferredSize(new Dimension(300, 100));
		}

		final JPanel commentPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		commentPanel.add(scrollPane, gbc);

		// The project label and combo box are omitted when no project list could be read.
		if (!storageAvailable) {
			params = new Object[] { commentsLabel, scrollPane };
		} else {
			params = new Object[] { projectLabel, comboBox, commentsLabel, scrollPane };
		}
		dialogPane.setMessage(params);
		dialogPane.setOptions(options);
		dialogPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
		dialogPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		dialogPane.setWantsInput(false);
		final JDialog dialog = dialogPane.createDialog(UserInterface.getMainFrame(), Messages.getMessage(resources, "error.reporting.title")); //Error reporting

		// Selection happens after the combo box is filled. An explicit selectProjectName takes
		// precedence over the constructor's projectName. A name that is not in the list leaves the
		// selection unchanged.
		if (storageAvailable) {
			if (selectProjectName == null) {
				if (projectName != null) {
					comboBox.setSelectedItem(projectName);
				}
			} else {
				comboBox.setSelectedItem(selectProjectName);
			}
		}

		if (comments != null) {
			commentsArea.setText(comments);
			// Selecting the preset text lets the user replace it by typing.
			commentsArea.setSelectionStart(0);
			commentsArea.setSelectionEnd(comments.length());
		}
		dialog.setVisible(true);
		// createDialog returns a modal dialog, so setVisible blocks until the user closes it;
		// dispose then frees it before the result is read.
		dialog.dispose();

		// With no custom options, JOptionPane stores the pressed button as an Integer, so
		// indexOfOption passes that value through; closing the window yields CLOSED_OPTION or
		// null, both of which count as not confirmed.
		if (indexOfOption(dialogPane.getValue(), options) == JOptionPane.OK_OPTION) {
			returnItems =
				new String[] { storageAvailable ? (String) comboBox.getSelectedItem() : null, // Project name, may be null if there is no storage
						commentsArea.getText(), // Comments
						"App Version:6.3", // App version
						"SE Version:" + JarLocator.locate(getClass().getClassLoader(), "awrse_new.jar", "awrse.jar") // SE version
				};
		}
		return returnItems;
	}

	/**
	 * @param value The value to search in the given array.
	 * @param options The array of objects.
	 * @return The index of the first occurence of value in the options array, or -1 if the value isn't in the array.
	 */
	private static int indexOfOption(Object value, Object[] options) {
		// A null value means the dialog was dismissed without any choice being recorded.
		if (value == null) {
			return -1;
		}
		// When options is null, the value is the button constant itself, e.g. 0 for OK and 2 for
		// Cancel, so it is returned unchanged instead of being searched for.
		if (options == null) {
			if (value instanceof Integer) {
				return ((Integer) value).intValue();
			}
			return JOptionPane.CLOSED_OPTION;
		}
		for (int counter = 0, maxCounter = options.length; counter < maxCounter; counter++) {
			if (options[counter].equals(value)) {
				return counter;
			}
		}
		return -1;
	}

	/*
	 * Creates a file with the comments.
	 * @return The file, possibly null.
	 */
	private File createCommentsFile(final String[] reportFields) {
		PrintWriter pw = null;
		File commentsFile = null;
		try {
			commentsFile = File.createTempFile("comments", ".txt");
			// The report fields are written one per line, followed by the current text of the
			// comments area.
			pw = new PrintWriter(new FileOutputStream(commentsFile));
			if ("".length() > 0) { // empty patch name
				pw.println("Patch version:");
			}

			if (reportFields != null) {
				for (int i = 0; i < reportFields.length; i++) {
					pw.println(reportFields[i]);
				}
			}
			if (commentsArea.getText() != null) {
				pw.println(commentsArea.getText());
			}
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, Messages.getMessage(resources, "error.saving.system"), e); // Error saving system properties
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
		return commentsFile;
	}

	/*
	 * Creates a temporary file containing the system properties.
	 *
	 * @return The file, possibly null.
	 */
	private File createSystemPropertiesFile() {
		PrintWriter pw = null;
		File sysPropertiesFile = null;

		try {
			sysPropertiesFile = File.createTempFile("systemproperties", ".txt");
			pw = new PrintWriter(new FileOutputStream(sysPropertiesFile));

			// System property keys are cast to String, and each line is written as "name = value".
			for (Enumeration propertyNames = System.getProperties().keys(); propertyNames.hasMoreElements();) {
				String propertyName = (String) propertyNames.nextElement();
				String propertyValue = System.getProperty(propertyName);
				pw.println(propertyName + " = " + propertyValue);
			}
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, Messages.getMessage(resources, "error.saving.system"), e); // Error saving system properties
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
		return sysPropertiesFile;
	}

	/*
	 * Creates a zip archive containing the preferences, system properties, comments, log and html files.
	 *
	 * @return The files: the local info archive in [0] and the project data in [1] (null if there is no storage).
	 */
	private File[] createLocalInfoArchive(final String[] reportFields) {
		File[] files = new File[2];
		ZipOutputStream zipOut = null;
		String appDirPath = Application.GetApplicationFolder();

		try {
			// The archive goes under the application's temp folder, while the intermediate text
			// files go to the system temp directory and are deleted when the JVM exits.
			File tmpFolder = new File(appDirPath + File.separator + "temp");
			if (!tmpFolder.exists()) {
				tmpFolder.mkdirs();
			}
			// Each report gets a uniquely named archive, so earlier reports are not overwritten.
			files[0] = File.createTempFile("localinfo", ".zip", tmpFolder);
			zipOut = new ZipOutputStream(new FileOutputStream(files[0]));

			// preferences file
			File prefFile = createPreferencesFile();
			prefFile.deleteOnExit();
			FileUtil.addToArchive(zipOut, prefFile);

			// system properties file
			File sysPropertiesFile = createSystemPropertiesFile();
			sysPropertiesFile.deleteOnExit();
			FileUtil.addToArchive(zipOut, sysPropertiesFile);

			// comments file
			File commentsFile = createCommentsFile(reportFields);
			commentsFile.deleteOnExit();
			FileUtil.addToArchive(zipOut, commentsFile);

			// error log files
			String[] appDirFiles = new File(appDirPath).list();
			if (appDirFiles != null) {
				for (int i = 0; i < appDirFiles.length; i++) {
					// The ".lck" check is needed because a lock file such as "global.log.lck" also
					// starts with "global.log". Only the logs and the HTML files in the
					// application folder are sent.
					if ((appDirFiles[i].startsWith("global.log") || appDirFiles[i].endsWith(".html")) && !appDirFiles[i].endsWith(".lck")) {
						FileUtil.addToArchive(zipOut, new File(appDirPath + File.separator + appDirFiles[i]));
					}
				}
			}

			// reportFields[0] holds a project name only when storage is available; otherwise it is
			// null and no export is attempted.
			if (storageAvailable) {
				// Get the selected project's data from the storage.
				files[1] = AbstractApplication.GetApplicationStorage().exportProject(reportFields[0]);
			}
		} catch (IOException e) {
			AbstractApplication.log(Level.WARNING, Messages.getMessage(resources, "error.saving.errorzip"), e); // Error saving error zip
		} finally {
			if (zipOut != null) {
				// Errors on close are ignored so that the file array is still returned.
				try {
					zipOut.close();
				} catch (IOException ex) {
				}
			}
		}
		return files;
	}

	/*
	 * Exports the preferences files to a temporary file.
	 *
	 * @return The file, possibly null.
	 */
	private File createPreferencesFile() {
		OutputStream out = null;
		File preferencesFile = null;

		try {
			preferencesFile = File.createTempFile("awrprefs", ".xml"); // AWR preferences file
			out = new FileOutputStream(preferencesFile);
			// The whole preferences subtree of the application package is exported as XML.
			Preferences.userNodeForPackage(Application.class).exportSubtree(out);
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, Messages.getMessage(resources, "error.saving.prefs"), e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
		return preferencesFile;
	}

	class ReportUploadThread extends BackgroundTask {
		String[] reportFields;

		ReportUploadThread(final String[] pFields) {
			reportFields = pFields;
		}

		@Override
		@SuppressWarnings("synthetic-access")
		public void run() {
			final File[] files = createLocalInfoArchive(reportFields);

			if (files != null) {
				StringBuffer filesListSB = new StringBuffer();
				for (int i = 0; i < files.length; i++) {
					if (files[i] != null) {
						// Entries after the first are separated by ",\n", so two files give
						// "path0,\npath1".
						if (i != 0) {
							filesListSB.append(",\n");
						}
						filesListSB.append(files[i].getPath());
					}
				}

				final String reportMessage = Messages.getMessage(resources, "error.report.message", filesListSB.toString());
				// The user sees the paths of the files to be sent and can still decline; in that
				// case the files stay on disk and nothing is uploaded.
				if (JOptionPane.showConfirmDialog(UserInterface.getMainFrame(), reportMessage, Messages.getMessage(resources, "warning"),
						JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return;
				}

				// Index 1 is the comment text from the dialog; it is sent as the report target.
				final String target = reportFields[1]; // Comments
				final String builtVersion = Application.GetVersionWithPatch();
				final String seVersion = JarLocator.locate(getClass().getClassLoader(), "awrse_new.jar", "awrse.jar");
				final String productName = "Advanced Web Ranking";
				String customerEmail = FeatureFlags.getEmail();
				String productCode = FeatureFlags.getProductCode();
				String productSN = FeatureFlags.getSerialNumber();

				// A missing email, or the placeholder address, prompts the user for one.
				// Cancelling the prompt keeps the previous value.
				if (customerEmail == null || customerEmail.equalsIgnoreCase("customer@domain.com")) {
					String inputEmail =
						JOptionPane.showInputDialog(AbstractUserInterface.getMainFrame(), Messages.getMessage("err.report.noemail"));
					if (inputEmail != null) {
						customerEmail = inputEmail;
					}
				}

				// Upload failures are only logged, and the status updates below run in either
				// case.
				try {
					FileUtil.uploadReport(files, AbstractApplication.GetApplicationType(), productCode, target, customerEmail, builtVersion, seVersion, productName, productSN);
					String message = Messages.getMessage(resources, "error.report.uploaded");
					JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), message);
				} catch (Exception e) {
					AbstractApplication.log(Level.WARNING, Messages.getMessage(resources, "err.report.noupload", e.getMessage()), e);
				}

				UserInterface ui = (UserInterface) UserInterface.getInstance();
				if (ui != null) {
					ui.UpdateStatusHandler(deliverMessage, true);
				}

				if (ui != null) {
					ui.UpdateStatusHandler(null, false);
				}

			}
		}
	}
	//Reporting Dialog Action

	/*
	 * An action for sending error reports to AWR.
	 *
	 */
	@SuppressWarnings("synthetic-access")
	class ErrorReportingAction extends AbstractAction {

		public ErrorReportingAction() {
			putValue(NAME, Messages.getMessage(resources, "error.reporting")); //Error reporting
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final DisclaimerDialog dialog = new DisclaimerDialog("err.disclaimer", "disclaimeraccepted");
			// The user must accept the disclaimer before any data is collected or shown.
			if (!dialog.DisplayDisclaimer(null)) {
				return;
			}

			String[] reportFields = showReportDialog((String) null, (String) null);
			if (reportFields != null) {
				final Thread bgThread = new ReportUploadThread(reportFields);
				// run() executes the upload on the calling thread and blocks the caller until it
				// completes. start() runs it in the background instead.
				if (runAsync) {
					bgThread.start();
				} else {
					bgThread.run();
				}
			}
		}
	}
}
