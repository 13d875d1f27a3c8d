package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LicenseManager;
import com.evdevel.util.OsDetector;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.help.HelpBroker;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Backup scheduler
 */
public class BackupSchedulerPanel extends SchedulerPanel {
	/**
	 * Kept here as well as passed to the superclass, so this class can use the project name for
	 * the preference node and the cron line.
	 */
	private final Project project;
	private final HelpBroker helpBroker;

	private final ResourceBundle resources;
	private final Logger logger;
	private final JDialog dialog;
	private final boolean embedded;
	private final JComponent parentComponent;

	// Preference keys for the backup schedule
	private static final String BACKUP_HOUR_KEY = "SchedulerBackupHour";
	private static final String BACKUP_MINUTE_KEY = "SchedulerBackupMinute";
	@SuppressWarnings("unused")
	private static final String USER_KEY = "SchedulerUser";

	private static final String EVERY_X_DAYS_KEY = "SchedulerBackupEveryXDays";
	private static final String DAYS_KEY = "SchedulerBackupDays";
	private static final String MONTHS_KEY = "SchedulerBackupMonths";
	private static final String DAY_X_OF_MONTH_KEY = "SchedulerBackupDayXOfMonths";
	private static final String DAILY_OPTION_KEY = "SchedulerBackupDailyOption";
	public static final String ENABLE_KEY = "SchedulerBackupEnable";
	public static final String CHOICE_KEY = "ScheduleBackupChoice";
	public static final String START_DATE_KEY = "SchedulerBackupStartDate";

	/**
	 * Builds a new BackupSchedulerPanel for a project
	 *
	 * @param project
	 * @param helpBroker
	 * @param resources
	 * @param logger
	 * @param dialog
	 * @param parentComponent
	 * @param embedded
	 */
	public BackupSchedulerPanel(Project project, HelpBroker helpBroker,
		ResourceBundle resources, Logger logger, JDialog dialog,
		JComponent parentComponent, boolean embedded)
	{
		// The superclass builds the shared scheduler widgets that this class reads and fills
		// (enableBox, the spinners, the day and month boxes).
		super(project, resources, logger, dialog, parentComponent, embedded);
		this.project = project;
		this.helpBroker = helpBroker;
		this.resources = resources;
		this.logger = logger;
		this.dialog = dialog;
		this.parentComponent = parentComponent;
		this.embedded = embedded;

		// Passed to runAndParseCron and written as the command-line switch of the cron line, so
		// scheduled runs start a backup.
		schedulerType = "backup";
	}

	/**
	 * Builds the contents.
	 *
	 * @return the content panel
	 */
	public JPanel buildPanel() {
		// buildContent must run first because it creates enableBox, frequencyPanel and
		// contentPanel, which are used below.
		buildContent();
		// Replace the enable box text with a more specific enabled text
		//indicating that the backup will have to run for the particular project
		if (enableBox != null) {
			enableBox.setText(
				resources.getString("backup.scheduler.project")+" "+
				project.GetName());

			frequencyPanel.setBorder(
				new TitledBorder(LocalizedStrings.format(resources,
				"backup.title")));
		}

		// An embedded panel always starts from defaults; only a standalone panel restores the
		// stored schedule.
		if (!embedded) {
			loadSettings();
		} else {
			resetToDefaults();
		}

		return contentPanel;
	}

	/**
	 * Save the preferences for a daily task
	 */
	private void savePreferencesDaily(Preferences prefs) {
		// The daily mode and the every-N-days count are stored together, so settingsChanged can
		// compare them as a pair.
		prefs.putInt(DAILY_OPTION_KEY, getDailyMode());
		prefs.putInt(EVERY_X_DAYS_KEY,
			((Integer) everyNDaysSpinner.getValue()).intValue());
	}

	/**
	 * Load a daily option from the preferences
	 *
	 * @param prefs
	 */
	private void loadDailyOption(Preferences prefs) {
		// With no stored values, the daily mode falls back to 0 and the day count to 1.
		setDailyMode(prefs.getInt(DAILY_OPTION_KEY, 0));

		int everyXDays = prefs.getInt(EVERY_X_DAYS_KEY, 1);

		everyNDaysSpinner.setValue(new Integer(everyXDays));
	}

	/**
	 * Save the start date
	 *
	 * @param prefs
	 */
	private void saveStartDate(Preferences prefs) {
		// If the date text cannot be parsed, a warning is logged and the stored start date is left
		// unchanged.
		try {
			Date date =
				DateFormat.getDateInstance().parse(startDateField.getText());
			prefs.putLong(START_DATE_KEY, (new JulianDay(date)).getJulianDay());
		} catch (ParseException pe) {
			logger.log(Level.WARNING, LocalizedStrings.format(resources,
				"scheduler.date.parse.error"));
		}
	}

	/**
	 * Load the start date
	 *
	 * @param prefs
	 */
	private void loadStartDate(Preferences prefs) {
		// With no stored date, today's Julian day is used, so the field never stays blank.
		long startDate = prefs.getLong(START_DATE_KEY,
			new JulianDay().getJulianDay());
		JulianDay jd = new JulianDay(startDate);
		startDateField.setText(DateFormat.getDateInstance().format(
			jd.toDate()));
	}

	private void saveDaysOfWeek(Preferences prefs) {
		prefs.put(DAYS_KEY, formatSelection(weekdayBoxes));
	}

	private void loadDaysOfWeek(Preferences prefs) {
		// "1" is the fallback when no selection is stored; it uses the same text format that
		// formatSelection writes and selectFromString reads.
		String selection = prefs.get(DAYS_KEY, "1");
		selectFromString(weekdayBoxes, selection);
	}

	private void saveMonths(Preferences prefs) {
		prefs.put(MONTHS_KEY, formatSelection(monthBoxes));
		prefs.putInt(DAY_X_OF_MONTH_KEY,
			((Integer) dayOfMonthSpinner.getValue()).intValue());
	}

	private void loadMonths(Preferences prefs) {
		String selection = prefs.get(MONTHS_KEY, "1");
		selectFromString(monthBoxes, selection);
		int dayXOfMonth = prefs.getInt(DAY_X_OF_MONTH_KEY, 1);
		dayOfMonthSpinner.setValue(new Integer(dayXOfMonth));
	}

	/**
	 * Load the schedule settings from the user preferences and, when not
	 * running on Windows, list the current cron table into data/cron.txt
	 */
	private void loadSettings() {
		// Without a professional licence nothing is loaded, so the panel keeps the values that
		// buildContent set.
		if (!LicenseManager.isProfessional()) {
			return;
		}

		// Every schedule is stored under a node named after the project, so each project has its
		// own schedule.
		Preferences prefs = Preferences.userNodeForPackage(
			Project.class).node(project.GetName());

		//load the scheduler choice and show its particular panel
		int schedulerChoice = prefs.getInt(CHOICE_KEY, 0);
		// The stored choice picks which section is shown and which option group is loaded; an
		// unknown value matches no case and changes nothing.
		selectChoice(schedulerChoice, prefs);

		boolean enabled = prefs.getBoolean(ENABLE_KEY, false);
		enableBox.setSelected(enabled);
		// Runs after setSelected so the enabled state of the other widgets matches the stored
		// flag.
		updateEnabledState();

		int hourStored = prefs.getInt(BACKUP_HOUR_KEY, 0);
		// An hour stored outside 0 to 23 is treated as midnight before it reaches setTimeOfDay.
		if ((hourStored < 0) || (hourStored > 23)) {
			hourStored = 0;
		}

		setTimeOfDay(hourStored);

		int minuteStored = prefs.getInt(BACKUP_MINUTE_KEY, 0);
		if (minuteStored < 0 || minuteStored > 23) {
			int resetMinute = 0;
		}

		minuteField.setText(Integer.toString(minuteStored));
		JulianDay now = new JulianDay();
		long time = prefs.getLong(START_DATE_KEY, now.getJulianDay());

		// A disabled schedule shows today rather than an old stored start date.
		JulianDay startDate = (enabled) ? new JulianDay(time) : now;
		startDateField.setText(
			DateFormat.getDateInstance().format(startDate.toDate()));

		//read the cron only when not running on windows
		if (OsDetector.isWindows()) {
			return;
		}

		StringBuffer cronFilePath = new StringBuffer();

		cronFilePath.append(Application.GetApplicationFolder() + "/data/cron.txt");

		// Writes the current crontab into data/cron.txt, which applySchedule later appends to and
		// installs.
		try {
			// list the current cron table into the file
			PrintWriter pw = new PrintWriter(
				new BufferedWriter(new FileWriter(cronFilePath.toString())));

			String[] listCron = {"crontab", "-l"};
			runAndParseCron(listCron, pw, false, schedulerType);
		} catch (IOException e) {
			logger.log(Level.SEVERE,
				LocalizedStrings.format(resources, "scheduler.file.error") +
				" " + cronFilePath.toString(), e);
		}


	}

	/**
	 * Save the schedule settings and register the task with the windows
	 * scheduler or with cron
	 */
	public boolean applySchedule() {
		// Without a professional licence nothing is scheduled, but true is still returned so the
		// caller can go on as if it succeeded.
		if (!LicenseManager.isProfessional()) {
			return true;
		}

		//before applying the changes we have to make sure the task was changed
		if (enableBox.isSelected()) {
			// If the schedule is enabled and unchanged, the task is not registered again and no
			// login is asked for.
			if (!settingsChanged()) {
				return true;
			}

			// On Windows NT the task needs account details; if the login dialog is not confirmed,
			// nothing is saved.
			if (OsDetector.isWindows() && Application.IsWindowsNT() == 1) {
				LoginDialog loginDialog = new LoginDialog();
				loginDialog.showLoginDialog(dialog, "schedulebackups", helpBroker);
				if (!confirmed) {
					return false;
				}
			}
		}

		String hour = hourField.getText();
		String minutes = minuteField.getText();
		if ((hour.length() == 0)||(minutes.length() == 0)) {
			JOptionPane.showMessageDialog(null,
				LocalizedStrings.format(resources,
					"scheduler.parameters.error.hour.empty.text"),
				LocalizedStrings.format(resources,
					"scheduler.parameters.error.title"),
				JOptionPane.WARNING_MESSAGE);
			return false;
		}

		// Both fields are known to be non-empty here; text that is not a number makes parseInt
		// throw NumberFormatException.
		int localHour = Integer.parseInt(hour);
		int localMinutes = Integer.parseInt(minutes);
		// The hour field holds a 12-hour value from 1 to 12; AM or PM comes from ampmBox.
		if(localHour <= 0 || localHour > 12 || localMinutes < 0 || localMinutes > 59) {
			JOptionPane.showMessageDialog(null,
				LocalizedStrings.format(resources,
					"scheduler.parameters.error.hour.text"),
				LocalizedStrings.format(resources,
					"scheduler.parameters.error.title"),
				JOptionPane.WARNING_MESSAGE);

			return false;
		}

		//save the settings
		int schedulerChoice = getSelectedFrequency();

		// weekly
		if (schedulerChoice == 1) {
			String selectedDays = formatSelection(weekdayBoxes);
			// An empty selection means no weekday is ticked, and such a task could never run.
			if (selectedDays.length() == 0) {
				JOptionPane.showMessageDialog(null,
					LocalizedStrings.format(resources,
						"scheduler.parameters.error.week.text"),
					LocalizedStrings.format(resources,
						"scheduler.parameters.error.title"),
					JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}

		// monthly
		if (schedulerChoice == 2) {
			String selectedDays = formatSelection(monthBoxes);
			if (selectedDays.length() == 0) {
				JOptionPane.showMessageDialog(null,
					LocalizedStrings.format(resources,
						"scheduler.parameters.error.month.text"),
					LocalizedStrings.format(resources,
						"scheduler.parameters.error.title"),
					JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}

		Preferences prefs = Preferences.userNodeForPackage(
			Project.class).node(project.GetName());

		// Index 0 of ampmBox is passed as the first-half-of-day flag to turn the 12-hour value
		// into the stored hour.
		int iHour = convertHour(localHour, ampmBox.getSelectedIndex() == 0);

		prefs.putBoolean(ENABLE_KEY, enableBox.isSelected());

		switch (schedulerChoice) {
			case 0: // daily
				savePreferencesDaily(prefs);
				break;
			case 1: // weekly
				saveDaysOfWeek(prefs);
				break;
			case 2: // monthly
				saveMonths(prefs);
				break;
			case 3: // one time
				saveStartDate(prefs);
				break;
		}

		// Save detailed schedule information
		prefs.putInt(CHOICE_KEY, schedulerChoice);
		prefs.putInt(BACKUP_HOUR_KEY, iHour);
		prefs.putInt(BACKUP_MINUTE_KEY, localMinutes);

		// Stay 0 if the start date does not parse; they are still passed to SetTaskParams.
		int day = 0;
		int month = 0;
		int year = 0;
		try {
			Date date =
				DateFormat.getDateInstance().parse(startDateField.getText());
			GregorianCalendar c = new GregorianCalendar();
			c.setTime(date);
			day = c.get(GregorianCalendar.DAY_OF_MONTH);
			// Calendar months start at 0, so 1 is added for JulianDay and for SetTaskParams; March
			// gives 2 here and 3 there.
			month = c.get(GregorianCalendar.MONTH);
			year = c.get(GregorianCalendar.YEAR);
			prefs.putLong(START_DATE_KEY, (new JulianDay(
				c.get(GregorianCalendar.YEAR), month+1, day)).getJulianDay());
		} catch (ParseException pe) {
			logger.log(Level.WARNING, LocalizedStrings.format(resources,
				"scheduler.date.parse.error"));
		}

		//only for windows
		if (OsDetector.isWindows()) {
			//pass the task parameters, including the login information
			Application.SetTaskParams(
				"backup", project.GetName(), userName, password, iHour,
				localMinutes, day, month + 1, year);

			if (enableBox.isSelected()) {
				int ret = 0;
				switch (schedulerChoice) {
					case 0 : // daily
						Integer xDays = (Integer)everyNDaysSpinner.getValue();

						if (everyDayRadio.isSelected()) {
							ret = Application.AddDailyTask(1);
						} else if (weekdaysRadio.isSelected()) {
							//weekdays: Monday to Friday bits
							ret = Application.AddWeeklyTask(62);
						} else {
							ret = Application.AddDailyTask(xDays);
						}
						break;
					case 1 : // weekly
						int choice = 0;
						for (int i = 0; i < weekdayBoxes.length; i++) {
							if (weekdayBoxes[i].isSelected()) {
								// Box i sets bit i, so ticking boxes 0 and 2 gives 1 + 4 = 5.
								choice += (int)Math.pow(2, i);
							}
						}
						ret = Application.AddWeeklyTask(choice);
						break;
					case 2 : // monthly
						choice = 0;
						for (int i = 0; i < monthBoxes.length; i++) {
							if (monthBoxes[i].isSelected()) {
								// Same bit layout as the weekday mask: ticking boxes 0, 1 and 11
								// gives 1 + 2 + 2048 = 2051.
								choice += (int)Math.pow(2, i);
							}
						}
						ret = Application.AddMonthlyTask(
							((Integer)dayOfMonthSpinner.getValue()).intValue(),
							choice);
						break;
					case 3 : // one time
						ret = Application.AddOneTimeTask();
						break;
				}

				// A failure is only logged; the method still returns true, so the dialog closes.
				if (ret != 0) {
					String msg = Application.GetErrorMessage();
					logger.log(Level.SEVERE,
						LocalizedStrings.format(resources,
						"scheduler.error") + " " + msg);
				}

				return true;
			} else {
				// Unticking the box removes the registered task while the stored preferences
				// remain.
				Application.DeleteTask();
				return true;
			}
		} else {
			//for Mac OS or Linux we are adding a CRON command
			String cronEntry = buildCronEntry(minutes,
				Integer.toString(iHour), schedulerChoice);

			StringBuffer filename = new StringBuffer();
			filename.append(Application.GetApplicationFolder() + "/data/cron.txt");
			String[] cmdArray = {"crontab", filename.toString()};

			// Installs data/cron.txt as listed by loadSettings, without the line for this project.
			if (!enableBox.isSelected()) {
				//remove the existing task
				runAndParseCron(cmdArray, null, true, "kChoice");
				return true;
			}

			//the cron line that runs the backup
			String jarPath =
				cronEntry +
				"\t/usr/bin/java -jar -Djava.awt.headless=true \"";

			//1st, find the path of the current application
			File f = new File(".");
			// The working directory is taken as the install folder; if it cannot be resolved, the
			// line is still written with the part built so far.
			try {
				jarPath += f.getCanonicalPath();
			} catch (Exception ex) {
				logger.log(Level.WARNING, LocalizedStrings.format(resources,
					"scheduler.application.path.error"), ex);
			}

			//2nd, add the Resources/java path on the Mac
			if (OsDetector.isMac()) {
				jarPath += "/Advanced Web Ranking.app/Contents/Resources/Java/awr.jar\" -";
			} else {
				jarPath += "/awr.jar\" -";
			}

			// The project name is quoted, so spaces or shell characters in it stay one argument.
			jarPath += schedulerType + " " + quoteCronArgument(project.GetName());

			try {
				File destination = new File(filename.toString());
				//add the line to the file
				PrintWriter pw = new PrintWriter(new BufferedWriter(
					new FileWriter(destination, true)));
				pw.println(jarPath);
				pw.close();
				// install the updated cron table
				runAndParseCron(cmdArray, null, true, this.schedulerType);

				// The file is only needed until crontab reads it, so it is removed when the JVM
				// exits.
				destination.deleteOnExit();
			} catch (IOException e) {
				logger.log(Level.WARNING,
					LocalizedStrings.format(resources,
					"scheduler.file.error") + " " + filename.toString(), e);
			}
		}

		return true;
	}

	/**
	 * Quotes a value as a single shell argument of a cron command line.
	 * Line breaks cannot be part of a cron entry and are dropped, and
	 * percent signs are escaped so cron does not turn them into newlines.
	 */
	private static String quoteCronArgument(String value) {
		// Example: a'b%c becomes 'a'\''b\%c'; the quote closes, adds an escaped quote and opens
		// again.
		String text = value.replace("\r", "").replace("\n", "");
		return "'" + text.replace("'", "'\\''").replace("%", "\\%") + "'";
	}

	/**
	 * Sets the components of this dialog according to the selected choice.
	 *
	 * @param iChoice
	 */
	private void selectChoice(int iChoice, Preferences prefs) {
		// Each case selects the radio button, shows the matching section, then loads only that
		// frequency's stored options.
		switch (iChoice) {
			case 0 : // daily
				dailyRadio.setSelected(true);
				showSection(dailyPanel);
				loadDailyOption(prefs);
				break;
			case 1 : // weekly
				weeklyRadio.setSelected(true);
				showSection(weeklyPanel);
				loadDaysOfWeek(prefs);
				break;
			case 2 : // monthly
				monthlyRadio.setSelected(true);
				showSection(monthlyPanel);
				loadMonths(prefs);
				break;
			case 3 : // one time
				oneTimeRadio.setSelected(true);
				showSection(null);
				loadStartDate(prefs);
				break;
		}
	}

	/**
	 * See if the settings differ from the stored ones
	 * @return true if they were changed
	 */
	private boolean settingsChanged() {
		Preferences prefs = Preferences.userNodeForPackage(
			Project.class).node(project.GetName());

		boolean enabled = prefs.getBoolean(ENABLE_KEY, false);
		if (enabled != enableBox.isSelected()) {
			return true;
		}

		// Runs before applySchedule's empty-field check, so an empty field counts as a change and
		// that check warns; a non-numeric hour or minute throws NumberFormatException here.
		if ((hourField.getText().length() == 0) || (minuteField.getText().length() == 0)) {
			return true;
		}
		int iHour = convertHour(Integer.parseInt(hourField.getText()),
			ampmBox.getSelectedIndex() == 0);

		int iHourStored = prefs.getInt(BACKUP_HOUR_KEY, 0);
		if (iHourStored != iHour) {
			return true;
		}

		iHourStored = prefs.getInt(BACKUP_MINUTE_KEY, 0);
		if (iHourStored != Integer.parseInt(minuteField.getText())) {
			return true;
		}

		//Compare the start date
		long startDateStored = prefs.getLong(START_DATE_KEY,
			new JulianDay().getJulianDay());
		Date date = null;
		try {
			date = DateFormat.getDateInstance().parse(startDateField.getText());
			JulianDay julianDay = new JulianDay(date);
			// Dates are compared as Julian day numbers, so the same day compares equal whatever
			// the field's date format.
			if (julianDay.getJulianDay() != startDateStored) {
				return true;
			}
		} catch (ParseException pe) {
			logger.log(Level.WARNING, LocalizedStrings.format(resources,
				"scheduler.date.parse.error"));
		}

		//Return true if the scheduler type has been changed
		int lastScheduleChoice = prefs.getInt(CHOICE_KEY, 0);
		int selectedChoice = getSelectedFrequency();
		if (lastScheduleChoice != selectedChoice) {
			return true;
		}

		switch (lastScheduleChoice) {
			case 0 : // daily
				int dailyOptionStored = prefs.getInt(DAILY_OPTION_KEY, 0);
				if (dailyOptionStored != getDailyMode()) {
					return true;
				}
				// every N days
				if (dailyOptionStored == 2) {
					int storedEveryXDays =
						prefs.getInt(EVERY_X_DAYS_KEY, 1);
					if (((Integer)everyNDaysSpinner.getValue()).intValue() !=
						storedEveryXDays) {
						return true;
					}
				}
				break;
			case 1 : // weekly
				String daysStored = prefs.get(DAYS_KEY, "1");
				if (daysStored.compareTo(formatSelection(weekdayBoxes)) != 0)
					return true;
				break;
			case 2 : // monthly
				int dayXOfMonthStored = prefs.getInt(DAY_X_OF_MONTH_KEY, 1);
				if (dayXOfMonthStored !=
					((Integer)dayOfMonthSpinner.getValue()).intValue()) {
					return true;
				}
				String monthsStored = prefs.get(MONTHS_KEY, "1");
				if (monthsStored.compareTo(formatSelection(monthBoxes)) != 0) {
					return true;
				}
				break;
		}
		return false;
	}

}
