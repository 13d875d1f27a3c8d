/*
 * Builds and runs the application page of a preferences dialog: where data lives (a local folder
 * or a remote server and port), startup and assistant flags, chart appearance, interface language,
 * date formats and a reports folder. Most settings sit in static fields that LoadValues fills from
 * the application storage when the class loads, so the static getters work before any page exists.
 * buildContent creates the widgets, LoadSets copies the static values into them, Validate checks
 * the edits, and SaveSets stores the data location and then, through applyFolderChange or
 * applyServerChange, the other settings through applySettings. Changes that affect views are
 * reported to the base class with mergeChangeInfo as DatabaseChangeInfo entries.
 */
package com.evdevel.awebrank.prefs;

import com.evdevel.AbstractApplication;
import com.evdevel.TaggedValue;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.prefs.BasePrefsOption;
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
 * Preferences page whose inherited built flag records whether LoadSets has run; until it is set,
 * Validate accepts everything and SaveSets stops after re-enabling application notification.
 */
public final class ApplicationOption extends BasePrefsOption
{
	/**
	 * Storage keys and defaults offered to other code; the methods below write several of these
	 * same keys as string literals (for example "kAlphaChannelPercent", "kDateDelim",
	 * "kReportsPathReg"), so a renamed key has to change in both places.
	 */
	public static final String AlphaChannelPercentKey = "kAlphaChannelPercent";
    public static final int DefaultAlphaChannelPercent = 20; 
    public static final String DateDelimKey = "kDateDelim";
    public static final String DefaultDateDelim = "/";
    public static final String ShortSelectedIndexKey = "kShortSelectedIndex";
    public static final String LongSelectedIndexKey = "kLongSelectedIndex";
    public static final String ReportsPathKey = "kReportsPathReg"; 
    /**
     * Ends up pointing at the read-only field inside the local panel, because createLocalPanel
     * assigns it again after buildContent's first assignment.
     */
    private JTextField applicationFolderField;
    private JCheckBox continousGraphsBox;
    private JCheckBox showBestInGraphsBox;
    /**
     * Static copies of stored values, filled by LoadValues; applySettings and saveDateFormats
     * compare the widgets against them so that only changed keys are written, and update them with
     * each write.
     */
    private static boolean continousGraphs;
    private JSpinner alphaSpinner;
    private static int alphaChannelPercent;
    private JCheckBox assistantOnProjectLoadBox;
    private JCheckBox assistantOnUpdateEndBox;
    private JCheckBox crossPlatformLFBox;
    private JCheckBox displayViewTextBox;
    private JCheckBox updateNewPrjBox;
    private JCheckBox chooseProjectBox;
    /**
     * Stored under the key "ShowProjectChooser" and defaults to true when never stored.
     */
    private static boolean chooseProjectAtStartup;
    private JComboBox languageCombo;
    /**
     * Built from the current language code; it is compared with the combo selection by display
     * name, not by code.
     */
    private static Language selectedLanguage;
    private JRadioButton useLocaleRadio;
    private static boolean useLocale;
    /**
     * When locale formatting is off, picks which of the short or long format rows LoadSets
     * enables.
     */
    private static boolean lastDateIsShort;
    private JComboBox shortFormatCombo;
    /**
     * Position in the date formatter's short pattern list, not a pattern; LoadSets falls back to
     * the first entry when the stored position is outside the list.
     */
    private static int shortSelectedIndex;
    private JComboBox longFormatCombo;
    private static int longSelectedIndex; 
    /**
     * Fully resolved patterns last saved; the short one already has the delimiter substituted, as
     * in the default "dd/MM/yy".
     */
    private static String shortCustomFormat;
    private static String longCustomFormat;
    private JComboBox dateDelimCombo;
    private static String dateDelim;
    private JRadioButton shortDateRadio;
    private JRadioButton longDateRadio;
    private JSpinner legendPercentSpinner;
    private static int legendPercent;
    /**
     * Shared store that every static accessor reads; the static block must set it before
     * LoadValues runs, because LoadValues uses it without a null check.
     */
    private static AwebrankApplication storage;
    private static String updateNewPrjKey;
    private static boolean updateNewPrjDefault;
    /**
     * Set by Validate (folder text or server differs from the current one), read by SaveSets and
     * the two apply methods, and cleared once a folder switch has been handled.
     */
    private boolean folderChanged = false;
    /**
     * Set by SaveSets and by a successful folder switch; callers read it through
     * IsProjectLocationChanged and clear it with ResetProjectLocationChangedStatus.
     */
    private boolean locationChanged = false;
    private PreferencesDialog preferencesDialog;
    private JTextField reportsPathField;
    private static String reportsPath;
    private UserInterface userInterface;
    private JPanel localPanel;
    private JPanel serverPanel;
    /**
     * BorderLayout holder that shows either localPanel or serverPanel in its centre; SelectLocal
     * swaps them.
     */
    private JPanel folderPanel;
    private JTextField proxyServerField;
    private JTextField proxyPortField;
    private JRadioButton localRadio;
    private JRadioButton remoteRadio;
    /**
     * Built on first request by GetContextHelp and reused afterwards.
     */
    private LinkList contextHelp;

    /**
     * Runs once when the class loads, so the static getters see stored values before any page is
     * built; storage is assigned ahead of LoadValues because LoadValues reads it directly.
     */
    static 
    {
        storage = Application.GetStorage();
        updateNewPrjKey = "ApplicationOption.kUpdateNewPrjAfterCreateIt";
        updateNewPrjDefault = true; 
        storage = Application.GetStorage();
        LoadValues();     
    }

    /**
     * Leaves built false so that the first LoadSets reloads the static values from storage; the
     * four state icons use the normal image for the first two states, then mouse-over and
     * selected.
     */
    public ApplicationOption(PreferencesDialog prefDialog, Project aProject,UserInterface userInterface)
    {
        super(aProject);
        super.built = false;
        preferencesDialog = prefDialog;
        this.userInterface = userInterface;
        ImageIcon stateIcons[] = new ImageIcon[4];
         
        URL normalIcon = ClassLoader.getSystemResource("com/evdevel/ui/images/application-awr.png");
        stateIcons[0] = new ImageIcon(normalIcon);
        stateIcons[1] = new ImageIcon(normalIcon);
         
        URL mouseOverIcon = ClassLoader.getSystemResource("com/evdevel/ui/images/app-mouse-over-awr.png");
        stateIcons[2] = new ImageIcon(mouseOverIcon);
         
        URL selectedIcon = ClassLoader.getSystemResource("com/evdevel/ui/images/app-selected-awr.png");
        stateIcons[3] = new ImageIcon(selectedIcon);
        super.setStateIconArray(stateIcons);
    }

    /**
     * Writes straight to storage with no static copy, fetching the store first if the static field
     * is still null.
     */
    public static void SetUpdateNewPrjAfterCreateIt(boolean flag)
    {
        if (storage == null)
            storage = Application.GetStorage();
        storage.setBoolean(updateNewPrjKey, flag);
    }

    public static boolean GetUseCrossPlatformLF()
    {
        return AbstractApplication.UseCrossPlatformLF();
    }

    public static void SetUseCrossPlatformLF(boolean flag)
    {
        AbstractApplication.SetUseCrossPlatformLF(flag);
    }

    /**
     * Reads the stored flag each time, with true when it has never been written.
     */
    public static boolean GetUpdateNewPrjAfterCreateIt()
    {
        if (storage == null)
            storage = Application.GetStorage();
        return storage.getBoolean(updateNewPrjKey, updateNewPrjDefault);
    }

    public static boolean ChooseProjectAtStartup()
    {
        return chooseProjectAtStartup;
    }

    /**
     * Keeps the static copy and the "ShowProjectChooser" key in step, the same pair applySettings
     * updates.
     */
    public static void SetChooseProjectAtStartup(boolean flag)
    {
        chooseProjectAtStartup = flag;
        storage.setBoolean("ShowProjectChooser", flag);
    }

    /**
     * On the first call the static values are reloaded from storage so the page shows what is
     * stored now; later calls reuse the static copies, which applySettings keeps current. The
     * widgets must already exist, so buildContent has to have run.
     */
    public void LoadSets()
    {
        if (!super.built)
        {
            LoadValues();
            super.built = true;
        }
        // Assistant flags, best-in-graphs and the look-and-feel choice are read from their sources
        // each time instead of from static copies.
        displayViewTextBox.setSelected(AbstractApplication.GetDisplayViewText());
        assistantOnProjectLoadBox.setSelected(storage.getBoolean("ShowAssistantOnProjectLoad", true));
        assistantOnUpdateEndBox.setSelected(storage.getBoolean("ShowAssistantOnUpdateEnd", true));
        crossPlatformLFBox.setSelected(ApplicationOption.GetUseCrossPlatformLF());
        applicationFolderField.setText(Application.GetApplicationFolder());
        legendPercentSpinner.setValue(legendPercent);
        continousGraphsBox.setSelected(continousGraphs);
        showBestInGraphsBox.setSelected(Application.GetStorage().getBoolean("ShowBestInGraphs", false));
        alphaSpinner.setValue(alphaChannelPercent);
        chooseProjectBox.setSelected(chooseProjectAtStartup);
        updateNewPrjBox.setSelected(GetUpdateNewPrjAfterCreateIt());
        languageCombo.setSelectedItem(selectedLanguage);
        useLocaleRadio.setSelected(useLocale);
        dateDelimCombo.setSelectedItem(dateDelim);
        // Each short entry embeds the delimiter, so the list is rebuilt for the delimiter the
        // combo shows before an index is chosen; with "/" a pattern written with spaces, such as
        // "dd MM yy", becomes "dd/MM/yy".
        refreshShortFormatList(((String)dateDelimCombo.getSelectedItem()).charAt(0));
        // JComboBox.setSelectedIndex throws IllegalArgumentException for a position outside the
        // list, for example a stored 7 when only five patterns exist, so the first pattern is
        // selected instead.
        try
        {
            shortFormatCombo.setSelectedIndex(shortSelectedIndex);
        }
        catch (IllegalArgumentException e)
        {
            shortFormatCombo.setSelectedIndex(0);
        }
        refreshLongFormatList();
        try
        {
            longFormatCombo.setSelectedIndex(longSelectedIndex);
        }
        catch (IllegalArgumentException e)
        {
            longFormatCombo.setSelectedIndex(0);
        }
        // setShortEnabled and setLongEnabled also set the radio buttons, so both rows are first
        // cleared and disabled, then exactly one is enabled unless locale formatting is chosen.
        setShortEnabled(false);
        setLongEnabled(false);
        if (!useLocale)
        {
            if (lastDateIsShort)
                setShortEnabled(true);
            else
                setLongEnabled(true);
        }
        reportsPathField.setText(reportsPath);
        // The port is shown as text, so Validate and SaveSets later parse or compare it as a
        // string.
        proxyServerField.setText(AbstractApplication.GetApplicationServer());
        proxyPortField.setText("" + AbstractApplication.GetApplicationServerPort());
        // Selecting a radio that is already selected fires no item event, so SelectLocal is called
        // directly to make sure the matching panel is shown; it reads localRadio again because the
        // remote listener can switch back to local in the free edition.
        if (AbstractApplication.IsRemoteDatabaseAccess())
            remoteRadio.setSelected(true);
        else
            localRadio.setSelected(true);
        SelectLocal(localRadio.isSelected());
    }

    /**
     * Returns true when the page was never loaded or every check passes; each failing check shows
     * a warning dialog and returns false. On success folderChanged tells SaveSets whether the data
     * folder or server differs.
     */
    public boolean Validate()
    {
        if (!built)
            return true;
        // 1 means the radio disagrees with the current mode: for example remote access is on
        // (true) while the local radio is selected (true), giving 1.
        int modeChanged = localRadio.isSelected() == AbstractApplication.IsRemoteDatabaseAccess() ? 1 : 0;
        // Because && binds tighter than ||, the checks run when the mode and folder text are both
        // unchanged, or when no update is running; a mode or folder change during a running update
        // returns false with no message.
        if (modeChanged == 0 && Application.GetApplicationFolder().compareTo(applicationFolderField.getText()) == 0
                || !AbstractProject.isCurrentUpdateRunning())
            {
                if (localRadio.isSelected())
                {
                    // A folder that belongs to server mode cannot be used for local mode.
                    String aDataFolder = applicationFolderField.getText().trim();
                    if (Application.IsServerDataFolder(aDataFolder))
                    {
                        JOptionPane.showMessageDialog(null,
                        		LocalizedStrings.format(Application.getResourceBundle(), "cannot.switch.to.local",aDataFolder),
                        					   LocalizedStrings.getString(Application.getResourceBundle(), "warning"), 
                        					   JOptionPane.WARNING_MESSAGE);
                        return false;
                    }
                    File folder = new File(applicationFolderField.getText().trim());
                    // mkdirs also creates missing parent folders; if the folder is absent and
                    // cannot be created, the page is refused.
                    if (!folder.exists() && !folder.mkdirs())
                    {
                        JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), 
                        		LocalizedStrings.format(AbstractApplication.getResourceBundle(), "cannot.create.df", folder.toString()),
                        					   LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), 
                        					   JOptionPane.WARNING_MESSAGE);
                        return false;
                    }
                    // Writability is tested by creating and deleting a temporary file in the
                    // folder; any exception while doing so counts as not writable.
                    boolean validFolder = true;
                    try
                    {
                        File tempFile = File.createTempFile("test", "", folder);
                        validFolder = tempFile != null;
                        if (tempFile != null) tempFile.delete();
                    }
                    catch (Exception e)
                    {
                        validFolder = false;
                    }
                    if (validFolder == false)
                    {
                        JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), 
                        		LocalizedStrings.format(AbstractApplication.getResourceBundle(), "cannot.create.df1", folder.toString()),
                        					   LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), 
                        					   JOptionPane.WARNING_MESSAGE);
                        return false;
                    }
                    // Compares the untrimmed field text with the current folder, so a difference
                    // only in surrounding spaces still counts as a change.
                    this.folderChanged = Application.GetApplicationFolder().compareTo(applicationFolderField.getText()) != 0;
                }
                else
                {
                    // Text that does not parse as an int leaves port at -1; an empty field or
                    // "80a" is refused together with a blank server name.
                    String server = proxyServerField.getText().trim();
                    int port = -1;
                    try { port = Integer.parseInt(proxyPortField.getText()); }
                    catch (Exception e) { }
                    if (server.trim().length() == 0 || port == -1)
                    {
                        JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), 
                        		LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "server.or.port.wrong"),
                        					   LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), 
                        					   JOptionPane.WARNING_MESSAGE);
                        return false;
                    }
                    // A result type of 1 means the connection test succeeded; any other type is
                    // refused and its label is shown in the warning.
                    TaggedValue result = AbstractApplication.CanConnectToServer(server, port);
                    if (result.getType() != 1)
                    {
                        JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                        		LocalizedStrings.format(AbstractApplication.getResourceBundle(), "cannot.connect.to.server", new Object[]{server, String.valueOf(port), result.getLabel()}),
                        					   LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), 
                        					   JOptionPane.WARNING_MESSAGE);
                        return false;
                    }
                    // In remote mode folderChanged means the server or port differs from the
                    // current one.
                    this.folderChanged = Application.IsServerChanged(server, port);
                }
                // Only the active custom pattern is validated; with locale formatting an empty
                // pattern is checked, and a rejection then does not block saving, while a rejected
                // custom pattern returns false with no message.
                String shortF = "";
                String longF = "";
                try
                {
                    if (!useLocaleRadio.isSelected())
                    {
                        shortF = getShortFormat();
                        longF = getLongFormat();
                        if (shortDateRadio.isSelected())
                        {
                            Application.GetDateFormatter().validatePattern(shortF);
                        }
                        else
                        {
                            Application.GetDateFormatter().validatePattern(longF);
                        }
                    }
                    else
                    {
                        Application.GetDateFormatter().validatePattern("");
                    }
                }
                catch (IllegalArgumentException e)
                {
                    if (!useLocaleRadio.isSelected())
                    {
                        return false;
                    }
                }
                return true;
            }
        return false;
    }

    /**
     * Writes each chart, startup and display setting to storage, changing a key only when the
     * widget differs from its static copy; chart changes are merged as CHANGE_TYPE_6, date formats
     * go through saveDateFormats, and the reports path is written every time.
     */
    private void applySettings() {
        int legend;
        boolean continuous;
        int alpha;
        boolean choose;
        boolean format;
        AwebrankApplication store = storage;
        // Both spinner models were created with int values, so getValue yields Integer.
        legend = ((Integer)legendPercentSpinner.getValue()).intValue();
        if (legend != legendPercent)
        {
            store.setInt("ReportLegendPercent", legend);
            legendPercent = legend;
        }
        boolean showBestInGraphs = showBestInGraphsBox.isSelected();
        continuous = continousGraphsBox.isSelected();
        // ShowBestInGraphs has no static copy and is compared against storage; when either chart
        // flag differs, both keys are written together.
        if (continuous != continousGraphs || showBestInGraphs != store.getBoolean("ShowBestInGraphs", false))
        {
            continousGraphs = continuous;
            store.setBoolean("ContinousGraphs", continuous);
            store.setBoolean("ShowBestInGraphs", showBestInGraphs);
            mergeChangeInfo(new DatabaseChangeInfo(DatabaseChangeInfo.CHANGE_TYPE_6));
        }
        // Any alpha change also merges a CHANGE_TYPE_6 entry, the same kind as the graph flags.
        alpha = ((Integer)alphaSpinner.getValue()).intValue();
        if (alpha != alphaChannelPercent)
        {
            alphaChannelPercent = alpha;
            store.setInt("kAlphaChannelPercent", alpha);
            mergeChangeInfo(new DatabaseChangeInfo(DatabaseChangeInfo.CHANGE_TYPE_6));
        }
        choose = chooseProjectBox.isSelected();
        if (chooseProjectAtStartup != choose)
        {
            chooseProjectAtStartup = choose;
            store.setBoolean("ShowProjectChooser", choose);
        }
        // These three flags are written on every save, changed or not.
        SetUpdateNewPrjAfterCreateIt(updateNewPrjBox.isSelected());
        store.setBoolean("ShowAssistantOnProjectLoad", assistantOnProjectLoadBox.isSelected());
        store.setBoolean("ShowAssistantOnUpdateEnd", assistantOnUpdateEndBox.isSelected());
        
        AbstractApplication.SetDisplayViewText(displayViewTextBox.isSelected());
        // The warning appears only when the requested look and feel differs from both the saved
        // preference and the one in use: box ticked, saved false and the current look not
        // cross-platform gives a warning; box ticked while cross-platform is already current does
        // not.
        format = false;
        if (crossPlatformLFBox.isSelected())
        {
            if (!GetUseCrossPlatformLF() && !AbstractApplication.IsCrossPlatformLFCurrent())
                format = true;
        }
        else
        if (GetUseCrossPlatformLF() && AbstractApplication.IsCrossPlatformLFCurrent())
            format = true;
        if (format)
            JOptionPane.showMessageDialog(this.getContent(), LocalizedStrings.getString(bundle, "lookandfeel.change"), LocalizedStrings.getString(bundle, "warning"), JOptionPane.WARNING_MESSAGE);
        // The preference is stored whether or not the warning was shown.
        SetUseCrossPlatformLF(crossPlatformLFBox.isSelected());
        
        
        // Language equality uses display names, so choosing the entry already in use does nothing;
        // otherwise a copy is kept and the interface language is switched by code.
        Language language = (Language)languageCombo.getSelectedItem();
        if (!selectedLanguage.equals(language))
        {
            selectedLanguage = new Language(language);
            UserInterface.SetLanguage(selectedLanguage.getCode());
        }
        saveDateFormats();
        reportsPath = reportsPathField.getText();
        store.setString(ReportsPathKey, reportsPath);
    }  

    public void ResetProjectLocationChangedStatus()
    {
        locationChanged = false;
    }

    public boolean IsProjectLocationChanged()
    {
        return locationChanged;
    }

    /**
     * Notification is enabled before the built check so an unloaded page still lets the dialog
     * notify; after that, a changed data location turns notification off and SaveSets stores the
     * folder or server before the other settings.
     */
    public void SaveSets()
    {
         
        preferencesDialog.SetNotifyApplication(true);
        if (!built)
            return;
        // True when the mode flips, or when remote stays selected and the server text or port text
        // differs; the port is compared as text, so "08080" differs from 8080.
        locationChanged = !localRadio.isSelected() != AbstractApplication.IsRemoteDatabaseAccess() ||
        !localRadio.isSelected() && (!Application.GetApplicationServer().equals(proxyServerField.getText()) || !String.valueOf(Application.GetApplicationServerPort()).equals(proxyPortField.getText()));

        preferencesDialog.SetNotifyApplication(!locationChanged);
        // Read before applyFolderChange, which clears folderChanged.
        boolean updateHelpMenu = folderChanged;
        if (localRadio.isSelected())
        {
            Application.SetApplicationFolder(applicationFolderField.getText(), true);
            applyFolderChange();
        }
        else
        {
            // Validate has already checked that the port text parses when remote is selected.
            Application.SetApplicationServer(proxyServerField.getText(), Integer.parseInt(proxyPortField.getText()));
            applyServerChange();
        } 
        if (updateHelpMenu)
            userInterface.UpdateHelpMenu();
    }

    /**
     * With an unchanged folder only the settings are applied. Otherwise the folder is switched; on
     * success settings are applied, storage caches cleared and the location marked as changed
     * before the other preference groups and the static values are reloaded; on failure a warning
     * is shown, the flag cleared, and the edits are not applied.
     */
    private void applyFolderChange()
    {
        if (!folderChanged)
        {
            applySettings();
            return;
        }
        File folder = new File(applicationFolderField.getText());
        boolean setApplicationFolder = Application.SetApplicationFolder(folder.getPath(), true);
        if (setApplicationFolder)
        {
            applySettings();
            Application.GetApplicationStorage().invalidateCaches();
            locationChanged = true;
        }
        if (!setApplicationFolder)
        {
            String message = LocalizedStrings.getString(bundle, "pref.tab.dir.path.invalid.text");
            String title = LocalizedStrings.getString(bundle, "warning");
            JOptionPane.showMessageDialog(preferencesDialog, message, title, JOptionPane.WARNING_MESSAGE);
            folderChanged = false;
            return;
        } 
        // Reloading after the switch keeps the static values in step with the new folder's
        // storage; running it before applySettings would discard the user's edits.
        // (the same reloads Application.importOldPreferences ends with)
        PerformanceOptionsPanel.loadSettings();
        EmailPrefsPanel.readStoredSettings();
        PageSetupPrefs.loadSettings();
        ReportPreferencesPanel.loadPrefs();
        LoadValues();
        folderChanged = false;
    }

    /**
     * When the server changed, the other settings are not applied on this save.
     */
    private void applyServerChange()
    {
        if (folderChanged)
            return;
        applySettings();
    }

    /**
     * Tab title, read from the same bundle key as the application section border.
     */
    public String GetOptionName()
    {
        return Application.getResourceBundle().getString("pref.tab.app");
    }

    /**
     * Stacks the application, chart and regional sections in rows 0 to 2, each stretched across
     * the width, and hands the finished panel to the base class.
     */
    @Override
    protected void buildContent()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        applicationFolderField = new JTextField(Application.GetApplicationFolder(), 5);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = 1;
        constraints.weightx = 1.0D;
        panel.add(createAppPanel(), constraints);
        constraints.gridy = 1;
        panel.add(createChartPanel(), constraints);
        constraints.gridy = 2;
        panel.add(createRegionalPanel(), constraints);
        showPanel(panel);
    }

    /**
     * GridBagLayout orders by gridy, not by add order, so the language row (gridy 5) sits above
     * the date-format section (gridy 6) although it is added second.
     */
    private JPanel createRegionalPanel()
    {
        JPanel dateFormatPanel;
        JPanel chartPanel;
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(bundle.getString("pref.tab.regional")));
         
        dateFormatPanel = createDateFormatPanel();
         
        GridBagConstraints gridbagconstraints = new GridBagConstraints();
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 6;
        gridbagconstraints.gridwidth = 3;
        gridbagconstraints.weightx = 0.0D;
        gridbagconstraints.weighty = 0.0D;
        gridbagconstraints.insets = new Insets(2, 4, 0, 4);
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        gridbagconstraints.fill = GridBagConstraints.NONE;
        panel.add(dateFormatPanel, gridbagconstraints); 
        
        chartPanel = createLanguagePanel();
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 5;
        gridbagconstraints.gridwidth = 3;
        gridbagconstraints.weightx = 1.0D;
        gridbagconstraints.weighty = 0.0D;
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(chartPanel, gridbagconstraints);
        return panel;
    }

    /**
     * Builds both the local folder row and the server row so SelectLocal can swap them inside
     * folderPanel, then adds the reports path row; the returned panel holds folderPanel, a
     * description and the reports row, and folderPanel stays empty until SelectLocal fills it.
     */
    private JPanel createLocalPanel()
    {
        localPanel = new JPanel(new GridBagLayout());
        GridBagConstraints aConstr = new GridBagConstraints();
        JLabel changeFolderLabel = new JLabel(bundle.getString("pref.tab.datadir"));
        aConstr.gridx = 0;
        aConstr.gridy = 0;
        aConstr.gridwidth = 1;
        aConstr.weightx = 0.0D;
        aConstr.weighty = 0.0D;
        aConstr.insets = new Insets(0, 0, 0, 12);
        aConstr.anchor = GridBagConstraints.WEST; 
        localPanel.add(changeFolderLabel, aConstr); 
        applicationFolderField = new JTextField(Application.GetApplicationFolder(), 5);
        // The folder can only change through the chooser button, which checks writability before
        // filling the field.
        applicationFolderField.setEditable(false);
        aConstr.gridx = 1;
        aConstr.gridy = 0;
        aConstr.weightx = 1.0D;
        aConstr.weighty = 0.0D;
        aConstr.insets = new Insets(0, 4, 0, 0);
        aConstr.fill = GridBagConstraints.HORIZONTAL;
        localPanel.add(applicationFolderField, aConstr);
        JButton changeFolderButton = new JButton(bundle.getString("pref.tab.changedir"));
        aConstr.gridx = 2;
        aConstr.gridy = 0;
        aConstr.weightx = 0.0D;
        aConstr.weighty = 0.0D;
        aConstr.anchor = GridBagConstraints.EAST;
        localPanel.add(changeFolderButton, aConstr);
        changeFolderButton.addActionListener(new ActionListener()
        			{
                		public void actionPerformed(ActionEvent actionevent)
							{
                    			// Choosing a new folder is refused while the project is updating.
                    			if (project.UpdateIsRunning())
                        				return;
                    			JFileChooser fileChooser = new JFileChooser(Application.GetApplicationFolder());
                    			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    			fileChooser.setFileHidingEnabled(true);
                    			if (fileChooser.showOpenDialog(getDialog()) == JFileChooser.CANCEL_OPTION)
									return;
                    			File file = fileChooser.getSelectedFile();
                    			if (file == null || !file.isDirectory())
                    				return;
                    			File aFile = new File(file, "application.db");
		                        // a selected "data" folder holding the database stands for its parent folder
		                        if (file.getName().equals("data") && aFile.exists())
		                        	file = file.getParentFile();
		                        boolean canCreate = true;
		                        boolean isSubdir = FileUtils.isSubdirectoryOf(file.getPath(), applicationFolderField.getText());
		                        if (isSubdir)
		                        	canCreate = false;
		                        // An unwritable choice shows a warning and keeps the previous
		                        // text.
		                        boolean canWrite = FileUtils.canWriteDirectory(file);
		                        if (!canWrite)
		                        {                      
		                            String message = LocalizedStrings.getString(bundle, "pref.tab.dir.path.invalid.text"); 
		                            String title = LocalizedStrings.getString(bundle, "warning");
		                            JOptionPane.showMessageDialog(UserInterface.GetPrefDialog(), message, title, JOptionPane.WARNING_MESSAGE);
		                        }
		                        else
		                        {
		                        	applicationFolderField.setText(file.getPath());
		                        }
                        	}
                	}
        	);

        serverPanel = new JPanel(new GridBagLayout());
		proxyServerField = new JTextField();
		proxyPortField = new JTextField(5);
 

		// aConstr is reused from the local row, so its insets and other values carry over except
		// where set again here.
		aConstr.gridx = 0;
		aConstr.gridy = 0;
		aConstr.anchor = GridBagConstraints.WEST;
		aConstr.weightx = 0;
		JLabel proxyServerLabel = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "reg.proxy.server"));
			serverPanel.add(proxyServerLabel, aConstr);
		aConstr.gridx++;
		aConstr.weightx = 1;
		aConstr.fill = GridBagConstraints.HORIZONTAL;
			serverPanel.add(proxyServerField, aConstr);
		aConstr.gridx++;
		aConstr.weightx = 0;
		aConstr.fill = GridBagConstraints.NONE;
		JLabel proxyPortLabel = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "pref.tab.proxy.port"));
			serverPanel.add(proxyPortLabel, aConstr);
		aConstr.gridx++;
			serverPanel.add(proxyPortField, aConstr);




    	// BorderLayout lets whichever panel SelectLocal adds fill the centre.
    	folderPanel = new JPanel(new BorderLayout());
    	GridBagConstraints c = new GridBagConstraints();
    	c.anchor = GridBagConstraints.WEST;
    	c.insets = new Insets(0,0,0,3);
    
    	serverPanel.setBorder(BorderFactory.createEmptyBorder(2,0,1,0));
           
        JPanel pathFolderPanel = new JPanel(new GridBagLayout());
        GridBagConstraints pathConstraints = new GridBagConstraints(); 
        JLabel editReportPathLabel = new JLabel(LocalizedStrings.getString(bundle, "report.global.path") + ":");
        pathConstraints.gridx = 0;
        pathConstraints.gridy = 2;
        pathConstraints.gridwidth = 1;
        pathConstraints.weightx = 0.0D;
        pathConstraints.weighty = 0.0D;
        pathConstraints.anchor = GridBagConstraints.WEST; 
        pathFolderPanel.add(editReportPathLabel, pathConstraints); 
        // Starts with the application folder text; LoadSets replaces it with the stored reports
        // path.
        this.reportsPathField = new JTextField(Application.GetApplicationFolder(), 5);
        this.reportsPathField.setEditable(false);
        pathConstraints.gridx = 1;
        pathConstraints.gridy = 2;
        pathConstraints.weightx = 1.0D;
        pathConstraints.weighty = 0.0D;
        pathConstraints.insets = new Insets(0, 4, 0, 0);
        pathConstraints.fill = GridBagConstraints.HORIZONTAL;
        pathFolderPanel.add(reportsPathField, pathConstraints);
        JButton changeFolderReportButton = new JButton(bundle.getString("pref.tab.changedir"));
        pathConstraints.gridx = 2;
        pathConstraints.gridy = 2;
        pathConstraints.weightx = 0.0D;
        pathConstraints.weighty = 0.0D;
        pathConstraints.anchor = GridBagConstraints.EAST;
        pathFolderPanel.add(changeFolderReportButton, pathConstraints);
        changeFolderReportButton.addActionListener(new ActionListener()
        			{	
        				public void actionPerformed(ActionEvent actionevent)
								{
                    			// The chooser opens in the application folder rather than the
                    			// current reports path, and cancelling or a non-folder choice
                    			// leaves the field as it was.
                    			String currentFolder = Application.GetApplicationFolder();
                    			JFileChooser fileChooser = new JFileChooser(currentFolder);
                    			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    			fileChooser.setFileHidingEnabled(true);
                    			if (fileChooser.showOpenDialog(getDialog()) == JFileChooser.CANCEL_OPTION)
									return;
                    			File selectedfolder = fileChooser.getSelectedFile();
                    			if (selectedfolder == null || !selectedfolder.isDirectory())
                    				return;
                    			reportsPathField.setText(selectedfolder.getPath());
                    		}
        				
        				}
        			);

 

		// Three rows: the folder or server panel, the reports path description, and the reports
		// path row.
		JPanel addonPanel = new JPanel(new GridBagLayout());
           GridBagConstraints addonConstraints = new GridBagConstraints();
           addonConstraints.weightx=2.0;
            addonConstraints.fill = GridBagConstraints.HORIZONTAL;
            addonConstraints.anchor = GridBagConstraints.WEST;

			addonPanel.add(folderPanel, addonConstraints);
			

            addonConstraints.gridy = 1;
            addonConstraints.insets = new Insets(4, 0, 2, 0);
            addonPanel.add(new JLabel(LocalizedStrings.getString(bundle, "report.global.path.descript")), addonConstraints);

            addonConstraints.gridy = 2;
            addonConstraints.insets = new Insets(0, 0, 0, 0);
            addonPanel.add(pathFolderPanel, addonConstraints);
            return addonPanel;
     }

    private JPanel createAppPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        panel.setBorder(BorderFactory.createTitledBorder(bundle.getString("pref.tab.app")));
         
         
        // Both radios share a ButtonGroup; the listeners only react to SELECTED, so the
        // deselection event of the other radio is ignored.
        JPanel radioPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        localRadio = new JRadioButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "local.db"));
        remoteRadio = new JRadioButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "remote.db"));
        ButtonGroup group1 = new ButtonGroup();
        group1.add(localRadio); 
        group1.add(remoteRadio);
        localRadio.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent itemEvent)
							{
                            	if (itemEvent.getStateChange() == ItemEvent.SELECTED)
                            		SelectLocal(true);
                            }
            });
                 
        remoteRadio.addItemListener(new ItemListener() {

                public void itemStateChanged(ItemEvent itemEvent)
							{
                            	if (itemEvent.getStateChange() == ItemEvent.SELECTED)
								{
                                	// In the free edition remote mode is refused and local is
                                	// reselected, which fires the local listener and shows the
                                	// local panel again.
                                	if (LicenseManager.isFreeEdition())
                                    	{
                                        	UserInterface.DisplayFeatureNotAvailableMessage(preferencesDialog, null);
                                        	localRadio.setSelected(true);
                                        	return;
                                    	}
                               		SelectLocal(false);
                                }
                            }
                }
        );
        radioPanel.add(localRadio);
        radioPanel.add(Box.createHorizontalStrut(3));
        radioPanel.add(remoteRadio);




        // gridy is incremented for each row, so the rows appear in the order they are added.
        GridBagConstraints gridbagconstraints = new GridBagConstraints();
        JLabel changeFolderInfoLabel = new JLabel(bundle.getString("pref.tab.appfoldertext")); 
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.gridwidth = 3;
        gridbagconstraints.weightx = 0.0D;
        gridbagconstraints.weighty = 0.0D;
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        gridbagconstraints.insets = new Insets(0, 4, 0, 4);
        panel.add(radioPanel, gridbagconstraints); 
        gridbagconstraints.gridy++;
        panel.add(changeFolderInfoLabel, gridbagconstraints); 
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy++;
        gridbagconstraints.gridwidth = 1;
        gridbagconstraints.weightx = 2.0D;
        gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
        gridbagconstraints.weighty = 0.0D;
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        panel.add(createLocalPanel(), gridbagconstraints);
        gridbagconstraints.gridy++;
        gridbagconstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridbagconstraints.insets = new Insets(0, 4, 0, 4);
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        gridbagconstraints.fill = GridBagConstraints.NONE;
        chooseProjectBox = new JCheckBox(LocalizedStrings.getString(bundle, "pref.tab.choose.project"));
        panel.add(chooseProjectBox, gridbagconstraints);
        updateNewPrjBox = new JCheckBox(LocalizedStrings.getString(bundle, "update.newproject.after.creation"));
        gridbagconstraints.gridy++;
        panel.add(updateNewPrjBox, gridbagconstraints);
		assistantOnProjectLoadBox = new JCheckBox(UserInterface.GetSimpleResource("show.assistant.prjload"));
		assistantOnUpdateEndBox = new JCheckBox(UserInterface.GetSimpleResource("show.assistant.updend"));
		displayViewTextBox = new JCheckBox(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "display.view.text"));
		gridbagconstraints.gridy++;
		panel.add(assistantOnProjectLoadBox, gridbagconstraints);
		gridbagconstraints.gridy++;
		panel.add(assistantOnUpdateEndBox, gridbagconstraints);
		gridbagconstraints.gridy++;
		crossPlatformLFBox = new JCheckBox(UserInterface.GetSimpleResource("set.cross.platform.lf"));
		panel.add(crossPlatformLFBox, gridbagconstraints);
		gridbagconstraints.gridy++;
		panel.add(displayViewTextBox, gridbagconstraints);

        return panel;
    }

    /**
     * Chart section: two graph flags and the alpha and legend spinners from createAlphaPanel.
     */
    private JPanel createChartPanel()
    {

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(2, 4, 0, 4));
        panel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(bundle, "pref.tab.chart")));
        JPanel alphaPanel;
        GridBagConstraints gridbagconstraints = new GridBagConstraints();
        continousGraphsBox = new JCheckBox(bundle.getString("pref.tab.graph.continous"));
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.gridwidth = 3;
        gridbagconstraints.weightx = 1.0D;
        gridbagconstraints.weighty = 0.0D;
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        gridbagconstraints.insets = new Insets(2, 4, 0, 4);
        panel.add(continousGraphsBox, gridbagconstraints);
        showBestInGraphsBox = new JCheckBox(bundle.getString("show.best.in.graph"));
        gridbagconstraints.gridy++;
        panel.add(showBestInGraphsBox, gridbagconstraints);
        alphaPanel = createAlphaPanel();
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy++;
        gridbagconstraints.gridwidth = 3;
        gridbagconstraints.weightx = 1.0D;
        gridbagconstraints.weighty = 0.0D;
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        gridbagconstraints.fill = GridBagConstraints.NONE;
        panel.add(alphaPanel, gridbagconstraints);

        return panel;
    }

    private JPanel createAlphaPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gridbagconstraints = new GridBagConstraints();
        JLabel label = new JLabel(bundle.getString("pref.tab.alpha"));
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.gridwidth = 1;
        gridbagconstraints.weightx = 0.0D;
        gridbagconstraints.weighty = 0.0D;
        gridbagconstraints.insets = new Insets(2, 4, 0, 4);
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        panel.add(label, gridbagconstraints);
        // Alpha spinner ranges 0 to 100 in steps of 1; its initial 0 is replaced by LoadSets.
        SpinnerNumberModel model = new SpinnerNumberModel(0, 0, 100, 1);
        alphaSpinner = new JSpinner(model);
        gridbagconstraints.gridx = 1;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.gridwidth = 1;
        gridbagconstraints.weightx = 1.0D;
        gridbagconstraints.weighty = 0.0D;
        gridbagconstraints.anchor = GridBagConstraints.EAST;
        gridbagconstraints.fill = GridBagConstraints.NONE;
        panel.add(alphaSpinner, gridbagconstraints);
        JLabel percentLabel = new JLabel(bundle.getString("pref.tab.percent"));
        gridbagconstraints.gridx = 2;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.gridwidth = 1;
        gridbagconstraints.weightx = 0.0D;
        gridbagconstraints.weighty = 0.0D;
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        panel.add(percentLabel, gridbagconstraints);
        JLabel legendLabel = new JLabel(LocalizedStrings.getString(bundle, "legend.chart.percent"));
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 2;
        gridbagconstraints.gridwidth = 1;
        gridbagconstraints.insets = new Insets(2, 4, 0, 4);
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        panel.add(legendLabel, gridbagconstraints);
        // Legend spinner ranges 1 to 100, the same range LoadValues enforces on the stored value.
        SpinnerNumberModel modelLegend = new SpinnerNumberModel(1, 1, 100, 1);
        legendPercentSpinner = new JSpinner(modelLegend);
        gridbagconstraints.gridx = 1;
        gridbagconstraints.gridy = 2;
        gridbagconstraints.anchor = GridBagConstraints.EAST;
        panel.add(legendPercentSpinner, gridbagconstraints);
        JLabel percentLegendLabel = new JLabel(bundle.getString("pref.tab.percent"));
        gridbagconstraints.gridx = 2;
        gridbagconstraints.gridy = 2;
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        panel.add(percentLegendLabel, gridbagconstraints);
        return panel;
    }

    /**
     * The combo uses a fixed model of six languages and a renderer that shows each display name.
     */
    private JPanel createLanguagePanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gridbagconstraints = new GridBagConstraints();
        JLabel label = new JLabel(bundle.getString("pref.tab.language"));
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.gridwidth = 1;
        gridbagconstraints.weightx = 0.0D;
        gridbagconstraints.weighty = 0.0D;
        gridbagconstraints.insets = new Insets(2, 4, 0, 4);
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        panel.add(label, gridbagconstraints);
        languageCombo = new JCombo();
        gridbagconstraints.gridx = 1;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.gridwidth = 1;
        gridbagconstraints.weightx = 1.0D;
        gridbagconstraints.weighty = 0.0D;
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        gridbagconstraints.ipadx = 4;
        panel.add(languageCombo, gridbagconstraints);
        LanguageComboModel model = new LanguageComboModel();
        languageCombo.setModel(model);
        LanguageComboRenderer renderer = new LanguageComboRenderer();
        languageCombo.setRenderer(renderer);
        return panel;
    }


    /**
     * Three radios in one group choose locale formatting, a short pattern with a delimiter, or a
     * long pattern; the locale radio's tooltip shows today in the default locale's medium style.
     */
    private JPanel createDateFormatPanel()
    {
        JPanel dateFormatPanel = new JPanel(new GridBagLayout());
        dateFormatPanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(bundle, "prefs.app.dateformat"))); 
        GridBagConstraints gridbagconstraints = new GridBagConstraints();
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridwidth = 1;
        gridbagconstraints.weightx = 0.0D;
        gridbagconstraints.weighty = 0.0D;
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
        ButtonGroup buttonGroup = new ButtonGroup();
        useLocaleRadio = new JRadioButton(LocalizedStrings.getString(bundle, "prefs.app.uselocale"));
        buttonGroup.add(useLocaleRadio);
        useLocaleRadio.setToolTipText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date()));
        gridbagconstraints.insets = new Insets(2, 8, 0, 4);
        gridbagconstraints.gridy = 1;
        gridbagconstraints.gridwidth = 4;
        dateFormatPanel.add(useLocaleRadio, gridbagconstraints);
        useLocaleRadio.addActionListener(
        				new ActionListener()
				        	{
				              	// Selecting locale formatting disables both rows; otherwise the
				              	// row whose radio is selected is enabled.
				              	public void actionPerformed(ActionEvent actionEvent)
									{
										if (useLocaleRadio.isSelected())
											{
									  			setShortEnabled(false);
									  			setLongEnabled(false);
											} 
										else if (shortDateRadio.isSelected())
											{
									  			setShortEnabled(true);
									  		}
										else
											setLongEnabled(true);	
                                	}
                        	}
        	);
        shortDateRadio = new JRadioButton(LocalizedStrings.getString(bundle, "prefs.app.shortdate"));
        buttonGroup.add(shortDateRadio);
        gridbagconstraints.insets = new Insets(2, 8, 0, 0);
        gridbagconstraints.gridy = 2;
        gridbagconstraints.gridwidth = 1;
        dateFormatPanel.add(shortDateRadio, gridbagconstraints);
        shortDateRadio.addActionListener(
						new ActionListener()
				        {
				                 
				                // Clearing the locale radio by hand is needed because
				                // setShortEnabled(false) for the long row would otherwise leave no
				                // format radio chosen in the group state this page tracks.
				                public void actionPerformed(ActionEvent actionEvent)
									{
				                    	useLocaleRadio.setSelected(false);
				                    	setShortEnabled(true);
				                    	setLongEnabled(false);
				                    }
				        }
            );
        
        shortFormatCombo = new JCombo();
        gridbagconstraints.gridx = 1;
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        gridbagconstraints.insets = new Insets(2, 0, 0, 2);
        dateFormatPanel.add(shortFormatCombo, gridbagconstraints);
        shortFormatCombo.addMouseListener(
        				new MouseAdapter()
				            {
				                // The tooltip is computed on mouse entry, showing the resolved
				                // pattern with the current delimiter.
				                @Override
				                public void mouseEntered(MouseEvent mouseevent)
									{
				                        ApplicationOption.this.shortFormatCombo.setToolTipText(getShortFormat());
				                    }
				            }
        		);
        
        
        
        JLabel delimLabel = new JLabel(LocalizedStrings.getString(bundle, "prefs.app.delimlabel"));
        gridbagconstraints.insets = new Insets(2, 2, 0, 2);
        gridbagconstraints.gridx = 2;
        dateFormatPanel.add(delimLabel, gridbagconstraints);
        dateDelimCombo = new JCombo();
        // Delimiters come from the date formatter; choosing one rebuilds the short list so each
        // entry shows that delimiter.
        String delimiters[] = AbstractApplication.GetDateFormatter().getDelimiters();
        for (int i = 0; i < delimiters.length; i++)
            dateDelimCombo.addItem(delimiters[i]);
        dateDelimCombo.setToolTipText(LocalizedStrings.getString(bundle, "prefs.app.datedelim"));
        gridbagconstraints.gridx = 3;
        dateFormatPanel.add(dateDelimCombo, gridbagconstraints);
        dateDelimCombo.addItemListener(
        			new ItemListener()
				          {
                     		public void itemStateChanged(ItemEvent itemevent)
									{
                            			if (itemevent.getStateChange() == ItemEvent.SELECTED)
											{
                                			String s = (String)dateDelimCombo.getSelectedItem();
                                			refreshShortFormatList(s.charAt(0));
                            				}
                            		}
                		}
        	);
        
        longDateRadio = new JRadioButton(LocalizedStrings.getString(bundle, "prefs.app.longdate"));
        buttonGroup.add(longDateRadio);
        gridbagconstraints.insets = new Insets(2, 8, 0, 0);
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 3;
        dateFormatPanel.add(longDateRadio, gridbagconstraints);
        longDateRadio.addActionListener(
        				new ActionListener()
				{
                				  public void actionPerformed(ActionEvent actionEvent)
									{
                     					  setShortEnabled(false);
                     					  setLongEnabled(true);
                     					  useLocaleRadio.setSelected(false);
                     				}
                }
            );
        longFormatCombo = new JCombo();
        gridbagconstraints.gridx = 1;
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        gridbagconstraints.insets = new Insets(2, 0, 0, 2);
        dateFormatPanel.add(longFormatCombo, gridbagconstraints);
        longFormatCombo.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseEntered(MouseEvent mouseevent)
							{
                        			longFormatCombo.setToolTipText(getLongFormat());
                   				}
        			}
                );
        return dateFormatPanel;
    }

    /**
     * Rebuilds the short list for delimiter c while keeping the selected position: each pattern
     * has spaces replaced by c and is shown as today's date in that pattern followed by the
     * pattern in parentheses, so with c '-' the pattern "dd MM yy" shows the formatted date then
     * "( dd-MM-yy )".
     */
    private void refreshShortFormatList(char c)
    {
        Date date = new Date();
        int i = shortFormatCombo.getSelectedIndex();
        shortFormatCombo.removeAllItems();
        ArrayList arraylist = AbstractApplication.GetDateFormatter().getShortFormats();
        for (int j = 0; j < arraylist.size(); j++)
        {
            String s = ((String)arraylist.get(j)).replace(' ', c);
            SimpleDateFormat simpledateformat = new SimpleDateFormat(s, Application.GetLocale());
            shortFormatCombo.addItem(simpledateformat.format(date) + " ( " + s + " )");
        }
        // removeAllItems drops the selection, so the earlier position is restored; -1 means
        // nothing was selected before.
        if (i != -1)
            shortFormatCombo.setSelectedIndex(i);
    }

    /**
     * Returns early when the locale flag, both positions, the delimiter and the short/long choice
     * all match their static copies; otherwise each changed value is written, the resolved
     * patterns are refreshed, and one CHANGE_TYPE_5 entry is merged.
     */
    private void saveDateFormats()
    {
        if (useLocale == useLocaleRadio.isSelected() &&
            shortSelectedIndex == shortFormatCombo.getSelectedIndex() &&
                dateDelim.equals(dateDelimCombo.getSelectedItem()) &&
                longSelectedIndex == longFormatCombo.getSelectedIndex() &&
                lastDateIsShort == shortDateRadio.isSelected())
            return;
        AwebrankApplication store = storage;
        String shortF = getShortFormat();
        String longF = getLongFormat();
        boolean selected = useLocaleRadio.isSelected();
        if (useLocale != selected)
        {
            store.setBoolean("kUseLocale", selected);
            useLocale = selected;
        }
        selected = shortDateRadio.isSelected();
        if (selected != lastDateIsShort)
        {
            lastDateIsShort = selected;
            store.setBoolean("kLastDateIsShort", selected);
        }
        int selectedIndex = shortFormatCombo.getSelectedIndex();
        if (shortSelectedIndex != selectedIndex)
        {
            shortSelectedIndex = selectedIndex;
            store.setInt("kShortSelectedIndex", selectedIndex);
        }
        // The resolved pattern also changes with the delimiter alone, e.g. "dd/MM/yy" becoming
        // "dd-MM-yy".
        if (!shortF.equals(shortCustomFormat))
        {
            shortCustomFormat = shortF;
            store.setString("kShortCustomFormat", shortF);
        }
        String delim = (String)dateDelimCombo.getSelectedItem();
        if (!dateDelim.equals(delim))
        {
            dateDelim = delim;
            store.setString("kDateDelim", delim);
        }
        int longIndex = longFormatCombo.getSelectedIndex();
        if (longIndex != longSelectedIndex)
        {
            longSelectedIndex = longIndex;
            store.setInt("kLongSelectedIndex", longIndex);
        }
        if (!longF.equals(longCustomFormat))
        {
            longCustomFormat = longF;
            store.setString("kLongCustomFormat", longF);
        }
        fireDateFormatChanged();
    }

    private void fireDateFormatChanged()
    {
        mergeChangeInfo(new DatabaseChangeInfo(DatabaseChangeInfo.CHANGE_TYPE_5));
    }

    /**
     * Looks up the pattern at the selected position in the formatter's short list and replaces
     * each space with the first character of the chosen delimiter; a selection must exist, since
     * the position is used directly as a list index.
     */
    private String getShortFormat()
    {
        int selIndex = -1; 
        String format = null; 
        selIndex = shortFormatCombo.getSelectedIndex();
        return ((String)AbstractApplication.GetDateFormatter().getShortFormats().get(selIndex))
                .replace(' ', ((String)dateDelimCombo.getSelectedItem()).charAt(0));
    }

    /**
     * Long patterns are used as stored, with no delimiter substitution.
     */
    private String getLongFormat()
    {
        int index = longFormatCombo.getSelectedIndex();
        return (String)AbstractApplication.GetDateFormatter().getLongFormats().get(index);
    }

    /**
     * Also selects or clears the short radio; the delimiter combo is enabled with this row because
     * only short patterns use it.
     */
    private void setShortEnabled(boolean withsound)
    {
        dateDelimCombo.setEnabled(withsound);
        shortDateRadio.setSelected(withsound);
        shortFormatCombo.setEnabled(withsound);
    }

    private void setLongEnabled(boolean flag)
    {
        longDateRadio.setSelected(flag);
        longFormatCombo.setEnabled(flag);
    }

    /**
     * Same rebuild as the short list but without delimiters, and each entry shows only today's
     * date in that pattern.
     */
    private void refreshLongFormatList()
    {
        Date date = new Date();
        int selIndex = longFormatCombo.getSelectedIndex();
        longFormatCombo.removeAllItems();
        ArrayList formatArray = AbstractApplication.GetDateFormatter().getLongFormats();
        Locale locale = Application.GetLocale();
        
        for (int i = 0; i < formatArray.size(); i++)
        {
            String pattern = (String)formatArray.get(i);
            SimpleDateFormat simpledateformat = new SimpleDateFormat(pattern, locale);
            longFormatCombo.addItem(simpledateformat.format(date));
        }

        if (selIndex != -1)
            longFormatCombo.setSelectedIndex(selIndex);
    } 

    /**
     * Falls back to a "reports" folder under the application folder when no path has been stored.
     */
    public static String GetGlobalReportsPath()
    {
        String aPath = Application.GetApplicationFolder() + File.separator + "reports";
        return storage.getString(ReportsPathKey, aPath);
    }

    /**
     * Refills every static copy from storage with its default; the legend value is kept only in 1
     * to 100, so a stored 150 or 0 both become 25.
     */
    public static void LoadValues()
    {
        AwebrankApplication store = storage;
        int legend = store.getInt("ReportLegendPercent", 25);
        if (Math.abs(legend) > 100 || legend <= 0)
            legend = 25;
        legendPercent = legend;
        continousGraphs = store.getBoolean("ContinousGraphs", false);
        alphaChannelPercent = store.getInt("kAlphaChannelPercent", 20);
        chooseProjectAtStartup = store.getBoolean("ShowProjectChooser", true);
        
        // The language comes from the application, not from storage, and is wrapped so its display
        // name can be compared with combo entries.
        String lan = Application.getLanguage2();
        selectedLanguage = new Language(lan);
        AwebrankApplication prefs = storage;
        useLocale = prefs.getBoolean("kUseLocale", true);
        lastDateIsShort = prefs.getBoolean("kLastDateIsShort", true);
        shortSelectedIndex = prefs.getInt("kShortSelectedIndex", 0);
        dateDelim = prefs.getString("kDateDelim", "/");
        longSelectedIndex = prefs.getInt("kLongSelectedIndex", 0);
        shortCustomFormat = prefs.getString("kShortCustomFormat", "dd/MM/yy");
        longCustomFormat = prefs.getString("kLongCustomFormat", "MMM d, yyyy");
        reportsPath = prefs.getString("kReportsPathReg", Application.GetApplicationFolder() + File.separator + "Reports");
        return;
    }

    /**
     * Built once with the application and language help links, then the same list is returned.
     */
    public LinkList GetContextHelp()
    {
        if (contextHelp != null)
            return contextHelp;
        contextHelp = new LinkList();
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("app-sets-app", null));
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("app-sets-lang", null));
        return contextHelp;
    } 
    
    /**
     * Language entry made of a code and its localized display name from the search engine
     * registry's bundle; equality uses the name alone.
     */
    private static class Language
    {
    	
    	private String code;
		private String name;
		private static final ResourceBundle bundle = SearchEngineRegistry.getInstance().getResourceBundle();

		public String getCode() {
			return code;
		}

		public String getName() {
			return name;
		}

		@Override
		public int hashCode() {
			// A constant hash stays consistent with name-based equals, since every instance shares
			// one hash value.
			return 0;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Language))
				return false;
			Language other = (Language) obj;
			return name.equals(other.getName());
		}

		Language(String code) {
			this.code = code;
			// The display name is the bundle string for "language." followed by the code, e.g.
			// "language.fr".
			this.name = LocalizedStrings.getString(bundle, "language." + this.code);
		}

		/**
		 * Copy constructor used when the chosen language is kept; a null argument is rejected with
		 * IllegalArgumentException.
		 */
		public Language(Language language) {
			if (language == null)
				throw new IllegalArgumentException("Parameter cannot be null");
			this.code = language.getCode();
			this.name = language.getName();
		}
    }

    /**
     * Removes the other panel and adds the requested one to folderPanel's centre; Container.remove
     * does nothing for a component that is not a child, so repeated calls are harmless, and
     * revalidate lays the swap out again.
     */
    public void SelectLocal(boolean the_selection)
    {
        if (the_selection)
        {
            folderPanel.remove(serverPanel);
            folderPanel.add(localPanel, "Center");
            folderPanel.revalidate();
            localPanel.repaint();
        }
        else
        {
           folderPanel.remove(localPanel);
           folderPanel.add(serverPanel, "Center");
           folderPanel.revalidate();
           serverPanel.repaint();
        }
    }

    public String GetHelpID()
    {
        return "prefapp";
    } 
    /**
     * Six fixed entries in display order; JComboBox.setSelectedItem matches by equals, so a
     * Language built from the current code selects the array entry with the same name.
     */
    private static class LanguageComboModel extends DefaultComboBoxModel
    {

    	private static final Language kLanguages[] = { 
    		new Language("en"), new Language("fr"), 
    		new Language("de"), new Language("it"), 
    		new Language("pl"), new Language("es") };

		public LanguageComboModel()
		{
			super(kLanguages);
		}
    }
    
    /**
     * Shows each Language by display name with the list's selection or normal colours; a null
     * value returns the renderer without setting text.
     */
    private static class LanguageComboRenderer extends DefaultListCellRenderer
    {

    	@Override
    	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    	{
    		if (value == null)
    			return this;
    		setText(Language.class.cast(value).getName());
    		if (isSelected)
    		{
    			setBackground(list.getSelectionBackground());
    			setForeground(list.getSelectionForeground());
    			return this;
        		}
    		setBackground(list.getBackground());
    		setForeground(list.getForeground());
    		return this;
    	}

    }

}
