/*
 * Edits a Contact's first name, last name, email and company in a dialog. The constructor only
 * stores its collaborators. showEditor builds the layout, has addButtons wire OK and Cancel, calls
 * loadFields to copy the contact into the text fields, then packs and shows the dialog. OK writes
 * all four fields back into the same Contact object and disposes the dialog, but only when first
 * name, last name and email are non-empty. Cancel hides it without writing anything. The email
 * field gets an EmailInputFilter that refuses disallowed keystrokes and caps the field's length.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.project.Project;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.addressbook.Contact;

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
import java.util.logging.Logger;

import javax.help.BadIDException;
import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Helper class that manages the display and input of a person information.
 * Person information includes first name, last name, email and company.
 */
public class PersonEditorDialog {

    /**
     * Recreated on every showEditor call, together with the four text fields below; the OK
     * listener reaches it through PersonEditorDialog.this to dispose it.
     */
    private JDialog dialog;
    private JTextField firstNameField;
    private JTextField lastNameField;
    private JTextField emailField;
    private JTextField companyField;

    private final ResourceBundle messages;
    private final Logger logger;
    
    /**
     * The contact being edited: loadFields reads it and the OK button changes it in place, so the
     * caller sees the edits through its own reference.
     */
    private Contact personStore;
    private Project project;
    private HelpBroker helpBroker;
    
    public PersonEditorDialog(Project project, HelpBroker helpBroker, Contact cps, ResourceBundle messages, Logger logger) {
        super();
        this.project = project;
        this.helpBroker = helpBroker;
        this.personStore = cps;
        this.messages = messages;
        this.logger = logger;
    }

    /**
     * Create a modal dialog that is used to manage to data associated to a person
     * 
     * @param parent
     *            The owner of the dialog
     * @param title
     *            The dialog title
     */
    public void showEditor(JDialog parent, String title) {

        dialog = new EscapeDialog(parent, title, true);
        JPanel base = new JPanel(new GridBagLayout());
        Insets padding = UserInterface.getPaddingInsets();
        // The shared padding insets become an empty border around the whole content.
        base.setBorder(BorderFactory.createEmptyBorder(
                padding.top, padding.left, padding.bottom, padding.right));
        dialog.setContentPane(base);

        GridBagConstraints baseConstraints = new GridBagConstraints();
        // //////////////////////////////////
        // Top level container
        // Dialog
        // +-----\gbl/-+
        // | []Main | <- The main interface container
        // +---------+ The help button
        // | Ok Cancel | <- Buttons
        // +---------+
        // container for person properties
        final JPanel main = new JPanel();
        // Row 0: the field panel spans both columns and takes all extra width and height, so
        // resizing the dialog grows the form rather than the button row.
        baseConstraints.gridx = 0;
        baseConstraints.gridy = 0;
        baseConstraints.gridwidth = 2;
        baseConstraints.weightx = 1.0;
        baseConstraints.weighty = 1.0;
        baseConstraints.insets = new Insets(4, 4, 4, 4);
        baseConstraints.fill = GridBagConstraints.BOTH;
        base.add(main, baseConstraints);

        JButton help = new JButton(LocalizedStrings.format(messages,
                "button.help"));
        // A missing help ID only logs a SEVERE message and the dialog still opens; the help button
        // may then have no help action attached.
        try {
            helpBroker.setCurrentID("addressbook");
            helpBroker
                    .enableHelpOnButton(help, "addressbook", helpBroker
                            .getHelpSet());
        } catch (BadIDException exc) {
            logger.log(Level.SEVERE, LocalizedStrings.format(messages,
                    "help.itemnotfound"), exc);
        }

        // Row 1 reuses the same constraints object, so every value that differed for row 0 is
        // reset here; GridBagLayout copies the constraints on add, so components added earlier
        // keep theirs.
        baseConstraints.gridx = 0;
        baseConstraints.gridy = 1;
        baseConstraints.gridwidth = 1;
        // Help gets weightx 1 and is anchored west, while the buttons panel gets weightx 0. Extra
        // width therefore goes to the help cell, and OK and Cancel stay at their preferred width
        // on the right.
        baseConstraints.weightx = 1.0;
        baseConstraints.weighty = 0.0;
        baseConstraints.fill = GridBagConstraints.NONE;
        baseConstraints.anchor = GridBagConstraints.WEST;
        base.add(help, baseConstraints);

        // One row of two equal cells with an 8-pixel gap, so OK and Cancel always have the same
        // width.
        final JPanel buttons = new JPanel(new GridLayout(1, 2, 8, 8));
        addButtons(dialog, buttons);
        baseConstraints.gridx = 1;
        baseConstraints.gridy = 1;
        baseConstraints.weightx = 0.0;
        base.add(buttons, baseConstraints);

        // //////////////////////////////////////
        // Main (Interface) container
        // +--\gbl/-----------------------+
        // | label-----textfield | <- Properties container
        // +-----------------------------+
        // PROPERTIES
        main.setLayout(new GridBagLayout());
        main
                .setBorder(BorderFactory.createEmptyBorder(4, 4,
                        4, 4));
        // Shared by all eight label and field cells. Each row sets gridx, gridy, fill and insets
        // again because the object carries over whatever the previous component left in it.
        final GridBagConstraints constraints = new GridBagConstraints();

        // First name
        // ///////////////
        final JLabel firstNameLabel = new JLabel(LocalizedStrings
                .format(messages, "person.firstname"));
        // Labels sit in column 0, right-aligned against their fields, with weightx 0 so the label
        // column never takes extra width.
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0.0;
        constraints.anchor = GridBagConstraints.EAST;
        baseConstraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets(2, 2, 2, 2);
        main.add(firstNameLabel, constraints);
        firstNameField = new JTextField(30);
        // Fields fill horizontally in column 1; weightx is still 0 here, carried over from the
        // label.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.insets = new Insets(2, 2, 2, 2);
        main.add(firstNameField, constraints);

        // Last name
        // ///////////////
        final JLabel lastNameLabel = new JLabel(LocalizedStrings
                .format(messages, "person.lastname"));
        constraints.anchor = GridBagConstraints.EAST;
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.weightx = 0.0;
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.fill = GridBagConstraints.NONE;
        main.add(lastNameLabel, constraints);
        lastNameField = new JTextField(30);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.insets = new Insets(2, 2, 2, 2);
        main.add(lastNameField, constraints);

        // Email
        // ///////////////
        final JLabel emailLabel = new JLabel(LocalizedStrings.format(
                messages, "person.email"));
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.weightx = 0.0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets(2, 2, 2, 2);
        main.add(emailLabel, constraints);
        emailField = new JTextField(30);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 1;
        constraints.gridy = 2;
        constraints.insets = new Insets(2, 2, 2, 2);
        main.add(emailField, constraints);
        // Email text field filter
        emailField.addKeyListener(new EmailInputFilter(emailField));

        // Company
        // ///////////////
        final JLabel companyLabel = new JLabel(LocalizedStrings.format(
                messages, "person.company"));
        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.weightx = 0.0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets(2, 2, 2, 2);
        main.add(companyLabel, constraints);
        companyField = new JTextField(30);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // GridBagLayout gives a column the largest weightx among its cells, so setting it on this
        // last field lets all four fields in column 1 widen together.
        constraints.weightx = 1.0; // Only text fields should grow
        constraints.gridx = 1;
        constraints.gridy = 3;
        constraints.insets = new Insets(2, 2, 2, 2);
        main.add(companyField, constraints);

        dialog.setContentPane(base);

        // /////// Data
        loadFields(); // Into the fields

        // pack sizes the dialog from the 30-column fields and the buttons, and the dialog is then
        // centred over the parent.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        // Shown last, after loadFields, so the fields already hold the contact's values when the
        // dialog appears.
        dialog.show();
    }

    /**
     * Adds the Ok and Cancel buttons to the dialog
     * 
     * @param dialog
     *            The dialog object
     * @param contentPane
     *            The panel that receives the buttons
     */
    private void addButtons(final JDialog dialog, JPanel contentPane) {
        // ///////////////
        // Ok button
        final JButton okButton = new JButton(LocalizedStrings.format(
                messages, "person.confirm"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String fname = firstNameField.getText();
                String lname = lastNameField.getText();
                String email = emailField.getText();
                // Company is optional. If the first name, last name or email is empty, a warning
                // is shown and the dialog stays open with the typed values, writing nothing to the
                // contact. The check is on raw length, so a field holding only spaces passes.
                if (fname.length() == 0 || lname.length() == 0
                        || email.length() == 0) {
                    JOptionPane.showMessageDialog(null, LocalizedStrings
                            .format(messages, "person.warning.text"),
                            LocalizedStrings.format(messages,
                                    "person.warning.title"),
                            JOptionPane.WARNING_MESSAGE);
                } else {
                    // The contact is changed only after validation passes, and all four values are
                    // copied together; an empty company is written as an empty string.
                    personStore.setFirstName(firstNameField.getText());
                    personStore.setLastName(lastNameField.getText());
                    personStore.setEmail(emailField.getText());
                    personStore.setCompany(companyField.getText());

                    // The dialog is disposed rather than kept; the next showEditor call builds a
                    // fresh one.
                    PersonEditorDialog.this.dialog.dispose();
                }
            }
        });
        contentPane.add(okButton);
        // ///////////////
        // Cancel button
        final JButton cancelButton = new JButton(LocalizedStrings.format(
                messages, "person.cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancel only hides the dialog, so the contact stays as loadFields found it and
                // any typed changes go with this dialog instance.
                dialog.setVisible(false);
            }
        });
        contentPane.add(cancelButton);
    }

    /**
     * Set data on interface when a person is being edited
     */
    private void loadFields() {
        // This must run after showEditor has created the fields, since it writes into them. A null
        // property leaves its freshly created field empty instead of passing null to setText.
        String firstName = personStore.getFirstName();
        String lastName = personStore.getLastName();
        String email = personStore.getEmail();
        String company = personStore.getCompany();
        if (firstName != null)
            firstNameField.setText(firstName);
        if (lastName != null)
            lastNameField.setText(lastName);
        if (email != null)
            emailField.setText(email);
        if (company != null)
            companyField.setText(company);
    }

    /**
     * Filter used for e-mail field
     * 
     */
    class EmailInputFilter implements KeyListener {

        private JTextField textField;
        /**
         * The text as it stood before the latest keystroke, captured in keyPressed and refreshed
         * in keyReleased; keyTyped restores it when it refuses a character.
         */
        private String previousText;

        EmailInputFilter(JTextField textField) {
            this.textField = textField;
        }

        /**
         * The snapshot is taken before the key's character is inserted, giving keyTyped a state to
         * roll back to.
         */
        public void keyPressed(KeyEvent e) {
            previousText = textField.getText();
        }

        /**
         * Once the key is released, the snapshot is refreshed and editing is turned back on,
         * undoing the lock that keyTyped may have set for a refused key.
         */
        public void keyReleased(KeyEvent e) {
            previousText = textField.getText();
            textField.setEditable(true);
        }

        public void keyTyped(KeyEvent e) {
            // A character is accepted if Character.isJavaIdentifierPart allows it and it is not
            // '$', or if it is '@', '.' or '-'. The first test covers letters, digits, '_' and
            // identifier-ignorable controls such as backspace and delete. A space or '+' falls
            // through to the rejection branch.
            char c = e.getKeyChar();
            if (!(Character.isJavaIdentifierPart(c) && c != '$' || // From Java
                    // Indentifier
                    c == '@' || // allow '@'
                    c == '.' || // allow '.'
                    c == '-')) // allow '-'
            {
                // If the char is not valid, will replace the text with the previous
                // one, and mark the textfield as non editable for this char.
                textField.setText(previousText);
                // Making the field non-editable stops the text component from inserting the
                // pending character; keyReleased turns editing back on.
                textField.setEditable(false);
            } else if (textField.getText().length() > 128
                    && ((e.getKeyChar() != KeyEvent.VK_BACK_SPACE) && (e
                            .getKeyChar() != KeyEvent.VK_DELETE))) {
                // We have reached the max accepted string length
                // Will allow backspace & delete keys to delete
                textField.setText(previousText);
                // keyTyped runs before the character is inserted, so the length checked is the old
                // length. At 128 characters a key is still accepted, giving 129; from 129 on,
                // every key except backspace and delete is refused.
                textField.setEditable(false);
            }
            return;
        }
    }
}
