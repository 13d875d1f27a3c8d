/*
 * Holds the process-wide state shared by the primary and secondary applications, mostly as static
 * fields behind static getters: the registered instance, application storage, preferences, logger,
 * locale and bundle, data-folder and server settings, and mail settings. Static wrappers forward
 * to abstract methods on currentInstance, so a subclass instance must be registered before they
 * are used. Construction installs an exception-reporting thread group, an event queue and a
 * buffering System.err. Updates connect on a ConnectionThread, then download jars on an
 * UpdateThread under a file lock while dialogs poll shared flags. Connection failures loop through
 * modal dialogs until the user picks a working server, the local folder or exit.
 */
package com.evdevel;

import com.evdevel.awrserver.support.Logger2;
import com.evdevel.awrserver.support.ServerDataFolder;
import com.evdevel.mail.MailSettings;
import com.evdevel.model.MultipleUpdate;
import com.evdevel.model.ProjectUpdate;
import com.evdevel.model.ServerConnector;
import com.evdevel.model.SessionManager;
import com.evdevel.model.UpdateLogInfo;
import com.evdevel.project.ExternalStorage;
import com.evdevel.project.Project;
import com.evdevel.project.UpdateStamps;
import com.evdevel.project.UrlHasher;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.scheduler.PortableScheduler;
import com.evdevel.scheduler.WindowsScheduler;
import com.evdevel.templates.ReportOptions;
import com.evdevel.templates.SchedulerTemplateBase;
import com.evdevel.ui.CredentialsDialog;
import com.evdevel.ui.ErrorDialog;
import com.evdevel.ui.NumberParser;
import com.evdevel.ui.OptionDialog;
import com.evdevel.ui.SeparatorPanel;
import com.evdevel.ui.ViewSettings;
import com.evdevel.ui.WindowUtils;
import com.evdevel.ui.users.UserSwitchDialog;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.BrowserOpener;
import com.evdevel.util.ConfirmDialog;
import com.evdevel.util.Crypto;
import com.evdevel.util.DateFormatter;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LogUtils;
import com.evdevel.util.Message;
import com.evdevel.util.NetworkUtils;
import com.evdevel.util.OvertureRequestConfigurer;
import com.evdevel.util.PlatformCheck;
import com.evdevel.util.SearchEngineLoader;
import com.evdevel.util.StringUtils;
import com.evdevel.util.UserProfile;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.xml.transform.TransformerFactory;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * This class implements the basic functionality common to primary and secondary
 * applications. It serves also as a gateway to accommodate both primary and 
 * secondary application functionality.
 */
public abstract class AbstractApplication extends BaseThread 
{
	/**
	 * Package name for primary application class.
	 */
	public static final String APP_PACKAGE = "com.evdevel";
	
	/** Name of the global Log file. 
	 */
	public static final String GLOBAL_LOG_FILE = "global.log";
	
	/**
	 * UTF-8 encoding signature. It can be used for methods that 
	 * accept <em>encoding</em> parameters.  
	 */
	public static final String ENCODING_UTF8 = "UTF-8";
	
	public static String dataFolder = "/data";

	/**
	 * Preference key read by isLocalDataFolder with default true, so a fresh install works on the
	 * local data folder until setLocalDataFolder(false) stores otherwise.
	 */
	public static final String DATA_FOLDER_IS_LOCAL_KEY = "DataFolder.IsLocal";

	/**
	 * Preference keys for the remote server host and port. SetApplicationServer writes both;
	 * GetApplicationServer falls back to localhost and GetApplicationServerPort to the
	 * type-dependent default port.
	 */
	public static final String DATA_FOLDER_SERVER_KEY = "DataFolder.Server";

	public static final String DATA_FOLDER_PORT_KEY = "DataFolder.Port";
	
	/** Typical name of data folder server configuration file */
	public static final String SERVER_XML_FILE = "server.xml";

	public static final String PARSE_EXCEPTION_PAGE = "ParseExceptionPage.html";

	/**
	 * Cleared when the application exits.
	 */
	protected static boolean showUIFlag = true;

	/**
	 * TimingRecord entries for writeTimingLog. The first entry's endTime serves as time zero, and
	 * that entry itself is not printed.
	 */
	public static ArrayList timingRecords = new ArrayList();

	/**
	 * When set, Quit writes the timing records to a fixed file path before logging the exit.
	 */
	public static boolean timingEnabled = false;

	public static final int CONNECT_TIMEOUT = 10000;

	public static final int RETRY_DELAY = 500;

	
	// threading and exception handling
	public static ThreadGroup threadGroup = null;
	/**
	 * Set by SetUIDefaults on pre-modern Windows to the MenuItem.margin insets with the left side
	 * forced to -8; it stays null on other platforms.
	 */
	public static Insets menuItemMargin = null;
	
	/**
	 * Name of data folder where Application data files are stored.
	 */
	public static final String DATA_FOLDER_NAME = "data";
	
	/**
	 * Name of backup folder where Application backup files are stored.
	 */
	public static final String BACKUP_FOLDER_NAME = "backup";
	
	/**
	 * String containing the path to the application folder
	 */
	protected static String applicationFolder;
	/**
	 * Application resource bundle used for localization.
	 */
	protected static ResourceBundle resourceBundle;
	/**
	 * The ISO language code used for localization, English if not specifed.
	 */
	protected static String languageCode = null;
	
	/**
	 * Type of the running application: primary (TYPE_PRIMARY) 
	 * or secondary (TYPE_SECONDARY).
	 */
	protected static int applicationType;
	
	/**
	 * Static field containing the Logger instance used for messaging to the
	 * log file and the screen
	 */
	protected static Logger logger;

	/** 
	 * Static field containing the File handler instance for the Logger
	 */
	protected static FileHandler logFileHandler;

	/**
	 * Marks that SetUpLogger has run once outside first-time mode; later calls that are not
	 * first-time calls then return at once.
	 */
	protected static boolean logSetUp = false;
	
	/**
	 * Logging level for displaying messages on the screen.
	 * It is set using Preferences.
	 */
	protected static String uiLogLevelName;

	/**
	 * Logging level for writing messages to file.
	 * It is set using Preferences.
	 */
	protected static String logFileLevelName;

	/**
	 * Preference keys for the screen and file log level names. SetUpLogger reads them only outside
	 * first-time mode and outside debug mode.
	 */
	protected static final String LOG_LEVEL_KEY = "loglevel";
	
	protected static final String LOG_FILE_LEVEL_KEY = "logfilelevel";
	
	/**
	 * Platform-specific line separator ('\r\n' or '\r' or '\n').
	 */
	public static final String LINE_SEPARATOR = 
		System.getProperty("line.separator");


	/** 
	 * Static field containing the instance of the current project.
	 */
	 protected static Project currentProject;


	/**
	 * The application storage.
	 */
	 protected static ApplicationStorage applicationStorage = null;

	/**
	 * Level names used in place of the preferences when SetUpLogger is asked for debug output, for
	 * both the screen level and the file handler.
	 */
	protected static final String DEBUG_LOG_LEVEL = "FINEST";
				
	public static final String LOG_LEVEL_INFO = "INFO";
	
	/**
	 * Level used for both screen and file when no preference is stored, and for every first-time
	 * logger setup.
	 */
	public static final String DEFAULT_LOG_LEVEL = LOG_LEVEL_INFO;
	
	protected static final String FILE_DEBUG_LOG_LEVEL = "FINEST";


	/**
	 * Instance of the class of the current running application (primary or
	 * secondary).
	 */
	private static Class instanceClass;

	/**
	 * Created lazily by GetPreferences from the package node of instanceClass, so SetInstanceClass
	 * must have run before the first call.
	 */
	private static Preferences preferences;

	/** Command line argument used to start application in default java look and feel mode. */
	protected static final String DEFAULT_LAF_ARG = "-defaultjavalookandfeel";

	/**
	 * Forces SetUIDefaults to choose the cross-platform look and feel regardless of the stored
	 * preference.
	 */
	protected static boolean useDefaultJavaLookAndFeel = false;
	
	/** Report legend percent key*/
	public static final String REPORT_LEGEND_PERCENT_KEY = "ReportLegendPercent";

	/** Default report legend percent */
	public static final int REPORT_LEGEND_PERCENT_DEFAULT = 25;

	/** Application language, set by Preferences*/
	public static final String APPLICATION_LANGUAGE_KEY = "ApplicationLanguage";
	
	/** Number of yahoo developer api key to store*/
	protected static final String YAHOO_API_KEY_NUMBER_KEY = "Application.YahooAPIKeyNumber";
	/** Yahoo developer api key to store*/
	protected static final String YAHOO_API_KEY_KEY = "Application.YahooApi";
	
	/** Number of google developer api key to store*/
	protected static final String GOOGLE_API_KEY_NUMBER_KEY = "Application.GoogleAPIKeyNumber";
	/** Google developer api key to store*/
	protected static final String GOOGLE_API_KEY_KEY = "Application.GoogleApi";

	/** Use cross-platform laf instead of platform specific (default is platform specific) */
	private static String USE_CROSS_PLATFORM_LF_KEY = 
		"AbstractApplication.kUseCrossPlatformLF";
	
	/** Use cross platform (metal) look and feel, instead of os specific, by default. */
	private static boolean DEFAULT_CROSS_PLATFORM_LF = false; // OS specific LF by default
	
	/**
	 * Built lazily by GetDateFormatter from whatever application storage is set at the first call;
	 * it is kept afterwards even when the storage is closed or replaced.
	 */
	private static DateFormatter dateFormatter;
	
	/** Working folder path. */
	protected static String workingFolder;
	
	/** Flag signalling that the application quit */
	protected static boolean exitRequested = false;

	/** Styles folder constant */
	public static final String STYLES_FOLDER = "styles";
	
	
	 /** Last Update Default CSS Styles preference key */
	 private static final String LAST_UPDATE_CSS_STYLES_KEY = 
		 "AbstractApplication.kLastUpdateCSSStyles";
	
	
	/**
	 * Set by ConnectionThread once update info has been loaded, or by the cancel button of the
	 * server wait dialog. runUpdateFlow polls it, and the delayed dialog thread checks it before
	 * showing the dialog.
	 */
	private boolean serverConnectionDone;
	/**
	 * Set by the cancel button of the search-engine wait dialog. It ends runUpdateFlow's wait for
	 * SearchEngineLoader and stops the splash dialog from being shown after its delay.
	 */
	private boolean connectionCancelled;
	/**
	 * Result of NetworkUtils.fetchUpdateInfo. startUpdateThread downloads only when elements 0 and
	 * 1 are both non-null; element 0 is passed to the jar update check, and both elements fill the
	 * progress dialog's message.
	 */
	protected String[] emailAndServerInfo;
	/**
	 * Reused across update runs: startUpdateThread creates it once and later only resets its
	 * progress and hides the another-download notice.
	 */
	private DownloadProgressDialog updateDialog;
	/**
	 * The server-step dialog comes from DisplayConnectionDialog and the search-engine-step dialog
	 * from showSplashConnection; each is created hidden and shown only after a three-second delay.
	 */
	private ConnectionWaitDialog connectionDialog;
	private ConnectionWaitDialog splashDialog;
	/**
	 * Content-Length of the most recent download, or -1 while none has been seen. downloadJar
	 * posts progress only while this is positive.
	 */
	private int downloadSize = -1;
	/**
	 * Application storage key for the close-when-done checkbox of the progress dialog; it reads as
	 * true when nothing is stored.
	 */
	public static final String CLOSE_UPDATE_DIALOG = "CloseUpdateDialog";
	public static final boolean ALWAYS_TRUE = true;
	/**
	 * Governs every dialog, splash and progress window in this class. When false, update threads
	 * run inline on the calling thread, and connection failures exit instead of asking.
	 */
	protected static boolean showUIEnabled = true;
	/**
	 * Timeouts in milliseconds, passed to HttpClient in downloadStream and to every NetworkUtils
	 * fetch made by the update code.
	 */
	public static final int CONNECTION_MANAGER_TIMEOUT = 60000; // timeout for connection management
	public static final int SOCKET_TIMEOUT = 30000; // timeout for connections
	/**
	 * Set by initDataFolder when the application folder had to be created. It is read through
	 * GetFirstTime and cleared by ResetFirstTime.
	 */
	protected static boolean firstTime = false;

	/**
	 * Class name of the factory that TransformerFactory.newInstance returned on the first
	 * SetTransformer call, or the default class name if that call gave null.
	 */
	public static String transformerFactoryName; // set by method SetTransformer()
	public static final String DEFAULT_TRANSFORMER_FACTORY = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";
	public static final String TRANSFORMER_FACTORY_PROPERTY = "javax.xml.transform.TransformerFactory";
	
	// flags if the TransformerFactory was already set
	private static boolean transformerSet = false;
	
	/**
	 * Relative folders under the user's home used by GetAppJarFolder, one for each platform family
	 * it recognizes.
	 */
	private static final String MAC_DATA_FOLDER_PATH = "Library/Application Support/AppVendor";
	private static final String WINDOWS_VISTA_DATA_FOLDER_PATH = "AppData\\Local\\AppVendor";
	private static final String WINDOWS_XP_DATA_FOLDER_PATH = "Local Settings\\Application Data\\AppVendor";
	private static final String LINUX_DATA_FOLDER_PATH = ".appvendor";
	
	/** Folder used to store jar files and other application data */
	private static String appJarFolder;
	
	/** Path of the folder that contains the base jar and additional jars */
	protected static String seJarPath;
	
	/**
	 * Parsed by SetUpLogger from uiLogLevelName and exposed through GetUILogLevel; the logger and
	 * its file handler do not use it.
	 */
	private static Level uiLogLevel;
	
	/**
	 * Cached by GetLocale. SetLocale replaces it, and loadResourceBundle clears it so the language
	 * preference is read again.
	 */
	private static Locale locale;
	
	/**
	 * Created on first use by GetBrowserOpener with the resource bundle in effect at that moment.
	 */
	private static BrowserOpener browserOpener;
	
	/** Singleton pattern, one and only instance of this class */
	protected static AbstractApplication currentInstance = null;
	
	// collects System.err output when not in IDE mode
	public final static StringBuffer consoleBuffer = new StringBuffer();
	
	/**
	 * Current user and access group. HasRight dereferences the group directly, so
	 * SetUserAccessGroup must run before any rights check.
	 */
	private static UserProfile userProfile;
	private static AccessGroup userAccessGroup;

	/**
	 * Values compared against applicationType, for example to choose the default server port and
	 * the dialog images.
	 */
	public final static int TYPE_PRIMARY = 0;

	public final static int TYPE_SECONDARY = 1;

	static {
		// Loads the native scheduler library on Windows only, when the class initializes. The
		// native task methods declared below depend on it; calling them without the library throws
		// UnsatisfiedLinkError.
		if (PlatformCheck.isWindows()) {
			System.loadLibrary("scheduler");
		}
	}

	/**
	 * Exit codes used when there is no UI and either the remote server is unreachable or the local
	 * data folder cannot be used.
	 */
	private static final int SERVER_EXIT_CODE = -11; // exit code when the server cannot be reached

	private static final int LOCAL_EXIT_CODE = -12; // exit code for local
													// connection failure
	
	public static final String BACKUP_FOLDER_KEY = "backupfolder";
	/**
	 * Application storage keys for the quick actions panel state; both read as true when nothing
	 * is stored.
	 */
	public final static String QUICK_ACTIONS_MAXIMIZED_KEY = "QuickActionsMaximized";
	
	public final static String QUICK_ACTIONS_EXPANDED = "QuickActionsExpanded";
	
	/** 
	 * Mail settings used for servicing the incoming mail from projects.
	 */
	private static MailSettings getMailSettings;
	
	/** Key for POP3 server */
	public static final String POP3_SERVER_KEY = "Email.POP3Server";
	
	/** Key for POP3 port */
	public static final String POP3_PORT_KEY = "Email.POP3Port";
	
	/** Key for pop3 user name */
	public static final String POP3_USER_NAME_KEY = "Email.POP3UserName";
	
	/** Key for pop3 user password */
	public static final String POP3_USER_PASS_KEY = "Email.POP3UserPass";
	
	/** Key for POP3 email protocol */
	public static final String POP3_PROTOCOL_KEY = "Email.POP3Protocol";
	
	/** Key for POP3 secure connection */
	public static final String POP3_USE_SECURE_KEY = "Email.POP3UseSecure";
	
	
	/**
	 * Contact mail settings, built lazily by GetMailContactSettings and cached until
	 * ResetContactGetMailSettings clears them.
	 */
	private static MailSettings getMailContactSettings;
	
	/** Key for POP3 server used for contacts */
	public static final String POP3_CONTACT_SERVER_KEY = "Email.POP3ContactServer";

	/** Key for POP3 port used for contacts */
	public static final String POP3_CONTACT_PORT_KEY = "Email.POP3ContactPort";
	
	/** Key for POP3 email protocol used for contacts */
	public static final String POP3_CONTACT_PROTOCOL_KEY = "Email.POP3ContactProtocol";
	
	/** Key for pop3 user name used for contacts */
	public static final String POP3_CONTACT_USER_NAME_KEY = "Email.POP3ContactUserName";
	
	/** Key for pop3 user password used for contacts */
	public static final String POP3_CONTACT_USER_PASS_KEY = "Email.POP3ContactUserPass";
	
	/** Key for POP3 secure used for contacts */
	public static final String POP3_CONTACT_SECURE_KEY = "Email.POP3ContactSecure";
	
	
	/** Key for POP3 server used for projects */
	public static final String POP3_PROJECT_SERVER_KEY = "Email.POP3ProjectServer";

	/** Key for POP3 port used for projects */
	public static final String POP3_PROJECT_PORT_KEY = "Email.POP3ProjectPort";

	/** Key for POP3 email protocol used for projects */
	public static final String POP3_PROJECT_PROTOCOL_KEY = "Email.POP3ProjectProtocol";
	
	/** Key for POP3 user name used for projects */
	public static final String POP3_PROJECT_USER_NAME_KEY = "Email.POP3ProjectUserName";

	/** Key for POP3 pass used for projects */
	public static final String POP3_PROJECT_USER_PASS_KEY = "Email.POP3ProjectUserPass";

	/** Key for POP3 secure used for projects */
	public static final String POP3_PROJECT_SECURE_KEY = "Email.POP3ProjectSecure";
	

	/**
	 * Key used both in the preferences and in application storage. GetKeywordAnalysisDataFolder
	 * copies the storage value into the preferences the first time it is needed.
	 */
	private static final String KEYWORD_ANALYSIS_DATA_FOLDER_KEY = "KeywordAnalysis.DataFolder";
	
	/**
	 * Created on first registration; AddEmailsChangedListener rejects any listener that is already
	 * in it.
	 */
	private static ArrayList emailListeners = null;
	/**
	 * A single listener slot: SetSendEmailListener replaces any earlier listener instead of adding
	 * to it.
	 */
	private static EmailSendListener sendEmailListener;
	private static final String EXPANDED_MESSAGE_PANEL_KEY = "ExpandedMessagePanel";
	
	/**
	 * Set by checkRemoteConnection, and by the failure handlers when the user changes the mode.
	 * The log formatter marks remote sessions with R.
	 */
	private static boolean remoteDatabaseAccess = false;
	
	public final static String REMOTE_CONNECTION_KEY = "Remote.Connection";
	public final static boolean ENABLED_BY_DEFAULT = false;
	public final static int MODE_DEFAULT = 0;
	public final static int MODE_LOCAL = 1;
	public final static int MODE_REMOTE = 2;
	private final static int MODE_PRIVATE_0 = 0;
	private final static int MODE_PRIVATE_1 = 1;
	private final static int MODE_PRIVATE_2 = 2;
	public final static int OPTION_0 = 0;
	public final static int OPTION_1 = 1;
	
	/** Key for the views default display text preference */
	public final static String VIEWS_DISPLAY_TEXT_KEY = "Views.DisplayText";
	
	public final static boolean ENABLED = true;
		
	protected static com.evdevel.templates.SchedulerTemplate updateSchedulerTemplate;
	protected static String updateList;
	
	/**
	 * Set together by SetInstallPatch. Exit consults them to open or unpack the patch before the
	 * process ends.
	 */
	private static boolean installPatchPending = false;
	private static String installPatchPath = null;
	
	/** Key of the preference telling whether Monday is the first day of the week in month views. */
	private static final String MONDAY_FIRST_DAY_KEY = "MondayFirstDayOfMonth";
	
	/** Preference key used to store path of newest patch file for specific application and version. */ 
	public static final String PATCH_FILE_PATH = "PatchFilePath";
	
	/** Print only year and month, used in print settings */
	private static final String SHOW_ONLY_YEAR_MONTH_PRINTABLE_KEY = "ShowOnlyYearMonthPrintable";
	
	private static final boolean CROSS_CHECK_DISABLED = false;
	
	/**
	 * Storage key and default for UseDTDInXML, so the option is off unless it has been stored.
	 */
	private static final String USE_DTD_IN_XML_KEY = "UseDTDInXML";
	private static final boolean USE_DTD_DEFAULT = false;

	public abstract void CheckAndUnpackDemo();

	public static int GetApplicationType() {
		return applicationType;
	}

	public abstract String GetGlobalReportsPath(String name);

	/**
	 * Forwards to the registered instance; currentInstance must be set or this throws
	 * NullPointerException, as do the other static forwarders below.
	 */
	public static void StartServerRegistration() {
		currentInstance.StartServerRegistrationWizard();
	}

	public abstract void StartServerRegistrationWizard();

	public abstract int GetServerLicenseFromWebServer(String serverName);

	public static int GetServerLicenseFromWeb(String serverName) {
		return currentInstance.GetServerLicenseFromWebServer(serverName);
	}
	
	
    /**
     * Lets callers without an instance reference get the subclass's report options for a database
     * version.
     */
    public final static ReportOptions CreateReportTemplateInstance(int dbVersion)
    {
        return currentInstance.createReportTemplate(dbVersion);
    }

    
    protected abstract ReportOptions createReportTemplate(int dbVersion);

    
    public final static Vector GetProjectDays(String name, UrlHasher urlHasher)
    {
        return currentInstance.getProjectDays(name, urlHasher);
    }

    
    protected abstract Vector getProjectDays(String projectName, UrlHasher urlHasher);
    
    
    public final static ExternalStorage GetExternalApplicationStorageInstance(String filename) 
    throws ApplicationException 
    {
        return currentInstance.getExternalStorage(filename);
    }
    
    
    protected abstract ExternalStorage getExternalStorage(String filename) throws ApplicationException;
    
    
    /**
     * Reads the preference from the package node of instanceClass with default false, so the
     * system look and feel is chosen unless the user opted in.
     */
    public static boolean UseCrossPlatformLF()
    {
        Preferences prefs = Preferences.userNodeForPackage(instanceClass);
        boolean useXplatLf = prefs.getBoolean(USE_CROSS_PLATFORM_LF_KEY, DEFAULT_CROSS_PLATFORM_LF);
        return useXplatLf;
    }
    
    
	/**
	 * Writes to the same preference node and key that UseCrossPlatformLF reads; SetUIDefaults
	 * picks up the new value the next time it runs.
	 */
	public static void SetUseCrossPlatformLF(boolean useXplatLf)
	{
		Preferences prefs = Preferences.userNodeForPackage(instanceClass);
		prefs.putBoolean(USE_CROSS_PLATFORM_LF_KEY, useXplatLf);
	}
    
    
    /**
     * Re-saves existing scheduler tasks through the current installation. Nothing happens in IDE
     * mode or when there are no tasks. With local storage available the tasks are reloaded
     * directly; otherwise the user is asked first, and only a Yes (choice 0) reloads them.
     */
    public void UpdateSchedulerTasksPaths()
    {
		if (IsInIDEMode())
			return;

		Collection tasks = null;
        if (PlatformCheck.isWindows())
        {
            // Task names come from the native Windows scheduler on Windows and from the portable
            // scheduler elsewhere.
            tasks = WindowsScheduler.getTaskNames();
        }
        else
        {
	        tasks = PortableScheduler.getTaskNames();
        }
    	if (tasks == null || tasks.size() == 0)
    		return;

		// Local storage that is available needs no confirmation, so the tasks are reloaded without
		// a dialog.
		if (!IsRemoteDatabaseAccess() && ApplicationStorage.isAvailable())
		{
		    loadSchedulerTasks(tasks);
			return;
		}			
		
		// The helper returns 0 for Yes and 1 for No. A dialog closed without pressing a button
		// leaves choice at its initial 0, which counts as Yes here.
		ReplacePathDialogHelper dialogHelper = new ReplacePathDialogHelper();
		int replaceTasks = dialogHelper.show();		
		if (replaceTasks == 0)
		{
			loadSchedulerTasks(tasks);
		}			
    }
    
    
    /**
     * Rebuilds and saves a scheduler template for every task name. On Windows this needs a user
     * and a password: a saved encrypted password is used when SchedulerSave is on, otherwise the
     * credentials dialog asks. Cancelling that dialog stops the method before any task is saved.
     */
    private void loadSchedulerTasks(Collection tasks)
    {
        if (tasks == null)
        	return;

        String user = null;
        String pass = null;
        
        if (PlatformCheck.isWindows())
        {
            Preferences prefs = Preferences.userNodeForPackage(GetInstanceClass());
            // SchedulerSave, SchedulerUser and SchedulerP are preference keys on the instance
            // class's node; the user name defaults to the account running the JVM.
            boolean save = prefs.getBoolean("SchedulerSave", false);
            user = prefs.get("SchedulerUser", System.getProperty("user.name"));
            if (save)
            {
                String p = prefs.get("SchedulerP", "");
                // An empty stored password counts as none. A decryption failure is only logged and
                // leaves pass null, so the credentials dialog is shown next.
                if (p.length() > 0)
                {
                    try {
                        pass = Crypto.decrypt(p);
                    }
                    catch(Exception e) {
                            Log(Level.INFO,   Message.Arg(resourceBundle, "decryption.error"), e);
                    }
                }
            }
            
            if (pass == null)
            {
	            CredentialsDialog frame = new CredentialsDialog();
	            frame.showDialog(null);
	            if (!frame.isConfirmed())
	                return;
	            
	            user = frame.getUserName();
	            pass = frame.getPassword();
            }
        }
        
        Iterator j = tasks.iterator();
        while (j.hasNext())
        {
            String taskName = (String) j.next();
            // The task id fills the id parameter and the task index the dbVersion parameter.
            // Because on is true, LoadSchedulerTemplate returns a template for every task here.
            int id = GetApplicationStorage().getTaskIndex(taskName);
            com.evdevel.templates.SchedulerTemplate st = LoadSchedulerTemplate(
        		GetApplicationStorage().getTaskId(taskName), id, taskName,
            	GetApplicationStorage().getTaskType(taskName),
            	true, GetApplicationStorage());
            if (st != null)
            {
            	// Points the template at the current application storage before saving, so the
            	// rewritten task uses this installation's storage.
            	st.setStorage(GetApplicationStorage());
                if (PlatformCheck.isWindows())
                {
                	boolean saved = false;
                	// Saving repeats until the scheduler accepts the credentials. Each failure
                	// asks again, and cancelling abandons this task and all the remaining ones.
                	while (!saved)
                	{
	        			saved = ((WindowsScheduler) st).saveWithCredentials(GetApplicationStorage(), user, pass);

	        			if (!saved)
	        			{
	        				CredentialsDialog frame = new CredentialsDialog();
	        				frame.showDialog(null);

	        				if (!frame.isConfirmed())
	        					return;

	        				user = frame.getUserName();
	        				pass = frame.getPassword();
	        			}
                	}
                }
                else
                {
                    ((PortableScheduler) st).save();
                }
            }
        }
    }
    

    /**
     * Copies the default CSS styles once per version-and-patch string. The marker is stored only
     * when the copy succeeds, so a failed copy is tried again on the next call. Example: version
     * 5.1 with patch 3 gives the marker "5.1 3"; if storage already holds exactly that string the
     * copy is skipped.
     */
    public final static void TryUpdateCSSStyles(ApplicationStorage applicationStorage)
    {
        if (applicationStorage == null)
            return;
        
        String lastUpdated = applicationStorage.getString(LAST_UPDATE_CSS_STYLES_KEY, null);
        // Needs a registered instance for both version strings.
        String current = GetCurrentInstance().GetVersion() +
        				" " +
        				GetCurrentInstance().GetPatchVersion();
        
        if ((lastUpdated != null) && (lastUpdated.equals(current)))
        {
            return; // version already set 
        }
        
        if (applicationStorage.getStyleManager().copyDefaultStyles())
        {
            applicationStorage.putString(LAST_UPDATE_CSS_STYLES_KEY, current);
        }
    }
    
    
    /**
     * Lists the bare file names in the styles folder under the working folder, or under the
     * process's current directory in IDE mode. It returns null when the folder does not exist, and
     * File.list also gives null when the path is not a directory.
     */
    public static String[] GetDefaultCSSStylesFileNames()
    {
		String cssFolderName = null;
		String workingPath = GetWorkingFolder();
		if (workingPath != null)
			cssFolderName = workingPath;
		else
			cssFolderName = new File("").getAbsolutePath();

		StringBuffer path = new StringBuffer(cssFolderName);
		// Adds a separator only when one is missing, so both /app and /app/ lead to /app/styles.
		if (!path.toString().endsWith(File.separator))
			path.append(File.separator);
		
		path.append(STYLES_FOLDER);
		File f = new File(path.toString());

		if (!f.exists()) // no styles found
		{
			return null;
		}
		
    	return f.list(); // returns all files in styles folder

    }
    
    
   /**
    * Returns <code>true</code> if this is running in IDE mode, i.e. 
    * no working folder could be determined.
    * 
    * @return a boolean
    */
   public static boolean IsInIDEMode() 
   {
   		 return GetWorkingFolder() == null;
   }
   
   
   /**
    * Reports false before any instance is registered, so exception handling during early startup
    * treats the process as not being in server mode.
    */
   public static boolean IsInServerMode() 
   {
       if (currentInstance == null)
           return false;

       return currentInstance.isServerMode();
   }


   protected abstract boolean isServerMode();
   

	public void SetServerConnectionDone(boolean serverConnectionDone) {
		this.serverConnectionDone = serverConnectionDone;
	}

	public boolean GetServerConnectionDone() {
		return serverConnectionDone;
	}

	/**
	 * Constructor method. It installs a custom exception handlers and sets
	 * the transformer factory.
	 */
	public AbstractApplication() 
	{
	    // Both calls are idempotent: each returns at once when its static guard shows it has
	    // already run, so building further instances repeats neither.
	    installExceptionHandlers();
	    SetTransformer();
	}
	
	
	/**
	 * Sets the transformer factory for the actual platform.
	 */
	public static void SetTransformer() 
	{
		if (transformerSet)
			return;
		
		// TransformerFactory.newInstance honours the javax.xml.transform.TransformerFactory system
		// property, so this records what would be chosen before that property is overwritten
		// below.
		TransformerFactory factory = TransformerFactory.newInstance();
		
		if (factory == null) 
			transformerFactoryName = DEFAULT_TRANSFORMER_FACTORY;
		else
			transformerFactoryName = factory.getClass().getName();

		// The property is set to the default class name whatever factory was detected above; only
		// transformerFactoryName keeps the detected name.
		System.setProperty(TRANSFORMER_FACTORY_PROPERTY, DEFAULT_TRANSFORMER_FACTORY);
		
		transformerSet = true;
	}

	
	/**
	 * Method that returns the instance of the current (primary or secondary)
	 * application.
	 * 
	 * @return the current (primary or secondary) application.
	 */

	public static AbstractApplication GetCurrentInstance() 
	{
		return currentInstance;
	}
	
	
	public static void SetCurrentProject(Project prj)
	{
		currentProject = prj;
	}

	public static Project GetCurrentProject()
	{
		return currentProject;
	}


	public static boolean GetFirstTime() 
	{
		return firstTime;
	}

	
	/**
	 * Legend percentage for report charts, taken from application storage with 25 as the default.
	 */
	public static int GetChartLegendPercent() 
	{
		return GetApplicationStorage().getInt(
			REPORT_LEGEND_PERCENT_KEY, REPORT_LEGEND_PERCENT_DEFAULT);
	}


	/**
	 * Set yahoo api keys on application storage.
	 * @param keys
	 */
	public static void SetYahooApiKeys(ArrayList keys)
	{
		saveApiKeys(YAHOO_API_KEY_NUMBER_KEY, YAHOO_API_KEY_KEY, keys);
	}
	

	/**
	 *  Return a collection of google api keys from application storage.
	 *  
	 * @return collection of google api keys.
	 */
	public static ArrayList GetGoogleApiKeys()
	{
		return loadApiKeys(GOOGLE_API_KEY_NUMBER_KEY, GOOGLE_API_KEY_KEY);
	}
	
	
	/**
	 * Set google api keys on application storage.
	 * 
	 * @param keys
	 */
	public static void SetGoogleApiKeys(ArrayList keys)
	{
		saveApiKeys(GOOGLE_API_KEY_NUMBER_KEY, GOOGLE_API_KEY_KEY, keys);
	}

	
    /**
     * Example: the application folder /home/u/Docs/App gives /home/u/Docs/App/backup.
     */
    public static String GetDefaultBackupFolder()
    {
        String backupFolder = AbstractApplication.GetApplicationFolder() + File.separator + "backup";
        return backupFolder;
    }
    
    
    /**
     * Returns the last backup date for the given project name, taken from the 
     * names of the files in the backup folder.
     *    
     * @param projectName - project name looked up in the backup folder
     * @return - the greatest backup date found, or -1
     */
    public static int GetLastBackupDate(String projectName, ApplicationStorage app)
    {
        // Scans each file name in the configured backup folder (BACKUP_FOLDER_KEY, else the
        // default backup folder) and keeps the largest date parsed from names whose project part
        // equals projectName. Names that do not parse give a null name and never match. Example:
        // matching files with parsed dates 7 and 12 give 12. A null name, a missing folder or no
        // matching file gives -1.
        if (projectName == null)
            return -1;
                
        String backupFolder = app.getString(
        		AbstractApplication.BACKUP_FOLDER_KEY, 
        		AbstractApplication.GetDefaultBackupFolder());
        
        File f = new File(backupFolder); 
        
        if (f.exists())
        {
            File[] files = f.listFiles();
            int max = -1;
            
            for (int i = 0; i < files.length; i++)
            {
            	NumberParser.ParsedBackup pb = NumberParser.parseBackupName(files[i].getName());
                String name = null;
                
                if (pb != null)
                    name = pb.getName();
                
                if (projectName.equals(name))
                {
                    int value = -1;
                    
                    if (pb != null)
                        value = pb.getDate();

                    if (value > max)
                        max = value;
                }
            }
            return max;
        }
        return -1;        
    }


	/**
	 * Stores the list size under numberKey and each non-null entry under itemsKey followed by its
	 * index, then saves storage. Example: ["a", null, "c"] stores count 3 and items 0 and 2, and
	 * leaves whatever item 1 held before. A null list writes nothing.
	 */
	protected  static void saveApiKeys(String numberKey, String itemsKey, ArrayList keys)
	{
		if (keys == null)
			return;
		
		int size = keys.size();
		GetApplicationStorage().putInt(numberKey, size);
		for(int i=0; i<size; i++)
		{
			String key = (String)keys.get(i);
			if (key != null)
			{
				GetApplicationStorage().putString(itemsKey + i, key);
			}
		}
		GetApplicationStorage().save();
	}
	
	
	/**
	 * Get a collection of Yahoo keys from application storage.
	 * 
	 * @return Collection of Yahoo keys.
	 */
	public static ArrayList GetYahooApiKeys()
	{
		return loadApiKeys(YAHOO_API_KEY_NUMBER_KEY, YAHOO_API_KEY_KEY);
	}	

	
	/**
	 * Allow reinitialization of firstTime flag
	 */
	public static void ResetFirstTime() 
	{
		firstTime = false;
	}


    /**
     * Queries the application storage for the default proxy settings.
     * 
     * @return The default proxy settings.
     */
	public static OvertureRequestConfigurer GetDefaultProxySettings() 
	{
		return GetApplicationStorage().getProxySettings();
	}
	

	/**
	 * Resets the proxy settings stored in the application storage.
	 * 
	 * @see #GetDefaultProxySettings()
	 */
	public static void ResetProxySettings() 
	{
		GetApplicationStorage().resetProxySettings();
	}


	/**
	 * Only the first call takes effect. It records the class whose package node holds the
	 * preferences and whose name is the resource bundle base, and it runs
	 * ApplicationSetup.initialize once; later calls with any class are ignored.
	 */
	public static void SetInstanceClass(Class instanceClass) 
	{
		if (AbstractApplication.instanceClass == null)
		{
			AbstractApplication.instanceClass = instanceClass;
			ApplicationSetup.initialize(instanceClass);
		}	
	}

	
	public static Class GetInstanceClass() 
	{
		return instanceClass;
	}


	/**
	 * Get a collection of api keys.
	 * 
	 * @param numberKey
	 * @param appKey
	 * @return collection of api keys.
	 */
	protected static ArrayList loadApiKeys(String numberKey, String appKey)
	{
		// Reads the count from numberKey, 0 if absent, then the entries appKey0 up to
		// appKey(count-1), skipping missing ones. The returned list can therefore be shorter than
		// the count, and it is never null.
		ArrayList keys = new ArrayList();
		int count = GetApplicationStorage().getInt(numberKey, 0);
		for(int i=0; i<count; i++)
		{
			String key = GetApplicationStorage().getString(appKey + i, null);
			if (key != null)
				keys.add(key);
		}
		return keys;
	}	
	
	/**
	 * Builds the per-user application data folder from user.home and a platform-specific relative
	 * path, creating it if needed. The path is cached only once it exists. If mkdirs fails, the
	 * bare home folder is returned uncached, so the next call tries again. On a platform matching
	 * none of the tests, the result is the home folder followed by a separator.
	 */
	public static String GetAppJarFolder()
	{
		if (appJarFolder != null)
			return appJarFolder;

		StringBuffer path = new StringBuffer(System.getProperty("user.home"));
	
		path.append(File.separator);
	
		// The modern Windows test comes first, so a system for which both Windows tests hold gets
		// the newer path.
		if (PlatformCheck.isWindowsModern())
	    {
	        path.append(WINDOWS_VISTA_DATA_FOLDER_PATH);
	    }
	    else if (PlatformCheck.isWindows())
		{
			path.append(WINDOWS_XP_DATA_FOLDER_PATH);
		}
	    else if (PlatformCheck.isMacOs())
	    {
	        path.append(MAC_DATA_FOLDER_PATH);
	    }
	    else if (PlatformCheck.isLinux())
	    {
	    	path.append(LINUX_DATA_FOLDER_PATH);
	    }

	    File dataDir = new File(path.toString());

	    if (!dataDir.exists())
	    {
	        if (!dataDir.mkdirs())
	        {
	            return System.getProperty("user.home");
	        }
	    }
		
		appJarFolder = path.toString();
		
		return appJarFolder;
	}
	
	/**
	 * Resolves applicationFolder from the preference under dataFolderKey; when none is stored, the
	 * platform default is computed and written into the preference. In both branches a missing
	 * folder is created and firstTime is set. The method returns false on every path.
	 */
	protected static boolean initDataFolder(String dataFolderKey, String defaultFolderName)
	{
		applicationFolder = Preferences.userNodeForPackage(instanceClass).get(dataFolderKey, "");
		if ((applicationFolder.length() == 0))
		{
			Preferences prefs = Preferences.userNodeForPackage(instanceClass);
			applicationFolder = GetDefaultApplicationFolder(defaultFolderName);
			File dataFolder = new File(applicationFolder);
			prefs.put(dataFolderKey, dataFolder.getPath());

			if (!dataFolder.exists() || !dataFolder.isDirectory())
			{
				dataFolder.mkdirs();
				firstTime = true;
			}
		}
		else
		{
			File dataFolder = new File(applicationFolder);
			// File.getPath gives the normalized form, for example without a trailing separator,
			// and that form becomes the stored folder.
			applicationFolder = dataFolder.getPath();
			if (!dataFolder.exists() || !dataFolder.isDirectory())
			{
				dataFolder.mkdirs();
				firstTime = true;
			}
			
		}
		
		return false;
	}

	public static String GetDefaultApplicationFolder(String applicationName) 
	{
		String applicationFolder = null;
		
		if (PlatformCheck.isMacOs())
		{
			String rootFolder = System.getProperty("user.home") + File.separatorChar + "Documents";
			
            File file = new File(rootFolder);
            
            if (!file.exists() || !file.isDirectory()) // no Documents folder
            {
                if (!file.mkdirs())
                {
                    rootFolder = System.getProperty("user.home");
                }
            }
			applicationFolder = rootFolder + File.separatorChar + applicationName;
		}
		else
		{
			applicationFolder = System.getProperty("user.home") + File.separatorChar;
			
			if (PlatformCheck.isWindows())
				applicationFolder += "My Documents" + File.separatorChar;
			
			applicationFolder += applicationName;
		}
		
		return applicationFolder;
	}

	/**
	 * Caches the working directory that NetworkUtils derives from the class loader of
	 * instanceClass. A null result, from NetworkUtils or from a failed class lookup, is not
	 * cached: IsInIDEMode then reports IDE mode, and the next call tries again.
	 */
	public static String GetWorkingFolder() 
	{
		if (workingFolder == null)
		{
			String className = instanceClass.getName();
			try 
			{
				Class primaryApplicationclass = Class.forName(className);
				workingFolder = NetworkUtils.getWorkingDirectory(
						primaryApplicationclass.getClassLoader());
			} 
			catch (ClassNotFoundException e) 
			{
				Log(Level.INFO, "Failed to get current working directory ", e);
			}
		}
		
		return workingFolder;
	}

	/**
	 * Cached after the first call. Without a registered instance it falls back to the user's home
	 * folder, and that fallback stays cached even after an instance is registered.
	 */
	public static String GetSEJarPath() 
	{
		if (seJarPath == null)
		{
			AbstractApplication abstractApplication = GetCurrentInstance();
			if (abstractApplication != null)
				seJarPath = abstractApplication.BuildSEJarPath();

			else
				seJarPath = System.getProperty("user.home");
		}
		
		return seJarPath;
	}

	public abstract String BuildSEJarPath();

	public static URL GetURLOfImageFromJar(String resourcePath, boolean localizedContent, 
			String jarName, String localizedJarName, String appName) 
	{
		if (resourcePath == null)
			return null;
		
		String workingDirectory = null;
		String jarPath = null;
		if (IsInIDEMode())
		{
			URL imageURL = ClassLoader.getSystemResource(resourcePath);
			jarPath = imageURL.toString();
		} 
		else 
		{
			if (localizedContent)
				workingDirectory = GetSEJarPath();
			else
				workingDirectory = GetWorkingFolder();
			
			if (PlatformCheck.isWindows())
			{
				// A path beginning with two backslashes, a network share, gets two more
				// backslashes after file:/, while a drive path such as C:\app gives
				// jar:file:/C:\app.
				if (!workingDirectory.startsWith("\\\\"))
					jarPath = "jar:file:/" + workingDirectory;
				else
					jarPath = "jar:file:/\\\\" + workingDirectory;
			}
			else
				jarPath = "jar:file://" + workingDirectory;
		}
		
		URL url = null;
		
		try 
		{
			if (workingDirectory != null) 
			{
				if (!localizedContent)
					jarPath += "/" + jarName + "!/" + resourcePath;
				else
				{
					String name = localizedJarName;
					if (name == null) 
					{
						name = appName;
					}
					jarPath += "/" + name + "!/" + resourcePath;
				}
			}
			url = new URL(jarPath);
		} 
		catch (MalformedURLException e) 
		{
			Log(Level.INFO, "cannot find jar files", e);
		}
		return url;
	}


    protected static Logger getLogger()
    {
        return logger;
    }

    
	/**
	 * Logs a message together with an exception. If no logger is set, the
	 * message and the stack trace are printed to the console.
	 * 
	 * @param level the log entry level.
	 * @param message the message to be logged.
	 * @param thrown the exception to be logged.
	 */
	public static void Log(Level level, String message, Throwable thrown) 
	{
        // Without a logger the level and message go to System.err but the stack trace goes to
        // System.out. Once installExceptionHandlers has run, System.err is the buffering
        // ErrorPrintStream.
        if (getLogger() == null)
        {
            System.err.println(level + ":" + message);
            thrown.printStackTrace(System.out);
            return;
        }

		getLogger().log(level, message, thrown);
	}


	/**
	 * Logs a message. It is intended for generic cases.
	 * If no logger is set, the message is printed to the console.
	 * 
	 * @param level the log entry level.
	 * @param message the message to be logged.
	 */
	public static void Log(Level level, String message) 
	{
        if (getLogger() == null)
        {
            System.err.println(level + ":" + message);
            return;
        }

		getLogger().log(level, message);
	}
	
	
	/**
	 * Logs a message. It is intended for messages that contain an 
	 * argument.
	 * If no logger is set, the message and the argument are printed to the console.
	 * 
	 * @param level the log entry level.
	 * @param message the message to be logged.
	 * @param parameter the message argument.
	 */
	public static void Log(Level level, String message, Object parameter) 
	{
        if (getLogger() == null)
        {
            System.err.println(level + ":" + message);
            System.err.println(parameter);
            return;
        }

		// java.util.logging fills the parameter into a {0} placeholder when a formatter calls
		// formatMessage, as LogFormatter does.
		getLogger().log(level, message, parameter);
	}
	
	
	/**
	 * Logs a message. It is intended for messages that contain an 
	 * array of arguments.
	 * If no logger is set, the message and the arguments are printed to the console.
	 * 
	 * @param level the log entry level.
	 * @param message the message to be logged.
	 * @param parameters the message arguments.
	 */
	public static void Log(Level level, String message, Object parameters[]) 
	{
        if (getLogger() == null)
        {
            System.err.println(level + ":" + message);
            for (int i= 0; i < parameters.length; i++)
                System.err.println(parameters[i]);
            return;
        }

		getLogger().log(level, message, parameters);
	}

	
	/**
	 * Logs a method's entry, defined by its class name and method 
	 * name.
	 * 
	 * @param sourceClass the calling class's name.
	 * @param sourceMethod the called method's name.
	 */
	public static void Entering(String sourceClass, String sourceMethod) 
	{
        // Logger.entering and Logger.exiting record at FINER, so these entries reach the log file
        // only when the file handler's level is FINER or lower, as in debug mode.
        if (getLogger() == null)
            return;

		getLogger().entering(sourceClass, sourceMethod);
	}

	
	/**
	 * Logs a method's exit, defined by its class name and method 
	 * name.
	 * 
	 * @param sourceClass the called class's name.
	 * @param sourceMethod the called method's name.
	 */
	public static void Exiting(String sourceClass, String sourceMethod) 
	{
        if (getLogger() == null)
            return;

		getLogger().exiting(sourceClass, sourceMethod);
	}

	
	public static void AddLogHandler(Handler logHandler) {
        if (getLogger() == null)
            return;

        getLogger().addHandler(logHandler);
	}
	

	/**
	 * Method that sets-up logging mechanism. It sets the logging level 
	 * of the application, and adds the file handler needed for logging
	 * to be performed.
	 */
	public static void SetUpLogger(boolean firstTime, boolean uiLogLevelDebug) 
	{
        // Calls with firstTime true always run, use the default INFO levels without reading
        // preferences, and do not mark setup as done. The first call with firstTime false reads
        // the stored levels and marks setup as done, and later such calls return at once. Example:
        // (true, false), then (false, false), then (false, false) configures twice, the second
        // time from preferences, and skips the third call.
        if (!firstTime && logSetUp)
            return; // only if first time or forced

        if (!firstTime)
            logSetUp = true; // set only if not first time
        
		if (uiLogLevelDebug)
		{
			uiLogLevelName = DEBUG_LOG_LEVEL;
		}
		else
		{
			uiLogLevelName = firstTime ? DEFAULT_LOG_LEVEL : GetPreferences().get(LOG_LEVEL_KEY, DEFAULT_LOG_LEVEL);
		}
		uiLogLevel = Level.parse(uiLogLevelName);
		
		// The logger passes every record; the file handler's level set below filters what reaches
		// the log file, and uiLogLevel is only stored for GetUILogLevel.
		logger.setLevel(Level.FINEST);
		// Without this, records would also go to the root logger's handlers, such as its default
		// console handler.
		logger.setUseParentHandlers(false); // do not get the parent handler
		// These properties configure commons-logging, which HttpClient uses, to the simple logger
		// with timestamps, and turn HttpClient's own messages off.
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
		System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
		// disable httpclient log messages
		System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "off");
		
		try 
		{
            // On reconfiguration the previous file handler is detached and closed first, so the
            // log file is released before a new handler opens it.
            if (logFileHandler != null) // remove old handler if it exists
            {
                logger.removeHandler(logFileHandler);
                logFileHandler.close();
            }
            
			String logFile = applicationFolder + File.separator + GLOBAL_LOG_FILE;
			// Appends to the global log in applicationFolder, so that folder must already be
			// resolved, for example by initDataFolder.
			logFileHandler = new FileHandler(logFile, true);
			logFileHandler.setFormatter(new LogFormatter());
			
			logger.addHandler(logFileHandler);
			
			if (uiLogLevelDebug)
				logFileLevelName = FILE_DEBUG_LOG_LEVEL;
			else
				logFileLevelName = firstTime ? DEFAULT_LOG_LEVEL : GetPreferences().get(LOG_FILE_LEVEL_KEY, DEFAULT_LOG_LEVEL);
			
			Level logFileLevel = Level.parse(logFileLevelName);
			
			logFileHandler.setLevel(logFileLevel);
		} 
		catch (IOException ex) 
		{
			AbstractApplication.log(Level.WARNING, 
				Message.Arg(GetResourceBundle(), "logset.err"), ex);
		}
		
		// The helper classes get the same logger instance, so their messages pass through the same
		// file handler and levels.
		NetworkUtils.setLogger(logger);
		LogUtils.setLogger(logger);
	}
	
	
	/**
	 * Returns the application folder for project data.
	 *  
	 * @return Returns the application folder.
	 */
	public static String GetApplicationFolder() 
	{
		return applicationFolder;
	}

	
	/**
	 * Returns the path of a CSS style file.
	 *  
	 * @param style 
	 * @return Returns the full path of the CSS style file.
	 */
	public static String GetStylesFolderPath(String style) 
	{
		// Example: style "blue" gives <application folder>/styles/blue/blue.css.
		return GetStylesFolder() + File.separator + style + File.separator + style + ".css";
	}

	
	/**
	 * Returns the styles folder for projects.
	 *  
	 * @return Returns the styles folder.
	 */
	public static String GetStylesFolder() 
	{
		return applicationFolder + File.separator + STYLES_FOLDER;
	}

	
	public static String GetOldApplicationFolder() 
	{
		return null;
	}

    public abstract boolean HasTrialLicense();

    public abstract boolean HasProfessionalLicense();

	public static void LoadProjectSchedulers(ArrayList templates, int dbVersion,
		boolean on, ApplicationStorage applicationStorage) 
	{
		LoadProjectSchedulers(templates, dbVersion, on, applicationStorage, null);
	}

	
    public static void LoadProjectSchedulers(ArrayList templates, int dbVersion,
            boolean on, ApplicationStorage applicationStorage,
            ProjectResultSet rs)  
    {
        // Appends one template for each scheduled task id in the result set for dbVersion, grouped
        // by task type. Ids come back as strings and are parsed as ints. The result set comes from
        // storage unless one is passed in. A null list does nothing, and a null id collection
        // skips that task type.
        if (templates == null)
            return;
        
        ProjectResultSet projectRS = null;
        
        if (rs == null)
        {
	        projectRS = applicationStorage.getResultSet(dbVersion);
	    }
        else
        {
            projectRS = rs;
        }     

        // task types are loaded in the order 0, 2, 1, 3
        Collection ids = projectRS.getIds(Integer.toString(dbVersion), 
            	Integer.toString(0));            
        Iterator j = null;
        if (ids != null)
        {
            j = ids.iterator();
            while (j.hasNext())
            {
                int id = Integer.parseInt((String) j.next());
                String name = applicationStorage.getTaskName(id);
                com.evdevel.templates.SchedulerTemplate template =
                	LoadSchedulerTemplate(id, dbVersion, 
                    	name, 0, on, 
                    	applicationStorage);
                // With on false and a negative dbVersion, LoadSchedulerTemplate returns null, so
                // nothing is added for any type.
                if (template != null)
                    templates.add(template);
            }
        }
        ids = projectRS.getIds(Integer.toString(dbVersion),
            Integer.toString(2));
        if (ids != null)
        {
            j = ids.iterator();
            while (j.hasNext())
            {
                int id = Integer.parseInt((String) j.next());
                String name = applicationStorage.getTaskName(id);
                com.evdevel.templates.SchedulerTemplate template =
                	LoadSchedulerTemplate(id, dbVersion, name,
                        2, on,
                        applicationStorage);
                if (template != null)
                    templates.add(template);
            }
        }
        ids = projectRS.getIds(Integer.toString(dbVersion),
            Integer.toString(1));
        if (ids != null)
        {
            j = ids.iterator();
            while (j.hasNext())
            {
                int id = Integer.parseInt((String) j.next());
                String name = applicationStorage.getTaskName(id);
                com.evdevel.templates.SchedulerTemplate template = 
                    LoadSchedulerTemplate(id, dbVersion, name, 
                        1, on, 
                        applicationStorage);
                if (template != null)
                    templates.add(template);
            }
        }
        ids = projectRS.getIds(Integer.toString(dbVersion),
            Integer.toString(3));
        if (ids != null)
        {
            j = ids.iterator();
            while (j.hasNext())
            {
                int id = Integer.parseInt((String) j.next());
                String name = applicationStorage.getTaskName(id);
                com.evdevel.templates.SchedulerTemplate template = 
                	LoadSchedulerTemplate(id, dbVersion, name,
                        3, on, applicationStorage);
                if (template != null)
                    templates.add(template);
            }
        }
    }
    
	
	public static com.evdevel.templates.SchedulerTemplate LoadSchedulerTemplate(int id,
		int dbVersion, String name, int type, boolean on, ApplicationStorage applicationStorage)  
	{
        // Returns null only when the template is off and dbVersion is negative; the on flag is not
        // passed to the template itself.
        if (!on && (dbVersion < 0))
        	return null;
            
		SchedulerTemplateBase template = null;
		
        // The Windows implementation goes through the native scheduler; the portable one is used
        // on every other platform.
        if (PlatformCheck.isWindows())
        {
            template = new WindowsScheduler(id, dbVersion, name, type, applicationStorage);
        }
        else
        {
            template = new PortableScheduler(id, dbVersion, name, type, applicationStorage);
        }
        
		return template;
	}
	
	/**
	 * Loads the resource bundle according to application preferences.
	 */
	protected static void loadResourceBundle() 
	{
		// Clearing the cached locale makes GetLocale read the language preference again, so a
		// language changed with SetLanguagePrefs takes effect when the bundle is reloaded here.
		String name = instanceClass.getName();
		locale = null;
		resourceBundle = ResourceBundle.getBundle(name, GetLocale());
	}
	
	
	/**
	 * Returns the resource bundle used for localization.
	 *  
	 * @return Returns the resource bundle used for localization.
	 */
	public static ResourceBundle GetResourceBundle() 
	{
		// Loads the bundle on first use if loadResourceBundle has not run yet; the base name is
		// the instance class name, so SetInstanceClass must have run.
		if (resourceBundle == null)
			resourceBundle = ResourceBundle.getBundle(instanceClass.getName(), GetLocale());
		
		return resourceBundle;
	}

	
	public static Locale GetLocale() 
	{
		if (locale != null)
		    return locale;
		
		// Maps the stored language code, ignoring case, to one of six locales; any other code, or
		// a failure reading the preference, gives English. Example: "DE" gives Locale.GERMAN and
		// "pt" gives English. The result stays cached until SetLocale or loadResourceBundle
		// replaces it.
		try
		{
			languageCode = GetPreferences().get(APPLICATION_LANGUAGE_KEY, 
				Locale.ENGLISH.getLanguage());
		}
		catch(Exception e)
		{
			languageCode = Locale.ENGLISH.getLanguage();
		}
		
		if (languageCode.compareToIgnoreCase("fr") == 0)
		{
			locale = Locale.FRENCH;
		}
		else if (languageCode.compareToIgnoreCase("de") == 0)
		{
			locale = Locale.GERMAN;
		}
		else if (languageCode.compareToIgnoreCase("it") == 0)
		{
			locale = Locale.ITALIAN;
		}
        else if (languageCode.compareToIgnoreCase("es") == 0)
	    {
		    locale = new Locale("es"); // spanish
	    }
        else if (languageCode.compareToIgnoreCase("pl") == 0)
	    {
	        locale = new Locale("pl"); // polish
	    }
		else
		{
			locale = Locale.ENGLISH;
		}
		
		return locale;
	}
	

    public static void SetLocale(Locale l)
    {
    	locale = l;
    }
	    
	public static String GetLanguagePrefs() 
	{
		String language = GetPreferences().get(APPLICATION_LANGUAGE_KEY, 
			Locale.ENGLISH.getLanguage());
		
		return language;
	}
	
	
	/**
	 * Writes only when language is non-null and differs from the stored code. Nothing is reloaded
	 * here; the new language applies after loadResourceBundle runs.
	 */
	public static void SetLanguagePrefs(String language) 
	{
		String currentLanguage = GetPreferences().get(APPLICATION_LANGUAGE_KEY, 
			Locale.ENGLISH.getLanguage());
		
		if ((language != null) && !(currentLanguage.equals(language)))
		{
			GetPreferences().put(APPLICATION_LANGUAGE_KEY, language);
		}
	}
	
	
	protected abstract boolean setServerMode(boolean serverMode); 

	/**
	 * Returns the used application storage.
	 * 
	 * @return Returns the used application storage.
	 */
	public static ApplicationStorage GetApplicationStorage() 
	{
		return applicationStorage;
	}


	/**
	 * Returns the used application storage. In this form, the method also 
	 * sets the application server mode on if the ApplicationStorage instance 
	 * has not already been initialized.
	 * 
	 * @return Returns the used application storage.
	 */
	public static ApplicationStorage GetApplicationStorage(boolean setServerModeOnIfNotInited) 
	{
	    // With the flag set and no storage yet, the instance is switched to server mode, and
	    // applicationStorage is returned as it stands afterwards: null unless setServerMode
	    // assigned it.
	    if (!setServerModeOnIfNotInited)
	        return applicationStorage;
	    
	    if (applicationStorage == null)
	        currentInstance.setServerMode(true); // start in server mode
	    
	    return applicationStorage;
	}

	/**
	 * Closes application storage resources.
	 * 
	 */
	public static void CloseApplicationStorage()  
	{
	    if (applicationStorage == null)
	        return;
	    
	    // The field is cleared after closing, so later GetApplicationStorage calls return null
	    // until new storage is set.
	    applicationStorage.close();
	    applicationStorage = null;
	}

	/**
	 * Returns the used application preferences.
	 * 
	 * @return Returns the used application preferences.
	 */
	public static Preferences GetPreferences() 
	{
		if (preferences == null)
			preferences = Preferences.userNodeForPackage(instanceClass);
		
		return preferences;
	}

	
	/**
	 * Returns the application date formatter.
	 * 
	 * @return Returns the application date formatter.
	 */
	public static DateFormatter GetDateFormatter() 
	{
		if (dateFormatter == null)
			dateFormatter = new DateFormatter(GetApplicationStorage());
		
		return dateFormatter;
	}

	
	/**
	 * Return true if this application should use UI
	 * @return showUIEnabled
	 */
	public static boolean ShowUI()
	{
		// Reads showUIEnabled, not showUIFlag; Exit and the failure handlers clear only
		// showUIFlag, so this value is unaffected by them.
		return showUIEnabled; 
	}

	/**
	 * Returns the browser opener used in the application.
	 */
	public static BrowserOpener GetBrowserOpener() 
	{
		if (browserOpener == null)
			browserOpener = new BrowserOpener(GetResourceBundle());
		return browserOpener;
	}


	protected void runUpdateFlow(String jarVersion, String jarName, String downloadUrl, String tempFileName, 
		String updateServer, String notesUrl, boolean remoteDB, boolean checkSrUpdate) 	
	{
		// Runs the startup update check in steps: optionally waits for the search-engine loader,
		// then loads update info on a ConnectionThread, then hands over to startUpdateThread if
		// info arrived. With UI the thread runs in the background while this method polls
		// serverConnectionDone every 100 ms; without UI it runs inline. Nothing happens in IDE
		// mode.
		if (IsInIDEMode())
			return;

		if (checkSrUpdate)
		{
			if (showUIEnabled)
				showSplashConnection();
			
			// The proxy is configured before waiting, so the loader's requests use the stored
			// proxy settings.
			SearchEngineLoader.configureProxy(GetDefaultProxySettings());

			// Polls every 100 ms until the loader leaves status 0 or the splash dialog's cancel
			// button sets connectionCancelled. Status 1 is later passed on as the flag that
			// requests the SR update.
			while (SearchEngineLoader.status == 0 && !connectionCancelled) // not done yet
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) { }
			}
		}

		// The splash dialog is hidden before the server step starts, whether or not it was ever
		// shown.
		if (showUIEnabled && splashDialog != null)
			splashDialog.setVisible(false);		

		if (showUIEnabled)
		{
			// The dialog only appears if the connection is still pending after three seconds.
			DisplayConnectionDialog(null);
		}		

		ConnectionThread ct = new ConnectionThread(updateServer, remoteDB);
		if (showUIEnabled)
		{
			ct.start();
			// wait for connect to server success or cancel
			while (true)
			{
				// The dialog's cancel button sets this same flag, so the wait can end before the
				// update info has arrived; emailAndServerInfo may then still be null below.
				if (serverConnectionDone)
					break;
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) { }
			}
		}
		else
		{
			// Without UI the connection runs on this thread, so serverConnectionDone is already
			// set when it returns.
			ct.run();
		}

		if (showUIEnabled)
			connectionDialog.setVisible(false);
		
		if (emailAndServerInfo != null)
			startUpdateThread(downloadUrl, tempFileName, jarName, jarVersion, notesUrl, SearchEngineLoader.status == 1);
	}

	/**
	 * Decides what to download. The SE jar is downloaded only when the update info has non-null
	 * elements 0 and 1 and NetworkUtils reports a newer jar; the SR jar is downloaded when the
	 * flag is set. With nothing to do, any open update dialog is hidden. Otherwise an UpdateThread
	 * does the work, in the background behind the modal progress dialog with UI, or inline without
	 * UI.
	 */
	private void startUpdateThread(String downloadUrl, String tempFileName, String jarName, String jarVersion, 
		String notesUrl, boolean checkSrUpdate) 
	{
		boolean downloadFile = true;

		if (emailAndServerInfo == null)
		{
			downloadFile = false;
		}
		
		if (downloadFile) 
		{
			if (emailAndServerInfo[0] == null
					|| emailAndServerInfo[1] == null)
			{
				downloadFile = false;
			}
		}

		// The && short-circuits, so the server check is never reached with missing update info.
		boolean seUpdateNeeded = downloadFile
			&& NetworkUtils.isJarUpdateAvailable(getClass().getClassLoader(),
					emailAndServerInfo[0], jarName, jarVersion);

		boolean doSrUpdate = checkSrUpdate;

		if (!seUpdateNeeded && !doSrUpdate) // nothing to update
		{
			if (updateDialog != null) 
			{
				// Swing components are touched only on the event dispatch thread, so hiding is
				// posted there.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateDialog.setVisible(false);
					}
				});
			}
			return;
		}

		UpdateThread th = new UpdateThread(downloadUrl, tempFileName, jarName,
					jarVersion, notesUrl, seUpdateNeeded, doSrUpdate);
		
		if (showUIEnabled) 
		{
			// An existing dialog is reset instead of rebuilt, so progress and the another-download
			// notice start fresh.
			if (updateDialog == null) 
			{
				updateDialog = new DownloadProgressDialog(notesUrl);
			}
			else
			{
				updateDialog.setProgress(0);
				updateDialog.setAnotherDownload(false);
			}
			// The thread starts before setVisible because the dialog is modal and setVisible
			// blocks until it is hidden.
			th.start();
			HideSplashScreen();
			updateDialog.setVisible(true);
		}
		else
		{
			th.run();
		}
	}

	/**
	 * Creates the wait dialog hidden and shows it only if, after three seconds, the loader is
	 * still at status 0 and the user has not cancelled, so quick checks never flash a dialog. The
	 * modal dialog is shown from the event thread through invokeLater, not from this helper
	 * thread.
	 */
	private void showSplashConnection() 
	{
		splashDialog = new ConnectionWaitDialog(false, null);
		final long startTime = System.currentTimeMillis();
		new BaseThread() 
		{
			public void run() 
			{
				while (true) 
				{
					// Sleeps in 100 ms steps until three seconds have passed since the dialog was
					// created.
					if ((System.currentTimeMillis() - startTime) < 3000)
					{
						try {
							Thread.sleep(100);
						} catch (InterruptedException ie) { }
					}
					else
					{
						break;
					}
				}

				if (!connectionCancelled)
				{
					if (SearchEngineLoader.status == 0)
					{
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								HideSplashScreen();
								splashDialog.setVisible(true);
							}
						});
					}
				}
			}
		}.start();
	}


	/**
	 * Same delayed-display pattern as the splash dialog, keyed on serverConnectionDone; the
	 * optional frame becomes the dialog's parent.
	 */
	public void DisplayConnectionDialog(JFrame frame) 
	{
		connectionDialog = new ConnectionWaitDialog(true, frame);
		final long startTime = System.currentTimeMillis();
		new BaseThread() 
		{
			public void run() 
			{
				while (true) 
				{
					if ((System.currentTimeMillis() - startTime) < 3000)
					{
						try {
							Thread.sleep(100);
						} catch (InterruptedException ie) { }
					}
					else
					{
						break;
					}
				}

				if (!serverConnectionDone)
				{
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							HideSplashScreen();
							connectionDialog.setVisible(true);
						}
					});
				}
			}
		}.start();
	}

	public void HideConnectionDialog() 
	{
		if (connectionDialog != null) 
		{
			connectionDialog.setVisible(false);
		}
	}

	protected abstract String getSEJarName();

	
	/**
	 * Downloads urlString into tempFileName in the SE jar folder and installs it as jarName; IDE
	 * mode reports success without doing anything. A lock on the SE jar file, taken through a
	 * RandomAccessFile, keeps concurrent updaters apart, and a -2 result makes UpdateThread start
	 * a fresh update decision.
	 */
	private int downloadJar(String urlString, String tempFileName, String jarName, String errorMessage) 
	{
		if (IsInIDEMode())
			return 0;

		// 0 - ok
		// -1 - error
		// -2 - another download in progress
		// -3 - cancelled

		int bytesRead = 0;
		byte[] buffer = new byte[1024];

		InputStream is = null;
		FileOutputStream fos = null;
		FileLock fl = null;
		String path = GetSEJarPath();

		try 
		{
			File lockFile = new File(GetSEJarPath() + File.separator + getSEJarName());
			RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
			FileChannel fc = raf.getChannel();
			// tryLock returns null when another process holds the lock. A lock overlapping one
			// held in this JVM instead throws OverlappingFileLockException, which the generic
			// catch turns into -1.
			fl = fc.tryLock();
			if (fl == null)
			{
				if (showUIEnabled)
				{
					SwingUtilities.invokeLater(new Runnable() 
					{
						public void run() 
						{
							updateDialog.setAnotherDownload(true);
						}
					});
				}
				// Waits up to five minutes, polling every 500 ms, for the other download to
				// release the lock. The result is -2 whether or not the lock was then obtained,
				// and any lock obtained here is released in finally.
				final int MAX_WAIT = 5 * 60 * 1000; // wait for 5 min
				long start = System.currentTimeMillis();
				// now wait
				while ((fl = fc.tryLock()) == null)
				{
					if ((System.currentTimeMillis() - start) < MAX_WAIT)
					{
						Thread.sleep(500);
					}
					else
					{
						break;
					}
				}
				return -2;
			}
			is = downloadStream(urlString);

			// A null stream means the server answered with something other than HTTP 200.
			if (is == null) 
			{
				getLogger().log(Level.INFO, "Error downloading: " + urlString);
				return -1;
			}
			File f = new File(path, tempFileName);
			// The temporary file is created fresh, truncating any earlier partial download.
			fos = new FileOutputStream(f, false);
			int totalBytes = 0;
			int chunkCount = 0;
			while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) 
			{
				fos.write(buffer, 0, bytesRead);
				if (showUIEnabled)
				{
					totalBytes += bytesRead;
					// Progress is posted on every tenth read and only when the Content-Length was
					// known. Example: 51200 bytes read of 204800 gives 25 percent.
					if ((chunkCount++) % 10 == 0 && downloadSize > 0)
					{
						// Copied to a final local so the anonymous Runnable can capture it.
						final int fpercent = (totalBytes * 100) / downloadSize;
						SwingUtilities.invokeLater(new Runnable() 
						{
							public void run() 
							{
								updateDialog.setProgress(fpercent);
							}
						});
					}

					// Cancellation is checked after each chunk is written; the method returns at
					// once, and finally releases the lock and closes the streams.
					if (updateDialog.isCancelled())
					{
						return -3;
					}
				}
			}
			if (showUIEnabled)
			{
				SwingUtilities.invokeLater(new Runnable() 
				{
					public void run() 
					{
						// 99 is the progress bar's maximum; it is set before installJar so the bar
						// shows complete during installation.
						updateDialog.setProgress(99);	
					}
				});
			}
			// Closed before installJar so the temporary file is complete on disk; closing it again
			// in finally does no harm.
			fos.close();
			
			NetworkUtils.installJar(getClass().getClassLoader(), tempFileName, jarName, updateDialog, errorMessage);
			return 0;
		} 
		catch (MalformedURLException e) 
		{
			getLogger().log(Level.INFO, "Invalid jar URL: " + urlString, e);
			return -1;
		} 
		catch (SocketTimeoutException ste) 
		{
			getLogger().log(Level.INFO, "Timeout while downloading: " + urlString, ste);
			return -1;
		} 
		catch (IOException e) 
		{
			getLogger().log(Level.INFO, "Error downloading: " + urlString, e);
			return -1;
		} 
		catch (Exception e) 
		{
			getLogger().log(Level.INFO, "Error downloading: " + urlString, e);
			return -1;
		} 
		finally 
		{
			// Cleanup runs on every exit path, releasing the lock so other processes can download.
			try 
			{
				if (fos != null) 
				{
					fos.close();
				}
				if (fl != null)
				{
					fl.release();
				}
				if (is != null) 
				{
					is.close();
				}
			} 
			catch (IOException e) 
			{
				// ignored
			}
		}
	}

	
	/**
	 * Loads the update info and then sets serverConnectionDone, ending runUpdateFlow's wait. The
	 * flag is set even when the fetch yields null.
	 */
	class ConnectionThread extends BaseThread 
	{
		private String serverName;
		private boolean remoteFlag;

		ConnectionThread(String serverName, boolean flag) 
		{
			this.serverName = serverName;
			remoteFlag = flag;
		}

		@Override
		public void run() 
		{
			loadUpdateInfo(remoteFlag, serverName);
			serverConnectionDone = true;
		}
	}

	
	/**
	 * Modal update progress window: a message line, scrollable release notes, a 0 to 99 progress
	 * bar, a close-when-done box saved in application storage, a hidden another-download notice,
	 * and a cancel button that showDone relabels as OK. Cancel sets a flag that downloadJar checks
	 * after each chunk.
	 */
	class DownloadProgressDialog extends JDialog 
	{
		private String notesUrl;
		private JButton cancelButton;
		private JProgressBar progressBar;
		private boolean cancelled;
		private JTextArea detailArea;
		private JCheckBox closeOnCompleteBox;
		private JLabel anotherDownloadLabel;
		private JLabel messageLabel;

		DownloadProgressDialog(String notesUrl) 
		{
			setModal(true);
			this.notesUrl = notesUrl;

			Container contentPane = getContentPane();
			contentPane.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			messageLabel = new JLabel();
			c.gridy = 0;
			c.insets = new Insets(5, 10, 5, 10);
			c.anchor = GridBagConstraints.WEST;
			contentPane.add(messageLabel, c);
			detailArea = new JTextArea("");
			detailArea.setEditable(false);
			JScrollPane sp = new JScrollPane(detailArea);
			c.gridy = 1;
			c.weighty = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.BOTH;
			c.anchor = GridBagConstraints.CENTER;
			contentPane.add(sp, c);

			progressBar = new JProgressBar(0, 99);

			c.gridy = 2;
			c.weighty = 0;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			contentPane.add(progressBar, c);

			closeOnCompleteBox = new JCheckBox(Message.Arg(
					GetResourceBundle(), "close.dialog.on.download.complete"));

			c.gridy = 3;
			c.weighty = 0;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;
			contentPane.add(closeOnCompleteBox, c);

			// read preference from application storage
			ApplicationStorage appStorage = GetApplicationStorage();
			// Read from storage each time the dialog is built; it defaults to true.
			closeOnCompleteBox.setSelected(appStorage.getBoolean(
					CLOSE_UPDATE_DIALOG, true));

			// Each toggle is written to storage immediately, so the choice persists across update
			// runs.
			closeOnCompleteBox.addActionListener(new ActionListener() 
			{
				public void actionPerformed(ActionEvent ae) 
				{
					ApplicationStorage appStorage = GetApplicationStorage();
					appStorage.putBoolean(CLOSE_UPDATE_DIALOG, 
						closeOnCompleteBox.isSelected());
				}
			});

			anotherDownloadLabel = new JLabel();
			anotherDownloadLabel.setVisible(false);
			c.gridy = 4;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			contentPane.add(anotherDownloadLabel, c);

			cancelButton = new JButton(Message.Arg(GetResourceBundle(),
					"button.cancel"));
			cancelButton.addActionListener(new ActionListener() 
			{
				public void actionPerformed(ActionEvent e) 
				{
					// Setting cancelled before hiding ensures downloadJar sees the flag on its
					// next chunk.
					cancelled = true;
					setVisible(false);
				}
			});

			c.gridy = 5;
			c.anchor = GridBagConstraints.CENTER;
			contentPane.add(cancelButton, c);

			// pack lays out the components, then the window is forced to 400 by 300 and centered:
			// on a 1920 by 1080 screen it lands at 760, 390.
			pack();
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			setSize(400, 300);
			setLocation((d.width - getWidth()) / 2,
					(d.height - getHeight()) / 2);
		}

		/**
		 * Fills the dialog for the SE jar update from elements 0 and 1 of the update info and the
		 * release notes fetched from notesUrl. The fetch blocks, and UpdateThread calls this from
		 * its own thread.
		 */
		public void showSeUpdate()
		{
			messageLabel.setText(Message.Arg(GetResourceBundle(),
					"se.update.downloading",
					emailAndServerInfo[0], emailAndServerInfo[1]));
			setTitle(Message.Arg(GetResourceBundle(), "se.update.title"));
			String detail = NetworkUtils.fetchText(GetDefaultProxySettings(), SOCKET_TIMEOUT,
				CONNECTION_MANAGER_TIMEOUT, notesUrl);
			detailArea.setText(detail);
			detailArea.setCaretPosition(0);
		}

		/**
		 * Like showSeUpdate, but the title and message use the given version, and the notes come
		 * from a fixed location.
		 */
		public void showSrUpdate(String version)
		{
			messageLabel.setText(Message.Arg(GetResourceBundle(),
					"sr.update.downloading", version));
			setTitle(Message.Arg(GetResourceBundle(),
					"sr.update.title"));
			
			String detailUrl = "http://updates.example/newupdate/pr/new.txt";
			String detail = NetworkUtils.fetchText(GetDefaultProxySettings(), SOCKET_TIMEOUT,
				CONNECTION_MANAGER_TIMEOUT, detailUrl);

			detailArea.setText(detail);
			detailArea.setCaretPosition(0);
		}

		public void showDetail(String detailUrl)
		{
			String detail = NetworkUtils.fetchText(GetDefaultProxySettings(), SOCKET_TIMEOUT,
				CONNECTION_MANAGER_TIMEOUT, detailUrl);

			detailArea.setText(detail);
			detailArea.setCaretPosition(0);
		}
		
		public void setMessage(String message)
		{
			messageLabel.setText(message);
		}
		
		/**
		 * Turns the cancel button into OK; pressing it still runs the cancel listener, which only
		 * hides the dialog once the download is over.
		 */
		public void showDone() 
		{
			// switch to close
			cancelButton.setText(Message.Arg(GetResourceBundle(),
					"button.ok"));
			cancelButton.repaint();
			repaint();
		}

		public void setProgress(int progress) 
		{
			progressBar.setValue(progress);
		}

		public boolean isCancelled() 
		{
			return cancelled;
		}

		public boolean isCloseOnComplete() 
		{
			return closeOnCompleteBox.isSelected();
		}

		/**
		 * Shows or hides the notice that another process is downloading; downloadJar calls it
		 * through invokeLater while waiting for the lock.
		 */
		public void setAnotherDownload(boolean anotherDownload)
		{
			if (anotherDownload)
			{
				anotherDownloadLabel.setText(Message.Arg(
						GetResourceBundle(), "another.se.download"));
				anotherDownloadLabel.setVisible(true);
				anotherDownloadLabel.repaint();
				repaint();
			}
			else
			{
				anotherDownloadLabel.setVisible(false);
				anotherDownloadLabel.repaint();
				repaint();
			}
		}
	}
	
	
	/**
	 * Downloads the SR jar first when requested, then the SE jar, and acts on the SE status: -2
	 * restarts the update decision, -1 shows an error and closes the dialog, and 0 closes the
	 * dialog or switches it to OK, as the checkbox says. The SR result is not examined, and -3
	 * from a cancel takes the default branch with no further action.
	 */
	class UpdateThread extends BaseThread 
	{
		private String downloadUrl;
		private String tempFileName;
		private String jarName;
		private String jarVersion;
		private String notesUrl;
		private boolean checkSrUpdate;
		private boolean checkSeUpdate;

		UpdateThread(String downloadUrl, String tempFileName, 
			String jarName, String jarVersion, String notesUrl, 
			boolean checkSeUpdate, boolean checkSrUpdate) 
		{
			this.downloadUrl = downloadUrl;
			this.tempFileName = tempFileName;
			this.jarName = jarName;
			this.jarVersion = jarVersion;
			this.notesUrl = notesUrl;
			this.checkSeUpdate = checkSeUpdate;
			this.checkSrUpdate = checkSrUpdate;
		}

		@Override
		public void run() 
		{
			if (checkSrUpdate)
			{
				// A non-null status is shown as the version in the dialog and triggers the SR jar
				// download.
				String prStatus = SearchEngineLoader.checkPrUpdate();
				
				if (prStatus != null)
				{
					if (showUIEnabled)
						updateDialog.showSrUpdate(prStatus);
					downloadJar("http://downloads.example/download/pr.jar", "pr_jar.temp",
						"pr.jar", "pr.update.error.message");
					
					try {
						Thread.sleep(500);
					} catch (InterruptedException ie) { }
				}
			}
			
			// Status stays 0 when no SE update is needed, so an SR-only run still reaches the
			// completion branch.
			int status = 0;

			if (checkSeUpdate)
			{
				if (showUIEnabled)
					updateDialog.showSeUpdate();
				status = downloadJar(
						downloadUrl, tempFileName, jarName, "se.update.error.msg");
			}

			switch (status) 
			{
			// The restart passes checkSrUpdate on, so the SR download can run again in the new
			// attempt.
			case -2:
				// another download was in progress, start again
				startUpdateThread(downloadUrl, tempFileName, jarName, jarVersion, 
					notesUrl, checkSrUpdate);
				break;
			case -1:
				if (showUIEnabled) 
				{
					SwingUtilities.invokeLater(new Runnable() 
					{
						public void run() 
						{
							JOptionPane.showMessageDialog(updateDialog,
									Message.Arg(GetResourceBundle(), "se.update.error"),
									Message.Arg(GetResourceBundle(), "error"),
									JOptionPane.ERROR_MESSAGE);
								updateDialog.setVisible(false);
						}
					});
				}
				break;
			case 0:
				if (showUIEnabled) 
				{
					SwingUtilities.invokeLater(new Runnable() 
					{
						public void run() 
						{
							if (updateDialog.isCloseOnComplete()) 
							{
								updateDialog.setVisible(false);
							} 
							else 
							{
								updateDialog.showDone();
							}
						}
					});
				}
				break;
			default:
				break;
			}
		}
	}


	/**
	 * Installs three process-wide hooks once: a ThreadGroup reporting uncaught exceptions of
	 * threads created in it, an event queue pushed over the system queue so that exceptions thrown
	 * during dispatch are caught, and a System.err replacement that buffers output. A non-null
	 * threadGroup marks the hooks as installed.
	 */
	protected static void installExceptionHandlers() 
	{
		if (threadGroup != null)
			return; // already installed

		threadGroup = new ExceptionHandlerThreadGroup();
		// EventQueue.push makes the new queue dispatch all later events of the system queue.
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(new ExceptionEventQueue());
		System.setErr(new ErrorPrintStream());
	}

	public static ThreadGroup GetApplicationThreadGroup() 
	{
		if (threadGroup == null)
			installExceptionHandlers();
		
		return threadGroup;
	}


	/**
	 * Sends a GET with the socket and connection-manager timeouts, up to three retries for
	 * requests that were not fully sent, and the stored proxy settings. It returns the body stream
	 * only for HTTP 200, otherwise null. A parseable Content-Length is stored in downloadSize;
	 * otherwise the previous value stays.
	 */
	private InputStream downloadStream(String urlString)
			throws IOException 
	{
		HttpClient client = new HttpClient();

		client.getParams().setSoTimeout(SOCKET_TIMEOUT);
		client.getParams().setConnectionManagerTimeout(CONNECTION_MANAGER_TIMEOUT);

		HttpMethod method = new GetMethod(urlString);

		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler(3, false));

		GetDefaultProxySettings().configure(client, method);
		
		int code = client.executeMethod(method);

		if (code != HttpStatus.SC_OK) 
		{
			return null;
		}

		Header h = method.getResponseHeader("Content-Length");

		if (h != null)
		{
			String value = h.getValue();

			try 
			{
				downloadSize = Integer.parseInt(value);
			} 
			catch (NumberFormatException e) 
			{
				// ignore
			}
		}

		return method.getResponseBodyAsStream();
	}

	protected void loadUpdateInfo(boolean remoteDB, String serverName) 
	{
		emailAndServerInfo = NetworkUtils.fetchUpdateInfo(remoteDB, 
			GetVersion(), GetDefaultProxySettings(), SOCKET_TIMEOUT,
			CONNECTION_MANAGER_TIMEOUT, serverName);
	}

	/**
	 * Ends the session and marks exitRequested but does not end the JVM; Exit does that.
	 */
	public static void Quit() 
	{
		SessionManager.end();
		exitRequested = true;
		
		if (timingEnabled)
			writeTimingLog("c:/timing.txt");

		Log(Level.INFO, "Application exited");
	}


	/**
	 * Writes one line for each record after the first: start offset from the first record's end,
	 * the duration in parentheses, then the name. Example: a first record ending at 1000 and a
	 * record named load running from 1500 to 1800 print "500 (300) load". An empty list writes
	 * nothing; an IO error prints the trace and gives up.
	 */
	protected static void writeTimingLog(String fileName)
	{
		if (timingRecords.size() == 0)
			return;
		
		long initTime = ((TimingRecord) timingRecords.get(0)).endTime;
		long tr = 0;

		PrintWriter pw = null;
		
		try
		{
			FileWriter fw = new FileWriter(fileName);
			pw = new PrintWriter(new BufferedWriter(fw));
			
			Date now = Calendar.getInstance().getTime();

			DateFormat df = DateFormat.getTimeInstance();

			pw.println("Begin NEW session: " + df.format(now));
			pw.println("");
			for (int i = 1; i < timingRecords.size(); i++)
			{
				TimingRecord tRec = (TimingRecord) timingRecords.get(i);
				tr = tRec.endTime - tRec.startTime;
				pw.println((tRec.startTime - initTime) + " (" + tr + ") " + tRec.name);
			}
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			return;
		}
		finally
		{
		    if (pw != null)
		        pw.close();
		}
	}

	public abstract String GetVersion();

	public abstract String GetPatchVersion();

	public abstract void HideSplashScreen();

	/**
	 * Invokes a system-specific method to set up the parameters of a scheduler task.
	 */
	public static native int SetOldTaskParams(
			String taskName,
			String macroKey, 
			String file, 
			String arguments,
			int year,
			int month,
			int day, 
			int hours, 
			int minutes, 
			int interval);
	

	/**
	 * Invokes a system-specific method to set up the parameters of a scheduler task,
	 * run under the credentials of the given user.
	 * 
	 * @return an int
	 */
	public static native int SetTaskParams(
			String taskName,
			String userName,
			String password,
			String file, 
			int year,
			int month,
			int day, 
			int hours, 
			int minutes, 
			int interval,
			String workingFolder);


	public static native int AddOneTimeTask();

	
	public static native int AddDailyTask(int disabled);

	
	public static native int AddWeeklyTask(int disabled);

	
	public static native int AddMonthlyTask(int dayOfMonth, int disabled);

	
	public static native int DeleteTask();

	
	public static native Object[] EnumerateTasks(int taskType);


	/**
	 * Invokes a system-specific method to get error messages from the Scheduler calls. 
	 * 
	 * @return a String
	 */
	public static native String GetErrorMessage();

	/**
	 * Checks if the system is Windows NT based.
	 */
	public static native int IsWindowsNT();

	/**
	 * Returns true if it is a certain Java exception that can be ignored
	 * in terms of showing an error dialog. 
	 * This decision is made by looking at the text
	 * of the stack trace.
	 * 
	 * @param stackTrace exception stack trace
	 * @return <code>true</code> if this is an uninportant exception - no error dialog will be shown. <code>false</code> otherwise
	 */
	protected static boolean isIgnoredUiException(String stackTrace) 
	{
	    // Matches the stack trace text against known look-and-feel and layout failures by plain
	    // substring search; one group needs all four markers of a Vector enumeration failure
	    // during table header sizing. A match suppresses only the error dialog: callers log the
	    // exception first.
	    return (stackTrace.indexOf("javax.swing.JComponent.paintImmediately") != -1) ||
		(stackTrace.indexOf("java.lang.ArrayIndexOutOfBoundsException:") != -1 && 
		stackTrace.indexOf("javax.swing.table.DefaultTableColumnModel") != -1) ||
		(stackTrace.indexOf("java.awt.image.PackedColorModel.createBitsArray") != -1) ||
		(stackTrace.indexOf("javax.swing.JComponent.repaint") != -1) ||
		(stackTrace.indexOf("javax.swing.plaf.basic.BasicTreeUI") != -1) ||
		(stackTrace.indexOf("javax.swing.plaf.basic.BasicTableHeaderUI.getPreferredSize") != -1) ||
		(stackTrace.indexOf("apple.awt.CWindow.displayChanged") != -1) ||
		(stackTrace.indexOf("javax.swing.LayoutComparator.compare") != -1) ||
		(stackTrace.indexOf("javax.help.plaf.basic.BasicTOCNavigatorUI.presentData") != -1)  ||
		(stackTrace.indexOf("apple.laf.AquaTableHeaderUI.getPreferredSize") != -1)  ||
		(stackTrace.indexOf("javax.swing.JViewport.getView") != -1)  ||
		(stackTrace.indexOf("javax.swing.plaf.basic.BasicProgressBarUI.paint") != -1)  ||
		(stackTrace.indexOf("java.util.NoSuchElementException: Vector Enumeration") != -1
		&& stackTrace.indexOf("at java.util.Vector$1.nextElement(") != -1
		&& stackTrace.indexOf("at javax.swing.plaf.basic.BasicTableHeaderUI.getPreferredSize(BasicTableHeaderUI.java") != -1
		&& stackTrace.indexOf("at javax.swing.JComponent.getPreferredSize(JComponent.java") != -1) ||
		(stackTrace.indexOf("javax.swing.plaf.basic.BasicTreeUI.installUI") != -1)  ||
		
		(stackTrace.indexOf("CUIAquaTableHeader") != -1) ||	
		(stackTrace.indexOf("javax.swing.plaf.basic.BasicTableUI.getAdjustedLead") != -1) ||	
		(stackTrace.indexOf("apple.laf.CUIAquaTabbedPaneTabState.getIndex") != -1) 
		;
	}
	
	
	/**
	 * This static helper method returns the stack trace text of a specified throwable. 
	 * This text can be displayed in console, or in an error dialog.
	 * 
	 * @param throwable - Throwable - the throwable from which the stack trace text is extracted
	 * @return String - the actual stack trace text
	 */
	protected static String getStackTraceText(Throwable throwable) 
	{
		// Builds the first line from the throwable's toString and one tab-prefixed line per frame,
		// without causes. Example: "java.lang.NullPointerException" followed by "\tat
		// a.B.c(B.java:10)". The OutOfMemoryError prefix test and the "at ..." markers in
		// isIgnoredUiException rely on this layout.
		StringBuffer buf = new StringBuffer();
		buf.append(throwable + "\n");
		StackTraceElement[] elements = throwable.getStackTrace();
		for (int i = 0; i < elements.length; i++) {
			buf.append("\tat " + elements[i] + "\n");
		}
		String s = buf.toString();
		return s;
	}


	/** 
	 * Sets the user profile
	 * */
	public static void SetUser(UserProfile user)
	{
		userProfile = user;
	}
	
	public static void SetUserAccessGroup(AccessGroup accessGroup)
	{
		userAccessGroup = accessGroup;
	}
	
	public static AccessGroup GetUserAccessGroup()
	{
		return userAccessGroup;
	}


	/**
	 * Returns the used UserProfile.
     * 
	 * @return Returns the used UserProfile.
	 */
	public static UserProfile GetUserProfile() {
		return userProfile;
	}

	
	public static void ResetInstance()
	{
	    // Storage is closed before the instance is cleared; afterwards the static forwarders throw
	    // NullPointerException until a new instance is registered.
	    CloseApplicationStorage();
	    
	    currentInstance = null;
	}

	
	public static void ResetCurrentUser()
	{
		// Clears the user in storage and releases it, then forgets the profile; the access group
		// is left as it was.
		if (applicationStorage != null) 
		{
			applicationStorage.clearUser();
			applicationStorage.release();
		}
			
		userProfile = null;
	}

	
	@Override
	protected void finalize() 
	{
        // Logs any System.err text collected by ConsoleOutputStream when this instance is
        // finalized; the garbage collector decides when that happens, if ever.
        if (consoleBuffer.length() == 0)
            return;
        
		getLogger().log(Level.INFO, 
			"Error console uncaught messages:\n" + consoleBuffer.toString() + "\n");
	}

	
	public static void SetQuickActionsMaximized(boolean qaMaximized) 
	{
		GetApplicationStorage().putBoolean(AbstractApplication.QUICK_ACTIONS_MAXIMIZED_KEY, qaMaximized);
	}


	public static boolean GetQuickActionsMaximized() 
	{
		return GetApplicationStorage().getBoolean(AbstractApplication.QUICK_ACTIONS_MAXIMIZED_KEY, 
			true);
	}
	
	public static boolean GetQuickActionsExpanded() 
	{
		return GetApplicationStorage().getBoolean(AbstractApplication.QUICK_ACTIONS_EXPANDED, 
			true);
	}


    /**
     * The key must map to a Font, because the result of UIManager.getFont is dereferenced.
     * SetUIDefaults passes only keys ending in .font. The face and size are kept and only the
     * style becomes plain.
     */
    protected static void setPlainFont(String key) 
    {
        Font f = UIManager.getFont(key);
        UIManager.put(key, new Font(f.getName(), Font.PLAIN, f.getSize()));
    }


    protected static void setSmallFont(String key)
    {
        // Example: a 13-point font becomes 11 points, keeping its face and style.
        Font f = UIManager.getFont(key);
        UIManager.put(key, new Font(f.getName(), f.getStyle(), f.getSize() - 2));
    }
    
    
    protected static void setSmallInsets(String key)
    {
        // Shrinks each side by 3 pixels without going below zero: top 2, left 5, bottom 2, right 5
        // become 0, 2, 0, 2. The key must map to Insets.
        Insets insets = UIManager.getInsets(key);
    	int bottom = Math.max(0, insets.bottom - 3);
        int top = Math.max(0, insets.top - 3);
        int left = Math.max(0, insets.left - 3);
        int right = Math.max(0, insets.right - 3);
        UIManager.put(key, new Insets(top, left, bottom, right));
    }

    
    public static boolean IsCrossPlatformLFCurrent()
    {
        LookAndFeel lf = UIManager.getLookAndFeel();
        return (lf instanceof MetalLookAndFeel); 
    }
    
    
	public void SetUIDefaults() 
	{
        // Chooses the look and feel: cross-platform if the preference or the default flag asks for
        // it, always on Linux, otherwise the system one. Values set with UIManager.put sit in the
        // developer defaults, which outrank and outlast the look-and-feel defaults, so the
        // adjustments below stay in force after setLookAndFeel, although they are derived from the
        // look and feel active when this method starts.
        String lookAndFeelClass = "";
        
        if (UseCrossPlatformLF() || useDefaultJavaLookAndFeel)
            lookAndFeelClass = UIManager.getCrossPlatformLookAndFeelClassName();
        else
            lookAndFeelClass = UIManager.getSystemLookAndFeelClassName();
        
        if (PlatformCheck.isLinux())
        {
            lookAndFeelClass = UIManager.getCrossPlatformLookAndFeelClassName();
        }
        
        if (!PlatformCheck.isWindowsModern() && PlatformCheck.isWindows())
        {
        	Insets itemMargin = (Insets) UIManager.get("MenuItem.margin");
            // Keeps the top, bottom and right of the current margin and forces the left to -8; the
            // same insets are kept in menuItemMargin.
            Insets newItemMargin = new Insets(itemMargin.top, -8, itemMargin.bottom, itemMargin.right);
            menuItemMargin = newItemMargin;
            UIManager.put("MenuItem.margin", newItemMargin);
            
            if (PlatformCheck.isWindowsClassic())
            {
	            Color borderColor = Color.GRAY; 
	            // Only the classic Windows theme gets a gray line border on popup menus.
	            UIManager.put("PopupMenu.border", BorderFactory.createLineBorder(borderColor));	
	        }
        }
        else if (PlatformCheck.isMacOs())
    	{	    
    		UIManager.put("TabbedPane.useSmallLayout", true);
    		
            // On macOS keys ending in ".font" shrink by 2 points, keys ending in lowercase
            // "insets" lose 3 pixels a side, and ".textIconGap" keys get a gap built from 2.
            for (Object key : UIManager.getLookAndFeelDefaults().keySet())
            {
                if (key.toString().endsWith(".font"))
                {
                    setSmallFont(key.toString());
                }
                if (key.toString().endsWith("insets"))
                {
                    setSmallInsets(key.toString());
                }
                if (key.toString().endsWith(".textIconGap"))
                {
                    UIManager.put(key, StringUtils.createIconGap(2));
                }
            }
    	}

        // for cross platform use plain fonts
        if (lookAndFeelClass.equals(UIManager.getCrossPlatformLookAndFeelClassName()))
        {
            // When the chosen class is the cross-platform one, every font key becomes plain; on
            // macOS this comes after the size reduction above, so both apply.
            for (Object key : UIManager.getLookAndFeelDefaults().keySet())
            {
                if (key.toString().endsWith(".font"))
                {
                    setPlainFont(key.toString());
                }                
            }
        }
        
        // used for tooltip rendering
        Border tipBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black),	BorderFactory
				.createEmptyBorder(1, 3, 1, 3));               
        // A black line with 1 and 3 pixel padding, set for every look and feel.
        UIManager.put("ToolTip.border", tipBorder);      
        
        try	
	    {
            UIManager.setLookAndFeel(lookAndFeelClass);
        } 
	    catch (Exception e) 
	    {
            // On failure the look and feel active before stays in place, but the defaults already
            // put above remain.
            Log(Level.WARNING, "lafset.err", e);
        }	        
    }


	public static String GetKeywordAnalysisDataFolder() 
	{
		// Prefers the preference. When it is missing, the storage value or the default
		// KeywordAnalysis folder is copied into the preference, so later calls skip storage.
		String dataFolder = GetPreferences().get(KEYWORD_ANALYSIS_DATA_FOLDER_KEY, 
			null);
		
		if (dataFolder == null)
		{
			dataFolder = GetApplicationStorage().getString(KEYWORD_ANALYSIS_DATA_FOLDER_KEY, 
				GetDefaultApplicationFolder("KeywordAnalysis"));
			
			GetPreferences().put(KEYWORD_ANALYSIS_DATA_FOLDER_KEY, dataFolder);
		}
		
		return dataFolder;
    }
	
	public static boolean SetKeywordAnalysisDataFolder(String dataFolder) 
	{
	   	// The comparison reads the current folder, which may seed the preference first. It returns
	   	// true when the folder changes. A null dataFolder compares as changed, and Preferences.put
	   	// then throws NullPointerException.
	   	boolean foldersChanged = !(GetKeywordAnalysisDataFolder().equals(dataFolder));
	    
		GetPreferences().put(KEYWORD_ANALYSIS_DATA_FOLDER_KEY, dataFolder);
		
		return foldersChanged;
	}

	public static void ResetGetMailSettings() 
	{
		getMailSettings = null;
	}

	public static MailSettings GetMailSettings() 
	{
		// Built lazily from storage and cached until ResetGetMailSettings, so changes to the
		// stored POP3 values are seen only after a reset.
		if (getMailSettings == null)
			loadMailSettings();
		
		return getMailSettings;
    }

	private static void loadMailSettings(){
		
		String oldServer = GetApplicationStorage().getString(POP3_SERVER_KEY, "");
		String oldUser = GetApplicationStorage().getString(POP3_USER_NAME_KEY, "");
		String oldUserpass = GetApplicationStorage().getString(POP3_USER_PASS_KEY, "");
		// Defaults when nothing is stored: port 110, protocol 0, no secure connection, and empty
		// server, user and password.
		int oldPort = GetApplicationStorage().getInt(POP3_PORT_KEY, 110);	
		int oldProtocol = GetApplicationStorage().getInt(POP3_PROTOCOL_KEY, 0);
		boolean oldSecure = GetApplicationStorage().getBoolean(POP3_USE_SECURE_KEY, false);
		
		// mail type 0: regular mail
		getMailSettings = new MailSettings(oldServer,
			oldUser, oldUserpass, oldPort,
			0,
			oldProtocol,
			oldSecure);
	}
	
	public static void ResetContactGetMailSettings() 
	{
		getMailContactSettings = null;
	}
	
	public static MailSettings GetMailContactSettings() 
	{
		// Same caching rule as GetMailSettings, cleared by ResetContactGetMailSettings.
		if (getMailContactSettings == null)
			loadContactMailSettings();
		   
		return getMailContactSettings;
    }
	
	private static void loadContactMailSettings(){
		
		// Reads the contact-specific keys with the same defaults as the general settings, and
		// marks the settings as mail type 1.
		String oldServer = GetApplicationStorage().getString(POP3_CONTACT_SERVER_KEY, "");
		String oldUser = GetApplicationStorage().getString(POP3_CONTACT_USER_NAME_KEY, "");
		String oldUserpass = GetApplicationStorage().getString(POP3_CONTACT_USER_PASS_KEY, "");
		int oldPort = GetApplicationStorage().getInt(POP3_CONTACT_PORT_KEY, 110);	
		int oldProtocol = GetApplicationStorage().getInt(POP3_CONTACT_PROTOCOL_KEY, 0);
		boolean oldSecure = GetApplicationStorage().getBoolean(POP3_CONTACT_SECURE_KEY, false);

		// mail type 1: contact mail
		getMailContactSettings = new MailSettings(oldServer,
			oldUser, oldUserpass, oldPort,
			1,
			oldProtocol,
			oldSecure);
	}

	public static void AddEmailsChangedListener(EmailsChangedListener l)
	{
		// Duplicates are detected with equals, so registering the same listener twice adds it
		// once.
		if (emailListeners == null)
			emailListeners = new ArrayList();
		
		if (!emailListeners.contains(l))
			emailListeners.add(l);
	}
	
	/**
	 * Notifies the registered listeners that the emails have changed.
	 */
	public static void NotifyEmailsChanged()
	{
		// Listeners run in registration order on the caller's thread; one that throws stops the
		// rest.
		if (emailListeners != null)
		{
			for (int i=0; i<emailListeners.size(); i++)
			{
				EmailsChangedListener l = (EmailsChangedListener)emailListeners.get(i);
				l.onEmailsChanged();
			}
		}
	}

	public static void NotifyEmailSent()
	{
		if (sendEmailListener != null)
		{
			sendEmailListener.onEmailSent();
		}
	}

	public static void SetSendEmailListener(EmailSendListener l)
	{
		sendEmailListener = l;
	}
	
	public static boolean IsExpandedMessagePanel()
	{
		return GetApplicationStorage().getBoolean(EXPANDED_MESSAGE_PANEL_KEY, true);
	}
	
	public static void SetExpandedMessagePanel(boolean expanded)
	{
		GetApplicationStorage().putBoolean(EXPANDED_MESSAGE_PANEL_KEY, expanded);
	}

	
	public static String GetStoreEmailFolder()
	{
		// Uses a forward slash, which Java's File also accepts on Windows.
		return GetApplicationFolder() + "/EmailStorage";
	}


	public static boolean IsRemoteDatabaseAccess() 
	{
		return remoteDatabaseAccess;
	}


	protected static void setRemoteDatabaseAccess(boolean remote) 
	{
		remoteDatabaseAccess = remote;
	}
	
	public static boolean HasRight(int rights)
	{
		// Needs SetUserAccessGroup to have run, since the group is dereferenced directly.
		return userAccessGroup.HasRight(rights);
	}
	
		
	public static void SwitchUser()
	{
		new UserSwitchDialog(GetInstanceClass(), GetApplicationStorage(), IsRemoteDatabaseAccess());		
	}
	
	
	public static ConnectionResult CanConnectToServer(String serverName, int port) 
	{
		return ServerConnector.checkConnection(serverName, port);
	}
	

	protected static void setLocalDataFolder(boolean isLocal) 
	{
		// Storing false also tells ApplicationSetup to leave local mode; storing true changes only
		// the preference.
		if (!isLocal)
			ApplicationSetup.setLocalMode(false);
		
		Preferences prefs = GetPreferences();
		prefs.putBoolean(DATA_FOLDER_IS_LOCAL_KEY, isLocal);
	}


	protected static boolean isLocalDataFolder() 
	{
		Preferences prefs = GetPreferences();
		return prefs.getBoolean(DATA_FOLDER_IS_LOCAL_KEY, true);		
	}


	/**
	 * Checks server data folder: - if server.xml exist return true
	 * 
     * @param dataFolder
	 * @return boolean
	 */
	public static boolean IsServerDataFolder(String dataFolder) 
	{
	    // A folder counts as a server data folder when it contains server.xml; for example
	    // /data/App is one if /data/App/server.xml exists.
	    return (new File(dataFolder + File.separator + SERVER_XML_FILE)).exists();
	}


	/**
	 * Stores the server settings and switches to the remote data folder.
	 * 
	 * @param serverName
	 * @param port
	 */
	public static void SetApplicationServer(String serverName, int port) 
	{
		// The local flag is cleared first, so the stored server is used from then on.
		setLocalDataFolder(false);
		Preferences prefs = GetPreferences();
		prefs.put(DATA_FOLDER_SERVER_KEY, serverName);
		prefs.putInt(DATA_FOLDER_PORT_KEY, port);
	}


	public static boolean IsServerChanged(String server, int port) 
	{
		// Compares against stored values with defaults "" and 0, so before any server is stored
		// every real server and port counts as changed.
		Preferences prefs = GetPreferences();
    	String oldServer = prefs.get(DATA_FOLDER_SERVER_KEY, "");
    	int oldPort = prefs.getInt(DATA_FOLDER_PORT_KEY, 0);
    	return !oldServer.equals(server) || oldPort != port; 
	}


	public static String GetApplicationServer() 
	{
		Preferences prefs = GetPreferences();
		String host = prefs.get(DATA_FOLDER_SERVER_KEY, "localhost");
		return host;
	}


	public static int GetApplicationServerPort() 
	{
		Preferences prefs = GetPreferences();
		
	    int port = prefs.getInt(DATA_FOLDER_PORT_KEY, GetDefaultApplicationServerPort());
		return port;
	}
	

	public static int GetDefaultApplicationServerPort() 
	{
		// Example: the primary application defaults to 7777 and the secondary to 7778;
		// ServerSettingsPanel falls back to 7777 for unparseable input whatever the type.
		int defaultPort = AbstractApplication.GetApplicationType() == 
			AbstractApplication.TYPE_PRIMARY ? 7777 : 7778;
		
		return defaultPort;
	}
	
	
    public final static int GetClientDbVersion()
    {
    	return currentInstance.getClientDbVersionInstance();
    }
    
    
    protected abstract int getClientDbVersionInstance(); 


    /**
     * Checks server data folder.
     * 
     * @param dataFolder
     */
	public boolean IsServerDatafolder(String dataFolder) 
	{
		// Same question as IsServerDataFolder, but asked through ServerDataFolder.open instead of
		// a plain file test.
		ServerDataFolder folder = ServerDataFolder.open(dataFolder, SERVER_XML_FILE);
		return folder.exists();
	}
	
	
	protected final void checkRemoteConnection(String dataFolderKey) 
	{
		// Settles at startup whether the data is local or remote and records it in
		// remoteDatabaseAccess and RemoteAccessConfig. For a remote folder the connection is
		// retried until it works, the user switches to local (option 2) or exits (option 1);
		// option 0 stores new settings and retries. Without UI a failed connection exits with
		// SERVER_EXIT_CODE.
		if (!isLocalDataFolder())
		{
			if (ShowUI())
			{
			    ConnectionResult cr;
			    int option;
			    
				do 
				{
					cr = CanConnectToServer(GetApplicationServer(), GetApplicationServerPort());
					// Code 1 is the only result treated as connected.
					if (cr.getCode() == 1) // connected
						break;
					
					JOptionPane.showMessageDialog((JFrame) null,
						"The connection to the remote server at " + 
						GetApplicationServer() + " on port " + 
						GetApplicationServerPort() + " has failed: " +
						cr.getMessage(), 
						"Warning", 
						JOptionPane.WARNING_MESSAGE);
			
					option = showServerSettingsDialog();
					
					switch (option) 
					{
					case 1: // exit application
						Exit(0);
						break;
					case 2: // connect to local data folder
						setLocalDataFolder(true);
						setRemoteDatabaseAccess(false);
						break;
					default:
						break;
					}
					
				} while (option != 2);
			} 
			else 
			{
				if (CanConnectToServer(GetApplicationServer(), 
						GetApplicationServerPort()).getCode() != 1)
					Exit(SERVER_EXIT_CODE);
			}			
		}

		if (isLocalDataFolder()) 
		{
			Preferences prefs = GetPreferences();
			String dataFolder = prefs.get(dataFolderKey, null);
			
			if (dataFolder != null) 
			{
				ServerDataFolder folder = ServerDataFolder.open(dataFolder, SERVER_XML_FILE);

				// A local folder holding server.xml is not used locally; the code switches to
				// remote mode instead.
				if (folder.exists()) 
				{
					// a server data folder cannot be used locally
					if (ShowUI())			
					{
						JOptionPane.showMessageDialog((JFrame) null, Message.Arg(
							GetResourceBundle(), "local.connect.failed", dataFolder),
							Message.Arg(GetResourceBundle(), "warning"),
							JOptionPane.WARNING_MESSAGE);			
					}
					else 
					{
						// Exit does not return, so the switch below is reached only with UI.
						Exit(LOCAL_EXIT_CODE);
					}
					
					// Stores the server the folder names when it can be read; either way the mode
					// becomes remote and the check runs again through the remote branch, and this
					// call returns so the final assignment is not repeated.
					try {
						folder.resolve(); // try getting server from data folder for attempting remote connection
						SetApplicationServer(folder.getServer(), folder.getPort());
						setLocalDataFolder(false);
						setRemoteDatabaseAccess(true);
						checkRemoteConnection(dataFolderKey); // attempt remote connection - and set values
						return;
					} 
					catch (Exception e) 
					{
						// server could not be read from the folder - still attempt remote connection
						setLocalDataFolder(false);
						setRemoteDatabaseAccess(true);
						checkRemoteConnection(dataFolderKey); // attempt remote connection - and set values
						return;
					} 
				}
			}
		}
		
		// Reached when no switch happened: the remote flag mirrors the final folder mode and is
		// passed on to RemoteAccessConfig.
		setRemoteDatabaseAccess(!isLocalDataFolder());
		RemoteAccessConfig.setRemote(IsRemoteDatabaseAccess());
	}


    protected abstract void startApplication(boolean connectOnly, boolean reconnect);
    

    /**
     * Mutable box that lets the Runnable in HandleLockException hand back its result, since an
     * anonymous class can capture only final locals.
     */
    static class IntHolder 
    {
        private int value;
        
        public void setValue(int value) 
        {
            this.value = value;
        }
        
        public int getValue() 
        {
            return value;
        }
    }
    
    
    public static int HandleLockException() 
    {
        // Shows the lock error dialog on the event thread, waiting for it when called from another
        // thread, and returns 0 for retry, 1 for ignore or 2 for exit. Without UI it returns 0;
        // after an interrupted wait the holder still holds 0.
        if (!ShowUI())
            return 0;
        
        final IntHolder holder = new IntHolder();
        
        Runnable r = new Runnable() 
        {
            public void run() 
            {
                int option = showLockErrorDialog();
                holder.setValue( option);
            }
        };
        
        if (EventQueue.isDispatchThread()) 
        {
            r.run();
        } 
        else 
        {
            try
            {
                SwingUtilities.invokeAndWait(r);
            } 
            catch (InterruptedException e) 
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e) 
            {
                e.printStackTrace();
            }
        }
        return holder.getValue();
    }


    public static void HandleServerConnectionFailed(boolean reconnectNow) 
    {
       // Shorthand that shows the message, runs the restart now, and does not block the caller.
       HandleServerConnectionFailed(reconnectNow, true, true, true);
    }


    public static void HandleServerConnectionFailed(final boolean reconnect, 
            final boolean showCantConnectMessage, final boolean runNow,
            final boolean runAsync)
    {
    	// Recovers from a lost remote connection. Local mode returns at once, and no UI means exit
    	// with SERVER_EXIT_CODE. Otherwise a dialog loop shows the failure, then the settings
    	// dialog, until the user exits, switches to a local folder that is not a server folder, or
    	// enters a server that answers. Then the application restarts in connect-only mode if
    	// runNow is set; otherwise only the remote flag changes.
    	StopReadingProgress();
    	
        if (isLocalDataFolder())
            return;
        
        if (!ShowUI())
        {
        	showUIFlag = false;
            Exit(SERVER_EXIT_CODE);
        }
        
        Runnable r = new Runnable() 
        {
            public void run() 
            {
                boolean checkConnection = true;
                // When showCantConnectMessage is false only the first message is skipped; after a
                // failed retry the message is shown.
                boolean showMessage = showCantConnectMessage;
                
                while (true)
                {
                    if (showMessage)
                    {
                        JOptionPane.showMessageDialog((JFrame) null, Message.Arg(
                                GetResourceBundle(), "server.connect.failed",
                                GetApplicationServer(), Integer
                                        .toString(GetApplicationServerPort())),
                                Message.Arg(GetResourceBundle(), "warning"),
                                JOptionPane.WARNING_MESSAGE);			                    
                    }
                    else
                    {
                        showMessage = true;
                    }
                    
                    boolean setLocalDataFolderSelected = false;
                    
                    while (true)
                    {
                        int option = showServerSettingsDialog();
                        
                        switch (option) 
                        {
                        case 1: // exit application
                            showUIFlag = false;
                            Exit(0);
                            break;
                        case 2: // select local data folder
                            // Switching is refused when the application folder itself is a server
                            // data folder; the user is warned and the settings dialog opens again.
                            boolean isServerDataFolder = IsServerDataFolder(GetApplicationFolder());
                            if (!isServerDataFolder)
                            {
                                setLocalDataFolder(true);
                                setLocalDataFolderSelected = true;
                                checkConnection = false;
                            }
                            break;
                        default:
                            break;
                        }
                        
                        if ((option == 2) && !setLocalDataFolderSelected) 
                        {
                            JOptionPane.showMessageDialog((JFrame) null, Message.Arg(
                                    GetResourceBundle(), "cannot.switch.to.local",
                                    GetApplicationFolder()),
                                    Message.Arg(GetResourceBundle(), "warning"),
                                    JOptionPane.WARNING_MESSAGE);
                            continue;
                        }
                        
                        // A switch to local skips the test. After OK the new server is tested, and
                        // a failure goes back to the outer loop and its warning.
                        if (checkConnection && CanConnectToServer(GetApplicationServer(), 
                                GetApplicationServerPort()).getCode() != 1)
                            break; // connection failed, show the message again
                        
                        if (runNow)
                        {
                            currentInstance.startApplication(true, reconnect);
                        }
                        else
                        {
                            // Without a restart, remote access is on only after the user entered
                            // new settings (option 0); a switch to local leaves it off.
                            setRemoteDatabaseAccess(option == 0); 
                        }
                        
                        return;
                    }
                }   
            }
        };
        
        // Runs directly on the event thread; from elsewhere it is queued, or waited on when
        // runAsync is false.
        if (SwingUtilities.isEventDispatchThread()) 
        {
            r.run();
        } 
        else if (runAsync)
        {
            SwingUtilities.invokeLater(r);
        }
        else
        {
            try
            {
                SwingUtilities.invokeAndWait(r);
            }
            catch (InterruptedException e) 
            {
                e.printStackTrace();
            } 
            catch (InvocationTargetException e) 
            {
                e.printStackTrace();
            }
        }
    }
    
    
    public static void HandleLocalConnectionFailed(final boolean reconnectNow) 
    {
    	// Counterpart for local mode: remote mode returns, and no UI exits with LOCAL_EXIT_CODE.
    	// If the application folder turns out to be a server data folder, the user is warned and
    	// the mode becomes remote, using the server the folder names when it can be read. The
    	// application then restarts in connect-only mode in either case, on the event thread.
    	StopReadingProgress();
    	
    	if (!isLocalDataFolder())
    		return;
    	
        if (!ShowUI())
        	Exit(LOCAL_EXIT_CODE);
        
        Runnable r = new Runnable() 
        {
        	public void run() 
        	{
				String dataFolder = GetApplicationFolder();
				ServerDataFolder folder = ServerDataFolder.open(dataFolder,
						SERVER_XML_FILE);

				if (folder.exists()) {
					// further attempts will fail since server folder
					if (ShowUI()) {
						JOptionPane
								.showMessageDialog(
										(JFrame) null,
										"The local connection to data folder"
												+ " '"
												+ dataFolder
												+ "' has failed.\n"
												+ "Advanced Link Manager will now attempt to start "
												+ "in remote mode.",
										"Warning", JOptionPane.WARNING_MESSAGE);
					}
					else
					{
                        Exit(LOCAL_EXIT_CODE);
					}
					
					try {
						folder.resolve(); // try getting server from
												// data folder for attempt
												// remote connection
						SetApplicationServer(folder.getServer(), folder
								.getPort());
						setLocalDataFolder(false);
					} catch (Exception e) {
						// server could not be read from the folder - switch to remote mode anyway
						setLocalDataFolder(false);
					}
				} 
				
				currentInstance.startApplication(true, reconnectNow);
			}
        };
        
        if (SwingUtilities.isEventDispatchThread()) 
        {
        	r.run();
        } 
        else 
        {
        	SwingUtilities.invokeLater(r);
		}
    }


    private static int showServerSettingsDialog() 
    {
        // Shows a modal 300 by 150 dialog and blocks until a button, or Enter in a text field,
        // hides it. Choice 0 stores the entered server and port before returning; 1, also the
        // result of closing the window, means exit; 2 means switch to local.
        final JDialog dialog = new JDialog((JFrame) null,
                "Enter new server settings", true);
        int width = 300;
        dialog.setSize(width, 150);
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // Centering uses the dialog width but a fixed height of 200, so on a 1080-pixel screen the
        // top edge sits at 440.
        dialog.setLocation((d.width - width) / 2, (d.height - 200) / 2);
        final ServerSettingsPanel sp = new ServerSettingsPanel(dialog);
        dialog.getContentPane().setLayout(new BorderLayout());  
        dialog.getContentPane().add(sp, BorderLayout.CENTER);
        dialog.toFront();
        dialog.setVisible(true);
        int choice = sp.getChoice();
        switch (choice) 
        {
            case 0:
                SetApplicationServer(sp.getServerText(), sp.getPortValue());
                break;
            default:
                break;
        }
        return choice;
    }

    
    private static int showLockErrorDialog()
    {
        String msg = Message.Arg(resourceBundle, "project.lock.error", currentProject);
        String title = Message.Arg(GetResourceBundle(), "warning");
        // LockErrorDialog shows itself from its constructor and, being modal, blocks until a
        // button is pressed, so the choice is ready on the next line.
        LockErrorDialog dialog = new LockErrorDialog(msg, title);
        int o = dialog.getChoice();
        return o;
    }


    /**
     * Get <code>AccessGroup</code> based on its DbId
     * 
     * @param id - in db, to get
     * @return Groups[x] or null
     */
    public static AccessGroup GetAccessGroup(int id)
    {
        // Linear search by database id; returns null when storage has no groups or none matches.
        AccessGroup[] groups = GetApplicationStorage().getAccessGroups();
        
        if (groups == null)
            return null;
        
        for (int i = 0; i < groups.length; i++)
        {
            if (groups[i].GetId() == id)
                return groups[i];
        }
        return null;
    }
	

	public static String GetBaseLocation() 
	{
		// Returns the data subfolder with a trailing separator, for example /home/u/App/data/,
		// creating it if absent. mkdir creates only the last level, so the application folder must
		// already exist.
		String baseLocation = GetApplicationFolder() + File.separator + DATA_FOLDER_NAME + File.separator;
	
		File f = new File(baseLocation); 
		if (!f.exists()) 
		{
			f.mkdir();
		}
        return baseLocation;
	}
	
	
	public static Level GetUILogLevel()
	{
		return uiLogLevel;
	}


	/**
	 * Process a server TooManyUsersRunningException
	 */
	public static void ShowTooManyUsersRunningDialog(int count, boolean notifyToUpgrade) 
	{
        currentInstance.showTooManyUsers(count, notifyToUpgrade);
    }


    protected abstract void showTooManyUsers(int count, boolean notifyToUpgrade);


    public static boolean ShowSquare()
    {
        return GetApplicationStorage().
            getBoolean("ColorSquare", true);
    }
    
    
    public static boolean ShowSquarePrintable()
    {
        return GetApplicationStorage().
            getBoolean("ColorSquarePrintable", true);
    }

    
    public static boolean ShowChangeInMultipleDateView()
    {
        return GetApplicationStorage().getBoolean(
            "ChangeInMultipleDateView", true);
    }
    
    
    public static boolean ShowChangeInMultipleDatePrintable()
    {
        return GetApplicationStorage().getBoolean
            ("ChangeInMultipleDatePrintable", true);
    }


	public static final void DisplayServerErrorMessage(String errorMessage) 
	{
        // Without UI nothing is shown, and the error report opens only when the user answers Yes.
        if (!ShowUI())
            return;
        
		if (JOptionPane.showConfirmDialog(WindowUtils.GetFrame(), 
            Message.Arg(GetResourceBundle(), "remote.server.error"), 
            Message.Arg(GetResourceBundle(), "error"),
			JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
        {
            return;
        }    

        currentInstance.ShowErrorReport(errorMessage);
    }
            
    
    public abstract void ShowErrorReport(String errorMessage);


	public static void Exit(int code) 
	{
		// Ends the process after handling a pending patch: the primary application first shows a
		// restart notice; on Windows the patch file is opened through BrowserOpener if it exists,
		// and elsewhere it is unpacked in place. showUIFlag is cleared before any of this.
		showUIFlag = false;

		if (installPatchPending) 
        {
			if (GetApplicationType() == TYPE_PRIMARY)
			{
				String msg = Message.Arg("server.restart.message");
				String title = Message.Arg("warning");
				String label = Message.Arg("skip.tutorial");
				String[] options = {label};
				OptionDialog.show(WindowUtils.GetFrame(), msg, title, options, JOptionPane.WARNING_MESSAGE);
			}
			
			if (PlatformCheck.isWindows()) 
			{
				final File unzip = new File(installPatchPath);
				
				if (unzip.exists())
                {
					try {
						BrowserOpener.open(FileUtils.toPath(unzip).toString(), false);
					} catch (Exception e) {
						// ignore
					}
				}
			}
			else
			{
				unpackPatch();
			}
		}
		
		System.exit(code);
	}

    private static void unpackPatch() 
	{
		// Unzips the patch into a fresh unzip folder next to it, then moves each top-level entry
		// into the patch's own folder, deleting a file of the same name first, and removes the
		// unzip folder. Example: /p/patch.zip containing a.jar replaces /p/a.jar. Errors are
		// logged and leave whatever was already moved.
		File srcFile = new File(installPatchPath);
		File srcFolder = srcFile.getParentFile();
		
		File unzipFolder = new File(srcFolder, "unzip");
		if (unzipFolder.exists()) 
		{
			FileUtils.deleteDir(unzipFolder);
		}
		unzipFolder.mkdir();
		
		try 
		{
			FileUtils.unzip(installPatchPath, unzipFolder.getAbsolutePath());
			
			File[] filesToMove = unzipFolder.listFiles();
			for (int i = 0; i < filesToMove.length; i++) 
			{
				File destFile = new File(srcFolder, filesToMove[i].getName());
				destFile.delete();
				FileUtils.move(filesToMove[i], destFile);
				filesToMove[i].delete();
			}
			
			// delete unzip folder
			FileUtils.deleteDir(unzipFolder);
		} 
		catch (Exception e) 
		{
			Log(Level.WARNING, "Cannot unpack patch file", e);
		}
	}

	
	public abstract String GetApplicationVersion();
	
	
	public static String GetAppVersion()
	{
		return currentInstance.GetApplicationVersion();
	}
	
	
	public static boolean IsNewerVersion(String currentPatch, String shouldBePatch)
	{
		// True only when currentPatch is strictly greater than shouldBePatch, comparing major,
		// minor and patch in turn. Examples: 3.2 against 3.1.9 gives true; 3.1.0 against 3.1 gives
		// false, since they are equal. An unparseable currentPatch gives false.
		int[] currentVersion = parseVersion(currentPatch);
		if (currentVersion == null)
			return false;
	
		int[] newPatchVersion = parseVersion(shouldBePatch);
		
		int vMajor = currentVersion[0];
		int vMinor = currentVersion[1];
		int vPatch = currentVersion[2];
		
		int cpvMajor = newPatchVersion[0];
		int cpvMinor = newPatchVersion[1];
		int cpvPatch = newPatchVersion[2];
		
		if (vMajor > cpvMajor)
			return true;
		
		if (cpvMajor == vMajor)
		{	
			if (vMinor > cpvMinor)
				return true;
			
			if (vMinor == cpvMinor)
			{	
				if (vPatch > cpvPatch)
					return true;
			}
		}
		return false;
	}


	private static int[] parseVersion(String version)
	{
		if (version == null)
			return null;
		
		int pos1 = version.indexOf('.');
		if (pos1 == -1)
			return null;
		
		int vMajor, vMinor, vPatch;
		try
		{
			vMajor = Integer.parseInt(version.substring(0, pos1));
		
			String vRest = version.substring(pos1 + 1);
			int pos2 = vRest.indexOf('.');
			if (pos2 != -1)
			{	// format x.y.z
				vMinor = Integer.parseInt(vRest.substring(0, pos2));
				vPatch = Integer.parseInt(vRest.substring(pos2 + 1));
			}
			else
			{	// format x.y
				vMinor = Integer.parseInt(vRest);
				vPatch = 0;
			}
		}
		catch (NumberFormatException ne)
		{
			return null;
		}
		return new int[] {vMajor, vMinor, vPatch};
	}
	

    public Vector GetLayouts() 
    {
        return GetApplicationStorage().getLayouts();
    }


	/**
	 * Tells whether a backup should be migrated.
	 * 
	 * @param isApplicationMigrate
	 *            if true, the backup is always migrated
	 * 
	 * @return boolean
	 */
	public static boolean GetMigrateBackup(boolean isApplicationMigrate)
	{
		// Unless forced, migration stays on while the Migrate.YesAll preference is 0, its default.
		// The dialog's No to all sets it to 1 and Yes to all sets it back to 0.
		if (isApplicationMigrate)
			return true;
		
		return GetPreferences().getInt(GetMigrateBackupPref(), 0) == 0;
	}


	public static String GetMigrateBackupPref() 
	{
        return "Migrate.YesAll";
	}


	public static boolean GetDisplayViewText()
    {
        return GetApplicationStorage().getBoolean(
            VIEWS_DISPLAY_TEXT_KEY, true);
    }

    
    public static void SetDisplayViewText(boolean display)
    {
        // Stores the setting first, then applies it to the views at once.
        GetApplicationStorage().putBoolean(VIEWS_DISPLAY_TEXT_KEY, display);
        ViewSettings.apply(display);
    }
    
	
	public static int LogProjectUpdateInfo(ProjectUpdate projectUpdate, UpdateLogInfo logInfo) 
	{
		return LogProjectUpdateInfo(projectUpdate, false, logInfo);
	}
	
	
	public static int LogProjectUpdateInfo(ProjectUpdate projectUpdate, boolean deletedNow,
			UpdateLogInfo logInfo) 
	{
		return GetApplicationStorage().logProjectUpdate(deletedNow, projectUpdate, logInfo);
	}
	

	public static void LogMultipleUpdateInfo(MultipleUpdate multipleUpdate, UpdateLogInfo logInfo)
	{
		LogMultipleUpdateInfo(multipleUpdate, false, logInfo);
	}

	
	public static void LogMultipleUpdateInfo(MultipleUpdate multipleUpdate, boolean deletedNow, 
		UpdateLogInfo logInfo) 
	{
		GetApplicationStorage().logMultipleUpdate(deletedNow, multipleUpdate, logInfo);
	}


	public abstract int GetInstanceProjectEstimatedWorkersStep1(int projectId);


	public abstract int GetInstanceProjectEstimatedWorkersStep2(int projectId);

	
	public static int GetProjectEstimatedWorkersStep1(int projectId)
	{
		return currentInstance.GetInstanceProjectEstimatedWorkersStep1(projectId);
	}
	
	
	public static int GetProjectEstimatedWorkersStep2(int projectId)
	{
		return currentInstance.GetInstanceProjectEstimatedWorkersStep2(projectId);
	}
	
	
	public static ArrayList GetPrjUpdates(boolean deletedToo) 
	{
		return GetApplicationStorage().getProjectUpdates(deletedToo);
	}


	public static ArrayList GetMultipleUpdates(boolean deletedToo) 
	{
		return GetApplicationStorage().getMultipleUpdates(deletedToo);
	}


	public static com.evdevel.templates.SchedulerTemplate GetUpdateSchedulerTemplate()
	{
		return updateSchedulerTemplate;
	}	
	
	public static String GetUpdateList()
	{
		return updateList;
	}
	
	
	public static void SetInstallPatch(String unzipFolderPath)
	{
		installPatchPending = true;
		installPatchPath = unzipFolderPath;
	}
	
	
	public static String[] GetEmailAndServer()
	{
		return currentInstance.getEmailAndServerInstance();
	}
	
	
	protected abstract String[] getEmailAndServerInstance();
	

	public static void StopReadingProgress() 
	{
		currentInstance.StopProgress();
	}


	public abstract void StopProgress();


    public static boolean IsMondayFirstDay()
    {
        return GetApplicationStorage().getBoolean(
        		MONDAY_FIRST_DAY_KEY, true);
    }


    public static void SetModayFirstDay(boolean mondayFirstDay)
    {
        GetApplicationStorage().putBoolean(
        		MONDAY_FIRST_DAY_KEY, mondayFirstDay);        
    }


	public static boolean NeedToCheckPatch(String appVersion, String patchVersion) 
	{
		// True when no patch path is stored yet for appVersion, or when the stored latest version
		// differs from patchVersion. The latest version reads "-1" when absent, so any real
		// version differs from it.
		String presetPatchVersion = GetPreferences().get(
			GetPatchFileReg(appVersion) + ".LatestVersion", "-1"); 
		
		return (GetPreferences().get(GetPatchFileReg(appVersion), null) == null) || 
				!(patchVersion.equals(presetPatchVersion));
	}

	
	public static void SetUpdateAvailable(String patchFilePath, String appVersion, String seVersion, boolean showPatchUpdateDialog) 
	{
		// Stores the patch path, and the latest version when given, before notifying the instance;
		// with no registered instance only the preferences change.
		GetPreferences().put(GetPatchFileReg(appVersion), patchFilePath);
		if (seVersion != null) 
		{
			GetPreferences().put(GetPatchFileReg(appVersion)
					+ ".LatestVersion", seVersion);
		}
		
		if (currentInstance == null) 
		{
			return; 
		}
		currentInstance.showUpdateAvailable(patchFilePath, showPatchUpdateDialog);
	}
	
	
	public static final String GetPatchFileReg(String appVersion) 
	{
		// Example: primary type 0, running version 6.0 and appVersion 6.0.2 give
		// PatchFilePath0,6.0,6.0.2. It needs a registered instance for the running version.
		return PATCH_FILE_PATH + AbstractApplication.GetApplicationType() + "," + AbstractApplication.GetAppVersion() + "," + appVersion;	
	}
	
	
	protected abstract void showUpdateAvailable(String patchFilePath, boolean showPatchUpdateDialog);


    public static boolean ShowOnlyYearMonthPrintable()
    {
        return GetApplicationStorage().getBoolean(
                SHOW_ONLY_YEAR_MONTH_PRINTABLE_KEY, false);
    }


    public static void SetShowOnlyYearMonthPrintable(boolean showYearMonthOnly)
    {
        GetApplicationStorage().putBoolean(
                SHOW_ONLY_YEAR_MONTH_PRINTABLE_KEY, showYearMonthOnly);
    }


    public static boolean UseDTDInXML() 
    {
    	return GetApplicationStorage().getBoolean(USE_DTD_IN_XML_KEY, USE_DTD_DEFAULT);
    }


    public static void SetUseDTDInXML(boolean useDTDInXML)
    {
        GetApplicationStorage().putBoolean(USE_DTD_IN_XML_KEY, useDTDInXML);
    }


	public static boolean ShowHistoryInSent() 
	{
		if (currentInstance != null)
			return currentInstance.isHistoryInSent();
		
		return false;
	}
	
	
	protected abstract boolean isHistoryInSent();


	/**
	 * Asks the user whether the paths of the scheduler tasks should be replaced.
	 */
	static class ReplacePathDialogHelper
	{
		/**
		 * 0 means Yes and 1 means No; the field starts at 0.
		 */
		private int choice;

		public int show()
		{
			JDialog dialog = buildDialog(WindowUtils.GetFrame(), Message.Arg(resourceBundle, "warning"),
					Message.Arg(resourceBundle, "scheduler.replace.path"));
			dialog.pack();
			// The width is fixed at 450 after pack, keeping the packed height, and the dialog is
			// centered on the main frame.
			dialog.setSize(450, dialog.getHeight());
			dialog.setLocationRelativeTo(WindowUtils.GetFrame());
			dialog.setVisible(true);
			return choice;
		}

		private JDialog buildDialog(JFrame frame, String title, String message)
		{
			final JDialog dialog = new ConfirmDialog(frame, title, true);
			JPanel messagePanel = new JPanel(new GridBagLayout());
			messagePanel.setBorder(BorderFactory.createEmptyBorder(25, 15, 15, 15));
			GridBagConstraints c = new GridBagConstraints();
			JPanel textPanel = new JPanel();
			textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
			textPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
			textPanel.add(new JLabel(message));
			c.gridx = 1;
			c.gridy = 0;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			messagePanel.add(textPanel, c);
			JButton yesButton = new JButton(Message.Arg(resourceBundle, "yes"));
			yesButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					choice = 0;
					dialog.setVisible(false);
				}
			});
			JButton noButton = new JButton(Message.Arg(resourceBundle, "no"));
			noButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					choice = 1;
					dialog.setVisible(false);
				}
			});
			JPanel contentPane = (JPanel) dialog.getContentPane();
			contentPane.setLayout(new BorderLayout(5, 5));
			// Primary and secondary applications use different images from the same resource
			// folder.
			URL imageUrl = ClassLoader.getSystemResource(GetApplicationType() == TYPE_PRIMARY
					? "com/evdevel/registration/step4.png" : "com/evdevel/registration/step4alm.png");
			ImageIcon icon = new ImageIcon(imageUrl);
			JLabel imageLabel = new JLabel();
			imageLabel.setIcon(icon);
			imageLabel.setBorder(BorderFactory.createLineBorder(Color.black));
			imageLabel.setHorizontalAlignment(JLabel.LEFT);
			imageLabel.setAlignmentX(0.0F);
			imageLabel.setVerticalAlignment(JLabel.TOP);
			JPanel imagePanel = new JPanel(new BorderLayout());
			imagePanel.add(imageLabel, BorderLayout.NORTH);
			JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
			centerPanel.add(messagePanel, BorderLayout.NORTH);
			contentPane.add(imagePanel, BorderLayout.WEST);
			contentPane.add(centerPanel, BorderLayout.CENTER);
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			buttonPanel.add(yesButton);
			buttonPanel.add(noButton);
			JPanel southPanel = new JPanel(new BorderLayout(3, 3));
			southPanel.add(buttonPanel, BorderLayout.CENTER);
			southPanel.add(new SeparatorPanel(), BorderLayout.NORTH);
			contentPane.add(southPanel, BorderLayout.SOUTH);
			contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			return dialog;
		}
	}


	/**
	 * Asks the user whether a backup should be migrated.
	 */
	static class MigrateBackupDialog extends JDialog
	{
		/**
		 * Chooses the app or prj variant of the message key.
		 */
		private boolean isApplication;
		private int choice = 0;
		private JButton yesButton;
		private JButton noButton;
		private JButton yesToAllButton;
		private JButton noToAllButton;

		public MigrateBackupDialog(boolean isApplication)
		{
			// The JDialog constructor's true flag makes the dialog modal, so showDialog blocks
			// until a button hides it.
			super(WindowUtils.GetFrame(), Message.Arg(GetResourceBundle(), "mf.title"), true);
			this.isApplication = isApplication;
		}

		public int showDialog()
		{
			// Content is built each time the dialog is shown. Closing the window leaves choice at
			// 0, which means migrate.
			buildContent();
			display();
			return choice;
		}

		private void buildContent()
		{
			yesButton = new JButton("Yes");
			yesButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					choice = 0;
					setVisible(false);
				}
			});
			yesToAllButton = new JButton("Yes to all");
			yesToAllButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// Yes to all stores 0, so GetMigrateBackup keeps returning true afterwards.
					GetPreferences().putInt(GetMigrateBackupPref(), 0);
					choice = 0;
					setVisible(false);
				}
			});
			noButton = new JButton("No");
			noButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					choice = 1;
					setVisible(false);
				}
			});
			noToAllButton = new JButton("No to all");
			noToAllButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// No to all stores 1, so GetMigrateBackup returns false unless migration is
					// forced.
					GetPreferences().putInt(GetMigrateBackupPref(), 1);
					choice = 1;
					setVisible(false);
				}
			});
			JLabel label = new JLabel(Message.Arg(GetResourceBundle(),
					"migrate.backup.message." + (isApplication ? "app" : "prj"),
					Message.Arg(GetResourceBundle(), "mf.title")));
			label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
			label.setIconTextGap(10);
			String imagePath = GetApplicationType() == TYPE_PRIMARY ? "com/evdevel/registration/step4.png"
					: "com/evdevel/registration/step4alm.png";
			label.setIcon(new ImageIcon(ClassLoader.getSystemResource(imagePath)));
			JPanel messagePanel = new JPanel(new BorderLayout());
			messagePanel.add(label, BorderLayout.CENTER);
			messagePanel.add(new SeparatorPanel(), BorderLayout.SOUTH);
			JPanel contentPane = (JPanel) getContentPane();
			contentPane.setLayout(new BorderLayout());
			JPanel buttonPanel = new JPanel(new FlowLayout());
			buttonPanel.add(yesButton);
			buttonPanel.add(noButton);
			buttonPanel.add(yesToAllButton);
			buttonPanel.add(noToAllButton);
			contentPane.add(messagePanel, BorderLayout.CENTER);
			contentPane.add(buttonPanel, BorderLayout.SOUTH);
		}

		private void display()
		{
			pack();
			setSize(400, getHeight());
			setLocationRelativeTo(WindowUtils.GetFrame());
			setVisible(true);
		}
	}
	
	
    static class ServerSettingsPanel extends JPanel 
    {
        /**
         * Starts at 1, so closing the dialog without a button reads as exit.
         */
        private int selectedOption = 1;
        private JTextField serverTextField;
        private JTextField portTextField;
        private JButton localButton;
        private JButton okButton;
        private JButton exitButton;
        private JDialog parent;
        
        
        public ServerSettingsPanel(JDialog parent) 
        {
            super(new BorderLayout());
            
            this.parent = parent;
            serverTextField = new JTextField();
            // One listener serves the OK button and both text fields; Enter in a JTextField fires
            // its action listeners, so Enter acts as OK.
            ActionListener okListener = new ActionListener() 
            {
                public void actionPerformed(ActionEvent ae) 
                {
                    selectedOption = 0;
                    ServerSettingsPanel.this.parent.setVisible(false);
                }
            };
            serverTextField.addActionListener(okListener);
            portTextField = new JTextField();
            portTextField.addActionListener(okListener);
            okButton = new JButton("Ok");
            exitButton = new JButton("Exit");
            localButton = new JButton("Switch to local data folder");
            okButton.addActionListener(okListener);
            
            exitButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent arg0) 
				{
                    selectedOption = 1;
                    ServerSettingsPanel.this.parent.setVisible(false);
                }
            });
            
            localButton.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent ae) 
				{
                    selectedOption = 2;
                    ServerSettingsPanel.this.parent.setVisible(false);
                }
            });
            
            JPanel buttonPanel = new JPanel(new FlowLayout());
            buttonPanel.add(okButton);
            buttonPanel.add(localButton);
            buttonPanel.add(exitButton);
            add(buttonPanel, BorderLayout.SOUTH);
            JPanel textPanel = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(0, 0, 3, 3);
            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            c.anchor = GridBagConstraints.EAST;
            textPanel.add(new JLabel("Server:"), c);
            c.gridx++;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            c.anchor = GridBagConstraints.WEST;
            textPanel.add(serverTextField, c);
            c.gridx = 0;
            c.gridy++;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            c.anchor = GridBagConstraints.EAST;
            textPanel.add(new JLabel("Port:"), c);
            c.gridx++;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            c.anchor = GridBagConstraints.WEST;
            textPanel.add(portTextField, c);
            // The fields start with the stored server and port, or localhost and the default port.
            serverTextField.setText(GetApplicationServer());
            portTextField.setText(GetApplicationServerPort() + "");
            
            add(textPanel, BorderLayout.CENTER);
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        }
       
        
        public String getServerText() 
        {
            return serverTextField.getText();
        }
        
        
        public int getPortValue() 
        {
            // Empty or non-numeric text gives 7777; for example "77a" gives 7777.
            int port = 7777;
            
            try
            {
                port = Integer.parseInt(portTextField.getText());
            } 
            catch (Exception e) 
            {
                // do nothing
            }
            return port;
        }
        
        
        public int getChoice() 
        {
            return selectedOption;
        }
    }
    
    
    static class LockErrorDialog extends JDialog 
    {
        private JButton retryButton;
        private JButton ignoreButton;
        private JButton exitButton;
        /**
         * Starts at 1, so closing the window counts as ignore.
         */
        private int choice = 1;
        private String message;
                
        
        public LockErrorDialog(String message, String title) 
        {
            super(WindowUtils.GetFrame(), title, true);
            this.message = message;
            retryButton = new JButton("Retry");
            retryButton.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent ae) 
                {
                    choice = 0;
                    setVisible(false);
                }
            });
            ignoreButton = new JButton("Ignore");
            ignoreButton.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent ae) 
                {
                    choice = 1;
                    setVisible(false);
                }
            });
            exitButton = new JButton("Exit");
            exitButton.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent ae) 
                {
                    choice = 2;
                    setVisible(false);
                }
            });
            JPanel contentPane = (JPanel) getContentPane();
            JPanel messagePane = new JPanel(new BorderLayout());
            messagePane.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
            // The html wrapper makes the label render the message as HTML, so any markup in it
            // takes effect.
            JLabel label = new JLabel("<html>" + this.message + "</html>");
            label.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
            label.setIconTextGap(10);
            messagePane.add(label, BorderLayout.CENTER);
            JPanel buttonPanel = new JPanel(new FlowLayout());
            buttonPanel.add(retryButton);
            buttonPanel.add(ignoreButton);
            buttonPanel.add(exitButton);
            contentPane.setLayout(new BorderLayout());
            contentPane.add(messagePane, BorderLayout.CENTER);
            contentPane.add(buttonPanel, BorderLayout.SOUTH);
            setSize(400, 150);
            setLocationRelativeTo(WindowUtils.GetFrame());
            // The modal dialog is shown from the constructor, which therefore returns only after
            // the user has chosen.
            setVisible(true);
        }
        
        
        public int getChoice() 
        {
            return choice;
        }
    }


	/**
	 * Asks for a writable application folder when the stored one is invalid. Yes saves the path to
	 * the preference and flushes it; any other answer exits the process. An unwritable choice
	 * shows an error and asks again recursively.
	 */
	public static class DataFolderChooser {
		private String prefKey;

		private Preferences prefs;

		private String defaultFolderName;

		private File selectedFile;

		private JTextField folderField;

		private JButton browseButton;

		public DataFolderChooser(Preferences prefs, String prefKey,
				String defaultFolderName) {
			this.prefs = prefs;
			this.prefKey = prefKey;
			this.defaultFolderName = defaultFolderName;
		}

		public void showDialog() {
			int choice = JOptionPane.showConfirmDialog(null, buildPanel(),
					"Choose application directory",
					JOptionPane.YES_NO_OPTION);
			if (choice == JOptionPane.YES_OPTION) {
				saveFolder();
			} else
				Exit(0);
		}

		public File getSelectedFile() {
			// Reads the field each time, trimming spaces, and keeps the result in selectedFile.
			selectedFile = new File(folderField.getText().trim());
			return selectedFile;
		}

		private JPanel buildPanel() {
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			// The label quotes the stored value that was found invalid.
			String dataFolder = prefs.get(prefKey, "");
			panel.add(new JLabel("Invalid application directory \"" + dataFolder
					+ "\""), BorderLayout.NORTH);
			panel.add(buildFolderRow(), BorderLayout.CENTER);
			return panel;
		}

		private JPanel buildFolderRow() {
			JPanel panel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = 0;
			c.gridx = 0;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(4, 4, 4, 4);
			JLabel label = new JLabel(Message.Arg(resourceBundle,
					"Data Folder:"));
			c.gridx++;
			panel.add(label, c);
			folderField = new JTextField(20);
			// The field starts with the default folder and is not editable, so only Browse can
			// change it.
			folderField.setText(GetDefaultApplicationFolder(defaultFolderName));
			folderField.setEditable(false);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.gridx++;
			panel.add(folderField, c);
			browseButton = new JButton(Message.Arg(resourceBundle,
					"Browse..."));
			browseButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					DataFolderChooser.this.browseFolder();
				}
			});
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0;
			c.gridx++;
			panel.add(browseButton, c);
			return panel;
		}

		private void browseFolder() {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.showOpenDialog(null);
			File f = chooser.getSelectedFile();
			if (f != null) {
				folderField.setText(f.getPath());
			}
		}

		private void saveFolder() {
			String path = folderField.getText().trim();
			File file = new File(path);
			if (!FileUtils.isWritable(file)) {
				JOptionPane.showMessageDialog(null,
						"You don\'t have write access in the "
								+ "selected folder.", "Error",
						JOptionPane.ERROR_MESSAGE);
				showDialog();
				return;
			}
			prefs.put(prefKey, path);
			try {
				// flush forces the preference to the backing store now; a failure is only
				// reported, and the value stays in the in-memory node.
				prefs.flush();
			} catch (BackingStoreException e) {
				JOptionPane.showMessageDialog(null, e.getMessage(),
						"Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	
    public static class TimingRecord
    {
        /**
         * Package-private fields read directly by writeTimingLog.
         */
        String name;
        
        long startTime;
        
        long endTime;
    
        public TimingRecord(String name, long startTime, long endTime)
        {
            this.name = name;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }


    /**
     * Routes every byte written to System.err through ConsoleOutputStream.
     */
    static class ErrorPrintStream extends PrintStream
    {
        public ErrorPrintStream()
        {
            super(new ConsoleOutputStream());
        }
    }


    static class ConsoleOutputStream extends OutputStream
    {
        @Override
        public void write(int i) throws IOException
        {
            // In IDE mode bytes are echoed to System.out; otherwise they accumulate in
            // consoleBuffer for finalize to log.
            if (IsInIDEMode())
            {
                System.out.print((char)i);
            }
            else
            {
                consoleBuffer.append((char)i);
            }
        }
    }


	static class ExceptionHandlerThreadGroup extends ThreadGroup 
	{
		public ExceptionHandlerThreadGroup() 
		{
			super("ExceptionHandlerThreadGroup");
		}


		@Override
		public void uncaughtException(Thread t, Throwable e) 
		{
			// Server mode only logs and, for OutOfMemoryError, dumps the failing thread; it never
			// opens a dialog. IDE mode prints through the default ThreadGroup handler and, with
			// UI, always opens the dialog. Otherwise the exception is logged and a dialog opens
			// unless the trace matches a known ignorable UI failure.
			String stackTraceText = getStackTraceText(e);
			
			if (IsInServerMode())
			{
	            // do not show any dialog in server mode - only log the error
	            if (getLogger() != null)
	                getLogger().log(Level.INFO, "Uncaught Exception on thread : " + t.getName(), e);
	            else
	            {
	                System.err.println("Logger null");
	                e.printStackTrace(System.err);
	            }
	            
	            // This prefix test works because getStackTraceText begins with the throwable's
	            // toString, which starts with its class name.
	            if (stackTraceText.startsWith("java.lang.OutOfMemoryError"))
	            {
	                Logger2.dumpThread(t);
	            }
				return;
			}

			boolean ignoreException = false;

			if (IsInIDEMode())
			{
				super.uncaughtException(t, e);
			}
			else
			{
				ignoreException = isIgnoredUiException(stackTraceText);
				
    			if (getLogger() != null)
    			    getLogger().log(Level.INFO, "Uncaught Exception on thread : " + t.getName(), e);
    			else
    			{
        			System.err.println("Logger null");
        			e.printStackTrace(System.err);
    			}

			}
			
			if (showUIEnabled && !ignoreException)
			{
		        new ErrorDialog(stackTraceText, 
				Message.Arg(GetResourceBundle(),
					"error.on.thread", t.getName()));
			}
		}
	}

	
	static class ExceptionEventQueue extends EventQueue 
	{

		@Override
		public void dispatchEvent(AWTEvent event) 
		{
			// Wraps each event dispatch. In server mode events are dropped with a console note.
			// Any Throwable from dispatch stops here instead of propagating, and is then logged
			// and reported like uncaught thread exceptions.
			try 
			{
				if (IsInServerMode())
				{
					// events are not dispatched in server mode
					System.out.println("Event arrived on EventQueue in server mode !!! :"
					+ event + " Source:" + event.getSource());
					return;
				}
				super.dispatchEvent(event);
			} 
			catch (Throwable e) 
			{
				boolean ignoreException = false;
				String stackTraceText = getStackTraceText(e);
				
				if (!IsInIDEMode())
				{
				    if (getLogger() != null)
				        getLogger().log(Level.INFO, "Uncaught Exception on thread UI: ", e);
				    else
				    {
	                    System.err.println("Logger null");
	                    e.printStackTrace(System.err);
				    }
					
					ignoreException = isIgnoredUiException(stackTraceText);
				}
				else
				{
					// In IDE mode the trace goes to System.out only, and nothing is ignored, so
					// the dialog still appears when UI is on.
					e.printStackTrace(System.out);
				}
				
				if (showUIEnabled && !ignoreException)
				{
			        new ErrorDialog(stackTraceText, 
					Message.Arg(GetResourceBundle(),
						"error.on.thread"));
				}
			}
		}
	}


    /**
     * A custom formatter for log messages.
     * 
     * <p>Formats the date first and then the message text,
     * and, if available, the stack trace of the exception thrown.
     * 
     */
    static class LogFormatter extends Formatter 
    {
        /**
         * The Date, the argument array and the MessageFormat are reused between calls, which is
         * why format is synchronized.
         */
        Date lastDate = new Date();
        
        /**
         * Default date style followed by default time style, in the default locale.
         */
        private static final String DATE_PATTERN = "{0,date} {0,time}";
        
        private MessageFormat messageFormat;
        
        private Object[] formatArgs = new Object[1];
        private String lineSeparator = LINE_SEPARATOR;
            

        @Override
        public synchronized String format(LogRecord logRecord)
        {
            // Header: date and time, then the current project name, the project and multiple
            // update stamps when they are not -1, then UI or Sch, with R for remote access,
            // outside server mode. Second line: level and message, then any stack trace. Example
            // header: "<date> <time> Prj:[Shop] CPrjUpd:[12] UIR".
            StringBuffer sb = new StringBuffer();
            lastDate.setTime(logRecord.getMillis());
            formatArgs[0] = lastDate;

            StringBuffer dateBuffer = new StringBuffer();            
            
            if (messageFormat == null)
                messageFormat = new MessageFormat(DATE_PATTERN);
                        
            messageFormat.format(formatArgs, dateBuffer, null);
            sb.append(dateBuffer);
            
            if (Project.getName() != null)
            {
                sb.append(" Prj:[");
                sb.append(Project.getName());
                sb.append("]");
            }

            if (UpdateStamps.getProjectUpdate() != -1)
            {
                sb.append(" CPrjUpd:[");
                sb.append(UpdateStamps.getProjectUpdate());
                sb.append("]");
            }

            if (UpdateStamps.getMultipleUpdate() != -1)
            {
                sb.append(" CMultiUpd:[");
                sb.append(UpdateStamps.getMultipleUpdate());
                sb.append("]");
            }
            
            sb.append(" ");
            if (!IsInServerMode())
            {
            	if (ShowUI())
            		sb.append("UI");
            	else
            		sb.append("Sch");
            	
            	if (IsRemoteDatabaseAccess()) 
            	{
            		sb.append("R");
            	}
            }
            sb.append(lineSeparator);

            String message = logRecord.getMessage();
            try 
            {
                // formatMessage localizes through the record's bundle and fills {0}-style
                // parameters; if it throws, the raw message is kept.
                message = formatMessage(logRecord);
            } 
            catch (Throwable ex) 
            {
                // ignored, just use the message string
            }

            sb.append(logRecord.getLevel().getLocalizedName());
            sb.append(": ");
            sb.append(message);
            sb.append(lineSeparator);
            
            if (logRecord.getThrown() != null)
            {
                try 
                {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    logRecord.getThrown().printStackTrace(pw);
                    pw.close();
                    sb.append(sw.toString());
                }
                catch (Exception ex) {
                    // ignore
                }
            }
            return sb.toString();
        }
    }	


	class ConnectionWaitDialog extends JDialog 
	{
		private boolean isSeUpdate;

		/**
		 * Modal wait dialog for the two connection steps, created hidden; callers show it after
		 * their three-second delay. Its cancel button ends the step it belongs to: for the server
		 * step it sets serverConnectionDone so runUpdateFlow stops waiting, and for the
		 * search-engine step it sets connectionCancelled.
		 */
		ConnectionWaitDialog(boolean isSeUpdate, JFrame parent) 
		{
			super(parent);
			this.isSeUpdate = isSeUpdate;
			setModal(true);
			setTitle(Message.Arg(GetResourceBundle(), isSeUpdate ? "se.update.title"
					: "sr.update.title"));
			Container contentPane = getContentPane();
			contentPane.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			JLabel label = new JLabel(Message.Arg(GetResourceBundle(),
					isSeUpdate ? "connect.awr.server" : "connect.sr.server"));
			c.gridy = 0;
			c.insets = new Insets(5, 10, 5, 10);
			contentPane.add(label, c);
			JButton cancel = new JButton(Message.Arg(GetResourceBundle(),
					"button.cancel"));
			cancel.addActionListener(new ActionListener() 
			{
				public void actionPerformed(ActionEvent ae) 
				{
					if (ConnectionWaitDialog.this.isSeUpdate) 
					{
						serverConnectionDone = true;
					} 
					else 
					{
						connectionCancelled = true;
					}
					setVisible(false);
				}
			});
			c.gridy = 1;
			contentPane.add(cancel, c);
			pack();
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			setLocation((d.width - getWidth()) / 2,
					(d.height - getHeight()) / 2);
		}
    }
}
