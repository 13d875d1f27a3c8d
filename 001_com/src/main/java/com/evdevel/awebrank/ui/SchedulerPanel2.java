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
import java.util.Calendar;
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

/**
 * This class creates a panel containing controls to schedule an update.
 */
public class SchedulerPanel2 extends SchedulerPanel {

    private final Project          project3;

    private final HelpBroker       helpBroker;

    private final ResourceBundle   bundle;

    private final Logger           logger3;

    private final JDialog          dialog;

    private final boolean          embedded;

    private final JComponent       component;

    private static final String    hourKey         = "SchedulerHour";

    private static final String    minuteKey       = "SchedulerMinute";

    private static final String    userKey         = "SchedulerUser";

    private static final String    everyXDaysKey   = "SchedulerEveryXDays";

    private static final String    weekDaysKey     = "SchedulerDays";

    private static final String    monthsKey       = "SchedulerMonths";

    private static final String    dayXOfMonthsKey = "SchedulerDayXOfMonths";

    private static final String    dailyOptionKey  = "SchedulerDailyOption";

    public static final String     enableKey       = "SchedulerEnable";

    public static final String     choiceKey       = "ScheduleChoice";

    public static final String     startDateKey    = "SchedulerStartDate";

    /**
     * Creates a panel containing the UI controls used to schedule updates.
     * 
     * @param aProject the project
     * @param helpBroker the Java help broker
     * @param bundle the resource bundle
     * @param aLogger the scheduler logger component
     * @param aDialog the containing dialog
     * @param aComponent the containing component
     * @param anEmbedded determines if the panel is embedded; an embedded panel starts with the
     *            default settings instead of the saved ones
     */
    public SchedulerPanel2(Project aProject, HelpBroker helpBroker, ResourceBundle bundle,
            Logger aLogger, JDialog aDialog, JComponent aComponent, boolean anEmbedded) {
        super(aProject, bundle, aLogger, aDialog, aComponent, anEmbedded);
        this.project3   = aProject;
        this.helpBroker = helpBroker;
        this.bundle     = bundle;
        this.logger3    = aLogger;
        this.dialog     = aDialog;
        this.component  = aComponent;
        this.embedded   = anEmbedded;
        // statusText is the command-line option appended after "-" in the cron line and passed to
        // runAndParseCron.
        statusText      = "update" ;
    }

    /**
     * Gets and initializes the content panel containing Scheduler options.
     * 
     * @return the Scheduler content panel
     */
    public JPanel createPanel() {
        // The controls must exist before loading or resetting, since both write into them.
        buildContent();
        if (!embedded) {
            loadSchedule();
        } else {
            // An embedded panel ignores the saved preferences and starts from defaults.
            resetToDefaults();
        }
        return contentPanel;
    }

    /**
     * Saves the daily Scheduler options.
     * 
     * @param prefs the preferences node
     */
    private void saveDailyOptions(Preferences prefs) {
        prefs.putInt(dailyOptionKey, getDailyMode());
        prefs.putInt(everyXDaysKey, (Integer) everyNDaysSpinner.getValue());
    }

    /**
     * Loads the daily Scheduler options.
     * 
     * @param prefs the preferences node
     */
    private void loadDailyOptions(Preferences prefs) {
        // Daily mode defaults to 0 and the interval to 1 day when nothing was saved.
        setDailyMode(prefs.getInt(dailyOptionKey, 0));

        int everyXDays = prefs.getInt(everyXDaysKey, 1);
        everyNDaysSpinner.setValue(new Integer(everyXDays));
    }

    /**
     * Saves the start date of one time Scheduler option.
     * 
     * @param prefs the preferences node
     */
    private void saveStartDate(Preferences prefs) {
        try {
            // The field is parsed in the default locale date format, the same one used to display
            // it; text that does not parse leaves the stored date unchanged.
            Date date = DateFormat.getDateInstance().parse(startDateField.getText());
            prefs.putLong(startDateKey, new JulianDay(date).getJulianDay());
        } catch (ParseException e) {
            logger3.log(Level.WARNING, LocalizedStrings.format(bundle,
                    "scheduler.date.parse.error"));
        }
    }

    /**
     * Loads the start date of one time Scheduler option.
     * 
     * @param prefs the preferences node
     */
    private void loadStartDate(Preferences prefs) {
        // A missing key defaults to today.
        long julianDay = prefs.getLong(startDateKey, new JulianDay().getJulianDay());
        JulianDay day = new JulianDay(julianDay);
        startDateField.setText(DateFormat.getDateInstance().format(day.toDate()));
    }

    /**
     * Saves the Scheduler settings from the weekdays panel.
     * 
     * @param prefs the preferences node
     */
    private void saveWeekDays(Preferences prefs) {
        prefs.put(weekDaysKey, formatSelection(weekdayBoxes));
    }

    /**
     * Loads the Scheduler settings into the weekdays panel.
     * 
     * @param prefs the preferences node
     */
    private void loadWeekDays(Preferences prefs) {
        // A missing key defaults to "1", the same default isScheduleChanged compares against.
        String weeks = prefs.get(weekDaysKey, "1");
        selectFromString(weekdayBoxes, weeks);
    }

    /**
     * Saves the Scheduler settings from the monthly panel.
     * 
     * @param prefs the preferences node
     */
    private void saveMonthly(Preferences prefs) {
        prefs.put(monthsKey, formatSelection(monthBoxes));
        prefs.putInt(dayXOfMonthsKey, (Integer) dayOfMonthSpinner.getValue());
    }

    /**
     * Loads the Scheduler settings into the monthly panel.
     * 
     * @param prefs the preferences node
     */
    private void loadMonthly(Preferences prefs) {
        String months = prefs.get(monthsKey, "1");
        selectFromString(monthBoxes, months);
        int day = prefs.getInt(dayXOfMonthsKey, 1);
        dayOfMonthSpinner.setValue(new Integer(day));
    }

    /**
     * Loads the Scheduler options from JRE preferences and, on systems other than Windows,
     * reads the current crontab.
     */
    private void loadSchedule() {
        // Non-professional licenses never load the saved schedule; the panel keeps what
        // buildContent set up.
        if (!LicenseManager.isProfessional()) {
            return;
        }

        // Load schedule parameters from JRE preferences.
        Preferences rootNode = Preferences.userNodeForPackage(Project.class);
        // Settings are kept per project, under a node named after the project, below the package
        // node of Project.
        Preferences prefs = rootNode.node(project3.GetName());

        // load the panel according to the choice
        loadChoice(prefs.getInt(choiceKey, 0), prefs);

        boolean enable = prefs.getBoolean(enableKey, false);
        enableBox.setSelected(enable);
        updateEnabledState();

        int hour = prefs.getInt(hourKey, 0);
        // Out-of-range stored hours fall back to midnight, so setTimeOfDay always gets 0..23.
        if (hour < 0 || hour > 23) {
            hour = 0;
        }

        setTimeOfDay(hour);

        int minute = prefs.getInt(minuteKey, 0);
        if (minute < 0 || minute > 23) {
            int defaultMinute = 0;
        }
        minuteField.setText(Integer.toString(minute));


        JulianDay today = new JulianDay();
        long julianDay = prefs.getLong(startDateKey, today.getJulianDay());
        JulianDay startDay;

        // The saved start date is shown only for an enabled schedule; otherwise the field shows
        // today.
        if (enable) {
            startDay = new JulianDay(julianDay);
        } else {
            startDay = today;
        }

        startDateField.setText(DateFormat.getDateInstance().format(startDay.toDate()));

        // Only non-Windows systems read the crontab, into the file applySchedule later appends to
        // and reinstalls.
        if (OsDetector.isWindows()) {
            return;
        }
       
        StringBuffer filename = new StringBuffer();
        filename.append(new StringBuffer().append(Application.GetApplicationFolder()).append(
                "/data/cron.txt").toString());

        listCrontab(filename.toString());
    }

    /**
     * Applies the Scheduler options present in the UI.<br>
     * When the schedule is enabled and has changed on Windows NT, the user's credentials are
     * requested. The settings are saved in the JRE preferences and the task is registered with
     * the system scheduler (Windows tasks or crontab).
     * 
     * @return boolean <code>false</code> when the settings are invalid or the login was not
     *         confirmed, <code>true</code> otherwise
     */
    public boolean applySchedule() {
        if (!LicenseManager.isProfessional())
            return true;

        if (enableBox.isSelected()) {
            // An unchanged enabled schedule skips the login prompt and re-registration. A disabled
            // schedule always falls through, so the Windows task or the crontab line is removed
            // again on each apply.
            if (!isScheduleChanged())
                return true;

            if (OsDetector.isWindows() && Application.IsWindowsNT() == 1) {
                LoginDialog loginDialog = new LoginDialog();
                loginDialog.showLoginDialog(dialog, "scheduler", helpBroker);

                // confirmed is read after the login dialog returns, so it is expected to be set
                // while that dialog is shown.
                if (!confirmed)
                    return false;
            }
        }

        String hourString = hourField.getText();
        String minuteString = minuteField.getText();

        if (hourString.length() == 0 || minuteString.length() == 0) {
            JOptionPane.showMessageDialog(null, LocalizedStrings.format(bundle,
                    "scheduler.parameters.error.hour.empty.text"), LocalizedStrings.format(
                    bundle, "scheduler.parameters.error.title"), JOptionPane.WARNING_MESSAGE);
            return false;
        }

        int hour = Integer.parseInt(hourString);
        int minute = Integer.parseInt(minuteString);

        // The hour field holds a 12-hour clock value, so only 1..12 is accepted here, while the
        // stored hour is 0..23. The parse calls above throw NumberFormatException on non-numeric
        // text; only empty text is caught before them.
        if (hour <= 0 || hour > 12 || minute < 0 || minute > 59) {
            JOptionPane.showMessageDialog(null, LocalizedStrings.format(bundle,
                    "scheduler.parameters.error.hour.text"), LocalizedStrings.format(bundle,
                    "scheduler.parameters.error.title"), JOptionPane.WARNING_MESSAGE);
            return false;
        }

        int choice = getSelectedFrequency();

        if (choice == 1 && formatSelection(weekdayBoxes).length() == 0) {
            JOptionPane.showMessageDialog(null, LocalizedStrings.format(bundle,
                    "scheduler.parameters.error.week.text"), LocalizedStrings.format(bundle,
                    "scheduler.parameters.error.title"), JOptionPane.WARNING_MESSAGE);
            return false;
        } else if (choice == 2 && formatSelection(monthBoxes).length() == 0) {
            JOptionPane.showMessageDialog(null, LocalizedStrings.format(bundle,
                    "scheduler.parameters.error.month.text"), LocalizedStrings.format(bundle,
                    "scheduler.parameters.error.title"), JOptionPane.WARNING_MESSAGE);
            return false;
        }

        Preferences rootNode = Preferences.userNodeForPackage(Project.class);
        Preferences prefs = rootNode.node(project3.GetName());

        boolean firstIndex = ampmBox.getSelectedIndex() == 0;

        // Stores the hour as hours since midnight, combining the 1..12 field with the AM/PM box;
        // the same conversion is used by isScheduleChanged, so both must agree or every apply
        // looks like a change.
        int hoursSinceMidnight = convertHour(hour, firstIndex);

        // save parameters
        prefs.putBoolean(enableKey, enableBox.isSelected());
        // Only the settings of the selected frequency are saved; the keys of the other sections
        // keep their earlier values.
        switch (choice) {
        case 0:
            saveDailyOptions(prefs);
            break;

        case 1:
            saveWeekDays(prefs);
            break;

        case 2:
            saveMonthly(prefs);
            break;

        case 3:
            saveStartDate(prefs);
            break;
        }

        // The choice is stored after the section settings. The start date is written again below
        // for every choice, not only for one-time schedules.
        prefs.putInt(choiceKey, choice);
        prefs.putInt(hourKey, hoursSinceMidnight);
        prefs.putInt(minuteKey, minute);

        int day = 0;
        int month = 0;
        int year = 0;

        try {
            Date date = DateFormat.getDateInstance().parse(startDateField.getText());
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(date);

            day = calendar.get(Calendar.DATE);
            month = calendar.get(Calendar.MONTH);
            year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so one is added to get the 1..12 month JulianDay and
            // SetTaskParams take. If the date does not parse, day, month and year stay 0, and
            // SetTaskParams still gets them with month 1.
            prefs.putLong(startDateKey, new JulianDay(year, (month + 1), day).getJulianDay());

        } catch (ParseException e) {
            logger3.log(Level.WARNING, LocalizedStrings.format(bundle,
                    "scheduler.date.parse.error"));
        }
        
        if (OsDetector.isWindows()) {
            // Task parameters are set before the add or delete call below, which takes no timing
            // arguments of its own.
            Application.SetTaskParams("update", project3.GetName(), userName, password,
                    hoursSinceMidnight, minute, day, (month + 1), year);

            if (enableBox.isSelected()) {
                int result = 0;

                switch (choice) {
                case 0:
                    Integer everyNDays = (Integer) everyNDaysSpinner.getValue();
                    if (everyDayRadio.isSelected())
                        result = Application.AddDailyTask(1);
                    else if (weekdaysRadio.isSelected())
                        result = Application.AddWeeklyTask(2 + 4 + 8 + 16 + 32);
                    else
                        result = Application.AddDailyTask(everyNDays);
                    break;

                case 1:
                    int dayMask = 0;

                    for (int index = 0; index < weekdayBoxes.length; ++index) {
                        if (weekdayBoxes[index].isSelected())
                            dayMask += Math.pow(2, index);
                    }

                    result = Application.AddWeeklyTask(dayMask);
                    break;

                case 2:
                    int monthMask = 0;

                    for (int index = 0; index < monthBoxes.length; ++index) {
                        if (monthBoxes[index].isSelected())
                            monthMask += Math.pow(2, index);
                    }

                    Integer oneDay = (Integer) dayOfMonthSpinner.getValue();
                    result = Application.AddMonthlyTask(oneDay.intValue(), monthMask);
                    break;

                case 3:
                    result = Application.AddOneTimeTask();
                    break;
                }

                // A non-zero result is only logged; applySchedule still returns true, so the
                // dialog treats the apply as successful.
                if (result != 0) {
                    String errorText = Application.GetErrorMessage();
                    logger3.log(Level.SEVERE, new StringBuffer().append(LocalizedStrings.format(bundle,
                            "scheduler.error")).append(" (")
                            .append(result)
                            .append("): ")
                            .append(errorText)
                            .toString());
                }
            } else {
                Application.DeleteTask();
            }
        } else {
            // on other systems the schedule is kept in the user's crontab
            String strHours = Integer.toString(hoursSinceMidnight);

            String strCron = buildCronEntry(minuteString, strHours, choice);

            StringBuffer filename = new StringBuffer();
            filename.append(new StringBuffer().append(Application.GetApplicationFolder()).append(
                    "/data/cron.txt").toString());

            String[] params = {
                    "crontab", filename.toString()
            };

            // Both branches pass the temp file to crontab, replacing the user's whole crontab with
            // its contents. The file is the listing written by loadSchedule; when it is missing,
            // the enabled branch lists the current crontab into it before appending.
            if (!enableBox.isSelected()) {
                // the scheduler line will be removed
                runAndParseCron(params, null, true, statusText);
            } else {
                // the scheduler line will be inserted in file
                String appPath = strCron + "\t/usr/bin/java -jar -Djava.awt.headless=true \"";
                File f = new File(".");

                // executable jar file path
                try {
                    // The working directory is taken as the install folder. If it cannot be
                    // resolved, the line is still written without the path.
                    appPath += f.getCanonicalPath();
                } catch (Exception ex) {
                    logger3.log(Level.WARNING, LocalizedStrings.format(bundle,
                            "scheduler.application.path.error"), ex);
                }

                String schedulerLine;
                if (OsDetector.isMac()) {
                    schedulerLine = new StringBuffer().append(appPath).append(
                            "/Advanced Web Ranking.app/Contents/Resources/Java/awr.jar\" -").append(statusText)
                            .append(" ").append(quoteCronArgument(project3.GetName())).toString();
                } else {
                    schedulerLine = new StringBuffer().append(appPath).append("/awr.jar\" -").append(statusText)
                            .append(" ").append(quoteCronArgument(project3.GetName())).toString();
                }

                try {
                    File file = new File(filename.toString());
                    if (!file.exists()) {
                        listCrontab(filename.toString());
                        // The listing loads this project's old line into the time fields; the
                        // time being applied is put back.
                        minuteField.setText(minuteString);
                        setTimeOfDay(hoursSinceMidnight);
                    }
                    // Appends the new scheduler line after the existing crontab lines already in
                    // the file.
                    PrintWriter p = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
                    p.println(schedulerLine);
                    p.close();

                    // update cron file from temp file
                    runAndParseCron(params, null, true, statusText);
                    // The temp file stays until the JVM exits, so a later apply in the same
                    // session appends to the same file.
                    file.deleteOnExit();
                } catch (IOException ex) {
                    logger3.log(Level.WARNING, new StringBuffer().append(LocalizedStrings.format(
                            bundle, "scheduler.file.error")).append(" ").append(filename.toString())
                            .toString(), ex);
                }
            }
        }

        return true;
    }

    /**
     * Writes the current user's crontab listing into the given file.
     * 
     * @param filename the file to write
     */
    private void listCrontab(String filename) {
        try {
            PrintWriter p = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
            String[] listParams = {
                    "crontab", "-l"
            };
            runAndParseCron(listParams, p, false, statusText);
        } catch (IOException ex) {
            logger3.log(Level.SEVERE, new StringBuffer().append(LocalizedStrings.format(
                    bundle, "scheduler.file.error")).append(" ").append(filename).toString(), ex);
        }
    }

    /**
     * Quotes a value as a single shell argument of a crontab command line.
     * 
     * @param value the argument value
     * @return the quoted argument
     */
    private static String quoteCronArgument(String value) {
        // Wraps the value in single quotes so the shell passes it as one argument; each embedded
        // quote becomes '\'' (close, escaped quote, reopen). Percent signs are escaped because
        // cron turns an unescaped % into a newline. Example: O'Neil 100% becomes 'O'\''Neil
        // 100\%'.
        return "'" + value.replace("'", "'\\''").replace("%", "\\%") + "'";
    }

    /**
     * Selects the radio button and shows the section matching the stored choice, then loads
     * the section's settings.
     * @param choice the stored choice
     * @param prefs the preferences that store data
     */
    private void loadChoice(int choice, Preferences prefs) {
        
        // Unknown choice values select no radio button and load no section.
        switch (choice) {
            case 0:
                dailyRadio.setSelected(true);
                showSection(dailyPanel);
                loadDailyOptions(prefs);
                break;

            case 1:
                weeklyRadio.setSelected(true);
                showSection(weeklyPanel);
                loadWeekDays(prefs);
                break;

            case 2:
                monthlyRadio.setSelected(true);
                showSection(monthlyPanel);
                loadMonthly(prefs);
                break;

            case 3:
                oneTimeRadio.setSelected(true);
                showSection(null);
                loadStartDate(prefs);
                break;
        }   
    }

    /**
     * Checks if the scheduler settings from UI have been changed.
     * 
     * @return boolean <code>true</code> if the settings have been changed
     */
    private boolean isScheduleChanged() {
        Preferences rootNode = Preferences.userNodeForPackage(Project.class);
        Preferences prefs = rootNode.node(project3.GetName());
        if (prefs.getBoolean(enableKey, false) != enableBox.isSelected())
            return true;

        // Empty hour or minute text counts as a change, so applySchedule's empty-field check
        // reports it; other non-numeric text throws NumberFormatException here.
        if (hourField.getText().length() == 0 || minuteField.getText().length() == 0)
            return true;

        if (prefs.getInt(hourKey, 0) != convertHour(Integer.parseInt(hourField.getText()),
                ampmBox.getSelectedIndex() == 0))
            return true;

        if (prefs.getInt(minuteKey, 0) != Integer.parseInt(minuteField.getText()))
            return true;

        JulianDay today = new JulianDay();
        long julianDay = prefs.getLong(startDateKey, today.getJulianDay());
        // An unparsable date only logs a warning and does not count as a change.
        try {
            Date d = DateFormat.getDateInstance().parse(startDateField.getText());
            if (new JulianDay(d).getJulianDay() != julianDay)
                return true;
        } catch (ParseException e) {
            logger3.log(Level.WARNING, LocalizedStrings.format(bundle,
                    "scheduler.date.parse.error"));
        }

        int choice = prefs.getInt(choiceKey, 0);

        if (choice != getSelectedFrequency())
            return true;

        int dailyMode;
        switch (choice) {
        case 0:
            dailyMode = prefs.getInt(dailyOptionKey, 0);

            if (dailyMode != getDailyMode())
                return true;

            // The interval is compared only in mode 2, where the spinner is in use.
            if (dailyMode == 2) {
                int n2 = prefs.getInt(everyXDaysKey, 1);

                if (((Integer) everyNDaysSpinner.getValue()).intValue() != n2)
                    return true;
            }
            break;

        case 1:
            // Selections are compared as the strings formatSelection produces, so they depend on
            // box order.
            if (prefs.get(weekDaysKey, "1").compareTo((formatSelection(weekdayBoxes))) != 0)
                return true;
            break;

        case 2:
            int day = prefs.getInt(dayXOfMonthsKey, 1);

            if (day != ((Integer) dayOfMonthSpinner.getValue()).intValue())
                return true;

            if (prefs.get(monthsKey, "1").compareTo((formatSelection(monthBoxes))) != 0)
                return true;
            break;
        }            

        return false;
    }
}
