package com.evdevel.settings2;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.util.LocalizedStrings;

import java.io.File;

/**
 * A scheduler template that is registered with the system scheduler (cron or the Windows task
 * scheduler). Holds what the scheduled command lines share: the folder of the java program to run.
 */
public abstract class ScheduleItem extends ScheduleTemplate
{
    /** The kinds of scheduled jobs the scheduler wizard offers, in the order it shows them. */
    public static final int[] SCHEDULE_TYPES = { 0, 3, 1 };

    /** Folder of the java program the scheduled command runs; empty to use the one on the path. */
    protected static String binDir = "";

    public ScheduleItem(int templId, int priority, String label, int mode, ReportSettings reportSettings)
    {
        super(templId, priority, label, mode, reportSettings);
    }

    /**
     * Sets the folder of the java program used by scheduled commands (the -useJavaPath= option).
     */
    public static void setJavaPath(String path)
    {
        // Null or empty means the java program is found on the path.
        if (path == null || path.length() == 0)
        {
            binDir = "";
        }
        else
        {
            // Ensures a trailing separator so a program name can be appended directly. With "/" as
            // separator, "/usr/bin" becomes "/usr/bin/".
            binDir = path.endsWith(File.separator) ? path : path + File.separator;
        }
    }

    /**
     * The comment of the system task of a template: the kind of job and the template name
     * (the given name when the template is being renamed to it).
     */
    public static String describe(ReportSettings reportSettings, ScheduleItem item, String name)
    {
        // A null name uses the template's current label.
        String label = name != null ? name : item.getLabel();
        // Uses the normalized mode, not the raw one, to pick the kind of job.
        return getTypeLabel(item.getNormalizedMode()) + ": " + label;
    }

    /**
     * The label of a kind of scheduled job: 0 update, 1 backup, 3 report generation.
     */
    public static String getTypeLabel(int type)
    {
        switch (type)
        {
            case 0:
                return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "sch.update");
            case 1:
                return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "sch.backup");
            case 3:
                return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "sch.rep.gen");
        }
        // Any other type gives an empty label, so the description starts with ": ".
        return "";
    }
}
