/*
 * Provides the process-wide base of the desktop and server application. Static fields hold the
 * shared storage, the current project, the user profile, the access group and the local-or-remote
 * mode, and static wrappers reach subclass hooks through castInstance on the single instance
 * field. The constructor installs error handling (a custom event queue, an exception-catching
 * thread group and a buffering System.err), sets the XSLT factory property and, on Windows outside
 * server mode, loads the native scheduler library behind the native task methods. Connection
 * helpers test the remote server, ask for new settings and fall back between local and remote data
 * folders. Update code fetches patch information and downloads jars under a file lock, and Exit
 * installs any pending patch before System.exit.
 */
package com.evdevel;

import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.ExpiringCache;
import com.evdevel.db.LocalDatabase;
import com.evdevel.db.RemoteDatabase;
import com.evdevel.db.TaskProgress;
import com.evdevel.db.ProjectListItem;
import com.evdevel.db.SqlQueries;
import com.evdevel.emailclient.MailFolder;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectManager;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.settings2.ScheduleItem;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.cron.CronScheduler;
import com.evdevel.cron.TaskScheduler;
import com.evdevel.awrserver.server.ServerApplication;
import com.evdevel.awrserver.server.ServerConfig;
import com.evdevel.ui.APIPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.DisplayErrorDialog;
import com.evdevel.ui.FtpOptionPanel;
import com.evdevel.ui.LoginDialog;
import com.evdevel.ui.OptionDialogs;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.RestoreDialog;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.profiles.UserLogin;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.DesCipher;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUploader;
import com.evdevel.util.FileUtils;
import com.evdevel.util.HttpUtil;
import com.evdevel.util.LocalizedDateFormats;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.Md5Util;
import com.evdevel.util.OsDetector;
import com.evdevel.util.PageRankChecker;
import com.evdevel.util.PatchUpdater;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.UrlOpener;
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
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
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
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.xml.transform.TransformerFactory;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

public abstract class AbstractApplication extends ApplicationBase {
  /**
   * Charset name handed to URLEncoder.encode for every query field that UploadErrorReport sends.
   */
  public static final String Utf8Encoding = "UTF-8";

  /** The message bundle of the application (see ApplicationBase.getResourceBundle()). */
  public static java.util.ResourceBundle GetResourceBundle() {
    return getResourceBundle();
  }

  public static String DefaultDataFolder = "/data";

  /**
   * Preference key for whether the data folder is local. isLocalDataFolder reads it with a default
   * of true and setLocalDataFolder writes it, so a fresh profile starts in local mode.
   */
  public static final String DataFolderIsLocalKey =
      "DataFolder.IsLocal";
  /**
   * Preference keys for the remote host and port. SetApplicationServer writes both,
   * GetApplicationServer defaults the host to localhost, and IsServerChanged compares against
   * them, where an unsaved port reads as 0.
   */
  public static final String DataFolderServerKey =
      "DataFolder.Server";
  public static final String DataFolderPortKey = "DataFolder.Port";

  /**
   * A data folder that contains this file is treated as belonging to a server: IsServerDataFolder
   * tests for it, and the local-connection paths read its host and port to switch into remote
   * mode.
   */
  public static final String ServerXmlFileName = "server.xml";

  public static final String ParseExceptionPageFile = "ParseExceptionPage.html";

  /**
   * Cleared by Exit, and set to false before the exits in HandleServerConnectionFailed.
   */
  protected static boolean shouldExit = true;

  /**
   * TimingEntry records collected while timingEnabled is set. writeTimingReport uses the first
   * entry's endTime as the zero point and prints only the later entries.
   */
  public static ArrayList timingSessions = new ArrayList();
  public static boolean timingEnabled = false;

  public static final int connectTimeoutMs = 10000;
  /**
   * Sleep between tryLock polls while downloadJarFile waits for a lock held by another download.
   */
  public static final int pollIntervalMs = 500;

  /**
   * Created once by initErrorHandling. Its uncaughtException override logs errors and decides
   * whether to show an error dialog.
   */
  public static ThreadGroup applicationThreadGroup;

  /**
   * Set by SetUIDefaults on Windows newer than 6.0 to the menu item margin it installs, whose left
   * side is -8.
   */
  public static Insets menuItemMargin;

  public static final String DataFolderName = "data";
  public static final String BackupFolderName = "backup";
  /**
   * Compared with ServerApplicationType and ClientApplicationType to pick the default server port,
   * the dialog images, heavyweight popups and the patch preference key.
   */
  protected static int applicationType;

  public static final String LINE_SEPARATOR =
      System.getProperty("line.separator");

  /**
   * Also formatted into the project-lock warning by showProjectLockDialog.
   */
  protected static AbstractProject currentProject;

  /**
   * Shared storage for settings and projects, null until a subclass's initStorage sets it. Most
   * static getters and setters below dereference it without a check, so they must not run before
   * storage is initialised. CloseApplicationStorage executes it and then clears it.
   */
  protected static ApplicationBase2 applicationStorage;

  protected static final String DefaultLafOption = "-defaultjavalookandfeel";
  /**
   * When true, SetUIDefaults picks the cross-platform look and feel even if the stored preference
   * says otherwise.
   */
  protected static boolean crossPlatformLFForced = false;

  public static final String ReportLegendPercentKey = "ReportLegendPercent";
  /**
   * Fallback for GetChartLegendPercent when no value is stored under ReportLegendPercentKey.
   */
  public static final int defaultLegendPercent = 25;

  /**
   * Each key family pairs a count key with an indexed prefix: the count says how many slots exist,
   * and slot i lives under prefix + i (see saveApiKeys and loadApiKeys).
   */
  protected static final String YahooApiKeyCountKey =
      "Application.YahooAPIKeyNumber";
  protected static final String YahooApiKey = "Application.YahooApi";
  protected static final String BingApiKeyCountKey =
      "Application.BingAPIKeyNumber";
  protected static final String BingApiKey = "Application.BingApi";
  protected static final String GoogleAjaxApiKeyCountKey =
      "Application.GoogleAjaxAPIKeyNumber";
  protected static final String GoogleAjaxApiKey =
      "Application.GoogleAjaxApi";

  /**
   * Kept in the preferences node from getPreferences rather than in application storage; the
   * default is false.
   */
  private static String crossPlatformLFKey =
      "AbstractApplication.kUseCrossPlatformLF";
  private static boolean crossPlatformLFDefault = false;

  /**
   * Built lazily by GetDateFormatter from the storage current at that moment and reused
   * afterwards, even if storage is later replaced.
   */
  private static LocalizedDateFormats dateFormatter;

  protected static boolean quitRequested = false;

  public static final String StylesFolderName = "styles";

  /**
   * Holds the "version patch" string recorded by TryUpdateCSSStyles. For example, version 5.1 with
   * patch 3 is stored as "5.1 3".
   */
  private static final String LastCssUpdateKey =
      "AbstractApplication.kLastUpdateCSSStyles";

  /**
   * Set when FetchUpdateTask finishes or when Cancel is pressed on the update connection dialog.
   * connectAndLoad polls it, and DisplayConnectionDialog skips showing its dialog once it is true.
   */
  private boolean serverConnectionDone;
  /**
   * Set by Cancel on the plugin wait dialog. It ends connectAndLoad's plugin wait loop and stops
   * showWaitDialog from showing the dialog.
   */
  private boolean connectionCancelled;
  /**
   * Result array from PatchUpdater.fetchPatchInfo, or null. An update needs entries 0 and 1 to be
   * non-null. Entry 3 goes to isUpdateNeeded, entry 2 (when set) is opened in the browser, and
   * entries 0 and 1 fill the download label.
   */
  protected String[] updateInfo;
  private DownloadDialog downloadDialog;
  private WaitDialog connectionDialog;
  private WaitDialog waitDialog;
  /**
   * Content-Length of the last response opened by openDownloadStream, or -1 when it is missing or
   * unparsable. Progress is only computed when this is positive.
   */
  private int downloadSize = -1;

  public static final String CloseUpdateDialogKey = "CloseUpdateDialog";

  public static final boolean enabledFlag = true;
  /**
   * When false the application runs without dialogs: update tasks run on the calling thread, and
   * connection failures exit instead of asking.
   */
  protected static boolean showUiEnabled = true;

  /**
   * HttpClient connection-manager wait and socket read timeouts, in milliseconds. They are used by
   * openDownloadStream, by fetchUpdateInfo and by the download dialog's text fetches.
   */
  public static final int managerTimeoutMs = 60000;
  public static final int socketTimeoutMs = 30000;

  /**
   * Set by initDataFolder when it has to create the data folder; ResetFirstTime clears it.
   */
  protected static boolean firstTime = false;

  /**
   * Class name of the TransformerFactory found before SetTransformer overrides the system
   * property, or the fixed fallback name.
   */
  public static String
      transformerFactoryClass;
  public static final String XalanTransformerFactoryClass =
      "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";
  public static final String TransformerFactoryProperty =
      "javax.xml.transform.TransformerFactory";
  /**
   * Guards SetTransformer so the lookup and the property write happen once per process.
   */
  private static boolean transformerSet = false;

  private static UrlOpener browserOpener;

  /**
   * Collects text written to System.err once initErrorHandling has replaced it; finalize logs
   * whatever has gathered.
   */
  public static final StringBuffer errorConsoleBuffer =
      new StringBuffer();

  public final static int ServerApplicationType = 0;
  public final static int ClientApplicationType = 1;

  private static UserProfile userProfile;

  private static AccessGroup userAccessGroup;

  public static final String BackupFolderKey = "backupfolder";

  public static final String FtpOptionKey = "ftpOption";

  public static final String FtpProfileIdKey = "ftpProfileId";

  public static final String EventLogInfoType = "event.log.type.Info";

  public static final String QuickActionsMaximizedKey = "QuickActionsMaximized";

  public static final String QuickActionsExpandedKey = "QuickActionsExpanded";

  /**
   * Cached inbox settings. They are loaded on the first GetMailSettings call and dropped by
   * ResetGetMailSettings, so the next call reloads them from storage.
   */
  private static MailFolder mailSettings;
  public static final String Pop3ServerKey = "Email.POP3Server";
  public static final String Pop3PortKey = "Email.POP3Port";
  public static final String Pop3UserNameKey = "Email.POP3UserName";
  public static final String Pop3UserPassKey = "Email.POP3UserPass";
  public static final String Pop3ProtocolKey = "Email.POP3Protocol";
  public static final String Pop3UseSecureKey = "Email.POP3UseSecure";

  /**
   * Cached contact-folder settings, loaded and reset in the same way as mailSettings.
   */
  private static MailFolder mailContactSettings;
  public static final String Pop3ContactServerKey = "Email.POP3ContactServer";
  public static final String Pop3ContactPortKey = "Email.POP3ContactPort";
  public static final String Pop3ContactProtocolKey =
      "Email.POP3ContactProtocol";
  public static final String Pop3ContactUserNameKey =
      "Email.POP3ContactUserName";
  public static final String Pop3ContactUserPassKey =
      "Email.POP3ContactUserPass";
  public static final String Pop3ContactSecureKey = "Email.POP3ContactSecure";

  public static final String Pop3ProjectServerKey = "Email.POP3ProjectServer";
  public static final String Pop3ProjectPortKey = "Email.POP3ProjectPort";
  public static final String Pop3ProjectProtocolKey =
      "Email.POP3ProjectProtocol";
  public static final String Pop3ProjectUserNameKey =
      "Email.POP3ProjectUserName";
  public static final String Pop3ProjectUserPassKey =
      "Email.POP3ProjectUserPass";
  public static final String Pop3ProjectSecureKey = "Email.POP3ProjectSecure";

  /**
   * Created on the first AddEmailsChangedListener call. Until then it stays null and
   * NotifyEmailsChanged does nothing.
   */
  private static ArrayList emailsChangedListeners = null;

  private static Resettable sendEmailListener;

  private static final String ExpandedMessagePanelKey = "ExpandedMessagePanel";

  /**
   * Set through setRemoteDatabaseAccess by the connection checks. It is read by
   * IsRemoteDatabaseAccess and by the log formatter's R tag.
   */
  private static boolean remoteDatabaseAccess = false;
  public static final String RemoteConnectionKey = "Remote.Connection";

  public static final boolean NotInUseFlag = false;

  /**
   * Keeps HandleServerConnectionFailed from stacking a second set of dialogs while one is open. It
   * is set when its runnable starts and cleared only when that runnable returns after a settings
   * choice.
   */
  public static boolean connectionFailureShown = false;

  public static final int DownloadStatusNone = 0;
  public static final int DownloadStatusRunning = 1;
  public static final int DownloadStatusComplete = 2;

  private static final int StatusPending = 0;
  private static final int StatusDone = 1;
  private static final int StatusFailed = 2;

  /**
   * Guard used by DisplayServerErrorMessage so that only one remote-error prompt is open at a
   * time; it is reset in a finally block.
   */
  public static boolean serverErrorDialogShown = false;

  /**
   * Values stored under the Migrate.YesAll preference by MigrateChoice's "to all" buttons and
   * compared by GetMigrateBackup.
   */
  public static final int MigrateYes = 0;
  public static final int MigrateNo = 1;

  public static final String ViewsDisplayTextKey = "Views.DisplayText";

  public static final boolean alwaysTrueFlag = true;

  /**
   * Update template and project list exposed through GetUpdateSchedulerTemplate and GetUpdateList.
   */
  protected static ScheduleTemplate updateSchedulerTemplate;
  protected static String updateList;
  /**
   * Set by SetInstallPatch. Exit checks the flag and installs the file at installPatchPath before
   * the process ends.
   */
  private static boolean installPatchPending = false;
  private static String installPatchPath = null;

  private static final String MondayFirstDayKey = "MondayFirstDayOfMonth";

  public static final String PatchFilePathKey = "PatchFilePath";

  private static final String ShowOnlyYearMonthPrintableKey =
      "ShowOnlyYearMonthPrintable";

  private static final boolean DisabledOption = false;

  private static final String UseDTDInXMLKey = "UseDTDInXML";
  private static final boolean DisabledOption2 = false;

  /**
   * Makes DisableCertification write its mail properties only on the first call.
   */
  private static boolean certificationDisabled = false;

  public static final String SeoMozAccessIdKey = "SEOMozAccessID";
  public static final String SeoMozSecretKeyKey = "SEOMozSecretKey";

  /**
   * The abstract hooks below are implemented by the concrete application. The static wrappers
   * further down call them through castInstance, so those wrappers need the shared instance to be
   * set and to be an AbstractApplication.
   */
  public abstract String GetGlobalReportsPath(String projectName);
  public abstract void StartServerRegistrationWizard();
  public abstract int GetServerLicenseFromWebServer(String email);
  protected abstract AbstractReportTemplate createReportTemplate(int timePeriod);
  protected abstract void runPeriodicTasks();
  protected abstract Vector loadProjectDays(String prjName, ProjectStorage2 projectStorage);
  protected abstract ProjectManager getExternalStorage(String externalStorage)
      throws ConfigurationException;
  protected abstract boolean isServerRunning();
  public abstract boolean HasTrialLicense();
  public abstract boolean HasProfessionalLicense();
  protected abstract boolean initStorage(boolean startThreads);
  protected abstract String getLockFileName();
  protected abstract void showTooManyUsersRunning(int usersNb, boolean resident);
  protected abstract void openInBrowser(String url);
  public abstract void HideSplashScreen();
  protected abstract void handleConnectionRetry(boolean hideSplash, boolean later);
  public abstract void ShowErrorReport(String error);
  public abstract int GetInstanceProjectEstimatedWorkersStep1(int projectId);
  public abstract int GetInstanceProjectEstimatedWorkersStep2(int projectId);
  protected abstract String[] getEmailAndServerValues();
  public abstract void StopProgress();
  protected abstract void notifyUpdateAvailable(String path, boolean isFrom3x);
  protected abstract boolean isHistoryInSent();
  protected abstract void updateRemaining(ArrayList updates, String updateList);
  protected abstract void checkProjectsLimit(boolean notice);
  protected abstract int getMaxProjects();

  public static int GetApplicationType() {
    return applicationType;
  }

  /**
   * Static entry points that forward to the instance hooks, so callers without an application
   * reference can reach subclass behaviour.
   */
  public static void StartServerRegistration() {
    AbstractApplication currentInstance = castInstance();
    currentInstance.StartServerRegistrationWizard();
  }

  public static int GetServerLicenseFromWeb(String email) {
    return castInstance().GetServerLicenseFromWebServer(email);
  }

  public static final AbstractReportTemplate CreateReportTemplateInstance(int timePeriod) {
    return castInstance().createReportTemplate(timePeriod);
  }

  public static final Vector GetProjectDays(
      String projectName,
      ProjectStorage2 projectStorage) {
    return castInstance().loadProjectDays(projectName, projectStorage);
  }

  public static final ProjectManager GetExternalApplicationStorageInstance(
      String path) throws ConfigurationException {
    return castInstance().getExternalStorage(path);
  }

  /**
   * Read from the preferences node, defaulting to false; SetUIDefaults combines it with
   * crossPlatformLFForced.
   */
  public static boolean UseCrossPlatformLF() {
    return getPreferences().getBoolean(
        crossPlatformLFKey, crossPlatformLFDefault);
  }

  /**
   * The choice only takes effect on a later SetUIDefaults call, which installs the look and feel.
   */
  public static void SetUseCrossPlatformLF(boolean value) {
    getPreferences().putBoolean(
        crossPlatformLFKey, value);
  }

  /**
   * Re-registers, from the stored templates, every task the operating system scheduler reports
   * (the Windows task list or cron jobs). Does nothing in IDE mode or when no tasks exist.
   */
  public void UpdateSchedulerTasksPaths() {
    if (IsInIDEMode()) {
      return;
    }
    Collection taskNames;
    if (OsDetector.isWindows()) {
      taskNames = TaskScheduler.getScheduledTaskNames();
    } else {
      taskNames = CronScheduler.findScheduledJobs();
    }

    if (taskNames == null || taskNames.size() == 0) {
      return;
    }
    // With a remote database, or with storage that is not yet upgraded, the user is asked first;
    // any answer other than 0 leaves the tasks as they are.
    if (IsRemoteDatabaseAccess() || !ApplicationBase2.isDbUpgraded()) {
      int choice = new ReplacePathDialog().showReplacePathChoice();
      if (choice != 0) {
        return;
      }
    }
    scheduleTasks(taskNames);
  }

  /**
   * Re-creates each named task from its stored template. On Windows the account comes from the
   * SchedulerUser preference (default: the user.name system property), and p comes from the
   * decrypted SchedulerP value when SchedulerSave is true. Otherwise a LoginDialog asks, and
   * cancelling it returns before any task changes.
   */
  private void scheduleTasks(Collection taskNames) {
    if (taskNames == null) {
      return;
    }
    String user = null;
    String p = null;
    if (OsDetector.isWindows()) {
      Preferences prefNode = Preferences.userNodeForPackage(getAppClass());
      boolean savep = prefNode.getBoolean("SchedulerSave", false);
      user = prefNode.get("SchedulerUser",
          System.getProperty("user.name"));
      // An empty stored value is skipped, and a decryption error is logged and leaves p null; both
      // cases fall through to the login dialog.
      if (savep) {
        String storedP = prefNode.get("SchedulerP", "");
        if (storedP.length() > 0) {
          try {
            p = DesCipher.decrypt(storedP);
          } catch (Exception ex) {
            log(
                Level.INFO,
                LocalizedStrings.format(
                  resourceBundle, "decryption.error"),
                  ex);
           }
        }
      }
      if (p == null) {
        LoginDialog dialog = new LoginDialog();
        dialog.show(null);
        if (!dialog.isAccepted()) {
          return;
        }
        user = dialog.getUser();
        p = dialog.getPassword();
      }
    }
    // Template id, project id and type are looked up by task name. isDaily is passed as true, so
    // LoadSchedulerTemplate returns a template even for a negative project id.
    for (Iterator iter = taskNames.iterator(); iter.hasNext(); ) {
      String taskName = (String) iter.next();
      int prjId = GetApplicationStorage().getSchedulerTemplatePrjId(taskName);
      ScheduleTemplate tmpl = LoadSchedulerTemplate(
          GetApplicationStorage().getSchedulerTemplateIdByName(taskName),
          prjId,
          taskName,
          GetApplicationStorage().getSchedulerTemplateTypeId(taskName), true,
          GetApplicationStorage());
      if (tmpl == null) {
        continue;
      }
      // The template saves itself to storage before the OS entry is touched, for both scheduler
      // kinds.
      tmpl.updateIn(GetApplicationStorage());
      // On other systems LoadSchedulerTemplate built a CronScheduler, so the cast holds. Its old
      // entries are removed and the loop moves on.
      if (!OsDetector.isWindows()) {
        CronScheduler scheduler = ((CronScheduler) tmpl);
        scheduler.removeEntries();
        continue;
      }
      // While addTask returns false, the user is asked again and the same template is retried.
      // Cancelling the dialog stops the whole loop, leaving later tasks unprocessed.
      boolean addTaskStatus = ((TaskScheduler) tmpl).addTask(
          GetApplicationStorage(),
          user,
          p);
      while (!addTaskStatus) {
        LoginDialog newLoginDialog = new LoginDialog();
        newLoginDialog.show(null);
        if (!newLoginDialog.isAccepted()) {
          return;
        }
        user = newLoginDialog.getUser();
        p = newLoginDialog.getPassword();
        addTaskStatus = ((TaskScheduler) tmpl).addTask(GetApplicationStorage(), user, p);
      }
    }
  }

  /**
   * Compares the stored marker with the "version patch" string of the running instance. When they
   * differ and storage is writable, it records the current string. Null storage, a matching marker
   * or read-only storage return without change.
   */
  public static final void TryUpdateCSSStyles(ApplicationBase2 storage) {
    if (storage == null) {
      return;
    }
    String strLastVersionUpdateCSS = storage.getString(LastCssUpdateKey, null);
    String strCurrentVersion = GetCurrentInstance().GetVersion() + " " +
        GetCurrentInstance().GetPatchVersion();
    if (strLastVersionUpdateCSS != null &&
        strLastVersionUpdateCSS.equals(strCurrentVersion)) {
      return;
    }

    if (storage.getStorage().isReadOnly()) {
      return;
    }
    storage.setString(LastCssUpdateKey, strCurrentVersion);
  }

  /**
   * Lists the names in the styles folder under the working directory, or under the current
   * directory's absolute path when there is no working directory. Returns null when the folder is
   * missing; File.list also returns null on an I/O error.
   */
  public static String[] GetDefaultCSSStylesFileNames() {
    String stylesPath = getWorkingDirectory();
    if (stylesPath == null) {
      stylesPath = new File("").getAbsolutePath();
    }
    StringBuffer cssFolder = new StringBuffer(stylesPath);
    // Adds the separator only when the base path lacks one, so a root such as "/" does not become
    // "//styles".
    if (!cssFolder.toString().endsWith(File.separator)) {
      cssFolder.append(File.separator);
    }
    cssFolder.append(StylesFolderName);

    File cssStylesFolder = new File(cssFolder.toString());
    if (!cssStylesFolder.exists()) {
      return null;
    }
    return cssStylesFolder.list();
  }

  /**
   * Having no working directory is taken to mean running from an IDE. Many methods then skip
   * updates, use system resources or print errors to the console.
   */
  public static boolean IsInIDEMode() {
    return getWorkingDirectory() == null;
  }

  /**
   * Checks the instance type first so castInstance never sees another ApplicationBase subclass;
   * without an instance the answer is false.
   */
  public static boolean IsInServerMode() {
    if (instance == null) {
      return false;
    }
    if (!(instance instanceof AbstractApplication)) {
      return false;
    }
    return castInstance().isServerRunning();
  }

  public void SetServerConnectionDone(boolean flag) {
    serverConnectionDone = flag;
  }

  public boolean GetServerConnectionDone() {
    return serverConnectionDone;
  }

  /**
   * Installs global error handling, the transformer property and the mail identity properties.
   * Then, on Windows when no server is running, it loads the native scheduler library that the
   * native task methods below depend on. A load failure shows a dialog and ends the process with
   * code -19.
   */
  public AbstractApplication() {
    initErrorHandling();
    SetTransformer();
    DisableCertification();
    try {
      if (OsDetector.isWindows() && !isServerRunning()) {
        System.loadLibrary("scheduler");
      }
    } catch (Throwable th) {
      JOptionPane.showMessageDialog(null, "Could not load scheduler library.",
          "Error", JOptionPane.ERROR_MESSAGE);
      System.exit(-19);
    }
  }

  /**
   * Records the factory class that the default lookup finds, then points the system property at
   * XalanTransformerFactoryClass so later TransformerFactory.newInstance calls use that class.
   */
  public static void SetTransformer() {
    if (transformerSet) {
      return;
    }
    TransformerFactory tf = TransformerFactory.newInstance();
    if (tf == null) {
      transformerFactoryClass = XalanTransformerFactoryClass;
    } else {
      transformerFactoryClass = tf.getClass().getName();
    }
    System.setProperty(TransformerFactoryProperty, XalanTransformerFactoryClass);
    transformerSet = true;
  }

  public static AbstractApplication GetCurrentInstance() {
    return castInstance();
  }

  public static void SetCurrentProject(AbstractProject currentProject) {
    AbstractApplication.currentProject = currentProject;
  }

  public static AbstractProject GetCurrentProject() {
    return currentProject;
  }

  public static boolean GetFirstTime() {
    return firstTime;
  }

  /**
   * Requires storage to be set; returns the stored percentage, or 25.
   */
  public static int GetChartLegendPercent() {
    return GetApplicationStorage().getInt(ReportLegendPercentKey, defaultLegendPercent);
  }

  public static void SetGoogleAjaxApiKeys(ArrayList keys) {
    saveApiKeys(GoogleAjaxApiKeyCountKey, GoogleAjaxApiKey, keys);
  }

  public static void SetYahooApiKeys(ArrayList keys) {
    saveApiKeys(YahooApiKeyCountKey, YahooApiKey, keys);
  }

  public static void SetBingApiKeys(ArrayList keys) {
    saveApiKeys(BingApiKeyCountKey, BingApiKey, keys);
  }

  /**
   * Backup folder under the application folder; for example, an application folder of /home/u/app
   * gives /home/u/app/backup.
   */
  public static String GetDefaultBackupFolder() {
    return (GetApplicationFolder() + File.separator +
        AbstractApplication.BackupFolderName);
  }

  /**
   * Scans the backup folder (the BackupFolderKey value, else the default) and returns the largest
   * restore date among archives whose parsed project name equals prjName. Example: archives for
   * "A" dated 20 and 35 plus one for "B" give 35 for "A". Returns -1 for a null name, a missing
   * folder, or no matching archive.
   */
  public static int GetLastBackupDate(String prjName, ReportSettings storage) {
    if (prjName == null) {
      return -1;
    }

    String backupFolderPath = storage.getString(BackupFolderKey, GetDefaultBackupFolder());
    File backupFolder = new File(backupFolderPath);
    if (backupFolder.exists()) {
      File[] backupItems = backupFolder.listFiles();
      int latestDate = -1;
      for (int i = 0; i < backupItems.length; i++) {
        // Names that parseArchive cannot read give null and never match, because equals against a
        // null project name is false.
        RestoreDialog.ArchiveEntry archiveItem = RestoreDialog.parseArchive(backupItems[i].getName());
        String archiveProjectName = null;
        if (archiveItem != null) {
          archiveProjectName = archiveItem.getProjectName();
        }
        if (prjName.equals(archiveProjectName)) {
          int archiveDate = -1;
          if (archiveItem != null) {
            archiveDate = archiveItem.getRestoreDate();
          }
          if (archiveDate > latestDate) {
            latestDate = archiveDate;
          }
        }
      }
      return latestDate;
    }
    return -1;
  }

  /**
   * Stores keys.size() as the count, then writes each non-null entry to its own index. Example:
   * ["a", null, "c"] stores count 3 and slots 0 and 2; slot 1 is not written, so any earlier value
   * there stays and loadApiKeys will return it. A null list changes nothing, and listeners are
   * notified once at the end.
   */
  protected static void saveApiKeys(
      String apiKeyCountKey,
      String apiKeyKey,
      ArrayList keys) {
    if (keys == null) {
      return;
    }
    int size = keys.size();
    GetApplicationStorage().setInt(apiKeyCountKey, size);
    for (int i = 0; i < size; i++) {
      Object obj = keys.get(i);
      if (obj == null) {
        continue;
      }
      GetApplicationStorage().setString(apiKeyKey + i, obj.toString());
    }
    GetApplicationStorage().notifyListeners();
  }

  public static ArrayList GetYahooApiKeys() {
    return loadApiKeys(YahooApiKeyCountKey, YahooApiKey);
  }

  public static ArrayList GetBingApiKeys() {
    return loadApiKeys(BingApiKeyCountKey, BingApiKey);
  }

  /**
   * Wraps each stored string in APIPanel.GoogleAjaxKey. Strings whose constructor throws are
   * logged and left out, so the result can be shorter than the stored count.
   */
  public static ArrayList GetGoogleAjaxApiKeys() {
    ArrayList stringKeys = loadApiKeys(
        GoogleAjaxApiKeyCountKey,
        GoogleAjaxApiKey);
    ArrayList keys = new ArrayList();
    for (Iterator iter = stringKeys.iterator(); iter.hasNext(); ) {
      String key = (String) iter.next();
      try {
        keys.add(new APIPanel.GoogleAjaxKey(key));
      }
      catch (Exception e) {
        log(Level.INFO, "Invalid Google AJAX API key", e);
      }
    }
    return keys;
  }

  public static void ResetFirstTime() {
    firstTime = false;
  }

  /**
   * Null until storage exists. Callers such as openDownloadStream call authenticate on the result
   * directly.
   */
  public static ProxySettings GetDefaultProxySettings() {
    if (applicationStorage == null) {
      return null;
    }
    return applicationStorage.loadProxyFromPrefs();
  }

  /**
   * Calls getProxiesSorted on the storage and discards the returned value; nothing happens before
   * storage exists.
   */
  public static void ResetProxySettings() {
    if (applicationStorage == null) {
      return;
    }
    applicationStorage.getProxiesSorted();
  }


  /**
   * Reads the count (0 when absent), then slots 0 to count-1, skipping missing ones. With a count
   * of 3 and slot 1 absent, the list holds slots 0 and 2.
   */
  protected static ArrayList loadApiKeys(String apiKeyCountKey, String apiKeyKey) {
    ArrayList apiKeys = new ArrayList();
    int size = GetApplicationStorage().getInt(apiKeyCountKey, 0);
    for (int i = 0; i < size; i++) {
      String key = GetApplicationStorage().getString(apiKeyKey + i, null);
      if (key == null) {
        continue;
      }
      apiKeys.add(key);
    }
    return apiKeys;
  }

  /**
   * Sets the inherited logDirectory from the preference under dataFolderKey. When that preference
   * is empty, the default user path is used and saved first. In both branches a missing folder is
   * created and firstTime is set, and the method returns false.
   */
  protected static boolean initDataFolder(String dataFolderKey, String defaultFolder) {
    logDirectory = getPreferences().get(dataFolderKey, "");

    if (logDirectory.length() == 0) {
      Preferences prefs = getPreferences();
      logDirectory = getUserPath(defaultFolder);
      File dataFolder = new File(logDirectory);
      prefs.put(dataFolderKey, dataFolder.getPath());

      if (!dataFolder.exists() || !dataFolder.isDirectory()) {
        dataFolder.mkdirs();
        firstTime = true;
      }
      return false;
    }

    File dataFolder = new File(logDirectory);
    // Passing the path through File normalises the stored string; for example, a trailing
    // separator is dropped.
    logDirectory = dataFolder.getPath();

    if (!dataFolder.exists() || !dataFolder.isDirectory()) {
      dataFolder.mkdirs();
      firstTime = true;
    }
    return false;
  }


  public static URL GetURLOfImageFromJar(String resName, boolean seJar,
                                         String alJarName,
                                         String seJarName,
                                         String storedJar) {
    if (resName == null) {
      return null;
    }
    String base = null;
    String jar = null;
    if (IsInIDEMode()) {
      URL url = ClassLoader.getSystemResource(resName);
      base = url.toString();

    } else {
      if (seJar) {
        jar = getJarDirectory();
      } else {
        jar = getWorkingDirectory();
      }
      if (OsDetector.isWindows()) {
        if (!jar.startsWith("\\\\")) {
          base = "jar:file:/" + jar;
        } else {
          base = "jar:file:/\\\\" + jar;
        }
      } else {
        base = "jar:file://" + jar;
      }
    }

    URL imgUrl = null;
    try {
      if (jar != null) {
        if (!seJar) {
          base += "/" + alJarName + "!/" + resName;
        } else {
          // A null seJarName falls back to storedJar.
          String usedJar = seJarName;
          if (usedJar == null) {
            usedJar = storedJar;
          }
          base += "/" + usedJar + "!/" +
              resName;
        }
      }
      imgUrl =
          new
          URL(base);
    } catch (MalformedURLException ex) {
      // A malformed URL is logged and null is returned.
      log(Level.INFO, "cannot find jar files", ex);
    }
    return imgUrl;
  }

  public static String GetApplicationFolder() {
    return logDirectory;
  }

  /** Sets the data folder of the application (a subclass's own configuration, e.g. its test data). */
  protected static void SetApplicationFolderPath(String path) {
    logDirectory = path;
  }

  /**
   * Each style lives in its own subfolder named after it; for example, "blue" gives
   * <app>/styles/blue/blue.css.
   */
  public static String GetStylesFolderPath(String defaultCSSFileName) {
    return GetStylesFolder() + File.separator + defaultCSSFileName + File.separator + defaultCSSFileName + ".css";
  }

  public static String GetStylesFolder() {
    return GetApplicationFolder() + File.separator + AbstractApplication.StylesFolderName;
  }

  public static String GetOldApplicationFolder() {
    return null;
  }

  public static void LoadProjectSchedulers(
      ArrayList tmplList,
      int prjId,
      boolean isDaily,
      ReportSettings storage) {
    LoadProjectSchedulers(tmplList, prjId, isDaily, storage, null);
  }

  /**
   * Appends the project's templates to tmplList, grouped by type in this order: 0 (daily items), 2
   * (once), 1 (monthly), 3 (weekly). When rs is null it is fetched from storage for the project.
   * Each value is a template id string parsed with Integer.parseInt, so a non-numeric value throws
   * NumberFormatException. A null tmplList returns at once.
   */
  public static void LoadProjectSchedulers(
      ArrayList tmplList,
      int prjId,
      boolean isDaily,
      ReportSettings storage,
      HashtableResultSet rs) {
    if (tmplList == null) {
      return;
    }
    if (rs == null) {
      rs = storage.getSchedulerTemplatesForProject(prjId);
    }
    Collection dailyItems = rs.GetValues(Integer.toString(prjId),
                                         Integer.toString(0));
    if (dailyItems != null) {
      for (Iterator iter = dailyItems.iterator(); iter.hasNext(); ) {
        String prjIdStr = (String) iter.next();
        int dailyTemplateId = Integer.parseInt(prjIdStr);
        ScheduleTemplate dailyTemplate = LoadSchedulerTemplate(dailyTemplateId,
            prjId, storage.getSchedulerTemplateName(dailyTemplateId),
            0, isDaily, storage);
        if (dailyTemplate != null) {
          tmplList.add(dailyTemplate);
        }
      }
    }

    Collection onceItems = rs.GetValues(Integer.toString(prjId),
                                        Integer.toString(2));
    if (onceItems != null) {
      for (Iterator iter = onceItems.iterator(); iter.hasNext(); ) {
        String prjIdStr = (String) iter.next();
        int onceTemplateId = Integer.parseInt(prjIdStr);
        ScheduleTemplate onceTemplate = LoadSchedulerTemplate(onceTemplateId,
            prjId, storage.getSchedulerTemplateName(onceTemplateId),
            2, isDaily, storage);
        if (onceTemplate != null) {
          tmplList.add(onceTemplate);
        }
      }
    }

    Collection monthlyItems = rs.GetValues(Integer.toString(prjId),
                                           Integer.toString(1));
    if (monthlyItems != null) {
      for (Iterator iter = monthlyItems.iterator(); iter.hasNext(); ) {
        String prjIdStr = (String) iter.next();
        int monthlyTemplateId = Integer.parseInt(prjIdStr);
        ScheduleTemplate monthlyTemplate = LoadSchedulerTemplate(
            monthlyTemplateId,
            prjId, storage.getSchedulerTemplateName(monthlyTemplateId),
            1, isDaily, storage);
        if (monthlyTemplate != null) {
          tmplList.add(monthlyTemplate);
        }
      }
    }

    Collection weeklyItems = rs.GetValues(Integer.toString(prjId),
                                          Integer.toString(3));
    if (weeklyItems != null) {
      for (Iterator iter = weeklyItems.iterator(); iter.hasNext(); ) {
        String prjIdStr = (String) iter.next();
        int weeklyTemplateId = Integer.parseInt(prjIdStr);
        ScheduleTemplate weeklyTemplate = LoadSchedulerTemplate(
            weeklyTemplateId,
            prjId, storage.getSchedulerTemplateName(weeklyTemplateId),
            3, isDaily, storage);
        if (weeklyTemplate != null) {
          tmplList.add(weeklyTemplate);
        }
      }
    }
  }

  /**
   * Returns null only when isDaily is false and prjId is negative. Otherwise it builds a
   * TaskScheduler on Windows, or a CronScheduler elsewhere, from the given fields and returns it
   * as a ScheduleTemplate.
   */
  public static ScheduleTemplate LoadSchedulerTemplate(int tmplId,
                                                       int prjId,
                                                       String tmplName,
                                                       int tmplType,
                                                       boolean isDaily,
                                                       ReportSettings storage) {
    if (!isDaily && prjId < 0) {
      return null;
    }
    ScheduleItem item;
    if (OsDetector.isWindows()) {
      item = new TaskScheduler(tmplId, prjId, tmplName, tmplType, storage);
    } else {
      item = new CronScheduler(tmplId, prjId, tmplName, tmplType, storage);
    }

    return (ScheduleTemplate) item;
  }

  /**
   * True only in remote mode when the configured server is this machine: its text matches a local
   * interface address, equals "localhost" ignoring case, or equals the local host name ignoring
   * case. Any error while getting the host name yields false.
   */
  public static boolean ConnectedToLocalServer() {
    if (!IsRemoteDatabaseAccess()) {
      return false;
    }
    String serverAddr = GetApplicationServer();
    Set localAddrs = getLocalAddresses();
    if (localAddrs.contains(serverAddr)) {
      return true;
    }
    if (serverAddr.toLowerCase().equals("localhost")) {
      return true;
    }
    try {
      InetAddress mdd = InetAddress.getLocalHost();
      if (!serverAddr.toLowerCase().equals(mdd.getHostName().toLowerCase())) {
        return false;
      }
    }
    catch (Exception ex) {
      log(Level.INFO, "error getting host name");
      return false;
    }
    return true;
  }

  /**
   * Returns the labels of the running project updates from storage. The result is null when
   * storage returns null, and also when the list is empty, because the Vector is only created on
   * the first item.
   */
  public static Vector GetUpdatingProjects() {
    ArrayList updateList = GetApplicationStorage().getProjectUpdates(true, null);
    if (updateList == null) {
      return null;
    }
    Vector prjNames = null;
    for (int i = 0; i < updateList.size(); i++) {
      TaskProgress updItem = (TaskProgress) updateList.get(i);
      if (prjNames == null) {
        prjNames = new Vector();
      }
      prjNames.add(updItem.getLabel());
    }
    return prjNames;
  }

  private static Set getLocalAddresses() {
    Set localAddrs = new HashSet();
    try {
      Enumeration intEnum = NetworkInterface.getNetworkInterfaces();
      for (; intEnum.hasMoreElements(); ) {
        NetworkInterface anInt = (NetworkInterface) intEnum.nextElement();
        try {
          Enumeration addrEnum = anInt.getInetAddresses();
          for (; addrEnum.hasMoreElements(); ) {
            InetAddress addr = (InetAddress) addrEnum.nextElement();
            String ip = addr.toString();
            if (ip.startsWith("/")) {
              ip = ip.substring(1);
            }
            localAddrs.add(ip);
          }
        }
        catch (Exception ex) {
          log(Level.INFO, "Error getting system interface");
        }
      }
    }
    catch (Exception ex) {
      log(Level.INFO, "Error getting system interfaces");
    }
    return localAddrs;
  }

  /**
   * Like GetUpdatingProjects, but keeps only updates whose description is one of this machine's
   * addresses; null when none match.
   */
  public static Vector GetProjectUpdatingFromLocal() {
    ArrayList updateList = GetApplicationStorage().getProjectUpdates(true, null);
    if (updateList == null) {
      return null;
    }
    Set localAddrs = getLocalAddresses();
    Vector prjNames = null;
    for (int i = 0; i < updateList.size(); i++) {
      TaskProgress updItem = (TaskProgress) updateList.get(i);
      if (!localAddrs.contains(updItem.getDescription())) {
        continue;
      }
      if (prjNames == null) {
        prjNames = new Vector();
      }
      prjNames.add(updItem.getLabel());
    }
    return prjNames;
  }

  public static ApplicationBase2 GetApplicationStorage() {
    return applicationStorage;
  }

  /**
   * With initStorage2 true and no storage yet, asks the instance to initialise storage, with
   * threads started, before returning. With false it behaves like the plain getter.
   */
  public static ApplicationBase2 GetApplicationStorage(boolean initStorage2) {
    if (!initStorage2) {
      return applicationStorage;
    }
    if (applicationStorage == null) {
      AbstractApplication currentInstance = castInstance();
      currentInstance.initStorage(true);
    }
    return applicationStorage;
  }

  /**
   * Calls execute on the storage and then drops the reference, so later GetApplicationStorage
   * calls return null until storage is initialised again.
   */
  public static void CloseApplicationStorage() {
    if (applicationStorage == null) {
      return;
    }
    applicationStorage.execute();
    applicationStorage = null;
  }

  public static LocalizedDateFormats GetDateFormatter() {
    if (dateFormatter == null) {
      dateFormatter =
          new LocalizedDateFormats(GetApplicationStorage());
    }
    return dateFormatter;
  }

  public static boolean ShowUI() {
    return showUiEnabled;
  }

  /**
   * Created lazily with the message bundle and reused.
   */
  public static UrlOpener GetBrowserOpener() {
    if (browserOpener == null) {
      browserOpener = new UrlOpener(getResourceBundle());
    }
    return browserOpener;
  }

  /**
   * Checks for updates and downloads them; skipped in IDE mode. With checkPlugin, an asynchronous
   * plugin version check is started and polled every 100 ms until its updateState leaves 0 or the
   * wait dialog is cancelled. The update fetch then runs, and if update info arrives,
   * downloadUpdate is called and entry 2, when present, is opened in the browser.
   */
  protected void connectAndLoad(String urlPrefix,
                                String installedJar,
                                String alJarName,
                                String seJarName,
                                String storedJar,
                                String errorKey,
                                String jarUrl,
                                boolean checkPlugin,
                                boolean closeConnDialogOnComplete) {
    if (IsInIDEMode()) {
      return;
    }
    if (checkPlugin) {
      if (showUiEnabled) {
        // The wait dialog only appears if the check is still pending after three seconds (see
        // showWaitDialog).
        showWaitDialog();
      }
      PageRankChecker.checkPluginVersionAsync(GetDefaultProxySettings());
      while (PageRankChecker.updateState == 0 &&
             !connectionCancelled) {
        try {
          Thread.sleep(100);
        }
        catch (InterruptedException ex1) {
        }
      }
    }
    if (showUiEnabled && waitDialog != null) {
      waitDialog.setVisible(false);
    }
    if (showUiEnabled) {
      DisplayConnectionDialog(null);
    }
    FetchUpdateTask updTask = new FetchUpdateTask(storedJar, jarUrl,
        closeConnDialogOnComplete);
    // With UI, the task runs on its own thread while this thread sleeps in 100 ms steps until the
    // task, or Cancel on the connection dialog, sets serverConnectionDone. Without UI, run() is
    // called directly on this thread.
    if (showUiEnabled) {
      updTask.start();
      while (!serverConnectionDone) {
        try {
          Thread.sleep(100);
        }
        catch (InterruptedException ex1) {
        }
      }
    } else {
      updTask.run();
    }
    if (showUiEnabled) {
      connectionDialog.setVisible(false);
    }
    if (updateInfo != null) {
      // The URL is alJarName with jarUrl appended as an id query parameter. The last argument is
      // true when the plugin check reported updateState 1.
      downloadUpdate(alJarName + "?id=" + jarUrl,
                     seJarName,
                     installedJar,
                     urlPrefix,
                     errorKey,
                     PageRankChecker.updateState == 1);

      if (updateInfo[2] != null) {
        openInBrowser(updateInfo[2]);
      }
    }
  }

  /**
   * Fetches update information synchronously and reports whether a jar update is needed. It
   * returns false when no info came back or entry 0 or 1 is missing; otherwise
   * PatchUpdater.isUpdateNeeded decides. serverConnectionDone is reset first and set again when
   * the fetch finishes.
   */
  protected boolean loadJarUpdate(
      String installedJar,
      String storedJar,
      String currentVersion,
      String latestVersion,
      boolean isBackground) {
    serverConnectionDone = false;
    FetchUpdateTask updTask = new FetchUpdateTask(installedJar, storedJar,
        isBackground);
    updTask.run();
    boolean result = true;
    if (updateInfo == null) {
      result = false;
    }
    // result is already false when updateInfo is null, so the && stops before indexing the array;
    // the same short-circuit guards the isUpdateNeeded call below.
    if (result && (updateInfo[0] == null || updateInfo[1] == null)) {
      result = false;
    }
    result = result && PatchUpdater.isUpdateNeeded(
        this.getClass().getClassLoader(),
        updateInfo[0],
        updateInfo[3],
        currentVersion,
        latestVersion);
    return result;
  }

  /**
   * Decides whether a download is needed and runs it. The main update is needed when update info
   * is complete and isUpdateNeeded agrees; the plugin update is requested by the last argument.
   * When neither is needed, an open download dialog is hidden on the event thread.
   */
  private void downloadUpdate(String url,
                              String installedJar,
                              String alJarName,
                              String errorKey,
                              String seJarName,
                              boolean closeConnDialogOnComplete) {
    boolean result = true;
    if (updateInfo == null) {
      result = false;
    }
    if (result && (updateInfo[0] == null || updateInfo[1] == null)) {
      result = false;
    }
    boolean seUpdate = result && PatchUpdater.isUpdateNeeded(
        this.getClass().getClassLoader(),
        updateInfo[0],
        updateInfo[3],
        alJarName,
        errorKey);
    boolean prUpdate = closeConnDialogOnComplete;
    if (!seUpdate && !prUpdate) {
      if (downloadDialog != null) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            downloadDialog.setVisible(false);
          }
        }
                           );
      }
      return;
    }

    DownloadTask task = new DownloadTask(url, installedJar, alJarName,
                                         errorKey, seJarName, seUpdate,
                                         prUpdate);
    // The task is started before setVisible because the dialog is modal, so setVisible blocks this
    // thread until the dialog closes. A reused dialog gets its progress and warning reset. Without
    // UI, the task runs on this thread.
    if (showUiEnabled) {
      if (downloadDialog == null) {
        downloadDialog = new DownloadDialog(seJarName);
      } else {
        downloadDialog.SetProgress(0);
        downloadDialog.SetWarning(false);
      }
      task.start();
      HideSplashScreen();
      downloadDialog.setVisible(true);
    } else {
      task.run();
    }
  }

  /**
   * Creates the plugin wait dialog now but shows it only if, three seconds later, the plugin check
   * is still pending and has not been cancelled. The show is posted to the event thread.
   */
  private void showWaitDialog() {
    waitDialog = new WaitDialog(false, null);
    final long startTime = System.currentTimeMillis();
    new GroupThread() {
      @Override
      public void run() {
        while (System.currentTimeMillis() - startTime < 3000) {
          try {
            Thread.sleep(100);
          }
          catch (InterruptedException ex1) {
          }
        }
        if (connectionCancelled ||
            PageRankChecker.updateState != 0) {
          return;
        }
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            HideSplashScreen();
            waitDialog.setVisible(true);
          }
        }
                           );
      }
    }.start();
  }

  /**
   * Uses the same delayed show as showWaitDialog for the update connection dialog: after three
   * seconds it appears only if serverConnectionDone is still false. Its Cancel button sets
   * serverConnectionDone, which ends connectAndLoad's wait.
   */
  public void DisplayConnectionDialog(JFrame owner) {
    connectionDialog = new WaitDialog(true, owner);
    final long startTime = System.currentTimeMillis();
    new GroupThread() {
      @Override
      public void run() {
        while (System.currentTimeMillis() - startTime < 3000) {
          try {
            Thread.sleep(100);
          }
          catch (InterruptedException ex1) {
          }
        }
        if (serverConnectionDone) {
          return;
        }
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            HideSplashScreen();
            connectionDialog.setVisible(true);
          }
        }
                           );
      }
    }.start();
  }

  public void HideConnectionDialog() {
    if (connectionDialog != null) {
      connectionDialog.setVisible(false);
    }
  }

  /**
   * Downloads urlString into installedJar in the jar directory and renames it with PatchUpdater.
   * Returns 0 on success (or at once in IDE mode), -1 on any error, -2 when the lock file is held
   * elsewhere, and -3 when the user closes the download dialog mid-transfer.
   */
  private int downloadJarFile(String urlString,
                              String installedJar,
                              String seJarName,
                              String errorKey,
                              boolean reportErrors,
                              boolean showUi) {
    if (IsInIDEMode()) {
      return 0;
    }
    int totalRead = 0;
    byte[] buf = new byte[1024];
    int length = 0;
    InputStream connStream = null;
    FileOutputStream fos = null;
    FileLock fl = null;
    String jarFolder = getJarDirectory();

    try {
      File lockFile = new File(getJarDirectory() + File.separator +
                               getLockFileName());
      // tryLock returns null when another process holds the lock. A lock already held inside this
      // JVM makes it throw OverlappingFileLockException instead, which lands in the generic catch
      // and gives -1.
      FileChannel lockFileChannel = new RandomAccessFile(lockFile, "rw").
          getChannel();
      if ( (fl = lockFileChannel.tryLock()) == null) {
        if (showUiEnabled) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              downloadDialog.SetWarning(true);
            }
          }
                             );
        }
        // Polls every pollIntervalMs for up to socketTimeoutMs, then returns -2 in every case. The
        // finally block releases any lock the polling did obtain, and DownloadTask reacts to -2 by
        // calling downloadUpdate again.
        long start = System.currentTimeMillis();
        while ( (fl = lockFileChannel.tryLock()) == null &&
               System.currentTimeMillis() - start < socketTimeoutMs) {
          Thread.sleep(pollIntervalMs);
        }
        // another download holds the lock
        return -2;
      }
      connStream = openDownloadStream(urlString);
      if (connStream == null) {
        logDownloadError(reportErrors, "Error downloading: " + urlString, null,
                         showUi);
        return -1;
      }
      File installDirectory = new File(jarFolder,
          installedJar);
      // Opened with append set to false, so an earlier partial file is overwritten.
      fos = new FileOutputStream(installDirectory, false);
      int reads = 0;
      while ( (length = connStream.read(buf, 0, buf.length)) !=
             -1) {
        fos.write(buf, 0, length);
        // Progress is posted on every tenth 1 KB read, when the length is known; the first check
        // sees reads equal to 0. Example: with downloadSize 50000, after eleven full reads the
        // value is 11264 * 100 / 50000 = 22.
        if (showUiEnabled) {
          totalRead += length;
          if (reads++ % 10 == 0 && downloadSize > 0) {
            final int value = totalRead * 100 / downloadSize;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                downloadDialog.SetProgress(value);
              }
            }
            );
          }
          // Cancel on the dialog sets the closed flag; the partly written file is left in place
          // and -3 is returned.
          if (downloadDialog.IsClosed()) {
            return -3;
          }
        }
      }
      // The progress bar's maximum is 99, so this fills it before the rename.
      if (showUiEnabled) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            downloadDialog.SetProgress(99);
          }
        }
                           );
      }
      // Closed before renameJar so the data is flushed and the handle released before the file is
      // moved; the second close in finally then has no effect.
      fos.close();
      PatchUpdater.renameJar(
          this.getClass().getClassLoader(), installedJar, seJarName,
          downloadDialog, errorKey);
      return 0;
    }
    catch (MalformedURLException ex) {
      logDownloadError(reportErrors, "Invalid jar URL: " + urlString, ex,
                       showUi);
      return -1;
    }
    catch (SocketTimeoutException ex) {
      logDownloadError(reportErrors, "Timeout while downloading: " + urlString,
                       ex, showUi);
      return -1;
    }
    catch (IOException ex) {
      logDownloadError(reportErrors, "Error downloading: " + urlString, ex,
                       showUi);
      return -1;
    }
    catch (Exception ex) {
      logDownloadError(reportErrors, "Error downloading: " + urlString, ex,
                       showUi);
      return -1;
    }
    finally {
      try {
        if (fos != null) {
          fos.close();
        }
        if (fl != null) {
          fl.release();
        }
        if (connStream != null) {
          connStream.close();
        }
      }
      catch (IOException ex1) {
      }
    }
  }

  /**
   * Logs the message, with the exception when there is one. Only when both showUi and reportErrors
   * are true does it also show a dialog, with the exception message or an empty detail.
   */
  private void logDownloadError(boolean reportErrors,
                                String logMessage, Exception ex,
                                boolean showUi) {
    if (ex != null) {
      GetLogger().log(Level.INFO, logMessage, ex);
    } else {
      GetLogger().log(Level.INFO, logMessage);
    }
    if (showUi && reportErrors) {
      JOptionPane.showMessageDialog(downloadDialog,
                                    LocalizedStrings.format(getResourceBundle(),
          "se.update.error", ex == null ? "" : ex.getMessage()),
                                    LocalizedStrings.format(getResourceBundle(),
          "error"), JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Runs once. It creates the exception thread group, pushes ServerEventQueue onto the system
   * event queue so every AWT event is dispatched through it, and replaces System.err with a stream
   * that buffers the text.
   */
  protected static void initErrorHandling() {
    if (applicationThreadGroup != null) {
      return;
    }
    applicationThreadGroup = new ExceptionThreadGroup();
    EventQueue eventQueue = Toolkit.getDefaultToolkit().
        getSystemEventQueue();
    eventQueue.push(new ServerEventQueue());
    System.setErr(new ErrorPrintStream());
  }

  /**
   * Initialises error handling on first use, so callers receive a non-null group.
   */
  public static ThreadGroup GetApplicationThreadGroup() {
    if (applicationThreadGroup == null) {
      initErrorHandling();
    }
    return applicationThreadGroup;
  }

  /**
   * Opens a GET stream with Commons HttpClient, using a 30 s socket timeout, a 60 s
   * connection-manager timeout, and a retry handler with 3 retries that does not retry requests
   * already sent. Returns null for any status other than 200.
   */
  private InputStream openDownloadStream(String url) throws IOException {
    HttpClient client = new HttpClient();
    client.getParams().setSoTimeout(socketTimeoutMs);
    client.getParams().setConnectionManagerTimeout(managerTimeoutMs);

    HttpMethod method = new GetMethod(url);
    method.getParams().setParameter("http.method.retry-handler",
                                    new DefaultHttpMethodRetryHandler(3,
        false));

    // Default proxy settings are applied to the client and method. This needs storage to be set,
    // because GetDefaultProxySettings returns null without it.
    GetDefaultProxySettings().authenticate(client, method);

    int status = client.executeMethod(method);
    if (status != HttpStatus.SC_OK) {
      return null;
    }

    // A missing Content-Length makes parseInt(null) throw NumberFormatException, which sets
    // downloadSize to -1, just as an unparsable value does.
    Header lengthHeader = method.getResponseHeader("Content-Length");
    String lengthValue = lengthHeader == null ? null : lengthHeader.getValue();
    try {
      downloadSize = Integer.parseInt(lengthValue);
    }
    catch (NumberFormatException ex) {
      downloadSize = -1;
    }
    return method.getResponseBodyAsStream();
  }

  /**
   * The result of fetchPatchInfo for the running version, possibly null, replaces updateInfo.
   */
  protected void fetchUpdateInfo(String installedJar, String storedJar,
                                 boolean isBackground) {
    updateInfo = PatchUpdater.fetchPatchInfo(installedJar, GetVersion(),
        GetDefaultProxySettings(), socketTimeoutMs,
        managerTimeoutMs, storedJar, isBackground);
  }

  /**
   * Shuts down the expiring cache, marks the quit request and writes the timing report when timing
   * is on. It does not end the process; Exit does that.
   */
  public static void Quit() {
    ExpiringCache.shutdown();
    quitRequested = true;
    if (timingEnabled) {
      writeTimingReport("c:/timing.txt");
    }
    log(Level.INFO, "Application exited");
  }

  /**
   * Writes one line per entry after the first: the offset from the first entry's endTime, the run
   * time in parentheses, then the label. Example: a first endTime of 1000 and an entry from 1500
   * to 1800 labelled "load" prints "500 (300) load". Nothing is written when the list is empty,
   * and closing pw also closes the FileWriter.
   */
  protected static void writeTimingReport(String fileName) {
    if (timingSessions.size() == 0) {
      return;
    }
    PrintWriter pw = null;
    FileWriter fw = null;
    TimingEntry firstEntry = (TimingEntry) timingSessions.get(0);
    long firstTime = firstEntry.endTime;
    try {
      fw = new FileWriter(fileName);
      pw = new PrintWriter(new BufferedWriter(fw));
      GregorianCalendar cal = new GregorianCalendar();
      Date date = cal.getTime();
      DateFormat df = DateFormat.getTimeInstance();
      pw.println("Begin NEW session: "
                 + df.format(date));
      pw.println("");
      for (int i = 1; i < timingSessions.size(); i++) {
        TimingEntry entry = (TimingEntry) timingSessions.get(i);
        long runTime = entry.endTime - entry.startTime;
        pw.println( (entry.startTime - firstTime) + " (" + runTime +
            ") " + entry.label);
      }

    }
    catch (IOException e) {
      e.printStackTrace();
    }
    finally {
      if (pw != null) {
        pw.close();
      }
    }

  }

  /**
   * The native methods are implemented by the scheduler library that the constructor loads on
   * Windows; calling any of them without that library throws UnsatisfiedLinkError.
   */
  public static native int SetOldTaskParams(String args,
                                         String app, String commandLine,
                                         String windir, int id, int hour,
                                         int minute, int monthsMask,
                                         int daysOfMonthMask, int daysOfWeekMask);

  public static native int SetTaskParams(String args,
                                         String app, String commandLine,
                                         String windir, int startDay,
                                         int startMonth, int startYear,
                                         int startHour, int startMinute,
                                         int repeatIntervalSeconds,
                                         String comment);

  public static native int AddOneTimeTask();

  public static native int AddDailyTask(int daysOfTheWeek);

  public static native int AddWeeklyTask(int everyWeeks);

  public static native int AddMonthlyTask(int days, int months);

  public static native int DeleteTask();

  public static native Object[] EnumerateTasks(int pathLen);

  public static native String GetErrorMessage();

  public static native int IsWindowsNT();

  /**
   * Decides from a full stack-trace string whether an uncaught error is a known toolkit or
   * look-and-feel failure that should get no error dialog; callers still log it. Each test is a
   * substring search, and some require several fragments together. The print-job case also shows a
   * localised print error when UI is on. New patterns go before the final return false.
   */
  protected static boolean isIgnoredException(String exceptionMessage) {
    if (exceptionMessage.indexOf(
        "org.jfree.chart.ChartPanel.createChartPrintJob") != -1) {
      if (showUiEnabled) {
        JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                                      LocalizedStrings.format(
            getResourceBundle(),
            "print.error"),
                                      LocalizedStrings.format(
            getResourceBundle(),
            "error"),
                                      JOptionPane.ERROR_MESSAGE);
      }
      return true;
    }

    if (exceptionMessage.indexOf("javax.swing.JComponent.paintImmediately") !=
        -1) {
      return true;
    }

    if (exceptionMessage.
        indexOf("java.lang.ArrayIndexOutOfBoundsException:") != -1 &&
        exceptionMessage.indexOf("javax.swing.table.DefaultTableColumnModel") !=
        -1) {
      return true;
    }

    if (exceptionMessage.indexOf(
        "java.awt.image.PackedColorModel.createBitsArray") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf("javax.swing.JComponent.repaint") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf(
        "javax.swing.plaf.basic.BasicTreeUI") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf(
        "javax.swing.plaf.basic.BasicTableHeaderUI.getPreferredSize") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf(
        "apple.awt.CWindow.displayChanged") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf(
        "javax.swing.LayoutComparator.compare") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf(
        "javax.help.plaf.basic.BasicTOCNavigatorUI.presentData") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf(
        "BasicIndexNavigatorUI") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf(
        "apple.laf.AquaTableHeaderUI.getPreferredSize") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf(
        "javax.swing.JViewport.getView") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf(
        "javax.swing.plaf.basic.BasicProgressBarUI.paint") != -1) {
      return true;
    }
    // All four fragments must appear, which limits this case to a Vector enumeration failure
    // inside table header sizing.
    if (exceptionMessage.indexOf(
        "java.util.NoSuchElementException: Vector Enumeration") != -1
        &&
        exceptionMessage.indexOf(
        "at java.util.Vector$1.nextElement(") != -1
        &&
        exceptionMessage.indexOf("at javax.swing.plaf.basic.BasicTableHeaderUI.getPreferredSize(BasicTableHeaderUI.java") != -1
        &&
        exceptionMessage.indexOf(
        "at javax.swing.JComponent.getPreferredSize(JComponent.java") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf(
        "javax.swing.plaf.basic.BasicTreeUI.installUI") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf(
        "CUIAquaTableHeader") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf(
        "javax.swing.plaf.basic.BasicTableUI.getAdjustedLead") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf(
        "apple.laf.CUIAquaTabbedPaneTabState.getIndex") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf(
        "javax.swing.plaf.basic.BasicTableUI.getPreferredSize") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf(
        "apple.laf.CUIAquaComboBoxPopup.show") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf(
        "javax.swing.RepaintManager.paintDirtyRegions") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf(
        "java.awt.Component.getLocationOnScreen") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf(
        "javax.swing.table.DefaultTableColumnModel.getColumn") != -1) {
      return true;
    }
    // Matched only when the trace also passes through the application's treetable package.
    if (exceptionMessage.indexOf("apple.laf.CUIAquaTree$TreeArrowMouseInputHandler.paintOneControl") !=
        -1
        && exceptionMessage.indexOf("com.evdevel.treetable") != -1) {
      return true;
    }
    if (exceptionMessage.indexOf("sun.font.FontDesignMetrics.charsWidth") !=
        -1) {
      return true;
    }
    if (exceptionMessage.
        indexOf("sun.awt.Win32GraphicsConfig cannot be cast to sun.java2d.d3d.D3DGraphicsConfig")
        !=
        -1) {
      return true;
    }
    if (exceptionMessage.
        indexOf("java.lang.IllegalStateException: Buffers have not been created")
        !=
        -1) {
      return true;
    }
    if (exceptionMessage.
        indexOf("javax.swing.plaf.basic.BasicTableHeaderUI") != -1 &&
        exceptionMessage.indexOf("javax.swing.JComponent.getPreferredSize") !=
        -1) {
      return true;
    }
    if (exceptionMessage.
        indexOf("javax.swing.ToolTipManager.initiateToolTip") != -1) {
      return true;
    }
    if (exceptionMessage.
        indexOf("java.lang.IllegalArgumentException: The value of opacity should be in the range [0.0f .. 1.0f]")
        !=
        -1) {
      return true;
    }

    return false;
  }

  /**
   * Formats the throwable's toString followed by one tab-indented "at" line per frame, for example
   * "java.lang.NullPointerException\n\tat a.B.c(B.java:10)\n". Causes are not included, so
   * isIgnoredException sees only the top-level trace.
   */
  protected static String getStackTraceString(Throwable ex) {
    StringBuffer stackTraceBuff = new StringBuffer();
    stackTraceBuff.append(ex + "\n");
    StackTraceElement[] stackTraceElements = ex.getStackTrace();
    for (int i = 0; i < stackTraceElements.length; i++) {
      stackTraceBuff.append("\tat " +
                            stackTraceElements[i] + "\n");
    }
    return stackTraceBuff.toString();
  }

  public static void SetUser(UserProfile user) {
    userProfile = user;
  }

  public static void SetUserAccessGroup(AccessGroup accessGroup) {
    userAccessGroup = accessGroup;
  }

  public static AccessGroup GetUserAccessGroup() {
    return userAccessGroup;
  }

  public static UserProfile GetUserProfile() {
    return userProfile;
  }

  /**
   * Closes storage before dropping the instance. Afterwards castInstance returns null, so the
   * instance-forwarding wrappers must not be called until a new instance is set.
   */
  public static void ResetInstance() {
    CloseApplicationStorage();
    instance = null;
  }

  /**
   * Invalidates the caches and clears the user cache in storage, then forgets the profile; the
   * access group is kept.
   */
  public static void ResetCurrentUser() {
    if (applicationStorage != null) {
      applicationStorage.invalidateCaches();
      applicationStorage.clearUserCache();
    }
    userProfile = null;
  }

  /**
   * Logs the buffered System.err text when the garbage collector finalises the instance; an empty
   * buffer logs nothing.
   */
  @Override
  protected void finalize() {
    if (errorConsoleBuffer.length() == 0) {
      return;
    }
    GetLogger().log(Level.INFO, "Error console uncaught messages:\n" +
        errorConsoleBuffer.toString() + "\n");
  }

  public static void SetQuickActionsMaximized(boolean value) {
    GetApplicationStorage().setBoolean(QuickActionsMaximizedKey, value);
  }

  public static boolean GetQuickActionsMaximized() {
    return GetApplicationStorage().getBoolean(QuickActionsMaximizedKey, true);
  }

  public static boolean GetQuickActionsExpanded() {
    return GetApplicationStorage().getBoolean(QuickActionsExpandedKey, true);
  }

  /**
   * Replaces the font under key with a plain-style copy of the same name and size; the key must
   * hold a font.
   */
  protected static void setPlainFont(String key) {
    Font font = UIManager.getFont(key);
    UIManager.put(key, new Font(font.getName(), Font.PLAIN, font.getSize()));
  }

  /**
   * Keeps the same font but two points smaller; for example, 13 becomes 11.
   */
  protected static void shrinkFont(String key) {
    Font font = UIManager.getFont(key);
    UIManager.put(key, new Font(font.getName(), font.getStyle(), font.getSize() - 2));
  }

  /**
   * Each side shrinks by 3 and never goes below 0; for example, top 2, left 5, bottom 2, right 5
   * become 0, 2, 0, 2.
   */
  protected static void shrinkInsets(String key) {
    Insets insets = UIManager.getInsets(key);
    int bottom = Math.max(0, insets.bottom - 3);
    int top = Math.max(0, insets.top - 3);
    int left = Math.max(0, insets.left - 3);
    int right = Math.max(0, insets.right - 3);
    UIManager.put(key, new Insets(top, left, bottom, right));
  }

  /**
   * Checks the installed look and feel, not the stored preference.
   */
  public static boolean IsCrossPlatformLFCurrent() {
    return UIManager.getLookAndFeel() instanceof MetalLookAndFeel;
  }

  /**
   * Chooses and installs the look and feel, adjusting defaults through UIManager.put before
   * calling setLookAndFeel. Values put there are developer defaults, which take precedence over
   * the new look and feel's own values. The server application type uses heavyweight popups and
   * tooltips.
   */
  public void SetUIDefaults() {
    if (GetApplicationType() == ServerApplicationType) {
      JPopupMenu.setDefaultLightWeightPopupEnabled(false);
      ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
    }
    // The cross-platform look and feel is used when the preference or crossPlatformLFForced asks
    // for it. On Linux, the Plastic 3D class replaces either choice.
    String lafClassName = (UseCrossPlatformLF() || crossPlatformLFForced)
        ? UIManager.getCrossPlatformLookAndFeelClassName()
        : UIManager.getSystemLookAndFeelClassName();
    // Tooltips stay up for 20 s and appear, or reappear, after 0.5 s.
    ToolTipManager.sharedInstance().setDismissDelay(20000);
    ToolTipManager.sharedInstance().setInitialDelay(500);
    ToolTipManager.sharedInstance().setReshowDelay(500);
    if (OsDetector.isLinux()) {
      lafClassName = "com.jgoodies.looks.plastic.Plastic3DLookAndFeel";
    } else if (OsDetector.isWindows()) {
      // Windows releases newer than 6.0 get a menu item margin whose left side is -8; it is also
      // kept in menuItemMargin.
      if (!OsDetector.isWindowsVersionAtMost(6.0f)) {
        Insets margin = (Insets) UIManager.get("MenuItem.margin");
        Insets newMargin = new Insets(margin.top, -8, margin.bottom, margin.right);
        menuItemMargin = newMargin;
        UIManager.put("MenuItem.margin", newMargin);
      }
      // Windows also gets fixed text area and table header fonts.
      UIManager.put("TextArea.font", new Font("DialogInput", Font.PLAIN, 12));
      UIManager.put("TableHeader.font", new Font("Arial", Font.PLAIN, 11));
    } else if (OsDetector.isMac()) {
      UIManager.put("TabbedPane.useSmallLayout", Boolean.TRUE);
      for (Iterator iter = UIManager.getLookAndFeelDefaults().keySet().iterator(); iter.hasNext(); ) {
        Object key = iter.next();
        if (key.toString().endsWith(".font")) {
          shrinkFont(key.toString());
        }
        if (key.toString().endsWith("insets")) {
          shrinkInsets(key.toString());
        }
        if (key.toString().endsWith(".textIconGap")) {
          UIManager.put(key, Integer.valueOf(2));
        }
      }
    }
    // When the cross-platform look and feel is chosen, every ".font" key is reset to plain style.
    if (lafClassName.equals(UIManager.getCrossPlatformLookAndFeelClassName())) {
      for (Iterator iter = UIManager.getLookAndFeelDefaults().keySet().iterator(); iter.hasNext(); ) {
        Object key = iter.next();
        if (key.toString().endsWith(".font")) {
          setPlainFont(key.toString());
        }
      }
    }
    UIManager.put("SplitPane.border", BorderFactory.createEmptyBorder());
    UIManager.put("SplitPaneDivider.border", BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
    UIManager.put("SplitPaneDivider.draggingColor", Color.LIGHT_GRAY);
    if (OsDetector.isWindows()) {
      UIManager.put("Menu.submenuPopupOffsetX", Integer.valueOf(0));
    }
    UIManager.put("ToolTip.border",
        BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black),
        BorderFactory.createEmptyBorder(1, 3, 1, 3)));
    // A failed switch is logged, and the current look and feel stays in place.
    try {
      UIManager.setLookAndFeel(lafClassName);
    } catch (Exception ex) {
      log(Level.WARNING, "lafset.err", ex);
    }
  }

  public static void ResetGetMailSettings() {
    mailSettings = null;
  }

  /**
   * Builds the settings from storage on first use. The defaults are an empty server and
   * credentials, port 110, protocol 0 and secure false.
   */
  public static MailFolder GetMailSettings() {
    if (mailSettings == null) {
      loadMailSettings();
    }
    return mailSettings;
  }

  private static void loadMailSettings() {
    String server = GetApplicationStorage().getString(Pop3ServerKey, "");
    String userName = GetApplicationStorage().getString(Pop3UserNameKey, "");
    String userPass = GetApplicationStorage().getString(Pop3UserPassKey, "");
    int port = GetApplicationStorage().getInt(Pop3PortKey, 110);
    int protocol = GetApplicationStorage().getInt(Pop3ProtocolKey, 0);
    boolean secure = GetApplicationStorage().getBoolean(Pop3UseSecureKey, false);
    // The fifth constructor argument is 0 here and 1 for the contact settings.
    mailSettings = new MailFolder(server, userName, userPass, port, 0, protocol, secure);
  }

  public static void ResetContactGetMailSettings() {
    mailContactSettings = null;
  }

  public static MailFolder GetMailContactSettings() {
    if (mailContactSettings == null) {
      loadMailContactSettings();
    }
    return mailContactSettings;
  }

  private static void loadMailContactSettings() {
    String server = GetApplicationStorage().getString(Pop3ContactServerKey, "");
    String userName = GetApplicationStorage().getString(Pop3ContactUserNameKey, "");
    String userPass = GetApplicationStorage().getString(Pop3ContactUserPassKey, "");
    int port = GetApplicationStorage().getInt(Pop3ContactPortKey, 110);
    int protocol = GetApplicationStorage().getInt(Pop3ContactProtocolKey, 0);
    boolean secure = GetApplicationStorage().getBoolean(Pop3ContactSecureKey, false);
    mailContactSettings = new MailFolder(server, userName, userPass, port, 1, protocol, secure);
  }

  /**
   * Adds a listener once; a second add of an equal listener is ignored.
   */
  public static void AddEmailsChangedListener(Refreshable listener) {
    if (emailsChangedListeners == null) {
      emailsChangedListeners = new ArrayList();
    }
    if (!emailsChangedListeners.contains(listener)) {
      emailsChangedListeners.add(listener);
    }
  }

  /**
   * Calls refresh2 on each listener in the order they were added.
   */
  public static void NotifyEmailsChanged() {
    if (emailsChangedListeners != null) {
      for (int i = 0; i < emailsChangedListeners.size(); i++) {
        ((Refreshable) emailsChangedListeners.get(i)).refresh2();
      }
    }
  }

  /**
   * Resets the single send-email listener, if one is set; SetSendEmailListener replaces any
   * previous one.
   */
  public static void NotifyEmailSent() {
    if (sendEmailListener != null) {
      sendEmailListener.reset();
    }
  }

  public static void SetSendEmailListener(Resettable listener) {
    sendEmailListener = listener;
  }

  public static boolean IsExpandedMessagePanel() {
    return GetApplicationStorage().getBoolean(ExpandedMessagePanelKey, true);
  }

  public static void SetExpandedMessagePanel(boolean value) {
    GetApplicationStorage().setBoolean(ExpandedMessagePanelKey, value);
  }

  /**
   * Built with a forward slash rather than File.separator.
   */
  public static String GetStoreEmailFolder() {
    return GetApplicationFolder() + "/EmailStorage";
  }

  public static boolean IsRemoteDatabaseAccess() {
    return remoteDatabaseAccess;
  }

  /**
   * Logs when switching into remote mode; switching back is silent.
   */
  protected static void setRemoteDatabaseAccess(boolean remote) {
    remoteDatabaseAccess = remote;
    if (remoteDatabaseAccess) {
      log(Level.INFO, "Connecting to remote server");
    }
  }

  /**
   * Needs SetUserAccessGroup to have run; with no group set, the call throws NullPointerException.
   */
  public static boolean HasRight(int right) {
    return userAccessGroup.HasRight(right);
  }

  public static void SwitchUser() {
    new UserLogin(getAppClass(), GetApplicationStorage(), IsRemoteDatabaseAccess());
  }

  /**
   * Returns RemoteDatabase.lookup's result. Callers treat type 1 as reachable and show the label
   * when it is not.
   */
  public static TaggedValue CanConnectToServer(String server, int port) {
    return RemoteDatabase.lookup(server, port);
  }

  /**
   * Enables or disables LocalDatabase to match, then persists the flag.
   */
  protected static void setLocalDataFolder(boolean local) {
    if (!local) {
      LocalDatabase.setEnabled(false);
    } else {
      LocalDatabase.enable();
    }
    getPreferences().putBoolean(DataFolderIsLocalKey, local);
  }

  protected static boolean isLocalDataFolder() {
    return getPreferences().getBoolean(DataFolderIsLocalKey, true);
  }

  public static boolean IsServerDataFolder(String folder) {
    return new File(folder + File.separator + ServerXmlFileName).exists();
  }

  /**
   * Switches to remote mode and saves the host and port. It is used both for user edits and for a
   * server.xml found in the data folder.
   */
  public static void SetApplicationServer(String server, int port) {
    setLocalDataFolder(false);
    getPreferences().put(DataFolderServerKey, server);
    getPreferences().putInt(DataFolderPortKey, port);
  }

  /**
   * True when the host or port differs from what is saved; for example, saved "srv":7777 against
   * "srv":7778 gives true.
   */
  public static boolean IsServerChanged(String server, int port) {
    String savedServer = getPreferences().get(DataFolderServerKey, "");
    int savedPort = getPreferences().getInt(DataFolderPortKey, 0);
    return !savedServer.equals(server) || savedPort != port;
  }

  public static String GetApplicationServer() {
    return getPreferences().get(DataFolderServerKey, "localhost");
  }

  public static int GetApplicationServerPort() {
    return getPreferences().getInt(DataFolderPortKey, GetDefaultApplicationServerPort());
  }

  /**
   * 7777 for the server application, 7778 otherwise.
   */
  public static int GetDefaultApplicationServerPort() {
    return GetApplicationType() == ServerApplicationType ? 7777 : 7778;
  }

  /**
   * Requires the instance to be set.
   */
  public static final int GetClientDbVersion() {
    return instance.getClientDbVersion();
  }

  /**
   * Same test as IsServerDataFolder, done through ServerConfig.
   */
  public boolean IsServerDatafolder(String folder) {
    return ServerConfig.getInstance(folder, ServerXmlFileName).configFileExists();
  }

  /**
   * Settles local or remote mode at startup. In remote mode with UI, it retries until the server
   * answers or the user switches to local; without UI, an unreachable server exits with -16. Then,
   * in local mode, a data folder containing server.xml belongs to a server: the user is warned
   * (or, without UI, the process exits with -17), the file's host and port are adopted, remote
   * mode is set and the check runs again recursively.
   */
  protected final void checkDataFolderConnection(String dataFolderKey) {
    if (!isLocalDataFolder()) {
      if (ShowUI()) {
        int response;
        do {
          TaggedValue status;
          if ((status = CanConnectToServer(GetApplicationServer(),
              GetApplicationServerPort())).getType() == 1) {
            // Type 1 means reachable, which ends the retry loop.
            break;
          }
          JOptionPane.showMessageDialog((JFrame) null,
              "The connection to the remote server at " + GetApplicationServer() + " on port "
              + GetApplicationServerPort() + " has failed: " + status.getLabel(), "Warning",
              JOptionPane.WARNING_MESSAGE);
          // Response 1 exits, and 2 switches to local and ends the loop. Response 0 has already
          // saved new settings in askServerSettings, so the loop tries again.
          response = askServerSettings();
          switch (response) {
            case 1:
              Exit(0);
              break;
            case 2:
              setLocalDataFolder(true);
              setRemoteDatabaseAccess(false);
              break;
            default:
              break;
          }
        } while (response != 2);
      } else if (CanConnectToServer(GetApplicationServer(),
          GetApplicationServerPort()).getType() != 1) {
        Exit(-16);
      }
    }
    if (isLocalDataFolder()) {
      String folder = getPreferences().get(dataFolderKey, null);
      if (folder != null) {
        ServerConfig config = ServerConfig.getInstance(folder, ServerXmlFileName);
        if (config.configFileExists()) {
          if (ShowUI()) {
            JOptionPane.showMessageDialog((JFrame) null,
                LocalizedStrings.format(getResourceBundle(), "local.connect.failed", folder),
                LocalizedStrings.format(getResourceBundle(), "warning"),
                JOptionPane.WARNING_MESSAGE);
          } else {
            Exit(-17);
          }
          try {
            config.load();
            SetApplicationServer(config.getHost(), config.getPort());
            setLocalDataFolder(false);
            setRemoteDatabaseAccess(true);
            checkDataFolderConnection(dataFolderKey);
            return;
          } catch (Exception ex) {
            setLocalDataFolder(false);
            setRemoteDatabaseAccess(true);
            checkDataFolderConnection(dataFolderKey);
            return;
          }
        }
      }
    }
    // Publishes the final mode to StatefulTask as well.
    setRemoteDatabaseAccess(!isLocalDataFolder());
    StatefulTask.setStateFlag(IsRemoteDatabaseAccess());
  }

  /**
   * Asks the user how to handle a project lock and returns 0 for Retry, 1 for Ignore (also the
   * result when the window is closed) and 2 for Exit; without UI it returns 0. The dialog runs on
   * the event thread, using invokeAndWait when called from elsewhere. If that wait is interrupted
   * or fails, the holder's initial 0 is returned.
   */
  public static int HandleLockException() {
    if (!ShowUI()) {
      return 0;
    }
    final ResponseHolder holder = new ResponseHolder();
    Runnable runnable = new Runnable() {
      public void run() {
        int option = showProjectLockDialog();
        holder.setResponse(option);
      }
    };
    if (EventQueue.isDispatchThread()) {
      runnable.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(runnable);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      } catch (InvocationTargetException ex) {
        ex.printStackTrace();
      }
    }
    return holder.getResponse();
  }

  /**
   * Shows the warning, restarts through the instance and posts the dialog work with invokeLater.
   */
  public static void HandleServerConnectionFailed(boolean later) {
    HandleServerConnectionFailed(later, true, true, true);
  }

  /**
   * Handles a lost remote connection. Does nothing in local mode; without UI it exits with -16.
   * Otherwise, on the event thread, it warns and asks for settings in a loop until the server
   * answers or the user switches to local. It then either restarts through handleConnectionRetry
   * or just sets remote mode from the answer.
   */
  public static void HandleServerConnectionFailed(final boolean later,
                                                  final boolean showWarning,
                                                  final boolean restart,
                                                  boolean invokeLater) {
    StopReadingProgress();
    if (isLocalDataFolder()) {
      return;
    }
    if (!ShowUI()) {
      shouldExit = false;
      Exit(-16);
    }
    Runnable runnable = new Runnable() {
      public void run() {
        // A second call while the dialogs are open returns at once.
        if (connectionFailureShown) {
          return;
        }
        connectionFailureShown = true;
        boolean checkServer = true;
        // When showWarning is false, only the first pass skips the warning; later passes show it.
        boolean showMessage = showWarning;
        while (true) {
          if (showMessage) {
            JOptionPane.showMessageDialog((JFrame) null,
                LocalizedStrings.format(getResourceBundle(), "server.connect.failed",
                GetApplicationServer(),
                Integer.toString(GetApplicationServerPort())),
                LocalizedStrings.format(getResourceBundle(), "warning"),
                JOptionPane.WARNING_MESSAGE);
          } else {
            showMessage = true;
          }
          boolean switchedToLocal = false;
          while (true) {
            int response = askServerSettings();
            switch (response) {
              case 1:
                shouldExit = false;
                Exit(0);
                break;
              case 2:
                // Switching to local is refused when the current folder holds server.xml; the user
                // is told so and asked again by the continue below.
                if (!IsServerDataFolder(GetApplicationFolder())) {
                  setLocalDataFolder(true);
                  switchedToLocal = true;
                  checkServer = false;
                }
                break;
              default:
                break;
            }
            if (response == 2 && !switchedToLocal) {
              JOptionPane.showMessageDialog((JFrame) null,
                  LocalizedStrings.format(getResourceBundle(), "cannot.switch.to.local",
                  GetApplicationFolder()),
                  LocalizedStrings.format(getResourceBundle(), "warning"),
                  JOptionPane.WARNING_MESSAGE);
              continue;
            }
            // After new settings (response 0) the server is tested. If it still fails, the inner
            // loop breaks and the outer loop shows the warning again; after a switch to local, no
            // test is made.
            if (checkServer
                && CanConnectToServer(GetApplicationServer(),
                GetApplicationServerPort()).getType() != 1) {
              break;
            }
            if (restart) {
              castInstance().handleConnectionRetry(true, later);
            } else {
              // Without restart, remote mode follows the answer: 0 keeps remote mode, and a switch
              // to local turns it off.
              setRemoteDatabaseAccess(response == 0);
            }
            connectionFailureShown = false;
            return;
          }
        }
      }
    };
    // On the event thread the runnable runs directly. Elsewhere, invokeLater queues it, or
    // invokeAndWait blocks the caller until the user has answered.
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    } else if (invokeLater) {
      SwingUtilities.invokeLater(runnable);
    } else {
      try {
        SwingUtilities.invokeAndWait(runnable);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      } catch (InvocationTargetException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Handles a failed local connection, and only in local mode; without UI it exits with -17. If
   * the data folder holds server.xml, the user is warned and the file's host and port are adopted
   * for remote mode; remote mode is set even if the file cannot be loaded. In every case the
   * instance is then asked to retry the connection.
   */
  public static void HandleLocalConnectionFailed(final boolean later) {
    StopReadingProgress();
    if (!isLocalDataFolder()) {
      return;
    }
    if (!ShowUI()) {
      Exit(-17);
    }
    Runnable runnable = new Runnable() {
      public void run() {
        String folder = GetApplicationFolder();
        ServerConfig config = ServerConfig.getInstance(folder, ServerXmlFileName);
        if (config.configFileExists()) {
          if (ShowUI()) {
            JOptionPane.showMessageDialog((JFrame) null,
                "The local connection to data folder '" + folder
                + "' has failed.\nAcme Desktop will now attempt to start in remote mode.",
                "Warning", JOptionPane.WARNING_MESSAGE);
          } else {
            Exit(-17);
          }
          try {
            config.load();
            SetApplicationServer(config.getHost(), config.getPort());
            setLocalDataFolder(false);
          } catch (Exception ex) {
            setLocalDataFolder(false);
          }
        }
        castInstance().handleConnectionRetry(true, later);
      }
    };
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    } else {
      SwingUtilities.invokeLater(runnable);
    }
  }

  /**
   * Shows the modal server settings dialog and returns its response: 0 for Ok (the host and port
   * are then saved and remote mode set), 1 for Exit or closing the window, 2 for switching to
   * local. Position example: on a 1920x1080 screen, the 300-pixel-wide dialog is placed at (810,
   * 440).
   */
  private static int askServerSettings() {
    JDialog dialog = new JDialog((JFrame) null, "Enter new server settings", true);
    int width = 300;
    dialog.setSize(width, 150);
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    dialog.setLocation((screenSize.width - width) / 2, (screenSize.height - 200) / 2);
    NewServerSettings settings = new NewServerSettings(dialog);
    dialog.getContentPane().setLayout(new BorderLayout());
    dialog.getContentPane().add(settings, BorderLayout.CENTER);
    dialog.toFront();
    dialog.setVisible(true);
    int response = settings.GetResponse();
    switch (response) {
      case 0:
        SetApplicationServer(settings.GetServer(), settings.GetServerPort());
        break;
      default:
        break;
    }
    return response;
  }

  /**
   * The lock dialog is shown by its own constructor and blocks there, so GetOption is read after
   * the user has chosen.
   */
  private static int showProjectLockDialog() {
    String message = LocalizedStrings.format(resourceBundle, "project.lock.error", currentProject);
    String title = LocalizedStrings.format(getResourceBundle(), "warning");
    return new ProjectLockHandle(message, title).GetOption();
  }

  /**
   * Linear search by id; null when storage has no groups or none matches.
   */
  public static AccessGroup GetAccessGroup(int groupId) {
    AccessGroup[] groups = GetApplicationStorage().getAccessGroups();
    if (groups == null) {
      return null;
    }
    for (int i = 0; i < groups.length; i++) {
      if (groups[i].GetId() == groupId) {
        return groups[i];
      }
    }
    return null;
  }

  /**
   * Returns "<app folder>/data/" with a trailing separator. The last folder is created with mkdir,
   * so creation only succeeds if the application folder already exists.
   */
  public static String GetBaseLocation() {
    String location = GetApplicationFolder() + File.separator + DataFolderName + File.separator;
    File locationFolder = new File(location);
    if (!locationFolder.exists()) {
      locationFolder.mkdir();
    }
    return location;
  }

  public static void ShowTooManyUsersRunningDialog(int usersNb, boolean resident) {
    castInstance().showTooManyUsersRunning(usersNb, resident);
  }

  /**
   * Display flags read from storage, each defaulting to true.
   */
  public static boolean ShowSquare() {
    return GetApplicationStorage().getBoolean("ColorSquare", true);
  }

  public static boolean ShowSquarePrintable() {
    return GetApplicationStorage().getBoolean("ColorSquarePrintable", true);
  }

  public static boolean ShowChangeInMultipleDateView() {
    return GetApplicationStorage().getBoolean("ChangeInMultipleDateView", true);
  }

  public static boolean ShowChangeInMultipleDatePrintable() {
    return GetApplicationStorage().getBoolean("ChangeInMultipleDatePrintable", true);
  }

  /**
   * Runs runPeriodicTasks once an hour and never stops. An interrupt only cuts the current wait
   * short, so the tasks run early and the loop continues.
   */
  protected class PeriodicUpdateTask extends GroupThread {
    public PeriodicUpdateTask() {
    }

    @Override
    public void run() {
      while (true) {
        try {
          Thread.sleep(60 * 60 * 1000);
        }
        catch (InterruptedException ex) {
        }
        runPeriodicTasks();
      }
    }
  }

  /**
   * Makes System.err write into ErrorConsoleStream.
   */
  static class ErrorPrintStream extends PrintStream {
    public ErrorPrintStream() {
      super(new ErrorConsoleStream());
    }
  }

  static class ErrorConsoleStream extends OutputStream {
    /**
     * Each byte becomes one char, so multi-byte characters are stored as separate chars. In IDE
     * mode the text goes to standard output instead of the buffer.
     */
    @Override
    public void write(int b) throws IOException {
      if (IsInIDEMode()) {
        System.out.print( (char) b);
      } else {
        errorConsoleBuffer.append( (char) b);
      }
    }
  }

  /**
   * Dispatches every AWT event; in server mode, events are printed and dropped. Any Throwable from
   * dispatch is logged (outside IDE mode), checked against isIgnoredException, and shown in an
   * error dialog when UI is on and no project update is running. In IDE mode the trace goes to
   * standard output, and the dialog is still shown.
   */
  static class ServerEventQueue extends EventQueue {
    @Override
    public void dispatchEvent(AWTEvent newEvent) {
      Throwable t = null;

      try {
        if (IsInServerMode()) {
          System.out.println(
              "Event arrived on EventQueue in server mode !!! :" + newEvent +
              " Source:" +
              newEvent.getSource());
          return;
        }
        super.dispatchEvent(newEvent);
        return;
      }
      catch (Throwable thr) {
        t = thr;
      }

      boolean showMessage = true;
      String sMessage = getStackTraceString(t);
      if (!IsInIDEMode()) {
        if (ApplicationBase.GetLogger() != null) {
             ApplicationBase.GetLogger().log(Level.INFO, "Uncaught Exception on thread UI: ", t);
        } else {
           System.err.println("Logger null");
           t.printStackTrace(System.err);
        }

        if (isIgnoredException(sMessage)) {
          showMessage = false;
        }
      } else {
        t.printStackTrace(System.out);
      }

      if (showUiEnabled) {
        if (showMessage && !AbstractProject.isUpdateActive()) {
          new DisplayErrorDialog(sMessage,
                         LocalizedStrings.format(getResourceBundle(), "error.on.thread"));
        }

      }
    }
  }

  /**
   * Handles uncaught errors from threads in this group. In server mode it only logs, and an
   * OutOfMemoryError at the head of the trace stops that client thread through ServerApplication.
   * Elsewhere it logs (or defers to the default handler in IDE mode) and shows an error dialog
   * naming the thread. The dialog is skipped when the error is ignorable, UI is off or a project
   * update is running.
   */
  static class ExceptionThreadGroup extends ThreadGroup {
    public ExceptionThreadGroup() {
      super("ExceptionHandlerThreadGroup");
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
      String sMessage = getStackTraceString(e);
      if (IsInServerMode()) {
        if (ApplicationBase.GetLogger() != null) {
             ApplicationBase.GetLogger().log(Level.INFO, "Uncaught Exception on thread : " +
            t.getName(), e);
        } else {
           System.err.println("Logger null");
           e.printStackTrace(System.err);
        }

        // The trace string starts with the error's own toString, so this tests the top-level error
        // type.
        if (sMessage.startsWith("java.lang.OutOfMemoryError")) {
          ServerApplication.stopClientThread(t);
        }
        return;
      }

      boolean showMessage = true;
      if (IsInIDEMode()) {
        super.uncaughtException(t, e);
      } else {
        if (isIgnoredException(sMessage)) {
          showMessage = false;
        }
        if (ApplicationBase.GetLogger() != null) {
             ApplicationBase.GetLogger().log(Level.INFO, "Uncaught Exception on thread : " +
            t.getName(), e);
        } else {
           System.err.println("Logger null");
           e.printStackTrace(System.err);
        }
      }

      if (showUiEnabled) {
        if (showMessage && !AbstractProject.isUpdateActive()) {
          new DisplayErrorDialog(sMessage,
              LocalizedStrings.format(getResourceBundle(),
                                      "error.on.thread", t.getName()));
        }

      }
    }
  }

  /**
   * Fetches update info on its own thread and then sets serverConnectionDone, which is the flag
   * connectAndLoad waits on. It passes key as fetchUpdateInfo's first argument and url as its
   * second.
   */
  class FetchUpdateTask
      extends GroupThread {
    private String url;
    private String key;
    private boolean silent;

    FetchUpdateTask(String url, String key, boolean silent) {
      this.url = url;
      this.key = key;
      this.silent = silent;
    }

    @Override
    public void run() {
      fetchUpdateInfo(key, url, silent);
      serverConnectionDone = true;
    }
  }

  /**
   * Runs the downloads decided by downloadUpdate. With landeToUpdate and a known plugin version,
   * it first fetches the plugin jar into a temporary file without error dialogs and pauses 500 ms;
   * the result of that download is not kept. Then, with seUpdate, it downloads the main jar and
   * acts on the result.
   */
  class DownloadTask
      extends GroupThread {
    private String seUrl;
    private String seFileName;
    private String seJarName;
    private String errorKey;
    private String dialogTitle;
    private boolean landeToUpdate;
    private boolean seUpdate;

    DownloadTask(String url, String installedJar,
                 String alJarName,
                 String errorKey,
                 String dialogTitle,
                 boolean seUpdate,
                 boolean landeToUpdate) {
      this.seUrl = url;
      this.seFileName = installedJar;
      this.seJarName = alJarName;
      this.errorKey = errorKey;
      this.dialogTitle = dialogTitle;
      this.seUpdate = seUpdate;
      this.landeToUpdate = landeToUpdate;
    }

    @Override
    public void run() {
      int result;
      if (landeToUpdate) {
        String version = PageRankChecker.getPluginVersion();
        if (version != null) {
          if (showUiEnabled) {
            downloadDialog.SetLandeToUpdateStrings(
                version);
          }
          downloadJarFile("http://www.plugin.example/download/pr.jar",
                          "pr_jar.temp", "pr.jar", "pr.update.error.rename",
                          false, showUiEnabled);
          try {
            Thread.sleep(500);
          }
          catch (InterruptedException ex) {
          }
        }
      }
      result = 0;
      if (seUpdate) {
        if (showUiEnabled) {
          downloadDialog.SetSEUpdateStrings();
        }
        result = downloadJarFile(seUrl, seFileName, seJarName,
                                 "se.update.error.rename", true,
                                 showUiEnabled);
      }
      // -2 (lock busy) restarts through downloadUpdate, and -1 hides the dialog. 0 either closes
      // the dialog or turns Cancel into OK, depending on the checkbox. -3 does nothing, because
      // Cancel already hid the dialog.
      switch (result) {
        case -2:
          // the download lock was busy, try again
          downloadUpdate(seUrl, seFileName, seJarName,
                         errorKey, dialogTitle, landeToUpdate);
          break;
        case -1:
          if (showUiEnabled) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                downloadDialog.setVisible(false);
              }
            }
                               );
          }
          break;
        case 0:
          if (showUiEnabled) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                if (downloadDialog.CloseOnComplete()) {
                  downloadDialog.setVisible(false);
                } else {
                  downloadDialog.SetOK();
                }
              }
            }
            );
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Modal progress dialog with a message label, a scrolled text area that takes the spare height,
   * a 0-99 progress bar and a "close when done" checkbox. It also has a hidden warning label and a
   * Cancel button whose flag downloadJarFile polls.
   */
  class DownloadDialog
      extends JDialog {

    private String mTextURL;
    private JButton mCancel;
    private JProgressBar mProgress;
    private boolean mDownloadDialogClosed;
    private JTextArea mText;
    private JCheckBox mCloseOnComplete;
    private JLabel mWarning;
    private JLabel mDownloadMessageLabel;

    /**
     * textURL is the address from which SetSEUpdateStrings later fetches its text.
     */
    DownloadDialog(String textURL) {
      setModal(true);
      mTextURL = textURL;

      Container contentPane = getContentPane();
      contentPane.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();

      mDownloadMessageLabel = new JLabel();
      c.gridy = 0;
      c.insets = new Insets(5, 10, 5, 10);
      c.anchor = GridBagConstraints.WEST;
      contentPane.add(mDownloadMessageLabel, c);

      mText = new JTextArea("");
      mText.setEditable(false);
      JScrollPane scroll = new JScrollPane(mText);
      c.gridy++;
      c.weighty = 1;
      c.weightx = 1.0;
      c.fill = GridBagConstraints.BOTH;
      c.anchor = GridBagConstraints.CENTER;
      contentPane.add(scroll, c);

      mProgress = new JProgressBar(0, 99);
      c.gridy++;
      c.weighty = 0;
      c.weightx = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      contentPane.add(mProgress, c);

      mCloseOnComplete = new JCheckBox(LocalizedStrings.format(
          getResourceBundle(), "close.dialog.on.download.complete"));
      c.gridy++;
      c.weighty = 0;
      c.weightx = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.WEST;
      contentPane.add(mCloseOnComplete, c);

      ApplicationBase2 storage = GetApplicationStorage();
      mCloseOnComplete.setSelected(storage.getBoolean(
          CloseUpdateDialogKey, true));
      // The checkbox state is written to storage on each click, so it carries over between runs;
      // it starts from the stored value, which defaults to true.
      mCloseOnComplete.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          ApplicationBase2 storage = GetApplicationStorage();
          storage.setBoolean(CloseUpdateDialogKey,
                          mCloseOnComplete.isSelected());
        }
      }
          );

      mWarning = new JLabel();
      mWarning.setVisible(false);
      c.gridy++;
      c.weightx = 0.0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.WEST;
      contentPane.add(mWarning, c);

      mCancel = new JButton(LocalizedStrings.format(
          getResourceBundle(), "button.cancel"));
      mCancel.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          mDownloadDialogClosed = true;
          setVisible(false);
        }
      }
          );

      c.gridy++;
      c.anchor = GridBagConstraints.CENTER;
      contentPane.add(mCancel, c);

      pack();

      // After pack, the size is fixed at 400x300 and centred; on a 1920x1080 screen that is (760,
      // 390).
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      setSize(400, 300);
      setLocation( (screenSize.width - getWidth()) / 2,
                  (screenSize.height - getHeight()) / 2);
    }

    /**
     * Fills the label and title for the main update, then fetches the text over the network on the
     * calling thread; DownloadTask calls it from its own thread.
     */
    public void SetSEUpdateStrings() {
      mDownloadMessageLabel.setText(LocalizedStrings.format(
          ApplicationBase.getResourceBundle(),
          "se.update.downloading",
          updateInfo[0], updateInfo[1]));
      setTitle(LocalizedStrings.format(ApplicationBase.getResourceBundle(),
          "se.update.title"));
      String text = PatchUpdater.fetchVersion(
          GetDefaultProxySettings(),
          socketTimeoutMs, managerTimeoutMs, mTextURL);
      mText.setText(text);
      mText.setCaretPosition(0);
    }

    /**
     * Same as SetSEUpdateStrings but for the plugin update, with the plugin version in the label
     * and a fixed text address.
     */
    public void SetLandeToUpdateStrings(String version) {
      mDownloadMessageLabel.setText(LocalizedStrings.format(
          ApplicationBase.getResourceBundle(),
          "sr.update.downloading", version));
      setTitle(LocalizedStrings.format(ApplicationBase.getResourceBundle(),
          "sr.update.title"));
      String text = PatchUpdater.fetchVersion(
          GetDefaultProxySettings(),
          socketTimeoutMs, managerTimeoutMs,
          "http://www.updates.example/newupdate/pr/new.txt");
      mText.setText(text);
      mText.setCaretPosition(0);
    }

    public void SetTextFromURL(String urlString) {
      String text = PatchUpdater.fetchVersion(
          GetDefaultProxySettings(),
          socketTimeoutMs, managerTimeoutMs, urlString);
      mText.setText(text);
      mText.setCaretPosition(0);
    }

    public void SetDownloadMessageLabelText(String text) {
      mDownloadMessageLabel.setText(text);
    }

    /**
     * Relabels the Cancel button as OK; pressing it still sets the closed flag and hides the
     * dialog.
     */
    public void SetOK() {
      mCancel.setText(LocalizedStrings.format(
          ApplicationBase.getResourceBundle(), "button.ok"));
      mCancel.repaint();
      repaint();
    }

    public void SetProgress(int progress) {
      mProgress.setValue(progress);
    }

    public boolean IsClosed() {
      return mDownloadDialogClosed;
    }

    public boolean CloseOnComplete() {
      return mCloseOnComplete.isSelected();
    }

    /**
     * Shows or hides the notice that another download holds the lock. downloadJarFile turns it on,
     * and downloadUpdate turns it off when reusing the dialog.
     */
    public void SetWarning(boolean enabled) {
      if (enabled) {
        mWarning.setText(LocalizedStrings.format(
            getResourceBundle(),
            "another.se.download"));
        mWarning.setVisible(true);
        mWarning.repaint();
        repaint();
      } else {
        mWarning.setVisible(false);
        mWarning.repaint();
        repaint();
      }
    }
  }

  /**
   * Small modal "connecting" dialog in two forms. With seUpdateDialog true, Cancel sets
   * serverConnectionDone; otherwise Cancel sets connectionCancelled. Both forms then hide the
   * dialog.
   */
  class WaitDialog
      extends JDialog {

    private boolean mSEUpdate;

    WaitDialog(boolean seUpdateDialog, JFrame parent) {
      super(parent);

      mSEUpdate = seUpdateDialog;

      setModal(true);
      setTitle(
          LocalizedStrings.format(ApplicationBase.getResourceBundle(),
                               mSEUpdate ? "se.update.title" :
                               "sr.update.title"));

      Container contentPane = getContentPane();
      contentPane.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();

      JLabel connect =
          new
          JLabel(LocalizedStrings.format(ApplicationBase.getResourceBundle(),
          mSEUpdate ? "connect.awr.server" : "connect.sr.server"));
      c.gridy = 0;
      c.insets = new Insets(5, 10, 5, 10);
      contentPane.add(connect, c);

      JButton cancel =
          new
          JButton(LocalizedStrings.format(ApplicationBase.getResourceBundle(),
                                       "button.cancel"));
      cancel.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          if (mSEUpdate) {
            serverConnectionDone = true;
          } else {
            connectionCancelled = true;
          }
          setVisible(false);
        }
      }
          );
      c.gridy = 1;
      contentPane.add(cancel, c);

      pack();

      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      setLocation( (screenSize.width - getWidth()) / 2,
                  (screenSize.height - getHeight()) / 2);
    }
  }

  /**
   * Plain record of a timed step, whose fields writeTimingReport reads directly.
   */
  public static class TimingEntry {
    String label;
    long startTime;
    long endTime;

    public TimingEntry(String label, long startTime, long endTime) {
      this.label = label;
      this.startTime = startTime;
      this.endTime = endTime;
    }
  }

  public Vector GetLayouts() {
    return GetApplicationStorage().getLayouts();
  }


  /**
   * A forced call returns true. Otherwise the stored "to all" answer decides, and with nothing
   * stored the answer is yes.
   */
  public static boolean GetMigrateBackup(boolean forceMigrate) {
    if (forceMigrate) {
      return true;
    }
    return getPreferences().getInt(GetMigrateBackupPref(), MigrateYes) == MigrateYes;
  }

  public static String GetMigrateBackupPref() {
    return "Migrate.YesAll";
  }

  public static boolean GetDisplayViewText() {
    return GetApplicationStorage().getBoolean(ViewsDisplayTextKey, true);
  }

  /**
   * Stores the flag and applies it to the view manager right away.
   */
  public static void SetDisplayViewText(boolean value) {
    GetApplicationStorage().setBoolean(ViewsDisplayTextKey, value);
    UIOutputViewManager.setToggleTextVisible(value);
  }

  /**
   * Shorthand for an update record that is neither daily nor one-time.
   */
  public static int LogProjectUpdateInfo(TaskProgress taskProg,
                                         ProjectListItem currentItem,
                                         DatabaseAccess dbAccess) {
    return LogProjectUpdateInfo(taskProg, false, currentItem, false, dbAccess);
  }

  /**
   * Returns whatever storage's saveProjectUpdate returns for the record.
   */
  public static int LogProjectUpdateInfo(TaskProgress taskProg,
                                         boolean isDailyUpdate,
                                         ProjectListItem currentItem,
                                         boolean isOnceUpd,
                                         DatabaseAccess dbAccess) {
    return GetApplicationStorage().saveProjectUpdate(isDailyUpdate, taskProg, isOnceUpd,
        currentItem, dbAccess);
  }

  public static void LogMultipleUpdateInfo(ProjectListItem prjCombo,
                                           DatabaseAccess dbAccess) {
    LogMultipleUpdateInfo(prjCombo, false, dbAccess);
  }

  public static void LogMultipleUpdateInfo(ProjectListItem prjCombo,
                                           boolean isDailyUpdate,
                                           DatabaseAccess dbAccess) {
    GetApplicationStorage().saveMultipleProjectUpdate(isDailyUpdate, prjCombo, dbAccess);
  }

  public static int GetProjectEstimatedWorkersStep1(int prjId) {
    return castInstance().GetInstanceProjectEstimatedWorkersStep1(prjId);
  }


  public static int GetProjectEstimatedWorkersStep2(int prjId) {
    return castInstance().GetInstanceProjectEstimatedWorkersStep2(prjId);
  }

  public static ArrayList GetPrjUpdates(boolean isDailyUpdate) {
    return GetApplicationStorage().getProjectUpdates(isDailyUpdate, null);
  }

  public static ArrayList GetMultipleUpdates(boolean isDailyUpdate) {
    return GetApplicationStorage().getMultipleProjectUpdates(isDailyUpdate);
  }

  public static ScheduleTemplate GetUpdateSchedulerTemplate() {
    return updateSchedulerTemplate;
  }

  public static String GetUpdateList() {
    return updateList;
  }

  /**
   * Only records the request; Exit performs the installation.
   */
  public static void SetInstallPatch(String patchFilePath) {
    installPatchPending = true;
    installPatchPath = patchFilePath;
  }

  public static String[] GetEmailAndServer() {
    return castInstance().getEmailAndServerValues();
  }

  public static void StopReadingProgress() {
    castInstance().StopProgress();
  }

  public static boolean IsMondayFirstDay() {
    return GetApplicationStorage().getBoolean(MondayFirstDayKey, true);
  }

  public static void SetModayFirstDay(boolean mfd) {
    GetApplicationStorage().setBoolean(MondayFirstDayKey, mfd);
  }

  /**
   * True when no patch file is recorded for this key or the file is gone, or when ftpLastVersion
   * is numerically newer than the stored latest version (default -1). Example: a stored 12 with an
   * existing file gives true for "13" and false for "12". If ftpLastVersion is not a number, both
   * values stay -1, so only the missing-file case can give true.
   */
  public static boolean NeedToCheckPatch(String propName,
                                         String ftpLastVersion) {
    String patchFileReg = GetPatchFileReg(propName);
    String latestPatchVersion = getPreferences().get(patchFileReg + ".LatestVersion",
        "-1");
    boolean needsToCheck = false;
    String patchFile = getPreferences().get(patchFileReg, null);
    if (patchFile == null ||
        !new File(patchFile).exists()) {
      needsToCheck = true;
    }
    int newVersion = -1;
    int oldVersion = -1;
    try {
      newVersion = Integer.parseInt(ftpLastVersion);
      oldVersion = Integer.parseInt(latestPatchVersion);
    } catch (Exception e) {
      log(Level.INFO, "Could not parse patch version", e);
    }
    if (needsToCheck || newVersion > oldVersion) {
      return true;
    }
    return false;
  }

  /**
   * Records the patch file, and the latest version when given, under keys from
   * GetPatchFileReg(version). Then, if an instance exists, it lets the instance show the update
   * notice.
   */
  public static void SetUpdateAvailable(String file, String version, String latestVersion, boolean enableInstall) {
    getPreferences().put(GetPatchFileReg(version), file);
    if (latestVersion != null) {
      getPreferences().put(GetPatchFileReg(version) + ".LatestVersion",
                           latestVersion);
    }
    if (instance == null) {
      return;
    }
    castInstance().notifyUpdateAvailable(file, enableInstall);
  }

  /**
   * The key is PatchFilePath + application type + "," + application version + "," + version; for
   * example, type 1, application version "5.2" and version "7" give "PatchFilePath1,5.2,7". Needs
   * the instance for the application version.
   */
  public static final String GetPatchFileReg(String version) {
    return PatchFilePathKey + GetApplicationType() + "," + GetAppVersion() + "," +
        version;
  }

  public static boolean ShowOnlyYearMonthPrintable() {
    return GetApplicationStorage().getBoolean(ShowOnlyYearMonthPrintableKey, DisabledOption);
  }

  public static void SetShowOnlyYearMonthPrintable(boolean value) {
    GetApplicationStorage().setBoolean(ShowOnlyYearMonthPrintableKey,
              value);
  }

  public static boolean UseDTDInXML() {
    return GetApplicationStorage().getBoolean(UseDTDInXMLKey, DisabledOption2);
  }

  public static void SetUseDTDInXML(boolean value) {
    GetApplicationStorage().setBoolean(UseDTDInXMLKey, value);
  }

  public static boolean ShowHistoryInSent() {
    if (instance != null) {
      return castInstance().isHistoryInSent();
    }
    return false;
  }

  /**
   * Returns the Md5Util digest, or an empty string after logging when hashing fails.
   */
  public static String getStringMD5(String str) {
    try {
      return Md5Util.md5(str);
    } catch (NoSuchAlgorithmException ex) {
      log(Level.SEVERE, "NoSuchAlgorithmException", ex);
      return "";
    } catch (UnsupportedEncodingException ex) {
      log(Level.SEVERE, "UnsupportedEncodingException", ex);
      return "";
    }
  }

  /**
   * Uploads files for an error report and returns the remote folder path that serves as the report
   * id. The id starts with "/alm-" for type 1 and "/awr-" otherwise. Without a license it
   * continues with "trial-" and the current milliseconds; with one, with the license's MD5, "-"
   * and the milliseconds. A wait dialog covers the work and is closed in finally, and upload
   * errors propagate to the caller.
   */
  public static String UploadErrorReport(File[] files, int type, String licenseId,
                                  String message, String email,
                                  String version, String server, String application,
                                  String userName) throws Exception{
    PleaseWait pleaseWait = new PleaseWait(null,
            AbstractUserInterface.getMainFrame(),
            PleaseWait.waitMessage,
            false,
            false,
            LocalizedStrings.format(getResourceBundle(),"error.report.upload.wait"),
            350,
            200);
    pleaseWait.showHidingParent();
    try {
      StringBuffer errorReportId = new StringBuffer();
      if (type == 1) {
        errorReportId.append("/alm-");
      } else {
        errorReportId.append("/awr-");
      }
      if (licenseId == null) {
        errorReportId.append("trial-").append(System.currentTimeMillis());
      } else {
        errorReportId.append(getStringMD5(licenseId)).append("-").append(
                System.currentTimeMillis());
      }

      // createTempFile reserves a unique name; that file is deleted and a directory is made under
      // the same name to stage copies of the files.
      File remoteFolder = File.createTempFile("err", "dir");
      FileUtils.deleteRecursive(remoteFolder);
      remoteFolder.mkdirs();

      for (int i = 0; i < files.length; i++) {
        FileUtils.copyFile(files[i], new File(remoteFolder,files[i].getName()));
      }

      String remoteFolderPath = errorReportId.toString();
      // FTP upload of the staged folder, with retry count, delay and timeouts taken from
      // FtpOptionPanel's settings.
      FileUploader uploader = new FileUploader(remoteFolder.getAbsolutePath(),
              "reports.example",
              21,
              remoteFolderPath,
              "UPLOAD_USER",
              "UPLOAD_PASSWORD",
              1,
              getResourceBundle(),
              FtpOptionPanel.getRetry(),
              FtpOptionPanel.getDelay(),
              FtpOptionPanel.getReadTimeout(),
              FtpOptionPanel.getConnectionTimeout());
      uploader.connect();
      uploader.upload();
      uploader.keepAlive();

      InputStream inputStream = null;
      // After the upload, a web request registers the report with URL-encoded fields. Any
      // Throwable here, including one from a null field, is swallowed, so the id is still
      // returned.
      try {
        String path = "http://www.reports.example/errors/report.php?&" +
                "id=" + URLEncoder.encode(remoteFolderPath.substring(1), Utf8Encoding) +
                "&email=" + URLEncoder.encode(email, Utf8Encoding) +
                "&comments=" + URLEncoder.encode(message, Utf8Encoding) +
                "&app=" + URLEncoder.encode(application, Utf8Encoding) +
                "&appver=" + URLEncoder.encode(version, Utf8Encoding) +
                "&sever=" + URLEncoder.encode(server, Utf8Encoding) +
                "&licid=" + (licenseId == null ? "" : URLEncoder.encode(licenseId, Utf8Encoding)) +
                "&name=" + URLEncoder.encode(userName, Utf8Encoding);
        URL url = new URL(path);

        inputStream = HttpUtil.openStream(url, socketTimeoutMs, GetDefaultProxySettings());
      } catch (Throwable th) {
      } finally {
        if (inputStream != null) {
          try { inputStream.close(); } catch (Throwable th) {}
        }
      }

      return remoteFolderPath;
    } finally {
      pleaseWait.close();
    }
  }

  /**
   * Runs once: puts the two mail SSL server-identity properties into the system properties with
   * the value "true". Errors are printed to standard output.
   */
  public static void DisableCertification() {
    if (certificationDisabled) {
      return;
    }
    certificationDisabled = true;
    try {
      Properties props = System.getProperties();
      props.put("mail.smtp.ssl.checkserveridentity", "true");

      props.put("mail.smtps.ssl.checkserveridentity", "true");
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
  }

  public static void QuitWithSave() {
    AbstractUserInterface.quit();
  }

  /**
   * Comma by default; subclasses can override it, and GetInstanceCSVSeparator asks the running
   * instance.
   */
  public String GetCSVSeparator() {
    return ",";
  }

  public static String GetInstanceCSVSeparator() {
    return castInstance().GetCSVSeparator();
  }

  public static void UpdateRemainingProjects(ArrayList updates,
                                             String updateList) {
    castInstance().updateRemaining(updates, updateList);
  }

  public static String GetPatchVersionStr() {
    return instance.GetPatchVersion();
  }

  /**
   * Feeds the project names that storage can see to CheckForNewProjects; needs storage to be set.
   */
  public static void ValidateProjects() {
    ArrayList listNames = applicationStorage.getAvailableProjectNames();
    CheckForNewProjects(listNames);
  }

  /**
   * Adds to storage every listed name that is missing from the refreshed project list. Each
   * becomes a ProjectInformation with id -1, the project timestamp and its last backup date (-1
   * when there is none). Returns early for a null or empty list; insertProjects is called even
   * when nothing is new.
   */
  public static void CheckForNewProjects(ArrayList listNames) {
    if (listNames == null || listNames.size() == 0) {
      return;
    }
    Collection existingPrjs = GetApplicationStorage().refreshProjects(null,
        true).GetProjectsNames();
    ArrayList newPrjs = new ArrayList();
    for (Iterator iter = listNames.iterator(); iter.hasNext(); ) {
      String prjName = (String) iter.next();
      if (!existingPrjs.contains(prjName)) {
        long prjTimestamp = GetApplicationStorage().getProjectTimestamp(prjName);
        int backupTimestamp = GetLastBackupDate(prjName,
            GetApplicationStorage());
        newPrjs.add(new ProjectInformation(-1, prjName, "", -1, backupTimestamp, -1, prjTimestamp));
      }
    }
    GetApplicationStorage().insertProjects(newPrjs);
  }

  /**
   * Reads the log message for sysEventId through an anonymous data access that inserts the query's
   * rows into result, then returns column 0 of row 0. An unknown id leaves no rows, and get(0)
   * throws IndexOutOfBoundsException.
   */
  public static String GetLogEventDescription(final long sysEventId) {
    final ResultSet result = new ResultSet();
    ProjectDataAccess dataAcc = new ProjectDataAccess() {
      @Override
      public String getTitle() {
        return "ReadLogEventDescription";
      }

      @Override
      public void execute() throws SQLite.Exception, ConfigurationException {
        String query = SqlQueries.selectUserLogMessage(sysEventId);
        insert(query, result);
      }
    };
    AbstractProject.readApplicationSettings(GetApplicationStorage().getStorage(), dataAcc);
    String[] row = (String[]) result.GetRows().get(0);
    return row[0];
  }

  /**
   * Skipped when the license is exhausted or no instance exists; otherwise the instance checks its
   * project limit.
   */
  public static void CheckNumberOfProjects(boolean prjAdded) {
    if (ApplicationBase2.isLicenseExhausted()) {
      return;
    }
    if (instance != null) {
      castInstance().checkProjectsLimit(prjAdded);
    }
  }

  /**
   * -1 when there is no instance.
   */
  public static int GetProjectsLimit() {
    if (instance != null) {
      return castInstance().getMaxProjects();
    }
    return -1;
  }

  /**
   * The access id and secret are kept in application storage under their keys, defaulting to empty
   * strings.
   */
  public static String GetMozRankAccessID() {
    return GetApplicationStorage().getString(SeoMozAccessIdKey, "");
  }

  public static String GetMozRankSecretKey() {
    return GetApplicationStorage().getString(SeoMozSecretKeyKey, "");
  }

  public static void SetMozRankAccessID(String id) {
    GetApplicationStorage().setString(SeoMozAccessIdKey, id);
  }

  public static void SetMozRankSecretKey(String key) {
    GetApplicationStorage().setString(SeoMozSecretKeyKey, key);
  }

  /**
   * Unchecked cast of the shared instance: null when none is set, and a ClassCastException if it
   * is another ApplicationBase type.
   */
  private static AbstractApplication castInstance() {
    return (AbstractApplication) instance;
  }

  /**
   * Modal migrate question with Yes, No and their "to all" forms. Choose builds the panel and
   * blocks in ShowDialog until a button hides the dialog. mOption starts as MigrateYes, so closing
   * the window counts as yes. The "to all" buttons also store the answer under
   * GetMigrateBackupPref, where GetMigrateBackup reads it.
   */
  static class MigrateChoice
      extends JDialog {
    private boolean mApplication;
    private int mOption = MigrateYes;

    private JButton mYes;
    private JButton mNo;
    private JButton mYesAll;
    private JButton mNoAll;

    public MigrateChoice(boolean application) {
      super(AbstractUserInterface.getMainFrame(),
            LocalizedStrings.format(ApplicationBase.getResourceBundle(),
                                 "mf.title"),
            true);
      mApplication = application;
    }

    public int Choose() {
      BuildPanel();
      ShowDialog();
      return mOption;
    }

    private void BuildPanel() {
      mYes = new JButton("Yes");
      mYes.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          mOption = MigrateYes;
          setVisible(false);
        }
      }
          );

      mYesAll = new JButton("Yes to all");
      mYesAll.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          Preferences pref = ApplicationBase.getPreferences();
          pref.putInt(GetMigrateBackupPref(), MigrateYes);

          mOption = MigrateYes;
          setVisible(false);
        }
      }
          );

      mNo = new JButton("No");
      mNo.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          mOption = MigrateNo;
          setVisible(false);
        }
      }
          );

      mNoAll = new JButton("No to all");
      mNoAll.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          Preferences pref = ApplicationBase.getPreferences();
          pref.putInt(GetMigrateBackupPref(), MigrateNo);
          mOption = MigrateNo;
          setVisible(false);
        }
      }
          );

      JLabel label =
          new JLabel(
          LocalizedStrings.format(ApplicationBase.getResourceBundle(),
                                  "migrate.backup.message." +
                                  (mApplication ? "app" : "prj"),
                                  LocalizedStrings.format(
          ApplicationBase.getResourceBundle(),
          "mf.title")));
      label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
      label.setIconTextGap(10);
      // The icon depends on the application type.
      String image;
      if (GetApplicationType() == ServerApplicationType) {
        image = "com/evdevel/ui/images/step4.png";
      } else {
        image = "com/evdevel/ui/images/step4alm.png";
      }
      label.setIcon(new ImageIcon(ClassLoader.getSystemResource(image)));

      JPanel northPanel = new JPanel(new BorderLayout());
      northPanel.add(label,
                     BorderLayout.CENTER);
      northPanel.add(new SunkenSeparator(),
                     BorderLayout.SOUTH);

      JPanel mainPanel = (JPanel) getContentPane();
      mainPanel.setLayout(new BorderLayout());

      JPanel southPanel = new JPanel(new FlowLayout());

      southPanel.add(mYes);
      southPanel.add(mNo);
      southPanel.add(mYesAll);
      southPanel.add(mNoAll);

      mainPanel.add(northPanel, BorderLayout.CENTER);
      mainPanel.add(southPanel, BorderLayout.SOUTH);
    }

    private void ShowDialog() {
      pack();
      setSize(400, getHeight());
      setLocationRelativeTo(AbstractUserInterface.getMainFrame());
      setVisible(true);
    }
  }

  /**
   * Carries the dialog's answer out of the runnable; it starts at 0.
   */
  static class ResponseHolder {
    private int response;

    public void setResponse(int response) {
      this.response = response;
    }

    public int getResponse() {
      return response;
    }
  }

  /**
   * Modal Retry/Ignore/Exit dialog that shows itself from the constructor. The options are 0, 1
   * and 2, and mOption starts at 1, so closing the window means Ignore.
   */
  static class ProjectLockHandle
      extends JDialog {
    private JButton mRetry;
    private JButton mIgnore;
    private JButton mExit;
    private int mOption;
    private String mMessage;

    public ProjectLockHandle(String message, String title) {
      super(AbstractUserInterface.getMainFrame(),
            title,
            true);
      mOption = 1;
      mMessage = message;

      mRetry = new JButton("Retry");
      mRetry.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          mOption = 0;
          setVisible(false);
        }
      }
          );

      mIgnore = new JButton("Ignore");
      mIgnore.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          mOption = 1;
          setVisible(false);
        }
      }
          );

      mExit = new JButton("Exit");
      mExit.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          mOption = 2;
          setVisible(false);
        }
      }
          );

      JPanel contentPane = (JPanel) getContentPane();
      JPanel messagePanel = new JPanel(new BorderLayout());
      messagePanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
      // Wrapped in html so that JLabel renders the message as HTML text.
      JLabel messageLabel = new JLabel("<html>" + mMessage +
                                       "</html>");
      messageLabel.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
      messageLabel.setIconTextGap(10);
      messagePanel.add(messageLabel, BorderLayout.CENTER);

      JPanel buttonPanel = new JPanel(new FlowLayout());
      buttonPanel.add(mRetry);
      buttonPanel.add(mIgnore);
      buttonPanel.add(mExit);

      contentPane.setLayout(new BorderLayout());
      contentPane.add(messagePanel, BorderLayout.CENTER);
      contentPane.add(buttonPanel, BorderLayout.SOUTH);

      setSize(400, 150);
      setLocationRelativeTo(AbstractUserInterface.getMainFrame());
      setVisible(true);
    }

    public int GetOption() {
      return mOption;
    }
  }

  /**
   * Asks for a writable data folder when the saved one is invalid. Yes saves the field's path,
   * asking again while the folder is not writable; No ends the process with code 0. The field is
   * read-only, and only Browse changes it.
   */
  public static class DataFolderChooser {

    private JButton browseButton;
    private JTextField folderField;
    private File chosenFolder;
    private String defaultFolder;
    private String keyName;
    private Preferences preferences;

    public DataFolderChooser(Preferences preferences, String key,
                             String defaultFolder) {
      this.preferences = preferences;
      this.keyName = key;
      this.defaultFolder = defaultFolder;
    }

    public void promptForFolder() {
      if (JOptionPane.showConfirmDialog(null, buildPanel(), "Choose application directory",
                                      JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
        saveFolder();
      } else {
        Exit(0);
      }
    }

    public File getChosenFolder() {
      // Reads the text field, so buildPanel must have run first; before that, folderField is null.
      chosenFolder = new File(folderField.getText().trim());
      return chosenFolder;
    }

    private JPanel buildPanel() {
      JPanel contentPanel = new JPanel();
      contentPanel.setLayout(new BorderLayout());
      String savedDataFolder = preferences.get(keyName, "");
      contentPanel.add(new JLabel(
          "Invalid application directory \"" + savedDataFolder + "\""),
                       BorderLayout.NORTH);
      JPanel folderPanel = buildFolderRow();
      contentPanel.add(folderPanel, BorderLayout.CENTER);
      return contentPanel;
    }

    private JPanel buildFolderRow() {
      JPanel row = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridy = 0;
      gbc.gridx = 0;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(4, 4, 4, 4);
      // The literal texts are used as bundle keys.
      JLabel folderLabel = new JLabel(LocalizedStrings.format(
          resourceBundle, "Data Folder:"));
      gbc.gridx++;
      row.add(folderLabel, gbc);
      folderField = new JTextField(20);
      // Prefilled with the user path for the default folder.
      folderField.setText(ApplicationBase.getUserPath(defaultFolder));
      folderField.setEditable(false);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1;
      gbc.gridx++;
      row.add(folderField, gbc);
      browseButton = new JButton(LocalizedStrings.format(resourceBundle,
          "Browse..."));
      browseButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          browseFolder();
        }
      });
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0;
      gbc.gridx++;
      row.add(browseButton, gbc);

      return row;
    }

    /**
     * Handles the action on the browse button.
     */
    private void browseFolder() {
      JFileChooser folderChooser = new JFileChooser();
      folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      // The result of showOpenDialog is not checked; only a non-null selection updates the field.
      folderChooser.showOpenDialog(null);
      File folder = folderChooser.getSelectedFile();
      if (folder != null) {
        folderField.setText(folder.getPath());
      }
    }

    /**
     * Saves the chosen data folder path in the preferences.
     */
    private void saveFolder() {
      // An unwritable folder shows an error and restarts the prompt recursively. A writable one is
      // saved and flushed so it reaches the backing store at once; flush errors are shown but not
      // retried.
      String folderPath = folderField.getText().trim();
      File folder = new File(folderPath);

      if (!FileUtils.canWriteDirectory(folder)) {
        JOptionPane.showMessageDialog(null,
                                "You don't have write access in the selected folder.",
                                      "Error", JOptionPane.ERROR_MESSAGE);
        promptForFolder();
      } else {
        preferences.put(keyName, folderPath);
        try {
          preferences.flush();
        }
        catch (BackingStoreException ex) {
          JOptionPane.showMessageDialog(null, ex.getMessage(), "Error",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }

  /**
   * Server settings panel placed in askServerSettings' dialog. mResponse starts at 1 (Exit), so
   * closing the window exits. Ok, or Enter in either field, gives 0, and Switch gives 2. Every
   * button hides the container, which releases the modal setVisible.
   */
  static class NewServerSettings
      extends JPanel {
    private int mResponse;

    private JTextField mServer;
    private JTextField mPort;
    private JButton mSwitchToLocal;
    private JButton mOk;
    private JButton mExit;
    private JDialog mContainer;

    public NewServerSettings(JDialog container) {
      super(new BorderLayout());
      mResponse = 1;
      mContainer = container;
      mServer = new JTextField();
      ActionListener okListener =
          new
          ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          mResponse = 0;
          mContainer.setVisible(false);
        }
      };
      mServer.addActionListener(okListener);
      mPort = new JTextField();
      mPort.addActionListener(okListener);

      mOk = new JButton("Ok");
      mExit = new JButton("Exit");
      mSwitchToLocal = new JButton("Switch to local data folder");

      mOk.addActionListener(okListener);
      mExit.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          mResponse = 1;
          mContainer.setVisible(false);
        }
      }
          );
      mSwitchToLocal.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          mResponse = 2;
          mContainer.setVisible(false);
        }
      }
          );

      JPanel buttonPanel = new JPanel(new FlowLayout());
      buttonPanel.add(mOk);
      buttonPanel.add(mSwitchToLocal);
      buttonPanel.add(mExit);

      add(buttonPanel, BorderLayout.SOUTH);

      JPanel settingsPanel = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets = new Insets(0, 0, 3, 3);
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0;
      gbc.anchor = GridBagConstraints.EAST;
      settingsPanel.add(new JLabel("Server:"), gbc);
      gbc.gridx++;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1;
      gbc.anchor = GridBagConstraints.WEST;
      settingsPanel.add(mServer, gbc);
      gbc.gridx = 0;
      gbc.gridy++;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0;
      gbc.anchor = GridBagConstraints.EAST;
      settingsPanel.add(new JLabel("Port:"), gbc);
      gbc.gridx++;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1;
      gbc.anchor = GridBagConstraints.WEST;
      settingsPanel.add(mPort, gbc);

      // Prefilled with the saved host and port.
      mServer.setText(GetApplicationServer());
      mPort.setText(GetApplicationServerPort() + "");

      add(settingsPanel, BorderLayout.CENTER);
      setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    public String GetServer() {
      return mServer.getText();
    }

    /**
     * Non-numeric text falls back to 7777: "8080" gives 8080, while "abc" gives 7777.
     */
    public int GetServerPort() {
      int port = 7777;
      try {
        port = Integer.parseInt(mPort.getText());
      }
      catch (Exception ex) {
      }
      return port;
    }

    public int GetResponse() {
      return mResponse;
    }
  }

  /**
   * Offers to send an error report for a remote server exception. Nothing is shown without UI,
   * during user login or during a project update. On the event thread the question is asked at
   * once; elsewhere it is queued. The flag keeps a second prompt from opening while one is up and
   * is cleared in finally.
   */
  public static final void DisplayServerErrorMessage(final String serverExceptionText) {
    if (!ShowUI()) {
      return;
    }

    if (UserLogin.IsUserLoginInProgress() || AbstractProject.isUpdateActive()) {
      return;
    }
    if (EventQueue.isDispatchThread()) {
      if (!serverErrorDialogShown) {
        serverErrorDialogShown = true;
        try {
          int result =
              JOptionPane.showConfirmDialog(AbstractUserInterface.
                                            getMainFrame(),
                                            LocalizedStrings.format(
              getResourceBundle(),
              "remote.server.error"),
                                            LocalizedStrings.format(
              getResourceBundle(),
              "error"), JOptionPane.YES_NO_OPTION);
          if (result == JOptionPane.YES_OPTION) {
            castInstance().ShowErrorReport(serverExceptionText);
          }
        } finally {
          serverErrorDialogShown = false;
        }
      }
    } else {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          if (!serverErrorDialogShown) {
            serverErrorDialogShown = true;
            try {
              int result =
                  JOptionPane.showConfirmDialog(AbstractUserInterface.getMainFrame(),
                  LocalizedStrings.
                  format(ApplicationBase.getResourceBundle(),
                      "remote.server.error"),
                  LocalizedStrings.format(ApplicationBase.getResourceBundle(),
                                       "error"),
                  JOptionPane.YES_NO_OPTION);
              if (result == JOptionPane.YES_OPTION) {
                castInstance().ShowErrorReport(serverExceptionText);
              }
            } finally {
              serverErrorDialogShown = false;
            }
          }
        }
      });
    }

  }

  /**
   * Ends the process with the given code. A pending patch is installed first: the server
   * application shows a restart message, Windows launches the patch file through UrlOpener, and
   * other systems unpack the zip over the installation folder.
   */
  public static void Exit(int code) {
    shouldExit = false;
    if (installPatchPending) {
      if (GetApplicationType() == ServerApplicationType) {
        OptionDialogs.showMessage(AbstractUserInterface.getMainFrame(),
            LocalizedStrings.format(getResourceBundle(), "server.restart.message"),
            LocalizedStrings.format(getResourceBundle(), "warning"),
            new String[] { LocalizedStrings.format(getResourceBundle(), "skip.tutorial")}, 2);
      }

      if (OsDetector.isWindows()) {
        final File patchFile = new File(installPatchPath);
        if (patchFile.exists()) {
          // Opened on this thread, so the patch is launched before System.exit below.
          try {
            URL url = FileUtils.toUrl(patchFile);
            String urlString = url.toString();
            UrlOpener.openUrl(urlString, false);
          } catch (Exception e) {
          }
        }
      } else {
        installPatchFromZip();
      }
    }
    log(Level.INFO, "Application exited " + code);

    System.exit(code);
  }

  /**
   * Unpacks the patch zip into a fresh "unzip" folder beside it. It then moves each top-level
   * entry into the patch's own folder by deleting the old file and copying the new one, and
   * finally removes the unzip folder. Example: /x/patch.zip holding a.jar ends as /x/a.jar. A
   * failure is logged and can leave some files replaced and others not.
   */
  private static void installPatchFromZip() {
    File patchFile = new File(installPatchPath);
    File baseFolder = patchFile.getParentFile();
    File unzipFolder = new File(baseFolder, "unzip");
    if (unzipFolder.exists()) {
      FileUtils.deleteRecursive(unzipFolder);
    }
    unzipFolder.mkdir();

    try {
      FileUtils.unzip(installPatchPath, unzipFolder.getAbsolutePath());
      File[] unzippedFiles = unzipFolder.listFiles();
      for (int i = 0; i < unzippedFiles.length; i++) {
        File installFile = unzippedFiles[i];
        File destFile = new File(baseFolder, installFile.getName());
        destFile.delete();
        FileUtils.copyFile(installFile, destFile);
        installFile.delete();
      }
      FileUtils.deleteRecursive(unzipFolder);
    } catch (Exception e) {
      log(Level.WARNING, "Cannot unpack patch file", e);
    }
  }

  /**
   * Needs the instance to be set.
   */
  public static String GetAppVersion() {
    return instance.GetApplicationVersion();
  }

  //true if clientVersion is newer than serverVersion
  public static boolean IsNewerVersion(String clientVersion, String serverVersion) {
    // Compares major, then minor, then revision; an unparsable string on either side gives false.
    // Examples: "2.10" against "2.9.5" is true because 10 > 9, while "3.1.0" against "3.1" is
    // false because both read as 3.1.0.
    int[] clientVersionParts = parseVersion(clientVersion);
    if (clientVersionParts == null) {
      return false;
    }
    int[] serverVersionParts = parseVersion(serverVersion);
    if (serverVersionParts == null) {
      return false;
    }
    int clientMajorVersion = clientVersionParts[0];
    int clientMinorVersion = clientVersionParts[1];
    int clientRevision = clientVersionParts[2];
    int serverMajorVersion = serverVersionParts[0];
    int serverMinorVersion = serverVersionParts[1];
    int serverRevision = serverVersionParts[2];
    if (clientMajorVersion > serverMajorVersion) {
      return true;
    }
    if (clientMajorVersion == serverMajorVersion) {
      if (clientMinorVersion > serverMinorVersion) {
        return true;
      }
      if (clientMinorVersion == serverMinorVersion &&
          clientRevision > serverRevision) {
        return true;
      }
    }
    return false;
  }

  private static int[] parseVersion(String versionStr) {
    if (versionStr == null) {
      return null;
    }
    int endIndex = versionStr.indexOf('.');
    if (endIndex == -1) {
      return null;
    }
    int major;
    int minor;
    int revision;
    try {
      major = Integer.parseInt(versionStr.substring(0, endIndex));
      String minorStr = versionStr.substring(endIndex + 1);
      int revPos = minorStr.indexOf('.');
      if (revPos != -1) {
        minor = Integer.parseInt(minorStr.substring(0, revPos));
        revision = Integer.parseInt(minorStr.substring(revPos + 1));
      } else {
        //No revision
        minor = Integer.parseInt(minorStr);
        revision = 0;
      }
    }
    catch (NumberFormatException ex) {
      return null;
    }

    return new int[] {major, minor, revision};
  }

  /**
   * Formats each log record as a header line and a message line. The header has the date and time,
   * the current project name, and the current and multi update start times when they are not -1.
   * Outside server mode it adds "UI" or "Sch", followed by "R" in remote mode, e.g. "...
   * Prj:[Alpha] UIR". The next line is "LEVEL: message", then any stack trace. format is
   * synchronized because date, args and messageFormat are reused.
   */
  static class LogFormatter extends Formatter {
    Date date = new Date();
    private static final String DATE_PATTERN =
        "{0,date} {0,time}";
    private MessageFormat messageFormat;
    private Object args[] = new Object[1];

    private String lineSeparator =
        System.getProperty("line.separator");


    @Override
    public synchronized String format(LogRecord record) {
      StringBuffer sb = new StringBuffer();

      date.setTime(record.getMillis());
      args[0] = date;
      StringBuffer text = new StringBuffer();
      if (messageFormat == null) {
        messageFormat = new MessageFormat(DATE_PATTERN);
      }
      messageFormat.format(args, text, null);
      sb.append(text);
      if (AbstractProject.getCurrentProjectName() != null) {
        sb.append(" Prj:[");
        sb.append(AbstractProject.getCurrentProjectName());
        sb.append("]");
      }
      if (ProjectUpdateTracker.getCurrentStartTime() != -1) {
        sb.append(" CPrjUpd:[");
        sb.append(ProjectUpdateTracker.getCurrentStartTime());
        sb.append("]");
      }
      if (ProjectUpdateTracker.getMultiStartTime() != -1) {
        sb.append(" CMultiUpd:[");
        sb.append(ProjectUpdateTracker.getMultiStartTime());
        sb.append("]");
      }
      sb.append(" ");
      if (!IsInServerMode()) {
        if (ShowUI()) {
          sb.append("UI");
        } else {
          sb.append("Sch");
        }
        if (IsRemoteDatabaseAccess()) {
          sb.append("R");
        }
      }
      sb.append(lineSeparator);

      String message = record.getMessage();
      // If parameter substitution fails, the raw message is kept.
      try {
        message = formatMessage(record);
      }
      catch (Throwable thr) {
      }
      sb.append(record.getLevel().getLocalizedName());
      sb.append(": ");
      sb.append(message);
      sb.append(lineSeparator);
      if (record.getThrown() != null) {
        try {
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          record.getThrown().printStackTrace(pw);
          pw.close();
          sb.append(sw.toString());
        }
        catch (Exception ex) {
        }
      }
      return sb.toString();
    }
  }

  /**
   * Yes/No question about replacing scheduler paths. choice starts at 0 and only the No button
   * sets 1, so closing the dialog any other way reads as Yes.
   */
  static class ReplacePathDialog {
    private int choice;

    public int showReplacePathChoice() {
      JDialog dialog = buildReplacePathDialog(AbstractUserInterface.getMainFrame(),
          LocalizedStrings.format(resourceBundle, "warning"),
          LocalizedStrings.format(resourceBundle, "scheduler.replace.path"));

      // Packed for height, then widened to 450 pixels.
      dialog.pack();
      dialog.setSize(450, dialog.getHeight());

      dialog.setLocationRelativeTo(AbstractUserInterface.getMainFrame());
      dialog.setVisible(true);

      return choice;
    }

    private JDialog buildReplacePathDialog(JFrame parent, String title, String message) {
      final JDialog dialog = new EscapeDialog(parent, title, true);
      JPanel messagePanel = new JPanel(new GridBagLayout());
      messagePanel.setBorder(BorderFactory.createEmptyBorder(25, 15, 15, 15));

      GridBagConstraints c = new GridBagConstraints();
      JPanel messageTextPanel = new JPanel();
      messageTextPanel.setLayout(new BoxLayout(messageTextPanel, BoxLayout.Y_AXIS));
      messageTextPanel.setBorder(BorderFactory.createEmptyBorder(0,10,10,10));
      messageTextPanel.add(new JLabel(message));
      c.gridx = 1;
      c.gridy = 0;
      c.anchor = GridBagConstraints.CENTER;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;
      messagePanel.add(messageTextPanel, c);

      JButton yes = new JButton(LocalizedStrings.format(resourceBundle, "yes"));
      yes.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          choice = 0;
          dialog.setVisible(false);
        }
      });
      JButton no = new JButton(LocalizedStrings.format(resourceBundle, "no"));
      no.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          choice = 1;
          dialog.setVisible(false);
        }
      });
      JPanel content = (JPanel) dialog.getContentPane();
      content.setLayout(new BorderLayout(5, 5));

      String logoPath;
      if (GetApplicationType() == ServerApplicationType) {
        logoPath = "com/evdevel/ui/images/step4.png";
      } else {
        logoPath = "com/evdevel/ui/images/step4alm.png";
      }

      URL path = ClassLoader.getSystemResource(logoPath);
      ImageIcon icon = new ImageIcon(path);
      JLabel imageLabel = new JLabel();
      imageLabel.setIcon(icon);
      imageLabel.setBorder(BorderFactory.createLineBorder(Color.black));
      imageLabel.setHorizontalAlignment(JLabel.LEFT);
      imageLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
      imageLabel.setVerticalAlignment(JLabel.TOP);
      JPanel imagePanel = new JPanel(new BorderLayout());
      imagePanel.add(imageLabel, BorderLayout.NORTH);

      JPanel centerPanel = new JPanel(new BorderLayout(5,5));
      centerPanel.add(messagePanel, BorderLayout.NORTH);

      content.add(imagePanel, BorderLayout.WEST);
      content.add(centerPanel, BorderLayout.CENTER);

      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
      buttonPanel.add(yes);
      buttonPanel.add(no);
      JPanel buttonsPanel = new JPanel(new BorderLayout(3, 3));
      buttonsPanel.add(buttonPanel, BorderLayout.CENTER);
      buttonsPanel.add(new SunkenSeparator(), BorderLayout.NORTH);
      content.add(buttonsPanel, BorderLayout.SOUTH);

      content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      return dialog;
    }
  }

}
