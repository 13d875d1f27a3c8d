/*
 * Preferences page for outgoing mail: sender address, SMTP server, port, optional login with user
 * and password, and the connection security type. Static fields cache the stored values; the
 * static block fills them at class load, and the first LoadSets reads them again. LoadSets copies
 * the cache into the widgets. Validate checks the sender, the port and, when login is on, the user
 * name and the matching passwords. SaveSets writes each changed value to storage and updates the
 * cache. If anything changed and the sender and server are not blank, it then sends a test email.
 * LoadSets uses the widgets directly, so buildContent must have run first.
 */
package com.evdevel.awebrank.prefs;

import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.ui.contexthelp.HelpContext;
import com.evdevel.ui.contexthelp.HelpContextFactory;
import com.evdevel.ui.util.NumberTextField;
import com.evdevel.emailclient.EmailAccount;
import com.evdevel.util.DesCipher;
import com.evdevel.util.prefs.PrefsOption;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.mail.Mailer;
import com.evdevel.util.prefs.BasePrefsOption;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public final class EmailOption extends BasePrefsOption implements PrefsOption
{

	private JTextField senderField, serverField;
    /**
     * Cached stored values shared by every instance. loadStoredSettings fills them and SaveSets
     * updates them after writing. Comparing the widgets against them decides what counts as
     * changed.
     */
    private static String senderAddress, serverHost;
    private JTextField portField;
    private static String portText;
	private JCheckBox authCheckBox;
	private static boolean useAuth;
    private JLabel proxyUserLabel;
    private JTextField proxyUserField;
    /**
     * Declared static, so the password widgets built most recently are the ones every instance
     * reads and writes.
     */
    private static JPasswordField passwordField, confirmPasswordField;
    private static String emailUser, emailPassword;
	private JLabel passwordLabel, confirmPasswordLabel;
	/**
	 * Current security choice. SecurityAction updates it as soon as a radio button is clicked,
	 * before any save, and SaveSets writes it to storage.
	 */
	private static int securityType;
	private JRadioButton noSecurityButton, tlsButton, sslButton;

	/**
	 * Static initializers run in textual order, so this field is set before the static block
	 * further down calls loadStoredSettings, which reads it.
	 */
	private static AwebrankApplication storage = Application.GetStorage();

    /** Set once LoadSets has read the stored settings. */
    private boolean initialized;
	
    public EmailOption()
    {
        initialized = false;
        // Slots 0 and 1 share the plain image, slot 2 gets the mouse-over image and slot 3 the
        // selected image; the array is handed to the base class.
        ImageIcon[] ico = new ImageIcon[4];
        URL url = getClass().getResource("email.png");
        ico[0] =    new ImageIcon(url);
        ico[1] =    new ImageIcon(url);
        url = getClass().getResource("email-mouse-over.png");
        ico[2] =    new ImageIcon(url);
        url = getClass().getResource("email-selected.png");
        ico[3] =    new ImageIcon(url);
        setStateIconArray(ico); 
    }

    /**
     * Reads storage again only on the first call. Later calls restore the widgets from the static
     * cache, so any unsaved edits are thrown away.
     */
    public void LoadSets()
    {
        if(!initialized)
        {
        	loadStoredSettings();
            initialized = true;
        }
        senderField.setText(senderAddress);
        serverField.setText(serverHost);
        
        authCheckBox.setSelected(useAuth);
        proxyUserField.setText(emailUser);
        passwordField.setText(emailPassword);
        confirmPasswordField.setText(emailPassword);
        
        // A stored type that matches none of the cases leaves the radio buttons as they were.
        switch(securityType)
		{
			case Mailer.SECURITY_NONE: noSecurityButton.setSelected(true); break;
			case Mailer.SECURITY_SSL: sslButton.setSelected(true); break;
			case Mailer.SECURITY_TLS: tlsButton.setSelected(true); break;
		}
       
		portField.setText(portText);
		// Syncs the enabled state of the credential widgets with the restored checkbox, because
		// setSelected does not fire the checkbox's action listener.
		setAuthEnabled(useAuth);
    }

    /**
     * On the first failing check it shows a warning dialog and returns false. If the page was
     * never loaded it returns true without checking, since SaveSets then writes nothing.
     */
    public boolean Validate()
    {
        if(!initialized)
            return true;
        
        // An empty sender is accepted; only a non-empty one must pass Mailer.isValidEmail.
        if(senderField.getText().length() != 0 && !Mailer.isValidEmail(senderField.getText()) ) 
        {
            String warningMsg = LocalizedStrings.format(bundle, "reg.custinfo.emailcompl");
    		String warningTitle = LocalizedStrings.format(bundle, "warning");
            JOptionPane.showMessageDialog(getDialog(), warningMsg, warningTitle, JOptionPane.DEFAULT_OPTION);
            return false;
        }
        String portStr = portField.getText();
		try
		{

			// Empty text and text that Integer.parseInt rejects, such as "8o", both end in the
			// same port warning. A parsed number must also pass Mailer.isValidPort.
			if (portStr.length() == 0 || !Mailer.isValidPort(Integer.parseInt(portStr)))
			{
		     	String warningMsg = LocalizedStrings.format(bundle, "pref.tab.portwarningtext");
		     	String warningTitle = LocalizedStrings.format(bundle, "pref.tab.portwarningtitle");
		     	JOptionPane.showMessageDialog(getDialog(), warningMsg, warningTitle, JOptionPane.DEFAULT_OPTION);
		     	return false;
			}
		}
		catch (NumberFormatException e)
		{
	     	String warningMsg = LocalizedStrings.format(bundle, "pref.tab.portwarningtext");
	     	String warningTitle = LocalizedStrings.format(bundle, "pref.tab.portwarningtitle");
	     	JOptionPane.showMessageDialog(getDialog(), warningMsg, warningTitle, JOptionPane.DEFAULT_OPTION);
	     	return false;
		}	
       	// The credential checks apply only when login is ticked, so the disabled fields are not
       	// checked.
       	if(authCheckBox.isSelected())
        {
       		
            if(proxyUserField.getText().trim().equals(""))
            {
                String warningMsg = LocalizedStrings.format(bundle, "pref.tab.proxy.userwarning");
                String warningTitle = LocalizedStrings.format(bundle, "warning");
                JOptionPane.showMessageDialog(getDialog(), warningMsg, warningTitle, JOptionPane.DEFAULT_OPTION);
                return false;
            }
            if(proxyUserField.getText().trim().equals(""))
            {
                String warningMsg = LocalizedStrings.format(bundle, "pref.tab.proxy.userwarning");
                String warningTitle = LocalizedStrings.format(bundle, "warning");
                JOptionPane.showMessageDialog(getDialog(), warningMsg, warningTitle, JOptionPane.DEFAULT_OPTION);
                return false;
            }
        	char pass []= passwordField.getPassword();
            char confirmPass []= confirmPasswordField.getPassword();

            boolean match = true;
            // Lengths are compared first so the loop never reads past the shorter array. For
            // example, "abc" against "abd" has equal length and fails at index 2.
            if(pass.length != confirmPass.length)
            {
                match = false;
            }

            if(match)
            {
                for(int i=0; i<pass.length; i++)
                {
                    if(pass[i] != confirmPass[i])
                    {
                        match = false;
                        break;
                    }
                }
            }

            if(!match)
            {
                String warningMsg = LocalizedStrings.format(bundle, "pass.conf.nomatch");
                String warningTitle = LocalizedStrings.format(bundle, "warning");
                JOptionPane.showMessageDialog(getDialog(), warningMsg, warningTitle, JOptionPane.DEFAULT_OPTION);
                return false;
            }
        }
        
        return true;
    }

    /**
     * Writes only the fields whose text differs from the cached value and updates the cache as it
     * goes. It relies on Validate having accepted the port, otherwise Integer.parseInt below
     * throws.
     */
    public void SaveSets()
    {
        if(!initialized)
            return;
        boolean changed = false;
        AwebrankApplication storage = EmailOption.storage;
        
        String tempServer = serverField.getText();
        if(! tempServer.equals(serverHost)) 
        {
        	serverHost = tempServer;
        	storage.putString("SMTPServer", tempServer);
           	changed = true;
        }
        
    	// Written on every save without setting changed, so a change of security type alone sends
    	// no test email.
    	Application.GetStorage().putInt("Email.Security.Type",securityType);
        
        String tempPort = portField.getText();
        // The comparison is on text, so "025" against a cached "25" counts as a change and stores
        // the number 25.
        if (!tempPort.equals(portText))
        {
        	portText = tempPort;
			storage.putInt("SMTPPort", Integer.parseInt(tempPort));
        	changed = true;
        }        	
        
        boolean auth = authCheckBox.isSelected();    
        if (auth != useAuth) {
        	useAuth = auth;
        	storage.putBoolean("UseEmailAuth", auth);
        	changed = true;
        }
        
        String temp = senderField.getText();
        if (!temp.equals(senderAddress)) {
        	senderAddress = temp;
        	storage.putString("SMTPSender", temp);
        	changed = true;
        }

        temp = proxyUserField.getText();
		if (!temp.equals(emailUser))
		{
			emailUser = temp;
			storage.putString("EmailUser", temp);
			changed = true;
		}

        // Stored encrypted with DesCipher, and loadStoredSettings decrypts it. The cache is
        // updated before encrypting. If encryption throws, a warning is logged and saving goes on.
        temp = new String(passwordField.getPassword());
		if (! temp.equals(emailPassword)) {
			emailPassword = temp;
			try {
				storage.putString("EmailPass", DesCipher.encrypt(temp));
			} catch (Exception exception) {
				AbstractApplication.log(Level.WARNING, LocalizedStrings.format(bundle, "encryption.error"), exception);
			}
			changed = true;
		}
		
		// A test message is sent only when some saved value changed and both the sender and the
		// server hold non-blank text.
		if 
		( 
			changed &&
			senderField.getText().trim().length() > 0 &&
			serverField.getText().trim().length() > 0 
		)
		{
			// This local shadows the static field and is rebuilt from the radio buttons. It stays
			// -1 if no button is selected.
			int securityType = -1;
			if(noSecurityButton.isSelected())
				securityType = Mailer.SECURITY_NONE;
			else if(tlsButton.isSelected())
				securityType = Mailer.SECURITY_TLS;
			else if(sslButton.isSelected())
				securityType = Mailer.SECURITY_SSL;
			// Reads the widgets directly, so the port is passed as the string the user typed.
			EmailAccount.sendTestEmail(serverField.getText(), portField.getText(), senderField.getText(), 
					authCheckBox.isSelected(), proxyUserField.getText(), new String(passwordField.getPassword()), 
					securityType, 
					"Advanced Web Ranking Test Email", getDialog());
		}

    }

    public String GetOptionName()
    {
        // The page name comes from the application bundle key addressbook.email, which also titles
        // the panel border.
        return Application.GetResourceBundle().getString("addressbook.email");
    }

    @Override
    protected void buildContent()
    {
    	// Builds a two-column grid with right-aligned labels in column 0 and stretching fields in
    	// column 1, one row per setting. GridBagLayout copies the constraints on each add, so one
    	// object is reused and each row resets the properties that differ.
    	final JPanel panelServer = new JPanel(new GridBagLayout());
    	GridBagConstraints constraints = new GridBagConstraints();

    	panelServer.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    	JLabel senderLabel = new JLabel(bundle.getString("pref.tab.sender"));
    	constraints.gridx = 0; constraints.gridy = 0;constraints.gridwidth = 1; constraints.weightx = 0.0; 
    	constraints.anchor = GridBagConstraints.EAST; constraints.insets = new Insets(4,20,4,4);
		constraints.fill = GridBagConstraints.NONE;
		panelServer.add(senderLabel, constraints);

    	senderField = new JTextField(25);
    	constraints.gridx = 1; constraints.gridy = 0; constraints.anchor = GridBagConstraints.WEST; constraints.insets = new Insets(4,4,4,4);
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
    	panelServer.add(senderField, constraints);
    	
    	JLabel serverLabel = new JLabel(bundle.getString("pref.tab.server"));
    	constraints.gridx = 0; constraints.gridy++; constraints.weightx = 0.0;
    	constraints.anchor = GridBagConstraints.EAST; constraints.insets = new Insets(0,20,4,4);
    	constraints.fill = GridBagConstraints.NONE;
    	panelServer.add(serverLabel, constraints);

    	serverField = new JTextField(25);
    	constraints.gridx = 1; constraints.anchor = GridBagConstraints.WEST; constraints.weightx = 1.0; constraints.insets = new Insets(0,4,4,4);
    	constraints.fill = GridBagConstraints.HORIZONTAL;
    	panelServer.add(serverField, constraints);

        JLabel portLabel = new JLabel(bundle.getString("pref.tab.port"));
        constraints.gridx = 0; constraints.gridy++; constraints.weightx = 0.0; constraints.anchor = GridBagConstraints.EAST; 
        constraints.insets = new Insets(0,20,4,4);
        constraints.fill = GridBagConstraints.NONE;
        panelServer.add(portLabel, constraints);

        portField = new NumberTextField(5, 65556);
        constraints.gridx = 1; constraints.anchor = GridBagConstraints.WEST; constraints.insets = new Insets(0,4,4,4); constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
    	panelServer.add(portField, constraints);
        
    	
        authCheckBox = new JCheckBox(bundle.getString("pref.tab.email.useauth"));
		// The checkbox spans both columns. Its listener enables or disables the credential rows as
		// soon as the user clicks.
		constraints.gridx = 0; constraints.gridy++; constraints.weightx = 1.0; constraints.weighty = 0.0;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.WEST; constraints.insets = new Insets(4,4,4,4);   	
		panelServer.add(authCheckBox, constraints);		
		authCheckBox.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent arg0) 
			{
		         setAuthEnabled(authCheckBox.isSelected());
			}
		});
		

		proxyUserLabel = new JLabel(bundle.getString("pref.tab.proxy.user"));
        constraints.gridx = 0; constraints.gridy++; constraints.insets = new Insets(4,20,4,4); constraints.anchor = GridBagConstraints.EAST;
		constraints.gridwidth = 1;
        constraints.weightx = 0.0;
        constraints.fill = GridBagConstraints.NONE;
        panelServer.add(proxyUserLabel, constraints);

        proxyUserField = new JTextField(15);
        constraints.gridx = 1; constraints.insets = new Insets(4,4,4,4); constraints.anchor = GridBagConstraints.WEST; constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panelServer.add(proxyUserField, constraints);

        passwordLabel = new JLabel(bundle.getString("pref.tab.proxy.pass"));
        constraints.gridx = 0; constraints.gridy++; constraints.weightx = 0.0; constraints.insets = new Insets(0,20,4,4); constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.NONE;
        panelServer.add(passwordLabel, constraints);

        passwordField = new JPasswordField(10);
        constraints.gridx = 1; constraints.insets = new Insets(0,4,4,4); constraints.anchor = GridBagConstraints.WEST;constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panelServer.add(passwordField, constraints);
        
        confirmPasswordLabel = new JLabel(bundle.getString("conf.pass"));
        constraints.gridx = 0; constraints.gridy++; constraints.weightx = 0.0; constraints.insets = new Insets(0,20,4,4); constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.NONE;
        panelServer.add(confirmPasswordLabel, constraints);
        
        confirmPasswordField = new JPasswordField(10);
        constraints.gridx = 1; constraints.insets = new Insets(0,4,4,4);constraints.anchor = GridBagConstraints.WEST; constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panelServer.add(confirmPasswordField, constraints);
     
        // Replaces the empty border set when the panel was created with a titled border.
        panelServer.setBorder(BorderFactory.createTitledBorder(bundle.getString("addressbook.email")));
        // The security row spans both columns under the password confirmation.
        constraints.gridwidth = 2;
        constraints.gridx = 0; constraints.gridy++;
        panelServer.add(createSecurityPanel(),constraints);
        showPanel(panelServer);
    }

	/**
	 * Lays out a caption and three radio buttons in one row. The ButtonGroup keeps at most one
	 * button selected. A glue cell with weightx 1.0 in the next row takes the spare width.
	 */
	private JPanel createSecurityPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridx = 0; constraints.gridy = 0;
		constraints.insets = new Insets(6,0,0,4);
		panel.add(new JLabel(LocalizedStrings.format(Application.GetResourceBundle(),
				        "use.sec.con")), constraints);
		JPanel panelButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ButtonGroup group = new ButtonGroup();
		noSecurityButton = new JRadioButton(LocalizedStrings.format(Application.GetResourceBundle(),
				        "no"));
		tlsButton = new JRadioButton(LocalizedStrings.format(Application.GetResourceBundle(),
		        "tls"));
		sslButton = new JRadioButton(LocalizedStrings.format(Application.GetResourceBundle(),
		        "ssl"));
		group.add(noSecurityButton);
		group.add(tlsButton);
		group.add(sslButton);
		panelButtons.add(noSecurityButton);
		panelButtons.add(tlsButton);
		panelButtons.add(sslButton);
	
		// Each button's SecurityAction records its type in the static securityType and rewrites
		// the port field.
		noSecurityButton.addActionListener(new SecurityAction(Mailer.SECURITY_NONE, noSecurityButton));
		tlsButton.addActionListener(new SecurityAction(Mailer.SECURITY_TLS, tlsButton));
		sslButton.addActionListener(new SecurityAction(Mailer.SECURITY_SSL, sslButton));
		constraints.gridy = 0; constraints.gridx = 1;
		panel.add(panelButtons, constraints);
		constraints.gridy = 1;
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		panel.add(Box.createGlue(), constraints);
		panel.setBorder(BorderFactory.createEmptyBorder(0,3,0,0));
		return panel;
	}
	
	/**
	 * Enables or disables the user row and both password rows together; the login checkbox itself
	 * stays enabled.
	 */
	private void setAuthEnabled(boolean enable) 
	{
		proxyUserField.setEnabled(enable);
		passwordField.setEnabled(enable);
		proxyUserLabel.setEnabled(enable);
		passwordLabel.setEnabled(enable);
		confirmPasswordLabel.setEnabled(enable);
		confirmPasswordField.setEnabled(enable);
	}		
	
    /**
     * Fills the static cache when the class is first initialized, so values exist before any page
     * is shown.
     */
    static
    {
    	loadStoredSettings();
    }  
    /**
     * Reads every cached setting with defaults: empty sender, server and user, port 25, login off,
     * no security. If decryption throws, the failure is logged at INFO and emailPassword keeps its
     * previous value, which is null on the first load.
     */
    public static void loadStoredSettings()
    {
    	AwebrankApplication storage = EmailOption.storage;
    	senderAddress = storage.getString("SMTPSender", "");
    	serverHost = storage.getString("SMTPServer", "");
    	portText = Integer.toString(storage.getInt("SMTPPort", 25));
		useAuth = storage.getBoolean("UseEmailAuth", false);
        String tempUser = storage.getString("EmailUser", "");
        securityType = Application.GetApplicationStorage().getInt("Email.Security.Type", Mailer.SECURITY_NONE);
        emailUser = tempUser;
		String temp = storage.getString("EmailPass", "");
		try 
		{
			emailPassword = DesCipher.decrypt(temp);
		} 
		catch (Exception exception) 
		{
			AbstractApplication.log(Level.INFO, LocalizedStrings.format(bundle, "decryption.error"), exception);
		}
    }

	/**
	 * Inner, non-static class, so it can set the outer securityType and reach this page's
	 * portField.
	 */
	class SecurityAction extends AbstractAction
	{
		int mSecType;
		JRadioButton	mButton;
		public SecurityAction(int securityType, JRadioButton button)
		{
			mSecType = securityType;
			mButton = button;
		}
		
		public void actionPerformed(ActionEvent event)
		{
			// securityType changes only while the button is selected, but the port is rewritten on
			// every action. When mSecType is 1 it becomes 465, otherwise DEFAULT_PORT (25),
			// replacing any port the user typed.
			if(mButton.isSelected())
				securityType = mSecType;
			if(mSecType == 1)
				portField.setText("465");
			else
				portField.setText(DEFAULT_PORT+"");
		}
	}

	
	private HelpContext contextHelp;
	
	/**
	 * Builds the help context on the first call and returns the same instance afterwards.
	 */
	public HelpContext GetContextHelp()
	{
		if(contextHelp != null) return contextHelp;
		contextHelp = new HelpContext();
		
		contextHelp.setTopic(HelpContextFactory.create("email-sets", null));
		return contextHelp;
	}

	public String GetHelpID()
	{
		return "prefemail";
	}

	private static final int SSL_PORT 	= 465;
	private static final int DEFAULT_PORT 	= 25;
}
