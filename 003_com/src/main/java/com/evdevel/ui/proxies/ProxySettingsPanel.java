/*
 * Builds a form for one proxy's server, port and optional authentication inside a GridBagLayout
 * panel, which getPanel returns; the class is not a component itself. setSettings fills the fields
 * from a ProxySettings object and keeps a reference to it. collectSettings writes the current
 * field values back into that same object, so setSettings must run first or collectSettings fails
 * on a null reference. The authentication check box enables or disables the user, password,
 * confirm and NTLM controls. The test button checks the inputs, then hands the collected settings
 * to a ProxyValidator.
 */
package com.evdevel.ui.proxies;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.util.NumberTextField;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.ProxyValidator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class ProxySettingsPanel
{
	/**
	 * Null until setSettings runs; it is the caller's object, so collectSettings and the test
	 * button change the caller's settings.
	 */
	ProxySettings proxySettings;
	private ResourceBundle resources = AbstractApplication.getResourceBundle();

	private JCheckBox useAuthCheckBox;
	private JLabel serverLabel;
	private JTextField serverField;
	private JLabel portLabel;
	private JTextField portField;

	private JLabel userLabel;
	private JTextField userField;
	private JLabel passwordLabel;
	private JPasswordField passwordField;
	private JLabel confirmLabel;
	private JPasswordField confirmField;
	private JCheckBox ntlmCheckBox;

	private JButton testButton;
	private JPanel panel;

	public ProxySettingsPanel()
	{
		initComponents();
	}

	public JPanel getPanel()
	{
		return panel;
	}

	public boolean isNtlmSelected()
	{
		return ntlmCheckBox.isSelected();
	}

	/**
	 * Builds a new String from the password field's char array.
	 */
	public String getPassword()
	{
		return String.valueOf(passwordField.getPassword());
	}

	public String getPort()
	{
		return portField.getText();
	}

	public String getServer()
	{
		return serverField.getText();
	}

	public String getUser()
	{
		return userField.getText();
	}

	public JCheckBox getUseAuthCheckBox()
	{
		return useAuthCheckBox;
	}

	public ProxySettings collectSettings()
	{
		proxySettings.setProxyServer(serverField.getText().trim());
		// parseInt throws NumberFormatException if the port text is empty or not a whole number;
		// this method makes no check before calling it.
		proxySettings.setProxyPort(Integer.parseInt(portField.getText()));
		proxySettings.setUseProxyAuth(useAuthCheckBox.isSelected());
		proxySettings.setProxyUser(userField.getText().trim());
		proxySettings.setProxyPass(new String(passwordField.getPassword()));
		proxySettings.setUseNtlm(ntlmCheckBox.isSelected());
		return proxySettings;
	}

	public void setSettings(com.evdevel.util.ProxySettings ps)
	{
		proxySettings = ps;
		serverField.setText(ps.getUsername());
		portField.setText(Integer.toString(ps.getTimeout()));
		useAuthCheckBox.setSelected(ps.isPreemptive());
		userField.setText(ps.getRealm());
		passwordField.setText(ps.getScheme());
		ntlmCheckBox.setSelected(ps.isUseNtlm());

		// The enabled state follows the same flag that sets the check box, so the auth controls
		// agree with it without an action event.
		setAuthFieldsEnabled(ps.isPreemptive());
	}

	/**
	 * Toggles only the controls that depend on authentication; the auth check box itself stays
	 * enabled.
	 */
	private void setAuthFieldsEnabled(boolean enable)
	{
		userField.setEnabled(enable);
		passwordField.setEnabled(enable);
		confirmField.setEnabled(enable);
		
		userLabel.setEnabled(enable);
		passwordLabel.setEnabled(enable);
		confirmLabel.setEnabled(enable);

		ntlmCheckBox.setEnabled(enable);
	}

	protected void initComponents()
	{
		// The compound titled border set at the end of this method replaces this empty border.
		panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		// One constraints object is reused row by row: each block bumps gridy and resets gridx,
		// anchor and insets, and any setting it does not reset carries over from the row above.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(4, 4, 4, 4);

		serverLabel = new JLabel(resources.getString("pref.tab.proxy.server"));
		// gridy is bumped before the first row, so row 0 stays empty and the server row is row 1.
		gbc.gridy++;
		gbc.gridx = 0;
		// Labels go in column 0, right-aligned with a 20-pixel left indent; fields go in column 1,
		// left-aligned.
		gbc.insets = new Insets(4, 20, 4, 4);
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridwidth = 1;
		panel.add(serverLabel, gbc);
		serverField = new JTextField(15);
		gbc.gridx = 1;
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.anchor = GridBagConstraints.WEST;
		panel.add(serverField, gbc);

		portLabel = new JLabel(resources.getString("pref.tab.proxy.port"));
		gbc.gridy++;
		gbc.gridx = 0;
		// A top inset of 0 on this and the later label rows narrows the gap to the row above.
		gbc.insets = new Insets(0, 20, 4, 4);
		gbc.anchor = GridBagConstraints.EAST;
		panel.add(portLabel, gbc);
		portField = new NumberTextField(5, 65535);
		gbc.gridx = 1;
		gbc.insets = new Insets(0, 4, 4, 4);
		gbc.anchor = GridBagConstraints.WEST;
		panel.add(portField, gbc);

		useAuthCheckBox = new JCheckBox(resources.getString("pref.tab.proxy.useauth"));
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.insets = new Insets(4, 4, 4, 4);
		// The check box spans both columns; gridwidth goes back to 1 for the user row.
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;
		panel.add(useAuthCheckBox, gbc);
		// Keeps the auth controls in step with the check box as the user clicks it.
		useAuthCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setAuthFieldsEnabled(useAuthCheckBox.isSelected());
			}
		});

		userLabel = new JLabel(resources.getString("pref.tab.proxy.user"));
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.insets = new Insets(4, 20, 4, 4);
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.EAST;
		panel.add(userLabel, gbc);
		userField = new JTextField(8);
		gbc.gridx = 1;
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.anchor = GridBagConstraints.WEST;
		panel.add(userField, gbc);

		passwordLabel = new JLabel(resources.getString("pref.tab.proxy.pass"));
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.insets = new Insets(0, 20, 4, 4);
		gbc.anchor = GridBagConstraints.EAST;
		panel.add(passwordLabel, gbc);
		passwordField = new JPasswordField(8);
		gbc.gridx = 1;
		gbc.insets = new Insets(0, 4, 4, 4);
		gbc.anchor = GridBagConstraints.WEST;
		panel.add(passwordField, gbc);

		confirmLabel = new JLabel(resources.getString("pref.tab.proxy.confpass"));
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.insets = new Insets(0, 20, 4, 4);
		gbc.anchor = GridBagConstraints.EAST;
		panel.add(confirmLabel, gbc);
		confirmField = new JPasswordField(8);
		gbc.gridx = 1;
		gbc.insets = new Insets(0, 4, 4, 4);
		gbc.anchor = GridBagConstraints.WEST;
		panel.add(confirmField, gbc);

		ntlmCheckBox = new JCheckBox(
				LocalizedStrings.getString(resources, "ntlm.proxy.auth"));
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		// REMAINDER stretches the NTLM box to the end of its row, and the test button below
		// inherits this gridwidth because it never resets it.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(0, 4, 4, 4);
		gbc.anchor = GridBagConstraints.WEST;
		panel.add(ntlmCheckBox, gbc);

		testButton = new JButton(
				LocalizedStrings.getString(resources, "pref.tab.proxy.test"));
		testButton.addActionListener(new TestProxyListener());
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(0, 4, 4, 4);
		panel.add(testButton, gbc);

		// Only this row sets weightx and horizontal fill, so extra width goes to the columns
		// through it while the other components keep their preferred sizes.
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 2;
		panel.add(Box.createGlue(), gbc);

		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(resources
						.getString("pref.tab.proxy")), BorderFactory
						.createEmptyBorder(5, 10, 5, 5)));
	}

	/**
	 * Checks the server, then the port, then (only when authentication is on) the user and the
	 * password match, stopping at the first failure with a warning dialog; the settings are
	 * collected and the validator runs only when every check passes.
	 */
	class TestProxyListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			String proxyServer = serverField.getText().trim();
			String proxyPort = portField.getText().trim();
			String proxyUser = userField.getText().trim();
			// Both passwords are read in full, not trimmed, so a trailing space in one makes them
			// differ.
			String proxyPasswordConf = new String(confirmField.getPassword());
			String proxyPassword = new String(passwordField.getPassword());
			
			if (proxyServer.length() == 0)
			{
				JOptionPane.showMessageDialog(null, LocalizedStrings.getString(resources,
						"reg.proxy.serverwarning"), LocalizedStrings.getString(resources, "warning"),
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			if (proxyPort.length() == 0)
			{
				JOptionPane.showMessageDialog(null, LocalizedStrings.getString(resources,
						"reg.proxy.portwarning"), LocalizedStrings.getString(resources, "warning"),
						JOptionPane.WARNING_MESSAGE);
				return;
			}

			if (useAuthCheckBox.isSelected())
			{
				if (proxyUser.length() == 0)
				{
					JOptionPane.showMessageDialog(null, LocalizedStrings.getString(resources,
							"pref.tab.proxy.userwarning"), LocalizedStrings.getString(resources, "warning"),
							JOptionPane.WARNING_MESSAGE);
					return;
				}
				// compareTo returns 0 only for equal strings, so any difference between the two
				// passwords stops the test.
				if (proxyPasswordConf.compareTo(proxyPassword) != 0)
				{
					JOptionPane.showMessageDialog(null, LocalizedStrings.getString(resources,
							"pass.conf.nomatch"), LocalizedStrings.getString(resources, "warning"),
							JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
			ProxyValidator tester = new ProxyValidator();
			// collectSettings writes into the shared proxySettings object, so running a test also
			// changes the caller's settings; the port it parses is known to be non-empty from the
			// check above.
			tester.checkProxy(collectSettings());
		}
	}
}
