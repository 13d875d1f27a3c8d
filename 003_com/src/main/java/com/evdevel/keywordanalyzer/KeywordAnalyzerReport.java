/*
 * Builds a Swing panel that compares keyword-phrase analyses of two web pages, or of one page
 * against a local file, and counts changed phrases per URL in an overview. Two tree input panels
 * pick websites or URLs. Input listeners are chained from the primary tree to the secondary tree
 * and on to the compare and overview output panels. Both output panels are queued with addAction
 * and return early unless the view combo shows their view. Density limits, word limits and
 * comparison criteria live in static fields: initialize reads them from project storage,
 * onDeactivate writes them back, and getters read application storage instead when project
 * settings are off. Analyses and imports run behind a progress panel that disables the controls
 * until onComplete restores them and reloads the compare view.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.data.InputValues;
import com.evdevel.event.ChangeFlags;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.event.InputChangedListener;
import com.evdevel.keywordanalyzer.wayback.WayBackInTimeMachineProgress;
import com.evdevel.keywordanalyzer.wayback.WayBackProgressCallback;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractUITreeInputPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AdditionalWebsitesManager;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.GenericHeaderRenderer;
import com.evdevel.ui.InputTreeNode;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.UiUtils;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.ui.util.VerticalScrollablePanel;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.ReportHtmlHelper;
import com.evdevel.util.SimpleFilterPane;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.TextEscaper;
import com.evdevel.util.keywordanalyzer.PageAnalyzer;
import com.evdevel.util.keywordanalyzer.ScoreFormat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

/**
 * Implementation of Keyword Analysis panel in the main window.
 */
public class KeywordAnalyzerReport extends AbstractSettingsPanel implements AnalysisCallback {
	/**
	 * Cleared by initialize while it restores the stored view index, so ViewSwitchListener swaps
	 * the visible panel without queuing a reload. It is true at every other time, so a user choice
	 * in the view combo also loads the new view.
	 */
	private boolean viewChangesEnabled = false;
	private JPanel toolbarPanel;
	/**
	 * Holds whichever output view is current, the compare content panel or the overview display
	 * panel; ViewSwitchListener empties it and adds the other one.
	 */
	private JPanel viewHolder = new JPanel(new BorderLayout());
	/**
	 * South slot of the main panel where showProgress places the running progress panel;
	 * hideProgress empties it again.
	 */
	private JPanel progressHolder = new JPanel(new BorderLayout());
	private LinkList contextHelp;
	
	private static final String LAST_VIEW_KEY = "Kw.Analysis.Last.View";
	private static final String LAST_OVERVIEW_MODE_KEY = "Kw.Analysis.Last.Overview.Mode";
	/**
	 * Input-related change flags received while the panel was inactive. onActivate replays them
	 * and then clears the field. A later event replaces an earlier one; they are not merged.
	 */
	private ChangeFlags pendingEvent;
	private JPanel legendHolder;
	private JPanel legendPanel;
	
	/** The input panels in the main fragment. */
	private InputPanel primaryInput, secondaryInput;
	private JSplitPane mainSplitter;
	private DiffOutputPanel diffPanel;
	private OverviewOutputPanel overviewPanel;
	/**
	 * Websites last returned by the project when an input tree reloaded. Both input panels
	 * overwrite this one shared field. startUpdate, startWayBackImport and getNewWebsites read it,
	 * so they see whichever tree reloaded last.
	 */
	private Website[] websites;
	
	private SimpleFilterPane filterPane;
	private AbstractClearFiltersButton clearFiltersButton;
	private PausableCombo displayCombo;
	private WordCountFilter wordCountFilter;
	private JButton editKeywordsButton;
	private static WayBackProgressCallback activeAnalysis; // != null while an analysis is running
	/**
	 * Static so callers without an instance can stop the single running analysis or import; it
	 * does nothing when none is running.
	 */
	public static void cancelAnalysis() {
		if ( activeAnalysis != null )
			activeAnalysis.Cancel();
	}
	
	/** Maximum density. Densities above it are displayed in red */
    private static double maxDensity;
    /** Minimum density. Densities below it are displayed with the default color */
    private static double minDensity;
    /** Minimum number of letters allowed in a phrase. Phrases shorter than that must not be displayed */
    private static int minLetters;    
    /** TheWaybackInTimeMachine.Since setting. <br>0 means all time, <0 means N months before, >0 means N Years before */
    private static int waybackSince; 
    /** Local maximum words in phrase */
	private static int maxWordsInPhrase;
    /** True when the project's settings are used. False for default settings. The default value is true */
    private static boolean useProjectSettings = true;
    /**
     * Project-level switch for the suggestion titles in the info rows. DiffOutputPanel.loadLayout
     * loads it from project storage, not initialize, and saveLayout writes it back.
     */
    private static boolean showSuggestions;
    private static boolean useDensity;	// whether to use density in comparison
    private static boolean useOccurrences;	// whether to use occurences in comparison
    private static boolean useProeminence;	// whether to use proeminence in comparison
    
    /** True when the input tree that triggered the last reload is the primary one */
    private boolean primarySelected;
	/**
	 * Created in createOptionsPanel. setControlsEnabled uses them without null checks, so progress
	 * can only be shown once the options panel has been built.
	 */
	private JMenuItem updateMenuItem, updateSelectedItem, importSelectedItem, importItem;
	private JButton updateButton;
	private JButton updateArrowButton;
	/**
	 * Index 0 is the compare view and index 1 the overview. The settings table, ViewSwitchListener
	 * and both showResults methods all rely on this order.
	 */
	private JComboBox viewCombo;

	/**
	 * Header texts for every phrase table. The blank first column holds only the selection cursor
	 * icon drawn by CellRenderer and is pinned to 16 pixels wide wherever widths are set.
	 */
	public static final String [] columnNames = new String[] {
		" ", LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.phrase"), 
		LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.occ"), 
		LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.density"), 
		LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.proeminence")
	};

	/**
	 * Project storage key for the compare view's vertical divider between the info columns and the
	 * phrase tabs; loadLayout falls back to 30% when it is missing.
	 */
	private static final String VERTICAL_SPLITTER_POS_KEY = "KeywordAnalyzer.VerticalSplitterPos";
	/**
	 * Project storage key for the divider between the primary and secondary input trees.
	 * initialize reads -1 when it is absent and then centres the divider.
	 */
	private static final String INPUT_SPLITTER_POS_KEY = "KeywordAnalyzer.InputSplitterPos";
	
    // saving the default settings
    public static final double DEFAULT_MAX_DENSITY = 10.0;
    /**
     * The limits are percentages. A phrase whose density fraction is 0.07 shows as 7.00 and, with
     * these defaults, lies between 5 and 10, so CellRenderer draws it in the optimal colour.
     */
    public static final double DEFAULT_MIN_DENSITY = 5.0;
    /**
     * Formats density percentages with two decimals for the table cells and the CSV export. For
     * example, a fraction of 0.0456 is multiplied by 100 and shown as 4.56.
     */
    public static final NumberFormat DENSITY_FORMAT = new DecimalFormat("0.00");
    
    // saving the setting keys
    public static final String MAX_DENSITY_KEY = "MaximumDensity";
    public static final String MIN_DENSITY_KEY = "MinimumDensity";
    public static final String MIN_LETTERS_KEY = "MinimumLetters";
    public static final String WAYBACK_SINCE_KEY = "WayBackInTimeMachine.Since";
    public static final String MAX_WORDS_KEY = "KeywordAnalyzer.MaxWordsInPhrase";
    public static final String USE_PROJECT_SETTINGS_KEY = "KeywordAnalyzer.UseProjectSettings";
    public static final String USE_DENSITY_KEY = "Use.Density";
    public static final String USE_OCCURRENCES_KEY = "Use.Occurences";
    public static final String USE_PROEMINENCE_KEY = "Use.Proeminence";

	public static final Color CHANGED_BACKGROUND = new Color(251, 255, 180); // orange-ish
	public static final Color ADDED_BACKGROUND = new Color(207, 233, 255); // blue-ish
	public static final Color REMOVED_BACKGROUND = new Color(255, 205, 205); // red-ish
	/**
	 * Foreground for densities above the maximum limit. OPTIMAL_COLOR marks densities from the
	 * minimum up to and including the maximum; lower ones keep the table's default colour.
	 */
	private static final Color TOO_MUCH_COLOR = Color.RED.darker();
	private static final Color OPTIMAL_COLOR = Color.GREEN.darker();
	
    /** the settings key for showing the suggestions. Default value is true (show suggestions) */
    public static final String SHOW_SUGGESTIONS_KEY = "KeywordAnalyzer.ShowSuggestions";
    
	/** Keywords typed by the user by editing the Keywords file */
	private Vector keywords = new Vector();
	/**
	 * True means a phrase must equal a keyword, ignoring case. False means containing a keyword is
	 * enough. setKeywords saves it together with the list.
	 */
	private boolean exactMatch;
	/** Keyword list key in the project db  */
	private static final String KEYWORD_LIST_KEY = "KeywordAnalysis.KeywordList";
	private static final String KEYWORD_EXACT_MATCH_KEY = "KeywordAnalysis.KeywordList.ExactMatch";

	/**
	 * Tab indices into TAB_TITLES and into every per-tab array of AnalyzerTabs. The overview's
	 * section combo lists the same titles in the same order, so an index means the same section
	 * everywhere.
	 */
	private static final int TAB_BODY = 0;
	private static final int TAB_TITLE = 1;
	private static final int TAB_LINK = 2;
	private static final int TAB_ALT = 3;
	private static final int TAB_META_KEYWORDS = 4;
	private static final int TAB_META_DESCRIPTION = 5;
	private static final int TAB_HEADINGS = 6;
	private static final String[] TAB_TITLES = {
		LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.tab.body"),
		LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.tab.title"),
		LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.tab.link"),
		LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.tab.alt"),
		LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.mkeywords"),
		LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.mdesc"),
		LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "headings")
	};
	
	/**
	 * Application storage key for the folder the local-file chooser opened last; the home folder
	 * is used when it is missing.
	 */
	private static final String LOCAL_FOLDER_PATH_KEY = "KW.Analysis.LocalFolder.LastPath";
	
	/**
	 * Keys of the table exchanged by getSettingsTable and setSettingsTable. Every value is stored
	 * as a string and parsed back with Integer.parseInt where it is numeric.
	 */
	public static final String VIEW_INDEX_KEY = "switch view index";
    public static final String FILTER_TEXT_KEY = "filter component text";
	public static final String CONTENT_FILTER_INDEX_KEY = "content filter index";
    public static final String WORDS_FILTER_INDEX_KEY = "words filter index";
    public static final String ANALYZER_TABS_INDEX_KEY = "analyzer tabs index";
    public static final String OVERVIEW_DISPLAY_INDEX_KEY = "overview display index";

	/**
	 * Creates the <code>Panel</code> with the keyword analysis interface.
	 * 
	 * @param newProject
	 *         the project used by the application.
	 */
	public KeywordAnalyzerReport(AbstractProject newProject, int newInterface) {
		super(newProject, newInterface);
		// Registers for project events before any child panel exists; the handlers below only run
		// once the panel is in use.
		getProject().addProjectListener(this);

        primaryInput = new InputPanel(this, true);
        secondaryInput = new InputPanel(this, false);
        diffPanel = new DiffOutputPanel(this);
        overviewPanel = new OverviewOutputPanel(this);
        
        // Wiring: primaryInput notifies secondaryInput and overviewPanel, and secondaryInput
        // notifies diffPanel and overviewPanel. A primary reload can therefore cascade down to
        // both outputs through the secondary tree.
        primaryInput.addInputListener(secondaryInput);
        secondaryInput.addInputListener(diffPanel);
        secondaryInput.addInputListener(overviewPanel);
        primaryInput.addInputListener(overviewPanel);
        
        mainSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        mainSplitter.setBorder(BorderFactory.createEmptyBorder());

        // Resets every compare filter at once: display mode back to the analysis view, an empty
        // text filter and the word-count filter back to the index initialize also uses. It then
        // refilters once.
        clearFiltersButton = new AbstractClearFiltersButton(AbstractApplication.GetResourceBundle()) {
            @Override
            public void ClearFilters() {
                displayCombo.setSelectedIndex(0);
                filterPane.SetFilterText("");
                wordCountFilter.SetSelectedIndex(-100);
                diffPanel.refreshFilters();
            }            
        };
        
        // Any change of the typed text refilters both compare sides; matchesTextFilter does the
        // actual case-insensitive substring test.
        filterPane = new SimpleFilterPane(AbstractApplication.GetResourceBundle()) {
            @Override
            public void FilterData() {
                diffPanel.refreshFilters();
            }
        };
        
        // PerformSelection enables only the controls that apply to the chosen mode: word count for
        // mode 0, the text filter for modes 0 and 1, and the keyword editor for mode 2 (keyword
        // list). It then refilters.
        displayCombo = new PausableCombo() {
        	@Override
        	public void PerformSelection() {
        		wordCountFilter.setEnabled( displayCombo.getSelectedIndex() == 0 );
        		filterPane.setEnabled( displayCombo.getSelectedIndex() != 2 );
        		editKeywordsButton.setEnabled( displayCombo.getSelectedIndex() == 2 );
        		
        		diffPanel.refreshFilters();
        	}
        };
        // Paused while items are added, because adding the first item selects it. PerformSelection
        // would then touch wordCountFilter and editKeywordsButton, which are only created further
        // down.
        displayCombo.Pause();
        displayCombo.addItem( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis" ));
        displayCombo.addItem( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.orig" ));
        displayCombo.addItem( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "filter.by.key.list" ));
        displayCombo.Resume();
        
        // Enabled only in keyword-list mode; opens the modal EditKeywords dialog, whose OK button
        // stores the list and refilters.
        editKeywordsButton = new JButton( ResourceIcons.iconKeyword );
        editKeywordsButton.setFocusable( false );
        editKeywordsButton.setMargin( new Insets( 2, 2, 2, 2 ));
        editKeywordsButton.setToolTipText( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "edit.key.list" ));
        editKeywordsButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
        	new EditKeywords().setVisible(true);
        }});
        	
        wordCountFilter = new WordCountFilter(true) {
            @Override
            public void RefreshAfterFilterSelection() {
            	diffPanel.refreshFilters();
            }
        };

        // Created empty here; DiffOutputPanel.getContentPanel later adds the legend to it.
        legendHolder = new JPanel(new BorderLayout());        
    }

	/**
	 * Scaling has no effect on this panel.
	 */
	@Override
	public void setScale(double newScaleFactor) {
	}

	/**
	 * A refresh is handled as an input change, so handleLoadedEvent reloads the primary tree and,
	 * through the listener chain, everything after it.
	 */
	@Override
	public void refresh() {
		handleLoadedEvent(new ChangeFlags(ChangeFlags.REFRESH));
	}

	/**
	 * The tool and footer areas stay empty; the toolbar and output area are built in
	 * createOptionsPanel.
	 */
	@Override
	protected JPanel createToolPanel() {
        return new JPanel();
    }
	@Override
	protected JPanel createFooterPanel() {
        return new JPanel();
    }

	/**
	 * Stacks the primary tree above the secondary one in mainSplitter, each under a header that
	 * carries the edit-websites control. Only the secondary header also gets the local-file
	 * button, so a local file always replaces the right-hand side.
	 */
	@Override
	protected JPanel createMainPanel() {
        JPanel leftPanel = new JPanel( new BorderLayout() );
        leftPanel.add( primaryInput.createPanelWithImage( ResourceIcons.imageDomains ), BorderLayout.CENTER );
        
        JLabel tempLabel = new JLabel(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.domains1"));
        tempLabel.setIcon(ResourceIcons.iconDomain);
        tempLabel.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
                BorderFactory.createEmptyBorder(3, 5, 3, 3)));
        JPanel temp1 = new JPanel(new BorderLayout());
        temp1.add(tempLabel, BorderLayout.CENTER);
        JPanel temp2 = new JPanel(new GridLayout(1, 1));
        temp2.add(getProject().GetEditWebsites());
        temp1.add(temp2, BorderLayout.EAST);
        leftPanel.add(temp1, BorderLayout.NORTH);

        JPanel rightPanel = new JPanel( new BorderLayout() );
        
        JLabel tempLabel2 = new JLabel(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.domains2"));
        tempLabel2.setIcon(ResourceIcons.iconDomain);
        tempLabel2.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
                BorderFactory.createEmptyBorder(3, 5, 3, 3)));
        temp1 = new JPanel(new BorderLayout());
        temp1.add(tempLabel2, BorderLayout.CENTER);
        temp2 = new JPanel(new GridLayout(1, 1));
        temp2.add(createFileButton());
        temp2.add(getProject().GetEditWebsites());
        temp1.add(temp2, BorderLayout.EAST);
        rightPanel.add( secondaryInput.createPanelWithImage( ResourceIcons.imageDomains ), BorderLayout.CENTER );
        rightPanel.add(temp1, BorderLayout.NORTH);
        
        mainSplitter.setTopComponent( leftPanel );
        mainSplitter.setBottomComponent( rightPanel );
        mainSplitter.setDividerLocation(mainSplitter.getDividerLocation());
        
        JPanel keywordPanel = new JPanel( new BorderLayout() );
        keywordPanel.add( mainSplitter, BorderLayout.CENTER );
        
        return keywordPanel;
    }
	
	/**
	 * Builds the popup item that analyzes only the websites or URLs selected in the two trees,
	 * merged by getSelectedWebsites.
	 */
	public JMenuItem createUpdateSelectedItem() {
        JMenuItem updateSelectedItem = new JMenuItem(LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.updsel" ), ResourceIcons.iconPlay16);
        updateSelectedItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                startUpdateSelected();
            }
        });
        updateSelectedItem.setToolTipText(LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.updsel" ));
        
        return updateSelectedItem;
	}
	/**
	 * Builds the popup item that imports archived snapshots for the current tree selections; the
	 * license and folder checks run when it is used.
	 */
	public JMenuItem createImportSelectedItem() {
        JMenuItem importSelectedItem = new JMenuItem(LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.wbtm.import.selected" ), ResourceIcons.iconImportWbtm);
        importSelectedItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	startWayBackImportSelected();  
            }
        });
        importSelectedItem.setToolTipText(LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.wbtm.import.selected" ));
        
        return importSelectedItem;
	}
	
	private void showSetupDialog() {
		new SetupDialog().setVisible(true);
    }
	
	/**
	 * Creates the keyword analysis folder if it is missing, then reports whether it exists and is
	 * writable. Any exception, for example from a security manager, counts as not writable.
	 */
	private boolean isKeywordFolderWritable() {
		try {
			File dir = new File(AbstractProject.getKeywordAnalysisFolder());
			if ( !dir.exists() ) {
				dir.mkdirs();
			}
			if ( !dir.exists() ) {
				// cannot create the directory
				return false;
			}
			else {
				return dir.canWrite();
			}
		}
		catch (Throwable e) {
			return false;
		}
	}
	
	/**
	 * Returns true only when the folder is usable. Otherwise it warns the user and offers the
	 * options dialog to pick another folder. It returns false either way, so the caller stops
	 * before starting anything.
	 */
	private boolean checkKeywordFolder() {
		if ( !isKeywordFolderWritable() ) {
			int response = JOptionPane.showConfirmDialog(
					AbstractUserInterface.GetMainFrame(),
					LocalizedStrings.format(AbstractApplication.GetResourceBundle(), "cannot.create.kwdf", LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "mf.title"), AbstractProject.getKeywordAnalysisFolder()),
					LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "warning"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE);
			
			if ( response == JOptionPane.YES_OPTION ) getProject().DisplayKeywordAnalysisOptions();
			
			return false;
		}
		
		return true;
	}

	/**
	 * Analyzes every website of the last tree reload. Order matters: activeAnalysis is set before
	 * the progress shows so cancelAnalysis and isAnalysisRunning see it, showProgress disables the
	 * controls, analysis mode begins, and only then does Analyze start. onComplete undoes these
	 * steps.
	 */
	private void startUpdate() {
		if ( !checkKeywordFolder() ) return;
		
		Website[] websites = this.websites;
		
		// A null or empty list returns before any progress or analysis mode has started, so there
		// is nothing to undo.
		if ( websites == null || websites.length == 0 ) {
			// nothing to analyze
			return;
		}
		
		KeywordAnalyzerProgress progress = new KeywordAnalyzerProgress(getProject(), this);
		activeAnalysis = progress;
		showProgress(progress);
		getProject().beginAnalysisMode();
		// start the computation
		progress.Analyze(websites);
    }
	
	/**
	 * Same sequence as startUpdate, but over the merged selections of both trees from
	 * getSelectedWebsites instead of every loaded website.
	 */
	public void startUpdateSelected() {
		if ( !checkKeywordFolder() ) return;
		
		Website[] websites = this.getSelectedWebsites();
		
		if ( websites == null || websites.length == 0 ) {
			// nothing to analyze
			return;
		}
		
		KeywordAnalyzerProgress progress = new KeywordAnalyzerProgress(getProject(), this);
		activeAnalysis = progress;
		showProgress(progress);
		getProject().beginAnalysisMode();
		// start the computation
		progress.Analyze(websites);
    }
	
	/**
	 * Imports archived snapshots for the selected websites, starting from the since setting
	 * converted into a julian day. It returns early without an enterprise license or a writable
	 * folder.
	 */
	public void startWayBackImportSelected() { // import from The Way Back Time Machine
		if ( !getProject().HasEnterpriseLicense(true) ) return;
		if ( !checkKeywordFolder() ) return;
		Website[] websites = this.getSelectedWebsites();
        
        if ( websites == null || websites.length == 0 ) {
            // nothing to analyze
            return;
        }
        
        // A since setting of 0 becomes julian day 0, which is how getWayBackSinceJulianDay encodes
        // the whole timeline.
        WayBackInTimeMachineProgress progress = new WayBackInTimeMachineProgress( this, getWayBackSinceJulianDay() );
        activeAnalysis = progress;
        showProgress(progress);
        getProject().beginAnalysisMode();
        // start the computation
        progress.Analyze(websites);
	}

	/**
	 * Like startWayBackImportSelected, but over every website of the last tree reload.
	 */
	public void startWayBackImport() { // import from The Way Back Time Machine
		if ( !getProject().HasEnterpriseLicense(true) ) return;
		if ( !checkKeywordFolder() ) return;
		
		Website[] websites = this.websites;
        
        if ( websites == null || websites.length == 0 ) {
            // nothing to analyze
            return;
        }
        
        WayBackInTimeMachineProgress progress = new WayBackInTimeMachineProgress( this, getWayBackSinceJulianDay() );
        activeAnalysis = progress;
        showProgress(progress);
        getProject().beginAnalysisMode();
        // start the computation
        progress.Analyze(websites);
    }

    /**
     * Disables everything that could start another run or change the compared pages, then swaps
     * the given panel into the progress slot and revalidates so it appears.
     */
    public void showProgress(JPanel progressPanel) {
    	setControlsEnabled(false);
    	
    	progressHolder.removeAll();
        progressHolder.add(progressPanel, BorderLayout.CENTER);
        progressHolder.revalidate();
    }

    /**
     * Empties the progress slot and re-enables the controls that showProgress disabled.
     */
    public void hideProgress() {
    	progressHolder.removeAll();
    	setControlsEnabled(true);
    }
    
    /**
     * Toggles the update and import items, the update button, both trees and both date combos
     * together, so none of them can be used while an analysis runs.
     */
    public void setControlsEnabled(boolean newEnabled) {
    	updateMenuItem.setEnabled( newEnabled );
    	updateSelectedItem.setEnabled( newEnabled );
    	updateButton.setEnabled( newEnabled );
    	importItem.setEnabled( newEnabled );
    	importSelectedItem.setEnabled( newEnabled );
    	
    	primaryInput.getTree().setEnabled( newEnabled );
    	secondaryInput.getTree().setEnabled( newEnabled );
    	diffPanel.leftDates.setEnabled( newEnabled );
    	diffPanel.rightDates.setEnabled( newEnabled );
    }
    
    /**
     * Merges the Websites in the input trees so that only one Website (with all its childrens) is analyzed.   
     */
    private Website[] getSelectedWebsites() {
    	// Each tree gives null, a whole selected website, or a new website holding only the
    	// selected URL. Merging by id turns two URLs of one website into one website. Example:
    	// primary /a and secondary /b, both on id 5, give one website id 5 with URLs [/a, /b].
    	Website w1 = primaryInput.getSelectedWebsite();
    	Website w2 = secondaryInput.getSelectedWebsite();
    	
    	ArrayList list = new ArrayList();
    	
    	mergeWebsite( list, w1 );
    	mergeWebsite( list, w2 );
    	
    	// Copies the raw list into a typed array; the result is empty, not null, when neither tree
    	// has a selection.
    	Website[] websites = new Website[list.size()];
    	for (int i=0; i<websites.length; i++) {
    		websites[i] = (Website) list.get(i);
    	}
    	
    	return websites;
    }
    
    /**
     * Merges a website with an existing website in the list with the same id (if exists) 
     */
    private void mergeWebsite(ArrayList w, Website wToMerge) {
    	// Null means that tree had no selection, so nothing is added.
    	if ( wToMerge == null ) return;

    	boolean found = false;
    	int i = 0;    	
    	// Linear search by id. A match receives the new URLs in place on the website already in
    	// the list, skipping any URL its list already contains.
    	while ( i<w.size() ) {
    		Website cw = (Website) w.get(i);
    		if ( cw.GetId()==wToMerge.GetId() ) {
    			found = true;
    			// merge the children Urls
    			for (int j=0; j<wToMerge.GetURLs().size(); j++) {
    				WebsiteURL target = (WebsiteURL) wToMerge.GetURLs().get(j);
    				// do not add the URL if it already exists
    				if ( !cw.GetURLs().contains(target) ) {
    					cw.GetURLs().add(target);
    				}
    			}
    			
    			break;
    		}
    		
    		i++;
    	}
    	
    	// No website with that id is in the list yet, so the given one becomes a new entry.
    	if ( !found ) {
    		w.add(wToMerge);
    	}
    }

	/**
	 * The base class embeds the compare content panel. The overview panel is only ever shown by
	 * swapping it into viewHolder.
	 */
	@Override
	protected JComponent createContentComponent() {
		return diffPanel.getContentPanel();
	}

	@Override
	protected JPanel createOptionsPanel() {
		// Built once and cached; later calls return the same panel with the same listeners.
		if ( toolbarPanel != null ) return toolbarPanel;

		FlowLayout flowLayout = new FlowLayout(FlowLayout.LEADING, 0, 0);
		final JPanel toolbarAux = new JPanel(flowLayout);
		UiUtils.adjustMinimumSizeOnResize(toolbarAux);
		toolbarAux.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 0));

		// build tool buttons
        final JButton toolsButton = new JButton();
        // The tools popup is rebuilt on each click. It holds the options dialog and the
        // additional-websites manager.
        toolsButton.addActionListener(new ActionListener() {            
            public void actionPerformed(ActionEvent e) {
                JPopupMenu popup = new JPopupMenu();
                
                JMenuItem setupItem = new JMenuItem(LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "options.menu") + "...");
                setupItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        showSetupDialog();
                    }
                });
                popup.add( setupItem );
                
                JMenuItem addItem = new JMenuItem(AbstractUserInterface.GetSimpleResource("additional.websites") + "...");
                addItem.addActionListener(new ActionListener() {
                	public void actionPerformed(ActionEvent e) {
                		// Only websites with a negative id are handed to the manager. When it is
                		// confirmed, the primary tree is queued to reload, which then cascades to
                		// the secondary tree and the outputs.
                		if ( new AdditionalWebsitesManager( getNewWebsites(), getProject() ).IsOkPressed() ) {
                			// reload the primary input
                			addAction( primaryInput );
                		}
                	}
                });
                popup.add( addItem );

                Component c = (Component) e.getSource();
                popup.show(c, 0, c.getHeight());                
            }
        });

        toolsButton.setIcon(ResourceIcons.iconPrefs16);
        toolsButton.setMargin(new Insets(2, 2, 2, 2));
        toolsButton.setFocusable(false);

        // build update buttons
        final JPopupMenu updatePopup = new JPopupMenu();
        // The arrow button beside the update button opens the popup holding the full and selected
        // update items, the import items and the export item.
        URL imageURL = ClassLoader.getSystemResource("com/evdevel/ui/images/downstart16.gif");
        updateArrowButton = new JButton(new ImageIcon(imageURL));
        updateArrowButton.setText(null);
        updateArrowButton.setToolTipText(LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.update" ));
        updateArrowButton.setFocusable(false);
        updateArrowButton.setContentAreaFilled(false);
        setButtonFlat(updateArrowButton, true);
        updateArrowButton.setMargin( AbstractUserInterface.getDefaultInsets() );
        updateArrowButton.revalidate();
        updateArrowButton.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		updatePopup.show(updateButton, 0, updateButton.getHeight());
        	}
        });
        // Both buttons go flat again however the popup closes, because the hover listener keeps
        // them raised while it is showing.
        updatePopup.addPopupMenuListener(new PopupMenuListener() {
        	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        		setButtonFlat(updateArrowButton, true);
        		setButtonFlat(updateButton, true);
        	}

        	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}

        	public void popupMenuCanceled(PopupMenuEvent e) {
        		setButtonFlat(updateArrowButton, true);
        		setButtonFlat(updateButton, true);
        	}
        });

        // Clicking the main half runs a full update of every loaded website. ButtonHoverListener
        // raises it only while it is hovered and enabled.
        updateButton = new JButton();
        updateButton.setIcon(ResourceIcons.iconPlay16);
        updateButton.setText(null);
        updateButton.setFocusable(false);
        updateButton.setContentAreaFilled(false);
        updateButton.addMouseListener(new ButtonHoverListener());
        setButtonFlat(updateButton, true);
        updateButton.setMargin( AbstractUserInterface.getDefaultInsets() );
        updateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                startUpdate();
            }
        });
        updateMenuItem = new JMenuItem(LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.update" ));
        updateMenuItem.setIcon(ResourceIcons.iconPlay16);
        updateMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                startUpdate();
            }
        });
        // Raises both halves together when the arrow is hovered, and leaves them raised while the
        // popup is open.
        updateArrowButton.addMouseListener(new PopupButtonHoverListener(updateButton, updateArrowButton, updatePopup));
        updateButton.revalidate();
        updatePopup.add(updateMenuItem);

        JToolBar updateToolBar = new JToolBar();
        updateToolBar.setFloatable(false);
        updateToolBar.add(updateButton);
        updateToolBar.add(updateArrowButton);
        
        // build view combo
        viewCombo = new JCombo();
        viewCombo.setFocusable(false);
        viewCombo.addItem(new Object[] { AbstractUserInterface.GetSimpleResource("kw.analysis.switch.compare"), AbstractUserInterface.GetImageIcon("com/evdevel/ui/images/compare.png")  });
        viewCombo.addItem(new Object[] { AbstractUserInterface.GetSimpleResource("kw.analysis.switch.overview"), AbstractUserInterface.GetImageIcon("com/evdevel/ui/images/overview.png") });
        viewCombo.setRenderer(new DefaultListCellRenderer() {
        	@Override
        	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        		Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        		if ( value != null ) {
        			Object[] data = (Object[]) value;
        			setText( (String) data[0] );
        			setIcon( (ImageIcon) data[1] );
        		}
        		
        		return comp;
        	}
        });

        // add components to panel
        toolbarAux.add(new JLabel(AbstractUserInterface.GetSimpleResource("view")));
        toolbarAux.add(Box.createHorizontalStrut(3));
        toolbarAux.add(viewCombo);
        toolbarAux.add(Box.createHorizontalStrut(3));
        // Registered after the items are added, so filling the combo does not trigger a view
        // switch.
        viewCombo.addItemListener(new ViewSwitchListener());
        toolbarAux.add(updateToolBar);
        toolbarAux.add(Box.createHorizontalStrut(3));
        importItem = new JMenuItem( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.wbtm.import" ));
        importItem.setIcon( ResourceIcons.iconImportWbtm );
        importItem.addActionListener( new ActionListener() { 
            public void actionPerformed(ActionEvent e) {
                startWayBackImport();  
            }
        } );
        updatePopup.add(importItem);
        
        updateSelectedItem = createUpdateSelectedItem();
        importSelectedItem = createImportSelectedItem();
        updatePopup.addSeparator();
        updatePopup.add(updateSelectedItem);
        updatePopup.add(importSelectedItem);
        updatePopup.addSeparator();
        // Export is gated by the enterprise license check; the dialog shows itself from its own
        // constructor.
        JMenuItem exportItem = new JMenuItem(LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.export" ));
        exportItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
        	if ( getProject().HasEnterpriseLicense(true) ) {
        		new KeywordAnalysisExport();	
        	}
        }});
        updatePopup.add(exportItem);
        toolbarAux.add(filterPane);
        toolbarAux.add(Box.createHorizontalStrut(6));
        toolbarAux.add(new JLabel(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "display") + ":"));
        toolbarAux.add(displayCombo);
        toolbarAux.add(Box.createHorizontalStrut(2));
        toolbarAux.add(editKeywordsButton);
        toolbarAux.add(Box.createHorizontalStrut(6));
        toolbarAux.add(new JLabel(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.count") + ":"));
        toolbarAux.add(wordCountFilter);
        toolbarAux.add(Box.createHorizontalStrut(6));
        toolbarAux.add(clearFiltersButton);
        toolbarAux.add(Box.createHorizontalStrut(6));
        toolbarAux.add(toolsButton);

        // wrap toolbars in a panel with help
        JPanel optionsPanel = new JPanel(new GridBagLayout());
        // The toolbar spans grid rows 0 and 1, with the help button in the next column. The output
        // area goes below at row 2, across both columns, and takes all the extra space.
        GridBagConstraints gc = new GridBagConstraints();
        gc.weightx = 1;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridheight = 2;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.NORTHWEST;
        optionsPanel.add(toolbarAux, gc);
        JPanel helpPanel = new JPanel(new BorderLayout());
        helpPanel.add(getProject().GetContextHelpButton(), BorderLayout.NORTH);
        gc.gridx++;
        gc.anchor = GridBagConstraints.EAST;
        gc.weightx = 0;
        gc.fill = GridBagConstraints.NONE;        
        optionsPanel.add(helpPanel, gc);
                
        // add everything together
        JPanel mainPanel = new JPanel(new BorderLayout());
        // The compare view is shown first; ViewSwitchListener replaces it when the overview is
        // chosen.
        viewHolder.add(diffPanel.getContentPanel(), BorderLayout.CENTER);
        mainPanel.add(viewHolder, BorderLayout.CENTER);
        mainPanel.add(progressHolder, BorderLayout.SOUTH);
        
        gc.weightx = 1;
		gc.weighty = 1;
        gc.anchor = GridBagConstraints.WEST;
		gc.gridheight = 1;
		gc.gridwidth = 2;
		gc.gridx = 0;
		// Advanced twice to reach row 2, past the two rows the toolbar spans.
		gc.gridy++;
		gc.gridy++;
		gc.fill = GridBagConstraints.BOTH;

		optionsPanel.add(mainPanel, gc);
		toolbarPanel = optionsPanel;
		
		return toolbarPanel;
	}

	/**
	 * Used when switching views: the overview has no phrase filters, so all of them are disabled
	 * there. When they are enabled again, the keyword editor comes back only if keyword-list mode
	 * is selected.
	 */
	private void setFilterEnabled(boolean newEnabled) {
		filterPane.setEnabled(newEnabled);
        wordCountFilter.setEnabled(newEnabled);
        clearFiltersButton.setEnabled(newEnabled);
        if ( newEnabled )
            editKeywordsButton.setEnabled( displayCombo.getSelectedIndex() == 2 );
        else
            editKeywordsButton.setEnabled( false );
        displayCombo.setEnabled( newEnabled );
	}

	@Override
	public LinkList getContextHelp() {
		// Built once and cached with the four help topics of this panel.
		if ( contextHelp != null ) return contextHelp;
		
		contextHelp = new LinkList();
    	contextHelp.addLink(ContextHelpCatalog.getContextHelp("kw-analysis", null));
    	contextHelp.addLink(ContextHelpCatalog.getContextHelp("kw-analysis-priinput", null));
    	contextHelp.addLink(ContextHelpCatalog.getContextHelp("kw-analysis-secinput", null));
    	contextHelp.addLink(ContextHelpCatalog.getContextHelp("kw-analysis-output", null));
		
    	return contextHelp;
	}

	@Override
	public void handleLoadedEvent(ChangeFlags flags) {
		// Input, project or refresh events reload the primary tree, which reaches the secondary
		// tree and the output panels through its listeners.
		if ( flags.hasFlags(ChangeFlags.INPUT_CHANGED) || flags.hasFlags(ChangeFlags.PROJECT_CHANGED) || flags.hasFlags(ChangeFlags.REFRESH) ) {
			Vector w = new Vector();
			w.add( primaryInput );
			addActions(w);
		}
		else {
			// Other events only matter while application settings are in use, since those values
			// may have changed elsewhere. The keyword and settings flags only count when one of
			// the flags in this outer test is also set.
			if ( !useProjectSettings && ( flags.hasFlags(ChangeFlags.DISPLAY_CHANGED) || flags.hasFlags(ChangeFlags.FILTER_CHANGED) || flags.hasFlags(ChangeFlags.ANALYSIS_CHANGED) || flags.hasFlags(ChangeFlags.DATA_CHANGED) || flags.hasFlags(ChangeFlags.OPTIONS_CHANGED) ) ) {
				// the application settings are used, so refresh the output
				diffPanel.repaintTabs();
				diffPanel.setSuggestionsVisible( getShowSuggestions() );
				// Analysis, keyword, settings or data changes clear both cached URLs so the
				// compare panel rebuilds its tables, and the overview is recomputed. A filter
				// change alone just refilters the loaded data.
				if ( flags.hasFlags( ChangeFlags.ANALYSIS_CHANGED ) || flags.hasFlags( ChangeFlags.KEYWORDS_CHANGED ) || flags.hasFlags( ChangeFlags.SETTINGS_CHANGED ) || flags.hasFlags( ChangeFlags.DATA_CHANGED ) ) {
					diffPanel.clearLeftSelection();
					diffPanel.clearRightSelection();
					
					addAction(diffPanel);
					addAction(overviewPanel);
				}
				else if ( flags.hasFlags( ChangeFlags.FILTER_CHANGED ) ) {
					diffPanel.refreshFilters();
				}
			}
		}
	}

	@Override
	public void handleOtherEvent(ChangeFlags flags) {
		// remember the input related events until the panel is activated
		if ( flags.hasFlags(ChangeFlags.INPUT_CHANGED) || flags.hasFlags(ChangeFlags.PROJECT_CHANGED) || flags.hasFlags(ChangeFlags.REFRESH) ) {
			pendingEvent = flags;
		}
	}

	@Override
	public void onActivate() {
		// Nothing pending: the primary tree is loaded only if it has never been loaded, so
		// switching back to the panel does not reload it.
		if ( pendingEvent == null ) {
			Vector w = new Vector();
			if ( !primaryInput.isLoaded() ) w.add( primaryInput );
			if ( w.size() > 0 ) {
				addActions( w );
			}
			return;
		}
		// Replays the pending event the same way handleLoadedEvent would.
		if ( pendingEvent.hasFlags(ChangeFlags.INPUT_CHANGED) || pendingEvent.hasFlags(ChangeFlags.PROJECT_CHANGED) || pendingEvent.hasFlags(ChangeFlags.REFRESH) ) {
			Vector w = new Vector();
			w.add( primaryInput );
			addActions(w);
		}
		else {
			if ( !useProjectSettings && ( pendingEvent.hasFlags(ChangeFlags.DISPLAY_CHANGED) || pendingEvent.hasFlags(ChangeFlags.FILTER_CHANGED) || pendingEvent.hasFlags(ChangeFlags.ANALYSIS_CHANGED) ) ) {
				// the application settings are used, so refresh the output
				diffPanel.repaintTabs();
				diffPanel.setSuggestionsVisible( getShowSuggestions() );
				if ( pendingEvent.hasFlags( ChangeFlags.ANALYSIS_CHANGED ) || pendingEvent.hasFlags( ChangeFlags.DATA_CHANGED ) || pendingEvent.hasFlags( ChangeFlags.KEYWORDS_CHANGED ) || pendingEvent.hasFlags( ChangeFlags.SETTINGS_CHANGED ) ) {
					diffPanel.clearLeftSelection();
					diffPanel.clearRightSelection();
					
					addAction(diffPanel);
					addAction(overviewPanel);					
				}
				else if ( pendingEvent.hasFlags( ChangeFlags.FILTER_CHANGED ) ) {
					diffPanel.refreshFilters();
				}
			}
		} 

		// Cleared so the next activation does not replay the same event again.
		pendingEvent = null;
	}

	@Override
	public String getTitleKey() {
		return LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis");
	}

	@Override
	public void initialize() {
		// Paused so that resetting the display mode does not run PerformSelection; the controls it
		// would set are set explicitly right below.
		displayCombo.Pause();
		displayCombo.setSelectedIndex(0);
		displayCombo.Resume();
		
		wordCountFilter.setEnabled(true);
		filterPane.setEnabled(true);
		editKeywordsButton.setEnabled( false );
		
    	// Restores the divider, the column widths and the suggestions flag. loadLayout also clears
    	// both cached URLs and date combos, so the next compare load starts fresh.
    	diffPanel.loadLayout();
		overviewPanel.restoreSettings();
		
		// request first item selection before loading the project data
		primaryInput.requestFirstSelection();
		secondaryInput.requestFirstSelection();
		// clear all filtering options
		filterPane.SetFilterText( "" );
		
		// the current project changed so we must read/restore the values for max density, min density, min letters and max words in phrase
		maxWordsInPhrase = getProject().GetProjectStorage().getIntPreference(MAX_WORDS_KEY, 3);
		// Reset after loading max words, using the same initial index as the clear-filters button.
		wordCountFilter.SetSelectedIndex( -100 );
		minDensity = getProject().GetProjectStorage().getDoublePreference(MIN_DENSITY_KEY, DEFAULT_MIN_DENSITY);
		maxDensity = getProject().GetProjectStorage().getDoublePreference(MAX_DENSITY_KEY, DEFAULT_MAX_DENSITY);
		// default letters = 1
		minLetters = getProject().GetProjectStorage().getIntPreference(MIN_LETTERS_KEY, 1);
		// default since = 0 (whole timeline)
		waybackSince = getProject().GetProjectStorage().getIntPreference(WAYBACK_SINCE_KEY, 0);
		// Defaults to false, meaning application settings, when the project has never stored this
		// key.
		useProjectSettings = getProject().GetProjectStorage().getBooleanPreference(USE_PROJECT_SETTINGS_KEY, false);
		useDensity = getProject().GetProjectStorage().getBooleanPreference(USE_DENSITY_KEY, true);
		useOccurrences = getProject().GetProjectStorage().getBooleanPreference(USE_OCCURRENCES_KEY, true);
		useProeminence = getProject().GetProjectStorage().getBooleanPreference(USE_PROEMINENCE_KEY, true);
		
		// read divider position
		int pos= getProject().GetProjectStorage().getIntPreference(INPUT_SPLITTER_POS_KEY, -1);
        // -1 means no position was saved, so the divider is centred.
        if ( pos == -1 )
            mainSplitter.setDividerLocation( 0.5 );
        else
            mainSplitter.setDividerLocation( pos );
		
        // read the keywords
        setKeywords( getProject().GetProjectStorage().getPreference(KEYWORD_LIST_KEY, getProject().GetKeywordsSeparatedByNewLine()), 
        		getProject().GetProjectStorage().getBooleanPreference(KEYWORD_EXACT_MATCH_KEY, false));
        // The stored view is restored with view changes disabled: the panel is swapped but no
        // reload is queued from here.
        viewChangesEnabled = false;
        viewCombo.setSelectedIndex( getProject().GetProjectStorage().getIntPreference(LAST_VIEW_KEY, 0) );
        viewChangesEnabled = true;
	}

	@Override
	public void onDeactivate() {
        // request any current execution by the analyzer to stop
        if (activeAnalysis != null) activeAnalysis.Cancel();
		
		// Mirrors initialize. Whatever the static fields hold now, including changes made in the
		// options dialog, is written to the project store.
		diffPanel.saveLayout();
		overviewPanel.saveSettings();
        // save the settings
		getProject().GetProjectStorage().setIntPreference(INPUT_SPLITTER_POS_KEY, mainSplitter.getDividerLocation());
		getProject().GetProjectStorage().setIntPreference(MAX_WORDS_KEY, maxWordsInPhrase);
		getProject().GetProjectStorage().setDoublePreference(MAX_DENSITY_KEY, maxDensity);
		getProject().GetProjectStorage().setDoublePreference(MIN_DENSITY_KEY, minDensity);
		getProject().GetProjectStorage().setIntPreference(MIN_LETTERS_KEY, minLetters);
		getProject().GetProjectStorage().setIntPreference(WAYBACK_SINCE_KEY, waybackSince);
		getProject().GetProjectStorage().setBooleanPreference(USE_PROJECT_SETTINGS_KEY, useProjectSettings);
		getProject().GetProjectStorage().setBooleanPreference(USE_DENSITY_KEY, useDensity);
		getProject().GetProjectStorage().setBooleanPreference(USE_OCCURRENCES_KEY, useOccurrences);
		getProject().GetProjectStorage().setBooleanPreference(USE_PROEMINENCE_KEY, useProeminence);		
		
		// Saving the view index lets initialize reopen the same view next time.
		getProject().GetProjectStorage().setIntPreference(LAST_VIEW_KEY, viewCombo.getSelectedIndex());
	}

	/**
	 * Reverses the start sequence of the analysis methods: it clears the running marker, ends
	 * analysis mode and restores the controls. It then clears both cached URLs and date combos, so
	 * the queued compare load rebuilds both sides from the new results.
	 */
	public void onComplete() {
		activeAnalysis = null;
		getProject().endAnalysisMode();
		hideProgress();
		
        diffPanel.clearLeftSelection();
        diffPanel.clearRightSelection();
        
        Vector w = new Vector();
        w.add( diffPanel );
        addActions( w );
	}
	
	/**
	 * Pairs the tables with the same tab index on both sides, and the tab panes themselves, so
	 * choosing a phrase or tab on one side mirrors it on the other. Both sides must have the same
	 * number of tables.
	 */
	public void linkTabs(AnalyzerTabs left, AnalyzerTabs right) {
		for(int i=0; i<left.mTable.length; i++) {
			linkTables(left.mTable[i], right.mTable[i]);	
		}
        
        // make tabbed panes change tabs simultaneously
        linkTabPanes( left, right );
	}
	
	/**
	 * Each handler pauses its partner while it selects in the other table. Without that, the
	 * partner's listener would fire back and echo the selection into the first table again.
	 */
	public void linkTables(JTable left, JTable right) {
		// code to sort out the selection event recursion
		TableSelectionSync col1EventHandler = new TableSelectionSync(left, right);
		TableSelectionSync col3EventHandler = new TableSelectionSync(right, left);
		left.getSelectionModel().addListSelectionListener( col1EventHandler );
		right.getSelectionModel().addListSelectionListener(col3EventHandler);
		col1EventHandler.setPartner(col3EventHandler);
		col3EventHandler.setPartner(col1EventHandler);
	}
    
    /**
     * Same paired-handler scheme as linkTables, applied to tab changes.
     */
    public void linkTabPanes(JTabbedPane left, JTabbedPane right) {
        // code to sort out the change event recursion
        TabSelectionSync col1EventHandler = new TabSelectionSync(left, right);
        TabSelectionSync col3EventHandler = new TabSelectionSync(right, left);
        left.addChangeListener( col1EventHandler );
        right.addChangeListener(col3EventHandler);
        col1EventHandler.setPartner(col3EventHandler);
        col3EventHandler.setPartner(col1EventHandler);
    }
	
	@Override
	public Icon getIcon() {
		return ResourceIcons.iconSearch;
	}
	
	@Override
	public String getDescription() {
		return LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.desc");
	}
	
	/**
	 * Decides whether a phrase gets a row, by display mode. Mode 2 (keyword list) shows
	 * non-original phrases that are long enough and match a keyword, ignoring the text filter.
	 * Mode 1 shows original phrases passing the text filter. Mode 0 shows non-original phrases
	 * passing both the word-count and text filters.
	 */
	private boolean isPhraseVisible(ScoreFormat pf) {
		if ( displayCombo.getSelectedIndex() == 2 ) {
			// using keyword list
			if ( pf.isOriginal() ) return false;
			return isLongEnough( pf ) && matchesKeywords( pf.getPhrase() );
		}
		
		boolean notInBodyAndShowOriginal = pf.isOriginal() && displayCombo.getSelectedIndex() == 1;
		boolean inBodyAndWordCountEnabled = !pf.isOriginal() && displayCombo.getSelectedIndex() == 0 && matchesWordCountFilter(pf);
		
		return matchesTextFilter(pf) && (notInBodyAndShowOriginal || inBodyAndWordCountEnabled) &&
				isLongEnough(pf);
	}
	/**
	 * Strictly longer: with minLetters 1, a one-letter phrase is hidden and a two-letter one is
	 * shown. Characters are counted, spaces included.
	 */
	private boolean isLongEnough(ScoreFormat pf) {
		return pf.getPhrase().length() > getMinLetters();		
	}
	
	private boolean matchesWordCountFilter(ScoreFormat pf) {
		return wordCountFilter.MatchesFilter(pf);
	}
	/**
	 * An empty filter keeps everything. Otherwise it is a case-insensitive substring test, so the
	 * filter Web keeps the phrase best web tools.
	 */
	private boolean matchesTextFilter(ScoreFormat pf) {
		String filter = filterPane.GetFilterText();
		if ( filter.length() == 0 ) return true;
		
		return pf.getPhrase().toLowerCase().indexOf(filter.toLowerCase()) != -1;
	}    
    
    /**
     * Each getter returns the static project value when project settings are on. Otherwise it
     * reads the application store under the same key and falls back to the project value when the
     * key is absent.
     */
    private double getMaxDensity() {
    	if ( useProjectSettings ) return maxDensity;
    	return AbstractApplication.GetApplicationStorage().getDouble(MAX_DENSITY_KEY, maxDensity);	    	
    }
    private double getMinDensity() {
    	if ( useProjectSettings ) return minDensity;
    	return AbstractApplication.GetApplicationStorage().getDouble(MIN_DENSITY_KEY, minDensity);
    }
    private int getMinLetters() {
    	if ( useProjectSettings ) return minLetters;
    	return AbstractApplication.GetApplicationStorage().getInt(MIN_LETTERS_KEY, minLetters);
    }
    private int getMaxWordsInPhrase() {
    	if ( useProjectSettings ) return maxWordsInPhrase;
    	return AbstractApplication.GetApplicationStorage().getInt(MAX_WORDS_KEY, maxWordsInPhrase);
    }
    private int getWayBackSince() {
    	if ( useProjectSettings ) return waybackSince;
    	return AbstractApplication.GetApplicationStorage().getInt(WAYBACK_SINCE_KEY, waybackSince);
    }
    private boolean getShowSuggestions() {
    	if ( useProjectSettings ) return showSuggestions;
    	return AbstractApplication.GetApplicationStorage().getBoolean(SHOW_SUGGESTIONS_KEY, showSuggestions);
    }
    /**
     * The three comparison-criterion getters fall back to true, not to the project value, when the
     * application store lacks the key.
     */
    private boolean getUseDensity() {
    	if ( useProjectSettings ) return useDensity;
    	return AbstractApplication.GetApplicationStorage().getBoolean(USE_DENSITY_KEY, true);    	
    }
    private boolean getUseOccurrences() {
    	if ( useProjectSettings ) return useOccurrences;
    	return AbstractApplication.GetApplicationStorage().getBoolean(USE_OCCURRENCES_KEY, true);    	
    }
    private boolean getUseProeminence() {
    	if ( useProjectSettings ) return useProeminence;
    	return AbstractApplication.GetApplicationStorage().getBoolean(USE_PROEMINENCE_KEY, true);    	
    }
    /** Returns the julian day computed from the current waybackSince value */
    private int getWayBackSinceJulianDay() {
    	if ( getWayBackSince() == 0 ) return 0;
    	JulianDay current = new JulianDay(new Date());
    	int day = current.GetJulianDay();
    	if ( getWayBackSince() > 0 ) {
    		// N Years
    		int delta = getWayBackSince() * 365;
    		return day - delta;
    	}
    	else {
    		// N Months
    		int delta = -getWayBackSince() * 30;
    		return day - delta;
    	}    	
    }

    /** Sets the table model on the UI thread */
    private static void setModelSafely(final JTable table, final TableModel model) {
    	// Table models must be swapped on the event thread. From another thread the swap is posted
    	// and happens after this method has returned.
    	if ( EventQueue.isDispatchThread() ) {
    		applyModel(table, model);
    	}
    	else {
    		SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
    				KeywordAnalyzerReport.applyModel(table, model);
    			}
    		});
    	}
    }

    /** Replaces the table model keeping the current column widths */
    private static void applyModel(JTable table, TableModel model) {
    	// Widths are captured first because setModel can rebuild the columns at default widths.
    	// The new model has the same five columns, so the saved widths are reapplied by index.
    	int[] widths = new int[table.getColumnModel().getColumnCount()];
    	for (int i = 0; i < widths.length; i++) {
    		widths[i] = table.getColumnModel().getColumn(i).getWidth();
    	}
    	table.setModel(model);
    	table.tableChanged(new TableModelEvent(model));
    	for (int i = 0; i < widths.length; i++) {
    		table.getColumnModel().getColumn(i).setWidth(widths[i]);
    		table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
    	}
    	// The first column only shows the selection cursor, so it is pinned at 16 pixels whatever
    	// width was saved.
    	table.getColumnModel().getColumn(0).setPreferredWidth(16);
    	table.getColumnModel().getColumn(0).setWidth(16);
    	table.getColumnModel().getColumn(0).setMinWidth(16);
    	table.getColumnModel().getColumn(0).setMaxWidth(16);
    }

	/**
	 * Flat uses an empty border plus padding; raised uses the bevel with one pixel less padding on
	 * each side. Callers pass false on hover and true when the pointer leaves or the popup closes.
	 */
	private void setButtonFlat(JButton button, boolean flat) {
		if (flat) {
			button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(),
					BorderFactory.createEmptyBorder(5, 4, 3, 4)));

		} else {
			button.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
					BorderFactory.createEmptyBorder(4, 3, 2, 3)));
		}

		button.setMargin( AbstractUserInterface.getDefaultInsets() );
	}

	/**
	 * Stores the raw text and the match mode in project storage, then rebuilds the list: one
	 * keyword per line, trimmed, with blank lines dropped. Example: seo, then a line with spaces
	 * around web tools, then an empty line give [seo, web tools]. Trimming also strips a trailing
	 * carriage return.
	 */
	private void setKeywords(String text, boolean exactMatch) {
		getProject().GetProjectStorage().savePreference(KEYWORD_LIST_KEY, text);
		getProject().GetProjectStorage().setBooleanPreference(KEYWORD_EXACT_MATCH_KEY, exactMatch);
		this.exactMatch = exactMatch;
		keywords.clear();
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if ( lines[i].trim().length() > 0 ) {
				keywords.add( lines[i].trim() );
			}
		}
	}

	/**
	 * An empty list lets every phrase through. Exact mode needs the whole phrase to equal a
	 * keyword, ignoring case; otherwise a keyword contained anywhere, ignoring case, is enough.
	 * Example: keyword web keeps the phrase web tools only in contains mode.
	 */
	private boolean matchesKeywords(String phrase) {
		if ( keywords.size() == 0 ) return true;
		
		for (int i = 0; i < keywords.size(); i++) {
			String keyword = (String) keywords.get(i);
			if ( exactMatch ) {
				if ( phrase.equalsIgnoreCase( keyword.toLowerCase() ) ) return true;
			}
			else if ( phrase.toLowerCase().indexOf( keyword.toLowerCase() ) != -1 ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True from the start of an analysis or import until onComplete. It is static, so it reflects
	 * the one shared marker.
	 */
	public static boolean isAnalysisRunning() {
		return activeAnalysis != null;
	}

	/**
	 * A standalone export item with the same license check and dialog as the one in the update
	 * popup.
	 */
	public JMenuItem createExportItem() {
		JMenuItem exportItem = new JMenuItem(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.export"));
		exportItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if ( getProject().HasEnterpriseLicense(true) ) {
					new KeywordAnalysisExport();	
				}
			}			
		});
		
		return exportItem;
	}
	/**
	 * Opens a chooser at the folder used last, or the user's home folder. Cancelling or choosing
	 * nothing leaves everything unchanged.
	 */
	public JButton createFileButton() {
		URL imageURL = ClassLoader.getSystemResource("com/evdevel/ui/images/file.png");
		final JButton fileButton = new JButton(new ImageIcon(imageURL));
		fileButton.setBorder(BorderFactory.createCompoundBorder(
				SingleBevelBorder.CreateRaised(),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		fileButton.setMargin( AbstractUserInterface.getDefaultInsets() );
		fileButton.setFocusable(false);
		fileButton.setToolTipText(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "br.for.file"));
		fileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String lastPath = AbstractApplication.GetApplicationStorage().getString( LOCAL_FOLDER_PATH_KEY, System.getProperty("user.home") );
				JFileChooser fc = new JFileChooser(lastPath);
				
				if ( fc.showOpenDialog(fileButton) != JFileChooser.APPROVE_OPTION ) return;
				
				File source = fc.getSelectedFile();
				if ( source == null )
					return;
				
				// save last path config
				AbstractApplication.GetApplicationStorage().setString(LOCAL_FOLDER_PATH_KEY, source.getParent());
				
				// The compare panel holds the file and uses it once, on its next load, in place of
				// the right side; loadComparison clears it afterwards.
				diffPanel.setLocalFile( source );
				
				addAction( diffPanel );
			}
		});
		return fileButton;
	}

	/**
	 * Reads the websites of the last tree reload, so a reload must have happened first. It keeps
	 * only the websites with a negative id.
	 */
	private Website[] getNewWebsites() {
		ArrayList w = new ArrayList();
		for (int i=0; i<websites.length; i++) {
			if ( websites[i].GetId() < 0 )
				w.add( websites[i] );
		}
		
		Website[] result = new Website[w.size()];
		for (int i=0; i<result.length; i++) {
			result[i] = (Website) w.get(i);
		}
		return result;
	}
    
    @Override
    public Hashtable getSettingsTable() {
    	Hashtable table = new Hashtable();
    	
    	// Records the current view. For the compare view it also records the display mode, the
    	// selected tab and the filters that mode uses: text and word count for mode 0, text only
    	// for mode 1, none for keyword-list mode. The overview records its section.
    	int index = viewCombo.getSelectedIndex();
    	table.put( VIEW_INDEX_KEY, Integer.toString( index ) );
    	
    	switch (index) {
			case 0: // compare view
				index = displayCombo.getSelectedIndex();
				table.put(CONTENT_FILTER_INDEX_KEY, Integer.toString(index));
				table.put( ANALYZER_TABS_INDEX_KEY, Integer.toString( diffPanel.leftTabs.getSelectedIndex() ) );
				
				switch (index) {
					case 0:
						table.put( FILTER_TEXT_KEY, filterPane.GetFilterText() );
						table.put( WORDS_FILTER_INDEX_KEY, Integer.toString( wordCountFilter.GetSelectedIndex() ) );
						break;
					case 1:
						table.put( FILTER_TEXT_KEY, filterPane.GetFilterText() );
						break;
					default:
						break;
				}
				
				break;
			case 1: // overview
				index = overviewPanel.displayCombo.getSelectedIndex();
				table.put(OVERVIEW_DISPLAY_INDEX_KEY, Integer.toString(index));
				break;
			default:
				break;
    	}
    	
        return table;
    }
    @Override
    public void setSettingsTable(Hashtable table) {
    	// Expects a table made by getSettingsTable. Every key read here must be present for the
    	// chosen view and mode, since a missing value makes parseInt throw.
    	int index = Integer.parseInt( (String) table.get(VIEW_INDEX_KEY) );
    	// Setting the view first lets ViewSwitchListener swap the panel before the values for that
    	// view are applied.
    	viewCombo.setSelectedIndex(index);
    	
    	// do any additional configurations afterwards
    	switch (index) {
			case 0: // compare view
				index = Integer.parseInt( (String) table.get(CONTENT_FILTER_INDEX_KEY) );
				displayCombo.setSelectedIndex(index);
				diffPanel.leftTabs.setSelectedIndex( Integer.parseInt( (String) table.get( ANALYZER_TABS_INDEX_KEY ) ) );
				
				switch (index) {
					case 0:
						filterPane.SetFilterText( (String) table.get( FILTER_TEXT_KEY ) );
						wordCountFilter.SetSelectedIndex( Integer.parseInt( (String) table.get( WORDS_FILTER_INDEX_KEY ) ) );
						break;
					case 1:
						filterPane.SetFilterText( (String) table.get( FILTER_TEXT_KEY ) );
						break;
					default:
						break;
				}
				// One refilter after every filter value has been applied.
				diffPanel.refreshFilters();
				
				break;
			case 1: // overview
				overviewPanel.displayCombo.setSelectedIndex( Integer.parseInt( (String) table.get(OVERVIEW_DISPLAY_INDEX_KEY) ) );
				// Queues the overview so it is recomputed for the restored section.
				overviewPanel.showPanel();
				break;
			default:
				break;
    	}
    }

	/**
	 * Modal dialog that exports the left and/or right compare side to one CSV-style file, using
	 * the project's separator. Checkbox choices persist in project storage. The rows written are
	 * each tab's currently displayed phrases, so the active filters and sort order apply.
	 */
	class KeywordAnalysisExport extends EscapeDialog {
		private JCheckBox mIncludeGeneralInfo;
		private JCheckBox mIncludeLeftSide = new JCheckBox(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.export.left"), true);
		private JCheckBox mIncludeRightSide = new JCheckBox(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.export.right"), true);
		private JCheckBox mIncludeBodyPhrases;
		private JCheckBox mIncludeTitlePhrases;
		private JCheckBox mIncludeLinksPhrases;
		private JCheckBox mIncludeImgAltPhrases;
		private JCheckBox mIncludeMetaKWPhrases;
		private JCheckBox mIncludeMetaDescPhrases;
		private JCheckBox mIncludeHeadingPhrases;
		private JButton mOk, mCancel;
		/**
		 * Application storage key for the export folder used last; the application folder is used
		 * when it is missing.
		 */
		private static final String kLastExportPath = "LastKW.Export.Path";

		public KeywordAnalysisExport() {
			super(AbstractUserInterface.GetMainFrame(), LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.export"), true);
			mIncludeGeneralInfo = new JCheckBox(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.export.geninfo"), true);
			mIncludeBodyPhrases = new JCheckBox(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.export.body"), true);
			mIncludeTitlePhrases = new JCheckBox(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.export.title"), true);
			mIncludeLinksPhrases = new JCheckBox(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.export.links"), true);
			mIncludeImgAltPhrases = new JCheckBox(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.export.alt"), true);
			mIncludeMetaKWPhrases = new JCheckBox(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.export.metakw"), true);
			mIncludeMetaDescPhrases = new JCheckBox(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.export.metadesc"), true);
			mIncludeHeadingPhrases = new JCheckBox(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "include.headings"), true);
			// Loaded before the dialog is shown, so each box reflects the last saved choice, or is
			// checked when none was saved.
			Load();
			
			mOk = new JButton(AbstractUserInterface.OK_LABEL);
			mCancel = new JButton(AbstractUserInterface.CANCEL_LABEL);
			// OK hides the dialog, persists the choices, then asks for the target file and writes
			// it; Cancel only hides the dialog.
			mOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
					Save();
					Export();
				}
			});
			mCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
			
			JPanel options = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			options.add(mIncludeLeftSide, c);
			c.gridy++;
			options.add(mIncludeRightSide, c);
			c.gridy++;
			options.add(mIncludeGeneralInfo, c);
			c.gridy++;
			options.add(mIncludeBodyPhrases, c);
			c.gridy++;
			options.add(mIncludeTitlePhrases, c);
			c.gridy++;
			options.add(mIncludeLinksPhrases, c);
			c.gridy++;
			options.add(mIncludeImgAltPhrases, c);
			c.gridy++;
			options.add(mIncludeMetaKWPhrases, c);
			c.gridy++;
			options.add(mIncludeMetaDescPhrases, c);
			c.gridy++;
			options.add(mIncludeHeadingPhrases, c);
			options.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "options.menu")));
			
			JPanel buttons = new JPanel(new FlowLayout());
			buttons.add(mOk);
			buttons.add(mCancel);
			
			JPanel content = (JPanel) getContentPane();
			content.setLayout(new BorderLayout());
			content.add(options, BorderLayout.CENTER);
			content.add(buttons, BorderLayout.SOUTH);
			content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			
			pack();
			setSize(400, getHeight());
			setLocationRelativeTo(AbstractUserInterface.GetMainFrame());
			// The dialog is modal, so showing it from the constructor blocks the caller until OK
			// or Cancel is pressed.
			setVisible(true);
		}
		
		private void Load() {
			LoadSettings(mIncludeLeftSide);
			LoadSettings(mIncludeRightSide);
			LoadSettings(mIncludeGeneralInfo);
			LoadSettings(mIncludeBodyPhrases);
			LoadSettings(mIncludeTitlePhrases);
			LoadSettings(mIncludeLinksPhrases);
			LoadSettings(mIncludeImgAltPhrases);
			LoadSettings(mIncludeMetaKWPhrases);
			LoadSettings(mIncludeMetaDescPhrases);
			LoadSettings(mIncludeHeadingPhrases);
		}
		
		private void Save() {
			SaveSettings(mIncludeLeftSide);
			SaveSettings(mIncludeRightSide);
			SaveSettings(mIncludeGeneralInfo);
			SaveSettings(mIncludeBodyPhrases);
			SaveSettings(mIncludeTitlePhrases);
			SaveSettings(mIncludeLinksPhrases);
			SaveSettings(mIncludeImgAltPhrases);
			SaveSettings(mIncludeMetaKWPhrases);
			SaveSettings(mIncludeMetaDescPhrases);
			SaveSettings(mIncludeHeadingPhrases);
		}
		
		/**
		 * The storage key is sel followed by the box's displayed label, so a saved choice is tied
		 * to the label text of the current language.
		 */
		private void LoadSettings(JCheckBox box) {
			box.setSelected(KeywordAnalyzerReport.this.getProject().GetProjectStorage().getBooleanPreference("sel" + box.getText(), true));
		}
		
		private void SaveSettings(JCheckBox box) {
			KeywordAnalyzerReport.this.getProject().GetProjectStorage().setBooleanPreference("sel" + box.getText(), box.isSelected());
		}
		
		/**
		 * Asks for a target file. A name without any dot gets .csv, so report becomes report.csv
		 * while report.txt stays as typed. An existing file needs confirmation before anything is
		 * written.
		 */
		private void Export() {
			String lastPath = AbstractApplication.GetApplicationStorage().getString(kLastExportPath, AbstractApplication.GetApplicationFolder());
			JFileChooser fc = new JFileChooser(lastPath);
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if ( fc.showSaveDialog(AbstractUserInterface.GetMainFrame()) != JFileChooser.APPROVE_OPTION ) return;
			
			File file = fc.getSelectedFile();
			if ( file == null ) return;
			
			String parent = file.getParent();
			// add the extension when the user typed none
			if ( !file.getName().toLowerCase().endsWith(".csv") && file.getName().indexOf(".") == -1 ) {
				file = new File(file.getParent(), file.getName() + ".csv");
			}
			if ( file.exists() && !FileUtils.confirmOverwrite(AbstractUserInterface.GetMainFrame(), AbstractApplication.GetResourceBundle()) ) return;
			
			// The folder is remembered only once the export actually goes ahead.
			AbstractApplication.GetApplicationStorage().setString(kLastExportPath, parent);
			
			// The first side written replaces the file and the next side appends. With both boxes
			// checked, the left side truncates and the right appends; with only the right checked,
			// the right side truncates.
			boolean append = false;
			if ( mIncludeLeftSide.isSelected() ) {
				ExportSide(true, file, append);
				append = true;
			}
			if ( mIncludeRightSide.isSelected() ) {
				ExportSide(false, file, append);
			}
		}
		
		/**
		 * Writes a URL line and, if chosen, general-info lines as label, separator, value, then
		 * one section per checked tab. Any exception shows an error dialog and stops the rest of
		 * this side. The writer and the stream are closed in every case.
		 */
		private void ExportSide(boolean left, File file, boolean append) {
			FileOutputStream stream = null;
			PrintWriter writer = null;
			String separator = KeywordAnalyzerReport.this.getProject().GetCSVSeparator();
			try {
				stream = new FileOutputStream(file, append);
				writer = new PrintWriter(stream);
				
				writer.print(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.url"));
				writer.print(separator);
				writer.print(diffPanel.urlRow.getTextFor(left));
				writer.println();
				
				if ( mIncludeGeneralInfo.isSelected() ) {
					writer.print(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.parentdomain"));
					writer.print(separator);
					writer.print(diffPanel.parentDomainRow.getTextFor(left));
					writer.println();
					writer.print(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.ip"));
					writer.print(separator);
					writer.print(diffPanel.ipRow.getTextFor(left));
					writer.println();
					writer.print(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.count"));
					writer.print(separator);
					writer.print(diffPanel.countRow.getTextFor(left));
					writer.println();
					writer.print(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.nofollow"));
					writer.print(separator);
					writer.print(diffPanel.nofollowRow.getTextFor(left));
					writer.println();
					writer.print(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.pagerank"));
					writer.print(separator);
					writer.print(diffPanel.pageRankRow.getTextFor(left));
					writer.println();
					writer.print(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.alexarank"));
					writer.print(separator);
					writer.print(diffPanel.alexaRankRow.getTextFor(left));
					writer.println();
					writer.print(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.pagesize"));
					writer.print(separator);
					writer.print(diffPanel.pageSizeRow.getTextFor(left));
					writer.println();
					writer.print(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.title"));
					writer.print(separator);
					writer.print(diffPanel.titleRow.getTextFor(left));
					writer.println();
					writer.print(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.mkeywords"));
					writer.print(separator);
					writer.print(diffPanel.metaKeywordsRow.getTextFor(left));
					writer.println();
					writer.print(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.mauthor"));
					writer.print(separator);
					writer.print(diffPanel.metaAuthorRow.getTextFor(left));
					writer.println();
					writer.print(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.mdesc"));
					writer.print(separator);
					writer.print(diffPanel.metaDescriptionRow.getTextFor(left));
					writer.println();
					writer.print(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.mrobots"));
					writer.print(separator);
					writer.print(diffPanel.metaRobotsRow.getTextFor(left));
					writer.println();
				}
				// The tables' display data is what gets written, so the export matches what the
				// user sees on that side.
				AnalyzerTabs tabs = left ? diffPanel.leftTabs : diffPanel.rightTabs;
				
				if ( mIncludeBodyPhrases.isSelected() ) {
					ArrayList phrases = tabs.GetDisplayData(TAB_BODY);
					WritePhrases(TAB_TITLES[TAB_BODY], phrases, writer, separator);
				}
				if ( mIncludeTitlePhrases.isSelected() ) {
					ArrayList phrases = tabs.GetDisplayData(TAB_TITLE);
					WritePhrases(TAB_TITLES[TAB_TITLE], phrases, writer, separator);
				}
				if ( mIncludeLinksPhrases.isSelected() ) {
					ArrayList phrases = tabs.GetDisplayData(TAB_LINK);
					WritePhrases(TAB_TITLES[TAB_LINK], phrases, writer, separator);
				}
				if ( mIncludeImgAltPhrases.isSelected() ) {
					ArrayList phrases = tabs.GetDisplayData(TAB_ALT);
					WritePhrases(TAB_TITLES[TAB_ALT], phrases, writer, separator);
				}
				if ( mIncludeMetaKWPhrases.isSelected() ) {
					ArrayList phrases = tabs.GetDisplayData(TAB_META_KEYWORDS);
					WritePhrases(TAB_TITLES[TAB_META_KEYWORDS], phrases, writer, separator);
				}
				if ( mIncludeMetaDescPhrases.isSelected() ) {
					ArrayList phrases = tabs.GetDisplayData(TAB_META_DESCRIPTION);
					WritePhrases(TAB_TITLES[TAB_META_DESCRIPTION], phrases, writer, separator);
				}
				if ( mIncludeHeadingPhrases.isSelected() ) {
					ArrayList phrases = tabs.GetDisplayData(TAB_HEADINGS);
					WritePhrases(TAB_TITLES[TAB_HEADINGS], phrases, writer, separator);
				}
			}
			catch (Exception e) {
				JOptionPane.showMessageDialog(AbstractUserInterface.GetMainFrame(), e.toString(),
						LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "warning"), JOptionPane.ERROR_MESSAGE);
			}
			finally {
				if ( writer != null ) {
					try {
						writer.close();
					}
					catch (Exception e) {}
				}
				if ( stream != null ) {
					try {
						stream.close();
					}
					catch (Exception e) {}
				}
			}
		}
		
		/**
		 * A tab with no displayed rows is skipped entirely, title included. Density is written as
		 * a percentage with two decimals, so 0.0456 gives 4.56. Occurrences and prominence are
		 * written as plain numbers.
		 */
		private void WritePhrases(String title, ArrayList phrases, PrintWriter writer, String separator) {
			if ( phrases == null || phrases.size() == 0 ) return;
			
			writer.println(title);
			writer.print(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.phrase"));
			writer.print(separator);
			writer.print(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.occ"));
			writer.print(separator);
			writer.print(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.density"));
			writer.print(separator);
			writer.print(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.proeminence"));
			writer.println();
			
			for (int i = 0; i < phrases.size(); i++) {
				ScoreFormat pf = (ScoreFormat) phrases.get(i);
				writer.print(pf.getPhrase());
				writer.print(separator);
				writer.print(pf.getOccurrences());
				writer.print(separator);
				writer.print(DENSITY_FORMAT.format(pf.getDensity() * 100));
				writer.print(separator);
				writer.print(pf.getProminence());
				writer.println();
			}
		}
	}
	
	/**
	 * Modal editor for the keyword list used by display mode 2, one keyword per line, together
	 * with the exact-match switch.
	 */
	class EditKeywords extends EscapeDialog {
		private JTextArea mKeywords = new JTextArea();
		private JButton mOk, mCancel, mRevertToProjectKeywords;
		private JCheckBox mExactMatch = new JCheckBox( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "exact.match" ) ); 
		
		private EditKeywords() {
			super( AbstractUserInterface.GetMainFrame(), LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "edit.key.list" ), true);
			
			// Starts from the match mode currently in force.
			mExactMatch.setSelected(exactMatch);
			
			mOk = new JButton(AbstractUserInterface.OK_LABEL);
			mCancel = new JButton(AbstractUserInterface.CANCEL_LABEL);
			// OK stores the text through setKeywords, which trims lines and drops blank ones, then
			// refilters both sides so the new list applies at once.
			mOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
					
					setKeywords( mKeywords.getText(), mExactMatch.isSelected() );
                    diffPanel.refreshFilters();
				}
			});
			mCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
			
			mRevertToProjectKeywords = new JButton( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.revert.to.project.keywords" ) );
			// Replaces the text with the project's own keywords unless those are blank, in which
			// case a warning is shown and the text is kept. Nothing is stored until OK.
			mRevertToProjectKeywords.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
				String newKeywords = getProject().GetKeywordsSeparatedByNewLine();
				if ( newKeywords.trim().length() == 0 ) {
					// the project has nothing
					JOptionPane.showMessageDialog(EditKeywords.this, 
							LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.revert.to.project.keywords.empty"),
							LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "warning"),
							JOptionPane.WARNING_MESSAGE
							);
					return;
				}
				
				mKeywords.setText( newKeywords );		
			}});
			
			// The editor starts from the cleaned list, not the raw stored text, so blank lines and
			// surrounding spaces are already gone.
			for (int i=0; i<keywords.size(); i++) {
				mKeywords.append( (String)keywords.get(i) );
				mKeywords.append( "\n" );
			}
			
			JPanel buttons = (JPanel) getContentPane();
			buttons.setLayout(new BorderLayout(3, 3));
			buttons.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			buttons.add( new JScrollPane(mKeywords), BorderLayout.CENTER );
			
			JPanel extra = new JPanel(new BorderLayout());
			
			JPanel tmp2 = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 0));
			tmp2.add(mOk);
			tmp2.add(mCancel);
			JPanel tmp3 = new JPanel(new BorderLayout());
			tmp3.add(tmp2, BorderLayout.EAST);
			tmp3.add(mRevertToProjectKeywords, BorderLayout.WEST);

			extra.add(tmp3, BorderLayout.SOUTH);
			extra.add(mExactMatch, BorderLayout.NORTH);
			buttons.add(extra, BorderLayout.SOUTH);
			
			setSize(500, 400);
			setLocationRelativeTo( AbstractUserInterface.GetMainFrame() );
		}
	}
	
    /**
     * Extends <code>JComboBox</code> with the ability to pause
     * the item action notifications before updating selections.
     */
    abstract class PausableCombo extends JCombo {
        /**
         * While true, selection events are ignored, so code can add or select items without
         * running PerformSelection. Deselection events are always ignored, so one user change runs
         * PerformSelection once.
         */
        private boolean mPaused = false;
        public abstract void PerformSelection();
        public void Pause() { mPaused = true; }
        public void Resume() { mPaused = false; }

        public PausableCombo() {
            addItemListener(
                new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        if (mPaused || e.getStateChange() == ItemEvent.DESELECTED)
                            return;
                        PerformSelection();
                    }
                });
        }
    }
	
	/**
	 * Hover listener for the two-part update button. It keeps both halves raised while the popup
	 * is open, so moving from the arrow into the popup does not flatten them.
	 */
	class PopupButtonHoverListener extends MouseAdapter {

		JButton mainButton;
		JButton arrowButton;
		JPopupMenu popupMenu;

		PopupButtonHoverListener(JButton mainBtn, JButton arrowBtn, JPopupMenu popup) {
			mainButton = mainBtn;
			arrowButton = arrowBtn;
			popupMenu = popup;
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			// Disabled buttons, for example during an analysis, stay flat.
			JButton button = (JButton) e.getComponent();
			if (button.isEnabled()) {
				setButtonFlat(mainButton, false);
				setButtonFlat(arrowButton, false);
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			if (!popupMenu.isShowing()) {
				setButtonFlat(mainButton, true);
				setButtonFlat(arrowButton, true);
			} 
		}
	}
    	
	/**
	 * Mouse listener that provides flat buttons that show a raised bevel when hovered.
	 */
	class ButtonHoverListener extends MouseAdapter {
		/**
		 * Single-button version: raised only while hovered and enabled, flat again on exit.
		 */
		@Override
		public void mouseEntered(MouseEvent e) {
			JButton button = (JButton) e.getComponent();
			if (button.isEnabled()) {
				setButtonFlat(button, false);
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			JButton button = (JButton) e.getComponent();
			setButtonFlat(button, true);
		}
	}
	
	/**
	 * Maintains the tables (and the corresponding table models) of data for keyword analysis
	 */
	class AnalyzerTabs extends JTabbedPane {
		/**
		 * Per-tab arrays indexed by the TAB_ constants: comparator, table, change-navigation panel
		 * and full phrase list. mData keeps every phrase loaded for a tab; each table model holds
		 * a filtered and sorted copy.
		 */
		private PhraseComparator [] mComparator;
		private JTable [] mTable;
		private JPanel [] mChanges;
		private ArrayList [] mData = new ArrayList[TAB_TITLES.length];

		public AnalyzerTabs() {
			// Tabs sit at the bottom. Each tab gets its own table, comparator and navigation
			// panel. The header renderer and the click-sort listener share the tab's comparator,
			// so the header icon follows the actual sort.
			super(SwingConstants.BOTTOM);
			for (int i = 0; i < mData.length; i++) {
				mData[i] = new ArrayList();				
			}
			
			mChanges = new JPanel[TAB_TITLES.length];
			for(int i=0; i< mChanges.length; i++) {
				mChanges[i] = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 0));
			}
			
			mTable = new JTable[TAB_TITLES.length];
			for (int i = 0; i < mTable.length; i++) {
				mTable[i] = CreatePhrasesTable();				
			}
			mComparator = new PhraseComparator[TAB_TITLES.length];
			for (int i = 0; i < mComparator.length; i++) {
				mComparator[i] = new PhraseComparator(); 
				mComparator[i].setSortColumn(1);
				mComparator[i].setSortColumn(3);
				mComparator[i].setAscending(true);	
				mTable[i].getTableHeader().setDefaultRenderer( new HeaderRenderer(mComparator[i] ));
				mTable[i].getTableHeader().addMouseListener(
					new HeaderClickSortListener(mComparator[i], mTable[i])
					);    		
			}
			for (int i = 0; i < TAB_TITLES.length; i++) {
				addTab(TAB_TITLES[i], GetPanel(mTable[i], mChanges[i]));
			}			
		}
		/**
		 * Returns the model's live filtered and sorted list, not a copy.
		 */
		public ArrayList GetDisplayData(int index) {
			return ((PhrasesTableModel) mTable[index].getModel()).GetDisplayData();
		}
		
		/**
		 * Wraps a table with next and previous change buttons above it, in the navigation panel
		 * that ComputeStatusesAndEnable later enables or disables.
		 */
		private JPanel GetPanel(JTable table, JPanel changes) {
			
			// changes panel controls for next/prev change
			JButton nextChange = new JButton();
			nextChange.setFocusable(false);
			nextChange.setContentAreaFilled(false);
			nextChange.setBorder( BorderFactory.createEmptyBorder(2, 2, 2, 2) );
			nextChange.setMargin( new Insets(2, 2, 2, 2) );
			nextChange.setIcon(QuickActionsPanel.kDownArrow);
			nextChange.setRolloverEnabled(true);
			nextChange.setRolloverIcon( QuickActionsPanel.kRolloverDownArrow );		
			nextChange.setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );
			nextChange.setToolTipText( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.change.next") );
			JButton prevChange = new JButton();
			prevChange.setFocusable(false);
			prevChange.setContentAreaFilled(false);
			prevChange.setBorder( BorderFactory.createEmptyBorder(2, 2, 2, 2) );
			prevChange.setMargin( new Insets(2, 2, 2, 2) );
			prevChange.setIcon( QuickActionsPanel.kUpArrow );
			prevChange.setRolloverEnabled(true);
			prevChange.setRolloverIcon( QuickActionsPanel.kRolloverUpArrow );
			prevChange.setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );
			prevChange.setToolTipText( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.change.prev") );
						
			SetNextPrevAction(nextChange, table, 0);
			SetNextPrevAction(prevChange, table, 1);
			
			changes.add(nextChange);
			changes.add(prevChange);
			
			JPanel p = new JPanel(new BorderLayout());
			p.add(changes, BorderLayout.NORTH);
			p.add(new CustomScrollPane(table), BorderLayout.CENTER);
			
			return p;
		}
		
		/**
		 * Next searches down from the row after the selection, previous searches up from the row
		 * before it. The first row whose status is not 0 (unchanged) is selected and scrolled into
		 * view. Example: a selection at row 4 with changes at rows 2 and 9 gives 9 for next and 2
		 * for previous.
		 */
		private void SetNextPrevAction(JButton action, final JTable table, final int direction /* 0 -> next, 1 -> prev */) {
			action.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if ( direction == 0 ) {
						// next
						PhrasesTableModel model = (PhrasesTableModel) table.getModel();
						// With no selection the row is -1, so next starts at row 0; previous
						// starts at -2 and finds nothing.
						int row = table.getSelectedRow()+1;
						for (int i=row; i<table.getRowCount(); i++) {
							if ( model.GetPhraseAt(i).getStatus() != 0 ) {
								// phrase changed
								table.clearSelection();
								table.getSelectionModel().addSelectionInterval(i, i);
								Rectangle r = table.getCellRect(i, 0, true);
								if ( r != null )
									table.scrollRectToVisible(r);

								return;
							}
						}					
					}
					else { // prev
						PhrasesTableModel model = (PhrasesTableModel) table.getModel();
						int row = table.getSelectedRow()-1;
						for (int i=row; i>=0; i--) {
							if ( model.GetPhraseAt(i).getStatus() != 0 ) {
								// phrase changed
								table.clearSelection();
								table.getSelectionModel().addSelectionInterval(i, i);
								Rectangle r = table.getCellRect(i, 0, true);
								if ( r != null )
									table.scrollRectToVisible(r);

								return;
							}
						}
					}
				}
			});						
		}

		public JTable GetBodyTable() { return mTable[TAB_BODY]; }

		public void LoadWidths() {
			LoadWidths(mTable);
		}
		/**
		 * Pins the cursor column at 16 pixels and gives the phrase column 200; the other columns
		 * keep their widths.
		 */
		private void LoadWidths(JTable [] table) {
			for (int i = 0; i < table.length; i++) {
				table[i].getColumnModel().getColumn(0).setPreferredWidth(16);
				table[i].getColumnModel().getColumn(0).setWidth(16);
				table[i].getColumnModel().getColumn(0).setMinWidth(16);
				table[i].getColumnModel().getColumn(0).setMaxWidth(16);

				table[i].getColumnModel().getColumn(1).setPreferredWidth(200);
				table[i].getColumnModel().getColumn(1).setWidth(200);

				table[i].getColumnModel().getColumn(1).setPreferredWidth(200);
				table[i].getColumnModel().getColumn(1).setWidth(200);		
			}
		}
		private JTable CreatePhrasesTable() {
			// Starts with an empty model. Every column reports ScoreFormat.TYPE, so the one
			// CellRenderer draws all five columns from the whole phrase object.
			final JTable cntTable = new JTable(new PhrasesTableModel(null, null));
			
			AbstractUserInterface.setupTable(cntTable);
			cntTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			cntTable.setDefaultRenderer(ScoreFormat.TYPE, new CellRenderer());
			cntTable.getTableHeader().setReorderingAllowed(false);
			cntTable.setShowVerticalLines(false);
			cntTable.setIntercellSpacing( new Dimension(0, 1) );
			
			cntTable.addMouseListener( new MouseListener() {
				public void mouseClicked(MouseEvent e) {}
				public void mousePressed(MouseEvent e) { showPopupIfTriggered(e); }
				public void mouseReleased(MouseEvent e) { showPopupIfTriggered(e); }
				public void mouseEntered(MouseEvent e) {}
				public void mouseExited(MouseEvent e) {}

				// On a platform popup trigger, offers the project's add-keyword action for the
				// selected row's phrase. Without a selection, or without an action, nothing is
				// shown.
				public void showPopupIfTriggered(MouseEvent e) {
					if ( !e.isPopupTrigger() ) return;
					
					PhrasesTableModel model = (PhrasesTableModel) cntTable.getModel();
					int sel = cntTable.getSelectedRow();
					if ( sel==-1 ) return;
					
					ScoreFormat pf = model.GetPhraseAt(sel);
					Action action = getProject().GetAddKeywordAction( pf.getPhrase() );
					if ( action == null ) return;
					
					JPopupMenu menu = new JPopupMenu();
					menu.add(action);
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			});
			
			return cntTable;
		}

		/**
		 * Re-applies the filters and the tab's sort to every model from its full phrase list, then
		 * notifies the table on the event thread.
		 */
		public void FilterWords() {
			for (int i = 0; i < mTable.length; i++) {
				final PhrasesTableModel model = (PhrasesTableModel) mTable[i].getModel();
				model.FilterPhrases();
				model.Sort(mComparator[i]);
				if ( EventQueue.isDispatchThread() ) {
					model.fireTableDataChanged();
				}
				else {
					SwingUtilities.invokeLater(
							new Runnable() { 
								public void run() {
									model.fireTableDataChanged();
								}
							});
				}
			}
		}
		
		private void ClearAllData() {
			for (int i = 0; i < mData.length; i++) {
				mData[i].clear();					
			}
		}
		
		/**
		 * Refills each tab's list from the settings and installs fresh models. The mapping is
		 * fixed: includes to body, stop words to links, excludes to title, synonyms to alt,
		 * variants to meta description, aliases to meta keywords, matches to headings. The
		 * overview's switches use the same mapping.
		 */
		public void SetData(AnalysisSettings s) {
			ClearAllData();
			mData[TAB_BODY].addAll( s.getIncludes() );
			setModelSafely(mTable[TAB_BODY], new PhrasesTableModel(mData[TAB_BODY], mComparator[TAB_BODY] ));
			
			mData[TAB_LINK].addAll( s.getStopWords() );
			setModelSafely(mTable[TAB_LINK], new PhrasesTableModel(mData[TAB_LINK], mComparator[TAB_LINK] ));

			mData[TAB_TITLE].addAll( s.getExcludes() );
			setModelSafely(mTable[TAB_TITLE], new PhrasesTableModel(mData[TAB_TITLE], mComparator[TAB_TITLE] ));

			mData[TAB_ALT].addAll( s.getSynonyms() );
			setModelSafely(mTable[TAB_ALT], new PhrasesTableModel(mData[TAB_ALT], mComparator[TAB_ALT] ));

			mData[TAB_META_DESCRIPTION].addAll( s.getVariants() );
			setModelSafely(mTable[TAB_META_DESCRIPTION], new PhrasesTableModel(mData[TAB_META_DESCRIPTION], mComparator[TAB_META_DESCRIPTION] ));

			mData[TAB_META_KEYWORDS].addAll( s.getAliases() );
			setModelSafely(mTable[TAB_META_KEYWORDS], new PhrasesTableModel(mData[TAB_META_KEYWORDS], mComparator[TAB_META_KEYWORDS] ));
			
			mData[TAB_HEADINGS].addAll( s.getMatches() );
			setModelSafely(mTable[TAB_HEADINGS], new PhrasesTableModel(mData[TAB_HEADINGS], mComparator[TAB_HEADINGS] ));
		}
		
		/**
		 * Installs empty models; a null list makes the model skip filtering and sorting.
		 */
		public void ClearData() {
			ClearAllData();
			for (int i = 0; i < mTable.length; i++) {
				setModelSafely(mTable[i], new PhrasesTableModel(null, null));		
			}
		}
		
		/**
		 * When the left side's date is newer, the lists are passed older first and the two results
		 * are swapped back. Index 0 therefore always belongs to this side and index 1 to the
		 * other.
		 */
		private boolean [] ComputeStatus(ArrayList a, ArrayList b) {
			boolean reversed = diffPanel.isLeftNewer();
			boolean [] status = PageAnalyzer.matchKeywords( (reversed)?b:a, (reversed)?a:b, 
					diffPanel.isCompareMode(), getUseOccurrences(), getUseDensity(), getUseProeminence() );
			
			if ( reversed ) 
				return new boolean[] { status[1], status[0] };			
			
			return status;
		}
		
		/**
		 * Computes the change flags for every tab on the calling thread, then applies titles,
		 * navigation state and repaints on the event thread.
		 */
		public void ComputeStatuses(final AnalyzerTabs other) {
			final boolean [][] status = new boolean[mTable.length][];
			for (int i = 0; i < mTable.length; i++) {
				status[i] = ComputeStatus(mData[i], other.mData[i]);
			}
			
			if ( EventQueue.isDispatchThread() ) {
				ComputeStatusesAndEnable(other, status);
			}
			else {				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						ComputeStatusesAndEnable(other, status);
					}
				});
			}
		}
		
		private void ComputeStatusesAndEnable(AnalyzerTabs other, boolean status[][]) { // called only on UI thread
			// A red title and enabled arrows mark a tab that has changes on that side; otherwise
			// it gets the plain title and disabled arrows.
			for (int i = 0; i < mTable.length; i++) {
				mTable[i].repaint();
				other.mTable[i].repaint();
				// indicate if there are any changes vs. the other tab
				if ( status[i][0] ) {
					// set the tab title in red and enable the change navigation
                    setTitleAt(i, GetRedTitle( TAB_TITLES[i]));
					AbstractUserInterface.setEnabledRecursive(mChanges[i], true, false);
				}
				else {
					// set the tab title with simple text and disable the change navigation
                    setTitleAt(i, TAB_TITLES[i]);
					AbstractUserInterface.setEnabledRecursive(mChanges[i], false, false);			
				}
				if ( status[i][1] ) {
					// do the same thing on the other side
                    other.setTitleAt(i, GetRedTitle(TAB_TITLES[i]));
					AbstractUserInterface.setEnabledRecursive(other.mChanges[i], true, false);
				}
				else {
                    other.setTitleAt(i, TAB_TITLES[i]);
					AbstractUserInterface.setEnabledRecursive(other.mChanges[i], false, false);
				}
			}
		}
        /**
         * HTML in a tab title renders the name bold and red.
         */
        private String GetRedTitle( String title ) {
            return "<html><font color=RED><b>" + title + "</b></font></html>";
        }
	}	
        
	/**
	 * A non-editable field five columns wide, with the same foreground and background, used as a
	 * colour swatch in the legend.
	 */
	private static class ColorLabel extends JTextField {
		public ColorLabel(Color color) {
			super(5);
			setEditable(false);
			setForeground(color);
			setFocusable(false);
			setBackground(color);
			setBorder( BorderFactory.createLineBorder(Color.BLACK) );
		}
	}
	
    /**
     * Draws since values: 0 as the whole timeline, positive values as years (1 uses the singular
     * text), negative values as months by absolute value, so -6 reads as 6 months.
     */
    static class SinceRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        	Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        	
        	Integer months = (Integer) value;
            if ( months.intValue() == 0 ) {
                setText( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.wbtm.since.all" ) );                
            }            
            else if ( months.intValue() > 0 ) {
                if ( months.intValue() == 1 )
                    setText( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.wbtm.since.year" ) );
                else
                    setText( LocalizedStrings.format( AbstractApplication.GetResourceBundle(), "kw.wbtm.since.years", months ) );
            }
            else {
                setText( LocalizedStrings.format( AbstractApplication.GetResourceBundle(), "kw.wbtm.since.month", ""+(-months.intValue())) );
            }
        	
        	return c;
        }
    }

    /**
     * Modal options dialog. On OK it writes the static settings directly and decides how much to
     * reload. While application settings are chosen, every group except the global switch is
     * disabled.
     */
    class SetupDialog extends EscapeDialog {
		private DoubleSpinner mMinDensitySpinner, mMaxDensitySpinner;
		private CustomSpinner mMinLetters;
        private JComboBox mSinceDate;
		private JSpinner mMaxWords;
        private JCheckBox mUseAppSettings;
        private JCheckBox mShowSuggestionsCheck, mOccurencesChanged, mDensityChanged, mProeminenceChanged;
        
        public SetupDialog() {
            super(AbstractUserInterface.GetMainFrame(), LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "options.menu" ), true);
            
            BuildPanel();
            
            setSize(450, 420);
            setLocationRelativeTo( AbstractUserInterface.GetMainFrame() );            
        }

        public void BuildPanel() {
            mShowSuggestionsCheck = new JCheckBox(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.showsuggestions"));
            mShowSuggestionsCheck.setSelected( showSuggestions );
            
            mUseAppSettings = new JCheckBox(LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "use.global" ));
            // The box stands for application settings, so it shows the inverse of
            // useProjectSettings.
            mUseAppSettings.setSelected( !useProjectSettings );
            
            // Max words uses the default spinner range of 1 to 10. Minimum letters, further down,
            // allows 1 to 100.
            mMaxWords = new CustomSpinner();
    		// The density spinners take values from 1 to 100.
    		mMinDensitySpinner = new DoubleSpinner(100.0);
    		mMaxDensitySpinner = new DoubleSpinner(100.0);
    		// The stored densities are shown as they are. For example, 5.7 is shown as 5.7.
    		mMinDensitySpinner.setValue( Double.valueOf( minDensity ) );
    		mMaxDensitySpinner.setValue( Double.valueOf( maxDensity ) );
    		mMaxWords.setValue(maxWordsInPhrase);
                    
            mMinLetters = new CustomSpinner(100);
            mMinLetters.setValue(minLetters);
            
            // Offered since values: 0 for all time, -3 and -6 for months, 1 to 3 for years.
            mSinceDate = new JCombo();
            mSinceDate.addItem( 0 );
            mSinceDate.addItem( -3 );
            mSinceDate.addItem( -6 );
            mSinceDate.addItem( 1 );
            mSinceDate.addItem( 2 );
            mSinceDate.addItem( 3 );
            mSinceDate.setRenderer(new SinceRenderer());
            mSinceDate.setSelectedItem( waybackSince );
            
            mDensityChanged = new JCheckBox( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.density" ) );
            mOccurencesChanged = new JCheckBox( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.occ" ) );
            mProeminenceChanged = new JCheckBox( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.proeminence" ) );
            
            mDensityChanged.setSelected( useDensity );
            mOccurencesChanged.setSelected(useOccurrences);
            mProeminenceChanged.setSelected(useProeminence);

            // setup "max words=[] min phrase density=[] max phrase density=[] " group
    		final JPanel densityPanel = new JPanel(new GridBagLayout());
    		GridBagConstraints constraints = new GridBagConstraints();
    		constraints.gridx = 0;
    		constraints.gridy = 0;
    		constraints.insets = new Insets(0, 0, 3, 3);
    		constraints.anchor = GridBagConstraints.EAST;
            densityPanel.add(new JLabel( LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "kw.analysis.maxwords") ), constraints);
            constraints.gridx++;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.HORIZONTAL;
    		densityPanel.add( mMaxWords, constraints );
            constraints.fill = GridBagConstraints.NONE;
    		constraints.gridx = 0;
    		constraints.gridy++;
            constraints.anchor = GridBagConstraints.EAST;
    		densityPanel.add( new JLabel( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.minden" ) + ":" ), constraints );
            constraints.gridx++;
            constraints.anchor = GridBagConstraints.WEST;
            densityPanel.add( mMinDensitySpinner, constraints );
    		constraints.gridx = 0;
    		constraints.gridy++;
            constraints.anchor = GridBagConstraints.EAST;
    		densityPanel.add( new JLabel( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.maxden" ) + ":" ), constraints );
            constraints.gridx++;
            constraints.anchor = GridBagConstraints.WEST;
            densityPanel.add( mMaxDensitySpinner, constraints );
                        
            // the ok and cancel buttons
            JPanel buttonsPanel = new JPanel( new FlowLayout() );
            JButton okButton = new JButton(AbstractUserInterface.OK_LABEL);
            JButton cancelButton = new JButton(AbstractUserInterface.CANCEL_LABEL);
            okButton.addActionListener(new ActionListener() {            
    			public void actionPerformed(ActionEvent e) {
                    // At least one comparison criterion must stay checked. Otherwise a warning is
                    // shown and the dialog stays open.
                    if ( !mDensityChanged.isSelected() && !mOccurencesChanged.isSelected() && !mProeminenceChanged.isSelected() ) {
                        JOptionPane.showMessageDialog( SetupDialog.this, 
                                                       LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.changes.invalid" ), 
                                                       LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "warning" ), 
                                                       JOptionPane.WARNING_MESSAGE);
                        return;
                    }
    				setVisible(false);
                    PressOk();
                }            
    		});
    		cancelButton.addActionListener(new ActionListener() {                        
    			public void actionPerformed(ActionEvent e) {
    				setVisible(false);
    			}
    		});
            buttonsPanel.add( okButton );
            buttonsPanel.add( cancelButton );

            JPanel panel = (JPanel) getContentPane();
            panel.setLayout(new BorderLayout());
			densityPanel.setBorder( BorderFactory.createTitledBorder( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.phrase" ) ) );
            panel.add(densityPanel, BorderLayout.CENTER);
            
            // setup the buttons panel                
            JPanel southPanel = new JPanel(new BorderLayout());
            southPanel.add( buttonsPanel, BorderLayout.SOUTH );

            final JPanel panelUp = new JPanel( new GridBagLayout() );
            GridBagConstraints gd = new GridBagConstraints();
            gd.anchor = GridBagConstraints.WEST;
            gd.fill = GridBagConstraints.HORIZONTAL;
            gd.insets = new Insets(0, 0, 3, 3 );
            gd.gridx = 0;
            gd.gridy = 0;
            gd.weightx = 1;
            gd.gridwidth = 3;
            panelUp.add( mShowSuggestionsCheck, gd );
            mShowSuggestionsCheck.setBorder( BorderFactory.createEmptyBorder() );
            gd.gridy++;
            gd.gridwidth = 1;
            gd.fill = GridBagConstraints.NONE;
            gd.weightx = 0;
            
            panelUp.add( new JLabel( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.hide.letters" ) + ":" ), gd );
            gd.gridx++;
            panelUp.add(mMinLetters, gd);
            gd.gridx++;
            panelUp.add( new JLabel( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.hide.letters1" ) ), gd );
            gd.gridy++;
            gd.gridx = 0;
            gd.gridwidth = 3;
            
            JPanel tmp = new JPanel( new FlowLayout(FlowLayout.LEFT, 0, 0) );
            tmp.add( new JLabel( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.wbtm.since" ) ), gd );
            tmp.add(Box.createHorizontalStrut(3));
            tmp.add(mSinceDate);
            panelUp.add(tmp, gd);
            
            panelUp.setBorder(BorderFactory.createTitledBorder( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "options.menu" ) ));
            
            // setup the group with the changes
            final JPanel diffPanel = new JPanel( new GridBagLayout() );
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 1;
            c.fill = GridBagConstraints.BOTH;
            c.gridx = 0;
            c.gridy = 0;
            
            diffPanel.add( new JLabel( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.diff.change" ) ), c);
            c.gridy++;
            diffPanel.add( mOccurencesChanged, c );
            c.gridy++;
            diffPanel.add( mDensityChanged, c );
            c.gridy++;
            diffPanel.add( mProeminenceChanged, c );
            
            diffPanel.setBorder( BorderFactory.createTitledBorder( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.changes" ) ) );
            
            southPanel.add( panelUp, BorderLayout.NORTH );
            southPanel.add( diffPanel, BorderLayout.CENTER );
            
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            panel.add(southPanel, BorderLayout.SOUTH);
            panel.add(mUseAppSettings, BorderLayout.NORTH);
            
            // The groups start disabled while application settings are in use, and the change
            // listener below keeps all three in step with the switch.
            if ( !useProjectSettings ) {
                AbstractUserInterface.setEnabledRecursive(densityPanel, false, false);
                AbstractUserInterface.setEnabledRecursive(panelUp, false, false);
                AbstractUserInterface.setEnabledRecursive(diffPanel, false, false);
            }
            
            mUseAppSettings.addChangeListener(new ChangeListener() {            
    			public void stateChanged(ChangeEvent e) {
                    AbstractUserInterface.setEnabledRecursive(densityPanel, !mUseAppSettings.isSelected(), false);
                    AbstractUserInterface.setEnabledRecursive(panelUp, !mUseAppSettings.isSelected(), false);
                    AbstractUserInterface.setEnabledRecursive(diffPanel, !mUseAppSettings.isSelected(), false);
                }            
    		});        
        }
        
        /**
         * Copies every control into the static fields, noting whether max words, minimum letters
         * or any comparison criterion changed, then refreshes only as much as needed.
         */
        public void PressOk() { 
    		// save the new settings
    		Number max = (Number) mMaxDensitySpinner.getValue();
    		Number min = (Number) mMinDensitySpinner.getValue();
    		Number l = (Number) mMinLetters.getValue();
            Number m = (Number) mMaxWords.getValue();
            
            // The previous mode is kept so that switching from application to project settings can
            // be detected.
            boolean oldProjectSettings = useProjectSettings;
            useProjectSettings = !mUseAppSettings.isSelected();
            maxDensity = max.doubleValue();
    		minDensity = min.doubleValue();
            showSuggestions = mShowSuggestionsCheck.isSelected();
            
            boolean recomputeWords = maxWordsInPhrase != m.intValue();
            maxWordsInPhrase = m.intValue();
            waybackSince = ((Integer)mSinceDate.getSelectedItem()).intValue();
            boolean recomputeLetters = minLetters != l.intValue();
            minLetters = l.intValue();
    		
            // Any change that affects comparison (max words or a criterion) needs the analyses
            // reloaded; minimum letters only affects filtering.
            boolean recomputeWords2 = recomputeWords || useDensity != mDensityChanged.isSelected() || useOccurrences != mOccurencesChanged.isSelected() || useProeminence != mProeminenceChanged.isSelected();
            useDensity = mDensityChanged.isSelected();
            useOccurrences = mOccurencesChanged.isSelected();
            useProeminence = mProeminenceChanged.isSelected();
            
            // With project settings, a full reload happens when the comparison inputs changed or
            // the project settings have just been switched on. Otherwise only the filters are
            // refreshed.
            if ( useProjectSettings ) {
    			KeywordAnalyzerReport.this.diffPanel.repaintTabs();
    			KeywordAnalyzerReport.this.diffPanel.setSuggestionsVisible( mShowSuggestionsCheck.isSelected() );
                // Full reload when comparison inputs changed or project settings were just turned
                // on, since the values in force before came from the application store.
                if  (recomputeWords2 || !oldProjectSettings ) {
                    // reload the analysis for any changes in the settings used for comparing
                    KeywordAnalyzerReport.this.diffPanel.clearLeftSelection();
                    KeywordAnalyzerReport.this.diffPanel.clearRightSelection();

                    addAction(KeywordAnalyzerReport.this.diffPanel);
                    addAction(overviewPanel);
                }
                else if ( recomputeLetters || oldProjectSettings ) {
                    KeywordAnalyzerReport.this.diffPanel.refreshFilters();
                }
            } else {
    			// In application mode the fields just written are not the values in force, so
    			// everything is reloaded through the getters.
    			KeywordAnalyzerReport.this.diffPanel.repaintTabs();
    			KeywordAnalyzerReport.this.diffPanel.setSuggestionsVisible( getShowSuggestions() );

    			KeywordAnalyzerReport.this.diffPanel.clearLeftSelection();
                KeywordAnalyzerReport.this.diffPanel.clearRightSelection();
    			addAction(KeywordAnalyzerReport.this.diffPanel);
    			addAction(overviewPanel);
            }
    	}
    }

    /**
     * Draws the date combo items: -1 as the no-action text, any other value as that julian day
     * formatted as a date.
     */
    static class Renderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        	Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        	if ( value != null ) {
        		Integer jday = (Integer) value;
        		
        		if ( jday.intValue() == -1 ) {
        			setText(LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "afterupdate.noaction" ));
        		}
        		else {
	        		setText( AbstractApplication.GetDateFormatter().formatDate(new JulianDay( jday.intValue() ).GetGregorianDate()) );
        		}
        	}
        	
        	return c;
        }
    }    

	/**
	 * Combo of analysis dates held as julian-day integers. mClear lets a caller mark it cleared
	 * without touching the items; GetDate then answers -1 until the next SetDates.
	 */
	abstract class AnalysisDatesCombo extends JCombo {
    	
    	private ArrayList mDates = new ArrayList();
    	private boolean mPauseActions = false, mClear = false;
    	
    	public AnalysisDatesCombo() {
    		addItemListener( new DatesItemListener() );    		
    		setRenderer(new Renderer());
    	}
    	
    	/**
    	 * Returns false and changes nothing when the new dates hold the same values as the current
    	 * ones, ignoring order and duplicates. Otherwise it replaces them, refills the items on
    	 * the event thread and returns true. Every call resets the cleared mark.
    	 */
    	public boolean SetDates(ArrayList newDates) {
    		mClear = false;
    		
    		if ( mDates.containsAll(newDates) && newDates.containsAll(mDates) ) {
    			return false;
    		}
    		
    		mDates.clear();
    		mDates.addAll(newDates);
    		
    		if ( EventQueue.isDispatchThread() ) {
    			SetDates();
    		}
    		else {
    			SwingUtilities.invokeLater(
    					new Runnable() { 
    						public void run() {
    							SetDates();
    						}
    					});
    		}
    		
    		return true;
    	}
    	
    	/**
    	 * Returns the selected date as the julian day.
    	 * @return <code>-1</code> in case the combobox does not have a selected day.
    	 */
    	public int GetDate() {
    		// A pending clear wins over whatever item is shown.
    		if ( mClear ) return -1;
    		Number number = (Number)getSelectedItem();
    		
    		if ( number == null ) return -1;
    		
    		return number.intValue();
    	}
    	
    	/**
    	 * Refills the items with the listener paused, so selecting the first date does not run
    	 * PerformSelection and queue another load. An empty list gets a single -1 item, shown with
    	 * the no-action text.
    	 */
    	private void SetDates() {
    		mPauseActions = true;

    		removeAllItems();
    		// add empty date
    		if ( mDates.size() == 0 ) mDates.add(Integer.valueOf(-1));
    		
    		for (int i=0; i<mDates.size(); i++) {
    			addItem( mDates.get(i) );			
    		}
    		
    		if ( getItemCount() > 0 ) {
    			setSelectedIndex(0);
    		}
    		
    		mPauseActions = false;
    	}
    	
    	/**
    	 * True replaces the items at once with the single -1 item. False only marks the combo
    	 * cleared, so GetDate returns -1 while the items stay until the next SetDates.
    	 */
    	public void Clear(boolean doResetImmediately) {
    		if ( doResetImmediately ) {
    			ArrayList date = new ArrayList();
    			date.add( Integer.valueOf(-1) );
    			SetDates(date);
    		}
    		else {
    			mClear = true;
    		}    		
    	}
    	
    	public abstract void PerformSelection();

    	class DatesItemListener implements ItemListener {
    		public void itemStateChanged(ItemEvent e) {
    			// Ignores changes made while refilling, and deselection events, so one user change
    			// runs PerformSelection once.
    			if (mPauseActions) return;
    			
    			if (e.getStateChange() == ItemEvent.DESELECTED) return;
    			
    			PerformSelection();
    		}
    	}
    }

    /**
     * Spinner for density percentages from 1 to max in steps of 1.0, starting at 1.0; its
     * preferred size depends on the platform.
     */
    static class DoubleSpinner extends JSpinner {
    	public DoubleSpinner(double max) {
    		super(new SpinnerNumberModel( 1.0, 1.0, max, 1.0 ));    		   		    		
    		if ( OsDetector.isWindows() )
    			setPreferredSize(new Dimension(50, 20));
    		else
    			setPreferredSize(new Dimension(60, 25));
    	}
    }
    /**
     * Integer spinner from 1 to max, 10 by default, starting at 1, with a platform-dependent
     * preferred size.
     */
    static class CustomSpinner extends JSpinner {
    	public CustomSpinner() {
    		this(10);
    	}
    	public CustomSpinner(int max) {
    		super(new SpinnerNumberModel( 1, 1, max, 1 ));
    		if ( OsDetector.isWindows() )
    			setPreferredSize(new Dimension(40, 20));
    		else
    			setPreferredSize(new Dimension(50, 25));
    	}
    }
	
	/**
	 * Mirrors a row selection from one table to the row with the same phrase, ignoring case, in
	 * the other table.
	 */
	private static class TableSelectionSync implements ListSelectionListener {
		private TableSelectionSync partner;
		private boolean syncEnabled = true;
		private JTable sourceTable, targetTable;
		
		public TableSelectionSync(JTable source, JTable target) {
			sourceTable = source;
			targetTable = target;
		}
		public void setPartner(TableSelectionSync partner) {
			this.partner = partner;
		}
		
		private void pauseSync() { syncEnabled = false; }
		private void resumeSync() { syncEnabled = true; }
		
		private void syncSelection() {
			// Off while the partner is writing into this handler's source table.
			if ( !syncEnabled ) return;
			
			int row = sourceTable.getSelectedRow();
			// An emptied selection is not mirrored, so clearing one side leaves the other alone.
			if ( row<0 ) return;	// empty selection
			
			// Pausing the partner stops its listener from echoing this selection back into the
			// source table.
			partner.pauseSync();
			ScoreFormat sourcePf = ((PhrasesTableModel)sourceTable.getModel()).GetPhraseAt(row);
			PhrasesTableModel model = (PhrasesTableModel) targetTable.getModel(); 
			// Linear search over the target's displayed rows. A phrase filtered out of or absent
			// from the target leaves its selection unchanged.
			for (int i=0; i<model.getRowCount(); i++) {
				ScoreFormat pf = model.GetPhraseAt(i);
				if ( !pf.getPhrase().equalsIgnoreCase( sourcePf.getPhrase() ) ) continue;
				
				// phrase found
				Rectangle r = targetTable.getCellRect(i, 0, false);
				// With single-selection tables, adding this interval replaces any earlier
				// selection.
				targetTable.getSelectionModel().addSelectionInterval(i, i);
				if ( r != null ) {
					targetTable.scrollRectToVisible(r);
				}
				break;
			}
			
			partner.resumeSync();
		}
		
		public void valueChanged(ListSelectionEvent e) {
			syncSelection();
		}
	}
    
    /**
     * Mirrors the selected tab index from one tab pane to the other, with the same partner pause
     * as TableSelectionSync.
     */
    private static class TabSelectionSync implements ChangeListener {
        private TabSelectionSync partner;
        private boolean syncEnabled = true;
        private JTabbedPane sourceTabs, targetTabs;
        
        public TabSelectionSync(JTabbedPane source, JTabbedPane target) {
            sourceTabs = source;
            targetTabs = target;
        }
        public void setPartner(TabSelectionSync partner) {
            this.partner = partner;
        }
        
        private void pauseSync() { syncEnabled = false; }
        private void resumeSync() { syncEnabled = true; }
        
        private void syncTabs() {
            if ( !syncEnabled ) return;
            
            int selectedTab = sourceTabs.getSelectedIndex();
            if ( selectedTab<0 ) return;    // empty selection
            
            partner.pauseSync();
            targetTabs.setSelectedIndex(selectedTab);
            partner.resumeSync();
        }
        
        public void stateChanged(ChangeEvent e) {
            syncTabs();
        }
    }
	
	/**
	 * Handles the sorting of table rows when a column header is clicked.
	 */
	class HeaderClickSortListener extends MouseAdapter {
		/**
		 * Re-sorts the table's model when any header except the cursor column is clicked.
		 */
		private ColumnComparator comparator;
		private JTable table;
		
		public HeaderClickSortListener(ColumnComparator aComparator, JTable table) {
			comparator = aComparator;
			this.table = table;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			JTable table = ((JTableHeader) e.getSource()).getTable();
			int column = table.columnAtPoint(e.getPoint());
			if ( column == 0 ) {
				return;
			}
			
			// The comparator decides how a repeated click on the same column changes the
			// direction; the renderer that shares it shows the result after the repaint.
			comparator.setSortColumn(column);
			table.getTableHeader().repaint();
			
			PhrasesTableModel model =(PhrasesTableModel)  this.table.getModel();
			model.Sort(comparator);
			model.fireTableDataChanged();
		}
	}
	
	/**
	 * Header renderer that marks the sort column with one of two icons, chosen by the shared
	 * comparator's direction.
	 */
	static class HeaderRenderer extends DefaultTableCellRenderer {
		private ColumnComparator mComparator;
		public HeaderRenderer(ColumnComparator comp) {
			mComparator = comp;
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			
			if (table != null) {
				JTableHeader header = table.getTableHeader();
				if (header != null) {
					// Keeps headers at least 20 pixels high and copies the header's own colours
					// and font, so the custom renderer blends in.
					header.setMinimumSize(new Dimension(1, 20));
					setForeground(header.getForeground());
					setBackground(header.getBackground());
					Font font = header.getFont();
					if ( column != mComparator.getSortColumn() ) {						
						setIcon(null);
					}
					else {
						setIcon( mComparator.isAscending()?AbstractUserInterface.getGotoIcon():AbstractUserInterface.getOkIcon() );
					}
											
					setFont(font);
				}
			}
			setText((value == null) ? "" : value.toString());
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return this;
		}
	}

	/**
	 * Orders phrases by column: 1 alphabetically ignoring case, 2 to 4 by descending value, so
	 * ascending order puts the highest occurrences, density or prominence first. A false ascending
	 * flag negates the result.
	 */
	static class PhraseComparator extends ColumnComparator {
		@Override
		protected int compareByColumn(Object a, Object b, int column, boolean ascending) {
			ScoreFormat A = (ScoreFormat) a;
			ScoreFormat B = (ScoreFormat) b;
			int rez = 0;
			
			switch ( column ) {
				case 1:				
					rez =  A.getPhrase().compareToIgnoreCase(B.getPhrase());
					break;
				case 2:
					// B minus A puts larger counts first; prominence below uses the same order.
					rez = B.getOccurrences() - A.getOccurrences();
					break;
				case 3:
					double delta = (B.getDensity() - A.getDensity());
					// Reduced to -1, 0 or 1 because the density difference is a fraction that an
					// int cast would truncate to 0.
					rez = (delta==0)?0:(delta>0)?1:-1; 
					break;
				case 4:
					rez = B.getProminence() - A.getProminence();
					break;
				default:
					break;
			}
			
			return ascending?rez:-rez;
		}
	}

	/**
	 * Draws every column from the whole ScoreFormat, with the background coloured by comparison
	 * status.
	 */
	class CellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean fake, int row, int column) {
			// False is passed for selection so the default selection colours never apply;
			// selection shows only as the cursor icon in column 0.
			Component comp = super.getTableCellRendererComponent(table, value, false, fake, row, column);
			
			if ( value == null ) return comp;
			
			ScoreFormat pf = (ScoreFormat) value;
			
			setIcon(null);
			
			switch (column) {
			case 0:
				setText("");
				if ( isSelected ) {
					setIcon(ResourceIcons.iconCursor);
				}
				else
					setIcon(null);
				break;
			case 1:
				setForeground(Color.BLACK);
				// A phrase that carries its own colour is drawn bold in that colour through HTML.
				Color cntColor = pf.getColor();
				if ( cntColor != null ) {
					setText(
							"<html><b><font color=\"" + TextEscaper.colorToHex(cntColor) + "\">" + 
							pf.getPhrase() + "</font></b></html>");
				}
				else {
					setText(pf.getPhrase());
				}
				setHorizontalAlignment(SwingConstants.LEFT);
				setToolTipText( pf.getPhrase() );
				break;
			case 2:
				setText("" + pf.getOccurrences());
				setForeground(Color.BLACK);				
				setHorizontalAlignment(SwingConstants.RIGHT);
				setToolTipText(null);
				break;
			case 3:
				// Original phrases have no density or prominence, so n.a is shown instead.
				if ( !pf.isOriginal() ) {
					setText( DENSITY_FORMAT.format(pf.getDensity()*100) );
				}
				else {
					setText( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "n.a" ) );
				}

				// Thresholds compare percentages. With min 5 and max 10, density 0.12 (12) gets
				// the too-much colour, 0.07 (7) the optimal colour and 0.03 (3) the table's
				// default colour; exactly 10 still counts as optimal.
				if ( pf.isOriginal() )
					setForeground( table.getForeground() );
				else if ( pf.getDensity()*100 > getMaxDensity() )
					setForeground( TOO_MUCH_COLOR );
				else if ( pf.getDensity()*100 < getMinDensity() )
					setForeground( table.getForeground() );
				else
					setForeground( OPTIMAL_COLOR );
				setHorizontalAlignment(SwingConstants.RIGHT);
				setToolTipText(null);
				break;
			case 4:
				if ( !pf.isOriginal() ) {
					setText( pf.getProminence() + "%" );
				}
				else {
					setText( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "n.a" ) );
				}
				
				setForeground( table.getForeground() );
				setHorizontalAlignment(SwingConstants.RIGHT);
				setToolTipText(null);
				break;
			default:
				break;
			}
			
			// Status 0 is unchanged, 1 changed, 2 added and 3 removed; the cursor column always
			// stays white.
			int status = pf.getStatus();
			
			if ( column != 0 ) {
				switch (status) {
					case 0: // not changed
						setBackground( Color.WHITE );
						break;
					case 1: // changed
						setBackground( CHANGED_BACKGROUND );
						break;
					case 2: // added
						setBackground( ADDED_BACKGROUND );
						break;
					case 3: // removed
						setBackground(REMOVED_BACKGROUND);
						break;
					default:
						setBackground( Color.WHITE );
						break;			
				}
			}
			else {
				setBackground( Color.WHITE );				
			}
			return comp;
		}
	}
	
	/**
	 * Keeps the full phrase list plus a filtered, sorted display list. Rows, cell values and
	 * export data all come from the display list.
	 */
	class PhrasesTableModel extends AbstractTableModel {
		private ArrayList mPhrases = new ArrayList();
		private ArrayList mDisplayPhrases = new ArrayList();

		/**
		 * With a null list nothing is filtered or sorted, which is how ClearData gets an empty
		 * model.
		 */
		public PhrasesTableModel(ArrayList phrases, Comparator comparator) {
			if ( phrases != null ) {
				mPhrases.addAll(phrases);
				FilterPhrases();
				Sort(comparator);								
			}
		}	
		public ArrayList GetDisplayData() {
			return mDisplayPhrases;
		}
		/**
		 * Sorts only the display list. FilterPhrases rebuilds that list in source order, so
		 * sorting must follow filtering.
		 */
		public void Sort(Comparator comparator) {
			Collections.sort(mDisplayPhrases, comparator );			
		}
		public void FilterPhrases() {
			mDisplayPhrases.clear();			
			for (int i = 0; i < mPhrases.size(); ++i) {
				ScoreFormat pf = (ScoreFormat) mPhrases.get(i);
				if ( isPhraseVisible(pf) ) {
					mDisplayPhrases.add(pf);
				}
			}
		}
		public ScoreFormat GetPhraseAt(int idx) {
			return (ScoreFormat) mDisplayPhrases.get(idx);
		}
		public int getRowCount() {
			return mDisplayPhrases.size();
		}
		public int getColumnCount() {
			return columnNames.length;
		}	
		/**
		 * Every column returns the whole phrase object; the renderer picks the field to show by
		 * column index.
		 */
		public Object getValueAt(int row, int col) {
			return (ScoreFormat) mDisplayPhrases.get(row);
		}
		@Override
		public Class getColumnClass(int column) {
			return ScoreFormat.TYPE;
		}
		@Override
		public String getColumnName(int column) {
			return columnNames[column];
		}
	}
	
    /**
     * Per-URL change counts for the overview, with percentages of their sum.
     */
    class OverviewRow {
        private String url;
        private int removedCount;
        private int addedCount;
        private int changedCount;
        private int unchangedCount;
        private int total;

        public OverviewRow(String url, int removedCount, int addedCount, int changedCount, int unchangedCount) {
            this.url = url;
            this.removedCount = removedCount;
            this.addedCount = addedCount;
            this.changedCount = changedCount;
            this.unchangedCount = unchangedCount;
            // Sum of all four counts, the denominator of every percentage.
            this.total = this.addedCount + this.changedCount + this.removedCount + this.unchangedCount; 
        }

        public String getUrl() { return url; }
        public int getRemovedCount() { return removedCount; }
        public int getAddedCount() { return addedCount; }
        public int getChangedCount() { return changedCount; }
        public int getUnchangedCount() { return unchangedCount; }
        
        /**
         * Integer percentages truncate, so they may not add up to 100: 1 removed, 2 added, 0
         * changed and 4 unchanged give 14, 28, 0 and 57. A zero total gives 0 instead of dividing
         * by zero.
         */
        public int getRemovedPercent() {
        	if ( total == 0 ) return 0;
        	return removedCount * 100 / total; 
        }
        public int getAddedPercent() {
        	if ( total == 0 ) return 0;
        	return addedCount * 100 / total; 
        }
        public int getChangedPercent() {
        	if ( total == 0 ) return 0;
        	return changedCount * 100 / total; 
        }
        public int getUnchangedPercent() {
        	if ( total == 0 ) return 0;
        	return unchangedCount * 100 / total; 
        }
    }
    
    /**
     * Column 0 sorts URLs ignoring case. Columns 1 to 4 put the higher percentage first and break
     * ties on the higher count, so 50% of 10 ranks above 50% of 4. A false flag reverses the
     * order.
     */
    class OverviewComparator extends ColumnComparator {
		@Override
		protected int compareByColumn(Object a, Object b, int column, boolean asc) {
			int rez = 0;
			
			OverviewRow A = (OverviewRow) a;
			OverviewRow B = (OverviewRow) b;
			
			switch ( column ) {
				case 0:
					rez = A.getUrl().compareToIgnoreCase( B.getUrl() );
					break;
				case 1:
					rez = B.getAddedPercent() - A.getAddedPercent(); 
					if ( rez == 0 ) {
						// same percent so display highest value on top
						rez = B.getAddedCount() - A.getAddedCount();
					}
					break;
				case 2:
					rez = B.getRemovedPercent() - A.getRemovedPercent(); 
					if ( rez == 0 ) {
						// same percent so display highest value on top
						rez = B.getRemovedCount() - A.getRemovedCount();
					}
					break;
				case 3:
					rez = B.getChangedPercent() - A.getChangedPercent(); 
					if ( rez == 0 ) {
						// same percent so display highest value on top
						rez = B.getChangedCount() - A.getChangedCount();
					}
					break;
				case 4:
					rez = B.getUnchangedPercent() - A.getUnchangedPercent(); 
					if ( rez == 0 ) {
						// same percent so display highest value on top
						rez = B.getUnchangedCount() - A.getUnchangedCount();
					}
					break;
				default:
					break;
			}
			
			// return normally if ascending order 
			return ( asc ) ? rez : -rez;
		}
	}
    
	/**
	 * Overview table: for every URL of the websites selected in both trees, it compares the first
	 * two stored analyses in the chosen section and shows added, removed, changed and unchanged
	 * shares.
	 */
	class OverviewOutputPanel extends CompletableOutputPanel implements InputChangedListener {
    	private JTable table;
    	private JPanel displayPanel;
    	private OverviewTableModel tableModel;
    	private JComboBox displayCombo;
    	
    	private OverviewComparator comparator = new OverviewComparator();
      	// column names mapped on the getValueAt method result
		private final String [] columnKeys = new String [] { 
				"kw.analysis.prj.url",
				"kw.analysis.added",
				"kw.analysis.removed",
				"kw.analysis.changed",
				"kw.analysis.notchanged" };

		/**
		 * Every column is a string built by the model, so one StringRenderer draws them all.
		 */
		private final Class [] columnClasses = new Class [] { 
				String.class, String.class, String.class, String.class, String.class };

    	public OverviewOutputPanel(AbstractSettingsPanel parent) {
    		super(parent);
    		
    		tableModel = new OverviewTableModel();   
    		table = new JTable(tableModel);

    		table.getTableHeader().addMouseListener( new HeaderSortListener() );    		
    		table.setShowGrid(false);
    		table.setIntercellSpacing( new Dimension(0, 1) );
    		table.getTableHeader().setDefaultRenderer(new GenericHeaderRenderer(comparator));
    		table.setDefaultRenderer(String.class, new StringRenderer());
    		   		
    		table.getColumnModel().getColumn(0).setPreferredWidth(400);
    		
    		displayCombo = new JCombo();
    		displayCombo.setFocusable(false);
    		
    		// Items follow TAB_TITLES, so the combo index matches the section switches in
    		// showResults; any change queues a recompute.
    		for (int i=0; i<TAB_TITLES.length; i++) displayCombo.addItem(TAB_TITLES[i]);
    		displayCombo.addItemListener(new ItemListener() { 
    			public void itemStateChanged(ItemEvent e) {
    				overviewPanel.showPanel();
    			}
    		});
    	}    	
    	
        /**
         * Fixed answers to the base output panel: no date range and query target 1. The data comes
         * from the project's analysis loads, not from a query.
         */
        @Override
        public int getDateRangeMode() { return -1; }
        @Override
        public JulianDay getStartDay() { return null; }
        @Override
        public JulianDay getEndDay() { return null; }
        @Override
        public int getQueryTarget() { return 1; }
        @Override
        public void beforeQuery() { }
		public void showPanel() { KeywordAnalyzerReport.this.addAction(this); }
		
		public void restoreSettings() {
			table.getColumnModel().getColumn(0).setPreferredWidth(400);
			
			displayCombo.setSelectedIndex( KeywordAnalyzerReport.this.getProject().GetProjectStorage().getIntPreference(LAST_OVERVIEW_MODE_KEY, 0));
		}
		
		public void saveSettings() {
			KeywordAnalyzerReport.this.getProject().GetProjectStorage().setIntPreference(LAST_OVERVIEW_MODE_KEY, displayCombo.getSelectedIndex());
		}
		
		/**
		 * Any input change queues a recompute; showResults itself returns unless the overview is
		 * the current view.
		 */
		public void inputChanged(InputChangedEvent e) {
			KeywordAnalyzerReport.this.addAction( this );
		}	
		@Override
		public String getLogName() { return "KeywordAnalyzerOverview"; }
		@Override
		public String getQuery() { return null; }
		@Override
		public AbstractResultSet getResultSet() { return null; }

		@Override
		public void showResults() {
			// Skipped unless the overview is shown, so queuing it during the compare view costs
			// nothing.
			if ( viewCombo.getSelectedIndex() != 1 ) return;
			
			ArrayList data = new ArrayList();
			
			// the websites selected in both trees
			Website [] websites = getSelectedWebsites();
	    	
			for (int i=0; i<websites.length; i++) {
				// the archived analysis dates
		    	for (int j=0; j<websites[i].GetURLs().size(); j++) {
		    		WebsiteURL url = (WebsiteURL) websites[i].GetURLs().get(j);
			    	ArrayList analysisDates = KeywordAnalyzerReport.this.getProject().getUrlAnalysisIds(websites[i], url);
			    	
			    	// Uses the first two stored analysis ids, in the order the project returns
			    	// them. A URL with none is left out of the table.
			    	Integer date1 = getFirstDate( analysisDates );
			    	Integer date2 = getSecondDate( analysisDates );
			    	
			    	if ( date1 == null ) continue;
			    	
			    	// With only one analysis nothing can differ, so every phrase of the chosen
			    	// section counts as unchanged.
			    	if ( date2 == null ) {
			    		// only the first date is used
				    	AnalysisSettings settings = KeywordAnalyzerReport.this.getProject().loadUrlAnalysis(
				    			url.GetId(), 
				    			date1.intValue(), 
				    			websites[i].GetDomain() + "/" + url.GetURL(), 
				    			getMaxWordsInPhrase(),
				    			this );
		    			ArrayList phrases = null;
	    				switch ( displayCombo.getSelectedIndex() ) {
	                		case 0: // body
	                			phrases = settings.getIncludes();
	                			break;
	    					case 1: // title
	                			phrases = settings.getExcludes();
	                			break;
	                		case 2: // links
	                			phrases = settings.getStopWords();
	                			break;
	    					case 3: // alt tag
	    	                	phrases = settings.getSynonyms();
	    						break;
	                		case 4: // meta keywords
	                			phrases = settings.getAliases();
	                			break;
	                		case 5: // meta description
	                			phrases = settings.getVariants();
	                			break;
	    					case 6: // headings
	                			phrases = settings.getMatches();
	    						break;
	                		default:
	                			break;
	                	}
	    				
	    				OverviewRow row = new OverviewRow( websites[i].GetDomain() + "/" + url.GetURL(), 0, 0, 0, phrases.size() );
	    				data.add( row );
			    	}
			    	else {
				    	// date 1
				    	AnalysisSettings settings1 = KeywordAnalyzerReport.this.getProject().loadUrlAnalysis(
				    			url.GetId(), 
				    			date1.intValue(), 
				    			websites[i].GetDomain() + "/" + url.GetURL(), 
				    			getMaxWordsInPhrase(),
				    			this );
				    	// date 2
				    	AnalysisSettings settings2 = KeywordAnalyzerReport.this.getProject().loadUrlAnalysis(
				    			url.GetId(), 
				    			date2.intValue(), 
				    			websites[i].GetDomain() + "/" + url.GetURL(), 
				    			getMaxWordsInPhrase(),
				    			this );
				    	
		    			ArrayList phrases1 = null;
		    			ArrayList phrases2 = null;
	    				switch ( displayCombo.getSelectedIndex() ) {
	                		case 0: // body
	                			phrases1 = settings1.getIncludes();
	                			phrases2 = settings2.getIncludes();
	                			break;
	    					case 1: // title
	                			phrases1 = settings1.getExcludes();
	                			phrases2 = settings2.getExcludes();
	                			break;
	                		case 2: // links
	                			phrases1 = settings1.getStopWords();
	                			phrases2 = settings2.getStopWords();
	                			break;
	    					case 3: // alt tag
	    	                	phrases1 = settings1.getSynonyms();
	    	                	phrases2 = settings2.getSynonyms();
	    						break;
	                		case 4: // meta keywords
	                			phrases1 = settings1.getAliases();
	                			phrases2 = settings2.getAliases();
	                			break;
	                		case 5: // meta description
	                			phrases1 = settings1.getVariants();
	                			phrases2 = settings2.getVariants();
	                			break;
	    					case 6: // headings
	                			phrases1 = settings1.getMatches();
	                			phrases2 = settings2.getMatches();
	    						break;
	                		default:
	                			break;
	                	}   	    	

	    				// compute the change status of each phrase
			    		PageAnalyzer.matchKeywords( 
			    				phrases1, phrases2,
			    				true, getUseOccurrences(), getUseDensity(), getUseProeminence() );
			    		
			    		// add statistics for overview row
			    		int added = 0, removed = 0, changed = 0, unchanged = 0;
			    		// Every status in the first list is counted; from the second list only
			    		// status 2 adds to the added count.
			    		for (int k=0; k<phrases1.size(); k++) {
			    			ScoreFormat f = (ScoreFormat) phrases1.get(k);			    			
			    			if ( f.getStatus() == 2 )
			    				added++;
			    			else if ( f.getStatus() == 3 )
			    				removed++;
			    			else if ( f.getStatus() == 1 )
			    				changed++;
			    			else
			    				unchanged++;
			    		}
			    		
			    		for (int k=0; k<phrases2.size(); k++) {
			    			if ( ((ScoreFormat) phrases2.get(k)).getStatus() == 2 )
			    				added++;
			    		}
			    		
	    				// The row's percentages are computed from these four counts when the model
	    				// renders it.
	    				OverviewRow row = new OverviewRow( websites[i].GetDomain() + "/" + url.GetURL(), removed, added, changed, unchanged );
	    				data.add( row );
			    	}
		    	}// inner for: URLs of a website
			} // outer for: websites

			// reset the data for the overview panel
			tableModel.SetData(data);
			tableModel.fireTableDataChanged();
		}
    	
        /**
         * Null for a missing or empty list, which makes showResults skip the URL.
         */
        private Integer getFirstDate( ArrayList dates ) {
        	if ( dates==null || dates.size()==0 ) return null;
        	
        	return (Integer) dates.get(0);
        }
        private Integer getSecondDate( ArrayList dates ) {
        	if ( dates==null || dates.size()<2 ) return null;
        	
        	return (Integer) dates.get(1);
        }
        
        /**
         * Built once. Sorting starts on the URL column ascending, and the section combo sits above
         * the table.
         */
        public JPanel getDisplayPanel() {
        	if ( displayPanel != null ) return displayPanel;
        	
        	displayPanel = new JPanel(new BorderLayout());
        	comparator.setSortColumn(0);
        	comparator.setAscending(true);
        	AbstractUserInterface.setupTable(table);
        	displayPanel.add(new CustomScrollPane(table), BorderLayout.CENTER);
        	
        	JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        	p.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 0));
        	p.add(new JLabel(AbstractUserInterface.GetSimpleResource("display") + ":"));
        	p.add(Box.createHorizontalStrut(3));
        	p.add(displayCombo);
        	displayPanel.add(p, BorderLayout.NORTH);
        	
        	return displayPanel;
        }
    	
        /**
         * Alternates row backgrounds when not selected, and centres every column except the URL.
         */
        class StringRenderer extends DefaultTableCellRenderer {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            	Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
            	
            	if ( !isSelected ) {
            		setBackground( ( row%2 == 0 )?table.getBackground():ReportHtmlHelper.getAlternateRowColor() );
            	}
            	
            	if ( col != 0 )
            		setHorizontalAlignment( SwingConstants.CENTER );
            	else
            		setHorizontalAlignment( SwingConstants.LEFT );
            		
                return comp;
            }
        }        
    	
    	class OverviewTableModel extends AbstractTableModel {

    		private ArrayList mData = new ArrayList();
    		
    		@Override
    		public Class getColumnClass(int columnIndex) {
				return columnClasses[columnIndex];
			}

			@Override
			public String getColumnName(int columnIndex) {
				return AbstractUserInterface.GetSimpleResource( columnKeys[columnIndex] );
			}

			public int getColumnCount() {
    	    	  return columnKeys.length;
    	    }

    	    public int getRowCount() {
    	    	  return mData.size();
    	    }

    	    /**
    	     * Each cell combines percent and count, for example 28% (2).
    	     */
    	    public Object getValueAt(int row, int column) {
    	    	  OverviewRow r = (OverviewRow) mData.get(row);
    	    	  switch ( column ) {
    	    	  	case 0:
    	    	  		return r.getUrl();
    	    	  	case 1:
    	    	  		return r.getAddedPercent() + "% (" + r.getAddedCount() + ")";
    	    	  	case 2:
    	    	  		return r.getRemovedPercent() + "% (" + r.getRemovedCount() + ")";
    	    	  	case 3:
    	    	  		return r.getChangedPercent() + "% (" + r.getChangedCount() + ")";
    	    	  	case 4:
    	    	  		return r.getUnchangedPercent() + "% (" + r.getUnchangedCount() + ")";
    	    	  	default:
    	    	  		return null;
    	    	  }
    	    }

    	    public void SetData(ArrayList data) {
    	    	  mData.clear();
    	    	  mData.addAll(data);
    	    }

    	    /**
    	     * Sorts the rows with the shared comparator and repaints the header so its icon
    	     * follows.
    	     */
    	    public void Resort() {
    	    	  Collections.sort(mData, comparator);
    	    	  fireTableDataChanged();
    	    	  table.getTableHeader().repaint();
    	    }
    	}
      	
      	/** listener called when clicking table headers */
      	class HeaderSortListener extends MouseAdapter {
      		@Override
      		public void mouseClicked(MouseEvent e) {
      			// Every column, the URL column included, can be clicked to sort.
      			int column = ((JTableHeader) e.getSource()).getTable().columnAtPoint(e.getPoint());
      			comparator.setSortColumn(column);
      			tableModel.Resort();
      		}
      	}    	    	    	    	
    }
	
    /**
     * Compare view: two info columns above two linked phrase tab panes, each side with its own
     * date combo. leftUrl and rightUrl cache the URLs last loaded, so a reload only rebuilds
     * tables whose URL changed; setting one to null forces that side to reload.
     */
    class DiffOutputPanel extends CompletableOutputPanel implements InputChangedListener {
    	private AnalyzerTabs leftTabs, rightTabs;
    	private AnalysisDatesCombo leftDates, rightDates;
        private JPanel contentPanel;
        private CustomScrollPane leftScroll, rightScroll;
        private JPanel leftGrid, tabsGrid;
        private JSplitPane splitter;
        private File localFile;
        private Website leftWebsite, rightWebsite;
        private WebsiteURL leftUrl, rightUrl;
        /**
         * Track which viewport content each side shows, so it is swapped only when it changes.
         */
        private boolean leftPlaceholderShown = true, rightPlaceholderShown = true;
    	// info panel components
    	private AnalysisPanel.KeywordRow urlRow, parentDomainRow, ipRow, pageSizeRow, titleRow, metaKeywordsRow, metaAuthorRow, metaDescriptionRow, metaRobotsRow, countRow, nofollowRow, pageRankRow, alexaRankRow;
    	// placeholder message to keep the layout
    	private JPanel leftPlaceholder, rightPlaceholder, leftInfo, rightInfo;
    	private AnalysisPanel.ExtendedLabel leftNoSelection, rightNoSelection;
    	
    	public DiffOutputPanel(AbstractSettingsPanel parent) {
    		super(parent);

    		// Horizontal scrolling is turned off for both info columns; the views are set later in
    		// getContentPanel.
    		leftScroll = new CustomScrollPane(null, Color.WHITE);
    		leftScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    		rightScroll = new CustomScrollPane(null, Color.WHITE);
    		rightScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    		
        	leftTabs = new AnalyzerTabs();
    		// Choosing another date nulls the cached URL, so the next load sees a different URL
    		// and rebuilds that side's tables.
    		leftDates = new AnalysisDatesCombo() {
    			@Override
    			public void PerformSelection() {
    				leftUrl = null;
    				KeywordAnalyzerReport.this.addAction( diffPanel );
    			}
    		};
    		rightTabs = new AnalyzerTabs();
    		rightDates = new AnalysisDatesCombo() {
    			@Override
    			public void PerformSelection() {    				
    				rightUrl = null;
    				KeywordAnalyzerReport.this.addAction( diffPanel );
    			}
    		};
    		
			// left selection is mirrored to the right tables (and viceversa)
    		KeywordAnalyzerReport.this.linkTabs(leftTabs, rightTabs);
    		
    		leftGrid = new JPanel(new GridLayout(1, 2, 3, 3));
    		tabsGrid = new JPanel(new GridLayout(1, 2, 3, 3));

    		splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    	}
    	
    	public void repaintTabs() {
    		leftTabs.repaint();
    		rightTabs.repaint();
    	}

    	/**
    	 * Comparison applies for a local file, or when both sides show the same URL id on two
    	 * different real dates.
    	 */
    	public boolean isCompareMode() {
    		return localFile != null || leftUrl!=null && rightUrl!=null && leftUrl.GetId()==rightUrl.GetId() && datesDiffer();
    	}
    	/**
    	 * -1 on either side means no real date, so the dates never count as different then.
    	 */
    	public boolean datesDiffer() {
    		int leftDate = leftDates.GetDate();
			int rightDate = rightDates.GetDate();
			
			if ( leftDate == -1 || rightDate == -1 ) return false;
			
			if ( leftDate != rightDate ) return true;
			
			return false;
    	}
    	/**
    	 * Newer means the larger julian day. It is false when either date is missing or the two
    	 * are equal.
    	 */
    	public boolean isLeftNewer() {
    		int leftDate = leftDates.GetDate();
			int rightDate = rightDates.GetDate();
			
			if ( leftDate == -1 || rightDate == -1 ) return false;
			
			if ( leftDate > rightDate ) return true;
			
			return false;    		    		    		
    	}
    	
    	public JPanel createDatesPanel() {
    		JPanel p = new JPanel(new BorderLayout());
    		JPanel tmp1 = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
    		tmp1.add(new JLabel(LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "date" ) + ":"));
    		tmp1.add(Box.createHorizontalStrut(3));
    		tmp1.add(leftDates);
    		JPanel tmp2 = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
    		tmp2.add(new JLabel(LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "date" ) + ":"));
    		tmp2.add(Box.createHorizontalStrut(3));
    		tmp2.add(rightDates);
    		
    		p.add(tmp1, BorderLayout.WEST);
    		p.add(tmp2, BorderLayout.EAST);
    		p.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
    		
    		return p;
    	}

    	/**
    	 * Places the divider at 30% when none was saved. Also loads the project suggestions flag,
    	 * then clears both cached URLs and date combos so the next load rebuilds both sides.
    	 */
    	public void loadLayout() {
    		// read divider position
    		int pos = KeywordAnalyzerReport.this.getProject().GetProjectStorage().getIntPreference(VERTICAL_SPLITTER_POS_KEY, -1);
    		if ( pos == -1 )
    			splitter.setDividerLocation( 0.3 );
    		else
    			splitter.setDividerLocation( pos );
    		
    		leftTabs.LoadWidths();
    		rightTabs.LoadWidths();
    		
    		// get the suggestions
    		showSuggestions = KeywordAnalyzerReport.this.getProject().GetProjectStorage().getBooleanPreference(SHOW_SUGGESTIONS_KEY, true);
    		setSuggestionsVisible( getShowSuggestions() );
    		
    		clearLeftSelection();
    		clearRightSelection();    		
    	}
    	
    	public void saveLayout() {
    		KeywordAnalyzerReport.this.getProject().GetProjectStorage().setIntPreference(VERTICAL_SPLITTER_POS_KEY, splitter.getDividerLocation());
    		
    		KeywordAnalyzerReport.this.getProject().GetProjectStorage().setBooleanPreference(SHOW_SUGGESTIONS_KEY, showSuggestions);
    	}
    	
    	public JPanel getContentPanel() {
    		// Built once: the date bar on top, the info columns over the tabs in a splitter, the
    		// legend at the bottom. buildPlaceholders must run before the viewports are set.
    		if ( contentPanel != null ) return contentPanel;
    		
    		contentPanel = new JPanel(new BorderLayout());
    		
			leftGrid.add(leftScroll);
			leftGrid.add(rightScroll);

			tabsGrid.add(leftTabs);
			tabsGrid.add(rightTabs);
			
			buildPlaceholders();
			
			// set placeholder in the grid
			leftScroll.setViewportView( leftPlaceholder );
			rightScroll.setViewportView( rightPlaceholder );

			splitter.setTopComponent(leftGrid);
			splitter.setBottomComponent(tabsGrid);
    		
			contentPanel.add(splitter, BorderLayout.CENTER);
			
			legendHolder.add(getLegendPanel(), BorderLayout.CENTER);
			contentPanel.add(legendHolder, BorderLayout.SOUTH);
			
			JPanel p = new JPanel(new BorderLayout());
        	p.add(createDatesPanel(), BorderLayout.SOUTH);
        	contentPanel.add(p, BorderLayout.NORTH);
			
    		return contentPanel;
    	}
    	
    	public JPanel getLegendPanel() {
    		// Built once and cached in the outer legendPanel field: background colours for
    		// changed, removed and added rows on one side, foreground colours for the density
    		// limits on the other.
    		if ( legendPanel != null ) return legendPanel;
    		
    		JPanel panel = new JPanel(new GridLayout(1, 2));
    		
    		JPanel p2 = new JPanel(new GridBagLayout());
    		GridBagConstraints c = new GridBagConstraints();
    		c.insets = new Insets(0, 0, 3, 3);
    		c.gridx = 0; 
    		c.gridy = 0;
    		c.fill = GridBagConstraints.NONE;
    		c.anchor = GridBagConstraints.WEST;
    		p2.add( new JLabel( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.backcolor" ) ), c );
    		c.gridx++;
    		c.anchor = GridBagConstraints.EAST;
    		p2.add( new JLabel( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.changed" ) + ":"), c );
    		c.gridx++;
    		c.anchor = GridBagConstraints.WEST;
    		p2.add( new ColorLabel( KeywordAnalyzerReport.CHANGED_BACKGROUND ), c );
    		c.gridx = 1;
    		c.gridy++;
    		c.anchor = GridBagConstraints.EAST;
    		p2.add( new JLabel( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.removed" ) + ":"), c );    		
    		c.anchor = GridBagConstraints.WEST;
    		c.gridx++;
    		p2.add( new ColorLabel( KeywordAnalyzerReport.REMOVED_BACKGROUND ), c );
    		c.gridx = 1;
    		c.gridy++;
    		c.anchor = GridBagConstraints.EAST;
    		p2.add( new JLabel( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.added" ) + ":"), c );    		
    		c.gridx++;
    		c.anchor = GridBagConstraints.WEST;
    		p2.add( new ColorLabel( KeywordAnalyzerReport.ADDED_BACKGROUND ), c );
    		panel.add( p2 );
    		
    		p2 = new JPanel(new GridBagLayout());
    		c = new GridBagConstraints();
    		c.insets = new Insets(0, 0, 3, 3);
    		c.gridx = 0; 
    		c.gridy = 0;
    		c.fill = GridBagConstraints.NONE;
    		c.anchor = GridBagConstraints.WEST;
    		p2.add( new JLabel( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.forecolor" ) ), c );
    		c.gridx++;
    		c.anchor = GridBagConstraints.EAST;
    		p2.add( new JLabel( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.toomuch" ) + ":"), c );    		
    		c.gridx++;
    		c.anchor = GridBagConstraints.WEST;
    		p2.add( new ColorLabel( KeywordAnalyzerReport.TOO_MUCH_COLOR ), c );
    		c.gridx = 1;
    		c.gridy++;
    		c.anchor = GridBagConstraints.EAST;
    		p2.add( new JLabel( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.optimal" ) + ":"), c );    		
    		c.gridx++;
    		c.anchor = GridBagConstraints.WEST;
    		p2.add( new ColorLabel( KeywordAnalyzerReport.OPTIMAL_COLOR ), c );
			c.gridx = 1;
			c.gridy++;
			c.anchor = GridBagConstraints.EAST;
			p2.add( new JLabel( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.toosmall" ) + ":"), c );    		
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			p2.add( new ColorLabel( Color.BLACK ), c );    		
    		panel.add( p2 );
    		
    		panel.setBorder( BorderFactory.createTitledBorder( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.legend" ) ) );
    		
    		legendPanel = panel;
    		return legendPanel;
    	}

		/**
		 * Refilters and re-sorts both sides from their stored phrases without reloading any
		 * analysis.
		 */
		public void refreshFilters() {
			leftTabs.FilterWords();
			rightTabs.FilterWords();
		}
		
		@Override
		public String getQuery() {
			return null;
		}
		@Override
		public String getLogName() {
			return null;
		}
		@Override
		public AbstractResultSet getResultSet() {
			return null;
		}

		/**
		 * Held only until the next loadComparison, which clears it after use.
		 */
		public void setLocalFile(File localFile) {
			this.localFile = localFile;
		}
		
		@Override
		public void showResults() {
			// Skipped unless the compare view is shown.
			if ( viewCombo.getSelectedIndex() != 0 ) return;
			
			TreePath leftPath = primaryInput.getTree().getSelectionPath();
			TreePath rightPath = secondaryInput.getTree().getSelectionPath();
			
			WebsiteURL leftUrl = null;
			WebsiteURL rightUrl = null;
			if ( leftPath != null ) {
				InputTreeNode leftNode = (InputTreeNode) leftPath.getLastPathComponent();
				// A website node stands for its first URL; a URL node takes its website from the
				// parent node. Other node contents leave that side empty.
				if ( leftNode.GetContent() instanceof Website ) {
					// the whole website is selected, use its first URL
					leftWebsite = (Website) leftNode.GetContent();
					leftUrl = (WebsiteURL) leftWebsite.GetURLs().get(0);
				}
				else if ( leftNode.GetContent() instanceof WebsiteURL ) {
					leftUrl = (WebsiteURL) leftNode.GetContent();
					leftWebsite = (Website) ((InputTreeNode) leftPath.getParentPath().getLastPathComponent()).GetContent();
				}
			}
			if ( rightPath != null ) {
				InputTreeNode rightNode = (InputTreeNode) rightPath.getLastPathComponent();
				if ( rightNode.GetContent() instanceof Website ) {
					// the whole website is selected, use its first URL
					rightWebsite = (Website) rightNode.GetContent();
					rightUrl = (WebsiteURL) rightWebsite.GetURLs().get(0);
				}
				else if ( rightNode.GetContent() instanceof WebsiteURL ) {
					rightUrl = (WebsiteURL) rightNode.GetContent();
					rightWebsite = (Website) ((InputTreeNode) rightPath.getParentPath().getLastPathComponent()).GetContent();
				}				
			}
			
			// A pending local file replaces the right-hand selection.
			if ( localFile != null ) rightUrl = null;
			
			boolean nothingSelected = leftUrl == null && rightUrl == null;
			
			if ( nothingSelected ) {
				showNoSelection();
				return;				
			}
						
			loadComparison(leftUrl, rightUrl, false);
		}
		
		/**
		 * Loads each side's dates and analysis, and rebuilds a side's tables only when its URL
		 * object changed or a reload is forced. It then recomputes statuses and fills the info
		 * columns.
		 */
		private void loadComparison(WebsiteURL leftUrl, WebsiteURL rightUrl, boolean forceReload) {
			boolean leftDatesLoaded = true, rightDatesLoaded = true;
			
			// Compared by reference, so a URL cached as null by a date change or a clear always
			// triggers a reload.
			boolean reloadLeftAnalysis = this.leftUrl != leftUrl || forceReload;
			
			this.leftUrl = leftUrl;
			
			Integer leftDate = null;
			if ( leftUrl != null ) {
				// load the Analysis dates
				ArrayList dates = KeywordAnalyzerReport.this.getProject().getUrlAnalysisIds(leftWebsite, this.leftUrl);
				
				leftDatesLoaded = dates!=null && dates.size() > 0;
				
				// When the dates were new, SetDates has already filled the combo and the first
				// date is used. When they were unchanged or none were found, the combo's current
				// date is kept, or the combo is reset if it has none.
				if ( !(leftDatesLoaded?leftDates.SetDates(dates):false) ) {
					// keep the user selected date so the analysis can be reloaded after the dates change
					if ( leftDates.GetDate() == -1 )
						leftDates.Clear(true);
					else
						leftDate = Integer.valueOf(leftDates.GetDate());
				}
				else if ( leftDatesLoaded ) {
					// the dates changed so select the first one
					leftDate = (Integer) dates.get(0);
				}
				else {
					leftDates.Clear(true);
				}
			}
			else {
				leftDates.Clear(true);
			}
			
			// load settings for the left side
			AnalysisSettings leftSettings = this.leftUrl != null && leftDate != null
					? KeywordAnalyzerReport.this.getProject().loadUrlAnalysis(
							this.leftUrl.GetId(), 
							leftDate.intValue(), 
							leftWebsite.GetDomain() + "/" + this.leftUrl.GetURL(), 
							getMaxWordsInPhrase(),
							this )
					: null;
			// With no analysis the tables are emptied; with an analysis but an unchanged URL the
			// existing tables are kept.
			if ( leftSettings != null ) {
				if ( reloadLeftAnalysis )
					leftTabs.SetData(leftSettings);
			}
			else {
				leftTabs.ClearData();
			}
			
			boolean reloadRightAnalysis = this.rightUrl != rightUrl || forceReload; 
			
			this.rightUrl = rightUrl;
			Integer rightDate = null;
			if ( rightUrl != null ) {
				// load the dates available for the specified URL
				ArrayList dates = KeywordAnalyzerReport.this.getProject().getUrlAnalysisIds(rightWebsite, this.rightUrl);
				rightDatesLoaded = dates!=null && dates.size() > 0;
				
				if ( !(rightDatesLoaded?rightDates.SetDates(dates):false) ) {
					// keep the user selected date so the analysis can be reloaded after the dates change
					if ( rightDates.GetDate() == -1 ) 
						rightDates.Clear(true);
					else
						rightDate = Integer.valueOf(rightDates.GetDate());
				}
				else if ( rightDatesLoaded ) {
					// the dates changed so select the first one
					rightDate = (Integer) dates.get(0);
				}
				else {
					rightDates.Clear(true);
				}
			}
			else {
				rightDates.Clear(true);
			}
			
			// load settings for the right side
			AnalysisSettings rightSettings;
			// A local file is analyzed in place of the right URL, whatever the date combo shows.
			if ( localFile != null ) {
				rightSettings = KeywordAnalyzerReport.this.getProject().loadLocalFileAnalysis(localFile, getMaxWordsInPhrase(), this);
			}
			else {
				rightSettings = this.rightUrl != null && rightDate != null
						? KeywordAnalyzerReport.this.getProject().loadUrlAnalysis(
								this.rightUrl.GetId(), 
								rightDate.intValue(), 
								rightWebsite.GetDomain() + "/" + this.rightUrl.GetURL(), 
								getMaxWordsInPhrase(),
								this )
						: null;
			}
			
			if ( rightSettings != null ) {
				if ( reloadRightAnalysis )
					rightTabs.SetData(rightSettings);
			}
			else {
				rightTabs.ClearData();
			}
			
			// reset the colored status				
			leftTabs.ComputeStatuses(rightTabs);
			
			runComparison(leftSettings, rightSettings, leftDatesLoaded, rightDatesLoaded, localFile != null );
			
			// Cleared so the file is compared only once; the next load returns to the tree
			// selection.
			localFile = null;
		}
		
		/**
		 * Empties both sides and shows the placeholders. Both sides are reported as having data,
		 * so each placeholder reads the no-selection text.
		 */
		public void showNoSelection() {
			runComparison( null, null, true, true, localFile != null );
			leftTabs.ClearData();
			rightTabs.ClearData();
			leftDates.Clear(true);
			rightDates.Clear(true);
		}
		
		/**
		 * Nulling the cached URL and marking the dates cleared makes the next load treat the side
		 * as new and pick its first date.
		 */
		public void clearLeftSelection() {
			leftUrl = null;
			leftDates.Clear(false);
		}
		public void clearRightSelection() {
			rightUrl = null;
			rightDates.Clear(false);
		}
		/**
		 * Same as the clear methods, but the flag chooses whether the date items are replaced now
		 * or only marked cleared.
		 */
		public void resetLeftDates(boolean noUpdate) {
			leftUrl = null;
			leftDates.Clear(noUpdate);			
		}
		public void resetRightDates(boolean noUpdate) {
			rightUrl = null;
			rightDates.Clear(noUpdate);			
		}

		@Override
		public int getDateRangeMode() { return -1; }
		@Override
		public JulianDay getStartDay() { return null; }
		@Override
		public JulianDay getEndDay() { return null; }
		@Override
		public int getQueryTarget() { return 1; }
		@Override
		public void beforeQuery() { }
		public void showPanel() { KeywordAnalyzerReport.this.addAction(this); }
		/**
		 * A change from the primary tree marks the left dates cleared, any other source the right
		 * ones, before the reload is queued.
		 */
		public void inputChanged(InputChangedEvent e) {
			
			if ( e.getSource().equals(primaryInput) ) {
				leftDates.Clear(false);
			}
			else {
				rightDates.Clear(false);
			}
			
			KeywordAnalyzerReport.this.addAction( this );
		}
		
		/**
		 * Shows a wait cursor around the update, posting the whole update to the event thread when
		 * called from another thread.
		 */
		public void runComparison(final AnalysisSettings leftSettings, final AnalysisSettings rightSettings, final boolean leftHasData, final boolean rightHasData, final boolean isLocalFile) {
			if ( EventQueue.isDispatchThread() ) {
				AbstractUserInterface.GetMainFrame().setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
				applyComparison(leftSettings, rightSettings, leftHasData, rightHasData, isLocalFile);
				AbstractUserInterface.GetMainFrame().setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
			}
			else {
				// everything displayable must be loaded on UI thread
				SwingUtilities.invokeLater(new Runnable() { 
					public void run() {
						AbstractUserInterface.GetMainFrame().setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
						applyComparison(leftSettings, rightSettings, leftHasData, rightHasData, isLocalFile);
						AbstractUserInterface.GetMainFrame().setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
					}
				});
			}
		}
		
		public void applyComparison(AnalysisSettings leftSettings, AnalysisSettings rightSettings, boolean leftHasData, boolean rightHasData, boolean isLocalFile) {
			// The data rows are highlighted only when both sides have the same URL text, or when
			// the right side is a local file.
			boolean show = isLocalFile || leftSettings != null && rightSettings != null && leftSettings.getTitleText().equals(rightSettings.getTitleText()); 
			
			setLeftMessage( leftHasData );
			setRightMessage( rightHasData );
			
			// A side without dates or without an analysis shows its placeholder. The flags avoid
			// resetting a viewport that already shows the right panel.
			if ( !leftHasData || leftSettings == null ) {
				if ( !leftPlaceholderShown ) {
					leftScroll.setViewportView(leftPlaceholder);
					leftScroll.revalidate();
				}
				leftPlaceholderShown = true;
			}
			else {
				if ( leftPlaceholderShown ) {
					leftScroll.setViewportView(leftInfo);
					leftScroll.revalidate();
				}
				leftPlaceholderShown = false;
			}
			
			if ( !rightHasData || rightSettings == null ) {
				if ( !rightPlaceholderShown ) {
					rightScroll.setViewportView(rightPlaceholder);
					rightScroll.revalidate();
				}
				rightPlaceholderShown = true;
			}
			else {
				if ( rightPlaceholderShown ) {
					rightScroll.setViewportView(rightInfo);
					rightScroll.revalidate();	
				}
				rightPlaceholderShown = false;
			}
			
			// With neither side loaded, only the placeholders remain.
			if ( leftSettings == null && rightSettings == null ) return;
			
			// url
			urlRow.setHighlighted( false );
			String leftUrl = leftSettings==null?null:leftSettings.getTitleText();
			String rightUrl = rightSettings==null?null:rightSettings.getTitleText();
			urlRow.setValues(leftUrl, rightUrl);
			
			// parent domain
			parentDomainRow.setHighlighted( false );
			String leftDomain = leftSettings==null?null:TextEscaper.extractDomain( leftSettings.getTitleText() );
			String rightDomain;
			if ( isLocalFile ) {
				rightDomain = LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "n.a" );
			}
			else {
				rightDomain = rightSettings==null?null:TextEscaper.extractDomain( rightSettings.getTitleText() );
			}
			parentDomainRow.setValues(leftDomain, rightDomain);
			
			// ip
			ipRow.setHighlighted( show );
			String leftIp = leftSettings==null?null:leftSettings.getDescription();
			String rightIp = rightSettings==null?null:rightSettings.getDescription();
			ipRow.setValues(leftIp, rightIp);
			
			// page size
			pageSizeRow.setHighlighted( show );
			// Whole kilobytes by integer division of getMaxLength, so 3500 becomes 3 KB.
			String leftPageSize =  leftSettings==null?null:( leftSettings.getMaxLength() / 1024 ) + " KB";
			String rightPageSize =  rightSettings==null?null:( rightSettings.getMaxLength() / 1024 ) + " KB";
			pageSizeRow.setValues(leftPageSize, rightPageSize);
			Color color1 = null, color2 = null;
			String [] m1 = null;
			String [] m2 = null;
			// The hint messages and colour for the page size come from the same value.
			if ( leftSettings != null ) {
				m1 = AnalysisMessages.getPlaceholder( leftSettings.getMaxLength() );
				color1 = AnalysisMessages.getDefaultColor( leftSettings.getMaxLength() );
			}
			if ( rightSettings != null ) {
				m2 = AnalysisMessages.getPlaceholder( rightSettings.getMaxLength() );
				color2 = AnalysisMessages.getDefaultColor( rightSettings.getMaxLength() );
			}
			pageSizeRow.setHeadings(m1, color1, m2, color2);			
			
			// page title
			titleRow.setHighlighted( show );
			String leftTitle =  leftSettings==null?null:("" + leftSettings.getKeyword());
			String rightTitle =  rightSettings==null?null:("" + rightSettings.getKeyword());
			titleRow.setValues(leftTitle, rightTitle);
			color1 = null; color2 = null;
			m1 = null;
			m2 = null;
			if ( leftSettings != null ) {
				m1 = AnalysisMessages.getTitleNotFoundMessages(leftSettings.getKeyword());
				color1 = Color.RED;
			}
			if ( rightSettings != null ) {
				m2 = AnalysisMessages.getTitleNotFoundMessages(rightSettings.getKeyword());
				color2 = Color.RED;
			}
			titleRow.setHeadings(m1, color1, m2, color2);
			
			// meta keywords
			metaKeywordsRow.setHighlighted( show );
			String leftMetaKeywords =  leftSettings==null?null:("" +leftSettings.getPattern());
			String rightMetaKeywords =  rightSettings==null?null:("" + rightSettings.getPattern());
			metaKeywordsRow.setValues(leftMetaKeywords, rightMetaKeywords);
			color1 = null; color2 = null;
			m1 = null;
			m2 = null;
			if ( leftSettings != null ) {
				m1 = AnalysisMessages.getKeywordsNotFoundMessages(leftSettings.getPattern());
				color1 = Color.RED;
			}
			if ( rightSettings != null ) {
				m2 = AnalysisMessages.getKeywordsNotFoundMessages(rightSettings.getPattern());
				color2 = Color.RED;
			}
			metaKeywordsRow.setHeadings(m1, color1, m2, color2);
			
			// meta author
			metaAuthorRow.setHighlighted( show );
			String leftMetaAuthor =  leftSettings==null?null:("" +leftSettings.getLabel());
			String rightMetaAuthor =  rightSettings==null?null:("" +rightSettings.getLabel());
			metaAuthorRow.setValues(leftMetaAuthor, rightMetaAuthor);
			color1 = null; color2 = null;
			m1 = null;
			m2 = null;
			if ( leftSettings != null ) {
				m1 = AnalysisMessages.getAuthorNotFoundMessages(leftSettings.getLabel());
				color1 = Color.RED;
			}
			if ( rightSettings != null ) {
				m2 = AnalysisMessages.getAuthorNotFoundMessages(rightSettings.getLabel());
				color2 = Color.RED;
			}
			metaAuthorRow.setHeadings(m1, color1, m2, color2);
			
			// meta description
			metaDescriptionRow.setHighlighted( show );
			String leftMetaDescription =  leftSettings==null?null:("" +leftSettings.getSuffix());
			String rightMetaDescription =  rightSettings==null?null:("" +rightSettings.getSuffix());
			metaDescriptionRow.setValues(leftMetaDescription, rightMetaDescription);		
			
			// meta robots
			metaRobotsRow.setHighlighted( show );
			String leftMetaRobots =  leftSettings==null?null:("" +leftSettings.getTooltip());
			String rightMetaRobots =  rightSettings==null?null:("" +rightSettings.getTooltip());
			metaRobotsRow.setValues(leftMetaRobots, rightMetaRobots);
			color1 = null; color2 = null;
			m1 = null;
			m2 = null;
			if ( leftSettings != null ) {
				m1 = AnalysisMessages.getRobotsNotFoundMessages(leftSettings.getTooltip());
				color1 = Color.RED;
			}
			if ( rightSettings != null ) {
				m2 = AnalysisMessages.getRobotsNotFoundMessages(rightSettings.getTooltip());
				color2 = Color.RED;
			}
			metaRobotsRow.setHeadings(m1, color1, m2, color2);

			// phrases count
			countRow.setHighlighted( show );
			String leftPhraseCount =  leftSettings==null?null:("" +leftSettings.getIndex());
			String rightPhraseCount =  rightSettings==null?null:("" +rightSettings.getIndex());
			countRow.setValues(leftPhraseCount, rightPhraseCount);		
			
			// nofollow
			nofollowRow.setHighlighted( show );
			// The nofollow row shows yes or no, taken from isExactMatch.
			String leftNofollow = leftSettings==null?null:LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), (leftSettings.isExactMatch())?"yes":"no");
			String rightNofollow = rightSettings==null?null:LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), (rightSettings.isExactMatch())?"yes":"no");
			nofollowRow.setValues(leftNofollow, rightNofollow);
			
			// pagerank
			pageRankRow.setHighlighted( show );
			// A negative rank is shown as n.a, so -1 reads n.a while 0 reads 0.
			String leftPageRank =  leftSettings==null?null:(leftSettings.getCount()>=0)?"" + leftSettings.getCount():LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "n.a");
			String rightPageRank =  rightSettings==null?null:(rightSettings.getCount()>=0)?"" + rightSettings.getCount():LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "n.a");
			pageRankRow.setValues(leftPageRank, rightPageRank);
			
			// alexa rank
			alexaRankRow.setHighlighted( show );
			String leftAlexaRank =  leftSettings==null?null:(leftSettings.getPosition()>=0)?"" + leftSettings.getPosition():LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "n.a");
			String rightAlexaRank =  rightSettings==null?null:(rightSettings.getPosition()>=0)?"" + rightSettings.getPosition():LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "n.a");
			alexaRankRow.setValues(leftAlexaRank, rightAlexaRank);
			
			leftInfo.revalidate();
			rightInfo.revalidate();
		}
	
		/**
		 * Shows or hides the suggestion titles of every info row together.
		 */
		public void setSuggestionsVisible(boolean newVisible) {
			urlRow.setTitlesVisible( newVisible );
			parentDomainRow.setTitlesVisible( newVisible );
			ipRow.setTitlesVisible( newVisible );
			pageSizeRow.setTitlesVisible( newVisible );
			titleRow.setTitlesVisible( newVisible );
			metaKeywordsRow.setTitlesVisible( newVisible );
			metaAuthorRow.setTitlesVisible( newVisible );
			metaDescriptionRow.setTitlesVisible( newVisible );
			metaRobotsRow.setTitlesVisible( newVisible );
			countRow.setTitlesVisible( newVisible );
			nofollowRow.setTitlesVisible( newVisible );
			pageRankRow.setTitlesVisible( newVisible );
			alexaRankRow.setTitlesVisible( newVisible );
		}
		/**
		 * True shows the no-selection text; false shows the no-update text, used when the side has
		 * no stored analysis dates.
		 */
		public void setLeftMessage(boolean isNoUpdate) {
			if ( isNoUpdate )
				leftNoSelection.setText( "<html>" + LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.noselection1" ) + "</html>" );
			else // update message 
				leftNoSelection.setText( "<html>" + LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.noupdate" ) + "</html>" );
		}
		public void setRightMessage(boolean isNoUpdate) {
			if ( isNoUpdate )
				rightNoSelection.setText( "<html>" + LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.noselection2" ) + "</html>" );
			else  // update message
				rightNoSelection.setText( "<html>" + LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.noupdate" ) + "</html>" );
		}

    	/** Creates the placeholders to keep the layout or place the message when selection cannot be done */
		public void buildPlaceholders() {
			// Placeholders hold only a message label. The info panels hold a bordered general-info
			// block followed by the per-page rows. Each KeywordRow gives a panel to both sides, so
			// the rows line up across the columns.
			leftPlaceholder = new JPanel(new BorderLayout());
			rightPlaceholder = new JPanel(new BorderLayout());
			leftPlaceholder.setBackground(Color.WHITE);
			rightPlaceholder.setBackground(Color.WHITE);
			
			leftNoSelection = new AnalysisPanel.ExtendedLabel( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.noselection1" ) );
			leftPlaceholder.add(leftNoSelection, BorderLayout.NORTH);

			rightNoSelection = new AnalysisPanel.ExtendedLabel( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "kw.analysis.noselection2" ) );
			rightPlaceholder.add(rightNoSelection, BorderLayout.NORTH);			
			
			leftInfo = new VerticalScrollablePanel( new GridBagLayout() );
			leftInfo.setBackground(Color.WHITE);
			rightInfo = new VerticalScrollablePanel( new GridBagLayout() );
	    	rightInfo.setBackground( Color.WHITE );
	    	
	    	JPanel leftInfo2 = new JPanel( new GridBagLayout() );
	    	JPanel rightInfo2 = new JPanel( new GridBagLayout() );
	    	leftInfo2.setBackground( Color.WHITE );
	    	rightInfo2.setBackground( Color.WHITE );
	    	
	    	// constraints for the general info rows
	    	GridBagConstraints generalConstraints = new GridBagConstraints();
	    	generalConstraints.gridx = 0;
	    	generalConstraints.gridy = 0;
	    	generalConstraints.anchor = GridBagConstraints.WEST;
	    	generalConstraints.weightx = 1;
	    	generalConstraints.weighty = 1;
			generalConstraints.fill = GridBagConstraints.HORIZONTAL;
	    	generalConstraints.insets = new Insets(0, 3, 3, 3);
	    	// constraints for the info panels
	    	GridBagConstraints infoConstraints = new GridBagConstraints();
	    	infoConstraints.gridx = 0;
	    	infoConstraints.gridy = 0;
	    	infoConstraints.anchor = GridBagConstraints.WEST;
	    	infoConstraints.weightx = 1;
	    	infoConstraints.weighty = 1;
			infoConstraints.fill = GridBagConstraints.HORIZONTAL;
	    	infoConstraints.insets = new Insets(0, 3, 3, 3);
	    	
			urlRow = new AnalysisPanel.KeywordRow("kw.analysis.url", true, leftInfo2, rightInfo2);
			leftInfo2.add(urlRow.getFirstPanel(), generalConstraints);
			rightInfo2.add(urlRow.getSecondPanel(), generalConstraints);
			generalConstraints.gridy++;
			parentDomainRow = new AnalysisPanel.KeywordRow("kw.analysis.parentdomain", true, leftInfo2, rightInfo2);
			leftInfo2.add(parentDomainRow.getFirstPanel(), generalConstraints);
			rightInfo2.add(parentDomainRow.getSecondPanel(), generalConstraints);
			generalConstraints.gridy++;
			ipRow = new AnalysisPanel.KeywordRow("kw.analysis.ip", true, leftInfo2, rightInfo2);
			leftInfo2.add(ipRow.getFirstPanel(), generalConstraints);
			rightInfo2.add(ipRow.getSecondPanel(), generalConstraints);
			generalConstraints.gridy++;
			countRow = new AnalysisPanel.KeywordRow("kw.analysis.count", true, leftInfo2, rightInfo2);
			leftInfo2.add(countRow.getFirstPanel(), generalConstraints);
			rightInfo2.add(countRow.getSecondPanel(), generalConstraints);
			generalConstraints.gridy++;
			nofollowRow = new AnalysisPanel.KeywordRow("kw.analysis.nofollow", true, leftInfo2, rightInfo2);
			leftInfo2.add(nofollowRow.getFirstPanel(), generalConstraints);
			rightInfo2.add(nofollowRow.getSecondPanel(), generalConstraints);
			generalConstraints.gridy++;
			pageRankRow = new AnalysisPanel.KeywordRow("kw.analysis.pagerank", true, leftInfo2, rightInfo2);
			leftInfo2.add(pageRankRow.getFirstPanel(), generalConstraints);
			rightInfo2.add(pageRankRow.getSecondPanel(), generalConstraints);
			generalConstraints.gridy++;
			alexaRankRow = new AnalysisPanel.KeywordRow("kw.analysis.alexarank", true, leftInfo2, rightInfo2);
			leftInfo2.add(alexaRankRow.getFirstPanel(), generalConstraints);
			rightInfo2.add(alexaRankRow.getSecondPanel(), generalConstraints);
			generalConstraints.gridy++;
			// Titles use a bold font one point larger than the border's default.
			TitledBorder b = BorderFactory.createTitledBorder(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "project.general.info"));
			Font f = b.getTitleFont();
			b.setTitleFont(new Font(f.getName(), Font.BOLD, f.getSize() + 1));
			leftInfo2.setBorder(b);
			b = BorderFactory.createTitledBorder(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "project.general.info"));
			f = b.getTitleFont();
			b.setTitleFont(new Font(f.getName(), Font.BOLD, f.getSize() + 1));
			rightInfo2.setBorder(b);
			
			leftInfo.add(leftInfo2, infoConstraints);
			rightInfo.add(rightInfo2, infoConstraints);
			infoConstraints.gridy++;
			
			pageSizeRow = new AnalysisPanel.KeywordRow("kw.analysis.pagesize", false, leftInfo, rightInfo);
			leftInfo.add(pageSizeRow.getFirstPanel(), infoConstraints);
			rightInfo.add(pageSizeRow.getSecondPanel(), infoConstraints);
			infoConstraints.gridy++;
			titleRow = new AnalysisPanel.KeywordRow("kw.analysis.title", false, leftInfo, rightInfo);
			leftInfo.add(titleRow.getFirstPanel(), infoConstraints);
			rightInfo.add(titleRow.getSecondPanel(), infoConstraints);
			infoConstraints.gridy++;
			metaKeywordsRow = new AnalysisPanel.KeywordRow("kw.analysis.mkeywords", false, leftInfo, rightInfo);
			leftInfo.add(metaKeywordsRow.getFirstPanel(), infoConstraints);
			rightInfo.add(metaKeywordsRow.getSecondPanel(), infoConstraints);
			infoConstraints.gridy++;
			metaAuthorRow = new AnalysisPanel.KeywordRow("kw.analysis.mauthor", false, leftInfo, rightInfo);
			leftInfo.add(metaAuthorRow.getFirstPanel(), infoConstraints);
			rightInfo.add(metaAuthorRow.getSecondPanel(), infoConstraints);
			infoConstraints.gridy++;
			metaDescriptionRow = new AnalysisPanel.KeywordRow("kw.analysis.mdesc", false, leftInfo, rightInfo);
			leftInfo.add(metaDescriptionRow.getFirstPanel(), infoConstraints);
			rightInfo.add(metaDescriptionRow.getSecondPanel(), infoConstraints);
			infoConstraints.gridy++;
			metaRobotsRow = new AnalysisPanel.KeywordRow("kw.analysis.mrobots", false, leftInfo, rightInfo);
			leftInfo.add(metaRobotsRow.getFirstPanel(), infoConstraints);
			rightInfo.add(metaRobotsRow.getSecondPanel(), infoConstraints);
			infoConstraints.gridy++;
			infoConstraints.weighty = 1;
			infoConstraints.fill = GridBagConstraints.VERTICAL;
			// Filler panels take the leftover height so the rows stay at the top.
			JPanel p5 = new JPanel();
			JPanel p6 = new JPanel();
			p5.setBackground( Color.WHITE );
			p6.setBackground( Color.WHITE );
			leftInfo.add( p5, infoConstraints ); // used for filling vertical space
			rightInfo.add( p6, infoConstraints ); // used for filling vertical space
		}
    }

	/**
	 * Input panel embedded in the Keyword Analyzer that uses a tree
	 */
	class InputPanel extends AbstractUITreeInputPanel implements InputChangedListener {

		/**
		 * True for the top tree, which feeds the left compare side.
		 */
		private boolean primary;
		/**
		 * Set by initialize so the next reload selects the first row instead of restoring the
		 * previous selection.
		 */
		private boolean forceFirstSelection = false;
		
		public InputPanel(AbstractSettingsPanel parent, boolean primary) {
			super(parent, 1);
			this.primary = primary;
			
            setPlaceholder( LocalizedStrings.getString( AbstractApplication.GetResourceBundle(), "targets.not.available" ) );
		}
		
		@Override
		public void applyData(InputValues values) {			
		}
		@Override
		public void loadInput(InputValues values) {			
		}
		@Override
		public String getQuery() {
			return null;
		}
		
		public void requestFirstSelection() {
			forceFirstSelection = true;
		}
		@Override
		public String getLogName() {
			return "KeywordAnalyzerInputPanel" + (primary?"1":"2");
		}

		@Override
		public AbstractResultSet getResultSet() {
			return null;
		}
		
		/**
		 * Returns the selected website. For a URL node it builds a new website holding only that
		 * URL, copying the parent's domain, id, colour and index so merging by id still works.
		 * Returns null without a selection.
		 */
		public Website getSelectedWebsite() {
			TreePath path = getTree().getSelectionPath();
			if ( path == null ) return null;
			
			Website w;			
			InputTreeNode node = (InputTreeNode) path.getLastPathComponent();
			if ( node.GetContent() instanceof Website ) {
				// the whole website is selected
				w = (Website) node.GetContent();
			}
			else {
				ArrayList array = new ArrayList();
				array.add( node.GetContent() );
				Website parent = ((Website)((InputTreeNode) path.getParentPath().getLastPathComponent()).GetContent()); 
				// website parent is needed to reference the parent's color
				w = new Website(parent.GetDomain(), parent.GetId(), array, parent.GetColor(), parent.GetIndex());
			}
			
			return w;
		}
		
		@Override
		public void showResults() {
			// Records which tree reloaded last; the secondary tree's inputChanged reads it.
			if ( primary )
				primarySelected = true;
			else
				primarySelected = false;
			
			// Shared by both trees: each reload overwrites the outer websites field.
			KeywordAnalyzerReport.this.websites = KeywordAnalyzerReport.this.getProject().GetWebsites(this);
			
			// Selection is blocked until the tree has been rebuilt on the event thread.
			setSelectable(false);
			
            SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The old selection is remembered by domain and URL text because the nodes are
					// recreated. A website node is remembered by its first URL.
					TreePath toReSelect = getTree().getSelectionPath();
					String domain = null;
					String url = null;
		            if ( toReSelect != null && !forceFirstSelection ) {
		                InputTreeNode node = (InputTreeNode) toReSelect.getLastPathComponent();
						if ( node.GetContent() instanceof Website ) {
							Website w = (Website) node.GetContent();
							domain = w.GetDomain();
							url = ((WebsiteURL) w.GetURLs().get(0)).GetURL();
						}
						else if ( node.GetContent() instanceof WebsiteURL ) {
							url = ((WebsiteURL) node.GetContent()).GetURL();
							domain = ((Website)((InputTreeNode) toReSelect.getParentPath().getLastPathComponent()).GetContent()).GetDomain();
						}
		            }
		            
					// The matching compare side is marked cleared so it reloads with its first
					// date.
					clearTree();
					if ( primary ) 
						diffPanel.clearLeftSelection();
					else
						diffPanel.clearRightSelection();
		            
					Website[] websites = KeywordAnalyzerReport.this.websites;
					for (int i=0; i<websites.length; i++) {
						addNode(
		                    websites[i], websites[i].GetURLs(), 
		                    websites[i].GetColor()
		                );
		            }
					
					refreshView();
					
		            if ( toReSelect != null && !forceFirstSelection ) {
						selectPath(domain, url);
		            }
		            else {
		            	// Any failure to read row 0, such as an empty tree, leaves nothing
		            	// selected.
		            	try {
		            		toReSelect = getTree().getPathForRow(0);
		            	}
		            	catch (Throwable e) {}
		                if ( toReSelect != null ) {
		    				InputTreeNode node = (InputTreeNode) toReSelect.getLastPathComponent();
		    				if ( node.GetContent() instanceof Website ) {
		    					Website w = (Website) node.GetContent();
		    					domain = w.GetDomain();
		    					url = ((WebsiteURL) w.GetURLs().get(0)).GetURL();
		    				}
		    				else if ( node.GetContent() instanceof WebsiteURL ) {
		    					url = ((WebsiteURL) node.GetContent()).GetURL();
		    					domain = ((Website)((InputTreeNode) toReSelect.getParentPath().getLastPathComponent()).GetContent()).GetDomain();
		    				}

		                    selectPath(domain, url);
		                }
		            }
		            
		            // Cleared so that later reloads restore the user's selection again.
		            forceFirstSelection = false;
		            setSelectable(true);

	            	// Runs last, once the rebuilt tree has its selection restored and can be
	            	// selected again.
	            	reloadData();
				}
			});
		}
		
		@Override
		public int getDateRangeMode() { return -1; }
		@Override
		public int getQueryTarget() { return 1; }
		@Override
		public JulianDay getStartDay() { return null; }
		@Override
		public JulianDay getEndDay() { return null; }
		@Override
		public void beforeQuery() { }
		public void showPanel() {}		
		/**
		 * Only the secondary tree acts here. If it was the last tree to reload, the event goes
		 * straight to the compare panel. Otherwise the primary tree reloaded, so the secondary
		 * tree queues its own reload too.
		 */
		public void inputChanged(InputChangedEvent e) {
			// only the secondary input forwards the changes
			if ( primary )
				return;

			if ( !primarySelected )
				diffPanel.inputChanged(e);
			else 
				KeywordAnalyzerReport.this.addAction( this );
		}
	}

	/** Switches between the compare and the overview views */
	class ViewSwitchListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// Deselection events are ignored so one change acts once; only indices 0 and 1 are
			// handled.
			if ( e.getStateChange() == ItemEvent.DESELECTED ) return;
			
			int index = viewCombo.getSelectedIndex();
			if ( index != 0 && index != 1 ) return;
			
			CompletableOutputPanel output;
			if ( index == 0 ) {
				viewHolder.removeAll();
				viewHolder.add(diffPanel.getContentPanel(), BorderLayout.CENTER);
				output = diffPanel;
			}
			else {
				viewHolder.removeAll();
				viewHolder.add(overviewPanel.getDisplayPanel(), BorderLayout.CENTER);
				output = overviewPanel;
			}
			viewHolder.revalidate();
			viewHolder.repaint();
			
			// The phrase filters only apply to the compare view.
			setFilterEnabled( index == 0 );
			// During initialize only the panel is swapped; at all other times the new view is
			// queued to load.
			if ( viewChangesEnabled ) {
				addAction(output);
			}
		}
	}
}
