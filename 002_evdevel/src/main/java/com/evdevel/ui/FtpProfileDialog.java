package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.util.NumberTextField;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.Messages;
import com.evdevel.util.ftp.FtpProfile;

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
 * Modal editor for one FtpProfile. OK writes the form values into the profile and disposes the
 * dialog. Cancel clears the profile reference and only hides the dialog.
 */
public class FtpProfileDialog extends EscapeDialog
{
	
	private static String kActiveStr;
	private static String kPassiveStr;
	
	/** use global connection timeout settings check */
	private JCheckBox mUseGlobalTimeOutCheck;
	/** FTP connection time out text box. */
	private NumberTextField mFTPConnectionTimeOutText;
	/** FTP read timeout text box. */
	private NumberTextField mFTPReadTimeOutText;
	/** FTP read timeout label */
	private JLabel mFtpReadTimeoutLabel;
	/** FTP connection timeout label */
	private JLabel mFtpConnectionTimeOutLabel;
	
	/** Dialog that holds all components. */
	private EscapeDialog mDialog;
	/** Parent Dialog on which this dialog belongs. */
	private JDialog mParentDialog;
	/** Ftp profile description. */
	private JTextField mDescriptionText;
	/** Ftp Server name text field. */
	private JTextField mFtpServerText;
	/** Ftp Server port text field. */
	private JTextField mFtpPortText;
	/** Ftp user name text field. */
	private JTextField mUserNameText;
	/** Ftp user password text field. */
	private JPasswordField mUserPasswordText;
	/** Ftp folder text field. */
	private JTextField mFtpFolderText;
    /** Ftp mode */
    private JComboBox mModeChoose;
	/** Reference to help broker for this component*/
	private HelpDialog mHelpBroker;
	/** Reference to FTP profile info for this dialog. */
	private FtpProfile mFtp;
	/** Profile given at construction, restored when the dialog is shown again. */
	private final FtpProfile mOriginalFtp;
	/** String bundle for this application. */
	private final ResourceBundle mStrBundle;
	
	/** Get proxy access to internet. */
	private JCheckBox mUseProxyCheck;
	/** Ftp proxy address for this Ftp profile. */
	private JTextField mProxyHostText;
	/** Proxy host port number. */
	private JTextField mProxyHostPortText;
	/** Proxy user name. */
	private JTextField mProxyUserNameText;
	/** Proxy password for the above user name. */
	private JPasswordField mProxyPasswordText;
	/** Host name Proxy label. */
	private JLabel mHostNameProxyLabel;
	/** Port Proxy label. */
	private JLabel mPorProxytLabel;
	/** User Proxy label. */
	private JLabel mUserProxyLabel;
	/** Password Proxy label. */
	private JLabel mPassProxyLabel;
	/** Proxy type combo step. */
	private JComboBox mProxyMethodCombo; 
	/** Proxy method label */
	JLabel mProxyMethodLabel;
	
	/** Constructs ftp profile dialog.
	 */
	public FtpProfileDialog(HelpDialog helpBrocker, FtpProfile ftp) 
	{	
		mHelpBroker = helpBrocker;
		mFtp = ftp;
		mOriginalFtp = ftp;
		mStrBundle = AbstractApplication.GetResourceBundle();
		
		// These strings are static, so every construction overwrites them for all instances.
		// SetFields selects combo items by these exact strings, so they must be set before
		// ShowDialog builds the combo.
		kActiveStr = Messages.getString(mStrBundle, "option.active");
		kPassiveStr = Messages.getString(mStrBundle, "ftp.passive");
	}
	
	/**
	 * Displays ftp profile dialog. 
	 * @param parent 
		 * 		Parent dialog for this profile dialog.
	 * @param dlgTitle 
		 * 		Dialog name
	 */
	public void ShowDialog(JDialog parent, String dlgTitle )
	{
		// The parent dialog owns the validation warnings shown by OK.
		mParentDialog = parent;
		
		// Create dialog and content pane
		mDialog = new EscapeDialog(parent, dlgTitle, true, true );
		JPanel panel = new JPanel(new GridBagLayout());

		// Set border
		Insets insets = AbstractUserInterface.getMarginInsets();
		panel.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
		mDialog.setContentPane(panel);
		
		GridBagConstraints gbc = new GridBagConstraints();
	
		// Create main window panel
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		GridBagConstraints mainPanelGbc = new GridBagConstraints();
		
		// Add the description label
		JLabel label = new JLabel(Messages.getString(mStrBundle, "reg.custinfo.name"));
		mainPanelGbc.gridx = 0;
		mainPanelGbc.gridy = 0;
		mainPanelGbc.weightx = 0.0f;
		mainPanelGbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		mainPanelGbc.insets = new Insets(2, 2, 2, 2);
		mainPanel.add(label, mainPanelGbc);
		
		// Add description text field
		mDescriptionText = new JTextField(30);
		mainPanelGbc.fill = GridBagConstraints.HORIZONTAL;
		mainPanelGbc.gridx = 1;
		mainPanelGbc.weightx = 1.0f;
		mainPanelGbc.gridy = 0;
		mainPanelGbc.insets = new Insets(2, 2, 2, 2);
		mainPanel.add(mDescriptionText, mainPanelGbc);
				
		// Add Ftp server label.
		label = new JLabel(Messages.getString(mStrBundle, "ftp.server"));
		mainPanelGbc.anchor = GridBagConstraints.EAST;
		mainPanelGbc.gridx = 0;
		mainPanelGbc.gridy = 1;
		mainPanelGbc.weightx = 0.0f;
		mainPanelGbc.insets = new Insets(2, 2, 2, 2);
		mainPanelGbc.fill = GridBagConstraints.NONE;
		mainPanel.add(label, mainPanelGbc);
		
	
		// Create a panel that contains server text field and port text field
		JPanel serverPanel = new JPanel(new GridBagLayout());
		GridBagConstraints serverPanelGbc = new GridBagConstraints();
		serverPanelGbc.gridy = 0;
		serverPanelGbc.gridx = 0;
		serverPanelGbc.fill = GridBagConstraints.HORIZONTAL;
		serverPanelGbc.insets = new Insets(0, 0, 0, 0);
		// The server field and the port field each get weight 2 and the port label gets weight 1.
		// Extra width is split 2:1:2.
		serverPanelGbc.weightx = 2.0f;
	
		// Add server text field
		mFtpServerText = new JTextField(30);
		serverPanel.add(mFtpServerText, serverPanelGbc);
		
		serverPanelGbc.weightx = 1.0f;
		serverPanelGbc.fill = GridBagConstraints.NONE;
		
		// Add the text label for the port text field
		label = new JLabel(Messages.getString(mStrBundle, "pref.tab.proxy.port"));
		serverPanelGbc.insets = new Insets(0, 4, 0, 0);
		serverPanelGbc.gridx = 1;
		serverPanel.add(label, serverPanelGbc);
		
		// Add port text field 
		mFtpPortText = new NumberTextField(5, 65535);
		serverPanelGbc.fill = GridBagConstraints.HORIZONTAL;
		serverPanelGbc.weightx = 2.0f;
		serverPanelGbc.gridx = 2;
		serverPanelGbc.insets = new Insets(0, 2, 0, 0);
		serverPanel.add(mFtpPortText, serverPanelGbc);

		// Add server panel into content panel
		mainPanelGbc.fill = GridBagConstraints.HORIZONTAL;
		mainPanelGbc.weightx = 1.0f;
		mainPanelGbc.gridx = 1;
		mainPanelGbc.gridy = 1;
		mainPanelGbc.insets = new Insets(2, 2, 2, 2);
		mainPanel.add(serverPanel, mainPanelGbc);
		
		// Add server user name text field and labels
		label = new JLabel(Messages.getString(mStrBundle, "reg.proxy.user"));
		mainPanelGbc.gridx = 0;
		mainPanelGbc.gridy = 2;
		mainPanelGbc.weightx = 0.0f;
		mainPanelGbc.fill = GridBagConstraints.NONE;
		mainPanelGbc.insets = new Insets(2, 2, 2, 2);
		mainPanel.add(label, mainPanelGbc);
		
		mUserNameText = new JTextField(30);
		mainPanelGbc.fill = GridBagConstraints.HORIZONTAL;
		mainPanelGbc.gridx = 1;
		mainPanelGbc.gridy = 2;
		mainPanelGbc.weightx = 1.0f;
		mainPanelGbc.insets = new Insets(2, 2, 2, 2);
		mainPanel.add(mUserNameText, mainPanelGbc);
		
		// Add server password label and text field
		label = new JLabel(Messages.getString(mStrBundle, "pref.tab.proxy.pass"));
		mainPanelGbc.gridx = 0;
		mainPanelGbc.gridy = 3;
		mainPanelGbc.weightx = 0.0f;
		mainPanelGbc.fill = GridBagConstraints.NONE;
		mainPanelGbc.insets = new Insets(2, 2, 2, 2);
		mainPanel.add(label, mainPanelGbc);
		
		mUserPasswordText = new JPasswordField(10);
		mainPanelGbc.fill = GridBagConstraints.HORIZONTAL;
		mainPanelGbc.weightx = 1.0f;
		mainPanelGbc.gridx = 1;
		mainPanelGbc.gridy = 3;
		mainPanelGbc.insets = new Insets(2, 2, 2, 2);
		mainPanel.add(mUserPasswordText, mainPanelGbc);
		
		// Add Ftp host folder text field and label
        label = new JLabel(Messages.getString(mStrBundle, "ftp.folder"));
		mainPanelGbc.gridx = 0;
		mainPanelGbc.gridy = 4;
		mainPanelGbc.weightx = 0.0f;
		mainPanelGbc.fill = GridBagConstraints.NONE;
		mainPanelGbc.insets = new Insets(2, 2, 2, 2);
		mainPanel.add(label, mainPanelGbc);
				
		mFtpFolderText = new JTextField(30);
		serverPanelGbc.gridy = 0;
		serverPanelGbc.gridx = 0;
		serverPanelGbc.gridwidth = 1;
		serverPanelGbc.anchor = GridBagConstraints.EAST;
		serverPanelGbc.fill = GridBagConstraints.HORIZONTAL;
		serverPanelGbc.insets = new Insets(0, 0, 0, 0);
				
		mainPanelGbc.gridx = 1;
		mainPanelGbc.gridy = 4;
		mainPanelGbc.gridwidth = 1;
		mainPanelGbc.weightx = 1.0f;
		mainPanelGbc.fill = GridBagConstraints.HORIZONTAL;
		mainPanel.add(mFtpFolderText, mainPanelGbc);
		
		// Add Ftp transfer mode combo and labels
        label = new JLabel(Messages.getString(mStrBundle, "ftp.mode"));
        mainPanelGbc.gridx = 0;
		mainPanelGbc.gridy = 5;
		mainPanelGbc.weightx = 0.0f;
		mainPanelGbc.fill = GridBagConstraints.NONE;
		mainPanelGbc.insets = new Insets(2, 2, 2, 2);
		mainPanel.add(label, mainPanelGbc);
		
        mModeChoose = new JComboBox();
        // Item order matters: index 0 is active and index 1 is passive, in both the OK handler and
        // SetFields.
        mModeChoose.addItem(kActiveStr); 
        mModeChoose.addItem(kPassiveStr);  
        mainPanelGbc.fill = GridBagConstraints.HORIZONTAL;
        mainPanelGbc.gridx = 1;
        mainPanelGbc.gridy = 5;
        mainPanelGbc.weightx = 1.0f;
        mainPanelGbc.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(mModeChoose, mainPanelGbc);
        
		// Add use Proxy check box 
		mUseProxyCheck = new JCheckBox(Messages.getString(mStrBundle, "pref.tab.proxy.use"));
		mUseProxyCheck.addActionListener(new java.awt.event.ActionListener()
		    {
		        public void actionPerformed(java.awt.event.ActionEvent e)
		        {
		            FtpProfileDialog.this.EnableProxyControls(FtpProfileDialog.this.mUseProxyCheck.isSelected());
		        }
		    });
		mainPanelGbc.gridx = 0;
		mainPanelGbc.gridy = 6;
		mainPanelGbc.weightx = 0.0f;
		mainPanelGbc.fill = GridBagConstraints.NONE;
		mainPanelGbc.anchor = GridBagConstraints.EAST;
		mainPanelGbc.insets = new Insets(10, 2, 2, 2);
		mainPanel.add(mUseProxyCheck, mainPanelGbc);
		
	
		// Add 'Host name label'
		mHostNameProxyLabel = new JLabel(Messages.getString(mStrBundle, "reg.proxy.server"));
		mainPanelGbc.gridx = 0;
		mainPanelGbc.gridy = 7;
		mainPanelGbc.insets = new Insets(2, 2, 2, 2);
		mainPanelGbc.fill = GridBagConstraints.NONE;
		mainPanelGbc.anchor = GridBagConstraints.EAST;
		mainPanel.add(mHostNameProxyLabel, mainPanelGbc);
	
		// Create panel which will hold proxy host name and port panel
		JPanel proxpHostPanel = new JPanel(new GridBagLayout());
		GridBagConstraints proxpHostPortGbc = new GridBagConstraints();
	
		// Add proxy host name text field 
		mProxyHostText = new JTextField(30);
		proxpHostPortGbc.insets = new Insets(2, 0, 2, 2);
		proxpHostPortGbc.gridx = 0;
		proxpHostPortGbc.gridy = 0;
		proxpHostPortGbc.weightx = 2.0f;
		proxpHostPortGbc.fill = GridBagConstraints.HORIZONTAL;
		// Proxy fields start disabled. EnableProxyControls turns them on when the use-proxy box is
		// ticked.
		mProxyHostText.setEnabled(false);
		proxpHostPanel.add(mProxyHostText, proxpHostPortGbc);
	
		// Add the text label for the port text field
		mPorProxytLabel = new JLabel(Messages.getString(mStrBundle, "pref.tab.proxy.port"));
		mPorProxytLabel.setEnabled(false);
	
		proxpHostPortGbc.insets = new Insets(2, 4, 2, 2);
		proxpHostPortGbc.weightx = 4.0f;
		proxpHostPortGbc.gridx = 2;
		proxpHostPortGbc.weightx = 1.0f;
		proxpHostPortGbc.fill = GridBagConstraints.NONE;
		proxpHostPortGbc.anchor = GridBagConstraints.CENTER;
		proxpHostPanel.add(mPorProxytLabel, proxpHostPortGbc);
	
		// Add proxy port text field 
		mProxyHostPortText = new NumberTextField(5, 65535);
		mProxyHostPortText.setEnabled(false);
		proxpHostPortGbc.gridx = 3;
		proxpHostPortGbc.weightx = 2.0f;
		proxpHostPortGbc.anchor = GridBagConstraints.EAST;
		proxpHostPortGbc.fill = GridBagConstraints.HORIZONTAL;
		proxpHostPortGbc.insets = new Insets(2, 2, 2, 0);
		proxpHostPanel.add(mProxyHostPortText, proxpHostPortGbc);
	
		mainPanelGbc.gridx = 1;
		mainPanelGbc.weightx = 1.0f;
		mainPanelGbc.fill = GridBagConstraints.HORIZONTAL;
		mainPanelGbc.anchor = GridBagConstraints.WEST;
		mainPanel.add(proxpHostPanel, mainPanelGbc);
        
        // Add proxy method label and combo
        mProxyMethodLabel = new JLabel(Messages.getString(mStrBundle, "ftp.proxy.method"));
        mProxyMethodLabel.setEnabled(false);
        mainPanelGbc.fill = GridBagConstraints.NONE;
        mainPanelGbc.gridx = 0;
        mainPanelGbc.gridy = 8;
        mainPanelGbc.weightx = 0.0f;
        mainPanelGbc.anchor = GridBagConstraints.EAST;
        mainPanel.add(mProxyMethodLabel, mainPanelGbc);
    
        mProxyMethodCombo = new JComboBox();
        // Item order is tied to the proxy method codes: index 0, 1 and 2 stand for -10, -11 and
        // -12. Keep this list, the OK switch and the SetFields switch in step.
        mProxyMethodCombo.addItem(" user@host ");
        mProxyMethodCombo.addItem(" SOCKS4 ");    
        mProxyMethodCombo.addItem(" SOCKS5 ");    
        mProxyMethodCombo.setEnabled(false);
        mainPanelGbc.gridx = 1;
        mainPanelGbc.weightx = 1.0f;
        mainPanelGbc.fill = GridBagConstraints.HORIZONTAL;
        mainPanelGbc.anchor = GridBagConstraints.WEST;
        mainPanel.add(mProxyMethodCombo, mainPanelGbc);
        
		// Add proxy user name label and text field
		mUserProxyLabel = new JLabel(Messages.getString(mStrBundle, "pref.tab.proxy.user"));
		mUserProxyLabel.setEnabled(false);
		mainPanelGbc.fill = GridBagConstraints.NONE;
		mainPanelGbc.gridx = 0;
		mainPanelGbc.gridy = 9;
		mainPanelGbc.weightx = 0.0f;
		mainPanelGbc.anchor = GridBagConstraints.EAST;
		mainPanel.add(mUserProxyLabel, mainPanelGbc);
		
		mProxyUserNameText = new JTextField(30);
		mProxyUserNameText.setEnabled(false);
		mainPanelGbc.fill = GridBagConstraints.HORIZONTAL;
		mainPanelGbc.gridx = 1;
		mainPanelGbc.weightx = 1.0f;
		mainPanelGbc.anchor = GridBagConstraints.WEST;
		mainPanel.add(mProxyUserNameText, mainPanelGbc);
	
		// Add proxy password text label 
		mPassProxyLabel = new JLabel(Messages.getString(mStrBundle, "pref.tab.proxy.pass"));
		mPassProxyLabel.setEnabled(false);
		mainPanelGbc.fill = GridBagConstraints.NONE;
		mainPanelGbc.gridx = 0;
		mainPanelGbc.weightx = 0.0f;
		mainPanelGbc.gridy = 10;
		mainPanelGbc.anchor = GridBagConstraints.EAST;
		mainPanel.add(mPassProxyLabel, mainPanelGbc);
	
		mProxyPasswordText = new JPasswordField(30);
		mainPanelGbc.gridx = 1;
		mainPanelGbc.weightx = 1.0f;
		mProxyPasswordText.setEnabled(false);
		mainPanelGbc.anchor = GridBagConstraints.WEST;
		mainPanelGbc.fill = GridBagConstraints.HORIZONTAL;
		mainPanelGbc.anchor = GridBagConstraints.WEST;
		mainPanel.add(mProxyPasswordText, mainPanelGbc);
	
		// Add main panel into content panel
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.weightx = 1.0f;
        gbc.weighty = 1.0f;
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.fill = GridBagConstraints.BOTH;
		// The form sits at the top and the timeout box at the bottom, so extra height does not
		// stretch the form rows.
		JPanel fromPanel = new JPanel(new BorderLayout(  ) );
		fromPanel.add( mainPanel, BorderLayout.NORTH );
		fromPanel.add(GetFTPConnectionComponent(), BorderLayout.SOUTH);
		panel.add(fromPanel, gbc);
		
        // add the help buttons
        JButton helpButton = new JButton(AbstractUserInterface.helpButtonText );
        // A help setup failure is only logged, so the dialog still opens without working help.
        try
        {
        	mHelpBroker.enableButtonHelp("ftpprofiles", helpButton);
        }
        catch(Exception ex)
        {
            AbstractApplication.log(Level.INFO, "Help problem " + ex.getMessage());
        }

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 1.0f;
        gbc.weighty = 0.0f;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        panel.add( helpButton, gbc );

		// Add dialog buttons
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 8, 8));
		// OK and Cancel share one row with equal widths and an 8 pixel gap.
		CreateNavigationButtons(mDialog,buttonPanel);
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.weightx = 0.0f;
		panel.add(buttonPanel, gbc);
		mDialog.setContentPane(panel);

		// Set fields with stored values
		SetFields();
		// Packing after SetFields sizes the dialog for the loaded text.
		mDialog.pack();
        // Show dialog
		mDialog.setLocationRelativeTo(parent);
        mDialog.setVisible(true);

	}
	
	/** enable/disable the FTP time out settings controls.
	 * @param enabled enable controls or not. 
	 */
	private void SetFTPConnectionSettingsEnabled(boolean enabled)
	{
		mFtpConnectionTimeOutLabel.setEnabled(enabled);
		mFTPConnectionTimeOutText.setEnabled(enabled);
		mFtpReadTimeoutLabel.setEnabled(enabled);
		mFTPReadTimeOutText.setEnabled(enabled);
	}
	
	/** Returns the FTP connection timeout settings component
	 * @return the FTP connection timeout settings component
	 */
	private Component GetFTPConnectionComponent()
	{
		JPanel gifPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		
		// A ticked box means the profile uses the global timeouts, so the timeout fields are
		// disabled. The stored values are still saved by OK.
		mUseGlobalTimeOutCheck = new JCheckBox(Messages.getString(mStrBundle, "kw.analysis.use.project"));
		mUseGlobalTimeOutCheck.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
		
				// The box's state is negated here: a ticked box disables the profile's own timeout
				// fields.
				boolean enabled = mUseGlobalTimeOutCheck.isSelected(); 
				SetFTPConnectionSettingsEnabled(!enabled);

			}
		});
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 4, 0);
		gifPanel.add(mUseGlobalTimeOutCheck, gbc);
		
		mFtpConnectionTimeOutLabel = new JLabel(Messages.getString(mStrBundle, "ftp.connection.timeout") + ":");
		gbc.gridx = 0;
		gbc.gridy = 1;
		gifPanel.add(mFtpConnectionTimeOutLabel, gbc);
		
		mFTPConnectionTimeOutText = new NumberTextField(4);
		gbc.gridx++;
		gbc.insets = new Insets(0, 0, 0, 0);
		gifPanel.add(mFTPConnectionTimeOutText, gbc);
		
		
		gbc.gridx++;
		mFtpReadTimeoutLabel = new JLabel(Messages.getString(mStrBundle, "ftp.read.timeout") + ":");
		gbc.insets = new Insets(0, 8, 0, 0);
		gifPanel.add(mFtpReadTimeoutLabel, gbc);
		
		gbc.gridx++;
		mFTPReadTimeOutText = new NumberTextField(4);
		gbc.insets = new Insets(0, 0, 0, 0);
		gifPanel.add(mFTPReadTimeOutText, gbc);
		
		JPanel container = new JPanel(new FlowLayout(FlowLayout.LEFT));
		container.setBorder(BorderFactory.createTitledBorder(Messages.getString(mStrBundle, "connection.timeout")));
		container.add(gifPanel);
		return container;
	}
	
	/**
	 * Displays ftp profile dialog again, if it was already created.
	 * */
	public void ShowDialog()
	{
		if (mDialog != null)
		{
			mFtp = mOriginalFtp;
			mDialog.setVisible(true);
		}
	}
	
    /** Depending on enable parameter it either enable or disables proxy controls.
     * @param enable 
     *      If <code>true</code> proxy controls will be enabled. If <code>false</code> proxy controls will be disabled.   
     * */
    private void EnableProxyControls(boolean enable)
    {
        mProxyHostPortText.setEnabled(enable);
        mProxyHostText.setEnabled(enable);
        mProxyPasswordText.setEnabled(enable);
        mProxyUserNameText.setEnabled(enable);
		 
		// Enable labels
		mHostNameProxyLabel.setEnabled(enable);
		mPorProxytLabel.setEnabled(enable);
		mUserProxyLabel.setEnabled(enable);
		mPassProxyLabel.setEnabled(enable);
		mProxyMethodLabel.setEnabled(enable);
        mProxyMethodCombo.setEnabled(enable);
    }
    
	/** Add ok and cancel buttons
	 * @param dialog dialog hidden by the cancel button
	 * @param buttonPanel panel that receives the buttons. 
	 */
	private void CreateNavigationButtons(final JDialog dialog, JPanel buttonPanel)
	{
		// Add ok button
		JButton ok = new JButton(AbstractUserInterface.okButtonText);
		ok.addActionListener(new ActionListener()
		{
		    public void actionPerformed( ActionEvent e)
			{
		    	String description = mDescriptionText.getText();
		    	String server = mFtpServerText.getText();
		    	String port = mFtpPortText.getText();
		    	String userName = mUserNameText.getText();
		    	String password = new String(mUserPasswordText.getPassword());
                String folder = mFtpFolderText.getText();
		    	String proxyServer = mProxyHostText.getText();
				String proxyPort = mProxyHostPortText.getText();
				String proxyUserName = mProxyUserNameText.getText();
				String proxyPassword = new String(mProxyPasswordText.getPassword());
				
				// Both timeout fields are parsed before any check. Empty or non-numeric text shows
				// a warning and stops the handler before any setter runs, so the profile
				// keeps its old values.
				int connectionTimeOut;
				int readTimeOut;
				try
				{
					connectionTimeOut = Integer.parseInt(mFTPConnectionTimeOutText.getText());                
					readTimeOut = Integer.parseInt(mFTPReadTimeOutText.getText());       
				}
				catch (NumberFormatException ex)
				{
					JOptionPane.showMessageDialog(mParentDialog, Messages.getString(mStrBundle, "connection.timeout"),
								Messages.getString(mStrBundle, "warning"), JOptionPane.WARNING_MESSAGE );
					return;
				}
				boolean useProjectTimeOuts = mUseGlobalTimeOutCheck.isSelected();
		    	
		    	// All validation runs before the first setter, so a rejected form leaves the
		    	// profile untouched and the dialog stays open.
		    	if (description.length() == 0 || server.length() == 0)
		    	{
					JOptionPane.showMessageDialog(mParentDialog, Messages.getString(mStrBundle, "ftp.warning.text"),
								Messages.getString(mStrBundle, "warning"), JOptionPane.WARNING_MESSAGE );
					return;
		    	}
				
				// A proxy host is needed only when the proxy box is ticked. Otherwise the proxy
				// fields are stored as they are, even if empty.
				if (mUseProxyCheck.isSelected() && proxyServer.length() == 0)
				{
					JOptionPane.showMessageDialog(mParentDialog, Messages.getString(mStrBundle, "ftp.proxy.warning.text"),
								Messages.getString(mStrBundle, "warning"), JOptionPane.WARNING_MESSAGE );					
					return;
				}
				
		    	mFtp.setDescription(description);
				if (server.startsWith("ftp://"))
				{
					server = server.substring(server.indexOf("ftp://") + "ftp://".length());
				}
				mFtp.setServer(server);
                // An empty port field is stored as "21", the standard FTP control port.
                if(port.length() != 0)
                {
                    mFtp.setPort(port);
                }
                else 
                {
                    mFtp.setPort("21");
                }
                
				// An empty user name is stored as "anonymous", the conventional FTP guest login.
				if ( userName.length() == 0 )
					userName = "anonymous";
		    	mFtp.setUserName(userName);
		    	mFtp.setPassword(password);
                // An empty folder is stored as ".", the server's current directory after login.
                if(folder.length() == 0 )
                {
                    folder = ".";
                }
                mFtp.setFolder(folder);
                // Index 0 means active because the combo items were added active first. Reordering
                // them would swap the stored mode.
                if( mModeChoose.getSelectedIndex() == 0)
                {
                    mFtp.setMode("Active");
                }
                else
                {
                    mFtp.setMode("Passive");
                }
				mFtp.setUseProxy(mUseProxyCheck.isSelected());
				mFtp.setProxyHost(proxyServer);
				// An empty proxy port also falls back to "21", even when the proxy is disabled.
				if ( proxyPort.length() == 0 )
                {
                    proxyPort = "21";
                }
				mFtp.setProxyPort(proxyPort);
				mFtp.setProxyUserName(proxyUserName);
				mFtp.setProxyPassword(proxyPassword);
				mFtp.setUseGlobalTimeout(useProjectTimeOuts);
				mFtp.setConnectionTimeout(connectionTimeOut);
				mFtp.setReadTimeout(readTimeOut);
                // Proxy method codes: -10 user@host, -11 SOCKS4, -12 SOCKS5
                switch ( mProxyMethodCombo.getSelectedIndex() )
                {                
                    case 0 :
                    mFtp.setProxyMethod(-10);
                    break;
                    case 1 :
                    mFtp.setProxyMethod(-11);
                    break;
                    case 2 :
                    mFtp.setProxyMethod(-12);
                    break;
                }
		    	// Dispose releases the dialog. Cancel only hides it, so the no-argument ShowDialog
		    	// can show it again after a cancel but not after OK.
		    	mDialog.dispose();
			}
		});
		buttonPanel.add(ok);

		// Add cancel button
		JButton cancel = new JButton(AbstractUserInterface.cancelButtonText);
		cancel.addActionListener(new ActionListener()
		{
		    public void actionPerformed( ActionEvent e)
			{
		    	// A null profile reference tells the owner the edit was cancelled. Showing the
		    	// dialog again restores the profile reference.
		    	mFtp = null;
				dialog.setVisible(false);
			}
		});
		buttonPanel.add(cancel);
	}
	
	/**
	 *	Sets dialog fields with corresponding ftp profile parameters.
	 */
	private void SetFields()
	{
		String ftpName = mFtp.getDescription();
		String server = mFtp.getServer();
		String port = mFtp.getPort();
		String user = mFtp.getUserName();
		String password = mFtp.getPassword();
		String folder = mFtp.getFolder();
		String proxyServer = mFtp.getProxyHost();
		String proxyPort = mFtp.getProxyPort();
		String proxyUser  = mFtp.getProxyUserName();
		String proxyPassword = mFtp.getProxyPassword(); 
		int proxyMethod = mFtp.getProxyMethod();
		
		int connectionTimeOut = mFtp.getConnectionTimeout();
		int readTimeOut = mFtp.getReadTimeout();
		boolean useProjectTimeouts = mFtp.isUseGlobalTimeout();
	    
        // With no stored mode the default comes from FtpDefaults. Any stored mode other than
        // exactly "Active" is shown as passive.
        if(mFtp.getMode() == null)
        {
        	// No stored mode: select the default transfer mode
        	if(FtpDefaults.isPassiveModeDefault())
        	{
        		mModeChoose.setSelectedItem(kPassiveStr);
        	}
        	else
        	{
        		mModeChoose.setSelectedItem(kActiveStr);
        	}
        }
        else
        {
            if( mFtp.getMode().equals("Active"))
            {
                mModeChoose.setSelectedIndex(0);
            }
            else
            {    
                mModeChoose.setSelectedIndex(1);
            }
        }
		if ( ftpName != null )
		{
			mDescriptionText.setText(ftpName);
		}
		
		if ( server != null )
		{
			mFtpServerText.setText(server);
		}
		
		// A null port is shown as "21", matching the value OK stores for an empty port.
		if ( port != null )
		{
			mFtpPortText.setText(port);
		}else
		{
			mFtpPortText.setText("21");
		}
		
		if ( user != null )
		{
			mUserNameText.setText(user);
		}
		
		if ( password != null )
		{
			mUserPasswordText.setText(password);
		}
		
        if ( folder != null )
        {
            mFtpFolderText.setText(folder);
        }
		
		if ( proxyServer != null )
		{
			mProxyHostText.setText(proxyServer);
		}
		
		if ( proxyPort != null )
		{
			mProxyHostPortText.setText(proxyPort);
		}
		
		if ( proxyUser != null )
		{
			mProxyUserNameText.setText(proxyUser);
		}
		
		if ( proxyPassword != null )
		{
			mProxyPasswordText.setText(proxyPassword);
		}
		
		mUseProxyCheck.setSelected(mFtp.isUseProxy());
        // Unknown codes leave the combo on its current item, which is the first one after
        // construction.
        switch (proxyMethod)
        {
          case -12 :
              mProxyMethodCombo.setSelectedIndex(2);
              break;
          case -11 :
              mProxyMethodCombo.setSelectedIndex(1);
              break;
          case -10 :
              mProxyMethodCombo.setSelectedIndex(0);
              break;
          default :
              break;
        }					
		
		mFTPConnectionTimeOutText.setText(String.valueOf(connectionTimeOut)); 
		mFTPReadTimeOutText.setText(String.valueOf(readTimeOut)); 
		mUseGlobalTimeOutCheck.setSelected(useProjectTimeouts);
		
		// Calling setSelected does not fire the check boxes' action listeners. The enabled state
		// must be synced here, after the stored flags are loaded.
		SetFTPConnectionSettingsEnabled(!mUseGlobalTimeOutCheck.isSelected());
		// The proxy controls were created disabled. This makes them match the stored use-proxy
		// flag.
		EnableProxyControls(mUseProxyCheck.isSelected());
		
	}
	
	/**
	 * Helper class intended to filter some characters while typing.
	 */
	static class KeyInputFilter implements KeyListener
	{
		/**
		 * A key listener that reverts the field to its text before the key when the typed
		 * character is not allowed. It blocks further edits by making the field read-only until
		 * the key is released.
		 */
		private JTextField textField;
		private String lastText;

		/**
		 * Constructs a new filter instance.
		 * @param textField
		 *            the component to be filtered.
		 */
		KeyInputFilter(JTextField textField)
		{
			this.textField = textField;
		}

		public void keyPressed(KeyEvent e)
		{
			// Keeps a snapshot of the text from before the key, so keyTyped can restore it.
			lastText = textField.getText();
		}

		public void keyReleased(KeyEvent e)
		{
			lastText = textField.getText();
			// Re-enables editing after keyTyped blocked a character. A block lasts only until the
			// key is released.
			textField.setEditable(true);
		}

		public void keyTyped(KeyEvent e)
		{
			char c = e.getKeyChar();

			// Allowed characters are letters, digits, underscore, '@', '.' and '-'. '$' is
			// excluded even though Java accepts it in identifiers.
			if ((Character.isJavaIdentifierPart(c) && c != '$') || 
			    (c == '@') || (c == '.') || (c == '-'))
			{
				// Above 128 characters, further allowed characters are reverted, but backspace and
				// delete still pass so the text can be shortened.
				if (textField.getText().length() > 128)
				{
					// The typed char for backspace and delete equals these key codes, 8 and 127,
					// so the comparison works on the character.
					if (c != KeyEvent.VK_BACK_SPACE && c != KeyEvent.VK_DELETE)
					{
						textField.setText(lastText);
						textField.setEditable(false);
						return;
					}
				}
				return;
			}

			// Any other character is undone by restoring the snapshot and blocking input until
			// release.
			textField.setText(lastText);
			textField.setEditable(false);
		}
	}
}
