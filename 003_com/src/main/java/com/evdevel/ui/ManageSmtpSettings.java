/*
 * Edits the SMTP sender settings for one project, or default settings when no project is given,
 * inside a dialog. The constructor builds a checkbox above a SendEmailPanel sender tab and then
 * calls LoadData, which fills that panel from a ServerEmailAccount. SaveData reads the panel back
 * into a new ServerEmailAccount and, when a project exists, writes it to the project's storage.
 * Validate checks the panel's input only while the panel is enabled, and GetContextHelp supplies
 * one help link.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.mail.SendEmailPanel;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class ManageSmtpSettings extends JPanel implements ContextHelpProvider {

    private static final ResourceBundle mStrBundle = AbstractApplication.getResourceBundle();

    /**
     * May be null; LoadData then builds default settings, and SaveData keeps its result only in
     * mProjectEmailSettings without storing it anywhere.
     */
    private AbstractProject mProject;

    private JDialog mParent;

    /* GUI elements for settings*/

    private JCheckBox mInheritGlobalPrefs;

    private SendEmailPanel mSendEmailPanel;


    /* Constants */

    // Project Configuration Keys
    public static final boolean kSMTPInheritGlobalDefault = true;
    public static final boolean kUseEmailAuthDefault = false;

    public static final String kSMTPInheritGlobal = "ProjectEmail.SMTPInheritGlobal";
    public static final String kSMTPSender = "ProjectEmail.SMTPSender";
    public static final String kSMTPServer = "ProjectEmail.EmailSMTP";
    public static final String kSMTPPort = "ProjectEmail.SMTPPort";
    public static final String kUseEmailAuth = "ProjectEmail.UseEmailAuth";
    public static final String kEmailUser = "ProjectEmail.EmailUser";
    public static final String kEmailPass = "ProjectEmail.EmailPassword";
    public static final String kSecurityType = "ProjectEmail.SecurityType";

    /**
     * Settings last loaded or saved; SaveData compares the panel against them to decide whether to
     * prompt for a test, then replaces them.
     */
    private ServerEmailAccount mProjectEmailSettings;

    private LinkList mContextHelp;


    /**
     * The panel has two rows: the settings box, and below it glue that takes all extra height
     * (weighty 1.0), so the settings stay at the top.
     */
    public ManageSmtpSettings(AbstractProject project, JDialog parent) {

        super(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        mProject = project;
        mParent = parent;
        GridBagConstraints constr = new GridBagConstraints();
        constr.gridx = 0;
        constr.gridy = 0;
        constr.gridwidth = 1;
        constr.weightx = 1.0d;
        constr.fill = GridBagConstraints.HORIZONTAL;
        add(GetSmtpSettingsPannel(), constr);

        constr.gridx = 0;
        constr.gridy++;
        constr.gridwidth = 1;
        constr.weightx = 1.0d;
        constr.weighty = 1.0d;
        constr.fill = GridBagConstraints.BOTH;
        add(Box.createGlue(), constr);

        // Must run after GetSmtpSettingsPannel, because LoadData uses mInheritGlobalPrefs and
        // mSendEmailPanel, which that method creates.
        LoadData();
    }

    public JPanel GetSmtpSettingsPannel() {

        JPanel smtpPane = new JPanel(new GridBagLayout());
        mInheritGlobalPrefs = new JCheckBox(mStrBundle.getString("projectdialog.parameter.usesearchdepth"));
        // Each click flips the panel's enabled state rather than setting it from isSelected, so
        // the two stay in step only from a consistent start; setSelected in LoadData fires no
        // ActionEvent.
        mInheritGlobalPrefs.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Toggle e-mail panel
                mSendEmailPanel.toggleEnabled();
            }
        });

        GridBagConstraints constr = new GridBagConstraints();
        constr.gridx = 0;
        constr.gridy = 0;
        constr.gridwidth = 1;
        constr.weightx = 1.0d;
        constr.anchor = GridBagConstraints.WEST;
        constr.fill = GridBagConstraints.HORIZONTAL;
        smtpPane.add(mInheritGlobalPrefs, constr);

        // Created here and not in the constructor, so any second call to this method replaces the
        // panel that LoadData, SaveData and Validate use.
        mSendEmailPanel = new SendEmailPanel(mParent);

        constr.gridx = 0;
        constr.gridy++;
        constr.gridwidth = 1;
        constr.weightx = 1.0d;
        constr.anchor = GridBagConstraints.NORTH;
        constr.fill = GridBagConstraints.HORIZONTAL;
        JPanel senderPanel = mSendEmailPanel.buildSenderTab();
        smtpPane.add(senderPanel, constr);

        smtpPane.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(
                AbstractApplication.getResourceBundle(), "addressbook.email")));

        return smtpPane;
    }

    public ServerEmailAccount GetProjectEmailSettings() {
        return mProjectEmailSettings;
    }

    public void SetProjectEmailSettings(ServerEmailAccount projectSettings) {
        mProjectEmailSettings = projectSettings;
    }

    /**
     * With a project, the settings come from its storage; without one, a fresh account is built
     * and the panel gets defaults (no authentication, port text "25", security type 0) before
     * applySettings runs.
     */
    public void LoadData() {

        if (mProject != null) {
            mProjectEmailSettings = mProject.GetProjectStorage().getEmailClient();
        } else {
            mProjectEmailSettings = new ServerEmailAccount();
            mProjectEmailSettings.setLeaveOnServer(true);
            mSendEmailPanel.setUseAuth(false);
            mSendEmailPanel.setPort("25");
            mSendEmailPanel.setSecurityType(0);
        }

        // The checkbox state comes from the account's isLeaveOnServer flag, which the no-project
        // branch sets to true.
        mInheritGlobalPrefs.setSelected(mProjectEmailSettings.isLeaveOnServer());
        mSendEmailPanel.applySettings(mProjectEmailSettings);

        // Set panel as tested so no re-testing is enforced for unchanged settings
        mSendEmailPanel.setTestPassed(true);
    }

    /**
     * Returns true in every case; the test e-mail started here does not stop the save.
     */
    public boolean SaveData() {

        // Prompt potential users to test input in case they haven't done so
        if (mSendEmailPanel.isPanelEnabled() && mSendEmailPanel.isChanged(mProjectEmailSettings)
                && !mSendEmailPanel.isTestPassed()) {

            mSendEmailPanel.sendTestEmail(false);
        }

        // parsePort falls back to the default port 25 if the port text is not an integer;
        // Validate checks input only while the panel is enabled.
        mProjectEmailSettings = new ServerEmailAccount(
                mSendEmailPanel.getSender(),
                mSendEmailPanel.getServer(),
                parsePort(mSendEmailPanel.getPort()),
                mSendEmailPanel.isUseAuth(),
                mSendEmailPanel.getProxyUser(),
                mSendEmailPanel.getProxyPassword(),
                mSendEmailPanel.getSecurityType(),
                2,
                !mSendEmailPanel.isPanelEnabled()); // if email panel is disabled, this means use global prefs

        // Without a project the new settings are kept only in this panel.
        if (mProject != null) {
            mProject.GetProjectStorage().setEmailClient(mProjectEmailSettings);
        }

        return true;
    }

    /**
     * Integer.parseInt accepts an optional sign, so "+587" gives 587; "abc", "" or null throw
     * NumberFormatException and give the default port.
     */
    private static int parsePort(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return ReportHtmlHelper.DEFAULT_SMTP_PORT;
        }
    }

    /**
     * A disabled panel passes without checking its fields, since its values then stand for the
     * global preferences.
     */
    public boolean Validate() {
        return (!mSendEmailPanel.isPanelEnabled()) || mSendEmailPanel.validateInput();
    }

    @Override
    public LinkList GetContextHelp() {
        // Built on the first call and reused afterwards, so later calls return the same LinkList.
        if (mContextHelp == null) {
            mContextHelp = new LinkList();
            mContextHelp.addLink(ContextHelpCatalog.getContextHelp("email-sets", null));
        }
        return mContextHelp;
    }
}
