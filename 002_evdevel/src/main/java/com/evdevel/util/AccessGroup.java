/*
 * Represents a named access group: a set of numeric right codes, a deleted flag, and the id of the
 * group its members move to when it is deleted. The nine codes 0 to 8 are constants;
 * GetAllAccessRights lists them and GetPropertyName maps each to a localized label.
 * GetAdminDefault and GetUserDefault build shared default groups on first use.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

public class AccessGroup implements Serializable {
	
	public static final long serialVersionUID = 1111111;
	
	private boolean deleted = false;
	/**
	 * Holds the boxed codes produced by StringUtils.toInteger. GetRights casts each element to
	 * Integer, so only such values may be added.
	 */
	private HashSet rights = null;
	private String name = null;

	private int id = -1;
	
	public static final int kCreateUsers = 0;
	public static final int kDeleteUsers = 1;
	public static final int kChangeUsers = 2;
	public static final int kCreateProject = 3;
	public static final int kDeleteProject = 4;
	public static final int kChangeProject = 5;
	public static final int kUpdateProject = 6;
	public static final int kBackupRestoreProject = 7;
	public static final int kEditScheduledTasks = 8;
	private static AccessGroup adminDefault = null;
	private static AccessGroup userDefault = null;
	public static final int kNewProfileId = -1;
	public static final int kAdminId = 0;

    /**
     * Stays kNewProfileId (-1) until SetDeleted supplies a replacement id.
     */
    private int moveToAccessGroupId = kNewProfileId;
    
	public static final String kUserGroup = "User";
	
	
	/**
	 * Keeps the given set itself, so later AddRight or ClearRights calls also change the caller's
	 * set. rights must be non-null, because every rights method uses it.
	 */
	public AccessGroup(String name, HashSet rights, int id) {
		this.rights = rights;
		this.name = name;
		this.id = id;
	}
	
	/**
	 * Tests membership of the boxed code; any code that was never added returns false.
	 */
	public boolean HasRight(int value) {
		return this.rights.contains(StringUtils.toInteger(value));
	}
	
	public String GetName() {
		return this.name;
	}
	
	public int GetId() {
		return this.id;
	}
	
	public String toString() {
		return this.name;
	}
	
    public void SetDeleted(int replacementId) {
        this.moveToAccessGroupId = replacementId;
    	this.deleted = true;
    }
    
    public boolean IsDeleted() {
    	return this.deleted;
    }
    /**
     * Copies the codes into an array sized to the set. The order follows HashSet iteration, not
     * code order.
     */
    public int[] GetRights() {
    	int[] rights = new int[this.rights.size()];
    	Iterator it = this.rights.iterator();
    	int crt = 0;
    	while (it.hasNext()) {
    		rights[crt] = ((Integer)it.next()).intValue();
    		crt++;
    	}
    	return rights;
    }
    
    /**
     * @see #GetPropertyName(int)
     */
    public static int[] GetAllAccessRights() {
    	int[] rights = new int[9];
    	rights[0] = kCreateUsers;
    	rights[1] = kDeleteUsers;
    	rights[2] = kChangeUsers;
    	rights[3] = kCreateProject;
    	rights[4] = kDeleteProject;
    	rights[5] = kChangeProject;
    	rights[6] = kUpdateProject;
    	rights[7] = kBackupRestoreProject;
    	rights[8] = kEditScheduledTasks;
    	return rights;
    }
    
    /**
     * Returns null for any code outside the nine constants.
     */
    public static String GetPropertyName(int property) {
        switch (property) {
        case kCreateUsers:
            return Message.Arg(AbstractApplication.GetResourceBundle(), "accessgroup.createusers");
        case kDeleteUsers:
            return Message.Arg(AbstractApplication.GetResourceBundle(), "accessgroup.deleteusers");
        case kChangeUsers:
            return Message.Arg(AbstractApplication.GetResourceBundle(), "accessgroup.changeusers");
        case kCreateProject:
            return Message.Arg(AbstractApplication.GetResourceBundle(), "accessgroup.createproject");
        case kDeleteProject:
            return Message.Arg(AbstractApplication.GetResourceBundle(), "accessgroup.deleteproject");
        case kChangeProject:
            return Message.Arg(AbstractApplication.GetResourceBundle(), "accessgroup.changeproject");
        case kUpdateProject:
            return Message.Arg(AbstractApplication.GetResourceBundle(), "accessgroup.updateproject");
        case kBackupRestoreProject:
            return Message.Arg(AbstractApplication.GetResourceBundle(), "accessgroup.backuprestoreproject");
        case kEditScheduledTasks:
            return Message.Arg(AbstractApplication.GetResourceBundle(), "accessgroup.editsch");
        default:
        	return null;
        }
    }

    /**
     * Built once with every code from GetAllAccessRights under id kAdminId. Later calls return the
     * same instance, so changes made to it are seen by every caller.
     */
    public static AccessGroup GetAdminDefault() {
        if (adminDefault == null) {
            HashSet rights = new HashSet();
            int[] allRights = AccessGroup.GetAllAccessRights();
            for (int i = 0; i < allRights.length; i++) {
                rights.add(StringUtils.toInteger(allRights[i]));
            }
            adminDefault = new AccessGroup("Admin", rights, kAdminId);
        }
        return adminDefault;            
    }

    /**
     * Grants the six project and scheduled-task rights but none of the three user-management
     * rights, with id kAdminId + 1, which is 1. Cached like the admin default.
     */
    public static AccessGroup GetUserDefault() {
        if (userDefault == null) {
            HashSet rights = new HashSet();
            rights.add(StringUtils.toInteger(kCreateProject));
            rights.add(StringUtils.toInteger(kDeleteProject));
            rights.add(StringUtils.toInteger(kChangeProject));
            rights.add(StringUtils.toInteger(kUpdateProject));
            rights.add(StringUtils.toInteger(kBackupRestoreProject));
            rights.add(StringUtils.toInteger(kEditScheduledTasks));
            userDefault = new AccessGroup(kUserGroup, rights, kAdminId + 1);
        }
        return userDefault;
    }

    
    public int GetMoveToAccessGroup() {
        return this.moveToAccessGroupId;
    }

    public void ClearRights() {
        this.rights.clear();
    }

    public void AddRight(int value) {
        this.rights.add(StringUtils.toInteger(value));
    }

    public void SetName(String name) {
        this.name = name;
    }



}
