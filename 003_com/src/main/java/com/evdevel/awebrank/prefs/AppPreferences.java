package com.evdevel.awebrank.prefs;

import com.evdevel.awebrank.Application;

import java.awt.Color;

/**
 * Application-wide preferences the report writers and rank data read: the report row colours
 * kept by the report preferences page, and the instant page monitor flag of the application
 * storage.
 */
public class AppPreferences
{
    public static final String INSTANT_PAGE_MONITOR_KEY = "InstantPageMonitor";

    /**
     * The class has only static members, and the private constructor keeps it from being created.
     */
    private AppPreferences()
    {
    }

    public static Color getReportAlternateColor()
    {
        return ReportPreferencesPanel.getReportAlternateColor();
    }

    public static boolean isUseReportAlternateColor()
    {
        return ReportPreferencesPanel.isUseReportAlternateColor();
    }

    /**
     * @return true when report rows alternate their style
     */
    public static boolean useAlternateRowStyle()
    {
        // Reads the same setting as isUseReportAlternateColor.
        return ReportPreferencesPanel.isUseReportAlternateColor();
    }

    /**
     * @return true when a page found for the first time starts a new rank entry
     */
    public static boolean isInstantPageMonitor()
    {
        // Without application storage, or with the key never stored, the flag is false.
        return Application.GetStorage() != null && Application.GetStorage().getBoolean(INSTANT_PAGE_MONITOR_KEY, false);
    }
}
