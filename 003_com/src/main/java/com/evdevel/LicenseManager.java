/*
 * Keeps licensing state in static fields shared across the JVM. License ids live in Preferences
 * under the node of the class given to setPackageClass, which must run before any id is read or
 * written; server mode uses the system node and its own key, other modes the user node.
 * Server-reported license data arrives through updateServerLicense. The license level is cached
 * only between enableCache and resetLicenseCache.
 */
package com.evdevel;

import com.evdevel.awrserver.server.ServerApplication;
import com.evdevel.ui.ThemeColors;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.UrlOpener;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Container for application licensing information.
 *
 */
public class LicenseManager {

    protected static boolean licensed;
    protected static boolean trialMode = false;
    protected static boolean limited   = false;
    protected static String  licenseName;
    protected static int     licenseCount;
    protected static int     trialCount;
    protected static String  licenseHolder;
    protected static String  productName;
    protected static String  productVersion;
    protected static String  licenseType;
    private final static String LICENSE_ID_KEY = "LicenseId";

    private final static String TRIAL_LICENSE_ID_KEY = "TrialLicenseId";
    private final static String SERVER_LICENSE_ID_KEY = "Server.License.Id";
    private static Class<?> packageClass;
    /**
     * Starts at -1. isUnlicensed reads any negative value as unlicensed unless trial mode is on,
     * and the server-mode trial branch of getLicenseStatus treats only values above zero as still
     * active.
     */
    protected static int licenseStatusCode = -1;
    protected static int licenseFlags ;

    /**
     * isOverClientThreshold compares strictly, so 45 connected clients is still under the
     * threshold and 46 is over.
     */
    public static final int CLIENT_THRESHOLD = 45;

    protected static int connectedClients;
    protected static String serialNumber;

    private static int projectLimit = -1;

    public static final int STATE_UNLICENSED = 0;
    public static final int STATE_TRIAL = 1;
    public static final int STATE_LICENSED = 2;


    protected static String hostName;
    protected static String machineId;

    public static final int STATUS_OK = 0;
    public static final int STATUS_EXPIRED = 1;
    public static final int STATUS_LIMITED = 2;
    public static final int STATUS_INVALID = 3;
    public static final int STATUS_NOT_FOUND = 4;

    private static boolean serverLicenseLoaded;
    private static String serverLicense;
    private static int serverLicenseStatus;
    private static int connectedClientIPCount;

    protected static int cachedLicenseStatus = -2;
    private static boolean cacheEnabled = false;
    private static boolean projectLimitReached = false;

    /** @category Licensing */
    public static void setPackageClass(Class<?> packageBase){
        // ApplicationBase.setAppClass passes the application class here on its first call; the id
        // getters and setters use this class to pick their Preferences node.
        packageClass = packageBase;
    }

    public static String getLicenseName(){
	return licenseName;
    }

    public static String getServerName(){
	return hostName;
    }

    public static String getMachineId(){
	return machineId;
    }

    public static int getLicenseFlags(){
	return licenseFlags;
    }

    /**
     * Trial mode takes precedence over the status code, so a trial with code -1 is not reported as
     * unlicensed.
     */
    public static boolean isUnlicensed(){
    	if (isTrialMode()){
    		return false;
    	}
    	return (licenseStatusCode < 0 );
    }

    /** @category Licensing */
    public static String getLicenseId(){
	// In server mode ServerApplication.reloadSettings runs before the system node is read under
	// its server key; otherwise the user node is read. A missing key yields an empty string, and
	// surrounding spaces are trimmed.
	if (AbstractApplication.IsInServerMode()){
	   ServerApplication.reloadSettings();
	   return Preferences.systemNodeForPackage(packageClass).get(SERVER_LICENSE_ID_KEY, "").trim();//$NON-NLS-1$
	}
	return Preferences.userNodeForPackage(packageClass).get(LICENSE_ID_KEY, "").trim();//$NON-NLS-1$
    }

    public static String getTrialLicenseId(){
	return Preferences.userNodeForPackage(packageClass).get(TRIAL_LICENSE_ID_KEY, "").trim();//$NON-NLS-1$
    }

    /**
     * The trial id always goes to the user node, whatever the mode, and is stored untrimmed.
     */
    public static void setTrialLicenseId(String LicenseId){
	Preferences.userNodeForPackage(packageClass).put(TRIAL_LICENSE_ID_KEY, LicenseId);//$NON-NLS-1$
    }

    public static void setLicenseId(String licenseId){
	// Picks node and key exactly as getLicenseId does, so a value stored here is read back in the
	// same mode.
	if (AbstractApplication.IsInServerMode())
	    Preferences.systemNodeForPackage(packageClass).put(SERVER_LICENSE_ID_KEY, licenseId);
	else
	    Preferences.userNodeForPackage(packageClass).put(LICENSE_ID_KEY, licenseId);
    }

    /**
     * Return the license status. In server mode it is derived from the local
     * license, otherwise the status reported by the server is returned.
     *
     * @return the license status
     */
    public static int getLicenseStatus(){
	// In server mode a 32-character id returns STATUS_INVALID before trial mode is checked. A
	// trial with a positive code gives STATUS_LIMITED when more than 45 clients are connected,
	// else STATUS_NOT_FOUND; a code of zero or below gives STATUS_EXPIRED; a non-trial license
	// gives STATUS_OK. Outside server mode the value last stored by updateServerLicense is
	// returned.
	if (AbstractApplication.IsInServerMode()){
	    if (getLicenseId().length()==32) return STATUS_INVALID;
	    else if (isTrialMode()){
		if (licenseStatusCode > 0){
		    if (LicenseManager.isOverClientThreshold())
			return STATUS_LIMITED;
		    else
			return STATUS_NOT_FOUND;//$NON-NLS-1$
		}else{
		    return STATUS_EXPIRED;//$NON-NLS-1$
		}
	    }else{
		return STATUS_OK;
	    }
	}else
	    return serverLicenseStatus;
    }

    public static boolean isLicensed(){
	return licensed;
    }

    public static boolean isTrialMode(){
	return trialMode;
    }

    public static boolean isLimited(){
	return limited;
    }

    public static int getLicenseStatusCode(){
	return licenseStatusCode;
    }

    public static int getLicenseCount(){
	return licenseCount;
    }

    public static int getTrialCount(){
	return trialCount;
    }

    public static boolean isOverClientThreshold() {
	return connectedClients > CLIENT_THRESHOLD;
    }

    /*
     * Sets server license and license status
     * @param serverAccessData
     */
    public synchronized static void updateServerLicense(ServerAccessData serverAccessData) {
	// Every update clears the loaded flag, which only setServerLicenseLoaded sets again. Missing
	// access data or a null license sets the license to null and the status and client IP count to
	// -1.
	serverLicenseLoaded = false;
	if ((serverAccessData != null) && (serverAccessData.GetServerLicense() != null)) {
		serverLicense = serverAccessData.GetServerLicense();
		serverLicenseStatus = serverAccessData.GetServerLicenseStatus();
		connectedClientIPCount = serverAccessData.GetConnectedClientIPCount();
	} else {
	    serverLicense = null;
	    serverLicenseStatus = -1;
	    connectedClientIPCount = -1;
	}
    }

    /*
     * Sets whether the server license has been loaded
     */
    public static void setServerLicenseLoaded(boolean value) {
    	serverLicenseLoaded = value;
    }

    public static int getConnectedClientIPCount() {
  	return connectedClientIPCount;
    }

    public static String getServerLicense() {
	return serverLicense;
    }

    public static boolean isServerLicenseLoaded(){
	return serverLicenseLoaded;
    }

    public static String getSerialNumber(){
	return serialNumber;
    }

    public static int getProjectLimit() {
	return projectLimit;
    }
    /**
     * Sets the project limit.
     *
     * @param fp project limit
     */
    public static void setProjectLimit(int fp){
	projectLimit = fp;
    }

    /**
     * Shows a modal dialog with the localized trial message and a clickable label whose text is
     * the purchase URL; pressing the label opens that URL. Once the dialog is dismissed the
     * application exits with ERROR_18.
     */
    public static void showTrialMessage(java.awt.Window aanBase,
	    String purchaseLicenseUrl) {

	final String productName = LocalizedStrings.getString(AbstractApplication.getResourceBundle(),//$NON-NLS-1$
		"mf.title");//$NON-NLS-1$
	Object[] messageText = new Object[2];
	messageText[0] = LocalizedStrings.format(AbstractApplication.getResourceBundle(),//$NON-NLS-1$
		"newtrial.message", productName);//$NON-NLS-1$
	final String message = purchaseLicenseUrl;
	JLabel jl = new JLabel(message);
	jl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	jl.setForeground(com.evdevel.ui.ThemeColors.BLUE);
	jl.addMouseListener(new MouseAdapter() {
	    @Override
	    public void mousePressed(MouseEvent e) {
		UrlOpener.openUrl(message, false);
	    }
	});
	messageText[1] = jl;
	String title = LocalizedStrings.getString(AbstractApplication.getResourceBundle(),//$NON-NLS-1$
		"newtrial.title");//$NON-NLS-1$
	JOptionPane.showMessageDialog(aanBase, messageText, title,
		JOptionPane.INFORMATION_MESSAGE);
	AbstractApplication.Exit(StatusCodes.ERROR_18);
    }

    public static final int MODE_NONE = 0;
    public static final int MODE_USER = 1;
    public static final int MODE_SERVER = 2;

    protected static final int MIN_DELAY = 5;
    protected static final int SHORT_DELAY = 100;
    protected static final int MEDIUM_DELAY = 500;
    protected static final int LONG_DELAY = 1000;
    protected static final int LOW_LIMIT = 100;
    protected static final int HIGH_LIMIT = 1000;
    protected static final int NOT_SET = -1;

    public static final int UNLIMITED = -1;

    /**
     * While the cache is disabled this returns -2. On the first enabled call with a non-empty
     * serial number the first character of serverLicense is parsed as an integer, so a license
     * beginning with 3 gives 3; a null or empty serial number gives 0. The value is kept until
     * resetLicenseCache.
     */
    public static int getLicenseLevel() {
	if (!cacheEnabled)
	    return -2;
	if (cachedLicenseStatus == -2)
	    if ((serialNumber != null) && (serialNumber.length() != 0))
		cachedLicenseStatus = Integer.parseInt(serverLicense.substring(0, 1));
	    else
		cachedLicenseStatus = 0;
	return cachedLicenseStatus;
    }

    public static void resetLicenseCache() {
	cacheEnabled = false;
	cachedLicenseStatus = -2;
    }

    public static void enableCache() {
	cacheEnabled = true;
    }

    public static void setProjectLimitReached(boolean value) {
	projectLimitReached = value;
    }

	/**
	 * A reached flag is cleared as soon as AbstractApplication.GetProjectsLimit returns -1, the
	 * same value as UNLIMITED.
	 */
	public static boolean isProjectLimitReached() {
		if (projectLimitReached && (AbstractApplication.GetProjectsLimit() == -1))
			projectLimitReached = false;
		return projectLimitReached;
	}
}
