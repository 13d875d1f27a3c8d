package com.evdevel.ui.layout;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Stores information for a single layout: the layout name and the group of reports (based on ids) that are included in this layout.
 */
public class ReportLayout {
    private String name;
    private HashSet reportIds;
    /**
     * DEFAULT has null ids, so it contains every report; isDefault compares by identity.
     */
    public static final ReportLayout DEFAULT = new ReportLayout("Default", null);
    private static final String SEPARATOR = "\t"; //tab used for serialization

    public ReportLayout(String name, HashSet ids) {
        this.name = name;
        this.reportIds = ids;
    }

    public String getName() {
        return name;
    }

    public HashSet getReportIds() {
        return reportIds;
    }

    public static boolean isDefault(ReportLayout layout){
        return (layout == DEFAULT);
    }
    public String toString() {
        return name;
    }

    /**
     * Ids are stored as decimal strings, so 12 is looked up as "12".
     */
    public boolean containsReport( int id) {
        if ( reportIds == null) {
            return true;
        }
        return reportIds.contains("" + id);
    }

    public void addReport(int id) {
        if (reportIds == null) {
            reportIds = new HashSet();
        }
        reportIds.add("" + id);
    }

    /**
     * Ids are joined by tabs, e.g. {"3","7"} becomes "3\t7"; set iteration order is not fixed. A
     * null set gives "".
     */
    public String toStorageString() {
        if (reportIds == null) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();

        for (Iterator it = reportIds.iterator(); it.hasNext(); ) {
            buffer.append((String) it.next());
            if (it.hasNext()) {
                buffer.append(SEPARATOR);
            }
        }
        return buffer.toString();
    }

    public static ReportLayout fromStorageString(String name, String categories) {
        // An empty string is how a null set is stored, so the layout gets null ids
        // and then matches every report.
        if (categories.length() == 0) {
            return new ReportLayout(name, null);
        }
        String[] list = categories.split(SEPARATOR);
        HashSet ids = new HashSet();

        for (int i=0;i< list.length; i++) {
            ids.add( list[i]);
        }
        return new ReportLayout(name, ids);
    }
}
