/*
 * Shows a waiting page while a trial or evaluation license is requested in the background, then
 * moves on according to the result. The caller constructs it, calls retrieveLicense to start the
 * request and then shows the dialog; the constructor does not show it. The worker thread reports
 * failures in message boxes, stores the outcome in succeeded and hands control back to the event
 * thread, which calls advance to open the completion page or return to the previous step.
 */
package com.evdevel.awebrank.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.util.LocalizedStrings;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LicenseRetrieveDialog extends DialogBase
{  
    /**
     * Written by the worker thread and read by the event-thread callback posted after it; ends
     * true only for status 0, false after any other status or an exception.
     */
    public boolean succeeded = true;
    private String licenseName;
    private String licenseEmail;
    /**
     * Chooses where showPreviousStep goes: false reopens the customer details page with the same
     * name and email, true opens the proxy settings page.
     */
    private boolean fromFirstStep = false;
    
    private static final String downloadUrl = "http://www.product.example/download.html";
    
    public LicenseRetrieveDialog(String name, String mail, boolean fromFirstStep)
    {
        super(2);  
        
        this.fromFirstStep = fromFirstStep;
        
        this.licenseName = name;
        this.licenseEmail = mail;
        
        SetMainPanel(createContentPanel());
        SetButtonPanel(2);        
    }
    
    /**
     * The request runs on a GroupThread so the event thread is not blocked; cursor changes and the
     * final advance call are posted with SwingUtilities.invokeLater, so advance runs on the event
     * thread after the request ends, whether it succeeded, failed or threw.
     */
    public void retrieveLicense()
    {
        new GroupThread(new Runnable()
        {
            public void run()
            {
                SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()  
                        {
                            window.setCursor(
                                java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                        }
                    }); 

                int status = 0;
                try
                {
                    // Desktop mode asks for a trial license with a flag of 1 when the alternate
                    // license path is in use; server mode asks for an evaluation license with a
                    // flag of 1 when the shared license status is 1.
                    if (!serverMode)
                    {

                        status = LicenseManager.requestTrialLicense(licenseName, 
                                licenseEmail,
                                LicenseManager.isUseAlternatePath() ? 1 : 0,
                                AbstractApplication.GetDefaultProxySettings());
                    }
                    else
                    {
                        status = LicenseManager.requestEvaluationLicense(licenseName, 
                                licenseEmail,
                                com.evdevel.LicenseManager
                                    .getLicenseStatus() == 1 ? 1 : 0,
                                AbstractApplication.GetDefaultProxySettings());
                    }
                    
                    // Only -2 to -5 get a message; any other non-zero status fails silently and
                    // the page goes back.
                    switch (status)
                    {
                        case -2:
                            com.evdevel.LicenseManager
                                    .showTrialMessage(window, downloadUrl);
                            break;
                            
                        case -4:
                            JOptionPane.showMessageDialog(window, 
                                    bundle.getString("getlic.err.download"));
                            break;
                            
                        case -3:
                            
                            // The connection message shown depends on whether the default proxy
                            // settings are enabled.
                            if (Application.GetDefaultProxySettings().isEnabled())
                                JOptionPane.showMessageDialog(window, 
                                        LocalizedStrings.getString(
                                            bundle, "error.connecting1"));                            
                            else
                                JOptionPane.showMessageDialog(window, 
                                        LocalizedStrings.getString(
                                            bundle, "error.connecting"));                            
                            break;
                        case -5:
                                            
                            JOptionPane.showMessageDialog(window, 
                                    bundle.getString("proxyauth1"));                            
                            break;                                
                    }
                    succeeded = (status == 0);
                }
                catch (Exception ex)
                {
                    // Any exception counts as failure, and its text is appended to the download
                    // error message.
                    JOptionPane.showMessageDialog(window, 
                            bundle.getString("getlic.err.download") + "\n" + ex.toString());                            
                    succeeded = false;                    
                }
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()  
                    {
                        window.setCursor(
                            java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
                        advance (succeeded);                        
                    }
                }); 
            }
        }).start();
    }
    @Override
    protected JPanel createContentPanel() 
    {
        JPanel pageLicenseSelectionComplete = new JPanel();        
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();        
        pageLicenseSelectionComplete.setLayout(gridbag);

        String text;

        text = bundle.getString("reg.send.info");
        
        text = SetHTMLTags(text, false);
        
        JLabel label = new JLabel(text);            
            
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = gbc.NORTHWEST;
        gbc.insets = new Insets(0, 5, 5, 0);
        gbc.weightx = 0.0;
        gbc.fill = gbc.HORIZONTAL;
        gridbag.setConstraints(label, gbc);

        pageLicenseSelectionComplete.add(label);            

        label = new JLabel(SetHTMLTags(bundle.getString("reg.send.wait"), false));
        gbc.gridx = 0;
        gbc.gridy = 1;

        gridbag.setConstraints(label, gbc);            
        pageLicenseSelectionComplete.add(label);

        return pageLicenseSelectionComplete;
    }    
    
    @Override
    protected boolean isPageValid() 
    {
        return true;
    }    
    
    /**
     * Closes this page first in every case. On desktop success the name and email are saved as
     * preferences when non-null, then the license is reloaded and checked: a valid one opens the
     * completion page, an invalid one shows a message and goes back. In server mode the retrieved
     * ID is saved and the server completion page opens without a validity check.
     */
    @Override
    public void advance(boolean success)
    {
        closeIfFinished();     
        Preferences pref;                   
        if (success)
        {
            if (!serverMode)
            {            
                pref = Preferences.userNodeForPackage(Application.class);
                if (licenseEmail != null)
                    pref.put("TrialLicenseEmail", licenseEmail);
                if (licenseName != null)
                    pref.put("TrialLicenseName", licenseName);

                LicenseManager.reloadLicense();        

                //Check if license is valid
                if (LicenseManager.isLicenseValid())                
                    new RegistrationCompleteDialog();                
                else
                {
                    JOptionPane.showMessageDialog(window, 
                            bundle.getString("invalid.license.retrieved"));
                    showPreviousStep();
                }
            }
            else
            {
                LicenseManager.saveLicenseId(LicenseManager.getRetrievedLicenseId());
                new RegistrationCompleteDialog(true);
            }
        }
        else
        {
            showPreviousStep();
        }
    }
        
    private void showPreviousStep()
    {
        if (!fromFirstStep)
            new CustomerInfoDialog(licenseName, licenseEmail);  
        else
            new ProxySettingsDialog(licenseName, licenseEmail);
    }    
    /**
     * Back does nothing here; leaving the page happens only through advance once the request
     * finishes.
     */
    @Override
    protected void moveBack(){}                 
    
    protected void resetPage(){}
}
