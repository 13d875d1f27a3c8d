/*
 * Sends a generated report by email for a project, building on the shared emailer base.
 * getEmailSettings fills the SMTP account from either the global application storage or the
 * project's own preferences. createReportArchive picks the file that stands for the report, and
 * sendMessage hands the report to the mailer and logs the success. The constructor points the
 * inherited storage key at the same "EmailTextInBody" setting that sendMessage reads.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.emailclient.EmailAccount;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectBase;
import com.evdevel.reports.AbstractEmailer;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.DesCipher;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.mail.Mailer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;

/**
 * This class provide methods to use for emailing a report
 */
public class EmailReportSender extends AbstractEmailer {

    /**
     * Support address returned as the sender name.
     */
    public static final String SUPPORT_EMAIL = "support@reports.example";

    /**
     * Creates an emailer for the given project.
     */
    public EmailReportSender(Project givenProject) {
        super(givenProject);
        // Sets the inherited storage fields to the key that sendMessage later reads from
        // application storage.
        this.storageFlag = false;
        this.storageKey = "EmailTextInBody";
    }

    /**
     * Extended method that handle sending a message
     * @see com.evdevel.reports.AbstractEmailer#sendMessage(com.evdevel.util.mail.Mailer, com.evdevel.settings2.AbstractReportTemplate, boolean, com.evdevel.project.AbstractProject)
     */
    @Override
    protected void sendMessage(Mailer mailer, AbstractReportTemplate report, boolean sendImageAsAttach, AbstractProject project) throws AuthenticationFailedException, SendFailedException, UnsupportedEncodingException, FileNotFoundException, MessagingException {
        // There are two send paths: embedded images read from the report's temporary HTML file, or
        // a plain message. Both log the same success event with the title and joined recipients,
        // and only after the mailer returns, so a thrown send error skips the log.
        if (sendImageAsAttach) {
            // The second argument is true only when the report uses a template file and its
            // extension is 2.
            mailer.sendWithEmbeddedImages(report.getTempHtmlPath(), ((ReportTemplate) report).isTemplateFileUsed() && report.getExtension() == 2,
                    report.getCssFilePath(true));
            logger.logEvent(0, 0,
                    LocalizedStrings.format(resources, "emailer.notify.sent.ok", report.getTitle(), joinRecipients(report, project)));
            
        } else {
            boolean bodyText = Application.GetApplicationStorage().getBoolean("EmailTextInBody", false);
            // Text goes in the body only for extension 4 with the stored flag set and a non-zipped
            // report; for example, a zipped extension-4 report passes false even with the flag on.
            mailer.sendMessage(report.getExtension() == 4 && bodyText && !report.isZip());
            logger.logEvent(0, 0,
                    LocalizedStrings.format(resources, "emailer.notify.sent.ok", report.getTitle(), joinRecipients(report, project)));
        }
    }

    /**
	 * Build EmailAccount with the global or the project settings
	 */
    @Override
    protected EmailAccount getEmailSettings() {
    	// SMTP settings
        EmailAccount emailSettings = new EmailAccount();

        ProjectBase preferences = project.GetProjectStorage();
        // The inherit flag defaults to true, so a project with no stored preference takes the
        // global settings.
        this.usingNewSettings = preferences.getBooleanPreference("ProjectEmail.SMTPInheritGlobal", true);
        try {
            if (usingNewSettings) {
            	com.evdevel.ApplicationBase2 globalSettings = Application.GetApplicationStorage();
                
                emailSettings.setUserName(globalSettings.getString("SMTPServer", ""));
                emailSettings.setPort(globalSettings.getInt("SMTPPort", 25));
                emailSettings.setAccountName(globalSettings.getString("SMTPSender", ""));
                emailSettings.setTimeout(globalSettings.getInt("Email.Security.Type", 0));

                boolean useSmtp = globalSettings.getBoolean("UseEmailAuth", false);
                // The stored user and decrypted password values are copied onto the account only
                // when the auth flag is on.
                if (useSmtp) {
                    emailSettings.setUseSsl(useSmtp);
                    emailSettings.setHost(globalSettings.getString("EmailUser", ""));
                    emailSettings.setMailboxName(DesCipher.decrypt(globalSettings.getString("EmailPass", "")));
                }
            } else {
                emailSettings.setUserName(preferences.getPreference("ProjectEmail.EmailSMTP", ""));
                emailSettings.setPort(preferences.getIntPreference("ProjectEmail.SMTPPort", 25));
                emailSettings.setAccountName(preferences.getPreference("ProjectEmail.SMTPSender", ""));
                emailSettings.setTimeout(preferences.getIntPreference("ProjectEmail.SecurityType", 0));

                boolean useSmtp = preferences.getBooleanPreference("ProjectEmail.UseEmailAuth", false);
                if (useSmtp) {
                    emailSettings.setUseSsl(useSmtp);
                    emailSettings.setHost(preferences.getPreference("ProjectEmail.EmailUser", ""));
                    emailSettings.setMailboxName(DesCipher.decrypt(preferences.getPreference("ProjectEmail.EmailPassword", "")));
                }
            }
        } catch (Exception e1) {
            AbstractApplication.log(Level.WARNING, LocalizedStrings.getString(resources, "decryption.error"), e1);
            logger.logEvent(1, 0, LocalizedStrings.getString(resources, "decryption.error"));
        }

        return emailSettings;
    }

    @Override
    protected File createReportArchive(AbstractReportTemplate report) throws Exception {
        File file = null;
        // Picks the file without checking that it exists: the report's zip file when zipped,
        // otherwise the zip path when generated as zip, otherwise the output path; the result is
        // never null.
        if (report.isZip()) {
            file = report.getZipFile();
        } else {
            if (report.isRankGenerateAsZip()) {
                file = new File(report.getZipFilePath());
            } else {
                file = new File(report.getOutputFilePath());
            }
        }
        return file;
    }

    @Override
    protected String getSenderName() {
        return SUPPORT_EMAIL;
    }

}
