/*
 * Shows the first registration page with welcome text, a support link and a choice between getting
 * a trial and entering an already purchased license. The initial choice follows
 * ProxySettingsDialog's online mode. advance turns the choice into the next step, setting
 * CustomerInfoDialog's form flag and the online mode before constructing the details page, because
 * that page is built from them at once.
 */
package com.evdevel.awebrank.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.util.HyperlinkMouseHandler;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RegistrationWelcomeDialog extends DialogBase
{
    /**
     * Both buttons join one ButtonGroup, so selecting one clears the other.
     */
    private JRadioButton purchasedRadio = new JRadioButton();
    private JRadioButton trialRadio = new JRadioButton();
    
    public RegistrationWelcomeDialog()
    {
        super(1);
        
        SetMainPanel(createContentPanel());
        SetButtonPanel(0);
        
        ShowDialog();
    }
    
    @Override
    protected JPanel createContentPanel() 
    {
        JPanel mainPanel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();                
        mainPanel.setLayout(gridbag);
        
        // The welcome text is formatted with a fixed argument, and the request line changes in
        // server mode.
        String welcome = LocalizedStrings.format(bundle, "welcome.text1", "7.5");
        String please = serverMode? bundle.getString("reg.wel.please.server") : bundle.getString("reg.wel.please");
        String quest = bundle.getString("reg.wel.quest");
        String quest1 = bundle.getString("reg.wel.quest1");
        
        welcome = SetHTMLTags(welcome, true);
        please = SetHTMLTags(please, false);
        quest = SetHTMLTags(quest, false);
        quest1 = SetHTMLTags(quest1, false);
        
        JLabel label1 = new JLabel(welcome);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.fill = gbc.HORIZONTAL;
        gbc.insets = new Insets(0, 5, 15, 0);
        gbc.anchor = gbc.NORTHWEST;        
        gridbag.setConstraints(label1, gbc);
        
        gbc.insets = new Insets(0, 5, 5, 0);
        JLabel label2 = new JLabel(please);
        gbc.gridy = 1;
        gridbag.setConstraints(label2, gbc);
        
        JLabel label3 = new JLabel(quest);
        gbc.gridy = 2;
        gridbag.setConstraints(label3, gbc);
        
        JLabel label4 = new JLabel("http://www.product.example/support.html");
        label4.setForeground(Color.blue.darker());
        label4.addMouseListener(new HyperlinkMouseHandler(
                label4, AbstractApplication.GetBrowserOpener(), "http://www.product.example/support.html"));
        
        gbc.gridy = 3;
        gridbag.setConstraints(label4, gbc);
        
        JLabel label5 = new JLabel(quest1);
        gbc.gridy = 4;
        gridbag.setConstraints(label5, gbc);

        mainPanel.add(label1);
        mainPanel.add(label2);
        mainPanel.add(label3);
        mainPanel.add(label4);
        mainPanel.add(label5);
        
        if (!serverMode)
            purchasedRadio.setText(bundle.getString("reg.already.purchased.check"));
        else
            purchasedRadio.setText(bundle.getString("reg.already.purchased.check.server"));
        
        purchasedRadio.setFont(labelFont);
                
        // The purchased option goes in row 6 and the trial option in row 5, so the trial option
        // appears first even though it is added later.
        gbc.gridx = 0;
        gbc.gridy = 6;
        gbc.gridwidth = 3;
        gbc.anchor = gbc.WEST;
        gbc.insets = new Insets(5, 5, 0, 0);
        gridbag.setConstraints(purchasedRadio, gbc);            
        mainPanel.add(purchasedRadio);

        trialRadio.setText(bundle.getString("get.trial"));
        trialRadio.setFont(labelFont);            
            
        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.gridwidth = 3;
        gbc.anchor = gbc.WEST;
        gbc.insets = new Insets(5, 5, 0, 0);
        gridbag.setConstraints(trialRadio, gbc);

        mainPanel.add(trialRadio);
        ButtonGroup group = new ButtonGroup();
        group.add(trialRadio);
        group.add(purchasedRadio);

        trialRadio.setFocusable(false);
        purchasedRadio.setFocusable(false);
        
        // Online mode preselects the trial option, otherwise the purchased one, so one option is
        // always selected on entry.
        trialRadio.setSelected(ProxySettingsDialog.isOnlineMode());
        purchasedRadio.setSelected(!ProxySettingsDialog.isOnlineMode());        
        
        return mainPanel;
    }
    
    @Override
    protected boolean isPageValid() 
    {
        return true;
    }    
    
    /**
     * A desktop trial goes to the license registration step and leaves the form flag as it was; a
     * server trial opens the full details form with online mode on; the purchased option opens the
     * short license ID form with online mode off. The static setters run before new
     * CustomerInfoDialog() because its constructor builds and shows the page immediately.
     */
    @Override
    protected void advance(boolean success)
    {
        closeIfFinished();
        if (trialRadio.isSelected())
            if(!serverMode)
                new LicenseRegistrationDialog("com/evdevel/ui/images/step1.png", true);
            else
            {
                CustomerInfoDialog.setFullForm(true);
                ProxySettingsDialog.setOnlineMode(true);
                new CustomerInfoDialog();      
            }
        else
        {
            CustomerInfoDialog.setFullForm(false);
            ProxySettingsDialog.setOnlineMode(false);
            new CustomerInfoDialog();            
        }  
    }
    
    /**
     * Back does nothing on this page.
     */
    @Override
    protected void moveBack(){}
    
    protected void onReset(){}
    
}
