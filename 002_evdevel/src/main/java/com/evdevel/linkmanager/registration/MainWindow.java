/*
 * Shows a two-choice page: ask the licence server again, or go on to registration. The constructor
 * builds the panel and shows the dialog itself, so the static flags must be set before it runs. On
 * the retry choice, advance reloads the licence and, once it is available, closes the window and
 * starts the program. The other choice hands over to RegistrationStarter, whose own flags pick the
 * next page.
 */
package com.evdevel.linkmanager.registration;

import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.LinkManager;
import com.evdevel.util.LocalizedStrings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Registration window shown when the stored key and the licence server's answer do not agree (a
 * key the server did not confirm, or an answer without a key): the user asks the licence server
 * again or goes on to register.
 */
public class MainWindow extends DialogBase
{
    /**
     * Read only when the panel is built: false leaves the register choice visible but disabled.
     * These flags are separate from RegistrationStarter's fields of the same names, so setting one
     * does not set the other.
     */
    private static boolean showRegistration = true;
    private static boolean trialMode = false;

    private JRadioButton retryRadio = new JRadioButton();
    private JRadioButton registerRadio = new JRadioButton();

    public static void SetShowRegistration(boolean value)
    {
        showRegistration = value;
    }

    public static void setTrialMode(boolean value)
    {
        trialMode = value;
    }

    public MainWindow()
    {
        super(1);
        SetMainPanel(createContentPanel());
        SetButtonPanel(0);
        ShowDialog();
    }

    @Override
    protected JPanel createContentPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        // RELATIVE places each added component on the row below the previous one, giving a single
        // column.
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(0, 5, 15, 0);
        panel.add(new JLabel(SetHTMLTags(LocalizedStrings.getString(bundle, "reg.lm.not.confirmed"), true)), gbc);
        gbc.insets = new Insets(0, 5, 5, 0);
        retryRadio.setText(LocalizedStrings.getString(bundle, "reg.lm.retry"));
        registerRadio.setText(LocalizedStrings.getString(bundle, trialMode ? "get.trial" : "reg.already.purchased.check"));
        retryRadio.setFont(labelFont);
        registerRadio.setFont(labelFont);
        ButtonGroup group = new ButtonGroup();
        group.add(retryRadio);
        group.add(registerRadio);
        // Retry starts selected, so advance always finds one of the two choices set.
        retryRadio.setSelected(true);
        registerRadio.setEnabled(showRegistration);
        panel.add(retryRadio, gbc);
        panel.add(registerRadio, gbc);
        return panel;
    }

    @Override
    protected boolean isPageValid()
    {
        return true;
    }

    @Override
    protected void advance(boolean forwards)
    {
        if (retryRadio.isSelected())
        {
            LicenseManager.ReloadLicense();
            if (LicenseManager.IsAvailable())
            {
                window.dispose();
                LinkManager.StartApplication();
                return;
            }
            // When the licence is still not available, the window stays open and the user may try
            // again.
            validationMessage = LocalizedStrings.getString(bundle, "reg.lm.not.confirmed");
            javax.swing.JOptionPane.showMessageDialog(window, validationMessage);
            return;
        }
        RegistrationStarter.start();
    }

    @Override
    protected void moveBack()
    {
    }
}
