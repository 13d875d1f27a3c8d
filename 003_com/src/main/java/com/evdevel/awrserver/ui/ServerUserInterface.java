/*
 * A Swing window that loads the AWR server configuration from a data folder and lets the user edit
 * the data folder, port, log level and a list of allow/disallow rules, then saves it and restarts
 * the service. The constructor builds the widgets, picks the data folder and calls ReadConfigFile,
 * which loads or creates server.xml and copies its values into the widgets. Save copies the widget
 * values back into the one shared ServerConfig through UpdateServerConfig and writes it. On
 * Windows it then restarts the service on a background thread while the inputs are disabled. The
 * service log file is tailed into the messages area through the LogMessageSink methods, and
 * closing the window always goes through DoClose, which checks for unsaved changes.
 */
package com.evdevel.awrserver.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awrserver.server.ServerConfig;
import com.evdevel.awrserver.server.ServerServiceException;
import com.evdevel.awrserver.server.ServerXmlConfigException;
import com.evdevel.ui.JCombo;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Configuration window for the AWR server.
 */
public class ServerUserInterface extends JFrame {

   private JTextField mDataFolder; // Folder with the server configuration file.

   private JButton mBrowseForDataFolder;
   private JTextField mPort;
   private JComboBox mLevel;
   private JButton mAddRule;
   private JButton mRemoveRule;

   private JButton mSave;
   private JButton mClose;

   /**
    * Package class whose system preference node stores the data folder path;
    * CheckForUserDataFolder also reads its user node.
    */
   private Class mInstanceClass;
   /**
    * Preference key under which Save stores the data folder on Windows and from which the
    * constructor reads it.
    */
   private String mDataFolderPref;
   /**
    * Folder the current configuration was loaded from; it is used for the log file path and error
    * messages, and changes only when browsing loads a new server.xml.
    */
   private String mDataFolderLocation;

   private JList mRuleList;

   /**
    * The one configuration object edited by this window; browsing copies a new file into it with
    * copyFrom instead of replacing the reference.
    */
   private ServerConfig mServerConfiguration;

   /**
    * Rule strings shown in mRuleList; add and remove change this vector, and UpdateServerConfig
    * copies it into the configuration.
    */
   private Vector mRulesDataModel;

   private AddRuleDialog mAddRuleDialog;

   /**
    * Alias of this frame, used as the dialog parent inside anonymous listeners where this refers
    * to the listener.
    */
   private JFrame mFrame = this;

   private int mDefaultServerPort;
   /**
    * Fixed data folder from the constructor; when non-null, browsing is disabled and Save does not
    * store the path.
    */
   private String mDataFolderStr;
   private LogMessagesDisplay mServerMessage; // The text area for log messages.

   private JCheckBox mAutoStart; // The autostart checkbox
   private int mApplicationType;

   private ServiceController mServerServiceControl;

   private JTabbedPane mTabs;

   /**
    * Background thread that runs RestartService so the event thread is not blocked while the
    * service stops and starts.
    */
   private Thread mRestartThread;

   /**
    * Tails serverservice.log of the data folder into mServerMessage.
    */
   private FileTailer mLogFileTail;
   private Preferences mPreferences;

   /**
    * Autostart setting as of the last save; IsChanged compares the checkbox with it. It starts
    * true to match the checkbox, which starts selected.
    */
   private boolean mCurrentServiceStatus;

   public static final int kLicenseOk = 0;
   public static final int kLicenseInvalid = 1;
   public static final int kLicenseFailedToConnectToServer = 2;

   private static final ResourceBundle mStrBundle = AbstractApplication.getResourceBundle();

   /**
    * @param dataFolderStr Fixed data folder path. If specified, it is used instead of the stored preference and browsing is disabled.
    * @param instanceClass The class whose package node holds the stored preferences.
    * @param applicationType The application type, passed to the service controller.
    * @param dataFolderPref The preferences key of the data folder.
    * @param defaultDataFolder The data folder used when no preference is stored.
    * @param defaultServerPort The port used when a default configuration is created.
    */
   public ServerUserInterface(
      String dataFolderStr,
      Class instanceClass,
      int applicationType,
      String dataFolderPref,
      String defaultDataFolder,
      int defaultServerPort
   ){
      // The window title is formatted from the server.ui.title pattern with the application title
      // as its argument.
      super(LocalizedStrings.format(mStrBundle, "server.ui.title", LocalizedStrings.getString(mStrBundle, "mf.title")));

      // Closing is routed to DoClose. Together with DO_NOTHING_ON_CLOSE below, the frame stays
      // open unless DoClose hides it or exits.
      this.addWindowListener(new WindowListener(){
         public void windowActivated(WindowEvent e) { }
         public void windowClosed(WindowEvent e) { }
         public void windowClosing(WindowEvent e) { ServerUserInterface.this.DoClose(); }
         public void windowDeactivated(WindowEvent e) { }
         public void windowDeiconified(WindowEvent e) { }
         public void windowIconified(WindowEvent e) { }
         public void windowOpened(WindowEvent e) { }
      });

      mDefaultServerPort = defaultServerPort;
      mDataFolderStr = dataFolderStr;
      this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
      mInstanceClass = instanceClass;
      mApplicationType = applicationType;
      mDataFolderPref = dataFolderPref;
      // The system node is used, not the user node, so the path is shared by all users of the
      // machine.
      mPreferences = Preferences.systemNodeForPackage(mInstanceClass);

      mAddRuleDialog = new AddRuleDialog();

      // Must run before ReadConfigFile, whose RefreshSeverConfigUI writes into these widgets, and
      // before the FileTailer is created, which needs mServerMessage.
      BuildContentPanel();

      // A fixed folder wins over the stored preference, and defaultDataFolder is used only when no
      // preference is stored.
      if(mDataFolderStr != null) mDataFolderLocation = mDataFolderStr;
      else mDataFolderLocation = mPreferences.get(mDataFolderPref, defaultDataFolder);

      mServerConfiguration = ReadConfigFile(mDataFolderLocation);

      // ReadConfigFile has already shown the error dialog, so the application just exits with
      // status 1.
      if(mServerConfiguration == null) AbstractApplication.Exit(1);

      // The tail starts on the log of the initial folder; RestartService switches it when
      // mDataFolderLocation has changed since.
      mLogFileTail = new FileTailer(
         mDataFolderLocation + File.separator + "serverservice.log", mServerMessage

      );

      mServerServiceControl = ServiceController.getInstance(mApplicationType, mStrBundle);

      int width = 600, height = 400;
      this.setSize(width, height);
      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      // Centres the window; on a 1920x1080 screen it is placed at (1920-600)/2 = 660 and
      // (1080-400)/2 = 340.
      this.setLocation((d.width - width) / 2, (d.height - height) / 2);

   }

   /**
    * Load configuration file from data folder
    *
    * @param configFileStr path of the data folder
    * @postcondition UI is updated with loaded items
    * @return server configuration if ok, null if an error occurred
    */
   private ServerConfig ReadConfigFile(String configFileStr){
      // Binds the configuration to the file server.xml inside the given folder; nothing is read
      // until load or createDefault runs.
      ServerConfig serverConfig = ServerConfig.getInstance(configFileStr, "server.xml");

      String ip = null;

      // The local host address is only used as the host of a newly created default configuration,
      // so it is looked up, and a lookup failure aborts, only when no file exists yet.
      if(!serverConfig.configFileExists()){
         try{ ip = InetAddress.getLocalHost().getHostAddress(); }

         catch(UnknownHostException e){
            HandleError(
               "server.config.error",
               "server.config.load.error",
               new String[]{ configFileStr, e.getMessage() }
            );

            return null;
         }
      }

      try{
         // A missing file gets a default configuration with the local address as host, the
         // constructor's default port and log level INFO; otherwise the existing file is parsed.
         if(!serverConfig.configFileExists())
            // Create a default configuration
            serverConfig.createDefault(ip != null ? ip : "localhost", mDefaultServerPort, "INFO");
         else serverConfig.load();
      }

      catch(ServerXmlConfigException e){
         HandleError(
            "server.config.error",
            "server.config.load.error",
            new String[]{ configFileStr, e.getMessage() }
         );

         return null;
      }

      // Widgets are refreshed only on success, so after a failure they keep the values of the
      // previous configuration.
      RefreshSeverConfigUI(serverConfig);

      return serverConfig;
   }

   /**
    * Refresh the data and input components with the configuration parameters.
    *
    * @param serverConfig The server configuration.
    */

   private void RefreshSeverConfigUI(ServerConfig serverConfig){
      mDataFolder.setText(serverConfig.getBaseDir());
      // Copies the rules into a new Vector, so list edits reach the configuration only when
      // UpdateServerConfig copies them back.
      mRulesDataModel = new Vector(serverConfig.getRules());
      mRuleList.setListData(mRulesDataModel);
      mPort.setText(serverConfig.getPort() + "");

      try{
         // Level.parse accepts a name such as "WARNING" or a number such as "900"; an unknown
         // string throws and is handled below.
         Level logLevel = Level.parse(serverConfig.getLogLevel());
         mLevel.setSelectedItem(logLevel);
      }

      catch(Exception e){
         // Fall back to INFO when the stored level cannot be parsed
         mLevel.setSelectedItem(Level.INFO);
      }
   }

   /** Build the content panel
    *
    * @postcondition all form elements are rendered with suitable parameters
    */

   private void BuildContentPanel(){
      GridBagConstraints gridBagConstraints;

      // Selects the checkbox label key, for example server.service.auto.win on Windows.
      String autoName = OsDetector.isWindows() ? "win" : "unix";
      mAutoStart = new JCheckBox(LocalizedStrings.getString(mStrBundle, "server.service.auto." + autoName));
      mAutoStart.setSelected(true);
      mCurrentServiceStatus = true;

      // Outside Windows the checkbox stays selected and hidden, because Save does not restart the
      // service there.
      if(!OsDetector.isWindows()) mAutoStart.setVisible(false);
      mTabs = new JTabbedPane();
      mServerMessage = new LogMessagesDisplay();
      final JPanel contentPanel = (JPanel)this.getContentPane();
      JPanel mainPanel = new JPanel();
      mDataFolder = new JTextField();
      // Read-only; the path changes only through the browse button or CheckForUserDataFolder.
      mDataFolder.setEditable(false);

      mBrowseForDataFolder = new JButton(LocalizedStrings.getString(mStrBundle, "server.ui.browse"));
      // A fixed data folder can't be browsed away from.
      if(mDataFolderStr != null) mBrowseForDataFolder.setEnabled(false);

      mPort = new JTextField(6);
      mLevel = new JCombo();

      // The combo holds Level objects; UpdateServerConfig stores the selected one's toString, such
      // as "INFO".
      mLevel.addItem(Level.FINEST);
      mLevel.addItem(Level.FINER);
      mLevel.addItem(Level.FINE);
      mLevel.addItem(Level.INFO);
      mLevel.addItem(Level.CONFIG);
      mLevel.addItem(Level.WARNING);
      mLevel.addItem(Level.SEVERE);
      mLevel.addItem(Level.OFF);

      mRuleList = new JList();
      // Colours rule entries by their prefix; see CellRenderer.
      mRuleList.setCellRenderer(new CellRenderer());

      mSave = new JButton(LocalizedStrings.getString(mStrBundle, "server.ui.s.e"));
      mClose = new JButton(LocalizedStrings.getString(mStrBundle, "server.ui.i.e"));
      mAddRule = new JButton(LocalizedStrings.getString(mStrBundle, "server.ui.addrule"));
      mRemoveRule = new JButton(LocalizedStrings.getString(mStrBundle, "server.ui.remrule"));

      mSave.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent actionEvent){ Save(); }
      });

      mClose.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent actionEvent){ ServerUserInterface.this.DoClose(); }
      });

      mBrowseForDataFolder.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent actionEvent){
            // The old path is kept so it can be compared with the selection and restored if the
            // new configuration fails to load.
            final String oldFolder = mDataFolder.getText();
            JFileChooser fc = new JFileChooser(oldFolder);
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setFileHidingEnabled(true);

            // Only Cancel returns here; any other result goes on to the null and directory checks
            // below.
            if(fc.showOpenDialog(mFrame) == JFileChooser.CANCEL_OPTION) return;

            File selectedDir = fc.getSelectedFile();

            if(selectedDir != null && selectedDir.isDirectory()){
               boolean valid = true;

               // The selection is rejected when FileUtils.isSubdirectoryOf holds for the selected
               // path against the current folder text.
               if(
                  FileUtils.isSubdirectoryOf(selectedDir.getPath(), mDataFolder.getText())
               ) valid = false;

               if(!valid){
                  JOptionPane.showMessageDialog(
                     mFrame,
                     LocalizedStrings.getString(mStrBundle, "server.ui.df.invalid"),
                     LocalizedStrings.getString(mStrBundle, "warning"),
                     JOptionPane.WARNING_MESSAGE
                  );

                  return;
               }

               // The text field is updated before loading, so ReadConfigFile and the restore path
               // below both see the new value.
               mDataFolder.setText(selectedDir.getPath());

               // The configuration is reloaded only for a different folder that already has a
               // server.xml; any other folder just changes the text, which Save later writes as
               // the base directory.
               if(!oldFolder.equals(mDataFolder.getText()))
                  if(new File(mDataFolder.getText(), "server.xml").exists()){
                     // On success ReadConfigFile overwrites every widget from the new file, so
                     // unsaved edits in the window are lost.
                     ServerConfig newConfig = ReadConfigFile(mDataFolder.getText());

                     if(newConfig != null){
                        mDataFolderLocation = mDataFolder.getText();
                        // Copies into the existing object rather than replacing it, so
                        // mServerConfiguration keeps referring to the same instance.
                        mServerConfiguration.copyFrom(newConfig);
                     }

                     else mDataFolder.setText(oldFolder);
                  }
            }
         }
      });

      JPanel dataFolderPanel = new JPanel(new BorderLayout(3, 3));
      dataFolderPanel.add(new JLabel(LocalizedStrings.getString(mStrBundle, "server.ui.df.location")), BorderLayout.WEST);
      dataFolderPanel.add(mBrowseForDataFolder, BorderLayout.EAST);
      dataFolderPanel.add(mDataFolder, BorderLayout.CENTER);

      JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      topPanel.add(new JLabel(LocalizedStrings.getString(mStrBundle, "server.ui.port")));
      topPanel.add(javax.swing.Box.createHorizontalStrut(3));
      topPanel.add(mPort);
      topPanel.add(javax.swing.Box.createHorizontalStrut(6));
      topPanel.add(javax.swing.Box.createHorizontalStrut(6));
      topPanel.add(new JLabel(LocalizedStrings.getString(mStrBundle, "server.ui.loglevel")));
      topPanel.add(javax.swing.Box.createHorizontalStrut(3));
      topPanel.add(mLevel);

      JPanel ruleListPanel = new JPanel(new BorderLayout(3, 3));
      ruleListPanel.add(new JScrollPane(mRuleList), BorderLayout.CENTER);
      // The rule buttons are stacked in column 0 of a grid bag; the reused constraints object is
      // fine because GridBagLayout copies constraints when a component is added.
      JPanel ruleButtonPanel = new JPanel(new GridBagLayout());
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(0, 0, 3, 0);
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      ruleButtonPanel.add(
         mAddRule,
         gridBagConstraints
      );

      gridBagConstraints.gridy++;
      ruleButtonPanel.add(
         mRemoveRule,
         gridBagConstraints
      );

      gridBagConstraints.gridy++;
      // A glue cell in the last row takes all spare height, keeping the two buttons at the top.
      gridBagConstraints.weighty = 1.0;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      ruleButtonPanel.add(javax.swing.Box.createGlue(), gridBagConstraints);
      ruleListPanel.add(ruleButtonPanel, BorderLayout.EAST);

      mAddRule.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent actionEvent){ AddRule(); }
      });

      mRemoveRule.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent actionEvent){ RemoveRule(); }
      });

      JPanel generalPanel = new JPanel(new BorderLayout(3, 3));
      generalPanel.add(dataFolderPanel, BorderLayout.NORTH);
      generalPanel.add(topPanel, BorderLayout.SOUTH);
      JPanel buttonPanel = new JPanel(new FlowLayout());
      buttonPanel.add(mSave);
      buttonPanel.add(mClose);
      mainPanel.setLayout(new BorderLayout(3, 3));
      mainPanel.add(generalPanel, BorderLayout.NORTH);
      JPanel messagesPanel = new JPanel(new BorderLayout());
      messagesPanel.add(new JScrollPane(mServerMessage), BorderLayout.CENTER);
      messagesPanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(mStrBundle, "server.mess")));
      mainPanel.add(messagesPanel, BorderLayout.CENTER);
      mServerMessage.setEditable(false);
      contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      contentPanel.setLayout(new BorderLayout());
      JPanel bottomPanel = new JPanel(new BorderLayout(3,3));
      bottomPanel.add(mAutoStart, BorderLayout.NORTH);
      bottomPanel.add(buttonPanel, BorderLayout.SOUTH);
      contentPanel.add(bottomPanel, BorderLayout.SOUTH); // Add the buttons to the frame
      // The General tab is added first, so it gets index 0, which UpdateServerMessages selects to
      // show messages.
      contentPanel.add(mTabs, java.awt.BorderLayout.CENTER);
      mTabs.add(mainPanel, LocalizedStrings.getString(mStrBundle, "server.config.gen"));
      mTabs.add(ruleListPanel, LocalizedStrings.getString(mStrBundle, "server.config.rules"));
   }

   private void AddRule(){ mAddRuleDialog.Show(); }

   /**
    * Each selected value is removed by equals, and Vector.remove removes the first match; in [A,
    * B, A], choosing the last A removes the first one, which has the same text.
    */
   private void RemoveRule(){
      final Object[] selected = mRuleList.getSelectedValues();

      for(int i = 0; i < selected.length; i++)
         mRulesDataModel.remove( selected[ i ] );

      // The list is reset from the changed vector so the display matches the model.
      mRuleList.setListData( mRulesDataModel );
      mRuleList.updateUI();
   }

   /** Update the server config with the data in the calling form.
    */

   private boolean UpdateServerConfig(){
      // setPortString validates the text; on failure the level and rules are not copied and
      // callers abort their save or close.
      try{ mServerConfiguration.setPortString( mPort.getText() ); }

      catch( ServerXmlConfigException e ){
         HandleError(
            "server.config.error",
            "server.config.update.error",
            new String[]{ e.getMessage() }
         );
         return false;
      }

      // Level.toString gives the level name, for example "WARNING".
      mServerConfiguration.setLogLevel( mLevel.getSelectedItem().toString() );
      // A copy is stored, so later edits to the list don't change the configuration until the next
      // update.
      mServerConfiguration.setRules( new Vector(mRulesDataModel) );
      return true;
   }

   private void SaveDataFolderTextFile(final String contents) {
	   // Application type 0 selects one file name and any other type selects the other.
	   final boolean isAwr = AbstractApplication.GetApplicationType() == 0;
	   final File tmpFile = new File("/tmp", isAwr ?
			   ".awrdatafolder.txt" :
				   ".almawrdatafolder.txt");
	   try {
		    // Deletes an existing file first, or a link whose canonical and absolute forms
		    // differ, then creates a new file that must not already exist.
		    if (tmpFile.exists() || !tmpFile.getCanonicalFile().equals(tmpFile.getAbsoluteFile())) {
		    	tmpFile.delete();
		    }
		    // Files.createFile throws if the path still exists, for instance when the delete
		    // failed; that IOException is caught below.
		    Files.createFile(tmpFile.toPath());
		    FileUtils.writeString(tmpFile.getAbsolutePath(), contents.trim());
			// Mode 644 lets the owner read and write and everyone else only read.
			FileUtils.chmod(tmpFile, "644");
		} catch (IOException e) {
			// A failure is only logged; Save goes on to write the configuration.
			AbstractApplication.log(Level.INFO, "Cannot write file content " + tmpFile.getAbsolutePath(), e);
		}
   }

   /**
    * Save configuration on GUI and restart the service.

    * If dataFolder is fixed by parameter, its path isn't stored.
    * On Windows it is stored in the preferences, elsewhere in a file under /tmp.
    */

   public void Save(){
      // An invalid port aborts before anything is stored or written.
      if(!UpdateServerConfig()) return;
      // The autostart baseline is updated before the configuration is written, so a later
      // IsChanged sees the checkbox as saved.
      mCurrentServiceStatus = mAutoStart.isSelected();

      // The folder path is stored only when it is not fixed by the constructor argument.
      if(mDataFolderStr == null){
    	  if (OsDetector.isWindows()) {
    		  mPreferences.put(mDataFolderPref, mDataFolder.getText());
    	  } else {
    		  SaveDataFolderTextFile(mDataFolder.getText());
    	  }
      }
      // The base directory is written only while browsing is enabled, which is false for a fixed
      // folder.
      if(mBrowseForDataFolder.isEnabled()) mServerConfiguration.setBaseDir(mDataFolder.getText());

      try{ mServerConfiguration.save(); }
      catch(ServerXmlConfigException e){
         // The error names mDataFolderLocation, the folder the configuration was loaded from,
         // which may differ from the text field.
         HandleError(
            "server.config.error",
            "server.config.save.error",
            new String[]{mDataFolderLocation, e.getMessage()}
         );

         return;
      }

      // Outside Windows the user is asked to restart the service manually
      if(!OsDetector.isWindows()){
         String messageKey = OsDetector.isMac() ? "mac.restart.message" : "unix.restart.message";
         JOptionPane.showMessageDialog(this,
            LocalizedStrings.getString(mStrBundle, messageKey),
            LocalizedStrings.getString(mStrBundle, "mac.restart.title"),
            JOptionPane.INFORMATION_MESSAGE);

         return;
      }

      // Disables every input, Close included, so no second save or close can start during the
      // restart.
      SetUIEnabled(false);
      // Replacing the text with an empty string clears earlier messages before the restart output
      // arrives.
      UpdateServerMessages("", false);

      mRestartThread = new Thread(){ public void run(){
         ServerServiceException resultException = null;

         try{ RestartService(); }
         catch(ServerServiceException e){ resultException = e; }
         finally{
            // The exception is copied into a final local so the Runnable below can read it.
            final ServerServiceException exceptionPointer = resultException;

            // The inputs are re-enabled on the event thread whether or not the restart failed, and
            // a failure is then reported in a dialog.
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  ServerUserInterface.this.SetUIEnabled(true);

                  if(exceptionPointer != null) HandleError(
                     "svc.ctrl.error",
                     "svc.ctrl.restart.error",
                     new String[]{exceptionPointer.getMessage()}
                  );
               }
            });
         }
      }};

      mRestartThread.start();
   }

   /**
    * Shows a localized error message.
    *
    * @param titleKey resource key of the title
    * @param messageKey resource key of the message
    * @param messageArg arguments formatted into the message
    */
   private void HandleError(String titleKey, String messageKey, String[] messageArg){
      String title = LocalizedStrings.getString(mStrBundle, titleKey);
      // The arguments are formatted into the localized message pattern.
      String message = LocalizedStrings.format(mStrBundle, messageKey, messageArg);
      JOptionPane.showMessageDialog(this.mFrame, message, title, JOptionPane.ERROR_MESSAGE);
   }

   /**
    * Enables or disables the input components.
    */

   private void SetUIEnabled(boolean enabled){
      mAutoStart.setEnabled(enabled);
      mBrowseForDataFolder.setEnabled(enabled);
      // The port field is made read-only rather than disabled.
      mPort.setEditable(enabled);
      mLevel.setEnabled(enabled);
      mSave.setEnabled(enabled);
      mClose.setEnabled(enabled);
      mAddRule.setEnabled(enabled);
      mRemoveRule.setEnabled(enabled);
   }

   /**
    * Shows text in the messages area and selects the first tab.
    *
    * @param message the text to show
    * @param append whether to append the text or replace the current text
    */

   private void UpdateServerMessages(String message, boolean append){
      // Switches to the General tab so the messages area is visible.
      if(mTabs.getSelectedIndex() != 0) mTabs.setSelectedIndex(0);
      // When appending, the caret moves to the end of the text (text of 10 chars plus "abc" puts
      // it at 13); when replacing, it goes to 0.
      int position = 0;

      if(append){
         mServerMessage.append(message);
         position = mServerMessage.getText().length();
      }

      else mServerMessage.setText(message);

      mServerMessage.setCaretPosition(position);
   }

   /**
    * Runs on mRestartThread, not the event thread; a thrown exception is shown by Save's
    * invokeLater block.
    */
   private void RestartService() throws ServerServiceException {
      // The tail is stopped if running and started again on the same path, so it is active while
      // the service stops.
      if(mLogFileTail.isRunning()) mLogFileTail.stop();
      mLogFileTail.start(mLogFileTail.getPath());
      mServerServiceControl.stop();

      // Code 4 reports a service that did not stop, and the remaining steps are skipped.
      if(!mServerServiceControl.isStopped())
         throw new ServerServiceException(
            LocalizedStrings.getString(mStrBundle, "svc.ctrl.not.stopped"), 4
         );

      String logFilePath = mDataFolderLocation + File.separator + "serverservice.log";
      // The tail moves only if the data folder changed after it was started, for example from
      // /a/serverservice.log to /b/serverservice.log.
      boolean file = !logFilePath.equals(mLogFileTail.getPath());

      if(file){
         mLogFileTail.stop();
         mLogFileTail.start(logFilePath);
      }

      // The autostart choice is applied before starting, so it holds for this start.
      mServerServiceControl.setAutoStart(mAutoStart.isSelected());
      mServerServiceControl.start();

      // Code 5 reports a service that is not running after start.
      if(!mServerServiceControl.isRunning())
         throw new ServerServiceException(
            LocalizedStrings.getString(mStrBundle, "svc.ctrl.not.running"), 5
         );
   }

   /**
    * Whether the user has made any changes to the serverwide configuration.
    */

   private boolean IsChanged(){
      // Callers must run UpdateServerConfig first so that hasChanges sees the current widget
      // values.
      return mServerConfiguration.hasChanges()
         || mAutoStart.isSelected() != mCurrentServiceStatus;
   }

   /**
    * Offers the data folder found in the user preferences when no server data folder is stored.
    */

   private void CheckForUserDataFolder(){
      // Does nothing when the system preferences already hold a ServerDataDir entry.
      if(mPreferences.get("ServerDataDir", null) != null) return;

      // The path is read from the data key of the user preference node of the same package.
      String oldPref = Preferences.userNodeForPackage(mInstanceClass).get("data", null);

      if(oldPref == null) return;

      String message = LocalizedStrings.format(
         mStrBundle,
         "server.found.user.df",
         LocalizedStrings.getString(mStrBundle, "mf.title"),
         oldPref
      );

      int result = JOptionPane.showConfirmDialog(
         this,
         message,
         LocalizedStrings.getString(mStrBundle, "server.info"),
         JOptionPane.YES_NO_OPTION,
         JOptionPane.INFORMATION_MESSAGE
      );

      // JOptionPane.OK_OPTION and YES_OPTION are both 0, so this accepts Yes.
      if(result != JOptionPane.OK_OPTION) return;
      // Only the text field is set; no configuration is loaded from it, and Save stores it as the
      // data folder.
      mDataFolder.setText(oldPref);
   }

   @Override
   public void setVisible(boolean visible){
      super.setVisible(visible);
      // The offer is made each time the frame is shown, after it is visible so the dialog has a
      // parent on screen.
      if(visible) CheckForUserDataFolder();
   }

   /**
    * Handle the event that program is to close, probably by the user.
    */

   private void DoClose(){
      // Copies widget values into the configuration first, so IsChanged sees them; an invalid port
      // keeps the window open.
      if(!UpdateServerConfig()) return;

      if(!IsChanged()){
          setVisible(false);
          // Unchanged configuration: hide and exit with status 0.
          AbstractApplication.Exit(0);
      }

      else{
         String dataDirs = LocalizedStrings.getString(mStrBundle, "server.changed");

         String appName = LocalizedStrings.getString(mStrBundle, "warning");

         int result = JOptionPane.showConfirmDialog(
            this,
            dataDirs,
            appName,
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
         );

         // Choosing Yes saves but does not exit; the window stays open, and on Windows the restart
         // then runs.
         if(result == JOptionPane.YES_OPTION) Save();
         else{
            // Choosing No discards the changes and exits with status 0.
            setVisible(false);
            AbstractApplication.Exit(0);
         }
      }
   }

   /**
    * The text area for the log messages of the server.
    */

   private class LogMessagesDisplay extends JTextArea implements LogMessageSink {
      private boolean mNeedsClear = false;

      /**
       * Updates the messages area if a clear is pending.
       */

      public void Clear(){
         if(!mNeedsClear) return;
         mNeedsClear = false;

         // The pending flag is reset before the update is queued on the event thread.
         SwingUtilities.invokeLater(new Runnable(){ public void run(){
            ServerUserInterface.this.UpdateServerMessages("", true);
         }});
      }

      /**
       * Appends a message to the messages area on the UI thread.
       *
       * @param message The message to display.
       */

      public void Print(final String message){
         // The update is queued on the event thread, so Print can be called from any thread.
         SwingUtilities.invokeLater(new Runnable(){ public void run(){
            ServerUserInterface.this.UpdateServerMessages(message, true);
         }});
      }

      public boolean NeedsClear(){ return false; }
   }

   /**
    * Any item beginning with "ALLOW" colored green,
    * other entries colored red.
    */

   static class CellRenderer extends DefaultListCellRenderer {
      @Override
      public Component getListCellRendererComponent(
         JList list,
         Object value,
         int index,
         boolean isSelected,
         boolean cellHasFocus
      ){

         // The superclass sets the text and the selection colours; only the foreground of
         // unselected rows is changed below.
         Component label = super.getListCellRendererComponent(
            list, value, index, isSelected, cellHasFocus
         );

         if(value != null && !isSelected) { // don't override for selected nodes
            if( value.toString().startsWith("ALLOW") )
               setForeground(Color.GREEN.darker());

            else setForeground(Color.RED.darker());
         }

         return label;
      }
   }

   /**
    * Dialog for adding an allow or disallow rule.
    */

   class AddRuleDialog
      extends EscapeDialog
   {
      private JRadioButton mAllow, mDisallow;
      private JTextField mRule;
      private JButton mOk, mCancel;

      public AddRuleDialog(){
         // The dialog is modal, so Show blocks until Ok or Cancel hides it.
         super(
            ServerUserInterface.this,
            LocalizedStrings.getString(ServerUserInterface.mStrBundle, "server.ui.addrule.title"),
            true
         );

         mAllow = new JRadioButton(
            LocalizedStrings.getString(ServerUserInterface.mStrBundle, "server.ui.allow")
         );

         mDisallow = new JRadioButton(
            LocalizedStrings.getString(
               ServerUserInterface.mStrBundle, "server.ui.disallow"
            )
         );

         // The button group keeps exactly one choice, and Allow is selected by default.
         ButtonGroup bg = new ButtonGroup();
         bg.add(mAllow);
         bg.add(mDisallow);
         mAllow.setSelected( true );
         mOk = new JButton(
            LocalizedStrings.getString(ServerUserInterface.mStrBundle, "server.ui.ok")
         );

         mCancel = new JButton(
            LocalizedStrings.getString(ServerUserInterface.mStrBundle, "server.ui.cancel")
         );

         mOk.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){ Ok(); }
         });

         mCancel.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){ Cancel(); } });

         mRule = new JTextField();
         JPanel contentPanel = (JPanel)this.getContentPane();
         contentPanel.setLayout(new BorderLayout(3, 3));
         contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
         JPanel radioPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
         radioPanel.add(mAllow);
         radioPanel.add(
            javax.swing.Box.createHorizontalStrut(3)
         );
         radioPanel.add(mDisallow);
         JPanel multiPanel = new JPanel(new BorderLayout(3, 3));
         multiPanel.add(
            new JLabel(
               LocalizedStrings.getString(ServerUserInterface.mStrBundle, "server.ui.addrule.desc")
            ),
            BorderLayout.NORTH
         );
         multiPanel.add(mRule, BorderLayout.CENTER);
         multiPanel.add(radioPanel, BorderLayout.SOUTH);
         contentPanel.add(multiPanel, BorderLayout.NORTH);
         JPanel buttonPanel = new JPanel(new FlowLayout());
         buttonPanel.add(mOk);
         buttonPanel.add(mCancel);
         // With no constraint, BorderLayout puts the buttons in the centre area below the inputs.
         contentPanel.add(buttonPanel);
         this.setSize(400, 230);
         this.setLocationRelativeTo( ServerUserInterface.this );
      }

      public void Ok(){
         // The dialog is hidden first, so an error dialog below appears over the main window.
         this.setVisible(false);
         String rule = mRule.getText().trim();

          // Empty or all-whitespace input adds nothing.
          if(rule.length() > 0){
             String allow = mAllow.isSelected() ? "ALLOW" : "DISALLOW";
             // For example, "10.0.0.*" with Disallow becomes "DISALLOW 10.0.0.*".
             String completeRule = allow + " " + rule;

             try{
                // parseIpRule validates the rule; when it throws, nothing is added to the list.
                mServerConfiguration.parseIpRule(completeRule);
                mRulesDataModel.add(completeRule);
                mRuleList.setListData(mRulesDataModel);
                mRuleList.updateUI();
             }

             catch(ServerXmlConfigException e){
                HandleError(
                   "server.config.error",
                   "server.config.update.error",
                   new String[]{e.getMessage()}
                );

                return;
             }
          }
      }

      public void Cancel(){ this.setVisible(false); }

      public void Show(){
         // Only the text is cleared; the allow or disallow choice keeps its last value.
         mRule.setText("");
         this.setVisible(true);
      }
   }
}
