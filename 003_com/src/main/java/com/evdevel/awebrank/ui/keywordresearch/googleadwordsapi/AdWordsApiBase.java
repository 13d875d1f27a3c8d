/*
 * Stores and reads the Google AdWords API key, account name and password in the application
 * storage for the keyword research providers built on this base. showConfigurationDialog lets the
 * user edit all three and writes them back, with the password encrypted by DesCipher. getApiKey,
 * getAccountName and getAccountPasswordWithWarning read the settings back for a subclass, show a
 * warning over the research tool and return null when a value is missing or empty. The research
 * tool and project passed to the constructor are shared with subclasses, which use the tool as the
 * parent of every dialog.
 */
package com.evdevel.awebrank.ui.keywordresearch.googleadwordsapi;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.keywordresearch.KeywordAPIResearchTool;
import com.evdevel.awebrank.ui.keywordresearch.KeywordResearchProvider;
import com.evdevel.ui.ThemeColors;
import com.evdevel.util.DesCipher;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.UrlOpener;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

public abstract class AdWordsApiBase implements KeywordResearchProvider
{
	protected JTable resultTable;
	/**
	 * Set to false in the constructor and reported by hasUnsavedChanges; this class never assigns
	 * it another value.
	 */
	protected boolean cancelled;
	protected KeywordAPIResearchTool	researchTool;
	protected JButton					searchButton;
	protected Project					project;

	/**
	 * Storage keys for the three settings; the dialog writes them and the getters read them, so a
	 * rename must change both sides together.
	 */
	public static final String			API_KEY_SETTING			= "Google.AdWords.API.Key";
	public static final String			ACCOUNT_NAME_SETTING	= "Google.AdWords.Account.Name";
	public static final String			ACCOUNT_PASSWORD_SETTING= "Google.AdWords.Account.Pass";
	public static final String			ADWORDS_HOME_URL		= "https://adwords.google.com/select/ApiWelcome";
	public static final boolean SANDBOX_ENABLED = false;
	
	public AdWordsApiBase( Project project, KeywordAPIResearchTool tool)
	{
		cancelled = false;
		this.project = project;
		this.researchTool = tool;
	}
	
	/**
	 * Builds and shows the settings dialog, filled from the current storage values; storage
	 * changes only when OK passes every check, and Cancel just hides the dialog.
	 */
	protected void showConfigurationDialog()
	{
		JLabel link = new JLabel(UserInterface.GetSimpleResource("adwords.site"));
		link.setForeground(ThemeColors.darkBlue);
		link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );
		link.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				// Only a left click opens the page, so a right click on the label does nothing.
				if (me.getButton() == MouseEvent.BUTTON1) {
					UrlOpener.openUrlWithOptions(ADWORDS_HOME_URL, false, true);
				}
			}
		});
		String apiKey = Application.GetStorage().getString(API_KEY_SETTING, "");
		final String account = Application.GetStorage().getString(ACCOUNT_NAME_SETTING, "");
		// Passing false reads the password without a warning, so a first-time setup opens quietly;
		// a null result leaves both password fields empty.
		final String pass = getAccountPassword(false);
		
		JLabel accountLabel = new JLabel(UserInterface.GetSimpleResource("adwords.api.account"));
		JLabel passLabel = new JLabel(UserInterface.GetSimpleResource("adwords.api.pass"));
		JLabel keyLabel = new JLabel(UserInterface.GetSimpleResource("adwords.api.key"));
		JLabel pass2Label = new JLabel(UserInterface.GetSimpleResource("conf.pass"));

		final JTextField accountTF = new JTextField();
		final JTextField keyTF = new JTextField();
		final JPasswordField passTF = new JPasswordField();
		final JPasswordField pass2TF = new JPasswordField();
		passTF.setText(pass);
		pass2TF.setText(pass);
		accountTF.setText(account);
		keyTF.setText(apiKey);
		
		final EscapeDialog dlg = new EscapeDialog(researchTool, UserInterface.GetSimpleResource("adwords.configuration"), true);
		JPanel contentPane = (JPanel) dlg.getContentPane();
		contentPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		contentPane.setLayout(new BorderLayout(3, 3));

		JButton okButton = new JButton(UserInterface.okLabel);
		JButton cancelButton = new JButton(UserInterface.cancelLabel);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Checks run in order (passwords match, key not blank, account not blank), and the
				// first failure shows its warning and returns with the dialog still open. Two
				// empty password fields match, so an empty password passes.
				String strPass = new String(passTF.getPassword());
				String strPass2 = new String(pass2TF.getPassword());
				if (!strPass.equals(strPass2))
				{
					JOptionPane.showMessageDialog(
								researchTool,
								UserInterface.GetSimpleResource("pass.conf.nomatch"),
								UserInterface.GetSimpleResource("warning"),
								JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				if (keyTF.getText().trim().length() == 0)
				{
					JOptionPane.showMessageDialog(
								researchTool,
								UserInterface.GetSimpleResource("adwords.api.key.empty"),
								UserInterface.GetSimpleResource("warning"),
								JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				if (accountTF.getText().trim().length( ) == 0)
				{
					JOptionPane.showMessageDialog(
								researchTool,
								UserInterface.GetSimpleResource("adwords.account.empty"),
								UserInterface.GetSimpleResource("warning"),
								JOptionPane.WARNING_MESSAGE);
					return;
				}
				// The account and key are stored trimmed, while the password is stored exactly as
				// typed.
				Application.GetStorage().setString(ACCOUNT_NAME_SETTING, accountTF.getText().trim( ) );				
				
				// If encrypt throws, the exception is swallowed and the stored password keeps its
				// old value, while the account and key are still written.
				try
				{
					Application.GetStorage().setString(ACCOUNT_PASSWORD_SETTING, DesCipher.encrypt(strPass));
				}
				catch (Exception ex)
				{}
				
				Application.GetStorage().setString(API_KEY_SETTING, keyTF.getText().trim());
				// save runs once, after all three settings have been set.
				Application.GetStorage().save();
				
				dlg.setVisible(false);
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dlg.setVisible(false);
			}
		});
		JPanel bottomPanel = new JPanel(new FlowLayout());
		bottomPanel.add(okButton);
		bottomPanel.add(cancelButton);
		contentPane.add(bottomPanel, BorderLayout.SOUTH);

		JPanel centerPanel = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(2, 2, 2, 2);
		centerPanel.add(accountLabel, gbc);
		gbc.gridy++;
		centerPanel.add(passLabel, gbc);
		gbc.gridy++;
		centerPanel.add(pass2Label, gbc);
		gbc.gridy++;
		centerPanel.add(keyLabel, gbc);
		
		
		// The second grid column holds the input fields; weightx 1.0 with horizontal fill lets
		// them take the dialog's extra width, while the labels stay right-aligned in column 0.
		gbc.gridx++;
		gbc.gridy = 0;
		gbc.weightx = 1.0f;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		centerPanel.add(accountTF, gbc);
		gbc.gridy++;
		centerPanel.add(passTF, gbc);
		gbc.gridy++;
		centerPanel.add(pass2TF, gbc);
		gbc.gridy++;
		centerPanel.add(keyTF, gbc);
		// The link goes on its own row under both columns, since gridwidth 2 spans the label and
		// field columns.
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		centerPanel.add(link, gbc);

		contentPane.add(centerPanel, BorderLayout.CENTER);

		dlg.setSize(550, 250);
		dlg.setLocationRelativeTo(researchTool);
		dlg.setVisible(true);		
	}

	/**
	 * Returns the stored key, or warns and returns null when none is stored or it is empty;
	 * callers must check for null before calling the API.
	 */
	protected String getApiKey()
	{
		String APIkey = Application.GetStorage().getString(API_KEY_SETTING, null);
		if ((APIkey == null) || (APIkey.length() == 0))
		{
			JOptionPane.showMessageDialog(
						researchTool,
						UserInterface.GetSimpleResource("adwords.conf.invalid"),
						UserInterface.GetSimpleResource("warning"),
						JOptionPane.WARNING_MESSAGE);
			return null;
		}
		return APIkey;
	}

	protected String getAccountName() {
		String account = Application.GetStorage().getString(ACCOUNT_NAME_SETTING, null);
		if ((account == null) || (account.length() == 0))
		{
			JOptionPane.showMessageDialog(
						researchTool,
						UserInterface.GetSimpleResource("adwords.conf.invalid"),
						UserInterface.GetSimpleResource("warning"),
						JOptionPane.WARNING_MESSAGE);
			return null;
		}
		return account;
	}

	protected String getAccountPasswordWithWarning() {
		return getAccountPassword(true);
	}
	
	/**
	 * Returns the decrypted password, or null when none is stored or it is empty; the warning is
	 * shown only when warn is true. A stored value that will not decrypt is returned as it is.
	 */
	protected String getAccountPassword(boolean warn) {
		String pass = Application.GetStorage().getString(ACCOUNT_PASSWORD_SETTING, null);
		if ((pass == null) || (pass.length() == 0))
		{
			if (warn)
			{
				JOptionPane.showMessageDialog(
							researchTool,
							UserInterface.GetSimpleResource("adwords.conf.invalid"),
							UserInterface.GetSimpleResource("warning"),
							JOptionPane.WARNING_MESSAGE);
			}
			return null;
		}
		try
		{
			return DesCipher.decrypt(pass);
		}
		catch (Exception ex)
		{
			// stored value could not be decrypted, use it as is
			return pass;
		}
		
	}

	
	/**
	 * Reports the cancelled flag rather than any tracking of edits.
	 */
	public boolean hasUnsavedChanges()
	{
		return cancelled;
	}

}
