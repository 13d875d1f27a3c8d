/*
 * Holds a report template's id, name and type through UITemplate, plus a global flag and a
 * description. The display name, also used as the menu name, appends the localized
 * "global.template" text in parentheses when the flag is set. Two templates are equal when their
 * ids match.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

public class ReportUITemplate extends UITemplate 
{
    public static final long serialVersionUID = 1111111L;

    private boolean 	mGlobal;
    private String		mDescription;

    public final static int kReportTypeGlobal = -1;

    public ReportUITemplate(int id, String name, boolean global, String description)
    {
        // Defaults the template type to 1.
        this(id, name, global, description, 1);
    }

    public ReportUITemplate(int id, String name, boolean global, String description, int type)
    {
        super(id, name, type);
        mGlobal = global;
        mDescription = description;
    }

    public boolean IsGlobal()
    {
        return mGlobal;
    }

    public String GetDisplayName()
    {
        return mName + (IsGlobal() ?
                (" (" + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "global.template") + ")") : "");
    }

    public String GetMenuDisplayName()
    {
        return GetDisplayName();
    }

    public void SetGlobal(boolean gl)
    {
        mGlobal = gl;
    }

    public String GetDescription()
    {
        return mDescription;

    }

    /**
     * A constant hash agrees with equals, which compares only ids, so equal templates always hash
     * alike.
     */
    public int hashCode()
    {
        return 0;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof ReportUITemplate))
            return false;

        if (this == obj)
            return true;

        ReportUITemplate reportItem = (ReportUITemplate) obj;
        return GetId() == reportItem.GetId();
    }
}
