/*
 * Holds one user's id, name, encoded password and access group level, plus a deleted flag. Only
 * the encoded password is kept: PasswordMatches encodes the candidate with PasswordEncoder and
 * compares the result with the stored encoding.
 */
package com.evdevel.util;

import java.io.Serializable;

public class UserProfile implements Serializable {

    public static final long serialVersionUID = 1111111;

    private String userName;

    /**
     * Already encoded; SetPassword expects an encoded value too.
     */
    private String encPassword;

    private int accessGroupLevelId;

    private int id = -1;

    private boolean deleted = false;

    /**
     * Used as the id of the default administrator profile.
     */
    public static final int kAdminAccess = -1;

    public static final int kNormalUserAccess = 0;

    /**
     * Differs from AccessGroup.kNewProfileId, which is -1.
     */
    public static final int kNewProfileId = -2;

    public UserProfile(int id, String userName, String encPassword,
            int accessGroupLevelId) {
        this.id = id;
        this.userName = userName;
        this.encPassword = encPassword;
        this.accessGroupLevelId = accessGroupLevelId;
    }

    public String GetUserName() {
        return this.userName;
    }

    public int GetAccessGroupLevelId() {
        return this.accessGroupLevelId;
    }

    public int GetId() {
        return this.id;
    }

    public void SetPassword(String newEncPassword) {
        this.encPassword = newEncPassword;
    }

    public void SetAccessGroup(int accessGroupLevelId) {
        this.accessGroupLevelId = accessGroupLevelId;
    }

    public boolean PasswordMatches(String password) {
        return UserProfile.matches(password, this.encPassword);
    }

    public String GetEncPassword() {
        return this.encPassword;
    }

    /**
     * Only sets the flag; the profile keeps all its data.
     */
    public void Delete() {
        this.deleted = true;
    }

    public boolean IsDeleted() {
        return this.deleted;
    }

    public String toString() {
        return this.userName;
    }

    /**
     * Encoding happens before the null checks, so a null candidate reaches PasswordEncoder.encode
     * first. After that, the result is false if the candidate, its encoding or the stored value is
     * null; otherwise the two encodings must be equal strings.
     */
    private static boolean matches(String password, String otherEncPassword) {
        String encPassword = PasswordEncoder.encode(password);
        if (encPassword == null || password == null || otherEncPassword == null) {
            return false;
        }
        return encPassword.equals(otherEncPassword);
    }

    /**
     * Builds a new instance on every call, unlike the cached AccessGroup defaults. It uses id
     * kAdminAccess (-1), group level AccessGroup.kAdminId (0), and the encoding of an empty
     * password.
     */
    public static UserProfile GetAdministratorDefault() {
        return new UserProfile(kAdminAccess, "Administrator",
                PasswordEncoder.encode(""), AccessGroup.kAdminId);
    }

}
