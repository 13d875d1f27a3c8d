package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.LicenseManager;
import com.evdevel.awrserver.db.AbstractSimpleResult;

/**
 *
 * This object maintains access level data for currently loggedin user per application instance
 */
public class ServerAccessData extends AbstractSimpleResult {


	public static final long serialVersionUID = 1111111L;
	private UserProfile mUserProfile ;
    private AccessGroup mAccessGroup ;
    private String mServerLicense ;
    private String mErrorMessage ;
    //These parameters are set only in the server mode, whenever server access is performed.
    private int mServerLicenseStatus = 0 ;


    //Use this variable to pass the number of currently connected client IPs.
    private int mConnectedClientIPCount = 0 ;


    /**
     * Passes a null error message. License fields are still captured when in server mode.
     */
    public ServerAccessData (UserProfile userProfile,AccessGroup accessGroup) {
       this(userProfile,accessGroup,null /*errorMessage*/);

    }
    public ServerAccessData (UserProfile userProfile,AccessGroup accessGroup,String errorMessage) {
        mUserProfile = userProfile ;
        mAccessGroup = accessGroup ;
        mErrorMessage = errorMessage ;

        // License id and status are read once, at construction, and only in server mode. Elsewhere
        // mServerLicense stays null and mServerLicenseStatus stays 0.
        if(AbstractApplication.IsInServerMode()){
        	mServerLicense = LicenseManager.getLicenseId();
        	mServerLicenseStatus = LicenseManager.getLicenseStatus();
        }
    }
    public String GetErrorMessage (){
        return mErrorMessage ;
    }
    public UserProfile GetUserProfile() {
        return mUserProfile;
    }
    public AccessGroup GetAccessGroup() {
        return mAccessGroup ;
    }
    
    public String GetServerLicense (){
        return mServerLicense ;
    }
    /**
     * String representation of the object.
     * @return string representation of the object.
     */
    @Override
    public String AsString() {
    	// A missing profile prints "null", and a null license is appended as "null" by
    	// StringBuffer.
    	StringBuffer sb = new StringBuffer();
    	sb.append("Access Group Level Id : ") ;
    	if (mUserProfile != null) {
            sb.append(mUserProfile.GetAccessGroupLevelId()) ;
    	} else {
    	    sb.append ("null") ;
    	}
    	sb.append (" Server License : ").append(mServerLicense) ;
		return sb.toString();
    }
    public void SetErrorMessage (String errorMsg) {
        mErrorMessage = errorMsg ;
    }
    public int GetServerLicenseStatus () {
    	return mServerLicenseStatus ;
    }

    public int GetConnectedClientIPCount () {
        return mConnectedClientIPCount ;
    }
    
    /**
     * Zero marks the count as unset, so passing 0 leaves it open to a later call. After a nonzero
     * value is stored, further calls are ignored.
     */
    public void SetConnectedClientIPCount (int val) {
    	// Only set when called first time and in the server mode.
    	if (mConnectedClientIPCount == 0 && AbstractApplication.IsInServerMode()) {  
    		mConnectedClientIPCount = val ;
    	}
    }
}
