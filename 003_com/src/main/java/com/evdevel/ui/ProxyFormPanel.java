/*
 * Builds a six-row form of labelled proxy fields on a grid-bag panel and hands the panel and each
 * control to the caller, which fills and reads them. The constructor creates the localized labels
 * and check boxes, wires the login check box to setAuthEnabled and lays the rows out through
 * addRow. Only a user click on that box reaches the listener, so a caller that sets the box from
 * code calls setAuthEnabled itself to bring the user and password controls in line.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The form of one proxy in the proxy list dialog (ProxyManager): server, port, whether the proxy
 * needs a login, the user, the password and whether the password is kept. The dialog fills and
 * reads the fields itself; the user and password fields follow the login check box.
 */
public class ProxyFormPanel
{
	private final ResourceBundle resources = AbstractApplication.getResourceBundle();

	private final JTextField hostField = new JTextField(20);
	private final JTextField portField = new JTextField(6);
	private final JCheckBox authCheckBox;
	private final JLabel userLabel;
	private final JTextField userField = new JTextField(20);
	private final JLabel passwordLabel;
	private final JPasswordField passwordField = new JPasswordField(20);
	private final JCheckBox savePasswordCheckBox;
	private final JPanel panel = new JPanel(new GridBagLayout());

	public ProxyFormPanel()
	{
		authCheckBox = new JCheckBox(LocalizedStrings.getString(resources, "pref.tab.proxy.useauth"));
		savePasswordCheckBox = new JCheckBox(LocalizedStrings.getString(resources, "remember.pass"));
		userLabel = new JLabel(LocalizedStrings.getString(resources, "pref.tab.proxy.user"));
		passwordLabel = new JLabel(LocalizedStrings.getString(resources, "pref.tab.proxy.pass"));

		authCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setAuthEnabled(authCheckBox.isSelected());
			}
		});

		// Rows run from 0 to 5 in the order added; row++ hands each call the current number, so
		// inserting a row here moves every row below it down by one.
		int row = 0;
		addRow(row++, new JLabel(LocalizedStrings.getString(resources, "pref.tab.proxy.server")), hostField);
		addRow(row++, new JLabel(LocalizedStrings.getString(resources, "pref.tab.proxy.port")), portField);
		addRow(row++, null, authCheckBox);
		addRow(row++, userLabel, userField);
		addRow(row++, passwordLabel, passwordField);
		addRow(row++, null, savePasswordCheckBox);
	}

	private void addRow(int row, JLabel label, java.awt.Component field)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.gridy = row;
		// With a null label, column 0 of the row stays empty and the control sits in column 1,
		// lined up under the other fields, as for the two check boxes.
		if (label != null)
		{
			c.gridx = 0;
			c.anchor = GridBagConstraints.EAST;
			panel.add(label, c);
		}
		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		// Only column 1 takes extra width, so widening the dialog stretches the fields while the
		// right-aligned labels keep their size.
		c.weightx = 1.0;
		panel.add(field, c);
	}

	/**
	 * Enables the user, password and keep-password controls together.
	 */
	public void setAuthEnabled(boolean enabled)
	{
		// The login check box itself is left alone, so it stays usable to turn the login back on.
		userLabel.setEnabled(enabled);
		userField.setEnabled(enabled);
		passwordLabel.setEnabled(enabled);
		passwordField.setEnabled(enabled);
		savePasswordCheckBox.setEnabled(enabled);
	}

	public JPanel getPanel()
	{
		return panel;
	}

	public JTextField getHostField()
	{
		return hostField;
	}

	public JTextField getPortField()
	{
		return portField;
	}

	public JCheckBox getAuthCheckBox()
	{
		return authCheckBox;
	}

	public JTextField getUserField()
	{
		return userField;
	}

	public JPasswordField getPasswordField()
	{
		return passwordField;
	}

	public JCheckBox getSavePasswordCheckBox()
	{
		return savePasswordCheckBox;
	}
}
