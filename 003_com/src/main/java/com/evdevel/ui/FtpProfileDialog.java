/*
 * Builds and runs a dialog that edits one FTP connection profile held in an FtpSettings object.
 * ShowDialog(JDialog, String) lays out the server, login, folder, transfer-mode, proxy and timeout
 * controls, loads them from the settings through SetFields, and shows them. The OK handler
 * validates the controls and writes them back into that same object; SetFields and the OK handler
 * pair each control with a specific getter and setter, so the two must change together. Browse
 * copies the current fields into a fresh FtpSettings and opens FtpBrowserDialog. The server-type
 * combo and the two check boxes show, hide, enable or disable dependent controls.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ftpbrowser.ui.FtpBrowserDialog;
import com.evdevel.ui.util.NumberTextField;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FtpSettings;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Create dialog for define FTP connection.
 */
public class FtpProfileDialog extends EscapeDialog {

	/**
	 * Window actually displayed; ShowDialog(JDialog, String) builds a new one each call, separate
	 * from the EscapeDialog base set up in the constructor.
	 */
	private EscapeDialog mDialog;
	/**
	 * Parent from the last ShowDialog call, used as owner of every warning box the OK handler
	 * shows.
	 */
	private JDialog mParentDialog;

	/**
	 * Object the OK handler writes into. It starts as the same reference as mOriginalFtp, so saved
	 * values are visible through both; Cancel sets it to null.
	 */
	private FtpSettings mFtp;
	/** Settings given at construction, restored when the dialog is shown again. */
	private final FtpSettings mOriginalFtp;

	private JTextField mDescriptionText;
	private JTextField mFtpServerText;
	private JTextField mFtpPortText;
	private JTextField mUserNameText;
	private JPasswordField mUserPasswordText;
	private JTextField mFtpFolderText;

	/**
	 * Connection-timeout field; its number is saved as the settings' data timeout.
	 */
	private NumberTextField mFTPConnectionTimeOutText;
	/**
	 * Read-timeout field; its number is saved as the settings' control timeout.
	 */
	private NumberTextField mFTPReadTimeOutText;
	private JLabel mFtpReadTimeoutLabel, mFtpConnectionTimeOutLabel;
	/**
	 * Selected state is saved through setEnabled, and while selected the two timeout fields are
	 * disabled.
	 */
	private JCheckBox mUseGlobalTimeOutCheck;

	/**
	 * Index 0 holds the active-mode text and index 1 the passive-mode text; the index becomes the
	 * transfer mode (0 or 1).
	 */
	private JComboBox mModeChoose;
	/**
	 * Items use keys ftp.default, ftp.sftp and ftp.ftpes in that order; the selected index is
	 * saved as the settings' retries value.
	 */
	private JCombo mServerType;
    private JLabel mModeChooseLbl;

	private JButton mBrowseButton;
	/**
	 * Replaced by a new browser dialog on every Browse click.
	 */
	private FtpBrowserDialog mBrowserDialog = null;

	/**
	 * Static, so every constructor call overwrites them for all instances; SetFields selects the
	 * mode combo by these exact strings.
	 */
	private static String kActiveStr;
	private static String kPassiveStr;

	/**
	 * Its state is saved through setKeepAliveEnabled and drives EnableProxyControls.
	 */
	private JCheckBox mUseProxyCheck;
	private JTextField mProxyHostText;
	private JTextField mProxyHostPortText;
	private JTextField mProxyUserNameText;
	private JPasswordField mProxyPasswordText;

	private JLabel mHostNameProxyLabel;
	private JLabel mPorProxytLabel;
	private JLabel mUserProxyLabel;
	private JLabel mPassProxyLabel;

	/**
	 * Item order must match the OK handler and SetFields switches, which map indexes 0, 1 and 2 to
	 * codes -10, -11 and -12.
	 */
	private JComboBox mProxyMethodCombo;
	JLabel mProxyMethodLabel;

	private final ResourceBundle mStrBundle;

	private HelpDialog mHelpBroker;

	/**
	 * Only stores its arguments and loads the localized mode labels; no controls exist until
	 * ShowDialog(JDialog, String) runs, so that call must come before Browse, SetFtpFolderText or
	 * the no-argument ShowDialog.
	 */
	public FtpProfileDialog(HelpDialog helpBroker, FtpSettings ftp, JDialog parentDialog) {
		super(parentDialog);
		mHelpBroker = helpBroker;
		mFtp = ftp;
		mOriginalFtp = ftp;

		mStrBundle = AbstractApplication.getResourceBundle();
		kActiveStr = LocalizedStrings.getString(mStrBundle, "option.active");
		kPassiveStr = LocalizedStrings.getString(mStrBundle, "ftp.passive");
	}

	/**
	 * Show dialog for select the folder on server.
	 */
	private void ShowBrowseDialog() {
		// Uses the current, possibly unsaved field values, so browsing never changes mFtp. The
		// port field must hold a number, since Integer.valueOf throws NumberFormatException on
		// empty text.
		String host = mFtpServerText.getText();
		int port = Integer.valueOf(mFtpPortText.getText()).intValue();

		// An empty folder field means the root, "/".
		String dir = (mFtpFolderText.getText().length() == 0) ? "/"
			: mFtpFolderText.getText();
			String name = mUserNameText.getText();
		// The password text goes through setRemotePath, matching how the OK handler stores it.
		String user = String.valueOf(mUserPasswordText.getPassword());
		int mode = (mModeChoose.getSelectedIndex() == 0) ? 0
			: 1;
			int serverTypeId = mServerType.getSelectedIndex();
		// The switch copies the combo index: 1 gives 1, 2 gives 2, and index 0 keeps retries at 0.
		int retries = 0;
		switch(serverTypeId) {
		case 1:
			retries = 1;
			break;
		case 2:
			retries = 2;
			break;
		case 3:
			retries = 3;
		}

		FtpSettings settings = new FtpSettings(mStrBundle);
		settings.setHost(host);
		settings.setPort(port);
		settings.setRemoteDir(dir);
		settings.setUser(name);
		settings.setRemotePath(user);

		// Server types 2 and 3 always use transfer mode 1 whatever the mode combo shows, the same
		// rule the OK handler applies.
		if(retries == 3 || retries == 2) {
			settings.setTransferMode(1);
		} else {
			settings.setTransferMode(mode);
		}

		settings.setRetries(retries);
		mBrowserDialog = new FtpBrowserDialog(settings);
		// The browser dialog is handed this object when it connects.
		mBrowserDialog.connect(this);
	}

	/**
	 * Show the FTP Profile dialog. 
	 *
	 * @param parentDialog reference to the parent dialog
	 * @param title text to display into tite bar
	 */
	public void ShowDialog(final JDialog parentDialog, String title) {
		// Every call builds a fresh window and fresh controls, replacing the previous ones, then
		// loads them from mFtp.
		mParentDialog = parentDialog;

		mDialog = new EscapeDialog(parentDialog, title, true, true);

		//	init panels
		JPanel panel = new JPanel(new GridBagLayout());
		Insets paddingInsets = AbstractUserInterface.getPaddingInsets();
		panel.setBorder(BorderFactory.createEmptyBorder(paddingInsets.top,
			paddingInsets.left, paddingInsets.bottom,
			paddingInsets.right));
		mDialog.setContentPane(panel);

		// One constraints object serves every row of userInfoPanel: gridy++ starts a row, labels
		// sit in column 0 with weight 0 and right anchor, fields in column 1 with weight 1 and
		// horizontal fill, so only the field column grows. Each row resets every property it needs
		// because earlier rows leave their values behind.
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		JPanel userInfoPanel = new JPanel();
		userInfoPanel.setLayout(new GridBagLayout());
		userInfoPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		gridBagConstraints1 = new GridBagConstraints();
		GridBagConstraints generalInfoPanelGridBagConstraints;

		//	description 
		JLabel nameLabel = new JLabel(LocalizedStrings.getString(mStrBundle,
			"reg.custinfo.name"));
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 0;

		gridBagConstraints1.weightx = 0.0D;
		gridBagConstraints1.anchor = GridBagConstraints.EAST;

		gridBagConstraints1.fill = GridBagConstraints.NONE;
		gridBagConstraints1.insets = new Insets(2,2,2,2);
		userInfoPanel.add(nameLabel, gridBagConstraints1);

		mDescriptionText = new JTextField(30);
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.weightx = 1.0D;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.insets = new Insets(2,2,2,2);
		userInfoPanel.add(mDescriptionText, gridBagConstraints1);

		// Set server type
		JLabel serverTypeLabel = new JLabel(LocalizedStrings.getString(mStrBundle,
			"ftp.server.type")
			+ ":");
		gridBagConstraints1.anchor = GridBagConstraints.EAST;
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.weightx = 0.0D;
		gridBagConstraints1.gridy++;
		gridBagConstraints1.insets = new Insets(2,2,2,2);
		gridBagConstraints1.fill = GridBagConstraints.NONE;
		userInfoPanel.add(serverTypeLabel, gridBagConstraints1);

		mServerType = new JCombo();
		mServerType.addItem(LocalizedStrings.getString(mStrBundle, "ftp.default"));
		mServerType.addItem(LocalizedStrings.getString(mStrBundle, "ftp.sftp"));
		mServerType.addItem(LocalizedStrings.getString(mStrBundle, "ftp.ftpes"));
		// Runs on a user choice and also on setSelectedIndex in SetFields. Index 0 sets port 21
		// and shows the mode and proxy rows; any other index hides them, then index 1 sets 22, 2
		// sets 21 and 3 sets 990.
		mServerType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int selectedType = ((JCombo)e.getSource()).getSelectedIndex();
				if (selectedType == 0) {
					mFtpPortText.setText(String.valueOf(21));
					SetFTPConnetionSettingsVisible(true);
				} else {
					SetFTPConnetionSettingsVisible(false);
					if (selectedType == 1) {					
						mFtpPortText.setText(String.valueOf(22));
					} else if (selectedType == 3) {
						mFtpPortText.setText(String.valueOf(990));
					} else if (selectedType == 2) {
						mFtpPortText.setText(String.valueOf(21));
					}
				}
			}
		});
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.weightx = 1.0D;
		gridBagConstraints1.insets = new Insets(2,2,2,2);
		userInfoPanel.add(mServerType, gridBagConstraints1);


		// Add server information
		JLabel serverLabel = new JLabel(LocalizedStrings.getString(mStrBundle,
			"ftp.server"));
		gridBagConstraints1.anchor = GridBagConstraints.EAST;
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.weightx = 0.0D;
		gridBagConstraints1.gridy++;
		gridBagConstraints1.insets = new Insets(2,2,2,2);
		gridBagConstraints1.fill = GridBagConstraints.NONE;
		userInfoPanel.add(serverLabel, gridBagConstraints1);

		// Host field and port field each have weight 2 and the port label weight 1, so extra width
		// splits 2:1:2 across them.
		JPanel serverPanel = new JPanel(new GridBagLayout());
		GridBagConstraints serverConstraints = new GridBagConstraints();

		serverConstraints.gridy = 0;
		serverConstraints.gridx = 0;
		serverConstraints.fill = GridBagConstraints.HORIZONTAL;
		serverConstraints.insets = new Insets(0, 0, 0, 0);
		serverConstraints.weightx = 2;

		mFtpServerText = new JTextField(30);
		serverPanel.add(mFtpServerText, serverConstraints);

		serverConstraints.weightx = 1;
		serverConstraints.fill = GridBagConstraints.NONE;
		JLabel portLabel = new JLabel(LocalizedStrings.getString(mStrBundle,
			"pref.tab.proxy.port"));
		serverConstraints.insets = new Insets(0, 4, 0, 0);
		serverConstraints.gridx = 1;
		serverPanel.add(portLabel, serverConstraints);

		mFtpPortText = new NumberTextField(5 /* columns */, 65535 /* maxvalue */);
		serverConstraints.fill = GridBagConstraints.HORIZONTAL;
		serverConstraints.weightx = 2;
		serverConstraints.gridx = 2;
		serverConstraints.insets = new Insets(0, 2, 0, 0);
		serverPanel.add(mFtpPortText, serverConstraints);

		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.weightx = 1;
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.insets = new Insets(2,2,2,2);
		userInfoPanel.add(serverPanel, gridBagConstraints1);

		//	user info		 
		JLabel userLabel = new JLabel(LocalizedStrings.getString(mStrBundle,
			"reg.proxy.user"));
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy++;
		gridBagConstraints1.weightx = 0.0D;
		gridBagConstraints1.fill = GridBagConstraints.NONE;
		gridBagConstraints1.insets = new Insets(2,2,2,2);
		userInfoPanel.add(userLabel, gridBagConstraints1);

		mUserNameText = new JTextField(30);
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.weightx = 1.0D;
		gridBagConstraints1.insets = new Insets(2,2,2,2);
		userInfoPanel.add(mUserNameText, gridBagConstraints1);

		//	password info 
		JLabel passwordLabel = new JLabel(LocalizedStrings.getString(mStrBundle,
			"pref.tab.proxy.pass"));
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy++;
		gridBagConstraints1.weightx = 0.0D;
		gridBagConstraints1.fill = GridBagConstraints.NONE;
		gridBagConstraints1.insets = new Insets(2,2,2,2);
		userInfoPanel.add(passwordLabel, gridBagConstraints1);

		mUserPasswordText = new JPasswordField(10);
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.weightx = 1.0D;
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.insets = new Insets(2,2,2,2);
		userInfoPanel.add(mUserPasswordText, gridBagConstraints1);

		//	ftp folder 
		JLabel folderLabel = new JLabel(LocalizedStrings.getString(mStrBundle,
			"ftp.folder"));
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy++;
		gridBagConstraints1.weightx = 0.0D;
		gridBagConstraints1.fill = GridBagConstraints.NONE;
		gridBagConstraints1.insets = new Insets(2,2,2,2);
		userInfoPanel.add(folderLabel, gridBagConstraints1);

		//      Panel add for folder browsing 
		JPanel botsFtpPanel = new JPanel(new GridBagLayout());

		mFtpFolderText = new JTextField(30);

		serverConstraints.gridy = 0;
		serverConstraints.gridx = 0;
		serverConstraints.gridwidth = 1;
		serverConstraints.weightx = 1;
		serverConstraints.fill = GridBagConstraints.HORIZONTAL;
		serverConstraints.anchor = GridBagConstraints.EAST;
		serverConstraints.insets = new Insets(0, 0, 0, 0);
		botsFtpPanel.add(mFtpFolderText, serverConstraints);

		mBrowseButton = new JButton(LocalizedStrings.getString(mStrBundle,
			"pref.tab.reportdirbrowse"));
		// Browse reads the fields as they are now, not the saved profile.
		mBrowseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ShowBrowseDialog();
			}
		});

		serverConstraints.gridx = 1;
		serverConstraints.weightx = 0;
		serverConstraints.fill = GridBagConstraints.NONE;
		serverConstraints.insets = new Insets(0, 10, 0, 0);
		botsFtpPanel.add(mBrowseButton, serverConstraints);

		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridwidth = 1;
		gridBagConstraints1.weightx = 1.0D;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		userInfoPanel.add(botsFtpPanel, gridBagConstraints1);

		//	transfer mode
		mModeChooseLbl = new JLabel(LocalizedStrings.getString(mStrBundle, "ftp.mode"));
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy++;
		gridBagConstraints1.weightx = 0.0D;
		gridBagConstraints1.fill = GridBagConstraints.NONE;
		gridBagConstraints1.insets = new Insets(2,2,2,2);
		userInfoPanel.add(mModeChooseLbl, gridBagConstraints1);

		mModeChoose = new JCombo();
		mModeChoose.addItem(kActiveStr);
		mModeChoose.addItem(kPassiveStr);
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.weightx = 1.0D;
		gridBagConstraints1.insets = new Insets(2,2,2,2);
		userInfoPanel.add(mModeChoose, gridBagConstraints1);

		//  use proxy
		mUseProxyCheck = new JCheckBox(LocalizedStrings.getString(mStrBundle,
			"pref.tab.proxy.use"));
		mUseProxyCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				EnableProxyControls(mUseProxyCheck.isSelected());
			}
		});
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy++;
		gridBagConstraints1.weightx = 0.0D;
		gridBagConstraints1.fill = GridBagConstraints.NONE;
		gridBagConstraints1.anchor = GridBagConstraints.EAST;
		// The larger top inset visually separates the proxy block from the fields above.
		gridBagConstraints1.insets = new Insets(10, 2, 2, 2);
		userInfoPanel.add(mUseProxyCheck, gridBagConstraints1);

		//	host proxy
		mHostNameProxyLabel = new JLabel(LocalizedStrings.getString(mStrBundle,
			"reg.proxy.server"));
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy++;
		gridBagConstraints1.insets = new Insets(2,2,2,2);
		gridBagConstraints1.fill = GridBagConstraints.NONE;
		gridBagConstraints1.anchor = GridBagConstraints.EAST;
		userInfoPanel.add(mHostNameProxyLabel, gridBagConstraints1);
		
		JPanel proxyInfoPanel = new JPanel(new GridBagLayout());
		GridBagConstraints proxyInfoPanelGridBagConstraints = new GridBagConstraints();
		
        mProxyHostText = new JTextField(30);
        proxyInfoPanelGridBagConstraints.insets = new Insets(2,0,2,2);
        proxyInfoPanelGridBagConstraints.gridx = 0;
        proxyInfoPanelGridBagConstraints.gridy = 0;
        proxyInfoPanelGridBagConstraints.weightx = 2;
        proxyInfoPanelGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        proxyInfoPanel.add(mProxyHostText, proxyInfoPanelGridBagConstraints);
        
        // Proxy controls start disabled; SetFields enables them at the end when the profile uses a
        // proxy.
        mProxyHostText.setEnabled(false);

		//  port proxy
		mPorProxytLabel = new JLabel(LocalizedStrings.getString(mStrBundle,
				"pref.tab.proxy.port"));
        mPorProxytLabel.setEnabled(false);
        
        proxyInfoPanelGridBagConstraints.insets = new Insets(2,4,2,2);
        proxyInfoPanelGridBagConstraints.weightx = 4;
        proxyInfoPanelGridBagConstraints.gridx = 2;
        proxyInfoPanelGridBagConstraints.weightx = 1;
        proxyInfoPanelGridBagConstraints.fill = GridBagConstraints.NONE;
        proxyInfoPanelGridBagConstraints.anchor = GridBagConstraints.CENTER;
        proxyInfoPanel.add(mPorProxytLabel, proxyInfoPanelGridBagConstraints);
	
		mProxyHostPortText = new NumberTextField(5 /* columns */,	65535 /* maxvalue */);
        mProxyHostPortText.setEnabled(false);
        // Column 1 of this panel stays empty, and GridBagLayout gives an empty column no width.
        proxyInfoPanelGridBagConstraints.gridx = 3;
        proxyInfoPanelGridBagConstraints.weightx = 2;
        proxyInfoPanelGridBagConstraints.anchor = GridBagConstraints.EAST;
        proxyInfoPanelGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        proxyInfoPanelGridBagConstraints.insets = new Insets(2,2,2,0);
        proxyInfoPanel.add(mProxyHostPortText, proxyInfoPanelGridBagConstraints);
		
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.weightx = 1.0D;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        userInfoPanel.add(proxyInfoPanel, gridBagConstraints1);
          	
		
		mProxyMethodLabel = new JLabel(LocalizedStrings.getString(mStrBundle,
		"ftp.proxy.method"));
	    mProxyMethodLabel.setEnabled(false);
    	gridBagConstraints1.fill = GridBagConstraints.NONE;
		gridBagConstraints1.gridx = 0;	
		gridBagConstraints1.gridy++;
		gridBagConstraints1.weightx = 0.0D;
		gridBagConstraints1.anchor = GridBagConstraints.EAST;
		userInfoPanel.add(mProxyMethodLabel, gridBagConstraints1);

		mProxyMethodCombo = new JCombo();
		mProxyMethodCombo.addItem(" user@host ");
        mProxyMethodCombo.addItem(" SOCKS4 ");
        mProxyMethodCombo.addItem(" SOCKS5 ");
        mProxyMethodCombo.setEnabled(false);
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.weightx = 1.0D;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		userInfoPanel.add(mProxyMethodCombo, gridBagConstraints1);

		// user proxy
		mUserProxyLabel = new JLabel(LocalizedStrings.getString(mStrBundle,
			"pref.tab.proxy.user"));
		mUserProxyLabel.setEnabled(false);
    	gridBagConstraints1.fill = GridBagConstraints.NONE;
		gridBagConstraints1.gridx = 0;	
		gridBagConstraints1.gridy++;
		gridBagConstraints1.weightx = 0.0D;
		gridBagConstraints1.anchor = GridBagConstraints.EAST;
		userInfoPanel.add(mUserProxyLabel, gridBagConstraints1);

		mProxyUserNameText = new JTextField(30);
		mProxyUserNameText.setEnabled(false);
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.weightx = 1.0D;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		userInfoPanel.add(mProxyUserNameText, gridBagConstraints1);

		// password proxy
		mPassProxyLabel = new JLabel(LocalizedStrings.getString(mStrBundle,
			"pref.tab.proxy.pass"));
		mPassProxyLabel.setEnabled(false);
		gridBagConstraints1.fill = GridBagConstraints.NONE;
    	gridBagConstraints1.gridx = 0;
		gridBagConstraints1.weightx = 0.0D;
		gridBagConstraints1.gridy++;
		gridBagConstraints1.anchor = GridBagConstraints.EAST;
		userInfoPanel.add(mPassProxyLabel, gridBagConstraints1);

		mProxyPasswordText = new JPasswordField(30);
    	gridBagConstraints1.gridx = 1;
		gridBagConstraints1.weightx = 1.0D;
		mProxyPasswordText.setEnabled(false);
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		userInfoPanel.add(mProxyPasswordText, gridBagConstraints1);

		// add content panel
		generalInfoPanelGridBagConstraints = new GridBagConstraints();
		generalInfoPanelGridBagConstraints.gridx = 0;
		generalInfoPanelGridBagConstraints.gridy = 0;
		generalInfoPanelGridBagConstraints.gridwidth = 2;
		generalInfoPanelGridBagConstraints.weightx = 1.0D;
		generalInfoPanelGridBagConstraints.weighty = 1.0D;
		generalInfoPanelGridBagConstraints.insets = new Insets(4, 4, 4, 4);
		generalInfoPanelGridBagConstraints.fill = GridBagConstraints.BOTH;
		
		//	Create pane with the profile fields and the timeout settings
		JPanel timeoutPane = new JPanel(new BorderLayout());
		// Profile rows go on top and the timeout block underneath.
		timeoutPane.add(userInfoPanel, BorderLayout.NORTH);
		timeoutPane.add(GetFTPConnectionComponent(), BorderLayout.SOUTH);
		
		panel.add(timeoutPane,
			generalInfoPanelGridBagConstraints);
		
		// add a help button
		JButton helpButton = new JButton(AbstractUserInterface.HELP_LABEL);
		// A help setup failure is only logged at INFO and the dialog still opens without that
		// help.
		try {
			mHelpBroker.enableButtonHelp("ftpprofiles", helpButton);
		} catch (Exception exc) {
			AbstractApplication.log(Level.INFO, "Help problem " +  exc.getMessage());
		}
		generalInfoPanelGridBagConstraints.gridx = 0;
		generalInfoPanelGridBagConstraints.gridy = 1;
		generalInfoPanelGridBagConstraints.gridwidth = 1;
		generalInfoPanelGridBagConstraints.weightx = 1.0D;
		generalInfoPanelGridBagConstraints.weighty = 0.0D;
		generalInfoPanelGridBagConstraints.fill = GridBagConstraints.NONE;
		generalInfoPanelGridBagConstraints.anchor = GridBagConstraints.WEST;
		panel.add(helpButton, generalInfoPanelGridBagConstraints);

		// add navigation buttons
		JPanel navBtnPanel = new JPanel(new GridLayout(1,2,8,8));
		CreateNavigationButtons(mDialog, navBtnPanel);
		generalInfoPanelGridBagConstraints.gridx = 1;
		generalInfoPanelGridBagConstraints.gridy = 1;
		generalInfoPanelGridBagConstraints.weightx = 0.0D;
		panel.add(navBtnPanel, generalInfoPanelGridBagConstraints);

		// Every control, including the timeout fields made by GetFTPConnectionComponent, exists
		// from here on, which SetFields needs.
		mDialog.setContentPane(panel);

		//Insert values
		SetFields();

		// pack runs after SetFields so the window is sized around the loaded values.
		mDialog.pack();
		mDialog.setLocationRelativeTo(parentDialog);
		mDialog.setVisible(true);
	}
	
	/**
	 * Shows or hides only the transfer-mode and proxy rows, not the timeout block. Hidden controls
	 * keep their values, and the OK handler still saves them, including the proxy check state.
	 */
	private void SetFTPConnetionSettingsVisible(boolean bVisible) {
		mModeChooseLbl.setVisible(bVisible);
		mModeChoose.setVisible(bVisible);
		mUseProxyCheck.setVisible(bVisible);
		mProxyHostText.setVisible(bVisible);
		mProxyHostPortText.setVisible(bVisible);
		mProxyUserNameText.setVisible(bVisible);
		mProxyPasswordText.setVisible(bVisible);
		mHostNameProxyLabel.setVisible(bVisible);
		mPorProxytLabel.setVisible(bVisible);
		mUserProxyLabel.setVisible(bVisible);
		mPassProxyLabel.setVisible(bVisible);
		mProxyMethodCombo.setVisible(bVisible);
		mProxyMethodLabel.setVisible(bVisible);		
	}

	/**
	 * Called with the negation of the use-global check, so the profile's own timeouts are editable
	 * only when global timeouts are off.
	 */
	private void SetFTPConnectionSettingsEnabled(boolean bEnable) {
		mFtpConnectionTimeOutLabel.setEnabled(bEnable);
		mFTPConnectionTimeOutText.setEnabled(bEnable);		
		mFtpReadTimeoutLabel.setEnabled(bEnable);
		mFTPReadTimeOutText.setEnabled(bEnable);
	}
	
	/**
	 * Wraps the grid in a left-aligned FlowLayout panel so it keeps its preferred size inside the
	 * titled border instead of stretching.
	 */
	private Component GetFTPConnectionComponent() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.WEST;

		// Creates the use-global check and both timeout fields; this must happen before SetFields
		// touches them.
		mUseGlobalTimeOutCheck = new JCheckBox(LocalizedStrings.getString(mStrBundle, "use.global"));
		mUseGlobalTimeOutCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean isSelected = mUseGlobalTimeOutCheck.isSelected();
				SetFTPConnectionSettingsEnabled(!isSelected);
			}
		});
		gc.gridx = 0; 
		gc.gridy = 0;
		gc.insets = new Insets(0, 0, 4, 0);
		panel.add(mUseGlobalTimeOutCheck, gc);

		mFtpConnectionTimeOutLabel = new JLabel(LocalizedStrings.getString(mStrBundle,
			"ftp.connection.timeout") + ":");
		gc.gridx = 0; gc.gridy = 1;
		panel.add(mFtpConnectionTimeOutLabel, gc);
		mFTPConnectionTimeOutText = new NumberTextField(4);
		gc.gridx++;
		gc.insets = new Insets(0, 0, 0, 0);
		panel.add(mFTPConnectionTimeOutText, gc);

		gc.gridx ++;
		mFtpReadTimeoutLabel = new JLabel(LocalizedStrings.getString(mStrBundle,
			"ftp.read.timeout") + ":");
		gc.insets = new Insets(0, 8, 0, 0);
		panel.add(mFtpReadTimeoutLabel, gc);
		gc.gridx ++;
		mFTPReadTimeOutText = new NumberTextField(4);
		gc.insets = new Insets(0, 0, 0, 0);
		panel.add(mFTPReadTimeOutText, gc);

		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(
			mStrBundle, "connection.timeout")));
		p.add(panel);
		return p;
	}

	/**
	 * Show the FTP Profile dialog after the dialog is initialized
	 */
	public void ShowDialog()  {
		// Does nothing before the first ShowDialog(JDialog, String). It restores the reference
		// Cancel cleared but does not call SetFields, so the controls still show whatever they
		// last held.
		if (mDialog != null) {
			mFtp = mOriginalFtp;
			mDialog.setVisible(true);
		}
	}

	/**
	 * Actual enable or disable the components and subcomponents ssociated with the proxy 
	 * @param enabled enable or disable
	 */
	private void EnableProxyControls(boolean enabled) {

		// The use-proxy check itself is left alone so it can turn the controls back on.
		mProxyHostPortText.setEnabled(enabled);
		mProxyHostText.setEnabled(enabled);
		mProxyPasswordText.setEnabled(enabled);
		mProxyUserNameText.setEnabled(enabled);
		mHostNameProxyLabel.setEnabled(enabled);
		mPorProxytLabel.setEnabled(enabled);
		mUserProxyLabel.setEnabled(enabled);
		mPassProxyLabel.setEnabled(enabled);
		mProxyMethodLabel.setEnabled(enabled);
		mProxyMethodCombo.setEnabled(enabled);
	}

	/**
	 *	Add OK and Cancel buttons to dialog
	 *
	 */
	private void CreateNavigationButtons(JDialog parentDialog, JPanel navButtonsPanel) {

		// Reads every control, validates, writes into mFtp in place and disposes the window; each
		// failed check shows a warning and returns before mFtp is touched.
		JButton okButton = new JButton(AbstractUserInterface.OK_LABEL);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String description = mDescriptionText.getText();
				String hostName = mFtpServerText.getText();
				String port = mFtpPortText.getText();
				String user = mUserNameText.getText();
				String pass = new String(mUserPasswordText.getPassword());
				String folder = mFtpFolderText.getText();
				int serverTypeId = mServerType.getSelectedIndex();
				int serverType = 0;
				// Indexes 1 to 3 are copied as they are; index 0, or -1 with no selection, gives
				// 0.
				switch(serverTypeId) {
				case 1:
					serverType = 1;
					break;
				case 2:
					serverType = 2;
					break;
				case 3:
					serverType = 3;
				}
				String proxyHostName = mProxyHostText.getText();
				String proxyPortNumber = mProxyHostPortText.getText();
				String proxyUserName = mProxyUserNameText.getText();
				String proxyPassword = new String(mProxyPasswordText.getPassword());  

				// Both timeouts are parsed before validation, so an empty or non-numeric timeout
				// field shows a warning and the dialog stays open with nothing stored.
				int dataTimeout;
				int controlTimeout;
				try {
					// The connection field feeds dataTimeout and the read field controlTimeout,
					// matching SetFields. Both are parsed even while use-global has disabled them.
					dataTimeout = Integer.parseInt(mFTPConnectionTimeOutText.getText());
					controlTimeout = Integer.parseInt(mFTPReadTimeOutText.getText());
				} catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(mParentDialog,
						LocalizedStrings.getString(mStrBundle, "connection.timeout"),
						LocalizedStrings.getString(mStrBundle, "warning"),
						JOptionPane.WARNING_MESSAGE);
					return;
				}
				boolean useGlobal = mUseGlobalTimeOutCheck.isSelected();

				//	validate description and host
				if ((description.length() == 0) || (hostName.length() == 0)) {
					JOptionPane.showMessageDialog(mParentDialog,
						LocalizedStrings.getString(mStrBundle, "ftp.warning.text"),
						LocalizedStrings.getString(mStrBundle, "warning"),
						JOptionPane.WARNING_MESSAGE);

					return;
				}
				//	validate proxy host
				if (mUseProxyCheck.isSelected() && (proxyHostName.length() == 0)) {
					JOptionPane.showMessageDialog(mParentDialog,
						LocalizedStrings.getString(mStrBundle, "ftp.proxy.warning.text"),
						LocalizedStrings.getString(mStrBundle, "warning"),
						JOptionPane.WARNING_MESSAGE);

					return;
				}

				//store values
				mFtp.setName(description);
				// first remove "ftp://" from hostName
				if (hostName.startsWith("ftp://")){
					mFtp.setHost(hostName.substring(hostName.indexOf("ftp://") + "ftp://".length()));
				} else {
					mFtp.setHost(hostName);
				}
				int _p;
				// An empty or unparsable port falls back to 21, so "abc" and "" both store 21.
				if (port.length() != 0) {
					_p = 21;
					try {
						_p = Integer.parseInt(port);	
					} catch(NumberFormatException ex) {
					}
					mFtp.setPort(_p);
				} else {
					mFtp.setPort(21);
				}
				// An empty user name is saved as "anonymous".
				if (user.length() == 0) {
					user = "anonymous";
				}
				mFtp.setUser(user);
				// The password is kept through setRemotePath and read back with getRemotePath in
				// SetFields.
				mFtp.setRemotePath(pass);
				if (folder.length() == 0) {
					folder = "/";
				}
				mFtp.setRemoteDir(folder);

				if(serverType == 3 || serverType == 2){
					mFtp.setTransferMode(1);
				} else {
					mFtp.setTransferMode((mModeChoose.getSelectedIndex() == 0)? 0: 1);
				}
				// The use-proxy state is kept in the keep-alive flag, which SetFields reads with
				// isKeepAliveEnabled.
				mFtp.setKeepAliveEnabled(mUseProxyCheck.isSelected());

				//store proxy's values
				mFtp.setKeyFile(proxyHostName);
				// An empty or unparsable proxy port also falls back to 21.
				if (proxyPortNumber.length() == 0) {
					_p = 21;
				} else {
					try {
						_p = Integer.parseInt(proxyPortNumber);	
					} catch(NumberFormatException ex) {
						_p = 21;
					}
				}
				mFtp.setLocalPort(_p);
				mFtp.setPassphrase(proxyUserName);
				mFtp.setPrivateKey(proxyPassword);

				//store timeout values
				mFtp.setEnabled(useGlobal);
				mFtp.setDataTimeout(dataTimeout);
				mFtp.setControlTimeout(controlTimeout);
				// The server type is kept as the retries value, which SetFields maps back to a
				// combo index.
				mFtp.setRetries(serverType);

				/* proxy method codes:
					-10 user@host
					-11 proxy SOCKS4
					-12 proxy SOCKS5 */
				switch(mProxyMethodCombo.getSelectedIndex()){   
				case 0:
					mFtp.setConnectTimeout(-10);
					break;
				case 1:
					mFtp.setConnectTimeout(-11);
					break;
				case 2:
					mFtp.setConnectTimeout(-12);
					break;
				// With no selection (index -1) the stored proxy method code stays as it was.
				default:	  
				}
				// Disposing closes the window; the edited values stay in mFtp.
				mDialog.dispose();
			}
		});

		navButtonsPanel.add(okButton);

		JButton cancelButton = new JButton(AbstractUserInterface.CANCEL_LABEL);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hides the window passed in, which is mDialog; typed text stays in the controls
				// and reappears if the no-argument ShowDialog is used.
				mFtp = null;
				parentDialog.setVisible(false);
			}
		});

		navButtonsPanel.add(cancelButton);
	}

	/**
	 *	Set text fields with the value give by mFtp variable 
	 */
	private void SetFields() {
		// Needs a non-null mFtp. Null strings leave a field as it was, empty on a freshly built
		// dialog.
		String name = mFtp.getName();
		String hostName = mFtp.getHost();
		int port = mFtp.getPort();
		String user = mFtp.getUser();
		String pass = null;
		// Reading the stored password may throw; the error is logged, pass stays null and the
		// field is left unchanged. The proxy password below is handled the same way.
		try {
			pass = mFtp.getRemotePath();
		} catch (Exception ex) {
			AbstractApplication.log(Level.WARNING, LocalizedStrings.getString(mStrBundle, "decryption.error"),
				ex);
		}

		String folder = mFtp.getRemoteDir();

		String proxyHostName = mFtp.getKeyFile();
		int proxyPortNumber = mFtp.getLocalPort();
		String proxyUserName = mFtp.getPassphrase();
		String proxyPassword = null;
		try {
			proxyPassword = mFtp.getPrivateKey();  
		} catch (Exception ex) {
			AbstractApplication.log(Level.WARNING, LocalizedStrings.getString(mStrBundle, "decryption.error"),
				ex);
		}

		int proxyMethod = mFtp.getConnectTimeout();
		int dataTimeout = mFtp.getDataTimeout();
		int controlTimeout = mFtp.getControlTimeout();
		boolean useGlobal = mFtp.isEnabled();

		int serverType = 0;
		// A socket timeout of -1 takes the mode from the global FtpOptionPanel passive setting;
		// otherwise transfer mode id 0 selects active and any other id passive.
		if (mFtp.getSocketTimeout() == -1){ 
			if (FtpOptionPanel.isPassiveMode()) {
				mModeChoose.setSelectedItem(kPassiveStr);
			} else {
				mModeChoose.setSelectedItem(kActiveStr);
			}
		} else {
			if(mFtp.getTransferModeId() == 0) {
				mModeChoose.setSelectedIndex(0);
			} else {
				mModeChoose.setSelectedIndex(1);
			}
		}

		if (name != null) {
			mDescriptionText.setText(name);
		}
		if (hostName != null) {
			mFtpServerText.setText(hostName);
		}
		if (user != null) {
			mUserNameText.setText(user);
		}
		if (pass != null) {
			mUserPasswordText.setText(pass);
		}
		if (folder != null) {
			mFtpFolderText.setText(folder);
		}
		if (proxyHostName != null) {
			mProxyHostText.setText(proxyHostName);
		}
		// The proxy port is always written, so a stored 0 shows as "0".
		mProxyHostPortText.setText(Integer.toString(proxyPortNumber));
		if (proxyUserName != null) {
			mProxyUserNameText.setText(proxyUserName);
		}
		if (proxyPassword != null) {
			mProxyPasswordText.setText(proxyPassword);
		}
		mUseProxyCheck.setSelected(mFtp.isKeepAliveEnabled());
		//-10 user@host
		//-11 proxy SOCKS4
		//-12 proxy SOCKS5  
		switch(proxyMethod){   
		case -10:
			mProxyMethodCombo.setSelectedIndex(0);
			break;
		case -11:
			mProxyMethodCombo.setSelectedIndex(1);
			break;
		case -12:
			mProxyMethodCombo.setSelectedIndex(2);
			break;
		default:
		}

		serverType = mFtp.getRetries();
		int serverTypeId = 0;
		// Stored values 1 to 3 keep their index; anything else, for example 7, selects index 0.
		switch(serverType) {
		case 1:
			serverTypeId = 1;
			break;
		case 2:
			serverTypeId = 2;
			break;
		case 3:
			serverTypeId = 3;
			break;
		default:
			serverTypeId = 0;
		}
		// Selecting the server type fires its listener, which overwrites the port field with that
		// type's default port, so the profile's port is put back afterwards.
		mServerType.setSelectedIndex(serverTypeId);
		mFtpPortText.setText(Integer.toString(port));
		mFTPConnectionTimeOutText.setText(String.valueOf(dataTimeout));
		mFTPReadTimeOutText.setText(String.valueOf(controlTimeout));
		// setSelected on these checks fires no action listener, so the enabled states are applied
		// explicitly after all values are loaded.
		mUseGlobalTimeOutCheck.setSelected(useGlobal);
		SetFTPConnectionSettingsEnabled(!mUseGlobalTimeOutCheck.isSelected());
		EnableProxyControls(mUseProxyCheck.isSelected());
	}

	/**
	 * Needs the controls built by ShowDialog(JDialog, String); invalidate marks the field for the
	 * next layout pass.
	 */
	public void SetFtpFolderText(String folder) {
		mFtpFolderText.setText(folder);
		mFtpFolderText.invalidate();
	}

	/**
	 * Key listener that limits a text field to identifier characters other than '$', plus '@', '.'
	 * and '-', and to about 128 characters.
	 */
	static class TextInputFilter implements KeyListener {
		private String lastValidText;
		private JTextField textField;

		TextInputFilter(JTextField textField) {
			this.textField = textField;
		}
		public void keyPressed(KeyEvent e) {
			// Snapshot taken before the key changes the text, restored if the typed character is
			// refused.
			lastValidText = textField.getText();
		}
		public void keyReleased(KeyEvent e) {
			// Re-enables editing after a refusal in keyTyped and takes a new snapshot.
			lastValidText = textField.getText();
			textField.setEditable(true);
		}
		public void keyTyped(KeyEvent e) {
			char ch = e.getKeyChar();
			if ( !(
				Character.isJavaIdentifierPart(ch) && ch != '$'
				|| ch == '@'
				|| ch == '.'
				|| ch == '-'
			) ) {
				// Making the field non-editable stops the refused character from being inserted
				// until keyReleased turns editing back on.
				textField.setText(lastValidText);
				textField.setEditable(false);
			} else if (textField.getText().length() > 128
				&& (ch != KeyEvent.VK_BACK_SPACE && ch != KeyEvent.VK_DELETE)) {
				textField.setText(lastValidText);
				textField.setEditable(false);
			}
		}
	}
}
