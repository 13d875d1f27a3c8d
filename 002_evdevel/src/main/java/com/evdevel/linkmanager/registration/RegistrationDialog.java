/*
 * Builds the registration page for either a trial request (name and e-mail) or a purchased key
 * (name and 32-character key). The trial flag, fixed at construction, picks the intro text, the
 * second field and the server call. The constructors build the page but do not show it; showDialog
 * does that. isPageValid gates advance, which sends the request: a result of 0 saves the licence,
 * closes the window and starts the program, while any other result only shows a message.
 */
package com.evdevel.linkmanager.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.LinkManager;
import com.evdevel.registration.AbstractDialogBase;
import com.evdevel.util.LocalizedStrings;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The key page of the registration wizard: for a trial the user's name and e-mail address go to
 * the licence server, which sends a trial key; else the purchased key is sent. When the server
 * accepts, the program starts again with the new licence state.
 */
public class RegistrationDialog extends DialogBase
{
    public static final String DIALOG_TITLE = "Advanced Link Manager";
    public static final String LOGO = "com/evdevel/linkmanager/ui/logo.png";
    public static final String BUY_LINK = "http://www.vendor.example/linkmanager/buy.html";
    public static final String purchaseUrl = BUY_LINK;
    public static final String upgradeUrl = "http://www.vendor.example/linkmanager/upgrade.html";
    public static final String whyRenewUrl = "http://www.vendor.example/linkmanager/why-renew.html";
    public static final String aboutMaintenanceUrl = "http://www.vendor.example/linkmanager/maintenance.html";
    private static final String maintenancePurchaseUrl = "http://www.vendor.example/linkmanager/renew.html";

    private final boolean trial;
    private JTextField nameField = new JTextField(25);
    private JTextField emailField = new JTextField(25);
    private JTextField keyField = new JTextField(32);

    public RegistrationDialog(Frame owner, boolean trial)
    {
        super(2);
        this.trial = trial;
        SetMainPanel(createContentPanel());
        SetButtonPanel(-1);
    }

    /**
     * Sets the framework's server flag through a static call on AbstractDialogBase, after the page
     * has been built.
     */
    public RegistrationDialog(Frame owner, boolean trial, boolean server)
    {
        this(owner, trial);
        AbstractDialogBase.SetServer(server);
    }

    public static ImageIcon getLogo()
    {
        return new ImageIcon(ClassLoader.getSystemResource(LOGO));
    }

    public static String getPurchaseUrl()
    {
        return purchaseUrl;
    }

    public static String getMaintenancePurchaseUrl()
    {
        return maintenancePurchaseUrl;
    }

    public void showDialog()
    {
        ShowDialog();
    }

    @Override
    protected JPanel createContentPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 5, 5, 5);
        gbc.gridx = 0;
        // The intro text spans both columns; later rows use one column each for the label and the
        // field.
        gbc.gridwidth = 2;
        panel.add(new JLabel(SetHTMLTags(LocalizedStrings.getString(bundle, trial ? "reg.lm.trial.text" : "reg.lm.key.text"), false)), gbc);
        gbc.gridwidth = 1;
        addRow(panel, gbc, "reg.name", nameField);
        if (trial)
            addRow(panel, gbc, "reg.email", emailField);
        else
            addRow(panel, gbc, "reg.key", keyField);
        return panel;
    }

    private void addRow(JPanel panel, GridBagConstraints gbc, String label, JTextField field)
    {
        // Moving to the next row first puts each call below the last one, so rows come out in call
        // order. The label keeps its own width while the field takes any extra width.
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(createLabel(LocalizedStrings.getString(bundle, label)), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        field.setFont(textFont);
        panel.add(field, gbc);
    }

    @Override
    protected boolean isPageValid()
    {
        // The checks run in order and only the first failure sets the message. The e-mail test
        // wants an '@' after at least one character: "a@b" passes (index 1), while "@b" (index 0)
        // and "ab" (-1) fail. A key passes only when it is exactly 32 characters once trimmed.
        if (nameField.getText().trim().length() == 0)
            validationMessage = LocalizedStrings.getString(bundle, "reg.name.missing");
        else if (trial && emailField.getText().indexOf('@') < 1)
            validationMessage = LocalizedStrings.getString(bundle, "reg.email.invalid");
        else if (!trial && keyField.getText().trim().length() != 32)
            validationMessage = LocalizedStrings.getString(bundle, "reg.key.invalid");
        else
            return true;
        return false;
    }

    @Override
    protected void advance(boolean forwards)
    {
        String name = nameField.getText().trim();
        int result = trial
                ? LicenseManager.requestTrialLicense(name, emailField.getText().trim(), AbstractApplication.GetDefaultProxySettings())
                : LicenseManager.activate(keyField.getText().trim(), name, AbstractApplication.GetDefaultProxySettings());
        // 0 is success; -2 means the server refused, and every other non-zero result is reported
        // as the server not being reached.
        if (result != 0)
        {
            JOptionPane.showMessageDialog(window, LocalizedStrings.getString(bundle, result == -2 ? "reg.refused" : "reg.server.not.reached"));
            return;
        }
        // The licence is saved only after a successful answer, before the window closes and the
        // program starts again.
        LicenseManager.save();
        window.dispose();
        LinkManager.StartApplication();
    }

    @Override
    protected void moveBack()
    {
        // Going back opens the trial page.
        new TrialDialog();
    }
}
