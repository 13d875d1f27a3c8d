/*
 * Builds a Swing panel for writing and sending one email: a sender combo filled from the project's
 * email accounts, To, CC and BCC fields, a subject, a message area and a quick-text popup.
 * Pressing send starts a GroupThread that reads the selected EmailAccount, builds a Mailer with
 * recipients split from the three fields on ";", and sends. On success it shows a status text,
 * saves CC and BCC history to application storage, stores an EmailMessage in the sent folder,
 * hides the parent frame and notifies the application; on failure it shows an error dialog. CC/BCC
 * visibility, their last values and their history lists persist in application storage.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.QuickTextManager;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.ReportHtmlHelper;
import com.evdevel.util.address.MailAddress;
import com.evdevel.util.mail.Mailer;
import com.evdevel.util.mail.Recipient;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.mail.Message;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Every input component is a field because the layout builders, the send path and the history
 * actions all read the same instances; the constructor must create them before BuildPanel places
 * them.
 */
public class ComposeEmail extends JPanel{

    private JComboBox mFrom;
    private JTextField mTo;
    private JTextField mSubject;
    private JTextArea mMessage;
    private JLabel mLblCC, mLblBCC;
    private JTextField mCC;
    private JTextField mBCC;
    private JPanel mBCCPanel, mCCPanel;
    private JButton mQuickText;
    private JButton mSend;

    /**
     * The history keys hold tab-separated lists of earlier CC or BCC values, while the kLast keys
     * hold only the value from the last successful send, used to prefill the fields.
     */
    private static final String kCCHistoryKey = "CCComposerHistory.UIComposer";
    private static final String kBCCHistoryKey = "BCCComposerHistory.UIComposer";
    private static final String kHistorySplitter = "\t";
    private static final String kLastCC = "LastCCPref.UIComposer";
    private static final String kLastBCC = "LastBCCPref.UIComposer";
    /**
     * History entries longer than this are shown as their first 47 characters plus "...", 50
     * characters in total; the item's tooltip keeps the full text.
     */
    private static final int kMaxHistoryPopupLen = 50;
    /**
     * Storage key for whether the CC and BCC rows are shown; read with a default of false, so they
     * start hidden.
     */
    private static final String kCCandBCCVisible = "EmailComposer.CCandBCCVisible.UIComposer";
    
	private AbstractProject mProject;
	/**
	 * Hidden after a successful send, and passed as owner to the quick-text popup.
	 */
	private JFrame mParentFrame;

	public ComposeEmail(AbstractProject project, JFrame frmParent) {
		mParentFrame = frmParent;
		mProject = project;	

        mSend = new JButton(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/compose.png")));
        mSend.setToolTipText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"button.send"));
        mSend.setFocusable(false);
        mSend.setContentAreaFilled(false);

        mFrom = new JCombo();
		mTo = new JTextField();
        mCC = new JTextField();
        // Prefilled from the value saved after the last successful send, or empty if none was
        // saved.
        mCC.setText(AbstractApplication.GetApplicationStorage().getString(kLastCC, ""));
        mBCC = new JTextField();
        mBCC.setText(AbstractApplication.GetApplicationStorage().getString(kLastBCC, ""));

		// Needs mFrom and mProject already set, so it runs after both are assigned.
		FillFromPreferences();

		mSubject = new JTextField();
		AbstractUserInterface.installUndoRedo(mSubject);

		mMessage = new JTextArea();
		mMessage.setWrapStyleWord(true);
		mMessage.setLineWrap(true);
		AbstractUserInterface.installUndoRedo(mMessage);
        mQuickText = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"quick.text"));
        mQuickText.setToolTipText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "quick.text.tooltip"));
        mQuickText.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // The popup is rebuilt on each click and shown just below the button; it acts on
                // mMessage.
                JPopupMenu quickTextPopup = QuickTextManager.GetQuickTextPopup(mMessage, mProject, mParentFrame);
                quickTextPopup.show(mQuickText, 0, mQuickText.getHeight() );
            }
        });
		// Sending runs through SendMailListener, which moves the work off the event thread.
		mSend.addActionListener(new SendMailListener());

		// Runs last because the layout builders add the components created above, and
		// GetUpperPanel calls ShowCCandBCC, which needs mCC and mBCC.
		BuildPanel();
	}

	private void BuildPanel()
	{
		setLayout(new BorderLayout(3,3));

		add(GetMessagePanel(), BorderLayout.CENTER);
		add(GetUpperPanel(), BorderLayout.NORTH);
	}

	private JPanel GetMessagePanel()
	{
		JPanel result = new JPanel(new BorderLayout(3,3));
        JPanel quickTextPanel = new JPanel(new BorderLayout(3,3));

        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
        buttonsPanel.add(mQuickText);

        quickTextPanel.add(buttonsPanel, BorderLayout.WEST);
        result.add(quickTextPanel, BorderLayout.NORTH);

		result.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "message")));

		result.add(new JScrollPane(mMessage), BorderLayout.CENTER);
        result.add(GetSend(), BorderLayout.SOUTH);
		return result;
	}

    private JPanel GetSend()
	{
		JPanel result = new JPanel(new BorderLayout(3,3));

        JPanel buttonsPanel = new JPanel(new FlowLayout());

        buttonsPanel.add(mSend);

        result.add(buttonsPanel, BorderLayout.WEST);
		return result;
	}

	private JPanel GetUpperPanel()
	{
		// Two-column grid: labels in column 0 anchored east with no weight, fields in column 1
		// with weightx 1.0 so they take the extra width. Rows in order are sender, To, CC, BCC and
		// subject, each advanced by gridy++.
		JPanel result = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(3,3,3,3);

		result.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "backup.start")), gbc);

		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		result.add(mFrom, gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0;
		gbc.gridy++;
		gbc.gridx = 0;
		result.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "backup.stop") + ":"), gbc);
		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;


        JPanel toFieldPanel = new JPanel(new BorderLayout(3,0));
        toFieldPanel.add(mTo, BorderLayout.CENTER);
        // Shared 16x16 size for both history buttons.
        Dimension dim = new Dimension(16,16);

        final JToggleButton bccToggle = new JToggleButton(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/copy-mail.png")));
        bccToggle.setFocusable(false);
        // Restores the last stored visibility so the toggle and the rows open in the same state
        // the user left them.
        boolean showCCandBCC = AbstractApplication.GetApplicationStorage().getBoolean(kCCandBCCVisible, false);
        bccToggle.setSelected(showCCandBCC);
        // The tooltip lists the CC and BCC text as it is now; it is rebuilt on every toggle so
        // later edits show up there.
        bccToggle.setToolTipText("<html><body><b>" +
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "show.hide.bcc") +
                "</b><br>" +
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "contact.history.cc") +
                ": " +
                mCC.getText() + "<br>" +
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "contact.history.bcc") +
                ": " +
                mBCC.getText() +
                "</body></AbstractApplication>");

        bccToggle.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // ShowCCandBCC also writes the new state to storage, so the toggle needs no
                // separate save.
                ShowCCandBCC(bccToggle.isSelected());
                bccToggle.setToolTipText("<html><body><b>" +
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "show.hide.bcc") +
                        "</b><br>" +
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "contact.history.cc") +
                        ": " +
                        mCC.getText() + "<br>" +
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "contact.history.bcc") +
                            ": " +
                            mBCC.getText() +
                        "</body></html>");
            }
        });

        // On Windows the toggle is pinned to 24x22 through all four size setters, so the layout
        // cannot stretch or shrink it.
        if(OsDetector.isWindows()){
            bccToggle.setMinimumSize(new Dimension(24, 22));
            bccToggle.setMaximumSize(new Dimension(24, 22));
            bccToggle.setPreferredSize(new Dimension(24, 22));
            bccToggle.setSize(new Dimension(24, 22));
        }

        JPanel p1 = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
        p1.add(bccToggle);
        toFieldPanel.add(p1, BorderLayout.EAST);

		result.add(toFieldPanel, gbc);
        mLblCC = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "contact.history.cc") + ":");
        mLblBCC = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "contact.history.bcc") + ":");

        mBCCPanel = new JPanel(new BorderLayout(3,0));

        // Bound to the BCC history key and field, so picking an entry replaces the BCC text; the
        // CC button below is built the same way.
        JButton bccHistory = new JButton(new HistoryAction(kBCCHistoryKey, kHistorySplitter, mBCC));
        bccHistory.setRolloverEnabled(true);
        bccHistory.setFocusable(false);
        bccHistory.setRolloverIcon(QuickActionsPanel.kRolloverDownArrow);
        bccHistory.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        bccHistory.setMargin(new Insets(1, 1, 1, 1));
        bccHistory.setBorder(BorderFactory.createEmptyBorder());
        bccHistory.setSize(dim);
        bccHistory.setPreferredSize(dim);
        bccHistory.setContentAreaFilled(false);
        mBCCPanel.add(mBCC, BorderLayout.CENTER);
        mBCCPanel.add(bccHistory, BorderLayout.EAST);

        JButton ccHistory = new JButton(new HistoryAction(kCCHistoryKey, kHistorySplitter, mCC));
        ccHistory.setRolloverEnabled(true);
        ccHistory.setFocusable(false);
        ccHistory.setRolloverIcon(QuickActionsPanel.kRolloverDownArrow);
        ccHistory.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        ccHistory.setMargin(new Insets(1, 1, 1, 1));
        ccHistory.setPreferredSize(dim);
        ccHistory.setSize(dim);
        ccHistory.setBorder(BorderFactory.createEmptyBorder());
        ccHistory.setContentAreaFilled(false);
        mCCPanel = new JPanel(new BorderLayout(3,0));
        mCCPanel.add(mCC, BorderLayout.CENTER);
        mCCPanel.add(ccHistory, BorderLayout.EAST);


        gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0.0;
		gbc.gridy++;
		gbc.gridx = 0;
        result.add(mLblCC, gbc);
		gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        result.add(mCCPanel, gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0.0;
		gbc.gridy++;
		gbc.gridx = 0;
		result.add(mLblBCC, gbc);
		gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        result.add(mBCCPanel, gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0;
		gbc.gridwidth = 1;
		gbc.gridy++;
		gbc.gridx = 0;
		result.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "subject")), gbc);
		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		result.add(GetSubjectPanel(), gbc);
        // Applied only once the CC and BCC panels and labels exist, since ShowCCandBCC sets their
        // visibility; it also writes the flag back to storage.
        ShowCCandBCC(showCCandBCC);
		return result;
	}

    /**
     * Shows or hides the field, its wrapping panel and its label for both CC and BCC together,
     * then stores the flag under kCCandBCCVisible so the next composer opens the same way.
     */
    public void ShowCCandBCC(boolean show) {
        mCC.setVisible(show);
        mCCPanel.setVisible(show);
        mLblCC.setVisible(show);
        mBCC.setVisible(show);
        mBCCPanel.setVisible(show);
        mLblBCC.setVisible(show);

        AbstractApplication.GetApplicationStorage().setBoolean(kCCandBCCVisible, show);
    }

    public JPanel GetSubjectPanel()
	{
		JPanel result = new JPanel(new BorderLayout(3,0));

		result.add(mSubject, BorderLayout.CENTER);

		return result;
	}

	/**
	 * Adds to the combo in order: the project's account, its default account, then each account
	 * from getEmailAccounts. Any account whose account name or user name is empty is skipped.
	 * Nothing checks for duplicates, so an account returned by more than one of these calls is
	 * listed more than once. The first item added becomes the initial selection.
	 */
	private void FillFromPreferences()
	{
        mFrom.removeAllItems();
		EmailAccount emailAccount = mProject.getEmailAccount();

        if(emailAccount != null) {
            if (ReportHtmlHelper.isNotEmpty(emailAccount.getAccountName()) && ReportHtmlHelper.isNotEmpty(emailAccount.getUserName())) {
                mFrom.addItem(emailAccount);
            }
        }

        EmailAccount defaultAccount = mProject.getDefaultEmailAccount();
        if(defaultAccount != null) {
            if (ReportHtmlHelper.isNotEmpty(defaultAccount.getAccountName()) && ReportHtmlHelper.isNotEmpty(defaultAccount.getUserName())) {
                mFrom.addItem(defaultAccount);
            }
        }

        EmailAccount[] accounts = mProject.getEmailAccounts();
        if(accounts != null) {
            for(int index=0; index<accounts.length;index++) {
                if (ReportHtmlHelper.isNotEmpty(accounts[index].getAccountName()) && ReportHtmlHelper.isNotEmpty(accounts[index].getUserName())) {
                    mFrom.addItem(accounts[index]);
                }
            }
        }
        mFrom.revalidate();
        mFrom.repaint();
	}

    /**
     * True when at least one account passed the filter in FillFromPreferences; without one,
     * SendMail stops with a "no sender" error.
     */
    public boolean HasAnyEmailsConfigured()
    {
        return mFrom.getItemCount() > 0;
    }

	public String GetSubject()
	{
		return mSubject.getText();
	}

	public String GetMessage()
	{
		return mMessage.getText();
	}

	public void SetSubject(String subject)
	{
		mSubject.setText(subject);
	}

	public void SetMessage(String msg)
	{
		mMessage.setText(msg);
		// Moves the caret to the start so a long preset message is shown from its top.
		mMessage.setCaretPosition(0);
	}

	public void SetTo(String to)
	{
		mTo.setText(to);
	}

	/**
	 * Sending runs on a GroupThread so the mail call does not hold the event thread that delivered
	 * the click.
	 */
	class SendMailListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			new GroupThread() {
				public void run() {
					SendMail();
				}
			}.start();
		}

	}

	/**
	 * Reads the sender from the combo, sends, then branches on the outcome; all field values are
	 * read at send time.
	 */
	private void SendMail()
	{

		EmailAccount emailAccount = (EmailAccount) mFrom.getSelectedItem();
        if(emailAccount == null)
        {
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "mail.no.sender"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

		String from = emailAccount.getUserName();
		int port = emailAccount.getPort();
		String host = emailAccount.getAccountName();
		int timeout = emailAccount.getTimeout();

		// Sender, port, host and timeout all come from the selected account.
		Mailer mailer = new Mailer(from, port, host, false, timeout);
		boolean auth = emailAccount.isUseSsl();
		// Auth and credentials are set only when the account's isUseSsl flag is true; otherwise
		// the mailer keeps its defaults.
		if(auth)
		{
			mailer.setUseAuth(auth);
			mailer.setUsername(emailAccount.getHost());
			mailer.setPassword(emailAccount.getMailboxName());
		}
			
		// Recipients go in as all To entries, then CC, then BCC, each tagged with its
		// RecipientType string.
		ArrayList recs = new ArrayList();
		recs.addAll(GetToRecipients());
        recs.addAll(GetCCRecipients());
        recs.addAll(GetBCCRecipients());
		mailer.setRecipients(recs);

		mailer.setSubject(mSubject.getText());
		// The message text is passed as the HTML body exactly as typed.
		mailer.setHtmlBody(mMessage.getText());

		// The result turns false only when sendMessage throws; the exception is logged and the
		// user sees the generic failure dialog.
		boolean result = true;
		try
		{
			mailer.sendMessage(true);
		}
		catch(Exception e)
		{
			AbstractApplication.log(java.util.logging.Level.INFO, "Failed to send test email", e);
			result = false;
		}

		if( result )
		{
            EmailMessage message = new EmailMessage();
            // The id is the current time in milliseconds, as a string.
            message.setMessageId("" + System.currentTimeMillis());

            message.setFrom(host);
            message.setTo(mTo.getText());
            message.setCc(mCC.getText());
            message.setPriority(mBCC.getText());
            // The body is stored as lines split on "\n", so "a\nb" becomes ["a", "b"].
            message.setBody(mMessage.getText().split("\n"));
            message.setSubject(mSubject.getText());
            // The send date is kept as a Julian day plus seconds since midnight.
            message.setJulianDay(new JulianDay().GetJulianDay());
            message.setTimeSeconds(GetCurrentTimeInSeconds());

            // A separate thread shows the "email.sent" status for 3 seconds and then sets the "ds"
            // text, so the send thread does not wait on the pause; an interrupt just ends the wait
            // early.
            new GroupThread(){

                public void run() {
                    AbstractUserInterface.getStatusLogHandler().setCurrentText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.sent"));
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                    AbstractUserInterface.getStatusLogHandler().setCurrentText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"ds"));

                }

            }.start();

            // History is saved only after a successful send, so addresses from failed attempts
            // never enter the history or the prefill.
            SaveBCCHistory();

            SaveCCHistory();


            try
            {
                // A failure to store the sent copy is only logged; the frame still closes and the
                // sent notification still fires.
                MailFolder sent = MailFolder.getSentFolder();

                EmailStore.storeEmail(sent, message);
            }
            catch(Exception e1)
            {
                AbstractApplication.log(java.util.logging.Level.INFO, "Could not store sent email", e1);
            }
            mParentFrame.setVisible(false);
            AbstractApplication.NotifyEmailSent();
		} else
		{
            // The failure dialog is posted to the event thread because this method runs on a
            // worker thread.
            SwingUtilities.invokeLater(new Runnable(){

                public void run() {
                    JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"test.fail.email"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"error"), JOptionPane.ERROR_MESSAGE);
                }

            });
		}
	}

    /**
     * Trims the whole field, then splits on ";". The parts are passed to setAddress untrimmed, so
     * "a@x; b@y" yields " b@y" with its leading space, and "a;;b" yields an entry with an empty
     * address. A trailing ";" adds nothing, because split drops trailing empty strings. An empty
     * field gives an empty Vector.
     */
    private Vector GetCCRecipients()
    {
        String emails = mCC.getText().trim();
        Vector result = new Vector();

        if(emails.length() == 0)
            return result;

        String[] parts = emails.split(";");

        for(int i = 0; i < parts.length; i++)
        {
            MailAddress address = new MailAddress();
            address.setAddress(parts[i]);
            result.add(new Recipient(address, Message.RecipientType.CC.toString()));
        }

        return result;

    }

    /**
     * Same parsing as GetCCRecipients, tagged as BCC.
     */
    private Vector GetBCCRecipients()
    {
        String emails = mBCC.getText().trim();
        Vector result = new Vector();

        if(emails.length() == 0)
            return result;

        String[] parts = emails.split(";");

        for(int i = 0; i < parts.length; i++)
        {
            MailAddress address = new MailAddress();
            address.setAddress(parts[i]);
            result.add(new Recipient(address, Message.RecipientType.BCC.toString()));
        }

        return result;

    }



	/**
	 * Same parsing as GetCCRecipients, tagged as TO.
	 */
	private Vector GetToRecipients()
	{
		String emails = mTo.getText().trim();
		Vector result = new Vector();

        if(emails.length() == 0)
            return result;

        String[] parts = emails.split(";");

        for(int i = 0; i < parts.length; i++)
        {
            MailAddress address = new MailAddress();
            address.setAddress(parts[i]);
            result.add(new Recipient(address, Message.RecipientType.TO.toString()));
        }

		return result;
	}
     /**
      * Stores the CC text as the last value and adds it to the CC history.
      */
     private void SaveCCHistory()
     {
         SaveHistoryString(kCCHistoryKey, kHistorySplitter, mCC, kLastCC);
     }

     private void SaveBCCHistory()
     {
         SaveHistoryString(kBCCHistoryKey, kHistorySplitter, mBCC, kLastBCC);
     }
     /**
      * Rebuilds the history: trimmed, non-empty, unique entries in stored order, with the current
      * field value appended. The result is written back with a trailing splitter, e.g. "a\tb\t".
      * If the value is already present, it is saved under lastKey and the history is left as it
      * is.
      */
     private void SaveHistoryString(String key, String splitter, JTextComponent comp, String lastKey)
     {
         String list = AbstractApplication.GetApplicationStorage().getString(key, "");
         // The splitter is a regex argument to split; a tab matches itself, and the trailing empty
         // string left by the stored trailing tab is dropped.
         String[] parts = list.split(splitter);
         Vector v = new Vector();

         for(int i = 0; i < parts.length; i++)
         {
             String s = parts[i].trim();
             if(s.length() == 0)
                 continue;
             if(v.contains(s))
                 continue;
             v.add(s);
         }

         String message = comp.getText();
         message = message.trim();

         // Saved before the duplicate check, so the prefill updates even when the history stays
         // unchanged. An empty value is also appended to the history, adding one extra tab, but it
         // is filtered out as an empty part when read back.
         AbstractApplication.GetApplicationStorage().setString(lastKey, message);
         if(v.contains(message))
             return;
         v.add(message);
         StringBuffer sb = new StringBuffer();

         for(int i = 0; i < v.size(); i++)
         {
             String s = (String)v.elementAt(i);
             sb.append(s).append(splitter);
         }

         AbstractApplication.GetApplicationStorage().setString(key, sb.toString());
     }


      /**
       * Parses a stored history with the same trim, skip-empty and skip-duplicate rules as
       * SaveHistoryString, without adding anything. A missing key reads as "", which splits to one
       * empty part and so gives an empty Vector.
       */
      private Vector GetHistoryList(String key, String splitter)
      {
          String list = AbstractApplication.GetApplicationStorage().getString(key, "");
          String[] parts = list.split(splitter);
          Vector v = new Vector();

          for(int i = 0; i < parts.length; i++)
          {
              String s = parts[i].trim();
              if(s.length() == 0)
                  continue;
              if(v.contains(s))
                  continue;
              v.add(s);
          }

          return v;
      }


     private int GetCurrentTimeInSeconds()
     {
         GregorianCalendar now = new GregorianCalendar();
         // Seconds since local midnight; for 14:05:09 this gives 60 * (60 * 14 + 5) + 9 = 50709.
         return 60 * (60 * now.get(Calendar.HOUR_OF_DAY)  + now.get(Calendar.MINUTE)) + now.get(Calendar.SECOND);
     }

      /**
       * Action for the small arrow buttons: on each click it reads the history from storage again
       * and lists it in a popup, so entries saved during this session show up.
       */
      class HistoryAction extends  AbstractAction
      {
          private String mKey;
          private String mSplitter;
          private JTextComponent mTextComponent;

          public HistoryAction(String key, String splitter, JTextComponent textComp)
          {
              mKey = key;
              mSplitter = splitter;
              mTextComponent = textComp;

              putValue(SHORT_DESCRIPTION, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "history"));
              putValue(SMALL_ICON, QuickActionsPanel.kDownArrow);
          }
          public void actionPerformed(ActionEvent e) {

              final JButton source = (JButton) e.getSource();
              JPopupMenu popup = new JPopupMenu();

              Vector values = GetHistoryList(mKey, mSplitter);

              // With no history, the popup holds one "empty" item with no listener, so choosing it
              // does nothing.
              if(values.size() == 0)
              {
                  popup.add(new JMenuItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "empty")));
              } else
              {
                  for (int i = 0; i < values.size(); i++) {
                      final String txt = (String)values.get(i);

                      String menuText = txt;

                      if(menuText.length() > kMaxHistoryPopupLen)
                          menuText = menuText.substring(0,kMaxHistoryPopupLen - 3) + "...";

                  	  JMenuItem item = new JMenuItem(menuText);
                      
                      item.setToolTipText(txt);
                  	  item.addActionListener(new ActionListener()
                  	  	{
              			public void actionPerformed(ActionEvent e)
              				{
                                // Replaces the field's whole text rather than appending to it.
                                mTextComponent.setText(txt);                               
              				}
                  	  	});
                      popup.add(item);
                  }
              }
              int x=0;
              int y=source.getHeight();
              // Opens the popup just below the button that was clicked.
              popup.show(source, x, y);
          }
      }

   }
