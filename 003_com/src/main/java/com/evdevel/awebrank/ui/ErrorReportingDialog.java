/*
 * Collects a user's problem description and uploads an error report with local diagnostics. The
 * action from getAction runs the patch-version check, the disclaimer and showCommentDialog on the
 * calling thread. It then hands the resulting strings to ReportUploader, started as a thread or
 * run inline depending on runAsync. ReportUploader calls createReportFiles, which zips
 * preferences, system properties, the comments and matching log and HTML files and adds the
 * project database path; it then asks for confirmation, finds a contact email and uploads.
 * showCommentDialog must run before createReportFiles, because the comments file reads commentArea
 * and storageAvailable decides whether a database file is attached.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.Task;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.DisclaimerDialog;
import com.evdevel.ui.JCombo;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.PatchUpdater;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.prefs.Preferences;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * This class prompts for a comment/description about an application error/problem
 * and uploads the error report.
 */
public class ErrorReportingDialog 
{
  /**
   * Set to false when listing projects fails in showCommentDialog; nothing in this class sets it
   * back, so later dialogs drop the project combo and createReportFiles skips the database file.
   */
  private boolean       storageAvailable = true;

  /**
   * True starts the uploader as a separate thread; false runs it on the thread that fired the
   * action.
   */
  private boolean       runAsync = true;
  /**
   * Project preselected in the combo when showCommentDialog gets no project argument; may be null.
   */
  private String        projectName;
  
  private static final ResourceBundle messages = Application.getResourceBundle();

  /**
   * This is the action that fires off the upload.
   */
  private ErrorReportingAction action;
  
  /**
   * Replaced each time showCommentDialog builds its panel; writeCommentsFile later reads its text,
   * so it is null until the dialog has been shown once.
   */
  private JTextArea commentArea;

  /**
   * Status text handed to the user interface after an upload attempt, formatted once from the
   * bundle with a default delivery address as the format argument.
   */
  private static final String deliverAddress = LocalizedStrings.format(messages, "error.report.deliver.msg", 
                                                                   "support@product.example");

  /**
   * Needs a non-null project, since the constructor chain ends in prj.getName(); reports run
   * asynchronously.
   */
  public ErrorReportingDialog(Project prj)
  {
    this(prj, true);
  }

  public ErrorReportingDialog(String prjName, boolean async)
  {
    projectName = prjName;
    runAsync = async;
  }

  public ErrorReportingDialog(Project prj, boolean async) {
    this(prj.getName(), async);
  }


  /**
   * Creates the action lazily on the first call and returns that same instance afterwards.
   */
  public Action getAction()
  {
    if(action == null)
      action = new ErrorReportingAction();

    return action;
  }

  /**
   * Shows a modal OK/Cancel dialog and returns null on cancel or close. On OK it returns the
   * project name (null without storage), the trimmed comment, an application version line, an
   * engine jar version line and a license line, in that order. prj and cmt preselect the combo and
   * prefill the text. An empty comment shows a warning and reopens the dialog, so a returned array
   * always carries a non-empty comment.
   */
  private String[] showCommentDialog(String prj, String cmt)
  {
    Object selection = null;

    JComboBox combo = new JCombo();

    commentArea = new JTextArea();

    try
    {
      // Any failure while listing projects is treated as no storage, which hides the project row
      // below.
      for (Object name : AbstractApplication.GetApplicationStorage().getAvailableProjectNames())
      {
        combo.addItem(name);
      }
    }
    catch (Exception e)
    {
      storageAvailable = false;
    }

    final JPanel panel;

    JScrollPane scroller = null;

    // Linux gets a plain, larger scroll pane (450 by 300); other systems use the custom pane at
    // 300 by 100.
    if (OsDetector.isLinux())
    {
      scroller = new JScrollPane(commentArea);
      scroller.setPreferredSize(new Dimension(450,300));
    }
    else
    {
      scroller = new CustomScrollPane(commentArea);
      scroller.setPreferredSize(new Dimension(300,100));
    }

    panel = new JPanel(new GridBagLayout());

    GridBagConstraints constraint = new GridBagConstraints();
    constraint.weightx = 1.0;
    constraint.weighty = 1.0;
    constraint.fill = GridBagConstraints.BOTH;

    panel.add(scroller, constraint);

    String projectLabel = LocalizedStrings.getString(messages, "prj.project");

    JLabel commentsLabel = new JLabel(LocalizedStrings.getString(messages, "comments"));

    Object[] message = null;
    
    // Without storage the project label and combo are left out of the message.
    if(!storageAvailable)
      message = new Object[] { commentsLabel, scroller };
    else
      message = new Object[] { projectLabel, combo, commentsLabel, scroller };

    JOptionPane pane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE,
                                       JOptionPane.OK_CANCEL_OPTION, null,
                                       null, null);

    // No custom options were passed to the pane, so this is null and indexOfOption falls back to
    // reading the Integer value.
    Object[] options = pane.getOptions();
    pane.setWantsInput(false);

    JDialog dialog = pane.createDialog(UserInterface.getMainFrame(),
                                       LocalizedStrings.getString(messages, "error.reporting.title"));

    // An explicit prj argument wins over the projectName field; both only apply when the combo
    // exists.
    if (storageAvailable)
    {
      if (prj == null)
      {
        if ((projectName != null))
          combo.setSelectedItem(projectName);
      }
      else
      {
        combo.setSelectedItem(prj);
      }
    }

    // A prefilled comment is fully selected so that typing replaces it.
    if (cmt != null)
    {
      commentArea.setText(cmt);
      commentArea.setSelectionStart(0);
      commentArea.setSelectionEnd(cmt.length());
    }

    // The dialog is modal, so setVisible blocks until the user closes it, and only then is the
    // value read from the pane.
    dialog.setVisible(true);
    dialog.dispose();

    int selIndex = indexOfOption(pane.getValue(), options);

    // the user clicked OK
    if (selIndex == 0)
    {
      cmt = commentArea.getText().trim();

      if (storageAvailable)
      {
        prj = (String) combo.getSelectedItem();
      }
      else
      {
        prj = null;
      }

      // Whitespace-only text trims to empty and counts as missing; the recursive call keeps the
      // chosen project but drops the comment.
      if (cmt.length() == 0)
      {
        // show warning message
        JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                                      LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "please.add.comment"),
                                      LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"),
                                      JOptionPane.WARNING_MESSAGE);

        // show input dialog again
        return showCommentDialog(prj, null);
      }
      
      // Trial is checked before free edition, and only a licensed copy reports its license id.
      String licenseInfo = null;
      
      if(com.evdevel.awebrank.LicenseManager.isTrialMode())
      {
        licenseInfo = "License: Trial";
      }
      else if(com.evdevel.awebrank.LicenseManager.isFreeEdition())
      {
        licenseInfo = "License: Free"; 
      }
      else {
        licenseInfo = "LicenseID: " + com.evdevel.awebrank.LicenseManager.getLicenseId();
      }
      
      // createReportFiles reads index 0 as the project and ReportUploader reads index 1 as the
      // description; the version entry here is fixed text, while the uploader sends its own
      // version from Application.
      return new String[] {
                            prj, cmt, 
                            "App Version:7.5", 
                            "SE Version:" + PatchUpdater.readJarVersion(getClass().getClassLoader(),
                                                                        "awrse_new.jar", "awrse.jar"),
                            licenseInfo
                          };
    }

    return null;
  }


  /**
   * Maps the pane's value to an option index the way JOptionPane.showOptionDialog does. A null
   * value (window closed) gives CLOSED_OPTION, -1. With no custom options an Integer value is
   * returned as is, so OK gives 0 and Cancel gives 2. Otherwise it returns the position of an
   * equal option, or -1 when none matches.
   */
  private static int indexOfOption(Object value, Object[] options)
  {
    if (value == null)
    {
      return JOptionPane.CLOSED_OPTION;
    }

    if (options == null)
    {
      if (value instanceof Integer)
      {
        return ((Integer) value).intValue();
      }

      return JOptionPane.CLOSED_OPTION;
    }

    int counter;
    int maxCounter;

    maxCounter = options.length;

    for (counter = 0; counter < maxCounter; counter++)
    {
      if (options[counter].equals(value))
      {
        return counter;
      }
    }

    return JOptionPane.CLOSED_OPTION;
  }

  /**
   * Writes each report string on its own line to a temporary text file, then the comment area
   * text. Errors are logged, and null comes back only when the temporary file could not be
   * created.
   */
  private File writeCommentsFile(String[] comments) 
  {
    File commentsFile = null;

    PrintWriter writer = null;

    try
    {
      commentsFile = File.createTempFile("comments", ".txt");

      writer = new PrintWriter(new FileOutputStream(commentsFile));

      if ("".length() > 0)
      {
        writer.println("Patch version:");
      }

      if(comments != null)
      {
        for(int i = 0; i < comments.length; ++i)
          writer.println(comments[i]);
      }

      // This is the untrimmed text as typed, written in addition to the trimmed copy that sits at
      // index 1 of the array.
      if (commentArea.getText() != null)
        writer.println(commentArea.getText());
    }
    catch (Exception exc)
    {
      AbstractApplication.log(Level.INFO, LocalizedStrings.getString(messages, "error.saving.system"),
                                    exc);
    }
    finally
    {
      if (writer != null)
      {
        writer.close();
      }
    }

    return commentsFile;
  }

  /**
   * Dumps every system property as "key = value" lines into a temporary text file; failures are
   * logged, and null comes back only when the file could not be created.
   */
  private File writeSystemPropertiesFile()
  {
    File propsFile = null;

    PrintWriter writer = null;

    try
    {
      propsFile = File.createTempFile("systemproperties", ".txt");

      writer = new PrintWriter(new FileOutputStream(propsFile));

      Properties p = System.getProperties();

      for (Enumeration e = p.keys(); e.hasMoreElements();)
      {
        String key = (String) e.nextElement();
        String value = System.getProperty(key);

        writer.println(key + " = " + value);
      }
    }
    catch (Exception exc)
    {
     AbstractApplication.log(Level.INFO, LocalizedStrings.getString(messages, "error.saving.system"),
                                    exc);
    }
    finally
    {
      if (writer != null)
        writer.close();
    }

    return propsFile;
  }

  /**
   * Returns a two-slot array. Slot 0 is a zip in the temp subfolder of the application folder.
   * Slot 1 is the project database file when storage is available, otherwise null. An IOException
   * is logged and the array is returned with whatever was filled so far.
   */
  private File[] createReportFiles(String[] commtStrings)
  {
    File[] files = null;

    ZipOutputStream comprStream = null; // compression stream

    try
    {
      files = new File[2];

      File tempDir = null;

      String appDir  = Application.GetApplicationFolder();

      tempDir = new File(appDir + File.separator + "temp");

      if(!tempDir.exists())
        tempDir.mkdirs();

      // Unlike the three text files below, the zip is not marked for deletion on exit.
      files[0] = File.createTempFile("localinfo", ".zip", tempDir);

      comprStream = new ZipOutputStream(new FileOutputStream(files[0]));

      File curFile = null;

      // Entries are added in this order: preferences, system properties, comments, then log and
      // HTML files from the application folder.
      curFile = writePreferencesFile();

      curFile.deleteOnExit();

      FileUtils.addFileToZip(comprStream, curFile);

      curFile = writeSystemPropertiesFile();

      curFile.deleteOnExit();

      FileUtils.addFileToZip(comprStream, curFile);

      curFile = writeCommentsFile(commtStrings);

      curFile.deleteOnExit();

      FileUtils.addFileToZip(comprStream, curFile);

      String[] names = new File(appDir).list();

      if (names != null)
      {
        for (int i = 0; i < names.length; ++i)
        {
          // Takes files whose names start with global.log or end in .html, skipping .lck lock
          // files: global.log.0 is added, global.log.0.lck is not.
          if (
               (
                 names[i].startsWith("global.log") || names[i].endsWith(".html")
               )

               && !(names[i].endsWith(".lck"))
             )
          {
            curFile = new File(appDir + File.separator + names[i]);
            FileUtils.addFileToZip(comprStream, curFile);
          }
        }
      }

      // The database is only referenced here, not zipped; the uploader sends it as a separate
      // file. Index 0 holds the project name chosen in the dialog.
      if (storageAvailable)
      {
        String prj = commtStrings[0];
        // The project's database: <application folder><data folder>/<project>/project.db, where
        // AbstractProject.getProjectFolder and ProjectBase.openProject keep it.
        curFile = new File(AbstractApplication.GetApplicationFolder() + AbstractApplication.DefaultDataFolder
            + File.separator + prj + File.separator + com.evdevel.db.ProjectDatabase3.DB_FILE_NAME);

        files[1] = curFile;
      }
    }
    catch (IOException e)
    {
      AbstractApplication.log(Level.WARNING, LocalizedStrings.getString(messages, "error.saving.errorzip"),
                                    e);
    }
    finally
    {
      // A failed close is ignored and the zip file is still returned.
      if (comprStream != null)
      {
        try
        {
          comprStream.close();
        }
        catch (IOException ex)
        {
          // ignore this exception
        }
      }
    }

    return files;
  }

  /**
   * Exports the user preferences node for the Application class's package, with all its children,
   * as XML into a temporary file.
   */
  private File writePreferencesFile()
  {
    File prefsFile = null;
    OutputStream out = null;

    try
    {
      prefsFile = File.createTempFile("awrprefs", ".xml");
      out = new FileOutputStream(prefsFile);

      Preferences prefs = Preferences.userNodeForPackage(Application.class);
      prefs.exportSubtree(out);
    }
    catch (Exception exc)
    {
      AbstractApplication.log(Level.INFO, LocalizedStrings.getString(messages, "error.saving.prefs"),
                                    exc);
    }
    finally
    {
      try
      {
        if(out != null)
          out.close();
      }
      catch (IOException ioex)
      {
        // ignore
      }
    }

    return prefsFile;
  }

  /**
   * Runs call on the Swing event thread and waits for its result. It runs inline when already on
   * that thread; otherwise it queues the call with invokeLater while the caller blocks in get. Any
   * failure, including an exception thrown by call, is rethrown wrapped in a RuntimeException.
   */
  private static <T> T onEventThread(Callable<T> call)
  {
    FutureTask<T> task = new FutureTask<T>(call);
    if (SwingUtilities.isEventDispatchThread())
      task.run();
    else
      SwingUtilities.invokeLater(task);
    try
    {
      return task.get();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds the report, asks for confirmation, gets an email if needed and uploads. It shows Swing
   * dialogs on the event thread, also when run asynchronously.
   */
  class ReportUploader extends Task
  {
    /**
     * Report strings from showCommentDialog; index 1 is the description sent with the upload.
     */
    String[] reportArgs;

    ReportUploader(String[] args)
    {
      reportArgs = args;
    }

    /**
     * Steps run in order: build the files, confirm while listing their paths, find an email,
     * upload, then update the status bar. Declining the confirmation stops before any upload and
     * leaves the zip on disk.
     */
    @Override
    public void run()
    {
      File[] files = null;

      files = createReportFiles(reportArgs);

      if (files == null)
        return;

      StringBuffer sb = new StringBuffer();

      // Null slots, such as the database entry without storage, are left out of the list shown to
      // the user.
      for(int i = 0; i < files.length; ++i)
      {
        if(files[i] == null)
          continue;

        if(i != 0)
          sb.append(",\n");

        sb.append(files[i].getPath());
      }

      final String fileList = sb.toString();
      int res = onEventThread(new Callable<Integer>() {
        public Integer call() {
          return JOptionPane.showConfirmDialog
                        (
                          UserInterface.getMainFrame(),
                          LocalizedStrings.format(messages, "error.report.message", fileList),
                          LocalizedStrings.getString(messages, "warning"),
                          JOptionPane.YES_NO_OPTION
                        );
        }
      });

      // OK_OPTION and YES_OPTION share the value 0, so this continues only on Yes.
      if (res != JOptionPane.OK_OPTION)
      {
        return;
      }

      String problemDesc = reportArgs[1];
      String appVersion = Application.GetVersionWithPatch();
      String seVersion = PatchUpdater.readJarVersion(getClass().getClassLoader(), 
                                                     "awrse_new.jar", "awrse.jar");

      String productName = "Advanced Web Ranking";
      String customerEmail = com.evdevel.awebrank.LicenseManager.getRegisteredEmail();

      // A missing or placeholder registered email triggers a prompt; cancelling the prompt keeps
      // the original value.
      if (customerEmail == null || customerEmail.equalsIgnoreCase("customer@domain.com"))
      {
        String enteredEmail = onEventThread(new Callable<String>() {
          public String call() {
            return JOptionPane.showInputDialog(AbstractUserInterface.getMainFrame(),
                                                    LocalizedStrings.getString(AbstractApplication.
                                                                              getResourceBundle(),
                                                                              "err.report.noemail"));
          }
        });

        if(enteredEmail != null)
          customerEmail = enteredEmail;
      }

      // Upload failures are logged, not shown; the status update below runs either way.
      try
      {
        AbstractApplication.UploadErrorReport(files, 
                                   AbstractApplication.GetApplicationType(),
                                   com.evdevel.awebrank.LicenseManager.getLicenseId(),
                                   problemDesc,
                                   customerEmail,
                                   appVersion,
                                   seVersion,
                                   productName,
                                   com.evdevel.awebrank.LicenseManager.getLicenseName());
        
        final String msg = LocalizedStrings.getString(messages, "error.report.uploaded");

        onEventThread(new Callable<Object>() {
          public Object call() {
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), msg);
            return null;
          }
        });
      }
      catch(Exception exc)
      {
        AbstractApplication.log(Level.WARNING, LocalizedStrings.format(messages, "err.report.noupload",
                                       exc.getMessage()), exc);
      }

      // Shows the delivery status text and then clears it straight away; when getInstance returns
      // null, neither update happens.
      UserInterface ui = (UserInterface)UserInterface.getInstance();
      
      if(ui != null)
        ui.UpdateStatusHandler(deliverAddress, true);

      if(ui != null)
        ui.UpdateStatusHandler(null, false);
    }
  }

  class ErrorReportingAction extends AbstractAction
  {
    /**
     * The action's label comes from the resource bundle.
     */
    public ErrorReportingAction()
    {
      putValue(Action.NAME, LocalizedStrings.getString(messages, "error.reporting"));
    }

    /**
     * Gates the report on three dialogs in turn: patch version, disclaimer, then comment. A patch
     * dialog result of 0 cancels and 2 installs a patch instead; any other value continues.
     */
    public void actionPerformed(ActionEvent ae)
    {
      int shouldContinue = AbstractUserInterface.showPatchVersionDialog();
      
      if(shouldContinue == 0)
      {
        return;
      } else if (shouldContinue == 2) { // 2 means Install Patch option
        
        UserInterface.InstallPatch();
        return;
      }    

      //  The purpose of the DisclaimerDialog is the following: the error reporting
      //  feature sends user comments, as well as software and hardware configuration 
      //  to the vendor. By clicking OK in this dialog, the user agrees
      //  to the transmission of this information
      DisclaimerDialog disclaimDlg = new DisclaimerDialog("err.disclaimer", "disclaimeraccepted");

      if(disclaimDlg.DisplayDisclaimer(null) == false)
        return;

      String[] comments = showCommentDialog(null, null);

      if (comments == null)
        return;

      // Task is a Thread, so start runs the upload on a new thread and run keeps it on the current
      // one. In both cases its dialogs go through onEventThread.
      Thread uploadT = new ReportUploader(comments);

      if (runAsync)
        uploadT.start();
      else
        uploadT.run();
    }
  }
}
