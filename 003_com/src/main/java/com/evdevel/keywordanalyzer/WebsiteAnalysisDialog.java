/*
 * Builds a three-tab window that scores how well a web page is optimized for a keyword, keeps a
 * history of past runs in the project database, and shows an overview panel supplied by a
 * subclass. The Analyze tab reads a URL, a keyword and, optionally, a second URL. A background
 * thread downloads and scores each page through KeywordAnalysisRun, stores the run, and pushes it
 * onto the top of both history combos. Both tabs render results as generated HTML into an
 * HtmlPanel, either as one table or as two tables side by side, and Export writes that HTML plus
 * its icon images to a chosen file. Fields such as analysisResult, compareResult, compareUrls and
 * compareMode carry state between listeners, the worker thread and the renderers, and a static
 * activeWindow lets the static helpers act on the last shown window.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.db.SqlQueries;
import com.evdevel.keywordanalyzer.overview.AbstractKeywordOptimizationOverview;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.TextEscaper;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.keywordanalyzer.KeywordCategory;
import com.evdevel.util.keywordanalyzer.KeywordDetail;
import com.evdevel.util.keywordanalyzer.KeywordHeading;
import com.evdevel.util.keywordanalyzer.KeywordOptimizationItem;
import com.evdevel.util.keywordanalyzer.ScoreFormat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.ui.ExtensionFileFilter;
import org.lobobrowser.html.domimpl.NodeImpl;
import org.lobobrowser.html.gui.HtmlPanel;
import org.lobobrowser.html.test.SimpleHtmlRendererContext;
import org.lobobrowser.html.test.SimpleUserAgentContext;

public abstract class WebsiteAnalysisDialog
{
    /**
     * Runs once when the class loads, before any instance exists. It raises the org.lobobrowser
     * logger to SEVERE, so the HTML renderer used by both result panels reports only severe
     * messages.
     */
    static
    {
        Logger logHTML = Logger.getLogger( "org.lobobrowser" );
        logHTML.setLevel( Level.SEVERE );
    }

    /**
     * Holds either a JFrame or a modal JDialog, chosen by the constructor. Code that needs the
     * concrete type tests it with instanceof, as buildInputTab and startAnalysis do.
     */
    private Window window;

    /**
     * Guards updateInputFields so the input grid is built only on its first call. Later calls only
     * switch the compare row between enabled and disabled.
     */
    boolean layoutBuilt = false;

    /**
     * Created during the first pass of updateInputFields, so it is null until buildInputTab has
     * called that method once. It is enabled and disabled together with the compare field and its
     * button.
     */
    private JLabel compareUrlLabel;

    /**
     * The URL compare toggle on the Analyze tab. Its listener copies the state into compareUrls
     * and refreshes the enabled state of the input row.
     */
    private JCheckBox compareUrlsCheckBox;
    /**
     * History runs read by loadKeywordData, sorted newest first. Each load replaces the list as a
     * whole, and runs added later through addResult are not appended to it.
     */
    private ArrayList loadedKeywords;
    /**
     * Mirrors compareUrlsCheckBox. startAnalysis reads it to decide which fields are required, and
     * the worker thread reads it to decide whether a second URL is downloaded and scored.
     */
    private boolean compareUrls = false;
    /**
     * Mirrors compareCheckBox on the History tab. rebuildChartControls reads it to choose a
     * one-combo or two-combo layout, and updateChart reads it to choose between renderSingle and
     * renderComparison.
     */
    private boolean compareMode = false;

    /**
     * The name and email given to the constructor are passed into every KeywordAnalysisRun this
     * dialog creates, both for new analyses and for runs rebuilt from the database.
     */
    private String userName;
    private String userEmail;

    /**
     * Its storage database is where runs are read by loadKeywordData and written by startAnalysis.
     * The last-used URL and keyword preferences go to AbstractApplication.GetCurrentProject()
     * instead.
     */
    private AbstractProject project;

    /* These parameters are received by the dialog */
    protected ArrayList urls;
    /**
     * The keyword list is sorted in place by the constructor when it is not null, and its first
     * element becomes the default keyword when no preference is saved.
     */
    protected ArrayList keywords;
    /**
     * When not null, this value fills the URL field instead of the saved last URL. The compare URL
     * and keyword fields still come from preferences.
     */
    private String initialUrl;

    /**
     * Tabs are added in the order Analyze, History and overview, at indexes 0, 1 and 2.
     * onTabChanged and selectTab rely on that order.
     */
    private JTabbedPane tabs;

    /**
     * Pressing Enter in any of the three text fields calls startAnalysis, the same as the Analyze
     * button. The fields are read again, trimmed, on the worker thread.
     */
    private JTextField urlField;
    private JTextField compareUrlField;
    private JTextField keywordField;

    /**
     * Root of the Analyze tab: the input area sits at the top and the result area fills the rest.
     */
    private JPanel analyzePanel;
    private JPanel chartOptionsPanel;
    private JPanel chartPanel;
    private JPanel historyPanel;
    /**
     * Created by the subclass through createOverview and added as the third tab.
     */
    private AbstractKeywordOptimizationOverview overviewPanel;

    /**
     * Both combos hold the same KeywordAnalysisRun objects in the same order. Loading fills them
     * together, and addResult inserts each new run at index 0 of both.
     */
    private JCombo itemCombo;
    private JCombo compareCombo;
    /**
     * Turns compare mode on the History tab on and off. Its ItemListener also fires for
     * programmatic setSelected calls.
     */
    private JCheckBox compareCheckBox;

    private JPanel inputPanel;
    private JButton analyzeButton;
    /**
     * Starts disabled. It is enabled by the worker thread at the end of startAnalysis, whether or
     * not that analysis succeeded.
     */
    private JButton exportButton;
    /**
     * Starts disabled. It is enabled the first time updateChart finds a selected run to render.
     */
    private JButton chartExportButton;

    /**
     * Kept in step with chartShowDescCheckBox. Both renderers read only this box to pick column
     * widths and to decide whether descriptions are printed, so the chart box takes effect only
     * through this one.
     */
    private JCheckBox showDescCheckBox;
    private JCheckBox chartShowDescCheckBox;
    /**
     * Holds analysisHtml in its center. It has a light gray top border that separates it from the
     * input area.
     */
    private JPanel resultPanel;

    private JButton chooseUrlButton;
    private JButton chooseCompareUrlButton;
    private JButton chooseKeywordButton;

    /**
     * The render target for the Analyze tab. saveAnalysis reads the rendered document back from
     * it.
     */
    private HtmlPanel analysisHtml;

    /**
     * The render target for the History tab. saveChart reads the rendered document back from it.
     */
    private HtmlPanel chartHtml;

    /**
     * Holds five headers: an empty icon column, then description, value, advice and score. Every
     * colspan in the renderers is derived from this length; for example, the category score cell
     * spans 5 - 2 = 3 columns. The array is built once at class load from the resource bundle.
     */
    private static String[] columnHeaders =
            { "", LocalizedStrings.format( AbstractApplication.getResourceBundle(), "wa.desc" ),
                    LocalizedStrings.format( AbstractApplication.getResourceBundle(), "value" ), LocalizedStrings
                            .format( AbstractApplication.getResourceBundle(), "wa.advice" ), LocalizedStrings
                            .format( AbstractApplication.getResourceBundle(), "score" ) };

    /**
     * The last URL, compare URL and keyword are saved in the current project's storage by
     * startAnalysis and read back by buildInputTab.
     */
    private static final String LAST_URL_KEY = "WebsiteAnalysis.LastURL";
    /**
     * The show-descriptions flag lives in application-wide storage, unlike the per-project URL and
     * keyword keys.
     */
    private static final String SHOW_DESC_KEY = "WebsiteAnalysis.ShowDesc";
    private static final String LAST_COMPARE_URL_KEY = "WebsiteAnalysis.LastCompareURL";
    private static final String LAST_KEYWORD_KEY = "WebsiteAnalysis.LastKeyword";

    /**
     * Holds the last run started from the Analyze tab. The worker sets it to null before building
     * a new run, so a failed analysis leaves nothing stale for onTabChanged to redraw.
     */
    private KeywordAnalysisRun analysisResult;
    /**
     * Holds the second run in URL compare mode. Single mode sets it to null, and that is what
     * makes onTabChanged render a single table instead of a comparison.
     */
    private KeywordAnalysisRun compareResult;

    private static final int ROW_GAP = 13;
    private static final int COLUMN_GAP = 15;
    private static final int PADDING = 14;
    private static final int MARGIN = 18;
    private static final int SPACING = 16;

    /**
     * Set by show to this instance's window, so it always refers to the most recently shown
     * dialog. Nothing clears it, which is why isOpen also checks visibility.
     */
    private static Window activeWindow = null;

    private static final String CHART_STYLE =
            "body {font-family:Trebuchet MS, Verdana, Arial; width: 95%; font-size:13px;margin:0;padding:0;}\n"
                    + "table {margin:0;padding:0;width:100%;}\n" + "h1 {font-size: 15px;}\n"
                    + "h2 {font-size: 15px;}\n" + "td.cattablehead {font-weight: bold;}\n"
                    + "td {margin:0;padding:5px 5px;border-top:1px solid gray; font-size:13px;}\n"
                    + "td.catname {font-weight:bold; font-size:18px;border:0;}\n"
                    + "td.catscore {font-weight:bold; font-size:14px; color:black;border:0;}\n"
                    + "td.emptyrow {border:0;}\n" + "td.sepcol {border:0; width: 5px;}\n"
                    + "div.maindiv {width:95%; margin:0 auto;}\n"
                    + "b.keyword {font-weight:bold;color:#95622e;font-size:14px;}\n"
                    + "b.item {white-space:nowrap;}\n" + "b.item span {display:inline;font-weight:normal;}\n"
                    + "b.itemhide span {display:none;}\n" + "span.selkeyword {color:#4E9B14;}\n"
                    + "span.website {color:#0400B2;}\n" + "span.score {color:#7F0000;}\n"
                    + "span.points {color:#963E00;}\n"
                    + "center span.score, center span.points {font-size:16px;}\n" + "td.value {font-weight:bold;}\n"
                    + "td.itemscore {font-weight:bold;}\n";

    /**
     * The constructor builds the window and its three tabs at once. A JDialog is modal and owned
     * by the main frame, while a JFrame copies the main frame's icon. urlList and keywordList are
     * sorted in place, so the caller's lists are reordered too. Because buildHistoryTab runs here,
     * history is read from the database during construction.
     */
    public WebsiteAnalysisDialog( ArrayList urlList, ArrayList keywordList, AbstractProject project, String url,
            boolean asFrame, String name, String email )
    {
        userName = name;
        userEmail = email;

        if ( asFrame )
        {
            window = new JFrame( LocalizedStrings
                    .format( AbstractApplication.getResourceBundle(), "wa.title" ) );
            ( (JFrame)window ).setIconImage( AbstractUserInterface.getMainFrame().getIconImage() );
        }
        else
        {
            // Modal means show() does not return until this dialog is hidden.
            window =
                    new JDialog( AbstractUserInterface.getMainFrame(),
                            LocalizedStrings.format( AbstractApplication.getResourceBundle(), "wa.title" ), true );
        }
        this.project = project;
        initialUrl = url;

        // The URL list is sorted before buildInputTab reads it, so the defaults it picks from
        // indexes 0 and 1 are the first two URLs in sorted order.
        urls = urlList;
        if ( urlList != null )
            Collections.sort( urls );
        keywords = keywordList;
        if ( keywords != null )
            Collections.sort( keywords );

        // The order matters here. buildInputTab creates tabs and chartShowDescCheckBox, which
        // buildHistoryTab uses. buildHistoryTab adds tab 1, and buildOverviewTab adds tab 2.
        buildInputTab();
        buildHistoryTab();
        buildOverviewTab();
    }

    /**
     * Records this window as activeWindow before showing it. This matters for a modal dialog,
     * because setVisible(true) returns only after the dialog is hidden. The window opens at
     * 1024x768 with an 800x600 minimum and is centered on the screen, since the relative component
     * is null.
     */
    public void show()
    {
        activeWindow = window;
        window.setMinimumSize( new Dimension( 800, 600 ) );
        window.setSize( 1024, 768 );
        window.setLocationRelativeTo( null );
        window.setVisible( true );
    }

    /**
     * Rebuilds the history in two passes. First, one query lists every stored run's id, URL,
     * keyword and timestamp. Then KeywordOptimizationReader fills each run from the database. A
     * row whose reading fails is logged at INFO and skipped, so it does not hide the others. The
     * sorted result replaces the contents of both combos and loadedKeywords.
     */
    public void loadKeywordData()
    {
        // Both are final because the anonymous ProjectDataAccess captures them. The query fills
        // resultSet in place.
        final ResultSet resultSet = new ResultSet();
        final ArrayList list = new ArrayList();

        AbstractProject.readDatabases( project.GetProjectStorage().getDatabase(), new ProjectDataAccess()
        {
            @Override
            public String getTitle()
            {
                return "KeywordOptimizationDataReader";
            }

            @Override
            public void execute() throws SQLite.Exception, ConfigurationException
            {
                queryInto( SqlQueries.selectWebsiteOptimizations(), resultSet );
            }
        } );

        // A single reader is reused for all rows; setAnalysis selects the target run before each
        // readDatabases call.
        KeywordOptimizationReader reader = new KeywordOptimizationReader();
        for ( int x = 0; x < resultSet.GetRowCount(); x++ )
        {
            final KeywordAnalysisRun item;
            final int id;
            final String url;
            final String keyword;
            final long timestamp;

            // Columns are read by position: 0 is the id, 1 the URL, 2 the keyword and 3 the
            // timestamp. Integer.parseInt and Long.parseLong run outside the try, so a non-numeric
            // id or timestamp throws from this method.
            final String[] toks = (String[])resultSet.GetRows().get( x );
            id = Integer.parseInt( toks[0] );
            url = toks[1];
            keyword = toks[2];
            timestamp = Long.parseLong( toks[3] );
            try
            {
                // The run is built with no proxy, (byte)-1 where startAnalysis passes the domain
                // rank, and no downloaded file. It carries only identifying data until the reader
                // fills it from the database.
                item =
                        new KeywordAnalysisRun( keyword, url, null, (byte)-1, null, AbstractApplication.getLogBridge(),
                                AbstractApplication.getResourceBundle(), userName, userEmail );
                item.setId( id );
                item.setTimestamp( timestamp );
                reader.setAnalysis( item );
                AbstractProject.readDatabases( project.GetProjectStorage().getDatabase(), reader );
            }
            catch ( Exception e )
            {
                AbstractApplication.log( Level.INFO, "Failed to read keyword optimization from database", e );
                // Skipping here keeps a partly read run out of the list and the combos.
                continue;
            }

            list.add( item );
        }

        // descending order
        Collections.sort( list, new Comparator()
        {

            // Negating the Long comparison puts larger timestamps first. For example, timestamps
            // 200 and 100 give -(1) = -1, so the run at 200 sorts ahead of the run at 100.
            public int compare( Object arg0, Object arg1 )
            {
                KeywordAnalysisRun ob1 = (KeywordAnalysisRun)arg0;
                KeywordAnalysisRun ob2 = (KeywordAnalysisRun)arg1;
                return -( new Long( ob1.getTimestamp() ) ).compareTo( new Long( ob2.getTimestamp() ) );
            }
        } );

        // Both combos are cleared and refilled from the same sorted list, so their items and
        // indexes stay identical.
        itemCombo.removeAllItems();
        compareCombo.removeAllItems();
        for ( Iterator it = list.iterator(); it.hasNext(); )
        {
            KeywordOptimizationItem item = (KeywordOptimizationItem)it.next();
            itemCombo.addItem( item );
            compareCombo.addItem( item );
        }

        // Replaces the previous list rather than merging with it.
        loadedKeywords = list;
    }

    /**
     * Never null after construction, because buildHistoryTab calls loadKeywordData. The list is
     * returned directly, and runs added later by addResult are not in it.
     */
    public ArrayList getLoadedKeywords()
    {
        return loadedKeywords;
    }

    /**
     * Inserting at index 0 keeps the newest run first, matching the sort order of loadKeywordData.
     * It is called from the worker thread in startAnalysis once a run has been saved.
     */
    private void addResult( KeywordAnalysisRun result )
    {
        itemCombo.insertItemAt( result, 0 );
        compareCombo.insertItemAt( result, 0 );
    }

    /**
     * Redraws the selected tab from stored state. The show-descriptions listeners call it to apply
     * the new setting. Tab 0 shows a comparison when both results exist, a single table when only
     * analysisResult exists, and is left unchanged when neither exists. Tab 1 redraws from the
     * combos. The overview tab falls to default and is not touched.
     */
    private void onTabChanged()
    {
        switch ( tabs.getSelectedIndex() )
        {
            case 0: {
                if ( analysisResult != null && compareResult != null )
                {
                    renderComparison( analysisHtml, analysisResult, compareResult );
                }
                else if ( analysisResult != null )
                {
                    renderSingle( analysisHtml, analysisResult );
                }

                break;
            }
            case 1: {
                updateChart();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Creates the tab pane that the other build methods add to and installs it as the content
     * pane. It then builds the input fields, check boxes and buttons, fills the fields from
     * preferences or defaults, and adds the Analyze tab at index 0.
     */
    private void buildInputTab()
    {
        tabs = new JTabbedPane();
        tabs.addChangeListener( new ChangeListener()
        {
            public void stateChanged( ChangeEvent e )
            {
                onTabChanged();
            }
        } );

        tabs.setFocusable( false );
        urlField = new JTextField();
        compareUrlField = new JTextField();
        keywordField = new JTextField();

        // One listener is shared by all three fields, so Enter in any of them runs the same
        // validation and analysis.
        ActionListener submitListener = new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                startAnalysis();
            }
        };
        urlField.addActionListener( submitListener );
        compareUrlField.addActionListener( submitListener );
        keywordField.addActionListener( submitListener );

        compareUrlsCheckBox =
                new JCheckBox( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "wa.compare.urls" ) );
        compareUrlsCheckBox.setFocusable( false );
        compareUrlsCheckBox.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                onCompareToggled();
            }
        } );

        showDescCheckBox =
                new JCheckBox( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "wa.showdesc" ) );
        showDescCheckBox.setFocusable( false );
        showDescCheckBox.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Copies the state to the History tab's box so both stay in sync. setSelected does
                // not fire ActionListeners, so the two listeners do not trigger each other in a
                // loop.
                chartShowDescCheckBox.setSelected( showDescCheckBox.isSelected() );

                // Redraws whichever tab is showing, so the new column widths and descriptions
                // appear at once.
                onTabChanged();
                AbstractApplication.GetApplicationStorage().getBoolean( SHOW_DESC_KEY,
                        showDescCheckBox.isSelected() );
            }
        } );

        // When no value is stored, descriptions default to shown (true).
        showDescCheckBox.setSelected( AbstractApplication.GetApplicationStorage()
                .getBoolean( SHOW_DESC_KEY, true ) );

        chartShowDescCheckBox =
                new JCheckBox( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "wa.showdesc" ) );
        chartShowDescCheckBox.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                showDescCheckBox.setSelected( chartShowDescCheckBox.isSelected() );

                onTabChanged();
                AbstractApplication.GetApplicationStorage().getBoolean( SHOW_DESC_KEY,
                        chartShowDescCheckBox.isSelected() );
            }
        } );

        chartShowDescCheckBox.setSelected( AbstractApplication.GetApplicationStorage().getBoolean( SHOW_DESC_KEY,
                true ) );

        // Defaults come from the sorted lists. For example, urls [a.com, b.com] give a.com as the
        // URL default and b.com as the compare default. With a single URL, the compare default is
        // the empty string.
        String defaultUrl = ( urls == null || urls.size() <= 0 ) ? "" : (String)urls.get( 0 );
        String defaultCompareUrl = ( urls == null || urls.size() <= 1 ) ? "" : (String)urls.get( 1 );
        String defaultKeyword = ( keywords == null || keywords.size() <= 0 ) ? "" : (String)keywords.get( 0 );

        // An explicit initialUrl takes precedence over the saved last URL. The compare URL and
        // keyword always come from saved preferences, falling back to the defaults above.
        if ( initialUrl != null )
        {
            urlField.setText( initialUrl );
        }
        else
        {
            urlField.setText( AbstractApplication.GetCurrentProject().GetProjectStorage().getPreference( LAST_URL_KEY,
                    defaultUrl ) );
        }
        compareUrlField.setText( AbstractApplication.GetCurrentProject().GetProjectStorage().getPreference(
                LAST_COMPARE_URL_KEY, defaultCompareUrl ) );
        keywordField.setText( AbstractApplication.GetCurrentProject().GetProjectStorage().getPreference(
                LAST_KEYWORD_KEY, defaultKeyword ) );

        // Added first, so this tab has index 0, which onTabChanged relies on.
        analyzePanel = new JPanel( new BorderLayout() );
        tabs.addTab( AbstractUserInterface.GetSimpleResource( "analyze" ), analyzePanel );

        inputPanel = new JPanel( new GridBagLayout() );
        inputPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

        resultPanel = new JPanel();
        resultPanel.setBorder( BorderFactory.createMatteBorder( 1, 0, 0, 0, Color.LIGHT_GRAY ) );
        analysisHtml = new HtmlPanel();

        // The content pane is set through the concrete type that instanceof selects, because
        // setContentPane is declared on JDialog and JFrame rather than on Window.
        if ( window instanceof JDialog )
            ( (JDialog)window ).setContentPane( tabs );
        else
            ( (JFrame)window ).setContentPane( tabs );

        analyzeButton =
                new JButton( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "analyze" ) );
        analyzeButton.setFocusable( false );
        analyzeButton.setIcon( ResourceIcons.iconAnalyze );
        // Enlarges the label to 15 points first, then derives a bold style from that enlarged
        // font.
        analyzeButton.setFont( analyzeButton.getFont().deriveFont( 15f ).deriveFont( Font.BOLD ) );
        analyzeButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                startAnalysis();
            }
        } );

        exportButton =
                new JButton(
                        LocalizedStrings.format( AbstractApplication.getResourceBundle(), "button.export" ) );
        // Stays disabled until a worker thread in startAnalysis finishes, so it cannot export
        // before anything has been rendered.
        exportButton.setEnabled( false );
        exportButton.setFocusable( false );
        exportButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                saveAnalysis();
            }
        } );

        // The same translated label, followed by three dots, is used for all three choose buttons.
        String button_choose =
                LocalizedStrings.format( AbstractApplication.getResourceBundle(), "button.choose" ) + "...";
        chooseUrlButton = new JButton( button_choose );
        chooseUrlButton.setFocusable( false );
        chooseUrlButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Hands the sorted URL list and the target field to ChooseString, owned by this
                // window. The created instance is not kept.
                new ChooseString( urls, urlField, window, true );
            }
        } );

        chooseCompareUrlButton = new JButton( button_choose );
        chooseCompareUrlButton.setFocusable( false );
        chooseCompareUrlButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                new ChooseString( urls, compareUrlField, window, true );
            }
        } );

        chooseKeywordButton = new JButton( button_choose );
        chooseKeywordButton.setFocusable( false );
        chooseKeywordButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Does the same for the keyword field, using the sorted keyword list.
                new ChooseString( keywords, keywordField, window, true );
            }
        } );

        // updateInputFields must run after every button and field exists, because its first pass
        // places them in the grid. refreshResultPanel then places analysisHtml in the result area.
        updateInputFields();
        refreshResultPanel();

        analyzePanel.add( inputPanel, BorderLayout.NORTH );
        analyzePanel.add( resultPanel, BorderLayout.CENTER );
    }

    /**
     * Creates both combos before loadKeywordData fills them. The combo ItemListener is attached
     * only after the first loadKeywordData and updateChart, so item events raised while the combos
     * fill for the first time reach no listener. The History tab is added last, at index 1.
     */
    private void buildHistoryTab()
    {
        itemCombo = new JCombo();
        compareCombo = new JCombo();
        historyPanel = new JPanel( new BorderLayout() );
        compareCheckBox = new JCheckBox( AbstractUserInterface.GetSimpleResource( "wa.compare.urls" ) );
        compareCheckBox.addItemListener( new ItemListener()
        {
            public void itemStateChanged( ItemEvent e )
            {
                // compareMode must be updated before rebuildChartControls runs, because that
                // method reads it to choose the layout.
                compareMode = compareCheckBox.isSelected();
                rebuildChartControls();
                updateChart();
            }
        } );

        chartPanel = new JPanel();
        chartOptionsPanel = new JPanel();
        chartHtml = new HtmlPanel();

        chartExportButton =
                new JButton(
                        LocalizedStrings.format( AbstractApplication.getResourceBundle(), "button.export" ) );
        chartExportButton.setEnabled( false );
        chartExportButton.setFocusable( false );
        chartExportButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                saveChart();
            }
        } );

        // This needs chartShowDescCheckBox, compareCheckBox and chartExportButton to exist. The
        // first is created in buildInputTab, and the other two are created just above.
        rebuildChartControls();
        rebuildChartPanel();

        historyPanel.add( chartOptionsPanel, BorderLayout.NORTH );
        historyPanel.add( chartPanel, BorderLayout.CENTER );

        // Fills both combos from the database, then renders whatever itemCombo has selected, if
        // anything.
        loadKeywordData();
        updateChart();

        ItemListener itemListener = new ItemListener()
        {
            public void itemStateChanged( ItemEvent e )
            {
                updateChart();
            }
        };

        // One listener serves both combos, so changing either the main item or the comparison item
        // redraws the chart.
        itemCombo.addItemListener( itemListener );
        compareCombo.addItemListener( itemListener );

        tabs.addTab( AbstractUserInterface.GetSimpleResource( "history" ), historyPanel );
    }

    /**
     * Subclass hook for the third tab. It is called from the constructor, so in a subclass it runs
     * before that subclass's own field initializers and constructor body have run.
     */
    protected abstract AbstractKeywordOptimizationOverview createOverview( Window window );

    private void buildOverviewTab()
    {
        // Uses the dialog's window, which is already created and owns every other component.
        overviewPanel = createOverview( window );
        tabs.addTab( AbstractUserInterface.GetSimpleResource( "kw.analysis.switch.overview" ), overviewPanel );
    }

    /**
     * Renders the History tab from the combo selections. In compare mode, the run from itemCombo
     * goes on the left and the one from compareCombo on the right. A null compare selection falls
     * back to a single table inside renderComparison. With no selected run, nothing is drawn and
     * the export button keeps its state.
     */
    private void updateChart()
    {
        if ( compareMode )
        {
            KeywordAnalysisRun analysis = (KeywordAnalysisRun)itemCombo.getSelectedItem();
            if ( null != analysis )
            {
                chartExportButton.setEnabled( true );
                KeywordAnalysisRun compareTo = (KeywordAnalysisRun)compareCombo.getSelectedItem();
                renderComparison( chartHtml, analysis, compareTo );
            }
        }
        else
        {
            KeywordAnalysisRun analysis = (KeywordAnalysisRun)itemCombo.getSelectedItem();
            if ( null != analysis )
            {
                chartExportButton.setEnabled( true );
                renderSingle( chartHtml, analysis );
            }
        }
    }

    /**
     * Rebuilds the History tab's top strip from scratch each time compareMode changes. A Swing
     * component has only one parent, so re-adding itemCombo, compareCombo and the shared check
     * boxes moves them out of the panels built last time.
     */
    private void rebuildChartControls()
    {
        chartOptionsPanel.removeAll();
        chartOptionsPanel.setLayout( new BorderLayout( 5, 5 ) );

        if ( !compareMode )
        {
            chartOptionsPanel.add( new JLabel( AbstractUserInterface.GetSimpleResource( "chart.item" ) + ":" ),
                    BorderLayout.WEST );
            chartOptionsPanel.add( itemCombo, BorderLayout.CENTER );
        }
        else
        {
            // In compare mode the strip is split into two equal halves. The left half holds
            // itemCombo under the item label and the right half holds compareCombo under the
            // compare-to label, matching the left and right tables of renderComparison.
            JPanel parentPanel = new JPanel( new GridLayout( 1, 2, 5, 5 ) );
            JPanel mainPanel = new JPanel( new BorderLayout( 5, 5 ) );
            JPanel comparePanel = new JPanel( new BorderLayout( 5, 5 ) );

            mainPanel.add( new JLabel( AbstractUserInterface.GetSimpleResource( "compare.to" ) ), BorderLayout.WEST );
            mainPanel.add( compareCombo, BorderLayout.CENTER );

            comparePanel.add( new JLabel( AbstractUserInterface.GetSimpleResource( "chart.item" ) + ":" ),
                    BorderLayout.WEST );
            comparePanel.add( itemCombo, BorderLayout.CENTER );

            parentPanel.add( comparePanel );
            parentPanel.add( mainPanel );
            chartOptionsPanel.add( parentPanel, BorderLayout.CENTER );
        }

        // Places the options row, then a sunken separator below it, under the combos in both
        // layouts.
        JPanel gapPanel = new JPanel( new BorderLayout() );
        JPanel optionsPanel = new JPanel( new FlowLayout() );
        optionsPanel.add( chartShowDescCheckBox );
        optionsPanel.add( compareCheckBox );
        optionsPanel.add( chartExportButton );

        gapPanel.add( new SunkenSeparator(), BorderLayout.SOUTH );
        gapPanel.add( optionsPanel );

        chartOptionsPanel.add( gapPanel, BorderLayout.SOUTH );
        chartOptionsPanel.revalidate();
    }

    /**
     * Puts chartHtml into chartPanel. buildHistoryTab calls this once; the panel's content never
     * changes afterwards, only the HTML inside it.
     */
    private void rebuildChartPanel()
    {
        chartPanel.removeAll();
        chartPanel.setLayout( new BorderLayout() );
        chartPanel.add( chartHtml, BorderLayout.CENTER );
        chartPanel.revalidate();
    }

    /**
     * Called when the compare check box is clicked. It stores the new state, then updates the
     * input row's enabled state and relays out the Analyze tab.
     */
    private void onCompareToggled()
    {
        compareUrls = compareUrlsCheckBox.isSelected();
        updateInputFields();
        analyzePanel.revalidate();
    }

    /**
     * Builds, on its first call only, a 3x3 grid with rows for URL, keyword and compare URL. Each
     * row has a label, a text field that stretches and a choose button. The Analyze button and the
     * option row sit to the right of the grid. Every call then enables or disables the compare row
     * according to compareUrls.
     */
    private void updateInputFields()
    {
        JPanel panel;
        JPanel gap;
        GridBagConstraints g;

        if ( !layoutBuilt )
        {
            layoutBuilt = true;
            panel = new JPanel( new GridBagLayout() );
            g = new GridBagConstraints();
            g.gridx = 0;
            g.gridy = 0;
            g.anchor = GridBagConstraints.WEST;
            g.fill = GridBagConstraints.HORIZONTAL;
            g.insets = new Insets( 2, 2, 2, 2 );
            g.anchor = GridBagConstraints.WEST;

            panel.add( new JLabel( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "wa.url" ) ), g );
            g.fill = GridBagConstraints.HORIZONTAL;
            g.gridx++;
            // Only the text field column gets weightx 1.0, so extra width goes to the fields while
            // labels and buttons keep their preferred size.
            g.weightx = 1.0;
            panel.add( urlField, g );
            g.weightx = 0.0;
            g.gridx++;
            panel.add( chooseUrlButton, g );

            g.gridy++;
            g.gridx = 0;
            panel.add( new JLabel( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "wa.keyword" ) ), g );
            g.gridx++;
            g.weightx = 1.0;
            panel.add( keywordField, g );
            g.weightx = 0.0;
            g.gridx++;
            panel.add( chooseKeywordButton, g );

            g.gridy++;
            g.gridx = 0;
            compareUrlLabel = new JLabel( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "wa.compareurl" ) );
            panel.add( compareUrlLabel, g );
            g.gridx++;
            g.weightx = 1.0;
            panel.add( compareUrlField, g );
            g.weightx = 0.0;
            g.gridx++;
            panel.add( chooseCompareUrlButton, g );

            // Replaces the GridBagLayout that buildInputTab gave inputPanel with a BorderLayout:
            // the grid goes in the center, and the button column goes on the east side.
            inputPanel.setLayout( new BorderLayout( 5, 5 ) );
            inputPanel.add( panel, BorderLayout.CENTER );

            gap = new JPanel( new BorderLayout( 0, 10 ) );
            gap.add( analyzeButton, BorderLayout.CENTER );

            // The panel variable is reused here for the row holding the compare check box, the
            // show-descriptions check box and Export, placed under the Analyze button.
            panel = new JPanel( new FlowLayout() );
            panel.add( compareUrlsCheckBox );
            panel.add( showDescCheckBox );
            panel.add( exportButton );

            gap.add( panel, BorderLayout.SOUTH );
            inputPanel.add( gap, BorderLayout.EAST );
        }

        // These three lines run on every call, so toggling compare mode only switches the compare
        // row between enabled and disabled and never rebuilds the grid.
        compareUrlLabel.setEnabled( compareUrls );
        compareUrlField.setEnabled( compareUrls );
        chooseCompareUrlButton.setEnabled( compareUrls );
        inputPanel.revalidate();
    }

    /**
     * Clears the result area and places analysisHtml in its center. New content arrives later
     * through renderHtml.
     */
    private void refreshResultPanel()
    {
        resultPanel.removeAll();
        resultPanel.setLayout( new BorderLayout() );
        resultPanel.add( analysisHtml, BorderLayout.CENTER );

        resultPanel.revalidate();
    }

    /**
     * Builds one HTML page for a run. The page has a centered title with the keyword and URL, then
     * the overall score. Each category follows with a spacer row, a row holding its name and
     * score, a header row from columnHeaders, and one row per detail. Text taken from the run goes
     * through escapeHtml, while localized strings are inserted as they are. A KeywordHeading fills
     * only the description cell, with its escaped value.
     */
    private void renderSingle( HtmlPanel html, KeywordAnalysisRun analysis )
    {
        int i, j;
        ArrayList categories;
        KeywordCategory category;
        ArrayList entries;
        StringBuffer text;
        text =
                new StringBuffer(
                        "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><style>body {font-family:Trebuchet MS, Verdana, Arial; width: 95%; font-size:13px;margin:0;padding:0;}\n"
                                + "table {margin:0;padding:0;width:100%;}\n"
                                + "h1 {font-size: 15px;}\n"
                                + "h2 {font-size: 15px;}\n"
                                + "td.cattablehead {font-weight: bold;}\n"
                                + "td {margin:0;padding:5px 5px;border-top:1px solid gray; font-size:13px;}\n"
                                + "td.catname {font-weight:bold; font-size:18px;border:0;}\n"
                                + "td.catscore {font-weight:bold; font-size:14px; color:black;border:0;}\n"
                                + "td.emptyrow {border:0;}\n"
                                + "td.sepcol {border:0; width: 5px;}\n"
                                + "div.maindiv {width:95%; margin:0 auto;}\n"
                                + "b.keyword {font-weight:bold;color:#95622e;font-size:14px;}\n"
                                + "b.item {white-space:nowrap;}\n"
                                + "b.item span {display:inline;font-weight:normal;}\n"
                                + "b.itemhide span {display:none;}\n"
                                + "span.selkeyword {color:#4E9B14;}\n"
                                + "span.website {color:#0400B2;}\n"
                                + "span.score {color:#7F0000;}\n"
                                + "span.points {color:#963E00;}\n"
                                + "center span.score, center span.points {font-size:16px;}\n"
                                + "td.value {font-weight:bold;}\n"
                                + "td.itemscore {font-weight:bold;}\n"
                                + "</style></head>\n<body><div class='maindiv'>" );

        text.append( "<h1><center>" );
        text.append( LocalizedStrings.format( AbstractApplication.getResourceBundle(),
                "opt.res", escapeHtml( analysis.getKeyword() ), escapeHtml( analysis.getUrl() ) ) );
        text.append( "</center></h1>\n" );

        text.append( "<h1><center>" );

        // Scales the overall score to a 0-10 figure when the score does not exceed the maximum.
        // For example, 42 of 60 gives 42.0 / 60 * 10 = 7.0, which ScoreFormat then formats.
        // Because the division is in double, a maxScore of 0 gives Infinity or NaN rather than an
        // exception.
        double avg = (double)analysis.getScore() / analysis.getMaxScore() * 10.0;

        text.append( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "opt.score",
                Integer.toString( analysis.getScore() ), Integer.toString( analysis.getMaxScore() ),
                ScoreFormat.formatter.format( avg ) ) );
        text.append( "</center></h1>\n" );
        text.append( "<table cellspacing=0 border=0>\n" );
        categories = analysis.getCategories();
        for ( i = 0; i < categories.size(); i++ )
        {
            // The spacer row spans all five columns. A spacer row is emitted before every
            // category, including the first.
            text.append( "<tr><td class='emptyrow' colspan=" + columnHeaders.length + ">&nbsp;</td></tr>\n<tr>" );
            category = (KeywordCategory)categories.get( i );
            // The category name spans two columns (icon and description) and its score spans the
            // remaining three, so the row covers all five.
            text.append( "<td colspan=2 class='catname' valign='bottom'>" )
                    .append( AbstractUserInterface.GetSimpleResource( category.getName() ) ).append( "</td>" );

            text.append( "<td colspan=" + ( columnHeaders.length - 2 )
                    + " class='catscore' align='right'  valign='bottom'>" );

            // Computes each category's figure the same way. For example, a total weight of 3 over
            // a count of 5 gives 3.0 / 5 * 10 = 6.0.
            avg = (double)category.getTotalWeight() / category.getTotalCount() * 10.0;

            text.append( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "opt.score",
                    Integer.toString( category.getTotalWeight() ), Integer.toString( category.getTotalCount() ),
                    ScoreFormat.formatter.format( avg ) ) );

            text.append( "</td></tr>\n<tr>" );
            // Header widths are: icon 20 pixels; description 40% when descriptions are shown and
            // 20% when they are not; value 50 pixels; advice "*%"; score 50 pixels. The value
            // header is right-aligned and the last header is centered, matching the data cells
            // below.
            for ( j = 0; j < columnHeaders.length; j++ )
            {
                String cellWidth = "";

                if ( j == 0 )
                    cellWidth = "20";
                else if ( j == 1 )
                {
                    if ( showDescCheckBox.isSelected() )
                        cellWidth = "40%";
                    else
                        cellWidth = "20%";
                }
                else if ( j == 2 )
                    cellWidth = "50";
                else if ( j == 3 )
                    cellWidth = "*%";
                else
                    cellWidth = "50";

                text.append( "<td class='cattablehead' width='" + cellWidth + "'" );
                if ( j == 2 )
                {
                    text.append( " align='right'" );
                }

                if ( j == columnHeaders.length - 1 )
                {
                    text.append( " align='center'" );
                }

                text.append( ">" ).append( columnHeaders[j] ).append( "</td>" );
            }
            text.append( "</tr>\n" );
            entries = category.getEntries();
            for ( j = 0; j < entries.size(); j++ )
            {
                KeywordDetail detail = (KeywordDetail)entries.get( j );
                text.append( "<tr><td align='center' valign='top'>" );

                // A heading row still emits all five cells to keep the table aligned, but leaves
                // the icon, value, advice and score cells empty.
                boolean is_heading = detail instanceof KeywordHeading;

                if ( !is_heading )
                {
                    // Icons are referenced by absolute classpath URLs; extractImages later relies
                    // on their com/evdevel/ui/images/ path when exporting.
                    if ( detail.isUpToDate() )
                        text.append( "<img src='"
                                + ClassLoader.getSystemResource( "com/evdevel/ui/images/up-to-date.png" )
                                + "'>" );
                    else
                        text.append( "<img src='"
                                + ClassLoader.getSystemResource( "com/evdevel/ui/images/upd-needed.png" )
                                + "'>" );
                }

                text.append( "</td><td valign='top'>" );
                if ( is_heading )
                {
                    text.append( "<b class='keyword'>" + escapeHtml( detail.getValue() ) + "</b>" );
                }
                else
                {
                    text.append( "<b class='item'>"
                            + LocalizedStrings.format( AbstractApplication.getResourceBundle(), detail
                                    .getKey() ) + "</b>" );

                    // The description is formatted from its own key with the detail's argument,
                    // and appears only while showDescCheckBox is ticked.
                    if ( showDescCheckBox.isSelected() )
                        text.append( "<br><span>"
                                + LocalizedStrings.format( AbstractApplication.getResourceBundle(), detail
                                        .getDescriptionKey(), detail.getArg() ) + "</span>" );
                }

                text.append( "</td><td valign='top' align='right' class='value'>" );
                if ( !is_heading ) text.append( escapeHtml( detail.getValue() ) );

                text.append( "</td>" + "<td valign='top'>" );
                if ( !is_heading )
                    text.append( LocalizedStrings.format( AbstractApplication.getResourceBundle(), detail
                            .getAdviceKey(), detail.getArg() ) );

                text.append( "</td><td valign='top' align='center' class='itemscore'>" );

                if ( !is_heading )
                {
                    int max = detail.getMaxScore();
                    // The cast to int drops any fraction toward zero. For example, 2.7 would be
                    // shown as "2 / 5" when the maximum is 5.
                    int raw = (int)detail.getScore();
                    text
                            .append( raw + "&nbsp;" + '/' + "&nbsp;" + max );
                }

                text.append( "</td></tr>\n" );
            }
        }
        text.append( "</table>" );
        text.append( "</div></body></html>" );
        // Replaces the whole document in the target panel with this page.
        renderHtml( html, text.toString() );
    }

    /**
     * Produces a side-by-side version of renderSingle: two five-column halves separated by a
     * sepcol cell, giving 5 * 2 + 1 = 11 columns per row. The row structure follows analysis1
     * alone. Category i and entry j of analysis2 are read at the same indexes, so the second run
     * needs at least as many categories and entries, in the same order.
     */
    private void renderComparison( HtmlPanel html, KeywordAnalysisRun analysis1, KeywordAnalysisRun analysis2 )
    {
        int i, j;
        ArrayList categories1;
        ArrayList categories2;
        KeywordCategory category1, category2;
        ArrayList entries1, entries2;
        StringBuffer text;
        // With no second run, the single-table layout is drawn instead, which happens when the
        // compare combo is empty.
        if ( analysis2 == null )
        {
            renderSingle( html, analysis1 );
            return;
        }

        text =
                new StringBuffer(
                        "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><style>body {font-family:Trebuchet MS, Verdana, Arial; width: 95%; font-size:13px;margin:0;padding:0;}\n"
                                + "table {margin:0;padding:0;width:100%;}\n"
                                + "h1 {font-size: 15px;}\n"
                                + "h2 {font-size: 15px;}\n"
                                + "td.cattablehead {font-weight: bold;}\n"
                                + "td {margin:0;padding:5px 5px;border-top:1px solid gray; font-size:13px;}\n"
                                + "td.catname {font-weight:bold; font-size:18px;border:0;}\n"
                                + "td.catscore {font-weight:bold; font-size:14px; color:black;border:0;}\n"
                                + "td.emptyrow {border:0;}\n"
                                + "td.sepcol {border:0; width: 5px;}\n"
                                + "div.maindiv {width:95%; margin:0 auto;}\n"
                                + "b.keyword {font-weight:bold;color:#95622e;font-size:14px;}\n"
                                + "b.item {white-space:nowrap;}\n"
                                + "b.item span {display:inline;font-weight:normal;}\n"
                                + "b.itemhide span {display:none;}\n"
                                + "span.selkeyword {color:#4E9B14;}\n"
                                + "span.website {color:#0400B2;}\n"
                                + "span.score {color:#7F0000;}\n"
                                + "span.points {color:#963E00;}\n"
                                + "center span.score, center span.points {font-size:16px;}\n"
                                + "td.value {font-weight:bold;}\n"
                                + "td.itemscore {font-weight:bold;}\n"
                                + "</style></head>\n<body><div class='maindiv'>" );

        text.append( "<table cellspacing=0 border=0>\n" );

        // The title row uses one five-column cell at 49% width for each run, with a 20-pixel
        // separator cell between them.
        text.append( "<tr><td colspan=" + columnHeaders.length + " width='49%'>" );

        text.append( "<h1><center>" );
        text.append( LocalizedStrings.format( AbstractApplication.getResourceBundle(),
                "opt.res", escapeHtml( analysis1.getKeyword() ), escapeHtml( analysis1.getUrl() ) ) );
        text.append( "</center></h1>\n" );

        text.append( "<h1><center>" );

        // The same 0-10 scaling as in renderSingle is applied to each run. For example, 30 of 60
        // gives 5.0 on the left and 45 of 60 gives 7.5 on the right.
        double avg1 = (double)analysis1.getScore() / analysis1.getMaxScore() * 10.0;

        text.append( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "opt.score",
                Integer.toString( analysis1.getScore() ), Integer.toString( analysis1.getMaxScore() ),
                ScoreFormat.formatter.format( avg1 ) ) );
        text.append( "</center></h1>\n" );
        text.append( "</td>" );

        text.append( "<td class='sepcol' width='20'>&nbsp;</td>" );

        text.append( "<td width='49%' colspan=" + columnHeaders.length + ">" );
        text.append( "<h1><center>" );
        text.append( LocalizedStrings.format( AbstractApplication.getResourceBundle(),
                "opt.res", escapeHtml( analysis2.getKeyword() ), escapeHtml( analysis2.getUrl() ) ) );
        text.append( "</center></h1>\n" );

        text.append( "<h1><center>" );

        double avg2 = (double)analysis2.getScore() / analysis2.getMaxScore() * 10.0;
        text.append( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "opt.score",
                Integer.toString( analysis2.getScore() ), Integer.toString( analysis2.getMaxScore() ),
                ScoreFormat.formatter.format( avg2 ) ) );
        text.append( "</center></h1>\n" );
        text.append( "</td></tr>" );

        categories1 = analysis1.getCategories();
        categories2 = analysis2.getCategories();
        for ( i = 0; i < categories1.size(); i++ )
        {
            // The spacer must cover both halves plus the separator: 5 * 2 + 1 = 11 columns.
            text.append( "<tr><td class='emptyrow' colspan=" + ( columnHeaders.length * 2 + 1 )
                    + ">&nbsp;</td></tr><tr>" );
            category1 = (KeywordCategory)categories1.get( i );
            // The right-hand category is taken by the same index, so it is assumed to be the same
            // category as on the left.
            category2 = (KeywordCategory)categories2.get( i );
            text.append( "<td colspan=2 class='catname' valign='bottom'>" )
                    .append( AbstractUserInterface.GetSimpleResource( category1.getName() ) ).append( "</td>" );

            text.append( "<td colspan=" + ( columnHeaders.length - 2 )
                    + " class='catscore' valign='bottom' align='right'>" );

            avg1 = (double)category1.getTotalWeight() / category1.getTotalCount() * 10.0;

            text.append( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "opt.score",
                    Integer.toString( category1.getTotalWeight() ), Integer.toString( category1.getTotalCount() ),
                    ScoreFormat.formatter.format( avg1 ) ) );

            text.append( "</td>" );

            text.append( "<td class='sepcol'>&nbsp;</td>" );

            text.append( "<td colspan='2' class='catname' valign='bottom'>" )
                    .append( AbstractUserInterface.GetSimpleResource( category2.getName() ) ).append( "</td>" );

            text.append( "<td colspan=" + ( columnHeaders.length - 2 )
                    + " class='catscore' valign='bottom' align='right'>" );

            avg2 = (double)category2.getTotalWeight() / category2.getTotalCount() * 10.0;

            text.append( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "opt.score",
                    Integer.toString( category2.getTotalWeight() ), Integer.toString( category2.getTotalCount() ),
                    ScoreFormat.formatter.format( avg2 ) ) );

            text.append( "</td>" );

            text.append( "</tr>\n<tr>" );
            // Widths are percentages, so each half adds up to 50%. With descriptions shown: 5 + 15
            // + 5 + 20 + 5 = 50. Without: 5 + 10 + 5 + 25 + 5 = 50. The advice column grows as the
            // description column shrinks.
            for ( j = 0; j < columnHeaders.length; j++ )
            {
                String cellWidth = "";
                if ( showDescCheckBox.isSelected() )
                {
                    if ( j == 0 )
                        cellWidth = "5%";
                    else if ( j == 1 )
                        cellWidth = "15%";
                    else if ( j == 2 )
                        cellWidth = "5%";
                    else if ( j == 3 )
                        cellWidth = "20%";
                    else
                        cellWidth = "5%";
                }
                else
                {
                    if ( j == 0 )
                        cellWidth = "5%";
                    else if ( j == 1 )
                        cellWidth = "10%";
                    else if ( j == 2 )
                        cellWidth = "5%";
                    else if ( j == 3 )
                        cellWidth = "25%";
                    else
                        cellWidth = "5%";
                }
                text.append( "<td class='cattablehead' width='" + cellWidth + "'" );
                if ( j == 2 )
                {
                    text.append( " align='right'" );
                }
                if ( j == columnHeaders.length - 1 )
                {
                    text.append( " align='center'" );
                }

                text.append( ">" ).append( columnHeaders[j] ).append( "</td>" );
            }
            text.append( "<td class='sepcol'>&nbsp;</td>" );
            // The right half repeats the same header row with the same widths, so the columns of
            // both halves line up.
            for ( j = 0; j < columnHeaders.length; j++ )
            {
                String cellWidth = "";
                if ( showDescCheckBox.isSelected() )
                {
                    if ( j == 0 )
                        cellWidth = "5%";
                    else if ( j == 1 )
                        cellWidth = "15%";
                    else if ( j == 2 )
                        cellWidth = "5%";
                    else if ( j == 3 )
                        cellWidth = "20%";
                    else
                        cellWidth = "5%";
                }
                else
                {
                    if ( j == 0 )
                        cellWidth = "5%";
                    else if ( j == 1 )
                        cellWidth = "10%";
                    else if ( j == 2 )
                        cellWidth = "5%";
                    else if ( j == 3 )
                        cellWidth = "25%";
                    else
                        cellWidth = "5%";
                }
                text.append( "<td class='cattablehead' width='" + cellWidth + "'" );
                if ( j == 2 )
                {
                    text.append( " align='right'" );
                }

                if ( j == columnHeaders.length - 1 )
                {
                    text.append( " align='center'" );
                }

                text.append( ">" ).append( columnHeaders[j] ).append( "</td>" );
            }
            text.append( "</tr>\n" );
            entries1 = category1.getEntries();
            entries2 = category2.getEntries();
            KeywordDetail detail1, detail2;
            for ( j = 0; j < entries1.size(); j++ )
            {
                detail1 = (KeywordDetail)entries1.get( j );
                detail2 = (KeywordDetail)entries2.get( j );

                // Whether the row is a heading is decided from the left entry only, and that
                // decision is applied to both halves of the row.
                boolean is_heading = detail1 instanceof KeywordHeading;

                text.append( "<tr>" );

                text.append( "<td align='center' valign='top'>" );
                if ( !is_heading )
                {
                    if ( detail1.isUpToDate() )
                        text.append( "<img src='"
                                + ClassLoader.getSystemResource( "com/evdevel/ui/images/up-to-date.png" )
                                + "'>" );
                    else
                        text.append( "<img src='"
                                + ClassLoader.getSystemResource( "com/evdevel/ui/images/upd-needed.png" )
                                + "'>" );
                }

                text.append( "</td><td valign='top'>" );
                if ( is_heading )
                {
                    text.append( "<b class='keyword'>" + escapeHtml( detail1.getValue() ) + "</b>" );
                }
                else
                {
                    text.append( "<b class='item'>"
                            + LocalizedStrings.format( AbstractApplication.getResourceBundle(), detail1
                                    .getKey() ) + "</b>" );

                    if ( showDescCheckBox.isSelected() )
                        text.append( "<br><span>"
                                + LocalizedStrings.format( AbstractApplication.getResourceBundle(), detail1
                                        .getDescriptionKey(), detail1.getArg() ) + "</span>" );

                }

                text.append( "</td><td valign='top' align='right' class='value'>" );
                if ( !is_heading )
                    text.append( escapeHtml( detail1.getValue() ) );
                text.append( "</td>" + "<td valign='top'>" );
                if ( !is_heading )
                {
                    text.append( LocalizedStrings.format( AbstractApplication.getResourceBundle(), detail1
                            .getAdviceKey(), detail1.getArg() ) );
                }

                text.append( "</td><td valign='top' align='center' class='itemscore'>" );

                if ( !is_heading )
                {
                    int max = detail1.getMaxScore();
                    int raw = (int)detail1.getScore();
                    text
                            .append( raw + "&nbsp;" + '/' + "&nbsp;" + max );
                }

                text.append( "</td>" );
                // Second Column
                text.append( "<td class='sepcol'>&nbsp;</td>" );
                // Fills the right half's five cells from detail2 using the same rules as the left
                // half.
                text.append( "<td align='center' valign='top'>" );
                if ( !is_heading )
                {
                    if ( detail2.isUpToDate() )
                        text.append( "<img src='"
                                + ClassLoader.getSystemResource( "com/evdevel/ui/images/up-to-date.png" )
                                + "'>" );
                    else
                        text.append( "<img src='"
                                + ClassLoader.getSystemResource( "com/evdevel/ui/images/upd-needed.png" )
                                + "'>" );
                }

                text.append( "</td><td valign='top'>" );
                if ( is_heading )
                {
                    text.append( "<b class='keyword'>" + escapeHtml( detail2.getValue() ) + "</b>" );
                }
                else
                {
                    text.append( "<b class='item'>"
                            + LocalizedStrings.format( AbstractApplication.getResourceBundle(), detail2
                                    .getKey() ) + "</b>" );

                    if ( showDescCheckBox.isSelected() )
                        text.append( "<br><span>"
                                + LocalizedStrings.format( AbstractApplication.getResourceBundle(), detail2
                                        .getDescriptionKey(), detail2.getArg() ) + "</span>" );

                }

                text.append( "</td><td valign='top' align='right' class='value'>" );
                if ( !is_heading )
                    text.append( escapeHtml( detail2.getValue() ) );
                text.append( "</td>" + "<td valign='top'>" );
                if ( !is_heading )
                {
                    text.append( LocalizedStrings.format( AbstractApplication.getResourceBundle(), detail2
                            .getAdviceKey(), detail2.getArg() ) );
                }

                text.append( "</td><td valign='top' align='center' class='itemscore'>" );

                if ( !is_heading )
                {
                    int max = detail2.getMaxScore();
                    int raw = (int)detail2.getScore();
                    text
                            .append( raw + "&nbsp;" + '/' + "&nbsp;" + max );
                }

                text.append( "</td>" );

                text.append( "</tr>\n" );
            }
        }
        text.append( "</table>" );
        text.append( "</div></body></html>" );

        renderHtml( html, text.toString() );
    }

    /**
     * Asks for an .html target. It then writes the page as UTF-8 after extractImages has rewritten
     * the icon src attributes, and copies each referenced icon into an images folder next to the
     * file through copyImage. Cancelling the chooser returns without writing anything. Any failure
     * while saving is logged at WARNING with the path, and no message is shown.
     */
    private void saveReport( String text )
    {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle( LocalizedStrings.format( AbstractApplication.getResourceBundle(), "emails.save" ) );
        fc.setCurrentDirectory( new File( "savechart.dir" ) );
        // Only the HTML filter is offered; the all-files choice is removed.
        fc.setAcceptAllFileFilterUsed( false );

        String webPageType =
                LocalizedStrings.format( AbstractApplication.getResourceBundle(), "header.html" );
        fc.addChoosableFileFilter( new ExtensionFileFilter( webPageType, ".html" ) );

        if ( fc.showSaveDialog( window ) != JFileChooser.APPROVE_OPTION )
            return;
        String full_path = fc.getSelectedFile().getPath();

        try
        {
            // Adds .html unless the name already ends with it; for example, "report" becomes
            // "report.html". endsWith is case-sensitive, so "report.HTML" becomes
            // "report.HTML.html".
            if ( !full_path.endsWith( ".html" ) )
                full_path += ".html";
            File f = new File( full_path );
            String dir_images = f.getParentFile().getPath() + File.separatorChar + "images" + File.separatorChar;
            FileOutputStream fos = new FileOutputStream( f );
            AbstractApplication.GetBrowserOpener().open( TextEscaper.toUrl( full_path ) );
            PrintWriter pw = new PrintWriter( new BufferedWriter( new OutputStreamWriter( fos, "UTF-8" ) ) );
            StringBuffer buf = new StringBuffer( text );

            // extractImages edits buf in place, so the text written next already contains the
            // relative images/ paths.
            ArrayList images = extractImages( buf );
            pw.write( buf.toString().toString() );
            pw.flush();
            pw.close();
            if ( images.size() > 0 )
            {
                for ( int i = 0; i < images.size(); i++ )
                {
                    // The destination keeps the file name from the last '/', for example
                    // "com/evdevel/ui/images/upd-needed.png" is copied to dir_images plus
                    // "/upd-needed.png".
                    copyImage( (String)images.get( i ), dir_images
                            + ( (String)images.get( i ) ).substring( ( (String)images.get( i ) )
                                    .lastIndexOf( '/' ) ) );
                }
            }
        }
        catch ( Exception ex )
        {
            AbstractApplication.log( Level.WARNING, LocalizedStrings.format( AbstractApplication
                    .getResourceBundle(), "unable.to.save.file", full_path ), ex );
        }
    }

    /**
     * Subclass hook for exporting icons. src is a path starting at com/evdevel/ui/images/, and
     * dest is the target file inside the images folder next to the saved report.
     */
    protected abstract void copyImage( String src, String dest );

    /**
     * Scans every <img tag and reads the double-quoted value after the next src. It records the
     * part from com/evdevel/ui/images/ onward, once for each distinct path, and replaces the
     * quoted value with images/ plus the file name. It returns an empty list for a null or empty
     * buffer. Searching for '"' assumes the serialized HTML uses double-quoted attributes.
     */
    private ArrayList extractImages( StringBuffer buf )
    {
        int index = 0;
        ArrayList imaArray = new ArrayList();
        if ( buf == null || buf.toString().equals( "" ) )
            return imaArray;
        String startImg = "<img";
        String findWord = "src";
        String ch = "\"";
        String imPath = "com/evdevel/ui/images/";
        String str;
        int finishP;
        while ( index != -1 )
        {
            index = buf.indexOf( startImg, index );
            if ( index != -1 )
            {
                // move to the first character after the opening quote of the src attribute
                index = buf.indexOf( ch, buf.indexOf( findWord, index ) );
                index++;
                finishP = buf.indexOf( ch, index );
                str = buf.substring( index, finishP );
                // Only paths containing com/evdevel/ui/images/ are handled; for any other img src,
                // indexOf returns -1 and substring throws, which aborts the whole save through the
                // catch in saveReport.
                String strImage = str.substring( str.indexOf( imPath ), str.length() );
                if ( !imaArray.contains( strImage ) )
                    imaArray.add( strImage );
                // The src is rewritten to a path relative to the saved file, for example
                // ".../com/evdevel/ui/images/up-to-date.png" becomes "images/up-to-date.png",
                // matching the folder copyImage writes to.
                String after = "images" + strImage.substring( strImage.lastIndexOf( '/' ) );
                // Only the characters between the quotes are replaced. The next search for "<img"
                // starts inside the shortened value, which contains no "<img", so each tag is
                // handled once and the loop ends when indexOf returns -1.
                buf.replace( index, finishP, after );
            }
        }
        return imaArray;
    }

    /**
     * Exports what the Analyze tab currently shows by reading the rendered document back as inner
     * HTML. The saved page therefore reflects the last render, including the show-descriptions
     * setting at that time. It returns without doing anything when the panel has no root node.
     */
    public void saveAnalysis()
    {
        /* Save the analyze report. */
        if ( analysisHtml == null )
            return;
        NodeImpl html_body = analysisHtml.getRootNode();
        if ( html_body == null )
            return;
        String analysisText = html_body.getInnerHTML();
        saveReport( analysisText );
    }

    /**
     * Works like saveAnalysis, but for the History tab's last rendered chart.
     */
    public void saveChart()
    {
        /* Save the History report. */
        if ( chartHtml == null )
            return;
        NodeImpl html_body = chartHtml.getRootNode();
        if ( html_body == null )
            return;
        String chartText = html_body.getInnerHTML();
        saveReport( chartText );
    }

    /**
     * Checks the trimmed input on the calling thread and saves the URL, compare URL and keyword as
     * project preferences. It then downloads and scores on a new thread while a PleaseWait dialog
     * is shown. Each successful run is stored through AnalysisSaver and inserted at the top of
     * both history combos. A failed run is logged or printed and leaves its result null.
     */
    public void startAnalysis()
    {
        boolean compare_error = false;

        // Compare mode requires all three fields; single mode requires the URL and the keyword.
        // For example, a keyword of "   " trims to length 0 and counts as missing.
        if ( compareUrls )
        {
            if ( urlField.getText().trim().length() == 0 || compareUrlField.getText().trim().length() == 0 ||
                    keywordField.getText().trim().length() == 0 )
            {
                compare_error = true;
            }
        }
        else
        {
            if ( urlField.getText().trim().length() == 0 || keywordField.getText().trim().length() == 0 )
                compare_error = true;
        }

        // The warning text depends on the mode, and nothing is saved or started when input is
        // missing.
        if ( compare_error )
        {
            if ( compareUrls )
            {
                JOptionPane.showMessageDialog( window, AbstractUserInterface
                        .GetSimpleResource( "wa.compare.warn" ) );
            }
            else
            {
                JOptionPane.showMessageDialog( window, AbstractUserInterface
                        .GetSimpleResource( "wa.single.warn" ) );
            }
            return;
        }

        AbstractApplication.GetCurrentProject().GetProjectStorage().savePreference( LAST_URL_KEY,
                urlField.getText().trim() );
        // The compare URL preference is saved in single mode too, so the field keeps whatever text
        // it held.
        AbstractApplication.GetCurrentProject().GetProjectStorage().savePreference( LAST_COMPARE_URL_KEY,
                compareUrlField.getText().trim() );
        AbstractApplication.GetCurrentProject().GetProjectStorage().savePreference( LAST_KEYWORD_KEY,
                keywordField.getText().trim() );

        // Exactly one of these two is non-null, matching the window's concrete type, and
        // PleaseWait receives both.
        JFrame waitForFrame = null;
        JDialog waitForDialog = null;
        if ( window instanceof JFrame )
        {
            waitForFrame = (JFrame)window;
        }
        else
        {
            waitForDialog = (JDialog)window;
        }

        final PleaseWait waitDialog =
                new PleaseWait( waitForDialog, waitForFrame, AbstractUserInterface
                        .GetSimpleResource( "reg.send.wait" ), false, true );
        new Thread()
        {
            @Override
            public void run()
            {

                // compareUrls is read when the thread runs. The first URL is analyzed and saved
                // first, then the second URL, each inside its own try.
                if ( compareUrls )
                {

                    String url = urlField.getText().trim();
                    String keyword = keywordField.getText().trim();

                    // download main site
                    SiteDownloader download = new SiteDownloader( -1, url, false );

                    // Cleared before the download so that, if the run below fails, onTabChanged
                    // has no stale result to redraw.
                    analysisResult = null;

                    download.download( null );
                    try
                    {
                        // The domain rank is narrowed with a byte cast, which wraps values outside
                        // -128..127; for example, 200 becomes -56. The downloaded file from
                        // SiteDownloader is passed in for scoring.
                        analysisResult =
                                new KeywordAnalysisRun( keyword, url, AbstractApplication.GetDefaultProxySettings(),
                                        (byte)download.getDomainRank(), download.getDownloadedFile(),
                                        AbstractApplication.getLogBridge(), AbstractApplication.getResourceBundle(), userName,
                                        userEmail );

                        AnalysisSaver saver = new AnalysisSaver();
                        saver.setAnalysis( analysisResult );
                        AbstractProject.updateDatabase( project.GetProjectStorage().getDatabase(), saver );

                        // The run is added to the combos only after it has been saved, so a save
                        // failure skips the history entry.
                        addResult( analysisResult );
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace();
                    }

                    // download compare site
                    String url2 = compareUrlField.getText().trim();
                    download = new SiteDownloader( -1, url2, false );
                    // Cleared for the same reason as analysisResult: a failed second run must not
                    // leave a stale comparison behind.
                    compareResult = null;
                    download.download( null );
                    try
                    {
                        compareResult =
                                new KeywordAnalysisRun( keyword, url2, AbstractApplication.GetDefaultProxySettings(),
                                        (byte)download.getDomainRank(), download.getDownloadedFile(),
                                        AbstractApplication.getLogBridge(), AbstractApplication.getResourceBundle(), userName,
                                        userEmail );

                        AnalysisSaver saver = new AnalysisSaver();
                        saver.setAnalysis( compareResult );
                        AbstractProject.updateDatabase( project.GetProjectStorage().getDatabase(), saver );

                        addResult( compareResult );
                    }
                    catch ( Exception e )
                    {
                        AbstractApplication.log( Level.INFO, "Could not analyze url " + url2, e );
                    }

                    // If either run failed, the Analyze panel is not redrawn here. Switching back
                    // to tab 0 later shows a single table when only analysisResult exists.
                    if ( analysisResult != null && compareResult != null )
                    {
                        renderComparison( analysisHtml, analysisResult, compareResult );
                    }
                }
                else
                {
                    String url = urlField.getText().trim();
                    String keyword = keywordField.getText().trim();

                    SiteDownloader download = new SiteDownloader( -1, url, false );
                    download.download( null );

                    // Single mode clears both results, which makes onTabChanged render a single
                    // table for this run.
                    analysisResult = null;
                    compareResult = null;
                    try
                    {
                        analysisResult =
                                new KeywordAnalysisRun( keyword, url, AbstractApplication.GetDefaultProxySettings(),
                                        (byte)download.getDomainRank(), download.getDownloadedFile(),
                                        AbstractApplication.getLogBridge(), AbstractApplication.getResourceBundle(), userName,
                                        userEmail );

                        // In this branch the table is rendered before saving, so a failed save
                        // still leaves the result on screen, but the run is not added to the
                        // combos.
                        renderSingle( analysisHtml, analysisResult );

                        AnalysisSaver saver = new AnalysisSaver();
                        saver.setAnalysis( analysisResult );
                        AbstractProject.updateDatabase( project.GetProjectStorage().getDatabase(), saver );

                        addResult( analysisResult );
                    }
                    catch ( Exception e )
                    {
                        AbstractApplication.log( Level.INFO, "Could not analyze url " + url, e );
                    }
                }

                // Runs after either branch whatever the outcome: the wait dialog closes and Export
                // becomes available.
                waitDialog.close();
                exportButton.setEnabled( true );
            }
        }.start();
        waitDialog.showHidingParent();
    }

    /**
     * Each call creates a fresh user-agent context and renderer context and replaces the panel's
     * whole document. The rendering hints go to the Graphics returned by getGraphics, which is
     * null while the panel is not displayable, hence the check.
     */
    private void renderHtml( HtmlPanel html, String text )
    {
        SimpleUserAgentContext myucontext = new SimpleUserAgentContext();
        SimpleHtmlRendererContext htmlContext = new SimpleHtmlRendererContext( html, myucontext );
        html.setHtml( text, null /*url*/, htmlContext );

        Graphics2D g2 = (Graphics2D)html.getGraphics();
        if ( g2 != null )
        {
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g2.setRenderingHint( RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE );
        }

    }

    /**
     * Replaces the five HTML-significant characters with entities. For example, a<b & 'c' becomes
     * a&lt;b &amp; &#39;c&#39;. String.valueOf turns a null argument into the text "null", so a
     * null value prints as that word.
     */
    private static String escapeHtml( Object value )
    {
        String s = String.valueOf( value );
        StringBuffer out = new StringBuffer( s.length() );
        for ( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            switch ( c )
            {
                case '&': out.append( "&amp;" ); break;
                case '<': out.append( "&lt;" ); break;
                case '>': out.append( "&gt;" ); break;
                case '"': out.append( "&quot;" ); break;
                case '\'': out.append( "&#39;" ); break;
                default: out.append( c ); break;
            }
        }
        return out.toString();
    }

    /**
     * Returns true only when some instance has been shown and its window is still visible. It
     * returns false before the first show.
     */
    public static boolean isOpen()
    {
        return activeWindow != null && activeWindow.isVisible();
    }

    /**
     * Only requests focus for the last shown window and does not change its visibility. It does
     * nothing before any window has been shown.
     */
    public static void bringToFront()
    {
        if ( activeWindow == null )
            return;

        activeWindow.requestFocus();
    }

    /**
     * Index 0 is Analyze, 1 is History and 2 is the overview. Changing the selection fires
     * onTabChanged, so tabs 0 and 1 are redrawn from stored state.
     */
    public void selectTab( int index )
    {
        if ( tabs == null )
            return;
        tabs.setSelectedIndex( index );
    }

    /**
     * Hides the last shown window without disposing of it. activeWindow keeps its reference, so
     * isOpen returns false until the window is shown again.
     */
    public static void closeWindow()
    {
        if ( activeWindow == null )
            return;

        activeWindow.setVisible( false );
    }
}
