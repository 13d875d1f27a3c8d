/*
 * Builds and sends email through EmailValidator, both for report delivery and for feedback or
 * error messages to the fixed support address. Each public send path first gathers recipients or
 * sets the support address. It then gets a mailer from createMailer, configured from application
 * storage (SMTP host, port, sender, security type and optional authentication), fills in body,
 * subject and attachments, and hands it to deliver or sendMessage. Failures go to the per-project
 * LogReader and, depending on mbInteractive and UI availability, to dialogs that may open the
 * preferences. A SendFailedException fills mFailedAddresses, which FailureDialog shows through
 * EmailTableModel.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.registration.DialogBase;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.recipients.RecipientSource;
import com.evdevel.project.ClientEmail;
import com.evdevel.project.Project2;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.userlogger.LogReader;
import com.evdevel.util.ColorUtil;
import com.evdevel.util.Crypto;
import com.evdevel.util.Messages;
import com.evdevel.util.mail.EmailDestination;
import com.evdevel.util.mail.EmailValidator;
import com.evdevel.util.contacts.AddressBookEntry;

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
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Main entry point for sending AWR related email (reporting, feedback)
 *
 */
public class Emailer
{
	public static final String LAST_SENDING_DATE_KEY = "EmailLastDateSending";

	private UserInterface	mUI;
	
	/** project name; used only for logging purposes */
	private String				mProjectName;
	private ResourceBundle		mStrBundle;
	private LogReader			mLogger;

	/* if true, reporting errors will notify the user */
	private boolean 			mbInteractive;
	
	/* AWR support email address */
	public static final String SUPPORT_ADDRESS = "support@helpdesk.example";

	/* Addresses reported by the last failed send, with their status */
	private ArrayList			mFailedAddresses;
	
	/**
	 * Base emailer constructor
	 * @param projectName Project name that is used for logging
	 *  
	 */
	public Emailer(String projectName)
	{
		mProjectName = projectName;
		mLogger = LogReader.forProject(projectName);

		// The instance is cast to UserInterface, and later code still checks mUI for null before
		// using it.
		mUI = (UserInterface)UserInterface.getInstance();
		mStrBundle = Application.GetResourceBundle();
		
		// Starts interactive, so missing settings or send errors may raise dialogs until
		// setInteractive(false) is called or sendEmail overwrites the flag.
		mbInteractive = true;
	}
	
	/***
	 * Convenience sendemail method for automated reports
	 * @param report
	 * @param uploadResults
	 */
	public void sendReport(ReportContext report, ArrayList uploadResults, Project2 curProject)
	{
		// ColorUtil is initialized before the confirmation prompt, so it runs even when the user
		// declines to send.
		ColorUtil.initialize();
		
		// A false answer from confirmEmail returns quietly, with no log entry.
		if( !ReportUtils.confirmEmail(report, Messages.getString( mStrBundle, "send.email.notifcation.quest" )) )
			return;
				
		ArrayList recipients = collectRecipients(report, curProject);
				
		// An empty list (no report recipients and, for global reports, no project client emails)
		// is logged and stops the send before any mailer is built.
		if( recipients.size() == 0 )
		{
			mLogger.log(1, 0, Messages.format(mStrBundle, "emailer.emaildest.notfound", report.getReportName()));
			return;
		}
		
		// Unlike sendEmail, a null mailer is logged here by this method itself.
		EmailValidator mailer = createMailer(false);
		
		if (mailer == null)
		{
			mLogger.log(2, 0, Messages.format(mStrBundle, "emailer.prefsnotready", report.getTitle()));
			return;
		}
		
		mailer.setRecipients(recipients);
		
		String body = null;
		// Each upload result becomes one HTML line after the "error.ftp" heading. For example, two
		// results give "a.html msg1<br>b.html msg2<br>" appended to the report body.
		if ((uploadResults != null) && (uploadResults.size() > 0))
		{
			StringBuffer sBuf = new StringBuffer();
			sBuf.append(Messages.getString(mStrBundle, "error.ftp") + "<br>");
			for (Iterator iter = uploadResults.iterator(); iter.hasNext();)
			{
				FtpUploader.FtpUploadResult curResult = (FtpUploader.FtpUploadResult)iter.next();
				sBuf.append(curResult.fileName);
				sBuf.append(" ");
				sBuf.append(curResult.message);
				sBuf.append("<br>");
			}
			
			body = report.getEmailBody() + sBuf.toString();
		}
		else
		{
			body = report.getEmailBody();
		}
				
		// A null body can occur only when there were no upload results, and it skips sending
		// without logging.
		if(body != null)
		{
			// The body file goes into the parent directory of the report output path. For example,
			// output /r/html/index.html gives /r/html/emailText.html.
			String reportFolder = report.getOutputPath();
			File linkFile = new File(reportFolder);
			File htmlFolder = linkFile.getParentFile();
			String attachedTextPath = htmlFolder.getAbsolutePath() + File.separator + "emailText.html";
			
			if(report.isReportNameSubject())
				mailer.setSubject(report.getReportName());
			else
				mailer.setSubject(report.getEmailSubject());
			
			PrintWriter pw = null;
			try
			{
				// The writer is flushed before sendHtml so the mailer reads the complete file; it
				// is closed in finally, after sending.
				pw = new PrintWriter(new BufferedWriter(new FileWriter(attachedTextPath)));
				pw.write(body);
				pw.flush();
				// Where deliver passes a data-file flag and recipient log text, this call passes
				// false and null.
				mailer.sendHtml(attachedTextPath, false, null);
				// recipientList collects the recipients again just to format the log line.
				mLogger.log(0, 0, Messages.format(mStrBundle, "emailer.notify.sent.ok1", report.getDisplayName(), recipientList(report, curProject)));
			} catch (IOException e)
			{
				AbstractApplication.log(Level.INFO, e.getMessage(), e);
				mLogger.log(2, 0, Messages.format(mStrBundle, "emailer.sending.email", report.getDisplayName(), recipientList(report, curProject), e.getMessage()));
			}
			catch (MessagingException e)
			{
				AbstractApplication.log(Level.INFO, e.getMessage(), e);
				mLogger.log(2, 0, Messages.format(mStrBundle, "emailer.sending.email", report.getDisplayName(), recipientList(report, curProject), e.getMessage()));
			}
			finally
			{
				if(pw!=null) pw.close();
			}
		}
		
	}
	
	/**
	 * Merges the source's own recipient list (when non-null) with every client email of
	 * curProject, each wrapped as a TO EmailDestination, but only for global sources. Nothing is
	 * de-duplicated, so an address in both lists appears twice. The returned list is never null
	 * but may be empty.
	 */
	private ArrayList collectRecipients(RecipientSource recipientSource, Project2 curProject)
	{
		ArrayList recipientsList = new ArrayList();
		
		/* collect To's from this report context */
		ArrayList reportFields = recipientSource.getRecipients();
		if (reportFields != null)
			recipientsList.addAll(reportFields);
		
		/* collect contacts on this project only if global reports */
		if(recipientSource.isGlobal() && (curProject != null))
		{
			ArrayList clientEmails = curProject.GetProjectStorage().getClientEmails(null);
			Iterator iter = clientEmails.iterator();
			while(iter.hasNext())
			{
				ClientEmail cEmail = (ClientEmail)iter.next();
				AddressBookEntry entry = new AddressBookEntry();
				entry.setName(cEmail.getName());
				entry.setAddress(cEmail.getAddress());
				recipientsList.add(new EmailDestination(entry, Message.RecipientType.TO.toString()));
			}
		}
		
		return recipientsList;
	}
	
	/**
	 * sendEmail overwrites this flag from report.isUnattended(), so a value set here only affects
	 * the other send paths.
	 */
	public void setInteractive(boolean bInteractive)
	{
		mbInteractive = bInteractive;
	}
	
	public boolean getInteractive( )
	{
		return mbInteractive;
	}
	
	/**
	 * Sends a report to its collected recipients. It sets interactivity from the report's
	 * unattended flag, builds a mailer, then chooses among HTML attachments, report text embedded
	 * in the body, or a single attached file. After setting the subject it passes everything to
	 * deliver. Early failures return without sending; all of them except a null mailer are logged
	 * here.
	 */
	public void sendEmail(ReportContext report, Project p)
	{
		mbInteractive = !report.isUnattended();

		// p must be a Project2 or this cast throws ClassCastException; a null p just leaves out
		// the project client emails.
		Project2 curProject = (Project2)p;				

		ArrayList recipients = collectRecipients(report, curProject);
		if( recipients.size() == 0 )
		{
			mLogger.log(1, 0, Messages.format(mStrBundle, "emailer.emaildest.notfound", report.getReportName()));
			return;
		}
		
		//determine whether to send as attachment
		boolean attach = false;
		// Example: a custom report with output type 2 never gets attachment support, even if
		// isSendAsAttachment is true; every other report follows that flag.
		if (!(report.getOutputType() == 2 && report.isCustom()))
			attach = report.isSendAsAttachment();
		
		EmailValidator mailer = createMailer(attach);
		if (mailer == null)
			return;
		
		mailer.setRecipients(recipients);
		
		// determine which attachments need to be included
		boolean bSendHTMLAttachment = false;
		// A non-custom report of format 2 is sent through sendHtml with its HTML attachments, and
		// setting this flag also skips the single-file attachment further down.
		if (report.getFormat() == 2
			&& !report.isCustom())
		{
			bSendHTMLAttachment = true;
			
			if(!report.hasDataFiles())
			{
				mailer.addHtmlAttachments(report.getHtmlAttachments());
			}
			else
			{
				// check for input data files
				String inDataFile = report.getOutputFile().replaceAll(".xml", ".html");
				mailer.addHtmlAttachments(report.getHtmlAttachments());
			}
		}
		
		// The same storage flag (default false) is read again in deliver, and both reads must
		// agree for the embedded-text case to skip the intermediate file.
		boolean includeTextBody = Application.GetApplicationStorage().getBoolean("EmailTextInBody", false);
		
		String mailBody = report.getEmailBody();
		// For format 4 with the flag on and a non-custom report, the output file's text goes into
		// the body after the report body and a line separator, and nothing is attached.
		if (report.getFormat() == 4 && includeTextBody && !report.isCustom())
		{
			String xmlFile = report.getOutputFile();
			try
			{
				StringBuffer sBuf = new StringBuffer();
				if (mailBody!=null) {
					sBuf.append(mailBody);
					sBuf.append(Application.LINE_SEPARATOR);
				}
				// readFileText throws only for an empty name or a missing file. It logs other read
				// errors itself and returns the text read so far.
				sBuf.append(readFileText(xmlFile));
				
				mailer.setBody(sBuf.toString());
			} catch (FileNotFoundException e)
			{
				String errMsg = Messages.format(mStrBundle, "report.filenotfound", xmlFile);
				
				AbstractApplication.log(Level.SEVERE, errMsg, e);
				mLogger.log(2, 0, 
						Messages.format(mStrBundle, "emailer.sending.error", report.getReportName(), Messages.getString(mStrBundle, "report.filenotfound") + xmlFile));
					
				// When the file to embed is missing, no mail is sent at all.
				return;
			}
		}
		else
		{
			if (mailBody != null)
			{
				mailer.setBody(mailBody);
			}
			
			// When no HTML attachments were set, exactly one file is attached, and any exception
			// while obtaining it aborts the send.
			if (!bSendHTMLAttachment)
			{
				try
				{
					File[] fileList = new File[1];
					File attachFile = getAttachmentFile(report);
					
					fileList[0] = attachFile;
					
					mailer.setAttachments(fileList);
				} catch (Exception e2)
				{
					AbstractApplication
							.log(Level.SEVERE, Messages.getString(mStrBundle, "zip.error"), e2);
					mLogger.log(2, 0, 
							Messages.format(mStrBundle, "emailer.sending.error", report.getReportName(), Messages.getString(mStrBundle, "zip.error") ));
					return;
				}
			}
		}
		
		// The subject is either the report name or the configured email subject, chosen the same
		// way as in sendReport.
		if(report.isReportNameSubject())
			mailer.setSubject(report.getReportName());
		else
			mailer.setSubject(report.getEmailSubject());		
				
		// In deliver, this flag picks sendHtml or sendReport, and curProject is used only to list
		// recipients in log lines.
		deliver(mailer, report, bSendHTMLAttachment, (Project2) p);
	}

	
	/**
	 * Sends the given files and comments to SUPPORT_ADDRESS under the "error" subject. Returns
	 * false when SMTP settings are missing or sending fails. Here the recipient list holds a plain
	 * String rather than EmailDestination objects.
	 */
	public boolean sendWithAttachments(File[] attachments, String comments)
	{
		EmailValidator mailer = createMailer(true);
		if (mailer == null)
		{
			mLogger.log(2, 0, Messages.getString(mStrBundle, "email.error.text") );	
			return false;
		}
		
		ArrayList newTo = new ArrayList();
		newTo.add(SUPPORT_ADDRESS);
		mailer.setRecipients(newTo);		
				
		mailer.setBody(buildFeedbackBody(comments));
						
		mailer.setAttachments(attachments);
		mailer.setSubject(Messages.getString(mStrBundle, "error"));
		
		return sendMessage(mailer);
		
	}
	
	/**
	 * Works like sendWithAttachments but sends only the feedback body, with no files.
	 */
	public boolean sendFeedback(String message)
	{
		EmailValidator mailer = createMailer(true);
		if (mailer == null)
		{
			mLogger.log(2, 0, Messages.getString(mStrBundle, "email.error.text") );	
			return false;
		}
		
		ArrayList newTo = new ArrayList();
		newTo.add(SUPPORT_ADDRESS);
		mailer.setRecipients(newTo);
		
				
		mailer.setBody(buildFeedbackBody(message));
		mailer.setSubject(Messages.getString(mStrBundle, "error"));
				
		return sendMessage(mailer);
	}
	
	/**
	 * Builds plain-text lines: the comments, the license ID for registered installations only, and
	 * the stored email. For example, it gives "Comments: hi\nLicense ID: <id>\nEmail: <email>",
	 * with no newline after the last line.
	 */
	private String buildFeedbackBody(String message)
	{
		String id = null;
		
		if (!FeatureFlags.isUnregistered())
		{
			id = FeatureFlags.getLicenseId();
		}
		
		StringBuffer feedbackBody = new StringBuffer();
		feedbackBody.append("Comments: " + message + "\n");
		if (id != null)
		{
			feedbackBody.append("License ID: " + id + "\n");
		}
		
		feedbackBody.append("Email: " + FeatureFlags.getEmail());
		
		return feedbackBody.toString();		
	}
	
	/**
	 * Joins the recipient addresses with ", ", so three recipients give "a, b, c" with no trailing
	 * separator. Each element must be an EmailDestination for the cast to succeed.
	 */
	private String recipientList(ReportContext report, Project2 curProject)
	{
		StringBuffer buf = new StringBuffer();
		
		ArrayList recipients = collectRecipients(report, curProject);
		int len = recipients.size();
		for (int i=0; i<len; i++)
		{
			EmailDestination curEmail = (EmailDestination)recipients.get(i);
			buf.append(curEmail.getEntry().getAddress());
			if(i<len - 1)
				buf.append(", ");
		}
		
		return buf.toString();
	}
	
	
	/**
	 * This method locks in the SMTP server settings and prepares an email
	 * instance for use.
	 * 
	 * @param attachmentsExpected
	 *            whether the email needs attachments
	 * @return the prepared mailer, or null if the SMTP settings are missing
	 */
	private EmailValidator createMailer(boolean attachmentsExpected)
	{
		ApplicationStorage appStor = Application.GetApplicationStorage();
		String smtpHost = appStor.getString( "SMTPServer", "");
		int smtpPort = appStor.getInt( "SMTPPort", 25);
		String smtpFrom = appStor.getString( "SMTPSender", "");		
		int smtpSecurity = appStor.getInt("Email.Security.Type", 0);
		
		// Host and sender are required, while port defaults to 25 and security type to 0 when
		// unset. A missing host or sender makes this return null.
		if (smtpHost.length() == 0 || smtpFrom.length() == 0)
		{
			// The warning and the preferences display need both a main frame and interactive mode;
			// otherwise the null return happens silently.
			if (UserInterface.getMainFrame() != null)
			{
				if(mbInteractive)
				{
					JOptionPane.showMessageDialog(UserInterface.getMainFrame(),
						Messages.getString(mStrBundle, "email.error.text"),
						Messages.getString(mStrBundle, "warning"),
						JOptionPane.WARNING_MESSAGE);
					
					if(mUI != null)
						mUI.DisplayNewPreferences(1);
				}
			}
			return null;
		}

		// Authentication is applied after construction, so a mailer is returned even when
		// decrypting the password fails.
		EmailValidator mailer = new EmailValidator(smtpHost,
			smtpPort, smtpFrom, attachmentsExpected, smtpSecurity);
		
		// check for authentication settings
		applyAuthentication(mailer);

		return mailer;
	}
	
	/**
	 * Performs the actual send and turns each mail exception into log entries and, where allowed,
	 * dialogs. The HTML path sends the report output page through sendHtml, with the data-file
	 * flag true only for format-2 reports that have data files. The other path calls sendReport,
	 * which skips the intermediate file exactly in the embedded-text case that sendEmail built.
	 */
	private void deliver(EmailValidator mailer, ReportContext report, boolean bSentHTMLAttach, Project2 curProject)
	{
		try
		{	
			// set to HTML if source report was HTML
			if (bSentHTMLAttach)
			{
				String recipLog = report.getRecipientText(true);	
				mailer.sendHtml(report.getOutputPath(), 
						report.hasDataFiles() && report.getFormat() == 2,
						recipLog);
				mLogger.log(0, 0, Messages.format(mStrBundle, "emailer.notify.sent.ok", report.getReportName(), recipientList(report, curProject)));
			}
			else
			{
				boolean includeTextBody = Application.GetApplicationStorage().getBoolean("EmailTextInBody", false);
				
				boolean eliminateIntermediateFile = report.getFormat() == 4
				&& includeTextBody && !report.isCustom();
				
				mailer.sendReport(eliminateIntermediateFile);
				mLogger.log(0, 0, Messages.format(mStrBundle, "emailer.notify.sent.ok", report.getReportName(), recipientList(report, curProject)));
			}
		} catch (AuthenticationFailedException e)
		{
			// This catch and the SendFailedException catch must stay before the MessagingException
			// catch, because both exceptions are MessagingException subclasses.
			AbstractApplication.log(Level.SEVERE, Messages.getString(mStrBundle, "email.auth.error.text"), e);
			mLogger.log(2, 0, 
				Messages.format(mStrBundle, "emailer.sending.error", report.getReportName(), Messages.getString(mStrBundle, "email.auth.error.text") ));
			
			// Here, opening preferences requires mbInteractive as well as a UI instance.
			if(mUI != null && mbInteractive)
				mUI.DisplayNewPreferences(1);
			
		} catch (SendFailedException e)
		{
			// mFailedAddresses is rebuilt before formatting. Each entry becomes " address status",
			// with commas between entries and status looked up in the bundle.
			collectFailedAddresses(e);
			StringBuffer addresses = new StringBuffer();
			if (mFailedAddresses != null && mFailedAddresses.size() > 0)
			{
				for (Iterator iter = mFailedAddresses.iterator(); iter.hasNext();)
				{
					RecipientEntry anEntry = (RecipientEntry)iter.next();
					addresses.append(" ");
					addresses.append(anEntry.address);
					addresses.append(" ");
					addresses.append(Messages.getString(mStrBundle, anEntry.status));
					if (iter.hasNext())
						addresses.append(",");
				}
			}
			String errMsg = Messages.getString(mStrBundle, "email.error.text1") + addresses.toString();
			AbstractApplication.log(Level.INFO, errMsg, e);
			String errText = Messages.format(mStrBundle, "emailer.sending.error", report.getReportName(), errMsg);
			mLogger.log(2, 0, errText);
			
			// Dialogs need interactive mode and Application.ShowUI(). Only invalid and
			// valid-unsent addresses count toward the table decision, not valid-sent ones.
			if (mbInteractive && Application.ShowUI())
			{
				int invalidLen = 0;
				if (e.getInvalidAddresses() != null)
					invalidLen = e.getInvalidAddresses().length;
				
				int validUnsentLen = 0;
				if (e.getValidUnsentAddresses() != null)
					validUnsentLen = e.getValidUnsentAddresses().length;
				
				// if both lists are empty, there is nothing to show in the failure dialog
				if( invalidLen + validUnsentLen == 0 )
				{
					JOptionPane.showMessageDialog( UserInterface.getMainFrame(),
							Messages.getString(mStrBundle, "email.error.unknown"),
							Messages.getString(mStrBundle, "error"),
							JOptionPane.ERROR_MESSAGE);
				}
				else
				{
					// Constructing FailureDialog shows the modal address table at once; after it
					// closes, the report template dialog opens for this report.
					FailureDialog fDialog = new FailureDialog();
					UserInterface ui = (UserInterface)UserInterface.getInstance();
					if (ui != null)
						ui.ShowReportTemplateDialog(report, report.getOutputType());
				}
			}
		} catch (FileNotFoundException e)
		{
			// A missing file is only logged; no dialog is shown.
			String errMsg = Messages.getString(mStrBundle, "email.sending.error") + ". "
					+ Messages.getString(mStrBundle, "custom.report.filenotfound") + " " + e.getMessage();
			AbstractApplication.log(Level.WARNING, errMsg, e);
			
			mLogger.log(2, 0, 
					Messages.format(mStrBundle, "emailer.sending.error", report.getReportName(), errMsg));
			
		} catch (MessagingException e)
		{
			//notify user generically
			String errMsg = Messages.getString(mStrBundle, "email.error.text");
			// Generic failures are logged and, through showWarning, may show a dialog and open
			// preferences.
			AbstractApplication.log(Level.INFO, errMsg, e);
			mLogger.log(2, 0, 
				Messages.format(mStrBundle, "emailer.sending.error", report.getReportName(), errMsg ));
			showWarning(errMsg);
		} catch (UnsupportedEncodingException e)
		{
			// Encoding failures are only logged, without any dialog.
			AbstractApplication.log(Level.SEVERE, Messages.getString(mStrBundle, "email.encoding.error.text"), e);
			mLogger.log(2, 0, 
				Messages.format(mStrBundle, "emailer.sending.error", report.getReportName(), Messages.getString(mStrBundle, "email.encoding.error.text") ));
		}
	}
	
	/**
	 * Shows errMsg and opens preferences only when interactive and a UI instance exists.
	 */
	private void showWarning(String errMsg)
	{
		if(mbInteractive && mUI != null)
		{
			JOptionPane.showMessageDialog(UserInterface.getMainFrame(), 
				errMsg,
				Messages.getString(mStrBundle, "warning"), 
				JOptionPane.WARNING_MESSAGE);
			
			mUI.DisplayNewPreferences(1);
		}
	}
	
	/**
	 * Sends a support message and returns true only on success; every exception path logs and
	 * returns false. Unlike deliver, an authentication failure here opens preferences whenever mUI
	 * exists, regardless of mbInteractive.
	 */
	private boolean sendMessage(EmailValidator mailer)
	{
		try
		{
			mailer.send();
			return true;
		} catch (AuthenticationFailedException e)
		{
			AbstractApplication.log(Level.SEVERE, Messages.getString(mStrBundle, "email.auth.error.text"), e);
			mLogger.log(2, 0, 
				Messages.getString(mStrBundle, "email.auth.error.text") );
			
			if (mUI != null)
				mUI.DisplayNewPreferences(1);
		} catch (MessagingException e)
		{			
			String errMsg = Messages.getString(mStrBundle, "email.error.text");
			AbstractApplication.log(Level.INFO, errMsg, e);
			mLogger.log(2, 0, 
				Messages.getString(mStrBundle, "email.error.text") );
			
			String msgText = e.getMessage();
			// A message containing 552, the SMTP reply code for exceeded storage, shows a size
			// warning instead. The check matches those digits anywhere in the text.
			if (msgText != null && msgText.indexOf("552") != -1)
			{
				JOptionPane.showMessageDialog(UserInterface.getMainFrame(), 
						Messages.getString(mStrBundle, "mail.too.large"));
			}
			else
			{
				showWarning(errMsg);
			}
		} catch (UnsupportedEncodingException e)
		{
			AbstractApplication.log(Level.SEVERE, Messages.getString(mStrBundle, "email.encoding.error.text"), e);
			mLogger.log(2, 0, 
				Messages.getString(mStrBundle, "email.encoding.error.text") );
		}
		return false;
	}
	
	/**
	 * For a non-custom report it uses the output file, or the archive file when the report is
	 * archived; custom reports create their own file through createAttachmentFile. For non-custom
	 * reports only a File object is built, so this method doesn't check that the file exists.
	 */
	private File getAttachmentFile(ReportContext report) throws Exception
	{
		File attachmentFile = null;
		
		if (!report.isCustom())
		{
			String filePath = null;
			if (!report.isArchived())
				filePath = report.getOutputFile();
			else 
				filePath = report.getArchiveFile();
			
			attachmentFile = new File(filePath);
		} 
		else 
		{
			attachmentFile = report.createAttachmentFile();
		}
		
		
		return attachmentFile;
	}
	
	/**
	 * Does nothing unless UseEmailAuth is true; otherwise it sets the user and the password
	 * decrypted from the stored EmailPass. If decryption throws, a warning is logged, the password
	 * stays unset and authentication stays on.
	 */
	private void applyAuthentication(EmailValidator mailer)
	{
		ApplicationStorage appStor = Application.GetApplicationStorage();
		
		/* Configure server authentication */
		boolean authenticate = appStor.getBoolean("UseEmailAuth", false);
		
		if (!authenticate)
			return;
		
		mailer.setAuthenticate(authenticate);
		
		String user = appStor.getString("EmailUser", "");
		mailer.setUser(user);
		String e64pass = appStor.getString("EmailPass", "");
		try
		{
			String decryptedPass = Crypto.decrypt(e64pass);
			mailer.setPassword(decryptedPass);
		} catch (Exception e1)
		{
			AbstractApplication.log(Level.WARNING, Messages.getString(mStrBundle, "decryption.error"), e1);
			mLogger.log(1, 0, 
				Messages.getString(mStrBundle, "decryption.error") );
		}
	}
	
	
	
	/**
	 * Reads the file as UTF-8, line by line, ending each line with Application.LINE_SEPARATOR, so
	 * a file without a final newline gains one. Throws FileNotFoundException for an empty name or
	 * a missing file. Any other error is logged, and the text read up to that point is returned.
	 */
	private String readFileText(String fileName) throws FileNotFoundException
	{
		StringBuffer sBuf = new StringBuffer();
		
		BufferedReader reader = null;
		String oneLine = null;
		if (fileName.length() == 0) throw new FileNotFoundException();
		File file = new File(fileName);
		if(!file.exists())
			throw new FileNotFoundException(fileName);
		
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			
			while( (oneLine = reader.readLine()) != null)
			{
				sBuf.append(oneLine + Application.LINE_SEPARATOR);
			}
		} catch (Exception e)
		{
			String errMsg = Messages.format(mStrBundle, "ioex", fileName);
			AbstractApplication.log(Level.SEVERE, errMsg, e);
			mLogger.log(2, 0, 
				Messages.format(mStrBundle, "emailer.sending.error", fileName , Messages.getString(mStrBundle, "ioex") ));
		} finally
		{
			try
			{
				if( reader != null ) 
					reader.close();
				reader = null;
			} catch (IOException e1)
			{
			}
		}		
		
		return sBuf.toString();
	}

	/**
	 * Replaces mFailedAddresses with one RecipientEntry per address in the exception, ordered
	 * invalid, then valid-unsent, then valid-sent. The status strings are bundle keys looked up
	 * later for display.
	 */
	private void collectFailedAddresses(SendFailedException e)
	{
		mFailedAddresses = new ArrayList();
		
		Address[] invalidAddresses = e.getInvalidAddresses();
		if (invalidAddresses != null)
		{
			for( int i = 0; i < invalidAddresses.length; i++ )
			{
				mFailedAddresses.add(new RecipientEntry(invalidAddresses[i].toString(), "invalid"));
			}
		}
		
		Address[] validAddresses = e.getValidUnsentAddresses();
		if (validAddresses != null)
		{
			for( int i = 0; i < validAddresses.length; i++ )
			{
				mFailedAddresses.add(new RecipientEntry(validAddresses[i].toString(), "valid.unsent"));
			}
		}
		
		Address[] sentAddresses = e.getValidSentAddresses();
		if (sentAddresses != null)
		{
			for( int i = 0; i < sentAddresses.length; i++ )
			{
				mFailedAddresses.add(new RecipientEntry(sentAddresses[i].toString(), "valid.sent"));
			}
		}
	}
	
	/**
	 * Pairs an address string with the resource-bundle key of its delivery status.
	 */
	static class RecipientEntry
	{
		protected String address;
		protected String status;
		
		RecipientEntry( String inAddress,  String inStatus )
		{
			address = inAddress;
			status = inStatus;
		}
	}
	
	/**
	 * A two-column table over a list of RecipientEntry: column 0 shows the address and column 1
	 * the localized status, with localized headers as well.
	 */
	private class EmailTableModel extends AbstractTableModel
	{
		private ArrayList mList;
		private String[] kColumnName = new String[]{
				"address", 
				"status", };
		
		EmailTableModel( ArrayList inList )
		{
			mList = inList;
		}
			
		@Override
		public int getColumnCount()
		{
			return kColumnName.length;
		}

		@Override
		public int getRowCount()
		{
			return mList.size();
		}
		
		public String getColumnName( int col )
		{
			return Messages.getString( mStrBundle, kColumnName[col] );
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnClass(int)
		 */
		@Override
		public Class getColumnClass( int c )
		{
			return String.class;
		}

		@Override
		public Object getValueAt( int row, int col )
		{
			// A null list element gives null in both columns.
			RecipientEntry entry = (RecipientEntry) mList.get( row );
			if( entry == null )
				return null;
			
			// Any column other than 0 is treated as status and looked up straight in the bundle,
			// which throws MissingResourceException for an unknown key.
			if( col == 0 ) // address
				return entry.address;
			
			// status
			return mStrBundle.getString( entry.status );
		}

	}
	
	/**
	 * The constructor shows the error dialog itself, so it blocks until the user closes it and
	 * needs mFailedAddresses filled beforehand.
	 */
	class FailureDialog {
		
		FailureDialog()
		{
			JOptionPane.showMessageDialog(UserInterface.getMainFrame(),
											buildContentPanel(),
											mStrBundle.getString("error"),
											JOptionPane.ERROR_MESSAGE);
		}
		
		private JPanel buildContentPanel()
		{
			JTable table = new JTable(new EmailTableModel(mFailedAddresses));
						
			CustomScrollPane scrollPane = new CustomScrollPane(table);
			// The fixed 300x150 preferred size keeps a long failure list scrollable inside the
			// dialog.
			scrollPane.setPreferredSize(new Dimension(300, 150));
			
			GridBagLayout defaultGBL = new GridBagLayout();
			JPanel contentPanel = new JPanel(defaultGBL);
			contentPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
						
			String labelText = 	DialogBase.SetHTMLTags(mStrBundle.getString("email.error.text1"), false);
						
			JLabel labelLabel = new JLabel( labelText );
			contentPanel.add(labelLabel);
			contentPanel.add(scrollPane);
			
			// Components are added first and constrained afterwards through the layout: the label
			// sits in row 0 and stretches horizontally, and the table sits in row 1 and takes all
			// extra space. Reusing g works because GridBagLayout copies the constraints it is
			// given.
			GridBagConstraints g = new GridBagConstraints();
			g.gridx = 0;
			g.gridy = 0;
			g.weightx = 1.0;
			g.weighty = 0.0;
			g.fill = GridBagConstraints.HORIZONTAL;
			defaultGBL.addLayoutComponent(labelLabel, g);
			
			g.gridx = 0;
			g.gridy = 1;
			g.weightx = 1.0;
			g.weighty = 1.0;
			g.fill = GridBagConstraints.BOTH;
			defaultGBL.addLayoutComponent(scrollPane, g);
			
			
			return contentPanel;
		}
		
	}

}
