/*
 * Holds one shared logger that records user-visible events. logStart and logResult turn a scenario
 * or result code into a localized message and a status. logMessage tags each message with the
 * current status before passing it to logEvent. logEvent builds a LogEvent, reloads the email
 * settings from application storage, mails or queues the event by message type, and stores it
 * through a GroupThread. Queued emails wait until sendPending sends them. Status, project name,
 * template, source and log file name are shared state that the report methods read later.
 */
package com.evdevel.userlogger;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.GroupThread;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.DesCipher;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;
import com.evdevel.util.mail.Mailer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class UserLogger implements LogSink, LoggerState
{
  /**
   * Used wherever a project name is null, so events always carry a project.
   */
  public final static String projectNameNone = LocalizedStrings.getString (AbstractApplication.getResourceBundle (), "project.name.none");
  /**
   * Created on first use by forProject or getInstance and reused afterwards.
   */
  private static UserLogger instance;
  private String projectName;
  private int state, subState;
  /**
   * The constructor sets this to -1, which makes logMessage drop every message until setStatus or
   * logStart changes it.
   */
  private static int currentStatus;
  private boolean sendByEmail;
  /**
   * Created by the first queueEmail call. Its own monitor guards the drain and the pauses in
   * sendPending.
   */
  private Vector <AsyncMailSender> pendingEmails;
  private String emailAddress;
  /**
   * loadSettings refreshes these flags on every logEvent call, so changes in storage take effect
   * on the next event.
   */
  private boolean infoEnabled,
  warningEnabled;
  private boolean errorEnabled,
  projectSettingsEnabled;

  private static Pattern logFilePattern;
  private static String logFileName;
  private String loggerName;
  private String templateName;
  private String sourceName;
  private ScheduleTemplate updateTemplate;


  /**
   * Replaces the project name on the shared instance, so every holder of the instance sees the new
   * name. A null name becomes projectNameNone.
   */
  public static UserLogger forProject (String projectName)
  {
    if (instance == null)
      instance = new UserLogger ();

    instance.setProjectName (projectName);

    return instance;
  }

  /**
   * projectNameNone is set only when the instance is created; an existing instance keeps its
   * current project name.
   */
  public static UserLogger getInstance ()
  {
    if (instance == null)
    {
      instance = new UserLogger ();
      instance.setProjectName (projectNameNone);
    }

    return instance;
  }

  public void setUpdateTemplate (com.evdevel.settings2.ScheduleTemplate ust)
  { 
    updateTemplate = ust;
  }
  public ScheduleTemplate getUpdateTemplate ()
  {
    return updateTemplate;
  }

  /**
   * Logs a warning (type 1) only when an update template is set and locked, and only for the
   * statuses listed below. For example, status 8 formats the backup key with the project and
   * template names, while status 5 logs nothing.
   */
  public void reportForcedStop ()
  {
    ScheduleTemplate updateTemplate = getUpdateTemplate ();
    if (updateTemplate == null || updateTemplate.isLocked () == false)
      return;

    int status = getStatus ();

    String message = null;
    ResourceBundle rb = AbstractApplication.getResourceBundle ();
    if (status == 10)
    {
      message = LocalizedStrings.format (rb, "schedulerreport.forced.stopped", getLoggerName (), getTemplateName ());
    }
    else if (status == 8)
    {
      message = LocalizedStrings.format (rb, "schedulerbackup.forced.stopped", getProjectName (), getTemplateName ());
    }
    else if (status == 2)
    {
      message = LocalizedStrings.format (rb, "scheduler.forced.stopped", getProjectName (), getTemplateName ());
    }
    else if (status == 9)
    {
      message = LocalizedStrings.format (rb, "multischedulerbackup.forced.stopped", getLogFileName (), getSourceName ());
    }
    else if (status == 11)
    {
      message = LocalizedStrings.format (rb, "multischedulergenerate.forced.stopped", getLogFileName (), getSourceName ());
    }
    else if (status == 3)
    {
      message = LocalizedStrings.format (rb, "multischedulerupdate.project.forced.stopped", getLogFileName ());
    }


    if (message == null)
      return;

    logMessage (1, message);

  }

  private UserLogger ()
  {
    try
    {
      currentStatus = -1;
    }
	catch (Exception e)
    {
      AbstractApplication.log (Level.WARNING, e.getMessage (), e);
    }
  }

  public void setStatus (int status)
  {
    currentStatus = status;
  }

  public String getProjectName ()
  {
    return projectName;
  }

  public void setProjectName (String projectName)
  {
    if (projectName == null)
      this.projectName = projectNameNone;
    else
      this.projectName = projectName;
  }

  public int getStatus ()
  {
    return currentStatus;
  }

  /**
   * Maps a code to a status the same way logStart does (0→12, 1→6, 2→2, 3→3). Any other code keeps
   * the current status.
   */
  public void setStatusByCode (byte code)
  {
    int status = getStatus ();
    switch (code)
    {
      case 0: status = 12; break;
      case 1: status = 6; break;
      case 2: status = 2; break;
      case 3: status = 3; break;
      default:
        break;
    }
    setStatus (status);
  }

  /**
   * Status, project, template and template name are all set before logging, so the message is
   * recorded under the new status. For example, scenario 2 sets status 2 and uses the template
   * label, or the project name when there is no template.
   */
  public void logStart (String projectName, byte scenario)
  {
    int status = getStatus ();
    String message = null;
    com.evdevel.settings2.ScheduleTemplate ust = AbstractApplication.GetUpdateSchedulerTemplate ();

    switch (scenario)
    {
      case 0:
      {
        status = 12;
        message = LocalizedStrings.format (AbstractApplication.getResourceBundle (), "event.update.project.start", projectName);
      }
      break;
      case 1:
      {
        status = 6;
        message = LocalizedStrings.format (AbstractApplication.getResourceBundle (), "event.multiupdate.ui.project.enter", projectName);
      }
      break;
      case 2:
      {
        status = 2;
        message = LocalizedStrings.format (AbstractApplication.getResourceBundle (), "scheduler.update.start",
                                            projectName, (ust == null) ? projectName : ust.getLabel ());
      }
      break;
      case 3:
      {
        status = 3;
        message = LocalizedStrings.format (AbstractApplication.getResourceBundle (), "event.multiupdate.project.enter", projectName, getTargetName ());
      }
      break;
      default:
        break;
    }

    setStatus (status);
    setProjectName (projectName);
    setUpdateTemplate (ust);
    // reportForcedStop later reads this name; without a scheduler template it falls back to the
    // project name.
    setTemplateName ((ust == null) ? projectName : ust.getLabel ());

    logMessage (0, message);
  }

  /**
   * Picks the message from the scenario, the result code and the current status. Scenario 1 is an
   * error, codes 7 and 12 choose a "notneeded" key or "user.update.denied", code 9 uses a
   * not-updated key with a reason, and any other code uses a stop or done key with newVersion
   * appended.
   */
  public void logResult (String projectName, String newVersion, byte scenario, byte code)
  {
    // forProject returns this same singleton after setting its project name, so ul and this are
    // one object.
    UserLogger ul = UserLogger.forProject (projectName);
    String message = null;
    int msgType = 0;
    int status = ul.getStatus ();
    com.evdevel.settings2.ScheduleTemplate ust = AbstractApplication.GetUpdateSchedulerTemplate ();
    if (scenario == 1)
    {
      // Only scenario 1 logs as type 2; every other branch keeps type 0.
      msgType = 2;
      if (status == 3)
      {
        message = LocalizedStrings.format (AbstractApplication.getResourceBundle (), "event.multiupdate.project.not.updated",
                                            projectName, ul.getLogFileName (), LocalizedStrings.getString (AbstractApplication.getResourceBundle (), "noeng"));
      }
      else if (status == 2)
      {
        message = LocalizedStrings.format (AbstractApplication.getResourceBundle (), "event.scheduler.prj.not.updated", projectName, LocalizedStrings.getString 
                                            (AbstractApplication.getResourceBundle (), "noeng"));
      }
      else if (status == 6)
      {
        message = LocalizedStrings.format (AbstractApplication.getResourceBundle (), "event.multiupdate.project.not.updated", projectName, LocalizedStrings.getString (AbstractApplication.getResourceBundle (), "noeng"));
      }
      else if (status == 12)
      {
        message = LocalizedStrings.format (AbstractApplication.getResourceBundle (), "event.update.project.not.updated", projectName, LocalizedStrings.getString (AbstractApplication.getResourceBundle (), "noeng"));
      }
    }
    else if (code == 7 || code == 12)
    {
      // Access right 6 decides both the key and its argument: with the right the project name is
      // shown, without it the user name.
      boolean hasAccessRights = AbstractApplication.GetUserAccessGroup ().HasRight (6);

      switch (status)
      {
        case 12:
        case 2:
        case 6:
          message = LocalizedStrings.format (AbstractApplication.getResourceBundle (), (hasAccessRights) ? "scheduler.update.notneeded" : "user.update.denied",
                                              hasAccessRights ? projectName : AbstractApplication.GetUserProfile ().GetUserName ());
          break;
        case 3:
          message = LocalizedStrings.format (AbstractApplication.getResourceBundle (), (hasAccessRights) ? "list.scheduler.update.notneeded" : "user.update.denied",
                                              hasAccessRights ? projectName : AbstractApplication.GetUserProfile ().GetUserName (), getTargetName ());
          break;
      }
    }
    else if (code == 9)
    {
      String reason;
      // Scenario 2 gives the proxy.error reason, and any other scenario gives
      // update.is.running.this.
      if (scenario == 2)
        reason = LocalizedStrings.getString (AbstractApplication.getResourceBundle (), "proxy.error");
      else
        reason = LocalizedStrings.getString (AbstractApplication.getResourceBundle (), "update.is.running.this");

      switch (status)
      {
        case 12:
        case 2:
        case 6:
          message = LocalizedStrings.format (AbstractApplication.getResourceBundle (), "event.scheduler.prj.not.updated", projectName, reason);
          break;

        case 3:
          message = LocalizedStrings.format (AbstractApplication.getResourceBundle (), "event.multiupdate.project.not.updated", projectName, getTargetName (), reason);
          break;
      }
    }
    else
    {
      switch (status)
      {
        case 12:
        {
          if (code == 5)
            message = LocalizedStrings.format (AbstractApplication.getResourceBundle (), "event.update.project.manual.stop", projectName);
          else
            message = LocalizedStrings.format (AbstractApplication.getResourceBundle (), "event.update.project.stop", projectName);
        }
        break;
        case 2:
        {
          message = LocalizedStrings.format (AbstractApplication.getResourceBundle (), "scheduler.update.done",
                                              projectName, (ust != null) ? ust.getLabel () : "");
        }
        break;
        case 6:
        {
          if (code == 5)
            message = LocalizedStrings.format (AbstractApplication.getResourceBundle (), "event.multiupdate.ui.project.manual.exit", projectName);
          else
            message = LocalizedStrings.format (AbstractApplication.getResourceBundle (), "event.multiupdate.ui.project.exit", projectName);
        }
        break;
        case 3:
        {
          message = LocalizedStrings.format (AbstractApplication.getResourceBundle (), "event.multiupdate.project.exit", projectName, getTargetName ());
        }
        break;
      }

      // The version is appended directly, with no separator, after the stop or done message.
      if (newVersion != null)
        message += newVersion;
    }

    ul.logMessage (msgType, message);
  }

  /**
   * With a scheduler template, the target is the name of the project list it references; otherwise
   * it is the application's update list name.
   */
  private String getTargetName ()
  {
    String targetName;

    com.evdevel.settings2.ScheduleTemplate ust = AbstractApplication.GetUpdateSchedulerTemplate ();
    com.evdevel.data.ProjectList prjList = null;
    if (AbstractApplication.GetUpdateSchedulerTemplate () != null)
    {
      int prj_list_id = ust.getProjectListId ();
      prjList = AbstractApplication.GetApplicationStorage ().getProjectListById (prj_list_id);
      targetName = prjList.GetName ();
    }
    else
    {
      targetName = AbstractApplication.GetUpdateList ();
    }
    return targetName;
  }

  public synchronized void logMessage (int messageType, String content)
  {
    // When a status is set, it is passed to logEvent as the logger code.
    if (currentStatus == -1)
      return;

    logEvent (messageType, currentStatus, content);
  }

  /**
   * Takes the queued senders and clears the queue, then starts each one, waiting up to 5 seconds
   * between them on the list's monitor. The wait is skipped after the last sender.
   */
  public void sendPending ()
  {
    if (pendingEmails == null)
      return;

    synchronized (pendingEmails)
    {
      // The batch is a snapshot, so senders added during the waits stay queued for the next
      // sendPending call.
      ArrayList<AsyncMailSender> batch = new ArrayList<AsyncMailSender> (pendingEmails);
      pendingEmails.clear ();
      for (Iterator iter = batch.iterator(); iter.hasNext();)
      {
        AsyncMailSender am = (AsyncMailSender) iter.next();
        am.sendInBackground ();
        if (iter.hasNext ())
          try
        {
          // wait releases the pendingEmails monitor during the pause, and an interrupt just ends
          // the pause early.
          pendingEmails.wait (5000);
        }
		catch (InterruptedException e)
        {
        }
      }
    }
  }

  /**
   * Builds the event, then mails and stores it. Any exception is logged at INFO and not rethrown.
   */
  public synchronized void logEvent (final int messageType, int loggerCode,  String content)
  {
    try
    {
      final LogEvent event = createEvent (messageType, loggerCode, content);

      if (event == null)
        return;

      loadSettings ();

      // Error messages (type 2) with logger code 0 are never mailed, even when error mail is
      // enabled; they are still stored.
      if (sendByEmail && !(loggerCode == 0 && messageType == 2))
      {
        switch (messageType)
        {
          case 0:
            if (infoEnabled)
              sendOrQueue (event);

            break;
          case 1:
            if (warningEnabled)
              sendOrQueue (event);

            break;
          case 2:
            if (errorEnabled)
              sendOrQueue (event);

            break;
          case 3:
            if (projectSettingsEnabled)
              sendOrQueue (event);
          default:
          break;
        }
      }

      // Storing runs on its own thread when a UI is shown. With no UI, run() is called directly,
      // so the event is stored before logEvent returns.
      Thread t = new GroupThread ()
      {
        @Override
        public void run ()
        {
          try
          {
            storeEvent (event);
          }
          catch (SQLite.Exception ex)
          {
            AbstractApplication.log (Level.INFO, ex.getMessage (), ex);
              }
          catch (IOException ex)
          {
            AbstractApplication.log (Level.INFO, ex.getMessage (), ex);
              }
        }
      };

      if (AbstractApplication.ShowUI ())
      {
        t.start ();
          }
      else
      {
        t.run ();
          }
    }
    catch (Exception e)
    {
      AbstractApplication.log (Level.INFO, e.getMessage (), e);
    }
  }

  public synchronized ArrayList findLogs (String query)
  throws Exception
  {
    // findLogs builds its reader with the no-argument constructor, while queryLogs passes this
    // logger to the reader.
    LogEventReader saver = createReader (false);
    return saver.loadBySource (query);
  }

  public synchronized ArrayList queryLogs (ArrayList resultContainer, int type, int loggerCode, long from, long to, JulianDay day, int primaryKey)
  throws Exception
  {
    // The caller's list is cleared and then filled with the range results and returned; a null
    // result leaves it empty.
    resultContainer.clear ();
    LogEventReader saver = createReader (true);
    ArrayList<LogEvent> l = saver.loadByRange (type, loggerCode, from, to, day, primaryKey);

    if (l != null)
      resultContainer.addAll (l);

    return resultContainer;
  }

  private void sendOrQueue (LogEvent event)
  {
    int source = event.getSourceId ();
    com.evdevel.util.mail.Mailer mailer = prepareEmail (event.toString ());
    boolean updateActive = com.evdevel.project.AbstractProject.isUpdateActive ();
    // Events with source 3, and any event while a project update is active, are queued for
    // sendPending; others are sent at once. The mailer is built before this choice, so a missing
    // server or sender shows the warning dialog in both cases.
    if (source == 3 || updateActive)
      queueEmail (mailer);
    else
      createSender (mailer).sendInBackground ();
  }

  private LogEventReader createReader (boolean hasListener)
  {
    if (hasListener)
      return new LogEventReader (this);
    return new LogEventReader ();
  }

  public static Pattern getLogFilePattern ()
  {
    // Compiled once and cached; it matches names such as log_42.log.
    if (logFilePattern == null)
      logFilePattern = Pattern.compile ("log_\\d+[.]log");
    return logFilePattern;
  }


  public int getState ()
  {
    return state;
  }

  public int getSubState ()
  {
    return subState;
  }

  public void setSubState (int state)
  {
    this.subState = state;
  }

  public void setState (int state)
  {
    this.state = state;
  }

  public void resetState ()
  {
    // Only state changes; subState keeps its value, unlike reset, which sets both to STATE_IDLE.
    state = STATE_NONE;
  }

  public void reset ()
  {
    state = STATE_IDLE;
    subState = STATE_IDLE;
  }

  public void setStateDisabled ()
  {
    state = STATE_DISABLED;
  }

  public void setSourceName (String sourceName)
  {
    this.sourceName = sourceName;
  }
  public String getSourceName ()
  {
    return this.sourceName;
  }

  public void setTemplateName (String templateName)
  {
    this.templateName = templateName;
  }
  public String getTemplateName ()
  {
    return this.templateName;
  }

  public void setLoggerName (String loggerName)
  {
    this.loggerName = loggerName;
  }
  public String getLoggerName ()
  {
    return this.loggerName;
  }

  public boolean isDisabled ()
  {
    return state == STATE_DISABLED;
  }

  public void setLogFileName (String lfName)
  {
    // The field is static, so the name set here is what reportForcedStop and logResult read back.
    this.logFileName = lfName;
  }
  public String getLogFileName ()
  {
    return this.logFileName;
  }

  public ArrayList getAllLogs ()
  throws Exception
  {
    return AbstractApplication.GetApplicationStorage ().getLoggerYears ();
  }

  public ArrayList getLogsByType (int type)
  throws Exception
  {
    return AbstractApplication.GetApplicationStorage ().getLoggerMonths (type);
  }

  /* Persists the event in the application storage */
  public synchronized void storeEvent (LogEvent event)
  throws SQLite.Exception, java.io.IOException
  {
    // Null events are ignored. Storage exceptions propagate, and logEvent's thread logs them at
    // INFO.
    if (event == null)
      return;

    ApplicationBase2 storage = AbstractApplication.GetApplicationStorage ();
    storage.insertLogEvent (event);
  }

  /* Creates a new event stamped with the current date and project */
  public LogEvent createEvent (int type, int loggerCode, String content)
  {
    LogEvent event = new LogEvent (true);

    Date now = new Date ();
    // The day number comes from a Date and the timestamp from System.currentTimeMillis, which are
    // two separate reads of the clock.
    event.julianDay = new JulianDay (now).GetJulianDay ();
    event.timestamp = System.currentTimeMillis ();
    event.type = type;
    event.source = loggerCode;
    event.description = content;

    if (projectName == null)
      event.project = projectNameNone;
    else // can't be null
      event.project = projectName;

    return event;
  }

  /* Queues the email; queued emails are sent by sendPending */
  private synchronized void queueEmail (Mailer mailer)
  {
    // Created here on first use; until then sendPending returns at once.
    if (pendingEmails == null)
      pendingEmails = new Vector <AsyncMailSender> ();
    AsyncMailSender am = createSender (mailer);
    pendingEmails.add (am);
  }

  private AsyncMailSender createSender (Mailer mailer)
  {
    return new AsyncMailSender (mailer);
  }

  private Mailer prepareEmail (String data)
  {
    // Returns null when createMailer finds no server or sender. Otherwise the mailer gets the auth
    // settings, the localized subject, the one configured recipient and the event text as HTML
    // body.
    Mailer mailer = createMailer ();
    if (mailer != null)
    {
      configureAuth (mailer);

      ArrayList<String> addresses = new ArrayList <String> ();
      addresses.add (emailAddress);

      mailer.setSubject (LocalizedStrings.getString (AbstractApplication.getResourceBundle (), "awr.logger.service"));
      mailer.setRecipients (addresses);
      mailer.setHtmlBody (data);

    }
    return mailer;
  }

  private Mailer createMailer ()
  {
    ApplicationBase2 storage = AbstractApplication.GetApplicationStorage ();
    String[] mailProfile = AbstractApplication.GetEmailAndServer ();
	// Index 0 of the profile is used as the SMTP host and index 1 as the sender address.
	String smtp = mailProfile[0];
	int port = storage.getInt ("SMTPPort", ReportHtmlHelper.DEFAULT_SMTP_PORT);
    String from = mailProfile[1];
    int securityType = storage.getInt ("Email.Security.Type", Mailer.SECURITY_NONE);

    // An empty host or sender returns null. The warning dialog appears only when a main frame
    // exists, so runs without a UI just skip the email.
    if (smtp.length () == 0 || from.length () == 0)
    {
      JFrame parent = AbstractUserInterface.getMainFrame ();
      if (parent != null)
      {
        ResourceBundle rb = AbstractApplication.getResourceBundle ();
        JOptionPane.showMessageDialog (parent, LocalizedStrings.getString (rb, "email.error.text"), LocalizedStrings.getString (rb, "warning"), JOptionPane.WARNING_MESSAGE);
      }
      return null;
    }

    // When storage has no value, the port falls back to ReportHtmlHelper.DEFAULT_SMTP_PORT and the
    // security type to Mailer.SECURITY_NONE.
    return new Mailer (smtp, port, from, false, securityType);

  }

  private void configureAuth (Mailer m)
  {
    ApplicationBase2 storage = AbstractApplication.GetApplicationStorage ();
    boolean useAuth = storage.getBoolean ("UseEmailAuth", false);
    if (!useAuth)
      return; // no auth requested


    // Reached only when UseEmailAuth is true; otherwise the mailer's auth settings are left
    // untouched.
    m.setUseAuth (useAuth);

    String username = storage.getString ("EmailUser", "");
    m.setUsername (username);

    String password = "";
    password = storage.getString ("EmailPass", "");
    try
    {
      // If decryption fails, the warning is logged and no password is set, though the username is
      // already on the mailer.
      password = DesCipher.decrypt (password);
      m.setPassword (password);
    }
    catch (Exception ex)
    {
      AbstractApplication.log (Level.WARNING, LocalizedStrings.getString (AbstractApplication.getResourceBundle (), "decryption.error"), ex);
    }
  }

  private void loadSettings ()
  {
    // Every flag defaults to false and the address to empty, so nothing is mailed until
    // LogSendByEmail and a type flag are set in storage.
    ApplicationBase2 storage = AbstractApplication.GetApplicationStorage ();
    emailAddress = storage.getString ("LoggerDestEmail", "");
    errorEnabled = storage.getBoolean ("ErrorType", false);

    infoEnabled = storage.getBoolean ("InfoType", false);
    sendByEmail = storage.getBoolean ("LogSendByEmail", false);

    warningEnabled = storage.getBoolean ("WarningType", false);
    projectSettingsEnabled = storage.getBoolean ("ProjectSettingsType", false);
  }
}
