/*
 * Names a user group together with the set of numbered rights its members hold. The rights are the
 * constants 0 to 8, stored as boxed Integers. Two lazily built shared groups serve as defaults:
 * Admin with every right, and User without the user-management rights. A group can be marked
 * deleted together with a transfer target id. GetPropertyName maps each right to a localized label
 * from the application resource bundle.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

public class AccessGroup implements Serializable 
{
  public static final long serialVersionUID = 1111111L;
  private boolean mIsDeleted = false;

  // each of these constants give access to a project action
  public static final int kCreateUsers = 0;
  public static final int kDeleteUsers = 1;
  public static final int kChangeUsers = 2;
  public static final int kCreateProject = 3;
  public static final int kDeleteProject = 4;
  public static final int kChangeProject = 5;
  public static final int kUpdateProject = 6;
  public static final int kBackupRestoreProject = 7;

  public static final int kEditScheduledTasks = 8;

  public AccessGroup(String theName, HashSet theAccessRigths, int theId)
  {
    // Stores the caller's set itself, not a copy, so later changes to that set and calls to
    // AddRight or ClearRights affect both holders.
    mAccessRights = theAccessRigths;
    mName = theName;
    mId = theId;
  }

  public boolean HasRight(int theRightId)
  {
    // The int is boxed to Integer, which matches the Integer elements that AddRight and the
    // default builders add.
    return mAccessRights.contains(theRightId);
  }

  public String GetName()
  {
    return mName;
  }
  
  public int GetId()
  {
    return mId;
  }
  public String toString()
  {
    return mName;
  }
  
  public void SetDeleted(int theTransferToId)
  {
    mMoveToAccessGroup = theTransferToId;
    mIsDeleted = true;
  }
  
  public boolean IsDeleted()
  {
    return mIsDeleted;
  }

  public int[] GetRights()
  {
    // The order of the result follows the HashSet's iteration and is not sorted.
    int[] result = new int[mAccessRights.size()];
    int  count = 0;
    Iterator itr = mAccessRights.iterator();
    while (itr.hasNext())
    {
      result[count] = ((Integer)itr.next()).intValue();
      count++;
    }
    return result;
  }
  
  public static int[] GetAllAccessRights()
  {
    // The length of 9 relies on the rights being the contiguous values 0 to 8, with
    // kEditScheduledTasks the highest.
    int [] result = new int[kEditScheduledTasks + 1];

    result[0] = kCreateUsers;
    result[1] = kDeleteUsers;
    result[2] = kChangeUsers;
    result[3] = kCreateProject;
    result[4] = kDeleteProject;
    result[5] = kChangeProject;
    result[6] = kUpdateProject;
    result[7] = kBackupRestoreProject;
    result[8] = kEditScheduledTasks;
    
    return result;
  }
  
  public static String GetPropertyName(int theAccessRight)
  {
    switch (theAccessRight) {
      case kCreateUsers:
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"accessgroup.createusers");
      case kDeleteUsers:
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"accessgroup.deleteusers");
      case kChangeUsers:
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"accessgroup.changeusers");
      case kCreateProject:
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"accessgroup.createproject");
      case kDeleteProject:
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"accessgroup.deleteproject");
      case kChangeProject:
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"accessgroup.changeproject");
      case kUpdateProject:
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"accessgroup.updateproject");
      case kBackupRestoreProject:
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"accessgroup.backuprestoreproject");
      case kEditScheduledTasks:
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"accessgroup.editsch");
    }
    // Any id outside 0 to 8 falls through the switch and yields null.
    return null;
  }
  
  public static AccessGroup GetAdminDefault()
  {
    // The group is built once and then shared by every caller, so edits made through AddRight,
    // ClearRights or SetName on the returned group are seen by all later callers.
    if (mAdminDefault == null)
    {
      HashSet rights = new HashSet();
      int[] rightIds = GetAllAccessRights();
      for (int idx = 0; idx < rightIds.length; ++idx)
        rights.add(rightIds[idx]);
      mAdminDefault = new AccessGroup("Admin", rights, kAdminId);
    }
    return mAdminDefault;
  }
  
  public static AccessGroup GetUserDefault()
  {
    if (mUserDefault == null)
    {
      HashSet rights = new HashSet();
      rights.add(kCreateProject);
      rights.add(kDeleteProject);
      rights.add(kChangeProject);
      rights.add(kUpdateProject);
      rights.add(kBackupRestoreProject);
      rights.add(kEditScheduledTasks);
      // Gets id 1 and the six rights 3 to 8, but none of the user-management rights 0 to 2.
      mUserDefault = new AccessGroup("User", rights, 1);      
    } 
    return mUserDefault;
  }
  
  public int GetMoveToAccessGroup()
  {
    return mMoveToAccessGroup;
  }

  public void ClearRights()
  {
    mAccessRights.clear();
  }

  public void AddRight(int theRight)
  {
    mAccessRights.add(theRight);
  }
  
  public void SetName(String theName)
  {
    mName = theName;
  }
  
  private int mId;
  /**
   * Stays -1 until SetDeleted stores the transfer target.
   */
  private int mMoveToAccessGroup = -1;
  private HashSet mAccessRights;
  private String mName;
  private static AccessGroup mAdminDefault;
  private static AccessGroup mUserDefault;
  public final static int kNewProfileId = -1;
  public final static int kAdminId = 0;
  public final static String kUserGroup = "User";

}
