/*
 * Builds and drives a Swing form for outgoing mail settings: sender address, server, port,
 * optional authentication with a confirmed password, and a no/TLS/SSL choice. buildSenderTab must
 * run first, because it creates every component that the other methods use. Edits to any text
 * field, the auth checkbox or the security buttons clear testPassed, and a successful Test button
 * click sets it again. applySettings/applySender copy an account's values into the fields, and
 * buildSettings/buildSender copy the fields back out, with each getter paired to the same field.
 * Warnings open as dialogs parented to the enclosing JDialog.
 */
package com.evdevel.ui.mail;

import com.evdevel.AbstractApplication;
import com.evdevel.emailclient.EmailAccount;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.ui.util.NumberTextField;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.mail.Mailer;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Keeps its components in fields and hands out the built JPanel, so all fields stay null until
 * buildSenderTab is called.
 */
public class SendEmailPanel {
    private static final int SSL_PORT = 465;        // default secure port number
    private static final int PLAIN_PORT = 25;        // default plain port number
    
    /**
     * Source for the localized label and warning strings; it is read once, when the instance is
     * created.
     */
    private ResourceBundle messages  = AbstractApplication.getResourceBundle();                //messages
    /**
     * When null, getDialog looks for the panel's parent JDialog instead, so the no-argument
     * constructor still works after the panel is placed in a dialog.
     */
    private JDialog        dialog; //dialog where the panel is shown
    
    private JPanel         panel;   
    
    private JLabel         senderLabel; 
    private JLabel         serverLabel; 
    private JLabel         portLabel;   
    private JTextField     senderField; //field to insert sender email address
    private JTextField     serverField; //field to insert server
    private JTextField     portField;   //field to insert port number   
    private JCheckBox      useAuthBox;  //use authentication checkbox
    private JLabel         proxyUserLabel;
    private JLabel         proxyPassLabel;
    private JLabel         confirmPassLabel;
    private JTextField     proxyUserField;   //field to insert username
    private JPasswordField proxyPassField;   //field to insert password
    private JPasswordField confirmPassField; //field to confirm user password
 
    
    /**
     * Uses the same codes as selectSecurity: 0 none, 1 ssl, 2 tls. It is changed only by
     * SecurityAction and setSecurityType, and its default of 0 means none.
     */
    private int                              securityType; //no, tls or ssl
    private JLabel                           securityLabel;
    private JRadioButton noButton;  
    private JRadioButton tlsButton; 
    private JRadioButton sslButton;
    
    private JButton        testButton; 
    /**
     * Stays true only while no field has been edited since the last test run.
     * DocumentChangeListener, the auth checkbox and the port reset in SecurityAction all clear it.
     */
    private boolean        testPassed = false;	
    /**
     * Set in updateEnabledState. While it is false, setProxyFieldsEnabled does nothing, so ticking
     * the auth checkbox cannot re-enable fields in a disabled panel.
     */
    private boolean           panelEnabled = true;
    
    public SendEmailPanel(){
    }
    
    public SendEmailPanel(JDialog dialog){
        this.dialog = dialog;
    }     
    
    public JPanel buildSenderTab(){
        //build the send email panel   
	panel = new JPanel(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	
	// Row 0, column 0. Labels sit in column 0, anchored EAST with a 20 px left inset and weight 0,
	// so any extra width goes to the fields in column 1.
	senderLabel = new JLabel(messages.getString("pref.tab.sender")); 
	gbc.gridx = 0; 
	gbc.gridy = 0; 
	gbc.gridwidth = 1; 
	gbc.weightx = 0;      
	gbc.anchor = GridBagConstraints.EAST; 
	gbc.insets = new Insets(4,20,4,4);
	gbc.fill = GridBagConstraints.NONE; 
	panel.add(senderLabel, gbc);
	
	//sender field
	senderField = new JTextField(25);	
        //adding a listener for changes within the field
        senderField.getDocument().addDocumentListener(new DocumentChangeListener());
	gbc.gridx = 1; 
	gbc.anchor = GridBagConstraints.WEST; 
	gbc.insets = new Insets(4,4,4,4);
	gbc.weightx = 1;      
	gbc.fill = GridBagConstraints.HORIZONTAL; 
	panel.add(senderField, gbc);
        
        //server label
        serverLabel = new JLabel(messages.getString("pref.tab.server")); 
	gbc.gridx = 0; gbc.gridy++; 
	gbc.weightx = 0;
	gbc.anchor = GridBagConstraints.EAST;
	gbc.insets = new Insets(0,20,4,4); 
	gbc.fill = GridBagConstraints.NONE;
	panel.add(serverLabel, gbc);
        
        //server field
	serverField = new JTextField(25);
        //adding a listener for changes within the field
        serverField.getDocument().addDocumentListener(new DocumentChangeListener());
	gbc.gridx = 1;
	gbc.anchor = GridBagConstraints.WEST;
	gbc.weightx = 1;
	gbc.insets = new Insets(0,4,4,4); 
	gbc.fill = GridBagConstraints.HORIZONTAL;
	panel.add(serverField, gbc);
        
        //port label                
	portLabel = new JLabel(messages.getString("pref.tab.port")); 
	gbc.gridx = 0; gbc.gridy++; 
	gbc.weightx = 0;
	gbc.anchor = GridBagConstraints.EAST;
	gbc.insets = new Insets(0,20,4,4); 
	gbc.fill = GridBagConstraints.NONE;
	panel.add(portLabel, gbc);
        
        //port field
	portField = new NumberTextField(5, 65556);
        //adding a listener for changes within the field
        portField.getDocument().addDocumentListener(new DocumentChangeListener());
	gbc.gridx = 1; 
	gbc.anchor = GridBagConstraints.WEST; 
	gbc.insets = new Insets(0,4,4,4); 
	gbc.weightx = 1;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	panel.add(portField, gbc);
               
        //use authentication checkbox
        useAuthBox = new JCheckBox(messages.getString("pref.tab.email.useauth")); 
	// Ticking the box enables or disables the credential fields. It also resets testPassed,
	// because the auth setting affects how the test mail is sent.
	useAuthBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
                            //if the check box is selected enable the fields for the proxy settings                
                            setProxyFieldsEnabled(useAuthBox.isSelected());
                            testPassed = false;
			}
	});
	// The checkbox spans both columns (gridwidth 2). The next row must put gridwidth back to 1, or
	// the username label would also span both columns.
	gbc.gridx = 0; 
	gbc.gridy++; 
	gbc.weightx = 1; 
        gbc.weighty = 0;
	gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
	gbc.insets = new Insets(4,4,4,4); 
	panel.add(useAuthBox, gbc);
	
	//username label
	proxyUserLabel = new JLabel(messages.getString("pref.tab.proxy.user")); 
	gbc.gridx = 0; 
	gbc.gridy++; 
	gbc.insets = new Insets(4,20,4,4);
	gbc.anchor = GridBagConstraints.EAST;  
	gbc.gridwidth = 1;
	gbc.weightx = 0; 
	gbc.fill = GridBagConstraints.NONE; 
	panel.add(proxyUserLabel, gbc);
	
	//username textfield
	proxyUserField = new JTextField(15); 
        //adding a listener for changes within the field
        proxyUserField.getDocument().addDocumentListener(new DocumentChangeListener());
	gbc.gridx = 1;       
	gbc.insets = new Insets(4,4,4,4); 
	gbc.anchor = GridBagConstraints.WEST;
	gbc.weightx = 1; 
	gbc.fill = GridBagConstraints.HORIZONTAL; 
	panel.add(proxyUserField, gbc);
	
	//password label
	proxyPassLabel = new JLabel(messages.getString("pref.tab.proxy.pass"));
	gbc.gridx = 0; 
	gbc.gridy++; 
	gbc.insets = new Insets(0,20,4,4);
	gbc.anchor = GridBagConstraints.EAST;
	gbc.weightx = 0; 
	gbc.fill = GridBagConstraints.NONE; 
	panel.add(proxyPassLabel, gbc);
	
	//password textfield
	proxyPassField = new JPasswordField(10); 
        //adding a listener for changes within the field
        proxyPassField.getDocument().addDocumentListener(new DocumentChangeListener());
	gbc.gridx = 1;       
	gbc.insets = new Insets(0,4,4,4);
	gbc.anchor = GridBagConstraints.WEST;  
	gbc.weightx = 1; 
	gbc.fill = GridBagConstraints.HORIZONTAL; 
	panel.add(proxyPassField, gbc);
        
	//confirm password label
	confirmPassLabel = new JLabel(messages.getString("conf.pass"));
	gbc.gridx = 0; 
	gbc.gridy++; 
	gbc.insets = new Insets(0,20,4,4);                 
	gbc.anchor = GridBagConstraints.EAST;
	gbc.weightx = 0; 
	gbc.fill = GridBagConstraints.NONE; 
	panel.add(confirmPassLabel, gbc);
	
	//confirm password textfield
	confirmPassField = new JPasswordField(10); 
        //adding a listener for changes within the field
        confirmPassField.getDocument().addDocumentListener(new DocumentChangeListener());
	gbc.gridx = 1;       
	gbc.insets = new Insets(0,4,4,4);
	gbc.anchor = GridBagConstraints.WEST;  
	gbc.weightx = 1;         
	gbc.fill = GridBagConstraints.HORIZONTAL; 
	panel.add(confirmPassField, gbc);
	
	//adding the security panel with the no , tls ,ssl
	gbc.gridwidth = 2;       
        gbc.gridx = 0;
	gbc.gridy++;
	panel.add(buildSecurityPanel(), gbc); 
        
        return panel;
    }
    
    /**
    * Enables/disables fields that are a part of a proxy auth when the check box is changed
    * 
    * @param enabled - the value that the enabled property of the components is set to
    */
    private void setProxyFieldsEnabled(boolean enabled){
        // Only the credential fields and their labels change here. The security radio buttons and
        // the Test button are left as they are.
        if (panelEnabled) {
            proxyUserField.setEnabled(enabled);
            proxyPassField.setEnabled(enabled);
            confirmPassField.setEnabled(enabled);
            proxyUserLabel.setEnabled(enabled);
            proxyPassLabel.setEnabled(enabled);
            confirmPassLabel.setEnabled(enabled);
        }
    }
      
    /**
    * Enables/Disables the panel used to input sender's address
    */     
    public void toggleEnabled(){
        // Flips the current state, so two calls in a row return the panel to where it started.
        updateEnabledState(!panelEnabled);
    }
    private void updateEnabledState(boolean enabled){
        // Assigned before anything else, so any setProxyFieldsEnabled call made after this one
        // sees the new state.
        panelEnabled = enabled;
        senderLabel.setEnabled(enabled);
        serverLabel.setEnabled(enabled);
        portLabel.setEnabled(enabled);

        senderField.setEnabled(enabled);
        serverField.setEnabled(enabled);
        portField.setEnabled(enabled);
        
        useAuthBox.setEnabled(enabled);
                    
        // The auth labels follow the panel state whatever the checkbox says. Their text fields and
        // the Test button change only when auth is ticked, so with auth unticked the fields keep
        // their disabled state and the button keeps whatever state it had.
        proxyPassLabel.setEnabled(enabled);
        proxyUserLabel.setEnabled(enabled);
        confirmPassLabel.setEnabled(enabled);
        if (useAuthBox.isSelected()) {
            proxyUserField.setEnabled(enabled);
            proxyPassField.setEnabled(enabled);
            confirmPassField.setEnabled(enabled);
            securityLabel.setEnabled(enabled);            
            noButton.setEnabled(enabled);            
            tlsButton.setEnabled(enabled);            
            sslButton.setEnabled(enabled);
            testButton.setEnabled(enabled);
        }      
        noButton.setEnabled(enabled);            
        tlsButton.setEnabled(enabled);            
        sslButton.setEnabled(enabled);        
        securityLabel.setEnabled(enabled);
    }
          
    
    
    //selects the radio button matching the given security type (0 none, 1 ssl, 2 tls)
    private void selectSecurity(int type) {
        // Any value other than 0, 1 or 2 matches no case, so the buttons keep their current
        // selection. ButtonGroup deselects the other two buttons when one is selected.
        switch (type) {
            case 0:
                noButton.setSelected(true);
                break;
            case 1:
                sslButton.setSelected(true);
                break;
            case 2:
                tlsButton.setSelected(true);
                break;
        }
    }   
    
    //returns a panel used with radiobuttons to choose the type of security 
    private JPanel buildSecurityPanel(){
	// Two-row grid: the localized label in row 0, and the radio buttons in row 1 with the Test
	// button in column 2.
	JPanel panel = new JPanel(new GridBagLayout());	
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.gridx = 0; 
	gbc.gridy = 0; 
	gbc.insets = new Insets(6,0,0,4); 
	gbc.anchor = GridBagConstraints.WEST;
        
	securityLabel = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"use.sec.con"));
	panel.add(securityLabel, gbc);
	

	JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEFT));	
	// The group allows at most one selected button. None is selected until selectSecurity runs or
	// the user clicks one.
	ButtonGroup bg = new ButtonGroup();

	noButton = new JRadioButton(LocalizedStrings.getString(messages,"no"));        
	tlsButton = new JRadioButton(LocalizedStrings.getString(messages,"tls"));        
	sslButton = new JRadioButton(LocalizedStrings.getString(messages,"ssl"));
		
	bg.add(noButton);
	bg.add(tlsButton);
	bg.add(sslButton);
    
	p1.add(noButton);
	p1.add(tlsButton);
	p1.add(sslButton);
        
	// The codes given here must match selectSecurity and sendTestEmail: 0 for no, 2 for TLS, 1 for
	// SSL.
	noButton.addActionListener(new SecurityAction(0, noButton));
	tlsButton.addActionListener(new SecurityAction(2, tlsButton));
	sslButton.addActionListener(new SecurityAction(1, sslButton));
		
	gbc.gridy = 1;       
	panel.add(p1, gbc);        

	testButton = new JButton(LocalizedStrings.getString(messages,"test.email.but"));
	testButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){      
                // Validation comes first, so a bad address, port or password shows its own warning
                // before the empty-field check below.
                if (!validateInput()) {
                    return;
                }
	        // validateInput accepts an empty sender, so this check also requires non-blank sender
	        // and server text, after trimming, before a send is attempted.
	        if (!(senderField.getText().trim().length() > 0 &&
                        serverField.getText().trim().length() > 0)) {
                    JOptionPane.showMessageDialog(getDialog(),
                                LocalizedStrings.getString(messages,"test.email.warning.text"),
                                LocalizedStrings.getString(messages,"warning"), JOptionPane.WARNING_MESSAGE);		
                    return;
                }
                // The true argument makes the current dialog the parent of any window the send
                // opens.
                sendTestEmail(true);

                //the test was performed                
                testPassed = true;                
            }
	});
	// gridy is still 1 from the radio-button row, so the button sits in row 1 at column 2,
	// anchored EAST with weight 0.
	gbc.gridx = 2; 
	gbc.weightx = 0;      
	gbc.anchor = GridBagConstraints.EAST;
	panel.add(testButton, gbc);

	gbc.gridy = 1;        
	gbc.weightx = 1;      
	gbc.fill = GridBagConstraints.HORIZONTAL;
	panel.add(Box.createGlue(), gbc);        
        
	panel.setBorder(BorderFactory.createEmptyBorder(0,3,0,0));
	return panel;
    }
  
    //validates the user's inputs
    public boolean validateInput() {
        // An empty sender passes this check. Only non-empty text has to satisfy
        // Mailer.isValidEmail. The checks run in order and stop at the first failure, showing one
        // warning and returning false.
        if (senderField.getText().length() != 0 && 
            !Mailer.isValidEmail(senderField.getText())) {
            JOptionPane.showMessageDialog(this.getDialog(), 
                LocalizedStrings.getString(messages,"reg.custinfo.emailcompl"), 
                LocalizedStrings.getString(messages,"warning"), JOptionPane.WARNING_MESSAGE);                
            return false;
        }
        //validate the port number
        try {
            // An empty port is rejected before parsing. Text that Integer.parseInt cannot read,
            // such as an out-of-range value like 99999999999, throws and is handled by the catch
            // below with the same warning.
            if (portField.getText().length() == 0 ||
                !Mailer.isValidPort(Integer.parseInt(portField.getText()))) {
                JOptionPane.showMessageDialog(this.getDialog(), 
                    LocalizedStrings.getString(messages,"pref.tab.portwarningtext"), 
                    LocalizedStrings.getString(messages,"pref.tab.portwarningtitle"), JOptionPane.WARNING_MESSAGE);
                return false;
            }
                                
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this.getDialog(), 
                LocalizedStrings.getString(messages,"pref.tab.portwarningtext"), 
                LocalizedStrings.getString(messages,"pref.tab.portwarningtitle"), JOptionPane.WARNING_MESSAGE);
            return false;
        }                        
        //validate the user name and password if authentication is used
        if (useAuthBox.isSelected()) {
            // The username is trimmed before the emptiness test, but the password is not: a
            // password made of spaces passes.
            if (proxyUserField.getText().trim().equals("")) {
                JOptionPane.showMessageDialog(this.getDialog(), 
                    LocalizedStrings.getString(messages,"pref.tab.proxy.userwarning"),
                    LocalizedStrings.getString(messages,"warning"), JOptionPane.WARNING_MESSAGE);		
                    //the username field is empty, the warning message is displayed
                return false;
            }
            if (proxyPassField.getPassword().length == 0) {
                //the password field is empty, the warning message is displayed 
                JOptionPane.showMessageDialog(this.getDialog(), 
                    LocalizedStrings.getString(messages,"pref.tab.proxy.passwarning"), 
                    LocalizedStrings.getString(messages,"warning"), JOptionPane.WARNING_MESSAGE);		
                return false;
            }           
            //validate the confirmation
            char[] passw;
            char[] conf;
            passw = proxyPassField.getPassword();
            conf = confirmPassField.getPassword();
            boolean matches = true;
            // A length mismatch fails before any character comparison. With equal lengths, the
            // loop stops at the first differing char; for example "abc" against "abd" fails at
            // index 2.
            if (passw.length != conf.length) {
                matches = false; 
            }
            if (matches) {
                for (int i = 0; i<passw.length; i++) {
                    if (passw[i] != conf[i]) { 
                        matches = false;
                        break;
                    }
                }
            }
            if (!matches) {
                JOptionPane.showMessageDialog(this.getDialog(), 
                    LocalizedStrings.getString(messages,"pass.conf.nomatch"), 
                    LocalizedStrings.getString(messages,"warning"), JOptionPane.WARNING_MESSAGE);                    
                return false;
            }
        }
        return true;
    }
   
    //sends a test email to the specified address     
    public void sendTestEmail(boolean modal) {
        // Runs only when neither text is null and neither is empty. Unlike the Test button check,
        // the text is not trimmed here, so a sender of just spaces still gets through.
        if ((serverField.getText() != null) && (serverField.getText().length() > 0) &&
            (senderField.getText() != null) && (senderField.getText().length() > 0)) {
		//get the security protocol specified by the radio buttons
		int protocol = -1;
                // The protocol comes from the radio buttons, not from securityType, using the same
                // 0/2/1 codes. It stays -1 if no button is selected.
                if (noButton.isSelected()) {
                    protocol = 0;
                } else if (tlsButton.isSelected()) {
                    protocol = 2;
                } else if (sslButton.isSelected()) {
                    protocol = 1;
                }
                String subject = LocalizedStrings.getString(messages,"test.email.subject");
				
                // Passes the port as raw text and the password as a new String built from the
                // field's char array. With modal false, the parent is null.
                EmailAccount.sendTestEmail(serverField.getText(), 
                 portField.getText(), senderField.getText(), 
                 useAuthBox.isSelected(), proxyUserField.getText(), 
                 new String(proxyPassField.getPassword()), protocol,subject,
                 (modal)? getDialog() : null);
		//send a test email
        }
    }
    
    /**
    * Returns true if the content of the panel has been modified
    * 
    * @param account the values from the account used to check the content of the fields
    */
    public boolean isChanged(EmailAccount account) {
        // Compares each field with the account property that buildSettings writes it to: sender to
        // accountName, server to userName, auth to useSsl, username to host, password to
        // mailboxName, and securityType to timeout.
        boolean senderChanged=false,serverChanged=false,portChanged=false,secTypeChanged=false,accountNameChanged=false,useAuthChanged=false;
        senderChanged = !account.getAccountName().equals(senderField.getText().trim());
        serverChanged = !account.getUserName().equals(serverField.getText().trim());
        try {
            // An empty or non-numeric port throws NumberFormatException and counts as a change, so
            // the method returns true and does not throw.
            portChanged = !(account.getPort() == Integer.parseInt(portField.getText()));
        } catch (NumberFormatException e) {
            portChanged = true;
        }
        secTypeChanged = !(account.getTimeout() == securityType);
        useAuthChanged = !(account.isUseSsl() == useAuthBox.isSelected());        
        // Credentials are compared only when auth is ticked and the auth flag itself did not
        // change. When the flag changed, useAuthChanged already makes the result true.
        if (useAuthBox.isSelected() && !useAuthChanged){
            accountNameChanged = !(account.getHost().equals(proxyUserField.getText().trim()) &&
                             account.getMailboxName().equals(new String(proxyPassField.getPassword())));
        }
        if (senderChanged || serverChanged ||portChanged || secTypeChanged || accountNameChanged || useAuthChanged) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
    * Finds the parent dialog of the panel
    * 
    * @return the parent of the panel
    */
    private JDialog findParentDialog(){
        // Walks getParent links upward. It returns null if the panel is not yet inside a JDialog;
        // casting null does not throw.
        Container parent = panel.getParent();
        //walk up the hierarchy until we find a JDialog
	while ((parent != null) && !(parent instanceof JDialog)) {
            parent = parent.getParent();
        }                
        return (JDialog) parent;
    }
    
    public JDialog getDialog(){
        // Only a non-null result is cached. A null lookup is retried on the next call, so calls
        // made before the panel is shown to the user can still find the dialog later. JOptionPane
        // accepts a null parent.
        if (dialog == null) {
            dialog = findParentDialog();
        }
        return dialog;
    }
    
    public void setPanelEnabled(boolean enabled){
        updateEnabledState(enabled);
    }
    
    
    /**
     * Shared by every text field. Any insert, remove or attribute change clears testPassed,
     * including programmatic setText calls from the setters and from SecurityAction.
     */
    class DocumentChangeListener implements DocumentListener{
       
        public void changedUpdate(DocumentEvent e) {
            onTextChanged();
        }
        public void insertUpdate(DocumentEvent e) {
             onTextChanged();           
        }
        public void removeUpdate(DocumentEvent e) {
             onTextChanged();
        }
        
        public void onTextChanged(){
            testPassed = false;
         }
    }
    
    public void setSender(String sender) {
        senderField.setText(sender);
    }
    public void setServer(String server) {
        serverField.setText(server);
    }
   
    public void setPort(String port) {
        portField.setText(port);
    }
    public void setUseAuth(boolean selected) {
        // setSelected does not fire the checkbox's ActionListener, so the credential fields are
        // synced here by an explicit call. That call has no effect while panelEnabled is false.
        useAuthBox.setSelected(selected);
        setProxyFieldsEnabled(selected);
    }
    public void setProxyUser(String sender) {
        proxyUserField.setText(sender);
    }
    public void setProxyPassword(String password) {
        proxyPassField.setText(password);
    }
   
    public void setConfirmPassword(String password) {
        confirmPassField.setText(password);
    }
    public void setTestPassed(boolean testPassed) {
        this.testPassed =  testPassed;
    }
    /**
     * Stores the code and selects the matching button. selectSecurity does not fire the button's
     * SecurityAction, so the port field is left unchanged.
     */
    public void setSecurityType(int securityType) {
        this.securityType =  securityType;
        selectSecurity(securityType);
    }
    
    public String getSender() {
        return senderField.getText();
    }
    public String getServer() {
        return serverField.getText();
    }
   
    public String getPort() {
        return portField.getText();
    }
    public boolean isUseAuth() {
        return useAuthBox.isSelected();
    }
    public String getProxyUser() {
        return proxyUserField.getText(); 
    }
    public String getProxyPassword() {
        return new String(proxyPassField.getPassword());
    }
   
    public String getConfirmPassword() {
        return new String(confirmPassField.getPassword());
    }
    public boolean isTestPassed() {
        return testPassed;
    }
    public int getSecurityType() {
        return securityType;
    }
    
    public boolean isPanelEnabled() {
        return panelEnabled;
    }
    
    /**
    * Builds the server settings object from the values
    * set in the panel fields
    * 
    * @return the server settings
    */    
    public ServerEmailAccount buildSettings() {
        ServerEmailAccount emailAccount = new ServerEmailAccount();
        emailAccount.setUserName(getServer());
        emailAccount.setPort(Integer.parseInt(getPort()));
        emailAccount.setAccountName(getSender());
        emailAccount.setUseSsl(isUseAuth());
        emailAccount.setHost(getProxyUser());
        emailAccount.setMailboxName(new String(getProxyPassword()));
        emailAccount.setTimeout(securityType);
        emailAccount.setLeaveOnServer(!isPanelEnabled());
        return emailAccount;
    }

    /**
    * Sets a new set of server values to the controls in this panel.
    * 
    * @param account 
    */ 
    public void applySettings(ServerEmailAccount account) {
        // Each setter changes field text, which fires DocumentChangeListener, so testPassed is
        // false afterwards. setUseAuth runs while the old panelEnabled value is still in place,
        // and setPanelEnabled comes last and updates the enabled state.
        setServer(account.getUserName());
        setPort(Integer.toString(account.getPort()));
        setSender(account.getAccountName());
        setUseAuth(account.isUseSsl());
        setProxyUser(account.getHost());
        setProxyPassword(account.getMailboxName());
        // Fills the confirmation with the same stored password, so validateInput's match check
        // passes until one of the two is edited.
        setConfirmPassword(account.getMailboxName());
        setSecurityType(account.getTimeout());
        setPanelEnabled(!account.isLeaveOnServer());
    }
    
    /**
     * Uses the same field-to-property mapping as buildSettings, without the enabled flag, and has
     * the same parseInt precondition on the port.
     */
    public EmailAccount buildSender() {
        EmailAccount ea = new EmailAccount();
        ea.setUserName(getServer());
        ea.setPort(Integer.parseInt(getPort()));
        ea.setAccountName(getSender());
        ea.setUseSsl(isUseAuth());
        ea.setHost(getProxyUser());
        ea.setMailboxName(new String(getProxyPassword()));
        ea.setTimeout(securityType);
        return ea;
    }

    public void applySender(EmailAccount ea) {
        setServer(ea.getUserName());
        setPort(Integer.toString(ea.getPort()));
        setSender(ea.getAccountName());
        setUseAuth(ea.isUseSsl());
        setProxyUser(ea.getHost());
        setProxyPassword(ea.getMailboxName());
        setConfirmPassword(ea.getMailboxName());
        setSecurityType(ea.getTimeout());
        // Always enables the panel, whereas applySettings takes the state from the account's
        // leaveOnServer.
        setPanelEnabled(true);
    }

    
    /**
     * One instance per radio button. It holds that button's security code and the button whose
     * selection it checks.
     */
    class SecurityAction extends AbstractAction {
        
        int mSecType;
        JRadioButton mButton;
        
        public SecurityAction(int securityType, JRadioButton button) {
            this.mSecType = securityType;
            this.mButton = button;
        }
        public void actionPerformed(ActionEvent e) {                         
            //if the button is selected change the security type
            if (mButton.isSelected()) {
                securityType = mSecType;
            }
            //set the port number to its default ssl value when using ssl, else to the default plain value
            if (mSecType == 1){
                portField.setText(""+SSL_PORT);
            } else {
                portField.setText(""+PLAIN_PORT);
            }
	 }
    }
}
