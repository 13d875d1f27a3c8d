/*
 * Describes a report template that can be marked global, which adds a localized global marker to
 * its display name; two templates count as equal when their ids match.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Messages;

public class ReportUITemplate extends UITemplate
{
  public static final long serialVersionUID = 1111111;

  public static final int kReportTypeGlobal = -1;


  private boolean mGlobal;
  private String mDescription;


  public ReportUITemplate(int id, String name, boolean global, String description)
  {
    // Delegates to the full constructor with 1 as the type.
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
    String name = mName;
    // A global template named Sales shows as Sales followed by the localized global text in
    // parentheses, while a non-global one keeps the inherited name unchanged.
    if (IsGlobal())
      name += " (" + Messages.getString(AbstractApplication.GetResourceBundle(), "global.template") + ")";

    return name;
  }


  public String GetMenuDisplayName()
  {
    return GetDisplayName();
  }


  public void SetGlobal(boolean global)
  {
    mGlobal = global;
  }


  public String GetDescription()
  {
    return mDescription;
  }


  public int hashCode()
  {
    return 0;
  }


  public boolean equals(Object other)
  {
    if (!(other instanceof ReportUITemplate))
      return false;

    if (this == other)
      return true;

    ReportUITemplate compareTo = (ReportUITemplate)other;
    // Only ids are compared, so name, description and global flag play no part.
    return (GetId() == compareTo.GetId());
  }

}
