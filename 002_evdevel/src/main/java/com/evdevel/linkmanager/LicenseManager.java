package com.evdevel.linkmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.util.JulianDay;
import com.evdevel.util.ProxySettings;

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
 * Licence state of the link manager. The licence key is kept in the user preferences of the
 * program's package; the state (trial, expiry day, edition, owner) comes only from the answer of
 * the licence server named by the "LicenseServerUrl" setting: "OK" followed by "key=value" lines,
 * or "ERROR". Without a key, or without an answer for it, the program is unlicensed and starts
 * with its trial/registration screens.
 * Licence types (getLicenseType): 0 none, 1 trial, 2 expired, 3 full.
 * Request results: 0 success, -2 the server refused the key, -3 the server could not be reached,
 * -4 the answer could not be read, -5 the proxy refused the authentication.
 */
public class LicenseManager extends com.evdevel.LicenseManager
{
    private static final String SERVER_URL_KEY = "LicenseServerUrl";
    private static final String DEFAULT_SERVER_URL = "http://www.vendor.example/register/linkmanager.php";
    private static final String TRIAL_MODE_KEY = "TrialMode";
    /** Application.Version, the version the key is asked for. */
    private static final String VERSION = "4.3";

    /** The licence record of the last server answer, null when none was received. */
    private static Properties record;
    /** The key the record belongs to. */
    private static String recordKey;
    private static int expiryDay;
    private static int maintenanceDay;
    /** False while the licence state is being changed: save() then keeps nothing. */
    private static boolean updatesEnabled = true;
    private static final String[] EDITIONS = { "Standard", "Professional", "Enterprise" };

    static
    {
        setPackageClass(LicenseManager.class);
    }

    private static Preferences prefs()
    {
        return Preferences.userNodeForPackage(LicenseManager.class);
    }

    private static int today()
    {
        return new JulianDay().GetJulianDay();
    }

    // ------------------------------------------------------------------ licence server

    /**
     * Asks the licence server for the stored key and takes the state from its answer.
     */
    public static void check()
    {
        String key = GetLicenseKey();
        // Without a key the state is cleared and the server is not asked.
        if (key.length() == 0)
        {
            clear();
            return;
        }
        // Any failure, including an unreachable server, drops the previous state and leaves the
        // program unlicensed.
        if (request("verify", key, "", AbstractApplication.GetDefaultProxySettings()) != 0)
            clear();
    }

    /**
     * Registers the given key (a licence or session key) for the owner.
     */
    public static int activate(String key, String owner, ProxySettings proxy)
    {
        int result = request("register", key, owner, proxy);
        // The key is stored only when the server accepted it.
        if (result == 0)
            setLicenseId(key);
        return result;
    }

    /**
     * Asks the licence server for a trial key for the given name and e-mail address; the key of
     * the answer ("id") becomes the stored key.
     */
    public static int requestTrialLicense(String name, String email, ProxySettings proxy)
    {
        // Here the e-mail address goes in the id parameter and the name in the name parameter.
        int result = request("trial", email, name, proxy);
        if (result != 0)
            return result;
        String key = record.getProperty("id", "");
        if (key.length() == 0)
        {
            clear();
            return -4;
        }
        // request() bound the record to the e-mail address; it must name the returned key, or
        // hasRecord() would fail once the key is stored.
        recordKey = key;
        setLicenseId(key);
        setTrialLicenseId(key);
        return 0;
    }

    /**
     * Asks the licence server for the server licence of the given token.
     */
    public static int requestServerLicense(String token, String owner, ProxySettings proxy)
    {
        int result = request("server", token, owner, proxy);
        // The flag follows the result, so a failed request clears it.
        setServerLicenseLoaded(result == 0);
        return result;
    }

    private static int request(String action, String key, String owner, ProxySettings proxy)
    {
        String url;
        try
        {
            // UTF-8 is always supported; the catch only meets the checked exception.
            url = prefs().get(SERVER_URL_KEY, DEFAULT_SERVER_URL) + "?action=" + action
                    + "&id=" + URLEncoder.encode(key, "UTF-8")
                    + "&name=" + URLEncoder.encode(owner == null ? "" : owner, "UTF-8")
                    + "&ver=" + VERSION;
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            return -4;
        }
        HttpClient client = new HttpClient();
        // Socket read timeout in milliseconds: 30 seconds.
        client.getParams().setSoTimeout(30000);
        HttpMethod method;
        try
        {
            // GetMethod rejects a malformed URL (for example a bad LicenseServerUrl setting) with
            // IllegalArgumentException; that counts as unreachable.
            method = new GetMethod(url);
        }
        catch (IllegalArgumentException e)
        {
            return -3;
        }
        // One retry, and none once the request was fully sent.
        method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(1, false));
        if (proxy != null)
            proxy.authenticate(client, method);
        try
        {
            int status = client.executeMethod(method);
            if (status == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED)
                return -5;
            if (status != HttpStatus.SC_OK)
                return -3;
            BufferedReader in = new BufferedReader(new InputStreamReader(method.getResponseBodyAsStream(), "UTF-8"));
            String first = in.readLine();
            if (first == null)
                return -4;
            // After trimming, the first line must start with "OK"; anything else, "ERROR"
            // included, is a refusal.
            if (!first.trim().startsWith("OK"))
                return -2;
            Properties answer = new Properties();
            String line;
            while ((line = in.readLine()) != null)
            {
                int eq = line.indexOf('=');
                // Lines without '=' or with an empty name are skipped; a value may itself hold
                // '=', and a later duplicate wins.
                if (eq > 0)
                    answer.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            // Replaced only after the whole body was read; an IOException part-way keeps the
            // previous record.
            record = answer;
            recordKey = key;
            apply();
            return 0;
        }
        catch (IOException e)
        {
            AbstractApplication.log(Level.INFO, "Licence server not reached: " + e.getMessage());
            return -3;
        }
        finally
        {
            // Runs on every path, the early returns included.
            method.releaseConnection();
        }
    }

    private static void apply()
    {
        expiryDay = intValue("expires");
        maintenanceDay = intValue("maintenance");
        serialNumber = record.getProperty("serial", "");
        licenseName = record.getProperty("name", "");
        licenseType = record.getProperty("edition", "");
        // Expiry 0 means no end, Integer.MAX_VALUE days. Example: expiry day 2460100 and today
        // 2460090 give 10.
        licenseStatusCode = expiryDay == 0 ? Integer.MAX_VALUE : expiryDay - today();
        // Expiry is strict: on the expiry day itself the licence still holds.
        licensed = !isExpired();
    }

    private static int intValue(String key)
    {
        try
        {
            // A missing or non-numeric value reads as 0, that is no end.
            return Integer.parseInt(record.getProperty(key, "0"));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private static void clear()
    {
        record = null;
        recordKey = null;
        expiryDay = 0;
        maintenanceDay = 0;
        licensed = false;
        licenseStatusCode = -1;
        serialNumber = "";
        licenseName = "";
        licenseType = "";
    }

    private static boolean hasRecord()
    {
        // A record counts only for the key it was fetched for; storing another key voids it
        // without a request.
        return record != null && GetLicenseKey().equals(recordKey);
    }

    // ------------------------------------------------------------------ state

    public static String GetLicenseKey()
    {
        return getLicenseId();
    }

    public static String getLicenseKey()
    {
        return GetLicenseKey();
    }

    /** True when the licence server answered for the stored key. */
    public static boolean IsAvailable()
    {
        return hasRecord();
    }

    public static boolean IsTrial()
    {
        return hasRecord() && "1".equals(record.getProperty("trial"));
    }

    public static boolean isTrial()
    {
        return IsTrial();
    }

    public static boolean IsLicenseValid()
    {
        return hasRecord() && licensed;
    }

    public static boolean isLicenseValid()
    {
        return IsLicenseValid();
    }

    public static boolean isExpired()
    {
        return record != null && expiryDay != 0 && expiryDay < today();
    }

    public static int getExpirationDay()
    {
        return expiryDay;
    }

    public static boolean expiresWithin(int days)
    {
        // expiresWithin(7) is true with exactly 7 days left, and also after expiry, when the
        // difference is negative.
        return hasRecord() && expiryDay != 0 && expiryDay - today() <= days;
    }

    public static int getRemainingDays()
    {
        if (!hasRecord())
            return 0;
        // Past expiry reads 0, never negative.
        return expiryDay == 0 ? Integer.MAX_VALUE : Math.max(0, expiryDay - today());
    }

    /** 0 Standard, 1 Professional, 2 Enterprise; -1 without a licence. */
    private static int edition()
    {
        if (!hasRecord())
            return -1;
        for (int i = 0; i < EDITIONS.length; i++)
            if (EDITIONS[i].equalsIgnoreCase(licenseType))
                return i;
        // An unknown or empty edition name is taken as Standard.
        return 0;
    }

    public static String getEditionName()
    {
        int edition = edition();
        return edition < 0 ? "" : EDITIONS[edition];
    }

    public static boolean isProfessional()
    {
        return IsLicenseValid() && edition() >= 1;
    }

    public static boolean isProVersion()
    {
        return isProfessional();
    }

    public static boolean isEnterprise()
    {
        return IsLicenseValid() && edition() == 2;
    }

    public static boolean isTopEdition()
    {
        return isEnterprise();
    }

    /** A purchased licence in force (not a trial). */
    public static boolean isFullVersion()
    {
        return IsLicenseValid() && !IsTrial();
    }

    public static boolean isRegistered()
    {
        return isFullVersion();
    }

    /** The licence is in force (trial or purchased). */
    public static boolean isFeatureEnabled()
    {
        return IsLicenseValid();
    }

    /** The features above the standard edition. */
    public static boolean isFeatureAvailable()
    {
        return isProfessional();
    }

    public static boolean hasReportsFeature()
    {
        return isProfessional();
    }

    public static boolean hasProjectsFeature()
    {
        return isProfessional();
    }

    public static String getLicensee()
    {
        return licenseName == null ? "" : licenseName;
    }

    public static int getDaysLeft()
    {
        return getRemainingDays();
    }

    /** The day (Julian day number) the maintenance ends, 0 when it does not end. */
    public static int getMaintenanceExpiration()
    {
        return maintenanceDay;
    }

    public static boolean isMaintenanceExpired()
    {
        return hasRecord() && maintenanceDay != 0 && maintenanceDay < today();
    }

    public static void refresh()
    {
        ReloadLicense();
    }

    public static void setUpdatesEnabled(boolean value)
    {
        updatesEnabled = value;
    }

    public static boolean isServerLicense()
    {
        // record is not null here: IsLicenseValid() requires hasRecord().
        return IsLicenseValid() && "1".equals(record.getProperty("server"));
    }

    public static int getLicenseType()
    {
        if (!hasRecord())
            return 0;
        if (IsTrial())
            return 1;
        // A trial stays type 1 even after its expiry day.
        return isExpired() ? 2 : 3;
    }

    /** True when the trial data folder was chosen for the trial. */
    public static boolean IsTrialModeSet()
    {
        return prefs().getBoolean(TRIAL_MODE_KEY, false);
    }

    public static boolean useTrialDataFolder()
    {
        return IsTrialModeSet();
    }

    public static void SetTrialMode(boolean value)
    {
        trialMode = value;
        prefs().putBoolean(TRIAL_MODE_KEY, value);
    }

    public static void ReloadLicense()
    {
        resetLicenseCache();
        check();
    }

    /** True when the trial storage was set up for another key than the stored one. */
    public static boolean ShouldReinitialize()
    {
        String trialKey = getTrialLicenseId();
        // No trial key stored means no trial storage bound, so nothing needs redoing.
        return trialKey.length() != 0 && !trialKey.equals(GetLicenseKey());
    }

    /** Binds the trial storage to the stored key and takes the state again. */
    public static void Reinitialize()
    {
        setTrialLicenseId(GetLicenseKey());
        ReloadLicense();
    }

    /** Keeps the key and the trial choice. */
    public static void save()
    {
        // Only the flush is skipped; values already put remain in the preference node.
        if (!updatesEnabled)
            return;
        try
        {
            prefs().flush();
        }
        catch (java.util.prefs.BackingStoreException e)
        {
            AbstractApplication.log(Level.INFO, "Could not save the licence settings", e);
        }
    }
}
