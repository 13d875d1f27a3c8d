/*
 * Shows the final registration page: a thank-you heading and three text rows, one of which
 * includes the number of days left on the license. Back is disabled and Next is relabelled as
 * finish; pressing it closes the page and, outside server mode, reloads the license and starts the
 * application.
 */
package com.evdevel.awebrank.registration;

import com.evdevel.awebrank.AdvancedWebRanking;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.util.LocalizedStrings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class RegistrationCompleteDialog extends DialogBase
{    
    /**
     * Delegates to the boolean constructor with false, so both forms build the same page.
     */
    public RegistrationCompleteDialog()
    {
        this(false);
    }
    
    public RegistrationCompleteDialog(boolean server)
    {        
        super(3);
        
        SetMainPanel(createContentPanel());
        SetButtonPanel(3);
        
        nextButton.setText(LocalizedStrings.getString(bundle, "finish"));
        backButton.setEnabled(false);
        nextButton.setEnabled(true);
                
        ShowDialog();
    }
    
    @Override
    protected JPanel createContentPanel() 
    {
        
        JPanel pageComplete = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();                
        pageComplete.setLayout(gridbag);
                
        String text;
        
        text = SetHTMLTags(bundle.getString("reg.thank.thank"), true);
                        
        JLabel label1 = new JLabel(text);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.fill = gbc.HORIZONTAL;
        gbc.insets = new Insets(0, 5, 15, 0);
        gbc.anchor = gbc.NORTHWEST;        
        gridbag.setConstraints(label1, gbc);            
        
        pageComplete.add(label1);
        
        // The remaining day count is turned into text and formatted into the first row; for
        // example, 14 days becomes the argument "14".
        text = LocalizedStrings.format(bundle, "registration.complete.text1", Integer.toString(LicenseManager.getRemainingDays()));        
        text = SetHTMLTags(text, false); 
        JLabel label2 = new JLabel(text);
        gbc.gridy = 1;
        gridbag.setConstraints(label2, gbc);       
        pageComplete.add(label2);
        
        text = bundle.getString("registration.complete.text2");        
        text = SetHTMLTags(text, false);
        label2 = new JLabel(text);
        gbc.gridy = 2;
        gridbag.setConstraints(label2, gbc);        
        pageComplete.add(label2);
        
        text = bundle.getString("registration.complete.text3");        
        text = SetHTMLTags(text, false);
        label2 = new JLabel(text);
        gbc.gridy = 3;
        gridbag.setConstraints(label2, gbc);
        pageComplete.add(label2);

        return pageComplete;
    }
    
    @Override
    protected boolean isPageValid() 
    {
        return true;
    }    
    
    @Override
    protected void advance(boolean success)
    {
        closeIfFinished();        
        // In server mode finishing only closes the page, with no reload or start.
        if (!serverMode)
        {
            LicenseManager.reloadLicense();        
            AdvancedWebRanking.StartApplication();
        }    
        
    }   
        
    @Override
    protected void moveBack(){}
        
}
