/*
 * Represents one log entry whose public fields are filled in by callers such as LogEventReader. It
 * turns the numeric type and source codes into localized names and formats the Julian day and the
 * timestamp for display and for a multi-line text form. All labels and names are resolved once, in
 * the static initializer, from the application's resource bundle and date formatter. The
 * application must therefore provide both before this class is first used, and later changes to
 * the bundle are not picked up. equals compares the six displayed fields.
 */
package com.evdevel.userlogger;

import com.evdevel.AbstractApplication;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedDateFormats;
import com.evdevel.util.LocalizedStrings;

import java.util.Objects;
import java.util.ResourceBundle;

public class LogEvent {

    public static final String TAB_SEPARATOR = "\t";

    /**
     * The date and the time are kept separately: getDateText uses julianDay, and getTimeText
     * formats timestamp in milliseconds.
     */
    public int julianDay;

    public long timestamp;

    /**
     * Codes 0–3 follow the table above the constructors; any other value has an empty type name.
     */
    public int type;

    /**
     * Codes 0–12 are mapped by sourceNameOf; any other value has an empty source name.
     */
    public int source;

    public String project;

    public String description;

    /**
     * Both are set only when the constructor is called with true; otherwise they stay 0.
     */
    private long projectCreatedTime;
    private long projectUpdatedTime;
    
    private static final ResourceBundle resources;
	private static LocalizedDateFormats dateFormatter;

    private static final String dateLabel;
    private static final String timeLabel;
    private static final String typeLabel;
    private static final String sourceLabel;
    private static final String projectLabel;
    private static final String descriptionLabel;
    
private static final String emailerSourceName;
private static final String ftpSourceName;
private static final String schedulerSourceName;
private static final String backupSourceName;
private static final String multipleSchedulerUpdateName;
private static final String multipleBackupName;
private static final String reportGenScheduleName;
private static final String multipleSchedulerReportName;
private static final String updateProjectSourceName;
private static final String applicationSourceName;
private static final String reportSourceName;
private static final String multipleUpdateName;
private static final String restoreProjectSourceName;
private static final String infoTypeName;
private static final String warningTypeName;
private static final String errorTypeName;
private static final String projectSettingsTypeName;

    static {
    	
    	// The bundle is assigned first because every label and name below is looked up in it.
    	resources = AbstractApplication.getResourceBundle();
    	dateFormatter = AbstractApplication.GetDateFormatter();
    	
        // Only this label carries its colon, so toString appends a single space and not ": ". With
        // "Date" this gives "Date: " like the other lines.
        dateLabel = LocalizedStrings.getString(resources, "date") + ":";    	
        timeLabel = LocalizedStrings.getString(resources, "time");
        typeLabel = LocalizedStrings.getString(resources, "type");
        sourceLabel = LocalizedStrings.getString(resources, "event.source");
        projectLabel = LocalizedStrings.getString(resources, "project.name");
        descriptionLabel = LocalizedStrings.getString(resources, "event.description");
        
        emailerSourceName = LocalizedStrings.getString(resources, "event.log.src.emailer");
        ftpSourceName = LocalizedStrings.getString(resources, "event.log.src.ftpuploader");
        schedulerSourceName = LocalizedStrings.getString(resources, "scheduler");
        backupSourceName = LocalizedStrings.getString(resources, "sch.backup");
        multipleSchedulerUpdateName = LocalizedStrings.getString(resources, "multiple.scheduler.update");
        multipleBackupName = LocalizedStrings.getString(resources, "multiple.backup");
        reportGenScheduleName = LocalizedStrings.getString(resources, "sch.rep.gen");
        multipleSchedulerReportName = LocalizedStrings.getString(resources, "multiple.scheduler.reportgenerate");
        updateProjectSourceName = LocalizedStrings.getString(resources, "update.project.source");
        applicationSourceName = LocalizedStrings.getString(resources, "event.application");
        reportSourceName = LocalizedStrings.getString(resources, "event.report");
        multipleUpdateName = LocalizedStrings.getString(resources, "multiple.update");
        restoreProjectSourceName = LocalizedStrings.getString(resources, "restore.project.event.source");

        infoTypeName = LocalizedStrings.getString(resources, "event.log.type.Info");
        warningTypeName = LocalizedStrings.getString(resources, "warning");
        errorTypeName = LocalizedStrings.getString(resources, "error");
        projectSettingsTypeName = LocalizedStrings.getString(resources, "prjset.button");
        
        
    }

    /*
     * Type = 0 => Info
     * Type = 1 => Warning
     * Type = 2 => Error
     * Type = 3 => Project settings
     */

    public LogEvent(){
    	// The no-argument form leaves both project times at 0.
    	this(false);
    }
    
    public LogEvent(boolean gatherProjectHistoryParams){
    	if (gatherProjectHistoryParams){
    		// Takes a snapshot of the tracker's values when the event is constructed; later
    		// changes in the tracker do not affect this event.
    		projectCreatedTime = ProjectUpdateTracker.getCurrentStartTime();
    		projectUpdatedTime = ProjectUpdateTracker.getMultiStartTime();
    	}
    }
    
    public String getTypeName() {
    	return typeNameOf(type);
    }
    
	public int getSourceId() {
		return source;
	}
	
	
	public String getDescription() {
		return description;
	}

	
	/**
	 * Static, since it reads only the static names. Example: typeNameOf(2) returns the error name,
	 * and typeNameOf(7) returns "".
	 */
	public static String typeNameOf(int type) {
        switch (type) {
            case 0:
                return infoTypeName;

            case 1:
                return warningTypeName;

            case 2:
                return errorTypeName;

            case 3:
                return projectSettingsTypeName;

            default:
                return "";
        }
    }
	

    public String getSourceName() {
    	return sourceNameOf(source);
    }

    /**
     * The numbers do not follow the order of the fields above; for example, 3 gives the
     * multiple-scheduler-update name and 8 gives the backup name. LogEventComparator compares
     * these names as strings, so unknown codes (empty string) sort first there.
     */
    public String sourceNameOf(int source) {
        switch (source) {
             case 0:                     
                return emailerSourceName;

            case 1:
                return ftpSourceName;

            case 2:
                return schedulerSourceName;
                
            case 3:
            	return multipleSchedulerUpdateName;

            case 4:
                return applicationSourceName;

            case 5:
            	return reportSourceName;

            case 6:
            	return multipleUpdateName;

            case 7:
                return restoreProjectSourceName;

            case 8:
                return backupSourceName;

            case 9:
            	return multipleBackupName;

            case 10:
                return reportGenScheduleName;

            case 11:
            	return multipleSchedulerReportName;

            case 12:
                return updateProjectSourceName;
            default:
            	return "";
        }
    }
    
    
    public String getTimeText() {
        return dateFormatter.formatMillis(timestamp);
    }
    
    public String getDateText(){
    	// Converts the day number to a Gregorian date before formatting it with the localized date
    	// format.
    	JulianDay jDay = new JulianDay(julianDay);
    	
    	return dateFormatter.formatWithDateFormat(jDay.GetGregorianDate());
    }
    

    public String toString() {
        // Builds six labelled lines joined by LoggerDialog.kLineSeparator, with the description on
        // its own line under its label. A null project or description is appended by StringBuffer
        // as the text "null".
        StringBuffer buff = new StringBuffer();

        buff.append(dateLabel + " ");
        buff.append(getDateText());
        buff.append(LoggerDialog.kLineSeparator);

        buff.append(timeLabel + ": ");
        buff.append(getTimeText());
        buff.append(LoggerDialog.kLineSeparator);

        buff.append(typeLabel + ": ");
        buff.append(getTypeName());
        buff.append(LoggerDialog.kLineSeparator);

        buff.append(sourceLabel + ": ");
        buff.append(getSourceName());
        buff.append(LoggerDialog.kLineSeparator);
        
        buff.append(projectLabel + ": ");
        buff.append(project);
        buff.append(LoggerDialog.kLineSeparator);

        buff.append(descriptionLabel + ": ");
        buff.append(LoggerDialog.kLineSeparator);
        buff.append(description);

        return buff.toString();
    }

    public int hashCode() {
        // A constant hash is consistent with equals: equal events always have equal hashes, but
        // hashed collections put every event in one bucket.
        return 0;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof LogEvent)) {
            return false;
        }

        LogEvent e = (LogEvent) obj;

        boolean res = true;

        res = res && (timestamp == e.timestamp);
        res = res && (julianDay == e.julianDay);
        res = res && (type == e.type);
        res = res && (source == e.source);
        // project and description may be null, and two null values compare equal. Events built by
        // LogEventReader never set description.
        res = res && Objects.equals(project, e.project);
        res = res && Objects.equals(description, e.description);

        return res;
    }

	/**
	 * @return the projectCreatedTime
	 */
	public long getProjectCreatedTime() {
		return projectCreatedTime;
	}

	/**
	 * @return the projectUpdatedTime
	 */
	public long getProjectUpdatedTime() {
		return projectUpdatedTime;
	}
}
