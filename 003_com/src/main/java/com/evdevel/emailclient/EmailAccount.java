/*
 * Holds one set of mail account settings as plain fields with getters and setters, and labels it
 * for display by its scope. It also offers two static helpers. One sends a test message on a
 * background thread while a wait dialog shows, then closes the dialog and reports the outcome on
 * the Swing event thread. The other turns multi-line error text into HTML for a message dialog.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.PleaseWait;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.address.MailAddress;
import com.evdevel.util.mail.Mailer;
import com.evdevel.util.mail.Recipient;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.mail.Message;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Represents an e-mail account and its server settings.
 * <p>
 * As the SMTP settings of the program (global, project and contact settings, the report e-mailer
 * and the send-mail panel) fill it: getUserName() is the SMTP server, getPort() its port,
 * getAccountName() the sender address, isUseSsl() whether the server needs authentication,
 * getHost() and getMailboxName() the login user and password, and getTimeout() the security mode;
 * ServerEmailAccount.isLeaveOnServer() says a project inherits the global settings.
 */
public class EmailAccount {
	
	/**
	 * Resolved once at class load; toString shows it whenever the account name is null or empty.
	 */
	private static final String notSetText = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.not.set");
	private String accountName;
	private String userName;
	private int port;
	private boolean useSsl;
	private String host;
	private String mailboxName;
	private int timeout;
	/**
	 * One of TYPE_APP, TYPE_CONTACT or TYPE_PROJECT; toString picks its scope label from it.
	 */
	private int accountType;
	public static final int TYPE_APP = 0;
	public static final int TYPE_CONTACT = 1;
	public static final int TYPE_PROJECT = 2;
	
	
	/**
	 * Starts with empty strings rather than null, port 25, timeout 0 and application scope, so
	 * toString and hasAccountName see an unset name.
	 */
	public EmailAccount() {
		super();
		this.accountName = new String();
		this.userName = new String();
		this.port = 25;
		this.useSsl = false;
		this.host = new String();
		this.mailboxName = new String();
		this.timeout = 0;
		this.accountType = TYPE_APP;
	}
	
	public EmailAccount(String accountName, String userName, int port, boolean useSsl, String host, String mailboxName, int timeout, int type) {
		super();
		this.accountName = accountName;
		this.userName = userName;
		this.port = port;
		this.useSsl = useSsl;
		this.host = host;
		this.mailboxName = mailboxName;
		this.timeout = timeout;
		this.accountType = type;
	}
	
	/**
	 * provides info about the scope of this account
	 * @return TYPE_APP, TYPE_PROJECT, TYPE_CONTACT
	 */
	public int getAccountType()
	{
		return accountType;
	}

	
	public String getMailboxName() {
		return mailboxName;
	}
	
	public void setMailboxName(String mailboxName) {
		this.mailboxName = mailboxName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isUseSsl() {
		return useSsl;
	}

	public void setUseSsl(boolean useSsl) {
		this.useSsl = useSsl;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}
		
    @Override
	public String toString() {
    	// Any type other than TYPE_APP or TYPE_CONTACT, TYPE_PROJECT included, gets the project
    	// label.
    	String accountTypeStr = (accountType == TYPE_APP) ? LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.app") : ((accountType == TYPE_CONTACT) ? LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.contact") : LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "prj.email"));
		return (accountName != null && accountName.length() != 0 ? accountName : notSetText) + " (" + accountTypeStr + ")";
	}
    
    public boolean hasAccountName() {
    	return accountName != null && accountName.length() > 0;
    }
    
    /**
     * Sends the message from fromAddress to that same address, so the test needs only one address;
     * the port arrives as text and is parsed on the worker thread.
     */
    public static void sendTestEmail(final String host, final String portText, final String fromAddress, final boolean useAuth, final String username, final String password, final int securityMode, final String subject, JDialog parent) {
    	// With no parent dialog, the main window is handed to the wait dialog instead.
    	final PleaseWait waitDialog = new PleaseWait(parent, (parent == null) ? AbstractUserInterface.getMainWindow() : null, PleaseWait.waitMessage, false, false, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "test.email.pw"), 220, 100);
		waitDialog.showHidingParent();
		new GroupThread() {
			@Override
			public void run()
			{
				// Keeps the wait dialog up for five seconds before sending starts; an interrupt
				// just ends the pause early.
				try {Thread.sleep(5000);} catch(InterruptedException ex){}
				Mailer mailer = new Mailer(host, Integer.parseInt(portText), fromAddress, false, securityMode);
				// Without authentication, no user name or password is given to the mailer.
				if (useAuth) {
					mailer.setUseAuth(useAuth);
					mailer.setUsername(username);
					mailer.setPassword(password);
				}
				MailAddress address = new MailAddress();
				address.setAddress(fromAddress);
				Recipient recipient = new Recipient(address, Message.RecipientType.TO.toString());
				ArrayList<Recipient> recipients = new ArrayList<Recipient>();
				recipients.add(recipient);
				mailer.setRecipients(recipients);
				mailer.setSubject(subject);
				mailer.setHtmlBody(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "test.email.body"));
				// Cleared in the catch block, so the success dialog is posted only when
				// sendMessage returned without throwing.
				boolean ok = true;
				try {
					mailer.sendMessage(true);
				} catch (final Exception ex) {
					AbstractApplication.log(Level.INFO, "Failed to send test email", ex);
					// Dialog work goes through invokeLater because this code runs on the worker
					// thread; the wait dialog is closed before the error is shown.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							String text = LocalizedStrings.format(AbstractApplication.getResourceBundle(), "fail.email", ex);
							String htmlText = EmailAccount.textToHtml(text, true);
							waitDialog.close();
							JOptionPane.showMessageDialog(AbstractUserInterface.getMainWindow(),
									htmlText, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"),
									JOptionPane.ERROR_MESSAGE);
						}
					});
					ok = false;
				}
				if (ok) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							waitDialog.close();
							JOptionPane.showMessageDialog(AbstractUserInterface.getMainWindow(),
									LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "test.email"));
						}
					});
				}
			}
		}.start();
    }
    
    
    /**
     * Splits on newlines, wraps each line (in bold if asked) and ends it with <br>;
     * StringTokenizer drops empty lines, so empty text gives "<html><p></p></html>". Example:
     * "Failed\njavax.mail.X" with bold gives <html><p><b>Failed</b><br><font
     * color='red'><b>javax.mail.X</b><br></font></p></html>.
     */
    public static String textToHtml(String text, boolean bold)
    {
		StringBuilder html = new StringBuilder();
		html.append("<html><p>");
		StringTokenizer stok = new StringTokenizer(text, "\n");
		while(stok.hasMoreTokens()) {
			String part = stok.nextToken();
			// A line naming a javax class starts red text, which runs to the end of the paragraph.
			if (part.indexOf("javax.") != -1)
				html.append("<font color='red'>" );
			if (bold) {
				html.append("<b>").append(part).append("</b>");				html.append("<br>");
			}
			else{
				html.append(part);
				html.append("<br>");
			}
		}
		
		// A single closing tag is added once any red section was opened.
		if( html.indexOf("<font") != -1 )
			html.append("</font>");
		
		html.append("</p></html>");
		
		return html.toString();
    }
    
}
