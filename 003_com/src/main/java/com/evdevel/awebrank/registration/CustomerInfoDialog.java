/*
 * Shows one registration step that, depending on the static fullForm flag, either collects an
 * optional name and email for a trial request or takes a license ID to activate.
 * createContentPanel lays out the page from that flag and from any name and email given to the
 * constructor. isPageValid checks and stores the name and email. advance saves the proxy choice
 * and then goes to trial retrieval, direct activation through activateLicense, or the proxy
 * settings page. fullForm is shared by all instances and must be set before construction, because
 * the constructor builds the panel at once.
 */
package com.evdevel.awebrank.registration;

import com.evdevel.awebrank.AdvancedWebRanking;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.ui.EvaluationAboutBox;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.util.HyperlinkMouseHandler;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CustomerInfoDialog extends DialogBase
{
    private JTextField nameField = new JTextField();
    private JTextField emailField = new JTextField();
    /**
     * Both labels are created in buildNamePanel, which buildEmailPanel runs on every build, so
     * they exist before createContentPanel enables or disables them.
     */
    private JLabel nameLabel, emailLabel;
    /**
     * name and email first hold the values passed to the second constructor, then whatever
     * isPageValid last read; they are null when the name and email checkbox is cleared.
     */
    private String name;
    private String email;

    private JTextField licenseIdField = new JTextField();
    private JCheckBox proxyCheckBox;
    /**
     * Starts from the stored UseProxy preference, default false; the proxy checkbox listener keeps
     * it current and advance writes it back.
     */
    private boolean useProxy =
            Preferences.userNodeForPackage(Application.class)
            .getBoolean("UseProxy", false);
    
    /**
     * License ID loaded in buildLicensePanel from the server or desktop license depending on
     * serverMode; it is later passed to the license request and to the proxy settings step.
     */
    private String licenseId3;
    private static final String privacyUrl = 
        "http://www.product.example/privacy-policy.html";
    private JCheckBox nameMailCheckBox;
        
    /**
     * Static, so a choice made on the welcome page also applies to dialogs created later, such as
     * when the retrieval step comes back here; it stays true until setFullForm changes it.
     */
    private static boolean fullForm = true;
    public static void setFullForm(boolean fullForm)
    {
        CustomerInfoDialog.fullForm = fullForm;
    }
    
    /**
     * Used when no details are known yet: name and email stay null, so the name and email fields
     * start disabled; only this constructor sets the window title, and only when the base window
     * is a JFrame.
     */
    public CustomerInfoDialog()
    {
        super(2);
        
        SetMainPanel(createContentPanel());
        SetButtonPanel(3);        
        
        if (window instanceof JFrame)
            ((JFrame)window).setTitle(LocalizedStrings.getString(bundle, "mf.title"));
        
        // On the alternate license path the Back button is disabled, so moveBack cannot be started
        // from this page.
        if (LicenseManager.isUseAlternatePath())
            backButton.setEnabled(false);
        
        ShowDialog();        
    }
    
    /**
     * Reopens the page with earlier details; the fields are assigned before createContentPanel,
     * which copies them into the text fields and checks the name and email box when email is
     * non-null.
     */
    public CustomerInfoDialog(String customerName, String customerMail)
    {
        super(2);
        
        this.name = customerName;
        this.email = customerMail;
        
        SetMainPanel(createContentPanel());
        SetButtonPanel(3);        
        
        if (LicenseManager.isUseAlternatePath())
            backButton.setEnabled(false);
        
        ShowDialog();
    }
    
    /**
     * Builds a one-column GridBagLayout with rows 0 to 6: heading, required-fields text, name and
     * email checkbox (full form only), the name or license panel, proxy checkbox, note and privacy
     * link. A single GridBagConstraints object is reused, which works because
     * GridBagLayout.setConstraints stores a copy, so each component keeps the values set just
     * before its own call. The order of the mainPanel.add calls does not decide placement.
     */
    @Override
    protected JPanel createContentPanel() 
    {
        JPanel mainPanel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();   
            
        mainPanel.setLayout(gridbag);
        
        String text;
        // Heading and the text below it change with the form: the full form asks for customer
        // details, the short form for license details.
        if (fullForm)
            text = SetHTMLTags(bundle.getString("reg.custinfo.please"), true);
        else
            text = SetHTMLTags(bundle.getString("reg.details"), true);
        
        JLabel label;
        label = new JLabel(text);
        
        gbc.gridx = 0;
        gbc.gridy = 0;                
        gbc.weightx = 1.0;
        gbc.fill = gbc.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(0, 5, 15, 0);
        gbc.anchor = gbc.NORTHWEST;        
        gridbag.setConstraints(label, gbc);

        if (fullForm)
            text = SetHTMLTags(bundle.getString("reg.custinfo.req"), false);
        else
            text = SetHTMLTags(bundle.getString("reg.lic.email"), false);
        
        JLabel requiredLabel = new JLabel(text);
        gbc.gridy = 1;            
        gridbag.setConstraints(requiredLabel, gbc);            
                        
        
        gbc.insets = new Insets(0, 5, 0, 0);
        
        // Must run before the setText and setEnabled calls below, since it creates nameLabel and
        // emailLabel.
        JPanel infoPanel = buildEmailPanel();
        // JTextField.setText(null) leaves the field empty, so the no-argument constructor shows
        // blank fields.
        nameField.setText(name);
        emailField.setText(email);
        
        // Row 3 holds the panel; row 2 is kept for the name and email checkbox and row 4 for the
        // proxy checkbox.
        gbc.gridy = 3;
        gbc.insets = new Insets(2, 5, 2, 0);
        
        gbc.fill = gbc.HORIZONTAL;
        gbc.weightx = 1.0;
        gridbag.setConstraints(infoPanel, gbc);
        
        gbc.fill = gbc.HORIZONTAL;
        gbc.weightx = 0.0;
        
        text = SetHTMLTags(bundle.getString("reg.custinfo.note"), false);
        JLabel noteLabel = new JLabel(text);
                
        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(0, 5, 0, 0);
        gbc.anchor = gbc.NORTHWEST;
        gridbag.setConstraints(noteLabel, gbc);
        
        gbc.insets = new Insets(0, 5, 2, 0);
        
        JLabel privacyLabel = new JLabel(privacyUrl);
        privacyLabel.setForeground(Color.blue.darker());
        privacyLabel.addMouseListener(new HyperlinkMouseHandler(
                privacyLabel, Application.GetBrowserOpener(), privacyUrl));
        
        gbc.gridy = 6;
        gridbag.setConstraints(privacyLabel, gbc);
        
        
        proxyCheckBox = new JCheckBox(
                bundle.getString("reg.user.proxy.choice"));
        proxyCheckBox.setFocusable(false);
        proxyCheckBox.setFont(new Font("Dialog", Font.PLAIN, 11));
        proxyCheckBox.setSelected(useProxy);
        // Copies the box state into useProxy on each click; advance also reads the box directly
        // before saving the preference.
        proxyCheckBox.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        JCheckBox checkBox = (JCheckBox)e.getSource();
                        useProxy = checkBox.isSelected();                        
                    }
        });
        
        // The short form has no checkbox row above, so a top inset of 10 separates the proxy box
        // from the license panel.
        if (fullForm)
            gbc.insets = new Insets(0, 0, 0, 0);                
        else
            gbc.insets = new Insets(10, 0, 0, 0);
        
        gbc.gridy = 4;
        gridbag.setConstraints(proxyCheckBox, gbc);
        
        nameMailCheckBox = new JCheckBox(
                SetHTMLTags(LocalizedStrings.getString(bundle, "name.mail"), false));
        nameMailCheckBox.setFocusable(false);
        nameMailCheckBox.setFont(new Font("Dialog", Font.PLAIN, 11));        
        nameMailCheckBox.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        nameMailCheckBox.setSelected(useProxy);
        // Toggling the box enables or disables both fields and both labels together; with the box
        // cleared, isPageValid sets name and email to null.
        nameMailCheckBox.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        boolean enabled = nameMailCheckBox.isSelected();
                        nameField.setEnabled(enabled);
                        emailField.setEnabled(enabled);
                        nameLabel.setEnabled(enabled);
                        emailLabel.setEnabled(enabled);                        
                    }
        });
        
        gbc.gridy = 2;
        // In the short form the box is never laid out or added, yet its state still drives
        // isPageValid: it is selected only when a non-null email was passed in, and then name and
        // email must still pass validation.
        if (fullForm)
            gridbag.setConstraints(nameMailCheckBox, gbc);

        // The initial state depends only on whether email was supplied: the second constructor
        // with a non-null email starts checked with the fields enabled, and the no-argument
        // constructor starts with them disabled.
        boolean hasEmail = (email != null);
        nameMailCheckBox.setSelected(hasEmail);
        nameField.setEnabled(hasEmail);
        emailField.setEnabled(hasEmail);
        nameLabel.setEnabled(hasEmail);
        emailLabel.setEnabled(hasEmail);
        
        mainPanel.add(label);
        mainPanel.add(requiredLabel);
        mainPanel.add(infoPanel);
        mainPanel.add(noteLabel);
        mainPanel.add(privacyLabel);
        mainPanel.add(proxyCheckBox);
        if (fullForm)
            mainPanel.add(nameMailCheckBox);
        
        return mainPanel;
    }
    
    /**
     * Runs both builders each time because each sets state used later: buildLicensePanel fills
     * licenseId3 and licenseIdField, and buildNamePanel creates nameLabel and emailLabel. Only the
     * panel for the current form is returned and shown; the other is built and dropped.
     */
    private JPanel buildEmailPanel()
    {
        if (fullForm)
        {
            buildLicensePanel();
            return buildNamePanel();
        }
        else
        {
            buildNamePanel();
            return buildLicensePanel();
        }
    }
    
    /**
     * Two-column grid with a fixed-width label, an ID field that takes the extra width, and a glue
     * row below; the field is prefilled with the stored license ID.
     */
    private JPanel buildLicensePanel()
    {
        JLabel licenseLabel = new JLabel(bundle.getString("reg.reg.licID"));
        
        JPanel licensePanel = new JPanel(new GridBagLayout());
        GridBagConstraints gridc = new GridBagConstraints();
        
        gridc.gridx = 0;
        gridc.gridy = 0;            
        gridc.fill = gridc.NONE;
        gridc.anchor = gridc.WEST;
        gridc.insets = new Insets(0, 0, 0, 8);
        licensePanel.add(licenseLabel, gridc);
        
        gridc.gridx = 1;
        gridc.fill = gridc.HORIZONTAL;
        gridc.insets = new Insets(0, 0, 0, 0);  
        gridc.weightx = 1.0;
       
        // Server mode reads the server license ID, otherwise the desktop one; the value is also
        // kept for activateLicense and the proxy step.
        licenseId3 = 
            serverMode? LicenseManager.getServerLicenseId() : LicenseManager.getLicenseId();
        licenseIdField.setText(licenseId3);
        licensePanel.add(licenseIdField, gridc);                

        gridc.gridx = 0;
        gridc.gridy = 1;
        gridc.gridwidth = 2;
        licensePanel.add(Box.createGlue(), gridc);
        
        return licensePanel;
    }
    
    /**
     * Grid of name and email rows in which the labels keep their natural width and the fields take
     * all extra width (weightx 1.0), closed by a glue row; assigns nameLabel and emailLabel, which
     * createContentPanel relies on.
     */
    protected JPanel buildNamePanel()
    {
        JPanel infoPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gridc = new GridBagConstraints();
        
        nameLabel = createLabel(bundle.getString("reg.custinfo.name"));        
        gridc.gridx = 0;
        gridc.gridy = 0;
            
        gridc.insets = new Insets(0, 0, 2, 0);
        gridc.anchor = gridc.WEST;
        gridc.fill = gridc.NONE;
        gridc.weightx = 0;
        infoPanel.add(nameLabel, gridc);
        
        gridc.gridx = 1;
            
        gridc.insets = new Insets(0, 5, 2, 0);
        gridc.anchor = gridc.WEST;
        gridc.fill = gridc.HORIZONTAL;
        gridc.weightx = 1.0;
        infoPanel.add(nameField, gridc);

        emailLabel = createLabel(bundle.getString("person.email"));
            
        gridc.gridx = 0;
        gridc.gridy = 1;
            
        gridc.fill = gridc.NONE;
        
        gridc.insets = new Insets(0, 0, 2, 0);
        gridc.weightx = 0;
        
        infoPanel.add(emailLabel, gridc);
            
        gridc.gridx = 1;
        gridc.anchor = gridc.WEST;
        gridc.insets = new Insets(0, 5, 2, 0);
        gridc.weightx = 1.0;
        gridc.fill = gridc.HORIZONTAL;
        infoPanel.add(emailField, gridc);
            
        // gridy becomes 2, so the glue sits below the email row and spans both columns.
        gridc.gridy++;
        gridc.gridwidth = 2;
            
        gridc.fill = gridc.HORIZONTAL;
        gridc.weightx = 1.0;
        infoPanel.add(Box.createGlue(), gridc);
        return infoPanel;
    }
    
    /**
     * Checks input only when the name and email box is selected. Values are trimmed and stored in
     * name and email even when they fail. The name is checked first, and only a non-empty name
     * leads to the email check, so at most one message is set and focus moves to that field. For
     * example, a name of two spaces trims to an empty string and fails with the name message,
     * whatever the email.
     */
    @Override
    protected boolean isPageValid()
    {
        if (nameMailCheckBox.isSelected())
        {
            boolean valid = true;

            name = nameField.getText().trim();
            email = emailField.getText().trim();

            if (name.equals(""))
            {
                validationMessage = bundle.getString("reg.custinfo.namecompl");
                valid = false;
                nameField.requestFocus();
            }
            else if (email.length() == 0 || !com.evdevel.util.mail.Mailer.isValidEmail(email))
            {
                validationMessage = bundle.getString("reg.custinfo.emailcompl");
                valid = false;
                emailField.requestFocus();                        
            }
            return valid;
        }
        else
        {
            // A cleared box counts as valid and drops any typed details, so the next step receives
            // null name and email.
            name = null;
            email = null;            
        }
        return true;
    }
        
    /**
     * Saves the proxy choice first, so the preference is kept whichever branch follows. Without a
     * proxy, the full form closes this page and starts trial retrieval, while the short form
     * activates the entered ID in place. With a proxy, both forms hand over to the proxy settings
     * page.
     */
    @Override
    protected void advance(boolean success)
    {
        
        useProxy = proxyCheckBox.isSelected();
        Preferences.userNodeForPackage(Application.class)
                .putBoolean("UseProxy", useProxy);
        
        if (!useProxy)  // no proxy
        {
            if (fullForm)
            {            
                closeIfFinished();

                // useProxy is false on this branch, so the retrieval dialog's fromFirstStep is
                // false and a failed retrieval returns to a CustomerInfoDialog holding the same
                // name and email; retrieveLicense starts the background request before ShowDialog
                // is called.
                LicenseRetrieveDialog retrieve = 
                    new LicenseRetrieveDialog(name, email, useProxy);
                retrieve.retrieveLicense();
                retrieve.ShowDialog();           
            }
            else
            {
                // The page is hidden rather than closed during activation, so it can be shown
                // again unchanged when activation fails.
                window.setVisible(false);
                if (!activateLicense(licenseIdField.getText().trim(), 
                        UserInterface.getMainFrame()))
                {
                    window.setVisible(true);
                    return;
                }
                // Server mode starts nothing here; activateLicense has already recorded the server
                // license.
                if (!serverMode)
                {
                    LicenseManager.reloadLicense();        
                    AdvancedWebRanking.StartApplication(); 
                }                    
            }
        }
        else
        {
            // Passes both the ID now in the field and the ID loaded when the page was built, then
            // closes this page and opens the proxy page with the current name and email.
            ProxySettingsDialog.setRegistrationInfo(
                    licenseIdField.getText().trim(), licenseId3);
            closeIfFinished();
            new ProxySettingsDialog(name, email);
        }
    }
    
    /**
     * Returns true only when the request yields a code other than the four handled failure codes;
     * a null ID returns false with no message. The trimmed ID must be exactly 32 characters and is
     * checked before any request, so a 31-character entry shows the invalid ID message and sends
     * nothing. The wait cursor is set on parent only when parent is non-null, and reset right
     * after the request returns.
     */
    public boolean activateLicense(String licenseID, JFrame parent)
    {
        
        Preferences node = Preferences.userNodeForPackage(Application.class);

        if (licenseID == null)
            return false;

        licenseID = licenseID.trim();

        if (licenseID.length() != 32)
        {
            JOptionPane.showMessageDialog(parent, 
                    bundle.getString("getlic.err.id"), 
                    bundle.getString("error"), 
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (parent != null)
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        int r = 0;
        
        // Desktop activation also sends licenseId3, the ID stored when the page was built; server
        // mode uses the free license request with the new ID alone.
        if (!serverMode)
            r = LicenseManager.requestLicense(
                    licenseID, licenseId3, null);
        else
            r = LicenseManager.requestFreeLicense(
                    licenseID, null, null);
 
        if (parent != null)
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        switch (r)
        {
            case -2:

                JOptionPane.showMessageDialog(parent, 
                        bundle.getString("getlic.err.id"), 
                        bundle.getString("error"), 
                        JOptionPane.ERROR_MESSAGE);
                return false;

            case -3:
                String msg = bundle.getString("getlic.err.download");
                // For code -3 the download error gets a proxy hint appended only when the default
                // proxy settings are enabled.
                if (Application.GetDefaultProxySettings().isEnabled())
                {
                    msg += "\n" + bundle.getString("reg.proxy.senderror.info");
                }
                JOptionPane.showMessageDialog(parent, 
                        msg, 
                        bundle.getString("error"), 
                        JOptionPane.ERROR_MESSAGE);
                return false;

            case -4:
                // Code -4 reuses the download message, but in a plain dialog with no error title
                // or icon.
                JOptionPane.showMessageDialog(parent, 
                        bundle.getString("getlic.err.download"));
                return false;

            case -5:

                JOptionPane.showMessageDialog(parent, 
                        bundle.getString("proxyauth1"), 
                        bundle.getString("error"), 
                        JOptionPane.ERROR_MESSAGE);
                return false;            

            // Any code other than -2 through -5 counts as success. Desktop mode clears the two
            // protection flags, saves and reloads the license, then shows the success box; server
            // mode only sets the ID, marks the server license loaded and shows its own success
            // dialog.
            default:
                if (!serverMode)
                {
                    node.putBoolean("OneDayProtection", false);
                    node.putBoolean("OneMonthProtection", false);

                    LicenseManager.saveLicenseId(licenseID);
                    LicenseManager.reloadLicense();

                    new EvaluationAboutBox().show ( 
                            LocalizedStrings.getString(bundle, "getlic.ok.title"), 
                            LocalizedStrings.getString(bundle, "getlic.ok.msg"));
                }
                else
                {
                    LicenseManager.setLicenseId(licenseID);
                    com.evdevel.LicenseManager.setServerLicenseLoaded(true);
                    new EvaluationAboutBox().showDialog(
                        LocalizedStrings.getString(bundle, "getlic.ok.title.server"), 
                        LocalizedStrings.getString(bundle, "getlic.ok.msg.server"), 
                        true);
                }
                return true;
        }
    }
    
    /**
     * Goes to the welcome page for the short form or in server mode, and to the license
     * registration step for the full desktop form.
     */
    @Override
    protected void moveBack()
    {
        closeIfFinished();

        if (!fullForm || serverMode)
        {
            new RegistrationWelcomeDialog();
        }
        else
        {
            new LicenseRegistrationDialog("com/evdevel/ui/images/step1.png", true);
        }
        
    }        
}
