/*
 * Holds one scheduled job's options as string key/value pairs in a HashtableResultSet and works
 * out from them the Julian day of the job's next run. Typed getters and setters go through putInt,
 * getInt and the like, which store decimal strings and fall back to a default when a key is absent
 * or cannot be parsed. The constructor fills the options from ReportSettings. setProject and
 * saveToProjectStorage read and write a copy in a project's storage, and an id of -1 empties the
 * options instead. computeNextRun and isScheduledOn dispatch on the scheduler choice to weekly,
 * monthly, daily or once helpers that scan forward one day at a time. A file named after the id in
 * the application's data folder serves as the template's lock.
 */
package com.evdevel.settings2;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.FileUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.OsDetector;
import com.evdevel.util.LocalizedStrings;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;

public abstract class ScheduleTemplate extends StoredEntity
{
    private String label;
    /**
     * Created on the first setLocked(true) and kept afterwards; setLocked(false) releases it
     * without dropping the object.
     */
    private FileUtils.LockFile lockFile;

    /**
     * Backing store for every option, keyed by the key fields below; setResultSet replaces it
     * wholesale.
     */
    protected HashtableResultSet resultSet = new HashtableResultSet(new int[] {0, -1, 1},
                                                                    false, true);
    /**
     * Report map fetched for this id by loadFromStorage; it lives apart from resultSet and is not
     * touched by the put and get methods.
     */
    protected Hashtable properties = new Hashtable();

    /**
     * Raw mode value; getEffectiveMode and getNormalizedMode derive the values that commands use.
     */
    protected int mode;
    protected int priority;

    /**
     * Keys under which options are kept in resultSet; changing a key's text makes values stored
     * under the old text unreachable through the getters.
     */
    protected String hourKey           = "Hour";
    protected String minuteKey         = "Minute";
    protected String dayOfMonthKey     = "DayXOfMonth";
    protected String everyXDaysKey     = "EveryXDays";
    protected String enabledKey        = "Enabled";
    protected String schedulerChoiceKey= "SchedulerChoice";
    protected String startDateKey      = "StartDate";
    protected String daysOfWeekKey     = "DaysOfWeek";
    protected String monthOfYearKey    = "MonthOfYear";
    protected String dailyOptionKey    = "DailyOption";

    protected String multiTimeGapKey   = "MultiTimeGap";

    /**
     * Unlike the other keys, this one is static and final, so every instance and subclass uses the
     * same text.
     */
    protected static final String useMultipleTimeGapKey = "SchedulerTemplate.kUseMultipleTimeGap";
    private static final boolean unusedFlag = false;

    protected String projectListIdKey   = "ProjectListId";
    protected String reportGenerationTypeKey = "ReportGenerationType";

    protected String multiAllProjectsKey= "MultiAllProjects";

    protected String updateStep1Key = "UpdateStep1";
    protected String indexedPagesKey = "IndexedPages";
    protected String updateStep1OnlyLinksCountKey = "UpdateStep1.OnlyLinksCount";

    protected String updateStep2Key = "UpdateStep2";
    protected String updateStep2GetPrKey = "UpdateStep2.GetPR";

    protected String updateStep3Key = "UpdateStep3";
    protected String updateStep3ParseLinksKey = "UpdateStep3.ParseLinks";

    protected String updateBrokenLinksKey = "Update.BrokenLinks";

    private static final boolean defaultFlagTrue = true;
    private static final String oldTemplateKey = "AWROldTemplate";
    private static final boolean defaultFlagFalse = false;

    private static final String defaultDaysOfWeek = "1";
    private static final String defaultMonthOfYear = "1";
    private static final int DEFAULT_SCHEDULER_CHOICE = 0;
    private static final int DEFAULT_DAY_OF_MONTH = 1;
    private static final int DEFAULT_EVERY_X_DAYS = 1;

    /**
     * Computed once when the class loads, so in a long-running process getStartDate's default
     * stays at that day rather than following the calendar.
     */
    private static final int todayJulianDay = new JulianDay().GetJulianDay();

    /**
     * CHOICE_DEFAULT and CHOICE_DAILY share the value 0, as do SCHEDULER_DAILY and
     * DAILY_EVERY_DAY, so they are interchangeable in switches.
     */
    public static final int CHOICE_DEFAULT = 0;
    public static final int CHOICE_DAILY = 0;
    private static final int DEFAULT_DAILY_OPTION = 0;

    public static final boolean unusedPublicFlag = false;
    public static final int CHOICE_WEEKLY = 1;
    public static final int CHOICE_MONTHLY = 2;
    public static final int CHOICE_ONCE = 3;
    public static final String modeExecute = "execute";
    public static final String modeUpdate = "update";
    public static final String modeUpdateList = "updatelist";
    public static final String modeBackup = "backup";

    /**
     * Both markers are -1, the value computeNextRun and formatDate use for no run.
     */
    public static final int CHOICE_NONE = -1;
    public static final int CHOICE_UNSET = -1;
    public static final int SCHEDULER_DAILY = 0;
    public static final int SCHEDULER_WEEKLY = 1;
    public static final int SCHEDULER_MONTHLY = 2;
    public static final int SCHEDULER_ONCE = 3;

    public static final int DAILY_EVERY_DAY = 0;
    public static final int DAILY_WEEKDAYS = 1;
    public static final int DAILY_EVERY_X_DAYS = 2;

    /**
     * Mode codes reuse the choice values: update is 0, backup is 1, update list is 2; getCommand
     * and getNormalizedMode compare against these.
     */
    public static final int MODE_UPDATE = CHOICE_DEFAULT;
    public static final int MODE_BACKUP = CHOICE_WEEKLY;
    public static final int MODE_UPDATE_LIST = CHOICE_MONTHLY;

    /**
     * Set only by markModified; nothing in this class clears it.
     */
    protected boolean modified;

    /**
     * Loading runs last, so the id passed to super decides whether options are read or cleared;
     * subclass field initializers have not run yet at that point.
     */
    public ScheduleTemplate(int templId, int priority, String label, int mode, ReportSettings reportSettings)
    {
        super(templId);
        setLabel(label);
        this.mode = mode;
        this.priority = priority;
        loadFromStorage(reportSettings);
    }

    public void setPriority(int i) { priority = i; }
    public void setResultSet(HashtableResultSet hashtableResultSet) { this.resultSet = hashtableResultSet; }
    public HashtableResultSet getResultSet() { return resultSet; }

    /**
     * Writes the options into the project's storage under this template's id; with id -1 nothing
     * is written and the in-memory options are emptied instead.
     */
    public void saveToProjectStorage(AbstractProject project)
    {
        if (getId() != -1)
            project.GetProjectStorage().saveResultSet(getId(), resultSet);
        else
            resultSet.CleanupAll();
    }

    /**
     * Takes the options of this scheduler from the copy kept in the project's database (the
     * counterpart of saveToProjectStorage).
     */
    public void setProject(AbstractProject project)
    {
        // A template with id -1 has no stored copy, so its options are emptied rather than loaded.
        if (getId() != -1)
            project.GetProjectStorage().loadResultSet(getId(), resultSet);
        else
            resultSet.CleanupAll();
    }

    public void loadFromStorage(ReportSettings reportSettings)
    {
        if (getId() != -1)
            reportSettings.getSchedulerTemplateOptions(getId(), resultSet);
        else
            resultSet.CleanupAll();

        // Runs even for id -1, passing -1 as the lookup id.
        properties = reportSettings.getSchedulerReports(getId());
    }

    /**
     * On the first lock the LockFile is created. Later lock calls return early if the file is
     * already locked and otherwise lock again. Lock and release failures are logged at INFO and
     * not rethrown, so callers learn the outcome only through isLocked. Unlocking before any lock
     * does nothing.
     */
    public void setLocked(boolean flag)
    {
        if (flag)
        {
            if (lockFile == null)
                lockFile = new FileUtils.LockFile(lockPath());
            else if (FileUtils.isFileLocked(lockPath())) return;

            try
            {
                lockFile.lock();
            }
            catch (IOException e)
            {
                AbstractApplication.log(Level.INFO, "Failed to acquire lock on " + lockFile.getPath() + " " + e.getMessage(), e);
            }
        }
        else if (lockFile != null)
        {
            try
            {
                lockFile.release();
            }
            catch (IOException e)
            {
                AbstractApplication.log(Level.INFO, "Failed to release lock from " + lockFile.getPath(), e);
            }
        }
    }

    public boolean isLocked()
    {
        // Asks FileUtils about the path rather than consulting lockFile, so the answer does not
        // depend on setLocked having run on this instance.
        return FileUtils.isFileLocked(lockPath());
    }

    /**
     * URL-encodes the label as UTF-8. Off Windows each % then gets a backslash in front: the label
     * "a b%" encodes to "a+b%25" and becomes "a+b\%25". If UTF-8 is reported unsupported, the raw
     * label is returned.
     */
    protected String encodedNameForUrl()
    {
        String encodedName = null;
        try
        {
            encodedName = URLEncoder.encode(getLabel(), "UTF-8");

            if (!OsDetector.isWindows())
                encodedName = encodedName.replaceAll("[%]", "\\\\%");
        }
        catch (UnsupportedEncodingException e)
        {
            encodedName = getLabel();
        }

        return encodedName;
    }

    protected String encodedNameEscaped()
    {
        String encodedName = null;
        try
        {
            // The replacement text, after Java string and regex escaping, puts [\\] before each %:
            // "a+b%25" becomes "a+b[\\]%25".
            encodedName = URLEncoder.encode(getLabel(), "UTF-8").replaceAll("[%]", "[\\\\\\\\]%");
        }
        catch (UnsupportedEncodingException e)
        {
            encodedName = getLabel();
        }

        return encodedName;
    }

    public void writeTo(ReportSettings reportSettings)
    {
        // Saving is left entirely to ReportSettings.saveSchedulerTemplate; this method neither
        // changes nor clears the modified flag.
        reportSettings.saveSchedulerTemplate(this);
    }

    public int getPriority() { return priority; }

    public void setMode(int i) { mode = i; }

    /**
     * Folds update list (2) into update (0); backup (1) and any other value pass through
     * unchanged.
     */
    public int getNormalizedMode()
    {
        int n = mode;
        if (n == MODE_UPDATE_LIST) n = MODE_UPDATE;

        return n;
    }

    /**
     * Mode 0 with a negative priority is treated as update list; for example, mode 0 with priority
     * -1 gives 2, so getCommand returns "updatelist".
     */
    public int getEffectiveMode()
    {
        int n = mode;
        if (n == 0 && getPriority() < 0)
            n = MODE_UPDATE_LIST;

        return n;
    }

    public void setLabel(String str) { label = str; }
    public String getLabel() { return label; }

    public String getExecuteCommand()
    {
        return modeExecute;
    }

    public String getCommand()
    {
        // Any effective mode other than 0 or 2, not only 1, falls to the default and yields
        // "backup".
        switch (getEffectiveMode())
        {
            case MODE_UPDATE:
                return modeUpdate;

            case MODE_UPDATE_LIST:
                return modeUpdateList;

            default:
                return modeBackup;

        }
    }

    /**
     * Hour and minute default to -1. scheduledTime then comes to -3660000 ms, below any
     * currentTime, so today's slot always counts as passed.
     */
    public int getHour() { return getInt(hourKey, -1); }
    public void setHour(int i) { putInt(hourKey, i); }

    public int getMinute() { return getInt(minuteKey, -1); }
    public void setMinute(int i) { putInt(minuteKey, i); }

    public int getDayOfMonth() { return getInt(dayOfMonthKey, 1); }
    public void setDayOfMonth(int i) { putInt(dayOfMonthKey, i); }

    public int getEveryXDays() { return getInt(everyXDaysKey, 1); }
    public void setEveryXDays(int i) { putInt(everyXDaysKey, i); }

    public boolean isEnabled() { return getBoolean(enabledKey, defaultFlagFalse); }
    public void setEnabled(boolean flag) { putBoolean(enabledKey, flag); }

    public int getSchedulerChoice() { return getInt(schedulerChoiceKey, DEFAULT_SCHEDULER_CHOICE); }
    public void setSchedulerChoice(int i) { putInt(schedulerChoiceKey, i); }

    /**
     * A Julian day number; when absent it defaults to the day the class was loaded.
     */
    public int getStartDate() { return getInt(startDateKey, todayJulianDay); }
    public void setStartDate(int i) { putInt(startDateKey, i); }

    /**
     * Day and month lists are comma-separated numbers, or "*" for all. A day number d matches
     * Calendar.DAY_OF_WEEK d+1, so 0 is Sunday and the default "1" is Monday. A month number m
     * matches Calendar.MONTH m-1, so the default "1" is January.
     */
    public String getDaysOfWeek() { return getString(daysOfWeekKey, defaultDaysOfWeek); }
    public void setDaysOfWeek(String str) { putString(daysOfWeekKey, str); }

    public String getMonthOfYear() { return getString(monthOfYearKey, defaultMonthOfYear); }
    public void setMonthOfYear(String str) { putString(monthOfYearKey, str); }

    public int getDailyOption() { return getInt(dailyOptionKey, DEFAULT_DAILY_OPTION); }
    public void setDailyOption(int i) { putInt(dailyOptionKey, i); }

    public void setUseMultipleTimeGap(boolean flag) { putBoolean(useMultipleTimeGapKey, flag); }
    public boolean isUseMultipleTimeGap() { return getBoolean(useMultipleTimeGapKey, false); }

    /**
     * Returns 0 whenever the multiple-gap flag is off, whatever gap is stored.
     */
    public int getEffectiveMultiTimeGap()
    {
        if (isUseMultipleTimeGap())
            return getMultiTimeGap();

        return 0;
    }

    public int getMultiTimeGap() { return getInt(multiTimeGapKey, 0); }
    public void setMultiTimeGap(int i) { putInt(multiTimeGapKey, i); }

    /**
     * -1 marks no project list; it is also the value when no id is stored.
     */
    public boolean isUnassigned() { return getProjectListId() == -1; }

    public void clearProjectList() { setProjectListId(-1); }

    /**
     * The argument order differs from the storage order.
     */
    public void setAll(boolean enabled, int choice, int startDate, int dailyOption, int everyXDays, int hour, int minute, String
            daysOfWeek, String monthOfYear, int dayOfMonth)
    {
        putInt(hourKey, hour);
        putInt(minuteKey, minute);
        putInt(dayOfMonthKey, dayOfMonth);
        putInt(everyXDaysKey, everyXDays);
        putBoolean(enabledKey, enabled);
        putInt(schedulerChoiceKey, choice);
        // Stored through putLong, but both write decimal strings, so getStartDate can still read
        // it back with getInt.
        putLong(startDateKey, (long) startDate);
        putString(daysOfWeekKey, daysOfWeek);
        putString(monthOfYearKey, monthOfYear);
        putInt(dailyOptionKey, dailyOption);
    }

    /**
     * -1 shows as the localized "never" text; any other value is taken as a Julian day and
     * formatted with the application's date formatter, matching computeNextRun's results.
     */
    public static String formatDate(int i)
    {
        String result = null;
        if (i == -1)
        {
            result = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "never");
        }
        else
        {
            JulianDay julianDay = new JulianDay(i);
            result = AbstractApplication.GetDateFormatter().format(julianDay.GetGregorianDate());
        }

        return result;
    }

    /**
     * Returns a Julian day number, or -1 when no run is found or the choice is not one of the
     * four. Times are milliseconds since local midnight: at 14:30:15 currentTime is 52215000, and
     * a 14:00 schedule gives 50400000, so today's slot has passed.
     */
    public int computeNextRun()
    {
        int currentDay = new JulianDay().GetJulianDay();
        int dateJulianDay = -1;
        Date now = new Date();
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTime(now);

        int currentTime =
                gregorianCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000
                        + gregorianCalendar.get(Calendar.MINUTE) * 60 * 1000
                        + gregorianCalendar.get(Calendar.SECOND) * 1000;


        int scheduledTime = getHour() * 60 * 60 * 1000 + getMinute() * 60 * 1000;

        int schedulerChoice = getSchedulerChoice();

        switch (schedulerChoice)
        {
            case SCHEDULER_WEEKLY:
                dateJulianDay = nextWeekday(currentDay, currentTime, scheduledTime);
                break;
            case SCHEDULER_MONTHLY:
                dateJulianDay = nextDayOfMonth(currentDay, currentTime, scheduledTime);
                break;
            case SCHEDULER_DAILY:
                dateJulianDay = nextRunTime(currentDay, currentTime, scheduledTime, gregorianCalendar);
                break;
            case SCHEDULER_ONCE:
                // Once: today qualifies only while the scheduled time is still ahead, and any day
                // after the start date yields -1.
                if (currentDay < getStartDate() || (currentDay == getStartDate()
                        && currentTime < scheduledTime))
                    dateJulianDay = getStartDate();
                break;
        }

        return dateJulianDay;
    }

    public void setProjectListId(int i) { putInt(projectListIdKey, i); }

    public int getProjectListId() { return getInt(projectListIdKey, -1); }

    public void setReportGenerationType(int i) { putInt(reportGenerationTypeKey, i); }

    /**
     * The default is 2 for a stored template and 0 for one with id -1.
     */
    public int getReportGenerationType()
    {
        int defaultValue = 2;
        if (getId() == -1)
            defaultValue = 0;

        return getInt(reportGenerationTypeKey, defaultValue);
    }

    public boolean isMultiAllProjects() { return getBoolean(multiAllProjectsKey, defaultFlagTrue); }
    public void setMultiAllProjects(boolean b) { putBoolean(multiAllProjectsKey, b); }
    public boolean isOldTemplate() { return getBoolean(oldTemplateKey, defaultFlagFalse); }
    public void setOldTemplate(boolean b) { putBoolean(oldTemplateKey, b); }
    public boolean isModified() { return modified; }

    public void markModified()
    {
        modified = true;
        // The label becomes the current time in milliseconds, which changes what encodedNameForUrl
        // and encodedNameEscaped return; the lock path uses the id and is not affected.
        setLabel(Long.toString(System.currentTimeMillis()));
    }

    /**
     * Steps 1 and 2 and indexed pages default to on; their sub-options, step 3, parse links and
     * broken links default to off.
     */
    public boolean isUpdateStep1() { return getBoolean(updateStep1Key, defaultFlagTrue); }
    public void setUpdateStep1(boolean b) { putBoolean(updateStep1Key, b); }

    public boolean isIndexedPages() { return getBoolean(indexedPagesKey, defaultFlagTrue); }
    public void setIndexedPages(boolean b) { putBoolean(indexedPagesKey, b); }

    public boolean isUpdateStep2() { return getBoolean(updateStep2Key, defaultFlagTrue); }
    public void setUpdateStep2(boolean b) { putBoolean(updateStep2Key, b); }

    public boolean isOnlyLinksCount() { return getBoolean(updateStep1OnlyLinksCountKey, defaultFlagFalse); }
    public void setOnlyLinksCount(boolean b) { putBoolean(updateStep1OnlyLinksCountKey, b); }

    public boolean isGetPR() { return getBoolean(updateStep2GetPrKey, defaultFlagFalse); }
    public void setGetPR(boolean b) { putBoolean(updateStep2GetPrKey, b); }

    public void setUpdateStep3(boolean b) { putBoolean(updateStep3Key, b); }
    public void setParseLinks(boolean b) { putBoolean(updateStep3ParseLinksKey, b); }

    public boolean isUpdateStep3() { return getBoolean(updateStep3Key, defaultFlagFalse); }
    public boolean isParseLinks() { return getBoolean(updateStep3ParseLinksKey, defaultFlagFalse); }

    public void setBrokenLinks(boolean b) { putBoolean(updateBrokenLinksKey, b); }
    public boolean isBrokenLinks() { return getBoolean(updateBrokenLinksKey, defaultFlagFalse); }

    /* UNIMPLEMENTED */
    public abstract boolean insertInto(ReportSettings reportSettings);
    public abstract boolean updateIn(ReportSettings reportSettings);
    public abstract boolean copyInto(ReportSettings reportSettings, String str, String str1);

    /* PRIVATE */
    private String lockPath()
    {
        // Builds <application folder>/data/<id>.lock and adds a separator only when the folder
        // does not already end in "/" or the platform separator. A template with id -1 uses
        // "-1.lock".
        String applicationFolder = AbstractApplication.GetApplicationFolder();
        int stringLength = applicationFolder.length();

        String lockPath = null;
        if (applicationFolder.lastIndexOf("/") == stringLength - 1
                || applicationFolder.lastIndexOf(File.separator) == stringLength - 1)
            lockPath = applicationFolder + "data" + File.separator + getId() + ".lock";
        else
            lockPath = applicationFolder + File.separator + "data" + File.separator + getId() + ".lock";

        return lockPath;
    }

    /**
     * Same parsing as parseMonths, applied to this template's month list. A non-numeric token
     * leaves every flag false. An out-of-range number keeps only the months before it: "3,13"
     * yields March alone, because fillFlags throws at index 12.
     */
    private boolean[] getMonthsArray()
    {
        boolean flags[] = new boolean[12];
        int flagsSize = flags.length;
        int monthIndexes[] = null;
        StringTokenizer stringTokenizer = null;

        if (getMonthOfYear().compareTo("*") == 0)
        {
            for (int i = 0; i < flagsSize; i++)
                flags[i] = true;

            return flags;
        }

        try
        {
            int monthsCount = countTokens(getMonthOfYear());
            monthIndexes = new int[monthsCount];
            int i = 0;
            stringTokenizer = new StringTokenizer(getMonthOfYear(), ",");

            do
            {
                String month = stringTokenizer.nextToken();
                monthIndexes[i++] = Integer.parseInt(month) - 1;
            }


            while (stringTokenizer.hasMoreTokens());
            fillFlags(flags, monthIndexes);
        }
        catch (Exception e)
        {
            ;
        }

        return flags;
    }

    private boolean[] getDaysArray()
    {
        // Day numbers are used unchanged as indexes, so only 0 to 6 fit; "1,5" sets indexes 1 and
        // 5, which nextWeekday reads as Monday and Friday.
        boolean flags[] = new boolean[7];
        int flagsSize = flags.length;
        int monthIndexes[] = null;
        StringTokenizer stringTokenizer = null;

        if (getDaysOfWeek().compareTo("*") == 0)
        {
            for (int i = 0; i < flagsSize; i++)
                flags[i] = true;

            return flags;
        }

        try
        {
            int dayIndexesCount = countTokens(getDaysOfWeek());
            monthIndexes = new int[dayIndexesCount];
            int i = 0;
            stringTokenizer = new StringTokenizer(getDaysOfWeek(), ",");

            do
            {
                String dayIndex = stringTokenizer.nextToken();
                monthIndexes[i++] = Integer.parseInt(dayIndex);
            }


            while (stringTokenizer.hasMoreTokens());
            fillFlags(flags, monthIndexes);
        }
        catch (Exception e)
        {
            ;
        }

        return flags;
    }

    /**
     * Clears every flag first, so the result reflects only the given indexes. An index outside the
     * array throws ArrayIndexOutOfBoundsException, which each caller catches.
     */
    private static void fillFlags(boolean flags[], int indexes[])
    {
        if (flags == null || indexes == null)
        {
            return;
        }

        for (int i = 0; i < flags.length; i++)
            flags[i] = false;

        for (int i = 0; i < indexes.length; i++)
            flags[indexes[i]] = true;
    }

    /**
     * Sizes the index array before parsing. A string with no tokens, such as ",", throws
     * NoSuchElementException on the first nextToken, and the callers' catch blocks turn that into
     * all-false flags.
     */
    private static int countTokens(String dayOfWeek)
    {
        int count = 0;
        StringTokenizer stringTokenizer = new StringTokenizer(dayOfWeek, ",");

        do
        {
            stringTokenizer.nextToken();
            count++;
        }
        while (stringTokenizer.hasMoreTokens());

        return count;
    }

    /**
     * The scan starts at the start date if it lies ahead, else today if the scheduled time has not
     * passed, else tomorrow. It then looks for a day whose day of month equals getDayOfMonth and
     * whose month is flagged. Day 31 with only February flagged never matches and returns -1.
     */
    private int nextDayOfMonth(int currentDay, int currentTime, int scheduledTime)
    {
        int result = -1;
        boolean months[] = getMonthsArray();
        int currentDayToCheck = currentDay;

        if (currentDay < getStartDate())
            currentDayToCheck = getStartDate();
        else if (currentTime < scheduledTime)
            currentDayToCheck = currentDay;
        else
            currentDayToCheck = currentDay + 1;

        GregorianCalendar gregorianCalendar = null;
        boolean found = false;
        int dayIndex = 0;

        do
        {
            // A cap of 366 checks covers a full year, leap day included.
            if (dayIndex == 366)
                break;
            gregorianCalendar = new GregorianCalendar();
            JulianDay julianDay = new JulianDay(currentDayToCheck++);
            gregorianCalendar.setTime(julianDay.GetGregorianDate());
            int monthIndex = gregorianCalendar.get(Calendar.MONTH);
            // The counter has already moved on, so the checked day is one less. result is reset to
            // -1 on a miss, so leaving through the cap returns -1.
            result = currentDayToCheck - 1;
            if (gregorianCalendar.get(Calendar.DAY_OF_MONTH) == getDayOfMonth() && months[monthIndex])
                break;
            result = -1;
            dayIndex++;
        }
        while (true);

        return result;
    }

    /**
     * Scans forward for the first day whose weekday flag is set. It gives up after 7 days and
     * returns -1.
     */
    private int nextWeekday(int currentDay, int currentTime,
                            int scheduledTime)
    {
        int result = -1;
        // Indexed by DAY_OF_WEEK minus 1: index 0 is Sunday and 6 is Saturday.
        boolean weedDays[] = getDaysArray();

        int currentDayToCheck = currentDay;
        // The starting day is chosen the same way as in nextDayOfMonth.
        if (currentDay < getStartDate())
            currentDayToCheck = getStartDate();
        else if (currentTime < scheduledTime)
            currentDayToCheck = currentDay;
        else
            currentDayToCheck = currentDay + 1;

        GregorianCalendar gregorianCalendar = null;
        int dayIndex = 0;

        do
        {
            if (dayIndex == 7)
                break;
            gregorianCalendar = new GregorianCalendar();
            JulianDay julianDay = new JulianDay(currentDayToCheck++);
            gregorianCalendar.setTime(julianDay.GetGregorianDate());
            int dayOfWeek = gregorianCalendar.get(Calendar.DAY_OF_WEEK);
            result = currentDayToCheck - 1;

            if (weedDays[dayOfWeek - 1])
                break;

            result = -1;
            dayIndex++;
        }
        while (true);

        return result;
    }

    /**
     * Handles the daily choice according to the daily option; an unknown option returns -1.
     */
    private int nextRunTime(int currentDay, int currentTime,
                            int scheduledTime,
                            GregorianCalendar gregorianCalendarNow)
    {
        int startDay = getStartDate();
        int everyXDays = getEveryXDays();

        int result = -1;
        boolean found = false;
        GregorianCalendar startDate = new GregorianCalendar();
        startDate.setTime(new JulianDay(startDay).GetGregorianDate());

        int dailyOption = getDailyOption();
        switch (dailyOption)
        {
            case DAILY_WEEKDAYS:
                // Weekdays: a start date or today on a weekend moves to Monday (Saturday +2,
                // Sunday +1). On a weekend today moves whatever the time. After the time has
                // passed on a Friday the next run is Monday (+3); on other weekdays it is
                // tomorrow.
                if (currentDay < startDay)
                {
                    if (startDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                        result = startDay + 2;
                    else if (startDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                        result = startDay + 1;
                    else
                        result = startDay;
                }
                else
                {
                    if (gregorianCalendarNow.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                        result = currentDay + 2;
                    else if (gregorianCalendarNow.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                        result = currentDay + 1;
                    else if (currentTime < scheduledTime)
                        result = currentDay;
                    else if (gregorianCalendarNow.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
                        result = currentDay + 3;
                    else
                        result = currentDay + 1;
                }

                break;

            case DAILY_EVERY_X_DAYS:
                // On Windows runs fall on the start day plus multiples of everyXDays. With start
                // 100, every 3 days and today 105, r is 2, so the result is 106.
                if (OsDetector.isWindows())
                {
                    if (currentDay < startDay)
                    {
                        result = startDay;
                    }
                    else if (currentDay == startDay)
                    {
                        if (currentTime < scheduledTime)
                            result = startDay;
                        else
                            result = startDay + everyXDays;
                    }
                    else
                    {
                        int r = (currentDay - startDay) % everyXDays;
                        if (r == 0)
                        {
                            if (currentTime < scheduledTime)
                                result = currentDay;
                            else
                                result = currentDay + everyXDays;
                        }
                        else
                            result = currentDay + everyXDays - r;
                    }

                    break;
                }

                // Otherwise pick the next day whose day of month fits the interval
                int currentDayToCheck;
                // Scanning starts at the start day while it is still ahead, or while it is today
                // and the time has not passed; otherwise it starts at tomorrow. Unlike the Windows
                // branch, today is never chosen once the start day is behind.
                if (currentDay < startDay || currentDay == startDay && currentTime < scheduledTime)
                    currentDayToCheck = startDay;
                else
                    currentDayToCheck = currentDay + 1;

                GregorianCalendar gregorianCalendar = null;
                int dayIndex = -1;

                do
                {
                    gregorianCalendar = new GregorianCalendar();
                    JulianDay julianDay = new JulianDay(currentDayToCheck++);
                    gregorianCalendar.setTime(julianDay.GetGregorianDate());
                    int dayOfMonth = gregorianCalendar.get(Calendar.DAY_OF_MONTH);

                    result = currentDayToCheck - 1;

                    // A day qualifies when its day of month modulo everyXDays is 1, or always when
                    // everyXDays is 1 or less; every 5 days picks the 1st, 6th, 11th, 16th, 21st,
                    // 26th and 31st.
                    if (everyXDays <= 1 || dayOfMonth % everyXDays == 1)
                        break;

                    result = -1;
                    dayIndex++;
                }
                while (true);

                break;

            case DAILY_EVERY_DAY:
                // Every day: the start date if it is still ahead, else today or tomorrow,
                // depending on whether the scheduled time has passed.
                if (currentDay < startDay)
                    result = startDay;
                else if (currentTime < scheduledTime)
                    result = currentDay;
                else
                    result = currentDay + 1;

                break;

            default:
                break;
        }

        return result;
    }


    public Set getKeys()
    {
        return resultSet.GetKeys();
    }

    public void putBoolean(String key, boolean value)
    {
        // Booleans are stored as "1" or "0", which getBoolean reads back.
        int i = value ? 1 : 0;
        resultSet.PutKeyValue(key, String.valueOf(i));
    }

    public void putInt(String key, int value)
    {
        resultSet.PutKeyValue(key, String.valueOf(value));
    }

    public void putLong(String key, long value)
    {
        resultSet.PutKeyValue(key, String.valueOf(value));
    }

    public void putString(String key, String value)
    {
        resultSet.PutKeyValue(key, value);
    }

    /**
     * Only a stored "1" reads as true; another number such as "2" reads false, and unparsable text
     * falls back to the default.
     */
    public boolean getBoolean(String key, boolean defaultValue)
    {
        String stringFlag = (String) resultSet.GetValue(key, null);

        int intFlag = defaultValue ? 1 : 0;
        try
        {
            if (stringFlag != null)
                intFlag = Integer.parseInt(stringFlag);
        }
        catch (NumberFormatException exception)
        {
            ;
        }

        return intFlag == 1;
    }

    /**
     * A missing or unparsable value yields defaultValue; "12x", for example, returns the default.
     */
    public int getInt(String key, int defaultValue)
    {
        String intString = (String) resultSet.GetValue(key, null);
        int intValue = defaultValue;

        try
        {
            if (intString != null)
            {
                intValue = Integer.parseInt(intString);
            }
        }
        catch (NumberFormatException exception)
        {
            ;
        }

        return intValue;
    }

    public String getString(String key, String defaultValue)
    {
        // Returns stored text as is, without parsing; only a missing key gives the default.
        String stringValue = (String) resultSet.GetValue(key, null);
        if (stringValue != null)
        {
            return stringValue;
        }

        return defaultValue;
    }

    public long getLong(String key, long defaultValue)
    {
        String longString = (String) resultSet.GetValue(key, null);
        long longValue = defaultValue;

        try
        {
            if (longString != null)
            {
                longValue = Long.parseLong(longString);
            }
        }
        catch (NumberFormatException exception)
        {
            ;
        }

        return longValue;
    }

    public void setProperties(Hashtable hashtable) { properties = hashtable; }
    public Hashtable getProperties() { return properties; }

    /* STATIC */
    public static boolean[] parseWeekdays(String weekdays)
    {
        boolean flags[] = new boolean[7];
        int flagsSize = flags.length;
        int daysIndexes[] = null;
        StringTokenizer stringTokenizer = null;

        // Only exactly "*" selects every day; "*,1" is parsed as numbers, fails on "*" and leaves
        // every flag false. A null argument throws here.
        if (weekdays.compareTo("*") == 0)
        {
            for (int i = 0; i < flagsSize; i++)
                flags[i] = true;

            return flags;
        }

        try
        {
            int daysCount = countTokens(weekdays);
            daysIndexes = new int[daysCount];
            int i = 0;
            stringTokenizer = new StringTokenizer(weekdays, ",");

            do
            {
                String day = stringTokenizer.nextToken();
                daysIndexes[i++] = Integer.parseInt(day);
            }
            while (stringTokenizer.hasMoreTokens());

            fillFlags(flags, daysIndexes);
        }
        catch (Exception e)
        {
            ;
        }

        return flags;
    }

    /**
     * Month numbers 1 to 12 map to indexes 0 to 11, so "1,12" sets the first and last flags.
     */
    public static boolean[] parseMonths(String months)
    {
        boolean flags[] = new boolean[12];
        int flagsSize = flags.length;
        int monthIndexes[] = null;
        StringTokenizer stringTokenizer = null;

        if (months.compareTo("*") == 0)
        {
            for (int i = 0; i < flagsSize; i++)
                flags[i] = true;

            return flags;
        }

        try
        {
            int monthsCount = countTokens(months);
            monthIndexes = new int[monthsCount];
            int i = 0;
            stringTokenizer = new StringTokenizer(months, ",");

            do
            {
                String month = stringTokenizer.nextToken();
                monthIndexes[i++] = Integer.parseInt(month) - 1;
            }
            while (stringTokenizer.hasMoreTokens());

            fillFlags(flags, monthIndexes);
        }
        catch (Exception e)
        {
            ;
        }

        return flags;
    }

    /**
     * The time is treated as midnight. Weekly and monthly checks pass the day before, so they test
     * whether the given day is the first match.
     */
    public boolean isScheduledOn(JulianDay julianDay)
    {
        int currentDay = julianDay.GetJulianDay();
        int dateJulianDay = -1;
        int currentTime = 0;

        GregorianCalendar gregorianCalendar = julianDay.GetGregorianCalendar(true);
        int scheduledTime = getHour() * 60 * 60 * 1000 + getMinute() * 60 * 1000;
        int schedulerChoice = getSchedulerChoice();

        switch (schedulerChoice)
        {
            case SCHEDULER_WEEKLY:
                // Searching from the previous day with both times at 0 starts the scan on the
                // given day itself, so the result equals it only if that day's weekday is flagged,
                // or if it is the start date.
                dateJulianDay = nextWeekday(currentDay - 1, currentTime, currentTime);
                break;
            case SCHEDULER_MONTHLY:
                // With a scheduled time after midnight the scan starts the day before. Consecutive
                // days never share a day of month, so the result still equals the given day
                // exactly when that day matches.
                dateJulianDay = nextDayOfMonth(currentDay - 1, currentTime, scheduledTime);
                break;
            case SCHEDULER_DAILY:
                // Daily passes the day itself at time 0, asking whether the next run computed at
                // that midnight falls on that day.
                dateJulianDay = nextRunTime( currentDay, currentTime, scheduledTime, gregorianCalendar);
                break;
            case SCHEDULER_ONCE:
                // Once matches only the start date itself, whatever the time.
                if (currentDay == getStartDate())
                    return true;
                break;
        }

        return dateJulianDay == julianDay.mDay;
    }
}
