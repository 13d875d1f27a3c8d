package com.evdevel.cron;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.settings2.ScheduleItem;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.LoginDialog;
import com.evdevel.util.DesCipher;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Each task call below follows a SetTaskParams or SetOldTaskParams call that names the task and
 * its parameters.
 */
public class TaskScheduler extends ScheduleItem {
	private String password;
	private String userName;
	private boolean saveCredentials;

	private LoginDialog credentialsDialog;

	private ResourceBundle resourceBundle = AbstractApplication.getResourceBundle();

	public TaskScheduler(final int ai, final int i, final String s, final int b, final ReportSettings applicationBase2) {
		super(ai, i, s, b, applicationBase2);
	}

	/**
	 * The settings are written only after the task is registered, so a cancelled credentials
	 * dialog saves nothing.
	 */
	@Override
	public boolean insertInto(final ReportSettings applicationBase2) {
		// try to register the task on the system scheduling queue
		if (!this.registerTask(applicationBase2)) return false;

		// the previous task has been replaced, so clear the flag before saving
		if (this.isOldTemplate()) this.setOldTemplate(false);

		this.writeTo(applicationBase2);
		return true;
	}

	/**
	 * The user name defaults to the operating system user. A password is read only when saving was
	 * chosen; if decryption fails, the stored text is kept as the password.
	 */
	private void loadCredentials() {
		final Preferences pref = Preferences.userNodeForPackage(AbstractApplication.getAppClass());

		this.saveCredentials = pref.getBoolean("SchedulerSave", false);
		this.userName = pref.get("SchedulerUser", System.getProperty("user.name"));

		this.password = null;
		if (this.saveCredentials) {
			this.password = pref.get("SchedulerP", "");
			// if we have something, try to decrypt it
			if (this.password.length() > 0) {
				try {// decrypt
					this.password = DesCipher.decrypt(this.password);
				}
				catch (final Exception d) {
					AbstractApplication.log(Level.INFO, LocalizedStrings.getString(this.resourceBundle, "decryption.error"), d);
				}

			}
		}
	}

	/**
	 * The name of the system task: the command it runs and the template name, which
	 * getScheduledTaskNames reads back from between the first " - " and the last ")".
	 */
	private String getTaskName() {
		return "(" + this.getExecuteCommand() + " - " + this.getLabel() + ")";
	}

	/** The name a template saved by an older version registered its task under. */
	private String getPreviousTaskName() {
		return "(" + this.getCommand() + " - " + this.getLabel() + ")";
	}

	/** The command line of the task: the program started with the template to execute. */
	private String getTarget() {
		// A trailing separator is added so the jar name can be appended; a null directory leaves
		// only the jar name.
		String appDir = AbstractApplication.getWorkingDirectory();
		if (appDir == null) {
			appDir = "";
		} else if (!appDir.endsWith(File.separator)) {
			appDir += File.separator;
		}
		// Application type 1 selects the other jar.
		final String jarName = AbstractApplication.GetApplicationType() == 1 ? "linkmanager.jar" : "awr.jar";
		return binDir + "javaw.exe -jar \"" + appDir + jarName + "\" -" + this.getExecuteCommand() + " \""
				+ this.encodedNameForUrl() + "\"";
	}

	private boolean registerTask(final ReportSettings applicationBase2) {
		return this.registerWithCredentials(applicationBase2, null);
	}

	/**
	 * Credentials are gathered only for an enabled item when IsWindowsNT returns 1; otherwise the
	 * current fields are used, and createTask turns nulls into empty strings.
	 */
	private boolean registerWithCredentials(final ReportSettings applicationBase2, final String input) {
		// on Windows NT an active task needs user credentials:
		// use the saved ones and request them if one is missing
		if (!(!this.isEnabled() || AbstractApplication.IsWindowsNT() != 1)) {
			// load previously saved data
			this.loadCredentials();

			if (!this.saveCredentials || this.userName == null || this.userName.length() <= 0 || this.password == null
					|| this.password.length() <= 0) {
				// still need to get some data, then show the dialog
				this.showCredentialsDialog();

				if (!this.credentialsDialog.isAccepted()) return false;

				// update the variables
				this.userName = this.credentialsDialog.getUser();
				this.password = this.credentialsDialog.getPassword();
			}
		}

		// ask for new credentials until the task is created or the dialog is
		// cancelled
		while (!this.createTask(applicationBase2, this.userName, this.password, input)) {
			this.showCredentialsDialog();

			if (!this.credentialsDialog.isAccepted()) return false;

			this.userName = this.credentialsDialog.getUser();
			this.password = this.credentialsDialog.getPassword();
		}

		return true;
	}

	private void createCredentialsDialog() {
		this.credentialsDialog = new LoginDialog();
		this.credentialsDialog.show(null);
	}

	// create and show the dialog on the event dispatch thread,
	// waiting until that is done.
	private void showCredentialsDialog() {
		try {

			if (EventQueue.isDispatchThread())
				this.createCredentialsDialog();
			else SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					TaskScheduler.this.createCredentialsDialog();
				}
			});
		}
		catch (InvocationTargetException | InterruptedException e) {}
	}

	public boolean addTask(final ReportSettings applicationBase2, final String userName, final String password) {
		return this.createTask(applicationBase2, userName, password, null);
	}

	/**
	 * Null user or password becomes an empty string. Calendar.MONTH counts from 0, hence month + 1
	 * below.
	 */
	public boolean createTask(final ReportSettings applicationBase2, final String userName, final String password, final String input) {
		final String u = userName == null ? "" : userName;
		final String p = password == null ? "" : password;

		final Date d = new JulianDay(this.getStartDate()).GetGregorianDate();
		final GregorianCalendar calendar = new GregorianCalendar();

		calendar.setTime(d);

		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);

		// remove the previous task if present
		if (this.isOldTemplate()) {
			AbstractApplication.SetOldTaskParams(this.getPreviousTaskName(), this.getTarget(), u, p, this.getHour(), this.getMinute(), day, month + 1, year,
					AbstractApplication.GetApplicationType());
			AbstractApplication.DeleteTask();

			this.markModified();
		}

		AbstractApplication.SetTaskParams(this.getTaskName(), this.getTarget(), u, p, this.getHour(), this.getMinute(), day, month + 1, year,
				AbstractApplication.GetApplicationType(), ScheduleItem.describe(applicationBase2, this, input));

		// A disabled item only deletes its task and counts as success.
		if (!this.isEnabled()) {
			AbstractApplication.DeleteTask();
			return true;
		}

		int rw = 0;

		switch (this.getSchedulerChoice()) {
		case 0: // recycle daily

			switch (this.getDailyOption()) {
			case 0: // every day
				rw = AbstractApplication.AddDailyTask(1);
				break;
			case 1: // days 1 to 5 of the week
				// Bit i stands for day i: 2 + 4 + 8 + 16 + 32 = 62 sets bits 1 to 5.
				rw = AbstractApplication.AddWeeklyTask(2 + 4 + 8 + 16 + 32);
				break;
			case 2: // every given number of days
				rw = AbstractApplication.AddDailyTask(this.getEveryXDays());
				break;
			default:
				break;
			}
			break;
		case 1: // recycle weekly

			// transform in a list of booleans
			// what days should the process recur?
			int tt = 0;

			// With size 7, day numbers are 0-based indexes: "1,3" gives 2 + 8 = 10, and "*" gives
			// 127. Math.pow returns a double, which += narrows back to int; for these powers the
			// value is exact.
			final boolean[] ba = TaskScheduler.parseDays(this.getDaysOfWeek(), 7);
			for (int i = 0; i < ba.length; i++)
				tt += ba[i] ? Math.pow(2, i) : 0;

			rw = AbstractApplication.AddWeeklyTask(tt);
			break;
		case 2: // recycle monthly

			// transform in a list of booleans
			// what months should the process recur?
			int day2 = 0;
			// Months 1 to 12 map to bits 0 to 11: "1,12" gives 1 + 2048 = 2049, and "*" gives
			// 4095.
			final boolean[] days = TaskScheduler.parseDays(this.getMonthOfYear(), 12);
			for (int i = 0; i < days.length; i++)
				day2 += days[i] ? Math.pow(2, i) : 0;
			rw = AbstractApplication.AddMonthlyTask(this.getDayOfMonth(), day2);
			break;
		case 3: // run once
			rw = AbstractApplication.AddOneTimeTask();
			break;

		}

		// Nonzero means failure. If the scheduler choice or daily option matches no case, rw stays
		// 0 and the call counts as success.
		if (rw != 0) {
			final String errorMessage = AbstractApplication.GetErrorMessage();
			// on Windows NT, user/password parameter might be rejected
			if (AbstractApplication.IsWindowsNT() == 1)
				if (errorMessage.startsWith("(0x80070005)")) {
					AbstractApplication.log(Level.INFO, LocalizedStrings.getString(this.resourceBundle, "scheduler.error") + " ("
							+ rw + "): " + errorMessage);
					this.updateIn(applicationBase2);
					JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
							LocalizedStrings.getString(this.resourceBundle, "password.not.ok"));
					return false;
				}
				else if (errorMessage.startsWith("(0x80041310)")) {
					AbstractApplication.log(Level.INFO, LocalizedStrings.getString(this.resourceBundle, "scheduler.error") + " ("
							+ rw + "): " + errorMessage);
					this.updateIn(applicationBase2);
					JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
							LocalizedStrings.getString(this.resourceBundle, "user.not.ok"));
					return false;
				}
			// Any other failure is shown and logged as severe, and also returns false.
			JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(this.resourceBundle, "scheduler.error") + " ("
					+ rw + "): " + errorMessage);
			AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(this.resourceBundle, "scheduler.error") + " (" + rw + "): "
					+ errorMessage);
			return false;
		}
		return true;
	}

	@Override
	public boolean updateIn(final ReportSettings applicationBase2) {
		// set scheduler stuff
		return this.refreshTask(applicationBase2, null);
	}

	/**
	 * Deletes the item's task; with the old-template flag set, the task under the previous name is
	 * deleted instead. Empty credentials and today's date fill the parameters, and the result is
	 * always true.
	 */
	public boolean refreshTask(final ReportSettings applicationBase2, final String input) {
		final Date d = new JulianDay().GetGregorianDate();
		final GregorianCalendar calendar = new GregorianCalendar();

		calendar.setTime(d);

		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		final int month = calendar.get(Calendar.MONTH);
		final int year = calendar.get(Calendar.YEAR);

		// delete the previous task if present, else the current one
		if (this.isOldTemplate()) {
			AbstractApplication.SetOldTaskParams(this.getPreviousTaskName(), this.getTarget(), "", "", this.getHour(), this.getMinute(), day, month + 1, year,
					AbstractApplication.GetApplicationType());

			this.markModified();
		}
		else AbstractApplication.SetTaskParams(this.getTaskName(), this.getTarget(), "", "", this.getHour(), this.getMinute(), day, month + 1, year,
				AbstractApplication.GetApplicationType(), ScheduleItem.describe(applicationBase2, this, input));

		AbstractApplication.DeleteTask();

		return true;
	}

	/**
	 * The task is deleted using input2 and then registered using input; the registration result is
	 * ignored.
	 */
	@Override
	public boolean copyInto(final ReportSettings applicationBase2, final String input, final String input2) {
		this.refreshTask(applicationBase2, input2);

		// delete the old task and create a new one
		this.registerWithCredentials(applicationBase2, input);
		return true;
	}

	/**
	 * days is "*" or comma-separated numbers: 0 to 6 for size 7, 1 to 12 for size 12. An empty
	 * string, a non-number or an out-of-range number throws.
	 */
	private static boolean[] parseDays(final String days, final int size) {

		final boolean[] ba = new boolean[size];

		// if all days set, return all true
		if (days.compareTo("*") == 0) {
			for (int i = 0; i < size; i++)
				ba[i] = true;
			return ba;
		}

		final StringTokenizer stok = new StringTokenizer(days, ",");
		int currentDay;

		do {

			currentDay = Integer.parseInt(stok.nextToken());
			// depending of size, days start at 1 (12ms) or at 0 (7ms)
			if (size == 7)
				ba[currentDay] = true;
			else ba[currentDay - 1] = true;
		}
		while (stok.hasMoreTokens());

		// returns the selected days list
		return ba;
	}

	/**
	 * Returns null, not an empty collection, when enumeration gives null or no template is known;
	 * only names of known templates are kept.
	 */
	public static Collection getScheduledTaskNames() {
		Vector vec = null;

		final Object[] ja = AbstractApplication.EnumerateTasks(AbstractApplication.GetApplicationType());

		if (ja == null) return vec;

		for (int i = 0; i < ja.length; i++) {
			if (ja.length > 0) {
				// get the template name of this task
				final String s = (String)ja[i];
				String template = null;

				try {
					// if invalid index, just skip the task.
					template = s.substring(s.indexOf(" - ") + 3,
							s.lastIndexOf(")"));
				}
				catch (final IndexOutOfBoundsException iobe) {
					continue;
				}

				// if a valid template, add to the list
				if (AbstractApplication.GetApplicationStorage().getSchedulerTemplateIdByName(template) != -1) {
					if (vec == null) vec = new Vector();
					vec.add(template);
				}
			}
		}
		return vec;
	}
}
