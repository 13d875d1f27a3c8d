/*
 * Builds and runs the application tab of a Swing preferences dialog, covering the data source (a
 * local data folder or a remote server), the reports path, startup and assistant switches, the
 * look and feel, chart exclusion, four rank colours with a foreground or background mode, and the
 * referrer quality ratio method. The constructor builds the controls through buildContent, and
 * LoadSets copies stored values into them. Validate checks the chosen folder or server and sets
 * dataFolderChanged, then SaveSets writes everything back through applyLocalSettings or
 * applyRemoteSettings. The caller reads the change flags afterwards. The two source radio buttons
 * swap the folder panel and the proxy panel inside switchPanel.
 */
package com.evdevel.linkmanager.prefs;

import com.evdevel.AbstractApplication;
import com.evdevel.TaggedValue;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.ApplicationStorage;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.Message;
import com.evdevel.util.FileUtils;
import com.evdevel.util.prefs.BasePrefsOption;
import com.evdevel.util.prefs.PreferencesDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ApplicationOption extends BasePrefsOption {

   /**
    * Storage keys shared by LoadSets and the save paths, so a key that is renamed here changes
    * where both read and write.
    */
   public static final String alphaChannelPercentKey = "AlphaChannelPercent";
   public static final String excludeZeroKey = "ExcludeZero";
   public static final String referrerQualityMethodKey = "ReferrerQualityRationMethod";
   /**
    * saveQualityRatio writes the literals 1 and 2, which match these two constants, so the values
    * must stay in step.
    */
   public static final int prRatioMethod = 1;
   public static final int alexaRatioMethod = 2;
   /**
    * Used as the fallback in LoadSets when no ratio method is stored yet, which preselects the
    * first ratio radio.
    */
   public static final int defaultRatioMethod = prRatioMethod;
   public static final int defaultRankLimit = 20;
   /**
    * Set by Validate: in local mode it is true when the folder text differs from the current
    * folder, and in remote mode it is true when the server differs. It decides which of the two
    * paths applyLocalSettings takes.
    */
   private boolean dataFolderChanged = false;
   /**
    * Computed in SaveSets, forced to true after a successful folder switch, and cleared only
    * through ResetProjectLocationChanged.
    */
   private boolean projectLocationChanged = false;
   /**
    * True when the stored zero-exclusion flag differed from the checkbox at save time. Callers
    * read it through GetSearchEnginesOptionsChanged.
    */
   private boolean searchEnginesOptionsChanged = false;
   private boolean qualityRatioChanged = false;
   /**
    * Cleared by LoadSets and set by either apply method, so it reports whether the last load was
    * followed by a save.
    */
   private boolean okPressed = false;
   private JTextField reportsPathField;

   public boolean IsOkPressed() {
      return okPressed;
   }
   /**
    * Static and set only on the data-folder-change path. Nothing in this class clears it again.
    */
   public static boolean restartRequired = false;
   private JCheckBox excludeZeroCheckBox;
   private UserInterface userInterface;
   private PreferencesDialog parentComponent;
   private JTextField dataFolderField;
   private JCheckBox chooseProjectCheckBox;
   private JCheckBox displaySuccessCheckBox;
   private JCheckBox showAssistantOnLoadCheckBox;
   private JCheckBox showAssistantOnUpdateCheckBox;
   private JCheckBox crossPlatformLfCheckBox;
   private JCheckBox viewTextCheckBox;
   private JLabel rank10ColorLabel;
   private JLabel rank8ColorLabel;
   private JLabel rank6ColorLabel;
   private JLabel rank4ColorLabel;
   private JRadioButton backgroundColorRadio;
   private JRadioButton foregroundColorRadio;
   private JRadioButton prRatioRadio;
   private JRadioButton alexaRatioRadio;
   /**
    * The new-project update flag lives in GetStorage, not in GetApplicationStorage, and defaults
    * to true when it was never saved.
    */
   private static String updateNewProjectKey = "ApplicationOption.kUpdateNewPrjAfterCreateIt";
   private static boolean updateNewProjectDefault = true;
   private LinkList contextHelp;
   private JPanel dataFolderPanel;
   private JPanel proxyPanel;
   private JPanel switchPanel;
   private JTextField proxyServerField;
   private JTextField proxyPortField;
   private JCheckBox updateNewProjectCheckBox;
   private JRadioButton localDbRadio;
   private JRadioButton remoteDbRadio;

   /**
    * A failure while building the controls is logged at INFO and not rethrown, so the object can
    * exist with some controls not created.
    */
   public ApplicationOption() {
      try {
         buildContent();
      } catch (Exception ex) {
         AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
      }
   }

   /**
    * Delegates to the no-argument constructor first, so the controls exist before the references
    * are stored. The data folder button uses userInterface, and SaveSets and the warnings use
    * parentComponent.
    */
   public ApplicationOption(final Project project, final UserInterface userInterface, final PreferencesDialog parentComponent) {
      this();

      this.userInterface = userInterface;
      this.parentComponent = parentComponent;
   }

   /**
    * Copies stored settings into the controls and clears okPressed. It must run after construction
    * and before Validate or SaveSets, because those read the controls back.
    */
   public void LoadSets() {
      okPressed = false;

      dataFolderField.setText(Application.GetApplicationFolder());
      crossPlatformLfCheckBox.setSelected(Application.UseCrossPlatformLF());
      chooseProjectCheckBox.setSelected(Application.GetApplicationStorage().getBoolean("ShowProjectChooser", true));
      displaySuccessCheckBox.setSelected(Application.GetStorage().isDisplaySuccess());
      showAssistantOnLoadCheckBox.setSelected(Application.GetStorage().getBoolean("ShowAssistantOnProjectLoad", true));
      showAssistantOnUpdateCheckBox.setSelected(Application.GetApplicationStorage().getBoolean("ShowAssistantOnUpdateEnd", true));
      viewTextCheckBox.setSelected(AbstractApplication.GetDisplayViewText());

      rank10ColorLabel.setForeground(Application.GetColorForPR(10));
      rank8ColorLabel.setForeground(Application.GetColorForPR(8));
      rank6ColorLabel.setForeground(Application.GetColorForPR(6));
      rank4ColorLabel.setForeground(Application.GetColorForPR(4));

      // Both radios are set explicitly; a stored mode of true means background colouring.
      backgroundColorRadio.setSelected(Application.GetRankColorMode());
      foregroundColorRadio.setSelected(!Application.GetRankColorMode());

      excludeZeroCheckBox.setSelected(Application.GetApplicationStorage().getBoolean(excludeZeroKey, false));

      updateNewProjectCheckBox.setSelected(GetUpdateNewPrjAfterCreateIt());

      // A stored value of 2, for example, leaves the second ratio radio selected and the first one
      // cleared.
      int referrerMethod = Application.GetApplicationStorage().getInt(referrerQualityMethodKey, defaultRatioMethod);
      prRatioRadio.setSelected(referrerMethod == prRatioMethod);
      alexaRatioRadio.setSelected(referrerMethod == alexaRatioMethod);

      reportsPathField.setText(Application.GetGlobalReportsPath());

      proxyServerField.setText(AbstractApplication.GetApplicationServer());
      // String concatenation turns the numeric port into field text, so 8080 becomes "8080", which
      // SaveSets later compares as a string.
      proxyPortField.setText("" + AbstractApplication.GetApplicationServerPort());

      // The stored source is preselected on load. Selecting it also fires SelectLocal through the
      // item listener.
      if (AbstractApplication.IsRemoteDatabaseAccess()) {
         remoteDbRadio.setSelected(true);
      } else {
         localDbRadio.setSelected(true);
      }

      String currentLanguageCode = Application.getLanguage2();
      new LanguageItem(currentLanguageCode);
   }

   /**
    * Shows the wait cursor, works out whether the project location changed, then writes either the
    * local folder or the remote server before running the matching apply method.
    */
   public void SaveSets() {
      parentComponent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // True when the selected source differs from the stored one, or when remote is selected and
      // the host or the port text differs. For example, a stored port 8080 against field text
      // "8081" gives true.
      projectLocationChanged =
              (!localDbRadio.isSelected() != AbstractApplication.IsRemoteDatabaseAccess())
              || (localDbRadio.isSelected() == false
              && (!Application.GetApplicationServer().equals(proxyServerField.getText())
              || !(String.valueOf(Application.GetApplicationServerPort()).equals(proxyPortField.getText()))));

      // With a location change the cursor goes back to default. Otherwise the wait cursor set
      // above stays in place.
      parentComponent.setCursor(Cursor.getPredefinedCursor(projectLocationChanged ? Cursor.DEFAULT_CURSOR : Cursor.WAIT_CURSOR));


      if (localDbRadio.isSelected()) {
         // update values for local database
         Application.SetApplicationFolder(dataFolderField.getText(), true);
         this.applyLocalSettings();
      } else {
         // update values for remote database
         Application.SetApplicationServer(proxyServerField.getText(),
                 Integer.parseInt(proxyPortField.getText()));
         this.applyRemoteSettings();
      }
   }

   /**
    * Takes one of two paths on dataFolderChanged. An unchanged folder writes every local setting
    * and saves. A changed folder marks a restart, switches and checks the folder, writes a subset
    * of settings and reconfigures logging.
    */
   private void applyLocalSettings() {
      okPressed = true;

      // Reset here so that only the zero-exclusion comparison below can set it for this save.
      searchEnginesOptionsChanged = false;

      if (dataFolderChanged == false) {
         Application.GetApplicationStorage().setBoolean("ShowProjectChooser",
                 chooseProjectCheckBox.isSelected());

         ((ApplicationStorage) Application.GetApplicationStorage()).setDisplaySuccess(
                 displaySuccessCheckBox.isSelected());

         // The saved rank colours are read from each label's foreground, which LoadSets and the
         // colour picker set.
         Application.SetPRColors(rank10ColorLabel.getForeground().getRGB(),
                 rank8ColorLabel.getForeground().getRGB(),
                 rank6ColorLabel.getForeground().getRGB(),
                 rank4ColorLabel.getForeground().getRGB());
         Application.SetRankColorMode(backgroundColorRadio.isSelected());

         // The stored value is read before it is overwritten on the next line. For example, stored
         // true with the box unticked sets the flag true. The default passed is false, because the
         // flag was just reset.
         searchEnginesOptionsChanged |= Application.GetApplicationStorage().getBoolean(excludeZeroKey, searchEnginesOptionsChanged) != excludeZeroCheckBox.isSelected();
         Application.GetApplicationStorage().setBoolean(excludeZeroKey, excludeZeroCheckBox.isSelected());

         Application.GetApplicationStorage().setBoolean("ShowAssistantOnProjectLoad",
                 showAssistantOnLoadCheckBox.isSelected());
         Application.GetApplicationStorage().setBoolean("ShowAssistantOnUpdateEnd",
                 showAssistantOnUpdateCheckBox.isSelected());
         Application.SetDisplayViewText(viewTextCheckBox.isSelected());

         saveQualityRatio();

         SetUpdateNewPrjAfterCreateIt(updateNewProjectCheckBox.isSelected());

         // A warning is shown only when the request moves away from both the stored preference and
         // the current look and feel. For example, ticking the box while neither is cross-platform
         // warns, and unticking it while both are warns too.
         boolean showCrossPlatformMessage = false;
         if (crossPlatformLfCheckBox.isSelected()) {
            if (AbstractApplication.UseCrossPlatformLF() == false
                    && AbstractApplication.IsCrossPlatformLFCurrent() == false) {
               showCrossPlatformMessage = true;
            }
         } else {
            if (AbstractApplication.UseCrossPlatformLF() == true
                    && AbstractApplication.IsCrossPlatformLFCurrent() == true) {
               showCrossPlatformMessage = true;
            }
         }

         if (showCrossPlatformMessage) {

            JOptionPane.showMessageDialog(getContent(),
                    Message.Arg(bundle, "lookandfeel.change"),
                    Message.Arg(bundle, "warning"),
                    JOptionPane.WARNING_MESSAGE);
         }

         // The preference is stored whether or not the warning was shown.
         AbstractApplication.SetUseCrossPlatformLF(crossPlatformLfCheckBox.isSelected());

         Application.SetGlobalReportsPath(reportsPathField.getText());

         // One save call persists every value set above in a single write.
         Application.GetApplicationStorage().save();

         return;
      }

      // Set before the folder is checked, so it stays true even when the switch below fails.
      restartRequired = true;
      File dataFolder = new File(dataFolderField.getText());
      String oldFolder = Application.GetApplicationFolder();
      // Holds whether the application accepted the new folder. Every branch below depends on it.
      boolean set = Application.SetApplicationFolder(dataFolder.getPath(), true);
      if (set) {

         // An unwritable folder is reverted to the previous one and the method returns at once,
         // before dataFolderChanged is cleared.
         if (dataFolder.canWrite() == false) {
            Application.SetApplicationFolder(oldFolder, true);
            JOptionPane.showMessageDialog(
                    UserInterface.GetFrame(),
                    Message.Arg(bundle, "cannot.change.data.folder", dataFolder.getPath()),
                    Message.Arg(bundle, "warning"),
                    JOptionPane.ERROR_MESSAGE);
            return;
         }

         // Only the chooser flag, the success display, the colours, the colour mode, the zero
         // exclusion and the ratio method are written on this path. The assistant flags, view
         // text, look and feel and reports path are not.
         Application.GetApplicationStorage().setBoolean("ShowProjectChooser",
                 chooseProjectCheckBox.isSelected());

         ((ApplicationStorage) Application.GetApplicationStorage()).setDisplaySuccess(
                 displaySuccessCheckBox.isSelected());

         Application.SetPRColors(rank10ColorLabel.getForeground().getRGB(),
                 rank8ColorLabel.getForeground().getRGB(),
                 rank6ColorLabel.getForeground().getRGB(),
                 rank4ColorLabel.getForeground().getRGB());
         Application.SetRankColorMode(backgroundColorRadio.isSelected());
         Application.GetApplicationStorage().setBoolean(excludeZeroKey, excludeZeroCheckBox.isSelected());

         saveQualityRatio();

         Application.GetApplicationStorage().save();

         // Tells the caller, through IsProjectLocationChanged, that the project must be reloaded
         // from the new folder.
         projectLocationChanged = true;
      }

      if (set == false) {
         String msg = Message.Arg(bundle, "pref.tab.dir.path.invalid.text");
         String typ = Message.Arg(bundle, "warning");
         JOptionPane.showMessageDialog(parentComponent, msg, typ, JOptionPane.WARNING_MESSAGE);
         dataFolderChanged = false;
      } else {
         // Logging is reconfigured once the folder has switched, and the flag is then cleared so
         // that a later save takes the normal path.
         Application.configureLogging(false, false);
         dataFolderChanged = false;
      }

   }

   /**
    * Writes the same settings as the unchanged-folder local path, except the view text and the
    * new-project update flag, and then saves.
    */
   private void applyRemoteSettings() {
      okPressed = true;

      Application.GetApplicationStorage().setBoolean("ShowProjectChooser",
              chooseProjectCheckBox.isSelected());

      ((ApplicationStorage) Application.GetApplicationStorage()).setDisplaySuccess(
              displaySuccessCheckBox.isSelected());

      Application.SetPRColors(rank10ColorLabel.getForeground().getRGB(),
              rank8ColorLabel.getForeground().getRGB(),
              rank6ColorLabel.getForeground().getRGB(),
              rank4ColorLabel.getForeground().getRGB());
      Application.SetRankColorMode(backgroundColorRadio.isSelected());

      // Plain assignment: the flag becomes whether the stored exclusion differs from the checkbox.
      // The current flag value serves only as the read default.
      searchEnginesOptionsChanged = Application.GetApplicationStorage().getBoolean(excludeZeroKey, searchEnginesOptionsChanged) != excludeZeroCheckBox.isSelected();
      Application.GetApplicationStorage().setBoolean(excludeZeroKey, excludeZeroCheckBox.isSelected());

      Application.GetApplicationStorage().setBoolean("ShowAssistantOnProjectLoad",
              showAssistantOnLoadCheckBox.isSelected());
      Application.GetApplicationStorage().setBoolean("ShowAssistantOnUpdateEnd",
              showAssistantOnUpdateCheckBox.isSelected());

      saveQualityRatio();

      boolean showCrossPlatformMessage = false;
      if (crossPlatformLfCheckBox.isSelected()) {
         if (AbstractApplication.UseCrossPlatformLF() == false
                 && AbstractApplication.IsCrossPlatformLFCurrent() == false) {
            showCrossPlatformMessage = true;
         }
      } else {
         if (AbstractApplication.UseCrossPlatformLF() == true
                 && AbstractApplication.IsCrossPlatformLFCurrent() == true) {
            showCrossPlatformMessage = true;
         }
      }

      if (showCrossPlatformMessage) {

         JOptionPane.showMessageDialog(getContent(),
                 Message.Arg(bundle, "lookandfeel.change"),
                 Message.Arg(bundle, "warning"),
                 JOptionPane.WARNING_MESSAGE);
      }

      AbstractApplication.SetUseCrossPlatformLF(crossPlatformLfCheckBox.isSelected());

      Application.SetGlobalReportsPath(reportsPathField.getText());

      Application.GetApplicationStorage().save();
   }

   /**
    * Maps the radios to 1 or 2 and compares the result with the current ratio. For example, old 1
    * with the second radio selected stores 2 and sets qualityRatioChanged to true. Persisting it
    * is left to the caller's save().
    */
   private void saveQualityRatio() {
      int oldRatio = Application.GetQualityRatio();

      int newRatio = 1;
      if (alexaRatioRadio.isSelected()) {
         newRatio = 2;
      }
      qualityRatioChanged = (oldRatio != newRatio);

      Application.GetApplicationStorage().setInt(referrerQualityMethodKey, newRatio);
   }

   public boolean IsProjectLocationChanged() {
      return projectLocationChanged;
   }

   public boolean GetSearchEnginesOptionsChanged() {
      return searchEnginesOptionsChanged;
   }

   public boolean IsQualityRationMethodChanged() {
      return qualityRatioChanged;
   }

   /**
    * Lets the caller clear the flag after handling the reload, since neither LoadSets nor SaveSets
    * clears it.
    */
   public void ResetProjectLocationChanged() {
      projectLocationChanged = false;
   }

   /**
    * Returns false without a message when anything changed while the open project is busy.
    * Otherwise it checks the local folder or the remote server, shows a warning and returns false
    * on a problem, and sets dataFolderChanged on success.
    */
   public boolean Validate() {
      // an unchanged source and folder are always checked; any change is checked only while the data lock is free
      if ((localDbRadio.isSelected() != AbstractApplication.IsRemoteDatabaseAccess() // same source
              && Application.GetApplicationFolder().compareTo(dataFolderField.getText()) == 0) // and same folder
              || !(Application.GetProject() != null && Application.GetProject().isBusy())) {

         if (localDbRadio.isSelected()) {

            // test direcory check
            String dirPath = dataFolderField.getText().trim();

            // A folder the application identifies as server data cannot be chosen as a local data
            // folder.
            if (Application.IsServerDataFolder(dirPath)) {
               String msg = Message.Arg(Application.GetResourceBundle(),
                       "cannot.switch.to.local", dirPath);
               String typ = Message.Arg(Application.GetResourceBundle(), "warning");
               JOptionPane.showMessageDialog(null, msg, typ, JOptionPane.WARNING_MESSAGE);
               return false;
            }

            // A missing folder is created together with its parents. The write test below then
            // runs on it.
            File directory = new File(dataFolderField.getText().trim());
            if (directory.exists() == false) {
               boolean success = directory.mkdirs();
               if (success == false) {
                  String msg = Message.Arg(AbstractApplication.GetResourceBundle(),
                          "cannot.create.df", directory.toString());
                  String typ = Message.Arg(AbstractApplication.GetResourceBundle(), "warning");
                  JOptionPane.showMessageDialog(UserInterface.GetFrame(), msg, typ, JOptionPane.WARNING_MESSAGE);
                  return false;
               }
            }

            boolean writePermission = true;

            try {
               // Probes write access by creating and deleting an empty file. Any exception, such
               // as an IOException from a read-only folder, counts as no permission.
               File temp = File.createTempFile("test", "", directory);
               writePermission = (temp != null);
               if (temp != null) {
                  temp.delete();
               }
            } catch (Exception e) {
               writePermission = false;
            }

            if (writePermission == false) {
               String msg = Message.Arg(AbstractApplication.GetResourceBundle(),
                       "cannot.create.df1", directory.toString());
               String typ = Message.Arg(AbstractApplication.GetResourceBundle(), "warning");
               JOptionPane.showMessageDialog(UserInterface.GetFrame(), msg, typ, JOptionPane.WARNING_MESSAGE);
               return false;
            }

            // Uses an exact string comparison against the current folder. For example, the same
            // path text gives 0, so the flag stays false.
            dataFolderChanged =
                    Application.GetApplicationFolder().compareTo(dataFolderField.getText()) != 0;

         } else {
            // check for remote server access
            String proxyServer = proxyServerField.getText().trim();
            // -1 marks port text that Integer.parseInt rejected. For example, "80a" or " 80" with
            // a leading space both leave -1 and are refused below.
            int proxyPort = -1;
            try {
               proxyPort = Integer.parseInt(proxyPortField.getText());
            } catch (Exception e) {
               // no action
            }

            if (proxyServer.trim().length() == 0 || proxyPort == -1) {
               JOptionPane.showMessageDialog(
                       UserInterface.GetFrame(),
                       Message.Arg(AbstractApplication.GetResourceBundle(), "server.or.port.wrong"),
                       Message.Arg(AbstractApplication.GetResourceBundle(), "warning"),
                       JOptionPane.WARNING_MESSAGE);
               return false;
            }

            // attempt a connection; status 1 means success
            TaggedValue result = AbstractApplication.CanConnectToServer(proxyServer, proxyPort);
            if (result.getType() != 1) {
               JOptionPane.showMessageDialog(
                       UserInterface.GetFrame(),
                       Message.Arg(
                       AbstractApplication.GetResourceBundle(),
                       "cannot.connect.to.server",
                       new Object[]{proxyServer, String.valueOf(proxyPort), result.getLabel()}),
                       Message.Arg(AbstractApplication.GetResourceBundle(), "warning"),
                       JOptionPane.WARNING_MESSAGE);
               return false;
            }

            // In remote mode the same flag records whether the server itself differs from the
            // stored one.
            dataFolderChanged = Application.IsServerChanged(proxyServer, proxyPort);
         }

         return true;

      }

      return false;
   }

   public String GetOptionName() {
      return Message.Arg(bundle, "pref.tab.app");
   }

   @Override
   protected void buildContent() throws Exception {
      ImageIcon[] tabIcons = new ImageIcon[4];
      // getSystemResource returns null for a missing image, and ImageIcon then fails on the null
      // URL. The constructor's catch logs that failure.
      URL normalIconUrl = ClassLoader.getSystemResource("com/evdevel/linkmanager/prefs/application.png");
      tabIcons[0] = new ImageIcon(normalIconUrl);
      tabIcons[1] = new ImageIcon(normalIconUrl);
      URL mouseOverIconUrl = ClassLoader.getSystemResource("com/evdevel/linkmanager/prefs/app-mouse-over.png");
      tabIcons[2] = new ImageIcon(mouseOverIconUrl);
      URL selectedIconUrl = ClassLoader.getSystemResource("com/evdevel/linkmanager/prefs/app-selected.png");
      tabIcons[3] = new ImageIcon(selectedIconUrl);
      setStateIcons(tabIcons[0], tabIcons[1], tabIcons[2], tabIcons[3]);

      JPanel root = getContent();

      JPanel topRightSide = new JPanel(new GridBagLayout());
      GridBagConstraints gc = new GridBagConstraints();
      gc.gridy = 0;
      gc.gridx = 0;
      gc.fill = GridBagConstraints.HORIZONTAL;
      gc.weightx = 1;
      topRightSide.add(createApplicationPanel(), gc);
      gc.gridy++;
      topRightSide.add(createChartPanel(), gc);
      gc.gridy++;

      root.setLayout(new BorderLayout());
      root.add(topRightSide, BorderLayout.NORTH);
      root.add(createRankColorPanel(), BorderLayout.CENTER);
      root.add(createRatioPanel(), BorderLayout.SOUTH);
   }

   /**
    * Stacks the source radios, the folder or proxy switch area, the reports path and the
    * checkboxes in one GridBag column. Each row is added by incrementing gridy.
    */
   private JPanel createApplicationPanel() {
      JPanel ret = new JPanel(new GridBagLayout());
      ret.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
      ret.setBorder(BorderFactory.createTitledBorder(Message.Arg(bundle, "pref.tab.app")));
      GridBagConstraints gc = new GridBagConstraints();

      // build source option
      JPanel sourcePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      localDbRadio = new JRadioButton(Message.Arg(
              AbstractApplication.GetResourceBundle(), "local.db"));
      remoteDbRadio = new JRadioButton(Message.Arg(
              AbstractApplication.GetResourceBundle(), "remote.db"));
      ButtonGroup sourceGroup = new ButtonGroup();
      sourceGroup.add(localDbRadio);
      sourceGroup.add(remoteDbRadio);

      // Only SELECTED events act. Deselecting one button is handled by the SELECTED event of the
      // other button in the same group.
      localDbRadio.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
               SelectLocal(true);
            }
         }
      });
      remoteDbRadio.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
               SelectLocal(false);
            }
         }
      });
      sourcePanel.add(localDbRadio);
      sourcePanel.add(Box.createHorizontalStrut(3));
      sourcePanel.add(remoteDbRadio);

      gc.gridx = 0;
      // gridy starts at GridBagConstraints.RELATIVE, which is -1, so this increment puts the
      // source row at 0.
      gc.gridy++;
      gc.anchor = GridBagConstraints.WEST;
      ret.add(sourcePanel, gc);

      // build data folder & choose project panels
      JLabel dataFolderLabel = new JLabel(Message.Arg(bundle, "pref.tab.appfoldertext"));
      gc.gridx = 0;
      gc.gridy++;
      gc.gridwidth = 3;
      gc.weightx = 0;
      gc.weighty = 0;
      gc.anchor = GridBagConstraints.WEST;
      gc.insets = new Insets(2, 4, 0, 4);
      ret.add(dataFolderLabel, gc);


      gc.gridx = 0;
      gc.gridy++;
      gc.gridwidth = 1;
      gc.weightx = 0;
      gc.weighty = 0;
      gc.anchor = GridBagConstraints.WEST;
      gc.fill = GridBagConstraints.HORIZONTAL;
      // createDataFolderPanel returns switchPanel, so this cell shows whichever of the folder or
      // proxy panel is currently active.
      ret.add(this.createDataFolderPanel(), gc);

      gc.gridy++;
      ret.add(this.createReportsPathPanel(), gc);

      gc.gridx = 0;
      gc.gridy++;
      gc.weightx = 1;
      gc.anchor = GridBagConstraints.WEST;
      chooseProjectCheckBox = new JCheckBox(bundle.getString("pref.tab.choose.project"));
      ret.add(chooseProjectCheckBox, gc);

      updateNewProjectCheckBox = new JCheckBox(Message.Arg(bundle, "update.newproject.after.creation"));
      gc.gridy++;
      ret.add(updateNewProjectCheckBox, gc);

      displaySuccessCheckBox = new JCheckBox(bundle.getString("display.success"));
      gc.gridy++;
      ret.add(displaySuccessCheckBox, gc);

      showAssistantOnLoadCheckBox = new JCheckBox(Message.Arg(Application.GetResourceBundle(), "show.assistant.prjload"));
      showAssistantOnUpdateCheckBox = new JCheckBox(Message.Arg(Application.GetResourceBundle(), "show.assistant.updend"));
      viewTextCheckBox = new JCheckBox(Message.Arg("display.view.text"));

      gc.gridy++;
      ret.add(showAssistantOnLoadCheckBox, gc);
      gc.gridy++;
      ret.add(showAssistantOnUpdateCheckBox, gc);

      gc.gridy++;
      crossPlatformLfCheckBox = new JCheckBox(UserInterface.GetSimpleResource("set.cross.platform.lf"));
      ret.add(crossPlatformLfCheckBox, gc);

      gc.gridy++;

      ret.add(viewTextCheckBox, gc);

      return ret;
   }

   /**
    * The field is read-only, so only the button changes the reports path. The chooser opens at the
    * data folder, not at the current reports path.
    */
   private Component createReportsPathPanel() {
      JPanel ret = new JPanel(new GridBagLayout());

      GridBagConstraints gc = new GridBagConstraints();

      JLabel label = new JLabel(Message.Arg(bundle, "report.global.path") + ":");
      gc.gridx = 0;
      gc.gridy = 2;
      gc.gridwidth = 1;
      gc.weightx = 0;
      gc.weighty = 0;
      gc.anchor = GridBagConstraints.WEST;
      ret.add(label, gc);

      reportsPathField = new JTextField(Application.GetApplicationFolder(), 5);
      reportsPathField.setEditable(false);
      gc.gridx = 1;
      gc.gridy = 2;
      gc.weightx = 1;
      gc.weighty = 0;
      gc.insets = new Insets(0, 4, 0, 0);
      gc.fill = GridBagConstraints.HORIZONTAL;
      ret.add(reportsPathField, gc);

      JButton button = new JButton(bundle.getString("pref.tab.changedir"));
      gc.gridx = 2;
      gc.gridy = 2;
      gc.weightx = 0;
      gc.weighty = 0;
      gc.anchor = GridBagConstraints.EAST;
      ret.add(button, gc);
      button.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            String dataFolderPath = Application.GetApplicationFolder();
            JFileChooser fc = new JFileChooser(dataFolderPath);
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setFileHidingEnabled(true);

            // Only cancel returns here. An error result falls through to the null and directory
            // check below.
            if (fc.showOpenDialog(getDialog()) == JFileChooser.CANCEL_OPTION) {
               return;
            }

            File directory = fc.getSelectedFile();
            if (directory != null && directory.isDirectory()) {
               reportsPathField.setText(directory.getPath());
            }
         }
      });

      return ret;
   }

   private JPanel createChartPanel() {
      JPanel ret = new JPanel(new GridBagLayout());
      ret.setBorder(BorderFactory.createEmptyBorder(2, 4, 0, 4));

      ret.setBorder(BorderFactory.createTitledBorder(Message.Arg(bundle, "pref.tab.chart")));

      // Its state is compared with the stored exclusion at save time to set
      // searchEnginesOptionsChanged.
      excludeZeroCheckBox = new JCheckBox(Message.Arg(Application.GetResourceBundle(), "exclude.linkcount.zero"));
      GridBagConstraints gc = new GridBagConstraints();
      gc.gridx = 0;
      gc.gridy = 0;
      gc.anchor = GridBagConstraints.NORTHWEST;
      gc.weightx = 1;
      gc.fill = GridBagConstraints.HORIZONTAL;
      ret.add(excludeZeroCheckBox, gc);

      return ret;
   }

   /**
    * The four rank labels carry their colour in their foreground, which is the value read back on
    * save. Two GridBag panels sit side by side in a one-row grid, and the mode radios sit below
    * them.
    */
   private JPanel createRankColorPanel() {
      JPanel ret = new JPanel(new GridBagLayout());

      JPanel root = new JPanel(new BorderLayout());

      JPanel keywordsPanel = new JPanel(new GridLayout(1, 2)); // 1 row, 2 columns
      JLabel label01 = new JLabel(Message.Arg(bundle, "rank.range10"));
      JLabel label02 = new JLabel(Message.Arg(bundle, "rank.range8"));
      JLabel label03 = new JLabel(Message.Arg(bundle, "rank.range6"));
      JLabel label04 = new JLabel(Message.Arg(bundle, "rank.range4"));
      ButtonGroup background = new ButtonGroup();

      rank10ColorLabel = new JLabel();
      rank8ColorLabel = new JLabel();
      rank6ColorLabel = new JLabel();
      rank4ColorLabel = new JLabel();
      backgroundColorRadio = new JRadioButton(Message.Arg(bundle, "radio.color.back"));
      // Each button gets its own action bound to one label, so a choice changes only that label's
      // colour.
      JButton colorButton01 =
              new JButton(new ColorPickerAction(rank10ColorLabel));
      colorButton01.setMargin(new Insets(2, 2, 2, 2));
      JButton colorButton02 =
              new JButton(new ColorPickerAction(rank8ColorLabel));
      colorButton02.setMargin(new Insets(2, 2, 2, 2));
      JButton colorButton03 =
              new JButton(new ColorPickerAction(rank6ColorLabel));
      colorButton03.setMargin(new Insets(2, 2, 2, 2));
      JButton colorButton04 =
              new JButton(new ColorPickerAction(rank4ColorLabel));
      colorButton04.setMargin(new Insets(2, 2, 2, 2));

      // Foreground starts selected so that the group has a selection before LoadSets sets the
      // stored mode.
      foregroundColorRadio = new JRadioButton(Message.Arg(bundle, "radio.color.fore"), true);
      background.add(foregroundColorRadio);
      background.add(backgroundColorRadio);

      GridBagConstraints gc = new GridBagConstraints();
      gc.gridx = 0;
      gc.gridy = 0;
      gc.insets = new Insets(2, 5, 2, 5);
      gc.anchor = GridBagConstraints.WEST;
      gc.fill = GridBagConstraints.NONE;

      // top ranks section
      gc.gridx = 0;
      gc.gridy = 0;
      ret.add(label01, gc);
      gc.gridx = 1;
      ret.add(rank10ColorLabel, gc);
      gc.gridx = 2;
      ret.add(colorButton01, gc);

      gc.gridx = 0;
      gc.gridy = 1;
      ret.add(label02, gc);
      gc.gridx = 1;
      ret.add(rank8ColorLabel, gc);
      gc.gridx = 2;
      ret.add(colorButton02, gc);

      keywordsPanel.add(ret);


      // bottom ranks section
      JPanel bottomSectionOfRankColorPanel = new JPanel(new GridBagLayout());


      // The same constraints object is reused, so the insets and anchor carry over. Rows 2 and 3
      // are just the order within this separate panel.
      gc.gridx = 0;
      gc.gridy = 2;
      bottomSectionOfRankColorPanel.add(label03, gc);
      gc.gridx = 1;
      bottomSectionOfRankColorPanel.add(rank6ColorLabel, gc);
      gc.gridx = 2;
      bottomSectionOfRankColorPanel.add(colorButton03, gc);

      gc.gridx = 0;
      gc.gridy = 3;
      bottomSectionOfRankColorPanel.add(label04, gc);
      gc.gridx = 1;
      bottomSectionOfRankColorPanel.add(rank4ColorLabel, gc);
      gc.gridx = 2;
      bottomSectionOfRankColorPanel.add(colorButton04, gc);


      keywordsPanel.add(bottomSectionOfRankColorPanel);


      // color mode
      JPanel radionPanel = new JPanel(new GridBagLayout());
      gc.gridx = 0;
      gc.gridy = 4;
      radionPanel.add(foregroundColorRadio, gc);

      gc.gridx = 1;
      radionPanel.add(backgroundColorRadio, gc);

      root.setBorder(BorderFactory.createTitledBorder(Message.Arg(bundle, "rank.color")));
      root.add(radionPanel, BorderLayout.SOUTH);

      root.add(keywordsPanel, BorderLayout.CENTER);

      // gridy goes from 4 to 5 for a glue row that spans three columns with weightx 1, which
      // pushes the radios to the left.
      gc.gridy++;
      gc.gridx = 0;
      gc.gridwidth = 3;
      gc.weightx = 1;
      radionPanel.add(Box.createGlue(), gc);

      return root;
   }

   private JPanel createRatioPanel() {
      JPanel ret = new JPanel(new GridBagLayout());

      ButtonGroup ratioGroup = new ButtonGroup();

      // The first method starts selected, matching defaultRatioMethod, until LoadSets applies the
      // stored value.
      prRatioRadio = new JRadioButton(Message.Arg(bundle, "radio.ratio.pr"), true);
      alexaRatioRadio = new JRadioButton(Message.Arg(bundle, "radio.ratio.alexa"));
      ratioGroup.add(prRatioRadio);
      ratioGroup.add(alexaRatioRadio);

      GridBagConstraints gc = new GridBagConstraints();
      gc.gridx = 0;
      gc.gridy = 0;
      gc.insets = new Insets(2, 5, 2, 5);
      gc.anchor = GridBagConstraints.WEST;
      gc.fill = GridBagConstraints.NONE;

      gc.gridx = 0;
      gc.gridy = 0;
      ret.add(prRatioRadio, gc);
      gc.gridy = 1;
      ret.add(alexaRatioRadio, gc);

      ret.setBorder(BorderFactory.createTitledBorder(Message.Arg(bundle, "ref.quality.ratio")));

      gc.gridy++;
      gc.gridx = 0;
      gc.gridwidth = 3;
      gc.weightx = 1;
      ret.add(Box.createGlue(), gc);

      return ret;
   }

   /**
    * JColorChooser returns null when the dialog is cancelled. ColorPickerAction then keeps the old
    * colour.
    */
   private Color pickColor(Color initialColor) {
      return JColorChooser.showDialog(getContent(), Message.Arg(bundle, "keywords.choose.title"),
              initialColor);
   }

   /**
    * Reads the same key that LoadSets and both apply methods use, with the same default of true.
    */
   public static boolean ChooseProjectAtStartup() {
      return Application.GetApplicationStorage().getBoolean("ShowProjectChooser", true);
   }

   public static void SetChooseProjectAtStartup(boolean value) {
      Application.GetApplicationStorage().setBoolean("ShowProjectChooser", value);
   }

   /**
    * Built on first call and cached, so later calls return the same three links.
    */
   public LinkList GetContextHelp() {
      if (contextHelp != null) {
         return contextHelp;
      }

      contextHelp = new LinkList();
      contextHelp.addLink(ContextHelpCatalog.getContextHelp("app-sets-app", null));
      contextHelp.addLink(ContextHelpCatalog.getContextHelp("app-sets-rank", null));
      contextHelp.addLink(ContextHelpCatalog.getContextHelp("app-sets-qr", null));

      return contextHelp;
   }

   @SuppressWarnings("unused")
   private JPanel createPlaceholderPanel() {
      return new JPanel(new GridBagLayout());
   }

   /**
    * Pairs a language code with a display name looked up under "language." plus the code. The
    * static bundle is initialised with the class, before any constructor runs, even though it is
    * declared after them.
    */
   private static class LanguageItem {

      private String languageCode;
      private String languageName;

      LanguageItem(String languageCode) {
         this.languageCode = languageCode;
         languageName = Message.Arg(languageBundle, "language." + this.languageCode);
      }

      public LanguageItem(LanguageItem item) {
         // The copy constructor rejects null with IllegalArgumentException, not
         // NullPointerException.
         if (item == null) {
            throw new IllegalArgumentException("Parameter cannot be null");
         }
         languageCode = item.getCode();
         languageName = item.getName();
      }
      private static final ResourceBundle languageBundle =
              com.evdevel.linkmanager.Application.GetSearchEngineManager().getBundle();

      public String getCode() {
         return languageCode;
      }

      public String getName() {
         return languageName;
      }

      @Override
      public int hashCode() {
         return 0;
      }

      @Override
      public boolean equals(Object obj) {
         // Equality compares display names only, so two codes that resolve to the same name count
         // as equal.
         if (!(obj instanceof LanguageItem)) {
            return false;
         }
         LanguageItem item = (LanguageItem) obj;
         return languageName.equals(item.getName());
      }
   }

   private static class LanguageCellRenderer extends DefaultListCellRenderer {

      @Override
      public Component getListCellRendererComponent(JList list,
              Object value, int index, boolean isSelected, boolean cellHasFocus) {
         // A null value returns the renderer unchanged, so it keeps whatever text it last
         // rendered.
         if (value == null) {
            return this;
         }

         // The value is cast to LanguageItem, so the renderer expects only such items in the list.
         setText(((LanguageItem) value).getName());
         if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
         } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
         }

         return this;
      }
   }

   /**
    * Holds six fixed codes in display order in one static array shared by every instance.
    * DefaultComboBoxModel selects the first entry when given a non-empty array.
    */
   private static class LanguageComboBoxModel extends DefaultComboBoxModel {

      private static final LanguageItem[] languages = {
         new LanguageItem("en"),
         new LanguageItem("fr"),
         new LanguageItem("de"),
         new LanguageItem("it"),
         new LanguageItem("pl"),
         new LanguageItem("es")
      };

      public LanguageComboBoxModel() {
         super(languages);
      }
   }

   /**
    * An inner, non-static class because actionPerformed calls the outer pickColor. The button
    * shows "..." and the tooltip is the chooser title followed by "...".
    */
   class ColorPickerAction extends AbstractAction {

      private JLabel targetLabel;

      public ColorPickerAction(JLabel target) {
         this.targetLabel = target;
         putValue(Action.NAME, "...");

         String shortDescription = Message.Arg(Application.GetResourceBundle(), "keywords.choose.title");
         putValue(Action.SHORT_DESCRIPTION, shortDescription + "...");
      }

      public void actionPerformed(ActionEvent evt) {
         Color chosen = pickColor(targetLabel.getForeground());
         if (chosen != null) {
            targetLabel.setForeground(chosen);
         }
      }
   }

   public static boolean GetUpdateNewPrjAfterCreateIt() {
      return Application.GetStorage().getBoolean(updateNewProjectKey, updateNewProjectDefault);
   }

   public static void SetUpdateNewPrjAfterCreateIt(boolean updateNewPrjAfterCreateIt) {
      Application.GetStorage().setBoolean(updateNewProjectKey, updateNewPrjAfterCreateIt);
   }

   public String GetHelpID() {
      return "prefapp";
   }


   /**
    * The other panel is removed before the requested one is added to the centre. BorderLayout
    * keeps only one centre component, but the old one would otherwise remain a child. Removing a
    * panel that is not present does nothing, so repeated calls are harmless.
    */
   public void SelectLocal(boolean doSelect) {
      if (doSelect) {
         switchPanel.remove(proxyPanel);
         switchPanel.add(dataFolderPanel, BorderLayout.CENTER);
         switchPanel.revalidate();
         dataFolderPanel.repaint();
      } else {
         switchPanel.remove(dataFolderPanel);
         switchPanel.add(proxyPanel, BorderLayout.CENTER);
         switchPanel.revalidate();
         proxyPanel.repaint();
      }
   }

   // build data folder/proxy setting panels
   private JPanel createDataFolderPanel() {
      // Builds both the folder panel and the proxy panel and returns switchPanel holding the
      // folder panel. SelectLocal swaps them later, and both panels are kept in fields.
      dataFolderPanel = new JPanel(new GridBagLayout());

      GridBagConstraints gc = new GridBagConstraints();
      gc.gridy = 0;
      gc.gridx = 0;
      gc.insets = new Insets(0, 0, 0, 2);

      JLabel label = new JLabel(Message.Arg(bundle, "pref.tab.datadir"));
      dataFolderPanel.add(label, gc);
      gc.gridx = 1;
      gc.gridwidth = 1;
      gc.weightx = 1;
      gc.insets = new Insets(0, 0, 0, 0);
      gc.fill = GridBagConstraints.HORIZONTAL;
      dataFolderField = new JTextField(Application.GetApplicationFolder(), 5);
      dataFolderField.setEditable(false);
      dataFolderPanel.add(dataFolderField, gc);

      JButton button = new JButton(Message.Arg(bundle, "pref.tab.changedir"));
      gc.gridx = 2;
      gc.weightx = 0;
      gc.weighty = 0;
      gc.anchor = GridBagConstraints.EAST;
      gc.insets = new Insets(0, 2, 0, 0);
      dataFolderPanel.add(button, gc);

      // Refuses to change the folder while an update runs, opens a chooser at the current folder
      // and checks write access. It only updates the field; the actual switch happens in SaveSets.
      button.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            if (userInterface.IsUpdateRunning()) {
               JOptionPane.showMessageDialog(UserInterface.GetFrame(),
                       Message.Arg(bundle, "datafolder.update.is.running"),
                       Message.Arg(bundle, "warning"), JOptionPane.ERROR_MESSAGE);
               return;
            }

            JFileChooser fc = new JFileChooser(Application.GetApplicationFolder());
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setFileHidingEnabled(true);

            if (fc.showOpenDialog(UserInterface.GetFrame()) == JFileChooser.CANCEL_OPTION) {
               return;
            }

            File directory = fc.getSelectedFile();
            // A null or non-directory selection ends the action with no message.
            if (directory == null || !directory.isDirectory()) {
               return;
            }

            String newFolder = directory.getPath();

            // An unwritable choice shows a warning and leaves the field unchanged.
            boolean isValid = FileUtils.canWriteDirectory(directory);
            if (isValid == false) {
               String msg = Message.Arg(bundle, "pref.tab.dir.path.invalid.text");
               String typ = Message.Arg(bundle, "warning");
               JOptionPane.showMessageDialog(parentComponent, msg, typ, JOptionPane.WARNING_MESSAGE);
            } else {
               dataFolderField.setText(directory.getPath());
            }
         }
      });

      // build proxy panel
      proxyPanel = new JPanel(new GridBagLayout());
      proxyServerField = new JTextField();
      // Sized at 5 columns. Validate and SaveSets parse its text as the port number.
      proxyPortField = new JTextField(5);

      GridBagConstraints gcProxy = new GridBagConstraints();
      gcProxy.insets = new Insets(0, 0, 0, 3);
      gcProxy.gridx = 0;
      gcProxy.gridy = 0;
      gcProxy.anchor = GridBagConstraints.WEST;
      gcProxy.weightx = 0;
      JLabel labelProxyServer = new JLabel(Message.Arg(
              AbstractApplication.GetResourceBundle(), "reg.proxy.server"));
      proxyPanel.add(labelProxyServer, gcProxy);
      gcProxy.gridx++;
      gcProxy.weightx = 1;
      gcProxy.fill = GridBagConstraints.HORIZONTAL;
      proxyPanel.add(proxyServerField, gcProxy);

      gcProxy.gridx++;
      gcProxy.weightx = 0;
      gcProxy.fill = GridBagConstraints.NONE;
      JLabel labelProxyPort = new JLabel(Message.Arg(
              AbstractApplication.GetResourceBundle(), "pref.tab.proxy.port"));
      proxyPanel.add(labelProxyPort, gcProxy);
      gcProxy.gridx++;
      proxyPanel.add(proxyPortField, gcProxy);

      // The switch panel starts with the local panel. LoadSets then selects the stored source,
      // whose radio listener shows the matching panel.
      switchPanel = new JPanel(new BorderLayout());

      // start with local panel
      switchPanel.add(dataFolderPanel, BorderLayout.CENTER);

      GridBagConstraints auxGC = new GridBagConstraints();
      auxGC.anchor = GridBagConstraints.WEST;
      auxGC.insets = new Insets(0, 0, 0, 3);

      proxyPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 1, 0));

      return switchPanel;
   }
}
