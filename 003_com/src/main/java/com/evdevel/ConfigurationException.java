package com.evdevel;

/**
 * Exception thrown when the application configuration fails. It carries a
 * status code describing the failure.
 *
 */
public class ConfigurationException extends java.lang.Exception {

    /**
     * Status codes returned by GetStatus(); kGeneric is used when none is given.
     */
    public static final int kGeneric = 0;

    public static final int kInvalidDbFileFormat = 1;

    public static final int kIncompatibleDbVersion = 2;

    public static final int kSqliteFailed = 3;

    public static final int kCannotConnectToAWRServer = 4;

    public static final int kAccessDeniedToAWRServer = 5;

    public static final int kCannotRunInLocalMode = 6;

    public static final int kSettingsChanged = 7;

    public static final int kCorruptDatabase = 8;

    public static final int kNumberOfLicenseExceeded = 9;

    private int mStatus;

    /**
     * Create a new configuration exception with a generic status number 
     * 
     * @param string a description of the exceptional event
     */
    public ConfigurationException(java.lang.String string) {
        // Delegates with status kGeneric (0).
        this(string , kGeneric);
    }

    /**
     * Create a new configuration exception with a specified status number 
     * 
     * @param string a description of the exceptional event
     * @param status the error code
     */
    public ConfigurationException(java.lang.String string , int status) {
        // A null message is replaced so getMessage() never returns null for this exception.
        super(string != null ? string : "Server may have closed the socket");
        mStatus = status;
    }

    /**
     * @return exception status number
     */
    public int GetStatus(){
        return mStatus;
    }
}
