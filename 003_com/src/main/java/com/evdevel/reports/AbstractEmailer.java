/*
 * Builds and sends report-related emails, and reports send failures to the user log, the
 * application log and, when interactive, to dialogs. There are three paths. sendEmail and
 * sendEmailWithoutFiles mail a diagnostic text to the name from getSenderName through trySend.
 * sendNotification writes a title-and-FTP-errors body to a file and mails it directly. sendReport
 * gathers recipients, body and attachment, then hands off to sendWithErrorHandling, which calls
 * the subclass's sendMessage. Each path sends with a Mailer from createMailer, which reads the
 * subclass's getEmailSettings and returns null for an incomplete account; the interactive and
 * usingNewSettings fields steer which dialogs and settings pages appear, and failedAddresses
 * carries SendFailedException details to the ErrorDialog table.
 */
package com.evdevel.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.emailclient.EmailAccount;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ClientEmail;
import com.evdevel.registration.AbstractDialogBase;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;
import com.evdevel.util.address.MailAddress;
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
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
* Implements the common functionality for all email operations which may occur
* during report generation.                                    
*/
public abstract class AbstractEmailer
{

    /**
     * Project passed to the constructor; its name selects the user logger.
     */
    protected AbstractProject project;
    /**
     * UI singleton captured once at construction; it may be null, and every call on it in this
     * class sits behind a null check.
     */
    protected AbstractUserInterface userInterface;
    protected ResourceBundle resources;
    /**
     * When false, showEmailWarning, createMailer, trySend's authentication branch and the
     * send-failure handling skip their dialogs and settings pages. It starts true, can be changed
     * by setInteractive, and is overwritten by sendReport from AbstractApplication.ShowUI().
     */
    protected boolean interactive;
    protected UserLogger logger;
    /**
     * Filled by collectFailedAddresses with EmailAddressStatus entries; null until the first
     * SendFailedException is handled, and replaced by a new list on each one.
     */
    protected ArrayList failedAddresses;
    /**
     * Selects between the new preferences page and the project email settings page, and between
     * the matching "email..." and "proj.email..." message keys; false unless a subclass changes
     * it.
     */
    protected boolean usingNewSettings;
    /**
     * With storageKey, the default and key of the application-storage boolean that sendReport
     * reads to decide whether a report with extension code 4 is put inline in the body; the
     * constructor assigns neither, so a subclass must before sendReport runs.
     */
    protected boolean storageFlag;
    protected String storageKey;



    /**
     * The project must be non-null, since its name is read here to obtain the logger.
     */
    public AbstractEmailer(AbstractProject project) {
        this.project=project;
        userInterface = AbstractUserInterface.getInstance();
        resources = AbstractApplication.getResourceBundle();
        interactive=true;
        logger = UserLogger.forProject(project.getProjectName());
        usingNewSettings=false;
    }


    /**
    * Returns the recipient of the error report emails.
    * @return The recipient.
    */
    protected abstract String getSenderName();
	/**
	 * Produces the file sendReport attaches when the report needs no embedded images; any
	 * exception thrown is logged under zip.error and the send is abandoned.
	 */
	protected abstract File createReportArchive(AbstractReportTemplate report) throws Exception;

	/**
	 * Performs the actual send for sendReport; sendWithErrorHandling catches each declared
	 * exception type separately, so the subtype thrown decides the logging and which dialogs
	 * appear.
	 */
	protected abstract void sendMessage(Mailer mailer, AbstractReportTemplate report, boolean embeddedImages, AbstractProject project) 
		throws AuthenticationFailedException, SendFailedException, UnsupportedEncodingException, FileNotFoundException, MessagingException;

	/**
	 * Account used by createMailer; the result is dereferenced without a null check, so it must
	 * not be null.
	 */
	protected abstract com.evdevel.emailclient.EmailAccount getEmailSettings();
	


    /**
     * Builds newline-separated lines, for example in trial mode with comments "crash on save" the
     * result is "Comments: crash on save\nEmail: " followed by the machine id.
     */
    protected String buildReportInfo(String comments){

        // Stays null in trial mode, and the License ID line is then left out.
        String licenceID = null;
        if (!com.evdevel.LicenseManager.isTrialMode())
            licenceID =	com.evdevel.LicenseManager.getLicenseId();


        StringBuffer sb = new StringBuffer();
        sb.append("Comments: " + comments+"\n");
        if (licenceID != null)
            sb.append("License ID: " + licenceID+"\n");
        // The last line carries the machine id under the "Email:" label and has no trailing
        // newline.
        sb.append("Email: "+com.evdevel.LicenseManager.getMachineId());

        return sb.toString();
    }





    /**
    * Creates and sends the error report email.
    * @param attachments The report files to be attached to the email.
    * @return True if the email was sent successfully, False otherwise.
    */
    public boolean sendEmail(File[] attachments, String comments){
        // Asks for a saved copy; a null Mailer means the account is incomplete and createMailer
        // has already shown any dialog, so this only logs and reports failure.
        Mailer mail = createMailer(true);
        if (mail==null) {
            logger.logEvent(2, 0,
                            LocalizedStrings.format(resources, "email.error.text"));
            return false;
        }
        // This list holds the single String from getSenderName, not the Recipient objects that
        // collectRecipients builds.
        ArrayList recipients = new ArrayList();
        recipients.add(getSenderName());
        mail.setRecipients(recipients);


        mail.setHtmlBody(buildReportInfo(comments));

        mail.setAttachments(attachments);
        mail.setSubject(LocalizedStrings.format(resources,
                        "error.report.message.subject"));
        // True only when Mailer.send returned without an exception.
        return trySend(mail);
    }



    /**
    * Creates and sends the error report email without attachments.
    * @param comments The comments to include in the email.
    * @return True if the email was sent successfully, False otherwise.
    */
    public boolean sendEmailWithoutFiles(String comments){
        // Repeats the steps of sendEmail without setAttachments, so a change to recipient, body or
        // subject handling has to be made in both methods.
        Mailer mail = createMailer(true);
        if (mail==null) {
            logger.logEvent(2, 0,
                            LocalizedStrings.format(resources, "email.error.text"));
            return false;
        }
        ArrayList recipients = new ArrayList();
        recipients.add(getSenderName());
        mail.setRecipients(recipients);


        mail.setHtmlBody(buildReportInfo(comments));

        mail.setSubject(LocalizedStrings.format(resources,
                        "error.report.message.subject"));
        return trySend(mail);
    }


    /**
    * Builds an email-ready version of the comma-separated addresses which
    * will be the destination recipients of the email.
    * @param report The report, if any.
    * @param project The project, if any.
    * @return The email "to" field.
    */
    protected String joinRecipients(AbstractReportTemplate report, AbstractProject project){
        // Recomputes the list through collectRecipients, so project client emails are read again
        // on every call; two recipients a@x and b@y give "a@x, b@y", and none gives "".
        StringBuffer joinedTo = new StringBuffer();
        ArrayList recipients = collectRecipients(report, project);
        int size = recipients.size();
        for (int i=0; i < size; i++){
            // Each element is cast to Recipient, so the report's client list must hold Recipient
            // objects.
            joinedTo.append(((Recipient)recipients.get(i)).getAddress().getAddress());
            if (i<(size-1))
                joinedTo.append(", ");
        }
        return joinedTo.toString();
    }



    /**
    * Obtains from the report a list of email recipients.
    * @return An ArrayList of Recipient objects containing from the report's
    * list of recipients.
    * @param currentReport The report, if any.
    * @param currentProject The project, if any.
    * @see #joinRecipients
    */
    protected ArrayList collectRecipients(AbstractReportTemplate currentReport,
                                          AbstractProject currentProject) {
        // Report recipients come first, then project clients; duplicates are kept. The report is
        // dereferenced without a check, so it must be non-null.
        ArrayList recipients = new ArrayList();
        ArrayList reportRecipients = currentReport.getClientFiles();
        if(reportRecipients != null)
            recipients.addAll(reportRecipients);

        // Project client emails are added only when the report asks for them and a project was
        // given.
        if(currentReport.isUseProjectClientEmails() && currentProject != null) {
            ArrayList clients = currentProject.GetProjectStorage().getClientEmails(null);
            for(Iterator it = clients.iterator(); it.hasNext();) {
                ClientEmail client = (ClientEmail) it.next();
                MailAddress address = new MailAddress();
                address.setAddress(client.getAddress());
                address.setName(client.getName());
                // Each client becomes a TO recipient carrying both its address and its name.
                Recipient recipient = new Recipient(
                                                                address, Message.RecipientType.TO.toString());
                recipients.add(recipient);
            }
        }
        return recipients;
    }




    /**
    * Displays an interactive message warning users of an email error.
    * Also includes a dialog for opening the email settings page.
    * @param text The message to display.
    * @param newPref True if the new email settings should be opened,
    * False if the project email settings should be opened.
    */
    protected void showEmailWarning(String text, boolean newPref){
        // While an update is active, neither the warning nor any settings page is shown.
        if (AbstractProject.isUpdateActive())
            return;

        if (interactive && userInterface != null) {
            // The dialog is modal, so the settings page opens only after the user dismisses it.
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                                          text, LocalizedStrings.format(resources, "warning"), JOptionPane.WARNING_MESSAGE);

            if (newPref)
                userInterface.DisplayNewPreferences(1);
            else userInterface.ShowProjectEmailSettings();
        }
    }


    /**
    * Creates and sends the notification email for a report.
    * @param currentReport The report.
    * @param ftpErrors The FTP upload failures to list in the email, if any.
    * @param currentProject The project to which the report belongs.
    */
    public void sendNotification(AbstractReportTemplate currentReport, ArrayList ftpErrors, AbstractProject currentProject) {

        // Caches are cleared before the confirmation step that may render the report.
        ReportHtmlHelper.clearCaches();
        String dialogMessage = LocalizedStrings.format(resources,
                               "send.email.notifcation.quest", currentReport.getTitle());
        // When confirmSendEmail returns false, nothing is logged or sent.
        if (ReportHtmlHelper.confirmSendEmail(currentReport, dialogMessage) ==
                false)
            return;
        ArrayList recipients = collectRecipients(currentReport, currentProject);
        // With no recipients this logs and returns before createMailer, so no account-settings
        // dialog appears.
        if(recipients.size() == 0) {
            logger.logEvent(1, 0, LocalizedStrings.format(
                                resources, "emailer.emaildest.notfound", currentReport.getTitle()));
            return;
        }
        // Notifications do not ask the Mailer for a saved copy.
        Mailer mail = createMailer(false);
        if(mail == null) {
            logger.logEvent(2, 0, LocalizedStrings.format(
                                resources, "emailer.prefsnotready", currentReport.getTemplateName()));
            return;
        }
        mail.setRecipients(recipients);

        // Add the report info first then the ftp error msgs to the email body.
        String msgBody = null;
        msgBody = currentReport.getFullTitle();
        // Each failure is appended as "address status<br>" after a localized header; the header
        // directly follows the title with no separator, e.g. title T and one failure "host/dir"
        // "550" give T + header + "<br>host/dir 550<br>".
        if(ftpErrors != null && ftpErrors.size() > 0) {
            StringBuffer msg = new StringBuffer();
            msg.append(LocalizedStrings.format(resources, "error.ftp") + "<br>");
            for(int i = 0; i < ftpErrors.size(); i++) {
                AbstractFtpUploader.FtpFailure failure = (AbstractFtpUploader.FtpFailure) ftpErrors.get(i);
                msg.append(failure.address);
                msg.append(" ");
                msg.append(failure.status);
                msg.append("<br>");
            }
            msgBody += msg.toString();
        }

        // Only reached with null when getFullTitle returned null and no FTP errors were added;
        // with errors, concatenation turns a null title into the text "null".
        if(msgBody == null) {
            return;
        }


        String imageDir = currentReport.getTempHtmlPath();


        java.io.PrintWriter writer = null;
        // The body file is emailText.html in the parent directory of the report's temp HTML path;
        // it is overwritten on each call and left on disk afterwards.
        File dir = new File(imageDir).getParentFile();
        String message = dir.getAbsolutePath() + File.separator + "emailText.html";

        StringBuffer sb = new StringBuffer();
        if (currentReport.isUseDefaultEmailSubject())
            sb.append(currentReport.getTitle());
        else sb.append(currentReport.getEmailSubjectText());

        // currentProject is dereferenced here, so it must be non-null when this flag is set, even
        // though collectRecipients accepts null.
        if(currentReport.isAppendProjectNameSubject())
            sb.append(" - ").append(currentProject.getProjectName());
        mail.setSubject(sb.toString());

        try {
            // FileWriter uses the platform default charset. The flush runs before
            // sendWithEmbeddedImages so the file is complete on disk when the mailer reads it.
            writer = new java.io.PrintWriter(
                new java.io.BufferedWriter(
                    new java.io.FileWriter(message)));
            writer.write(msgBody);
            writer.flush();
            mail.sendWithEmbeddedImages(message, false, null);
            // The success entry lists recipients by calling joinRecipients, which collects them
            // again.
            logger.logEvent(0, 0, LocalizedStrings.format(
                                resources, "emailer.notify.sent.ok1", currentReport.getTemplateName(),
                                joinRecipients(currentReport, currentProject)));
        } catch (IOException ioe) {
            // Failures here are only logged; unlike sendWithErrorHandling, no dialog or settings
            // page is shown.
            AbstractApplication.log(Level.INFO, ioe.getMessage(), ioe);
            logger.logEvent(2, 0, LocalizedStrings.format(
                                resources,
                                "emailer.sending.email", currentReport.getTemplateName(),
                                joinRecipients(
                                    currentReport, currentProject), ioe.getMessage()));
        } catch (javax.mail.MessagingException me) {
            AbstractApplication.log(Level.INFO, me.getMessage(), me);
            logger.logEvent(2, 0, LocalizedStrings.format(
                                resources,
                                "emailer.sending.email", currentReport.getTemplateName(),
                                joinRecipients(
                                    currentReport, currentProject), me.getMessage()));
        } finally {
            // Closes the writer on success and on both failure paths.
            if(writer != null)
                writer.close();
        }
    }



    /**
    * Parses the SendFailedException thrown by Mailer.send and populates
    * the failedAddresses List with EmailAddressStatus entries holding each
    * address and its failure status.
    * @param sfe An instance of SendFailedException.
    */
    protected void collectFailedAddresses(SendFailedException sfe){
        // Entries go in the order invalid, valid unsent, valid sent; for invalid [a], unsent [b],
        // sent [c] the list becomes a/invalid, b/valid.unsent, c/valid.sent.
        failedAddresses =new ArrayList();
        Address[] invalid = sfe.getInvalidAddresses();
        if (invalid != null) {
            for (int i=0; i < invalid.length; i++) {
                // Status strings are resource keys, localized later by sendWithErrorHandling and
                // EmailTableModel.
                failedAddresses.add(new EmailAddressStatus(invalid[i].
                                                           toString(), "invalid"));
            }
        }
        Address[] validUnsent = sfe.getValidUnsentAddresses();
        if (validUnsent != null) {
            for (int i=0; i < validUnsent.length; i++) {
                failedAddresses.add(new EmailAddressStatus(validUnsent[i].
                                                           toString(), "valid.unsent"));
            }
        }
        // Addresses that were sent are included too, so the list also holds accepted addresses.
        Address[] validSent = sfe.getValidSentAddresses();
        if (validSent != null) {
            for (int i=0; i < validSent.length; i++) {
                failedAddresses.add(new EmailAddressStatus(validSent[i].
                                                           toString(), "valid.sent"));
            }
        }
    }

    /**
    * Reads a text file from disk as UTF-8.
    * @return The contents of the file as a String; if reading fails, what was read so far.
    * @throws FileNotFoundException If the file name is empty or the file does not exist.
    */
    protected String readFileText(String filename) throws FileNotFoundException {
        // Returns the file's lines, each followed by AbstractApplication.LINE_SEPARATOR.
        StringBuffer html = new StringBuffer();
        BufferedReader reader = null;
        String line = null;
        // An empty name throws FileNotFoundException without a message; a null name throws
        // NullPointerException from length().
        if (filename.length() == 0)
            throw new FileNotFoundException();
        File f = new File(filename);
        if (f.exists() == false)     {
            throw new FileNotFoundException(filename);
        }

        try {
            reader = new BufferedReader(new InputStreamReader(new
                                                              FileInputStream(f), "UTF-8"));
            // Every line, including the last, gets the separator, so "a\r\nb" becomes "a" +
            // separator + "b" + separator whatever the file's own line endings.
            while ((line = reader.readLine()) != null)
                html.append(line + AbstractApplication.LINE_SEPARATOR);
        } catch(Exception ex) {
            // Errors after the file exists are swallowed: they are logged and the partial text is
            // returned, so callers cannot tell a short read from a complete one.
            String msg = LocalizedStrings.format(resources, "ioex", filename);
            AbstractApplication.log(Level.SEVERE, msg, ex);
            logger.logEvent(2, 0, LocalizedStrings.format(
                                resources, "emailer.sending.error", filename,
                                LocalizedStrings.format(resources, "ioex")));
        } finally {
            // A failure while closing is ignored, leaving the returned text unchanged.
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException ex2) {}
        }
        return html.toString();
    }



    /**
    * Creates and sends the report email.
    * @param report The report to be emailed.
    * @param project The project to which the report belongs.
    */
    public void sendReport(AbstractReportTemplate report,
                           AbstractProject project){
        // Without a UI (an unattended run) the whole emailer is non-interactive, and the flag
        // stays set for later calls on this instance until it changes again.
        interactive = AbstractApplication.ShowUI();
        // With no recipients, this logs and returns before createMailer, so no settings dialog
        // appears.
        ArrayList recipients = collectRecipients(report, project);
        if (recipients.size()==0){
            logger.logEvent(1, 0, LocalizedStrings.format(
                                resources, "emailer.emaildest.notfound", report.getTitle()));
            return;
        }

        // A saved copy is requested only when the report's isSave is set and the report is not
        // both type code 2 and zipped; type 2 zipped with save gives false, type 1 with save gives
        // true.
        boolean localNeedsSave = false;
        if (!(report.getType() == 2 && report.isZip())){
            if (report.isSave())
                localNeedsSave = true;
        }

        Mailer mail = createMailer(localNeedsSave);
        if (mail==null){
            logger.logEvent(2, 0, LocalizedStrings.format(
                                resources, "emailer.prefsnotready", report.getTemplateName()));
            return;
        }
        mail.setRecipients(recipients);
        boolean needsImages=false;
        // Only an unzipped report with extension code 2 uses embedded images, taken from the
        // report's base directory.
        if (report.getExtension() == 2 && !report.isZip()) {
            needsImages=true;
            mail.setImageFolder(report.getBaseDir());
        }
        // storageKey and storageFlag must already be set by the subclass.
        boolean localNeedsZip = AbstractApplication.GetApplicationStorage().getBoolean(storageKey,
                                storageFlag);
        String msgBody = report.getFullTitle();


        // Put the report file's text into the message body
        if ((report.getExtension()==4) &&
                localNeedsZip && !report.isZip()) {
            // Inline branch: the body becomes the full title, a separator and the output file's
            // text, and nothing is attached.
            StringBuffer sb = new StringBuffer();
            try {
                if (msgBody != null){
                    sb.append(msgBody);
                    sb.append(AbstractApplication.LINE_SEPARATOR);
                }
                // readFileText returns partial text on read errors without throwing, so only a
                // missing or empty file path aborts here.
                sb.append(readFileText(report.getOutputFilePath()));
                mail.setHtmlBody(sb.toString());
            } catch (FileNotFoundException fe) {
                String msg = LocalizedStrings.format(
                                 resources, "report.filenotfound", report.getOutputFilePath());
                AbstractApplication.log(Level.SEVERE, msg, fe);
                logger.logEvent(2, 0, LocalizedStrings.format(
                                    resources, "emailer.sending.error", report.getTitle(),
                                    LocalizedStrings.format(
                                        resources, "report.filenotfound") + report.getOutputFilePath()));
                // A missing file stops the send; nothing is mailed.
                return;
            }
        } else {
            // Title-only body; the report goes as an attachment or with embedded images instead.
            if (msgBody != null)
                mail.setHtmlBody(msgBody);

            // With embedded images nothing is attached here; needsImages is forwarded to
            // sendMessage instead.
            if(needsImages == false) {
                try {
                    // An archive failure is logged and ends the send.
                    File zipped = createReportArchive(report);
                    mail.setAttachments(new File[]{zipped});
                } catch(Exception e) {
                    AbstractApplication.log(Level.SEVERE, LocalizedStrings.
                                             format(resources, "zip.error"), e);
                    logger.logEvent(2, 0, LocalizedStrings.format(
                                        resources, "emailer.sending.error", report.getTitle(),
                                        LocalizedStrings.format(resources, "zip.error")));
                    return;
                }
            }
        }

        // The subject is the report title or its custom text, optionally followed by " - " and the
        // project name, so project must be non-null when that flag is set.
        StringBuffer sb = new StringBuffer();
        if (report.isUseDefaultEmailSubject())
            sb.append(report.getTitle());
        else
            sb.append(report.getEmailSubjectText());

        if(report.isAppendProjectNameSubject())
            sb.append(" - ").append(project.getProjectName());
        mail.setSubject(sb.toString());

        // From here on all send failures are handled inside sendWithErrorHandling; sendReport
        // returns nothing either way.
        sendWithErrorHandling(mail, report, needsImages, project);
    }





    protected boolean trySend(Mailer mail) {
        // Read once; during an update, failures are logged at INFO instead of SEVERE and no
        // settings page opens.
        boolean isUpdate = AbstractProject.isUpdateActive();
        try {
            mail.send();
            return true;
        } catch (AuthenticationFailedException afe) {
            // In javax.mail, AuthenticationFailedException extends MessagingException, so this
            // handler must precede the generic one to be reached.
            if (usingNewSettings) {
                AbstractApplication.log(isUpdate? Level.INFO: Level.SEVERE,
                                         LocalizedStrings.format(resources,
                                                                  "email.auth.error.text"), afe);
                logger.logEvent(2, 0,
                                LocalizedStrings.format(resources,
                                                         "email.auth.error.text"));
                if (interactive && userInterface != null && !isUpdate)
                    userInterface.DisplayNewPreferences(1);
            } else {
                AbstractApplication.log(isUpdate? Level.INFO: Level.SEVERE,
                                         LocalizedStrings.format(resources,
                                                                  "proj.email.auth.error.text"), afe);
                logger.logEvent(2, 0,
                                LocalizedStrings.format(resources,
                                                         "proj.email.auth.error.text"));
                if (interactive && userInterface != null && !isUpdate)
                    userInterface.ShowProjectEmailSettings();
            }

        } catch (javax.mail.MessagingException me) {
            // With no separate handler here, SendFailedException also lands in this branch.
            String s;
            if (usingNewSettings)
                s = LocalizedStrings.format(resources, "email.error.text");
            else s = LocalizedStrings.format(resources,
                                              "proj.email.error.text");

            AbstractApplication.log(Level.INFO, s, me);
            logger.logEvent(2, 0, LocalizedStrings.format(resources,
                            s));
            String exMsg = me.getMessage();

            // The check is a substring match for "552" anywhere in the exception message, made
            // only outside an update.
            if(exMsg != null && !isUpdate) {
                String SVER_MAIL_TOO_LARGE = "552";
                if(exMsg.indexOf(SVER_MAIL_TOO_LARGE) != -1) {
                    JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.
                                                  format(resources, "mail.too.large"));
                    // Returns without showEmailWarning, so the settings page is not opened for an
                    // oversized message.
                    return false;
                }
            }

            // showEmailWarning itself checks the update state, the interactive flag and the UI
            // before showing anything.
            showEmailWarning(s, usingNewSettings);
        } catch (UnsupportedEncodingException uee) {
            // Encoding failures are only logged, with no dialog.
            AbstractApplication.log(isUpdate? Level.INFO: Level.SEVERE,
                                     LocalizedStrings.format(
                                         resources, "email.encoding.error.text"), uee);
            logger.logEvent(2, 0, LocalizedStrings.format(resources,
                            "email.encoding.error.text"));
        }
        // Every caught failure ends here with false.
        return false;
    }




    /**
    * Sends an email message. Will display various errors if the app can't send the mail.
    * @param mail The email to send.
    * @param currentReport The report being emailed
    * @param needsImages Are we using a html report?
    * @param currentProject The project being emailed
    */
    protected void sendWithErrorHandling(Mailer mail,
                                         AbstractReportTemplate currentReport, boolean needsImages,
                                         AbstractProject currentProject) {
        // An authentication failure is always logged; the settings page is opened only when the
        // emailer is interactive.
        boolean isUpdate = AbstractProject.isUpdateActive();
        // Handlers for AuthenticationFailedException and SendFailedException precede
        // MessagingException because both extend it; FileNotFoundException and
        // UnsupportedEncodingException are IOExceptions and never reach the MessagingException
        // handler.
        try {
            sendMessage(mail, currentReport, needsImages, currentProject);
        } catch (AuthenticationFailedException afe) {
                if (usingNewSettings) {
                    AbstractApplication.log(isUpdate? Level.INFO: Level.SEVERE,
                                             LocalizedStrings.format(resources,
                                                                      "email.auth.error.text"), afe);
                    logger.logEvent(2, 0,
                                    LocalizedStrings.format(resources,
                                                             "emailer.sending.error",
                                                             currentReport.getTitle(),
                                                             LocalizedStrings.format(resources,
                                    "email.auth.error.text")));
                    if (interactive && userInterface != null && !isUpdate)
                        userInterface.DisplayNewPreferences(1);
                } else {
                    AbstractApplication.log(isUpdate? Level.INFO: Level.SEVERE,
                                             LocalizedStrings.format(resources,
                                                                      "proj.email.auth.error.text"), afe);
                    logger.logEvent(2, 0,
                                    LocalizedStrings.format(resources,
                                                             "emailer.sending.error",
                                                             currentReport.getTitle(),
                                                             LocalizedStrings.format(resources,
                                    "proj.email.auth.error.text")));
                    if (interactive && userInterface != null && !isUpdate)
                        userInterface.ShowProjectEmailSettings();
                }
        } catch (SendFailedException sfe) {
            // Refreshes failedAddresses before both the log text and ErrorDialog read it.
            collectFailedAddresses(sfe);
            StringBuffer msgBuf = new StringBuffer();
            String msg;
            // Builds entries like " a@x <invalid text>, b@y <unsent text>", with each status
            // localized and a comma between entries.
            if (failedAddresses != null && failedAddresses.size()>0){
                Iterator i = failedAddresses.iterator();
                while (i.hasNext()){
                    EmailAddressStatus eas = (EmailAddressStatus)i.next();
                    msgBuf.append(" ");
                    msgBuf.append(eas.address);
                    msgBuf.append(" ");
                    msgBuf.append(LocalizedStrings.format(resources, eas.status));
                    if (i.hasNext())
                        msgBuf.append(",");
                }
            }
            msg = LocalizedStrings.format(resources, "email.error.text1") +
                  msgBuf.toString();
            // The application log gets the header plus list; the user log wraps the same text with
            // the report title.
            AbstractApplication.log(Level.INFO, msg, sfe);
            msg = LocalizedStrings.format(resources, "emailer.sending.error",
                                           currentReport.getTitle(), msg);
            logger.logEvent(2, 0, msg);

            // Dialogs need both the interactive flag and a shown UI.
            if (interactive && AbstractApplication.ShowUI()) {
                int addresses = 0;
                if(sfe.getInvalidAddresses() != null)
                    addresses = sfe.getInvalidAddresses().length;

                int size = 0;
                if(sfe.getValidUnsentAddresses() != null)
                    size = sfe.getValidUnsentAddresses().length;

                // Only invalid and valid-unsent addresses count; a failure listing just sent
                // addresses gives 0 + 0 and the generic unknown-error dialog.
                if (addresses + size == 0) { //Just an unknown error
                    JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                                                  LocalizedStrings.format(resources, "email.error.unknown"),
                                                  LocalizedStrings.format(resources, "error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // The ErrorDialog constructor shows a modal table of failedAddresses; after it
                // closes, the report's template dialog is opened.
                new ErrorDialog();
                if (userInterface != null)
                    userInterface.ShowReportTemplateDialog(currentReport);
            }
        } catch(FileNotFoundException fe) {
            // Combines the sending-error and file-not-found texts with the exception message; this
            // case is only logged and shows no dialog.
            String errMsg = LocalizedStrings.format(resources, "email.sending.error")+ ". " +
                            LocalizedStrings.format(resources, "custom.report.filenotfound") +
                            " " + fe.getMessage();
            AbstractApplication.log(Level.WARNING, errMsg, fe);
            logger.logEvent(2, 0,
                            LocalizedStrings.format(resources,
                                                     "emailer.sending.error",
                                                     currentReport.getTitle(),
                                                     errMsg));
            return;
        } catch (MessagingException me) {
            // Generic send failures log and then go through showEmailWarning with the settings
            // page matching usingNewSettings.
            String msg;
            if (usingNewSettings)
                msg = LocalizedStrings.format(resources, "email.error.text");
            else msg = LocalizedStrings.format(resources,
                                                "proj.email.error.text");
            AbstractApplication.log(Level.INFO, msg, me);
            logger.logEvent(2, 0,
                            LocalizedStrings.format(resources,
                                                     "emailer.sending.error",
                                                     currentReport.getTitle(),
                                                     msg));
            showEmailWarning(msg, usingNewSettings);
        } catch (UnsupportedEncodingException uee) {
            // Encoding failures are logged with the report title and show no dialog.
            AbstractApplication.log(isUpdate? Level.INFO: Level.SEVERE,
                                     LocalizedStrings.format(
                                         resources, "email.encoding.error.text"), uee);
            logger.logEvent(2, 0,
                            LocalizedStrings.format(resources,
                                                     "emailer.sending.error",
                                                     currentReport.getTitle(),
                                                     LocalizedStrings.format(resources,
                            "email.encoding.error.text")));
        }
    }



    /**
    * Sets up the SMTP mailing environment based on a project or application email
    * preferences pane.
    * @param needsSave Whether a copy of the sent email should be saved.
    * @return A Mailer object initialized with email settings.
    * @see com.evdevel.util.mail.Mailer
    */
    protected Mailer createMailer(boolean needsSave) {

        // Both the user name and the account name from these settings must be non-empty, or no
        // Mailer is built.
        EmailAccount emailAccount = getEmailSettings();

        if (emailAccount.getUserName()==null || emailAccount.getUserName().length()==0 ||
        		emailAccount.getAccountName()==null || emailAccount.getAccountName().length()==0 ) {

            // The warning and settings page appear only when a main frame exists and the emailer
            // is interactive; the null return happens either way.
            if (AbstractUserInterface.getMainFrame() != null && interactive) {
                JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                                              LocalizedStrings.format(resources, "email.error.text"),
                                              LocalizedStrings.format(resources, "warning"), JOptionPane.WARNING_MESSAGE);

                if (userInterface != null) {
                    if (usingNewSettings)
                        userInterface.DisplayNewPreferences(1);
                    else userInterface.ShowProjectEmailSettings();
                }
            }
            // Callers treat null as "preferences not ready", log it and abandon the send.
            return null;
        }

        // needsSave and the account's port and timeout pass straight into the Mailer.
        Mailer mail = new Mailer(emailAccount.getUserName(), emailAccount.getPort(), emailAccount.getAccountName(), needsSave, emailAccount.getTimeout());

        // Authentication is enabled only when isUseSsl is true; only then are credentials set,
        // from getHost and getMailboxName.
        if (emailAccount.isUseSsl()){
            mail.setUseAuth(emailAccount.isUseSsl());
            mail.setUsername(emailAccount.getHost());
            mail.setPassword(emailAccount.getMailboxName());
        }

        return mail;
    }




    /**
    * Updates the interactive status per user request.
    * @param interactive The interactive status.
    */
    public void setInteractive(boolean interactive) {
        // sendReport overwrites this value from AbstractApplication.ShowUI() on each call.
        this.interactive = interactive;
    }



    /**
    * Returns the interactive status.
    * @return isInteractive Is this a UI emailer?
    */
    public boolean isInteractive() {
        return interactive;
    }




    /**
     * Shows the failure table from its constructor and keeps no state of its own; creating an
     * instance is what displays the dialog.
     */
    public class ErrorDialog {

        /**
         * The dialog is modal, so the constructor returns only after the user closes it.
         */
        public ErrorDialog(){
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                                          createErrorPanel(), resources.getString("error"), JOptionPane.ERROR_MESSAGE);
        }

        private JPanel createErrorPanel(){

            // failedAddresses is read at construction and must be non-null, since the model's
            // getRowCount calls size() on it.
            JTable errorTable = new JTable(new EmailTableModel(failedAddresses));
            JScrollPane scrollErrorTable = new CustomScrollPane(errorTable);
            // The table scrolls inside a preferred area of 300 by 150 pixels.
            scrollErrorTable.setPreferredSize(new Dimension(300,150));

            // Components are added without constraints first, and their GridBag constraints are
            // attached afterwards through addLayoutComponent.
            GridBagLayout gbl = new GridBagLayout();
            JPanel msgPanel = new JPanel(gbl);
            msgPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            String text = AbstractDialogBase.SetHTMLTags(resources.getString("email.error.text1"), false);
            JLabel txt = new JLabel(text);
            msgPanel.add(txt);

            msgPanel.add(scrollErrorTable);

            GridBagConstraints innerConstraints = new GridBagConstraints();

            innerConstraints.gridx = 0;
            innerConstraints.gridy = 0;
            innerConstraints.weightx = 1;
            innerConstraints.weighty = 0;
            innerConstraints.fill = GridBagConstraints.HORIZONTAL;
            // GridBagLayout stores its own copy of the constraints, so the same object can be
            // reused for the second row.
            gbl.addLayoutComponent(txt, innerConstraints);

            innerConstraints.gridx = 0;
            innerConstraints.gridy = 1;
            innerConstraints.weightx = 1;
            innerConstraints.weighty = 1;
            innerConstraints.fill = GridBagConstraints.BOTH;
            // The table row takes all extra height and width, while the label row above only
            // stretches horizontally.
            gbl.addLayoutComponent(scrollErrorTable, innerConstraints);

            return msgPanel;
        }

    }


    /**
    * The table model and view for the email failure dialog.
    */
    public class EmailTableModel extends AbstractTableModel {
        /**
         * Resource keys for the two column headers, localized in getColumnName.
         */
        private String[] kColumnName = {
                                           "address", "status"};
        /**
         * Keeps the list passed in; a later collectFailedAddresses assigns a new list to the outer
         * field and leaves this one unchanged.
         */
        private ArrayList mList;

        public EmailTableModel(ArrayList list) {
            mList = list;
        }

        public int getColumnCount() {
            return kColumnName.length;
        }

        public int getRowCount() {
            // Fails with NullPointerException if the model was given a null list.
            return mList.size();
        }

        public String getColumnName(int column) {
            // The column index must be 0 or 1, the length of kColumnName.
            return LocalizedStrings.format(resources, kColumnName[column]);
        }

        public Class getColumnClass(int column) {
            return String.class;
        }


        /**
         * Column 0 shows the address as stored; any other column shows the localized status.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            EmailAddressStatus email = (EmailAddressStatus)mList.get(rowIndex);
            if (email == null) {
                return null;
            }
            if (columnIndex == 0) {
                return email.address;
            } else {
                // ResourceBundle.getString throws MissingResourceException when the bundle lacks
                // the status key.
                return (resources.getString(email.status));
            }
        }

    }



    /**
    * Temporary storage for failed email addresses
    */
    public class EmailAddressStatus {
        /**
         * Text from Address.toString for one address in the SendFailedException.
         */
        public String address;
        /**
         * One of the resource keys "invalid", "valid.unsent" or "valid.sent".
         */
        public String status;
        public EmailAddressStatus(String add, String stat){
            address = add;
            status = stat;
        }
    }

}
