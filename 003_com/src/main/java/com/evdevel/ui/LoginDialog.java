/*
 * Modal dialog that asks for a user name and a password typed twice. show builds the layout, fills
 * the fields from user preferences, and blocks until the dialog is hidden. A valid OK or Enter
 * hides it, and so does Cancel; the caller then reads isAccepted, getUser and getPassword.
 * Validation and saving both live in SubmitListener. On success it writes the user name, the save
 * flag, and either a DesCipher-encrypted password or an empty string to the same preferences node
 * that loadPreferences reads.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.DesCipher;
import com.evdevel.util.LocalizedStrings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog {
    
    private JTextField userField;
    private JCheckBox saveCheckBox;
    private JPasswordField passwordField;
    private JPasswordField confirmPasswordField;
    
    /**
     * Set true only by a submit that passes validation and false by Cancel. A dialog closed any
     * other way keeps its previous value, which is false on a new instance.
     */
    private boolean accepted;
    
    /**
     * These keys live in the preferences node of the application class. The password entry holds
     * encrypted text or an empty string.
     */
    public static final String USER_PREF_KEY="SchedulerUser";
    public static final String PASSWORD_PREF_KEY="SchedulerP";
    public static final String SAVE_PREF_KEY="SchedulerSave";

    private String encryptedPassword;
    
    private ResourceBundle bundle = AbstractApplication.getResourceBundle();

    /**
     * user and password are set only when a submit passes validation and stay null until then.
     */
    private String user;
    private String password;

    
    /**
     * Blocks until the dialog is hidden, because the JDialog is modal.
     */
    public void show(JDialog owner) {

        Window ownwer = null;
        
        // Get parent and create dialog accordingly
        JDialog parametersDialog;
        // With a null owner, the application's main frame parents and centres the dialog.
        if( owner != null ) {
            parametersDialog = new JDialog( owner, LocalizedStrings.getString(bundle, "scheduler.login.title"), true );
            ownwer = owner;
        } else {
            JFrame mw = AbstractUserInterface.getMainFrame();
            ownwer=mw;
            parametersDialog = new JDialog( mw, LocalizedStrings.getString(bundle, "scheduler.login.title"), true );
        }

        
        JPanel pnlMail = new JPanel(new GridBagLayout());
        Insets padding = AbstractUserInterface.getPaddingInsets();
        pnlMail.setBorder(BorderFactory.createEmptyBorder(padding.top, padding.left, padding.bottom, padding.right));
        parametersDialog.setContentPane(pnlMail);

        // used for adding to content pane
        GridBagConstraints gbc = new GridBagConstraints();
        
        // Authentication panel
        JPanel pnlAuth = new JPanel();
        // Row 0: the authentication panel spans both columns and takes all spare space in both
        // directions.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.weightx = 1; 
        gbc.weighty = 1;
        gbc.insets = new Insets(4,4,4,4);
        gbc.fill = GridBagConstraints.BOTH;
        
        pnlMail.add(pnlAuth, gbc);
    
        // Help button
        JButton helpButton = new JButton(AbstractUserInterface.helpLabel);
       
        // A failure to attach help is only logged, so the dialog still opens.
        try {
            AbstractUserInterface.getHelpDialog().enableButtonHelp("userauthentication", helpButton);
       } catch (Exception e) {
           AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage() );
       }

        // Row 1: the help button sits at the left and, with weightx 1, takes the spare width, so
        // the OK/Cancel pair stays in the narrow right column.
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        
        pnlMail.add(helpButton,gbc);
        
        // dialog buttons
         JPanel dialoButtons = new JPanel(new GridLayout(1,2,8,8));
         addDialogButtons(parametersDialog,dialoButtons );
         gbc.gridx = 1;
         gbc.gridy = 1;
         gbc.weightx = 0;
         pnlMail.add(dialoButtons, gbc);
         
    // pnl authentication fill
    pnlAuth.setLayout(new GridBagLayout());
    pnlAuth.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
    GridBagConstraints gbc1 = new GridBagConstraints();

    // Rows 0 to 3 hold four hint lines spanning both columns. The form starts at row 4, with
    // right-aligned labels in column 0 and fields in column 1.
    JLabel lblAuthhint1 = new JLabel(bundle.getString("scheduler.auth.label1"));
    gbc1.gridx = 0;
    gbc1.gridy = 0;
    gbc1.gridwidth = 2;
    gbc1.insets = new Insets(0,4,2,4);
    gbc1.anchor = GridBagConstraints.WEST;
    
    pnlAuth.add(lblAuthhint1,gbc1);
    
    JLabel lblAuthhint2 = new JLabel(bundle.getString("scheduler.auth.label2"));
    gbc1.gridx = 0;
    gbc1.gridy = 1;
    gbc1.gridwidth = 2;
    gbc1.insets = new Insets(0,4,2,4);
    gbc1.anchor = GridBagConstraints.WEST;
    
    pnlAuth.add(lblAuthhint2,gbc1);

    JLabel lblAuthhint3 = new JLabel(bundle.getString("scheduler.auth.label3"));
    gbc1.gridx = 0;
    gbc1.gridy = 2;
    gbc1.gridwidth = 2;
    gbc1.insets = new Insets(0,4,2,4);
    gbc1.anchor = GridBagConstraints.WEST;
    
    pnlAuth.add(lblAuthhint3,gbc1);

    JLabel lblAuthhint4 = new JLabel(bundle.getString("scheduler.auth.label4"));
    gbc1.gridx = 0;
    gbc1.gridy = 3;
    gbc1.gridwidth = 2;
    gbc1.insets = new Insets(0,4,8,4);
    gbc1.anchor = GridBagConstraints.WEST;
    
    pnlAuth.add(lblAuthhint4,gbc1);

    JLabel lblUser = new JLabel(bundle.getString("pref.tab.proxy.user"));
    gbc1.gridx = 0;
    gbc1.gridy = 4;
    gbc1.gridwidth = 1;
    gbc1.insets = new Insets(4,4,4,0);
    gbc1.anchor = GridBagConstraints.EAST;
    
    pnlAuth.add(lblUser,gbc1);

    userField = new JTextField(10);
    gbc1.gridx = GridBagConstraints.RELATIVE;
    gbc1.anchor = GridBagConstraints.WEST;
    gbc1.fill = GridBagConstraints.HORIZONTAL;
    
    pnlAuth.add(userField,gbc1);
    
    JLabel lblPass = new JLabel(bundle.getString("pref.tab.proxy.pass"));
    gbc1.gridx = 0;
    // With gridx 0 and a RELATIVE gridy, the label goes just below the last added component, the
    // user field on row 4. It therefore lands on row 5, where the password field is pinned.
    gbc1.gridy = GridBagConstraints.RELATIVE;
    gbc1.anchor = GridBagConstraints.EAST;
    gbc1.fill = GridBagConstraints.NONE;
    
    pnlAuth.add(lblPass,gbc1);
    
    passwordField = new JPasswordField(9);
    gbc1.gridx = GridBagConstraints.RELATIVE;
    gbc1.gridy = 5;
    gbc1.anchor = GridBagConstraints.WEST;
    gbc1.fill = GridBagConstraints.HORIZONTAL;
    
    pnlAuth.add(passwordField,gbc1);
    
    JLabel lblConfPass = new JLabel(bundle.getString("pref.tab.proxy.confpass"));
    gbc1.gridx = 0;
    // Same placement: just below the password field, on row 6, where the confirmation field is
    // pinned.
    gbc1.gridy = GridBagConstraints.RELATIVE;
    gbc1.anchor = GridBagConstraints.EAST;
    gbc1.fill = GridBagConstraints.NONE;
    
    pnlAuth.add(lblConfPass,gbc1);
    
    confirmPasswordField = new JPasswordField(9);
    gbc1.gridx = GridBagConstraints.RELATIVE;
    gbc1.gridy = 6;
    gbc1.anchor = GridBagConstraints.WEST;
    gbc1.fill = GridBagConstraints.HORIZONTAL;
    
    pnlAuth.add(confirmPasswordField,gbc1);
    
    // The save box sits under the fields, in column 1 on row 7.
    saveCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "pass.save"));
    gbc1.gridx = 1;
    gbc1.gridy = 7;
    gbc1.anchor = GridBagConstraints.WEST;
    gbc1.fill = GridBagConstraints.HORIZONTAL;
    
    pnlAuth.add(saveCheckBox,gbc1);
    

    // add to content pane
    parametersDialog.setContentPane(pnlMail);
    
    // load from preferences
    loadPreferences();

    // key pressed
    SubmitListener submitListener = new SubmitListener( parametersDialog );
    // Pressing Enter in any of the three fields submits just like OK.
    userField.addActionListener(submitListener);
    passwordField.addActionListener(submitListener);
    confirmPasswordField.addActionListener(submitListener);
    
    // pack and show
    parametersDialog.pack();
    // The dialog is centred on the JDialog passed in or on the main frame, and setVisible then
    // blocks until a listener hides it.
    parametersDialog.setLocationRelativeTo( ownwer );
    parametersDialog.setVisible(true);

    }
    
    /**
     * Must run after the fields exist, since it writes into them. The user name falls back to the
     * user.name system property. A stored password is restored only when the save flag was stored
     * as true.
     */
    private void loadPreferences() {
        
        // Get prefs nodex
        Preferences prefs =Preferences.userNodeForPackage( AbstractApplication.getAppClass() );
        
        // save selected
        boolean savedSelected = prefs.getBoolean(SAVE_PREF_KEY, false);
        saveCheckBox.setSelected(savedSelected);
        
        // preferred user name
        String user = prefs.get(USER_PREF_KEY,System.getProperty("user.name"));
        userField.setText(user);
        
        if( savedSelected ) {
            encryptedPassword = prefs.get(PASSWORD_PREF_KEY, "");
            // An empty stored value means no password. A decryption failure is logged and leaves
            // both password fields empty.
            if( encryptedPassword.length() > 0 ) {
                try {
                    String password = DesCipher.decrypt(encryptedPassword);
                    passwordField.setText(password);
                    confirmPasswordField.setText(password);  
                } catch (Exception e) {
                    AbstractApplication.log(Level.INFO, LocalizedStrings.getString(bundle, "decryption.error"), e);
                }
            }
        }
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public boolean isAccepted() {
        return accepted;
    }
    
    /**
     * OK uses a SubmitListener, so it validates exactly like Enter. Cancel sets accepted to false
     * and hides the dialog without touching preferences, user or password.
     */
    private void addDialogButtons( final JDialog parent, final JPanel buttons ) {
        
        JButton okButton = new JButton(AbstractUserInterface.okLabel);
        okButton.addActionListener(new SubmitListener( parent ));
        buttons.add(okButton);
        
        JButton cancelButton = new JButton(AbstractUserInterface.cancelLabel);
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                accepted=false;
                parent.setVisible(false);
            }
        });
        buttons.add(cancelButton);
    }

    /**
     * Shared by OK and Enter. It hides the dialog only when the user and password are not empty
     * and the confirmation matches.
     */
    class SubmitListener implements java.awt.event.ActionListener {
        
        private JDialog dialog;
        
        SubmitListener( JDialog dialog ) {
            this.dialog=dialog;
        }
        
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            String user = userField.getText();
            String password = new String(passwordField.getPassword());
            String confirmPass = new String(confirmPasswordField.getPassword());
            // Empty input is checked first, so a mismatch is reported only for non-empty values.
            // In both cases the dialog stays open for correction.
            if (user.length() == 0 || password.length() == 0)
                JOptionPane.showMessageDialog(null,
                        LocalizedStrings.getString(bundle, "scheduler.parameters.warning.text"),
                        LocalizedStrings.getString(bundle, "warning"), 
                        JOptionPane.WARNING_MESSAGE);
            else if (password.compareTo(confirmPass) != 0) {
                JOptionPane.showMessageDialog(null,
                        LocalizedStrings.getString(bundle, "scheduler.parameters.error.pass.text"),
                        LocalizedStrings.getString(bundle, "warning"), 
                        JOptionPane.WARNING_MESSAGE );
            }
            else {
                // Preferences are written before the results are published and the dialog is
                // hidden.
                savePreferences();
                accepted=true;
                LoginDialog.this.user=user;
                LoginDialog.this.password=password;
                dialog.setVisible(false);
            }
        }
        
        /**
         * Writes to the same node and keys that loadPreferences reads, so the next show restores
         * these values.
         */
        private void savePreferences() {
            
            // Get prefs nodex
            Preferences prefs =Preferences.userNodeForPackage( AbstractApplication.getAppClass() );
            
            // save if selected
            prefs.putBoolean(SAVE_PREF_KEY, saveCheckBox.isSelected());
            
            // user name
            prefs.put( USER_PREF_KEY, userField.getText() );

            // Leaving the save box unchecked overwrites any stored password with an empty string,
            // which loadPreferences treats as no password.
            if( !saveCheckBox.isSelected() ) {
                // delete password
                prefs.put( PASSWORD_PREF_KEY, "");
            } else {
                // save encrypted password
                String encryptedPassword="";
                // put runs only after encrypt returns, so if encryption throws, the previously
                // stored value stays in place.
                try {
                    encryptedPassword = DesCipher.encrypt(new String(passwordField.getPassword()));
                    prefs.put( PASSWORD_PREF_KEY,encryptedPassword);
                } catch (Exception e) {
                    AbstractApplication.log(Level.INFO, LocalizedStrings.getString(bundle, "encryption.error"), e);
                }
            }
        }
    }

}
