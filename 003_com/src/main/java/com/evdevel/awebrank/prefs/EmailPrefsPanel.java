/*
 * Keeps the SMTP email preferences in static fields that are filled from application storage when
 * the class loads. These fields are shared by every instance. buildContent creates the
 * SendEmailPanel editor, and LoadSets copies the cached values into it. SaveSets compares each
 * editor value with its cached copy; for each one that differs, it updates the cache and writes
 * that value to storage. It may then send a test email. The security type is kept in
 * GetApplicationStorage, while the other values go to the storage returned by GetStorage.
 */
package com.evdevel.awebrank.prefs;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.ReportSettings;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.mail.SendEmailPanel;
import com.evdevel.util.DesCipher;
import com.evdevel.util.EmailSettings;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.prefs.BasePrefsOption;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public final class EmailPrefsPanel extends BasePrefsOption implements EmailSettings {
    /**
     * Backing store for every email key except the security type.
     */
    private static AwebrankApplication storage;
    private static String smtpSender;
    private static String smtpServer;
    private static String smtpPort;
    private static boolean useEmailAuth;
    private static String emailUser;
    private static String emailPass;
    private static int securityType;

    static {
        // storage must be assigned before readStoredSettings runs, because that method reads
        // through it.
        storage = Application.GetStorage();
        readStoredSettings();
    }

    public EmailPrefsPanel() {
        built = false;
        // Four state icons; the first two are the same image.
        ImageIcon ic[] = new ImageIcon[4];
        URL emailIconUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/email.png");
        ic[0] = new ImageIcon(emailIconUrl);
        ic[1] = new ImageIcon(emailIconUrl);
        ic[2] = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/email-mouse-over.png"));
        ic[3] = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/email-selected.png"));
        setStateIconArray(ic);
    }

    /**
     * Static, so each buildContent call replaces it, and LoadSets, SaveSets and Validate all work
     * on the most recently built editor.
     */
    private static SendEmailPanel emailPanel;

    /**
     * On the first call this rereads storage and then pushes the cached values into the editor.
     * The password goes into both the password and confirm fields so that they match. Marking the
     * test as passed keeps SaveSets from sending a test email when nothing was edited.
     */
    public void LoadSets() {
        if (!built) {
            readStoredSettings();
            built = true;
        }

        emailPanel.setSender(smtpSender);
        emailPanel.setServer(smtpServer);
        emailPanel.setPort(smtpPort);
        emailPanel.setUseAuth(useEmailAuth);
        emailPanel.setProxyUser(emailUser);
        emailPanel.setProxyPassword(emailPass);
        emailPanel.setConfirmPassword(emailPass);
        emailPanel.setSecurityType(securityType);
        emailPanel.setTestPassed(true);
    }

    /**
     * Does nothing until LoadSets has run. Each changed field is written to storage at once rather
     * than in one batch at the end.
     */
    public void SaveSets() {
        if (!built) {
            return;
        }
        boolean emailChanged = false;

        ReportSettings rs = storage;

        String tmp = emailPanel.getServer();
        if (!tmp.equals(smtpServer)) {
            emailChanged = true;
            smtpServer = tmp;
            rs.setString("SMTPServer", smtpServer);
        }

        int tmpInt = emailPanel.getSecurityType();
        if (tmpInt != securityType) {
            emailChanged = true;
            securityType = tmpInt;
            Application.GetApplicationStorage().setInt("Email.Security.Type", securityType);
        }

        tmp = emailPanel.getPort();
        if (!tmp.equals(smtpPort)) {
            emailChanged = true;
            smtpPort = tmp;
            // Storage keeps the port as an int, while the cache and editor hold it as text. The
            // text must parse as a decimal integer, or parseInt throws out of SaveSets.
            rs.setInt("SMTPPort", Integer.parseInt(smtpPort));
        }

        boolean tmpBool = emailPanel.isUseAuth();
        if (tmpBool != useEmailAuth) {
            emailChanged = true;
            useEmailAuth = tmpBool;
            rs.setBoolean("UseEmailAuth", useEmailAuth);
        }

        tmp = emailPanel.getSender();
        if (!tmp.equals(smtpSender)) {
            emailChanged = true;
            smtpSender = tmp;
            rs.setString("SMTPSender", tmp);
        }

        tmp = emailPanel.getProxyUser();
        if (!tmp.equals(emailUser)) {
            emailChanged = true;
            emailUser = tmp;
            rs.setString("EmailUser", tmp);
        }

        // The editor's password is turned into a String for comparison with the cached plain
        // value.
        tmp = new String(emailPanel.getProxyPassword());
        if (!tmp.equals(emailPass)) {
            emailChanged = true;
            emailPass = tmp;
            // Only the DesCipher output is stored. If encryption fails, the failure is logged as a
            // warning, the cache already holds the new password, and storage keeps the old one.
            try {
                String pass = DesCipher.encrypt(emailPass);
                rs.setString("EmailPass", pass);
            } catch (Exception ce) {
                AbstractApplication.log(Level.WARNING, LocalizedStrings.getString(bundle, "encryption.error"), ce);
            }
        }

        // A test email goes out only if the editor has no passing test, at least one field
        // changed, and both sender and server are non-blank. For example, a changed port with an
        // untested editor triggers the test.
        if (!emailPanel.isTestPassed() && emailChanged
            && emailPanel.getSender().trim().length() > 0
            && emailPanel.getServer().trim().length() > 0) {
            emailPanel.sendTestEmail(false);
        }

    }

    public String GetOptionName() {
        ResourceBundle bundle = Application.getResourceBundle();
        return bundle.getString("addressbook.email");
    }

    /**
     * Lays out the editor's sender tab in one grid cell that stretches horizontally.
     */
    @Override
    protected void buildContent() {
        JPanel emailConfigPanel = new JPanel(new GridBagLayout());
        emailConfigPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        GridBagConstraints gt = new GridBagConstraints();
        gt.gridx = 0;
        gt.gridy = 0;
        gt.gridwidth = 1;
        gt.weightx = 1.0d;
        gt.weighty = 1.0d;
        gt.fill = GridBagConstraints.HORIZONTAL;

        emailPanel = new SendEmailPanel(getDialog());
        emailConfigPanel.add(emailPanel.buildSenderTab(), gt);

        // This titled border replaces the empty 4-pixel border set earlier.
        emailConfigPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("addressbook.email")));
        showPanel(emailConfigPanel);
    }

    /**
     * Refreshes the static cache from storage, using these defaults: empty strings, port 25, no
     * authentication, and security type 0.
     */
    public static void readStoredSettings() {
        ReportSettings rs = storage;
        String sender = rs.getString("SMTPSender", "");
        smtpSender = sender;
        smtpServer = rs.getString("SMTPServer", "");
        smtpPort = Integer.toString(rs.getInt("SMTPPort", 25));
        useEmailAuth = rs.getBoolean("UseEmailAuth", false);
        String user = rs.getString("EmailUser", "");
        securityType = Application.GetApplicationStorage().getInt("Email.Security.Type", 0);
        emailUser = user;
        // The stored password is decrypted before caching. If decryption fails, the failure is
        // logged at INFO and emailPass keeps its previous value.
        String pass = rs.getString("EmailPass", "");
        try {
            pass = DesCipher.decrypt(pass);
            emailPass = pass;
        } catch (Exception ce) {
            AbstractApplication.log(Level.INFO, LocalizedStrings.getString(bundle, "decryption.error"), ce);
        }
    }

    private LinkList contextHelp;

    /**
     * Built on the first call and reused after that for the life of the instance.
     */
    public LinkList GetContextHelp() {
        if (contextHelp != null) {
            return contextHelp;
        }
        contextHelp = new LinkList();
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("email-sets", null));
        return contextHelp;
    }

    public String GetHelpID() {
        return "prefemail";
    }

    /**
     * Passes without checking while the content has not been loaded.
     */
    public boolean Validate() {
        if (!built)
            return true;
        return emailPanel.validateInput();
    }
}
