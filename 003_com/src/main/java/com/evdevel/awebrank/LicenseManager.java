package com.evdevel.awebrank;

import com.evdevel.AbstractApplication;
import com.evdevel.util.JulianDay;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.UrlOpener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Licence state of the rank program. The state held by com.evdevel.LicenseManager (licence id,
 * trial mode, status code, project limit ...) is filled from the answer of the licence server:
 * a licence, trial or evaluation request sends the licence id (or the name and e-mail) to the
 * server named by the "LicenseServerUrl" setting; the server answers "OK" followed by
 * "key=value" lines (edition, expiry and maintenance day, trial type, project limit, serial key,
 * owner) or "ERROR". Nothing else sets the state, so without an answer of the licence server the
 * program stays unlicensed.
 * Request results: 0 success, -2 the server refused the id, -3 the server could not be
 * reached, -4 the answer could not be read, -5 the proxy refused the authentication.
 */
public class LicenseManager extends com.evdevel.LicenseManager {

    public static final int EDITION_FREE = 0;
    public static final int EDITION_STANDARD = 1;
    public static final int EDITION_PROFESSIONAL = 2;
    public static final int EDITION_ENTERPRISE = 3;
    public static final int EDITION_SERVER = 4;

    private static final String[] EDITION_NAMES = { "Free", "Standard", "Professional", "Enterprise", "Server" };

    /** Projects the free edition may hold. */
    private static final int FREE_EDITION_PROJECTS = 1;
    /** Active keywords the free edition may check. */
    public static final int FREE_EDITION_QUERIES = 5;

    private static final String SERVER_URL_KEY = "LicenseServerUrl";
    private static final String DEFAULT_SERVER_URL = "http://www.vendor-site.example/register/license.php";
    private static final String LICENSE_VERSION_KEY = "LicenseVersion";
    private static final String LICENSE_MESSAGE_KEY = "LicenseMessage";
    private static final String PREVIOUS_LICENSE_ID_KEY = "PreviousLicenseId";
    private static final String ALTERNATE_PATH_KEY = "UseTrialDataFolder";
    private static final String SERVER_LICENSE_ID_KEY = "Server.License.Id";

    /** The licence record of the last server answer, null when none was received. */
    private static Properties record;
    /** The licence id the record belongs to. */
    private static String recordId;
    /** The raw text of the last server answer. */
    private static String retrievedLicense;

    private static int edition = EDITION_FREE;
    private static int expiryDay;
    private static int maintenanceDay;
    private static int trialType;
    private static boolean trialLicense;
    private static String registrationName = "";
    private static String email = "";
    private static String message = "";
    private static boolean storageEnabled = true;
    private static boolean serverLicensed;
    private static LicenseCheckThread checkThread;

    private static Preferences prefs() {
        return Preferences.userNodeForPackage(Application.class);
    }

    private static String getVersion() {
        return "7.5";
    }

    private static int today() {
        return new JulianDay().GetJulianDay();
    }

    // ------------------------------------------------------------------ licence server requests

    /**
     * Asks the licence server for the licence of the given id.
     */
    public static int requestLicense(String licenseId, String owner, ProxySettings proxy) {
        return request("register", licenseId, "id", licenseId, "name", owner, proxy);
    }

    /**
     * Asks the licence server for the free-edition licence (or, in server mode, the server
     * licence) of the given id.
     */
    public static int requestFreeLicense(String licenseId, String owner, ProxySettings proxy) {
        return request("free", licenseId, "id", licenseId, "name", owner, proxy);
    }

    /**
     * Asks the licence server for a trial licence of the given type.
     */
    public static int requestTrialLicense(String name, String mail, int type, ProxySettings proxy) {
        email = mail == null ? "" : mail;
        return request("trial", null, "name", name, "email", mail + "&type=" + type, proxy);
    }

    /**
     * Asks the licence server for an evaluation licence; extended is 1 when the current
     * licence is to be extended.
     */
    public static int requestEvaluationLicense(String name, String mail, int extended, ProxySettings proxy) {
        email = mail == null ? "" : mail;
        return request("evaluation", null, "name", name, "email", mail + "&extend=" + extended, proxy);
    }

    /**
     * Asks the licence server to let the licence of the given id evaluate another edition.
     */
    public static int requestEvaluatedLicense(String licenseId, int licenseType, ProxySettings proxy) {
        return request("evaluate", licenseId, "id", licenseId, "type", Integer.toString(licenseType), proxy);
    }

    /**
     * Asks the licence server whether the stored licence id is a free-edition licence.
     */
    public static int checkFreeLicense(ProxySettings proxy) {
        String id = getLicenseId();
        return request("checkfree", id, "id", id, "name", registrationName, proxy);
    }

    /**
     * Asks the licence server again for the stored licence id.
     *
     * @return true when the server confirmed a licence that is not expired
     */
    public static boolean verifyLicense() {
        // In server mode the id comes from the system preference node; an empty id gives false
        // without a request.
        String id = AbstractApplication.IsInServerMode() ? getServerLicenseId() : getLicenseId();
        if (id.length() == 0)
            return false;
        int result = request("verify", id, "id", id, "name", registrationName,
                AbstractApplication.GetDefaultProxySettings());
        return result == 0 && isLicenseValid();
    }

    private static int request(String action, String licenseId, String key1, String value1,
            String key2, String value2, ProxySettings proxy) {
        StringBuffer url = new StringBuffer(prefs().get(SERVER_URL_KEY, DEFAULT_SERVER_URL));
        try {
            url.append("?action=").append(action);
            url.append('&').append(key1).append('=').append(URLEncoder.encode(value1 == null ? "" : value1, "UTF-8"));
            // Only the part before the first '&' is encoded; the rest is appended as is, which
            // lets the trial and evaluation requests add "&type=" or "&extend=" parameters.
            url.append('&').append(key2).append('=').append(value2 == null ? "" : value2.indexOf('&') < 0
                    ? URLEncoder.encode(value2, "UTF-8")
                    : URLEncoder.encode(value2.substring(0, value2.indexOf('&')), "UTF-8") + value2.substring(value2.indexOf('&')));
            url.append("&ver=").append(getVersion());
        } catch (java.io.UnsupportedEncodingException e) {
            return -4;
        }

        HttpClient client = new HttpClient();
        // Waits at most 30 seconds (30000 ms) for data from the server.
        client.getParams().setSoTimeout(30000);
        HttpMethod method;
        try {
            method = new GetMethod(url.toString());
        } catch (IllegalArgumentException e) {
            return -3;
        }
        // Retries a failed request once, but not one whose request was already sent completely.
        method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(1, false));
        if (proxy != null)
            proxy.authenticate(client, method);
        try {
            int status = client.executeMethod(method);
            if (status == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED)
                return -5;
            if (status != HttpStatus.SC_OK)
                return -3;
            BufferedReader in = new BufferedReader(new InputStreamReader(method.getResponseBodyAsStream(), "UTF-8"));
            String first = in.readLine();
            if (first == null)
                return -4;
            // Any first line not starting with "OK", "ERROR" included, means the server refused
            // the id; the state is left as it was.
            if (!first.trim().startsWith("OK"))
                return -2;
            StringBuffer text = new StringBuffer();
            Properties answer = new Properties();
            String line;
            while ((line = in.readLine()) != null) {
                text.append(line).append('\n');
                int eq = line.indexOf('=');
                // Lines without '=' or starting with '=' are skipped, and a key sent twice keeps
                // its last value.
                if (eq > 0)
                    answer.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            // Trial and evaluation requests pass no id, so the id must come from the answer;
            // without one nothing is stored and -4 is returned.
            String id = answer.getProperty("id", licenseId);
            if (id == null || id.length() == 0)
                return -4;
            retrievedLicense = text.toString();
            // The record must be set before applyRecord(), which reads it and whose isExpired()
            // checks counts only with a record present.
            record = answer;
            recordId = id;
            // Only an id first issued by the server is stored; a request for a known id leaves the
            // stored id unchanged.
            if (licenseId == null)
                saveLicenseId(id);
            applyRecord();
            return 0;
        } catch (IOException e) {
            AbstractApplication.log(Level.INFO, "Licence server not reached: " + e.getMessage());
            return -3;
        } finally {
            // Runs on every path once the method exists, including the early returns, so the
            // connection is always given back.
            method.releaseConnection();
        }
    }

    // ------------------------------------------------------------------ state

    /**
     * Takes the licence state from the record the server sent for the stored id; without such
     * a record the state is unlicensed.
     */
    public static void reloadLicense() {
        resetLicenseCache();
        String id = AbstractApplication.IsInServerMode() ? getServerLicenseId() : getLicenseId();
        // A record for another id is dropped, so switching ids never keeps the edition or expiry
        // of the old licence.
        if (record == null || id.length() == 0 || !id.equals(recordId)) {
            record = null;
            clearState();
            return;
        }
        applyRecord();
    }

    private static void clearState() {
        licensed = false;
        trialMode = false;
        limited = false;
        licenseStatusCode = -1;
        licenseFlags = 0;
        serialNumber = "";
        edition = EDITION_FREE;
        expiryDay = 0;
        maintenanceDay = 0;
        trialLicense = false;
        trialType = 0;
        licenseName = "";
        licenseType = "";
        setProjectLimit(UNLIMITED);
    }

    private static int intValue(String key, int def) {
        try {
            // A missing key gives the default; a value that is not a number also gives the default
            // instead of failing.
            return Integer.parseInt(record.getProperty(key, Integer.toString(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static void applyRecord() {
        // Clamped to 0..4 so EDITION_NAMES can always be indexed: 7 becomes Server, -1 becomes
        // Free.
        edition = Math.max(EDITION_FREE, Math.min(EDITION_SERVER, intValue("edition", EDITION_FREE)));
        expiryDay = intValue("expires", 0);
        maintenanceDay = intValue("maintenance", 0);
        trialLicense = intValue("trial", 0) == 1;
        trialType = intValue("trialtype", 0);
        serialNumber = record.getProperty("serial", "");
        registrationName = record.getProperty("name", registrationName);
        email = record.getProperty("email", email);
        licenseName = registrationName;
        licenseType = EDITION_NAMES[edition];
        licenseCount = intValue("users", 1);
        // The free edition always gets one project, whatever the server sent as "projects".
        setProjectLimit(edition == EDITION_FREE ? FREE_EDITION_PROJECTS : intValue("projects", UNLIMITED));
        // days left until expiry: the status code, and the expiry day: the flags
        licenseFlags = expiryDay;
        // For example, expiry day 2460010 on day 2460000 gives 10; an expiry day of 0 means none
        // and gives Integer.MAX_VALUE.
        licenseStatusCode = expiryDay == 0 ? Integer.MAX_VALUE : expiryDay - today();
        // isExpired() reads expiryDay, so it must be set above before these lines.
        trialMode = trialLicense && !isExpired();
        limited = intValue("limited", 0) == 1;
        licensed = !isExpired();
    }

    public static boolean hasValidKey() {
        // Only a serial of exactly 32 characters counts as a key.
        return record != null && getSerialKey().length() == 32;
    }

    public static String getSerialKey() {
        return serialNumber == null ? "" : serialNumber;
    }

    public static boolean isLicenseValid() {
        return record != null && licensed;
    }

    public static boolean isExpired() {
        // The expiry day itself still counts as valid; only the day after is expired.
        return record != null && expiryDay != 0 && expiryDay < today();
    }

    public static boolean isTrial() {
        return record != null && trialLicense;
    }

    public static boolean isTrialLicense() {
        return isTrial();
    }

    public static boolean isTrialVersion() {
        return isTrial();
    }

    public static boolean isTrialActive() {
        return isTrial() && !isExpired();
    }

    public static boolean isTrialOver() {
        return isTrial() && isExpired();
    }

    /** True while the trial licence is the only licence this installation had. */
    public static boolean isTrialOnly() {
        return isTrial() && prefs().get(PREVIOUS_LICENSE_ID_KEY, "").length() == 0;
    }

    public static void setTrialMode(boolean value) {
        trialMode = value;
    }

    public static int getTrialType() {
        return trialType;
    }

    public static boolean isWithinDays(int days) {
        // Also true once the licence has expired, since a negative count is at most days.
        return record != null && expiryDay != 0 && expiryDay - today() <= days;
    }

    public static int getDaysLeft() {
        if (record == null)
            return 0;
        // Never negative after expiry; a licence without expiry day gives Integer.MAX_VALUE.
        return expiryDay == 0 ? Integer.MAX_VALUE : Math.max(0, expiryDay - today());
    }

    public static int getRemainingDays() {
        return getDaysLeft();
    }

    public static int getExpirationDay() {
        return expiryDay;
    }

    public static int getExpiryJulianDay() {
        return expiryDay;
    }

    public static boolean hasValidMaintenance() {
        // A maintenance day of 0 means maintenance never ends.
        return record != null && (maintenanceDay == 0 || maintenanceDay >= today());
    }

    /** The julian day the maintenance of the licence ends (0: none or no licence). */
    public static int getMaintenanceDay() {
        return record == null ? 0 : maintenanceDay;
    }

    public static boolean isMaintenanceExpired() {
        return record != null && maintenanceDay != 0 && maintenanceDay < today();
    }

    /** True when this version runs for the first time since the licence state was saved. */
    public static boolean isNewVersion() {
        // The default is the current version, so with no stored version this is false.
        return !getVersion().equals(prefs().get(LICENSE_VERSION_KEY, getVersion()));
    }

    /**
     * Stores the version the licence was last used with and the last server message.
     */
    public static void save() {
        // When storage is off, nothing is written to the preferences.
        if (!storageEnabled)
            return;
        Preferences p = prefs();
        p.put(LICENSE_VERSION_KEY, getVersion());
        p.put(LICENSE_MESSAGE_KEY, message == null ? "" : message);
    }

    public static void setMessage(String text) {
        message = text;
    }

    public static void setStorageEnabled(boolean enabled) {
        storageEnabled = enabled;
    }

    // ------------------------------------------------------------------ editions

    public static int getEdition() {
        return record == null ? EDITION_FREE : edition;
    }

    public static String getEditionName() {
        return EDITION_NAMES[getEdition()];
    }

    public static boolean isFreeEdition() {
        // A running trial of edition 0 is not treated as the free edition, so its limits do not
        // apply.
        return getEdition() == EDITION_FREE && !trialMode;
    }

    public static boolean isStandardEdition() {
        return getEdition() == EDITION_STANDARD;
    }

    public static boolean isEnterpriseEdition() {
        return getEdition() == EDITION_ENTERPRISE;
    }

    public static boolean isServerEdition() {
        return getEdition() == EDITION_SERVER;
    }

    public static boolean isAtLeastStandard() {
        return isLicenseValid() && getEdition() >= EDITION_STANDARD;
    }

    public static boolean isAtLeastProfessional() {
        return isLicenseValid() && getEdition() >= EDITION_PROFESSIONAL;
    }

    public static boolean isEnterpriseOrServer() {
        return isLicenseValid() && getEdition() >= EDITION_ENTERPRISE;
    }

    public static boolean hasEnterpriseLicense() {
        return isEnterpriseOrServer();
    }

    public static boolean hasProfessionalFeatures() {
        return isAtLeastProfessional();
    }

    public static boolean hasAdvancedFeatures() {
        return isEnterpriseOrServer();
    }

    public static boolean hasXmlProjectTransfer() {
        return isAtLeastProfessional();
    }

    public static boolean isSchedulerEnabled() {
        return isAtLeastStandard();
    }

    public static boolean isFtpBookAvailable() {
        return isAtLeastProfessional();
    }

    public static boolean isKeywordResearchAvailable() {
        return isEnterpriseOrServer();
    }

    public static boolean isLocalSettingsAvailable() {
        return isAtLeastProfessional();
    }

    public static boolean isAdwordsPreviewAvailable() {
        return isEnterpriseOrServer();
    }

    /** True when the free edition's limit on active keywords applies. */
    public static boolean isQueryLimitActive() {
        return isFreeEdition();
    }

    /** The number of projects the free edition may hold. */
    public static int getFreeEditionId() {
        return FREE_EDITION_PROJECTS;
    }

    public static int getMaxProjects() {
        int limit = getProjectLimit();
        return limit == UNLIMITED ? Integer.MAX_VALUE : limit;
    }

    // ------------------------------------------------------------------ ids and texts

    public static void saveLicenseId(String licenseId) {
        String old = getLicenseId();
        // The old id is kept only when it is set and differs; it replaces any earlier previous id.
        if (old.length() != 0 && !old.equals(licenseId))
            prefs().put(PREVIOUS_LICENSE_ID_KEY, old);
        setLicenseId(licenseId);
    }

    public static void storeLicenseId(String licenseId) {
        saveLicenseId(licenseId);
        reloadLicense();
    }

    public static void setLicenseKey(String licenseId) {
        saveLicenseId(licenseId);
    }

    public static boolean hasPreviousKey() {
        return prefs().get(PREVIOUS_LICENSE_ID_KEY, "").length() != 0;
    }

    /** Goes back to the licence id used before the current one. */
    public static void applyPreviousKey() {
        String previous = prefs().get(PREVIOUS_LICENSE_ID_KEY, "");
        if (previous.length() == 0)
            return;
        // Removed before the switch and set with setLicenseId() instead of saveLicenseId(), so the
        // current id is not kept as previous and only one step back is possible.
        prefs().remove(PREVIOUS_LICENSE_ID_KEY);
        setLicenseId(previous);
        verifyLicense();
    }

    public static String getServerLicenseId() {
        // Read from the system node, not the user node, so all users of the machine share it;
        // surrounding blanks are removed.
        return Preferences.systemNodeForPackage(Application.class).get(SERVER_LICENSE_ID_KEY, "").trim();
    }

    public static void setServerLicensed(boolean value) {
        serverLicensed = value;
        setServerLicenseLoaded(value);
    }

    public static boolean isUseAlternatePath() {
        return prefs().getBoolean(ALTERNATE_PATH_KEY, false);
    }

    public static void setUseAlternatePath(boolean value) {
        prefs().putBoolean(ALTERNATE_PATH_KEY, value);
    }

    public static String getRetrievedLicense() {
        return retrievedLicense;
    }

    /** The licence id the last server answer was for. */
    public static String getRetrievedLicenseId() {
        return recordId == null ? "" : recordId;
    }

    public static String getRegistrationKey() {
        return getLicenseId();
    }

    public static String getRegistrationName() {
        return registrationName;
    }

    public static String getEmail() {
        return email;
    }

    public static String getRegisteredEmail() {
        return email;
    }

    public static String getServerEmail() {
        return record == null ? "" : record.getProperty("serveremail", email);
    }

    /** Text for the window title: the edition and, for a trial, "Trial". */
    public static String getLicenseText() {
        if (record == null)
            return "";
        return getEditionName() + (isTrial() ? " Trial" : "");
    }

    public static String getLicenseDescription() {
        if (record == null)
            return "";
        StringBuffer text = new StringBuffer(getLicenseText());
        if (expiryDay != 0)
            text.append(" (").append(getDaysLeft()).append(" days)");
        return text.toString();
    }

    /** What the update check sends about a full licence. */
    public static String getLicenseInfo() {
        return "id=" + getLicenseId() + "&edition=" + getEdition();
    }

    /** What the update check sends about a trial licence. */
    public static String getTrialInfo() {
        return "trial=" + getTrialLicenseId() + "&type=" + trialType;
    }

    /**
     * Opens the given page (a purchase or upgrade page) and takes the licence state again from
     * the licence server when the stored licence id changed meanwhile.
     */
    public static void updateLicenseIfChanged(String url) {
        String before = getLicenseId();
        UrlOpener.openUrl(url, false);
        // The server licence is checked again even when the id did not change.
        if (!before.equals(getLicenseId()) || serverLicensed)
            verifyLicense();
    }

    /**
     * Starts the server's daily licence check: the server licence is asked from the licence
     * server once a day, and the state is cleared when it no longer answers OK.
     */
    public static synchronized void startLicenseCheck() {
        // Synchronized with this test so that at most one check thread is started.
        if (checkThread != null)
            return;
        checkThread = new LicenseCheckThread();
        checkThread.start();
    }

    private static class LicenseCheckThread extends Thread {
        LicenseCheckThread() {
            super("LicenseCheck");
            // A daemon thread so it does not keep the program from exiting.
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                boolean ok = verifyLicense();
                // Set before the state is cleared, so the server flag follows the last answer even
                // when the request failed.
                setServerLicensed(ok);
                if (!ok)
                    clearState();
                try {
                    // 24 hours: 86,400,000 ms; an interrupt during the wait ends the check.
                    Thread.sleep(24L * 60 * 60 * 1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
