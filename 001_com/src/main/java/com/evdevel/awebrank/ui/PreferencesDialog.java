/*
 * Builds a modal preferences dialog with five tabs: application, email, proxy, performance and
 * time range. It fills the tabs from java.util.prefs nodes chosen by the package of other
 * application classes, and writes them back when OK passes validation. showDialog calls buildTabs,
 * which creates every widget first and only then calls loadPreferences, because loading writes
 * straight into those widgets. The OK handler moves the data folder if it changed, calls
 * savePreferences, and closes only when that returns true. Loaded values are kept in fields so
 * that saving can detect changes, and the custom time range is kept as julian days that the
 * calendar popups edit.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.DesCipher;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.JulianDay;
import com.toedter.calendar.JCalendar;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.help.BadIDException;
import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PreferencesDialog
{
    /**
     * Read-only text field holding the data folder path; only the folder chooser changes it, and
     * the OK handler compares it with the current folder to decide whether to move the folder.
     */
    private JTextField appFolderField;
    private JTextField searchDepthField;
    private JTextField maxConnectionsField;
    private JTextField retryField;
    private JCheckBox niceCheckBox;
    private JTextField pauseToField;
    private JTextField pauseField;
    private JLabel pauseLabel;
    private JLabel pauseToLabel;
    private JComboBox userAgentCombo;
    private JCheckBox automaticUpdateCheck;
    private JCheckBox continuousGraphsCheck;
    /**
     * Value of the continuous-graphs setting as loaded; the OK handler compares it with the
     * checkbox to decide whether the report must be redrawn.
     */
    private boolean continuousGraphs;
    private final ResourceBundle messages;
    private final Logger logger;
    private JLabel timeRangeStartLabel;
    private JLabel timeRangeStopLabel;
    private JCheckBox currentDayCheck;
    private JButton startDateButton;
    private JButton stopDateButton;
    private JTabbedPane tabbedPane;
    //store here the date (in julian days) for custom range, start and stop.
    private long customStart;
    /**
     * A stop of 0 means the range ends today. A start of zero or less is an offset from today, so
     * the default -7 means seven days back. A positive value in either is an absolute julian day.
     */
    private long customStop;
    /**
     * Created again on every showDialog call; calendar popups are owned by it and centred over it.
     */
    private JDialog dialog;
    private JTextField smtpServerField;
    private JTextField smtpSenderField;
    private JTextField smtpPortField;
    
    /**
     * Stored value as loaded; savePreferences writes the key only when the checkbox differs from
     * it.
     */
    private boolean automaticUpdateEnabled;
    
    /**
     * The proxy values below are a snapshot of what loadPreferences read. savePreferences compares
     * each widget against its snapshot and writes only the keys that differ. proxyPass holds the
     * decrypted text, so the comparison is plaintext against plaintext.
     */
    private boolean useProxy;
    private boolean useProxyAuth; 
    private JCheckBox useProxyCheck;  
    private JTextField proxyServerField;  
    private JTextField proxyPortField; 
    private String proxyServer;
    private String proxyPort;
    private JLabel proxyServerLabel; 
    private JLabel proxyPortLabel; 
    private JCheckBox proxyAuthCheck;  
    private JTextField proxyUserField;
    private JTextField proxyPassField;
    private String proxyUser;
    private String proxyPass;
    private JLabel proxyUserLabel;
    private JLabel proxyPassLabel;
    
    /**
     * Set by savePreferences to true only when email authentication goes from off to on; the OK
     * handler then shows a warning after closing.
     */
    private boolean authChanged = false;
    
    private JCheckBox emailAuthCheck;
    private JTextField emailUserField;
    private JTextField emailPassField;
    private JLabel emailUserLabel;
    private JLabel emailPassLabel;
    
    /**
     * Preference keys for email authentication, stored under the node of the UserInterface
     * package.
     */
    public static String useEmailAuthKey = "UseEmailAuth";
    public static String emailUserKey = "EmailUser";
    public static String emailPassKey = "EmailPass";
    
    /**
     * Taken from the user interface at construction time; updateHelpId points it and the help
     * button at the topic of the visible tab.
     */
    private final HelpBroker helpBroker;
    
    private JButton helpButton;
    
    private final Project project;
    private final UserInterface userInterface;
    
    /**
     * Only stores references; no widgets exist until showDialog runs, and userInterface must be
     * non-null because its help broker is fetched here.
     */
    public PreferencesDialog(Project project, UserInterface userInterface, 
            ResourceBundle resourceBundle, Logger logger)
    {
        this.project = project;
        this.helpBroker = userInterface.GetHelpBroker();
        this.userInterface = userInterface;
        this.messages = resourceBundle;
        this.logger = logger;
    }

    /**
     * Pass -1 as showTabIndex to reopen the tab that was last saved. Any other index selects that
     * tab if it exists, so an index past the last tab leaves the first tab selected. Every call
     * builds fresh widgets from the stored preferences, so edits from an earlier cancelled session
     * never reappear.
     */
    public JDialog showDialog(Frame parent, int showTabIndex)
    {
        String currentTitle = messages.getString("pref.dialog.title");
        dialog = new EscapeDialog(parent, currentTitle, true);

        JPanel content = new JPanel( new GridBagLayout() );
        Insets padding = UserInterface.getPaddingInsets();
        content.setBorder( BorderFactory.createEmptyBorder(
                padding.top, padding.left, padding.bottom, padding.right ) );
        dialog.setContentPane( content );

        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        // tabs
        tabbedPane = buildTabs();
        //restore pane, start from where you left of
        Preferences appPrefs = Preferences.userNodeForPackage(
                userInterfaceClass == null ?
                (userInterfaceClass = classForName("com.evdevel.awebrank.ui.UserInterface")) :
                    userInterfaceClass);
        // The last tab is read from the same UserInterface package node that savePreferences
        // writes "SelectedPrefsTab" to, and defaults to the first tab.
        int prefsLastTab = appPrefs.getInt("SelectedPrefsTab", 0);
        // Keeps the help button and the current help ID matched to whichever tab the user switches
        // to.
        tabbedPane.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                updateHelpId(tabbedPane.getSelectedIndex());
            }
        });
        
        // The tab pane spans both columns of row 0 and takes all spare width and height.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        content.add(tabbedPane, gridBagConstraints);

        //help button
        helpButton = new JButton(LocalizedStrings.format(messages, "button.help"));
        // The help button sits at the left of row 1 without stretching; the shared constraints
        // object is then changed again for the buttons panel.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        content.add(helpButton, gridBagConstraints);
        
        //restore the last selected tab unless a tab was requested
        if (showTabIndex == -1)
        {
            // A stored index past the tab count, for example 7 with five tabs, is ignored and the
            // first tab stays selected.
            if (prefsLastTab < tabbedPane.getTabCount())
                tabbedPane.setSelectedIndex(prefsLastTab);
        }
        else
        {
            // Same bound check for an explicitly requested tab.
            if (showTabIndex < tabbedPane.getTabCount()){
                tabbedPane.setSelectedIndex(showTabIndex);
            }
        }
        // Called directly because selecting the tab that is already selected, such as index 0
        // right after creation, fires no change event, and the help button would otherwise have no
        // topic.
        updateHelpId(tabbedPane.getSelectedIndex());
        
        // buttons
        JPanel buttonsPanel = new JPanel(new GridLayout(1, 2, 8, 8));
        // The OK handler runs in this order: folder move, validation and save, close, auth
        // warning, report refresh. Any failure before the close leaves the dialog open.
        JButton buttonOK = new JButton(messages.getString(("pref.dialog.ok")));
        buttonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                String oldAppFolder = Application.GetApplicationFolder();
                String newAppFolder = appFolderField.getText();
                // Folders are compared ignoring case, so a path that differs only in letter case
                // is not treated as a move.
                if (oldAppFolder.compareToIgnoreCase(newAppFolder) != 0){
                    // If the move fails, a message is shown and nothing is saved; the dialog stays
                    // open so another folder can be picked.
                    if (!Application.MoveApplicationFolder(oldAppFolder, newAppFolder)) {
                        String message = LocalizedStrings.format(messages, "pref.tab.dir.path.invalid.text");
                        String title = LocalizedStrings.format(messages, "pref.tab.dir.path.invalid.title");
                        JOptionPane.showMessageDialog(dialog, message, title, JOptionPane.PLAIN_MESSAGE);
                        return;
                    }
                }
                //save preferences
                if(savePreferences() == false)
                {
                	// When validation fails the dialog stays open. The folder move above has
                	// already happened at this point.
                	return;
                }
                // Hidden before the follow-up messages, so those appear over the main frame rather
                // than over this dialog.
                dialog.setVisible(false);
                
                // Shown only for the off-to-on switch that savePreferences records in authChanged.
                if (authChanged)
                {
                	String message = LocalizedStrings.format(messages, "pref.tab.email.auth.warning.text");
                	String title = LocalizedStrings.format(messages, "warning.title");
                	
                	JOptionPane.showMessageDialog(userInterface.getFrame(), 
                			message, title, JOptionPane.PLAIN_MESSAGE);
                }
                
                // When the main window's custom time range is active, the range held here is
                // always pushed to the project and the report refreshed, whether or not it
                // changed.
                if (userInterface.isTimeRangeChoicePanelCustomSelected())
                {
                    project.SetTimeRange(customStart, customStop);
                    userInterface.RefreshTimeRankReport();
                }
                else
                {
                    // Otherwise a refresh is needed only when the continuous-graphs choice was
                    // flipped.
                    if (continuousGraphs != continuousGraphsCheck.isSelected())
                    {
                        userInterface.RefreshTimeRankReport();
                    }
                } 
            }
        });
        buttonsPanel.add(buttonOK);
        JButton buttonCancel = new JButton(messages.getString(("pref.dialog.cancel")));
        // Cancel writes nothing. Edits are lost because the next showDialog rebuilds all widgets
        // from the stored preferences.
        buttonCancel.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent arg0) {
                dialog.setVisible(false);
            }
        });
        buttonsPanel.add(buttonCancel);

        // The OK and Cancel pair goes in column 1 of row 1, beside the help button. weightx 0
        // leaves the spare width to column 0.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 0;
        content.add(buttonsPanel, gridBagConstraints);

        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.show();

        return dialog;
    }

    /**
     * Load all the preferences
     */
    private void loadPreferences()
    {
        //performance tab
        Preferences appPrefs = Preferences.userNodeForPackage(
                dataGathererClass == null ?
                (dataGathererClass = classForName("com.evdevel.awebrank.datagather.DataGatherer")) :
                dataGathererClass);
        // userNodeForPackage keys the node by the class's package, so these entries are shared by
        // every class in the data-gathering package. Missing keys fall back to these defaults:
        // depth 2, 5 connections, 3 retries, nice mode on, and a pause of 0 to 15.
        int searchDepth = appPrefs.getInt("SearchDepth", 2);
        searchDepthField.setText(Integer.toString(searchDepth));
        int maxConn = appPrefs.getInt("MaxConnex", 5);
        maxConnectionsField.setText(Integer.toString(maxConn));
        int retry = appPrefs.getInt("Retry", 3);
        retryField.setText(Integer.toString(retry));
        boolean niceToSes = appPrefs.getBoolean("NiceToSEs", true); 
        niceCheckBox.setSelected(niceToSes);
        int pausePageStart = appPrefs.getInt("PauseBetweenPagesStart", 0); 
        int pausePage = appPrefs.getInt("PauseBetweenPages", 15); 
        // The default agent equals the second entry added by addUserAgents. Because the combo is
        // not editable, setSelectedItem leaves the first entry selected when the stored string is
        // not in the list.
        String userAgent = appPrefs.get("UserAgent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;)");
        userAgentCombo.setSelectedItem(userAgent);
        maxConnectionsField.setText(Integer.toString(maxConn));
        pauseField.setText(Integer.toString(pausePageStart));
        pauseToField.setText(Integer.toString(pausePage));
        // Done explicitly because setSelected(false) on a box that is already unselected fires no
        // item event, so the item listener would not run in that case.
        pauseToField.setEnabled(niceToSes);
        pauseField.setEnabled(niceToSes);
        pauseLabel.setEnabled(niceToSes);
        pauseToLabel.setEnabled(niceToSes);
        //application tab
        appPrefs = Preferences.userNodeForPackage(
                applicationClass==null ?
                (applicationClass = classForName("com.evdevel.awebrank.Application")) :
                    applicationClass);
        // Automatic update defaults to on and lives in the Application package node.
        automaticUpdateEnabled = appPrefs.getBoolean("AutomaticUpdate", true);
        automaticUpdateCheck.setSelected(automaticUpdateEnabled);
        appPrefs = Preferences.userNodeForPackage(
                userInterfaceClass==null ?
                (userInterfaceClass = classForName("com.evdevel.awebrank.ui.UserInterface")) :
                    userInterfaceClass);
        // The key is spelled "ContinousGraphs", and savePreferences uses the same spelling, so
        // earlier stored values keep being found.
        continuousGraphs = appPrefs.getBoolean("ContinousGraphs", false);
        continuousGraphsCheck.setSelected(continuousGraphs);
        appPrefs = Preferences.userNodeForPackage(
                userInterfaceClass == null ?
                (userInterfaceClass = classForName("com.evdevel.awebrank.ui.UserInterface")) :
                    userInterfaceClass);
        // With these defaults the range covers the last seven days and ends today.
        customStart = appPrefs.getLong("CustomTimeRangeStart", -7);
        customStop = appPrefs.getLong("CustomTimeRangeStop", 0);
        //mail tab        
        appPrefs = Preferences.userNodeForPackage(
                reporterClass==null ?
                (reporterClass = classForName("com.evdevel.awebrank.report.Reporter")) :
                    reporterClass);
        // SMTP settings belong to the Reporter package node; the server and sender default to
        // empty text and the port defaults to 25.
        String smtpSender = appPrefs.get("SMTPSender", "");
        smtpSenderField.setText(smtpSender);
        String smtpServer = appPrefs.get("SMTPServer", "");
        smtpServerField.setText(smtpServer);
        int smtpPort = appPrefs.getInt("SMTPPort", 25);
        smtpPortField.setText(Integer.toString(smtpPort));
        
        //proxy server
        appPrefs = Preferences.userNodeForPackage(
                applicationClass == null ? 
                (applicationClass = classForName("com.evdevel.awebrank.Application")) : 
                applicationClass);
        // Proxy settings share the Application package node with automatic update. The port is
        // stored as text and defaults to "8080".
        useProxy = appPrefs.getBoolean("UseProxy", false);
        useProxyCheck.setSelected(useProxy);
        proxyServer = appPrefs.get("ProxyServer", "");
        proxyServerField.setText(proxyServer);
        proxyPort = appPrefs.get("ProxyPort", "8080");
        proxyPortField.setText(proxyPort);
        useProxyAuth = appPrefs.getBoolean("UseProxyAuth", false);
        proxyAuthCheck.setSelected(useProxyAuth);
        proxyUser = appPrefs.get("ProxyUser", "");
        proxyUserField.setText(proxyUser);
        proxyPass = appPrefs.get("ProxyPass", "");
        try
        {
        	proxyPass = DesCipher.decrypt(proxyPass);
        }
        catch(Exception e)
        {
        	// not encrypted (stored in clear before), the value is kept as is
        }
        // The field always receives the decrypted or unchanged text, and proxyPass keeps the same
        // value for the change check in savePreferences.
        proxyPassField.setText(proxyPass);
        
        // Needed because setSelected does not fire the checkboxes' action listeners, so the
        // enabled state of the proxy and auth widgets must be applied by hand after loading.
        setProxyEnabled(useProxy, useProxyAuth);
        
        appPrefs = Preferences.userNodeForPackage(
                userInterfaceClass == null ?
                (userInterfaceClass = classForName("com.evdevel.awebrank.ui.UserInterface")) :
                    userInterfaceClass);
        // Email authentication uses the UserInterface package node and the public key names
        // declared above; it is off by default.
        boolean emailAuth = appPrefs.getBoolean(useEmailAuthKey, false);
        emailAuthCheck.setSelected(emailAuth);
        String emailUser = appPrefs.get(emailUserKey, "");
        emailUserField.setText(emailUser);
        //get the encrypted one and decrypt
        String encodedPassword = appPrefs.get(emailPassKey, "");
        // If decryption throws, the warning is logged and the password field stays empty. Saving
        // will then store the empty password encrypted.
        try
        {
        	DesCipher cipher = new DesCipher();
        	String plainPassword = cipher.decrypt(encodedPassword);
        	emailPassField.setText(plainPassword);
        }
        catch(Exception e)
        {
        	logger.log(Level.WARNING, LocalizedStrings.format(messages, "encryption.error"), e);
        }
        
        // Needed for the same reason as setProxyEnabled above: loading the checkbox state does not
        // fire its action listener.
        setEmailAuthEnabled(emailAuth);
    }

    /**
     * Saves the preferences, returns false if a value is not valid.
     */
    private boolean savePreferences()
    {
        //performance tab
        int pausePage = 0;
        // The pause values are checked first, so a failure here returns false before any
        // preference is written.
        int pausePageStart = 0;
        String pausePageText = pauseToField.getText();
        String pausePageStartText = pauseField.getText();
        // The check applies whether or not nice mode is on. An empty bound, which a typed lone "0"
        // becomes after the key filter strips leading zeros, shows the first pause warning.
        if(pausePageStartText.length() == 0 || pausePageText.length() == 0)
        {
            String message = LocalizedStrings.format(messages, "pref.tab.pausewarningtext1");
            String title = LocalizedStrings.format(messages, "warning.title");
            JOptionPane.showMessageDialog(userInterface.getFrame(), message, title, JOptionPane.PLAIN_MESSAGE);
            return false;
        }
        // The key filter lets the user type at most two digits here, so typed values fall in 1 to
        // 99.
        pausePage = Integer.parseInt(pausePageText);
        pausePageStart = Integer.parseInt(pausePageStartText);
        // The lower bound must be strictly below the upper one. For example, 5 to 5 is rejected
        // and 5 to 15 is accepted.
        if(pausePageStart >= pausePage)
        {
        	String message = LocalizedStrings.format(messages, "pref.tab.pausewarningtext");
            String title = LocalizedStrings.format(messages, "warning.title");
            JOptionPane.showMessageDialog(userInterface.getFrame(), message, title, JOptionPane.PLAIN_MESSAGE);
            return false;
        }
        
        //performance tab
        Preferences appPrefs = Preferences.userNodeForPackage(
                dataGathererClass == null ?
                (dataGathererClass = classForName("com.evdevel.awebrank.datagather.DataGatherer")) :
                dataGathererClass);
        // Empty numeric fields are skipped rather than parsed, so the previously stored value
        // stays in place.
        if (searchDepthField.getText().length() > 0) { // avoid exception
            int searchDepth = Integer.parseInt(searchDepthField.getText());
            appPrefs.putInt("SearchDepth", searchDepth);
        }
        if (maxConnectionsField.getText().length() > 0) { // avoid exception
            int maxconn = Integer.parseInt(maxConnectionsField.getText());
            appPrefs.putInt("MaxConnex", maxconn);
        }
        if (retryField.getText().length() > 0) { // avoid exception
            int retry = Integer.parseInt(retryField.getText());
            appPrefs.putInt("Retry", retry);
        }
        
        // The pause range and nice flag are written even when nice mode is off, so the range is
        // kept for the next time it is switched on.
        appPrefs.putBoolean("NiceToSEs", niceCheckBox.isSelected());
        appPrefs.putInt("PauseBetweenPages", pausePage);
        appPrefs.putInt("PauseBetweenPagesStart", pausePageStart);
        // The cast holds because the combo only ever receives the strings from addUserAgents.
        appPrefs.put("UserAgent", (String) userAgentCombo.getSelectedItem());
        
        //application tab
        appPrefs = Preferences.userNodeForPackage(
                applicationClass==null ?
                (applicationClass = classForName("com.evdevel.awebrank.Application")) :
                    applicationClass);
        // Written only when the user changed the checkbox; an untouched setting leaves the stored
        // key as it was.
        if (automaticUpdateEnabled != automaticUpdateCheck.isSelected())
        {
            appPrefs.putBoolean("AutomaticUpdate", automaticUpdateCheck.isSelected());    
        }
        appPrefs = Preferences.userNodeForPackage(
                userInterfaceClass==null ?
                (userInterfaceClass = classForName("com.evdevel.awebrank.ui.UserInterface")) :
                    userInterfaceClass);
        // Always written, using the same key spelling that loadPreferences reads.
        appPrefs.putBoolean("ContinousGraphs", continuousGraphsCheck.isSelected());
        appPrefs = Preferences.userNodeForPackage(
                userInterfaceClass == null ?
                (userInterfaceClass = classForName("com.evdevel.awebrank.ui.UserInterface")) :
                    userInterfaceClass);
        // Written as held, so a relative start such as -7 or a stop of 0 stays relative to
        // whatever day the range is next used.
        appPrefs.putLong("CustomTimeRangeStart", customStart);
        appPrefs.putLong("CustomTimeRangeStop", customStop);
        //report tab  
        appPrefs = Preferences.userNodeForPackage(
                reporterClass==null ?
                (reporterClass = classForName("com.evdevel.awebrank.report.Reporter")) :
                    reporterClass);
        appPrefs.put("SMTPSender", smtpSenderField.getText());
        appPrefs.put("SMTPServer", smtpServerField.getText());
        String strSMTPPort = smtpPortField.getText();
        // An empty SMTP port is skipped. A port outside 0 to 65535, such as 70000 from the
        // five-digit filter, shows a warning, but saving continues and returns true with the old
        // port kept.
        if (strSMTPPort.length() > 0) // avoid exception
        {
            int smtpport = Integer.parseInt(strSMTPPort);
            if (smtpport < 0 || smtpport > 65535) {
                String message = LocalizedStrings.format(messages, "pref.tab.portwarningtext");
                String title = LocalizedStrings.format(messages, "pref.tab.portwarningtitle");
                JOptionPane.showMessageDialog(userInterface.getFrame(), message, title, JOptionPane.PLAIN_MESSAGE);               
            } else {
                appPrefs.putInt("SMTPPort", smtpport);
            }
        }
        
        //proxy server
        appPrefs = Preferences.userNodeForPackage(
                applicationClass == null ? 
                (applicationClass = classForName("com.evdevel.awebrank.Application")) : 
                applicationClass);
        // Like the automatic-update flag, the proxy switch is written only when it differs from
        // the loaded value.
        if (useProxy != useProxyCheck.isSelected())
        {
            appPrefs.putBoolean("UseProxy", useProxyCheck.isSelected());    
        }
        // The proxy fields are checked and saved only while the proxy box is ticked; with it
        // unticked, the stored server, port, user and password are left as they were.
        if (useProxyCheck.isSelected()) {
            String strProxyPort = proxyPortField.getText();
            // A false return here comes after the performance, application, time-range and SMTP
            // keys have already been written, so those stay saved even though the dialog stays
            // open.
            if (strProxyPort.length() > 0) { //avoid exception
                int proxyPort = Integer.parseInt(strProxyPort);
                if (proxyPort < 0 || proxyPort > 65535) {
                    String message = LocalizedStrings.format(messages, "pref.tab.portwarningtext");
                    String title = LocalizedStrings.format(messages, "pref.tab.portwarningtitle");
                    JOptionPane.showMessageDialog(userInterface.getFrame(), message, title, JOptionPane.PLAIN_MESSAGE);
                    return false;
                }
            }  else {
                String message = LocalizedStrings.format(messages, "pref.tab.portwarningtext1");
                String title = LocalizedStrings.format(messages, "pref.tab.portwarningtitle");
                JOptionPane.showMessageDialog(userInterface.getFrame(), message, title, JOptionPane.PLAIN_MESSAGE);
                return false;
            }

            // Each key is written only when its widget differs from the snapshot taken in
            // loadPreferences.
            if (proxyServer.compareTo(proxyServerField.getText()) != 0) {
                appPrefs.put("ProxyServer", proxyServerField.getText());
            }
            if (proxyPort.compareTo(proxyPortField.getText()) != 0) {
                appPrefs.put("ProxyPort", proxyPortField.getText());
            }
            if (useProxyAuth != proxyAuthCheck.isSelected()) {
                appPrefs.putBoolean("UseProxyAuth", proxyAuthCheck.isSelected());
            }
            if (proxyUser.compareTo(proxyUserField.getText()) != 0) {
                appPrefs.put("ProxyUser", proxyUserField.getText());
            }
            // Encrypted only when the plaintext changed. If encryption throws, the warning is
            // logged and the stored password stays as it was.
            if (proxyPass.compareTo(proxyPassField.getText()) != 0) {
                try
                {
                	//store the password encrypted
                	appPrefs.put("ProxyPass", DesCipher.encrypt(proxyPassField.getText()));
                }
                catch (Exception e)
                {
                	logger.log(Level.WARNING, LocalizedStrings.format(messages, "encryption.error"), e);
                }
            }
        }
        
		//mail tab
		appPrefs = Preferences.userNodeForPackage(
				userInterfaceClass == null ? 
				(userInterfaceClass = classForName("com.evdevel.awebrank.ui.UserInterface")) :
				userInterfaceClass);
		
		//save the email authentification parameters
		boolean wasEmailAuth = appPrefs.getBoolean(useEmailAuthKey, false);
		// The previously stored flag is compared with the checkbox. Only off to on sets
		// authChanged; on to off and no change both clear it.
		boolean isEmailAuth = emailAuthCheck.isSelected();
		if (wasEmailAuth != isEmailAuth)
		{
			if (isEmailAuth)
			{
				authChanged = true;
			}
			else
			{
				authChanged = false;
			}	
		}
		else
		{
			authChanged = false;
		}
		// The email flag and user name are written on every save, whether or not they changed.
		appPrefs.putBoolean(useEmailAuthKey, isEmailAuth);
		appPrefs.put(emailUserKey, emailUserField.getText());
		// Unlike the proxy password, the email password is encrypted and written on every save. If
		// encryption throws, the old stored value remains.
		try
		{
			//store the password encrypted
			DesCipher cipher = new DesCipher();
			String clearPass = emailPassField.getText();
			String cryptPass = cipher.encrypt(clearPass);
			appPrefs.put(emailPassKey, cryptPass);
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, LocalizedStrings.format(messages, "encryption.error"), e);
		}
		
		
        // The selected tab is recorded only on a successful save, so Cancel does not change which
        // tab opens next time.
        appPrefs.putInt("SelectedPrefsTab", tabbedPane.getSelectedIndex());
        return true;
    }

    private JTabbedPane buildTabs()
    {
        // The tab order fixes the indexes that updateHelpId switches on and that
        // "SelectedPrefsTab" stores; reordering these calls changes both.
        JTabbedPane tabbedPane = new JTabbedPane();

        tabbedPane.addTab(messages.getString("pref.tab.app"), buildAppPanel());
        tabbedPane.addTab(messages.getString("pref.tab.email"), buildEmailPanel());
        tabbedPane.addTab(messages.getString("pref.tab.proxy"), buildProxyPanel());
        tabbedPane.addTab(messages.getString("pref.tab.performance"), buildPerformancePanel());
        tabbedPane.addTab(messages.getString("pref.tab.timerange"), buildTimeRangePanel());
        // Must come after all the panels are built, because it writes directly into their widgets.
        loadPreferences();
        // Runs after loading so the labels show the stored range, and so a stored stop of 0
        // disables the stop button and ticks "Current Day".
        updateTimeRangeLabels(customStart, customStop);

        return tabbedPane;
    }

    private JPanel buildPerformancePanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        // One constraints object is reused for every add. GridBagLayout copies the constraints
        // when a component is added, but any setting not reset carries over to the next component.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();


        // ---- max connextions panel
        JPanel maxConxPanel = new JPanel(new GridBagLayout());
        
        // The top group holds three labelled numeric fields: connections, search depth and
        // retries.
        maxConxPanel.setBorder(
            new TitledBorder(LocalizedStrings.format(messages, "pref.tab.perfset")));
        
        JLabel maxConnLabel = new JLabel(messages.getString("pref.tab.maxconn"));
        
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        maxConxPanel.add(maxConnLabel, gridBagConstraints);
        
        maxConnectionsField = new JTextField(3);
       
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        maxConxPanel.add(maxConnectionsField, gridBagConstraints);
        
        // Limits the field to digits and at most two characters.
        maxConnectionsField.addKeyListener(new NumericKeyFilter(maxConnectionsField, 2));

        JLabel srcDepthLabel = new JLabel(messages.getString("pref.tab.srcdepth"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        maxConxPanel.add(srcDepthLabel, gridBagConstraints);
        
        searchDepthField = new JTextField(3);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        maxConxPanel.add(searchDepthField, gridBagConstraints);
        
        searchDepthField.addKeyListener(new NumericKeyFilter(searchDepthField, 2));
        
        JLabel retryLabel = new JLabel(messages.getString("pref.tab.retry"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        maxConxPanel.add(retryLabel, gridBagConstraints);

        retryField = new JTextField(3);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        maxConxPanel.add(retryField, gridBagConstraints);
        
        retryField.addKeyListener(new NumericKeyFilter(retryField, 2));

        // --- browser emulation panel
        JPanel browserEmulationPanel = new JPanel(new GridBagLayout());

        browserEmulationPanel.setBorder(
            new TitledBorder(LocalizedStrings.format(messages, "pref.tab.browseremulation")));

        
        // The browser emulation group goes in row 1 and the connection group in row 0; the grid
        // position, not the order of adding, sets the vertical order.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        panel.add(browserEmulationPanel, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        panel.add(maxConxPanel, gridBagConstraints);
        
        niceCheckBox = new JCheckBox(messages.getString("pref.tab.nice"));
        // Item events also fire when setSelected changes the state programmatically, so loading a
        // stored value keeps the pause widgets in step.
        niceCheckBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                boolean state = e.getStateChange() == ItemEvent.SELECTED ? true : false;
                pauseToField.setEnabled(state);
                pauseField.setEnabled(state);
                pauseLabel.setEnabled(state);
                pauseToLabel.setEnabled(state);
            }
            
        });
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        browserEmulationPanel.add(niceCheckBox, gridBagConstraints);
        
        // The pause range row sits above the user-agent row inside the browser emulation group.
        JPanel pagePausePanel = new JPanel(new GridBagLayout());
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        browserEmulationPanel.add(pagePausePanel, gridBagConstraints);
        
        JPanel emulationPanel = new JPanel(new GridBagLayout());
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        browserEmulationPanel.add(emulationPanel, gridBagConstraints);
        
        //**pause, a to b
        
        pauseLabel = new JLabel(messages.getString("pref.tab.pause"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        pagePausePanel.add(pauseLabel, gridBagConstraints); 
        
        // Lower bound of the pause range.
        pauseField = new JTextField(3);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        pagePausePanel.add(pauseField, gridBagConstraints);  
        pauseField.addKeyListener(new NumericKeyFilter(pauseField, 2)); 
        
        pauseToLabel = new JLabel(messages.getString("pref.tab.pause.to"));
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 1;
        pagePausePanel.add(pauseToLabel, gridBagConstraints);   
        
        // Upper bound of the pause range; savePreferences requires it to be greater than the lower
        // bound.
        pauseToField = new JTextField(3);
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        pagePausePanel.add(pauseToField, gridBagConstraints);  
        pauseToField.addKeyListener(new NumericKeyFilter(pauseToField, 2)); 
        
        //**
        JLabel userAgentLabel = new JLabel(messages.getString("pref.tab.useragent"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = new Insets(4, 4, 4, 2);
        emulationPanel.add(userAgentLabel, gridBagConstraints);
        
        userAgentCombo = new JComboBox();
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        // The list must be filled before loadPreferences selects the stored agent, because a
        // non-editable combo only selects items it already contains.
        addUserAgents();
        emulationPanel.add(userAgentCombo, gridBagConstraints);

        return panel;
    }
    
    /**
     * Fixed list of seven agent strings. A stored agent is shown only if it matches one of them
     * exactly.
     */
    private void addUserAgents(){
        userAgentCombo.addItem("Mozilla/4.0 (compatible; MSIE 5.0; Windows 98;)");
        userAgentCombo.addItem("Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;)");
        userAgentCombo.addItem("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.0.1)");
        userAgentCombo.addItem("Opera/7.0 (Windows XP; U) [en]");
        userAgentCombo.addItem("Mozilla/4.0 (compatible; MSIE 6.0; Windows 95) Opera 7.23 [en]");
        userAgentCombo.addItem("Mozilla/4.7 (Macintosh; I; PPC)");
        userAgentCombo.addItem("Mozilla/5.0 (Macintosh; U; PPC Mac OS X; [en]) Safari/100.1");
    }
    
    private JPanel buildTimeRangePanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();


        // ---- info about alignment of dates
        JLabel infoLabel = new JLabel(messages.getString("pref.tab.timerange.text"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(4, 4, 20, 4);
        panel.add(infoLabel, gridBagConstraints);

        JPanel panelDates = new JPanel(new GridBagLayout());
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        panel.add(panelDates, gridBagConstraints);

        timeRangeStartLabel = new JLabel(messages.getString("pref.tab.timerangestart"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;	
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        panelDates.add(timeRangeStartLabel, gridBagConstraints);

        startDateButton = new JButton(messages.getString("pref.tab.setdate"));
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        panelDates.add(startDateButton, gridBagConstraints);
        // Both date buttons share the DatePickerListener type, and the button reference tells the
        // start date from the stop date.
        startDateButton.addActionListener(new DatePickerListener(startDateButton));

        timeRangeStopLabel = new JLabel(messages.getString("pref.tab.timerangestop"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;	
        panelDates.add(timeRangeStopLabel, gridBagConstraints);

        stopDateButton = new JButton(messages.getString("pref.tab.setdate"));
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        panelDates.add(stopDateButton, gridBagConstraints);
        stopDateButton.addActionListener(new DatePickerListener(stopDateButton));

        // The caption is a literal rather than a resource-bundle string.
        currentDayCheck = new JCheckBox("Current Day");
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        panelDates.add(currentDayCheck, gridBagConstraints);
        // As an action listener, this reacts only to user clicks; updateTimeRangeLabels ticking
        // the box does not trigger it.
        currentDayCheck.addActionListener(new CurrentDayListener());

        return panel;
    }
    
    private JPanel buildEmailPanel()
    {
    	JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        
        JLabel senderLabel = new JLabel(messages.getString("pref.tab.sender"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        panel.add(senderLabel, gridBagConstraints);
        
        // Sender, server and port are laid out in three label/field rows, with the fields taking
        // the spare width.
        smtpSenderField = new JTextField(5);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

        panel.add(smtpSenderField, gridBagConstraints);

        JLabel serverLabel = new JLabel(messages.getString("pref.tab.server"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        panel.add(serverLabel, gridBagConstraints);

        smtpServerField = new JTextField(5);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

        panel.add(smtpServerField, gridBagConstraints);

        JLabel portLabel = new JLabel(messages.getString("pref.tab.port"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        panel.add(portLabel, gridBagConstraints);
        
        smtpPortField = new JTextField(5);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(smtpPortField, gridBagConstraints);
        // The port field accepts up to five digits; savePreferences then checks the 0 to 65535
        // range.
        smtpPortField.addKeyListener(new NumericKeyFilter(smtpPortField, 5));
        
        JPanel emailAuthPanel = new JPanel(new GridBagLayout());
        
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        panel.add(emailAuthPanel, gridBagConstraints);

        //check for authentification
        emailAuthCheck = new JCheckBox(messages.getString("pref.tab.email.useauth"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panel.add(emailAuthCheck, gridBagConstraints);

        // Enables the user and password rows only while authentication is ticked.
        emailAuthCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setEmailAuthEnabled(emailAuthCheck.isSelected());
            }
        });
        
        //ask user
        emailUserLabel = new JLabel(messages.getString("pref.tab.proxy.user"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new Insets(4, 20, 4, 4);
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        panel.add(emailUserLabel, gridBagConstraints);

        emailUserField = new JTextField(8);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panel.add(emailUserField, gridBagConstraints);

        //ask pass
        emailPassLabel = new JLabel(messages.getString("pref.tab.proxy.pass"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.insets = new Insets(0, 20, 4, 4);
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        panel.add(emailPassLabel, gridBagConstraints);

        // The password field is a JPasswordField, which is a JTextField, so the getText calls in
        // load and save work on it.
        emailPassField = new JPasswordField(8);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.insets = new Insets(0, 4, 4, 4);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panel.add(emailPassField, gridBagConstraints);
        
        return panel;
    }
    
    private JPanel buildProxyPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        useProxyCheck = new JCheckBox(messages.getString("pref.tab.proxy.use"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        panel.add(useProxyCheck, gridBagConstraints);

        // Passes the current auth box state, so turning the proxy back on re-enables the user and
        // password rows only if auth is ticked.
        useProxyCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setProxyEnabled(useProxyCheck.isSelected(), proxyAuthCheck.isSelected());
            }
        });      
        
        proxyServerLabel = new JLabel(messages.getString("pref.tab.proxy.server"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(4, 20, 4, 4);
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.gridwidth = 1;
        panel.add(proxyServerLabel, gridBagConstraints);

        proxyServerField = new JTextField(15);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panel.add(proxyServerField, gridBagConstraints);
     
        proxyPortLabel = new JLabel(messages.getString("pref.tab.proxy.port"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(0, 20, 4, 4);
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        panel.add(proxyPortLabel, gridBagConstraints);

        proxyPortField = new JTextField(5);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(0, 4, 4, 4);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panel.add(proxyPortField, gridBagConstraints);
        // Up to five digits; a port above 65535 is rejected in savePreferences.
        proxyPortField.addKeyListener(new NumericKeyFilter(proxyPortField, 5));
        
        //check for authentification
        proxyAuthCheck = new JCheckBox(messages.getString("pref.tab.proxy.useauth"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panel.add(proxyAuthCheck, gridBagConstraints);

        proxyAuthCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setProxyAuthEnabled(proxyAuthCheck.isSelected());
            }
        });
        
        //ask user
        proxyUserLabel = new JLabel(messages.getString("pref.tab.proxy.user"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new Insets(4, 20, 4, 4);
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        panel.add(proxyUserLabel, gridBagConstraints);

        proxyUserField = new JTextField(8);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panel.add(proxyUserField, gridBagConstraints);

        //ask pass
        proxyPassLabel = new JLabel(messages.getString("pref.tab.proxy.pass"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.insets = new Insets(0, 20, 4, 4);
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        panel.add(proxyPassLabel, gridBagConstraints);

        proxyPassField = new JPasswordField(8);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.insets = new Insets(0, 4, 4, 4);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panel.add(proxyPassField, gridBagConstraints);
        smtpPortField.addKeyListener(new NumericKeyFilter(smtpPortField, 5));
        
        return panel;
    }
    
    

    private JPanel buildAppPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        JLabel appPathLabel = new JLabel(messages.getString("pref.tab.appfoldertext"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0.0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(4, 4, 20, 4);
        panel.add(appPathLabel, gridBagConstraints);

        JLabel dataFolterLabel = new JLabel(messages.getString("pref.tab.datadir"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0.0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(4, 4, 20, 4);
        panel.add(dataFolterLabel, gridBagConstraints);

        // The field starts with the current folder. It is not editable, so the only way to change
        // it is the chooser below.
        appFolderField = new JTextField(Application.GetApplicationFolder(), 5);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(appFolderField, gridBagConstraints);
        appFolderField.setEditable(false);

        JButton changeFolderBtn = new JButton(messages.getString("pref.tab.changedir"));
        changeFolderBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt){
                // The chooser opens at the current folder and accepts directories only. A
                // cancelled chooser returns no file, and the null check keeps the field as it was.
                JFileChooser chooser = new JFileChooser(Application.GetApplicationFolder());
                chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
                chooser.showOpenDialog(userInterface.getFrame()); 
                chooser.setFileHidingEnabled(true);
                File folder = chooser.getSelectedFile();
                if (folder != null && folder.isDirectory()) {
                    appFolderField.setText(folder.getPath());                                        
                }
            }
        });
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0.0;
        gridBagConstraints.insets = new Insets(4, 4, 20, 4);
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        panel.add(changeFolderBtn, gridBagConstraints);
        

        //automatic update
        automaticUpdateCheck = new JCheckBox(messages.getString("pref.tab.automaticupdate"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.0;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panel.add(automaticUpdateCheck, gridBagConstraints);     

        // The state loaded into this box is compared again in the OK handler to decide on a report
        // refresh.
        continuousGraphsCheck = new JCheckBox(messages.getString("pref.tab.graph.continous"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.0;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panel.add(continuousGraphsCheck, gridBagConstraints);

        return panel;
    }
    
    private void updateHelpId(int selectedTabIndex)
    {
        try
        {
            // Each case maps a tab index from buildTabs to a help ID, which becomes both the
            // current topic and the topic of the help button. Any other index does nothing.
            switch (selectedTabIndex)
            {
                case 0: //application
                    helpBroker.setCurrentID("prefapp");
                    helpBroker.enableHelpOnButton(helpButton, "prefapp", helpBroker.getHelpSet());
                    break;
                case 1: //email
                	helpBroker.setCurrentID("prefemail");
                    helpBroker.enableHelpOnButton(helpButton, "prefemail", helpBroker.getHelpSet());
                	break;
                case 2: //proxy
                    helpBroker.setCurrentID("prefproxy");
                    helpBroker.enableHelpOnButton(helpButton, "prefproxy", helpBroker.getHelpSet());
                    break;
                case 3: //performance
                    // The ID must match the entry in the help set exactly as spelled.
                    helpBroker.setCurrentID("prefperfomance");
                    helpBroker.enableHelpOnButton(helpButton, "prefperfomance", helpBroker.getHelpSet());
                    break;
                case 4: //time range
                    helpBroker.setCurrentID("preftime");
                    helpBroker.enableHelpOnButton(helpButton, "preftime", helpBroker.getHelpSet());
                    break;
                
            }
        }
        catch (BadIDException ex)
        {
            // An ID missing from the help set is logged, not thrown, so switching tabs never fails
            // because of help.
            logger.log(Level.SEVERE, LocalizedStrings.format(messages, "help.itemnotfound"), ex);
        }

    }
    
    private void setProxyEnabled(boolean enable, boolean auth)
    {
        // Turning the proxy on restores the user and password rows according to the auth flag.
        // Turning it off disables them but keeps the auth box ticked.
        if (enable)
        {
            proxyPortField.setEnabled(true);
            proxyServerField.setEnabled(true);
            proxyPortLabel.setEnabled(true);
            proxyServerLabel.setEnabled(true); 
            proxyAuthCheck.setEnabled(true); 
            setProxyAuthEnabled(auth);
        }
        else
        {
            proxyPortField.setEnabled(false);
            proxyServerField.setEnabled(false);
            proxyPortLabel.setEnabled(false);
            proxyServerLabel.setEnabled(false); 
            proxyAuthCheck.setEnabled(false); 
            setProxyAuthEnabled(false);            
        }
    }

    private void setProxyAuthEnabled(boolean enable)
    {
        // Toggles the user and password fields together with their labels.
        if (enable)
        {
            proxyUserField.setEnabled(true);
            proxyPassField.setEnabled(true);
            proxyUserLabel.setEnabled(true);
            proxyPassLabel.setEnabled(true);
        }
        else
        {
            proxyUserField.setEnabled(false);
            proxyPassField.setEnabled(false);
            proxyUserLabel.setEnabled(false);
            proxyPassLabel.setEnabled(false);            
        }
    }
    
    private void setEmailAuthEnabled(boolean enable)
    {
    	// Same toggle for the email tab's user and password rows.
    	if (enable)
    	{
    		emailUserField.setEnabled(true);
    		emailPassField.setEnabled(true);
    		emailUserLabel.setEnabled(true);
    		emailPassLabel.setEnabled(true);
    	}
    	else
    	{
    		emailUserField.setEnabled(false);
    		emailPassField.setEnabled(false);
    		emailUserLabel.setEnabled(false);
    		emailPassLabel.setEnabled(false);
    	}
    }
    
    private void updateTimeRangeLabels(long start, long stop)
    {
        JulianDay today = new JulianDay();
        //absolute or relative
        if (start <= 0)
        {
            JulianDay d1 = new JulianDay(today.getJulianDay() + start);
            Date start_date = d1.toDate();
            timeRangeStartLabel.setText(messages.getString("pref.tab.timerangestart") + ": " +
                    DateFormat.getDateInstance().format(start_date));
        } else {
            // A positive start is shown as an absolute date, read from customStart, which is the
            // value the only caller passes as start.
            Date start_date2 = new JulianDay(customStart).toDate();
            timeRangeStartLabel.setText(messages.getString("pref.tab.timerangestart") + ": " +
                    DateFormat.getDateInstance().format(start_date2));
        }

        // A stop of 0 reads "Today", disables the stop button and ticks "Current Day". A nonzero
        // stop leaves the freshly built button enabled and the box unticked.
        if (stop == 0)
        {
            timeRangeStopLabel.setText(messages.getString("pref.tab.timerangestop") + ": Today ");
            stopDateButton.setEnabled(false);
            currentDayCheck.setSelected(true);
        } else {
            Date stop_date = new JulianDay(customStop).toDate();
            timeRangeStopLabel.setText(messages.getString("pref.tab.timerangestop") + ": " +
                    DateFormat.getDateInstance().format(stop_date));
        }
    }

    /**
     * Key listener that limits a field to digits and a maximum length. One instance is attached to
     * each field. keyPressed saves the text, keyTyped restores that text and blocks editing when
     * it rejects a key, and keyReleased re-enables editing and strips leading zeros.
     */
    static class NumericKeyFilter implements KeyListener{
        String lastText;
        JTextField field;
        int maxLength;
        
        NumericKeyFilter(JTextField field, int maxLength)
        {
            this.field = field;
            this.maxLength = maxLength;
        }
        
        public void keyPressed(KeyEvent e)
        {
            // The snapshot taken before each key, which keyTyped restores when it rejects a
            // character.
            lastText = field.getText();

        }

        public void keyReleased(KeyEvent e)
        {
            // Removes every leading zero, so typing "007" ends as "7" and a lone "0" becomes
            // empty.
            while (field.getText().startsWith("0"))
            {
                field.setText(field.getText().substring(1));
            }

            lastText = field.getText();
            // Re-enables the field after keyTyped made it non-editable to stop a rejected
            // character from being inserted.
            field.setEditable(true);
        }

        public void keyTyped(KeyEvent e)
        {
            char c = e.getKeyChar();

            if (!Character.isDigit(c))
            {
                // Backspace and delete are let through; any other non-digit restores the snapshot
                // and blocks the key.
                if ((c != '\b') && (c != 0x7f))
                {
                    field.setText(lastText);
                    field.setEditable(false);
                    return;
                }
            }
            
            // Only backspace is exempt from the length check. With maxLength 2, typing "3" into
            // "15" is rejected, unless part of the text is selected and will be replaced.
            if ((field.getText().length() >= maxLength) && (c != '\b'))
            {
                if (field.getSelectedText() == null)
                {
                    field.setText(lastText);
                    field.setEditable(false);
                    return;
                }
            }

        }

    };

    // Listeners for setting custom time range
    class CalendarOkListener implements ActionListener
    {
        /**
         * The picker, the date button that opened the popup, and the popup itself; the OK handler
         * needs all three to check, apply and close.
         */
        JCalendar calendarPicker;
        JButton button;
        JDialog dialog;
        
        CalendarOkListener(JDialog dialog, JCalendar calendarPicker, JButton button)
        {
            this.calendarPicker = calendarPicker;
            this.button = button;
            this.dialog = dialog;
        }

        /**
         * Converts the picked date to a julian day through its Gregorian year, month and day. The
         * month gets +1 because Calendar.MONTH counts from zero. An accepted date updates the
         * label and the range and hides the popup; a rejected one shows an error and keeps the
         * popup open.
         */
        public void actionPerformed(ActionEvent e)
        {
            Calendar calendar = calendarPicker.getCalendar();
            Date date = calendar.getTime();
            int day;
            int month;
            int year;

            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            gregorianCalendar.setTime(date);

            day = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
            month = gregorianCalendar.get(Calendar.MONTH);
            year = gregorianCalendar.get(Calendar.YEAR);
            
            JulianDay jd = new JulianDay(year, month+1, day);
            JulianDay todayJulianDate = new JulianDay();
            long currentDay = todayJulianDate.getJulianDay();
            
            if (button == startDateButton)
            {
                // The && checks bind tighter than the ||. A start is accepted when it is earlier
                // than an absolute stop, or earlier than today when the stop is 0. A start equal
                // to the stop is rejected.
                if ((jd.getJulianDay() < customStop) && (customStop != 0) || 
                        ((jd.getJulianDay() < currentDay) && customStop == 0))
                {
                    timeRangeStartLabel.setText(messages.getString("pref.tab.timerangestart") + ": " +
                            DateFormat.getDateInstance().format(date));
                    // Saving a picked start makes it absolute, replacing any relative offset.
                    customStart = jd.getJulianDay();
                    dialog.setVisible(false);
                }
                else
                {
                    JOptionPane.showMessageDialog(null, LocalizedStrings.format(messages, "pref.tab.timerange.warning.start"), "Error", JOptionPane.ERROR_MESSAGE );
                }
                
            } else {
                // must be stop date;
                // in the case of relative date, switch back to absolute.
                long start = customStart;
                long stop = jd.getJulianDay();
                // A relative start is converted to an absolute day first. For example, -7 becomes
                // today minus seven before it is compared with the chosen stop.
                if (customStart <= 0) {
                    // start range is relative to today
                    start = todayJulianDate.getJulianDay() + start;
                }

                // The stop must not be after today and must be strictly after the start. Picking
                // today stores today's absolute day, not 0.
                if ((stop <= currentDay) && (stop > start)) {

                    timeRangeStopLabel.setText(messages.getString("pref.tab.timerangestop") + ": " +
                            DateFormat.getDateInstance().format(date));
                    customStop = jd.getJulianDay();
                    dialog.setVisible(false);
                } else {
                    JOptionPane.showMessageDialog(null, LocalizedStrings.format(messages, "pref.tab.timerange.warning.stop"), "Error", JOptionPane.ERROR_MESSAGE );
                }
            }
        }
    }

    class CurrentDayListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // Ticking sets the stop to 0, so the range keeps ending on whatever day it is used.
            // Unticking pins the stop to today's julian day and re-enables the stop button.
            if (currentDayCheck.isSelected())
            {
                stopDateButton.setEnabled(false);
                timeRangeStopLabel.setText(messages.getString("pref.tab.timerangestop") + ": Today ");
                // set stop to zero
                customStop = 0;
            } else {
                stopDateButton.setEnabled(true);

                // updatelabel
                Date date = Calendar.getInstance().getTime();
                timeRangeStopLabel.setText(messages.getString("pref.tab.timerangestop") + ": " +
                        DateFormat.getDateInstance().format(date));
                // set stop
                JulianDay today = new JulianDay();
                customStop = today.getJulianDay();
            }
        }

    }

    class CloseDialogListener implements ActionListener
    {
        JDialog dialog;

        CloseDialogListener(JDialog dialog)
        {
            this.dialog = dialog;
        }

        public void actionPerformed(ActionEvent e)
        {
            // Cancel only hides the popup; the range fields keep their previous values.
            dialog.setVisible(false);
        }

    }

    class DatePickerListener implements ActionListener
    {
        JButton button;

        DatePickerListener(JButton button)
        {
            this.button = button;

        }

        public void actionPerformed(ActionEvent e)
        {
            GregorianCalendar gregorianCalendar;
            JulianDay currentDate = null;

            // The popup opens on the date the button currently stands for. A negative start is
            // first turned into today plus the offset.
            if (button == startDateButton)
            {
                if (customStart  < 0) {
                    JulianDay today = new JulianDay();
                    currentDate = new JulianDay(today.getJulianDay() + customStart);
                } else{
                    currentDate = new JulianDay(customStart);
                }
            } else {
                // The stop button is disabled whenever customStop is 0, so this branch normally
                // receives an absolute day.
                currentDate = new JulianDay(customStop);
            }
            gregorianCalendar = new GregorianCalendar();
            gregorianCalendar.setTime(currentDate.toDate());
            String currentTitle = messages.getString("pref.calendardialog.title");

            // The popup is modal and owned by the preferences dialog; closing the window disposes
            // it, while the buttons only hide it.
            JDialog dialog = new JDialog(PreferencesDialog.this.dialog, currentTitle, true);
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            JCalendar calendarPicker = new JCalendar(false);
            calendarPicker.setCalendar(gregorianCalendar);

            JPanel content = new JPanel(new GridBagLayout());
            UserInterface.getPaddingInsets();

            dialog.setContentPane(content);

            GridBagConstraints gridBagConstraints = new GridBagConstraints();

            JPanel buttonsPanel = new JPanel(new GridLayout(1, 2, 8, 8));
            JButton buttonOK = new JButton(messages.getString(("pref.dialog.ok")));
            // The OK listener receives the popup, the picker and the button, so it can check the
            // date against the right bound and close the popup.
            buttonOK.addActionListener(new CalendarOkListener(dialog, calendarPicker, button));
            buttonsPanel.add(buttonOK);

            JButton buttonCancel = new JButton(messages.getString(("pref.dialog.cancel")));
            buttonCancel.addActionListener(new CloseDialogListener(dialog));
            buttonsPanel.add(buttonCancel);

            // The buttons go in row 1 under the calendar, which takes row 0 across both columns.
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.weightx = 0;
            gridBagConstraints.anchor = GridBagConstraints.CENTER;
            gridBagConstraints.insets = new Insets(10, 10, 10, 10);
            content.add(buttonsPanel, gridBagConstraints);

            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.weightx = 1;
            gridBagConstraints.weighty = 1;
            gridBagConstraints.insets = new Insets(10, 10, 0, 10);
            gridBagConstraints.anchor = GridBagConstraints.CENTER;
            gridBagConstraints.fill = GridBagConstraints.CENTER;
            content.add(calendarPicker, gridBagConstraints);

            dialog.pack();
            dialog.setLocationRelativeTo(PreferencesDialog.this.dialog);
            dialog.show();
        }
    }

    /**
     * Class objects cached on first use by the lazy lookups throughout the file. They are static,
     * so all dialog instances share them. Each one picks a preferences node by its package.
     */
    static Class applicationClass;
    static Class dataGathererClass;
    static Class userInterfaceClass;
    static Class reporterClass;
    /**
     * Loads a class by name, turning the checked ClassNotFoundException into a
     * NoClassDefFoundError, so a missing class aborts the calling load or save with an Error.
     */
    static Class classForName(String className)
    {
	try
        {
            return Class.forName(className);
	}
	catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
