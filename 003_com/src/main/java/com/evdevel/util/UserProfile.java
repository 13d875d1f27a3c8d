/*
 * Holds one user record: id, name, access group id, a stored password value and a deleted flag.
 * PasswordMatches checks a candidate by passing it through AbstractApplication.getStringMD5 and
 * comparing the result with the stored value, so that value is kept in digest form. Delete only
 * sets the flag, and nothing here clears it.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;

import java.io.Serializable;

/**
 * This represents a user profile/user record.
 *
 */
public class UserProfile implements Serializable {

    private String mUserName;
    private String mPassword;
    private int mAccessGroupId;
    private int mId;
    private boolean mDeleted = false;

	public static final long serialVersionUID = 1111111L;

	public static final int kAdminAccess = -1  ;
    public static final int kNormalUserAccess = 0 ;
    
    //A new profile id set on the Profile during creation time only.
    public static final int kNewProfileId = -2 ;

    public UserProfile (int id,String name,String password,int accessgroupId){
        mId = id ;
        mUserName = name ;
        mPassword = password ;
        mAccessGroupId = accessgroupId ;
    }
    public String GetUserName (){
        return mUserName ;
    }
    public int GetAccessGroupLevelId () {
        return mAccessGroupId ;
    }

    public int GetId () {
        return mId ;
    }
    /**
     * Stored as given with no digesting, so the argument must already be in getStringMD5 form for
     * PasswordMatches to succeed.
     */
    public void SetPassword(String password) {
        mPassword = password ;
    }
    public void SetAccessGroup (int accessGroupId ) {
        mAccessGroupId = accessGroupId ;
    }

    public boolean PasswordMatches (String password) {
        return PasswordMatches(password,mPassword) ;
    }

    public String GetEncPassword () {
        return mPassword ;
    }
    
    public void Delete () {
        mDeleted = true ;
    }

    public boolean IsDeleted () {
        return mDeleted ;
    }

    @Override
    public String toString () {
        return mUserName ;
    }

    private static boolean PasswordMatches (String text,String textENC) {
        String  encryptValue = AbstractApplication.getStringMD5(text) ;
        // A null digest, candidate or stored value makes the check return false.
        if (encryptValue != null && text != null && textENC != null) {
            return encryptValue.equals(textENC) ;
        }
        return false ;
    }

    /**
     * Returns a new profile on each call, with id kAdminAccess (-1), access group
     * kNormalUserAccess (0) and the getStringMD5 digest of an empty string, so an empty password
     * matches it.
     */
    public static UserProfile GetAdministratorDefault () {
        //Create a dummy administration profile to get the checking right.
        return new UserProfile(kAdminAccess,"Administrator",AbstractApplication.getStringMD5(""),kNormalUserAccess); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
