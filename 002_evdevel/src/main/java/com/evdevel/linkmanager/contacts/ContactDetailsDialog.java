/*
 * Shows a modal dialog that edits the user's contact details and the contact mailbox settings,
 * both kept under fixed keys in the application storage returned by
 * AbstractApplication.GetApplicationStorage(). The constructor builds both tabs, fills them
 * through load() and then shows the dialog, which blocks until it is disposed. OK first checks the
 * mailbox password on the mail server panel, then save() writes every field back to the storage.
 * Cancel disposes without writing, so the stored values stay as they were.
 */
package com.evdevel.linkmanager.contacts;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.emailclient.GetMailServerPanel;
import com.evdevel.util.DesCipher;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The user's own contact details, written into the link requests sent to link partners (tab 0),
 * and the contact mailbox where their replies arrive (tab 1). Both are kept in the application
 * storage. The dialog is modal and shows itself from the constructor.
 */
public class ContactDetailsDialog extends EscapeDialog
{
    /**
     * Tab indexes follow the order of the addTab calls in the constructor: the details panel is
     * added first and the mail server panel second.
     */
    public static final int DETAILS_TAB = 0;

    public static final int EMAIL_TAB = 1;

    /**
     * These strings are the storage keys that load() reads and save() writes; if one is renamed,
     * values stored under the old key are no longer found and load() shows its default.
     */
    public static final String NAME_KEY = "ContactDetails.Name";

    public static final String COMPANY_KEY = "ContactDetails.Company";

    public static final String EMAIL_KEY = "ContactDetails.Email";

    public static final String WEBSITE_KEY = "ContactDetails.Website";

    public static final String PHONE_KEY = "ContactDetails.Phone";

    public static final String MAIL_SERVER_KEY = "ContactEmail.Server";

    public static final String MAIL_USER_KEY = "ContactEmail.User";

    /**
     * The value stored under this key is the output of DesCipher.encrypt, not the plain password.
     */
    public static final String MAIL_PASSWORD_KEY = "ContactEmail.Password";

    public static final String MAIL_PORT_KEY = "ContactEmail.Port";

    public static final String MAIL_PROTOCOL_KEY = "ContactEmail.Protocol";

    public static final String MAIL_SECURE_KEY = "ContactEmail.Secure";

    /**
     * Instance fields are set only after the superclass constructor returns, so the super call in
     * the constructor fetches the bundle itself instead of using this field.
     */
    private final ResourceBundle bundle = AbstractApplication.GetResourceBundle();

    private final JTextField nameField = new JTextField(25);

    private final JTextField companyField = new JTextField(25);

    private final JTextField emailField = new JTextField(25);

    private final JTextField websiteField = new JTextField(25);

    private final JTextField phoneField = new JTextField(25);

    /**
     * The panel holds the mailbox server, user, password, protocol, security flag and port, and
     * its IsPasswordValid check decides whether OK may store anything.
     */
    private final GetMailServerPanel mailServerPanel = new GetMailServerPanel();

    public ContactDetailsDialog(Frame owner, int selectedTab)
    {
        super(owner, LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "contact.details.title"), true);

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(LocalizedStrings.getString(bundle, "contact.details.title"), createDetailsPanel());
        tabs.addTab(LocalizedStrings.getString(bundle, "email.settings.tab"), mailServerPanel);
        // Any other index opens on the details tab.
        tabs.setSelectedIndex(selectedTab == EMAIL_TAB ? EMAIL_TAB : DETAILS_TAB);
        // load() must run before setVisible(true): for a modal dialog that call does not return
        // until the dialog is disposed, so fields filled after it would never be seen.
        load();

        JButton okButton = new JButton(LocalizedStrings.getString(bundle, "button.ok"));
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The mailbox password and its confirmation must match before anything is stored.
                if (!mailServerPanel.IsPasswordValid())
                {
                    JOptionPane.showMessageDialog(ContactDetailsDialog.this, LocalizedStrings.getString(bundle,
                            "password.not.ok"), LocalizedStrings.getString(bundle, "warning"),
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // save() is reached only through OK, after the password check; closing by any
                // other route leaves the storage untouched.
                save();
                dispose();
            }
        });
        JButton cancelButton = new JButton(LocalizedStrings.getString(bundle, "button.cancel"));
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(tabs, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Making OK the default button lets Enter trigger it, so the same password check runs on
        // that path too.
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    private JPanel createDetailsPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        addRow(panel, 0, "name", nameField);
        addRow(panel, 1, "company.info", companyField);
        addRow(panel, 2, "email.address", emailField);
        addRow(panel, 3, "web.address", websiteField);
        addRow(panel, 4, "contact.phone", phoneField);
        // The empty label in row 5 takes all spare height because of weighty 1.0, which keeps the
        // five field rows (0 to 4) at the top of the tab.
        GridBagConstraints filler = new GridBagConstraints();
        filler.gridy = 5;
        filler.weighty = 1.0;
        panel.add(new JLabel(), filler);
        return panel;
    }

    /**
     * The same constraints object is changed and reused for the field; this works because
     * GridBagLayout keeps its own copy of the constraints for each component when it is added.
     */
    private void addRow(JPanel panel, int row, String labelKey, JTextField field)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 0, 2, 8);
        panel.add(new JLabel(LocalizedStrings.getString(bundle, labelKey) + ":"), c);
        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(2, 0, 2, 0);
        panel.add(field, c);
    }

    /**
     * Missing keys fall back to empty text, protocol 0 and an insecure connection, so on the first
     * opening every field is blank.
     */
    private void load()
    {
        ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
        nameField.setText(storage.getString(NAME_KEY, ""));
        companyField.setText(storage.getString(COMPANY_KEY, ""));
        emailField.setText(storage.getString(EMAIL_KEY, ""));
        websiteField.setText(storage.getString(WEBSITE_KEY, ""));
        phoneField.setText(storage.getString(PHONE_KEY, ""));
        mailServerPanel.SetServer(storage.getString(MAIL_SERVER_KEY, ""));
        mailServerPanel.SetUser(storage.getString(MAIL_USER_KEY, ""));
        // The password is kept enciphered, as the framework keeps the project mailbox password.
        try
        {
            mailServerPanel.SetPassword(DesCipher.decrypt(storage.getString(MAIL_PASSWORD_KEY, "")));
        }
        catch (Exception e)
        {
            // If decryption fails, only the password is skipped; the protocol, security and port
            // settings below are still loaded.
            AbstractApplication.log(Level.INFO, LocalizedStrings.getString(bundle, "decryption.error"), e);
        }
        mailServerPanel.SetProtocol(storage.getInt(MAIL_PROTOCOL_KEY, 0));
        mailServerPanel.SetSecureConnection(storage.getBoolean(MAIL_SECURE_KEY, false));
        // The port goes last: choosing the protocol and the security fills in their default port.
        int port = storage.getInt(MAIL_PORT_KEY, 0);
        // A stored port of 0 means no port was stored, so the port that the protocol and security
        // choice filled in is kept.
        if (port > 0)
            mailServerPanel.SetPort(port);
    }

    private void save()
    {
        ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
        // The details are trimmed, so " Ann " is stored as "Ann"; the mailbox server and user
        // below are stored exactly as the panel returns them.
        storage.setString(NAME_KEY, nameField.getText().trim());
        storage.setString(COMPANY_KEY, companyField.getText().trim());
        storage.setString(EMAIL_KEY, emailField.getText().trim());
        storage.setString(WEBSITE_KEY, websiteField.getText().trim());
        storage.setString(PHONE_KEY, phoneField.getText().trim());
        storage.setString(MAIL_SERVER_KEY, mailServerPanel.GetServer());
        storage.setString(MAIL_USER_KEY, mailServerPanel.GetUser());
        try
        {
            // If encryption fails, the value already under MAIL_PASSWORD_KEY is kept, while the
            // remaining mailbox settings are still written.
            storage.setString(MAIL_PASSWORD_KEY, DesCipher.encrypt(mailServerPanel.GetPassword()));
        }
        catch (Exception e)
        {
            AbstractApplication.log(Level.INFO, LocalizedStrings.getString(bundle, "encryption.error"), e);
        }
        storage.setInt(MAIL_PROTOCOL_KEY, mailServerPanel.GetProtocol());
        storage.setBoolean(MAIL_SECURE_KEY, mailServerPanel.GetSecureConnection());
        // Whatever port the panel reports is stored, including one it filled in from the protocol;
        // load() restores a stored port only when it is above 0.
        storage.setInt(MAIL_PORT_KEY, mailServerPanel.GetPort());
    }
}
