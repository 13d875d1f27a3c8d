/*
 * Lets the user archive log folders into zip files, either for the current project or for every
 * project, limited to a range of days and optionally deleting the archived logs afterwards.
 * showDialog builds the widgets through createOptionsPanel and then restores the last choices with
 * loadSettings. The confirm button saves the choices, checks the range and calls startSingleBackup
 * or startFullBackup; each of these opens a progress monitor, counts the files and starts a
 * background thread. That thread runs zipProject, which walks folders through compressDirectory,
 * filters files with parseTimestamp and isInRange, reports through updateProgress, and ends in
 * reloadProject. The range fields, counters, pending deletions and progress monitor are shared by
 * the listeners and the worker thread.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.JulianDay;
import com.toedter.calendar.JCalendar;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.zip.ZipOutputStream;

import javax.help.BadIDException;
import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * One instance serves one dialog; fields assigned in showDialog and createOptionsPanel are later
 * read by the listeners and by the background tasks.
 */
public class BackupDialog {

	/** Backup dialog */
	private JDialog dialog;

	/** Display dialog help */
	private JButton helpButton;

	private JTabbedPane tabbedPane;

	/** Application folder where data and backup folders are created */
	private String appFolder;

	/**
	 * Its name selects the folder for a single backup, its project list drives a full backup, and
	 * it is reloaded once archived data has been deleted.
	 */
	private final Project project;
	private final Logger logger;
	/**
	 * Supplies the labels, error messages and the MessageFormat pattern for the progress note.
	 */
	private final ResourceBundle bundle;
	private final HelpBroker helpBroker;
	private final UserInterface userInterface;
		
	/** back up all projects or only the current one */
	private JComboBox rangeChoice;
	
	/** Set the start date limit button */
	private JButton startDateButton;
	
	/** Set the stop date limit button */
	private JButton stopDateButton;
	
	/** Label to display the start date */
	private JLabel startLabel;

	/** Label to display the stop date */
	private JLabel stopLabel;
	
	/** Include current day */
	private JCheckBox todayBox;
	
	/** Include from the very beginning of the log */
	private JCheckBox beginningBox;
	
	/** Remove backed data checkbox */
	private JCheckBox removeDataBox;
	
	/** Number of logs to be backed up */
	private long fileCount;
	
	/** Number of backed up files */
	private long processedCount;

	/** Backed up logs to remove once their archive is complete */
	private final List pendingDeletes = new ArrayList();
	
	/** Progress monitor */
	private ProgressMonitor progressMonitor;
	
	/**
	 * First Julian day to archive; 0 means from the beginning of the log and is what the beginning
	 * checkbox stores.
	 */
	private long rangeStart;
	
	/**
	 * Last Julian day to archive; -1 means up to today and is resolved to the current day each
	 * time it is read.
	 */
	private long rangeStop;
	
	/**
	 * Preferences keys that keep the dialog's choices between runs, in the user node of the
	 * UserInterface class's package.
	 */
	private String rangeStartKey = "BackupTimeRangeStart";
	
	private String rangeStopKey = "BackupTimeRangeStop";
	
	private String projectChoiceKey = "BackupProjectChoice";
	
	private String removeDataKey = "BackupRemoveData";
	
	/**
	 * A stored start equal to this value is shown as the beginning option rather than as a date.
	 */
	private long defaultStart = 0;
	
	/**
	 * A stored stop equal to this value is shown as the today option.
	 */
	private long noStop = -1;

	private boolean defaultRemove = false;

	/**
	 * OK handler of the date chooser: checks the picked day against today and the other bound,
	 * then updates the matching label and range field.
	 */
	class DateSelectListener implements ActionListener {

		DateSelectListener(JDialog dialog, JCalendar calendar, JButton button) {
			this.calendar = calendar;
			sourceButton = button;
			this.dialog = dialog;
		}

		public void actionPerformed(ActionEvent e) {

			Date dateValue = calendar.getCalendar().getTime();
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(dateValue);
			int day = gc.get(Calendar.DAY_OF_MONTH);
			int month = gc.get(Calendar.MONTH);
			int year = gc.get(Calendar.YEAR);
			// Calendar months count from 0, so one is added to give JulianDay a 1-based month.
			JulianDay date = new JulianDay(year, month + 1, day);
			JulianDay today = new JulianDay();

			// A start may not be later than today or later than the stop, with a stop of -1 read
			// as today. If today is day T, picking T+1 shows the warning and leaves the chooser
			// open.
			if (sourceButton == startDateButton) {
				
				long endDate = rangeStop;
				if (rangeStop == -1)
					endDate = new JulianDay().getJulianDay();
				
				long choosedDate = date.getJulianDay();
			
				//we update the date if start and end of the range are within limits
				if (today.getJulianDay() < choosedDate
						|| endDate < choosedDate) {
					JOptionPane.showMessageDialog(null, LocalizedStrings
						.format(bundle,
							"backup.timerange.warning.start"), "Error", JOptionPane.ERROR_MESSAGE);
				} else {
					startLabel.setText(bundle
							.getString("pref.tab.timerangestart")
							+ ": "
							+ DateFormat.getDateInstance().format(dateValue));
	
					rangeStart = date.getJulianDay();
					// The chooser is hidden only after a valid pick, so the user can try again
					// after a warning.
					dialog.setVisible(false);
				}
				
			} else {
				// A stop must lie between rangeStart and today, both inclusive.
				long choosedDate = date.getJulianDay();
				if (choosedDate < rangeStart
						|| choosedDate > today.getJulianDay()) {
					JOptionPane.showMessageDialog(null, LocalizedStrings
						.format(bundle,
							"backup.timerange.warning.stop"), "Error", JOptionPane.ERROR_MESSAGE);
				} else {
					stopLabel.setText(bundle.getString("pref.tab.timerangestop")
							+ ": "
							+ DateFormat.getDateInstance().format(dateValue));
					rangeStop = date.getJulianDay();
					dialog.setVisible(false);
				}
			}

		}

		/**
		 * Chooser whose calendar holds the picked day.
		 */
		JCalendar calendar;

		/**
		 * Button that opened the chooser; compared by identity to decide whether the start or the
		 * stop is being set.
		 */
		JButton sourceButton;

		JDialog dialog;
	}// DateSelectListener class

	/**
	 * Opens a modal date chooser preset to the current start or stop for the button it was built
	 * with.
	 */
	class SetDateListener implements ActionListener {

		SetDateListener(JButton button) {
			this.button = button;
		}

		public void actionPerformed(ActionEvent e) {
			Object dateObject = null;
			JulianDay date = null;

			// A negative start is taken as an offset from today: -7 presets the chooser seven days
			// back.
			if (button == startDateButton) {
				// open dialog with set start date
				if (rangeStart < 0)
					date = new JulianDay(new JulianDay().getJulianDay()
							+ rangeStart);
				else
					date = new JulianDay(rangeStart);
			} else
				date = new JulianDay(rangeStop);

			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(date.toDate());

			final String title = bundle.getString("pref.calendardialog.title");
			// Modal and owned by the backup dialog, so show() at the end blocks until the chooser
			// is hidden.
			JDialog dateDialog = new JDialog(BackupDialog.this.dialog, title, true);
			dateDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

			JCalendar dateChooser = new JCalendar(false);
			dateChooser.setCalendar(calendar);

			final JPanel rootPanel = new JPanel(new GridBagLayout());
			final Insets padding = UserInterface.getPaddingInsets();
			dateDialog.setContentPane(rootPanel);

			GridBagConstraints c = new GridBagConstraints();

			final JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 8, 8));
			JButton okButton = new JButton(bundle.getString("pref.dialog.ok"));
			// Handing the same source button to DateSelectListener is what tells it which bound to
			// update.
			okButton.addActionListener(new DateSelectListener(dateDialog,
					dateChooser, button));
			buttonPanel.add(okButton);
			JButton closeButton = new JButton(bundle
					.getString("pref.dialog.cancel"));
			closeButton.addActionListener(new DialogCloseListener(dateDialog));
			buttonPanel.add(closeButton);

			c.gridx = 1;
			c.gridy = 1;
			c.weightx = 0.0;
			c.anchor = GridBagConstraints.CENTER;
			c.insets = new Insets(10, 10, 10, 10);
			rootPanel.add(buttonPanel, c);

			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 2;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.insets = new Insets(10, 10, 0, 10);
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.CENTER;
			rootPanel.add(dateChooser, c);

			dateDialog.pack();
			dateDialog.setLocationRelativeTo(BackupDialog.this.dialog);
			dateDialog.show();
		}

		JButton button;

	}// SetDateListener class

	/**
	 * Hides the dialog given at construction; used for the chooser's cancel button.
	 */
	class DialogCloseListener implements ActionListener {

		JDialog dialog;

		DialogCloseListener(JDialog dialog) {
			this.dialog = dialog;
		}

		public void actionPerformed(ActionEvent e) {
			dialog.setVisible(false);
		}
	}

	/**
	 * Checked: start becomes 0, matching defaultStart, and its button is disabled. Unchecked:
	 * start resets to today and the button is enabled again.
	 */
	class BeginningListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (beginningBox.isSelected()) {
				startDateButton.setEnabled(false);
				startLabel.setText(bundle
						.getString("backup.timerangestart")
						+ ": "
						+ LocalizedStrings.format(bundle,
								"backup.beginning") + " ");
				rangeStart = 0;
			} else {
				startDateButton.setEnabled(true);
				Date date = Calendar.getInstance().getTime();
				startLabel.setText(bundle
						.getString("backup.timerangestart")
						+ ": "
						+ DateFormat.getDateInstance().format(date));
				rangeStart = new JulianDay().getJulianDay();
			}
		}
	}

	/**
	 * Checked: stop becomes -1, matching noStop, and its button is disabled. Unchecked: stop
	 * resets to today and the button is enabled again.
	 */
	class TodayListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (todayBox.isSelected()) {
				stopDateButton.setEnabled(false);
				stopLabel.setText(bundle
						.getString("backup.timerangestop")
						+ ": "
						+ LocalizedStrings.format(bundle,
								"backup.today") + " ");
				rangeStop = -1;
			} else {
				stopDateButton.setEnabled(true);
				Date date = Calendar.getInstance().getTime();
				stopLabel.setText(bundle.getString("backup.timerangestop")
						+ ": " + DateFormat.getDateInstance().format(date));
				rangeStop = new JulianDay().getJulianDay();
			}
		}
	}

	/**
	 * Only keeps the collaborators; no widget exists until showDialog runs.
	 */
	public BackupDialog(Project project, UserInterface userInterface,
			ResourceBundle bundle, Logger logger) {
		this.project = project;
		this.helpBroker = userInterface.GetHelpBroker();
		this.userInterface = userInterface;
		this.bundle = bundle;
		this.logger = logger;
	}

	/**
	 * Builds and shows the backup dialog.
	 * 
	 * @param parent owner frame of the dialog
	 * @return the backup dialog
	 */
	public JDialog showDialog(Frame parent) {
		// Create the Backup dialog
		final String title = bundle.getString("backup.title");
		// Modal, so the show() call below blocks the caller until the dialog is hidden.
		dialog = new EscapeDialog(parent, title, true);

		final JPanel rootPanel = new JPanel(new GridBagLayout());
		final Insets padding = UserInterface.getPaddingInsets();
		rootPanel.setBorder(BorderFactory.createEmptyBorder(padding.top,
				padding.left, padding.bottom, padding.right));
		dialog.setContentPane(rootPanel);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets = new java.awt.Insets(4, 4, 4, 4);
		c.fill = GridBagConstraints.BOTH;
		// The options panel must be created here, before loadSettings, because loadSettings writes
		// into its checkboxes, labels and combo box.
		rootPanel.add(createOptionsPanel(), c);

		helpButton = new JButton(LocalizedStrings.format(bundle,
			"button.help"));
		// If the help ID cannot be found the failure is logged and the dialog still opens, only
		// without the help binding.
		try {
			helpBroker.setCurrentID("backupdialog");
			helpBroker.enableHelpOnButton(helpButton, "backupdialog", helpBroker
				.getHelpSet());
		} catch (BadIDException ex) {
			logger.log(Level.SEVERE, LocalizedStrings.format(bundle,
				"help.itemnotfound"), ex);
		}
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		rootPanel.add(helpButton, c);

		final JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 8, 8));
		JButton okButton = new JButton(bundle.getString("backup.confirm"));
		okButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Settings are saved before the range is checked, so a rejected range is still
				// stored.
				saveSettings();
				// A stop of -1 counts as today here; a start later than the stop aborts and leaves
				// the dialog open for correction.
				long dateStop = rangeStop;
				if (rangeStop == -1) 
					dateStop = new JulianDay().getJulianDay();
				if (dateStop < rangeStart) {
					JOptionPane.showMessageDialog(null, LocalizedStrings
						.format(bundle,
							"backup.timerange.warning.start"), "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Archives go to <app>/backup/ and sources are read from <app>/data/; the backup
				// folder is created on first use.
				appFolder = Application.GetApplicationFolder();
				String backupFolder = appFolder + "/backup/";
				File backupFile = new File(backupFolder);
				if (!backupFile.exists()) {
					backupFile.mkdir();
				}

				// Index 0 means the current project and index 1 means all projects, following the
				// order in which createOptionsPanel adds the items.
				if (rangeChoice.getSelectedIndex() == 0) {// back up current project
					String temp = appFolder + "/data/" + project.GetName();
					// The archive name comes from buildArchiveName, e.g. site-T-0-T.zip for
					// project site backed up from the beginning to today T.
					String temp_zip = backupFolder + buildArchiveName(project.GetName());
					startSingleBackup(temp, temp_zip);
				} else {// back up all projects

					String data = appFolder + "/data/";
					startFullBackup(data, backupFolder);
				}
			}
		});
		buttonPanel.add(okButton);
		JButton cancelButton = new JButton(bundle
				.getString("pref.dialog.cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});
		buttonPanel.add(cancelButton);

		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 0.0;
		rootPanel.add(buttonPanel, c);

		// Runs after the widgets exist and before the dialog is packed, so the restored labels are
		// sized correctly.
		loadSettings();
		
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.show();
		return dialog;
	}
	
	private void loadSettings() {
		// The UserInterface class is loaded once through loadClass and cached in the static
		// userInterfaceClass field; saveSettings uses the same node.
		Preferences prefs = Preferences.userNodeForPackage(userInterfaceClass == null ? (userInterfaceClass = loadClass("com.evdevel.awebrank.ui.UserInterface")) : userInterfaceClass);
		
		rangeStart = prefs.getLong(rangeStartKey, defaultStart);
		rangeStop = prefs.getLong(rangeStopKey, noStop);
		
		// A start of 0 selects the beginning checkbox; any other value is converted back to a
		// calendar date for the label.
		if (rangeStart == defaultStart) {
			beginningBox.setSelected(true);
			startDateButton.setEnabled(false);
			startLabel.setText(bundle
					.getString("backup.timerangestart")
					+ ": "
					+ LocalizedStrings.format(bundle,
							"backup.beginning") + " ");
		} else {
			beginningBox.setSelected(false);
			startDateButton.setEnabled(true);
			startLabel.setText(bundle
					.getString("backup.timerangestart")
					+ ": "
					+ DateFormat.getDateInstance().format(new JulianDay(rangeStart).toDate()));
		}
		
		// A stop of -1 selects the today checkbox; any other value is shown as its calendar date.
		if (rangeStop == noStop) {
			todayBox.setSelected(true);
			stopDateButton.setEnabled(false);
			stopLabel.setText(bundle
					.getString("backup.timerangestop")
					+ ": "
					+ LocalizedStrings.format(bundle,
							"backup.today") + " ");
		} else {
			todayBox.setSelected(false);
			stopDateButton.setEnabled(true);
			stopLabel.setText(bundle
					.getString("backup.timerangestop")
					+ ": "
					+ DateFormat.getDateInstance().format(new JulianDay(rangeStop).toDate()));
		}
	
		// The stored index comes from saveSettings and is either 0 or 1, matching the two combo
		// items.
		int projectChoice = prefs.getInt(projectChoiceKey, 0);
		rangeChoice.setSelectedIndex(projectChoice);
		
		boolean removeData = prefs.getBoolean(removeDataKey, defaultRemove);
		removeDataBox.setSelected(removeData);
	}
	
	/**
	 * Writes the current range, project choice and remove flag under the same keys loadSettings
	 * reads.
	 */
	private void saveSettings() {
		Preferences prefs = Preferences.userNodeForPackage(userInterfaceClass == null ? (userInterfaceClass = loadClass("com.evdevel.awebrank.ui.UserInterface")) : userInterfaceClass);
		prefs.putLong(rangeStartKey, rangeStart);
		prefs.putLong(rangeStopKey, rangeStop);
		prefs.putInt(projectChoiceKey, rangeChoice.getSelectedIndex());
		prefs.putBoolean(removeDataKey, removeDataBox.isSelected());
	}


	/**
	 * Lays out a grid with the project choice on row 0 across three columns, start and stop rows
	 * each holding label, date button and checkbox, and the remove checkbox on row 3.
	 */
	private JPanel createOptionsPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		GridBagConstraints c = new GridBagConstraints();
		
		// panel for project choice
		JPanel projectChoicePanel = new JPanel(new GridBagLayout()); 
		
		JLabel chooseLabel = new JLabel(LocalizedStrings.format(bundle, "backup.text"));
		
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new java.awt.Insets(4, 4, 4, 4);
		projectChoicePanel.add(chooseLabel, c);
		
		rangeChoice = new JComboBox();
		
		c.gridx = 1;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		projectChoicePanel.add(rangeChoice, c);
		
		// The order in which items are added sets the meaning of the selected index that
		// showDialog and the preferences rely on.
		rangeChoice.addItem(LocalizedStrings.format(bundle,
				"backup.current"));
		rangeChoice.addItem(LocalizedStrings.format(bundle,
				"backup.all"));
		
		c.gridx = 0;
		c.gridy = 0;
		// One GridBagConstraints object is reused, so later rows reset gridwidth and insets
		// explicitly.
		c.gridwidth = 3;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new java.awt.Insets(0, 0, 0, 0);
		panel.add(projectChoicePanel, c);

		startLabel = new JLabel(bundle.getString("backup.timerangestart"));
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new java.awt.Insets(4, 4, 4, 4);
		panel.add(startLabel, c);
		
		startDateButton = new JButton(bundle.getString("pref.tab.setdate"));
		c.gridx = 1;
		c.gridy = 1;
		panel.add(startDateButton, c);
		startDateButton.addActionListener(new SetDateListener(startDateButton));
		
		beginningBox = new JCheckBox(LocalizedStrings.format(bundle,
		"backup.beginning"));
		c.gridx = 2;
		c.gridy = 1;
		panel.add(beginningBox, c);
		beginningBox.addActionListener(new BeginningListener());

		stopLabel = new JLabel(bundle.getString("backup.timerangestop"));
		c.gridx = 0;
		c.gridy = 2;
		panel.add(stopLabel, c);
		
		stopDateButton = new JButton(bundle.getString("pref.tab.setdate"));
		c.gridx = 1;
		c.gridy = 2;
		panel.add(stopDateButton, c);
		stopDateButton.addActionListener(new SetDateListener(stopDateButton));

		todayBox = new JCheckBox(LocalizedStrings.format(bundle,
				"backup.today"));
		c.gridx = 2;
		c.gridy = 2;
		panel.add(todayBox, c);
		todayBox.addActionListener(new TodayListener());
		
		removeDataBox = new JCheckBox(LocalizedStrings.format(bundle,
			"backup.data.remove"));
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 3;
		c.insets = new java.awt.Insets(4, 4, 4, 4);
		c.anchor = GridBagConstraints.WEST;
		panel.add(removeDataBox, c);
		
		return panel;		
	}
	
	/**
	 * Start backup task for single project
	 * 
	 * @param source full path to project folder
	 * @param zipname full path to the zip file
	 */
	private void startSingleBackup(String source, String zipname) {		
		// create and show progress monitor
		createProgressMonitor(LocalizedStrings
				.format(bundle, "backup.add.file")
				+ " "
				+ zipname.substring(zipname.lastIndexOf("/") + 1));
		// The dialog is hidden before counting and archiving begin; an interrupted pause is
		// ignored.
		dialog.setVisible(false);
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {
		}

		// get number of log files
		userInterface.getFrame().setCursor(
			Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// fileCount is the denominator that updateProgress uses; processedCount restarts at 0 for
		// this run.
		fileCount = FileUtils.countFiles(new File(source), 0);
		processedCount = 0;
		userInterface.getFrame().setCursor(
			Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		// run thread
		Thread runner = new Thread(new SingleBackupTask(source, zipname));
		// Archiving runs off the event thread, so this method returns at once while the progress
		// monitor polls for cancellation.
		runner.start();
	}
	
	/**
	 * Start backup task for all projects
	 * 
	 * @param source full path to projects folder
	 * @param backupFolder full path to backup folder
	 */
	private void startFullBackup(String source, String backupFolder) {
		// The count covers the whole data folder, so a single percentage spans every project
		// archived by the task.
		dialog.setVisible(false);

		// create and show progress monitor
		createProgressMonitor(LocalizedStrings.format(bundle,
				"backup.add.all"));

		// get number of log files
		fileCount = FileUtils.countFiles(new File(source), 0);
		processedCount = 0;

		// run thread
		Thread runner = new Thread(new ProjectBackupTask(source, backupFolder));
		runner.start();
	}
	
	/**
	 * Trigger the progress monitor for each processed file 
	 */
	private void updateProgress() {
		// Called once for every file visited, including files outside the range, so processedCount
		// ends at fileCount. With 50 of 200 done, progress is 25.
		processedCount++;
		int progress = (int) (processedCount * 100 / fileCount);
		progressMonitor.setProgress(progress);

		// update note
		String note = LocalizedStrings.format(bundle,
				"backup.progress");
		String p = "0";
		if (fileCount != 0) {
			p = Integer.toString(progress);
		}
		// The note receives percent, remaining and total; with 50 of 200 done these are "25",
		// "150" and "200".
		Object[] params = {
				p, Long.toString((fileCount - processedCount)),
				Long.toString(fileCount) };
		note = MessageFormat.format(note, params);
		progressMonitor.setNote(note);
	}

	/**
	 * Compress the files from a folder and subfolders into a zip file
	 * 
	 * @param sourcePath full path to directory
	 * @param outFile zip output stream
	 * @param relativePath data folder path passed on when adding each file
	 * @throws IOException
	 */
	private void compressDirectory(String sourcePath,
			ZipOutputStream outFile, String relativePath)
			throws IOException {
		// Recurses through subfolders and passes the same relativePath to every file, whatever its
		// depth.
		File dir = new File(sourcePath);
		if (!dir.isDirectory())
			throw new IllegalArgumentException("Compress: not a directory:  "
					+ sourcePath);
		String[] files = dir.list();
		byte buffer[] = new byte[4096];
		
		for (int i = 0; i < files.length; i++) {
			// Cancelling stops this loop; each enclosing call checks again before its next entry,
			// so the recursion winds down.
			if(progressMonitor.isCanceled())
				break;
			File f = new File(dir, files[i]);
			
			if (f.isDirectory()) {
				compressDirectory(f.getPath(), outFile, relativePath);
			} else {
				// Progress advances before the range check, so skipped files still count toward
				// the total.
				updateProgress();

				//compress only if the data is within specified range
				long fileIndex = parseTimestamp(f.getName());
				if (fileIndex == -1 || isInRange(fileIndex)) {
					
					//add file to zip
					FileUtils.addFileToZip(outFile, f,
							relativePath);
					
					//remove data if requested
					if (fileIndex != -1 && removeDataBox.isSelected()) {
						// Deletion waits until the archive has been closed, so a file is not
						// removed while its archive may still be incomplete.
						pendingDeletes.add(f);
					}
				}

			}
		}
	}

	/**
	 * Compress log files into zip format
	 * 
	 * @param source full path to project folder
	 * @param zipname full path to the zip file
	 */
	private void zipProject(String source, String zipname) {
		// pendingDeletes is cleared per call, so during a full backup each archive deletes only
		// the files it holds.
		ZipOutputStream out = null;
		pendingDeletes.clear();
		try {
			out = new ZipOutputStream(new FileOutputStream(zipname));

			// compress files
			String relativePath = appFolder + File.separator + "data" + File.separator;
			compressDirectory(source, out, relativePath);

			// Complete the ZIP file
			out.close();
			for (int i = 0; i < pendingDeletes.size(); i++)
				((File) pendingDeletes.get(i)).delete();
		} catch (IOException e) {
			// Failures are only logged; the background task carries on to reloadProject.
			logger.log(Level.SEVERE,
					LocalizedStrings.format(bundle,
							"backup.error.directory")
							+ source, e);
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
		}
	}
	
	/**
	 * Extract the time stamp from a file name
	 * 
	 * @param str string representation of the time stamp
	 *
	 * @return parsed time stamp, or -1 if the name is not a number
	 */
	private long parseTimestamp(String str) {	
		// Any parse failure, such as "notes.txt", an empty name or a value too large for a long,
		// yields -1; "2450000" yields 2450000.
		try {
			return Long.parseLong(str);
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Determines if a time stamp is within start and stop range
	 * 
	 * @param julianDay time stamp to perform the check
	 *
	 * @return true if time stamp is within specified range
	 */
	private boolean isInRange(long julianDay) {
		// Both bounds are inclusive. With start 100 and stop 200, days 100 and 200 pass and 201
		// fails; a stop of -1 is read as today.
		long endDate;
		if (rangeStop == -1)
			endDate = new JulianDay().getJulianDay();
		else
			endDate = rangeStop;
			
		if (julianDay > endDate || julianDay < rangeStart)
			return false;
		
		return true;
	}
	
	/**
	 * Reloads the project when backed up data was removed
	 */
	private void reloadProject() {
		// Reloads only when removal was selected, because only then did the logs on disk change.
		try {
			if (removeDataBox.isSelected())
				project.LoadProject();
		} catch (FileNotFoundException e) {
			ResourceBundle projectBundle = ResourceBundle
					.getBundle(Project.class.getName());
			logger.log(Level.SEVERE,
					LocalizedStrings.format(projectBundle,
							"project.load.error")
							+ project.GetName(), e);
		}
	}
	
	/**
	 * Creates and initialize the progress monitor.
	 * 
	 * @param title Dialog name
	 */
	private void createProgressMonitor(String title) {
		String note = "";

		// UIManager defaults are global, so this text also applies to every progress monitor
		// created afterwards.
		UIManager.put("ProgressMonitor.progressText", LocalizedStrings.format(bundle,
				"backup.zip"));
		
		// Create progress monitor dialog
		progressMonitor = new ProgressMonitor(userInterface.getFrame(), title, note, 0, 100);

		// The short delays let the monitor appear almost at once rather than after the default
		// wait.
		progressMonitor.setMillisToPopup(10);
		progressMonitor.setMillisToDecideToPopup(10);
	}

	/**
	 * Build archive name
	 * @param folder project name used as the archive name prefix
	 * @return archive name made of the project name, current day and range limits
	 */
	private String buildArchiveName(String folder) {

		// Builds <folder>-<today>-<start>-<stop>.zip; a stop of -1 is written as today, so project
		// site with start 0 at today T gives site-T-0-T.zip.
		String currentDay = Long.toString(new JulianDay().getJulianDay());
		String rStart = rangeStart == 0 ? "0"
				: Long.toString(new JulianDay(rangeStart).getJulianDay());
		String rStop = rangeStop == -1 ? currentDay : Long
				.toString(new JulianDay(rangeStop).getJulianDay());

		StringBuffer buf = new StringBuffer();
		buf.append(folder).append("-").append(currentDay);
		buf.append("-").append(rStart);
		buf.append("-").append(rStop).append(".zip");

		return buf.toString();
	}

	/**
	 * Archives each project returned by the project list into its own file, joining the source and
	 * zip prefixes with the project name by plain string concatenation.
	 */
	class ProjectBackupTask implements Runnable {
		
		private String sourcePrefix;

		private String zipPrefix;

		ProjectBackupTask(String source, String zipname) {
			sourcePrefix = source;
			zipPrefix = zipname;
		}

		public void run() {
			String source = null;
			try {
				// get all the project names
				Iterator it = project.GetProjects().iterator();
				// save each project repository
				while (it.hasNext() && !progressMonitor.isCanceled()) {
					String folder = (String)it.next();
					source = sourcePrefix + folder;

					String zipFile = zipPrefix + buildArchiveName(folder);
					dialog.setVisible(false);

					zipProject(source, zipFile);
				}
				
				// Progress is forced to 100 at the end, and the project is reloaded once after all
				// archives are written.
				progressMonitor.setProgress(100);
				reloadProject();
			} catch (Exception e) {
				logger.log(Level.SEVERE,
						LocalizedStrings.format(bundle,
								"backup.error.directory")
								+ source, e);
			}
		}
	}
	
	/**
	 * Archives one project folder to one file, then reloads the project if data was removed.
	 */
	class SingleBackupTask implements Runnable {

		private String sourcePath;

		private String zipPath;

		SingleBackupTask(String sourcePath, String zipPath) {
			this.sourcePath = sourcePath;
			this.zipPath = zipPath;
		}

		public void run() {
			zipProject(sourcePath, zipPath);
			reloadProject();
		}
	}
	
	/**
	 * Cache filled on first use by loadSettings or saveSettings.
	 */
	static Class userInterfaceClass;
	
	/**
	 * Turns a ClassNotFoundException into a NoClassDefFoundError carrying the same message.
	 */
	static Class loadClass(String name) {
    try { 
      return Class.forName( name );
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError( e.getMessage() );
    }
	}

}
