/*
 * Builds and runs a dialog that edits the first name, last name, email and company of a
 * MailAddress in place. The constructor only stores the help dialog, the address and the resource
 * bundle; the form fields exist only once showDialog has built the layout, filled them from the
 * address and shown the window. OK checks the email, writes all four fields back into the same
 * MailAddress and sets confirmed, while Cancel clears it and hides the window, so a caller reads
 * isConfirmed to learn whether the address changed. A key listener limits what can be typed into
 * the email field.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.address.MailAddress;
import com.evdevel.util.mail.Mailer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog for editing a person in the address book
 *
 */public class PersonDialog {
 	private EscapeDialog dialog = null;
	private boolean confirmed = false;
	private JDialog owner;
	private JTextField firstNameField;
	private JTextField lastNameField;
	private JTextField emailField;
	private JTextField companyField;
	private final ResourceBundle bundle;
	private MailAddress person;
	private HelpDialog helpDialog;
	
	/**
	 * Add dialog for a mail address
	 */
	public PersonDialog(HelpDialog helpDialog, MailAddress m) {
		this.helpDialog = helpDialog;
		person = m;
		bundle = AbstractApplication.getResourceBundle();
	}
	public void showDialog(JDialog owner, String title) {
		this.owner = owner;

		final EscapeDialog dialog  = new EscapeDialog(owner, title, true, true);
		// Kept in a field so reveal can show the same window again and the OK handler can dispose
		// it.
		this.dialog = dialog;
		JPanel contentPane3 = new JPanel(new java.awt.GridBagLayout());
		java.awt.Insets paddingInsets = AbstractUserInterface.getPaddingInsets();
		contentPane3.setBorder(BorderFactory.createEmptyBorder(
				paddingInsets.top, paddingInsets.left, 
				paddingInsets.bottom, paddingInsets.right));
		dialog.setContentPane(contentPane3);

		GridBagConstraints c = new GridBagConstraints();
		
		JPanel outputPanel = new JPanel();

		
		// Outer grid: row 0 holds the form panel across both columns and takes all spare space;
		// row 1 has the help button on the left and the OK and Cancel pair on the right.
		c.gridx = 0; c.gridy = 0;
		c.gridwidth = 2;
		c.weightx = 1.0; c.weighty = 1.0;
		c.insets = new java.awt.Insets(4, 4, 4, 4);
		c.fill = java.awt.GridBagConstraints.BOTH;
		
		contentPane3.add(outputPanel, c);

		// place help button at the bottom left
		JButton helpButton = new JButton(AbstractUserInterface.helpLabel);
		// If help cannot be attached, the failure is only logged and the button is still added.
		try {
			helpDialog.enableButtonHelp("addressbook", helpButton);
		} catch (Exception e) {
			AbstractApplication.log(java.util.logging.Level.INFO, "Help problem " + e.getMessage());
		}

		c.gridx = 0; c.gridy = 1;
		c.gridwidth = 1;
		c.weightx = 1.0; c.weighty = 0.0;
		c.fill = java.awt.GridBagConstraints.NONE;
		c.anchor = java.awt.GridBagConstraints.WEST;

		contentPane3.add(helpButton, c);

		// place OK and Cancel buttons at the bottom right
		JPanel buttons = new JPanel(new java.awt.GridLayout(1, 2, 8, 8));
		createButtons(dialog, buttons);

		c.gridx = 1; c.gridy = 1;
		c.weightx = 0.0;
		contentPane3.add(buttons, c);

		JPanel panel = outputPanel;
		panel.setLayout(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		GridBagConstraints c1 = new GridBagConstraints();

		// Inner grid: each of the four rows puts a right-aligned label in column 0 and a field
		// filling its cell horizontally in column 1. One constraints object is reused, so each
		// value set for a row carries into the next unless reset.
		JLabel firstNameLbl = new JLabel(LocalizedStrings.getString(bundle, "person.firstname"));
		c1.gridx = 0;
		c1.gridy = 0;
		c1.weightx = 0.0;
		c1.anchor  = GridBagConstraints.EAST;
		c.fill = java.awt.GridBagConstraints.NONE;
		c1.insets  = new java.awt.Insets(2, 2, 2, 2);
		panel.add(firstNameLbl, c1);
		firstNameField = new JTextField(30);
		c1.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c1.gridx = 1;
		c1.gridy = 0;
		c1.insets  = new java.awt.Insets(2, 2, 2, 2);
		panel.add(firstNameField, c1);

		JLabel lastNameLbl = new JLabel(LocalizedStrings.getString(bundle, "person.lastname"));
		c1.anchor  = GridBagConstraints.EAST;
		c1.gridx = 0;
		c1.gridy = 1;
		c1.weightx = 0.0;
		c1.insets  = new java.awt.Insets(2, 2, 2, 2);
		c1.fill = java.awt.GridBagConstraints.NONE;
		panel.add(lastNameLbl, c1);
		lastNameField = new JTextField(30);
		c1.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c1.gridx = 1;
		c1.gridy = 1;
		c1.insets  = new java.awt.Insets(2, 2, 2, 2);
		panel.add(lastNameField, c1);

		JLabel emailLbl = new JLabel(LocalizedStrings.getString(bundle, "person.email"));
		c1.gridx = 0;
		c1.gridy = 2;
		c1.weightx = 0.0;
		c1.fill = java.awt.GridBagConstraints.NONE;
		c1.insets  = new java.awt.Insets(2, 2, 2, 2);
		panel.add(emailLbl, c1);
		emailField = new JTextField(30);
		c1.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c1.gridx = 1;
		c1.gridy = 2;
		c1.insets  = new java.awt.Insets(2, 2, 2, 2);
		panel.add(emailField, c1);
		emailField.addKeyListener(new EmailFieldKeyListener(emailField));
		
		JLabel compLbl = new JLabel(LocalizedStrings.getString(bundle, "person.company"));
		c1.gridx = 0;
		c1.gridy = 3;
		c1.weightx = 0.0;
		c1.fill = java.awt.GridBagConstraints.NONE;
		c1.insets  = new java.awt.Insets(2, 2, 2, 2);
		panel.add(compLbl, c1);
		companyField = new JTextField(30);
		c1.fill = java.awt.GridBagConstraints.HORIZONTAL;
		// Only the company field sets weightx to 1.0, but GridBagLayout weighs a column by its
		// largest component weight, so column 1 as a whole takes the extra width and all four
		// fields stretch.
		c1.weightx = 1.0;
		c1.gridx = 1;
		c1.gridy = 3;
		c1.insets  = new java.awt.Insets(2, 2, 2, 2);
		panel.add(companyField, c1);

		dialog.setContentPane(contentPane3);

		// now fill in the fields
		fillFields();
		// pack sizes the window to the laid-out form, which is then centred over the owner before
		// it is shown.
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}
	/**
	 * Show the dialog again.
	 */
	public void reveal() {
		if (dialog != null) {
			dialog.setVisible(true);
		}
	}
	/**
	 * If the user pressed OK button, return true
	 * @return true if the user confirmed the dialog
	 */
	public boolean isConfirmed() {
		return confirmed;
	}
	/**
	 * Create the Ok and Cancel buttons and place in the panel
	 *
	 * @param dialog the dialog hidden by the Cancel button
	 * @param panel the panel receiving the buttons
	 */
	private void createButtons(final JDialog dialog, JPanel panel) {
		JButton button = new JButton(AbstractUserInterface.okLabel);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Names and email are trimmed; an empty email stops here with a warning, leaves
				// the dialog open and writes nothing to the address.
				String firstName = firstNameField.getText().trim();
				String lastName = lastNameField.getText().trim();
				String email = emailField.getText().trim();
				if (email.length() == 0) {
					JOptionPane.showMessageDialog(owner, 
							LocalizedStrings.getString(bundle, "person.warning.text"), 
							LocalizedStrings.getString(bundle, "warning"),
							JOptionPane.WARNING_MESSAGE);
					return;
				}
				// A failed Mailer.isValidEmail check also keeps the dialog open with the address
				// unchanged.
				if (!Mailer.isValidEmail(email)) {
					JOptionPane.showMessageDialog(owner,
						LocalizedStrings.getString(bundle, "email.notvalid"), 
						bundle.getString("warning"),
						JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				// succesfully passed validation, keep user entered data
				person.setFirstName(firstName);
				person.setLastName(lastName);
				person.setEmail(email);
				person.setCompany(companyField.getText());
				confirmed = true;
				PersonDialog.this.dialog.dispose();
			}
		});

		panel.add(button);

		button = new JButton(AbstractUserInterface.cancelLabel);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel leaves the address untouched and only hides the window, so reveal can
				// show it again.
				confirmed = false;
				dialog.setVisible(false);
			}
		});
		panel.add(button);
	}
	/**
	 * Read data from the email object and put into the GUI
	 */
	private void fillFields() {
		// A null property leaves its field empty.
		String fname = person.getFirstName();
		String lname = person.getLastName();
		String email = person.getEmail();
		String comp = person.getCompany();
		if (fname != null) {firstNameField.setText(fname);}
		if (lname != null) {lastNameField.setText(lname);}
		if (email != null) {emailField.setText(email);}
		if (comp != null) {companyField.setText(comp);}
	}
	/**
	 * A key listener to prevent entering non-email characters in the email address field
	 */
	static class EmailFieldKeyListener implements KeyListener {
		/**
		 * Text saved at the last key press or release, put back when a typed character is refused.
		 */
		private String lastText;
		private JTextField field;

		EmailFieldKeyListener(JTextField field) {
			this.field = field;
		}
		public void keyPressed(KeyEvent evt) {
			lastText = field.getText();			
		}

		public void keyReleased(KeyEvent evt) {
			lastText = field.getText();			
			// Editing is turned back on at every key release, undoing the lock that keyTyped sets
			// on a refused character.
			field.setEditable(true);
		}
		public void keyTyped(KeyEvent evt) {
			char c = evt.getKeyChar();
			// Accepts characters that may appear in a Java identifier except $, plus @, dot and
			// hyphen. A refused character is undone by restoring the saved text and making the
			// field non-editable, so the text component does not insert the keystroke.
			if (!(Character.isJavaIdentifierPart(c) && c != '$') 
					&& c != '@' && c != '.' && c != '-') {
				field.setText(lastText);
				field.setEditable(false);
				return;
			}
			
			// Once the field holds more than 128 characters, any other character is refused the
			// same way, while backspace and delete still pass so the text can be shortened.
			// Example: at 129 characters, typing 'a' restores the earlier text.
			if (field.getText().length() <= 128 || c == KeyEvent.VK_BACK_SPACE || c == KeyEvent.VK_DELETE) {
				return;	
			}
			
			field.setText(lastText);
			field.setEditable(false);
		}
	}

}
