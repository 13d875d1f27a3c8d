/*
 * Shows one of two password dialogs, built the same way: changePassword asks for the current
 * password plus a new one typed twice, and enterNewPassword asks only for the new one typed twice.
 * Each method builds an EscapeDialog with labelled JPasswordFields in a two-column grid and OK and
 * Cancel buttons, then shows it. The OK listener checks the entries and either shows an error and
 * leaves the dialog open, or marks a shared PasswordResult as confirmed and hides the dialog. Once
 * setVisible returns, the method gives back the getStringMD5 text of the new password when
 * confirmed, or null otherwise.
 */
package com.evdevel.ui.profiles;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.UserProfile;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class PasswordDialog
{
	public PasswordDialog(UserProfile inUser)
	{
	}

	/**
	 * The typed old password is run through getStringMD5 and compared with this argument by
	 * equals, so the argument must already be in that form. A null argument never matches, and OK
	 * then only shows the error. The method returns null on Cancel and also when the dialog is
	 * closed any other way, because the result flag starts false.
	 */
	public static String changePassword(String oldHashedPass)
	{
		final String oldHashedPassword = oldHashedPass;
		final JPasswordField oldPassword = new JPasswordField(10);
		final JPasswordField newPassword = new JPasswordField(10);
		final JPasswordField confirmNewPassword = new JPasswordField(10);
		// A holder object is needed because the anonymous listeners can capture only final locals,
		// so they cannot assign a boolean local; they flip this flag instead.
		final PasswordResult result = new PasswordResult();
		final EscapeDialog dialog = new EscapeDialog(AbstractUserInterface.getParentWindow(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "ch.pass"), true);
		JLabel oldPassLbl = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "old.pass"));
		JLabel newPassLbl = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "new.pass"));
		JLabel confPassLbl = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "new.pass.c"));
		JButton okButton = new JButton(AbstractUserInterface.okLabel);
		JButton cancelButton = new JButton(AbstractUserInterface.cancelLabel);
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				String oldHashedNewPass = AbstractApplication.getStringMD5(new String(oldPassword.getPassword()));
				// On a mismatch the method returns and the dialog stays open with its text intact,
				// so the user can correct the entry and press OK again.
				if (!oldHashedNewPass.equals(oldHashedPassword))
				{
					JOptionPane.showMessageDialog(
					                dialog,
					                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "invalid.old.pass"),
					                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"),
					                JOptionPane.ERROR_MESSAGE);
					return;
				}
				String newHashedNewPass = new String(newPassword.getPassword());
				// Only the two new entries are compared, as plain text, and no length or content
				// rule applies, so two empty fields count as a match and are accepted.
				if (!newHashedNewPass.equals(new String(confirmNewPassword.getPassword())))
				{
					JOptionPane.showMessageDialog(
					                dialog,
					                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "invalid.new.pass"),
					                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"),
					                JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The flag is set before hiding, so it is already true when the code after
				// setVisible(true) reads it.
				result.setConfirmed(true);
				dialog.setVisible(false);
			}
		});
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Setting false explicitly makes Cancel yield null even if the flag had been set
				// earlier.
				result.setConfirmed(false);
				dialog.setVisible(false);
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		JPanel contentPane = (JPanel)dialog.getContentPane();
		contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout());
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// Each cell gets 3 pixels of space below and to its right, which separates the rows and
		// the label column from the fields.
		c.insets = new Insets(0, 0, 3, 3);
		c.gridy = 0;
		c.gridx = 0;
		// Labels sit right-aligned in column 0 so their right edges line up against the fields in
		// column 1.
		c.anchor = GridBagConstraints.EAST;
		panel.add(oldPassLbl, c);
		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		// Only the field column takes spare width: weightx 1 with horizontal fill lets each field
		// stretch across the width the labels leave free.
		c.weightx = 1.;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(oldPassword, c);
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.EAST;
		// The constraints object is reused for every cell, so weight and fill are reset for each
		// label; without this the label would inherit weightx 1 and horizontal fill and share the
		// spare width with the fields.
		c.weightx = 0.;
		c.fill = GridBagConstraints.NONE;
		panel.add(newPassLbl, c);
		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(newPassword, c);
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0.;
		c.fill = GridBagConstraints.NONE;
		panel.add(confPassLbl, c);
		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(confirmNewPassword, c);
		contentPane.add(panel, BorderLayout.CENTER);
		dialog.setSize(250, 150);
		dialog.setLocationRelativeTo(AbstractUserInterface.getParentWindow());
		// The result flag is read right after this call, so the code depends on execution
		// continuing here only once OK, Cancel or closing has hidden the dialog.
		dialog.setVisible(true);
		// The new password is read from its field again and passed through getStringMD5, giving
		// the caller the same form that changePassword takes as its argument.
		if (result.getConfirmed())
			return AbstractApplication.getStringMD5(new String(newPassword.getPassword()));
		else
			return null;
	}

	/**
	 * Same flow as changePassword without the old-password field or its check; the result and the
	 * null cases are the same, and the fields get no column-count hint because the fixed dialog
	 * size and grid fill set their width.
	 */
	public static String enterNewPassword()
	{
		final JPasswordField newPassword = new JPasswordField();
		final JPasswordField confirmNewPassword = new JPasswordField();
		final PasswordResult result = new PasswordResult();
		final EscapeDialog dialog = new EscapeDialog(AbstractUserInterface.getParentWindow(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "ch.pass"), true);
		JLabel newPassLbl = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "new.pass"));
		JLabel confPassLbl = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "new.pass.c"));
		JButton okButton = new JButton(AbstractUserInterface.okLabel);
		JButton cancelButton = new JButton(AbstractUserInterface.cancelLabel);
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (!new String(newPassword.getPassword()).equals(new String(confirmNewPassword.getPassword())))
				{
					JOptionPane.showMessageDialog(
					                dialog,
					                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "invalid.new.pass"),
					                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"),
					                JOptionPane.ERROR_MESSAGE);
					return;
				}
				result.setConfirmed(true);
				dialog.setVisible(false);
			}
		});
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				result.setConfirmed(false);
				dialog.setVisible(false);
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		JPanel contentPane = (JPanel)dialog.getContentPane();
		contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout());
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 3, 3);
		c.gridy = 0;
		c.gridx = 0;
		c.anchor = GridBagConstraints.EAST;
		panel.add(newPassLbl, c);
		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(newPassword, c);
		c.gridy++;
		c.gridx = 0;
		c.weightx = 0.;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		panel.add(confPassLbl, c);
		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(confirmNewPassword, c);
		contentPane.add(panel, BorderLayout.CENTER);
		dialog.setSize(250, 150);
		dialog.setLocationRelativeTo(AbstractUserInterface.getParentWindow());
		dialog.setVisible(true);
		if (result.getConfirmed())
			return AbstractApplication.getStringMD5(new String(newPassword.getPassword()));
		else
			return null;
	}

	static class PasswordResult
	{
		/**
		 * Starts false, so any way of closing the dialog other than an accepted OK leaves it
		 * false.
		 */
		boolean confirmed = false;
		public boolean getConfirmed()
		{
			return confirmed;
		}
		public void setConfirmed(boolean inConfirmed)
		{
			confirmed = inConfirmed;
		}
	}
}
