/*
 * Builds and backs the preferences page for performance settings: connection count, result depth,
 * retries, HTTP timeouts, pauses between search-engine requests, search API use and keys, and
 * title/description columns in reports. The last loaded or saved value of most settings is cached
 * in static fields, which loadSettings fills from application storage when the class is
 * initialised, so other code can read them through the static getters without any panel existing.
 * An instance goes through buildContent, which creates the widgets in three tabs, then LoadSets,
 * which copies the cached values into them, then Validate and SaveSets. SaveSets compares each
 * widget with its cached value and writes only the values that changed to both storage and cache.
 * Timeouts are not cached: they go straight to storage in milliseconds and are shown in seconds.
 */
package com.evdevel.awebrank.prefs;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.SearchEngineInfo;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine3;
import com.evdevel.awebrank.ui.PausePerformancePanel;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.util.prefs.BasePrefsOption;
import com.evdevel.ui.APIPanel;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.util.NumberTextField;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;
import com.evdevel.ReportSettings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * @remarks This class provides access to: Nice to SEs, Keywords sleep, minutes
 * to sleep, number of keywords to process before sleep, use SEs waiting, wait
 * after how many SEs failed, page(s) delay (pause, pauseStart), retries, number
 * of results, max connections.
 */
@SuppressWarnings("PMD.CyclomaticComplexity")
public final class PerformanceOptionsPanel extends BasePrefsOption {

    /**
     * Storage key for the results-per-page combo index; SaveSets treats index 0 (DefaultPageIndex)
     * as "minimum page size for every engine" and any other index as "maximum".
     */
    public static final String NumberOfResultsPerPageKey = "NumberOfResultsPerPageIndex";
    public static final int DefaultPageIndex = 0;
    /**
     * Storage keys and defaults for the top-sites depth and its on/off switch;
     * getTopSitesInTimeDepth combines the two into one value.
     */
    public static final String TopSitesInTimeDepthKey = "TopSitesInTimeDepth";
    public static final int DefaultTopSitesDepth = 20;
    public static final String TopSitesInTimeEnableKey = "TopSitesInTimeEnable";
    public static final boolean DefaultTopSitesEnable = true;
    /**
     * Each widget field is paired with a static field holding the last loaded or saved value;
     * numbers are kept as strings so that SaveSets can compare them directly with the widget text.
     */
    private JTextField maxConnectionsField;
    private static String maxConnections;
    private JTextField sourceDepthField;
    private static String sourceDepth;
    private JCheckBox stopAllUrlsCheckBox;
    private static boolean stopAllUrlsFound;
    private JTextField retryField;
    private static String retries;
    private JCheckBox niceToSEsCheckBox;
    private static boolean niceToSEs;
    /**
     * Upper and lower ends of the pause range shown in the pause panel; Validate requires the
     * start to be strictly less than the end before anything is saved.
     */
    private static String pauseBetweenPages;
    private static String pauseBetweenPagesStart;
    private static boolean keywordsSleepCheck;
    private static String keywordsNumber;
    private static String sleepMin;
    private static boolean useSearchEnginesWaiting;
    private static String searchEngineFailedNumber;
    private static String searchEngineWaitTime;
    private JComboBox resultsPerPageCombo;
    private JCheckBox titleDescriptionSEsCheckBox;
    private JCheckBox titleDescriptionUrlsCheckBox;
    private JComboBox titleDescriptionColumnsCombo;
    /**
     * Cached index of the results-per-page combo, which has only two items (minimum and maximum),
     * so valid values are 0 and 1.
     */
    private static int resultsPerPageIndex;
    private PausePerformancePanel pausePerformancePanel;
    private JButton resetDefaultsButton;
    private static boolean useGoogleAjaxApi;
    private static boolean useYahooApi;
    private static boolean useBingApi;
    private APIPanel apiPanel;
    /**
     * Cached API key lists, taken from Application by loadSettings; SaveSets replaces their
     * contents in place when the API panel's lists differ.
     */
    private static ArrayList yahooKeys;
    private static ArrayList bingKeys;
    private static ArrayList googleAjaxKeys;
    // flag for checking if engine needs to be stopped when all urls are found
    public static final String StopAllUrlsFoundKey = "StopAllURLsFound";
    public static final boolean DefaultStopAllUrlsFound = true;
    private JTextField topSitesDepthField;
    private static int topSitesInTimeDepth;
    private static boolean topSitesInTimeEnable;
    private JCheckBox topSitesInTimeCheckBox;
    /**
     * Storage keys for the HTTP timeouts; the stored values are in milliseconds while the fields
     * show whole seconds.
     */
    private static final String readTimeOutKey = "PerformanceOption.kHTTPReadTimeOut";
    private static final String connectionTimeOutKey = "PerformanceOption.kHTTPConnectionTimeOut";
    /**
     * 60 * 1000 ms shows as 60 in the connection field and 30 * 1000 ms as 30 in the read field.
     */
    private static final int DefaultConnectionTimeOut = 60 * 1000;
    private static final int DefaultReadTimeOut = 30 * 1000;
    private NumberTextField connectionTimeOutField;
    private NumberTextField readTimeOutField;
    private JButton performanceResetButton;
    /**
     * Storage shared by every static accessor; it is declared before the static block, so it is
     * assigned before loadSettings runs during class initialisation.
     */
    private static AwebrankApplication storage = Application.GetStorage();

    static {
        // Fills the static cache when the class is first used, so static getters such as
        // isStopAllUrlsFound return stored values even if the panel is never built.
        PerformanceOptionsPanel.loadSettings();
    }

    /**
     * Re-fetches storage if it was null at class initialisation, then reads the value with the
     * 60-second default.
     */
    public static int getConnectionTimeOut() {
        if (storage == null) {
            storage = Application.GetStorage();
        }
        return storage.getInt(connectionTimeOutKey, DefaultConnectionTimeOut);
    }

    public static void setConnectionTimeOut(final int value) {
        if (storage == null) {
            storage = Application.GetStorage();
        }
        storage.setInt(connectionTimeOutKey, value);
    }

    public static int getReadTimeOut() {
        if (storage == null) {
            storage = Application.GetStorage();
        }
        return storage.getInt(readTimeOutKey, DefaultReadTimeOut);
    }

    public static void setReadTimeOut(final int value) {
        if (storage == null) {
            storage = Application.GetStorage();
        }
        storage.setInt(readTimeOutKey, value);
    }

    /**
     * Reads storage directly with a default of 50, with no null check; loadSettings calls it
     * during class initialisation, which relies on storage already being assigned.
     */
    public static int getNumberOfResults() {
        return PerformanceOptionsPanel.storage.getInt("NumberOfResults", 50);
    }

    /**
     * Returns -1 when the feature is switched off, whatever depth is stored; for example, enabled
     * with depth 20 gives 20, and disabled gives -1.
     */
    public static int getTopSitesInTimeDepth() {
        if (!PerformanceOptionsPanel.topSitesInTimeEnable) {
            return -1;
        }
        return PerformanceOptionsPanel.topSitesInTimeDepth;
    }

    /**
     * Always reports the option as enabled.
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * Parses the cached string and falls back to 3, the same default loadSettings uses, if the
     * text is not a number.
     */
    public static int getSearchEngineFailedNumber() {
        int ret = 3;
        try {
            ret = Integer.parseInt(PerformanceOptionsPanel.searchEngineFailedNumber);
        } catch (Exception e) {
        } // NOPMD - use default value on parse failure
        return ret;
    }

    /**
     * Parses the cached wait time and falls back to 15, matching the default in loadSettings.
     */
    public static int getSearchEngineWaitTime() {
        int ret = 15;
        try {
            ret = Integer.parseInt(PerformanceOptionsPanel.searchEngineWaitTime);
        } catch (Exception e) {
        } // NOPMD - use default value on parse failure
        return ret;
    }

    public static boolean isStopAllUrlsFound() {
        return PerformanceOptionsPanel.stopAllUrlsFound;
    }

    public static boolean isUseSearchEnginesWaiting() {
        return PerformanceOptionsPanel.useSearchEnginesWaiting;
    }

    /**
     * Only sets the page icons here; widgets are created later in buildContent and filled in
     * LoadSets.
     */
    public PerformanceOptionsPanel(final Project project) {
        super(project);

        // While built is false, Validate and SaveSets return immediately, because the widgets hold
        // no user input yet.
        built = false;
        ImageIcon icons[] = new ImageIcon[4];
        URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/performance.png");
        // The first two icon states use the same image; the other two use the mouse-over and
        // selected images.
        icons[0] = new ImageIcon(url);
        icons[1] = new ImageIcon(url);
        url = ClassLoader.getSystemResource("com/evdevel/ui/images/perf-mouse-over.png");
        icons[2] = new ImageIcon(url);
        url = ClassLoader.getSystemResource("com/evdevel/ui/images/perf-selected.png");
        icons[3] = new ImageIcon(url);
        setStateIconArray(icons);
    }

    @Override
    public void LoadSets() {
        // The first call reloads the cache from storage before filling the widgets; later calls
        // reuse the cache, which SaveSets keeps in step with storage.
        if (!built) {
            PerformanceOptionsPanel.loadSettings();
            built = true;
        }
        // For each API the use flag, the key list and the enable state are set in turn, and
        // EnableApis is called once after all three.
        apiPanel.SetUseGoogleAjaxApi(PerformanceOptionsPanel.useGoogleAjaxApi);

        apiPanel.AddGoogleAjaxKeys(PerformanceOptionsPanel.googleAjaxKeys);
        apiPanel.SetEnableGoogleAjaxApi(PerformanceOptionsPanel.useGoogleAjaxApi);

        apiPanel.SetUseYahooApi(PerformanceOptionsPanel.useYahooApi);
        apiPanel.AddYahooKeys(PerformanceOptionsPanel.yahooKeys);
        apiPanel.SetEnableYahooApi(PerformanceOptionsPanel.useYahooApi);
        apiPanel.SetUseBingApi(PerformanceOptionsPanel.useBingApi);
        apiPanel.AddBingKeys(PerformanceOptionsPanel.bingKeys);
        apiPanel.SetEnableBingApi(PerformanceOptionsPanel.useBingApi);

        apiPanel.EnableApis();

        sourceDepthField.setText(PerformanceOptionsPanel.sourceDepth);
        // The stored index selects between the combo's two entries, minimum and maximum.
        resultsPerPageCombo.setSelectedIndex(PerformanceOptionsPanel.resultsPerPageIndex);
        maxConnectionsField.setText(PerformanceOptionsPanel.maxConnections);
        retryField.setText(PerformanceOptionsPanel.retries);
        stopAllUrlsCheckBox.setSelected(PerformanceOptionsPanel.stopAllUrlsFound);
        niceToSEsCheckBox.setSelected(PerformanceOptionsPanel.niceToSEs);

        pausePerformancePanel.setPauseFrom(PerformanceOptionsPanel.pauseBetweenPagesStart);
        pausePerformancePanel.setPauseTo(PerformanceOptionsPanel.pauseBetweenPages);
        pausePerformancePanel.setKeywordSelected(PerformanceOptionsPanel.keywordsSleepCheck);
        pausePerformancePanel.setSleepMinutes(PerformanceOptionsPanel.sleepMin);
        pausePerformancePanel.setKeyMinEvery(PerformanceOptionsPanel.keywordsNumber);
        pausePerformancePanel.setPerformanceSelected(PerformanceOptionsPanel.useSearchEnginesWaiting);
        pausePerformancePanel.setMinutes(PerformanceOptionsPanel.searchEngineWaitTime);
        pausePerformancePanel.setWaitFor(PerformanceOptionsPanel.searchEngineFailedNumber);
        // Called explicitly because setSelected above fires the item listener only when the
        // checkbox state actually changes, so the pause panel would otherwise keep a stale state.
        pausePerformancePanel.updateAll(PerformanceOptionsPanel.niceToSEs);

        topSitesDepthField.setText(Integer.toString(PerformanceOptionsPanel.topSitesInTimeDepth));
        topSitesInTimeCheckBox.setSelected(PerformanceOptionsPanel.topSitesInTimeEnable);
        // The depth field's enabled state is set by hand because setSelected does not fire the
        // checkbox's action listener.
        topSitesDepthField.setEnabled(PerformanceOptionsPanel.topSitesInTimeEnable);
        // Converts stored milliseconds to whole seconds by integer division, for example 45500 ms
        // shows as 45.
        connectionTimeOutField.setText(String.valueOf(PerformanceOptionsPanel.getConnectionTimeOut() / 1000));
        readTimeOutField.setText(String.valueOf(PerformanceOptionsPanel.getReadTimeOut() / 1000));
        // The title/description settings are read from Application each time rather than from the
        // static cache.
        titleDescriptionSEsCheckBox.setSelected(Application.GetTitleDescriptionFromSEs());
        titleDescriptionUrlsCheckBox.setSelected(Application.GetTitleDescriptionFromURLs());
        titleDescriptionColumnsCombo.setSelectedIndex(Application.GetTitleDescriptionColumnsInReports());
    }

    @Override
    public boolean Validate() {
        if (!built) // daca nu a fost construita nu exista nici o modificare
        {
            return true;
        }
        // The API panel is checked first, and a failure there blocks the save without checking the
        // pause fields.
        if (!apiPanel.Validate()) {
            return false;
        }

        // aici facem validarea la 2 campuri Pause ( From si To ).
        String toPanel = pausePerformancePanel.getPauseTo();
        String fromPanel = pausePerformancePanel.getPauseFrom();
        // An empty start or end field shows the first warning text and blocks the save.
        if (fromPanel.length() == 0 || toPanel.length() == 0) {
            String msg = null;

            msg = LocalizedStrings.getString(bundle, "pref.tab.pausewarningtext1");

            String title = LocalizedStrings.getString(bundle, "warning");
            JOptionPane.showMessageDialog(getDialog(), msg, title, JOptionPane.PLAIN_MESSAGE);
            return false;
        } else {
            // The start must be strictly below the end: 15 and 20 pass, while 20 and 20 or 25 and
            // 20 show the second warning.
            int to = Integer.parseInt(toPanel);
            int from = Integer.parseInt(fromPanel);
            if (from >= to) {
                String msg = null;
                msg = LocalizedStrings.getString(bundle, "pref.tab.pausewarningtext");

                String title = LocalizedStrings.getString(bundle, "warning");
                JOptionPane.showMessageDialog(getDialog(), msg, title, JOptionPane.PLAIN_MESSAGE);
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Override
    public void SaveSets() {
        if (!built) // daca nu a fost construita nu exista nici o modificare
        {
            return;
        }
        // This local variable shadows the static field of the same name and refers to the same
        // storage object.
        ReportSettings storage = PerformanceOptionsPanel.storage;
        // la fel si aici, facem un save pentru cele 2 campuri ( From si To )
        String to = pausePerformancePanel.getPauseTo();
        // The pause end is written only when its text differs from the cached string, and then to
        // both the cache and storage.
        if (!PerformanceOptionsPanel.pauseBetweenPages.equals(to)) {
            PerformanceOptionsPanel.pauseBetweenPages = to;
            storage.setInt("PauseBetweenPages", Integer.parseInt(to));
        }
        boolean stopAllUrlsFoundValue = stopAllUrlsCheckBox.isSelected();
        if (stopAllUrlsFoundValue != PerformanceOptionsPanel.stopAllUrlsFound) {
            PerformanceOptionsPanel.stopAllUrlsFound = stopAllUrlsFoundValue;
            storage.setBoolean(StopAllUrlsFoundKey, stopAllUrlsFoundValue);
        }
        String from = pausePerformancePanel.getPauseFrom();
        if (!PerformanceOptionsPanel.pauseBetweenPagesStart.equals(from)) {
            PerformanceOptionsPanel.pauseBetweenPagesStart = from;
            storage.setInt("PauseBetweenPagesStart", Integer.parseInt(from));
        }
        try {
            int number;
            // -1 marks text that could not be parsed, so an empty or non-numeric field writes
            // nothing; for example, "80" with a cached "50" stores 80 and caches "80", while ""
            // leaves both unchanged.
            int val = -1;
            try {
                val = Integer.parseInt(sourceDepthField.getText());
            } catch (NumberFormatException e) {
            } // NOPMD - ignore parse failure, keep default value
            number = val;
            if (number != -1 && !sourceDepthField.getText().equals(PerformanceOptionsPanel.sourceDepth)) {
                PerformanceOptionsPanel.sourceDepth = sourceDepthField.getText();
                storage.setInt("NumberOfResults", number);
            }
        } catch (Exception ex) {
        } // NOPMD - swallow error; ignore parse failure
        try {
            // The text is parsed before anything is compared, so non-numeric input throws into the
            // catch below and leaves both the cache and storage unchanged.
            int number = Integer.parseInt(maxConnectionsField.getText());
            if (!PerformanceOptionsPanel.maxConnections.equals(maxConnectionsField.getText())) {
                PerformanceOptionsPanel.maxConnections = maxConnectionsField.getText();
                storage.setInt("MaxConnex", number);
            }
        } catch (Exception ex) {
        } // NOPMD - ignore parse failure, keep previous value
        try {
            String val = retryField.getText();
            int number = Integer.parseInt(retryField.getText());
            if (!PerformanceOptionsPanel.retries.equals(val)) {
                PerformanceOptionsPanel.retries = val;
                storage.setInt("Retry", number);
            }
        } catch (Exception ex) {
        } // NOPMD - swallow error; ignore parse failure
        // The failed-engine count and the wait minutes from the pause panel are saved with the
        // same parse-then-compare pattern.
        try {
            String val = pausePerformancePanel.getWaitFor();
            int number = Integer.parseInt(val);
            if (!val.equals(PerformanceOptionsPanel.searchEngineFailedNumber)) {
                PerformanceOptionsPanel.searchEngineFailedNumber = val;
                storage.setInt("SearchEngineFailedNumber", number);
            }
        } catch (Exception ex) {
        } // NOPMD - swallow error; ignore parse failure
        try {
            String val = pausePerformancePanel.getMinutes();
            int number = Integer.parseInt(val);
            if (!val.equals(PerformanceOptionsPanel.searchEngineWaitTime)) {
                PerformanceOptionsPanel.searchEngineWaitTime = val;
                storage.setInt("SearchEngineWaitTime", number);
            }
        } catch (Exception ex) {
        } // NOPMD - swallow error; ignore parse failure

        // Engines are rewritten only when the combo index changes; index 0 applies each engine's
        // smallest page option and index 1 its largest.
        int optionIndex = resultsPerPageCombo.getSelectedIndex();
        if (optionIndex != PerformanceOptionsPanel.resultsPerPageIndex) {
            if (optionIndex == DefaultPageIndex) {
                applyResultsPerPage(true);
            } else {
                applyResultsPerPage(false);
            }
            // The index is stored and cached after the engines have been rewritten.
            storage.setInt(PerformanceOptionsPanel.NumberOfResultsPerPageKey, optionIndex);
            PerformanceOptionsPanel.resultsPerPageIndex = optionIndex;
        }

        // Boolean settings compare the widget state with the cache and write to storage only on a
        // change.
        boolean val = niceToSEsCheckBox.isSelected();
        if (val != PerformanceOptionsPanel.niceToSEs) {
            PerformanceOptionsPanel.niceToSEs = val;
            storage.setBoolean("NiceToSEs", val);
        }
        val = pausePerformancePanel.isKeywordSelected();
        if (val != PerformanceOptionsPanel.keywordsSleepCheck) {
            PerformanceOptionsPanel.keywordsSleepCheck = val;
            storage.setBoolean("KeywordsSleepCheck", val);
        }
        // Here the cache is assigned before the text is parsed, so for non-numeric text the cached
        // string changes but storage keeps its old number.
        try {
            String valString = pausePerformancePanel.getKeyMinEvery();
            if (!valString.equals(PerformanceOptionsPanel.keywordsNumber)) {
                PerformanceOptionsPanel.keywordsNumber = valString;

                storage.setInt("KeywordsNumber", Integer.parseInt(valString));
            }
        } catch (Exception e) {
        } // NOPMD - ignore exception, keep previous values
        try {
            String valString = pausePerformancePanel.getSleepMinutes();
            if (!valString.equals(PerformanceOptionsPanel.sleepMin)) {
                PerformanceOptionsPanel.sleepMin = valString;
                storage.setInt("SleepMin", Integer.parseInt(valString));
            }
        } catch (Exception e) {
        } // NOPMD - ignore exception, keep previous values
        // Each API flag is written to storage on change, while its key list is compared with
        // ReportHtmlHelper.listsEqual and, when it differs, copied into the cached list, which is
        // then handed to Application.
        boolean valBoolean = apiPanel.IsGoogleAjaxAPISelected();
        if (valBoolean != PerformanceOptionsPanel.useGoogleAjaxApi) {
            PerformanceOptionsPanel.useGoogleAjaxApi = valBoolean;
            storage.setBoolean("UseGoogleAjaxApi", valBoolean);
        }
        ArrayList googleAjaxKeysReady = apiPanel.GetGoogleAjaxKeys();
        boolean changeGoogle = !ReportHtmlHelper.listsEqual(PerformanceOptionsPanel.googleAjaxKeys, googleAjaxKeysReady);

        if (changeGoogle) {
            PerformanceOptionsPanel.googleAjaxKeys.clear();
            PerformanceOptionsPanel.googleAjaxKeys.addAll(googleAjaxKeysReady);
            Application.SetGoogleAjaxApiKeys(PerformanceOptionsPanel.googleAjaxKeys);
        }

        valBoolean = apiPanel.IsYahooAPISelected();
        if (valBoolean != PerformanceOptionsPanel.useYahooApi) {
            PerformanceOptionsPanel.useYahooApi = valBoolean;
            storage.setBoolean("UseYahooApi", valBoolean);
        }
        ArrayList yahooKeysReady = apiPanel.GetYahooKeys();
        boolean changeYahoo = !ReportHtmlHelper.listsEqual(PerformanceOptionsPanel.yahooKeys, yahooKeysReady);
        if (changeYahoo) {
            PerformanceOptionsPanel.yahooKeys.clear();
            PerformanceOptionsPanel.yahooKeys.addAll(yahooKeysReady);
            Application.SetYahooApiKeys(PerformanceOptionsPanel.yahooKeys);
        }

        valBoolean = apiPanel.IsBingAPISelected();
        if (valBoolean != PerformanceOptionsPanel.useBingApi) {
            PerformanceOptionsPanel.useBingApi = valBoolean;
            storage.setBoolean("UseBingApi", valBoolean);
        }
        ArrayList bingKeysReady = apiPanel.GetBingKeys();
        boolean changeBing = !ReportHtmlHelper.listsEqual(PerformanceOptionsPanel.bingKeys, bingKeysReady);
        if (changeBing) {
            PerformanceOptionsPanel.bingKeys.clear();
            PerformanceOptionsPanel.bingKeys.addAll(bingKeysReady);
            Application.SetBingApiKeys(PerformanceOptionsPanel.bingKeys);
        }

        boolean val2 = pausePerformancePanel.isPerformanceSelected();
        if (val2 != PerformanceOptionsPanel.useSearchEnginesWaiting) {
            PerformanceOptionsPanel.useSearchEnginesWaiting = val2;
            storage.setBoolean("UseSearchEnginesWaiting", val2);
        }
        // Text that cannot be parsed falls back to DefaultTopSitesDepth (20), which is then stored
        // if it differs from the cached depth.
        String numberString = topSitesDepthField.getText();
        int number = PerformanceOptionsPanel.DefaultTopSitesDepth;
        try {
            number = Integer.parseInt(numberString);
        } catch (NumberFormatException exc) {
        } // NOPMD - ignore exception, keep previous value
        if (number != PerformanceOptionsPanel.topSitesInTimeDepth) {
            PerformanceOptionsPanel.topSitesInTimeDepth = number;
            storage.setInt(TopSitesInTimeDepthKey, number);
        }
        val2 = topSitesInTimeCheckBox.isSelected();
        // Switching the top-sites feature on or off also asks UserInterface to check the top-sites
        // refresh for this panel's project.
        if (val2 != topSitesInTimeEnable) {
            PerformanceOptionsPanel.topSitesInTimeEnable = val2;
            storage.setBoolean(TopSitesInTimeEnableKey, val2);
            UserInterface.CheckTopSitesRefresh((Project) project, false, null);
        }

        // The title/description options are stored through Application setters, and only when they
        // differ from the current values.
        val2 = titleDescriptionSEsCheckBox.isSelected();

        if (val2 != Application.GetTitleDescriptionFromSEs()) {
            Application.SetTitleDescriptionSEs(val2);
        }

        boolean val1 = titleDescriptionUrlsCheckBox.isSelected();
        if (val1 != Application.GetTitleDescriptionFromURLs()) {
            Application.SetTitleDescriptionURLs(val1);
        }

        int valInt = titleDescriptionColumnsCombo.getSelectedIndex();
        if (valInt != Application.GetTitleDescriptionColumnsInReports()) {
            // The two change infos are merged only when the choice moves to or from
            // TitleDescriptionColumnsNone; going from None to any other value, or back to None,
            // merges them, but switching between two non-None values does not.
            if ((valInt == Application.TitleDescriptionColumnsNone && Application.GetTitleDescriptionColumnsInReports() != Application.TitleDescriptionColumnsNone)
                    || (valInt != Application.TitleDescriptionColumnsNone && Application.GetTitleDescriptionColumnsInReports() == Application.TitleDescriptionColumnsNone)) {
                mergeChangeInfo(new DatabaseChangeInfo(DatabaseChangeInfo.CHANGE_TYPE_15));
                mergeChangeInfo(new DatabaseChangeInfo(DatabaseChangeInfo.CHANGE_TYPE_5));
            }

            Application.SetTitleDescriptionColumnsInReports(valInt);

        }
        // set time out
        try {
            // Seconds in the field become milliseconds, for example "45" is stored as 45000. This
            // is written on every save without a change check, and non-numeric text keeps the
            // previous value.
            setConnectionTimeOut(Integer.parseInt(connectionTimeOutField.getText()) * 1000);
        } catch (NumberFormatException ex) {
        } // NOPMD - ignore parse failure, keep previous value
        try {
            setReadTimeOut(Integer.parseInt(readTimeOutField.getText()) * 1000);
        } catch (NumberFormatException ex) {
        } // NOPMD - ignore parse failure, keep previous value
    }

    @SuppressWarnings("PMD.ExcessiveMethodLength")
    @Override
    protected void buildContent() {
        // Three tabs are built in order: general performance settings, browser emulation, and the
        // search API panel.
        JTabbedPane tabs = new JTabbedPane();
        tabs.setFocusable(false);
        // One constraints object is reused for many add calls. GridBagLayout copies the
        // constraints on each add, so later changes do not move earlier components, but values
        // that are not reset (insets, anchor, weightx) carry over to later adds.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        JPanel settingsPanel = new JPanel();
        settingsPanel.setLayout(new GridBagLayout());
        JPanel panels = new JPanel();
        panels.setLayout(new GridBagLayout());
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        // The two-slot label array is reused, and its slots are overwritten as new labels are
        // created.
        JLabel labels[] = new JLabel[2];
        labels[1] = new JLabel(bundle.getString("pref.tab.maxconn"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(4, 4, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.weightx = 1.0;
        panel.add(labels[1], gridBagConstraints);
        maxConnectionsField = new NumberTextField(3, 100);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        panel.add(maxConnectionsField, gridBagConstraints);
        labels[0] = new JLabel(bundle.getString("pref.tab.srcdepth"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        panel.add(labels[0], gridBagConstraints);
        sourceDepthField = new NumberTextField(3, 1000);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        panel.add(sourceDepthField, gridBagConstraints);

        // The stop-when-all-URLs-found checkbox sits in column 2 on the same row as the source
        // depth field.
        stopAllUrlsCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "stop.all.urls.found"));
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        panel.add(stopAllUrlsCheckBox, gridBagConstraints);

        JLabel topSitesTimeDepth = new JLabel(LocalizedStrings.getString(bundle, "top.sites.smaller"));
        gridBagConstraints.insets = new java.awt.Insets(4, 10, 4, 4);
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        panel.add(topSitesTimeDepth, gridBagConstraints);
        gridBagConstraints.insets = new java.awt.Insets(4, 4, 4, 4);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;

        // A nested panel groups the top-sites checkbox with its label so both fit in column 0,
        // while the depth field goes in column 1 of the same row.
        JPanel topSitesDepthCheck = new JPanel(new GridBagLayout());
        GridBagConstraints topSitesConstraints = new GridBagConstraints();
        final JLabel depthLabel = new JLabel(LocalizedStrings.getString(bundle, "top.sites.time.depth"));
        topSitesConstraints.gridx = 0;
        topSitesConstraints.gridy = 0;
        topSitesInTimeCheckBox = new JCheckBox();
        topSitesDepthCheck.add(topSitesInTimeCheckBox, topSitesConstraints);
        // Enables or disables the depth field and its label together with the checkbox when the
        // user clicks it.
        topSitesInTimeCheckBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                boolean value = topSitesInTimeCheckBox.isSelected();
                topSitesDepthField.setEnabled(value);
                depthLabel.setEnabled(value);
            }
        });
        topSitesConstraints.gridx = 1;
        topSitesConstraints.gridy = 0;
        topSitesDepthCheck.add(depthLabel, topSitesConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        panel.add(topSitesDepthCheck, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        topSitesDepthField = new NumberTextField(3, 1000);
        panel.add(topSitesDepthField, gridBagConstraints);

        labels[1] = new JLabel(bundle.getString("pref.tab.retry"));
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        panel.add(labels[1], gridBagConstraints);
        retryField = new NumberTextField(3, 100, true, false);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        panel.add(retryField, gridBagConstraints);

        // The outer panel stacks the settings grid at row 0, the results-per-page row at 2, the
        // timeouts at 3 and the title/description options at 4.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        panels.add(panel, gridBagConstraints);
        JPanel resultsPanel = new JPanel();
        resultsPanel.setLayout(new GridBagLayout());
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;

        gridBagConstraints.weightx = 1.0;

        panels.add(resultsPanel, gridBagConstraints);

        gridBagConstraints.gridy = 3;
        panels.add(buildTimeOutPanel(), gridBagConstraints);
        gridBagConstraints.gridy = 4;
        panels.add(buildTitleDescriptionPanel(), gridBagConstraints);
        labels[0] = new JLabel(LocalizedStrings.getString(bundle, "pref.performance.result.per.page"));
        gridBagConstraints.insets = new java.awt.Insets(4, 4, 0, 0);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        resultsPanel.add(labels[0], gridBagConstraints);
        // The combo has two items, minimum at index 0 and maximum at index 1, matching the index
        // handling in SaveSets.
        resultsPerPageCombo = new JCombo();
        resultsPerPageCombo.addItem(LocalizedStrings.getString(bundle, "min.value"));
        resultsPerPageCombo.addItem(LocalizedStrings.getString(bundle, "max.value"));
        resultsPerPageCombo.setEditable(false);

        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 1;
        resultsPanel.add(resultsPerPageCombo, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.gridwidth = 1;
        settingsPanel.add(panels, gridBagConstraints);
        tabs.addTab(LocalizedStrings.getString(bundle, "pref.tab.perfset"), settingsPanel);
        /*
         * Emulateur Browser
         */
        JPanel emuPanel = new JPanel();
        emuPanel.setLayout(new GridBagLayout());
        niceToSEsCheckBox = new JCheckBox(bundle.getString("pref.tab.nice"));
        // Passes the new checkbox state to the pause panel's updateAll whenever the user toggles
        // nice-to-SEs.
        niceToSEsCheckBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean value = e.getStateChange() == ItemEvent.SELECTED;
                pausePerformancePanel.updateAll(value);
            }
        });

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        emuPanel.add(niceToSEsCheckBox, gridBagConstraints);
        // The pause panel is created here, so LoadSets, Validate and SaveSets can only be used
        // after buildContent.
        pausePerformancePanel = new PausePerformancePanel();
        JPanel pausePanel = pausePerformancePanel.createPanel();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        emuPanel.add(pausePanel, gridBagConstraints);
        resetDefaultsButton = new JButton(LocalizedStrings.getString(bundle, "res.def"));
        // Resets the browser-emulation widgets to the same defaults loadSettings uses (15, 20,
        // false, 5, 100, false, 15, 3); nothing reaches storage until SaveSets runs.
        resetDefaultsButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                niceToSEsCheckBox.setSelected(true);
                pausePerformancePanel.setPauseFrom(Integer.toString(15));
                pausePerformancePanel.setPauseTo(Integer.toString(20));
                pausePerformancePanel.setKeywordSelected(false);
                pausePerformancePanel.setSleepMinutes(Integer.toString(5));
                pausePerformancePanel.setKeyMinEvery(Integer.toString(100));
                pausePerformancePanel.setPerformanceSelected(false);
                pausePerformancePanel.setMinutes(Integer.toString(15));
                pausePerformancePanel.setWaitFor(Integer.toString(3));
            }
        });
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        emuPanel.add(resetDefaultsButton, gridBagConstraints);
        JPanel borderPanel = new JPanel(new BorderLayout());
        borderPanel.add(emuPanel, BorderLayout.NORTH);
        tabs.addTab(LocalizedStrings.getString(bundle, "pref.tab.browseremulation"), borderPanel);
        /*
         * Google API
         */
        apiPanel = new APIPanel(LicenseManager.isAtLeastProfessional());
        JPanel apiBorderPanel = new JPanel(new BorderLayout());
        apiBorderPanel.add(apiPanel, BorderLayout.NORTH);
        tabs.addTab(LocalizedStrings.getString(bundle, "pref.tab.gapi"), apiBorderPanel);

        showTabbedPane(tabs);

    }

    /**
     * Lays out the two title/description checkboxes and the column combo. Setting gridy to -1
     * (GridBagConstraints.RELATIVE) places the second checkbox on the row after the first one.
     */
    private JPanel buildTitleDescriptionPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 2;

        constraints.gridwidth = 2;

        titleDescriptionUrlsCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "get.title.description1"));
        panel.add(titleDescriptionUrlsCheckBox, constraints);

        constraints.gridy = -1;
        titleDescriptionSEsCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "get.title.description"));
        panel.add(titleDescriptionSEsCheckBox, constraints);

        constraints.gridy = 2;
        constraints.gridx = 1;
        constraints.weightx = 1;
        constraints.gridwidth = 1;

        // Three entries: none, URL title/description and SE title/description; the selected index
        // is stored directly through SetTitleDescriptionColumnsInReports.
        titleDescriptionColumnsCombo = new JCombo();
        titleDescriptionColumnsCombo.addItem(LocalizedStrings.getString(Application.getResourceBundle(), "none"));
        titleDescriptionColumnsCombo.addItem(LocalizedStrings.getString(Application.getResourceBundle(), "url.title.description"));
        titleDescriptionColumnsCombo.addItem(LocalizedStrings.getString(Application.getResourceBundle(), "se.title.description"));

        panel.add(titleDescriptionColumnsCombo, constraints);

        // The label goes in column 0 of row 2, to the left of the combo placed in column 1.
        JLabel label = new JLabel(LocalizedStrings.getString(bundle, "display.columns.title.description"));
        constraints.gridx = 0;
        constraints.insets = new Insets(0, 10, 0, 0);
        panel.add(label, constraints);

        return panel;
    }

    /**
     * Places both timeout fields, labelled in seconds, in one left-aligned row, followed by a
     * reset button.
     */
    private JPanel buildTimeOutPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(new JLabel(LocalizedStrings.getString(bundle, "connection.timeout") + ":"));
        connectionTimeOutField = new NumberTextField(4);
        panel.add(connectionTimeOutField);
        panel.add(new JLabel(LocalizedStrings.getString(bundle, "secs") + ". "));

        panel.add(new JLabel(LocalizedStrings.getString(bundle, "read.to") + ":"));
        readTimeOutField = new NumberTextField(4);
        panel.add(readTimeOutField);
        panel.add(new JLabel(LocalizedStrings.getString(bundle, "secs") + ". "));

        performanceResetButton = new JButton(LocalizedStrings.getString(bundle, "res.def"));

        // Resets the fields to 60 and 30 seconds, 50 results, 5 connections, top sites on with
        // depth 20, and 3 retries, matching the defaults in the getters and loadSettings; nothing
        // is stored until SaveSets runs.
        performanceResetButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                connectionTimeOutField.setText(String.valueOf(PerformanceOptionsPanel.DefaultConnectionTimeOut / 1000));
                readTimeOutField.setText(String.valueOf(PerformanceOptionsPanel.DefaultReadTimeOut / 1000));
                sourceDepthField.setText(Integer.toString(50));
                maxConnectionsField.setText(Integer.toString(5));

                topSitesInTimeCheckBox.setSelected(true);
                topSitesDepthField.setText(Integer.toString(DefaultTopSitesDepth));
                retryField.setText(Integer.toString(3));
            }
        });
        panel.add(performanceResetButton);

        return panel;
    }

    /**
     * convenience method to apply selected procedure on all supported search
     * engines
     *
     * @param minimal
     *            apply minimal value or maximal value if false
     */
    private void applyResultsPerPage(final boolean minimal) {
        // Gathers every updated engine into one list, so the engines are saved with a single call
        // after the loop.
        SearchEngineInfo tmpSearchEngine = null;
        final ArrayList engines = new ArrayList();

        Collection searchEngines = SearchEngineRegistry.getInstance().getSubEngineIds();
        SearchEngineRegistry reg = SearchEngineRegistry.getInstance();
        // Each sub-engine id is turned into its name, and the name is used to look up the engine
        // object.
        for (Iterator it = searchEngines.iterator(); it.hasNext();) {
            Integer searchEngineId = (Integer) it.next();
            String name = reg.getSubEngineName(searchEngineId);
            final ISearchEngine engine = reg.getEngineBySubName(name);
            // Engines that are not ISearchEngine3 are skipped, because only that interface
            // supplies GetPageOptions.
            if (engine instanceof ISearchEngine3 == false) {
                continue;
            }

            final ISearchEngine3 se = (ISearchEngine3) engine;
            final int[] options = se.GetPageOptions(name);
            final int nr = pickPageCount(options, minimal);
            // An existing SearchEngineInfo is reused and keeps its preferred flag; when none
            // exists, a new one is created and marked not preferred.
            tmpSearchEngine = Application.GetSearchEngine(searchEngineId);
            if (tmpSearchEngine == null) {
                tmpSearchEngine = SearchEngineInfo.GetSearchEngineInfoInstance(name);
                tmpSearchEngine.SetGlobalResultsPerPage(nr);
                tmpSearchEngine.SetPrefered(false);
            } else {
                tmpSearchEngine.SetGlobalResultsPerPage(nr);
            }
            engines.add(tmpSearchEngine);
        }

        // This local variable shadows the static storage field; all collected engines are saved in
        // one call.
        final AwebrankApplication storage = Application.GetStorage();
        storage.saveSearchEngines(engines);

    }

    /**
     * method that picks the desired page count
     *
     * @param options
     *            an array with the page options for a search engine
     * @param minimal
     *            choose the minimum or maximum value
     * @return the desired option
     */
    private int pickPageCount(final int[] options, final boolean minimal) {
        // Starts from the first option and scans the rest, so the array needs at least one
        // element; for example, options {10, 50, 100} give 10 when minimal and 100 otherwise.
        int value = options[0];
        if (minimal == true) {
            for (int i = 1; i < options.length; i++) {
                if (options[i] < value) {
                    value = options[i];
                }
            }
        } else {
            for (int i = 1; i < options.length; i++) {
                if (options[i] > value) {
                    value = options[i];
                }
            }
        }

        return value;
    }

    @Override
    public String GetOptionName() {
        // The option name comes from the application resource bundle, not the panel's own bundle.
        return Application.getResourceBundle().getString("pref.tab.performance");
    }

    /**
     * Reads each setting from storage with its default and keeps numbers as strings so SaveSets
     * can compare them with widget text; LoadSets calls it again the first time it runs, picking
     * up any newer stored values.
     */
    public static void loadSettings() {
        ReportSettings storage = PerformanceOptionsPanel.storage;
        PerformanceOptionsPanel.useGoogleAjaxApi = storage.getBoolean("UseGoogleAjaxApi", false);
        PerformanceOptionsPanel.googleAjaxKeys = Application.GetGoogleAjaxApiKeys();

        PerformanceOptionsPanel.useYahooApi = storage.getBoolean("UseYahooApi", false);
        PerformanceOptionsPanel.yahooKeys = Application.GetYahooApiKeys();

        PerformanceOptionsPanel.useBingApi = storage.getBoolean("UseBingApi", false);
        PerformanceOptionsPanel.bingKeys = Application.GetBingApiKeys();

        // The source depth uses the same NumberOfResults key as getNumberOfResults, with a default
        // of 50.
        PerformanceOptionsPanel.sourceDepth = Integer.toString(getNumberOfResults());
        PerformanceOptionsPanel.resultsPerPageIndex = storage.getInt(NumberOfResultsPerPageKey, DefaultPageIndex);
        PerformanceOptionsPanel.maxConnections = Integer.toString(storage.getInt("MaxConnex", 5));
        PerformanceOptionsPanel.retries = Integer.toString(storage.getInt("Retry", 3));
        PerformanceOptionsPanel.searchEngineFailedNumber = Integer.toString(storage.getInt("SearchEngineFailedNumber", 3));
        PerformanceOptionsPanel.searchEngineWaitTime = Integer.toString(storage.getInt("SearchEngineWaitTime", 15));

        // The defaults 15 and 20 keep the start below the end, so they pass Validate unchanged.
        int pauseStart = storage.getInt("PauseBetweenPagesStart", 15);
        int pauseValue = storage.getInt("PauseBetweenPages", 20);
        PerformanceOptionsPanel.pauseBetweenPagesStart = Integer.toString(pauseStart);
        PerformanceOptionsPanel.pauseBetweenPages = Integer.toString(pauseValue);

        PerformanceOptionsPanel.stopAllUrlsFound = storage.getBoolean(StopAllUrlsFoundKey, DefaultStopAllUrlsFound);

        PerformanceOptionsPanel.niceToSEs = storage.getBoolean("NiceToSEs", true);
        PerformanceOptionsPanel.keywordsSleepCheck = storage.getBoolean("KeywordsSleepCheck", false);
        PerformanceOptionsPanel.keywordsNumber = Integer.toString(storage.getInt("KeywordsNumber", 100));
        PerformanceOptionsPanel.sleepMin = Integer.toString(storage.getInt("SleepMin", 5));
        PerformanceOptionsPanel.useSearchEnginesWaiting = storage.getBoolean("UseSearchEnginesWaiting", false);
        PerformanceOptionsPanel.searchEngineFailedNumber = Integer.toString(storage.getInt("SearchEngineFailedNumber", 3));
        PerformanceOptionsPanel.searchEngineWaitTime = Integer.toString(storage.getInt("SearchEngineWaitTime", 15));

        PerformanceOptionsPanel.topSitesInTimeDepth = storage.getInt(TopSitesInTimeDepthKey, DefaultTopSitesDepth);
        PerformanceOptionsPanel.topSitesInTimeEnable = storage.getBoolean(TopSitesInTimeEnableKey, DefaultTopSitesEnable);
    }
    private LinkList contextHelp;

    @Override
    public LinkList GetContextHelp() {
        // The list is built on the first call and cached, so later calls return the same
        // three-link list.
        if (contextHelp != null) {
            return contextHelp;
        }
        contextHelp = new LinkList();
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("performance-sets-perf", null));
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("performance-sets-br", null));
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("performance-sets-api", null));

        return contextHelp;
    }

    @Override
    public String GetHelpID() {
        // Fixed help id for this page.
        return "prefperfomance";
    }
}
