/*
 * Builds the report preferences page, a tabbed Swing panel with common report options plus Text,
 * CSV, HTML, PDF, Excel and XML tabs, and serves the stored values to report code through static
 * getters. loadPrefs caches stored values in static fields at class load and again on the first
 * LoadSets of each panel. buildContent must create the controls before LoadSets copies cached or
 * stored values into them. Validate then checks the custom CSV separator and image URL, and
 * SaveSets writes back changed values and reports display-affecting changes through
 * mergeChangeInfo. Colors and transform settings are edited in pending copies until saved.
 */
package com.evdevel.awebrank.prefs;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomizeCSSDialog;
import com.evdevel.ui.EncodingComboBox;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.UiUtils;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.Charsets;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;
import com.evdevel.util.prefs.BasePrefsOption;
import com.evdevel.util.prefs.PreferencesDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

import org.jfree.ui.ExtensionFileFilter;

/**
 * This is the Frontend for setting the Report  - Preferences.
 */

public final class ReportPreferencesPanel extends BasePrefsOption
{
    // Constants for the color of the preview display

    public static final Color whiteColor = new Color(255, 255, 255);

    /**
     * Fallback for both alternate colors in loadColors when no RGBA components are stored; the
     * three-argument constructor makes it opaque, so the alpha default read back is 255.
     */
    public static final Color defaultColor = new Color(240, 240, 240);

    /**
     * The key for sending the text report in the body of the e-mail.
     */
    public static final String emailTextInBodyKey = "EmailTextInBody"; //$NON-NLS-1$

    /**
     * Default for sending the text report in the body of the e-mail.
     */
    public static final boolean defaultEmailTextInBody = false;

    /**
     * The key for the number of characters per printed inch.
     */
    public static final String charactersPerInchKey = "CharactersPerInch"; //$NON-NLS-1$

    /**
     * The default number of characters per inch in text reports.
     */
    public static final int defaultCharsPerInch = 10;

    /**
     * The key for the number of lines per printed inch.
     */
    public static final String linesPerInchKey = "LinesPerInch"; //$NON-NLS-1$

    /**
     * The default number of lines per inch in text reports.
     */
    public static final int defaultLinesPerInch = 6;

    /**
     * The key for adding HTML index pages.
     */
    public static final String htmlIndexKey = "HTMLIndex"; //$NON-NLS-1$

    /**
     * The key for the search engine overview orientation.
     */
    public static final String pdfSesVerticalKey = "PdfSesVertical"; //$NON-NLS-1$

    /**
     * The key for the column count above which the overview is vertical.
     */
    public static final String pdfSesVerticalNumberKey = "PdfSesVerticalNumber"; //$NON-NLS-1$

    /**
     * The default search engine overview orientation.
     */
    public static final int defaultSesVerticalIndex = 2;

    /**
     * The default column count above which the overview is vertical.
     */
    public static final int defaultSesVerticalNumber = 8;

    /**
     * Used by loadPrefs when htmlIndexKey has never been stored, so HTML index pages are on until
     * the HTML tab checkbox is cleared and saved.
     */
    public static final boolean defaultHtmlIndex = true;

    /**
     * The key for not displaying empty charts.
     */
    public static final String noEmptyChartsKey = "NoEmptyCharts"; //$NON-NLS-1$

    /**
     * The key for showing new and not updated keywords as not changed.
     */
    public static final String showNewAsNotChangedKey = "ShowNewOrNotUpdatedAsNotChanged"; //$NON-NLS-1$

    /**
     * Fallback read by both loadAlternateColorPrefs and loadPrefs for noEmptyChartsKey; false
     * keeps empty charts until the general tab option is saved.
     */
    public static final boolean defaultNoEmptyCharts = false;

    /**
     * Fallback for showNewAsNotChangedKey, read in loadAlternateColorPrefs and again in loadPrefs;
     * the cached result is returned by isShowNewAsNotChangedFlag.
     */
    public static final boolean defaultShowNewAsNotChanged = true;

    /**
     * The key for inserting search engine pictures.
     */
    public static final String insertSearchEnginesKey = "ReportPreferenceOption.kInsertSearchEnginesPictures"; //$NON-NLS-1$

    /**
     * The key for sending empty reports.
     */
    private static final String sendEmptyReportsKey = "ReportPreferenceOption.kSendEmptyReports"; //$NON-NLS-1$

    /**
     * The key for displaying a warning for empty reports.
     */
    private static final String displayWarningForEmptyKey = "ReportPreferenceOption.kDisplayMsgWarningForEmptyReports";

    /**
     * Returned by isSendEmptyReports when sendEmptyReportsKey is absent; this flag has no static
     * cache, so every call reads the storage.
     */
    private static final boolean defaultSendEmptyReports = true;

    /**
     * Returned by isDisplayMsgWarningForEmptyReports when displayWarningForEmptyKey is absent; in
     * this class the flag is reached only through its static getter and setter.
     */
    private static final boolean defaultDisplayWarningForEmpty = true;

    /**
     * Fallback for isInsertSearchEnginesPictures; the general tab checkbox is loaded from that
     * getter and written back on every save.
     */
    public static final boolean defaultInsertSearchEnginesPictures = true;

    /**
     * The key for using colored changes.
     */
    public static final String useColorChangesKey = "UseColorChanges"; //$NON-NLS-1$

    /**
     * The key for displaying keywords that do not match the filter.
     */
    public static final String displayNotMatchKey = "mDisplayNotMatchCheckReg";

    /**
     * The key for displaying not matching keywords in the multiple date view.
     */
    public static final String multipleDateNotMatchKey = "MultipleDateDisplayNotMatchCheckReg";

    /**
     * The key for displaying not matching keywords in the competition view.
     */
    public static final String competitionNotMatchKey = "CompetitionDisplayNotMatchCheckReg";

    /**
     * Fallback for displayNotMatchKey; competitionNotMatchKey has no matching constant and
     * loadPrefs passes a literal true for it.
     */
    public static final boolean defaultDisplayNotMatch = false;

    /**
     * Fallback for multipleDateNotMatchKey in loadPrefs; a change to the cached flag on save also
     * merges a DISPLAY_OPTIONS change.
     */
    public static final boolean defaultMultipleDateNotMatch = false;

    /**
     * The key for using an alternate row color.
     */
    public static final String useAlternateColorKey = "UseAlternateColor"; //$NON-NLS-1$

    /**
     * Fallback for useAlternateColorKey; while the flag is off, the general tab disables the color
     * button beside its checkbox.
     */
    public static final boolean defaultUseAlternateColor = true;

    /**
     * The key for using an alternate row color in reports.
     */
    public static final String useReportAlternateColorKey = "UseReportAlternateColor"; //$NON-NLS-1$

    /**
     * Fallback for useReportAlternateColorKey, which controls the report color button the same way
     * the UI alternate color flag controls its own.
     */
    public static final boolean defaultUseReportAlternateColor = true;

    /**
     * Identifies the alternate color.
     */
    public static final String alternateColorKey = "AlternateColor"; //$NON-NLS-1$

    /**
     * Identifies the report alternate color.
     */
    public static final String reportAlternateColorKey = "ReportAlternateColor"; //$NON-NLS-1$

    /**
     * This is the Property Dialog.
     */
    public PreferencesDialog preferencesDialog = UserInterface.GetPrefDialog();

    /**
     * The alternate color chosen but not saved yet.
     */
    private Color pendingAlternateColor;

    /**
     * Titles for the six format tabs, indexed 0 to 5 in the order createMainPanel adds them after
     * the localized common tab; these titles are not looked up in the resource bundle.
     */
    private static final String[] tabNames =
        { "Text", "CSV", "HTML", "PDF", "Excel", "XML" };

    /**
     * The report alternate color chosen but not saved yet.
     */
    private Color pendingReportAlternateColor;

    /**
     * Holds the general options panel and becomes the first tab; it is rebuilt each time
     * createMainPanel runs.
     */
    private JPanel commonPanel;

    /**
     * Created lazily by getTextCustomizeListener, so the text customize button always gets the
     * same listener and therefore the same CustomizeGlobalDialog.
     */
    private ActionListener textListener;

    /**
     * Created lazily by getCssCustomizeListener; the listener it holds opens editorDialog.
     */
    private ActionListener cssListener;

    /**
     * Created on the first click of the text customize button and reused afterwards, so it keeps
     * editing the same transformPrefs list that saveSettings compares with transformPrefsCopy.
     */
    private CustomizeGlobalDialog customizeGlobalDialog;

    /**
     * Null until the CSS customize button is clicked; loadSettingsIntoControls resets it, and
     * saveSettings writes its settings only when it reports being confirmed.
     */
    private CustomizeCSSDialog editorDialog;

    /**
     * Holds characters-per-inch values as strings from createTxtPanel; saveSettings parses the
     * selected string back to an int before storing it.
     */
    private JComboBox cpiCombo;

    /**
     * String form of the stored characters-per-inch int, so it can be compared with and selected
     * in cpiCombo.
     */
    private static String charactersPerInch;

    /**
     * Lists the lines-per-inch strings 6 and 10; it is handled exactly like cpiCombo on load and
     * save.
     */
    private JComboBox lpiCombo;

    /**
     * String form of the stored lines-per-inch value, compared as text with lpiCombo's selection
     * in saveSettings.
     */
    private static String linesPerInch;

    /**
     * Text tab checkbox mirrored by emailTextInBody and stored under emailTextInBodyKey.
     */
    private JCheckBox emailTextInBodyCheck;

    /**
     * The encoding combo box for PDF fonts.
     * 
     * @see EncodingComboBox
     */
    private PdfEncodingComboBox pdfEncodingCombo;

    /**
     * The text, CSV, HTML and XML encoding combos have no static caches; loadEncodings and
     * saveEncodings move their encoding names and BOM flags straight between the combos and
     * storage.
     */
    private EncodingComboBox txtEncodingCombo;

    private EncodingComboBox csvEncodingCombo;

    private EncodingComboBox htmlEncodingCombo;

    private EncodingComboBox xmlEncodingCombo;

    /**
     * Chooses a DTD instead of a XSD for XML exports.
     */
    private JCheckBox xmlDtdCheck;

    /**
     * Cached emailTextInBodyKey value; saveSettings writes the key only when the checkbox differs
     * from this cache.
     */
    private static boolean emailTextInBody;

    private JCheckBox htmlIndexCheck;

    /**
     * Cached HTML index flag returned by isHtmlIndex and refreshed by saveSettings on change.
     */
    private static boolean htmlIndex;

    /**
     * When selected, enables the image URL field, the browse button and their labels, and makes
     * Validate require the URL text to parse as a URL.
     */
    private JCheckBox getImagesCheck;

    /**
     * Cached getImagesFromWebKey flag; a change to it or to the path makes saveSettings call
     * ReportUtils.loadImageSettings once.
     */
    private static boolean getImagesFromWeb;

    private JTextField getImagesPathField;

    /**
     * Cached image URL text, compared with getImagesPathField on save.
     */
    private static String getImagesFromWebPath;

    /**
     * Disabled field showing the last folder images were saved to; only the browse button and
     * loadSettingsIntoControls change its text.
     */
    private JTextField lastSavePathField;

    /**
     * Cached lastSavePathKey value, an empty string when nothing was stored.
     */
    private static String lastSavePath;

    /**
     * Runs ReportUtils.saveImagesToDirectory and then refreshes lastSavePathField from storage.
     */
    private JButton browseButton;

    /**
     * crUrlLabel, folderLabel and iconsFolderLabel are enabled and disabled together with
     * getImagesCheck, both by its listener and on load.
     */
    private JLabel crUrlLabel;

    private JLabel folderLabel;

    private JLabel iconsFolderLabel;

    /**
     * The extension is typed without a dot; its trimmed text is stored through setCsvFileExtension
     * on each save.
     */
    private JTextField csvExtensionField;

    /**
     * Four mutually exclusive separator choices: index 0 tab, 1 comma, 2 semicolon, 3 the custom
     * text in customSeparatorField. createCsvTab allocates the array and fills slots 0 to 2 before
     * createCsvOtherPanel fills slot 3, so that order must stay.
     */
    private JRadioButton[] csvSeparatorRadios;

    /**
     * Which of the separator radio buttons is selected.
     */
    static private boolean[] separatorFlags = new boolean[4];

    /**
     * Last stored separator string; saveSettings writes CSVSeparator only when the chosen
     * separator differs from it.
     */
    private static String csvSeparator;

    /**
     * Enabled only while radio 3 is selected; its text becomes the separator, and Validate checks
     * it with ReportUtils.isValidSeparator.
     */
    private JTextField customSeparatorField;

    /**
     * Delegates to ReportHtmlHelper for whether CSV values are quoted; there is no cache for it in
     * this class.
     */
    private JCheckBox csvQuotesCheck;

    /**
     * Set by loadPrefs only when the stored separator is none of tab, comma or semicolon, and then
     * shown in customSeparatorField.
     */
    private static String customSeparator;

    /**
     * The three overview orientation radios map to the stored index 0 horizontal, 1 vertical and 2
     * vertical above a column count; a ButtonGroup keeps them exclusive.
     */
    private JRadioButton sesHorizontalRadio;

    /**
     * sesHorizontal, sesVertical and sesVerticalIf record which stored index is in force;
     * loadPrefs sets one of them from pdfSesVerticalKey.
     */
    private static boolean sesHorizontal;

    private JRadioButton sesVerticalRadio;

    private static boolean sesVertical;

    private JRadioButton sesVerticalIfRadio;

    private static boolean sesVerticalIf;

    /**
     * Column threshold for the conditional vertical layout; enabled only while sesVerticalIfRadio
     * is selected.
     */
    private JSpinner sesVerticalNumberSpinner;

    /**
     * Cached pdfSesVerticalNumberKey value, default 8.
     */
    private static int sesVerticalNumber;

    private JCheckBox useColorChangesCheck;

    /**
     * Each of the three not-match checkboxes maps to its own key and cached flag, and a change to
     * any of them merges a DISPLAY_OPTIONS change on save.
     */
    private JCheckBox displayNotMatchCheck;

    private JCheckBox multipleDateNotMatchCheck;

    private JCheckBox competitionNotMatchCheck;

    private static boolean useColorChanges;

    private static boolean displayNotMatch;

    private static boolean multipleDateNotMatch;

    private static boolean competitionNotMatch;

    private JCheckBox noEmptyChartsCheck;

    private static boolean noEmptyCharts;

    private JCheckBox showNewAsNotChangedCheck;

    private static boolean showNewAsNotChanged;

    private JCheckBox insertSearchEnginesCheck;

    private JCheckBox sendEmptyReportsCheck;

    /**
     * Toggles alternateColorButton through the shared checksAction listener.
     */
    private JCheckBox alternateColorCheck;

    private static boolean useAlternateColor;

    private static boolean useReportAlternateColor;

    /**
     * Toggles reportAlternateColorButton through checksAction, which tells the two checkboxes
     * apart by event source.
     */
    private JCheckBox reportAlternateColorCheck;

    private JButton alternateColorButton;

    private JButton reportAlternateColorButton;

    /**
     * replFilePathCheck and the general checkboxes after it up to translationPrintCheck have no
     * cache here; they are read from and written to Application, AbstractApplication or
     * ReportHtmlHelper on each load and save.
     */
    private JCheckBox replFilePathCheck;

    private JCheckBox colorSquareCheck;

    private JCheckBox colorSquarePrintableCheck;

    private JCheckBox multipleDateViewCheck;

    private JCheckBox multipleDatePrintableCheck;

    private JCheckBox onlyYearMonthCheck;

    private JCheckBox includeProjectNameCheck;

    private JCheckBox bestUrlCheck;

    private JCheckBox translationUiCheck;

    private JCheckBox translationPrintCheck;

    /**
     * xlsHyperlinksCheck and overviewXlsVerticalCheck delegate to ReportUtils getters and setters.
     */
    private JCheckBox xlsHyperlinksCheck;

    private JCheckBox overviewXlsVerticalCheck;

    /**
     * Enables the Asian language combo and, when toggled, fills the PDF font field and encoding
     * from the selected language or from the defaults.
     */
    private JCheckBox asianFontCheck;

    /**
     * PDF tab bookmark checkbox mirrored by pdfBookmarks.
     */
    private JCheckBox overviewBookmarksCheck;

    /**
     * Each column-limit checkbox enables its spinner; the flags and counts are cached in the
     * matching Limit and Cols statics.
     */
    private JCheckBox overviewColCheck;

    private JCheckBox visibilityColCheck;

    private JCheckBox rankInTimeColCheck;

    private JCheckBox competitionColCheck;

    /**
     * These spinners allow 1 to 99 columns; loadSettingsIntoControls replaces their starting model
     * value with the cached count.
     */
    private JSpinner overviewColSpinner;

    private JSpinner visibilityColSpinner;

    private static int visibilityCols;

    private JSpinner rankInTimeColSpinner;

    private static int rankInTimeCols;

    private JSpinner competitionColSpinner;

    private static int competitionCols;

    /**
     * Column limit flags, all defaulting to true, are saved only when the checkbox differs from
     * the cache.
     */
    private static boolean overviewLimit;

    private static boolean visibilityLimit;

    private static boolean rankInTimeLimit;

    private static boolean competitionLimit;

    /**
     * Cached overview column count; unlike the limit flags, the four counts are written on every
     * save.
     */
    private static int overviewCols;
    
    /**
     * Chart width in pixels, 10 to 1280, loaded from getChartHtmlWidth and saved with
     * setChartHtmlWidth.
     */
    private JSpinner chartWidthSpinner; 
    
    /**
     * Chart height in pixels, 10 to 1024, paired with getChartHtmlHeight and setChartHtmlHeight.
     */
    private JSpinner chartHeightSpinner; 

    public static final String prefsExtensionKey = "ReportPrefsExtension";

    /**
     * Shared storage for all static getters and setters. It is declared before the static block,
     * so it is already assigned when loadPrefs runs at class load; getStorage and several setters
     * fetch it again if it is still null.
     */
    private static AwebrankApplication storage = Application.GetStorage();
    // The key name for storing the type of TXT encoding on the system.
    private static final String txtEncodingKey = "ReportPreferenceOption.kReportEncodingPrefs_txt";

    private static final String txtBomKey = "ReportPreferenceOption.kReportEncodingPrefs_txt_BOM";

    private static final String csvEncodingKey = "ReportPreferenceOption.kReportEncodingPrefs_csv";

    private static final String csvBomKey = "ReportPreferenceOption.kReportEncodingPrefs_csv_BOM";

    private static final String htmlEncodingKey = "ReportPreferenceOption.kReportEncodingPrefs_html";

    private static final String htmlBomKey = "ReportPreferenceOption.kReportEncodingPrefs_html_BOM";

    private static final String xmlEncodingKey = "ReportPreferenceOption.kReportEncodingPrefs_xml";

    private static final String xmlBomKey = "ReportPreferenceOption.kReportEncodingPrefs_xml_BOM";

    private static final String csvExtensionKey = "ReportPreferenceOption.kCSVFileExtension";

    // the alternateColor feature
    private static Color alternateColor;

    /**
     * Cached report alternate color loaded by loadColors; saveColors replaces it only when the
     * pending color differs.
     */
    private static Color reportAlternateColor;

    /** Set once LoadSets has read the stored preferences into the controls. */
    private boolean initialized;

    /**
     * The key for getting the HTML report images from the web.
     */
    public static final String getImagesFromWebKey = "GetImagesFromWeb"; //$NON-NLS-1$

    /**
     * The key for the URL of the HTML report images.
     */
    public static final String getImagesFromWebPathKey = "GetImagesFromWebPath"; //$NON-NLS-1$

    /**
     * The value for the Last Save Path Key
     */
    public static final String lastSavePathKey = "LastSavePath"; //$NON-NLS-1$

    /**
     * The key for limiting the HTML column number of the overview.
     */
    public static final String overviewLimitKey = "OverviewLimitHtmlColumnNumber"; //$NON-NLS-1$

    /**
     * The key for limiting the HTML column number of the rank in time report.
     */
    public static final String rankInTimeLimitKey = "RankInTimeLimitHtmlColumnNumber"; //$NON-NLS-1$

    /**
     * The key for limiting the HTML column number of the competition report.
     */
    public static final String competitionLimitKey = "CompetitionLimitHtmlColumnNumber"; //$NON-NLS-1$

    /**
     * Default flags for limiting HTML column counts, read by loadPrefs when the keys are absent.
     */
    public static final boolean defaultOverviewLimit = true;

    public static final boolean defaultRankInTimeLimit = true;

    public static final boolean defaultCompetitionLimit = true;

    /**
     * The key for limiting the HTML column number of the visibility report.
     */
    public static final String visibilityLimitKey = "kVisibilityLimitHtmlColumnNumber"; //$NON-NLS-1$

    /**
     * Default for visibilityLimitKey, read in loadPrefs alongside the other three limit flags.
     */
    public static final boolean defaultVisibilityLimit = true;

    /**
     * The key for the HTML column number of the overview.
     */
    public static final String overviewColsKey = "OverviewHtmlColumnNumber"; //$NON-NLS-1$

    /**
     * Default of 10 overview columns; the overview spinner accepts 1 to 99.
     */
    public static final int defaultOverviewCols = 10;

    /**
     * The key for the HTML column number of the visibility report.
     */
    public static final String visibilityColsKey = "kVisibilityHtmlColumnNumber"; //$NON-NLS-1$

    /**
     * Default of 10 visibility columns, within the spinner's 1 to 99 range.
     */
    public static final int defaultVisibilityCols = 10;

    /**
     * The key for the HTML column number of the rank in time report.
     */
    public static final String rankInTimeColsKey = "kRankInTimeHtmlColumnNumber"; //$NON-NLS-1$

    /**
     * Default of 10 rank-in-time columns, within the spinner's 1 to 99 range.
     */
    public static final int defaultRankInTimeCols = 10;

    /**
     * The key for the HTML column number of the competition report.
     */
    public static final String competitionColsKey = "kCompetitionHTMLColumnNumber"; //$NON-NLS-1$

    /**
     * Default of 4 competition columns, the same value the competition spinner model starts with.
     */
    public static final int defaultCompetitionCols = 4;

    /**
     * The key for the Excel font.
     */
    public static final String excelFontKey = "excelfont"; //$NON-NLS-1$

    /**
     * The default Excel font.
     */
    public static final String defaultExcelFont = "Arial";

    /**
     * The key for the Excel font size.
     */
    public static final String excelFontSizeKey = "excelfontsize"; //$NON-NLS-1$

    /**
     * The key for Excel cell borders.
     */
    public static final String excelBorderKey = "excelboreder"; //$NON-NLS-1$

    /**
     * Default for excelBorderKey: no cell borders until the Excel tab checkbox is saved.
     */
    public static final boolean defaultExcelBorder = false;

    /**
     * The key for the PDF font size.
     */
    public static final String pdfFontSizeKey = "ReportPreferenceOption.kPDFFontSize"; //$NON-NLS-1$

    /**
     * The key for writing PDF queries right to left.
     */
    public static final String pdfRightToLeftKey = "ReportPreferenceOption.kPDFQueryRightToLeftDirection"; //$NON-NLS-1$

    /**
     * A short because excelFontSize is a short; loadPrefs reads the int from storage and narrows
     * it with a cast.
     */
    public static final short defaultExcelFontSize = 10;

    /**
     * Default PDF font size; the PDF font size spinner accepts 1 to 30.
     */
    public static final int defaultPdfFontSize = 10;

    /** The key for showing PDF bookmarks. */
    public static final String pdfBookmarksKey = "ShowPDFBookmarks"; //$NON-NLS-1$

    /**
     * The key for showing PDF page numbers.
     */
    public static final String pdfPageNumberKey = "ShowPDFPageNumber"; //$NON-NLS-1$

    /**
     * The key for the PDF page number alignment.
     */
    public static final String pdfPageNumberAlignmentKey = "PDFPageNumberAlignment"; //$NON-NLS-1$

    /**
     * Defaults for PDF bookmarks and page numbers, both on unless stored otherwise.
     */
    public static final boolean defaultPdfBookmarks = true;

    public static final boolean defaultPdfPageNumber = true;

    /** 0 is left, 1 is center, 2 is right. */
    public static final int defaultPdfPageNumberAlignment = 1;

    /**
     * Holds the three localized alignment texts; saveSettings maps the selected text back to 0, 1
     * or 2 by string comparison.
     */
    private JCombo pageNumberAlignCombo;

    /**
     * Label enabled and disabled together with pageNumberAlignCombo by pdfPageNumberCheck.
     */
    private JLabel pageNumberAlignLabel;

    private JCheckBox pdfPageNumberCheck;

    /**
     * overviewTableColsSpinner, visibilityTableColsSpinner and comparisonTableColsSpinner are
     * backed only by ReportUtils getters and setters, with no cache here.
     */
    private JSpinner overviewTableColsSpinner;

    private JSpinner visibilityTableColsSpinner;

    private JSpinner comparisonTableColsSpinner;

    /**
     * Cached PDF bookmark, page number and alignment settings returned by the Flag getters.
     */
    private static boolean pdfBookmarks;

    private static boolean pdfPageNumber;

    private static int pdfPageNumberAlignment;

    /**
     * When selected, disables the Asian checkbox and every font control, and its listener fills
     * the font field and encoding with the defaults.
     */
    private JCheckBox defaultPdfFontCheck;

    /**
     * Cached pdfdefaultfont flag, default true; a change makes saveSettings clear the ReportUtils
     * font caches.
     */
    private static boolean defaultPdfFont;

    /**
     * Cached pdfasianfont flag, default false.
     */
    private static boolean asianFont;

    /**
     * Read-only text; it changes only through the Asian checkbox, the language combo, the default
     * font checkbox, the browse button or loading.
     */
    private JTextField pdfFontField;

    /**
     * The Excel font combo box.
     */
    private JCombo pdfFontCombo;

    /**
     * Excel font size spinner, 1 to 30; its Integer value is narrowed to a short on save.
     */
    private JSpinner excelFontSizeSpinner;

    private JCheckBox excelBorderCheck;

    /**
     * Cached Excel border flag returned by isExcelBorder and written only when the checkbox
     * differs.
     */
    private static boolean excelBorder;

    private static String pdfFont;

    private static String excelFont;

    private static short excelFontSize;

    private static int pdfFontSize;

    private static boolean pdfRightToLeft;

    private JLabel pdfFontLabel;

    /**
     * PDF font size spinner, 1 to 30, written to pdfFontSizeKey on every save.
     */
    private JSpinner pdfFontSizeSpinner;

    private JCheckBox pdfRightToLeftCheck;

    /**
     * Cached trimmed PDF font encoding from getPdfFontEncoding; a change makes saveSettings clear
     * the font caches.
     */
    private static String pdfFontEncoding;

    /**
     * Opens a TTF file chooser; enabled only when neither the default font nor an Asian font is
     * chosen.
     */
    private JButton fontBrowseButton;

    /**
     * Lists the four Asian languages in the order zh-CN, zh-TW, ja, ko; index i matches
     * getFontNameForLanguage(i) and unicodeCMapNames[i].
     */
    private JCombo asianFontCombo;

    /**
     * The CMap names of the Asian fonts, in the order of the Asian font combo box.
     */
    private static final String[] unicodeCMapNames;

    /**
     * The saved transform preferences.
     */
    private static ArrayList transformPrefsCopy;

    /**
     * The transform preferences edited in the customize dialog.
     */
    private static ArrayList transformPrefs;

    /** The number of reports with transform preferences. */
    public static final int reportCount = 6;

    /**
     * Built on the first GetContextHelp call and returned on every later call.
     */
    private LinkList contextHelp;

    /**
     * Runs once when the class is first used, so the static getters return stored values even
     * before any panel is created.
     */
    static
        {
        // Reads every cached setting; it does not use unicodeCMapNames, so assigning that array
        // afterwards causes no gap.
        loadPrefs();

        // The order must match asianFontCombo and getFontNameForLanguage: Simplified Chinese,
        // Traditional Chinese, Japanese, Korean. PdfEncodingComboBox also appends these names
        // after the charset names.
        unicodeCMapNames =
            new String[]
                {
                "UniGB-UCS2-H", //$NON-NLS-1$
                "UniCNS-UCS2-H", //$NON-NLS-1$
                "UniJIS-UCS2-HW-H", //$NON-NLS-1$
                "UniKS-UCS2-H" //$NON-NLS-1$
                };
        }

    /**
     * Set the CSV file extension for exported reports
     * 
     * @param ext File extension withoud dot (for example "txt" or "csv")
     */
    public static void setCsvFileExtension(String ext)
        {
        // Stored as given; saveSettings trims the field text before calling this.
        getStorage().setString(csvExtensionKey, ext);
        }

    /**
     * Returns the configured file extension for CSV exported reports
     * 
     * @return The file extension
     */
    public static String getCsvFileExtension()
        {
        // Defaults to csv when nothing is stored.
        return getStorage().getString(csvExtensionKey, "csv"); //$NON-NLS-1$
        }

    /**
     * Returns the preffered encoding for XML reports
     * 
     * @return Encoding
     */
    public static String getXmlEncoding()
        {
        // Each format encoding getter falls back to UTF-8; loadEncodings uses the same keys and
        // default to fill the combos.
        return getStorage().getString(xmlEncodingKey, "UTF-8");
        }

    /**
     * Set default encoding for XML exports
     * 
     * @param enc The canonical name of the encoding to be used
     */
    public static void setXmlEncoding(String enc)
        {
        // Writes the same key saveEncodings writes on save, so both paths change one setting.
        getStorage().setString(xmlEncodingKey, enc);
        }

    /**
     * Returns the preffered encoding for TXT reports
     * 
     * @return Encoding
     */
    public static String getTxtEncoding()
        {
        return getStorage().getString(txtEncodingKey, "UTF-8");
        }

    /**
     * Set default encoding for TXT exports
     * 
     * @param enc The canonical name of the encoding to be used
     */
    public static void setTxtEncoding(String enc)
        {
        getStorage().setString(txtEncodingKey, enc);
        }

    /**
     * Returns the preffered encoding for CSV reports
     * 
     * @return Encoding
     */
    public static String getCsvEncoding()
        {
        return getStorage().getString(csvEncodingKey, "UTF-8");
        }

    /**
     * Set default encoding for CSV exports
     * 
     * @param enc The canonical name of the encoding to be used
     */
    public static void setCsvEncoding(String enc)
        {
        getStorage().setString(csvEncodingKey, enc);
        }

    /**
     * Returns whether to write BOM when exporting to CSV
     * 
     * @return true if a BOM should be written when exporting to CSV
     */
    public static boolean isCsvWithBom()
        {
        // A BOM is reported only if the CSV encoding is UTF-8 and its BOM flag is set; see
        // hasUtf8Bom.
        return hasUtf8Bom(csvEncodingKey, csvBomKey);
        }

    /**
     * Returns whether to write BOM when exporting to HTML
     * 
     * @return true if a BOM should be written when exporting to HTML
     */
    public static boolean isHtmlWithBom()
        {
        return hasUtf8Bom(htmlEncodingKey, htmlBomKey);
        }

    /**
     * Returns whether to write BOM when exporting to TXT
     * 
     * @return true if a BOM should be written when exporting to TXT
     */
    public static boolean isTxtWithBom()
        {
        return hasUtf8Bom(txtEncodingKey, txtBomKey);
        }

    /**
     * Returns whether to write BOM when exporting to XML
     * 
     * @return true if a BOM should be written when exporting to XML
     */
    public static boolean isXmlWithBom()
        {
        return hasUtf8Bom(xmlEncodingKey, xmlBomKey);
        }

    /**
     * Returns whether to write BOM at the beginning of the file; only UTF-8
     * encodings get a BOM
     * 
     * @return true if a BOM should be written when exporting to UTF-8
     */
    private static boolean hasUtf8Bom(String encoding, String bom)
        {
        // Lower-casing lets UTF-8, utf-8 and UTF8 all match. Example: a stored ISO-8859-1 returns
        // false even if the BOM flag was stored as true, while UTF-8 with no stored flag returns
        // the default false.
        String enc = getStorage().getString(encoding, "UTF-8").toLowerCase();
        if (!enc.equals("utf8") && !enc.equals("utf-8"))
            return false;

        return getStorage().getBoolean(bom, false);
        }

    /**
     * Returns the preffered encoding for HTML reports
     * 
     * @return Encoding
     */
    public static String getHtmlEncoding()
        {
        return getStorage().getString(htmlEncodingKey, "UTF-8");
        }

    /**
     * Set default encoding for HTML exports
     * 
     * @param enc The canonical name of the encoding to be used
     */
    public static void setHtmlEncoding(String enc)
        {
        getStorage().setString(htmlEncodingKey, enc);
        }

    /**
     * Get font encoding to be used in PDF documents
     * 
     * @return The encoding name
     */
    public static String getPdfFontEncoding()
        {
        // The default comes from ReportHtmlHelper; the result is trimmed, so spaces around a
        // stored name never reach callers or the pdfFontEncoding cache.
        String enc = getStorage().getString("pdffontencoding", ReportHtmlHelper.getDefaultFontEncoding());

        return enc.trim();
        }

    /**
     * Set the encoding to be used in PDF documents
     * 
     * @param enc The encoding value
     */
    public static void setPdfFontEncoding(String enc)
        {
        // Same pdffontencoding key that saveSettings writes when the encoding combo changes.
        getStorage().setString("pdffontencoding", enc);
        }

    /**
     * Sets the flag for sending empty reports.
     * 
     * @param sendMailEnabled <code>true</code> if empty reports are to be sent
     */
    public static void setSendEmptyReports(boolean sendMailEnabled)
        {
        // Re-fetches the shared storage if it is null, the same guard the static storage accessors
        // here use before reading or writing.
        if (storage == null)
            {
            storage = Application.GetStorage();
            }
        storage.setBoolean(sendEmptyReportsKey, sendMailEnabled);
        }

    /**
     * Gets the flag for sending empty reports.
     * 
     * @return <code>true</code> if empty reports are to be sent
     */
    public static boolean isSendEmptyReports()
        {
        if (storage == null)
            {
            storage = Application.GetStorage();
            }
        // No static cache: each call reads the storage, so a value written by setSendEmptyReports
        // is seen at once.
        return storage.getBoolean(sendEmptyReportsKey, defaultSendEmptyReports);
        }

    /**
     * Gets the flag for displaying a warning for empty reports.
     * 
     * @return <code>true</code> if the warning is to be displayed
     */
    public static boolean isDisplayMsgWarningForEmptyReports()
        {
        if (storage == null)
            {
            storage = Application.GetStorage();
            }

        return storage.getBoolean(displayWarningForEmptyKey, defaultDisplayWarningForEmpty);
        }

    /**
     * Sets the flag for displaying a warning for empty reports.
     * 
     * @param displayWarningForEmptyReports <code>true</code> if the warning is to be displayed
     */
    public static void setDisplayMsgWarningForEmptyReports(boolean displayWarningForEmptyReports)
        {
        if (storage == null)
            {
            storage = Application.GetStorage();
            }
        storage.setBoolean(displayWarningForEmptyKey, displayWarningForEmptyReports);
        }

    /**
     * Gets the flag of inserting search engine pictures
     * 
     * @return value TRUE if the search engine pictures are inserted otherwise
     *         FALSE
     */
    public static boolean isInsertSearchEnginesPictures()
        {
        if (storage == null)
            {
            storage = Application.GetStorage();
            }
        // Read live from storage; the general tab checkbox is loaded from here and written back by
        // setInsertSearchEnginesPictures on every save.
        return storage.getBoolean(insertSearchEnginesKey, defaultInsertSearchEnginesPictures);
        }

    /**
     * Set the flag of inserting search engines pictures
     * 
     * @param enabled TRUE to insert the pictures else FALSE
     */
    public static void setInsertSearchEnginesPictures(boolean enabled)
        {
        if (storage == null)
            {
            storage = Application.GetStorage();
            }
        storage.setBoolean(insertSearchEnginesKey, enabled);
        }

    /**
     * Returns the width of charts in HTML report, measured in pixels.
     */
    public static int getChartHtmlWidth()
        {
        if (storage == null)
            {
            storage = Application.GetStorage();
            }
        // Same key that setChartHtmlWidth writes; the default 640 fits the width spinner's 10 to
        // 1280 range.
        return storage.getInt("ReportPreferenceOption.kChartHtmlWidthPref", 640);
        }

    /**
     * Returns the height of charts in HTML report, measured in pixels.
     */
    public static int getChartHtmlHeight()
        {
        if (storage == null)
            {
            storage = Application.GetStorage();
            }
        // The default 480 lies inside the height spinner's 10 to 1024 range.
        return storage.getInt("ReportPreferenceOption.kChartHtmlHeightPref", 480);
        }

    public static String getCsvSeparator()
        {
        // Reads CSVSeparator through Application.GetApplicationStorage() with comma as default,
        // not from the cached csvSeparator; the stored text is tab, comma, semicolon or the custom
        // string.
        return Application.GetApplicationStorage().getString("CSVSeparator", ",");
        }

    public static boolean isDisplayNotMatch()
        {
        // These getters return statics cached by loadPrefs and refreshed by saveSettings; a value
        // written to storage by other means is not seen until loadPrefs runs again.
        return displayNotMatch;
        }

    public static boolean isMultipleDateNotMatch()
        {
        return multipleDateNotMatch;
        }

    public static boolean isCompetitionNotMatch()
        {
        return competitionNotMatch;
        }

    public static boolean isNoEmptyCharts()
        {
        return noEmptyCharts;
        }

    public static boolean isUseAlternateColor()
        {
        return useAlternateColor;
        }

    public static boolean isUseReportAlternateColor()
        {
        return useReportAlternateColor;
        }

    public static Color getReportAlternateColor()
        {
        // saveColors replaces this instance when the color changes, so callers get a new Color
        // object after a save with a different color.
        return reportAlternateColor;
        }

    public static Color getAlternateColor()
        {
        return alternateColor;
        }

    public static boolean isUseColorChanges()
        {
        return useColorChanges;
        }

    public static boolean isExcelBorder()
        {
        return excelBorder;
        }

    public static String getExcelFont()
        {
        return excelFont;
        }

    public static short getExcelFontSize()
        {
        // Cast from the stored int in loadPrefs; the spinner range 1 to 30 keeps saved values well
        // within a short.
        return excelFontSize;
        }

    public static int getPdfFontSize()
        {
        return pdfFontSize;
        }

    public static boolean isPdfRightToLeft()
        {
        return pdfRightToLeft;
        }

    public static boolean isHtmlIndex()
        {
        return htmlIndex;
        }

    public ReportPreferencesPanel(Project project)
        {
        // Passes the project to BasePrefsOption; the controls are not built here but by
        // buildContent.
        super(project);
        initialized = false;
        // Four state icons: slots 0 and 1 share report-prefs.png, slot 2 holds the mouse-over
        // image and slot 3 the selected image, all loaded through the system class loader.
        ImageIcon[] icons = new ImageIcon[4];
        URL iconUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/report-prefs.png");
        icons[0] = new ImageIcon(iconUrl);
        icons[1] = new ImageIcon(iconUrl);
        URL mouseOverUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/report-prefs-mouse-over.png");
        icons[2] = new ImageIcon(mouseOverUrl);
        URL selectedUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/report-prefs-selected.png");
        icons[3] = new ImageIcon(selectedUrl);
        setStateIconArray(icons);
        }

    public void LoadSets()
        {
        // loadPrefs runs only on the first call per panel, so later calls redisplay the caches,
        // which saveSettings keeps current, instead of re-reading storage. The controls must
        // already exist, since loadSettingsIntoControls dereferences them.
        if (!initialized)
            {
            loadPrefs();
            initialized = true;
            }
        loadSettingsIntoControls();
        }

    public boolean Validate()
        {
        // Before LoadSets has run, the controls hold no loaded values, so there is nothing to
        // check and the result is true.
        if (!initialized)
            {
            return true;
            }
        // Only the custom separator is checked; the three fixed choices always pass. A failing
        // check shows a plain warning and returns false.
        if (csvSeparatorRadios[3].isSelected() && !ReportUtils.isValidSeparator(customSeparatorField.getText()))
            {
            String message = LocalizedStrings.getString(bundle, "pref.report.csv.otherwarning");
            String title = LocalizedStrings.getString(bundle, "warning");
            JOptionPane.showMessageDialog(getDialog(), message, title, JOptionPane.PLAIN_MESSAGE);
            return false;
            }
        if (getImagesCheck.isSelected())
            {
            try
                {
                // The URL is built only to see whether it parses; any exception, for a malformed
                // or empty text, shows an error and returns false.
                new URL(getImagesPathField.getText());
                }
            catch (Exception e)
                {
                String message = LocalizedStrings.getString(bundle, "pref.warning.badurl");
                String title = LocalizedStrings.getString(bundle, "warning");
                JOptionPane.showMessageDialog(getDialog(), message, title, JOptionPane.ERROR_MESSAGE);
                return false;
                }
            }
        return true;
        }

    public void SaveSets()
        {
        // Skipping the save before LoadSets keeps the controls' initial states from overwriting
        // stored values.
        if (!initialized)
            {
            return;
            }
        saveSettings();
        }

    @Override
    protected void buildContent()
        {
        // createMainPanel creates every control the rest of the class reads, so it must run before
        // LoadSets, Validate or SaveSets touch them.
        showPanel(createMainPanel());
        }

    /**
     * Set the default width of charts in HTML report, measured in pixels.
     * 
     * @param width The HTML report width in pixels (absolute)
     */
    private static void setChartHtmlWidth(int width)
        {
        if (storage == null)
            {
            storage = Application.GetStorage();
            }

        // Private because only saveSettings writes the chart size, from the width and height
        // spinners.
        storage.setInt("ReportPreferenceOption.kChartHtmlWidthPref", width);
        }

    /**
     * Set the default height of charts in HTML report, measured in pixels.
     * 
     * @param height The HTML report height (absolute value)
     */
    private static void setChartHtmlHeight(int height)
        {
        if (storage == null)
            {
            storage = Application.GetStorage();
            }

        storage.setInt("ReportPreferenceOption.kChartHtmlHeightPref", height);
        }

    /**
     * Creates a row with a color preview field and the button that opens the
     * color chooser.
     * 
     * @param button The button that opens the color chooser
     * @param initialColor The color shown in the preview field
     * @param colorKey Identifies which color the button changes
     * @return the panel with the preview field and the button
     */
    private JPanel createColorRow(JButton button, Color initialColor, String colorKey)
        {
        //define the JPanel
        JPanel panel = new JPanel(new GridBagLayout());
        // The preview field sits in column 0 and the button in column 2; the preview's background
        // is the starting color ColorButtonListener offers.
        GridBagConstraints gbcPanel = new GridBagConstraints();

        gbcPanel.gridx = 0;
        gbcPanel.gridy = 0;
        gbcPanel.insets = new Insets(0, 0, 0, 2);
        gbcPanel.anchor = GridBagConstraints.WEST;
        JTextField previewField = new JTextField(4);
        previewField.setBackground(initialColor);
        // Not editable, so the color can change only through the button.
        previewField.setEditable(false);
        panel.add(previewField, gbcPanel);

        // The key tells the listener which pending color to update: alternateColorKey updates the
        // UI color, any other key the report color.
        button.addActionListener(new ColorButtonListener(previewField, colorKey));

        gbcPanel.gridx = 2;
        gbcPanel.fill = GridBagConstraints.NONE;
        gbcPanel.insets = new Insets(0, 0, 0, 0);
        panel.add(button, gbcPanel);

        return panel;
        }

    /**
     * Creates the main panel holding a tab for each report format.
     * 
     * @return the main panel
     */
    private JPanel createMainPanel()
        {
        // The general panel sits in a GridBag cell that stretches horizontally, and the common tab
        // is added before the six format tabs.
        commonPanel = new JPanel(new GridBagLayout());
        commonPanel.setBorder(BorderFactory.createEmptyBorder());
        GridBagConstraints gbcPanel = new GridBagConstraints();

        gbcPanel.gridx = 0;
        gbcPanel.gridy = 0;
        gbcPanel.anchor = GridBagConstraints.WEST;
        gbcPanel.fill = GridBagConstraints.HORIZONTAL;
        gbcPanel.weightx = 2.0f;
        gbcPanel.insets = new Insets(0, 4, 0, 0);
        commonPanel.add(createGeneralPanel(), gbcPanel);

        JPanel panel = new JPanel(new BorderLayout());
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab(LocalizedStrings.getString(bundle,
            "pref.tab.reportcommons"), commonPanel); //$NON-NLS-1$

        // Format tabs are added in tabNames order; each create method stores its controls in
        // fields, so every tab must be built before loadSettingsIntoControls runs.
        tabbedPane.addTab(ReportPreferencesPanel.tabNames[0], createTxtPanel());

        tabbedPane.addTab(ReportPreferencesPanel.tabNames[1], createCsvTab());

        tabbedPane.addTab(ReportPreferencesPanel.tabNames[2], createHtmlPanel());
        tabbedPane.addTab(ReportPreferencesPanel.tabNames[3], createOverviewTab());
        tabbedPane.addTab(ReportPreferencesPanel.tabNames[4], createExcelTab());
        tabbedPane.addTab(ReportPreferencesPanel.tabNames[5], createXmlTab());

        panel.add(tabbedPane, BorderLayout.CENTER);

        return panel;
        }

    /**
     * Creates the general preferences to display and store the Not -Matches,
     * Colored Changed, and Alternate colors among others.
     */
    private JPanel createGeneralPanel()
        {
        // Rows stack by incrementing gridy; the checkboxes above the color rows use one column,
        // and later rows span two.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbcPanel = new GridBagConstraints();

        gbcPanel.gridx = 0;
        gbcPanel.gridy = 0;
        gbcPanel.insets = new Insets(0, 2, 0, 2);
        gbcPanel.fill = GridBagConstraints.NONE;
        gbcPanel.anchor = GridBagConstraints.WEST;

        displayNotMatchCheck =
            new JCheckBox(LocalizedStrings.getString(bundle,
                "display.not.match.filter"));
        panel.add(displayNotMatchCheck, gbcPanel);

        gbcPanel.gridy++;
        multipleDateNotMatchCheck =
            new JCheckBox(LocalizedStrings.getString(bundle,
                "display.multiple.date.not.match.filter"));
        panel.add(multipleDateNotMatchCheck, gbcPanel);

        gbcPanel.gridy++;
        competitionNotMatchCheck =
            new JCheckBox(LocalizedStrings.getString(bundle,
                "display.competition.not.match.filter"));
        panel.add(competitionNotMatchCheck, gbcPanel);

        gbcPanel.gridy++;
        useColorChangesCheck =
            new JCheckBox(LocalizedStrings.getString(bundle,
                "pref.tab.report.colorchanges"));
        panel.add(useColorChangesCheck, gbcPanel);

        // ---- Do not add empty charts----

        noEmptyChartsCheck = new JCheckBox(LocalizedStrings.getString(bundle, "noemptycharts"));
        gbcPanel.gridy++;
        panel.add(noEmptyChartsCheck, gbcPanel);

        // ---- Show new and not-updated keywords as not-changed ----

        showNewAsNotChangedCheck =
            new JCheckBox(LocalizedStrings.getString(bundle,
                "show.new.keys.as.not.changed"));
        gbcPanel.gridy++;
        panel.add(showNewAsNotChangedCheck, gbcPanel);

        // ---- insert search engine pictures ----

        insertSearchEnginesCheck =
            new JCheckBox(LocalizedStrings.getString(bundle,
                "insert.searchengine.pictures")); //$NON-NLS-1$
        gbcPanel.gridy++;
        panel.add(insertSearchEnginesCheck, gbcPanel);

        gbcPanel.gridy++;
        sendEmptyReportsCheck =
            new JCheckBox(LocalizedStrings.getString(bundle,
                "send.empty.report"));
        panel.add(sendEmptyReportsCheck, gbcPanel);

        // Alternate color
        JPanel colorPanel = new JPanel(new GridBagLayout());
        GridBagConstraints colorGBC = new GridBagConstraints();
        colorGBC.anchor = GridBagConstraints.WEST;
        colorGBC.insets = new Insets(0, 0, 0, 0);

        colorGBC.gridy = 0;
        colorGBC.gridx = 0;
        alternateColorCheck =
            new JCheckBox(LocalizedStrings.getString(bundle,
                "pref.tab.report.alternatecolor"));
        colorPanel.add(alternateColorCheck, colorGBC);

        // One listener serves both color checkboxes: the report checkbox enables the report color
        // button, and any other source enables the UI alternate color button.
        ActionListener checksAction = new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                    {
                    if (e.getSource().equals(reportAlternateColorCheck))
                        reportAlternateColorButton.setEnabled(reportAlternateColorCheck.isSelected());
                    else
                        alternateColorButton.setEnabled(alternateColorCheck.isSelected());
                    }
            };

        alternateColorCheck.addActionListener(checksAction);

        colorGBC.gridx = 1;
        alternateColorButton = new JButton("...");
        // The checkbox goes into column 0 of this row and the preview-plus-button row into column
        // 1.
        gbcPanel.gridy++;

        gbcPanel.gridx = 0;
        gbcPanel.fill = GridBagConstraints.NONE;
        panel.add(alternateColorCheck, gbcPanel);

        gbcPanel.gridx = 1;
        // The preview starts with the cached alternateColor; a chosen color stays pending until
        // saveColors.
        panel.add(createColorRow(alternateColorButton, alternateColor, alternateColorKey), gbcPanel);

        // Report Alternate Color

        JPanel reportColorPanel = new JPanel(new GridBagLayout());
        GridBagConstraints reportColorGBC = new GridBagConstraints();
        reportColorGBC.insets = new Insets(0, 0, 0, 0);

        reportColorGBC.gridy = 0;
        reportColorGBC.gridx = 0;
        reportAlternateColorCheck =
            new JCheckBox(LocalizedStrings.getString(bundle,
                "pref.tab.report.alternatereportcolor"));
        reportAlternateColorCheck.addActionListener(checksAction);

        reportColorPanel.add(reportAlternateColorCheck, reportColorGBC);

        reportColorGBC.gridx = 1;
        reportAlternateColorButton = new JButton("...");
        gbcPanel.gridy++;

        gbcPanel.gridx = 0;
        panel.add(reportAlternateColorCheck, gbcPanel);

        gbcPanel.gridx = 1;
        // Same layout as the UI alternate color row, but the button's key makes the listener
        // update pendingReportAlternateColor.
        panel.add(createColorRow(reportAlternateColorButton, reportAlternateColor, reportAlternateColorKey),
            gbcPanel);

        // ---- Replace File Path
        replFilePathCheck =
            new JCheckBox(LocalizedStrings.getString(bundle,
                "repl.file.path")); //$NON-NLS-1$
        gbcPanel.gridy++;
        gbcPanel.gridx = 0;
        // From here on each checkbox spans both columns, so it lines up under the two color rows.
        gbcPanel.gridwidth = 2;
        panel.add(replFilePathCheck, gbcPanel);

        colorSquareCheck = new JCheckBox(LocalizedStrings.getString(bundle, "use.color.square"));
        gbcPanel.gridy++;
        gbcPanel.gridx = 0;
        gbcPanel.gridwidth = 2;
        panel.add(colorSquareCheck, gbcPanel);

        colorSquarePrintableCheck = new JCheckBox(LocalizedStrings.getString(bundle, "use.color.square.printable"));
        gbcPanel.gridy++;
        gbcPanel.gridx = 0;
        gbcPanel.gridwidth = 2;
        panel.add(colorSquarePrintableCheck, gbcPanel);

        multipleDateViewCheck = new JCheckBox(LocalizedStrings.getString(bundle, "show.multiple.date.view.changes"));
        gbcPanel.gridy++;
        gbcPanel.gridx = 0;
        gbcPanel.gridwidth = 2;
        panel.add(multipleDateViewCheck, gbcPanel);

        multipleDatePrintableCheck =
            new JCheckBox(LocalizedStrings.getString(bundle, "show.multiple.date.printable.changes"));
        gbcPanel.gridy++;
        gbcPanel.gridx = 0;
        gbcPanel.gridwidth = 2;
        panel.add(multipleDatePrintableCheck, gbcPanel);

        onlyYearMonthCheck = new JCheckBox(LocalizedStrings.getString(bundle, "report.date.onlymonth"));
        gbcPanel.gridy++;
        gbcPanel.gridx = 0;
        gbcPanel.gridwidth = 2;
        panel.add(onlyYearMonthCheck, gbcPanel);

        includeProjectNameCheck = new JCheckBox(LocalizedStrings.getString(bundle, "include.project.name.in.header"));
        gbcPanel.gridy++;
        gbcPanel.gridx = 0;
        gbcPanel.gridwidth = 2;
        panel.add(includeProjectNameCheck, gbcPanel);

        bestUrlCheck = new JCheckBox(LocalizedStrings.getString(bundle, "display.best.url.ui.reports"));
        gbcPanel.gridy++;
        gbcPanel.gridx = 0;
        gbcPanel.gridwidth = 2;
        panel.add(bestUrlCheck, gbcPanel);

        translationUiCheck = new JCheckBox(LocalizedStrings.getString(bundle, "show.translation.ui"));
        gbcPanel.gridy++;
        gbcPanel.gridx = 0;
        gbcPanel.gridwidth = 2;
        panel.add(translationUiCheck, gbcPanel);

        translationPrintCheck = new JCheckBox(LocalizedStrings.getString(bundle, "show.translation.print"));
        gbcPanel.gridy++;
        gbcPanel.gridx = 0;
        gbcPanel.gridwidth = 2;
        panel.add(translationPrintCheck, gbcPanel);

        // keeps the options aligned to the left
        JPanel helperPanel = new JPanel(new BorderLayout());
        // Placing the grid in the WEST slot of a BorderLayout keeps it at its preferred width on
        // the left instead of stretched.
        helperPanel.add(panel, BorderLayout.WEST);

        return helperPanel;
        }

    /**
     * Creates the panel with the width and height spinners of the chart
     * pictures.
     */
    private JPanel createChartSizePanel()
        {
        JPanel panel = new JPanel(new GridBagLayout());

        // Title, width label, width spinner, height label and height spinner sit in consecutive
        // columns, with horizontal glue last taking up spare width.
        JLabel title = new JLabel(LocalizedStrings.getString(bundle, "chart.picture.size") + ":");

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 4, 0, 6);
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(title, gbc);
        
        gbc.gridx++;
        gbc.insets = new Insets(0, 0, 0, 4);
        panel.add(new JLabel(LocalizedStrings.getString(bundle, "chart.picture.width")), gbc);

        gbc.gridx++;
        // The model starts at its minimum of 10; loadSettingsIntoControls sets the stored width,
        // default 640.
        chartWidthSpinner = new JSpinner(new SpinnerNumberModel(10, 10, 1280, 1));
        panel.add(chartWidthSpinner, gbc);

        gbc.gridx++;
        gbc.insets = new Insets(0, 4, 0, 4);
        panel.add(new JLabel(LocalizedStrings.getString(bundle, "chart.picture.height")), gbc);

        gbc.gridx++;
        gbc.insets = new Insets(0, 0, 0, 4);
        // Height allows 10 to 1024 pixels; the stored default is 480.
        chartHeightSpinner = new JSpinner(new SpinnerNumberModel(10, 10, 1024, 1));
        panel.add(chartHeightSpinner, gbc);

        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        panel.add(Box.createHorizontalGlue(), gbc);

        return panel;
        }

    /**
     * @return a component that contains the controls for customizing report
     */
    private JPanel createCustomizePanel()
        {
        // The extra braces only scope the layout locals; the panel has two rows, CSS customization
        // and text customization, each a label with a button.
        JPanel panel = new JPanel(new GridBagLayout());
            {
            panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(2, 4, 0, 2);
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 1.0f;
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(new JLabel(LocalizedStrings.getString(bundle, "customize.css") + ":"), gbc);
            gbc.gridx = 1;
            gbc.weightx = 0.0f;
            JButton btn = new JButton(LocalizedStrings.getString(bundle, "button.customize"));
            // The CSS button opens editorDialog through the shared listener from
            // getCssCustomizeListener.
            btn.addActionListener(getCssCustomizeListener());
            panel.add(btn, gbc);

            gbc.gridx = 0;
            gbc.gridy++;
            gbc.weightx = 1.0f;
            panel.add(new JLabel(LocalizedStrings.getString(bundle, "customize.text")), gbc);
            gbc.gridx = 1;
            gbc.weightx = 0.0f;
            JButton btn1 = new JButton(LocalizedStrings.getString(bundle, "button.customize"));
            // The text button opens a CustomizeGlobalDialog over transformPrefs.
            btn1.addActionListener(getTextCustomizeListener());
            panel.add(btn1, gbc);
            }
        return panel;
        }

    /**
     * @return ActionListener that opens the CSS customize dialog
     * @see #cssListener
     */
    private ActionListener getCssCustomizeListener()
        {
        // Created once and reused, so every build of the panel attaches the same listener
        // instance.
        if (cssListener == null)
            {
            cssListener = new SettingsEditorListener();
            }
        return cssListener;
        }

    /**
     * @return ActionListener that opens the transform customize dialog
     * @see #textListener
     */
    private ActionListener getTextCustomizeListener()
        {
        if (textListener == null)
            {
            textListener = new CustomizeDialogListener();
            }
        return textListener;
        }

    /**
     * Loads the settings into the controls
     */
    private void loadSettingsIntoControls()
        {
        // Each limit checkbox also sets its spinner's enabled state by hand, because setSelected
        // fires no action event and the checkbox listener does not run.
        overviewColCheck.setSelected(overviewLimit);
        overviewColSpinner.setEnabled(overviewLimit);
        overviewColSpinner.setValue(overviewCols);

        visibilityColCheck.setSelected(visibilityLimit);
        visibilityColSpinner.setEnabled(visibilityLimit);
        visibilityColSpinner.setValue(visibilityCols);

        rankInTimeColCheck.setSelected(rankInTimeLimit);
        rankInTimeColSpinner.setEnabled(rankInTimeLimit);
        rankInTimeColSpinner.setValue(rankInTimeCols);

        competitionColCheck.setSelected(competitionLimit);
        competitionColSpinner.setEnabled(competitionLimit);
        competitionColSpinner.setValue(competitionCols);

        overviewBookmarksCheck.setSelected(pdfBookmarks);

        // Load PDF Font Settings.
        defaultPdfFontCheck.setSelected(defaultPdfFont);
        // With an Asian font cached, the language combo is pointed at it first; the font field and
        // encoding are set afterwards from the caches, so those are what the controls show even if
        // the combo selection fires its listener.
        asianFontCheck.setSelected(asianFont);
        if (asianFont)
            {
            selectAsianFont(pdfFont);
            }
        pdfFontField.setText(pdfFont);
        pdfEncodingCombo.setSelectedItem(pdfFontEncoding);
        // Applies the enable rules for the default and Asian font checkboxes after their states
        // are set.
        updateAsianFontState();

        getImagesCheck.setSelected(getImagesFromWeb);
        lastSavePathField.setText(lastSavePath);
        lastSavePathField.setToolTipText(lastSavePath);
        getImagesPathField.setEnabled(getImagesFromWeb);
        getImagesPathField.setText(getImagesFromWebPath);
        // The image controls follow getImagesCheck, which was just set from the cache.
        browseButton.setEnabled(getImagesCheck.isSelected());
        crUrlLabel.setEnabled(getImagesCheck.isSelected());
        folderLabel.setEnabled(getImagesCheck.isSelected());
        iconsFolderLabel.setEnabled(getImagesCheck.isSelected());

        // cpi and lpi combo-boxes
        cpiCombo.setSelectedItem(charactersPerInch);
        // Both combos select the cached strings; for example the defaults select the items 10 cpi
        // and 6 lpi.
        lpiCombo.setSelectedItem(linesPerInch);

        emailTextInBodyCheck.setSelected(emailTextInBody);
        htmlIndexCheck.setSelected(htmlIndex);

        // Exactly one separator flag is true after loadPrefs; tab, comma and semicolon disable the
        // custom field, while the custom case fills and enables it.
        if (separatorFlags[0])
            {
            csvSeparatorRadios[0].setSelected(true);
            customSeparatorField.setEnabled(false);
            }
        else if (separatorFlags[1])
            {
            csvSeparatorRadios[1].setSelected(true);
            customSeparatorField.setEnabled(false);
            }
        else if (separatorFlags[2])
            {
            csvSeparatorRadios[2].setSelected(true);
            customSeparatorField.setEnabled(false);
            }
        else
            {
            csvSeparatorRadios[3].setSelected(true);
            customSeparatorField.setText(customSeparator);
            customSeparatorField.setEnabled(true);
            }

        sesHorizontalRadio.setSelected(sesHorizontal);
        sesVerticalRadio.setSelected(sesVertical);
        sesVerticalIfRadio.setSelected(sesVerticalIf);

        useColorChangesCheck.setSelected(useColorChanges);

        displayNotMatchCheck.setSelected(displayNotMatch);
        multipleDateNotMatchCheck.setSelected(multipleDateNotMatch);
        competitionNotMatchCheck.setSelected(competitionNotMatch);

        // Live storage reads, since these two flags have no static cache.
        insertSearchEnginesCheck.setSelected(isInsertSearchEnginesPictures());
        sendEmptyReportsCheck.setSelected(isSendEmptyReports());

        noEmptyChartsCheck.setSelected(noEmptyCharts);
        showNewAsNotChangedCheck.setSelected(showNewAsNotChanged);

        // alternate color
        alternateColorCheck.setSelected(useAlternateColor);
        alternateColorButton.setEnabled(useAlternateColor);

        reportAlternateColorCheck.setSelected(useReportAlternateColor);
        reportAlternateColorButton.setEnabled(useReportAlternateColor);

        // The pending colors start as copies of the saved colors, so the color buttons only touch
        // the copies until saveColors compares them with the saved colors.
        pendingAlternateColor = new Color(alternateColor.getRed(), alternateColor.getGreen(), alternateColor.getBlue(), alternateColor.getAlpha());
        pendingReportAlternateColor =
            new Color(reportAlternateColor.getRed(), reportAlternateColor.getGreen(), reportAlternateColor.getBlue(), reportAlternateColor.getAlpha());

        // The spinner takes an Integer; the threshold is set before updateSesVerticalSpinner
        // decides whether it is enabled.
        sesVerticalNumberSpinner.setValue(Integer.valueOf(sesVerticalNumber));

        // pdfFontCombo holds the Excel font name, matched against the system font names listed by
        // createPdfOptionsPanel.
        pdfFontCombo.setSelectedItem(excelFont);
        excelFontSizeSpinner.setValue(Integer.valueOf(excelFontSize));
        excelBorderCheck.setSelected(excelBorder);
        pdfFontSizeSpinner.setValue(Integer.valueOf(pdfFontSize));
        pdfRightToLeftCheck.setSelected(pdfRightToLeft);

        // Needed because setting the radios programmatically does not run their action listeners.
        updateSesVerticalSpinner();

        // Chart sizes come straight from storage, not from a cache.
        chartHeightSpinner.setValue(getChartHtmlHeight());
        chartWidthSpinner.setValue(getChartHtmlWidth());
        // Resets the CSS editor, if it was ever opened, each time the controls are reloaded.
        if (editorDialog != null)
            {
            editorDialog.reset();
            }

        // Encodings and BOM flags are read straight from storage by loadEncodings.
        loadEncodings();

        csvExtensionField.setText(getCsvFileExtension());

        replFilePathCheck.setSelected(ReportHtmlHelper.isTrimSpacesFromReportName());
        colorSquareCheck.setSelected(AbstractApplication.ShowSquare());
        colorSquarePrintableCheck.setSelected(AbstractApplication.ShowSquarePrintable());
        multipleDateViewCheck.setSelected(AbstractApplication.ShowChangeInMultipleDateView());
        multipleDatePrintableCheck.setSelected(AbstractApplication.ShowChangeInMultipleDatePrintable());
        onlyYearMonthCheck.setSelected(AbstractApplication.ShowOnlyYearMonthPrintable());

        includeProjectNameCheck.setSelected(Application.IncludeProjectNameInReportHeader());
        bestUrlCheck.setSelected(Application.ShowOnlyBestInUIReports());
        xmlDtdCheck.setSelected(AbstractApplication.UseDTDInXML());
        translationUiCheck.setSelected(Application.GetShowTranslationInUI());
        translationPrintCheck.setSelected(Application.GetShowTranslationInPrintable());

        // These three spinners are loaded from ReportUtils getters and saved back through the
        // matching setters in saveSettings.
        overviewTableColsSpinner.setValue(ReportUtils.getPageSize());
        visibilityTableColsSpinner.setValue(ReportUtils.getColumnsPerPage());
        comparisonTableColsSpinner.setValue(ReportUtils.getChartHeight());

        pdfPageNumberCheck.setSelected(pdfPageNumber);
        // Maps the cached 0, 1 or 2 to its localized item; any other value leaves the combo's
        // current selection.
        if (pdfPageNumberAlignment == 0)
            {
            pageNumberAlignCombo.setSelectedItem(LocalizedStrings.getString(bundle, "report.pdf.pagenumber.alignment.left"));
            }
        else if (pdfPageNumberAlignment == 1)
            {
            pageNumberAlignCombo.setSelectedItem(LocalizedStrings.getString(bundle, "report.pdf.pagenumber.alignment.center"));
            }
        else if (pdfPageNumberAlignment == 2)
            {
            pageNumberAlignCombo.setSelectedItem(LocalizedStrings.getString(bundle, "report.pdf.pagenumber.alignment.right"));
            }

        // Mirrors pdfPageNumberCheck's listener, since setSelected above fires no action event.
        if (pdfPageNumber)
            {
            pageNumberAlignCombo.setEnabled(true);
            pageNumberAlignLabel.setEnabled(true);
            }
        else
            {
            pageNumberAlignCombo.setEnabled(false);
            pageNumberAlignLabel.setEnabled(false);
            }

        csvQuotesCheck.setSelected(ReportHtmlHelper.isInsertCsvQuotes());
        xlsHyperlinksCheck.setSelected(ReportUtils.isUseHyperlinksXls());
        overviewXlsVerticalCheck.setSelected(ReportUtils.isDisplayOverviewColumnsVertical());
        }

    /**
     * Loads the encoding settings into the encoding combo boxes
     */
    private void loadEncodings()
        {
        String encoding;

        // Each combo gets its format's encoding, UTF-8 if absent, and its BOM flag, false if
        // absent.
        encoding = storage.getString(txtEncodingKey, "UTF-8");
        txtEncodingCombo.setSelectedItem(encoding);
        txtEncodingCombo.setBomSelected(storage.getBoolean(txtBomKey, false));

        encoding = storage.getString(csvEncodingKey, "UTF-8");
        csvEncodingCombo.setSelectedItem(encoding);
        csvEncodingCombo.setBomSelected(storage.getBoolean(csvBomKey, false));

        encoding = storage.getString(htmlEncodingKey, "UTF-8");
        htmlEncodingCombo.setSelectedItem(encoding);
        htmlEncodingCombo.setBomSelected(storage.getBoolean(htmlBomKey, false));

        encoding = storage.getString(xmlEncodingKey, "UTF-8");
        xmlEncodingCombo.setSelectedItem(encoding);
        xmlEncodingCombo.setBomSelected(storage.getBoolean(xmlBomKey, false));
        }

    /**
     * Saves the encoding settings of the encoding combo boxes
     */
    private void saveEncodings()
        {
        String encoding = null;

        // The selected item is cast to String and stored as is, followed by the BOM choice for the
        // same format.
        encoding = (String) txtEncodingCombo.getSelectedItem();
        storage.setString(txtEncodingKey, encoding);
        storage.setBoolean(txtBomKey, txtEncodingCombo.isBomSelected());

        encoding = (String) csvEncodingCombo.getSelectedItem();
        storage.setString(csvEncodingKey, encoding);
        storage.setBoolean(csvBomKey, csvEncodingCombo.isBomSelected());

        encoding = (String) htmlEncodingCombo.getSelectedItem();
        storage.setString(htmlEncodingKey, encoding);
        storage.setBoolean(htmlBomKey, htmlEncodingCombo.isBomSelected());

        encoding = (String) xmlEncodingCombo.getSelectedItem();
        storage.setString(xmlEncodingKey, encoding);
        storage.setBoolean(xmlBomKey, xmlEncodingCombo.isBomSelected());
        }

    /**
     * Saves the settings of the controls.
     * 
     * @return boolean
     */
    private boolean saveSettings()
        {
        // The local copy shadows the field for the rest of the method. Most settings follow one
        // pattern: compare the control with its cached static and write storage only when they
        // differ, so an unchanged setting is not rewritten.
        ApplicationBase2 storage = ReportPreferencesPanel.storage;
        ReportHtmlHelper.setTrimSpacesFromReportName(replFilePathCheck.isSelected());

        boolean newPdfSetting = overviewBookmarksCheck.isSelected();
        if (newPdfSetting != pdfBookmarks)
            {
            pdfBookmarks = newPdfSetting;
            storage.setBoolean(ReportPreferencesPanel.pdfBookmarksKey, newPdfSetting);
            }

        boolean newExcelSetting = excelBorderCheck.isSelected();
        if (newExcelSetting != excelBorder)
            {
            excelBorder = newExcelSetting;
            storage.setBoolean(ReportPreferencesPanel.excelBorderKey, newExcelSetting);
            }

        String newFont = (String) pdfFontCombo.getSelectedItem();
        // A new Excel font name clears the ReportUtils font caches before the name is cached and
        // stored.
        if (!newFont.equals(excelFont))
            {
            ReportUtils.clearFontCaches();
            excelFont = newFont;
            storage.setString(ReportPreferencesPanel.excelFontKey, excelFont);
            }

        // The spinner holds an Integer; its range of 1 to 30 fits a short without loss.
        short newSize = ((Integer) excelFontSizeSpinner.getValue()).shortValue();
        if (newSize != excelFontSize)
            {
            excelFontSize = newSize;
            storage.setInt(ReportPreferencesPanel.excelFontSizeKey, excelFontSize);
            }

        // Font size and right-to-left are stored on every save, without a change check.
        pdfFontSize = ((Integer) pdfFontSizeSpinner.getValue()).intValue();
        storage.setInt(ReportPreferencesPanel.pdfFontSizeKey, pdfFontSize);

        pdfRightToLeft = pdfRightToLeftCheck.isSelected();
        storage.setBoolean(ReportPreferencesPanel.pdfRightToLeftKey, pdfRightToLeft);

        // set when the PDF fonts have to be reset
        boolean drawFields = false;

        // drawFields records whether the default font flag, the font path or the encoding changed,
        // so the font caches are cleared at most once below.
        boolean fontFlag = defaultPdfFontCheck.isSelected();
        if (fontFlag != defaultPdfFont)
            {
            drawFields = true;
            defaultPdfFont = fontFlag;
            storage.setBoolean("pdfdefaultfont", fontFlag);
            }

        // The Asian flag is stored on change but does not by itself set drawFields.
        fontFlag = asianFontCheck.isSelected();
        if (fontFlag != asianFont)
            {
            asianFont = fontFlag;
            storage.setBoolean("pdfasianfont", fontFlag);
            }

        // Font Family
        String newPdfFont = pdfFontField.getText();
        if (!newPdfFont.equals(pdfFont))
            {
            drawFields = true;
            pdfFont = newPdfFont;
            storage.setString("pdffont", newPdfFont);
            }

        // PDF encoding
        newPdfFont = (String) pdfEncodingCombo.getSelectedItem();
        // Compared with the trimmed cached encoding; the combo value is stored as selected.
        if (!newPdfFont.equals(pdfFontEncoding))
            {
            drawFields = true;
            pdfFontEncoding = newPdfFont;
            storage.setString("pdffontencoding", newPdfFont);
            }

        if (drawFields)
            {
            ReportUtils.clearFontCaches();
            }

        // Limit flags are written only on change; the four column counts after them are written on
        // every save.
        boolean updatedSetting = visibilityColCheck.isSelected();
        if (updatedSetting != visibilityLimit)
            {
            visibilityLimit = updatedSetting;
            storage.setBoolean(ReportPreferencesPanel.visibilityLimitKey, updatedSetting);
            }

        // Updating values for the Overview section
        updatedSetting = overviewColCheck.isSelected();
        if (updatedSetting != overviewLimit)
            {
            overviewLimit = updatedSetting;
            storage.setBoolean(ReportPreferencesPanel.overviewLimitKey, updatedSetting);
            }

        // Rank In Time parameters
        updatedSetting = rankInTimeColCheck.isSelected();
        if (updatedSetting != rankInTimeLimit)
            {
            rankInTimeLimit = updatedSetting;
            storage.setBoolean(ReportPreferencesPanel.rankInTimeLimitKey, updatedSetting);
            }

        // Competition
        updatedSetting = competitionColCheck.isSelected();
        if (updatedSetting != competitionLimit)
            {
            competitionLimit = updatedSetting;
            storage.setBoolean(ReportPreferencesPanel.competitionLimitKey, updatedSetting);
            }

        overviewCols = ((Integer) (overviewColSpinner.getValue())).intValue();
        storage.setInt(ReportPreferencesPanel.overviewColsKey, overviewCols);

        visibilityCols = ((Integer) (visibilityColSpinner.getValue())).intValue();
        storage.setInt(ReportPreferencesPanel.visibilityColsKey, visibilityCols);

        rankInTimeCols = ((Integer) (rankInTimeColSpinner.getValue())).intValue();
        storage.setInt(ReportPreferencesPanel.rankInTimeColsKey, rankInTimeCols);

        competitionCols = ((Integer) (competitionColSpinner.getValue())).intValue();
        storage.setInt(ReportPreferencesPanel.competitionColsKey, competitionCols);

        // Text-preferences - text-in-body
        boolean newEmailTextInBody = emailTextInBodyCheck.isSelected();
        if (newEmailTextInBody != emailTextInBody)
            {
            emailTextInBody = newEmailTextInBody;
            storage.setBoolean(ReportPreferencesPanel.emailTextInBodyKey, newEmailTextInBody);
            }

        // Character per Inch
        String newCpi = (String) cpiCombo.getSelectedItem();
        // The combo holds only numeric strings, so parseInt succeeds; for example selecting 15
        // stores the int 15 and caches the string 15.
        if (!newCpi.equals(charactersPerInch))
            {
            charactersPerInch = newCpi;
            storage.setInt(ReportPreferencesPanel.charactersPerInchKey, Integer.parseInt(newCpi));
            }

        // Lines per inch
        String newLpi = (String) lpiCombo.getSelectedItem();
        if (!newLpi.equals(linesPerInch))
            {
            linesPerInch = newLpi;
            storage.setInt(ReportPreferencesPanel.linesPerInchKey, Integer.parseInt(newLpi));
            }

        // HTML-index-flag
        boolean newHtmlIndex = htmlIndexCheck.isSelected();
        if (newHtmlIndex != htmlIndex)
            {
            htmlIndex = newHtmlIndex;
            storage.setBoolean(ReportPreferencesPanel.htmlIndexKey, newHtmlIndex);
            }

        // Images from the web
        boolean newGetImagesFromWeb = getImagesCheck.isSelected();
        // Set when either the web-image flag or its URL changed, so ReportUtils.loadImageSettings
        // runs once even if both changed.
        boolean changeImages = false;
        if (newGetImagesFromWeb != getImagesFromWeb)
            {
            getImagesFromWeb = newGetImagesFromWeb;
            storage.setBoolean(ReportPreferencesPanel.getImagesFromWebKey, newGetImagesFromWeb);
            changeImages = true;
            }

        String newGetImagesFromWebPath = getImagesPathField.getText();
        if (!newGetImagesFromWebPath.equals(getImagesFromWebPath))
            {
            getImagesFromWebPath = newGetImagesFromWebPath;
            storage.setString(ReportPreferencesPanel.getImagesFromWebPathKey, newGetImagesFromWebPath);
            changeImages = true;
            }
        if (changeImages)
            {
            ReportUtils.loadImageSettings();
            }

        // Usually already equal, because the browse button fills the field from the stored
        // LastSavePath value.
        String newLastSavePath = lastSavePathField.getText();
        if (!newLastSavePath.equals(lastSavePath))
            {
            lastSavePath = newLastSavePath;
            storage.setString(ReportPreferencesPanel.lastSavePathKey, newLastSavePath);
            }

        // CSV-Separator
        String newCsvSeparator = null;
        // Radios 0 to 2 give fixed separators; otherwise the custom field text is used as typed.
        // Example: choosing the custom radio with a pipe character stores the pipe under
        // CSVSeparator.
        if (csvSeparatorRadios[0].isSelected())
            {
            newCsvSeparator = "\t";
            }
        else if (csvSeparatorRadios[1].isSelected())
            {
            newCsvSeparator = ",";
            }
        else if (csvSeparatorRadios[2].isSelected())
            {
            newCsvSeparator = ";";
            }
        else
            {
            newCsvSeparator = customSeparatorField.getText();
            }

        if (!newCsvSeparator.equals(csvSeparator))
            {
            csvSeparator = newCsvSeparator;
            storage.setString("CSVSeparator", newCsvSeparator);
            }

        // SearchEngineSettings
        boolean newSesHorizontal = sesHorizontalRadio.isSelected();
        boolean newSesVertical = sesVerticalRadio.isSelected();
        boolean newSesVerticalIf = sesVerticalIfRadio.isSelected();

        // The index is rewritten only if any radio changed: horizontal gives 0, vertical 1, and
        // the remaining conditional choice 2.
        if (newSesHorizontal != sesHorizontal || newSesVertical != sesVertical || newSesVerticalIf != sesVerticalIf)
            {
            int sesVerticalIndex = 2;
            if (newSesHorizontal)
                {
                sesVerticalIndex = 0;
                }
            else if (newSesVertical)
                {
                sesVerticalIndex = 1;
                }
            else
                { //newSesVerticalIf true
                sesVerticalIndex = 2;
                }
            storage.setInt(ReportPreferencesPanel.pdfSesVerticalKey, sesVerticalIndex);

            sesHorizontal = newSesHorizontal;
            sesVertical = newSesVertical;
            sesVerticalIf = newSesVerticalIf;
            }

        // The threshold is saved on change whichever orientation is selected.
        int newSesVerticalNumber = ((Integer) (sesVerticalNumberSpinner.getValue())).intValue();
        if (sesVerticalNumber != newSesVerticalNumber)
            {
            sesVerticalNumber = newSesVerticalNumber;
            storage.setInt(ReportPreferencesPanel.pdfSesVerticalNumberKey, newSesVerticalNumber);
            }

        boolean newNoEmptyCharts = noEmptyChartsCheck.isSelected();
        if (newNoEmptyCharts != noEmptyCharts)
            {
            noEmptyCharts = newNoEmptyCharts;
            storage.setBoolean(ReportPreferencesPanel.noEmptyChartsKey, newNoEmptyCharts);
            }

        // Show new or not updated keywords as not changed
        boolean newShowNewAsNotChanged = showNewAsNotChangedCheck.isSelected();
        if (newShowNewAsNotChanged != showNewAsNotChanged)
            {
            showNewAsNotChanged = newShowNewAsNotChanged;
            storage.setBoolean(ReportPreferencesPanel.showNewAsNotChangedKey, newShowNewAsNotChanged);
            }

        boolean checkVar = useColorChangesCheck.isSelected();
        if (checkVar != useColorChanges)
            {
            useColorChanges = checkVar;
            storage.setBoolean(ReportPreferencesPanel.useColorChangesKey, checkVar);
            }

        // A changed not-match flag is also reported as a DISPLAY_OPTIONS change through
        // mergeChangeInfo; each of the three flags does so on its own.
        checkVar = displayNotMatchCheck.isSelected();
        if (checkVar != displayNotMatch)
            {
            displayNotMatch = checkVar;
            storage.setBoolean(ReportPreferencesPanel.displayNotMatchKey, checkVar);
            mergeChangeInfo(new DatabaseChangeInfo(DatabaseChangeInfo.DISPLAY_OPTIONS));
            }

        checkVar = multipleDateNotMatchCheck.isSelected();
        if (checkVar != multipleDateNotMatch)
            {
            multipleDateNotMatch = checkVar;
            storage.setBoolean(ReportPreferencesPanel.multipleDateNotMatchKey, checkVar);
            mergeChangeInfo(new DatabaseChangeInfo(DatabaseChangeInfo.DISPLAY_OPTIONS));
            }

        checkVar = competitionNotMatchCheck.isSelected();
        if (checkVar != competitionNotMatch)
            {
            competitionNotMatch = checkVar;
            storage.setBoolean(ReportPreferencesPanel.competitionNotMatchKey, checkVar);
            mergeChangeInfo(new DatabaseChangeInfo(DatabaseChangeInfo.DISPLAY_OPTIONS));
            }

        // Toggling the UI alternate color merges DISPLAY_OPTIONS; the report alternate color flag
        // below is stored without a notification.
        checkVar = alternateColorCheck.isSelected();
        if (checkVar != useAlternateColor)
            {
            useAlternateColor = checkVar;
            storage.setBoolean(ReportPreferencesPanel.useAlternateColorKey, checkVar);
            mergeChangeInfo(new DatabaseChangeInfo(DatabaseChangeInfo.DISPLAY_OPTIONS));
            }

        checkVar = reportAlternateColorCheck.isSelected();
        if (checkVar != useReportAlternateColor)
            {
            useReportAlternateColor = checkVar;
            storage.setBoolean(ReportPreferencesPanel.useReportAlternateColorKey, checkVar);
            }

        // Writes any pending color that differs from the saved one.
        saveColors();

        // Transform preferences
        for (int theCount = 0; theCount < transformPrefsCopy.size(); theCount++)
            {
            // Index i of transformPrefsCopy and transformPrefs describes the same transform
            // because loadTransformPrefs builds both lists in one loop. An edited entry is written
            // through ReportUtils when its enabled flag or XSLT path differs, and the copy is
            // updated so the next save sees no change.
            CustomizeGlobalDialog.TransformPrefs cp =
                (CustomizeGlobalDialog.TransformPrefs) transformPrefsCopy.get(theCount);
            CustomizeGlobalDialog.TransformPrefs p = (CustomizeGlobalDialog.TransformPrefs) transformPrefs.get(theCount);

            if (cp.enabled != p.enabled)
                {
                ReportUtils.setTransformUsed(p.report, p.enabled, p.inTime);
                cp.enabled = p.enabled;
                }

            if (!(cp.xsltFile.equals(p.xsltFile)))
                {
                ReportUtils.setTransformPath(p.report, p.xsltFile, p.inTime);
                cp.xsltFile = p.xsltFile;
                }
            }

        // Chart size
        setChartHtmlWidth(((Integer) chartWidthSpinner.getValue()).intValue());
        // Chart width and height are saved on every call, without comparing with the stored
        // values.
        setChartHtmlHeight(((Integer) chartHeightSpinner.getValue()).intValue());

        // CSS settings are written only if the editor was opened and reports being confirmed.
        if (editorDialog != null && editorDialog.isConfirmed())
            {
            editorDialog.saveSettings();
            }

        // These setters write on every save, followed by the encodings and the trimmed CSV
        // extension.
        setInsertSearchEnginesPictures(insertSearchEnginesCheck.isSelected());

        setSendEmptyReports(sendEmptyReportsCheck.isSelected());

        saveEncodings();

        // CSV extension
        setCsvFileExtension(csvExtensionField.getText().trim());

        // The color square and multiple date options are written under these literal keys, while
        // loadSettingsIntoControls reads them through AbstractApplication getters.
        Application.GetStorage().setBoolean("ColorSquare", colorSquareCheck.isSelected());
        Application.GetStorage().setBoolean("ColorSquarePrintable", colorSquarePrintableCheck.isSelected());
        Application.GetStorage().setBoolean("ChangeInMultipleDateView", multipleDateViewCheck.isSelected());
        Application.GetStorage().setBoolean("ChangeInMultipleDatePrintable",
            multipleDatePrintableCheck.isSelected());
        AbstractApplication.SetShowOnlyYearMonthPrintable(onlyYearMonthCheck.isSelected());
        AbstractApplication.SetUseDTDInXML(xmlDtdCheck.isSelected());
        Application.SetIncludeProjectNameInReportHeader(includeProjectNameCheck.isSelected());
        // changeInfo folds the best-URL and translation changes into one notification. Example: if
        // both changed, one DatabaseChangeInfo with BEST_URL_OPTION plus TRANSLATION_OPTION is
        // merged below; if only translation changed, it is merged at once; if only best URL
        // changed, it is merged below.
        DatabaseChangeInfo changeInfo = null;

        if (bestUrlCheck.isSelected() != Application.ShowOnlyBestInUIReports())
            {
            Application.SetShowOnlyBestInUIReports(bestUrlCheck.isSelected());
            changeInfo = new DatabaseChangeInfo(DatabaseChangeInfo.BEST_URL_OPTION);
            }

        if (Application.GetShowTranslationInUI() != translationUiCheck.isSelected())
            {
            Application.SetShowTranslationInUI(translationUiCheck.isSelected());
            if (changeInfo != null)
                {
                changeInfo.addFlags(DatabaseChangeInfo.TRANSLATION_OPTION);
                }
            else
                {
                mergeChangeInfo(new DatabaseChangeInfo(DatabaseChangeInfo.TRANSLATION_OPTION));
                }
            }

        if (changeInfo != null)
            {
            mergeChangeInfo(changeInfo);
            }

        // Printable translation is written every time, without a change notification.
        Application.SetShowTranslationInPrintable(translationPrintCheck.isSelected());

        // The table split spinners are handed to ReportUtils on every save.
        ReportUtils.setPageSize(((Integer) overviewTableColsSpinner.getValue()).intValue());
        ReportUtils.setColumnsPerPage(
            ((Integer) visibilityTableColsSpinner.getValue()).intValue());
        ReportUtils.setChartHeight(((Integer) comparisonTableColsSpinner.getValue()).intValue());

        boolean pageNumber = pdfPageNumberCheck.isSelected();
        if (pageNumber != pdfPageNumber)
            {
            pdfPageNumber = pageNumber;
            storage.setBoolean(ReportPreferencesPanel.pdfPageNumberKey, pdfPageNumber);
            }

        // 0 is left, 1 is center, 2 is right
        int pNumberAlignment = pdfPageNumberAlignment;

        // Reverse of the load mapping: the selected localized text is compared with the three
        // alignment strings. If none matches, pNumberAlignment keeps the cached value and nothing
        // is written.
        if (pageNumberAlignCombo.getSelectedItem().equals(
            LocalizedStrings.getString(bundle, "report.pdf.pagenumber.alignment.left")))
            {
            pNumberAlignment = 0;
            }
        else if (pageNumberAlignCombo.getSelectedItem().equals(
            LocalizedStrings.getString(bundle, "report.pdf.pagenumber.alignment.center")))
            {
            pNumberAlignment = 1;
            }
        else if (pageNumberAlignCombo.getSelectedItem().equals(
            LocalizedStrings.getString(bundle, "report.pdf.pagenumber.alignment.right")))
            {
            pNumberAlignment = 2;
            }

        if (pNumberAlignment != pdfPageNumberAlignment)
            {
            pdfPageNumberAlignment = pNumberAlignment;
            storage.setInt(ReportPreferencesPanel.pdfPageNumberAlignmentKey, pdfPageNumberAlignment);
            }

        // These three options live in ReportHtmlHelper and ReportUtils and are written on every
        // save.
        ReportHtmlHelper.setInsertCsvQuotes(csvQuotesCheck.isSelected());
        ReportUtils.setUseHyperlinksXls(xlsHyperlinksCheck.isSelected());
        ReportUtils.setDisplayOverviewColumnsVertical(overviewXlsVerticalCheck.isSelected());

        // Always true; SaveSets ignores the result.
        return true;
        }

    /**
     * Creates the encoding row of the TXT tab.
     * 
     * @return the Encoding row
     */
    private Component createEncodingRowTxt()
        {
        // A left FlowLayout keeps the combo at its preferred size on the left; the combo's
        // component is what gets added.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.setBorder(BorderFactory.createEmptyBorder());

        txtEncodingCombo = new EncodingComboBox();
        panel.add(txtEncodingCombo.getComponent());

        return panel;
        }

    /**
     * Creates the row with the "other" CSV separator radio button and its
     * text field.
     * 
     * @see #createCsvTab()
     */
    private Component createCsvOtherPanel()
        {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.setBorder(BorderFactory.createEmptyBorder());

        // Fills the last slot of the array allocated by createCsvTab.
        csvSeparatorRadios[3] = new JRadioButton(LocalizedStrings.getString(bundle, "pref.report.csv.other"));
        panel.add(csvSeparatorRadios[3]);

        customSeparatorField = new JTextField(20);
        panel.add(customSeparatorField);

        return panel;
        }

    /**
     * Creates the row with the CSV file extension field.
     * 
     * @see #createCsvTab()
     */
    private Component createCsvExtensionPanel()
        {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        panel.add(new JLabel(LocalizedStrings.getString(bundle, "pref.report.csv.ext") + ":"));

        // Five columns are enough for a short extension such as csv or txt.
        csvExtensionField = new JTextField(5);
        panel.add(csvExtensionField);

        return panel;
        }

    /**
     * Creates the encoding row of the CSV tab.
     * 
     * @return the Encoding row
     */
    private Component createCsvEncodingPanel()
        {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.setBorder(BorderFactory.createEmptyBorder());

        csvEncodingCombo = new EncodingComboBox();
        panel.add(csvEncodingCombo.getComponent());

        return panel;
        }

    /**
     * Create a component that displays the controls for XML settings
     */
    private Component createXmlPanel()
        {
        // Three rows: the XML encoding combo, the DTD checkbox and a glue row that takes spare
        // horizontal space.
        JPanel rowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        rowPanel.setBorder(BorderFactory.createEmptyBorder());

        xmlEncodingCombo = new EncodingComboBox();
        rowPanel.add(xmlEncodingCombo.getComponent());

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;

        panel.add(rowPanel, gbc);

        // Loaded from AbstractApplication.UseDTDInXML and saved with SetUseDTDInXML.
        xmlDtdCheck =
            new JCheckBox(LocalizedStrings.getString(bundle,
                "xml.dtd.insteadof.xsd"));
        gbc.gridy++;
        panel.add(xmlDtdCheck, gbc);

        gbc.gridy++;
        gbc.weightx = 1.0f;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(Box.createGlue(), gbc);

        return panel;
        }

    /**
     * Creates the encoding row of the HTML tab.
     * 
     * @return the Encoding htmlEncodingPanel
     */
    private Component createHtmlEncodingPanel()
        {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.setBorder(BorderFactory.createEmptyBorder());

        htmlEncodingCombo = new EncodingComboBox();
        panel.add(htmlEncodingCombo.getComponent());

        return panel;
        }

    /**
     * @return the main panel containing content in Txt tab page
     */
    private JPanel createTxtPanel()
        {
        // Column 0 holds the font settings label, column 1 the cpi and lpi combos and column 2
        // their unit labels; rows 2 and 3 span three columns for the e-mail checkbox and the
        // encoding row.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        JLabel textSettings = new JLabel(LocalizedStrings.getString(bundle, "pref.report.txt.fontsettings")); //$NON-NLS-1$
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(4, 4, 4, 4);
        panel.add(textSettings, gbc);

        cpiCombo = new JCombo();
        // Only these five strings can be chosen, so saveSettings can always parse the selection as
        // an int.
        cpiCombo.addItem("10"); //$NON-NLS-1$
        cpiCombo.addItem("12"); //$NON-NLS-1$
        cpiCombo.addItem("15"); //$NON-NLS-1$
        cpiCombo.addItem("17"); //$NON-NLS-1$
        cpiCombo.addItem("20"); //$NON-NLS-1$
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        panel.add(cpiCombo, gbc);

        lpiCombo = new JCombo();
        lpiCombo.addItem("6"); //$NON-NLS-1$
        lpiCombo.addItem("10"); //$NON-NLS-1$
        gbc.gridx = 1;
        gbc.gridy = 1;
        panel.add(lpiCombo, gbc);

        JLabel jlabel = new JLabel(LocalizedStrings.getString(bundle, "pref.report.txt.fontsettings.cpi")); //$NON-NLS-1$
        gbc.gridx = 2;
        gbc.gridy = 0;
        panel.add(jlabel, gbc);
        jlabel = new JLabel(LocalizedStrings.getString(bundle, "pref.report.txt.fontsettings.lpi")); //$NON-NLS-1$
        gbc.gridx = 2;
        gbc.gridy = 1;
        panel.add(jlabel, gbc);

        // Text - Attachments
        emailTextInBodyCheck = new JCheckBox(LocalizedStrings.getString(bundle, "pref.report.txt.emailinbody")); //$NON-NLS-1$
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 3;
        gbc.insets = new Insets(2, 2, 2, 2); // vertical padding
        panel.add(emailTextInBodyCheck, gbc);

        gbc.gridy++;
        panel.add(createEncodingRowTxt(), gbc);

        // A full-width glue row with weightx 1 and a column-6 glue with weighty 1 absorb extra
        // space and keep the controls at the top left; the CSV, Excel, overview and PDF font
        // panels end with the same pattern.
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 6;
        gbc.weightx = 1f;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(Box.createGlue(), gbc);

        gbc.weightx = 0f;
        gbc.weighty = 1f;
        // A gridheight of gridy plus one makes the vertical glue span every row from 0 down to the
        // horizontal glue row.
        gbc.gridheight = gbc.gridy + 1;
        gbc.gridx = 6;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.VERTICAL;
        panel.add(Box.createGlue(), gbc);

        return panel;
        }

    /**
     * Creates the content of the HTML tab.
     * 
     * @return the HTML tab panel
     */
    private JPanel createHtmlPanel()
        {
        // Controls are created and wired first, then placed top to bottom: customize buttons,
        // encoding, column limits, index checkbox, web images, image location and chart size.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // Index-Panels
        htmlIndexCheck = new JCheckBox(LocalizedStrings.getString(bundle, "pref.report.html.index")); //$NON-NLS-1$
        getImagesCheck = new JCheckBox(LocalizedStrings.getString(bundle, "pref.report.html.saveweb")); //$NON-NLS-1$
        getImagesPathField = new JTextField();
        lastSavePathField = new JTextField();
        // Disabled so the path changes only through the browse button.
        lastSavePathField.setEnabled(false);
        browseButton = new JButton(LocalizedStrings.getString(bundle, "pref.tab.reportdirbrowse")); //$NON-NLS-1$

        // max column number
        overviewColCheck =
            new JCheckBox(LocalizedStrings.getString(bundle, "max.number.of.cols.in.overview")); //$NON-NLS-1$
        visibilityColCheck =
            new JCheckBox(LocalizedStrings.getString(bundle, "visibility.max.col.row") + ":"); //$NON-NLS-1$
        rankInTimeColCheck = new JCheckBox(LocalizedStrings.getString(bundle, "rankintime.max.col.row") + ":"); //$NON-NLS-1$
        competitionColCheck =
            new JCheckBox(LocalizedStrings.getString(bundle, "competition.max.col.number") + ":"); //$NON-NLS-1$

        // spinners
        overviewColSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 99, 1));
        // Each column-limit checkbox enables its own spinner when clicked.
        overviewColCheck.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent e)
                    {
                    overviewColSpinner.setEnabled(overviewColCheck.isSelected());
                    }
            });

        visibilityColSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 99, 1));
        visibilityColCheck.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent e)
                    {
                    visibilityColSpinner.setEnabled(visibilityColCheck.isSelected());
                    }
            });

        rankInTimeColSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 99, 1));
        rankInTimeColCheck.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent e)
                    {
                    rankInTimeColSpinner.setEnabled(rankInTimeColCheck.isSelected());
                    }
            });

        // Competition starts at 4 columns, matching defaultCompetitionCols.
        competitionColSpinner = new JSpinner(new SpinnerNumberModel(4, 1, 99, 1));
        competitionColCheck.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent e)
                    {
                    competitionColSpinner.setEnabled(competitionColCheck.isSelected());
                    }
            });

        // Indented by 20 pixels so the image location rows sit under getImagesCheck.
        final JPanel subPanel = new JPanel(new GridBagLayout());
        GridBagConstraints subGridBag = new GridBagConstraints();

        subPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 2));
        subGridBag.anchor = GridBagConstraints.WEST;
        subGridBag.fill = GridBagConstraints.BOTH;
        subGridBag.weightx = 1.0f;
        subGridBag.insets = new Insets(0, 2, 1, 2);
        subGridBag.gridx = 0;
        subGridBag.gridy = 0;
        subGridBag.gridwidth = 1;
        // ResourceBundle.getString throws MissingResourceException when a key is absent, so
        // cr.url, folder and html.icons.folder.text must exist in the bundle.
        crUrlLabel = new JLabel(bundle.getString("cr.url") + ":"); //$NON-NLS-1$
        subPanel.add(crUrlLabel, subGridBag);
        subGridBag.gridx = 1;
        subGridBag.gridwidth = 2;
        subGridBag.fill = GridBagConstraints.BOTH;
        subGridBag.anchor = GridBagConstraints.EAST;
        subPanel.add(getImagesPathField, subGridBag);
        subGridBag.anchor = GridBagConstraints.WEST;
        subGridBag.fill = GridBagConstraints.BOTH;

        subGridBag.gridx = 0;
        subGridBag.gridy = 1;
        subGridBag.gridwidth = 1;
        folderLabel = new JLabel(bundle.getString("folder") + ":"); //$NON-NLS-1$
        subGridBag.gridwidth = 1;
        subPanel.add(folderLabel, subGridBag);
        subGridBag.fill = GridBagConstraints.BOTH;
        subGridBag.gridwidth = 1;
        subGridBag.gridx = 1;
        subGridBag.anchor = GridBagConstraints.CENTER;
        // The save path field sits between the folder label and the browse button in row 1.
        subPanel.add(lastSavePathField, subGridBag);
        subGridBag.gridx = 2;
        subGridBag.anchor = GridBagConstraints.EAST;
        subGridBag.fill = GridBagConstraints.BOTH;
        subPanel.add(browseButton, subGridBag);

        subGridBag.anchor = GridBagConstraints.WEST;
        subGridBag.gridy = 2;
        subGridBag.gridx = 1;
        iconsFolderLabel = new JLabel(bundle.getString("html.icons.folder.text"));
        subPanel.add(iconsFolderLabel, subGridBag);

        JPanel htmlOptionsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints optionsGridBag = new GridBagConstraints();

        optionsGridBag.gridx = 0;
        optionsGridBag.gridy = 0;
        optionsGridBag.anchor = GridBagConstraints.WEST;
        htmlOptionsPanel.add(overviewColCheck, optionsGridBag);

        optionsGridBag.gridx = 0;
        optionsGridBag.gridy = 1;
        optionsGridBag.anchor = GridBagConstraints.WEST;
        htmlOptionsPanel.add(visibilityColCheck, optionsGridBag);

        optionsGridBag.gridx = 0;
        optionsGridBag.gridy = 2;
        optionsGridBag.anchor = GridBagConstraints.WEST;
        htmlOptionsPanel.add(rankInTimeColCheck, optionsGridBag);

        optionsGridBag.gridx = 0;
        optionsGridBag.gridy = 3;
        optionsGridBag.anchor = GridBagConstraints.WEST;
        htmlOptionsPanel.add(competitionColCheck, optionsGridBag);

        optionsGridBag.gridx = 1;
        optionsGridBag.gridy = 0;
        // ipadx widens every spinner by 20 pixels beyond its preferred width.
        optionsGridBag.ipadx = 20;
        htmlOptionsPanel.add(overviewColSpinner, optionsGridBag);
        optionsGridBag.gridy = 1;
        htmlOptionsPanel.add(visibilityColSpinner, optionsGridBag);
        optionsGridBag.gridy = 2;
        htmlOptionsPanel.add(rankInTimeColSpinner, optionsGridBag);
        optionsGridBag.gridy = 3;
        htmlOptionsPanel.add(competitionColSpinner, optionsGridBag);

        // All five image location controls follow the checkbox, matching what
        // loadSettingsIntoControls sets on load.
        getImagesCheck.addActionListener(new ActionListener()
            {
                // the image location controls are only enabled when the images are taken from the web
                public void actionPerformed(ActionEvent e)
                    {
                    getImagesPathField.setEnabled(getImagesCheck.isSelected());
                    browseButton.setEnabled(getImagesCheck.isSelected());
                    crUrlLabel.setEnabled(getImagesCheck.isSelected());
                    folderLabel.setEnabled(getImagesCheck.isSelected());
                    iconsFolderLabel.setEnabled(getImagesCheck.isSelected());
                    }
            });

        // lets the user choose the save folder, then shows the stored last save path
        browseButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                    {
                    // Passes the current folder to ReportUtils.saveImagesToDirectory, then reads
                    // LastSavePath, the same key as lastSavePathKey, so the field shows whatever
                    // folder that call stored, or an empty string if none.
                    ReportUtils.saveImagesToDirectory(lastSavePathField.getText());
                    String lastSavePathValue =
                        Application.GetStorage().getString("LastSavePath", "");
                    lastSavePathField.setText(lastSavePathValue);
                    lastSavePathField.setToolTipText(lastSavePathValue);
                    }
            });

        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 1.0f;
        gbc.anchor = GridBagConstraints.WEST;
        // weightx 1 lets the first rows stretch; the index checkbox row is added with weightx 0.
        panel.add(createCustomizePanel(), gbc);

        gbc.gridy++;
        panel.add(createHtmlEncodingPanel(), gbc);

        gbc.gridy++;
        panel.add(htmlOptionsPanel, gbc);

        gbc.gridy++;
        gbc.weightx = 0.0f;
        panel.add(htmlIndexCheck, gbc);

        gbc.gridy++;
        panel.add(getImagesCheck, gbc);

        gbc.gridy++;
        gbc.weightx = 1.0f;
        panel.add(subPanel, gbc);

        gbc.gridy++;
        gbc.insets = new Insets(4, 0, 4, 0);
        panel.add(createChartSizePanel(), gbc);

        // Wrapping in the NORTH slot of a BorderLayout keeps the HTML controls at the top instead
        // of centered vertically.
        JPanel panel1 = new JPanel(new BorderLayout());
        panel1.add(panel, BorderLayout.NORTH);
        return panel1;
        }

    /**
     * Creates the Excel options panel.
     * 
     * @return a component that displays the Excel options
     */
    private Component createPdfOptionsPanel()
        {
        // Builds the Excel options: font name, size, borders, hyperlinks and vertical overview
        // columns; pdfFontCombo here holds the Excel font.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        JLabel pdfLabel = new JLabel(LocalizedStrings.getString(bundle, "pdf.font"));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(4, 4, 4, 4);
        panel.add(pdfLabel, gbc);

        pdfFontCombo = new JCombo();
        gbc.gridx = 1;
        panel.add(pdfFontCombo, gbc);

        // Lists the name of every font the local graphics environment reports, in the order
        // returned; saveSettings stores the selected name under excelFontKey.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Font[] fonts = ge.getAllFonts();
        for (int i = 0; i < fonts.length; i++)
            {
            pdfFontCombo.addItem(fonts[i].getName());
            }

        JLabel jlabel = new JLabel(LocalizedStrings.getString(bundle, "pref.pagesetup.size") + ":");
        gbc.gridx = 2;
        panel.add(jlabel, gbc);

        // Excel font size from 1 to 30, starting at 10 like defaultExcelFontSize.
        SpinnerNumberModel model = new SpinnerNumberModel(10, 1, 30, 1);
        excelFontSizeSpinner = new JSpinner(model);
        gbc.gridx = 3;
        panel.add(excelFontSizeSpinner, gbc);

        gbc.anchor = GridBagConstraints.WEST;
        excelBorderCheck = new JCheckBox(LocalizedStrings.getString(bundle, "excel.border"));
        gbc.gridx = 0;
        gbc.gridy = 1;
        // Checkbox rows span all four columns of the font row.
        gbc.gridwidth = 4;
        panel.add(excelBorderCheck, gbc);

        // These two labels come from UserInterface.GetSimpleResource rather than the panel's
        // bundle.
        xlsHyperlinksCheck = new JCheckBox(UserInterface.GetSimpleResource("xls.hyperlinks"));
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 4;
        panel.add(xlsHyperlinksCheck, gbc);

        overviewXlsVerticalCheck = new JCheckBox(UserInterface.GetSimpleResource("overview.xls.vertical"));
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridwidth = 4;
        panel.add(overviewXlsVerticalCheck, gbc);

        return panel;
        }

    /**
     * Creates the XML User Interface Tab.
     * 
     * @return a component that contains the controls for managing XML settings.
     */
    private JPanel createXmlTab()
        {
        // The NORTH slot of a BorderLayout keeps the XML controls at the top of the tab.
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(createXmlPanel(), BorderLayout.NORTH);
        return panel;
        }

    /**
     * Creates the Excel tab
     * 
     * @return a component that contains the Excel options
     */
    private JPanel createExcelTab()
        {
        // The options panel is anchored north-west, and the glue row and column below push it into
        // that corner.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.insets = new Insets(0, 0, 0, 4);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        panel.add(createPdfOptionsPanel(), gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 5;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1f;
        panel.add(Box.createGlue(), gbc);

        gbc.weightx = 0f;
        gbc.weighty = 1f;
        gbc.gridheight = gbc.gridy + 1;
        gbc.gridx = 6;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.VERTICAL;
        panel.add(Box.createGlue(), gbc);

        return panel;
        }

    /**
     * Creates the PDF tab with the overview and PDF font preferences.
     * 
     * @return a component that contains the controls for managing overview
     *         preferences
     */
    private JPanel createOverviewTab()
        {
        // Builds the PDF tab: orientation radios, font panel, bookmarks, table split spinners and
        // page number options.
        JPanel sesPanel = new JPanel(new GridBagLayout());
        sesPanel.setBorder(new TitledBorder(LocalizedStrings.getString(bundle, "display.se.overview"))); //$NON-NLS-1$

        GridBagConstraints gbc = new GridBagConstraints();

        sesHorizontalRadio = new JRadioButton(LocalizedStrings.getString(bundle, "horizontal")); //$NON-NLS-1$
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 2, 2, 2);
        sesPanel.add(sesHorizontalRadio, gbc);

        sesVerticalRadio = new JRadioButton(LocalizedStrings.getString(bundle, "vertical")); //$NON-NLS-1$
        gbc.gridx = 0;
        gbc.gridy = 1;
        sesPanel.add(sesVerticalRadio, gbc);

        sesVerticalIfRadio = new JRadioButton(LocalizedStrings.getString(bundle, "vertical.if")); //$NON-NLS-1$
        gbc.gridx = 0;
        gbc.gridy = 2;
        sesPanel.add(sesVerticalIfRadio, gbc);

        // Threshold from 1 to 100 columns; loadSettingsIntoControls sets the stored value, default
        // 8.
        SpinnerNumberModel model = new SpinnerNumberModel(1, 1, 100, 1);
        sesVerticalNumberSpinner = new JSpinner(model);
        gbc.gridx = 1;
        gbc.gridy = 2;
        sesPanel.add(sesVerticalNumberSpinner, gbc);

        JLabel columnLabel = new JLabel(LocalizedStrings.getString(bundle, "columns")); //$NON-NLS-1$
        gbc.gridx = 2;
        gbc.gridy = 2;
        sesPanel.add(columnLabel, gbc);

        gbc.gridy++;
        gbc.gridwidth = 6;
        gbc.weightx = 1f;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        sesPanel.add(Box.createGlue(), gbc);

        gbc.weightx = 0f;
        gbc.weighty = 1f;
        gbc.gridheight = gbc.gridy + 1;
        gbc.gridx = 6;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.VERTICAL;
        sesPanel.add(Box.createGlue(), gbc);

        // Any radio click re-evaluates whether the threshold spinner is enabled.
        ActionListener sesListener = new ActionListener()
            {

                public void actionPerformed(ActionEvent e)
                    {
                    updateSesVerticalSpinner();
                    }
            };

        sesHorizontalRadio.addActionListener(sesListener);
        sesVerticalRadio.addActionListener(sesListener);
        sesVerticalIfRadio.addActionListener(sesListener);

        // Grouping makes selecting one orientation clear the other two.
        ButtonGroup buttonGroup = new ButtonGroup();

        buttonGroup.add(sesHorizontalRadio);
        buttonGroup.add(sesVerticalRadio);
        buttonGroup.add(sesVerticalIfRadio);

        // Row 0 puts the orientation panel and the font panel side by side, both stretching; later
        // rows hold bookmarks, table split spinners, the page number checkbox and the alignment
        // row.
        JPanel pdfPanel = new JPanel(new GridBagLayout());

        GridBagConstraints pdfGBC = new GridBagConstraints();
        pdfGBC.gridx = 0;
        pdfGBC.gridy = 0;
        pdfGBC.weightx = 1.0;
        pdfGBC.weighty = 1.0;
        pdfGBC.fill = GridBagConstraints.BOTH;
        pdfPanel.add(sesPanel, pdfGBC);

        pdfGBC.gridx = 1;
        pdfGBC.gridy = 0;
        pdfGBC.fill = GridBagConstraints.BOTH;
        pdfPanel.add(createPdfFontPanel(), pdfGBC);

        pdfGBC.gridx = 0;
        pdfGBC.gridy++;
        pdfGBC.fill = GridBagConstraints.NONE;
        pdfGBC.anchor = GridBagConstraints.WEST;
        pdfGBC.weighty = 0.0;
        overviewBookmarksCheck =
            new JCheckBox(LocalizedStrings.getString(bundle, "overview.show.bookmarks")); //$NON-NLS-1$
        pdfPanel.add(overviewBookmarksCheck, pdfGBC);

        JPanel tablePanel = new JPanel(new GridBagLayout());
        GridBagConstraints tableGBC = new GridBagConstraints();
        tableGBC.gridx = 0;
        tableGBC.gridy = 0;
        tableGBC.weightx = 1.0;
        tableGBC.weighty = 1.0;
        tableGBC.fill = GridBagConstraints.BOTH;

        // Each table split spinner is wrapped in a left FlowLayout panel beside its label.
        overviewTableColsSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
        JLabel overviewTableColsLabel = new JLabel(UserInterface.GetSimpleResource("report.split.table.cols.ovr"));
        JPanel overviewLabelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        overviewLabelPanel.add(overviewTableColsLabel);
        tablePanel.add(overviewLabelPanel, tableGBC);
        tableGBC.gridx = 1;
        JPanel overviewSpinnerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        overviewSpinnerPanel.add(overviewTableColsSpinner);
        tablePanel.add(overviewSpinnerPanel, tableGBC);

        tableGBC.gridx = 0;
        tableGBC.gridy++;
        visibilityTableColsSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
        JLabel visibilityTableColsLabel = new JLabel(UserInterface.GetSimpleResource("report.split.table.cols.vis"));
        JPanel visibilityLabelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        visibilityLabelPanel.add(visibilityTableColsLabel);
        tablePanel.add(visibilityLabelPanel, tableGBC);
        tableGBC.gridx = 1;
        JPanel visibilitySpinnerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        visibilitySpinnerPanel.add(visibilityTableColsSpinner);
        tablePanel.add(visibilitySpinnerPanel, tableGBC);

        tableGBC.gridx = 0;
        tableGBC.gridy++;
        // The comparison spinner allows 2 to 100 and starts at 5, while the other two allow 1 to
        // 100.
        comparisonTableColsSpinner = new JSpinner(new SpinnerNumberModel(5, 2, 100, 1));
        JLabel comparisonTableColsLabel = new JLabel(UserInterface.GetSimpleResource("report.split.table.cols.comp"));
        JPanel comparisonLabelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        comparisonLabelPanel.add(comparisonTableColsLabel);
        tablePanel.add(comparisonLabelPanel, tableGBC);
        tableGBC.gridx = 1;
        JPanel comparisonSpinnerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        comparisonSpinnerPanel.add(comparisonTableColsSpinner);
        tablePanel.add(comparisonSpinnerPanel, tableGBC);

        tableGBC.gridx = 0;
        tableGBC.gridy++;
        // Places the table panel one row below the bookmarks checkbox.
        pdfGBC.gridy++;
        pdfPanel.add(tablePanel, pdfGBC);

        pdfGBC.gridy++;
        pdfPageNumberCheck =
            new JCheckBox(LocalizedStrings.getString(bundle, "report.pdf.pagenumber.show"));
        // The alignment combo and label are enabled only while page numbers are shown.
        pdfPageNumberCheck.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                    {
                    if (((JCheckBox) e.getSource()).isSelected())
                        {
                        pageNumberAlignCombo.setEnabled(true);
                        pageNumberAlignLabel.setEnabled(true);
                        }
                    else
                        {
                        pageNumberAlignCombo.setEnabled(false);
                        pageNumberAlignLabel.setEnabled(false);
                        }
                    }
            });

        pdfPanel.add(pdfPageNumberCheck, pdfGBC);

        pdfGBC.gridy++;
        JPanel pageNumberAlign = new JPanel(new FlowLayout());
        pageNumberAlignLabel =
            new JLabel(LocalizedStrings.getString(bundle, "report.pdf.pagenumber.alignment.text") + ": ");

        pageNumberAlign.add(pageNumberAlignLabel);
        // These localized strings are the only link between the combo items and the stored 0, 1
        // and 2 alignment values, so load and save must look up the same three keys.
        String[] pageNumberAlignParas =
            { LocalizedStrings.getString(bundle, "report.pdf.pagenumber.alignment.left"),
             LocalizedStrings.getString(bundle, "report.pdf.pagenumber.alignment.center"),
             LocalizedStrings.getString(bundle, "report.pdf.pagenumber.alignment.right") };

        pageNumberAlignCombo = new JCombo(pageNumberAlignParas);
        // Not editable, so the selection is always one of the three strings.
        pageNumberAlignCombo.setEditable(false);

        pageNumberAlign.add(pageNumberAlignCombo);

        pdfPanel.add(pageNumberAlign, pdfGBC);

        return pdfPanel;
        }

    /**
     * Cached by loadPrefs and updated by saveSettings when the checkbox changes.
     */
    public static boolean isPdfBookmarksFlag()
        {
        return pdfBookmarks;
        }

    public static boolean isPdfPageNumberFlag()
        {
        return pdfPageNumber;
        }

    public static int getPdfPageNumberAlignmentFlag()
        {
        return pdfPageNumberAlignment;
        }

    /**
     * Creates the PDF font panel.
     * 
     * @return a component that displays the PDF font options
     */
    private JPanel createPdfFontPanel()
        {
        // Builds the default fonts checkbox, the right-to-left checkbox, the Asian font row, the
        // font file row, the encoding row and the size row, then wires their listeners.
        GridBagLayout layout = new GridBagLayout();
        JPanel panel = new JPanel(layout);
        panel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(Application.getResourceBundle(),
            "pref.tab.font")));

        // The checkbox label is formatted with the default Asian font name and default encoding
        // from ReportUtils.
        String defaultFontsName =
            LocalizedStrings.format(bundle, "default.pdf.fonts", ReportUtils.getDefaultAsianFontName(),
                ReportUtils.getDefaultFontEncoding());
        defaultPdfFontCheck = new JCheckBox(defaultFontsName);
        pdfFontLabel = new JLabel(LocalizedStrings.getString(bundle, "pdf.font"));
        pdfFontField = new JTextField();
        pdfFontField.setEditable(false);
        fontBrowseButton = new JButton("...");

        pdfEncodingCombo = new PdfEncodingComboBox("pdf.encoding");
        // Warns when the first encoding entry is chosen while the font field does not end with
        // .ttf; the selection itself is kept.
        pdfEncodingCombo.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                    {
                    // The suffix test is case-insensitive: a path ending in .TTF gives no warning,
                    // while a built-in name such as Helvetica with index 0 selected shows it.
                    if (!pdfFontField.getText().toLowerCase().endsWith(".ttf"))
                        {
                        if (pdfEncodingCombo.getSelectedIndex() == 0)
                            {
                            String errorPropertyLabel =
                                LocalizedStrings.getString(Application.getResourceBundle(),
                                    "ttf.font.nounicode");
                            String title =
                                LocalizedStrings.getString(Application.getResourceBundle(), "warning");
                            JOptionPane.showMessageDialog(preferencesDialog, errorPropertyLabel, title,
                                JOptionPane.WARNING_MESSAGE);
                            }
                        }
                    }

            });

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 0, 2, 2);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1f;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        panel.add(defaultPdfFontCheck, gbc);

        gbc.gridy++;
        pdfRightToLeftCheck =
            new JCheckBox(LocalizedStrings.getString(bundle, "pdf.query.right.to.left"));
        panel.add(pdfRightToLeftCheck, gbc);

        asianFontCheck = new JCheckBox(LocalizedStrings.getString(bundle, "asian.fonts"));
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.WEST;
        // updateFontControls runs first so enablement matches the new state; the font and encoding
        // are then filled from the selected language when checked, or reset to the defaults when
        // cleared.
        asianFontCheck.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                    {
                    updateFontControls();

                    int index = asianFontCombo.getSelectedIndex();
                    if (asianFontCheck.isSelected())
                        {
                        // Example: with Japanese at index 2 selected, the field becomes
                        // HeiseiMin-W3 and the encoding UniJIS-UCS2-HW-H.
                        pdfFontField.setText(getFontNameForLanguage(index));
                        pdfEncodingCombo.setSelectedItem(getEncodingName(index));
                        }
                    else
                        {
                        pdfFontField.setText(ReportUtils.getDefaultAsianFontName());
                        pdfEncodingCombo.setSelectedItem(ReportUtils.getDefaultFontEncoding());
                        }
                    }
            });

        asianFontCombo = new JCombo();
        // Language names come from the search engine registry's bundle; the order they are added
        // in fixes the indexes used by getFontNameForLanguage and getEncodingName.
        ResourceBundle searchEngineBundle = SearchEngineRegistry.getInstance().getResourceBundle();

        String langCNname =
            LocalizedStrings.getString(searchEngineBundle, "language.zh-CN"); //$NON-NLS-1$
        asianFontCombo.addItem(langCNname);
        String langTWname =
            LocalizedStrings.getString(searchEngineBundle, "language.zh-TW"); //$NON-NLS-1$
        asianFontCombo.addItem(langTWname);
        String langJAname =
            LocalizedStrings.getString(searchEngineBundle, "language.ja"); //$NON-NLS-1$
        asianFontCombo.addItem(langJAname);
        String langKOname =
            LocalizedStrings.getString(searchEngineBundle, "language.ko"); //$NON-NLS-1$
        asianFontCombo.addItem(langKOname);

        // Choosing a language overwrites the font field and encoding with that language's font and
        // CMap name.
        asianFontCombo.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                    {
                    int index = asianFontCombo.getSelectedIndex();
                    pdfFontField.setText(getFontNameForLanguage(index));
                    pdfEncodingCombo.setSelectedItem(getEncodingName(index));
                    }
            });

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 0f;
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(createAsianFontRow(), gbc);

        gbc.weightx = 1f;
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(2, 2, 2, 2);
        panel.add(createPdfFontRow(), gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        panel.add(createEncodingRowPdf(), gbc);

        gbc.gridy++;
        panel.add(createFontSizePanel(), gbc);

        // A checked default font, or a cleared Asian box, resets font and encoding to the
        // defaults; otherwise the selected language's values are restored.
        defaultPdfFontCheck.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                    {
                    updateAsianFontState();

                    if (defaultPdfFontCheck.isSelected() || !asianFontCheck.isSelected())
                        {
                        pdfFontField.setText(ReportUtils.getDefaultAsianFontName());
                        pdfEncodingCombo.setSelectedItem(ReportUtils.getDefaultFontEncoding());
                        }
                    else
                        {
                        int index = asianFontCombo.getSelectedIndex();
                        pdfFontField.setText(getFontNameForLanguage(index));
                        pdfEncodingCombo.setSelectedItem(getEncodingName(index));
                        }
                    }
            });

        // The chooser starts at the current font path, offers a .ttf filter and accepts files
        // only; a null selection leaves the field unchanged.
        fontBrowseButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                    {
                    //open OpenDialog
                    String initialTextFieldLocation = pdfFontField.getText();
                    JFileChooser fileChooser = new JFileChooser(initialTextFieldLocation);

                    ExtensionFileFilter fileFilter = new ExtensionFileFilter("TTF "
                        + LocalizedStrings.getString(bundle, "files"), ".ttf");
                    fileChooser.addChoosableFileFilter(fileFilter);

                    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    fileChooser.showOpenDialog(getDialog());
                    fileChooser.setFileHidingEnabled(true);
                    File file = fileChooser.getSelectedFile();
                    if (file != null)
                        {
                        pdfFontField.setText(file.getPath());
                        }
                    }

            });

        gbc.gridy++;

        gbc.gridwidth = 6;
        gbc.weightx = 1f;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(Box.createGlue(), gbc);

        gbc.weightx = 0f;
        gbc.weighty = 1f;
        gbc.gridheight = gbc.gridy + 1;
        gbc.gridx = 6;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.VERTICAL;
        panel.add(Box.createGlue(), gbc);

        return panel;
        }

    /**
     * Puts the Asian checkbox and the language combo side by side, with a glue row below that
     * absorbs extra width.
     */
    private JPanel createAsianFontRow()
        {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(asianFontCheck, gbc);
        gbc.gridx++;
        panel.add(asianFontCombo, gbc);
        // Filler
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.weightx = 1f;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(Box.createGlue(), gbc);

        return panel;
        }

    /**
     * @return the panel with the PDF font size spinner
     */
    private JPanel createFontSizePanel()
        {
        // Label and PDF font size spinner, 1 to 30, kept at the left by the WEST slot of a
        // BorderLayout.
        JPanel subPanel1 = new JPanel(new FlowLayout());
        subPanel1.setBorder(BorderFactory.createEmptyBorder());
        subPanel1.add(new JLabel(LocalizedStrings.getString(bundle, "pref.tab.fontsize") + ":"));
        SpinnerNumberModel spinnerModel = new SpinnerNumberModel(10, 1, 30, 1);
        pdfFontSizeSpinner = new JSpinner(spinnerModel);
        subPanel1.add(pdfFontSizeSpinner);
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder());
        panel.add(subPanel1, BorderLayout.WEST);
        return panel;
        }

    /**
     * Creates the row with the PDF font label, text field and browse button.
     * 
     * @return generated font JPanel
     */
    private JPanel createPdfFontRow()
        {
        // Label at the left, the read-only field stretching in the centre and the browse button at
        // the right.
        JPanel panel = new JPanel(new BorderLayout(2, 2));
        panel.add(pdfFontLabel, BorderLayout.WEST);
        panel.add(pdfFontField, BorderLayout.CENTER);
        panel.add(fontBrowseButton, BorderLayout.EAST);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        return panel;
        }

    /**
     * Creates the row with the PDF encoding combo box.
     * 
     * @return a new jpanel instance of PDF Encoding Values.
     */
    private JPanel createEncodingRowPdf()
        {
        // The second fill assignment wins, so the encoding component stretches horizontally.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(2, 5, 2, 2);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 1f;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        panel.add(pdfEncodingCombo.getComponent(), gbc);
        return panel;
        }

    public static String getFontNameForLanguage(int index)
        {
        // Index order follows asianFontCombo: 0 STSong-Light, 1 MSung-Light, 2 HeiseiMin-W3, 3
        // HYSMyeongJo-Medium; any other index, such as -1 when nothing is selected, gives
        // Helvetica.
        if (index == 2)
            {
            return "HeiseiMin-W3"; //$NON-NLS-1$
            }
        else if (index == 3)
            {
            return "HYSMyeongJo-Medium";
            }
        else if (index == 0 || index == 1)
            {
            if (index == 1)
                {
                return "MSung-Light"; //$NON-NLS-1$
                }
            else if (index == 0)
                {
                return "STSong-Light"; //$NON-NLS-1$
                }
            }

        return "Helvetica";
        }

    /**
     * Returns the CMap name for the Asian font index, or the system file
     * encoding for any other index.
     * 
     * @return the encoding name
     * @see com.evdevel.awebrank.prefs.ReportPreferencesPanel#unicodeCMapNames
     */
    public static String getEncodingName(int index)
        {
        // Example: index 3 returns UniKS-UCS2-H, while index -1 or 4 returns the JVM's
        // file.encoding system property.
        if (index >= 0 && index < unicodeCMapNames.length)
            {
            return unicodeCMapNames[index];
            }
        return System.getProperty("file.encoding");
        }

    public void selectAsianFont(String fontName)
        {
        // Reverse of getFontNameForLanguage; a name that is none of the four Asian fonts leaves
        // the current selection.
        if (fontName.equals("HeiseiMin-W3"))
            {
            asianFontCombo.setSelectedIndex(2);
            }
        else if (fontName.equals("HYSMyeongJo-Medium"))
            {
            asianFontCombo.setSelectedIndex(3);
            }
        else if (fontName.equals("MSung-Light"))
            {
            asianFontCombo.setSelectedIndex(1);
            }
        else if (fontName.equals("STSong-Light"))
            {
            asianFontCombo.setSelectedIndex(0);
            }
        }

    private void updateAsianFontState()
        {
        // The Asian checkbox is usable only while the default font is not chosen; the remaining
        // controls follow in updateFontControls.
        boolean enabled = !defaultPdfFontCheck.isSelected();
        asianFontCheck.setEnabled(enabled);
        updateFontControls();
        }

    /**
     * Enables the font controls that apply to the selected font choice
     */
    private void updateFontControls()
        {
        // Three states: with the default font checked everything is disabled; with the Asian box
        // checked only the language combo is enabled; with neither, the font field, label, browse
        // button and encoding combo are enabled.
        final JCheckBox cb = defaultPdfFontCheck;
        final JCheckBox ra = asianFontCheck;

        asianFontCombo.setEnabled(!cb.isSelected() && ra.isSelected());

        pdfFontField.setEnabled(!cb.isSelected() && !ra.isSelected());
        pdfFontLabel.setEnabled(!cb.isSelected() && !ra.isSelected());
        fontBrowseButton.setEnabled(!cb.isSelected() && !ra.isSelected());
        pdfEncodingCombo.setEnabled(!cb.isSelected() && !ra.isSelected());
        }

    private static AwebrankApplication getStorage()
        {
        // Fetches the storage again if it is null, for static callers.
        if (storage == null)
            {
            storage = Application.GetStorage();
            }
        return storage;
        }

    /**
     * The column number spinner is only enabled for the conditional vertical
     * overview.
     */
    private void updateSesVerticalSpinner()
        {
        // Only the conditional vertical orientation uses the column threshold.
        boolean enabled = sesVerticalIfRadio.isSelected();
        sesVerticalNumberSpinner.setEnabled(enabled);
        }

    /**
     * Creates the CSV tab.
     * 
     * @return csvPanel
     */
    private JPanel createCsvTab()
        {
        // Separator label in row 0, the tab, comma and semicolon radios in rows 1 to 3, then the
        // custom row, encoding, extension, quotes checkbox and glue.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        JLabel separatorLabel = new JLabel(LocalizedStrings.getString(bundle, "pref.report.csv.separator")); //$NON-NLS-1$
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(separatorLabel, gbc);

        // Must be allocated here, before createCsvOtherPanel stores radio 3.
        csvSeparatorRadios = new JRadioButton[4];

        csvSeparatorRadios[0] =
            new JRadioButton(LocalizedStrings.getString(bundle, "pref.report.csv.tabulator")); //$NON-NLS-1$
        gbc.gridy = 1;
        gbc.insets = new Insets(4, 4, 4, 4);
        panel.add(csvSeparatorRadios[0], gbc);

        csvSeparatorRadios[1] = new JRadioButton(LocalizedStrings.getString(bundle, "pref.report.csv.comma")); //$NON-NLS-1$
        gbc.gridy = 2;
        gbc.insets = new Insets(4, 4, 4, 4);
        panel.add(csvSeparatorRadios[1], gbc);

        csvSeparatorRadios[2] =
            new JRadioButton(LocalizedStrings.getString(bundle, "pref.report.csv.semicolon")); //$NON-NLS-1$
        gbc.gridy = 3;
        gbc.insets = new Insets(4, 4, 4, 4);
        panel.add(csvSeparatorRadios[2], gbc);

        gbc.gridy++;
        gbc.insets = new Insets(4, 0, 4, 0);
        panel.add(createCsvOtherPanel(), gbc);

        // All four radios are grouped so exactly one separator is chosen.
        ButtonGroup bg = new ButtonGroup();

        for (int theCount = 0; theCount < csvSeparatorRadios.length; theCount++)
            {
            bg.add(csvSeparatorRadios[theCount]);
            }

        // The three fixed radios disable the custom field and the last radio enables it, matching
        // loadSettingsIntoControls.
        for (int theCount = 0; theCount < csvSeparatorRadios.length - 1; theCount++)
            {
            csvSeparatorRadios[theCount].addActionListener(new ActionListener()
                {

                    public void actionPerformed(ActionEvent e)
                        {
                        customSeparatorField.setEnabled(false);
                        }
                });
            }

        csvSeparatorRadios[csvSeparatorRadios.length - 1].addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                    {
                    customSeparatorField.setEnabled(true);
                    }
            });

        gbc.gridy++;
        panel.add(createCsvEncodingPanel(), gbc);

        gbc.gridy++;
        panel.add(createCsvExtensionPanel(), gbc);

        gbc.gridy++;
        // The label comes from AbstractUserInterface.GetSimpleResource; the value itself lives in
        // ReportHtmlHelper.
        csvQuotesCheck =
            new JCheckBox(AbstractUserInterface.GetSimpleResource("csv.insert.quotes"));
        panel.add(csvQuotesCheck, gbc);

        gbc.gridy++;
        gbc.gridwidth = 6;
        gbc.weightx = 1f;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(Box.createGlue(), gbc);

        gbc.weightx = 0f;
        gbc.weighty = 1f;
        gbc.gridheight = gbc.gridy + 1;
        gbc.gridx = 6;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.VERTICAL;
        panel.add(Box.createGlue(), gbc);

        return panel;
        }

    public String GetOptionName()
        {
        // Title from the application resource bundle key pref.report.title.
        return Application.getResourceBundle().getString("pref.report.title");
        }

    /**
     * Loads the alternate color, empty chart and not changed keyword flags.
     */
    private static void loadAlternateColorPrefs()
        {
        // Reads four flags with their defaults; loadPrefs reads the same four keys again later.
        useAlternateColor = storage.getBoolean(useAlternateColorKey, defaultUseAlternateColor);

        useReportAlternateColor = storage.getBoolean(useReportAlternateColorKey, defaultUseReportAlternateColor);

        noEmptyCharts = storage.getBoolean(noEmptyChartsKey, defaultNoEmptyCharts);

        showNewAsNotChanged = storage.getBoolean(showNewAsNotChangedKey, defaultShowNewAsNotChanged);
        }

    public static boolean isGetImagesFromWebFlag()
        {
        // Cached by loadPrefs and updated by saveSettings on change.
        return getImagesFromWeb;
        }

    /**
     * @return the URL the HTML report images are taken from
     * @see com.evdevel.awebrank.prefs.ReportPreferencesPanel#isGetImagesFromWebFlag()
     */
    public static String getGetImagesFromWebPathFlag()
        {
        return getImagesFromWebPath;
        }

    public static boolean isShowNewAsNotChangedFlag()
        {
        return showNewAsNotChanged;
        }

    /**
     * Loads all report preferences from the storage.
     */

    public static void loadPrefs()
        {
        // The local shadows the field but refers to the same object. Called from the static block
        // and from the first LoadSets of each panel.
        ApplicationBase2 storage = ReportPreferencesPanel.storage;

        loadAlternateColorPrefs();
        getImagesFromWeb = storage.getBoolean(getImagesFromWebKey, false);
        // A fixed URL text is the default when nothing is stored; Validate requires the text to
        // parse as a URL only when images come from the web.
        getImagesFromWebPath =
            storage.getString(getImagesFromWebPathKey, "http://your.domain.com/awr_images");
        boolean newEmailTextInBody = storage.getBoolean(emailTextInBodyKey, defaultEmailTextInBody);

        pdfBookmarks = storage.getBoolean(pdfBookmarksKey, defaultPdfBookmarks);
        pdfPageNumber = storage.getBoolean(pdfPageNumberKey, defaultPdfPageNumber);
        pdfPageNumberAlignment = storage.getInt(pdfPageNumberAlignmentKey, defaultPdfPageNumberAlignment);

        int newCpi = storage.getInt(charactersPerInchKey, defaultCharsPerInch);
        int newLpi = storage.getInt(linesPerInchKey, defaultLinesPerInch);
        String newCsvSeparator = storage.getString("CSVSeparator", ",");
        boolean newHtmlIndex = storage.getBoolean(htmlIndexKey, defaultHtmlIndex);
        int newSesVertical = storage.getInt(pdfSesVerticalKey, defaultSesVerticalIndex);
        int newSesVerticalNumber = storage.getInt(pdfSesVerticalNumberKey, defaultSesVerticalNumber);

        // The default font is on unless stored otherwise, and the font name defaults to
        // ReportUtils' default Asian font name.
        defaultPdfFont = storage.getBoolean("pdfdefaultfont", true);

        asianFont = storage.getBoolean("pdfasianfont", false);
        pdfFont = storage.getString("pdffont", ReportUtils.getDefaultAsianFontName());
        // Goes through getPdfFontEncoding so the cached encoding is trimmed.
        pdfFontEncoding = getPdfFontEncoding();
        visibilityLimit = storage.getBoolean(visibilityLimitKey, defaultVisibilityLimit);
        overviewLimit = storage.getBoolean(overviewLimitKey, defaultOverviewLimit);
        rankInTimeLimit = storage.getBoolean(rankInTimeLimitKey, defaultRankInTimeLimit);
        competitionLimit = storage.getBoolean(competitionLimitKey, defaultCompetitionLimit);

        visibilityCols = storage.getInt(visibilityColsKey, defaultVisibilityCols);
        rankInTimeCols = storage.getInt(rankInTimeColsKey, defaultRankInTimeCols);
        competitionCols = storage.getInt(competitionColsKey, defaultCompetitionCols);
        overviewCols = storage.getInt(ReportPreferencesPanel.overviewColsKey, defaultOverviewCols);

        excelFont = storage.getString(ReportPreferencesPanel.excelFontKey, ReportPreferencesPanel.defaultExcelFont);
        excelFontSize =
            (short) storage.getInt(ReportPreferencesPanel.excelFontSizeKey, ReportPreferencesPanel.defaultExcelFontSize);
        excelBorder = storage.getBoolean(excelBorderKey, defaultExcelBorder);

        pdfFontSize =
            storage.getInt(ReportPreferencesPanel.pdfFontSizeKey, ReportPreferencesPanel.defaultPdfFontSize);
        pdfRightToLeft = storage.getBoolean(ReportPreferencesPanel.pdfRightToLeftKey, false);
        lastSavePath = storage.getString(lastSavePathKey, "");

        // Integers become strings to match the combo items; the defaults give 10 and 6.
        charactersPerInch = Integer.toString(newCpi);
        linesPerInch = Integer.toString(newLpi);
        emailTextInBody = newEmailTextInBody;
        htmlIndex = newHtmlIndex;

        useColorChanges = storage.getBoolean(useColorChangesKey, false);
        displayNotMatch = storage.getBoolean(displayNotMatchKey, defaultDisplayNotMatch);
        multipleDateNotMatch = storage.getBoolean(multipleDateNotMatchKey, defaultMultipleDateNotMatch);
        // No default constant exists for this key; true is passed directly.
        competitionNotMatch = storage.getBoolean(competitionNotMatchKey, true);

        useAlternateColor = storage.getBoolean(useAlternateColorKey, defaultUseAlternateColor);
        useReportAlternateColor = storage.getBoolean(useReportAlternateColorKey, defaultUseReportAlternateColor);

        noEmptyCharts = storage.getBoolean(noEmptyChartsKey, defaultNoEmptyCharts);
        showNewAsNotChanged = storage.getBoolean(showNewAsNotChangedKey, defaultShowNewAsNotChanged);

        sesVerticalNumber = newSesVerticalNumber;
        csvSeparator = newCsvSeparator;
        // All four flags are cleared first so exactly one is set below. Example: a stored
        // semicolon sets flag 2; a stored pipe sets flag 3 and becomes customSeparator.
        for (int theCount = 0; theCount < separatorFlags.length; theCount++)
            {
            separatorFlags[theCount] = false;
            }
        if (newCsvSeparator.equals("\t"))
            {
            separatorFlags[0] = true;
            }
        else if (newCsvSeparator.equals(","))
            {
            separatorFlags[1] = true;
            }
        else if (newCsvSeparator.equals(";"))
            {
            separatorFlags[2] = true;
            }
        else
            {
            separatorFlags[3] = true;
            customSeparator = newCsvSeparator;
            }

        // Sets one orientation flag from the stored index; an index outside 0 to 2 sets none.
        switch (newSesVertical)
            {
            case 0:
                sesHorizontal = true;
                break;
            case 1:
                sesVertical = true;
                break;
            case 2:
                sesVerticalIf = true;
                break;
            }

        // Transform settings and colors are loaded last, after all simple flags.
        loadTransformPrefs();
        loadColors();
        }

    /**
     * Saves the alternate colors if they were changed.
     */
    private void saveColors()
        {
        int r;
        int g;
        int b;
        int a;
        // The RGBA parts are stored as four ints so loadColors can rebuild the color. Example: a
        // pending color of red 200, green 220, blue 255 and alpha 255 writes those numbers to
        // AlternateColorR, G, B and A, then merges DISPLAY_OPTIONS.
        if (!alternateColor.equals(pendingAlternateColor))
            {
            r = pendingAlternateColor.getRed();
            g = pendingAlternateColor.getGreen();
            b = pendingAlternateColor.getBlue();
            a = pendingAlternateColor.getAlpha();

            storage.setInt("AlternateColorR", r);
            storage.setInt("AlternateColorG", g);
            storage.setInt("AlternateColorB", b);
            storage.setInt("AlternateColorA", a);

            alternateColor = new Color(r, g, b, a);
            mergeChangeInfo(new DatabaseChangeInfo(DatabaseChangeInfo.DISPLAY_OPTIONS));
            }

        // The report alternate color is stored the same way under the ReportAlternateColor keys,
        // without a change notification.
        if (!reportAlternateColor.equals(pendingReportAlternateColor))
            {
            r = pendingReportAlternateColor.getRed();
            g = pendingReportAlternateColor.getGreen();
            b = pendingReportAlternateColor.getBlue();
            a = pendingReportAlternateColor.getAlpha();

            storage.setInt("ReportAlternateColorR", r);
            storage.setInt("ReportAlternateColorG", g);
            storage.setInt("ReportAlternateColorB", b);
            storage.setInt("ReportAlternateColorA", a);

            reportAlternateColor = new Color(r, g, b, a);
            }
        }

    private static void loadColors()
        {
        // Each component falls back to defaultColor's, so a never-saved color loads as 240, 240,
        // 240 with alpha 255; both colors share that default.
        int r = storage.getInt("AlternateColorR", defaultColor.getRed());
        int g = storage.getInt("AlternateColorG", defaultColor.getGreen());
        int b = storage.getInt("AlternateColorB", defaultColor.getBlue());
        int a = storage.getInt("AlternateColorA", defaultColor.getAlpha());

        alternateColor = new Color(r, g, b, a);

        r = storage.getInt("ReportAlternateColorR", defaultColor.getRed());
        g = storage.getInt("ReportAlternateColorG", defaultColor.getGreen());
        b = storage.getInt("ReportAlternateColorB", defaultColor.getBlue());
        a = storage.getInt("ReportAlternateColorA", defaultColor.getAlpha());

        reportAlternateColor = new Color(r, g, b, a);
        }

    /**
     * Loads the transform preferences into both lists.
     */
    private static void loadTransformPrefs()
        {
        // Existing lists are cleared rather than replaced, so any holder of the earlier list
        // reference, such as the customize dialog it was passed to, sees the reloaded entries if
        // it keeps that reference.
        if (transformPrefs == null)
            {
            transformPrefs = new ArrayList();
            }
        else
            {
            transformPrefs.clear();
            }

        if (transformPrefsCopy == null)
            {
            transformPrefsCopy = new ArrayList();
            }
        else
            {
            transformPrefsCopy.clear();
            }

        // For each of the reportCount reports, two equal but separate TransformPrefs objects are
        // created, one per list, so editing one list never changes the saved copy.
        for (int theCount = 0; theCount < reportCount; theCount++)
            {
            boolean enabled = ReportUtils.isTransformInUseNow(theCount);
            String xslt = ReportUtils.getTransformSetting(theCount);

            CustomizeGlobalDialog.TransformPrefs cp = new CustomizeGlobalDialog.TransformPrefs(theCount, enabled, xslt);
            CustomizeGlobalDialog.TransformPrefs p = new CustomizeGlobalDialog.TransformPrefs(theCount, enabled, xslt);

            transformPrefs.add(cp);
            transformPrefsCopy.add(p);

            // these reports have a second transform
            if (theCount == 0 || theCount == 3 || theCount == 4)
                {
                // Reports 0, 3 and 4 get a second entry with the extra true argument, read through
                // the two-argument ReportUtils calls; with six reports each list holds nine
                // entries.
                enabled = ReportUtils.isTransformInUse(theCount, true);
                xslt = ReportUtils.getTransformPathSetting(theCount, true);
                cp = new CustomizeGlobalDialog.TransformPrefs(theCount, enabled, xslt, true);
                p = new CustomizeGlobalDialog.TransformPrefs(theCount, enabled, xslt, true);
                transformPrefs.add(cp);
                transformPrefsCopy.add(p);
                }
            }
        }

    /**
     * Returns the lazily created context help links.
     */
    public LinkList GetContextHelp()
        {
        // The report-prefs and report-prefs-format links are added once, and the same list is
        // returned on later calls.
        if (contextHelp != null)
            {
            return contextHelp;
            }
        contextHelp = new LinkList();
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("report-prefs", null));
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("report-prefs-format", null));
        return contextHelp;
        }

    public String GetHelpID()
        {
        return "prefreport"; // root help for report options
        }

    /**
     * Encoding combo box that also offers the Unicode and Asian CMap
     * encodings for PDF fonts.
     */
    static class PdfEncodingComboBox extends EncodingComboBox
        {
        public PdfEncodingComboBox(String label)
            {
            super(label, false);
            }

        @Override
        protected String[] getEncodings()
            {
            // Built once and cached in the inherited encodings field.
            if (encodings != null)
                {
                return encodings;
                }

            String[] charsets = Charsets.getCharsetNames();
            final String unicodeHLabel = "UnicodeH";
            // Layout: slot 0 UnicodeH, slot 1 the inherited systemEncoding, slots 2 to offset-1
            // the charset names, then the four CMap names. Example: with 10 charsets, offset is 12
            // and the array has 16 slots, with the CMap names in 12 to 15.
            int offset = charsets.length + 2;

            String[] tempEncodings = new String[offset + unicodeCMapNames.length];

            tempEncodings[0] = unicodeHLabel;
            tempEncodings[1] = systemEncoding;

            for (int theCount = 2; theCount < offset; theCount++)
                {
                tempEncodings[theCount] = charsets[theCount - 2];
                }

            int currentPos = offset;
            for (int theCount = 0; theCount < unicodeCMapNames.length; theCount++)
                {
                tempEncodings[currentPos++] = unicodeCMapNames[theCount];
                }

            encodings = tempEncodings;

            return encodings;
            }
        }

    /**
     * Opens the color chooser and keeps the chosen color until the settings
     * are saved.
     */
    private class ColorButtonListener implements ActionListener
        {
        /**
         * Preview field whose background shows the chosen color and seeds the chooser.
         */
        private JTextField previewField;

        /**
         * Compared with alternateColorKey to pick which pending color to update.
         */
        private String colorKey;

        public ColorButtonListener(JTextField previewField, String colorKey)
            {
            this.previewField = previewField;
            this.colorKey = colorKey;
            }

        public void actionPerformed(ActionEvent e)
            {
            // Starts the chooser from the color currently shown, which may be an unsaved choice;
            // UiUtils.chooseColor also receives a key for its recent colors.
            Color initialColor = previewField.getBackground();
            Color newColor =
                UiUtils.chooseColor(
                    LocalizedStrings.getString(bundle, "keywords.choose.title"),
                    preferencesDialog, initialColor, "ReportPreferencesRecentColors");

            // A null result leaves the preview and pending color unchanged; a chosen color is
            // copied component by component into the pending field and saved only by saveColors.
            if (newColor != null)
                {
                previewField.setBackground(newColor);
                if (colorKey.equals(alternateColorKey))
                    {
                    pendingAlternateColor =
                        new Color(newColor.getRed(), newColor.getGreen(), newColor.getBlue(), newColor.getAlpha());
                    }
                else
                    {
                    pendingReportAlternateColor =
                        new Color(newColor.getRed(), newColor.getGreen(), newColor.getBlue(), newColor.getAlpha());
                    }
                }
            }
        }

    /**
     * Opens the dialog for customizing the report transforms.
     */
    class CustomizeDialogListener implements ActionListener
        {

        public void actionPerformed(ActionEvent e)
            {
            // Created once per panel, so the dialog keeps editing the same transformPrefs list
            // between openings.
            if (customizeGlobalDialog == null)
                {
                customizeGlobalDialog =
                    new CustomizeGlobalDialog(getDialog(), transformPrefs, UserInterface.getHelpDialog());
                }
            customizeGlobalDialog.DisplayDialog();
            }

        }

    /**
     * Opens the dialog for customizing the report CSS.
     */
    class SettingsEditorListener implements ActionListener
        {

        public void actionPerformed(ActionEvent e)
            {
            // Created once and kept, so its state persists until loadSettingsIntoControls resets
            // it.
            if (editorDialog == null)
                {
                editorDialog = new CustomizeCSSDialog(getDialog());
                }
            editorDialog.showDialog();
            }
        }

    }
