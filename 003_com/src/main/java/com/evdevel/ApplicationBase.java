package com.evdevel;

import com.evdevel.util.ApplicationLogger;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.PatchUpdater;
import com.evdevel.util.suggestions.SuggestionLogger;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * Container for application-wide information.
 *
 * Usage: initially define your application main class (Class<?> appClass). After that the static fields
 * of this class are valid for the life-time of the JVM.
 *
 * The data in this class include:
 * - preferences node
 * - application path
 * - application version
 */
public abstract class ApplicationBase extends GroupThread {
    protected static ApplicationBase instance;

    /**
     * Current logger level for the application
     */
    private static Level currentLevel;

    /**
     * Cache for the user data directory
     *
     * @see #getUserDataDirectory()
     */
    private static String userDataDirCache = null;

    /**
     * Path to the data directory on Mac, relative to the user's home directory.
     */
    private static final String macDataFolder = "Library/Application Support/Examplesoft";

    /**
     * Path to the data directory, relative to the user's home directory.
     * User needs to append that to its home path.
     */
    private static final String windowsDataFolder = "AppData\\Local\\Examplesoft";

    /**
     * Path to the data directory, relative to the user's home directory.
     * User needs to append that to its home path.
     */
    private static final String legacyWindowsDataFolder = "Local Settings\\Application Data\\Examplesoft";

    /**
     * Default linux data folder
     */
    private static final String unixDataFolder = ".examplesoft";

    protected static String jarDirectory;

    /**
     * 20MB
     */
    private static final int logFileSizeLimit = 20 * 1024 * 1024;

    /**
     * Up to 5 log files
     */
    private static final int logFileCount = 5;
    // **************************************************************************
    // diagnose/logging settings
    // **************************************************************************

    /**
     * One logger for all classes
     */
    protected static Logger logger;

    private static SuggestionLogger logBridge;

    protected static FileHandler fileHandler;

    protected static boolean fileLoggingConfigured = false;

    protected static String consoleLevelName;

    protected static String fileLevelName;

    /**
     * A String key for this resource, used to save the log level in the user
     * preferences
     */
    protected static final String logLevelKey = "loglevel";

    /**
     * A String key for the the log file's level
     */
    protected static final String logFileLevelKey = "logfilelevel";

    /**
     * The global log file name, written in the log directory.
     */
    public static final String globalLogFileName = "global.log";

    /**
     * The log level to be used in debug mode
     */
    protected static final String debugConsoleLevel = "FINEST";

    /**
     * The log level to be used in normal mode
     */
    public static final String defaultConsoleLevel = "INFO";

    public static final String defaultFileLevel = "INFO";

    protected static final String debugFileLevel = "FINEST";

    /**
     * The class of the application
     */
    protected static Class<?> appClass;

    /**
     * The user preferences for the application
     */
    protected static Preferences preferences;

    /**
     * The resource bundle used for localized strings
     */
    protected static ResourceBundle resourceBundle;

    /**
     * The locale of the application
     */
    private static Locale locale;

    /**
     * A string key used to store the application language
     */
    public static final String applicationLanguageKey = "ApplicationLanguage";

    /**
     * The code of the application's language
     */
    protected static String languageCode;

    /**
     * The directory where the log files are stored
     */
    protected static String logDirectory;

    /**
     * The package name where this class is located.
     */
    public static final String packageName = "com.evdevel";

    /**
     * The application's working directory
     */
    protected static String workingDirectory;

    /**
     * The name of the preferences key that will store the name of the folder for
     * the Keyword Analysis data
     */
    public static final String keywordDataFolderKey = "KeywordAnalysis.DataFolder";

    /**
     * The name of the folder for the Keyword Analysis data
     */
    public static final String keywordAnalysisName = "KeywordAnalysis";

    public static Logger GetLogger(){
	return logger;
    }

    public static SuggestionLogger getLogBridge() {
	if (logBridge != null)
	    return logBridge;
	// Created lazily and reused; logWarning logs at INFO and logMessage at WARNING, as written.
	logBridge = new SuggestionLogger() {
	    public void logMessage(String m) {
		logger.log(Level.WARNING, m);
	    }

	    public void log(Level level, String m, Throwable t) {
		logger.log(level, m, t);
	    }

	    public void logWarning(String m) {
		logger.log(Level.INFO, m);
	    }

	    public void logError(String m, Throwable t) {
		logger.log(Level.SEVERE, m, t);
	    }

	    public void logInfo(String string) {
		logger.log(Level.INFO, string);
	    }
	};
	return logBridge;
    }

    public static void log(Level level, String msg, Throwable t) {
	// Without a logger the message goes to stderr; t must not be null here, or printStackTrace
	// throws.
	if (ApplicationBase.GetLogger() == null) {
	    System.err.println(level + ":" + msg);
	    t.printStackTrace(System.out);
	    return;
	}
	ApplicationBase.GetLogger().log(level, msg, t);
    }

    public static void log(Level level, String msg) {
	if (ApplicationBase.GetLogger() == null) {
	    System.err.println(level + ":" + msg);
	    return;
	}
	ApplicationBase.GetLogger().log(level, msg);
    }

    public static void log(Level level, String msg, Object param1) {
	if (ApplicationBase.GetLogger() == null) {
	    System.err.println(level + ":" + msg);
	    System.err.println(param1);
	    return;
	}
	ApplicationBase.GetLogger().log(level, msg, param1);
    }

    public static void log(Level level, String msg, Object[] params) {
	if (ApplicationBase.GetLogger() == null) {
	    System.err.println(level + ":" + msg);
	    // params must not be null when no logger is configured.
	    for (int i = 0; i < params.length; i++) {
		System.err.println(params[i]);
	    }
	    return;
	}
	ApplicationBase.GetLogger().log(level, msg, params);
    }

    public static void logEntering(String sourceClass, String sourceMethod) {
	if (ApplicationBase.GetLogger() == null)
	    return;
	ApplicationBase.GetLogger().entering(sourceClass, sourceMethod);
    }

    public static void logExiting(String sourceClass, String sourceMethod) {
	if (ApplicationBase.GetLogger() == null)
	    return;
	ApplicationBase.GetLogger().exiting(sourceClass, sourceMethod);
    }

    public static void addLogHandler(Handler handler) {
	if(GetLogger()==null) return;
	GetLogger().addHandler(handler);
    }

    /**
     * Configure the application logger and the handler writing to the log file.
     * @param initializing Configuring at startup; the default levels are used
     * @param debugMode Log everything at the finest level
     */
    public static void configureLogging(boolean initializing, boolean debugMode) {
	// Runs on every startup call, but only once for later non-startup calls; the first non-startup
	// call sets fileLoggingConfigured so the stored levels are applied a single time.
	if (initializing || !fileLoggingConfigured) {
	    if (!initializing)
		fileLoggingConfigured = true;
	    // in debug mode log everything
	    // otherwise use the level stored in the preferences
	    consoleLevelName = debugMode ? debugConsoleLevel //
		    : (initializing ? defaultConsoleLevel
			    : getPreferences().get(logLevelKey,
				    defaultConsoleLevel)) //
	    ;
	    // Level.parse throws IllegalArgumentException if the stored preference is not a valid
	    // level name.
	    currentLevel = Level.parse(consoleLevelName);
	    // The logger passes everything and filtering is left to the handlers, so the file handler
	    // level decides what reaches the log file.
	    logger.setLevel(Level.FINEST);
	    // Parent handlers are turned off so records are not repeated on the root console handler.
	    logger.setUseParentHandlers(false);
	    // Silence the commons-httpclient logging
	    System.setProperty("org.apache.commons.logging.Log", //$NON-NLS-1$
		    "org.apache.commons.logging.impl.SimpleLog"); //$NON-NLS-1$
	    System.setProperty(
		    "org.apache.commons.logging.simplelog.showdatetime", //$NON-NLS-1$
		    "true"); //$NON-NLS-1$
	    System.setProperty(
		    "org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", //$NON-NLS-1$
		    "off"); //$NON-NLS-1$
	    try {
		// The previous handler is removed and closed before a new one opens the same file, so
		// records are not written twice and the file lock is released.
		if (fileHandler != null) {
		    logger.removeHandler(fileHandler);
		    fileHandler.close();
		}
		String logFile = logDirectory + File.separator
			+ globalLogFileName;
		// Rotates across up to 5 files of 20 MB each (20 * 1024 * 1024 = 20971520 bytes),
		// appending to existing files.
		fileHandler = new FileHandler(logFile, logFileSizeLimit,
			logFileCount, true);
		fileHandler.setFormatter(new AbstractApplication.LogFormatter());
		logger.addHandler(fileHandler);
		// in debug mode log everything to the log file
		// otherwise use the level stored in the preferences
		fileLevelName = debugMode ? debugFileLevel
			: (initializing ? defaultFileLevel
				: getPreferences().get(logFileLevelKey,
					defaultFileLevel));
		Level fileLevel = Level.parse(fileLevelName);
		fileHandler.setLevel(fileLevel);
	    } catch (IOException e) {
		ApplicationBase.log(Level.WARNING,
			LocalizedStrings.getString(ApplicationBase
				.getResourceBundle(),
				"logset.err"), e);//$NON-NLS-1$
	    }
	    PatchUpdater.setLogger(logger);
	    ApplicationLogger.setLogger(logger);
	}
    }

    public static Preferences getPreferences() {
	// appClass must be set first through setAppClass, or userNodeForPackage throws on null.
	if (preferences == null) {
	    preferences = Preferences.userNodeForPackage(appClass);
	}
	try {
	    // A failed sync is ignored and the cached node is returned as is.
	    preferences.sync();
	} catch (BackingStoreException e) {
	    // ignoring it
	}
	return preferences;
    }

    protected static void loadResourceBundle() {
	String name = appClass.getName();
	// Clears the cached locale so GetLocale reads the language preference again before the bundle
	// is loaded.
	locale=null;
        resourceBundle = ResourceBundle.getBundle(name, GetLocale());
    }

    public static ResourceBundle getResourceBundle() {
	if (resourceBundle == null) {
	    // Returns null before setAppClass has been called, so callers must allow for a missing
	    // bundle.
	    if (appClass == null)
		return null;
	    resourceBundle = ResourceBundle.getBundle(appClass.getName(),
		    GetLocale());
	}
	return resourceBundle;
    }

    /**
     * Returns the application locale. On the first run with a user interface
     * the user is asked to select the language.
     */
    public static Locale GetLocale() {
	if(locale!=null)
	    return locale;
	// The language dialog is shown only with a UI and only while no language has been stored.
	if (AbstractApplication.ShowUI()
		&& getPreferences().get(applicationLanguageKey, null) == null) {
	    Hashtable options = new Hashtable();
	    options.put("English", "en");
	    options.put("French", "fr");
	    options.put("German", "de");
	    options.put("Italian", "it");
	    options.put("Spanish", "es");
	    options.put("Polish", "pl");
	    String choices[] = {"English", "French", "German",
		    "Italian", "Spanish","Polish"};
	    // Maps the JVM language code to a display name; getting "en" back would not match any
	    // choice, so the dialog has no valid default selection.
	    String defaultValue = (String)options.get(System.getProperty("user.language"));
	    if(defaultValue==null) {
		defaultValue = choices[0];
	    }
	    String selected = (String)javax.swing.JOptionPane.showInputDialog(null, "Please select your language:", "Language selection", javax.swing.JOptionPane.INFORMATION_MESSAGE, null, choices, defaultValue);
	    // Cancelling the dialog stores "English", which then falls through to the ENGLISH locale
	    // below, because it does not match any code.
	    if(selected==null)
		selected = "English";
	    else
		selected = (String)options.get(selected);
	    getPreferences().put(applicationLanguageKey, selected);
	}
	try {
	    languageCode = getPreferences().get(applicationLanguageKey,//$NON-NLS-1$
		    Locale.ENGLISH.getLanguage());
	} catch (Exception e) {
	    languageCode = Locale.ENGLISH.getLanguage();
	}
	// Any code other than fr, de, it, es or pl resolves to English.
	if (languageCode.compareToIgnoreCase("fr") == 0)//$NON-NLS-1$
	    locale=Locale.FRENCH;
	else if (languageCode.compareToIgnoreCase("de") == 0)//$NON-NLS-1$
	    locale=Locale.GERMAN;
	else if (languageCode.compareToIgnoreCase("it") == 0)//$NON-NLS-1$
	    locale=Locale.ITALIAN;
	else if (languageCode.compareToIgnoreCase("es") == 0)//$NON-NLS-1$
	    locale=new Locale("es");
	else if (languageCode.compareToIgnoreCase("pl") == 0)//$NON-NLS-1$
	    locale=new Locale("pl");
	else
	    locale=Locale.ENGLISH;
	return locale;
    }

    public static void setLocale(Locale locale) {
	ApplicationBase.locale = locale;
    }

    public static String getLanguage2() {
		return getPreferences().get(applicationLanguageKey, Locale.ENGLISH.getLanguage());
	}

    /**
     * Writes only a non-null value that differs from the stored one.
     */
    public static void setLanguage(String language) {
    	String lang = getPreferences().get(applicationLanguageKey, Locale.ENGLISH.getLanguage());
    	if ((language!=null)&&(!lang.equals(language)))
    		getPreferences().put(applicationLanguageKey, language);
    }

    public static Level getLogLevel() {
	return currentLevel;
    }

    /**
     * Set the class for the application
     *
     * @param cmdClass class of the application
     */
    public static void setAppClass(Class<?> cmdClass) {
        // Only the first class set takes effect; later calls are ignored.
        if (appClass == null) {
            appClass = cmdClass;
            // Enable packageClass within LicenseManager
            LicenseManager.setPackageClass(cmdClass);
        }
    }

    public static Class<?> getAppClass() {
	return appClass;
    }

    /**
     * Return the path to a folder inside the user's documents directory.
     *
     * @param folderName name of sub-folder in which file should be located
     *
     * @return the path to that folder
     */
    public static String getUserPath(String folderName) {
        String answer = null;

        // Mac and Windows 6.0 or later use home/Documents, created if missing; if it cannot be
        // created, the home directory is used instead.
        if ((OsDetector.isMac()) ||
            ((OsDetector.isWindows()) && OsDetector.isWindowsVersionAtMost(6.0f))) {
            String dochome = System.getProperty("user.home") + //$NON-NLS-1$
                    File.separatorChar + "Documents"; //$NON-NLS-1$
            final File dochomef = new File(dochome);
            if (!dochomef.exists() || !dochomef.isDirectory()) {
                if (!dochomef.mkdirs())
                    dochome = System.getProperty("user.home"); //$NON-NLS-1$
            }
            answer = dochome + File.separatorChar;
        } else {
            answer = System.getProperty("user.home") + File.separatorChar; //$NON-NLS-1$
            // Older Windows systems use "My Documents"; other systems use the home directory
            // itself.
            if (OsDetector.isWindows())
                answer += "My Documents" + File.separatorChar; //$NON-NLS-1$
        }
        answer += folderName;
        return answer;
    }

    /**
     * Get the directory where the application class is located.
     *
     * Note: this code should be used only for LOG files or other static files.
     * To access preferences, please use Preferences.userNodeForPackage()
     *
     * @return current working directory in local filesystem
     *
     */
    public static String getWorkingDirectory() {
	// Cached after the first success; if the class lookup fails it stays null and the lookup is
	// tried again on the next call.
	if (workingDirectory == null) {
	    final String cannonicalName = appClass.getName();
	    try {
		Class<?> cannonicalClass = Class.forName(cannonicalName);
		ClassLoader loader = cannonicalClass.getClassLoader();
		workingDirectory = PatchUpdater.getJarDirectory(loader);
	    } catch (ClassNotFoundException cnfe) {
		AbstractApplication.log(
			Level.INFO,
			"Failed to get current working directory ", cnfe); //$NON-NLS-1$
	    }
	}
	return workingDirectory;
    }

    public static String getJarDirectory() {
	if (jarDirectory == null) {
	    // Falls back to user.home when no instance exists; the result is cached either way.
	    if (instance != null)
		jarDirectory = instance.BuildSEJarPath();
	    else
		jarDirectory = System.getProperty("user.home");
	}
	return jarDirectory;
    }

    public static String getKeywordDataFolder() {
	// derive the preferences folder for the Keyword Analysis data
	String keywordAnalysisDataFolder = getPreferences().get(
		keywordDataFolderKey, null);
	// On first use this stores the default location under the user's documents, so later calls
	// return a fixed path.
	if (keywordAnalysisDataFolder == null) {
	    final String possibleLocation = getUserPath(keywordAnalysisName);
	    keywordAnalysisDataFolder = getPreferences().get(
		    keywordDataFolderKey, possibleLocation);
	    getPreferences().put(keywordDataFolderKey, keywordAnalysisDataFolder);
	}
	return keywordAnalysisDataFolder;
    }

    /**
     * Update Keyword Analysis data folder preference.
     *
     * @param newPath The new path
     * @return true, if there is a change and false if not
     */
    public static boolean setKeywordDataFolder(String newPath) {
	// The new path is stored even when unchanged; a null newPath makes equals return false.
	boolean change = !getKeywordDataFolder().equals(newPath);
	getPreferences().put(keywordDataFolderKey, newPath);
	return change;
    }

    /**
     * Return the path to the user data directory.
     *
     * @return path to the user data directory
     *
     * @see #userDataDirCache
     */
    public static String getUserDataDirectory() {
	if (userDataDirCache != null) {
	    return userDataDirCache;
	} else {
	    final StringBuffer sb = new StringBuffer(System
		    .getProperty("user.home"));
	    sb.append(File.separator);
	    // The Vista check comes before the general Windows check so newer systems get
	    // AppData\Local.
	    if (OsDetector.isVista()) {
	        sb.append(windowsDataFolder);
	    } else if (OsDetector.isWindows()) {
	        sb.append(legacyWindowsDataFolder);
	    } else if (OsDetector.isMac()) {
	        sb.append(macDataFolder);
	    } else if (OsDetector.isLinux()) {
	        sb.append(unixDataFolder);
	    }

	    File dataDir = new File(sb.toString());
	    // The path is cached only when the directory exists or is created; otherwise the home
	    // directory is returned uncached and creation is tried again next call.
	    if (dataDir.exists() || dataDir.mkdirs()) {
	        userDataDirCache = sb.toString();
	        return userDataDirCache;
	    } else {
	        return System.getProperty("user.home");
	    }

	}
    }

    abstract protected int getBuildNumber();

    /** The database version this program writes (compared with stored databases, sent at server login). */
    abstract protected int getClientDbVersion();

    public abstract String GetApplicationVersion();

    public abstract String GetVersion();

    public abstract String GetPatchVersion();

    public abstract String BuildSEJarPath();
}
