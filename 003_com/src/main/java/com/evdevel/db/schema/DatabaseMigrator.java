/*
 * Base for migrations that build SQLite databases from SQL scripts by running an external
 * executable, copy project files between folders, and report progress or errors to a dialog or the
 * console. A subclass supplies the executable name and a resource class loader. runSqliteModule
 * builds a shell command line for the operating system, hands it to runProcess (which treats any
 * standard-error output as failure), then calls reportProgress to advance the shared
 * progressCount. copyProjectFilesTo copies the project file, the data paths and project.db, and
 * removes the source folder only when every copy succeeded. Messages come from the bundle given to
 * the constructor, always in English.
 */
package com.evdevel.db.schema;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.project.AbstractProject;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.ProgressDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public abstract class DatabaseMigrator
{
    protected static final String dbInFile = "db.in";
    protected static final String dbMoveFile = "dbmove.in";
    protected static final String prjInFile = "prj.in";
    protected static final String prjSqlFile = "prj.sql";
    protected static final String appInFile = "app.in";
    protected static final String appSqlFile = "app.sql";

    /**
     * Null when no UI is shown; reportProgress checks for this before scheduling any update.
     */
    protected ProgressDialog progressDialog;
    /**
     * Incremented once per reportProgress call and pushed to the dialog as its progress value;
     * resetState sets it back to zero.
     */
    protected int progressCount = 0;
    protected int stepCount = 0;
    protected boolean failed = false;
    protected static final String genSqliteCommandsFile = "gen.sqlite.commands";
    /**
     * Resource keys for messages. failedLocateSqliteModuleKey is resolved in runProcess against
     * the application's bundle, not against messages.
     */
    protected static final String failedGenSqliteCommandsKey = "failed.gen.sqlite.commands";
    protected static final String genSqliteStatementsKey = "gen.sqlite.statements";
    protected static final String failedGenSqliteStatementsKey = "failed.gen.sqlite.statements";
    protected static final String failedLocateSqliteModuleKey = "failed.locate.sqlite.module";
    protected static final String execSqliteStatementsKey = "exec.sqlite.statements";
    protected static final String failedExecSqliteStatementsKey = "failed.exec.sqlite.statements";
    protected static final String failedDeleteOldAppDbKey = "failed.delete.old.app.db";
    protected static final String failedCopyNewAppDbKey = "failed.copy.new.app.db";
    protected static final String failedCopyTmpAppDbKey = "failed.copy.tmp.app.db";
    protected static final String failedCopyTmpPrjDbKey = "failed.copy.tmp.prj.db";
    protected static final String failedCopyTmpDbKey = "failed.copy.tmp.db";

    protected static final String projectDbFile = "project.db";

    protected static final String prjPrefsDbFile = "prj.prefs.db";
    protected static final String appPrefsDbFile = "app.prefs.db";

    protected ResourceBundle messages;

    protected abstract String getExecutableName();
    protected abstract ClassLoader getResourceClassLoader();

    /**
     * Loads the bundle with Locale.ENGLISH whatever the default locale is. A progress dialog is
     * created only when the application shows UI; in headless mode progressDialog stays null.
     */
    protected DatabaseMigrator(String bundle)
    {
        messages = ResourceBundle.getBundle(bundle, Locale.ENGLISH);
        if (AbstractApplication.ShowUI())
        {
            progressDialog = new ProgressDialog((JFrame)null, LocalizedStrings.getString(messages, "migrate.progress"), false, messages);
            progressDialog.DisableCancel();
        }
    }

    /**
     * Zeroes both counters and clears failed, so one migrator can start a fresh run with its
     * existing dialog.
     */
    protected final void resetState()
    {
        progressCount = 0;
        stepCount = 0;
        failed = false;
    }

    /**
     * Runs the SQLite executable on the database at sqliteModulePath, feeding the script file to
     * its standard input, then reports one progress step. The prjSqlFile parameter hides the
     * constant of the same name, so the caller's path is used. Errors from runProcess propagate
     * before any progress is reported.
     */
    protected void runSqliteModule(String sqliteModulePath, String prjSqlFile,
            String execStmtMsgKey) throws IOException, ConfigurationException
    {
        String cmd[] = null;

        // The absolute path of "." ends in the dot, so dropping the last character leaves the
        // directory with a trailing separator: /opt/app/. becomes /opt/app/.
        String instDir1 = new File(".").getAbsoluteFile().getAbsolutePath();
        String instDir = instDir1.substring(0, instDir1.length() - 1);
        File dir = null;

        String moduleCmd;
        // With a working directory, the executable is given by quoted full path so that spaces
        // survive the shell. Without one, Linux needs ./ to run it from the current directory,
        // while other systems take the bare name.
        String wrkDir = AbstractApplication.getWorkingDirectory();
        if (wrkDir != null)
        {
            moduleCmd = "\"" + wrkDir + File.separator + getExecutableName() + "\"";
        }
        else
        {
            moduleCmd = (OsDetector.isLinux() ? "./" : "") + getExecutableName();
        }

        if (OsDetector.isWindows())
        {
            cmd = new String[3];
            // Windows 9x and Me use command.com and get no outer quotes; later versions use cmd.
            boolean _9x = OsDetector.getOsName().startsWith("Windows 9") || OsDetector.getOsName().startsWith("Windows M");
            if (_9x)
            {
                cmd[0] = "command.com";
            }
            else
            {
                cmd[0] = "cmd";
            }
            cmd[1] = "/c";
            // The path is switched to backslashes, run through toUtf8, and the bytes are decoded
            // back with the platform default charset.
            sqliteModulePath = sqliteModulePath.replace('/', '\\');
            byte[] u = toUtf8(sqliteModulePath);
            String ss = new String(u);
            // cmd /c strips one pair of enclosing quotes, so the whole command is wrapped in one
            // more pair to keep the inner quoted paths intact. cmd[2] ends up as ""<exe>" "<db>" <
            // "<sql>"" when a working directory is set.
            if (!_9x)
            {
                cmd[2] = "\"";
            }
            else
            {
                cmd[2] = "";
            }
            cmd[2] += moduleCmd + " \"" + ss +"\" < \"" + prjSqlFile + "\"";
            if (!_9x)
            {
                cmd[2] += "\"";
            }
            // Only the Windows branch sets a working directory for the child. Elsewhere dir stays
            // null and the process runs in the JVM's current directory.
            dir = new File(instDir + File.separator);
        }
        else if (OsDetector.isLinux() || OsDetector.isMac())
        {
            // /bin/sh -c lets the shell perform the < redirection, which Runtime.exec would
            // otherwise pass through as a literal argument.
            cmd = new String []{
                                   "/bin/sh",
                                   "-c",
                                   moduleCmd +
                                   " \"" + sqliteModulePath + "\"" +
                                   " < " + "\"" + prjSqlFile + "\"",
                               };
        }

        runProcess(cmd, dir);
        reportProgress(genSqliteStatementsKey, execStmtMsgKey);
    }
    /**
     * Widens each char to an int, giving one entry per UTF-16 unit of s.
     */
    private static int[] toCodePoints(String s) {
        int [] codePoints = new int[s.length()];
        for (int i = 0; i < codePoints.length; ++i) codePoints[i] = (int)s.charAt(i);
        return codePoints;
    }
    /**
     * Encodes in two passes. The first sums the byte length of each value so the array is sized
     * exactly; the second writes a lead byte carrying the length marker, then 6-bit continuation
     * bytes. For example, é (233) is below 0x800, so it becomes 0xC0|(233>>6)=0xC3 followed by
     * 0x80|(233&0x3F)=0xA9.
     */
    public static byte[] toUtf8(String s) {
        int[] codePoints = toCodePoints(s);
        int byteCount = 0;
        for (int i = 0; i < codePoints.length; ++i) {
            if (codePoints[i] < 0x80) byteCount += 1;
            else if (codePoints[i] < 0x800) byteCount += 2;
            else if (codePoints[i] < 0x10000) byteCount += 3;
            else byteCount += 4;
        }
        byte[] bytes = new byte[byteCount];
        int currentByte = 0;
        for (int i = 0; i < codePoints.length; ++i) {
            if (codePoints[i] < 0x80) {
                bytes[currentByte++] = (byte)codePoints[i];
            } else if (codePoints[i] < 0x800) {
                bytes[currentByte++] = (byte)(0xC0 | codePoints[i] >> 6);
                bytes[currentByte++] = (byte)(0x80 | codePoints[i] & 0x3F);
            } else if (codePoints[i] < 0x10000) {
                bytes[currentByte++] = (byte)(0xE0 | codePoints[i] >> 12);
                bytes[currentByte++] = (byte)(0x80 | codePoints[i] >> 6 & 0x3F);
                bytes[currentByte++] = (byte)(0x80 | codePoints[i] & 0x3F);
            } else {
                bytes[currentByte++] = (byte)(0xF0 | codePoints[i] >> 18);
                bytes[currentByte++] = (byte)(0x80 | codePoints[i] >> 12 & 0x3F);
                bytes[currentByte++] = (byte)(0x80 | codePoints[i] >> 6 & 0x3F);
                bytes[currentByte++] = (byte)(0x80 | codePoints[i] & 0x3F);
            }
        }
        return bytes;
    }

    /**
     * Starts the command and reads its standard error line by line until that stream closes. Any
     * line at all counts as failure: the text, the command and the directory are logged, and a
     * ConfigurationException with code 3 is thrown carrying the locate-module message.
     */
    protected void runProcess(String[] cmd, File dir) throws IOException,
            ConfigurationException
    {
        Process process = Runtime.getRuntime().exec(cmd, null, dir);

        StringBuffer errororOut = new StringBuffer();
        BufferedReader reader = null;
        try
        {
            reader =
                    new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String message = null;
            while ( (message = reader.readLine()) != null)
            {
                // The header is added only before the first line, so a silent stream leaves the
                // buffer empty and the method returns normally.
                if (errororOut.length() == 0)
                {
                    errororOut.append("Error occured:\r\n");
                }
                errororOut.append(message + "\r\n");
            }
        }
        catch (IOException ioEx)
        {
            throw ioEx;
        }
        finally
        {
            if (reader != null)
            {
                // A failure while closing is ignored, so it cannot replace the result of reading.
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        if (errororOut.length() != 0)
        {
            errororOut.append(" when executing: ");
            for (int i = 0; i < cmd.length; i++)
            {
                errororOut.append(cmd[i] + " ");
            }
            if (dir != null)
            {
                errororOut.append("\r\n from directory : " + dir.getAbsolutePath());
            }
            AbstractApplication.log(Level.INFO, errororOut.toString());
            throw new ConfigurationException(
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                                             failedLocateSqliteModuleKey),
                    3);
        }
    }

    /**
     * Increments progressCount on the calling thread and, when a dialog exists, schedules the
     * update on the Swing event thread. msgArg is itself a key, and its localized text fills the
     * msgKey pattern. The runnable reads progressCount when it runs, so it shows the count at that
     * moment.
     */
    protected void reportProgress(final String msgKey, final String msgArg)
    {

        progressCount++;
        if (progressDialog == null)
        {
            return;
        }
        
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    progressDialog.setProgress(progressCount);
                    progressDialog.setMessage(LocalizedStrings.format(messages,
                            msgKey, LocalizedStrings.getString(messages, msgArg)));
                }
            });
    }

    /**
     * Copies the project file, the data paths and project.db from msiDir into a freshly emptied
     * tmpDirectory; on success msiDir is deleted.
     */
    protected boolean copyProjectFiles(String tmpDirectory,String msiDir, String prjFileName, ArrayList dataPaths)
    {
        return copyProjectFilesTo(tmpDirectory, msiDir, prjFileName, dataPaths, true, false);
    }
    
    /**
     * Copies in a fixed order: the project file, then each data path, then project.db, each to the
     * same relative path under toDir. The first copy that fails or throws is logged and returns
     * false, leaving files already copied in place and fromDir untouched. fromDir is deleted
     * recursively only after project.db has been copied, so a true result means the source folder
     * is gone.
     */
    protected boolean copyProjectFilesTo(String toDir,
                                          String fromDir,
                                          String prjFileName,
                                          ArrayList dataPaths,
                                          boolean createNewFolder,
                                          boolean dbFileOnly)
    {
        // Anything already in toDir is removed first. mkdir creates only the last level, so the
        // parent of toDir must already exist.
        if (createNewFolder)
        {
            //delete all folder content and folder structure
            FileUtils.deleteRecursive(new File(toDir));
            //create new temp folder
            new File(toDir).mkdir();
        }

        // dbFileOnly skips the project and data files; project.db is copied in every case.
        if (!dbFileOnly)
        {
            //copy the project file
            if (prjFileName != null)
            {
                try
                {
                    if (!FileUtils.copyFile(new File(fromDir +
                            File.separator + prjFileName),
                            new File(toDir + File.separator + prjFileName)))
                    {
                        AbstractApplication.log(Level.INFO, "Failed to copy '" +
                                prjFileName + "' to project folder '" + toDir +
                                "' ");
                        return false;
                    }
                    else
                    {
                        AbstractApplication.log(Level.INFO, "Copied '" +
                                prjFileName + "' to project folder '" + toDir +
                                "' ");
                    }
                }
                catch (IOException fioe)
                {
                    AbstractApplication.log(Level.INFO, "Failed to copy '" +
                            prjFileName + "' to project folder '" + toDir +"': ", fioe);
                    return false;
                }
            }

            //copy the rest of the child files -data paths-
            if (dataPaths != null)
            {
                // Each entry is cast to String and resolved against both folders, so "data/x.bin"
                // copies fromDir/data/x.bin to toDir/data/x.bin.
                for (int i = 0; i < dataPaths.size(); i++)
                {
                    String currentPath = ((String)dataPaths.get(i));

                    try
                    {
                        if (!FileUtils.copyFile(new File(fromDir +
                                File.separator + currentPath),
                                new File(toDir + File.separator + currentPath)))
                        {
                            AbstractApplication.log(Level.INFO, "Failed to copy '" +
                                    currentPath + "' to project folder '" + toDir +
                                    "' ");
                            return false;
                        }
                        else
                        {
                            AbstractApplication.log(Level.INFO, "Copied '" +
                                    currentPath + "' to project folder '" + toDir +
                                    "' ");
                        }
                    }
                    catch (IOException fioe)
                    {
                        AbstractApplication.log(Level.INFO, "Failed to copy '" +
                                currentPath + "' to project folder '" + toDir +"': ", fioe);
                        return false;
                    }
                }
            }
        }

        try
        {
            if (!FileUtils.copyFile(new File(fromDir + File.separator + projectDbFile),
                        new File(toDir + File.separator + projectDbFile)))
            {
                AbstractApplication.log(Level.INFO, "Failed to copy '" +
                        projectDbFile + "' to project folder '" + toDir +
                        "' ");
                return false;
            }
            else
            {
                AbstractApplication.log(Level.INFO, "Copied '" +
                        projectDbFile + "' to project folder '" + toDir +
                        "' ");
            }
        }
        catch (IOException fioe)
        {
            AbstractApplication.log(Level.INFO, "Failed to copy '" + projectDbFile + "' to project folder '" + toDir +"': ", fioe);
            return false;
        }

        //cleanup unused files
        FileUtils.deleteRecursive(new File(fromDir));
        return true;
    }
    
    /**
     * With UI shown and no project update active, errorDetail is treated as a key, looked up and
     * formatted into a dialog. Otherwise it is formatted as given and printed to standard output.
     * Both conditions are evaluated, since & does not short-circuit.
     */
    protected void showErrorMessage(String errorKeyMessage, String errorDetail)
    {
        if(AbstractApplication.ShowUI() & !AbstractProject.isUpdateActive())
            JOptionPane.showMessageDialog(null, LocalizedStrings.format(messages, errorKeyMessage, LocalizedStrings.getString(messages, errorDetail)),
                                          LocalizedStrings.getString(messages, "error"), JOptionPane.ERROR_MESSAGE);
        else {
            String message = LocalizedStrings.format(messages, errorKeyMessage, errorDetail);
            System.out.println(message);
        }
    }
    
    /**
     * Formats the pattern with the raw args. Unlike showErrorMessage, the dialog path does not
     * check for an active project update.
     */
    protected void showErrorMessageWithArgs(String errorKeyMessage, String[] args)
    {
        if(AbstractApplication.ShowUI())
            JOptionPane.showMessageDialog(null, LocalizedStrings.format(messages, errorKeyMessage, args),
                                          LocalizedStrings.getString(messages, "error"), JOptionPane.ERROR_MESSAGE);
        else {
            String message = LocalizedStrings.format(messages, errorKeyMessage, args);
            System.out.println(message);
        }
    }
    
    /**
     * Shows a keyed message without arguments, still titled with the error string and shown as an
     * error message.
     */
    protected void showMessage(String messageKey)
    {
        if(AbstractApplication.ShowUI())
            JOptionPane.showMessageDialog(null, LocalizedStrings.getString(messages, messageKey),
                                          LocalizedStrings.getString(messages, "error"), JOptionPane.ERROR_MESSAGE);
        else {
            String message = LocalizedStrings.getString(messages, messageKey);
            System.out.println(message);
        }
    }
}
