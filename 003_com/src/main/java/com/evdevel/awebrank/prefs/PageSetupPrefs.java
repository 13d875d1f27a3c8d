/*
 * Edits and stores page setup for eight report kinds: paper width and height in inches plus
 * portrait or landscape for each, the four page margins shared by all of them, and which report
 * was last chosen in the dialog. The static state is read from the application's report settings
 * when the class loads and is exposed to other code through the margin getters and public key
 * arrays. In the dialog, LoadSets copies the static values into a per-report working list and into
 * the Swing fields, switching the report combo stores the visible values before showing another
 * report, and Validate then SaveSets check the values and write back only those that changed.
 * Paper sizes come from iText's PageSize rectangles, converted from points to inches by dividing
 * by 72.
 */
package com.evdevel.awebrank.prefs;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.ReportSettings;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.prefs.BasePrefsOption;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public final class PageSetupPrefs extends BasePrefsOption
{
    /**
     * Storage keys for orientation, one per report; the index is also the report combo's item
     * index and the index into the width and height key arrays.
     */
    public static final String[] reportPortraitKeys = {
                                                 "CurrentRankPortrait",
                                                 "TopSitesPortrait",
                                                 "OverviewPortrait",
                                                 "SeRankPortrait",
                                                 "KeywordRankPortrait",
                                                 "VisibilityPortrait",
                                                 "MultipleDatePortrait",
                                                 "CompetitionPortrait"
                                                 };
    /**
     * Cached orientation per report, filled by loadSettings and updated by savePrefs so that
     * unchanged values are not written again.
     */
    private static final boolean [] portraitFlags = new boolean[9];
    /**
     * Factory orientation per report used when storage holds no value; true means portrait.
     */
    public static final boolean[] defaultPortraitFlags = new boolean[] {true, //rank
                                                                      true, //top url
                                                                      false, //urls overview
                                                                      true,  //se rank
                                                                      true,  //qe rank
                                                                      false,
                                                                      false,
                                                                      true, //competition
    };


    /**
     * Storage keys for page width in inches, in the same report order as reportPortraitKeys.
     */
    public static final String[] widthKeys = {
                                        "CurrentRankWidth",
                                        "TopSitesWidth",
                                        "OverviewWidth",
                                        "SeRankWidth",
                                        "KeywordRankWidth",
                                        "VisibilityWidth",
                                        "MultipleDateWidth",
                                        "CompetitionWidth"
                                        };
    /**
     * Cached page width in inches per report, kept in step with storage by loadSettings and
     * savePrefs.
     */
    private static float [] widths = new float[8];
    /**
     * A4 width converted from points to inches, about 8.26; with defaultHeight, about 11.69, this
     * is the size used for any report without stored values.
     */
    public static final float defaultWidth = PageSize.A4.getWidth ()/72;
    public static final float defaultHeight = PageSize.A4.getHeight ()/72;

    /**
     * Storage keys for page height in inches, in the same report order; these strings are read and
     * written as they stand.
     */
    public static final String[] heightKeys = {
                                         "CurrentRankHeight",
                                         "TopSitesHeight",
                                         "OverviewHeight",
                                         "SeRankHeight",
                                         "KeywordRankHeight",
                                         "VisibilitiyHeight",
                                         "MultipleDateHeight",
                                         "CompetitionHeight"
                                         };
    private static final float[] heights = new float[8];

    public static final int defaultCharsPerInch = 10;
    public static final String charsPerInchKey = "CharactersPerInch";

    public static final String linesPerInchKey = "LinesPerInch";
    public static final int defaultLinesPerInch = 6;

    public static final String csvSeparatorKey = "CSVSeparator";

    //page margins
    public static final String   pageLeftKey = "pageleft";
    public static final String   pageRightKey = "pageright";
    public static final String   pageTopKey = "pagetop";
    public static final String   pageBottomKey = "pagebottom";

    /**
     * Margins in inches shared by every report, loaded from storage and replaced by savePrefs when
     * a spinner value differs.
     */
    private static double  pageLeft;
    private static double  pageRight;
    private static double  pageTop;
    private static double  pageBottom;

    /**
     * Margin in inches used for each side when storage holds no value.
     */
    public static final double defaultMargin = 0.5;

    public static final String listSeparator = ",";
    private JComboBox reportTypeCombo;
    private JRadioButton standardSizeButton, customSizeButton;
    private JComboBox sizeCombo;
    /**
     * Both fields are created holding a Float, so the formatter set up in configureFormatter
     * commits edits as Float values.
     */
    private JFormattedTextField widthField, heightField;
    private JRadioButton portraitButton, landscapeButton;

    //spinner
    private JSpinner leftSpinner, rightSpinner, topSpinner, bottomSpinner;

    //default sizes
    private ArrayList standardSizes;

    //internal state
    private int selectedReport;
    /**
     * Index of the report last saved as selected; refreshFields opens the dialog on it, while the
     * dialog tracks its own current index in selectedReport.
     */
    private static int reportType;

    //report orientations are kept here to not overwrite the data
    private ArrayList pageEntries;

    private ReportTypeListener reportTypeListener;

    private static final int maxEntries = 5;

    public static final int defaultReportType = 0; //RANK

    public static final String reportTypeKey = "PageSetupReportType";
    /**
     * Assigned before the static block runs, because static initializers execute in source order,
     * so loadSettings can read from it.
     */
    private static AwebrankApplication storage = Application.GetStorage();
    private LinkList contextHelp;

    /**
     * Returns true without checking when the panel was never loaded, so a page that was never
     * opened never blocks the dialog. A field value that is not a number surfaces as
     * NumberFormatException from isValidSizes and gets its own message.
     */
    public boolean Validate()
    {
        if(!built)
            return true;

        try
        {
            if(isValidSizes())
                return true;
            JOptionPane.showMessageDialog(getDialog (), LocalizedStrings.getString (bundle, "text.column.error"), LocalizedStrings.getString (bundle, "warning"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        catch(NumberFormatException e)
        {
            JOptionPane.showMessageDialog(getDialog (), LocalizedStrings.getString (bundle, "prefs.nrformat.error"), LocalizedStrings.getString (bundle, "warning"), JOptionPane.WARNING_MESSAGE);
            AbstractApplication.log (Level.INFO, e.getMessage());
            return false;
        }
    }


    /**
     * Skips the write when the page was never loaded, because the Swing fields then hold no loaded
     * values.
     */
    public void SaveSets()
    {
        if(!built)
            return;

        savePrefs();
    }

    public static double getPageLeft ()
    {
        return pageLeft;
    }

    public static double getPageRight ()
    {
        return pageRight;
    }

    public static double getPageTop ()
    {
        return pageTop;
    }

    public static double getPageBottom ()
    {
        return pageBottom;
    }


    /**
     * Fills the static caches once so the margin getters and other readers have stored values
     * before any dialog is opened.
     */
    static
    {
        loadSettings();
    }

    /**
     * built starts false so Validate and SaveSets do nothing until LoadSets has run.
     */
    public PageSetupPrefs()
    {
        built = false;
        ImageIcon [] icons = new ImageIcon[4];


        // The first two state icons share the normal image; the third is shown on mouse-over and
        // the fourth when selected.
        URL url = ClassLoader.getSystemResource ("com/evdevel/ui/images/report-ps.png");
        icons[0] = new ImageIcon(url);
        icons[1] = new ImageIcon(url);

        url = ClassLoader.getSystemResource ("com/evdevel/ui/images/report-ps-mouse-over.png");
        icons[2] = new ImageIcon(url);

        url = ClassLoader.getSystemResource ("com/evdevel/ui/images/report-ps-selected.png");
        icons[3] = new ImageIcon(url);
        
        setStateIconArray(icons);
    }

    /**
     * Reloads from storage only on the first call, so later calls show the cached values, which
     * savePrefs keeps in step with storage.
     */
    public void LoadSets()
    {
        if(!built)
        {
            loadSettings();
            built = true;
        }
       // Runs on every call, discarding unsaved edits in the working list and showing the last
       // saved state again.
       refreshFields();
    }

    /**
     * Stacks the page size panel above the margins panel, both stretched to fill the width.
     */
    @Override
    protected void buildContent()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0; gbc.gridx = 0;
        gbc.insets = new Insets(0, 0, 4, 0);
        gbc.weightx = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;

        panel.add(createPageSetupPanel(), gbc);
        
        gbc.gridy++;
        panel.add(createMarginsPanel(), gbc);
        
        showPanel(panel);

        //listeners
        reportTypeListener = new ReportTypeListener();
        // Added after the combo is filled, so adding items, which selects the first one, cannot
        // trigger a switch before pageEntries exists.
        reportTypeCombo.addActionListener(reportTypeListener);
    }

    /**
     * Report selector on the first row, with paper size and orientation panels below it.
     */
    private JPanel createPageSetupPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        panel.add(createReportTypePanel(), gbc);

        // panel2 keeps JPanel's default flow layout, so the paper size and orientation panels sit
        // side by side in the order they are added.
        JPanel panel2 = new JPanel();
        gbc.gridx = 0; gbc.gridy = 1;
        gbc.fill = GridBagConstraints.BOTH;
        panel.add(panel2, gbc);

        gbc.gridx = 0; gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 0, 0, 0);
        panel2.add(createPaperSizePanel(), gbc);
        gbc.gridx = 1; gbc.gridy = 0;
        panel2.add(createOrientationPanel(), gbc);

        panel.setBorder(BorderFactory.createTitledBorder(bundle.getString("pref.pagesetup.title")));
        return panel;
    }

    private JPanel createReportTypePanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        JLabel label = new JLabel(bundle.getString("pref.tab.reportsavetype"));
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.insets = new Insets(4, 4, 4, 4);
        panel.add(label, gbc);

        reportTypeCombo = new JCombo();
        gbc.gridx = GridBagConstraints.RELATIVE;
        panel.add(reportTypeCombo, gbc);
        // Items must stay in the same order as the key arrays, because the selected index is used
        // directly as the report index everywhere.
        reportTypeCombo.addItem (LocalizedStrings.getString (bundle, "report.current.rank"));
        reportTypeCombo.addItem (LocalizedStrings.getString (bundle, "report.top.sites"));
        reportTypeCombo.addItem (LocalizedStrings.getString (bundle, "report.urls"));
        reportTypeCombo.addItem (LocalizedStrings.getString (bundle, "report.se.rank"));
        reportTypeCombo.addItem (LocalizedStrings.getString (bundle, "report.query.rank"));
        reportTypeCombo.addItem (LocalizedStrings.getString (bundle, "report.visibility"));
        reportTypeCombo.addItem (LocalizedStrings.getString (bundle, "report.multi"));
        reportTypeCombo.addItem (LocalizedStrings.getString (bundle, "report.competition"));

        return panel;
    }

    /**
     * Two exclusive radio buttons choose between a preset size from the combo and typed width and
     * height fields.
     */
    private JPanel createPaperSizePanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new TitledBorder(LocalizedStrings.getString (bundle, "pref.pagesetup.size")));
        GridBagConstraints gbc = new GridBagConstraints();

        standardSizeButton = new JRadioButton(LocalizedStrings.getString (bundle, "pref.pagesetup.standard"));
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(standardSizeButton, gbc);

        customSizeButton = new JRadioButton(LocalizedStrings.getString (bundle, "pref.pagesetup.custom"));
        gbc.gridy = GridBagConstraints.RELATIVE;
        panel.add(customSizeButton, gbc);

        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(standardSizeButton);
        buttonGroup.add(customSizeButton);

        JLabel label = new JLabel(LocalizedStrings.getString (bundle, "pref.pagesetup.width"));
        gbc.gridy = GridBagConstraints.RELATIVE;
        panel.add(label, gbc);

        label = new JLabel(LocalizedStrings.getString (bundle, "pref.pagesetup.height"));
        panel.add(label, gbc);

        sizeCombo = new JCombo();
        // Items are added in the same loop as standardSizes, so a combo index is also an index
        // into that list.
        populateStandardSizes();
        gbc.gridx = 1; gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(sizeCombo, gbc);

        // A Float value is needed here, because configureFormatter takes the value class from it
        // and savePrefs casts the value to Float.
        widthField = new JFormattedTextField(new Float(0.0));
        configureFormatter(widthField);
        gbc.gridx = 1; gbc.gridy = 2;
        panel.add(widthField, gbc);

        heightField = new JFormattedTextField(new Float(0.0));
        configureFormatter(heightField);
        gbc.gridx = 1; gbc.gridy = 3;
        panel.add(heightField, gbc);

        //listeners
        sizeCombo.addActionListener(new PresetSelectListener());
        // Standard copies the chosen preset into the fields; Custom unlocks the fields and leaves
        // their values as they are.
        customSizeButton.addActionListener(new CustomSizeListener());
        standardSizeButton.addActionListener(new PresetSizeListener());

        return panel;
    }

    private JPanel createOrientationPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new TitledBorder(LocalizedStrings.getString (bundle, "pref.pagesetup.orientation")));
        GridBagConstraints gbc = new GridBagConstraints();

        portraitButton = new JRadioButton(LocalizedStrings.getString (bundle, "pref.pagesetup.portrait"));
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;
        panel.add(portraitButton, gbc);

        landscapeButton = new JRadioButton(LocalizedStrings.getString (bundle, "pref.pagesetup.landscape"));
        gbc.gridx = 0; gbc.gridy = 1;
        panel.add(landscapeButton, gbc);

        // Grouping keeps exactly one orientation selected once either button has been set by
        // refreshFields or selectReport.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(portraitButton);
        buttonGroup.add(landscapeButton);
        return panel;
    }
    /**
     * Creates the margins panel.
     *
     */
    private JPanel createMarginsPanel()
    {
        // Labels sit in column 0 and spinners in column 1, one side per row: left, right, top,
        // bottom.
        JPanel panel = new JPanel ( new GridBagLayout() );
        panel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString (bundle, "pdf.page.margins")));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        //left
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridx = 0;

        gridBagConstraints.insets = new java.awt.Insets(4, 4, 4, 4);
        gridBagConstraints.anchor = GridBagConstraints.WEST ;
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();

        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;

        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 4, 4);
        gridBagConstraints1.anchor = GridBagConstraints.WEST ;
        panel.add(new JLabel(LocalizedStrings.getString ( bundle, "left" )),gridBagConstraints);
        //right
        gridBagConstraints.gridy = 1;
        panel.add(new JLabel(LocalizedStrings.getString ( bundle, "right" )),gridBagConstraints);

        //top
        gridBagConstraints.gridy = 2;
        panel.add(new JLabel(LocalizedStrings.getString ( bundle, "top" )),gridBagConstraints);
        //bottom
        gridBagConstraints.gridy = 3;
        panel.add(new JLabel(LocalizedStrings.getString ( bundle, "bottom" )),gridBagConstraints);

        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.ipadx = 30;

        //left
        SpinnerModel model = new SpinnerNumberModel ( 0.5, 0.0, 5.0, 0.01 );
        // Each spinner allows 0 to 5 inches in steps of 0.01 and starts at 0.5 until refreshFields
        // sets the stored margin.
        leftSpinner = new JSpinner ( model );
        panel.add ( leftSpinner,gridBagConstraints1 );

        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.ipadx = 30;
        //right
        model = new SpinnerNumberModel ( 0.5, 0.0, 5.0, 0.01 );
        rightSpinner = new JSpinner ( model );
        panel.add ( rightSpinner,gridBagConstraints1 );

        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.ipadx = 30;
        //top
        model = new SpinnerNumberModel ( 0.5, 0.0, 5.0, 0.01 );
        topSpinner = new JSpinner ( model );
        panel.add ( topSpinner,gridBagConstraints1 );

        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.ipadx = 30;
        //bottom
        model = new SpinnerNumberModel ( 0.5, 0.0, 5.0, 0.01 );
        bottomSpinner = new JSpinner ( model );
        panel.add ( bottomSpinner,gridBagConstraints1 );

        return panel;
    }

    /**
     * Collects every public PageSize field that holds a Rectangle and is at least 5 inches in both
     * directions.
     */
    private void populateStandardSizes()
    {
        Field[] fields = PageSize.class.getFields();
        for(int i = 0; i < fields.length; i++)
        {
            Object fieldValue = null;
            try
            {
                // Static fields are read with a null target; fields that cannot be read this way
                // throw, which is ignored, leaving fieldValue null so the field is skipped.
                fieldValue = fields[i].get(null);
            }
            catch(Exception e)
            {
            }
            if(fieldValue instanceof Rectangle)
            {
                // Example: a 74 by 105 point rectangle is about 1.03 by 1.46 inches and fails the
                // 5 inch test, so it is skipped.
                Rectangle rect = (Rectangle)fieldValue;
                //entries narrower or shorter than 5 inches are not page sizes
                if((rect.getWidth()/72) < 5 || (rect.getHeight()/72) < 5)
                    continue;

                // The list stays null until the first size that passes the test.
                if(standardSizes == null)
                    standardSizes = new ArrayList();
                standardSizes.add(fieldValue);
                // The combo shows the PageSize field name, while the Rectangle at the same index
                // supplies the dimensions.
                sizeCombo.addItem(fields[i].getName());
            }
        }
    }

    /**
     * One NumberFormatter with pattern 0.00 serves as the default, display and edit formatter, so
     * values show two decimals and parse to the field's current value class.
     */
    private void configureFormatter(JFormattedTextField field)
    {
        NumberFormatter numFormatter = new NumberFormatter(new DecimalFormat("0.00"));
        numFormatter.setValueClass(field.getValue().getClass());
        DefaultFormatterFactory formatterFactory = new DefaultFormatterFactory(numFormatter, numFormatter, numFormatter);
        field.setFormatterFactory(formatterFactory);
    }

    /**
     * Passing true enables the preset combo and disables the width and height fields; passing
     * false does the reverse.
     */
    private void setCustomSizeEnabled(boolean val)
    {
        sizeCombo.setEnabled(val);
        widthField.setEnabled(!val);
        heightField.setEnabled(!val);
    }

    //throws NumberFormatException
    private boolean isValidSizes()
    throws NumberFormatException
    {
        // Reads only the on-screen values for the current report, plus the stored entries for the
        // others, and does not modify anything.
        double fheight = 0, fwidth = 0;
        double pageLeft = 0, pageRight = 0, pageTop = 0, pageBottom = 0;

        //since we could get int also out of the formatted text field
        fwidth = new Double(widthField.getValue().toString());
        // Formatted field values are parsed through their string form, so any numeric class works,
        // while a non-numeric string throws NumberFormatException to Validate.
        fheight = new Double(heightField.getValue ().toString());
        pageLeft = ((Double) leftSpinner.getValue()).doubleValue() ;
        pageRight = ((Double) rightSpinner.getValue()).doubleValue();
        pageTop = ((Double) topSpinner.getValue()).doubleValue();
        pageBottom = ((Double) bottomSpinner.getValue()).doubleValue();

        // The margins must fit inside the page: with width 8.26 and left and right margins of 0.5
        // each, 1.0 fits; with margins of 5 each, 10 exceeds 8.26 and validation fails.
        if (fwidth < pageLeft + pageRight )
            return false;

        if (fheight < pageBottom + pageTop)
            return false;

        // Pages under 5 inches are rejected, the same lower bound populateStandardSizes applies to
        // presets.
        if((fwidth < 5) || (fheight < 5))
            return false;

        //current report has valid sizes, make sure the others do as well
        PageSizeEntry entry = null;
        // Other reports are checked only against the 5 inch minimum, using the values kept in
        // pageEntries; margins are not checked against them.
        for(int i = 0; i < PageSetupPrefs.reportPortraitKeys.length; i++)
        {
            if(i != selectedReport)
            {
                entry = (PageSizeEntry)pageEntries.get(i);
                if((entry.width < 5) || (entry.height < 5))
                    return false;
            }
        }
        
        return true;
    }

    /**
     * Writes only values that differ from the static caches, updating the cache and storage
     * together so the two stay equal.
     */
    private boolean savePrefs()
    {
        //update pagesizeentry for current report
        PageSizeEntry entry = (PageSizeEntry)pageEntries.get(selectedReport);
        // The current report's visible edits live only in the fields until the combo is switched,
        // so they are copied into its entry before the loop reads every entry.
        entry.portrait = portraitButton.isSelected();
        entry.width = ((Float)widthField.getValue()).floatValue();
        entry.height = ((Float)heightField.getValue()).floatValue();
        ReportSettings pref = storage;

        //save report type
        int newrType = reportTypeCombo.getSelectedIndex();
        // Stores the report shown at save time so the dialog reopens on it.
        if(newrType != reportType)
        {
            reportType = newrType;
            pref.setInt(reportTypeKey, reportType);
        }
        //save others
        for(int i = 0; i < PageSetupPrefs.reportPortraitKeys.length; i++)
        {
            entry = (PageSizeEntry)pageEntries.get(i);

            //save to storage and cache
            // orientation
            boolean newPortrait = entry.portrait;
            // Compared against the cache, not storage, so a value matching the last load or save
            // causes no write.
            if(newPortrait != portraitFlags[i])
            {
                portraitFlags[i] = newPortrait;
                pref.setBoolean(reportPortraitKeys[i], newPortrait);
            }

            //report page width
            float newWidth = entry.width;
            if(newWidth != widths[i])
            {
                widths[i] = newWidth;
                pref.setFloat(widthKeys[i], newWidth);
            }

            //report page height
            float newHeight = entry.height;
            if(newHeight != heights[i])
            {
                heights[i] = newHeight;
                pref.setFloat(heightKeys[i], newHeight);
            }
        }

        //register page margins settings change
        //Get page left
        double newPageLeft = ((Double) leftSpinner.getValue()).doubleValue();

        // Margins are shared by all reports, so they are read once from the spinners rather than
        // per entry.
        if(newPageLeft != PageSetupPrefs.pageLeft)
        {
            PageSetupPrefs.pageLeft = newPageLeft;
            pref.setDouble(pageLeftKey, newPageLeft);
        }

        //Get page right
        double newPageRight = ((Double) rightSpinner.getValue()).doubleValue();
        if(newPageRight != PageSetupPrefs.pageRight)
        {
            PageSetupPrefs.pageRight = newPageRight;
            pref.setDouble(pageRightKey, newPageRight);
        }

        //Get page top
        double newPageTop = ((Double) topSpinner.getValue()).doubleValue();

        if(newPageTop != PageSetupPrefs.pageTop)
        {
            PageSetupPrefs.pageTop = newPageTop;
            pref.setDouble(pageTopKey, newPageTop);
        }

        //Get page bottom
        double newPageBottom = ((Double) bottomSpinner.getValue()).doubleValue();

        if(newPageBottom != PageSetupPrefs.pageBottom)
        {
            PageSetupPrefs.pageBottom = newPageBottom;
            pref.setDouble(pageBottomKey, newPageBottom);
        }

        return true;
    }

    /**
     * Rebuilds the working list from the static caches, one entry per report, and shows the entry
     * for the last saved report.
     */
    private void refreshFields()
    {
        // current report
        selectedReport = reportType;
        // The list is reused across calls and cleared so its indices stay 0 to 7 in report order.
        if(pageEntries == null)
            pageEntries = new ArrayList();
        else
            pageEntries.clear();

        for(int i = 0; i < PageSetupPrefs.reportPortraitKeys.length; i++)
        {
            boolean portrait = portraitFlags[i];
            float width = widths[i];
            float height = heights[i];
            pageEntries.add(new PageSizeEntry(portrait, width, height));
            // Entry i is added before the combo is set, so a combo listener reading pageEntries at
            // selectedReport finds it, and the fields are set afterwards so they end up holding
            // entry i's values.
            if(i == selectedReport)
            {
                reportTypeCombo.setSelectedIndex(i);
                widthField.setValue(new Float(width));
                heightField.setValue(new Float(height));
                portraitButton.setSelected(portrait);
                landscapeButton.setSelected(!portrait);

                // A size within 0.01 inch of a preset opens in standard mode with that preset
                // selected; any other size opens in custom mode.
                int idx = findStandardSize(width, height);
                setCustomSizeEnabled(idx>= 0);
                standardSizeButton.setSelected(idx>= 0);
                customSizeButton.setSelected(idx < 0);
                if(idx >= 0)
                    sizeCombo.setSelectedIndex(idx);
            }
        }

        // Margins come from the static cache, so every report shows the same four values.
        leftSpinner.setValue ( new Double ( pageLeft ) ) ;
        rightSpinner.setValue ( new Double ( pageRight ) ) ;
        topSpinner.setValue ( new Double ( pageTop ) ) ;
        bottomSpinner.setValue ( new Double ( pageBottom ) ) ;
    }

    /**
     * Shows the stored entry for a report, choosing standard or custom mode the same way
     * refreshFields does.
     */
    private void selectReport(int index)
    {
        reportTypeCombo.setSelectedIndex(index);
        PageSizeEntry entry = (PageSizeEntry)pageEntries.get(index);
        widthField.setValue(new Float(entry.width));

        widthField.setValue(new Float(((PageSizeEntry)pageEntries.get(index)).width));

        heightField.setValue(new Float(entry.height));
        portraitButton.setSelected(entry.portrait);
        landscapeButton.setSelected(!entry.portrait);

        // Selecting a preset index in the combo lets its listener copy that preset's exact
        // dimensions into the fields, which differ from the stored ones by under 0.01 inch.
        int idx = findStandardSize(entry.width, entry.height);
        setCustomSizeEnabled(idx >= 0);
        standardSizeButton.setSelected(idx >= 0);
        customSizeButton.setSelected(idx < 0);
        if(idx >= 0)
            sizeCombo.setSelectedIndex(idx);
    }

    /**
     * Returns the position in standardSizes, which equals the combo index, of the first preset
     * matching the size, or -1 if none does.
     */
    private int findStandardSize(float width, float height)
    {
        int idx = 0;
        Rectangle stdRect;
        for(Iterator itr = standardSizes.iterator(); itr.hasNext();)
        {
            stdRect = (Rectangle)itr.next();
            // Preset points are divided by 72 and compared in inches with a 0.01 tolerance; A4 at
            // 595 by 842 points gives about 8.264 by 11.694, so the default size matches it.
            float deltaX = Math.abs(stdRect.getWidth()/72 - width);
            float deltaY = Math.abs(stdRect.getHeight()/72 - height);
            if((deltaX < .01) && (deltaY < .01))
                return idx;
            idx++;
        }
        return -1;
    }

    /**
     * Title taken from the application's resource bundle under the same key as the page setup
     * panel's border.
     */
    public String GetOptionName()
    {
        return com.evdevel.awebrank.Application.getResourceBundle().getString("pref.pagesetup.title");
    }
    /**
     * Reads every value from the report settings into the static caches, using the defaults
     * defined above when a key is absent.
     */
    public static void loadSettings()
    {
        ReportSettings pref = PageSetupPrefs.storage;
        reportType = pref.getInt(reportTypeKey, defaultReportType);
        for(int i = 0; i < PageSetupPrefs.reportPortraitKeys.length; i++)
        {
            boolean portrait = pref.getBoolean(PageSetupPrefs.reportPortraitKeys[i], PageSetupPrefs.defaultPortraitFlags[i]);
            portraitFlags[i] = portrait;
            // Missing sizes fall back to A4 in inches for every report, whatever its default
            // orientation.
            float width = pref.getFloat(PageSetupPrefs.widthKeys[i], PageSetupPrefs.defaultWidth);
            float height = pref.getFloat(PageSetupPrefs.heightKeys[i], PageSetupPrefs.defaultHeight);
            widths[i] = width;
            heights[i] = height;
        }
        //load page margins
        pageLeft = pref.getDouble(pageLeftKey, defaultMargin );
        pageRight = pref.getDouble(pageRightKey, defaultMargin );
        pageTop = pref.getDouble(pageTopKey, defaultMargin );
        pageBottom = pref.getDouble(pageBottomKey, defaultMargin );
    }

    /**
     * Mutable working copy of one report's size and orientation, edited while the dialog is open
     * and written out by savePrefs.
     */
    static class PageSizeEntry
    {
        PageSizeEntry(boolean portrait, float width, float height)
        {
            this.portrait = portrait;
            this.width = width;
            this.height = height;
        }
        @Override
        public String toString()
        {
            return "portrait " + portrait + " width " + width + " height " + height; 
        }
        boolean portrait;
        float width;
        float height;
    }

    /**
     * Runs when Standard is chosen: unlocks the combo and copies the selected preset's size in
     * inches into the fields.
     */
    class PresetSizeListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            setCustomSizeEnabled(true);
            int idx = sizeCombo.getSelectedIndex();
            Rectangle rect = (Rectangle)standardSizes.get(idx);
            widthField.setValue(new Float(rect.getWidth()/72));
            heightField.setValue(new Float(rect.getHeight()/72));
        }
    }

    /**
     * Runs when Custom is chosen: locks the combo and unlocks the typed fields, keeping their
     * current values.
     */
    class CustomSizeListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            setCustomSizeEnabled(false);
        }
    }

    /**
     * Copies the chosen preset's size into the fields on every combo action, including selections
     * set by the code.
     */
    class PresetSelectListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            int idx = sizeCombo.getSelectedIndex();
            Rectangle rect = (Rectangle)standardSizes.get(idx);
            widthField.setValue(new Float(rect.getWidth()/72));
            heightField.setValue(new Float(rect.getHeight()/72));
        }
    }

    /**
     * Keeps edits when switching reports: stores the visible values into the entry of the report
     * being left, then loads the newly chosen one.
     */
    class ReportTypeListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            //save current
            PageSizeEntry entry = (PageSizeEntry)pageEntries.get(selectedReport);
            entry.portrait = portraitButton.isSelected();
            entry.width = ((Float)widthField.getValue()).floatValue();
            entry.height = ((Float)heightField.getValue()).floatValue();

            //switch to new report type
            selectedReport = reportTypeCombo.getSelectedIndex();
            // selectedReport is updated first so that later saves and validation treat the newly
            // shown report as the current one.
            selectReport(selectedReport);
        }
    }

    /**
     * Built on first request and reused afterwards, holding one link to the page setup help topic.
     */
    public LinkList GetContextHelp()
    {
        if(contextHelp != null)
            return contextHelp;

        contextHelp = new LinkList();
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("report-page", null));
        return contextHelp;
    }

    /**
     * Fixed help topic identifier for this preferences page.
     */
    public String GetHelpID()
    {
        return "prefpagesetup";
    }
}
