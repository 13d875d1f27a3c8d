/*
 * Keeps one schedule template's job in the current user's crontab in step with its settings. Each
 * change reads the full table with crontab -l and drops the lines matched by a regex built from
 * the jar name, the command flag and the template name. It may then append a freshly built job
 * line, and it installs the result through a temporary file passed to crontab. A job line is a
 * cron time prefix derived from the schedule choice, followed by a java -jar command that runs the
 * application with the template name. Static and public helpers also list jobs found in the
 * crontab and format boolean day or month selections as cron fields.
 */
package com.evdevel.cron;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.settings2.ScheduleItem;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Handles Cron schedules.
 */
public class CronScheduler extends ScheduleItem {

    /**
     * Bundle used only to localise the message logged when a crontab update fails.
     */
    private static final ResourceBundle messages = AbstractApplication.getResourceBundle();
    /**
     * Creates a Cron schedule.
     */
    public CronScheduler(int id, int choice, String label, int action, ReportSettings store) {
        super(id, choice, label, action, store);
    }

    /**
     * Creates/Inserts a Cron job in the user's crontab file
     *
     * @param store The Settings store where the template's information will be saved.
     * @return true if the crontab file was rewritten.
     */
    @Override
    public boolean insertInto(ReportSettings store) {
        // The crontab is rewritten first, using the pattern for the template's old or new form.
        // Only then is the old flag cleared and the settings saved, so the store is written even
        // if the crontab step failed. The return value reports only the crontab step.
        boolean replaced = removeEntries();

        if (isOldTemplate())
            setOldTemplate(false);

        writeTo(store);

        return replaced;
    }

    /**
     * Removes this template's lines from the crontab file and adds the job
     * again if it is enabled.
     */
    public boolean removeEntries() {
        try {
            String exist = CronScheduler.readCrontab();
            BufferedReader br = new BufferedReader(new StringReader(exist));

            Vector crontabLines = new Vector();

            String line;
            String crontabPattern = null;
            // Templates still in the old form are matched by getCommand and marked modified. Newer
            // ones are matched by getExecuteCommand, the same flag buildJobCommand writes.
            if (isOldTemplate()) {
                crontabPattern = buildMatchPattern();
                markModified();
            } else {
                crontabPattern = buildDefaultMatchPattern();

            }

            // String.matches needs the whole line to match, so the pattern's leading .* covers the
            // schedule and the java prefix. Every other line, including comments and other jobs,
            // is kept in its order.
            while ((line = br.readLine()) != null) {
                if (!line.matches(crontabPattern))
                    crontabLines.add(line);
            }

            // A disabled template ends up with no line, so this call both replaces and deletes.
            if (isEnabled()) {
                crontabLines.add(buildJobCommand());
            }

            StringBuffer sb = new StringBuffer();
            for (Iterator it = crontabLines.iterator(); it.hasNext();) {
                sb.append(it.next() + "\n");
            }
            // Any exception from reading, matching or writing is logged and reported as false.
            writeCrontab(sb.toString());

            return true;
        } catch (Exception x) {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(messages, "scheduler.cron.error"), x);
        }
        return false;
    }

    /**
     * Builds the crontab line (schedule followed by the java command) for the
     * current settings.
     */
    protected String buildJobCommand() {
        // For minute 30, hour 2, daily every day and application type 0, the line is 30 2 * * *,
        // then a tab and binDir followed by java -jar. The java part carries fixed heap and
        // headless options and the working directory as library path. It ends with the quoted jar
        // path ending in awr.jar, a dash and getExecuteCommand, and encodedNameForUrl in quotes.
        StringBuffer sb = new StringBuffer();

        sb.append(buildSchedulePrefix());
        String appDir = AbstractApplication.getWorkingDirectory();
        sb.append("\t" + binDir + "java -jar -Xms64m -Xmx512m -Djava.awt.headless=true -Djava.library.path=\"" + appDir + "\" \"");
        // The separator is added only for the jar path. The library path above uses the directory
        // as returned.
        if (appDir != null) {
            if (!appDir.endsWith(File.separator)) {
                appDir += File.separator;
            }
            sb.append(appDir);
        }

        String jarName = null;
        if (AbstractApplication.GetApplicationType() == 0) {
            jarName = "awr.jar";
        } else if (AbstractApplication.GetApplicationType() == 1) {
            jarName = "linkmanager.jar";
        }

        
        sb.append(jarName + "\" "+"-"+getExecuteCommand()+" \"" +
                encodedNameForUrl() + "\"");

        return sb.toString();
    }

    /**
     * Removes this template's Cron job from the user's crontab file
     */
    @Override
    public boolean updateIn(ReportSettings store) {
        // Same filtering as removeEntries, but no line is ever appended, so the template's job is
        // removed whether or not it is enabled.
        try {
            String exist = CronScheduler.readCrontab();
            BufferedReader br = new BufferedReader(new StringReader(exist));

            Vector crontabLines = new Vector();

            String line;
            String crontabPattern = null;
            if (isOldTemplate()) {
                crontabPattern = buildMatchPattern();
                markModified();
            } else {
                crontabPattern = buildDefaultMatchPattern();

            }

            while ((line = br.readLine()) != null) {
                if (!line.matches(crontabPattern))
                    crontabLines.add(line);
            }

            StringBuffer sb = new StringBuffer();
            for (Iterator it = crontabLines.iterator(); it.hasNext();) {
                sb.append(it.next() + "\n");
            }
            writeCrontab(sb.toString());

            return true;
        } catch (Exception x) {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(messages, "scheduler.cron.error"), x);
        }
        return false;
    }

    /**
     * Replaces this template's lines in the crontab file with the current job,
     * whether it is enabled or not.
     *
     * @param store  Not used in this implementation.
     * @param oldKey Not used in this implementation.
     * @param newKey Not used in this implementation.
     */
    @Override
    public boolean copyInto(ReportSettings store, String oldKey, String newKey) {
        try {
            String exist = CronScheduler.readCrontab();
            BufferedReader br = new BufferedReader(new StringReader(exist));

            Vector crontabLines = new Vector();

            String line;
            String crontabPattern = null;
            if (isOldTemplate()) {
                crontabPattern = buildMatchPattern();
                markModified();
            } else {
                crontabPattern = buildDefaultMatchPattern();

            }

            while ((line = br.readLine()) != null) {
                if (!line.matches(crontabPattern))
                    crontabLines.add(line);
            }

            // Unlike removeEntries, this adds the job even when the template is disabled.
            crontabLines.add(buildJobCommand());

            StringBuffer sb = new StringBuffer();
            for (Iterator it = crontabLines.iterator(); it.hasNext();) {
                sb.append(it.next() + "\n");
            }
            writeCrontab(sb.toString());

            return true;
        } catch (Exception x) {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(messages, "scheduler.cron.error"), x);
        }
        return false;
    }

    /**
     * Reads the entire crontab file.
     */
    protected static String readCrontab() throws IOException {
        // Only the standard output of crontab -l is read, with each line newline-terminated. Error
        // output and exit status are not examined.
        StringBuffer sb = new StringBuffer();

        String cmd[] = new String[2];
        cmd[0] = "crontab";
        cmd[1] = "-l";

        Process p = Runtime.getRuntime().exec(cmd);

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException x) {
            throw x;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException xx) {
                }
            }
        }

        return sb.toString();
    }

    /**
     * Writes the contents of a string to the crontab file (fully rewriting it)
     */
    protected void writeCrontab(String content) throws IOException {
        // Null is a no-op. The text goes to a temporary file, which crontab then installs as the
        // user's whole table. The call waits for crontab to finish, and an interrupt just ends the
        // wait.
        if (content == null)
            return;

        File tmp = File.createTempFile("crontab", "");
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(tmp.getPath())));
            pw.print(content);
        } catch (IOException x) {
            throw x;
        } finally {
            if (pw != null) {
                pw.close();
            }
        }

        String cmd[] = new String[2];
        cmd[0] = "crontab";
        cmd[1] = tmp.getPath();

        Process p = Runtime.getRuntime().exec(cmd);

        try {
            p.waitFor();
        } catch (InterruptedException ix) {
        }
    }

    /**
     * Builds in prefix of the schedule expected by Cron.
     */
    protected String buildSchedulePrefix() {
        boolean[] daysOfWeek;
        boolean[] months;

        String s = getMinute() + " " + getHour() + " ";
        switch (getSchedulerChoice()) {
        case 0: // daily
            switch (getDailyOption()) {
            case 0: // every day
                s += "* * *";
                break;
            case 1: // Monday to Friday
                s += "* * 1,2,3,4,5";
                break;
            case 2: // every X days
                s += "*";
                if (getEveryXDays() != 1) {
                    s += "/" + getEveryXDays();
                }
                s += " * *";
                break;
            }
            break;
        case 1: // weekly
            s += "* * ";
            daysOfWeek = parseWeekdays(getDaysOfWeek());
            s += formatWeekdays(daysOfWeek);
            break;
        case 2: // monthly
            s += getDayOfMonth();
            s += " ";
            months = parseMonths(getMonthOfYear());
            s += formatMonths(months);
            s += " *";
            break;
        // Cron has no year field, so a one-time job is written as day and month only. For example,
        // 5 March becomes 30 2 5 3 *, which recurs on that date each year.
        case 3: // once
            JulianDay jd = new JulianDay(getStartDate());
            Date gregDate = jd.GetGregorianDate();
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(gregDate);
            
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH); // Month is 0 based March=2

            s += Integer.toString(day) + " ";
            s += Integer.toString(month + 1) + " ";
            s += "*";

            break;
        }

        return s;
    }

    /**
     * Builds a regex pattern to search for the specified schedule template
     * in the crontab file's lines
     */
    private String buildMatchPattern() {
        // For type 0 and command x, this yields .*awr[.]jar" followed by whitespace, -x,
        // whitespace, then the escaped encoded name or the label, with optional quotes. Because
        // matches is anchored, the line must end right after the name.
        String jarName = null;
        if (AbstractApplication.GetApplicationType() == 0) {
            jarName = "awr";
        } else if (AbstractApplication.GetApplicationType() == 1) {
            jarName = "linkmanager";
        }
        
        return ".*" + jarName + "[.]jar\"\\s+-" + getCommand() + "\\s+\"?(?:" + encodedNameEscaped() + "|" + getLabel() + ")\"?";
    }

    /**
     * Same shape as buildMatchPattern, but keyed on getExecuteCommand, the flag that
     * buildJobCommand writes into new lines.
     */
    private String buildDefaultMatchPattern() {
        String jarName = null;
        if (AbstractApplication.GetApplicationType() == 0) {
            jarName = "awr";
        } else if (AbstractApplication.GetApplicationType() == 1) {
            jarName = "linkmanager";
        }
        return ".*" + jarName + "[.]jar\"\\s+-" + getExecuteCommand() + "\\s+\"?(?:" + encodedNameEscaped() + "|" + getLabel() + ")\"?";
    }

    /**
     * Retrieves a list of job names for templates with commands that appear
     * in the crontab file.
     *
     * @return Job names
     */
    public static Collection findScheduledJobs() {
        // Returns null rather than an empty collection when the crontab cannot be read or no job
        // qualifies.
        String jarName;
        Vector jobNames = null;
        String crontab = null;

        try {
            crontab = readCrontab();
        } catch (IOException x) {
            return jobNames;
        }

        // Any application type other than 0 is treated as linkmanager.jar here, while the pattern
        // builders need type 1 for that name.
        if (AbstractApplication.GetApplicationType() == 0) {
            jarName = "awr.jar";
        } else {
            jarName = "linkmanager.jar";
        }

        try {
        BufferedReader br = new BufferedReader(new StringReader(crontab)); 
        String line;
        
        while ((line = br.readLine()) != null) {
            // Only lines that mention the jar but not the current working directory are
            // considered.
            if (line.indexOf(jarName) != -1 && line.indexOf(AbstractApplication.getWorkingDirectory()) == -1) {
                try {
                    // The name is the text between the last space-quote pair and the final
                    // character. For example, a line ending -x "Weekly" yields Weekly. It is kept
                    // only if it resolves to a template id other than -1, and offsets outside the
                    // line are skipped by the catch below.
                    String name = line.substring(line.lastIndexOf(" \"") + 2, line.length() - 1);
                    int templateId = AbstractApplication.GetApplicationStorage().getSchedulerTemplateIdByName(name);
                
                    if (templateId != -1) {
                        if (jobNames == null) {
                            jobNames = new Vector();
                        }
                        jobNames.add(name);
                    }
                } catch (IndexOutOfBoundsException e) {
                }
             }
        }
        } catch (IOException e) {
            return jobNames;
        }
       
        return jobNames;
    }

    /**
     * Turns 0-based selections into 1-based cron months. One contiguous run becomes a number or a
     * dash range, so indices 2 to 5 give 3-6, and all twelve give *. Scattered picks are listed,
     * so indices 0 and 2 give 1,3.
     */
    public String formatMonths(boolean[] months) {
        int range[] = findRange(months);

        if (range == null) {
            StringBuffer sb = new StringBuffer();
            boolean isFirst = true;

            for (int i = 0; i < months.length; i++) {
                if (months[i]) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        sb.append(",");
                    }

                    sb.append(i + 1);
                }
            }

            return sb.toString();
        }

        if (range[0] == range[1])
            return Integer.toString(range[0] + 1);
        // With only December selected, the run starts at index 11 and gives 12.
        if (range[1] == -1) // range started on the last element
            return Integer.toString(range[0] + 1);
        if (range[1] - range[0] == months.length - 1)
            return "*";

        return (range[0] + 1) + "-" + (range[1] + 1);
    }

    /**
     * Same scheme as formatMonths, but the indices are written as they stand. For example, indices
     * 1 to 5 give 1-5, and indices 1 and 3 give 1,3.
     */
    public String formatWeekdays(boolean[] dow) {
        int range[] = findRange(dow);

        if (range == null) {
            StringBuffer sb = new StringBuffer();
            boolean isFirst = true;

            for (int i = 0; i < dow.length; i++) {
                if (dow[i]) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        sb.append(",");
                    }

                    sb.append(i);
                }
            }

            return sb.toString();
        }

        if (range[0] == range[1])
            return Integer.toString(range[0]);
        // A run covering every entry, from 0 to length minus 1, collapses to *.
        if (range[1] - range[0] == dow.length - 1)
            return "*";
        if (range[1] == -1) // range started on the last element
            return Integer.toString(range[0]);
        if (range[0] == -1)
            return Integer.toString(range[1]);

        return range[0] + "-" + range[1];
    }

    /**
     * Finds a contiguous range of values
     */
    public static int[] findRange(boolean arr[]) {
        // Works as a three-state scan: before any true, inside a run, after a run. It returns the
        // first and last index of the single run of true values. It returns null for a null or
        // empty array or when a second run starts, and {-1,-1} when nothing is true. For [F,T,T,F]
        // the result is {1,2}, and for [T,F,T] the third element makes it null.
        if (arr == null || arr.length == 0) {
            return null;
        }

        int range[] = {-1,-1};
        int state = 0; //0-init 1-started 2-finished

        for (int i = 0; i < arr.length; i++) {
            boolean b = arr[i];

            switch (state) {
            case 0:
                if (b) {
                    state = 1;
                    range[0] = i;
                }
                break;
            case 1:
                if (!b) {
                    state = 2;
                    range[1] = i - 1;
                } else {
                    // A run that reaches the end is closed here, because no later false will close
                    // it. If the run starts on the last element this branch never runs, and the
                    // end stays -1.
                    if (i == arr.length - 1) {
                        range[1] = i;
                    }
                }
                break;
            case 2:
                if (b) {
                    return null;
                }
            }
        }

        return range;
    }
}
