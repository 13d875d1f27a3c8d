/*
 * Builds a Swing panel for writing and sending an email, with a sender combo filled from the
 * project's accounts, To/CC/BCC fields, a subject, a body, a quick-text button and a send button.
 * A click on send starts a BackgroundTask that runs SendMail. SendMail configures an
 * EmailValidator from the selected account, collects recipients from the three fields split on
 * ";", and sends. On success it stores an EmailMessage through MailStore, saves the CC/BCC history
 * and last values in application storage, and hides the parent frame. The tab-separated history
 * strings in storage are written by SaveHistoryString and read back by GetHistoryList for the
 * HistoryAction popups.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.project.Project2;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.QuickTextManager;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.evdevel.util.StringUtil;
import com.evdevel.util.addressbook.AddressBookEntry;
import com.evdevel.util.validation.EmailDestination;
import com.evdevel.util.validation.EmailValidator;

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
import java.util.logging.Level;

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
 * This class represents GUI functionality of mail composer 
 */
public class ComposeEmail extends JPanel
{
	/**
	 * Constructor
	 */
	public ComposeEmail(Project2 iProject, final JFrame iParentFrame)
	{	
		// mProject must be set before FillFromPreferences below, which reads the accounts from it.
		mParentFrame = iParentFrame;
		mProject = iProject;
	
		// The icon is loaded through the system class loader, so the image must be on the
		// classpath at this path.
		mSend = new JButton(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/compose.png")));
		mSend.setToolTipText(Messages.getMessage(AbstractApplication.GetResourceBundle(),"button.send"));
		mSend.setFocusable(false);
		
		// Only the icon is painted, with no button background.
		mSend.setContentAreaFilled(false);
	    
		mFrom = new JComboBox();
		
		mTo = new JTextField();
		mCC = new JTextField();
		// CC and BCC start with the last values that SaveHistoryString stored under kLastCC and
		// kLastBCC after the previous successful send, or empty if none.
		mCC.setText(AbstractApplication.GetApplicationStorage().getString(kLastCC,""));
		mBCC = new JTextField();
		mBCC.setText(AbstractApplication.GetApplicationStorage().getString(kLastBCC,""));
		
		// Runs after mFrom exists, because it clears and refills that combo.
		FillFromPreferences();
		
		mSubject = new JTextField();
		AbstractUserInterface.installUndoRedo(mSubject);
		
		mMessage = new JTextArea();
		mMessage.setWrapStyleWord(true);
		mMessage.setLineWrap(true);
		
		AbstractUserInterface.installUndoRedo(mMessage);
		
		mQuickText = new JButton(Messages.getMessage(AbstractApplication.GetResourceBundle(),"quick.text"));
		mQuickText.setToolTipText(Messages.getMessage(AbstractApplication.GetResourceBundle(),"quick.text.tooltip"));
		// A new popup is built on every click, aimed at mMessage, and shown directly under the
		// button.
		mQuickText.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JPopupMenu pop = QuickTextManager.GetQuickTextPopup(mMessage, mProject, iParentFrame);
				pop.show(mQuickText,0,mQuickText.getHeight());
			}
		});
		
		// The listener runs SendMail on a BackgroundTask rather than directly in the click
		// handler.
		mSend.addActionListener(new SendMailListener());
		  
		// Runs last because the layout methods add every field created above; a field still null
		// here would fail when added.
		BuildPanel();
	}
	/**
	 * builds panel
	 *
	 */
	private void BuildPanel()
	{
		setLayout(new BorderLayout(3,3));
		
		// CENTER gives the message area all extra height; the header fields stay at their
		// preferred height in NORTH.
		add(GetMessagePanel(),BorderLayout.CENTER);
		add(GetUpperPanel(),BorderLayout.NORTH);
	}
	/**
	 * returns message panel
	 * @return JPanel
	 */
	private JPanel GetMessagePanel()
	{
		JPanel messagePanel = new JPanel(new BorderLayout(3,3));
		
		JPanel panelUp = new JPanel(new BorderLayout(3,3));
		JPanel panelUpPadder = new JPanel(new FlowLayout(FlowLayout.LEFT,3,0));
		panelUpPadder.add(mQuickText);
		panelUp.add(panelUpPadder,BorderLayout.WEST);
		
		messagePanel.add(panelUp,BorderLayout.NORTH);
		messagePanel.setBorder(BorderFactory.createTitledBorder(Messages.getMessage(AbstractApplication.GetResourceBundle(),"message")));
		
		messagePanel.add(new JScrollPane(mMessage),BorderLayout.CENTER);
		messagePanel.add(GetSend(),BorderLayout.SOUTH);
		
		return messagePanel;
	}
	/**
	 * returns send button on proper position
	 * @return JPanel
	 */
	private JPanel GetSend()
	{
		// The FlowLayout padder in WEST keeps the send button at its preferred size at the left
		// edge instead of stretching it.
		JPanel panel 	= new JPanel(new BorderLayout(3,3));
		JPanel padder 	= new JPanel(new FlowLayout());
		padder.add(mSend);
		panel.add(padder,BorderLayout.WEST);
		
		return panel;
	}
	/**
	 *  returns panel with all fields (from to subject etc i.e upper part)
	 * @return JPanel
	 */
	private JPanel GetUpperPanel() 
	{	
		// Two-column grid: column 0 holds right-aligned labels with weightx 0, and column 1 holds
		// fields that take all extra width with weightx 1. Rows go sender, To, CC, BCC, subject.
		// One constraints object is reused, so each row resets fill, anchor and weightx before
		// adding its label.
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints  constraints = new GridBagConstraints();
		constraints.fill	 	= GridBagConstraints.NONE;
		constraints.anchor 	= GridBagConstraints.EAST;
		constraints.gridx 	= 0;
		constraints.gridy 	= 0;
		constraints.insets 	= new Insets(3, 3, 3, 3);
		
		panel.add(new JLabel(Messages.getMessage(AbstractApplication.GetResourceBundle(),"backup.start")), constraints);
		constraints.gridx = 1;
		constraints.fill	 	= GridBagConstraints.HORIZONTAL;
		constraints.anchor 	= GridBagConstraints.WEST;
		constraints.weightx = 1.0;
		panel.add(mFrom,constraints);
		
	
		constraints.fill	 	= GridBagConstraints.NONE;
		constraints.anchor 	= GridBagConstraints.EAST;
		constraints.weightx = 0.0;
		
		constraints.gridy++;
		constraints.gridx = 0;
		panel.add(new JLabel(Messages.getMessage(AbstractApplication.GetResourceBundle(),"backup.stop")+":"),constraints);
		constraints.gridx = 1;
		constraints.fill		= GridBagConstraints.BOTH;
		constraints.anchor 	= GridBagConstraints.WEST;
		constraints.weightx	= 1.0;
		
		JPanel  toPanel = new JPanel(new BorderLayout(3,0));
		toPanel.add(mTo,BorderLayout.CENTER);
		
		Dimension smallIconDimension = new Dimension(16, 16);
		JToggleButton ccBccToggle = new JToggleButton(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/copy-mail.png")));
		ccBccToggle.setFocusable(false);
		// Toggle state - show/not show CC and BCC lines
		boolean ccAndBCCVisible = AbstractApplication.GetApplicationStorage().getBoolean("EmailComposer.CCandBCCVisible.UIComposer", false);
		// The toggle starts from the stored visibility, default false. ShowCCandBCC writes the
		// same key, so the choice carries over to the next composer.
		ccBccToggle.setSelected(ccAndBCCVisible);
		// The tooltip shows the CC and BCC text as it is now. After this it is rebuilt only when
		// the toggle is clicked.
		ccBccToggle.setToolTipText("<html><body><b>"
				+ Messages.getMessage(AbstractApplication.GetResourceBundle(),"show.hide.bcc")
				+ "</b><br>"
				+ Messages.getMessage(AbstractApplication.GetResourceBundle(),"contact.history.cc") + ": " + mCC.getText() + "<br>"
				+ Messages.getMessage(AbstractApplication.GetResourceBundle(),"contact.history.bcc") + ": " + mBCC.getText()
				+ "</body></AbstractApplication>");
		ccBccToggle.addActionListener(new ActionListener() 
		{	
			public void actionPerformed(ActionEvent ae) 
			{
				// The toggle's new selected state shows or hides the CC and BCC rows and persists
				// that choice.
				ShowCCandBCC((ccBccToggle.isSelected()));
				ccBccToggle.setToolTipText("<html><body><b>"
						+ Messages.getMessage(AbstractApplication.GetResourceBundle(),"show.hide.bcc")
						+ "</b><br>"
						+ Messages.getMessage(AbstractApplication.GetResourceBundle(),"contact.history.cc") + ": " + mCC.getText() + "<br>"
						+ Messages.getMessage(AbstractApplication.GetResourceBundle(),"contact.history.bcc") + ": " + mBCC.getText()
						+ "</body></html>");
			}
		});
		
		// On large displays all four size hints are pinned to 24x22, so layout managers cannot
		// resize the toggle.
		if (DisplayUtil.isLargeDisplay()) 
		{
			ccBccToggle.setMinimumSize(new Dimension(24, 22));
			ccBccToggle.setMaximumSize(new Dimension(24, 22));
			ccBccToggle.setPreferredSize(new Dimension(24, 22));
			ccBccToggle.setSize(new Dimension(24, 22));
		}
		
		JPanel quickDestinationToggle = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
		quickDestinationToggle.add(ccBccToggle);
		
		toPanel.add(quickDestinationToggle, BorderLayout.EAST);
		
		panel.add(toPanel,constraints);
		
		mLblCC = new JLabel(Messages.getMessage(AbstractApplication.GetResourceBundle(),"contact.history.cc") + ":");
		mLblBCC = new JLabel(Messages.getMessage(AbstractApplication.GetResourceBundle(),"contact.history.bcc") + ":");
		mBCCPanel = new JPanel(new BorderLayout(3, 0));

		// The arrow button opens the stored BCC history; picking an entry replaces the whole text
		// of mBCC.
		JButton bccDestination = new JButton(new HistoryAction(kBCCHistoryKey, kHistorySplitter, mBCC));
		bccDestination.setRolloverEnabled(true);
		bccDestination.setFocusable(false);
		bccDestination.setRolloverIcon(QuickActionsPanel.kRolloverDownArrow);
		bccDestination.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		bccDestination.setMargin(new Insets(1, 1, 1, 1));
		bccDestination.setBorder(BorderFactory.createEmptyBorder());
		bccDestination.setSize(smallIconDimension);
		bccDestination.setPreferredSize(smallIconDimension);
		bccDestination.setContentAreaFilled(false);

		mBCCPanel.add(mBCC, BorderLayout.CENTER);
		mBCCPanel.add(bccDestination, BorderLayout.EAST);
		
		// Same as the BCC button, but bound to the CC history key and mCC.
		JButton ccDestination = new JButton(new HistoryAction(kCCHistoryKey, kHistorySplitter, mCC));
		ccDestination.setRolloverEnabled(true);
		ccDestination.setFocusable(false);
		ccDestination.setRolloverIcon(QuickActionsPanel.kRolloverDownArrow);
		ccDestination.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		ccDestination.setMargin(new Insets(1, 1, 1, 1));
		ccDestination.setPreferredSize(smallIconDimension);
		ccDestination.setSize(smallIconDimension);
		ccDestination.setBorder(BorderFactory.createEmptyBorder());
		ccDestination.setContentAreaFilled(false);
		
		mCCPanel = new JPanel(new BorderLayout(3, 0));
		mCCPanel.add(mCC, BorderLayout.CENTER);
		mCCPanel.add(ccDestination, BorderLayout.EAST);
		
		constraints.fill	 	= GridBagConstraints.NONE;
		constraints.anchor 	= GridBagConstraints.EAST;
		constraints.weightx = 0.0;
		constraints.gridy++;
		constraints.gridx = 0;
		// CC row: a right-aligned label in column 0, and the field-plus-history-button panel
		// stretched horizontally in column 1.
		panel.add(mLblCC,constraints);
		constraints.gridx++;
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		panel.add(mCCPanel,constraints);
		
		constraints.fill	 	= GridBagConstraints.NONE;
		constraints.anchor 	= GridBagConstraints.EAST;
		constraints.weightx = 0.0;
		constraints.gridy++;
		constraints.gridx = 0;
		// BCC row, laid out the same way as the CC row.
		panel.add(mLblBCC,constraints);
		constraints.gridx++;
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		panel.add(mBCCPanel,constraints);
		
				
		constraints.fill	 	= GridBagConstraints.NONE;
		constraints.anchor 	= GridBagConstraints.EAST;
		constraints.weightx = 0.0;
		constraints.gridwidth = 1;
		constraints.gridy++;
		constraints.gridx = 0;
		panel.add(new JLabel(Messages.getMessage(AbstractApplication.GetResourceBundle(),"subject")),constraints);
		constraints.gridx = 1;
		constraints.fill		= GridBagConstraints.BOTH;
		constraints.anchor 	= GridBagConstraints.WEST;
		constraints.weightx	= 1.0;
		
		panel.add(GetSubjectPanel(),constraints);
		
		// Applies the stored visibility only after the rows exist. The call also writes the same
		// value back to storage.
		ShowCCandBCC(ccAndBCCVisible);
		
		return panel;	
	}
	/**
	 * Show or hide CC and BCC email fields
	 * @param iShow - should be visible
	 */
	public void ShowCCandBCC(boolean iShow)
	{
		// The labels and panels are hidden too, so GridBagLayout skips the whole row instead of
		// leaving an empty gap.
		mCC.setVisible(iShow);
		mCCPanel.setVisible(iShow);
		mLblCC.setVisible(iShow);
		mBCC.setVisible(iShow);
		mBCCPanel.setVisible(iShow);
		mLblBCC.setVisible(iShow);
		
		// Every call persists the state, including the initial call from GetUpperPanel.
		AbstractApplication.GetApplicationStorage().putBoolean("EmailComposer.CCandBCCVisible.UIComposer", iShow);
	}
	
	/**
	 * returns subject panel 
	 * @return JPanel
	 */
	public JPanel GetSubjectPanel()
	{
		JPanel panel = new JPanel(new BorderLayout(3,0));
		
		panel.add(mSubject,BorderLayout.CENTER);
		
		return panel;
	}
	/**
	 * fills combo box with the mail accounts of the project
	 */
	private void FillFromPreferences()
	{
		// Accounts are added in order: default, secondary, then each entry of getAccounts(). Each
		// one is kept only if both its protocol and server are non-empty. There is no duplicate
		// check, so an account returned by more than one of these calls is listed more than once.
		mFrom.removeAllItems();
		
		MailAccount2 account = mProject.getDefaultAccount();
		
		if(account != null && StringUtil.isNotEmpty(account.getProtocol()) && StringUtil.isNotEmpty(account.getServer())) 
		{
			mFrom.addItem(account);
		}
		
		account = mProject.getSecondaryAccount();
		
		if(account != null && StringUtil.isNotEmpty(account.getProtocol()) && StringUtil.isNotEmpty(account.getServer())) 
		{
			mFrom.addItem(account);
		}
		
		MailAccount2[] accounts = mProject.getAccounts();
		
		if(accounts != null) 
		{
			for(int i = 0 ; i < accounts.length; i++) 
			{
				if(StringUtil.isNotEmpty(accounts[i].getProtocol()) && StringUtil.isNotEmpty(accounts[i].getServer())) 
				{
					mFrom.addItem(accounts[i]);	
				}
			}
		}
		
		mFrom.revalidate();
		mFrom.repaint();
	}
	/**
	 * Return true if at least one sender account is available
	 */
	public boolean HasAnyEmailsConfigured()
	{
		// True only if FillFromPreferences added at least one account that passed the
		// protocol/server check.
		return mFrom.getItemCount() > 0;
	}
	/**
	 * gets subject
	 * @return String
	 */
	public String GetSubject()
	{
		return mSubject.getText();
	}
	/**
	 * gets message
	 * @return String
	 */
	public String GetMessage()
	{
		return mMessage.getText();
	}
	/**
	 * sets subject
	 * @param sub
	 */
	public void SetSubject(String sub)
	{
		mSubject.setText(sub);
	}
	/**
	 * sets message
	 * @param msg
	 */
	public void SetMessage(String msg)
	{
		mMessage.setText(msg);
		// The caret moves to the start so the view shows the top of a long message rather than its
		// end.
		mMessage.setCaretPosition(0);
	}
	/**
	 * sets target email right filed
	 * @param to
	 */
	public void SetTo(String to)
	{
		mTo.setText(to);
	}

	/**
	 * Items are MailAccount2 objects; SendMail casts the selected item back to that type.
	 */
	private JComboBox mFrom;
	private JTextField mTo;
	private JTextField mSubject;
	private JTextArea mMessage;
	private JLabel mLblCC, mLblBCC;
	private JTextField mCC, mBCC;
	private JPanel mBCCPanel, mCCPanel;

	private JButton mSend,mQuickText;
	
	/**
	 * Storage keys for the CC/BCC history strings, whose entries are each followed by
	 * kHistorySplitter.
	 */
	private final static String kCCHistoryKey = "CCComposerHistory.UIComposer";
	private final static String kBCCHistoryKey = "BCCComposerHistory.UIComposer";
	private final static String kHistorySplitter = "\t";
	/**
	 * Storage keys for the last CC/BCC text. The constructor reads them and SaveHistoryString
	 * writes them.
	 */
	private final static String kLastCC = "LastCCPref.UIComposer";
	private final static String kLastBCC = "LastBCCPref.UIComposer";
	/**
	 * Longer history entries are shown as their first 47 characters plus "...", 50 characters in
	 * total.
	 */
	private final static int kMaxHistoryPopupLen = 50;
	private final static String kCCandBCCVisible = "EmailComposer.CCandBCCVisible.UIComposer";
	
	 
	/**
	 * sends mail
	 *
	 */
	private void SendMail()
	{
		// The selected item is null when the combo is empty, which happens when no account passed
		// the checks in FillFromPreferences.
		MailAccount2 account = (MailAccount2)mFrom.getSelectedItem();
		
		if(account == null) 
		{
			JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), 
					Messages.getMessage(AbstractApplication.GetResourceBundle(),"mail.no.sender"), 
					Messages.getMessage(AbstractApplication.GetResourceBundle(),"error"),
					JOptionPane.ERROR_MESSAGE
			);
			return;
		}
		
		String host = account.getServer();
		int port = account.getPort();
		String protocol = account.getProtocol();
		int timeout = account.getTimeout();
		
		// The validator takes its server settings from the chosen account; the fourth argument is
		// passed as false.
		EmailValidator validator = new EmailValidator(
				host, 
				port, 
				protocol, 
				false,
				timeout // server timeout
		);
		
		boolean auth = account.isAuthRequired();

		// Credentials are passed only for accounts that require authentication.
		if(auth) {
			validator.setAuthRequired(auth);
			validator.setUsername(account.getUsername());
			validator.setPassword(account.getPassword());
		}

		// Recipients are gathered in the order TO, CC, BCC, each tagged with its RecipientType
		// string.
		ArrayList recipients = new ArrayList();
		
		recipients.addAll(GetToRecipients());
		recipients.addAll(GetCCRecipients());
		recipients.addAll(GetBCCRecipients());
		
		validator.setRecipients(recipients);
		validator.setSubject(mSubject.getText());
		validator.setMessage(mMessage.getText());

		boolean testOk = true;
		try 
		{
			// Any exception from send counts as a failure: it is logged, and the error dialog is
			// shown instead of saving anything.
			validator.send(true);
		} 
		catch (Exception e) 
		{
			AbstractApplication.log(Level.INFO, "Failed to send test email", e);
			testOk = false;
		}
		if(testOk) 
		{
			EmailMessage message = new EmailMessage();
			// The id is the current time in milliseconds, written as a decimal string.
			message.setId("" + System.currentTimeMillis());
			message.setProtocol(protocol);
			message.setTo(mTo.getText());
			message.setCc(mCC.getText());
			message.setBcc(mBCC.getText());
			// Splitting on "\n" drops trailing empty lines, as String.split does. For example,
			// "hi\nthere\n\n" becomes ["hi", "there"].
			message.setBodyLines(mMessage.getText().split("\n"));
			message.setSubject(mSubject.getText());
			// The sent time is recorded as a Julian day number plus the seconds since local
			// midnight.
			message.setSentDay(new JulianDay().GetJulianDay());
			message.setSentSeconds(GetCurrentTimeInSeconds());
			
			// The status bar shows the "email.sent" text for about 3 seconds, then switches to the
			// "ds" message. An interrupt only cuts the wait short.
			new BackgroundTask()
			{
				public void run()
				{
					AbstractUserInterface.getSessionInfo().setStatus(Messages.getMessage(AbstractApplication.GetResourceBundle(),"email.sent"));
					try
					{
						Thread.sleep(3000);
					}
					catch(InterruptedException exc){}
					AbstractUserInterface.getSessionInfo().setStatus(Messages.getMessage(AbstractApplication.GetResourceBundle(),"ds"));
				}
			}.start();
			
			// History and last values are saved only after a successful send, so a failed attempt
			// leaves the stored CC/BCC unchanged.
			SaveBCCHistory();
			SaveCCHistory();
			
			try 
			{
				// A storage failure is only logged; the frame is still hidden and the sent
				// notification still fires.
				MailStore.store(MailAccount.getStoreType(), message);
			}
			catch(Exception e) 
			{
				AbstractApplication.log(Level.INFO, "Could not store sent email", e);
			}
			
			// The frame is hidden, not disposed, so its fields keep their contents.
			mParentFrame.setVisible(false);
			
			AbstractApplication.NotifyEmailSent();
		}
		else
		{
			// The failure dialog is posted to the event dispatch thread with invokeLater, since
			// SendMail runs on the background task.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), 
							Messages.getMessage(AbstractApplication.GetResourceBundle(),"fail.email"),
							Messages.getMessage(AbstractApplication.GetResourceBundle(),"error"),
							JOptionPane.ERROR_MESSAGE
					);
				}	
			});
		}
	}
	
	private Vector GetCCRecipients()
	{
		// Each ";"-separated piece becomes one CC destination. The pieces are not trimmed, and
		// inner empty pieces are kept. For example, "a@x; b@y;;" yields "a@x", " b@y"; trailing
		// empty pieces are dropped by split, and an all-blank field yields an empty Vector.
		String text = mCC.getText().trim();
		Vector recipients = new Vector();
		if(text.length() == 0) return recipients;
		
		String[] ccList = text.split(";");
		for(int i=0; i<ccList.length; i++) 
		{
			AddressBookEntry entry = new AddressBookEntry();
			entry.setAddress(ccList[i]);
			EmailDestination destination = new EmailDestination(entry, Message.RecipientType.CC.toString());
			recipients.add(destination);
		}
		return recipients;
	}
	
	private Vector GetBCCRecipients()
	{
		// Same parsing as GetCCRecipients, with the BCC recipient type.
		String text = mBCC.getText().trim();
		Vector recipients = new Vector();
		if(text.length() == 0) return recipients;
		
		String[] ccList = text.split(";");
		for(int i=0; i<ccList.length; i++) 
		{
			AddressBookEntry entry = new AddressBookEntry();
			entry.setAddress(ccList[i]);
			EmailDestination destination = new EmailDestination(entry, Message.RecipientType.BCC.toString());
			recipients.add(destination);
		}
		return recipients;
	}
	
	private Vector GetToRecipients()
	{
		// Same parsing as GetCCRecipients, with the TO recipient type.
		String text = mTo.getText().trim();
		Vector recipients = new Vector();
		if(text.length() == 0) return recipients;
		
		String[] toList = text.split(";");
		for(int i=0; i<toList.length; i++) 
		{
			AddressBookEntry entry = new AddressBookEntry();
			entry.setAddress(toList[i]);
			EmailDestination destination = new EmailDestination(entry, Message.RecipientType.TO.toString());
			recipients.add(destination);
		}
		return recipients;
	}
	
	private void SaveCCHistory()
	{
		// Stores the CC text as a history entry and as the last CC value.
		SaveHistoryString(kCCHistoryKey, kHistorySplitter, mCC, kLastCC);
	}
	
	private void SaveBCCHistory()
	{
		// Stores the BCC text as a history entry and as the last BCC value.
		SaveHistoryString(kBCCHistoryKey, kHistorySplitter, mBCC, kLastBCC);
	}
	
	/**
	 * The history is one string of entries, each followed by iSplitter. Blank and repeated entries
	 * are dropped when it is read back. The whole trimmed field text is one entry, so "a@x;b@y" is
	 * stored as a single item. For example, history "a\tb\t" plus field "c" becomes "a\tb\tc\t".
	 * If the text is already present, the method saves it as the last-used value and returns early
	 * without changing the history. An empty field is stored as "", which is skipped when read back. The history has
	 * no size limit.
	 */
	private void SaveHistoryString(String iKey, String iSplitter, JTextComponent iComponent, String iLastKey)
	{
		String keyHistory = AbstractApplication.GetApplicationStorage().getString(iKey,"");
		String[] existingEntries = keyHistory.split(iSplitter);
		
		Vector existingVec = new Vector();
		
		for(int i = 0; i < existingEntries.length; i++) 
		{
			String mail = existingEntries[i].trim();
			if(mail.length() == 0) continue;
			if(existingVec.contains(mail)) continue;
			
			existingVec.add(mail);
		}
		
		String newEntry = iComponent.getText().trim();
		// The last value is stored before the duplicate check, so a repeated entry still updates
		// the field's prefill for next time.
		AbstractApplication.GetApplicationStorage().putString(iLastKey, newEntry);
		if(existingVec.contains(newEntry)) 
		{
			return;
		}
		
		existingVec.add(newEntry);

		StringBuffer buffer = new StringBuffer();
		
		for(int i = 0; i < existingVec.size(); i++) 
		{
			buffer.append((String)existingVec.elementAt(i));
			buffer.append(iSplitter);
		}
		
		AbstractApplication.GetApplicationStorage().putString(iKey, buffer.toString());
	}
	
	private Vector GetHistoryList(String iKey, String iSplitter)
	{
		// Parses the history the same way SaveHistoryString does: entries are trimmed, blanks are
		// skipped, and only the first of any repeats is kept, in stored order. For example,
		// "a\t\tb\ta\t" gives [a, b].
		String keyHistory = AbstractApplication.GetApplicationStorage().getString(iKey,"");
		String[] existingEntries = keyHistory.split(iSplitter);
		
		Vector existingVec = new Vector();
		
		for(int i = 0; i < existingEntries.length; i++) 
		{
			String mail = existingEntries[i].trim();
			if(mail.length() == 0) continue;
			if(existingVec.contains(mail)) continue;
			
			existingVec.add(mail);
		}
		
		return existingVec;
	}
	
	/**
	 * Ad-hoc action listener for sending e-mail
	 */
	class SendMailListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// Each click starts its own task, so clicking again during a send starts a second,
			// independent SendMail.
			new BackgroundTask()
			{
				public void run()
				{
					SendMail();
				}
			}.start();
		}
	}
	
	/**
	 * A button action that lists the stored history for one key in a popup and copies the chosen
	 * entry into its text component.
	 */
	class HistoryAction extends AbstractAction 
	{
		private String mKey;
		private String mSplitter;
		private JTextComponent mTextComponent;

		public HistoryAction(String iKey, String iSplitter, JTextComponent iTextComponent)
		{
			mKey = iKey;
			mSplitter = iSplitter;
			mTextComponent = iTextComponent;
			
			putValue(SHORT_DESCRIPTION, Messages.getMessage(AbstractApplication.GetResourceBundle(),"history"));
			putValue(SMALL_ICON, QuickActionsPanel.kDownArrow);
		}

		public void actionPerformed(ActionEvent ae)
		{
			// The cast assumes the action is bound to a JButton, as it is for both history buttons
			// in GetUpperPanel.
			JButton source = (JButton)ae.getSource();
			
			JPopupMenu popup = new JPopupMenu();
			
			// History is reread from storage on every click, so entries saved by earlier sends
			// appear without rebuilding the panel.
			Vector emails = GetHistoryList(mKey, mSplitter);
			
			if(emails.size() == 0)
			{
				popup.add(new JMenuItem(Messages.getMessage(AbstractApplication.GetResourceBundle(),"empty")));
			}
			else
			{
				for(int i = 0; i < emails.size(); i++)
				{
					// The untruncated entry is captured for the item's listener and tooltip; only
					// the menu label is shortened.
					final String entry = (String)emails.get(i);
					String text = entry;
					
					// For example, a 60-character entry is shown as its first 47 characters
					// followed by "...".
					if(text.length() > kMaxHistoryPopupLen) text = text.substring(0, kMaxHistoryPopupLen - 3) + "...";
					
					JMenuItem item = new JMenuItem(text);
					item.setToolTipText(entry);
					item.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							mTextComponent.setText(entry);
						}
					});
					popup.add(item);
				}
			}

			// The popup opens directly below the clicked button.
			popup.show(source, 0, source.getHeight());
		}
	}
	
	/**
	 * SendMail hides this frame after a successful send.
	 */
	private JFrame mParentFrame;
	/**
	 * The project supplies the sender accounts and is passed to QuickTextManager.
	 */
	private Project2 mProject;

	/** Get number of seconds since midnight
	 */
	private int GetCurrentTimeInSeconds()
	{
		// The result is hours*3600 + minutes*60 + seconds, built in two steps. For example,
		// 13:05:20 gives 13*60+5 = 785, then 785*60+20 = 47120. The range is normally 0 to 86399.
		GregorianCalendar cal = new GregorianCalendar();
		int min = cal.get(Calendar.MINUTE);
		int totalSec = cal.get(Calendar.HOUR_OF_DAY) * 60 + min;
		totalSec = cal.get(Calendar.SECOND) + totalSec * 60;
		return totalSec;
	}
}
