/*
 * Builds and runs the application page of the preferences dialog. The page covers where data lives
 * (a local folder or a remote server and port), startup and assistant switches, chart look,
 * interface language and date format. Setting values sit in static fields that LoadValues fills
 * from the shared PreferenceStorage when the class loads, so the static getters work without a
 * page instance. For a page, createContent must build the widgets before LoadSets copies the
 * cached values into them. Validate then checks the chosen location and applies the chosen date
 * pattern, setting folderChanged; SaveSets stores the location and, through saveLocal or
 * saveRemote, may call applyValues, which writes only changed values back to storage and the
 * cache. Chart and date-format changes are announced through fireChange.
 */
package com.evdevel.awebrank.prefs;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.BodyFormat;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.PreferenceStorage;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.events.ChangeType;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.project.Project2;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelp2;
import com.evdevel.util.FileUtil;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;
import com.evdevel.util.prefs.OptionPage;
import com.evdevel.util.prefs.PreferencesDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Option page with two roles: instance members own the Swing widgets of one dialog page, and
 * static members hold the current setting values shared by the whole application.
 */
public final class ApplicationOption extends OptionPage
{
    /**
     * Storage key under which applyValues and LoadValues keep the chart transparency percent; when
     * the key is absent, LoadValues uses 20, the same as DEFAULT_ALPHA_CHANNEL_PERCENT.
     */
    public static final String ALPHA_CHANNEL_PERCENT_KEY = "kAlphaChannelPercent";
    public static final int DEFAULT_ALPHA_CHANNEL_PERCENT = 20;
    /**
     * Key for the date delimiter; LoadValues defaults it to "/" like DEFAULT_DATE_DELIM, and
     * saveDateFormat writes it under the same literal.
     */
    public static final String DATE_DELIM_KEY = "kDateDelim";
    public static final String DEFAULT_DATE_DELIM = "/";
    /**
     * Keys for the positions chosen in the short and long date lists; the positions index the
     * formatter's pattern lists rather than naming a pattern.
     */
    public static final String SHORT_SELECTED_INDEX_KEY = "kShortSelectedIndex";
    public static final String LONG_SELECTED_INDEX_KEY = "kLongSelectedIndex";
    /**
     * Key for the global reports folder, read by LoadValues and GetGlobalReportsPath and written
     * by applyValues.
     */
    public static final String REPORTS_PATH_KEY = "kReportsPathReg";
    /**
     * The field finally shown on the page is the read-only one built in createDataPanel, so it
     * changes only through the folder chooser or LoadSets.
     */
    private JTextField appFolderField;
    private JCheckBox continuousGraphsBox;
    /**
     * Static fields such as this one form the settings cache. LoadValues fills them from storage,
     * and applyValues and saveDateFormat compare the widgets against them so that only differing
     * values are written.
     */
    private static boolean continuousGraphs;
    private JSpinner alphaSpinner;
    private static int alphaChannelPercent;
    private JCheckBox showAssistantPrjLoadBox;
    private JCheckBox showAssistantUpdEndBox;
    private JCheckBox crossPlatformLFBox;
    private JCheckBox displayViewTextBox;
    private JCheckBox updateNewPrjBox;
    private JCheckBox chooseProjectBox;
    private static boolean projectChooserAtStartup;
    private JComboBox languageCombo;
    /**
     * Compared with the combo selection by display name, because Language.equals compares names.
     */
    private static Language language;
    private JRadioButton useLocaleRadio;
    /**
     * True when dates follow the locale default instead of a chosen short or long pattern; when it
     * is true, LoadSets leaves both pattern groups disabled.
     */
    private static boolean useLocale;
    /**
     * True when the explicit date choice was the short format rather than the long one; LoadSets
     * uses it to decide which group to enable when the locale format is off.
     */
    private static boolean lastDateIsShort;
    private JComboBox shortDateCombo;
    /**
     * Index into the formatter's short pattern list; LoadSets falls back to 0 when it is out of
     * range for the refilled list.
     */
    private static int shortSelectedIndex;
    private JComboBox longDateCombo;
    private static int longSelectedIndex;
    /**
     * Patterns derived from the selected indices and the delimiter; saveDateFormat compares and
     * stores them next to the indices.
     */
    private static String shortDateFormat;
    private static String longDateFormat;
    private JComboBox delimiterCombo;
    private static String dateDelimiter;
    private JRadioButton shortDateRadio;
    private JRadioButton longDateRadio;
    private JSpinner legendPercentSpinner;
    private static int legendPercent;
    /**
     * Shared storage; set in the static initializer and, as a guard, fetched lazily in the
     * update-new-project accessors.
     */
    private static PreferenceStorage storage;
    /**
     * Key and default for the "update new project after creation" flag, both set in the static
     * initializer before LoadValues runs.
     */
    private static String updateNewPrjKey;
    private static boolean updateNewPrjDefault;
    /**
     * Set by Validate when the chosen folder or server differs from the current one. saveLocal
     * consumes and clears it; saveRemote only reads it.
     */
    private boolean folderChanged;
    /**
     * Set by SaveSets and by a successful folder switch in saveLocal; callers read it with
     * IsProjectLocationChanged and clear it with ResetProjectLocationChangedStatus.
     */
    private boolean projectLocationChanged;
    private PreferencesDialog preferencesDialog;
    private JTextField reportsPathField;
    private static String reportsPath;
    /**
     * SelectLocal hosts localPanel or serverPanel inside databasePanel, one at a time.
     */
    private JPanel localPanel;
    private JPanel serverPanel;
    private JPanel databasePanel;
    private JTextField serverField;
    private JTextField portField;
    private JRadioButton localRadio;
    private JRadioButton remoteRadio;
    /**
     * Built on first request by GetContextHelp and reused afterwards.
     */
    private ContextHelp2 contextHelp;
    
    /**
     * Starts uninitialized, so the first LoadSets re-reads storage. setIcons receives four icons:
     * the plain application image in slots 0 and 1, the mouse-over image in slot 2 and the
     * selected image in slot 3.
     */
    public ApplicationOption(final PreferencesDialog dialog, final Project project) {
        super(project);
        this.folderChanged = false;
        this.projectLocationChanged = false;
        initialized = false;
        this.preferencesDialog = dialog;
        final ImageIcon[] array = new ImageIcon[4];
        final URL resource = this.getClass().getResource("application.png");
        array[0] = new ImageIcon(resource);
        array[1] = new ImageIcon(resource);
        array[2] = new ImageIcon(this.getClass().getResource("app-mouse-over.png"));
        array[3] = new ImageIcon(this.getClass().getResource("app-selected.png"));
        this.setIcons(array);
    }
    
    /**
     * Writes the flag straight to storage without touching any static cache, so
     * GetUpdateNewPrjAfterCreateIt reads the new value at once; storage is fetched here if it is
     * still null.
     */
    public static void SetUpdateNewPrjAfterCreateIt(final boolean enabled) {
        if (ApplicationOption.storage == null) {
            ApplicationOption.storage = Application.GetStorage();
        }
        ApplicationOption.storage.putBoolean(ApplicationOption.updateNewPrjKey, enabled);
    }
    
    /**
     * Delegates to AbstractApplication, so this preference lives there rather than in this class's
     * cache.
     */
    public static boolean GetUseCrossPlatformLF() {
        return AbstractApplication.UseCrossPlatformLF();
    }
    
    public static void SetUseCrossPlatformLF(final boolean enabled) {
        AbstractApplication.SetUseCrossPlatformLF(enabled);
    }
    
    /**
     * Reads storage on every call, with updateNewPrjDefault (true) when the key is absent.
     */
    public static boolean GetUpdateNewPrjAfterCreateIt() {
        if (ApplicationOption.storage == null) {
            ApplicationOption.storage = Application.GetStorage();
        }
        return ApplicationOption.storage.getBoolean(ApplicationOption.updateNewPrjKey, ApplicationOption.updateNewPrjDefault);
    }
    
    /**
     * Returns the cached value loaded by LoadValues, which defaults to true when
     * ShowProjectChooser is absent.
     */
    public static boolean ChooseProjectAtStartup() {
        return ApplicationOption.projectChooserAtStartup;
    }
    
    /**
     * Updates cache and storage together, under the same ShowProjectChooser key that LoadValues
     * and applyValues use; it relies on the static initializer having set storage.
     */
    public static void SetChooseProjectAtStartup(final boolean projectChooserAtStartup) {
        ApplicationOption.projectChooserAtStartup = projectChooserAtStartup;
        ApplicationOption.storage.putBoolean("ShowProjectChooser", projectChooserAtStartup);
    }
    
    /**
     * Copies settings into the widgets, so it requires createContent to have built them. The first
     * call re-reads storage through LoadValues, so values changed since class loading are shown.
     */
    public void LoadSets() {
        if (!this.initialized) {
            LoadValues();
            this.initialized = true;
        }
        // Settings owned elsewhere (view text, look and feel, data folder, server) are read live
        // from the application rather than from the static cache.
        this.displayViewTextBox.setSelected(AbstractApplication.GetDisplayViewText());
        this.showAssistantPrjLoadBox.setSelected(ApplicationOption.storage.getBoolean("ShowAssistantOnProjectLoad", true));
        this.showAssistantUpdEndBox.setSelected(ApplicationOption.storage.getBoolean("ShowAssistantOnUpdateEnd", true));
        this.crossPlatformLFBox.setSelected(GetUseCrossPlatformLF());
        this.appFolderField.setText(Application.GetApplicationFolder());
        this.legendPercentSpinner.setValue(IntegerUtils.valueOf(ApplicationOption.legendPercent));
        this.continuousGraphsBox.setSelected(ApplicationOption.continuousGraphs);
        this.alphaSpinner.setValue(IntegerUtils.valueOf(ApplicationOption.alphaChannelPercent));
        this.chooseProjectBox.setSelected(ApplicationOption.projectChooserAtStartup);
        this.updateNewPrjBox.setSelected(GetUpdateNewPrjAfterCreateIt());
        this.languageCombo.setSelectedItem(ApplicationOption.language);
        this.useLocaleRadio.setSelected(ApplicationOption.useLocale);
        // The delimiter must be selected before the short list is filled, because each entry's
        // pattern uses the delimiter's first character. If the selection changes, the delimiter
        // listener also refills the same list.
        this.delimiterCombo.setSelectedItem(ApplicationOption.dateDelimiter);
        this.fillShortDateCombo(((String)this.delimiterCombo.getSelectedItem()).charAt(0));
        // JComboBox.setSelectedIndex throws IllegalArgumentException for an index outside the
        // list, for example a stored 7 when the formatter offers five patterns; the first entry is
        // chosen instead.
        try {
            this.shortDateCombo.setSelectedIndex(ApplicationOption.shortSelectedIndex);
        }
        catch (IllegalArgumentException ex) {
            this.shortDateCombo.setSelectedIndex(0);
        }
        this.fillLongDateCombo();
        try {
            this.longDateCombo.setSelectedIndex(ApplicationOption.longSelectedIndex);
        }
        catch (IllegalArgumentException ex2) {
            this.longDateCombo.setSelectedIndex(0);
        }
        // Both date groups are switched off first. Unless the locale format is used, only the
        // group matching lastDateIsShort is enabled again, which also selects its radio button.
        this.enableShortDate(false);
        this.enableLongDate(false);
        if (!ApplicationOption.useLocale) {
            if (ApplicationOption.lastDateIsShort) {
                this.enableShortDate(true);
            }
            else {
                this.enableLongDate(true);
            }
        }
        this.reportsPathField.setText(ApplicationOption.reportsPath);
        // The port is shown as text; Validate and SaveSets parse it back.
        this.serverField.setText(AbstractApplication.GetApplicationServer());
        this.portField.setText("" + AbstractApplication.GetApplicationServerPort());
        if (AbstractApplication.IsRemoteDatabaseAccess()) {
            this.remoteRadio.setSelected(true);
        }
        else {
            this.localRadio.setSelected(true);
        }
        // Attaches the local or server sub-panel matching the radio now selected; without this
        // call databasePanel would stay empty.
        this.SelectLocal(this.localRadio.isSelected());
    }
    
    /**
     * Returns false to keep the dialog open when a check fails, after telling the user why. A page
     * that was never initialized has shown no values, so it passes unchecked.
     */
    public boolean Validate() {
        if (!this.initialized) {
            return true;
        }
        // Checks go on when the local/remote mode and the folder text both match the current ones,
        // or when Project2.isBusy() returns false. For example, switching mode while Project2
        // reports busy ends at the final return false, with no message.
        if (((this.localRadio.isSelected() == AbstractApplication.IsRemoteDatabaseAccess() ? 1 : 0) == 0 && Application.GetApplicationFolder().compareTo(this.appFolderField.getText()) == 0) || !Project2.isBusy()) {
            if (this.localRadio.isSelected()) {
                // A folder that the application reports as a server data folder is refused for
                // local use.
                final String folder = this.appFolderField.getText().trim();
                if (Application.IsServerDataFolder(folder)) {
                    JOptionPane.showMessageDialog((Component)null, Messages.format(Application.GetResourceBundle(), "cannot.switch.to.local", folder), Messages.get(Application.GetResourceBundle(), "warning"), 2);
                    return false;
                }
                final File file = new File(this.appFolderField.getText().trim());
                // A missing folder is created here, so a path that cannot be created is reported
                // before anything is saved.
                if (!file.exists() && !file.mkdirs()) {
                    JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), Messages.format(AbstractApplication.GetResourceBundle(), "cannot.create.df", file.toString()), Messages.get(AbstractApplication.GetResourceBundle(), "warning"), 2);
                    return false;
                }
                // Verify that a file can be created in the folder
                boolean writable = true;
                // createTempFile tests write access by creating a real file and deleting it; any
                // exception, such as an IOException in a read-only folder, counts as not writable.
                try {
                    final File tempFile = File.createTempFile("test", "", file);
                    writable = (tempFile != null);
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                }
                catch (Exception ex) {
                    writable = false;
                }
                if (!writable) {
                    JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), Messages.format(AbstractApplication.GetResourceBundle(), "cannot.create.df1", file.toString()), Messages.get(AbstractApplication.GetResourceBundle(), "warning"), 2);
                    return false;
                }
                // Remembered for saveLocal, which switches folders and reloads storage only when
                // this is true.
                this.folderChanged = (Application.GetApplicationFolder().compareTo(this.appFolderField.getText()) != 0);
            }
            else {
                final String server = this.serverField.getText().trim();
                // -1 marks a port that does not parse. A typed -1 is rejected the same way, and so
                // is an empty server name.
                int port = -1;
                try {
                    port = Integer.parseInt(this.portField.getText());
                }
                catch (Exception ex2) {}
                if (server.trim().length() == 0 || port == -1) {
                    JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), Messages.get(AbstractApplication.GetResourceBundle(), "server.or.port.wrong"), Messages.get(AbstractApplication.GetResourceBundle(), "warning"), 2);
                    return false;
                }
                // The server is tried before it is accepted; any status other than 1 is reported
                // with the returned message and keeps the dialog open.
                final BodyFormat canConnectToServer = AbstractApplication.CanConnectToServer(server, port);
                if (canConnectToServer.getStatus() != 1) {
                    JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), Messages.formatArgs(AbstractApplication.GetResourceBundle(), "cannot.connect.to.server", new Object[] { server, String.valueOf(port), canConnectToServer.getMessage() }), Messages.get(AbstractApplication.GetResourceBundle(), "warning"), 2);
                    return false;
                }
                // In remote mode folderChanged means the server or port differs; saveRemote skips
                // applying values when it is true.
                this.folderChanged = Application.IsServerChanged(server, port);
            }
            // The date choice is applied to the shared formatter during validation, before
            // SaveSets. The formatter gets the short or long pattern, depending on the selected
            // radio, or an empty pattern for the locale format.
            String shortFormat = "";
            String longFormat = "";
            try {
                if (!this.useLocaleRadio.isSelected()) {
                    shortFormat = this.getShortDateFormat();
                    longFormat = this.getLongDateFormat();
                    if (this.shortDateRadio.isSelected()) {
                        Application.GetDateFormatter().setFormat(shortFormat);
                    }
                    else {
                        Application.GetDateFormatter().setFormat(longFormat);
                    }
                }
                else {
                    Application.GetDateFormatter().setFormat("");
                }
            }
            catch (IllegalArgumentException ex3) {
                if (this.useLocaleRadio.isSelected()) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Copies widget values into the static cache and storage, writing each one only when it
     * differs from the cached value. For example, moving the alpha spinner from 20 to 35 stores 35
     * under kAlphaChannelPercent and fires one CHARTS change, while an unchanged legend percent
     * writes nothing.
     */
    private void applyValues() {
        final ApplicationStorage storage = ApplicationOption.storage;
        // SpinnerNumberModel returns boxed Integers, which the cast unboxes.
        final int intValue = (int)this.legendPercentSpinner.getValue();
        if (intValue != ApplicationOption.legendPercent) {
            storage.putInt("ReportLegendPercent", intValue);
            ApplicationOption.legendPercent = intValue;
        }
        // Changes that affect charts fire a CHARTS change; the legend percent above fires none.
        final boolean selected = this.continuousGraphsBox.isSelected();
        if (selected != ApplicationOption.continuousGraphs) {
            ApplicationOption.continuousGraphs = selected;
            storage.putBoolean("ContinousGraphs", selected);
            this.fireChange(new ChangeType(ChangeType.CHARTS));
        }
        final int intValue2 = (int)this.alphaSpinner.getValue();
        if (intValue2 != ApplicationOption.alphaChannelPercent) {
            ApplicationOption.alphaChannelPercent = intValue2;
            storage.putInt("kAlphaChannelPercent", intValue2);
            this.fireChange(new ChangeType(ChangeType.CHARTS));
        }
        final boolean selected2 = this.chooseProjectBox.isSelected();
        if (ApplicationOption.projectChooserAtStartup != selected2) {
            ApplicationOption.projectChooserAtStartup = selected2;
            storage.putBoolean("ShowProjectChooser", selected2);
        }
        // These switches have no cached copy here, so they are written on every save, changed or
        // not.
        SetUpdateNewPrjAfterCreateIt(this.updateNewPrjBox.isSelected());
        storage.putBoolean("ShowAssistantOnProjectLoad", this.showAssistantPrjLoadBox.isSelected());
        storage.putBoolean("ShowAssistantOnUpdateEnd", this.showAssistantUpdEndBox.isSelected());
        AbstractApplication.SetDisplayViewText(this.displayViewTextBox.isSelected());
        // n becomes 1 only when the checkbox differs from the stored preference and the look and
        // feel now active does not already match the checkbox. In that case the lookandfeel.change
        // warning is shown before the preference is saved.
        int n = 0;
        if (this.crossPlatformLFBox.isSelected()) {
            if (!GetUseCrossPlatformLF() && !AbstractApplication.IsCrossPlatformLFCurrent()) {
                n = 1;
            }
        }
        else if (GetUseCrossPlatformLF() && AbstractApplication.IsCrossPlatformLFCurrent()) {
            n = 1;
        }
        if (n != 0) {
            JOptionPane.showMessageDialog(this.getParentComponent(), Messages.get(ApplicationOption.resources, "lookandfeel.change"), Messages.get(ApplicationOption.resources, "warning"), 2);
        }
        SetUseCrossPlatformLF(this.crossPlatformLFBox.isSelected());
        // Languages compare by display name. On a change, a copy is cached and the interface
        // language is set from its code.
        final Language language = (Language)this.languageCombo.getSelectedItem();
        if (!ApplicationOption.language.equals(language)) {
            ApplicationOption.language = new Language(language);
            UserInterface.SetLanguage(ApplicationOption.language.getCode());
        }
        // Date settings go through saveDateFormat, which fires at most one DATE_FORMAT change.
        this.saveDateFormat();
        // The reports path is stored on every save, even when it is unchanged.
        ApplicationOption.reportsPath = this.reportsPathField.getText();
        storage.putString("kReportsPathReg", ApplicationOption.reportsPath);
    }
    
    /**
     * Lets the caller clear the flag after acting on a location change reported by
     * IsProjectLocationChanged.
     */
    public void ResetProjectLocationChangedStatus() {
        this.projectLocationChanged = false;
    }
    
    public boolean IsProjectLocationChanged() {
        return this.projectLocationChanged;
    }
    
    /**
     * The dialog is first told to notify the application, then told not to when the data location
     * changes.
     */
    public void SaveSets() {
        this.preferencesDialog.SetNotifyApplication(true);
        // The notify flag is set even for an uninitialized page, which otherwise saves nothing.
        if (!this.initialized) {
            return;
        }
        // A location change is a switch between local and remote or, in remote mode, server text
        // or port text that differs from the current value. For example, remote mode with port
        // text "8080" while the current port is 8081 counts as changed. Folder changes in local
        // mode are handled later by saveLocal.
        this.projectLocationChanged = ((this.localRadio.isSelected() ? 0 : 1) != (AbstractApplication.IsRemoteDatabaseAccess() ? 1 : 0) || (!this.localRadio.isSelected() && (!Application.GetApplicationServer().equals(this.serverField.getText()) || !String.valueOf(Application.GetApplicationServerPort()).equals(this.portField.getText()))));
        this.preferencesDialog.SetNotifyApplication(!this.projectLocationChanged);
        if (this.localRadio.isSelected()) {
            // The folder text reaches the application before saveLocal, which sets it again from
            // the normalized path when folderChanged is true.
            Application.SetApplicationFolder(this.appFolderField.getText(), true);
            this.saveLocal();
        }
        else {
            // parseInt here relies on Validate having already accepted the port text.
            Application.SetApplicationServer(this.serverField.getText(), Integer.parseInt(this.portField.getText()));
            this.saveRemote();
        }
    }
    
    /**
     * Without a folder change, only the values are applied. With one, values are applied and
     * storage reloaded only if SetApplicationFolder accepts the path; then the logger is set up
     * again and LoadValues refreshes the cache from the reloaded storage.
     */
    private void saveLocal() {
        if (!this.folderChanged) {
            this.applyValues();
        }
        else {
            // java.io.File normalizes the text, for example dropping a trailing separator.
            final String path = new File(this.appFolderField.getText()).getPath();
            boolean applicationFolder = Application.SetApplicationFolder(path, true);
            if (applicationFolder) {
                this.applyValues();
                Application.GetApplicationStorage().reload();
                this.projectLocationChanged = true;
            }
            // On refusal the user is warned, the flag is cleared and nothing is applied.
            if (!applicationFolder) {
                final String message = Messages.get(ApplicationOption.resources, "pref.tab.dir.path.invalid.text");
                final String title = Messages.get(ApplicationOption.resources, "warning");
                JOptionPane.showMessageDialog(this.preferencesDialog, message, title, 2);
                this.folderChanged = false;
                return;
            }
            Application.SetUpLogger(false, false);
            LoadValues();
            this.folderChanged = false;
        }
    }
    
    /**
     * Applies values only when folderChanged is false, that is, when Validate found the same
     * server and port.
     */
    private void saveRemote() {
        if (this.folderChanged) {
            return;
        }
        this.applyValues();
    }
    
    /**
     * Tab title from the application resource bundle.
     */
    public String GetOptionName() {
        return Application.GetResourceBundle().getString("pref.tab.app");
    }
    
    /**
     * Help topic identifier for this page.
     */
    public String GetHelpID() {
        return "prefapp";
    }
    
    /**
     * Stacks the application, chart and regional sections in one column, each stretched to the
     * full width.
     */
    @Override
    protected void createContent() {
        final JPanel panel = new JPanel(new GridBagLayout());
        final GridBagConstraints constraints = new GridBagConstraints();
        this.appFolderField = new JTextField(Application.GetApplicationFolder(), 5);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = 1;
        constraints.weightx = 1.0;
        panel.add(this.createApplicationPanel(), constraints);
        constraints.gridy = 1;
        panel.add(this.createChartPanel(), constraints);
        constraints.gridy = 2;
        panel.add(this.createRegionalPanel(), constraints);
        this.setContent(panel);
    }
    
    /**
     * Places the language row above the date-format panel; gridy 5 and 6 only set their order,
     * since this panel has no other rows.
     */
    private JPanel createRegionalPanel() {
        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(ApplicationOption.resources.getString("pref.tab.regional")));
        final JPanel dateFormatPanel = this.createDateFormatPanel();
        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 6;
        constraints.gridwidth = 3;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets = new Insets(2, 4, 0, 4);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(dateFormatPanel, constraints);
        final JPanel languagePanel = this.createLanguagePanel();
        constraints.gridx = 0;
        constraints.gridy = 5;
        constraints.gridwidth = 3;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(languagePanel, constraints);
        return panel;
    }
    
    /**
     * Builds the location area: localPanel (folder field and chooser button), serverPanel (host
     * and port fields), the empty databasePanel that SelectLocal fills with one of them, and the
     * reports path row below a description label.
     */
    private JPanel createDataPanel() {
        this.localPanel = new JPanel(new GridBagLayout());
        final GridBagConstraints constraints = new GridBagConstraints();
        final JLabel label = new JLabel(ApplicationOption.resources.getString("pref.tab.datadir"));
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets = new Insets(0, 0, 0, 12);
        constraints.anchor = GridBagConstraints.WEST;
        this.localPanel.add(label, constraints);
        // Read-only, so the folder can change only through the chooser, which checks the
        // selection.
        this.appFolderField = new JTextField(Application.GetApplicationFolder(), 5);
        this.appFolderField.setEditable(false);
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.insets = new Insets(0, 4, 0, 0);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        this.localPanel.add(this.appFolderField, constraints);
        final JButton button = new JButton(ApplicationOption.resources.getString("pref.tab.changedir"));
        constraints.gridx = 2;
        constraints.gridy = 0;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.EAST;
        this.localPanel.add(button, constraints);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                // The folder cannot be changed while an update is running.
                if (ApplicationOption.this.application.UpdateIsRunning()) {
                    return;
                }
                final JFileChooser fileChooser = new JFileChooser(Application.GetApplicationFolder());
                // Mode 1 is DIRECTORIES_ONLY; a showOpenDialog result of 1 is CANCEL_OPTION, which
                // leaves the field unchanged.
                fileChooser.setFileSelectionMode(1);
                fileChooser.setFileHidingEnabled(true);
                if (fileChooser.showOpenDialog(ApplicationOption.this.getDialogParent()) == 1) {
                    return;
                }
                final File selectedFile = fileChooser.getSelectedFile();
                if (selectedFile != null && selectedFile.isDirectory()) {
                    boolean changed = true;
                    if (FileUtil.isSamePath(selectedFile.getPath(), ApplicationOption.this.appFolderField.getText())) {
                        changed = false;
                    }
                    // Only a directory that FileUtil.isValidDirectory accepts reaches the field;
                    // otherwise a warning appears and the field keeps its text. Write access is
                    // checked later, in Validate.
                    if (!FileUtil.isValidDirectory(selectedFile)) {
                        final String message = Messages.get(ApplicationOption.resources, "pref.tab.dir.path.invalid.text");
                        final String title = Messages.get(ApplicationOption.resources, "warning");
                        JOptionPane.showMessageDialog(UserInterface.GetPrefDialog(), message, title, 2);
                    }
                    else {
                        ApplicationOption.this.appFolderField.setText(selectedFile.getPath());
                    }
                }
            }
        });
        // Server row, laid out left to right by incrementing gridx: label, stretching host field,
        // port label, port field.
        this.serverPanel = new JPanel(new GridBagLayout());
        this.serverField = new JTextField();
        this.portField = new JTextField(5);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 0.0;
        final JLabel label2 = new JLabel(Messages.get(AbstractApplication.GetResourceBundle(), "reg.proxy.server"));
        this.serverPanel.add(label2, constraints);
        ++constraints.gridx;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        this.serverPanel.add(this.serverField, constraints);
        ++constraints.gridx;
        constraints.weightx = 0.0;
        constraints.fill = GridBagConstraints.NONE;
        final JLabel label3 = new JLabel(Messages.get(AbstractApplication.GetResourceBundle(), "pref.tab.proxy.port"));
        this.serverPanel.add(label3, constraints);
        ++constraints.gridx;
        this.serverPanel.add(this.portField, constraints);
        // BorderLayout, so SelectLocal can place either sub-panel in the center.
        this.databasePanel = new JPanel(new BorderLayout());
        final GridBagConstraints constraints2 = new GridBagConstraints();
        constraints2.anchor = GridBagConstraints.WEST;
        constraints2.insets = new Insets(0, 0, 0, 3);
        this.serverPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 1, 0));
        final JPanel panel = new JPanel(new GridBagLayout());
        final GridBagConstraints constraints3 = new GridBagConstraints();
        final JLabel label4 = new JLabel(Messages.get(ApplicationOption.resources, "report.global.path") + ":");
        constraints3.gridx = 0;
        constraints3.gridy = 2;
        constraints3.gridwidth = 1;
        constraints3.weightx = 0.0;
        constraints3.weighty = 0.0;
        constraints3.anchor = GridBagConstraints.WEST;
        panel.add(label4, constraints3);
        // Starts with the application folder; LoadSets replaces it with the stored reports path.
        this.reportsPathField = new JTextField(Application.GetApplicationFolder(), 5);
        this.reportsPathField.setEditable(false);
        constraints3.gridx = 1;
        constraints3.gridy = 2;
        constraints3.weightx = 1.0;
        constraints3.weighty = 0.0;
        constraints3.insets = new Insets(0, 4, 0, 0);
        constraints3.fill = GridBagConstraints.HORIZONTAL;
        panel.add(this.reportsPathField, constraints3);
        final JButton button2 = new JButton(ApplicationOption.resources.getString("pref.tab.changedir"));
        constraints3.gridx = 2;
        constraints3.gridy = 2;
        constraints3.weightx = 0.0;
        constraints3.weighty = 0.0;
        constraints3.anchor = GridBagConstraints.EAST;
        panel.add(button2, constraints3);
        button2.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                // The reports chooser opens at the application folder and accepts any existing
                // directory, without the validity check used for the data folder.
                final String getApplicationFolder = Application.GetApplicationFolder();
                final JFileChooser fileChooser = new JFileChooser(getApplicationFolder);
                fileChooser.setFileSelectionMode(1);
                fileChooser.setFileHidingEnabled(true);
                if (fileChooser.showOpenDialog(ApplicationOption.this.getDialogParent()) == 1) {
                    return;
                }
                final File selectedFile = fileChooser.getSelectedFile();
                if (selectedFile != null && selectedFile.isDirectory()) {
                    ApplicationOption.this.reportsPathField.setText(selectedFile.getPath());
                }
            }
        });
        // Stacks the location holder, the reports description label and the reports row; weightx
        // 2.0 lets them take spare width.
        final JPanel panel2 = new JPanel(new GridBagLayout());
        final GridBagConstraints constraints4 = new GridBagConstraints();
        constraints4.weightx = 2.0;
        constraints4.fill = GridBagConstraints.HORIZONTAL;
        constraints4.anchor = GridBagConstraints.WEST;
        panel2.add(this.databasePanel, constraints4);
        constraints4.gridy = 1;
        constraints4.insets = new Insets(4, 0, 2, 0);
        panel2.add(new JLabel(Messages.get(ApplicationOption.resources, "report.global.path.descript")), constraints4);
        constraints4.gridy = 2;
        constraints4.insets = new Insets(0, 0, 0, 0);
        panel2.add(panel, constraints4);
        return panel2;
    }
    
    /**
     * Builds the titled application section: local/remote radios, a caption, the location area
     * from createDataPanel, then one checkbox per row. A single constraints object is reused, with
     * gridy incremented before each new row.
     */
    private JPanel createApplicationPanel() {
        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        panel.setBorder(BorderFactory.createTitledBorder(ApplicationOption.resources.getString("pref.tab.app")));
        // FlowLayout alignment 0 is LEFT, here with no gaps.
        final JPanel panel2 = new JPanel(new FlowLayout(0, 0, 0));
        this.localRadio = new JRadioButton(Messages.get(AbstractApplication.GetResourceBundle(), "local.db"));
        this.remoteRadio = new JRadioButton(Messages.get(AbstractApplication.GetResourceBundle(), "remote.db"));
        final ButtonGroup group = new ButtonGroup();
        group.add(this.localRadio);
        group.add(this.remoteRadio);
        // Only the SELECTED transition (state 1) switches panels, so the deselect event from the
        // other radio in the group does nothing.
        this.localRadio.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent itemEvent) {
                if (itemEvent.getStateChange() == 1) {
                    ApplicationOption.this.SelectLocal(true);
                }
            }
        });
        this.remoteRadio.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent itemEvent) {
                if (itemEvent.getStateChange() == 1) {
                    ApplicationOption.this.SelectLocal(false);
                }
            }
        });
        panel2.add(this.localRadio);
        panel2.add(Box.createHorizontalStrut(3));
        panel2.add(this.remoteRadio);
        final GridBagConstraints constraints = new GridBagConstraints();
        final JLabel label = new JLabel(ApplicationOption.resources.getString("pref.tab.appfoldertext"));
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 3;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(0, 4, 0, 4);
        panel.add(panel2, constraints);
        final GridBagConstraints gridBagConstraints = constraints;
        ++gridBagConstraints.gridy;
        panel.add(label, constraints);
        constraints.gridx = 0;
        final GridBagConstraints gridBagConstraints2 = constraints;
        ++gridBagConstraints2.gridy;
        constraints.gridwidth = 1;
        constraints.weightx = 2.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(this.createDataPanel(), constraints);
        final GridBagConstraints gridBagConstraints3 = constraints;
        ++gridBagConstraints3.gridy;
        // From here on, each checkbox takes the rest of its row and keeps its natural width.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(0, 4, 0, 4);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        this.chooseProjectBox = new JCheckBox(Messages.get(ApplicationOption.resources, "pref.tab.choose.project"));
        panel.add(this.chooseProjectBox, constraints);
        this.updateNewPrjBox = new JCheckBox(Messages.get(ApplicationOption.resources, "update.newproject.after.creation"));
        final GridBagConstraints gridBagConstraints4 = constraints;
        ++gridBagConstraints4.gridy;
        panel.add(this.updateNewPrjBox, constraints);
        this.showAssistantPrjLoadBox = new JCheckBox(UserInterface.GetSimpleResource("show.assistant.prjload"));
        this.showAssistantUpdEndBox = new JCheckBox(UserInterface.GetSimpleResource("show.assistant.updend"));
        this.displayViewTextBox = new JCheckBox(Messages.getDefault("display.view.text"));
        final GridBagConstraints gridBagConstraints5 = constraints;
        ++gridBagConstraints5.gridy;
        panel.add(this.showAssistantPrjLoadBox, constraints);
        final GridBagConstraints gridBagConstraints6 = constraints;
        ++gridBagConstraints6.gridy;
        panel.add(this.showAssistantUpdEndBox, constraints);
        final GridBagConstraints gridBagConstraints7 = constraints;
        ++gridBagConstraints7.gridy;
        this.crossPlatformLFBox = new JCheckBox(UserInterface.GetSimpleResource("set.cross.platform.lf"));
        panel.add(this.crossPlatformLFBox, constraints);
        final GridBagConstraints gridBagConstraints8 = constraints;
        ++gridBagConstraints8.gridy;
        panel.add(this.displayViewTextBox, constraints);
        return panel;
    }
    
    /**
     * Chart section: the continuous-graphs checkbox sits above the transparency and legend rows.
     */
    private JPanel createChartPanel() {
        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(2, 4, 0, 4));
        panel.setBorder(BorderFactory.createTitledBorder(Messages.get(ApplicationOption.resources, "pref.tab.chart")));
        final GridBagConstraints constraints = new GridBagConstraints();
        this.continuousGraphsBox = new JCheckBox(ApplicationOption.resources.getString("pref.tab.graph.continous"));
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 3;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(2, 4, 0, 4);
        panel.add(this.continuousGraphsBox, constraints);
        final JPanel transparencyPanel = this.createTransparencyPanel();
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 3;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(transparencyPanel, constraints);
        return panel;
    }
    
    /**
     * Two rows of label, spinner and percent label: transparency in row 0, limited to 0..100, and
     * legend size in row 2, limited to 1..100, the same range LoadValues keeps for the legend.
     */
    private JPanel createTransparencyPanel() {
        final JPanel panel = new JPanel(new GridBagLayout());
        final GridBagConstraints constraints = new GridBagConstraints();
        final JLabel label = new JLabel(ApplicationOption.resources.getString("pref.tab.alpha"));
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets = new Insets(2, 4, 0, 4);
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(label, constraints);
        this.alphaSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(this.alphaSpinner, constraints);
        final JLabel label2 = new JLabel(ApplicationOption.resources.getString("pref.tab.percent"));
        constraints.gridx = 2;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(label2, constraints);
        final JLabel label3 = new JLabel(Messages.get(ApplicationOption.resources, "legend.chart.percent"));
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(2, 4, 0, 4);
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(label3, constraints);
        this.legendPercentSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
        constraints.gridx = 1;
        constraints.gridy = 2;
        constraints.anchor = GridBagConstraints.EAST;
        panel.add(this.legendPercentSpinner, constraints);
        final JLabel label4 = new JLabel(ApplicationOption.resources.getString("pref.tab.percent"));
        constraints.gridx = 2;
        constraints.gridy = 2;
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(label4, constraints);
        return panel;
    }
    
    /**
     * Language row; the combo uses a fixed model of languages and a renderer that shows their
     * names.
     */
    private JPanel createLanguagePanel() {
        final JPanel panel = new JPanel(new GridBagLayout());
        final GridBagConstraints constraints = new GridBagConstraints();
        final JLabel label = new JLabel(ApplicationOption.resources.getString("pref.tab.language"));
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets = new Insets(2, 4, 0, 4);
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(label, constraints);
        this.languageCombo = new JComboBox();
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.ipadx = 4;
        panel.add(this.languageCombo, constraints);
        final LanguageComboModel model = new LanguageComboModel();
        this.languageCombo.setModel(model);
        final LanguageComboRenderer renderer = new LanguageComboRenderer();
        this.languageCombo.setRenderer(renderer);
        return panel;
    }
    
    /**
     * Date panel grid: row 1 holds the locale radio across four columns; row 2 the short radio,
     * short list, delimiter label and delimiter list; row 3 the long radio and long list. All
     * three radios share one ButtonGroup.
     */
    private JPanel createDateFormatPanel() {
        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(Messages.get(ApplicationOption.resources, "prefs.app.dateformat")));
        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridwidth = 1;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        final ButtonGroup group = new ButtonGroup();
        this.useLocaleRadio = new JRadioButton(Messages.get(ApplicationOption.resources, "prefs.app.uselocale"));
        group.add(this.useLocaleRadio);
        // The tooltip previews today's date in the default locale's MEDIUM style (constant 2).
        this.useLocaleRadio.setToolTipText(DateFormat.getDateInstance(2, Locale.getDefault()).format(new Date()));
        constraints.insets = new Insets(2, 8, 0, 4);
        constraints.gridy = 1;
        constraints.gridwidth = 4;
        panel.add(this.useLocaleRadio, constraints);
        // Selecting the locale radio disables both groups; otherwise the group whose radio is
        // selected is enabled again.
        this.useLocaleRadio.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                if (ApplicationOption.this.useLocaleRadio.isSelected()) {
                    ApplicationOption.this.enableShortDate(false);
                    ApplicationOption.this.enableLongDate(false);
                }
                else if (ApplicationOption.this.shortDateRadio.isSelected()) {
                    ApplicationOption.this.enableShortDate(true);
                }
                else {
                    ApplicationOption.this.enableLongDate(true);
                }
            }
        });
        this.shortDateRadio = new JRadioButton(Messages.get(ApplicationOption.resources, "prefs.app.shortdate"));
        group.add(this.shortDateRadio);
        constraints.insets = new Insets(2, 8, 0, 0);
        constraints.gridy = 2;
        constraints.gridwidth = 1;
        panel.add(this.shortDateRadio, constraints);
        // Choosing short enables its list and the delimiter, and disables the long list.
        this.shortDateRadio.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                ApplicationOption.this.useLocaleRadio.setSelected(false);
                ApplicationOption.this.enableShortDate(true);
                ApplicationOption.this.enableLongDate(false);
            }
        });
        this.shortDateCombo = new JComboBox();
        constraints.gridx = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(2, 0, 0, 2);
        panel.add(this.shortDateCombo, constraints);
        // The tooltip is refreshed on hover to show the pattern for the current selection and
        // delimiter.
        this.shortDateCombo.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(final MouseEvent mouseEvent) {
                ApplicationOption.this.shortDateCombo.setToolTipText(ApplicationOption.this.getShortDateFormat());
            }
        });
        final JLabel label = new JLabel(Messages.get(ApplicationOption.resources, "prefs.app.delimlabel"));
        constraints.insets = new Insets(2, 2, 0, 2);
        constraints.gridx = 2;
        panel.add(label, constraints);
        this.delimiterCombo = new JComboBox();
        // Delimiters come from the date formatter; only the first character of the chosen item is
        // used.
        final String[] delimiters = AbstractApplication.GetDateFormatter().getDelimiters();
        for (int i = 0; i < delimiters.length; ++i) {
            this.delimiterCombo.addItem(delimiters[i]);
        }
        this.delimiterCombo.setToolTipText(Messages.get(ApplicationOption.resources, "prefs.app.datedelim"));
        constraints.gridx = 3;
        panel.add(this.delimiterCombo, constraints);
        this.delimiterCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent itemEvent) {
                // On a new delimiter the short list is rebuilt, so every entry shows the new
                // separator.
                if (itemEvent.getStateChange() == 1) {
                    final char delimiter = ((String)ApplicationOption.this.delimiterCombo.getSelectedItem()).charAt(0);
                    ApplicationOption.this.fillShortDateCombo(delimiter);
                }
            }
        });
        this.longDateRadio = new JRadioButton(Messages.get(ApplicationOption.resources, "prefs.app.longdate"));
        group.add(this.longDateRadio);
        constraints.insets = new Insets(2, 8, 0, 0);
        constraints.gridx = 0;
        constraints.gridy = 3;
        panel.add(this.longDateRadio, constraints);
        this.longDateRadio.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                ApplicationOption.this.enableShortDate(false);
                ApplicationOption.this.enableLongDate(true);
                ApplicationOption.this.useLocaleRadio.setSelected(false);
            }
        });
        this.longDateCombo = new JComboBox();
        constraints.gridx = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(2, 0, 0, 2);
        panel.add(this.longDateCombo, constraints);
        // The tooltip shows the raw pattern of the selected long format.
        this.longDateCombo.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(final MouseEvent mouseEvent) {
                ApplicationOption.this.longDateCombo.setToolTipText(ApplicationOption.this.getLongDateFormat());
            }
        });
        return panel;
    }
    
    /**
     * Rebuilds the short list from the formatter's patterns, replacing each space with the
     * delimiter character. Each item shows today's date in that pattern, followed by the pattern
     * in parentheses; a pattern such as "dd MM yyyy" with "-" yields the formatted date followed
     * by " ( dd-MM-yyyy )".
     */
    private void fillShortDateCombo(final char c) {
        final Date date = new Date();
        // The position is remembered before clearing and restored afterwards, so a delimiter
        // change keeps the same format selected; -1 (nothing selected yet) is not restored.
        final int selectedIndex = this.shortDateCombo.getSelectedIndex();
        this.shortDateCombo.removeAllItems();
        final ArrayList formats = AbstractApplication.GetDateFormatter().getShortFormats();
        for (int i = 0; i < formats.size(); ++i) {
            final String replace = ((String)formats.get(i)).replace(' ', c);
            this.shortDateCombo.addItem(new SimpleDateFormat(replace, Application.GetLocale()).format(date) + " ( " + replace + " )");
        }
        if (selectedIndex != -1) {
            this.shortDateCombo.setSelectedIndex(selectedIndex);
        }
    }
    
    /**
     * Returns at once when the locale choice, both indices, the delimiter and the short/long
     * choice all match the cache. Otherwise it stores each differing value and the derived
     * patterns, then fires one DATE_FORMAT change.
     */
    private void saveDateFormat() {
        if (ApplicationOption.useLocale == this.useLocaleRadio.isSelected() && ApplicationOption.shortSelectedIndex == this.shortDateCombo.getSelectedIndex() && ApplicationOption.dateDelimiter.equals(this.delimiterCombo.getSelectedItem()) && ApplicationOption.longSelectedIndex == this.longDateCombo.getSelectedIndex() && ApplicationOption.lastDateIsShort == this.shortDateRadio.isSelected()) {
            return;
        }
        final ApplicationStorage storage = ApplicationOption.storage;
        // Patterns are computed from the current widgets before the cache is updated.
        final String shortFormat = this.getShortDateFormat();
        final String longFormat = this.getLongDateFormat();
        final boolean selected = this.useLocaleRadio.isSelected();
        if (ApplicationOption.useLocale != selected) {
            storage.putBoolean("kUseLocale", selected);
            ApplicationOption.useLocale = selected;
        }
        final boolean selected2 = this.shortDateRadio.isSelected();
        if (selected2 != ApplicationOption.lastDateIsShort) {
            ApplicationOption.lastDateIsShort = selected2;
            storage.putBoolean("kLastDateIsShort", selected2);
        }
        final int selectedIndex = this.shortDateCombo.getSelectedIndex();
        if (ApplicationOption.shortSelectedIndex != selectedIndex) {
            ApplicationOption.shortSelectedIndex = selectedIndex;
            storage.putInt("kShortSelectedIndex", selectedIndex);
        }
        // Derived patterns are compared on their own: the same short index with a new delimiter
        // gives a new pattern.
        if (!shortFormat.equals(ApplicationOption.shortDateFormat)) {
            ApplicationOption.shortDateFormat = shortFormat;
            storage.putString("kShortCustomFormat", shortFormat);
        }
        final String s = (String)this.delimiterCombo.getSelectedItem();
        if (!ApplicationOption.dateDelimiter.equals(s)) {
            ApplicationOption.dateDelimiter = s;
            storage.putString("kDateDelim", s);
        }
        final int selectedIndex2 = this.longDateCombo.getSelectedIndex();
        if (selectedIndex2 != ApplicationOption.longSelectedIndex) {
            ApplicationOption.longSelectedIndex = selectedIndex2;
            storage.putInt("kLongSelectedIndex", selectedIndex2);
        }
        if (!longFormat.equals(ApplicationOption.longDateFormat)) {
            ApplicationOption.longDateFormat = longFormat;
            storage.putString("kLongCustomFormat", longFormat);
        }
        this.fireDateFormatChanged();
    }
    
    private void fireDateFormatChanged() {
        this.fireChange(new ChangeType(ChangeType.DATE_FORMAT));
    }
    
    /**
     * Takes the pattern at the selected index and replaces its spaces with the delimiter's first
     * character, the same way fillShortDateCombo builds the items, so list position and pattern
     * agree.
     */
    private String getShortDateFormat() {
        final int selectedIndex = this.shortDateCombo.getSelectedIndex();
        return ((String)AbstractApplication.GetDateFormatter().getShortFormats().get(selectedIndex)).replace(' ', ((String)this.delimiterCombo.getSelectedItem()).charAt(0));
    }
    
    /**
     * Long patterns are used as listed, with no delimiter substitution.
     */
    private String getLongDateFormat() {
        return (String)AbstractApplication.GetDateFormatter().getLongFormats().get(this.longDateCombo.getSelectedIndex());
    }
    
    /**
     * Enabling or disabling also selects or clears the short radio, keeping the radio and the list
     * in step.
     */
    private void enableShortDate(final boolean enabled) {
        this.delimiterCombo.setEnabled(enabled);
        this.shortDateRadio.setSelected(enabled);
        this.shortDateCombo.setEnabled(enabled);
    }
    
    private void enableLongDate(final boolean enabled) {
        this.longDateRadio.setSelected(enabled);
        this.longDateCombo.setEnabled(enabled);
    }
    
    /**
     * Works like the short list, but each item shows only the formatted date, in the application
     * locale, with no pattern suffix.
     */
    private void fillLongDateCombo() {
        final Date date = new Date();
        final int selectedIndex = this.longDateCombo.getSelectedIndex();
        this.longDateCombo.removeAllItems();
        final ArrayList formats = AbstractApplication.GetDateFormatter().getLongFormats();
        final Locale getLocale = Application.GetLocale();
        for (int i = 0; i < formats.size(); ++i) {
            this.longDateCombo.addItem(new SimpleDateFormat((String)formats.get(i), getLocale).format(date));
        }
        if (selectedIndex != -1) {
            this.longDateCombo.setSelectedIndex(selectedIndex);
        }
    }
    
    /**
     * Reads the stored reports path, falling back to a "reports" folder under the application
     * folder.
     */
    public static String GetGlobalReportsPath() {
        final String string = Application.GetApplicationFolder() + File.separator + "reports";
        return ApplicationOption.storage.getString("kReportsPathReg", string);
    }
    
    /**
     * Reloads every cached setting from the current storage; it is called at class load, on a
     * page's first LoadSets and after a folder switch in saveLocal.
     */
    public static void LoadValues() {
        final ApplicationStorage storage = ApplicationOption.storage;
        // A legend percent outside 1..100 falls back to 25: a stored 0, -5 or 150 becomes 25,
        // while 60 is kept.
        int i = storage.getInt("ReportLegendPercent", 25);
        if (Math.abs(i) > 100 || i <= 0) {
            i = 25;
        }
        ApplicationOption.legendPercent = i;
        ApplicationOption.continuousGraphs = storage.getBoolean("ContinousGraphs", false);
        // Alpha is taken as stored, with no range check.
        ApplicationOption.alphaChannelPercent = storage.getInt("kAlphaChannelPercent", 20);
        ApplicationOption.projectChooserAtStartup = storage.getBoolean("ShowProjectChooser", true);
        // The language comes from the application's language preference, not from this storage.
        ApplicationOption.language = new Language(Application.GetLanguagePrefs());
        final ApplicationStorage storage2 = ApplicationOption.storage;
        ApplicationOption.useLocale = storage2.getBoolean("kUseLocale", true);
        ApplicationOption.lastDateIsShort = storage2.getBoolean("kLastDateIsShort", true);
        ApplicationOption.shortSelectedIndex = storage2.getInt("kShortSelectedIndex", 0);
        ApplicationOption.dateDelimiter = storage2.getString("kDateDelim", "/");
        ApplicationOption.longSelectedIndex = storage2.getInt("kLongSelectedIndex", 0);
        // Default patterns used when nothing has been stored yet.
        ApplicationOption.shortDateFormat = storage2.getString("kShortCustomFormat", "dd/MM/yy");
        ApplicationOption.longDateFormat = storage2.getString("kLongCustomFormat", "MMM d, yyyy");
        // The default reports folder is "Reports" under the application folder.
        ApplicationOption.reportsPath = storage2.getString("kReportsPathReg", Application.GetApplicationFolder() + File.separator + "Reports");
    }
    
    /**
     * Built once and cached; it holds entries for the application and language help topics.
     */
    public ContextHelp2 GetContextHelp() {
        if (this.contextHelp != null) {
            return this.contextHelp;
        }
        (this.contextHelp = new ContextHelp2()).add(ContextHelp.create("app-sets-app", null));
        this.contextHelp.add(ContextHelp.create("app-sets-lang", null));
        return this.contextHelp;
    }
    
    /**
     * Swaps the sub-panel inside databasePanel. Removing a component that is not attached has no
     * effect, so repeated calls with the same argument keep the same panel; revalidate recomputes
     * the layout after the swap.
     */
    public void SelectLocal(final boolean local) {
        if (local) {
            this.databasePanel.remove(this.serverPanel);
            this.databasePanel.add(this.localPanel, "Center");
            this.databasePanel.revalidate();
            this.localPanel.repaint();
        }
        else {
            this.databasePanel.remove(this.localPanel);
            this.databasePanel.add(this.serverPanel, "Center");
            this.databasePanel.revalidate();
            this.serverPanel.repaint();
        }
    }
    
    static {
        // Runs at class load: storage and the update-new-project key and default are set before
        // LoadValues, so static getters and LoadSets have values before any page exists.
        ApplicationOption.storage = Application.GetStorage();
        ApplicationOption.updateNewPrjKey = "ApplicationOption.kUpdateNewPrjAfterCreateIt";
        ApplicationOption.updateNewPrjDefault = true;
        ApplicationOption.storage = Application.GetStorage();
        LoadValues();
    }
    
    /**
     * Renders each Language by its display name, using the list's selection colors for the
     * selected row.
     */
    private static class LanguageComboRenderer extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
            // A null value, as with no selection, leaves the label as it was.
            if (value == null) {
                return this;
            }
            this.setText(((Language)value).getName());
            if (isSelected) {
                this.setBackground(list.getSelectionBackground());
                this.setForeground(list.getSelectionForeground());
            }
            else {
                this.setBackground(list.getBackground());
                this.setForeground(list.getForeground());
            }
            return this;
        }
    }
    
    /**
     * Model preloaded with the fixed language array, which is built once per class load, so every
     * combo using this model shares the same Language objects.
     */
    private static class LanguageComboModel extends DefaultComboBoxModel
    {
        private static final Language[] kLanguages;
        
        public LanguageComboModel() {
            super((Object[])LanguageComboModel.kLanguages);
        }
        
        static {
            // The order here is the order shown in the combo: en, fr, de, it, pl, es.
            kLanguages = new Language[] { new Language("en"), new Language("fr"), new Language("de"), new Language("it"), new Language("pl"), new Language("es") };
        }
    }
    
    /**
     * Pairs a language code with its display name, looked up in the SearchEngineRegistry bundle.
     */
    private static class Language
    {
        private String code;
        private String name;
        private static final ResourceBundle bundle;
        
        /**
         * The name key is "language." plus the code; for example, code "fr" looks up
         * "language.fr".
         */
        Language(final String code) {
            this.code = code;
            this.name = Messages.get(Language.bundle, "language." + this.code);
        }
        
        /**
         * Copy constructor used when caching the chosen language; a null argument is rejected with
         * IllegalArgumentException.
         */
        public Language(final Language language) {
            if (language == null) {
                throw new IllegalArgumentException("Parameter cannot be null");
            }
            this.code = language.getCode();
            this.name = language.getName();
        }
        
        public String getCode() {
            return this.code;
        }
        
        public String getName() {
            return this.name;
        }
        
        /**
         * A constant hash keeps equal objects hashing alike, since equals compares only names.
         */
        @Override
        public int hashCode() {
            return 0;
        }
        
        /**
         * Equality is by display name, not code; JComboBox.setSelectedItem relies on it to find
         * the list entry matching the language loaded from preferences.
         */
        @Override
        public boolean equals(final Object o) {
            if (!(o instanceof Language)) {
                return false;
            }
            return this.name.equals(((Language)o).getName());
        }
        
        static {
            // The bundle is resolved once, when the class loads.
            bundle = SearchEngineRegistry.getInstance().getResourceBundle();
        }
    }
}
