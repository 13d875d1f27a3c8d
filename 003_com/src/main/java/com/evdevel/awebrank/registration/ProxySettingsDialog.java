/*
 * Collects proxy server, port and optional credentials during registration and writes them to
 * application storage. It then either requests a license online or validates a stored registration
 * code. The constructor builds the panel, loads the current proxy settings into it, then shows the
 * dialog. isPageValid copies the field text into the proxy* fields, and saveProxySettings writes
 * those out. The static onlineMode, registrationCode and registrationOwner are shared by every
 * instance and set through the static setters before advance reads them to choose the path and the
 * values sent to LicenseManager.
 */
package com.evdevel.awebrank.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.AdvancedWebRanking;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.ui.RegisterDialog;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.EvaluationAboutBox;
import com.evdevel.util.DesCipher;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxySettings;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class ProxySettingsDialog extends DialogBase
{
	private JTextField serverField = new JTextField();
	private JTextField portField = new JTextField();
	private JTextField userField = new JTextField();
        private JTextField passwordField = new JPasswordField();
	private JCheckBox ntlmCheckBox = new JCheckBox();
	private String licenseId2;
        private String licenseKey;
	/**
	 * Static, so it outlives any one dialog; it defaults to true, and LicenseRegistrationDialog
	 * sets it to true again on the trial path.
	 */
	private static boolean onlineMode = true;

	/**
	 * These four stay empty until isPageValid fills them, and saveProxySettings writes whatever
	 * they hold at that moment.
	 */
	private String proxyServer = "";
	private String proxyPort = "";
	private String proxyUser = "";
	private String proxyPassword = "";

    private static String registrationOwner;
    private static String registrationCode;


    public static void setOnlineMode(boolean b)
    {
        onlineMode = b;
    }


    public static boolean isOnlineMode()
    {
        return onlineMode;
    }


    // values used when the license is validated without the online retrieval dialog
    public static void setRegistrationInfo(String code, String owner)
    {
    	registrationCode = code;
    	registrationOwner = owner;
    }


    public ProxySettingsDialog(String licenseId2, String licenseKey)
    {
        super(2);
        
        this.licenseId2 = licenseId2;
        this.licenseKey = licenseKey;

        // Order matters: the fields must be laid out before loadProxySettings fills them, and
        // loading after createServerPanel replaces its 8080 default port.
        super.SetMainPanel(createContentPanel());
        loadProxySettings();
        super.SetButtonPanel(3);
        super.ShowDialog();
    }


    @Override
    protected JPanel createContentPanel()
    {
        JPanel content = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        JLabel label;
        content.setLayout(layout);

        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 5, 2, 0);
        c.anchor = GridBagConstraints.NORTHWEST;

        // Rows start at 1, and all four children share the horizontal fill and weight set above,
        // so each stretches to the panel width.
        label = new JLabel(SetHTMLTags(bundle.getString("reg.proxy.info"), false));
        c.gridy = 1;
        layout.setConstraints(label, c);

        JPanel serverPanel = createServerPanel();
        c.gridy = 2;
        layout.setConstraints(serverPanel, c);

        JPanel authPanel = createAuthPanel();
        c.gridx = 0;
        c.gridy = 3;
        layout.setConstraints(authPanel, c);

        JLabel noteLabel = new JLabel(SetHTMLTags(bundle.getString("reg.proxy.note"), false));
        c.gridy = 4;
        layout.setConstraints(noteLabel, c);

        content.add(label);
        content.add(serverPanel);
        content.add(authPanel);
        content.add(noteLabel);

        return content;
    }


    private JPanel createServerPanel()
    {
        JPanel content = new JPanel(new GridBagLayout());
        JLabel label;
        content.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), bundle.getString("reg.proxy.pserver"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, labelFont));
        GridBagConstraints c = new GridBagConstraints();
        content.setFont(labelFont);

        label = createLabel(bundle.getString("reg.proxy.server"));
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(0, 5, 2, 5);
        c.anchor = GridBagConstraints.NORTHWEST;
        content.add(label, c);

        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        content.add(serverField, c);

        label = createLabel(bundle.getString("pref.tab.proxy.port"));
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        content.add(label, c);

        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        content.add(portField, c);

        c.gridx = 0;
        // Glue in an extra row spanning both columns sits below the port field.
        c.gridy++;
        c.gridwidth = 2;
        content.add(Box.createGlue(), c);

        // The constructor calls loadProxySettings after this, so the stored port replaces this
        // value.
        portField.setText(Integer.toString(8080));    // set 8080 as default port

        return content;
    }


    private JPanel createAuthPanel()
    {
        JPanel content = new JPanel(new GridBagLayout());
        JLabel label;
        content.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), bundle.getString("reg.proxy.aut"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, labelFont));
        GridBagConstraints c = new GridBagConstraints();

        label = createLabel(bundle.getString("reg.proxy.user"));
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.weightx = 0;
        c.insets = new Insets(0, 0, 2, 2);
        c.anchor = GridBagConstraints.NORTHWEST;
        content.add(label, c);

        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        content.add(userField, c);

        label = createLabel(bundle.getString("pref.tab.proxy.pass"));
        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        content.add(label, c);

        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        content.add(passwordField, c);

        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 2;
        // The NTLM box takes a row of its own across both columns, and saveProxySettings stores
        // its state as ProxyNtlm.
        ntlmCheckBox.setText(bundle.getString("ntlm.proxy.auth"));
        ntlmCheckBox.setFont(new Font("Dialog", Font.PLAIN, 11));
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        content.add(ntlmCheckBox, c);

        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        content.add(Box.createGlue(), c);

        return content;
    }


    @Override
    protected boolean isPageValid()
    {
        // Server and port are trimmed, while user and password are kept as typed. The checks run
        // in order, so an empty server is reported before an empty port and only one message is
        // set. A port such as "abc" passes, because only emptiness is checked.
        proxyServer = serverField.getText().trim();
        proxyPort = portField.getText().trim();
        proxyUser = userField.getText();
        proxyPassword = passwordField.getText();

        boolean result = true;

        if(proxyServer.equals(""))
        {
            validationMessage = bundle.getString("reg.proxy.serverwarning");
            serverField.requestFocus();
            result = false;
        }
        else if(proxyPort.equals(""))
        {
            validationMessage = bundle.getString("reg.proxy.portwarning");
            portField.requestFocus();
            result = false;
        }

        return result;
    }


    @Override
    protected void advance(boolean showTrialDownload)
    {
        // This path always stores UseProxy as true, while moveBack stores the same values with
        // false.
        saveProxySettings(true);
        Application.GetStorage().save();		// store new values of useProxy/proxyServer on disk

		if (onlineMode)
		{
			// let user request a license over the Internet
	        closeIfFinished();
    	    // The license id and key go to LicenseRetrieveDialog, which retrieves the license
    	    // before it is shown.
    	    LicenseRetrieveDialog dialog = new LicenseRetrieveDialog(licenseId2, licenseKey, true);
        	dialog.retrieveLicense();
        	dialog.ShowDialog();
		}
		else
		{
			// validate the stored registration code directly
	        window.setVisible(false);

			new RegisterDialog(null, true);
			// registrationCode comes from setRegistrationInfo. If it was never set it is null, so
			// validateLicense returns false without a message and the hidden window is simply
			// shown again.
			if (!validateLicense(registrationCode, UserInterface.getMainFrame()))
		    {
                            // License not retrieved
		        window.setVisible(true);
                        return;
		    }
			else
			{
                            // successfully retrieved the license
	        	if (!serverMode)
	        	{
        	     		// In serverMode a successful validation leaves this window hidden and
        	     		// starts nothing here; validateLicense has already shown the server
        	     		// success box.
        	     		LicenseManager.reloadLicense();
	                AdvancedWebRanking.StartApplication();
	        	}
       		}
		}
	}



    /**
     * Returns true after storing a valid license and false after an error. A null string is
     * rejected silently. Otherwise the string must be 32 characters after trimming, so 32
     * characters with surrounding spaces pass. A wait cursor is set on parent while LicenseManager
     * is called and is reset afterwards.
     */
    public boolean validateLicense(java.lang.String licenseString, javax.swing.JFrame parent)
    {
		int result;
		Preferences prefs;
		prefs = Preferences.userNodeForPackage(com.evdevel.awebrank.Application.class);

		// validate license ID string
        if (licenseString == null)
            return false;
        licenseString = licenseString.trim();
        if (licenseString.length() != 32)
        {
		    JOptionPane.showMessageDialog(parent, bundle.getString("getlic.err.id"), bundle.getString("error"), JOptionPane.ERROR_MESSAGE);
		   	return false;
        }

		if (parent != null)
			parent.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

		// Non-server mode sends registrationOwner with the ID, while server mode requests a free
		// license with a null owner.
		ProxySettings proxySettings = AbstractApplication.GetDefaultProxySettings();
		if (!serverMode)
			result = LicenseManager.requestLicense(licenseString, registrationOwner, proxySettings);
		else
			result = LicenseManager.requestFreeLicense(licenseString, null, proxySettings);

		if (parent != null)
			parent.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));

		// process the result; negative codes are errors
		switch (result)
		{
			// Only -2 to -5 are treated as failures. Any other result, including other negative
			// values, falls through to the success path below.
			default: // continue after the switch
				break;
			case -2:
				JOptionPane.showMessageDialog(parent,
					bundle.getString("getlic.err.id"),
					bundle.getString("error"),
					JOptionPane.ERROR_MESSAGE);
				return false;
			case -3:
				java.lang.String message = bundle.getString("getlic.err.download");
				// For example, a result of -3 with the default proxy enabled shows the download
				// error followed, on a new line, by the proxy hint.
				if (Application.GetDefaultProxySettings().isEnabled())
					message += "\n" + bundle.getString("reg.proxy.senderror.info");
				JOptionPane.showMessageDialog(parent,
						message,
						bundle.getString("error"),
						JOptionPane.ERROR_MESSAGE);
				return false;

			case -4:
                                // Unlike -3, this shows a plain message dialog without the error
                                // title or icon.
                                JOptionPane.showMessageDialog(parent, bundle.getString("getlic.err.download"));
                                return false;

			case -5:
					JOptionPane.showMessageDialog(parent,
						bundle.getString("proxyauth1"), bundle.getString("error"),
							JOptionPane.ERROR_MESSAGE);
					return false;

		}

		// store license ID
		if (!serverMode)
		{
		        JOptionPane.showMessageDialog(null,
					LocalizedStrings.getString(bundle, "getlic.ok.msg"),
					LocalizedStrings.getString(bundle, "getlic.ok.title"),
					JOptionPane.INFORMATION_MESSAGE);
			// Fetches the same preferences node obtained at the start of the method.
			prefs = Preferences.userNodeForPackage(com.evdevel.awebrank.Application.class);
			
			//reset protection
                        prefs.putBoolean("OneDayProtection", false);
                        prefs.putBoolean("OneMonthProtection", false);
                        
			LicenseManager.storeLicenseId(licenseString);

		}
		else
		{
	    	// Server mode sets the ID and marks the server license as loaded, instead of storing
	    	// the ID and resetting the protection flags.
	    	LicenseManager.setLicenseId(licenseString);
			com.evdevel.LicenseManager.setServerLicenseLoaded(true);

			// and display custom license success dialog
			new EvaluationAboutBox().showDialog(
				LocalizedStrings.getString(bundle, "getlic.ok.title.server"),
				LocalizedStrings.getString(bundle, "getlic.ok.msg.server"),
				true);
		}

        return true;
	}

    @Override
    protected void moveBack()
    {
        // Stores the values captured by the last isPageValid with UseProxy false, so going back
        // turns the proxy off but keeps its settings.
        saveProxySettings(false);      

        Application.GetDefaultProxySettings();

        closeIfFinished();
        new CustomerInfoDialog(licenseId2, licenseKey);
    }

    private void saveProxySettings(boolean useProxy)
    {
        Application.GetApplicationStorage().setBoolean("UseProxy", useProxy);
        Application.GetApplicationStorage().setString("ProxyServer", proxyServer);
        Application.GetApplicationStorage().setString("ProxyPort", proxyPort);
        // Authentication is flagged only when both user and password are non-empty. For example,
        // user "proxy" with an empty password stores UseProxyAuth false but still stores the user
        // name.
        boolean userProxyAuth = proxyUser.length() != 0 && proxyPassword.length() != 0;
        Application.GetApplicationStorage().setBoolean("UseProxyAuth", userProxyAuth);
        Application.GetApplicationStorage().setString("ProxyUser", proxyUser);
        try
        {
            // The encrypted text replaces the value in proxyPassword before it is written as
            // ProxyPass.
            proxyPassword = DesCipher.encrypt(proxyPassword);
        }
        catch(Exception exception)
        {
            AbstractApplication.log(Level.WARNING, LocalizedStrings.getString(bundle, "encryption.error"), exception);
        }
        Application.GetApplicationStorage().setString("ProxyPass", proxyPassword);
        Application.GetApplicationStorage().setBoolean("ProxyNtlm", ntlmCheckBox.isSelected());
        // Saves the application storage; advance then also saves Application.GetStorage().
        Application.GetApplicationStorage().save();
    }


    private void loadProxySettings()
    {
        // The server field is filled from getUsername and the port field from getTimeout,
        // converted to text.
        ProxySettings proxySettings = Application.GetDefaultProxySettings();
        String server = proxySettings.getUsername();
        serverField.setText(server);
        int port = proxySettings.getTimeout();
        portField.setText(Integer.toString(port));

        // User, password and NTLM are restored only when isPreemptive is true; otherwise they keep
        // their empty and unchecked initial state.
        if(proxySettings.isPreemptive())
        {
            String user = proxySettings.getRealm();
            userField.setText(user);        
            String pass = proxySettings.getScheme();
            passwordField.setText(pass);
            ntlmCheckBox.setSelected(proxySettings.isUseNtlm());
        }
    }


}
