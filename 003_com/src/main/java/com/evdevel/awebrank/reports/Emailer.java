/*
 * Sends report mails, FTP-failure notifications and support feedback through a Mailer built from
 * the SMTP settings in application storage. Each send path first calls createMailer, which reads
 * server, port, sender and security type and applies optional authentication, or returns null and
 * may raise a warning dialog. The caller then fills recipients, body, subject and attachments, and
 * hands the mailer to sendMessage or deliver, which turn each exception type into a log entry and
 * sometimes a dialog. The showDialogs field is shared state: sendReport overwrites it from the
 * report, and createMailer, sendMessage and showMailError read it. On a SendFailedException,
 * collectFailedAddresses rebuilds failedAddresses, which FailureDialog and EmailTableModel then
 * show as a table.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.registration.DialogBase;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.DesCipher;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.Timer;
import com.evdevel.util.mail.Mailer;
import com.evdevel.util.mail.Recipient;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class Emailer {

    private String                  dataPath;
    /**
     * Null until the first SendFailedException. collectFailedAddresses replaces it with a new list
     * of FailedAddress entries, which the message loop in sendMessage and the FailureDialog table
     * both read.
     */
    private ArrayList               failedAddresses;
    private ResourceBundle          resourceBundle;
    /**
     * Gates the modal dialogs and the preferences redirect. It starts true and is overwritten by
     * sendReport and setShowDialogs, so its value carries over into later calls on the same
     * instance.
     */
    private boolean                 showDialogs;
    /**
     * Taken once at construction and may be null, so each use is guarded by a null check.
     */
    private UserInterface           ui;
    public static final String      supportAddress = "support@product.example";
    private UserLogger              userLogger;
    public final static String      lastDateSendingKey = "EmailLastDateSending";

    /** Creates a new instance of Emailer */
    public Emailer(String dataPath) {
        super();
        this.dataPath = dataPath;
        // Across this class the first logger argument is 0 for a successful send, 1 for missing
        // recipients or a password decryption problem, and 2 for failures.
        userLogger = UserLogger.create(dataPath);
        ui = (UserInterface) UserInterface.getInstance();
        resourceBundle = Application.GetResourceBundle();
        showDialogs = true;
    }

    /**
     * Sends a notification mail to the report recipients.
     * @param report
     * @param failedRequests
     */
    public void sendNotification(Report report, ArrayList failedRequests) {
        Timer.reset();
        String everythingIsUnderControl = LocalizedStrings.format(resourceBundle, "send.email.notifcation.quest");

        // If the confirmation is declined, nothing is logged and no mail is built.
        if (!ReportUtils.confirm(report, everythingIsUnderControl)) {
            return;
        }

        // With an empty recipient list, a level-1 entry naming the report title is logged and
        // nothing is sent; sendReport uses the same guard.
        if (report.getRecipients().size() == 0) {
            String excuse = LocalizedStrings.format(resourceBundle, "emailer.emaildest.notfound", report.getTitle());
            userLogger.log(1, 0, excuse);
            return;
        }

        // Notifications always ask for a non-secure mailer, whatever report.isSecure() says.
        boolean useSecure = false;

        Mailer mailer = createMailer(useSecure);
        // createMailer has already shown a dialog if that was allowed; this branch also logs a
        // level-2 entry that uses the report description rather than its title.
        if (mailer == null) {
            userLogger.log(2, 0, LocalizedStrings.format(resourceBundle, "emailer.prefsnotready", report.getDescription()));
            return;
        }
        mailer.setRecipients(report.getRecipients());
        File[] attachments = null;

        String commentary = report.getBodyText();

        // Each failed upload adds an "address status<br>" line after a localized heading. A null
        // body becomes an empty string first, so failures alone still produce text. For example,
        // two failures with no body text give the heading plus two lines.
        if ((failedRequests != null) && (failedRequests.size() > 0)) {
            StringBuffer badNews = new StringBuffer();
            badNews.append(LocalizedStrings.format(resourceBundle, "error.ftp")+"<br>");
            Iterator i = failedRequests.iterator();
            FtpUploader.FailedUpload failedUpload;

            while (i.hasNext()) {
                failedUpload = (FtpUploader.FailedUpload) i.next();
                
                badNews.append(failedUpload.address).append(" ");
                badNews.append(failedUpload.status).append("<br>");
            }
            commentary = (commentary != null ? commentary : "") + badNews.toString();
        }

        // Mail goes out only when there is some text. A null body with no failed uploads sends
        // nothing and logs nothing.
        if (commentary != null) {
            String plainTextFileName, temp = report.getOutputPath();
            // The text is written as emailText.html into the parent directory of the report output
            // path, replacing any earlier file of that name.
            File dataDirectory = new File(temp).getParentFile();
            plainTextFileName = dataDirectory.getAbsolutePath() + File.separator + "emailText.html";
            if (report.isUseTitleAsSubject()) {
                mailer.setSubject(report.getTitle());
            }
            else {
				mailer.setSubject(report.getDefaultSubject());
            }

            PrintWriter outputStream = null;

            try {
                // The flush comes before the send so that the mailer reads the complete text from
                // disk. The finally block closes the writer whether or not the send succeeds.
                outputStream = new PrintWriter(new BufferedWriter(new FileWriter(plainTextFileName)));
                outputStream.write(commentary);
                outputStream.flush();

                mailer.sendWithAttachment(plainTextFileName, false, null);
                userLogger.log(0, 0, LocalizedStrings.format(resourceBundle, "emailer.notify.sent.ok1", report.getName(), recipientNames(report)));
            } catch (IOException ex) {
                AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
                userLogger.log(2, 0, LocalizedStrings.format(resourceBundle, "emailer.sending.email", report.getName(), recipientNames(report), ex.getMessage()));
            } catch (MessagingException ex) {
                AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
                userLogger.log(2, 0, LocalizedStrings.format(resourceBundle, "emailer.sending.email", report.getName(), recipientNames(report), ex.getMessage()));
            } finally {
                if (outputStream != null){
                    outputStream.close();
                }
            }
        }
    }

    /**
     * The argument is stored as is, so passing true enables dialogs.
     */
    public void setShowDialogs(boolean isSilent) {
        showDialogs = isSilent;
    }

    public boolean getShowDialogs() {
        return showDialogs;
    }

    /**
     * Sends a report via the configured SMTP server. The subject is the report title
     * or the report's default subject.
     *
     * @param report
     */
    public void sendReport(Report report) {
        boolean hasTemplate;
        // A silent report suppresses dialogs in createMailer and sendMessage, and the setting
        // persists for later calls on this instance.
        showDialogs = !report.isSilent();

        if (report.getRecipients().size() == 0) {
            String excuse = LocalizedStrings.format(resourceBundle, "emailer.emaildest.notfound", report.getTitle());
            userLogger.log(1, 0, excuse);
            return;
        }

        boolean useSecure = false;

        // Remote reports of type 2 are always sent without the secure flag; all other reports
        // follow report.isSecure().
        if (report.getReportType() == 2 && report.isRemote()) {
            useSecure = false;
        }
        else {
            useSecure = report.isSecure();
        }

        Mailer mailer = createMailer(useSecure);
        // Unlike sendNotification, no log entry is written here. A silent report with missing SMTP
        // settings therefore returns without any trace in the user log.
        if (mailer == null) {
            return;
        }
        mailer.setRecipients(report.getRecipients());
        hasTemplate = false;

        // A local report in output format 2 is treated as template mail: both branches set the
        // same template name, no attachment is added below, and sendMessage sends the output path
        // through sendWithAttachment.
        if (report.getOutputFormat() == 2 && (report.isRemote() == false)) {
            hasTemplate = true;

            if (report.hasHtmlOutput() == false) {
                mailer.setTemplate(report.getTemplateName());
            }
            else {
                String mhtmlReport, temp = report.getFilePath();
                mhtmlReport = temp.replaceAll(".xml", ".html");
                mailer.setTemplate(report.getTemplateName());
            }
        }

        File[] attachments = null;
        // The EmailTextInBody preference (default false) is read again in sendMessage to pick the
        // send mode. The body is built here and sent there, so the two reads must agree.
        boolean appendHtmlReport = Application.GetApplicationStorage().getBoolean("EmailTextInBody", false);
        String plainMessage = report.getBodyText();

        // For a local report in format 4 with the preference on, the report file is read as UTF-8
        // and appended to the body after the body text and a newline, with no attachment. A
        // missing file is logged and the send is abandoned.
        if (report.getOutputFormat() == 4 && appendHtmlReport && (report.isRemote() == false)) {
            try {
                StringBuffer plainMessageAndReport = new StringBuffer();
                if (plainMessage != null) {
                    plainMessageAndReport.append(plainMessage);
                    plainMessageAndReport.append(Application.NEW_LINE);
                }
                String htmlReport = readFile(report.getFilePath());
                plainMessageAndReport.append(htmlReport);
                mailer.setBody(plainMessageAndReport.toString());
            } catch (FileNotFoundException ex) {
                String msg_createFile = LocalizedStrings.format(resourceBundle, "report.filenotfound", report.getFilePath());
                AbstractApplication.log(Level.SEVERE, msg_createFile, ex);
                userLogger.log(2, 0, LocalizedStrings.format(resourceBundle, "emailer.sending.error", report.getTitle(), (LocalizedStrings.format(resourceBundle, "report.filenotfound") + report.getFilePath())));
                return;
            }
        }
        else {
            if (plainMessage != null) {
                mailer.setBody(plainMessage);
            }

            // Non-template mail attaches exactly one file from getReportFile. Any exception there
            // is reported with the zip error text, and nothing is sent.
            if (!hasTemplate) {
                try {
                    File reportFile = getReportFile(report);
                    File[] files = {reportFile};
                    mailer.setAttachments(files);
                } catch (Exception ex) {
                    AbstractApplication.log(Level.SEVERE, LocalizedStrings.format(resourceBundle, "zip.error"), ex);
                    userLogger.log(2, 0, LocalizedStrings.format(resourceBundle, "emailer.sending.error", report.getTitle(), LocalizedStrings.format(resourceBundle, "zip.error")));
                    return;
                }
            }
        }

        // The subject rule is the same as in sendNotification: either the title or the report's
        // default subject.
        if (report.isUseTitleAsSubject()) {
            mailer.setSubject(report.getTitle());
        }
        else {
			mailer.setSubject(report.getDefaultSubject());
        }
        // All send failures are handled inside sendMessage, so sendReport gives no result to its
        // caller.
        sendMessage(mailer, report, hasTemplate);
    }

    /**
     * Sends an email to support with user comments and the attached files.
     * @param files
     * @param comments
     */
    public boolean sendFeedbackWithFiles(File[] files, String comments) {
        // Feedback always asks for a secure mailer and goes to the fixed supportAddress constant
        // under the localized "error" subject. It returns false with a level-2 entry when SMTP is
        // not configured, and otherwise returns deliver's result.
        Mailer mailer = createMailer(true);
        if (mailer == null) {
            userLogger.log(2, 0, LocalizedStrings.format(resourceBundle, "email.error.text"));
            return false;
        }

        ArrayList recipients = new ArrayList();
        recipients.add((String) supportAddress);
        mailer.setRecipients(recipients);
        mailer.setBody(buildFeedbackText(comments));
        // The caller's array is passed through unchanged.
        mailer.setAttachments(files);
        mailer.setSubject(LocalizedStrings.format(resourceBundle, "error"));

        return deliver(mailer);
    }

    /**
     * Sends an e-mail to support with user comments.
     * @param comments
     * @return true on success and false otherwise.
     */
    public boolean sendFeedback(String comments) {
        // Same flow as sendFeedbackWithFiles, but without attachments.
        Mailer mailer = createMailer(true);
        if (mailer == null) {
            userLogger.log(2, 0, LocalizedStrings.format(resourceBundle, "email.error.text"));
            return false;
        }

        ArrayList recipients = new ArrayList();
        recipients.add((String) supportAddress);
        mailer.setRecipients(recipients);
        mailer.setBody(buildFeedbackText(comments));
        mailer.setSubject(LocalizedStrings.format(resourceBundle, "error"));
        return deliver(mailer);
    }

    /**
     * For example, comments "crash" from a licensed user with ID A1 produce three lines:
     * "Comments: crash", "License ID: A1", and "Email: " followed by the stored user email. Trial
     * users get no license line, and null comments print as "Comments: null".
     */
    private String buildFeedbackText(String comments) {
        String licenseId = null;

        if (!LicenseManager.isTrial()) {
            licenseId = LicenseManager.getLicenseId();
        }

        StringBuffer comment = new StringBuffer();
        comment.append("Comments: " + comments + "\n");

        if (licenseId != null) {
            comment.append("License ID: " + licenseId + "\n");
        }

        comment.append("Email: " + LicenseManager.getUserEmail());
        return comment.toString();
    }

    /**
     * Joins the contact names with ", " and leaves the separator off after the last one. Three
     * recipients A, B and C give "A, B, C"; an empty list gives "".
     */
    private String recipientNames(Report report) {
        StringBuffer recipeintList = new StringBuffer();
        ArrayList recs = report.getRecipients();
        int howMany = recs.size();

        for (int i = 0; i < howMany; i++) {
            Recipient r = (Recipient) recs.get(i);
            recipeintList.append(r.getContact().getName());
            if (i < (howMany - 1)) {
				recipeintList.append(", ");
			}
        }
        return recipeintList.toString();
    }

    /**
     * Prepares a mailer object with the required information for the connection to the SMTP server.
     * @param useSecure
     * @return a mailer object that is initialised and can send email messages
     */
    private Mailer createMailer(boolean useSecure) {
        // Missing settings fall back to an empty server, port 25, an empty sender and security
        // type 0.
        ApplicationStorage appStorage = Application.GetApplicationStorage();
        String smtp_server = appStorage.getString("SMTPServer", "");
        int smtp_port = appStorage.getInt("SMTPPort", 25);
        String smtp_address = appStorage.getString("SMTPSender", "");
        int securityType = appStorage.getInt("Email.Security.Type", 0);

        // If either the server or the sender is empty, no mailer is built. The warning dialog and
        // the DisplayNewPreferences(1) call happen only when a main frame exists and showDialogs
        // is true.
        if ((smtp_server.length() == 0) || (smtp_address.length() == 0)) {
            if ((UserInterface.getMainFrame() != null) && showDialogs) {
                String message = LocalizedStrings.format(resourceBundle, "email.error.text");
                String caption = LocalizedStrings.format(resourceBundle, "warning");
                JOptionPane.showMessageDialog(UserInterface.getMainFrame(), message, caption, JOptionPane.WARNING_MESSAGE);
                if (ui != null) {
                    ui.DisplayNewPreferences(1);
                }
            }
            return null;
        }

        Mailer mailer = new Mailer(smtp_server, smtp_port, (String) smtp_address, useSecure, securityType);
        // Authentication is applied after construction. When UseEmailAuth is off, the mailer's
        // auth settings are left untouched.
        applyAuthentication(mailer);

        return mailer;
    }

    /**
     * Sends e-mail and log the progress.
     * @param mailer
     * @param report
     * @param hasTemplate
     */
    private void sendMessage(Mailer mailer, Report report, boolean hasTemplate) {
        // Template mail sends the output path with the HTML flag set only for HTML output in
        // format 2, plus the text from getMessageText(true). Other mail calls sendWithBodyText
        // with the same inline-report condition that sendReport used.
        try {
            if (hasTemplate) {
                String plainTextMessage = report.getMessageText(true);
                mailer.sendWithAttachment(report.getOutputPath(), report.hasHtmlOutput() && (report.getOutputFormat() == 2), plainTextMessage);
                userLogger.log(0, 0, LocalizedStrings.format(resourceBundle, "emailer.notify.sent.ok", report.getTitle(), recipientNames(report)));
            }
            else {
				boolean appendHtmlReport = Application.GetApplicationStorage().getBoolean("EmailTextInBody", false);
                mailer.sendWithBodyText(((report.getOutputFormat() == 4) && appendHtmlReport && (report.isRemote() == false)));
                userLogger.log(0, 0, LocalizedStrings.format(resourceBundle, "emailer.notify.sent.ok", report.getTitle(), recipientNames(report)));
            }
        } catch (AuthenticationFailedException ex) {
            String title = LocalizedStrings.format(resourceBundle, "email.auth.error.text");
            AbstractApplication.log(Level.SEVERE, title, ex);
            userLogger.log(2, 0, LocalizedStrings.format(resourceBundle, "emailer.sending.error", report.getTitle(), title));
            if ((ui != null) && showDialogs) {
                ui.DisplayNewPreferences(1);
            }
        } catch (SendFailedException ex) {
            collectFailedAddresses(ex);
			StringBuffer errMsg = new StringBuffer();

			// Builds a string like " A <invalid text>, B <invalid text>" for two invalid addresses
			// A and B. Each status is localized from its key: invalid, valid.unsent or valid.sent.
			if (failedAddresses != null && failedAddresses.size() > 0) {
				FailedAddress failedAdd;
				Iterator itLst = failedAddresses.iterator();

				while (itLst.hasNext()) {
					failedAdd = (FailedAddress) itLst.next();
					errMsg.append(" ");
					errMsg.append(failedAdd.address);
					errMsg.append(" ");
					errMsg.append(LocalizedStrings.format(resourceBundle, failedAdd.status));

					if (itLst.hasNext()) {
						errMsg.append(",");
					}
				}
			}
			String title = LocalizedStrings.format(resourceBundle, "email.error.text1") + errMsg.toString();
            AbstractApplication.log(Level.INFO, title, ex);
            String msg_uiText = LocalizedStrings.format(resourceBundle, "emailer.sending.error", report.getTitle(), title);
            userLogger.log(2, 0, msg_uiText);

            // If JavaMail reported no invalid and no valid-unsent addresses, a generic error
            // dialog is shown instead of the table, even when valid-sent entries exist.
            if (showDialogs && Application.ShowUI()) {
				int InvalidAddrLen = 0;

				if (ex.getInvalidAddresses() != null) {
					InvalidAddrLen = ex.getInvalidAddresses().length;
				}

				int ValidAddrLen = 0;

				if (ex.getValidUnsentAddresses() != null) {
					ValidAddrLen = ex.getValidUnsentAddresses().length;
				}

				if ((InvalidAddrLen + ValidAddrLen) == 0) {
					JOptionPane.showMessageDialog(UserInterface.getMainFrame(), LocalizedStrings.format(resourceBundle, "email.error.unknown"),
					LocalizedStrings.format(resourceBundle, "error"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				else {
					// The constructor blocks until the modal dialog is dismissed; only after that
					// is the report template dialog opened.
					new FailureDialog();

					// This local variable hides the field and is fetched fresh from
					// UserInterface.getInstance().
					UserInterface ui = (UserInterface) UserInterface.getInstance();

					if (ui != null) {
						ui.ShowReportTemplateDialog(report, report.getReportType());
					}
				}
            }
        } catch (FileNotFoundException ex) {
            // A missing file is logged at WARNING with the exception message, and no dialog is
            // shown.
            String title = LocalizedStrings.format(resourceBundle, "email.sending.error") + ". "
                    + LocalizedStrings.format(resourceBundle, "custom.report.filenotfound") + " " + ex.getMessage();

            AbstractApplication.log(Level.WARNING, title, ex);
            userLogger.log(2, 0, LocalizedStrings.format(resourceBundle, "emailer.sending.error", report.getTitle(), title));

        } catch (MessagingException ex) {
            // Any other messaging failure is logged and then passed to showMailError, which may
            // show a warning and open the preferences.
            String title = LocalizedStrings.format(resourceBundle, "email.error.text");
            AbstractApplication.log(Level.INFO, title, ex);
            userLogger.log(2, 0, LocalizedStrings.format(resourceBundle, "emailer.sending.error", report.getTitle(), title));

            showMailError(title);
        } catch (UnsupportedEncodingException ex) {
            // Encoding failures are logged only.
            String title = LocalizedStrings.format(resourceBundle, "email.encoding.error.text");
            AbstractApplication.log(Level.SEVERE, title, ex);
            userLogger.log(2, 0, LocalizedStrings.format(resourceBundle, "emailer.sending.error", report.getTitle(), title));
        }
    }

    /**
     * Shows the warning and calls DisplayNewPreferences(1) only when showDialogs is true and ui is
     * non-null.
     */
    private void showMailError(String message) {
        if (showDialogs && ui != null) {
            JOptionPane.showMessageDialog(UserInterface.getMainFrame(), message,
                LocalizedStrings.format(resourceBundle, "warning"), JOptionPane.WARNING_MESSAGE);
            ui.DisplayNewPreferences(1);
        }
    }

    /**
     * Used by the feedback paths; returns true only when send() throws nothing. The authentication
     * branch calls DisplayNewPreferences(1) without checking showDialogs.
     */
    private boolean deliver(Mailer mailer) {
        try {
            mailer.send();
            return true;
        } catch (AuthenticationFailedException ex) {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.format(resourceBundle, "email.auth.error.text"), ex);
            userLogger.log(2, 0, LocalizedStrings.format(resourceBundle, "email.auth.error.text"));
            if (ui != null) {
				ui.DisplayNewPreferences(1);
			}
            return false;
        } catch (MessagingException ex) {
            String title = LocalizedStrings.format(resourceBundle, "email.error.text");
            AbstractApplication.log(Level.INFO, title, ex);
            userLogger.log(2, 0, LocalizedStrings.format(resourceBundle, "email.error.text"));
            String message = ex.getMessage();
            // SMTP reply 552: the message exceeds the server's size limit
            if (message != null && message.indexOf("552") != -1) {
                message = LocalizedStrings.format(resourceBundle, "mail.too.large");
                JOptionPane.showMessageDialog(UserInterface.getMainFrame(), message);
                return false;
            }
            showMailError(title);
            return false;
        } catch (UnsupportedEncodingException ex) {
            String title = LocalizedStrings.format(resourceBundle, "email.encoding.error.text");
            AbstractApplication.log(Level.SEVERE, title, ex);
            userLogger.log(2, 0, LocalizedStrings.format(resourceBundle, "email.encoding.error.text"));
            return false;
        }
    }

    /**
     * A local report uses its file path, or its alternate path when one is in use. A remote report
     * uses getArchive(), whose failures surface through the declared Exception.
     */
    private File getReportFile(Report report) throws Exception {
        if (report.isRemote() == false) {
            if (report.isUsingAlternatePath() == false) {
                return new File(report.getFilePath());
            }
            else {
                return new File(report.getAlternatePath());
            }
        }
        else {
            return report.getArchive();
        }
    }

    /**
     * Only runs when UseEmailAuth is set; a missing user name becomes an empty string. If
     * decrypting EmailPass throws, a level-1 warning is logged, setPassword is never called, and
     * the mailer is still returned.
     */
    private void applyAuthentication(Mailer mailer) {
        ApplicationStorage appStorage = Application.GetApplicationStorage();
        boolean useAuth = appStorage.getBoolean("UseEmailAuth", false);

        if (!useAuth) {
			return;
		}

        mailer.setUseAuth(useAuth);

        String smtp_user = appStorage.getString("EmailUser", "");
        mailer.setUsername(smtp_user);

        String encryptedPass = appStorage.getString("EmailPass", "");


        try {
            String smtp_pass = DesCipher.decrypt(encryptedPass);
            mailer.setPassword(smtp_pass);
        } catch (Exception ex) {
            String warning = LocalizedStrings.format(resourceBundle, "decryption.error");
            AbstractApplication.log(Level.WARNING, warning, ex);
            userLogger.log(1, 0, warning);
        }
    }

    /**
     * Callers only ever see FileNotFoundException: with no message for an empty path, and with the
     * path for a file that does not exist. A read error after opening is logged, and whatever text
     * was read so far is returned.
     */
    private String readFile(String path) throws java.io.FileNotFoundException {
        BufferedReader kbReader = null;
        StringBuffer buf = new StringBuffer();
        String errorMsg = null;

        if (path.length() == 0) {
            throw new FileNotFoundException();
        }
        File f = new File(path);

        if (!f.exists()) {
            throw new FileNotFoundException(path);
        }

        try {
            kbReader = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));

            String line;

            while ((line = kbReader.readLine()) != null) {
                // Every line, including the last, is followed by Application.NEW_LINE. A file
                // whose lines are "a" and "b" becomes "a", NEW_LINE, "b", NEW_LINE; an empty file
                // gives "".
                buf.append(line + Application.NEW_LINE);
            }
        } catch (Exception ex) {
            errorMsg = LocalizedStrings.format(resourceBundle, "ioex", path);
            AbstractApplication.log(Level.SEVERE, errorMsg, ex);
            userLogger.log(2, 0, LocalizedStrings.format(resourceBundle, "emailer.sending.error", path, LocalizedStrings.format(resourceBundle, "ioex")));
        } finally {
            // A failure while closing is ignored, so the text already read is still returned.
            try {
				if (kbReader != null){
            		kbReader.close();
				}
            } catch (IOException ex) {
            }
        }

        return buf.toString();
    }

    /**
     * Backs the failure table. It has two columns whose headers are localized from the keys
     * address and status, and one row per FailedAddress in the shared list.
     */
    private class EmailTableModel extends AbstractTableModel {

        private ArrayList mList;
        private String[] kColumnName = {"address", "status"};

        EmailTableModel(ArrayList list) {
            this.mList = list;
        }

        public int getColumnCount() {
            return kColumnName.length;
        }

        public int getRowCount() {
            return mList.size();
        }

        @Override
        public String getColumnName(int i) {
            return LocalizedStrings.format(resourceBundle, kColumnName[i]);
        }

        @Override
        public Class getColumnClass(int i) {
            return String.class;
        }

        public Object getValueAt(int r, int c) {
            FailedAddress keyWord = (FailedAddress) mList.get(r);
            if (keyWord == null) {
                return null;
            }
            if (c == 0) {
                return keyWord.address;
            } else {
                // The status key is looked up directly with ResourceBundle.getString, which throws
                // MissingResourceException if the key is absent.
                return resourceBundle.getString(keyWord.status);
            }
        }
    }

    /**
     * The address comes from the javax.mail Address's toString. The status is a resource key:
     * invalid, valid.unsent or valid.sent.
     */
    static class FailedAddress {

        protected String address;
        protected String status;

        FailedAddress(String address, String status) {
            this.address = address;
            this.status = status;
        }
    }

    /**
     * Builds a new list on every call, in this order: invalid, then valid-unsent, then valid-sent,
     * skipping null arrays. For example, one invalid and two valid-unsent addresses give three
     * rows in that order.
     */
    private void collectFailedAddresses(SendFailedException sex) {
        failedAddresses = new ArrayList();
        Address[] failAddress;

        failAddress = sex.getInvalidAddresses();

        if (failAddress != null) {
            for (int i = 0; i < failAddress.length; i++) {
                failedAddresses.add(new FailedAddress(failAddress[i].toString(), "invalid"));
            }
        }

        failAddress = sex.getValidUnsentAddresses();

        if (failAddress != null) {
            for (int i = 0; i < failAddress.length; i++) {
                failedAddresses.add(new FailedAddress(failAddress[i].toString(), "valid.unsent"));
            }
        }

        // Addresses that were sent successfully are listed too, so both the message text and the
        // table include them.
        failAddress = sex.getValidSentAddresses();

        if (failAddress != null) {
            for (int i = 0; i < failAddress.length; i++) {
                failedAddresses.add(new FailedAddress(failAddress[i].toString(), "valid.sent"));
            }
        }
    }

    /**
     * Shows itself during construction and reads failedAddresses at that moment, so it must only
     * be created after collectFailedAddresses has run.
     */
    class FailureDialog {
        FailureDialog() {
            JOptionPane.showMessageDialog(UserInterface.getMainFrame(), buildPanel(),
            resourceBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
        }

        private JPanel buildPanel() {
            // The model is given the field's list itself, not a copy.
            JTable table = new JTable(new EmailTableModel(failedAddresses));

            CustomScrollPane scrollPane = new CustomScrollPane(table);
            scrollPane.setPreferredSize(new Dimension(300, 150));

            GridBagLayout gridbag = new GridBagLayout();
            JPanel panel = new JPanel(gridbag);
            panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

            String msgString = DialogBase.SetHTMLTags(resourceBundle.getString("email.error.text1"), false);
            JLabel msg = new JLabel(msgString);

            // The components are added first, and their constraints are registered afterwards
            // through addLayoutComponent.
            panel.add(msg);
            panel.add(scrollPane);

            GridBagConstraints c = new GridBagConstraints();

            // The message sits in row 0 and stretches horizontally only; the table in row 1 takes
            // all extra space in both directions.
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0d;
            c.weighty = 0.0d;
            c.fill = GridBagConstraints.HORIZONTAL;

            gridbag.addLayoutComponent(msg, c);

            c.gridx = 0;
            c.gridy = 1;
            c.weightx = 1.0d;
            c.weighty = 1.0d;
            c.fill = GridBagConstraints.BOTH;

            gridbag.addLayoutComponent(scrollPane, c);
            return panel;
        }
    }
}
