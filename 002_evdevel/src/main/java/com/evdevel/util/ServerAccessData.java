/*
 * Carries the result of a server access check: the user's profile and access group, an optional
 * error message, and license details. The constructor reads the license string and status from
 * LicenseManager only in server mode; otherwise they stay null and 0.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.awrserver.db.AbstractSimpleResult;

public class ServerAccessData extends AbstractSimpleResult {

	public static final long serialVersionUID = 1111111;
	private UserProfile userProfile;
	private AccessGroup accessGroup;
	private String serverLicense;
	private int serverLicenseStatus = 0;
	private int connectedClientIpCount = 0;
		
	private String errorMessage;

	public ServerAccessData(UserProfile up, AccessGroup group) {
		this(up, group, null);
	}

    public ServerAccessData(UserProfile up, AccessGroup group, String error) {
		this.userProfile = up;
		this.accessGroup = group;
		this.errorMessage = error;
		if (AbstractApplication.IsInServerMode()) {
			serverLicense = com.evdevel.LicenseManager.getServerLicense();
			serverLicenseStatus = com.evdevel.LicenseManager.getLicenseStatus();
		}
	}
	
	public String GetErrorMessage() {
		return this.errorMessage;
	}
	
	public UserProfile GetUserProfile() {
		return this.userProfile;
	}
	
	public AccessGroup GetAccessGroup() {
		return this.accessGroup;
	}
	
	public String GetServerLicense() {
		return this.serverLicense;
	}
	
	/**
	 * Summary text: the profile's access group level id, or "null" when there is no profile,
	 * followed by the license string.
	 */
	public String AsString() {
		StringBuffer buff = new StringBuffer();
		buff.append("Access Group Level Id : ");
		if (this.userProfile != null) {
			buff.append(this.userProfile.GetAccessGroupLevelId());
		} else {
			buff.append("null");
		}
		buff.append(" Server License : " ).append(this.serverLicense);
		return buff.toString();
	}
	
	public void SetErrorMessage(String error) {
		this.errorMessage = error;
	}
	
	public int GetServerLicenseStatus() {
		return this.serverLicenseStatus;
	}
	
	public int GetConnectedClientIPCount() {
		return this.connectedClientIpCount;
	}
	
	/**
	 * Accepts a value only while the count is still 0 and the application is in server mode, so
	 * the first nonzero value sticks. Passing 0 leaves the count open for a later call, and
	 * outside server mode it stays 0.
	 */
	public void SetConnectedClientIPCount(int value) {
		if (this.connectedClientIpCount == 0 && AbstractApplication.IsInServerMode()) {
			this.connectedClientIpCount = value;
		}
	}
	
}
