package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.prefs.WordtrackerPrefsDialog;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngineGoogleSuggest;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.keywordresearch.googlesuggest.GoogleSuggestProvider;
import com.evdevel.awebrank.ui.keywordscategory.KeywordsCategoriesManager;
import com.evdevel.project.ProjectBase;
import com.evdevel.searchengine.GoogleSuggestUtils;
import com.evdevel.ui.AbstractTypeDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ContextHelpProvider;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.DontShowAgainDialog;
import com.evdevel.ui.DropDown;
import com.evdevel.ui.KeywordImportDialog;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.UiUtils;
import com.evdevel.ui.contexthelp.HelpLink;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.util.SquareSwatchUtil;
import com.evdevel.util.ColorComboBox;
import com.evdevel.util.ComboEdit;
import com.evdevel.util.Combinatorics;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.ExpandingBitSet;
import com.evdevel.util.FileUtils;
import com.evdevel.util.FilterMatcher;
import com.evdevel.util.FilterPane;
import com.evdevel.util.HttpUtil;
import com.evdevel.util.KeywordImporter;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.XmlUtils;
import com.evdevel.util.WordTrackerClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.jfree.ui.ExtensionFileFilter;

public class EditQueries implements ContextHelpProvider, KeywordImporter.KeywordListener
{
    // -----------------------------------------------------------------------------------------
    //  Static fields
    // -----------------------------------------------------------------------------------------
    private static final String googleLabel     = LocalizedStrings.getString(Application.getResourceBundle(), "suggest.google");
    /**
     * Display label added to the suggestion combo as the second source; it is also the fallback
     * selection when no stored source flag is set.
     */
    private static final String overtureLabel   = LocalizedStrings.getString(Application.getResourceBundle(), "query.title"); 
    /**
     * Compared with the selected suggestion source in saveChanges, fetchSuggestions and
     * createSuggestionPanel to decide whether the second source is the active one.
     */
    private static final String overtureValue = "Overture";
    /**
     * Serves both as the combo item text and as the comparison value for the third suggestion
     * source, so the item and the checks can't drift apart.
     */
    private static final String wordtrackerValue = "Wordtracker";

    /**
     * Preference keys for the three suggestion source flags. The preferences map stores them as
     * "1" or "0" strings, while project storage stores them as booleans.
     */
    public static final String googleSuggestKey  = "googlesuggest";
    public static final String overtureSuggestKey  = "overturesuggest";
    public static final String wordtrackerSuggestKey  = "wordtrackersuggest";
    
    /**
     * Sort column and direction as read in createMainPanel; savePreferences compares them with the
     * current comparator to tell the project whether the keyword order settings changed.
     */
    private int savedSortColumn;
    private boolean savedSortAscending;
    /**
     * Created on first use and then reused, switching between all-queries and single-query mode on
     * each show.
     */
    private KeywordsPriorityDialog priorityDialog;
    /**
     * Filtered and sorted view of queries that the table model displays. refreshQueries clears and
     * refills this same list object, and table row numbers index it.
     */
    private ArrayList sortedQueries;
    
    private JComboBox keywordCombo;
    /**
     * Stored project queries, loaded once by isQueryInUse and then reused to test whether a name
     * is already saved in the project.
     */
    private QueryResultSet projectQueries;
    private JButton priorityButton;
    private JTable queryTable;
    private TableMouseListener tableMouseListener;
    private HeaderMouseListener headerMouseListener;
    private EditQueriesTableModel tableModel;
	/**
	 * Caller's lists; they stay as they are until saveChanges replaces their contents with the
	 * working lists.
	 */
	private AbstractList originalQueries;
	private AbstractList originalInactiveQueries;
	private JButton removeButton;
	private JButton modifyButton;
	private JButton importButton;
	private JButton translateButton;
    private JButton spellingButton;
	private JButton exportButton;
	private JButton moveUpButton;
	private JButton moveDownButton;
	private JButton moveTopButton;
	private JButton moveBottomButton;
	private JRadioButton activeRadio;
	private JRadioButton inactiveRadio;
	/**
	 * Set by saveChanges from hasChangedQueries and exposed through isQueriesChanged.
	 */
	private boolean queriesChanged;
    private JComboBox suggestionSourceCombo;
    
    private FilterPane filterPane;
    private KeywordCategoryFilter categoryFilter; 
    private JButton categoriesButton;
    
    private JDialog dialog;
    /**
     * Asks for and remembers the text encoding used when keyword files are read and written, under
     * the "query.encoding" key.
     */
    private ProjectValueEditor valueEditor;
    /**
     * When non-null, settings are read from and written to this map instead of the project
     * storage; most load and save paths test it first.
     */
    private HashMap preferencesMap;
    /**
     * readOnly makes every query count as editable in isEditableQuery and updateModifyButton;
     * editable controls whether the input widgets are visible and whether saveChanges asks before
     * keywords are dropped.
     */
    private boolean readOnly;
    private boolean editable;
    private Project project;
    /**
     * Name-to-ID map of stored project queries, built by getQueryIdMap.
     */
    private HashMap priorityCache;
    private JButton generateButton;
    private WordtrackerPrefsDialog wordtrackerPrefsDialog;
    private JButton addButton;
    
    /**
     * Preference key for the path of the last imported file, kept in project storage or in the
     * preferences map.
     */
    private static final String lastImportPathKey = "EditQueries.ImportQueriesAction.kImportLastPath";
    private static final String userHome = System.getProperty("user.home");

	public static final String renameWarningKey = "renamequerywarn";
	/**
	 * Messages for the rename warning dialog that appears when OK is pressed in the modify dialog.
	 */
	private static Object [] renameWarningMessages = {
			LocalizedStrings.getString(Application.getResourceBundle(), "renamequery.warning"),
			LocalizedStrings.getString(Application.getResourceBundle(), "renamequery.warning1")};

    /**
     * Delay thread for suggestion fetches; restartSuggestionTimer cancels it and swaps in a fresh
     * one on each relevant keystroke.
     */
    private SuggestionRefreshTask suggestionTimer = new SuggestionRefreshTask();    
    /**
     * loadQueryComparator may replace this object with the project's comparator, so code reads it
     * through the field each time instead of holding on to it.
     */
    private QueryComparator queryComparator = new QueryComparator();

    private ColorComboBox colorCombo;
    /**
     * Name-to-Query map over both active and inactive queries. It backs duplicate checks, local
     * suggestions, renderer color lookups and the free edition keyword count.
     */
    private HashMap queryMap;
    private SelectionListener selectionListener = new SelectionListener();

    private ArrayList queries = new ArrayList(); // the project's active queries
    private ArrayList inactiveQueries = new ArrayList(); // the project's inactive queries
    
    private JButton showInactiveButton;
	private JButton delimiterButton;
	private ChangeOptionsAction changeOptionsDialog;
	/**
	 * Last HTTP request started for suggestions or priorities; it is kept so a cancelled priority
	 * run can abort it from another thread.
	 */
	private HttpMethod httpMethod;
	/**
	 * True while a priority worker thread runs. It is raised before the thread starts, lowered in
	 * the thread's finally block and polled by NotifyKeywordsPriorities.
	 */
	private boolean priorityGathering;
    
    /**
     * Keys under which the filter criterion, sort column, sort direction and related options are
     * stored.
     */
    public static final String filterCriteriaKey  = "keywords.filter.crit";
    public static final String criteriaKey        = "keywords.crit";
    public static final String orderKey           = "keywords.order";
    private static final String showInactiveKey   = "keywords.showinactive";
    public static final String inactiveEmptyKey   = "keywords.inactiveempty";
    public static final String inactiveKey        = "keywords.inactive";
    private static final String textKey           = "keywords.text";
    
    private Query selectedQuery = null;

	static final String okCommand       = "ok";
    static final String removeCommand   = "remove";
    static final String sortingCommand  = "sorting";
    private static final ResourceBundle resourceBundle   = Application.getResourceBundle();

    static final String ascendingLabel  = LocalizedStrings.getString(resourceBundle, "ascending");
    static final String descendingLabel = LocalizedStrings.getString(resourceBundle, "descending");
    static final String activateCommand = "activate";

    private static final String chooseCommand = "choose";
    static final String cancelCommand = "cancel";
    /**
     * Width preference keys are this prefix plus the column index, for example keywords.w1 for the
     * column holding the keyword text.
     */
    public static final String columnWidthPrefix = "keywords.w";
    /**
     * One default width per table column; createMainPanel indexes this array by column number, so
     * the table must have no more than four columns.
     */
    public static final int[] defaultColumnWidths = { 20, 200, 50, 20 }; 

    private static final String addQueryExistsKey = "addquery.exists";
    private static final String removeWarningKey    = "remquery.warning";
    private static final String removeTitleKey      = "remquery.title";
    private static final String overwriteConfirmKey = "prj.targetOverwriteConfirmation";
    private static final String overwriteTitleKey = "prj.targetOverwriteTitle";
    private static final String exportErrorKey      = "file.export.error";
    private static final String importErrorKey      = "file.import.error";
    private static final String targetErrorTextKey = "prj.targetErrorText";
    private static final String targetErrorTitleKey = "prj.targetErrorTitle";
    private static final String modifyLabelKey      = "keywords.modify.lbl";
    private static final String customTitleKey      = "keywords.title.custom";
    private static final String colorKey            = "cr.color";
    private static final String statusKey           = "status";
    private static final String activeOptionKey     = "option.active";
    private static final String inactiveOptionKey   = "option.inactive";
    private static final String topOptionsKey       = "keywords.toptions";
    private static final String modifyTitleKey      = "keywords.modify.title";
    private static final String chooseTitleKey      = "keywords.choose.title";
    private static final String cantBeEmptyKey      = "keywords.cantbeempty";
    private static final String movingDisabledTooltip = LocalizedStrings.getString(Application.getResourceBundle(), "tooltip.movingdisabled");
    private static final String modifyButtonText	= LocalizedStrings.getString(Application.getResourceBundle(), "button.modify");
    private static final String inactiveSeText		= LocalizedStrings.getString(Application.getResourceBundle(), "se.inactive");
    private static final String customValueKey = "CustomValue";
    
    /**
     * Custom priority shown in the priority dialog when the project has no stored CustomValue.
     */
    private static final int defaultPriority    = 5;

    /**
     * Built on the first GetContextHelp call and reused afterwards.
     */
    private LinkList contextHelpLinks;

	// ---------------------------------------------------------------------------------------
    //  Methods
    // ---------------------------------------------------------------------------------------

    public EditQueries( Project project, ArrayList activeQueries, ArrayList inactiveQueries, JDialog dialog )
    {
        // Uses the ProjectDialog settings map, with both editing and read-only behaviour switched
        // on.
        this(project, activeQueries, inactiveQueries, dialog, ProjectDialog.getSettingsMap(), true, true);
    }
    
    /**
     * Stores the settings, fills the working lists from the caller's lists and indexes them by
     * name. No Swing components exist yet, so createMainPanel must be called before the panel is
     * shown or edited.
     */
    public EditQueries( Project project, ArrayList activeQueries, ArrayList inactiveQueries, JDialog dialog,
    		HashMap prefsMap, boolean editable, boolean readOnly )
    {
        this.editable = editable;
        this.readOnly = readOnly;
    	
        preferencesMap = prefsMap;
        
        this.dialog = dialog;
        
        this.project = project;
        sortedQueries = new ArrayList();
        originalQueries = activeQueries;
        originalInactiveQueries = inactiveQueries;

        Iterator copyIt;
        Query tmpQuery;

        // A null list leaves the matching working list empty; the original field stays null, so
        // saveChanges creates a fresh list later.
        if( originalQueries != null )
        {
            copyIt = originalQueries.iterator();
            while( copyIt.hasNext() )
            {
                tmpQuery = (Query)copyIt.next();
                // A new Query is built from each original, and only that new object enters the
                // working list, so edits act on these objects until saveChanges puts them into the
                // caller's list.
                tmpQuery = new Query( tmpQuery );
                queries.add( tmpQuery );
            }
        }
        if( originalInactiveQueries != null )
        {
            copyIt = originalInactiveQueries.iterator();
            while( copyIt.hasNext() )
            {
                tmpQuery = (Query)copyIt.next();
                tmpQuery = new Query( tmpQuery );
                this.inactiveQueries.add( tmpQuery );
            }
        }
        // Must follow both copy loops, since duplicate checks and the free edition count read
        // queryMap.
        this.rebuildQueryMap();

        // Uses the settings map and the dialog to ask for a file encoding during import and
        // export.
        valueEditor = new ProjectValueEditor(project, prefsMap, dialog, "query.encoding");
    }

    /**
     * Adds a keyword given as text, colored with the color combo's current choice and with
     * priority 0. Null, blank and already known names are ignored. colorCombo must already exist,
     * so createMainPanel has to have run.
     */
    public void addQuery( String queryName )
    {
        if (queryName==null)
    		return;
    	
    	String keyword;
    	keyword = queryName;

    	if (keyword.trim().length() == 0)
    		return;

        // Checks the name as given; addQueryToList repeats the check on the trimmed name before
        // inserting.
        if( queryMap.containsKey( queryName ) )
            return;

        Color color = colorCombo.GetSelectedColor();
        Query query = new Query( queryName, 0 );
        query.SetColor( color.getRed(), color.getGreen(), color.getBlue() );
        
        addQueryToList(query);
        // Keeps the current column and direction and only re-sorts, so the new entry lands in its
        // place.
        sortAndRefresh( queryComparator.getSortColumn(), true, queryComparator.isAscending() );
    }
    
    /** put the focus on the keyword input textfield */
    public void focusKeywordInput() 
    {
    	if (keywordCombo!=null) {
    		keywordCombo.grabFocus();
    	}
	}

    JDialog getDialog()
    {
        return dialog;
    }
    
    /**
     * Clears and refills the existing list object, so holders of this list keep seeing it.
     * queryMap is not touched, so callers should call rebuildQueryMap afterwards to keep duplicate
     * checks in step.
     */
    void setQueries( Collection collection )
    {
        queries.clear(); 
        queries.addAll( collection );
    }

    /**
     * Returns the live working list, not a copy; changes made through it bypass queryMap.
     */
    Collection getQueries()
    {
        return queries;
    }
    
    void setInactiveQueries( Collection collection )
    {
        inactiveQueries.clear(); 
        inactiveQueries.addAll( collection );
    }    
    
    Collection getInactiveQueries()
    {
        return inactiveQueries;
    }

    /**
     * Reuses the map object when it exists. Inactive queries are put after active ones, so when
     * both lists hold the same name the inactive Query is the one kept.
     */
    void rebuildQueryMap()
    {
        if (queryMap==null) {
        	queryMap = new HashMap();
        } else {
    		queryMap.clear();
        }
        
		Query query;
        for (Iterator it = queries.iterator(); it.hasNext();) {
        	query = (Query) it.next();
        	
        	queryMap.put( query.GetName(), query );
    	}

        for (Iterator it = inactiveQueries.iterator(); it.hasNext();) {
        	query = (Query) it.next();
        	
        	queryMap.put( query.GetName(), query );
    	}
    }
    
	// --------------------------------------------------------------------------------------
    //  Private methods
    // --------------------------------------------------------------------------------------
    private JButton createPriorityButton()
    {
    	// Button that opens the priority dialog in all-queries mode, which acts on the selected
    	// rows or, with none selected, on every keyword.
    	String tip = "";
        String label = LocalizedStrings.getString(resourceBundle, "modify.keyword.priority.button") + "...";

        JButton button = new JButton( label );
        button.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                showPriorityDialog();
            }
        });

        return button;
    }

    /**
     * Variant used inside the modify dialog; the query is captured when the button is built.
     */
    private JButton createQueryPriorityButton( final Query query )
    {
    	String tip = "";
        String label = LocalizedStrings.getString(resourceBundle, "modify.keyword.priority.button");

        JButton button = new JButton( label );
        button.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                showPriorityDialogFor(query);
            }
        });

        return button;
    }

    /**
     * The dialog is built once and reused. Setting all-queries mode and clearing the selected
     * query makes LoadPrefs read the project-wide priority source.
     */
    private void showPriorityDialog()
    {
        if( priorityDialog == null )
            priorityDialog = new KeywordsPriorityDialog( dialog );

        priorityDialog.SetAllQueries( true );
        priorityDialog.SetSelectedQuery( null );
        priorityDialog.Show();
    }

    /**
     * Single-query mode: LoadPrefs and SavePrefs then read and write this query's own priority
     * source.
     */
    private void showPriorityDialogFor( Query query )
    {
        if( priorityDialog == null )
            priorityDialog = new KeywordsPriorityDialog( dialog );

        priorityDialog.SetSelectedQuery( query );
        priorityDialog.SetAllQueries( false );
        priorityDialog.Show();
    }

    /**
     * Returns the stored project ID for the name, or -1 when the project has no query by that name
     * or there is no project.
     */
    private int lookupQueryId( String queryName )
    {
        Integer id = (Integer)getQueryIdMap().get( queryName );
        if( id == null ) return -1;
        else
            return (int)id;
    }

    /**
     * Reports whether the working active list holds names the caller's list did not have. It
     * returns false when there were no originals, true when the working list is longer than the
     * set of original names, and otherwise true as soon as a working name is missing from the
     * originals. Example: originals a, b with working a, c gives true; working a alone gives
     * false.
     */
    private boolean hasChangedQueries()
    {
        HashSet existing = new HashSet();
        boolean changed = false;
        
        if( originalQueries == null )
        {
            changed = false;
        }
        else
        {
            Iterator queryIt;
            Query  query;

            queryIt = originalQueries.iterator();
            while (queryIt.hasNext())
            {
                query = (Query)queryIt.next();
                existing.add( query.GetName() );
            }

            // Compares against the set size, so duplicate names in the originals count once.
            if( queries.size() > existing.size() ) changed = true;
            else
            {
                queryIt = queries.iterator();
                while (queryIt.hasNext())
                {
                    query = (Query)queryIt.next();
                    if( !existing.contains( query.GetName() ) )
                    {
                        changed = true; break;
                    }
                }
            }
        }
        return changed;
    }
    
    // maps the names of the project's stored queries to their ids
    private Map getQueryIdMap()
    {
        // The cache is filled on the first successful call and is not rebuilt by this class
        // afterwards.
        if (priorityCache!=null) {
            return priorityCache;
        }

        // Empty results are not cached, so a later call asks the project again.
        if( project == null ) return Collections.EMPTY_MAP;
        
        QueryResultSet queries;
        queries = project.GetQueries(null);
        if( queries == null ) return Collections.EMPTY_MAP;

        priorityCache = new HashMap();

        Collection queryList;
        Query  query;

        // Walks every position key of the result set; the queries under each position are added in
        // the same way, and a name seen again replaces the earlier ID.
        for (Iterator it = queries.GetKeys().iterator(); it.hasNext();) {
            Integer position = (Integer) it.next();

            if (position.intValue() == 1) {
                queryList = queries.GetValues( position );
                if( queryList != null )
                {
                    for (Iterator queryIt = queryList.iterator(); queryIt.hasNext();) {
                        query = (Query) queryIt.next();
                        priorityCache.put( query.GetName(), query.GetID() );
                    }
                }
            } else {
                queryList = queries.GetValues( position );
                if( queryList != null )
                {
                    for (Iterator queryIt = queryList.iterator(); queryIt.hasNext();) {
                        query = (Query)queryIt.next();
                        priorityCache.put( query.GetName(), query.GetID() );
                    }
                }
            }
        }
        return priorityCache;
    }

    /**
     * Does nothing until the priority dialog and its progress monitor exist; cancelling lets the
     * gathering loop stop at its next check and abort the running request.
     */
    public void cancelPriorityProgress(){
        if( this.priorityDialog == null ) return;

        ProgressDialog pd = priorityDialog.GetProgressMonitor();
        if( pd == null ) return;
        pd.Cancel();
    }
    
    public QueryComparator getQueryComparator()
    {
    	return queryComparator;
    }
    
    public boolean isQueriesChanged()
    {
    	return queriesChanged;
    }

    public AbstractList getOriginalQueries()
    {
        return originalQueries;
    }
    
    public AbstractList getOriginalInactiveQueries()
    {
        return originalInactiveQueries;
    }
    
    /**
     * Commits the editor's state: it picks up any text left in the input, rebuilds queryMap, asks
     * once (when editable) before keywords are dropped, copies the working lists into the caller's
     * lists and stores settings. It returns false when the user refuses the removal, or when
     * neither a preferences map nor a project is available, in which case the lists have already
     * been written.
     */
    public boolean saveChanges()
    {
        // make sure we get the latest value from the combo
        addQuery( (String)keywordCombo.getEditor().getItem() );

        // Computed before the originals are overwritten below, since it compares against them.
        queriesChanged = hasChangedQueries();
        
        // Same rebuild as rebuildQueryMap; it drops removed names so the loop below can detect
        // them.
        queryMap.clear();
        for (Iterator it = queries.iterator(); it.hasNext();) {
        	Query query = (Query) it.next();
			queryMap.put(query.GetName(), query);
        }
        for (Iterator it = inactiveQueries.iterator(); it.hasNext();) {
        	Query query = (Query) it.next();
			queryMap.put(query.GetName(), query);
        }

        if (editable) {
        	ArrayList allQueries = new ArrayList();
        	if (originalQueries != null)
        		allQueries.addAll(originalQueries);
        	if (originalInactiveQueries != null)
        		allQueries.addAll(originalInactiveQueries); 
        	// confirm turns false after the first dialog, so at most one question is asked however
        	// many names are gone.
        	boolean confirm = true;
        	for (Iterator it = allQueries.iterator(); it.hasNext();) {
        		Query query = (Query) it.next();
        		String qname = query.GetName();
        		if (!queryMap.containsKey(qname) && confirm) {
        			int response = JOptionPane.showConfirmDialog(UserInterface.getMainFrame(),
        					LocalizedStrings.getString(resourceBundle, removeWarningKey),
        					LocalizedStrings.getString(resourceBundle, removeTitleKey),
        							JOptionPane.YES_NO_OPTION);
        			confirm = false;
        			if (response != JOptionPane.YES_OPTION) {
        				// when we cancel, don't save anything
        				return false;
        			}
        		}
        	}
        }

        // Fills the caller's list in place, so code holding that list sees the new contents; a
        // null list is replaced by a new one that only getOriginalQueries exposes.
        if (originalQueries != null)
        {
            originalQueries.clear(); 
            originalQueries.addAll( queries );
        }
        else
        {
            originalQueries = new ArrayList( queries ); 
        }
        
        if (originalInactiveQueries != null)
        {
            originalInactiveQueries.clear(); 
            originalInactiveQueries.addAll( inactiveQueries );
        }
        else
        {
            originalInactiveQueries = new ArrayList( inactiveQueries ); 
        }

    	try {
		    Project project = this.project;
        
            // With a preferences map the settings go there as strings, and the method returns
            // before project storage is touched.
            if( preferencesMap != null ) {
		        HashMap prefs = this.preferencesMap;

                savePreferences();

                // Holds the selected suggestion source label.
                String country = (String) suggestionSourceCombo.getSelectedItem();
				prefs.put(googleSuggestKey, Integer.toString(country.equals(googleLabel) ? 1 : 0));
				prefs.put(overtureSuggestKey, Integer.toString(country.equals(overtureValue) ? 1 : 0));
				prefs.put(wordtrackerSuggestKey,
				        Integer.toString(country.equals(wordtrackerValue) ? 1 : 0));

				// Save column widths
				TableColumn column;
				for( int idx = 0; idx < queryTable.getColumnCount(); idx++ ) {
				    column = queryTable.getColumnModel().getColumn( idx );
				    // Width stored as a base-10 string under columnWidthPrefix plus the column
				    // index.
				    prefs.put( columnWidthPrefix + idx, Integer.toString( column.getPreferredWidth(), 10 ) );
				}
                return true;
            }

		    // No settings target at all: report failure.
		    if( project == null ) return false;
		    ProjectStorage storage = project.GetStorage();
            savePreferences();

			String country = (String) suggestionSourceCombo.getSelectedItem();
			storage.setBooleanPreference(googleSuggestKey, country.equals(googleLabel));
			storage.setBooleanPreference(overtureSuggestKey, country.equals(overtureValue));
			storage.setBooleanPreference(wordtrackerSuggestKey, country.equals(wordtrackerValue));
            // The filter criterion is saved only on this project branch.
            storage.setIntPreference( filterCriteriaKey, filterPane.GetSelectedIndex() );

            // Save column widths
            TableColumn column;
            for( int idx = 0; idx < queryTable.getColumnCount(); idx++ ) {
                column = queryTable.getColumnModel().getColumn( idx );
                storage.setIntPreference(columnWidthPrefix + idx, column.getPreferredWidth());
            }

        } catch( Exception e ) {
            AbstractApplication.log(Level.INFO, e.getMessage(), e);
        }
        return true;
    }

    /**
     * Builds the input row (label, keyword combo, color combo and suggestion source) with the
     * filter panel beneath it, and sets the keywordCombo, colorCombo, suggestionSourceCombo,
     * filterPane and categoryFilter fields. The whole panel is hidden unless editable.
     */
    private JPanel createKeywordInputPanel() {
    	JPanel panel = new JPanel( new GridBagLayout() );
        GridBagConstraints gbc = new GridBagConstraints();

        JLabel label = new JLabel( LocalizedStrings.getString(resourceBundle, textKey));
        label.setVisible(editable);
        
    	gbc.gridx = 0; gbc.gridy = 0;
    	gbc.insets = new Insets(4,4,0,4);
    	panel.add( label, gbc );
    	
        gbc.insets = new Insets(4,0,0,4);
        keywordCombo = new JComboBox();
        keywordCombo.setVisible(editable);
        // CustomComboBoxModel inserts suggestions without selecting one, so filling the list does
        // not overwrite the text being typed.
        keywordCombo.setModel(new CustomComboBoxModel());
        keywordCombo.setRenderer(new SuggestionCellRenderer());
        keywordCombo.setEditor( new ComboEdit() );
        keywordCombo.setFocusable(true);
        // Key presses in the editor component drive suggestion refreshes and the Enter-to-add
        // behaviour through KeyPressListener.
        keywordCombo.getEditor().getEditorComponent().addKeyListener( new KeyPressListener() );
        
        gbc.gridx++; 
        gbc.gridy = 0; 
        gbc.weightx = 1.0;  
        gbc.fill = GridBagConstraints.HORIZONTAL;
    	gbc.insets = new Insets(4,4,0,4);
        panel.add( keywordCombo, gbc );
    
    	colorCombo = new ColorComboBox();
    	colorCombo.AddCustomColor();
    	colorCombo.setVisible(editable);
    	// Picking a color applies it to the selected rows through ChangeColorFromComboAction.
    	colorCombo.AddActionListener( new ChangeColorFromComboAction() );

        gbc.gridx++; 
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(4,4,0,0);
        panel.add( colorCombo, gbc );

        // Only on Windows with Java 1.5 does a 25-pixel vertical strut take column 3, which pushes
        // the suggestion label and panel one column further right.
        if (OsDetector.isJava15() && OsDetector.isWindows()) {
            gbc.gridx = 3;
            panel.add(Box.createVerticalStrut(25), gbc);
        }
        
        JLabel suggestionLabel = new JLabel( LocalizedStrings.getString(resourceBundle, "suggestion") );
        suggestionLabel.setVisible(editable);
        gbc.gridx++;
        panel.add( suggestionLabel, gbc );
        gbc.gridx++;
        panel.add( createSuggestionPanel(), gbc );
        JPanel south = new JPanel( new BorderLayout() );
        south.add( createFilterPanel(), BorderLayout.CENTER );

        JPanel mainPanel = new JPanel(new GridBagLayout());
        // Hiding this outer panel also hides the filter row when the editor isn't editable.
        mainPanel.setVisible(editable);
        GridBagConstraints mainGbc = new GridBagConstraints();
        
        mainGbc.fill = GridBagConstraints.HORIZONTAL;
        mainGbc.weightx = 1;
        mainGbc.insets = new Insets(0,0,0,0);

        mainGbc.gridx = 0;
        mainGbc.gridy = 0;
        mainPanel.add(panel, mainGbc);
        mainGbc.insets = new Insets(5,0,0,0);
        mainGbc.gridx = 0;
        mainGbc.gridy = 1;
        mainPanel.add(south, mainGbc);
        
        return mainPanel;
    }
    
    /**
     * Builds the full editor: the input panel on top, the table below it, action buttons on the
     * right and ordering buttons underneath. It then restores widths, sort and filter and performs
     * the first refresh. The order matters: the input panel creates filterPane and the action
     * panel creates removeButton and modifyButton before the restore code uses them.
     */
    public JPanel createMainPanel()
    {
        JPanel mainPanel = new JPanel( new GridBagLayout() );
        mainPanel.setBorder( BorderFactory.createEmptyBorder(4,4,4,4) );
        
        GridBagConstraints gbc = new GridBagConstraints();
        
        gbc.gridx = 0; gbc.gridy = 0;
        
        // The input panel spans rows 0-1 and columns 0-2, leaving column 3 for the action buttons.
        gbc.gridheight = 2;
        gbc.gridwidth = 3;
        gbc.weightx = 1; gbc.weighty = 0;
        
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0,4,0,0);
    	        
    	mainPanel.add( createKeywordInputPanel(), gbc );
    	
    	
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0,4,0,0);

    	// the queries table
        tableModel = new EditQueriesTableModel();
        // MyTable never lets cells be edited in place; changes go through the modify dialog.
        queryTable = new MyTable( tableModel );
        
		tableMouseListener = new TableMouseListener();
        queryTable.addMouseListener( tableMouseListener );
		// TableMouseListener handles clicks and double clicks, and QueryPopupListener selects the
		// row under a popup trigger.
		queryTable.addMouseListener( new QueryPopupListener() );

        // The keyword combo becomes editable only here, after the table exists.
        keywordCombo.setEditable( true );
        queryTable.setCellEditor( null );

        // The header renderer shows the sort direction icon on the sorted column.
        queryTable.getTableHeader().setDefaultRenderer( new HeaderRenderer() );
        queryTable.setShowGrid( false );
        queryTable.setIntercellSpacing( new Dimension(0,1) );

        // Selection changes copy the selected name into the input and update the button states.
        queryTable.getSelectionModel().addListSelectionListener(selectionListener);

        headerMouseListener = new HeaderMouseListener();
        // Header clicks re-sort through HeaderMouseListener; the listener is removed while
        // priorities are being gathered.
        queryTable.getTableHeader().addMouseListener(headerMouseListener);

        queryTable.setRowSelectionAllowed(true);
        queryTable.setColumnSelectionAllowed(false);

        KeywordsTableRenderer rend = new KeywordsTableRenderer();
        // Renderers are chosen by column class: String and Integer columns get
        // KeywordsTableRenderer, and the Query column gets the color swatch renderer.
        queryTable.setDefaultRenderer(String.class, rend);
        queryTable.setDefaultRenderer(Integer.class, rend);
        queryTable.setDefaultRenderer(Query.GetInstancesClass(), new KeywordsColorTableRenderer());

        CustomScrollPane scrollPane = new CustomScrollPane( queryTable );
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridwidth = 3;
        gbc.gridheight = 4;
        gbc.weightx = 1; gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(2,4,4,0);

    	mainPanel.add( scrollPane, gbc );
    	
        // Action buttons take column 3 across all seven rows.
        gbc.gridx = 3;
        gbc.gridy = 0;
        gbc.gridheight = 7;
        gbc.gridwidth = 1;
        gbc.weightx = 0; gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.insets = new Insets(0,0,0,0);
        mainPanel.add( createActionButtonsPanel(), gbc );

        // add up down buttons
        gbc.gridx = 0;
        gbc.gridy = 7;
        
        // Arrow icons are loaded from the classpath through the system class loader.
        URL downURL = ClassLoader.getSystemResource( "com/evdevel/ui/images/downarrow.png" );
        ImageIcon downArrowIcon = new ImageIcon( downURL );
        
        URL upURL = ClassLoader.getSystemResource( "com/evdevel/ui/images/uparrow.png" );
        ImageIcon upArrowIcon = new ImageIcon( upURL );

        moveUpButton = new JButton( upArrowIcon );
        
        URL topURL = ClassLoader.getSystemResource("com/evdevel/ui/images/movetoparrow.png");
        ImageIcon topArrowIcon = new ImageIcon(topURL);
        moveTopButton = new JButton(topArrowIcon);
        
        URL botURL = ClassLoader.getSystemResource("com/evdevel/ui/images/movebottomarrow.png");
        ImageIcon botArrowIcon = new ImageIcon(botURL);
        moveBottomButton = new JButton(botArrowIcon);

        moveUpButton.setIconTextGap(0);
        moveTopButton.addActionListener(new MoveTopAction());
        moveBottomButton.addActionListener(new MoveBottomAction());
        
        // One row holding two pairs of buttons, up/down and top/bottom, 8 pixels apart.
        JPanel upDownPanel = new JPanel(new GridLayout(1,3,8,0));
        
        moveDownButton = new JButton( downArrowIcon );
        moveDownButton.setIconTextGap(0);
        
        JPanel upDownButtons = new JPanel(new GridLayout(1,2,2,0));
        JPanel topBottomButtons = new JPanel(new GridLayout(1,2,2,0));
        upDownButtons.add(moveUpButton);
        upDownButtons.add(moveDownButton);
        topBottomButtons.add(moveTopButton);
        topBottomButtons.add(moveBottomButton);
        
        upDownPanel.add(upDownButtons);
        upDownPanel.add(topBottomButtons);

        moveUpButton.addActionListener( new MoveUpAction() );
        moveDownButton.addActionListener( new MoveDownAction() );

        upDownPanel.setBorder( BorderFactory.createEmptyBorder( 4, 4,4, 4 ) );
        
        showInactiveButton = new JButton(LocalizedStrings.getString(resourceBundle, showInactiveKey));
        
        gbc.gridy++;
        JPanel otherButtons2 = new JPanel( new GridBagLayout() );
        mainPanel.add( otherButtons2, gbc);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        
        otherButtons2.add(upDownPanel, gbc);
        gbc.gridx = 1;
        gbc.gridy = 0;
        otherButtons2.add(showInactiveButton, gbc);
        
        gbc.gridx = 2;
        gbc.insets = new Insets(0,10,0,0);
        gbc.anchor = GridBagConstraints.EAST;
        delimiterButton = new JButton(LocalizedStrings.getString(resourceBundle, "set.delimiter"));
        otherButtons2.add( delimiterButton, gbc );
        
        // Constructing the dialog is all that is needed; the object itself is not kept.
        showInactiveButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				@SuppressWarnings("unused")
				EditInactiveQueriesDialog editInactive = new EditInactiveQueriesDialog(EditQueries.this);
			}
        });
        
        delimiterButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleDelimiters();
			}
        });
        
        // Fallbacks used with a preferences map or with no project: column 0 ascending and the
        // first filter criterion.
        int defaultSortCriteria = 0;
        boolean defaultSortOrder = true;
        int defaultFilterPaneIndex = 0;
        
        Project project = this.project;
        // Stored widths and sort are read only from project storage; with a preferences map the
        // fixed defaults are used.
        if (preferencesMap != null || project == null) {
            for( int i = 0; i < queryTable.getColumnCount(); i++ ) {
                // Indexes defaultColumnWidths by column, so the array must cover every column.
                queryTable.getColumnModel().getColumn( i ).setPreferredWidth(defaultColumnWidths[i]);
            }
        } else {
            try {
                ProjectBase storage = project.GetProjectStorage();
                for( int i = 0; i < queryTable.getColumnCount(); i++ ) {
                    queryTable.getColumnModel().getColumn(i).setPreferredWidth(
                            storage.getIntPreference( columnWidthPrefix + i, defaultColumnWidths[i] ) );
                }
                defaultSortCriteria = storage.getIntPreference( criteriaKey, 0 );
                defaultSortOrder = storage.getBooleanPreference( orderKey, true );
                defaultFilterPaneIndex = storage.getIntPreference( filterCriteriaKey, 0 );
            } catch( Exception e ) {
                // A storage failure is logged and the defaults above stay in effect.
                AbstractApplication.log(Level.INFO, e.getMessage(), e);
            }
        }

        // Remembered so savePreferences can tell whether the user changed the sort.
        savedSortColumn = defaultSortCriteria;
        savedSortAscending = defaultSortOrder;
        // Set before the first refresh so the restored text criterion applies to it.
        filterPane.SetSelectedIndex(defaultFilterPaneIndex);
        // May swap in the project's comparator, so it has to run before sortAndRefresh uses
        // queryComparator.
        loadQueryComparator();
        sortAndRefresh(defaultSortCriteria, true, defaultSortOrder);
        // updateButtonStates then recomputes remove and modify from the actual selection.
        removeButton.setEnabled(true);
        updateButtonStates();
        applyButtonSizes();

        // if no keywords, disable modify/remove, can't do anything with them
        if (queries.isEmpty()) {
        	modifyButton.setEnabled(false);
        	removeButton.setEnabled(false);
        }
        
    	return mainPanel;
    }
    
    /**
     * Builds the suggestion source combo together with settings buttons for the third source and
     * for the Google country. With no preferences map and a project, the stored flags choose the
     * initial source, checked in the order google, overture, wordtracker; otherwise Google is
     * chosen.
     */
    private JPanel createSuggestionPanel()
    {
        boolean useGoogle = true;
        boolean useOverture = false;
		boolean useWordtracker = false;

		Project project = this.project;
        if( preferencesMap == null && project != null ) {
            ProjectBase prefs = project.GetProjectStorage();
	        useGoogle = prefs.getBooleanPreference(googleSuggestKey, true);
	        useOverture = prefs.getBooleanPreference(overtureSuggestKey, false);
			useWordtracker = prefs.getBooleanPreference(wordtrackerSuggestKey, false);
        }

        JPanel panel = new JPanel( new GridBagLayout() );
        
        suggestionSourceCombo = new JCombo();
		final ComboRenderer renderer = new ComboRenderer();
		suggestionSourceCombo.setRenderer(renderer);
        suggestionSourceCombo.setVisible(editable);
        // Items in order: Google label, second source label, third source value; ComboRenderer
        // relies on the Google label being item 0.
        suggestionSourceCombo.addItem(googleLabel);
        suggestionSourceCombo.addItem(overtureLabel);
        suggestionSourceCombo.addItem(wordtrackerValue);

        panel.setVisible(editable);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.ipadx = 5;
        panel.add( suggestionSourceCombo, gbc );
        
        // The first flag that is set wins; with none set, the second source label is selected.
        if (useGoogle) {
            suggestionSourceCombo.setSelectedItem(googleLabel);
        } else if (useOverture) {
            suggestionSourceCombo.setSelectedItem(overtureValue);
        } else if (useWordtracker) {
			suggestionSourceCombo.setSelectedItem(wordtrackerValue);
        } else {
        	suggestionSourceCombo.setSelectedItem(overtureLabel);
        }

		// Create the button used for setting the wordtracker preferences
        JButton wordtrackerPrefsButton = new JButton(UserInterface.GetImageIcon("com/evdevel/ui/images/pick.png"));
		wordtrackerPrefsButton.setToolTipText(LocalizedStrings.getString(resourceBundle, "pref.menu"));
		styleSmallButton(wordtrackerPrefsButton);
        wordtrackerPrefsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showWordtrackerPrefs();
			}
        });
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        panel.add(wordtrackerPrefsButton, gbc);
		// Visible only while the third source is selected; ComboChangeListener toggles it
		// afterwards.
		wordtrackerPrefsButton.setVisible(useWordtracker);

		// Create the button used for choosing the google country
		final JButton googlePrefsButton = new JButton(UserInterface.GetImageIcon("com/evdevel/ui/images/pick.png"));
		googlePrefsButton.setToolTipText(LocalizedStrings.getString(resourceBundle, "pref.menu"));
		styleSmallButton(googlePrefsButton);
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		panel.add(googlePrefsButton, gbc);
		googlePrefsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// After the country changes, mRebuildDisplay makes the renderer reset the combo's
				// prototype value on the next paint, so the width fits the new " (country)"
				// suffix.
				GoogleSuggestProvider.showCountryDialog();
				renderer.mRebuildDisplay = true;
				suggestionSourceCombo.repaint();
			}
		});
		googlePrefsButton.setVisible(useGoogle);

        // Created after the initial selection, so the index it remembers is the starting source.
        ComboChangeListener l = new ComboChangeListener( wordtrackerPrefsButton, googlePrefsButton );
        suggestionSourceCombo.addActionListener( l );
        return panel;
    }

    /**
     * Puts the text filter pane on the left and the category drop-down on the right, plus the
     * categories manager button when there is a project. Both the drop-down and the filter pane
     * refresh the table through refreshQueries, keeping the current sort.
     */
    public JPanel createFilterPanel() {
        JPanel filterPanel = new JPanel( new BorderLayout());
        filterPane = new KeywordsFilterComponent( resourceBundle );
        filterPane.SetCustomTooltip(LocalizedStrings.getString(resourceBundle, "afterupdate.noaction"));

        JPanel updPanelWest = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0) );
        updPanelWest.add( filterPane );
        filterPanel.add( updPanelWest, BorderLayout.WEST );

        JPanel updPanelEast = new JPanel( new GridBagLayout() );
        GridBagConstraints updatePanelConstraints = new GridBagConstraints();
        updatePanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        updatePanelConstraints.gridx = 0;
        updatePanelConstraints.gridy = 0;

        JLabel categoryLbl = new JLabel( LocalizedStrings.getString(resourceBundle, "kw.categ.sel") );
        updatePanelConstraints.insets.left = 4;
        updPanelEast.add(categoryLbl, updatePanelConstraints);
        
        categoryFilter = new KeywordCategoryFilter( project, true, false );
        categoryFilter.getDropDown().addActionListener( new ActionListener(){
            public void actionPerformed( ActionEvent e ){
                // keepOrder true: the direction stays as it is.
                refreshQueries( queryComparator.getSortColumn(), true );
            }
        });
        categoryFilter.reloadItems();
        updatePanelConstraints.gridx++;
        updatePanelConstraints.insets.left = 2;
        updPanelEast.add( categoryFilter.getDropDown(), updatePanelConstraints );

		// Without a project the button is left out and categoriesButton stays null.
		if (project != null) {
	        categoriesButton = new JButton( UserInterface.GetImageIcon( "com/evdevel/ui/images/pick.png" ) );
	        categoriesButton.addActionListener( new ActionListener() {
	            public void actionPerformed( ActionEvent e ){
	                // The manager receives the live working list.
	                KeywordsCategoriesManager catMan = new KeywordsCategoriesManager( EditQueries.this.project, queries );
	                catMan.ShowDialog();
	            }
	        });
	        categoriesButton.setToolTipText( LocalizedStrings.getString( resourceBundle, "keyword.categories.manager" ) );
	        styleSmallButton(categoriesButton);
	        updatePanelConstraints.gridx++;
	        updPanelEast.add( categoriesButton, updatePanelConstraints );
		}
        
        filterPanel.add( updPanelEast, BorderLayout.EAST );
        return filterPanel;
    }

    /**
     * Makes icon buttons flat, borderless and non-focusable. On Windows with Java 1.5 they are
     * also fixed at 18 by 18 pixels; on Mac an empty border is set, and elsewhere the content area
     * is not filled.
     */
    private void styleSmallButton(final JButton button) {
        if (OsDetector.isWindows() && OsDetector.isJava15()) {
            button.setPreferredSize(new Dimension(18, 18));
        }
        button.setBorder(null);
        button.setOpaque(false);
        button.setFocusable(false);

        if (OsDetector.isMac()) {
            button.setBorder( BorderFactory.createEmptyBorder() );
        } else {
            button.setBorder(null);
            button.setContentAreaFilled(false);
        }
    }

    /**
     * Returns src itself when index 0 or a non-category item is selected; otherwise returns the
     * list that the chosen QueryCategory reports as matching.
     */
    public ArrayList filterByCategory( ArrayList src ) {
        DropDown categoryDrop = categoryFilter.getDropDown();
        if( categoryDrop.getSelectedIndex() > 0 && categoryDrop.getSelectedItem() != null &&
                categoryDrop.getSelectedItem() instanceof QueryCategory ) {

            QueryCategory category = (QueryCategory)categoryDrop.getSelectedItem();
            return category.MatchesQueries( src );
        }
        return src;
    }

    /**
     * Returns a new list of the queries whose names pass the filter pane's text and criterion. The
     * criterion index is mapped to a FilterMatcher mode: 0 to 0, 1 to 2 and 2 to 3, with any other
     * index left at 0. Example: the second criterion, index 1, is matched with mode 2.
     */
    public ArrayList filterByText( ArrayList src ) {
        String text;
        ArrayList keywordsLeft = new ArrayList();

        Query keyword;
        int match, selIndex;

        for (Iterator it = src.iterator(); it.hasNext();) {
            keyword = (Query) it.next();
            match = 0;
            selIndex = filterPane.GetSelectedIndex();
            // filter pane criteria: contains, begins with, regex
            switch (selIndex) {
            case 0:
            match = 0; break;
            case 1:
            match = 2; break;
            case 2:
            match = 3; break;
            }
            text = filterPane.GetFilterText();
            if ( FilterMatcher.matchesText( match, text, keyword.GetName() ) ) {
                keywordsLeft.add( keyword );
            }
        }
        return keywordsLeft;
    }

    /**
     * On Windows only, pins all four ordering buttons to 24 by 22 pixels by setting their minimum,
     * maximum, preferred and current size alike.
     */
    private void applyButtonSizes()
    {
        if (OsDetector.isWindows()) {
            moveUpButton.setMinimumSize(new Dimension(24, 22));
            moveUpButton.setMaximumSize(new Dimension(24, 22));
            moveUpButton.setPreferredSize(new Dimension(24, 22));
            moveUpButton.setSize(new Dimension(24, 22));
            
            moveDownButton.setMinimumSize(new Dimension(24, 22));
            moveDownButton.setMaximumSize(new Dimension(24, 22));
            moveDownButton.setPreferredSize(new Dimension(24, 22));
            moveDownButton.setSize(new Dimension(24, 22));
            
            moveTopButton.setMinimumSize(new Dimension(24, 22));
            moveTopButton.setMaximumSize(new Dimension(24, 22));
            moveTopButton.setPreferredSize(new Dimension(24, 22));
            moveTopButton.setSize(new Dimension(24, 22));

            moveBottomButton.setMinimumSize(new Dimension(24, 22));
            moveBottomButton.setMaximumSize(new Dimension(24, 22));
            moveBottomButton.setPreferredSize(new Dimension(24, 22));
            moveBottomButton.setSize(new Dimension(24, 22));       	
        }
    }

    /**
     * Builds the right-hand column of buttons and wires their actions. An outer panel with weighty
     * 1 and a NORTH anchor keeps the column at the top, and the rest of the height stays empty.
     */
    private JPanel createActionButtonsPanel()
    {
        JPanel buttonPanel;
        JPanel aux = new JPanel( new GridBagLayout() );
        GridBagConstraints gbc = new GridBagConstraints();

        buttonPanel = new JPanel( new GridBagLayout() );
        gbc.gridx = 0; gbc.gridy = 0; gbc.weighty = 1;
        // gridheight 0 is GridBagConstraints.REMAINDER, so the button panel spans the remaining
        // rows.
        gbc.gridheight = 0;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.HORIZONTAL; aux.add( buttonPanel, gbc );

        addButton = new JButton( LocalizedStrings.getString( resourceBundle, "button.add" ) );
        addButton.setVisible(editable);

        AddAction addAction = new AddAction();
        addButton.addActionListener( addAction );
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.weighty = 0;
        gbc.gridheight = 1;
        gbc.insets = new Insets( 2, 8, 0, 4 );
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        buttonPanel.add( addButton, gbc );

        removeButton = new JButton( LocalizedStrings.getString(resourceBundle, "button.remove" ));
        // Starts disabled; createMainPanel and the selection listener turn it on.
        removeButton.setEnabled( false );
     
        RemoveAction removeAction = new RemoveAction();
        removeButton.addActionListener( removeAction );

        // gridy -1 is GridBagConstraints.RELATIVE, so each later button goes on the row below the
        // previous one.
        gbc.gridy = -1;
        buttonPanel.add( removeButton, gbc );
        
    	modifyButton = new JButton( modifyButtonText );

    	ModifyAction action = new ModifyAction();
    	modifyButton.addActionListener( action );

        buttonPanel.add( modifyButton, gbc );

        exportButton = new JButton(LocalizedStrings.getString(resourceBundle, "button.export") + "...");
        ExportAction exportAction = new ExportAction();
        exportButton.addActionListener(exportAction);

        importButton = new JButton(LocalizedStrings.getString(resourceBundle, "button.import"));
        importButton.setVisible(editable);
        ImportAction importAction = new ImportAction();
        importButton.addActionListener(importAction);

        translateButton = new JButton(LocalizedStrings.getString(resourceBundle, "translate"));
        translateButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog receives the live working list and does its work from its
                // constructor.
                new QueryTranslationDialog(dialog, queries , project );
            }
        });

        spellingButton = new JButton(LocalizedStrings.getString(resourceBundle, "spelling"));
        spellingButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	QueryCorrectionDialog dlg = new QueryCorrectionDialog(dialog, queries , project );
            	// Removed queries are taken out first, which frees their names in queryMap, so
            	// corrected names equal to removed ones aren't rejected as duplicates.
            	removeQueries(dlg.GetRemovedQueries());
            	addQueries(dlg.GetAddedQueries());
            }
        });

        gbc.fill = GridBagConstraints.HORIZONTAL;
        // A larger top inset of 16 pixels opens a gap before the export group and before the
        // translate group.
        gbc.insets.top = 16;
        
        buttonPanel.add( exportButton, gbc );

        gbc.insets.top = 2;
        buttonPanel.add( importButton, gbc );

        gbc.insets.top = 16;
        buttonPanel.add( translateButton, gbc );

        gbc.insets.top = 2;
        buttonPanel.add( spellingButton, gbc );

        priorityButton = createPriorityButton();
        buttonPanel.add( priorityButton, gbc );

        generateButton = new JButton(LocalizedStrings.getString(resourceBundle, "button.generate") + "...");
        generateButton.setVisible(editable);
        
        gbc.insets.top = 2;
        buttonPanel.add( generateButton, gbc );

        generateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Joins the keyword text of the selected rows with spaces as the builder's input;
                // for example, rows "red shoes" and "cheap" give "red shoes cheap". With nothing
                // selected the builder starts empty.
                int[] selectedRows = queryTable.getSelectedRows();
                StringBuffer selectedKeywordBuff = new StringBuffer();
                
                if (queryTable.getRowCount() > 0) {
                    for (int row = 0; row < selectedRows.length; row++) {
                        Object val = tableModel.getValueAt(selectedRows[row], 1);
                        selectedKeywordBuff.append(val.toString() + " ");
                    }
                }
                
                KeywordBuilder kw = new KeywordBuilder(dialog);
                kw.setInput(selectedKeywordBuff.toString().trim());
                kw.show();
            }
        });

        return aux;
    }

    /**
     * Adds each query through addQueryToList and refreshes once at the end, keeping the sort. A
     * null list does nothing.
     */
    private void addQueries(ArrayList newQueries) {
    	if (newQueries == null) 
    		return;
    	for (Iterator it = newQueries.iterator(); it.hasNext();) {
    		// stops when the keyword limit is reached
    		if (!addQueryToList((Query) it.next())) {
    			break;
    		}
    	}
    	refreshQueries(queryComparator.getSortColumn(), true);
    }

    /**
     * Drops each query from queryMap by name and from queries by equality. The table is not
     * refreshed here; the addQueries call that follows in the spelling action does that.
     */
    private void removeQueries(ArrayList delQueries) {
    	if (delQueries == null) 
    		return;
    	for (Iterator it = delQueries.iterator(); it.hasNext();) {
    		Query query = (Query) it.next();
    		queryMap.remove(query.GetName());
    		queries.remove(query);
    	}
    }

    /**
     * These importers receive this editor and add keywords back through its public methods.
     */
    public void importFromGoogle() {
    	new GoogleSuggestImporter(dialog, this).show();
	}

    private void importFromOverture() {
    	new OvertureSuggestImporter(dialog, this).show();
	}

	private void importFromWordtracker() {
		new WordtrackerImporter( dialog, this ).show();
	}

	/**
	 * Flips the delimiter flag of every selected row; the renderers then draw or drop the dividing
	 * line under those rows.
	 */
	private void toggleDelimiters() {
		int[] selectedRows = queryTable.getSelectedRows();
		for (int i = 0; i < selectedRows.length; i++) {
			int pos = selectedRows[i];
			Query query = (Query) tableModel.GetRow(pos);
			query.SetDelimiter(!query.IsDelimiter());
		}
		refreshQueries(queryComparator.getSortColumn(), true);
	}

	/**
	 * With a preferences map or no project, the comparator is reset to column 0 ascending;
	 * otherwise the field takes whatever comparator the project returns.
	 */
	private void loadQueryComparator()
    {
		if (queryComparator == null)
			queryComparator = new QueryComparator();
		Project p = project;
        if( preferencesMap != null || p == null ) {
	        queryComparator.setAscending(true);
	        queryComparator.setSortColumn(0);
            return;
        }
        queryComparator = p.GetQueryComparator();
    }

    /**
     * Saves the sort column and direction. The preferences map gets them as strings, with "1" or
     * "0" for the direction; project storage gets typed values, and the project is flagged as
     * changed only when they differ from the values read in createMainPanel. The project branch
     * needs a project.
     */
    private void savePreferences()
    {
        HashMap prefs = preferencesMap;
        if( prefs != null )
        {
            prefs.put( criteriaKey, Integer.toString(queryComparator.getSortColumn(), 10) );
            prefs.put(orderKey, Integer.toString(queryComparator.isAscending() ? 1 : 0));
            return;
        }

        Project p = project;
        ProjectStorage storage = p.GetStorage();
        int sortColumn = queryComparator.getSortColumn();
        boolean ascending = queryComparator.isAscending();
        storage.setIntPreference( criteriaKey, sortColumn );

        storage.setBooleanPreference( orderKey, ascending );

        p.SetQueriesPreferencesChanged(savedSortColumn != sortColumn || savedSortAscending != ascending );
    }

    /**
     * Numbers sortedQueries by display position: 1 to n when ascending, n down to 1 when
     * descending. Example: three rows in descending order get indexes 3, 2, 1.
     */
    private void reindexSortedQueries() {
		boolean ascending = queryComparator.isAscending();
		int size = sortedQueries.size();
		for (int i = 0; i < size; i++) {
			Query query = (Query) sortedQueries.get(i);
			if (ascending)
				query.SetIndex(i + 1);
			else
				query.SetIndex(size - i);
		}
    }

    /**
     * Exchanges the index values of two queries; the move actions use this while the table is
     * sorted on column 0.
     */
    private void swapIndexes(Query q1, Query q2) {
    	// equal indexes: renumber the sorted list first
		if (q1.GetIndex() == q2.GetIndex()) {
			// Without renumbering, swapping two equal values would change nothing.
			reindexSortedQueries();
		}
		int idx = q1.GetIndex();
		q1.SetIndex(q2.GetIndex());
		q2.SetIndex(idx);
    }

    /**
     * Returns one more than the largest index among active queries, or 1 when there are none.
     * Example: indexes 1, 4 and 2 give 5. Inactive queries are not looked at.
     */
    int nextFreeIndex() {
    	int idx = 0;
    	for (Iterator it = queries.iterator(); it.hasNext();) {
			Query q = (Query) it.next();
			int i = q.GetIndex();
			if (idx < i)
				idx = i;
		}
    	return idx + 1;
    }

	private void showWordtrackerPrefs() {
		if (wordtrackerPrefsDialog == null) {
			wordtrackerPrefsDialog = new WordtrackerPrefsDialog(dialog);
		}
		wordtrackerPrefsDialog.Show();
	}


	/**
	 * The move buttons are enabled only with a selection, at least one active query and the sort
	 * on column 0, since the moves work by swapping index values. Example: after sorting by
	 * another column the four arrows are disabled and their tooltip switches to the explanatory
	 * text.
	 */
	private void updateButtonStates() {
		boolean anySelected = (queryTable.getSelectedRows().length > 0) && (queryTable.getRowCount() > 0);
		boolean moving = (queries.size() > 0) && anySelected
				&& queryComparator.getSortColumn() == 0
				&& queryTable.getRowCount() > 0;
		moveUpButton.setEnabled(moving);
		moveDownButton.setEnabled(moving);
		moveTopButton.setEnabled(moving);
		moveBottomButton.setEnabled(moving);
		// Remove only needs a selection.
		removeButton.setEnabled(anySelected);
		updateModifyButton();
		updateMoveTooltips(moving);
	}

	// enable or disable the modify button based on the current selection
	private void updateModifyButton() {
        // Read-only mode lets any selection be modified.
        if (readOnly) {
        	boolean anySelected = (queryTable.getSelectedRows().length > 0) && (queryTable.getRowCount() > 0);
        	modifyButton.setEnabled(anySelected);
    		updateModifyButtonText();
        } else {
            // Otherwise a single selected keyword that is already stored in the project is enough
            // to disable modify, and the text is reset to the plain label.
            int[] selectedRows = queryTable.getSelectedRows();
            if (selectedRows==null || selectedRows.length==0) {
                modifyButton.setEnabled(false);
        		updateModifyButtonText();
            } else {
                // disable modify if a selected keyword is stored in the project
                boolean disabled = false;
                for (int i = 0; i < selectedRows.length && !disabled; i++) {
                    Query query = (Query) tableModel.GetRow(selectedRows[i]);
                    String queryName = query.GetName();
                    if (isQueryInUse(queryName)) {
                        disabled = true;
                    }
                }
                if (disabled) {
                	modifyButton.setEnabled(false);
                	modifyButton.setText(modifyButtonText);
                } else {
                	modifyButton.setEnabled(true);
                	updateModifyButtonText();
                }
            }
        }
	}

	/**
	 * The tooltips name the direction when moving is possible and explain the restriction when it
	 * is not.
	 */
	private void updateMoveTooltips(boolean enabled) {
		if (enabled) {
			moveUpButton.setToolTipText(LocalizedStrings.getString(resourceBundle, "tooltip.moveup"));
			moveDownButton.setToolTipText(LocalizedStrings.getString(resourceBundle, "tooltip.movedown"));
			moveTopButton.setToolTipText(LocalizedStrings.getString(resourceBundle, "tooltip.movetop"));
			moveBottomButton.setToolTipText(LocalizedStrings.getString(resourceBundle, "tooltip.movebot"));
		} else {
			moveUpButton.setToolTipText(movingDisabledTooltip);
			moveDownButton.setToolTipText(movingDisabledTooltip);
			moveTopButton.setToolTipText(movingDisabledTooltip);
			moveBottomButton.setToolTipText(movingDisabledTooltip);
		}
	}

	/**
	 * Sets the direction first; with keepOrder false, refreshQueries may still flip it when the
	 * column equals the previous sort column.
	 */
	public void sortAndRefresh(int criteria, boolean keepOrder, boolean ascending) {
    	queryComparator.setAscending(ascending);
    	refreshQueries(criteria, keepOrder);
    }

    @SuppressWarnings("unchecked")
	private void sortQueries(int criteria, boolean keepOrder) {
		sortedQueries.clear(); 
		sortedQueries.addAll(queries);

	    queryComparator.setSortColumn(criteria);
	    // reverse order
	    if (!keepOrder && criteria == queryComparator.getPreviousSortColumn()) {
	    	queryComparator.setAscending(!queryComparator.isAscending());
	    }
	    
	    Collections.sort(sortedQueries, queryComparator);
    	tableModel.SetData(sortedQueries);
    }

    @SuppressWarnings("unchecked")
	void refreshQueries(int criteria, boolean keepOrder) {
        int selectedIdx = -1;

        if( queryTable.getSelectedRowCount() > 0 ) {
            selectedIdx = queryTable.getSelectedRow();
            // Resolved through sortedQueries before that list is rebuilt, so the row still matches
            // what the table shows.
            if( selectedIdx >= 0 )
                selectedQuery = (Query)sortedQueries.get( selectedIdx );
            else
                selectedQuery = null;
        }
        
        ArrayList filtered = filterByText( filterByCategory( queries ) );
    	sortedQueries.clear(); 
    	sortedQueries.addAll(filtered);

	    queryComparator.setSortColumn(criteria);
	    // reverse order
	    if (!keepOrder && criteria == queryComparator.getPreviousSortColumn()) {
	    	queryComparator.setAscending(!queryComparator.isAscending());
	    }

        Collections.sort(sortedQueries, queryComparator);

        selectedIdx = -1;
        // If the remembered query has been filtered out, indexOf gives -1 and no row is selected.
        if( selectedQuery != null ) {
            selectedIdx = sortedQueries.indexOf(selectedQuery);
        }

        tableModel.SetData(sortedQueries);

        if( selectedIdx >= 0 )
            queryTable.changeSelection( selectedIdx, 1, false, false );
        updateButtonStates();
    }

	/**
	 * Takes the trimmed input text, colors it with the combo color and adds it. Empty input
	 * returns false; a name already in queryMap shows a warning, clears the input and returns
	 * false. Otherwise the method clears the input, adds the keyword, refreshes and returns true.
	 */
	private boolean addKeywordFromInput() {
    	Object val = keywordCombo.getEditor().getItem();
    	if( val == null ) return false;
    	String keyword = val.toString();
    	
    	keyword = keyword.trim();

    	if (keyword.length() <= 0)
    		return false;

    	Query query = new Query(keyword); 
    	
        Color col = colorCombo.GetSelectedColor();
    	query.SetColor( col.getRed(), col.getGreen(), col.getBlue() );
    	
    	if (queryMap.containsKey(keyword)) {
            JOptionPane.showMessageDialog(UserInterface.getMainFrame(),
                    LocalizedStrings.getString(resourceBundle, addQueryExistsKey),
                    LocalizedStrings.getString(resourceBundle, "warning"),
                    JOptionPane.WARNING_MESSAGE);
    		keywordCombo.getEditor().setItem("");
            return false;
    	} 

		keywordCombo.getEditor().setItem( "" );

		addQueryToList(query);
		refreshQueries(queryComparator.getSortColumn(), true);
		return true;
	}
	
	/**
	 * Removes every selected keyword by the name in column 1, walking rows from last to first,
	 * then refreshes and selects the row above the first removed one.
	 */
	private void removeSelectedQueries() {
        int[] selectedRows = queryTable.getSelectedRows();
        if (selectedRows.length <= 0) {
            return;
        }

        int firstSelectedRow = selectedRows[0];

		for (int row = selectedRows.length - 1; row >= 0; row--) {
            String queryText = (String) tableModel.getValueAt(
                    selectedRows[row], 1);

            // Matches by name against the whole active list, so a table row number need not equal
            // a position in queries.
            for (int i = 0; i < queries.size(); i++) {
                Query query = (Query) queries.get(i);
                if (query.GetName().equals(queryText)) {
				queryMap.remove(query.GetName());
                    queries.remove(query);
                }
            }
        }
        
        refreshQueries(queryComparator.getSortColumn(), true );
        // With nothing left there is nothing to modify or remove.
        if( queries.isEmpty() ) {
            modifyButton.setEnabled( false );
            removeButton.setEnabled( false );
        }
        if (queryTable.getRowCount() > 0) {
        	queryTable.changeSelection(firstSelectedRow - 1, 0, false, false);
        }
        keywordCombo.getEditor().setItem( "" );            
		updateButtonStates();
	}

    /**
     * Inserts a query unless its trimmed name is already in queryMap. Null, nameless or blank
     * input returns true so bulk importers keep going. False is returned only when the free
     * edition already holds five or more names in queryMap, active and inactive together, which
     * the bulk importers take as the signal to stop. An inserted query gets its stored project ID
     * when one exists, the trimmed name and the next free index.
     */
    private boolean addQueryToList(Query query) {
    	if (query==null)
    		return true;

    	String queryText = query.GetName();
    	if (queryText == null)
    		return true;
    	
    	queryText = queryText.trim();
    	
    	if (queryText.length() == 0)
    		return true;
    	
        if( queryMap.get(queryText) == null )  // DO NOT IGNORE CASE
        {
            if( LicenseManager.isFreeEdition() && queryMap.size() >= 5 )
            {
                UserInterface.DisplayMaximumKeywordsInFree(dialog);
                return false;
            }
            
            // Reusing the stored ID links a re-added keyword to its existing project record.
            int id = lookupQueryId( queryText );
            if (id != -1) {
                query.SetID(id);
            }
            query.SetName(queryText);
            query.SetIndex(nextFreeIndex());
            queries.add( query );
            queryMap.put( query.GetName(), query );
            
        }
        return true;
    }

    /**
     * With more than one row selected, the modify button uses the inactive label, which matches
     * ModifyAction deactivating the keywords in that case.
     */
    private void updateModifyButtonText() {
    	if (queryTable.getSelectedRows().length > 1) {
    		modifyButton.setText(inactiveSeText);
    	} else {
    		modifyButton.setText(modifyButtonText);
    	}
    }

    /**
     * The import dialog feeds keywords back through addKeywordText; the refresh after its
     * constructor returns shows whatever was added.
     */
    public void importFromUrl() {
    	new KeywordImportDialog(this, Application.GetApplicationStorage(), AbstractApplication.GetDefaultProxySettings(),
    			AbstractUserInterface.getMainFrame());
    	sortAndRefresh(queryComparator.getSortColumn(), true, queryComparator.isAscending());
    }

    public void importFromWebsite() {
    	new KeywordWebsiteImportDialog(this);
    	sortAndRefresh(queryComparator.getSortColumn(), true, queryComparator.isAscending());
    }
    
	/**
	 * Position in the active list of the first query with exactly that name, or -1.
	 */
	private int indexOfQuery(String queryName) {
		for (int i=0; i< queries.size(); i++) {
			Query query = (Query) queries.get(i);
			if (query.GetName().equals(queryName))
				return i;
		}
		return -1;
	}
	
    /**
     * Bubble sort, largest first, done in place: the returned array is the one passed in. Example:
     * 2, 5, 1 becomes 5, 2, 1. ModifyAction uses this order so that removing higher positions
     * first leaves the lower ones valid.
     */
    private int[] sortIndicesDescending ( int [] indexArray){
    	int [] tempIndexArray = indexArray;
    	boolean sorted = false;
    	
    	while (!sorted) {
	    	sorted = true;
	    	for (int i = 1; i < tempIndexArray.length; i++) {
	    		if (tempIndexArray[i-1] < tempIndexArray[i]) {
	    			int temp = tempIndexArray[i-1];
	    			tempIndexArray[i-1] = tempIndexArray[i];
	    			tempIndexArray[i] = temp;
	    			sorted = false;
	    		}
	    	}
    	}
    	return tempIndexArray;
	}

	/**
	 * After a successful add with rows present, remove and modify become usable.
	 */
	public void commitKeywordInput() {
        if( !addKeywordFromInput() ) return;
        if( queryTable.getRowCount() > 0 ) {
        	removeButton.setEnabled(true);
    		modifyButton.setEnabled(true);
        }
	}

    /**
     * In read-only mode every query is editable; otherwise only names not yet stored in the
     * project are.
     */
    private boolean isEditableQuery( String queryName ) {
        if( readOnly ) return true;
        return !isQueryInUse( queryName );
    }

    // true if the keyword is stored in the project
    private boolean isQueryInUse( String queryName ) {
        // Loaded on first use only; queries saved to the project later are not seen by this check.
        if( projectQueries == null && project != null ) {
            projectQueries = project.GetQueries( null );
        }
        if( projectQueries == null ) return false;
        return projectQueries.GetQuery( queryName ) != null;
    }

    /**
     * Project storage is preferred; with no project the preferences map is used, and with neither
     * the path is dropped.
     */
    public void setLastImportPath( String path ) {
        if( project != null ) {
            project.GetStorage().savePreference( lastImportPathKey, path );
        } else if( preferencesMap != null ) {
            preferencesMap.put( lastImportPathKey, path );
        }
    }

    /**
     * Defaults to the user's home folder when nothing has been stored.
     */
    public String getLastImportPath() {
        String path = userHome;
        if( project != null ) {
            path = project.GetStorage().getPreference( lastImportPathKey, userHome );
        } else if( preferencesMap != null ) {
            String storedPath = (String) preferencesMap.get( lastImportPathKey );
            if( storedPath != null ) path = storedPath;
        }
        return path;
    }

    // tab separated lines, or comma separated "name,priority,r g b" lines
    private String detectDelimiter( String line ) {
        // A tab wins over the comma form. Example: "shoes,12,255 0 0" gives ",", and a plain
        // "shoes" gives "", meaning one name per line.
        if( line.indexOf( "\t" ) != -1 ) return "\t";
        if( Pattern.compile( ".*[,]\\d+[,]\\d+\\s\\d+\\s\\d+", Pattern.DOTALL ).matcher( line ).find() ) return ",";
        return "";
    }

    /**
     * Imports keywords from a text file the user picks. The delimiter is detected once, from the
     * first non-blank line, and applied to the rest. Delimited lines give a name, a priority and
     * an "r g b" color, with missing or unparsable numbers left at 0. Known or empty names are
     * skipped, the import stops at the free edition limit, and a single sort and refresh follows.
     */
    public void importFromFile() {
        JFileChooser chooser = new JFileChooser( getLastImportPath() );
        chooser.addChoosableFileFilter( new ExtensionFileFilter( "TXT " + LocalizedStrings.getString( resourceBundle, "files" ), ".txt" ) );
        if( chooser.showOpenDialog( importButton ) != JFileChooser.APPROVE_OPTION ) return;
        File selectedFile = chooser.getSelectedFile();
        if( selectedFile == null ) return;

        BufferedReader reader = null;
        try {
            if( selectedFile.exists() && selectedFile.canRead() ) {
                // The encoding dialog appears only for files whose encoding isn't recognised;
                // valueEditor's current value is used either way.
                if( !FileUtils.hasKnownEncoding( selectedFile ) ) {
                    valueEditor.editValue();
                }
                setLastImportPath( selectedFile.getAbsolutePath() );
                // A UTF-8 byte order mark is stripped so it doesn't end up in the first keyword.
                reader = new BufferedReader( new InputStreamReader( XmlUtils.skipUtf8Bom( new FileInputStream( selectedFile ) ),
                        valueEditor.getValue() ) );
                String delimiter = null;
                String line;
                while( (line = reader.readLine()) != null ) {
                    line = line.trim();
                    if( line.length() == 0 ) continue;
                    if( delimiter == null ) delimiter = detectDelimiter( line );

                    int red = 0;
                    int green = 0;
                    int blue = 0;
                    int priority = 0;
                    String name;
                    if( delimiter.length() > 0 ) {
                        // StringTokenizer treats each character of the delimiter as a separator
                        // and skips empty fields.
                        StringTokenizer tokenizer = new StringTokenizer( line, delimiter );
                        name = tokenizer.nextToken().trim();
                        if( tokenizer.hasMoreTokens() ) {
                            try {
                                // Example: "shoes\t12\t255 0 0" gives priority 12, and the color
                                // field is split on spaces into 255, 0 and 0.
                                priority = Integer.valueOf( tokenizer.nextToken() );
                            } catch( Exception e ) { }
                        }
                        if( tokenizer.hasMoreTokens() ) {
                            try {
                                StringTokenizer colorTokenizer = new StringTokenizer( tokenizer.nextToken(), " " );
                                if( colorTokenizer.hasMoreTokens() ) red = Integer.valueOf( colorTokenizer.nextToken() );
                                if( colorTokenizer.hasMoreTokens() ) green = Integer.valueOf( colorTokenizer.nextToken() );
                                if( colorTokenizer.hasMoreTokens() ) blue = Integer.valueOf( colorTokenizer.nextToken() );
                            } catch( Exception e ) { }
                        }
                    } else {
                        name = line;
                    }
                    // Duplicates are filtered here on the trimmed token; addQueryToList checks
                    // again before inserting.
                    if( queryMap.containsKey( name ) || name.length() <= 0 ) continue;

                    Query query = new Query( name, priority );
                    query.SetColor( red, green, blue );
                    // false means the keyword limit was reached, so the rest of the file is
                    // ignored.
                    if( !addQueryToList( query ) ) break;
                }
                sortAndRefresh( queryComparator.getSortColumn(), true, queryComparator.isAscending() );
            } else {
                // A missing or unreadable file produces a warning instead of an import.
                JOptionPane.showMessageDialog( UserInterface.getMainFrame(), resourceBundle.getString( targetErrorTextKey ),
                        resourceBundle.getString( targetErrorTitleKey ), JOptionPane.WARNING_MESSAGE );
            }
        } catch( Exception e ) {
            AbstractApplication.log( Level.WARNING,
                    LocalizedStrings.getString( resourceBundle, importErrorKey ) + " " + selectedFile.getPath(), e );
        } finally {
            // The reader is closed whatever happened; errors while closing are ignored.
            if( reader != null ) {
                try {
                    reader.close();
                } catch( IOException e ) { }
            }
        }
    }
    
    /**
     * Modify button: with one row selected, it opens the modal options dialog for that query; with
     * several rows, it deactivates them together.
     */
    class ModifyAction extends AbstractAction
    {
        public void actionPerformed( ActionEvent e )
        {
        	if (queryTable.getSelectedRows().length == 1) {
        		// The dialog shows itself from its constructor and stores itself in
        		// changeOptionsDialog.
        		Query query = (Query) tableModel.GetRow(queryTable.getSelectedRow());
        		changeOptionsDialog = new ChangeOptionsAction( query );
                keywordCombo.getEditor().setItem( "" );
        	} else {
        		// with multiple selections the selected keywords are made inactive
        		int [] sel = queryTable.getSelectedRows();
        		int [] indexes = new int [sel.length];
        		for (int i=0; i< sel.length; i++) {
        			// Rows are resolved by name to positions in queries, since table rows follow
        			// sortedQueries.
        			String name = (String) tableModel.getValueAt(sel[i], 1);
        			int idx = indexOfQuery(name);
        			indexes[i] = idx;
        		}
        		// Descending positions mean each lookup by index runs before any removal at a
        		// lower position has shifted the list.
        		indexes = sortIndicesDescending(indexes);
        		for (int i=0; i< indexes.length; i++) {
        			Query query = (Query) queries.get(indexes[i]);
					// The names stay in queryMap, so the moved keywords still block duplicates.
					query.SetActive(false);
        			inactiveQueries.add(query);
        			queries.remove(query);
        		}

        		refreshQueries(queryComparator.getSortColumn(), true );
                keywordCombo.getEditor().setItem( "" );            
        	}        	
        }    
    }
    
    class RemoveAction extends AbstractAction
    {
        public RemoveAction() {
        }

        public void actionPerformed( ActionEvent e )
        {
            // After removal, an empty table disables the button.
            removeSelectedQueries();
            if (queryTable.getRowCount() <= 0)
            	removeButton.setEnabled(false);
        }
    }
    
    class AddAction extends AbstractAction
    {
        public void actionPerformed( ActionEvent e )
        {
            commitKeywordInput();
        }
    }
    
    /**
     * Table whose cells can't be edited in place.
     */
    static class MyTable extends JTable{
    	public MyTable(TableModel model) {
    		super(model);
    	}
    	
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
    }
    
    /**
     * Modal dialog that chooses where keyword priorities come from, either for all keywords or for
     * the one open in the modify dialog. On OK a custom value is applied directly; any other
     * source starts a background thread that fetches priorities one keyword at a time behind a
     * progress monitor, sharing httpMethod and priorityGathering with the worker it starts for
     * each keyword.
     */
    class KeywordsPriorityDialog extends EscapeDialog
    {
        private boolean mAllQueries;
        private Query mSelQuery;
        private JRadioButton mWordTrackerSrcRad;
        private JButton mWordTrackerCustomBut;
        private JRadioButton mGoogleSrcRad;
        private JRadioButton mCustomSrcRad;
        private ButtonGroup mQuerySources;
        private ProgressDialog mProgressMonitor;
        private JTextField mCustomValue;

        public KeywordsPriorityDialog( JDialog owner )
        {
            super( owner, LocalizedStrings.getString( resourceBundle, "keywords.priority.title" ), true );
            BuildDialog();
        }

        public void SetAllQueries( boolean val ){
            mAllQueries = val;
        }

        public void SetSelectedQuery( Query val ) {
            mSelQuery = val;
        }

        /**
         * LoadPrefs runs on every show so the radios match the current mode; the size is fixed
         * after packing.
         */
        public void Show(){
            LoadPrefs();
            pack();
            setSize( 290, 230 );
            setLocationRelativeTo( dialog );
            setVisible( true );
        }

        // priority sources: 0 = user defined, 1 = Overture, 2 = Wordtracker, 3 = Google
        public int GetSelectedQueryPrioritySource(){
            // The radios are checked first. Only when none is selected does the stored value
            // count: the project setting in all-queries mode (0 with a preferences map or no
            // project), or otherwise the query's own source.
            if( mWordTrackerSrcRad.isSelected() ) return 2;
            if( mCustomSrcRad.isSelected() ) return 0;
			if( mGoogleSrcRad.isSelected() ) return 3;

	        int val = 0;

            if( mAllQueries ) {
                Project project = EditQueries.this.project;
				if( preferencesMap != null ) return val;
                if( project == null ) return val;
	            val = project.GetProjectStorage().getIntPreference( "PrioritySource", 0 );
            } else
                if( mSelQuery != null ) val = mSelQuery.GetPrioritySource();

            return val;
        }

        /**
         * Selects the radio for the stored source. Both 0 and 1 select the user-defined radio, as
         * no radio exists for 1. The custom field shows the project's stored CustomValue, or
         * defaultPriority without a project.
         */
        private void LoadPrefs(){
	        int val = 0;

            if( mAllQueries ) {
                Project project = EditQueries.this.project;
				if( preferencesMap != null ) {}
                else if( project == null ) {}
                else
                    val = project.GetProjectStorage().getIntPreference( "PrioritySource", 0 );
            } else
                if( mSelQuery != null ) val = mSelQuery.GetPrioritySource();

	        switch( val )
	        {
	        case 0 : mCustomSrcRad.setSelected( true ); break;
	        case 1 : mCustomSrcRad.setSelected( true ); break;
	        case 2 : mWordTrackerSrcRad.setSelected( true ); break;
	        case 3 : mGoogleSrcRad.setSelected( true ); break;
	        }

	        // Enables the settings button and the custom field to match the chosen radio.
	        mWordTrackerCustomBut.setEnabled( mWordTrackerSrcRad.isSelected() );
	        mCustomValue.setEnabled( mCustomSrcRad.isSelected() );

	        int customPriority = defaultPriority;
            if (EditQueries.this.project != null) {
                customPriority = EditQueries.this.project.GetProjectStorage().getIntPreference(customValueKey, defaultPriority);
            } 
            mCustomValue.setText(Integer.toString(customPriority));
        }

        /**
         * Stores the chosen source: project-wide in all-queries mode (also in the preferences map
         * when present), or on the selected query otherwise. The custom value is saved to project
         * storage as well, and a value that doesn't parse is ignored.
         */
        private void SavePrefs(){
            Project project = EditQueries.this.project;
            int val = GetSelectedQueryPrioritySource();
            if( mAllQueries )
            {
                if( preferencesMap != null )  {
		            preferencesMap.put( "PrioritySource", Integer.toString(val, 10) );
                }
                if( project == null ) return;
                project.GetProjectStorage().setIntPreference( "PrioritySource", val );
            }else
                if( mSelQuery != null ) mSelQuery.SetPrioritySource( val );
            try {
                project.GetProjectStorage().setIntPreference( customValueKey, Integer.parseInt( mCustomValue.getText() ) );
            } catch( Exception e ) {
                // ignored
            }
        }

        /**
         * Each radio carries its source code as its action command. Layout: user defined with its
         * value field on row 0, Google on row 1, and the third source with its settings button on
         * row 2. The shared listener keeps the settings button and the value field enabled only
         * while their own radio is selected.
         */
        private JPanel GetRadioPanel()
        {
            GridBagConstraints gbc = new GridBagConstraints();

            gbc.insets = new Insets( 4, 4, 4, 4 );
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1; gbc.weighty = 1;
            gbc.gridy = 0; gbc.gridx = 0;

            ActionListener listener = new ActionListener(){
                public void actionPerformed( ActionEvent e ) {
                    mWordTrackerCustomBut.setEnabled( mWordTrackerSrcRad.isSelected() );
                    mCustomValue.setEnabled( mCustomSrcRad.isSelected() );
                }
            };
            JPanel panel = new JPanel( new GridBagLayout() );
            panel.setBorder( BorderFactory.createTitledBorder(LocalizedStrings.getString(resourceBundle, "keywords.priority.title")) );
            mQuerySources = new ButtonGroup();
		// Google
            gbc.gridy++;
			mGoogleSrcRad = new JRadioButton( "Google" );
			mGoogleSrcRad.setActionCommand( Integer.toString(3, 10) );
			mQuerySources.add( mGoogleSrcRad );
			mGoogleSrcRad.addActionListener( listener );
			panel.add( mGoogleSrcRad, gbc );

        // Wordtracker source
            gbc.gridy++;
            mWordTrackerSrcRad = new JRadioButton( "Wordtracker" );
            mWordTrackerSrcRad.setActionCommand( Integer.toString(2, 10) );
            mQuerySources.add( mWordTrackerSrcRad );
            mWordTrackerSrcRad.addActionListener( listener );
            panel.add( mWordTrackerSrcRad, gbc );

            gbc.gridx++;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.WEST;
            mWordTrackerCustomBut = new JButton( LocalizedStrings.getString( resourceBundle, "pref.menu" ) + "..." );
            mWordTrackerCustomBut.addActionListener( new ActionListener(){
                public void actionPerformed( ActionEvent e ) {
                    EditQueries.this.showWordtrackerPrefs();
                }
            });
            panel.add( mWordTrackerCustomBut, gbc );
            gbc.gridx = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            mCustomSrcRad = new JRadioButton( LocalizedStrings.getString(resourceBundle, "user.defined") );
            mCustomSrcRad.setActionCommand( Integer.toString(0, 10) );
            mQuerySources.add( mCustomSrcRad );
            gbc.gridy = 0;
            mCustomSrcRad.addActionListener( listener );
            panel.add( mCustomSrcRad, gbc );
            mCustomValue = new JTextField( 5 );
            gbc.gridx = 1;
            gbc.ipadx = 30;
            gbc.fill = GridBagConstraints.NONE;
            panel.add( mCustomValue, gbc );
            return panel;
        }

        private JPanel GetButtonsPanel()
        {
            JPanel panel = new JPanel();
            JButton button = new JButton( LocalizedStrings.getString(resourceBundle, "button.ok") );

            button.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    // Hidden before the work starts, so a confirmation or progress dialog isn't
                    // blocked behind this modal dialog.
                    setVisible( false );
                    SavePrefs();
                    String msg = null;
                    // In all-queries mode with no selected rows, the user confirms updating every
                    // keyword; Cancel reopens this dialog and No just closes it.
                    if( mAllQueries ) {
                        int[] rows = queryTable.getSelectedRows();
                        if( rows == null || rows.length == 0 ) {
                            msg = LocalizedStrings.getString( resourceBundle, "refresh.keywords" );
                        }
                    }
                    setVisible( false );
                    int response = -1;
                    if( msg != null )
                        response = JOptionPane.showConfirmDialog( dialog, msg );

                    if( msg == null || response == JOptionPane.YES_OPTION ) {
                        // Taken on the Swing thread before the worker starts, so later selection
                        // changes don't affect the run.
                        final ArrayList selected = GetSelected();
                        // Any non-custom source fetches priorities on a separate thread, so the
                        // event thread stays free for the progress monitor.
                        if( !mCustomSrcRad.isSelected() ) {
                            new GroupThread() {
                                @Override
                                public void run(){
                                    // Single-query mode hides the modify dialog during the fetch,
                                    // then writes the new priority into its field before showing
                                    // it again.
                                    if( mAllQueries ) {
                                        NotifyKeywordsPriorities( selected );
                                    } else {
                                        //  Only one query to update
                                        Query query = changeOptionsDialog.GetQuery();
                                        selected.add( query );
                                        changeOptionsDialog.setVisible( false );
                                        NotifyKeywordsPriorities( selected );
                                        changeOptionsDialog.GetPriorityTextField().setText( Integer.toString(query.GetPriority()) );
                                        changeOptionsDialog.setVisible( true );
                                    }
                                    // A fetched priority isn't meant to be typed over, so the
                                    // modify dialog's field is disabled.
                                    if( changeOptionsDialog != null ) changeOptionsDialog.GetPriorityTextField().setEnabled( false );
                                }
                            }.start();
                        }else{
                            // Custom source in single-query mode only fills and enables the modify
                            // dialog's field; that dialog's OK button applies it.
                            if( !mAllQueries && changeOptionsDialog != null ) {
                                changeOptionsDialog.GetPriorityTextField().setEnabled( true );
                                changeOptionsDialog.GetPriorityTextField().setText( mCustomValue.getText() );
                            } else {
                                int val = -1;
                                // -1 is also the parse-failure marker, so a typed -1 changes
                                // nothing.
                                try { val = Integer.parseInt( mCustomValue.getText() ); } catch( Exception ex ) {}
                                if( val == -1 ) return;
                                Query query;
                                Iterator vectIt = GetSelected().iterator();
                                while( vectIt.hasNext() ) {
                                    query = (Query)vectIt.next();
                                    query.SetPriority( val );
                                }
                                // Priorities change in place, so a repaint is enough to show them.
                                queryTable.repaint();
                            }
                        }
                    }
                    else if( response == JOptionPane.CANCEL_OPTION ) setVisible( true );
                }
            });
            panel.add( button );
            button = new JButton( LocalizedStrings.getString(resourceBundle, "button.cancel") );
            button.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    setVisible( false );
                }
            });
            panel.add( button );
            return panel;
        }

        /**
         * With no selection, returns the live working list itself; otherwise returns a new list of
         * the selected rows' queries taken from sortedQueries.
         */
        private ArrayList GetSelected(){
            int selected[] = queryTable.getSelectedRows();
            if( selected == null || selected.length == 0 ) return queries;
            ArrayList updateQueries = new ArrayList();
            Query query;
            for( int idx = 0; idx < selected.length; idx++ ) {
                query = (Query)sortedQueries.get( selected[idx] );
                updateQueries.add( query );
            }
            return updateQueries;
        }

        /**
         * Radio panel on row 0 and buttons on row 3 of the content pane.
         */
        private void BuildDialog()
        {
            JPanel contentPanel = (JPanel)getContentPane();
            contentPanel.setLayout( new GridBagLayout() );
            GridBagConstraints gbc = new GridBagConstraints();

    	    gbc.insets = new Insets( 4, 4, 4, 4 );
    	    gbc.anchor = GridBagConstraints.CENTER;
    	    gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 2; gbc.weighty = 2;
            gbc.gridy = 0; gbc.gridx = 0;
        // Source panel
            contentPanel.add( GetRadioPanel(), gbc );
        // Buttons panel
            gbc.gridy = 3;
            contentPanel.add( GetButtonsPanel(), gbc );
        }

        /**
         * The flag is raised before the worker starts, so the polling loop can't see false before
         * the worker has begun.
         */
        public void ResetPriorityHttpMethod(){
            priorityGathering = true;
            httpMethod = null;
        }

        /**
         * Starts one worker that fetches a single keyword's priority from the given source: 1
         * through OvertureSuggestImporter, keeping the request in httpMethod for aborting; 2
         * through WordTrackerClient when a key is set; 3 through the Google suggestions. A result
         * is applied only if the run wasn't cancelled, and the finally block lowers
         * priorityGathering in every case, so the waiting loop resumes even after errors or empty
         * results.
         */
        private void StartPriorityGathering( final ProxySettings settings, final int source, final Query query, final String email ){
            ResetPriorityHttpMethod();
            (new GroupThread() {
                @Override
                public void run(){
                    try{
                        Integer priority = null;
                        switch( source ) {
                        case 1 : {
                            String keyword = query.GetName().toLowerCase();
                            httpMethod = OvertureSuggestImporter.buildSuggestRequest( keyword );
                            priority = OvertureSuggestImporter.fetchResultCount( settings, keyword, httpMethod );
                            break;
                        }
                        case 2 :
                            if( email != null )
                                priority = WordTrackerClient.getPhrasePopularity( settings, query.GetName(), email );
                            break;
                        case 3 :
                            priority = GetKeywordGooglePriority(query.GetName(), httpMethod);
                            break;
                        }
                        if( priority != null && ! mProgressMonitor.isCanceled() ) {
                            query.SetPriority( priority.intValue() );
                            query.SetPrioritySource( source );
                            // Re-sorts sortedQueries after each new priority so a priority-ordered
                            // view follows the values.
                            EditQueries.this.sortQueries( queryComparator.getSortColumn(), true );
                        }
                    } catch( Exception e ) {
                        AbstractApplication.log(Level.INFO, "Error while getting priority for keyword " +
                                query + " : " + e.getMessage(), e);
                    } finally{
                        priorityGathering = false;
                    }
                }
            }).start();
        }

        /**
         * Runs on the caller's thread, here the GroupThread started by the OK button. It disables
         * the editor, shows a progress monitor and processes the selected keywords one at a time,
         * waiting for each worker to finish or for the user to cancel. Cancelling aborts the
         * current request and stops the loop, and the editor is re-enabled at the end either way.
         */
        private void NotifyKeywordsPriorities( ArrayList selected ){
            if( selected == null || selected.size() == 0 ) return;
            int source = priorityDialog.GetSelectedQueryPrioritySource();
            String email = null;
            ProxySettings settings = Application.GetDefaultProxySettings();
            // The third source needs the stored key; the other sources pass null.
            if( source == 2 ) {
                email = WordtrackerPrefsDialog.GetWordtrackerKey();
            }
            //  Disable components
            EnableKeywordsButtons( false );

            mProgressMonitor = new ProgressDialog(dialog,
                    LocalizedStrings.getString(resourceBundle, "set.priority.values.title"),
                    false, resourceBundle );
            mProgressMonitor.pack();
            mProgressMonitor.setSize( 300, 150 );
            mProgressMonitor.setLocationRelativeTo( dialog );
            mProgressMonitor.setVisible( true );

            int counter = 0;
            int total = queries.size();
            int loops = 1;
            // Update priority
            Iterator vectIt = selected.iterator();
            while( vectIt.hasNext() ) {
                // loops starts at 1, so a 1.5 second pause comes before the 10th, the 20th and
                // each later tenth keyword.
                if( loops % 10 == 0 ){
                    try { Thread.sleep( 1500 ); } catch( Exception e ){}
                }
                Query query = (Query)vectIt.next();
                mProgressMonitor.setNote( LocalizedStrings.format(resourceBundle,
                        "set.priority.for", query.GetName()) );

                StartPriorityGathering( settings, source, query, email );

                // Sleeps in 500 ms steps until the worker lowers the flag or the monitor is
                // cancelled.
                while( priorityGathering && !mProgressMonitor.isCanceled() ) {
                    try{
                        Thread.sleep( 500 );
                    } catch( InterruptedException e ) {
                        // wake up
                    }
                }
                if( mProgressMonitor.isCanceled() ) {
                    // Aborting the in-flight request lets the worker's blocking call end.
                    if( httpMethod != null )
                        httpMethod.abort();
                    break;
                }
                // Progress is counted against the size of the whole active list.
                ModifyProgress( counter++, total );
                loops++;
            }

            // Enable components
            EnableKeywordsButtons( true );
            mProgressMonitor.dispose();
        }

        public ProgressDialog GetProgressMonitor(){
            return mProgressMonitor;
        }

        /**
         * Asks for suggestions for the keyword minus its last character (for example "shoes" gives
         * "shoe") and looks for a suggestion equal to the keyword ignoring case. The priority is
         * the digits of that suggestion's detail, 0 when it has none, and null when no suggestion
         * matches. getGoogleSuggestions gives empty details, so a match from it yields 0.
         */
        private Integer GetKeywordGooglePriority(String keyword, HttpMethod httpMethod) {
            Integer priority = null;

            String search = null;

            // A single-character keyword is sent unchanged.
            if (keyword.length() > 1) {
                search = keyword.substring(0, keyword.length() - 1);
            } else {
                search = keyword;
            }

            Vector vector = getGoogleSuggestions(search);
            Suggestion sgt;
            for (Iterator it = vector.iterator(); it.hasNext();) {
                sgt = (Suggestion) it.next();
                if (keyword.equalsIgnoreCase(sgt.getValue())) {
                    String results = GetSearchResults(sgt.getDetail());
                    try {
                        priority = Integer.valueOf(results);
                    } catch (NumberFormatException e) {
                        priority = 0;
                    }
                    break;
                }
            }

            return priority;
        }
        
        /**
         * Keeps only the ASCII digits, so "about 1,230 results" becomes "1230".
         */
        public String GetSearchResults( String query ){
            StringBuffer result = new StringBuffer( query.length() );
            for( int idx = 0; idx < query.length(); idx++ ) {
                if( query.charAt(idx) >= '0' && query.charAt(idx) <= '9' )
                    result.append( query.charAt(idx) );
            }
            return result.toString();
        }

        // Enables or disables keywords buttons
        private void EnableKeywordsButtons( boolean enabled )
        {
	        importButton.setEnabled( enabled );
	        priorityButton.setEnabled( enabled );
	        addButton.setEnabled( enabled );
	        exportButton.setEnabled( enabled );
	        generateButton.setEnabled( enabled );
	        colorCombo.GetColorCombo().setEnabled( enabled );
	        keywordCombo.setEnabled( enabled );
	        showInactiveButton.setEnabled( enabled );
			suggestionSourceCombo.setEnabled(enabled);
			queryTable.setEnabled(enabled);
            // Remove and modify are switched only while currently on, so after re-enabling they
            // stay off until the next selection update.
            if( removeButton.isEnabled() ) removeButton.setEnabled( enabled );
            if( modifyButton.isEnabled() ) modifyButton.setEnabled( enabled );
            moveUpButton.setEnabled(enabled);
            moveDownButton.setEnabled(enabled);
            moveTopButton.setEnabled(enabled);
            moveBottomButton.setEnabled(enabled);
            updateMoveTooltips(enabled);

			// While disabled, the table and header mouse listeners are removed and the selection
			// is cleared, so clicks can't re-sort or open rows during the run.
			if (!enabled) {
				queryTable.removeMouseListener(tableMouseListener);
				queryTable.getTableHeader().removeMouseListener(headerMouseListener);
				if (queryTable.getSelectedRowCount() > 0) {
	                int position = queryTable.getSelectedRow();
					queryTable.removeRowSelectionInterval(position, position);
				}
			} else {
				queryTable.addMouseListener(tableMouseListener);
				queryTable.getTableHeader().addMouseListener(headerMouseListener);
			}
        }

        /**
         * counter arrives 0-based, and the percentage is (counter + 1) * 100 / total. Example: the
         * third of 40 keywords gives 7.
         */
        private void ModifyProgress( int counter, int total ) {
            counter++;
            int jump = counter * 100 / total;
            mProgressMonitor.setProgress( jump );
        }
    }

	/**
	 * Enter adds the typed keyword when the suggestion popup is closed and only closes the popup
	 * when it is open; Escape closes the popup; Up and Down move within the popup without a new
	 * fetch. Any other key that UserInterface doesn't ignore restarts the suggestion delay.
	 */
	class KeyPressListener extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent e) {
	        int keyCode = e.getKeyCode();
	        if (keyCode == KeyEvent.VK_ENTER) {
	        	if (!keywordCombo.isPopupVisible()) {
			        commitKeywordInput();
			        return;
	        	}
	        	keywordCombo.hidePopup();
	        	return;
	        } else if (keyCode == KeyEvent.VK_ESCAPE) {
	        	keywordCombo.hidePopup();
		        return;
	        } else if (keyCode == KeyEvent.VK_UP) {
	            return;
	        } else if (keyCode == KeyEvent.VK_DOWN) {
	            return;
	        } else if( UserInterface.KeyIsIgnored( keyCode ) )
	            return;
	        restartSuggestionTimer();
		}
	}
    
    /**
     * Moves the selection one row up. A contiguous multi-row block is moved row by row from its
     * top; a single row, or a selection that isn't contiguous, moves only the first selected row.
     * Nothing happens with no selection or with row 0 selected.
     */
    class MoveUpAction implements ActionListener {
    	public void actionPerformed(ActionEvent event) {
    		if ((queryTable.getSelectedRow() < 0) || (queryTable.getSelectedRow() == 0)) {
    			return;
    		}
    		int multiRowSelection = 0;
    		int selectedRows[] = queryTable.getSelectedRows();
    		// Block check: each selected row must follow its predecessor. Example: 3, 4, 5 is a
    		// block, while 3 and 5 is not.
    		if (selectedRows.length > 1) {
    			multiRowSelection = 1;
    			for (int i = 0; i < selectedRows.length - 1; i++) {
    				if (selectedRows[i] + 1 != selectedRows[i + 1]) {
    					multiRowSelection = 0;
    					break;
    				}
    			}
    		}
    		

	          if (multiRowSelection == 1) {
	        	  int firstSelectedRow = selectedRows[0];
	        	  // Each block row swaps with the row above, top row first, and the table
	        	  // refreshes after every swap so the next GetRow calls see the new order.
	        	  for (int i=0; i<selectedRows.length;i++) {
	        		  int actualSelectedRow = firstSelectedRow + i;
	        		  
	        		  Query queryFromUpperPosition = (Query) tableModel.GetRow((actualSelectedRow)); 
	        		  Query queryToMoveUp = (Query) tableModel.GetRow((actualSelectedRow - 1));
		          
	        		  swapIndexes(queryFromUpperPosition, queryToMoveUp);
	        		  // The positions in queries are swapped using the table row numbers,
	        		  // alongside the index values.
	        		  Collections.swap(queries, actualSelectedRow, actualSelectedRow - 1);
	        		  refreshQueries(queryComparator.getSortColumn(), true );
	        	  }
	        	  // Reselects the block one row higher. Example: rows 3-5 become 2-4.
	        	  queryTable.getSelectionModel().setSelectionInterval(firstSelectedRow - 1, 
	        			  firstSelectedRow - 1+ selectedRows.length -1);
	          } else {
	        	  Query queryFromUpperPosition = (Query) tableModel.GetRow((queryTable.getSelectedRow())); 
	        	  Query queryToMoveUp = (Query) tableModel.GetRow((queryTable.getSelectedRow() - 1));
          
	        	  swapIndexes(queryFromUpperPosition, queryToMoveUp);
	        	  Collections.swap(queries, queryTable.getSelectedRow(), queryTable.getSelectedRow() - 1);
	        	  int selectedRow = queryTable.getSelectedRow();
	        	  refreshQueries(queryComparator.getSortColumn(), true );
	          
	        	  queryTable.changeSelection(selectedRow - 1, 2, false, false);              
	          }
    	}
    }
    
    /**
     * Mirror of MoveUpAction that moves the selection one row down; a contiguous block is moved
     * from its bottom row upward, so each row moves into the place left by the one below. Nothing
     * happens with no selection or with the last row selected.
     */
    class MoveDownAction implements ActionListener {
    	public void actionPerformed(ActionEvent event) {
    		if ((queryTable.getSelectedRow() < 0) || (queryTable.getSelectedRow() == queryTable.getRowCount() - 1)) {
    			return;
    		}

    		int multiRowSelection = 0;
    		int selectedRows[] = queryTable.getSelectedRows();
    		if (selectedRows.length > 1) {
    			multiRowSelection = 1;
    			for (int i = 0; i < selectedRows.length - 1; i++) {
    				if (selectedRows[i] + 1 != selectedRows[i + 1]) {
    					multiRowSelection = 0;
    					break;
    				}
    			}
    		}
    		
	          if (multiRowSelection == 1) {
	        	  if (selectedRows[(selectedRows.length - 1)] == queryTable.getRowCount() - 1) {
		        	  // one of the selected rows is the last row in the table.
		        	  // nothing to do
		        	  return;
	        	  }
	        	  
	        	  int firstSelectedRow = selectedRows[0];
	        	  for (int i=selectedRows.length -1; i>=0;i--) {
	        		  int actualSelectedRow = firstSelectedRow + i;
	        		  
	        		  Query queryFromBellowPosition = (Query) tableModel.GetRow((actualSelectedRow)); 
	        		  Query queryToMoveDown = (Query) tableModel.GetRow((actualSelectedRow + 1 ));
		          
	        		  swapIndexes(queryFromBellowPosition, queryToMoveDown);
	        		  Collections.swap(queries, actualSelectedRow, actualSelectedRow + 1);
	        		  refreshQueries(queryComparator.getSortColumn(), true );
	        	  }
	        	  // Reselects the block one row lower. Example: rows 2-4 become 3-5.
	        	  queryTable.getSelectionModel().setSelectionInterval(firstSelectedRow + 1, 
	        			  firstSelectedRow + selectedRows.length );
	          } else {
        	  Query queryFromBellowPosition = (Query) tableModel.GetRow((queryTable.getSelectedRow())); 
        	  Query queryToMoveDown = (Query) tableModel.GetRow((queryTable.getSelectedRow() + 1 ));
          
        	  swapIndexes(queryFromBellowPosition, queryToMoveDown);
        	  Collections.swap(queries, queryTable.getSelectedRow(), queryTable.getSelectedRow() + 1);
        	  int selectedRow = queryTable.getSelectedRow();
        	  refreshQueries(queryComparator.getSortColumn(), true );
          
        	  queryTable.changeSelection(selectedRow + 1, 2, false, false);              	        	  
	          }
    	}
    }
    
	/**
	 * A header click re-sorts by that column with keepOrder false, so clicking the current sort
	 * column reverses the direction and clicking another column sorts by it. Clicks outside any
	 * column are ignored.
	 */
	class HeaderMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent event) {
			JTableHeader hdr = (JTableHeader) event.getSource();
			JTable table = hdr.getTable();
			TableColumnModel colModel = table.getColumnModel();
			int vcol = colModel.getColumnIndexAtX(event.getX());
			int mcol = table.convertColumnIndexToModel(vcol);

			if (vcol == -1)  // nothing selected
				return;

			table.getTableHeader().repaint();

			refreshQueries( mcol, false );
			updateButtonStates();
		}
	}

	/**
	 * Header renderer that shows the direction icon on the sorted column: the goto icon for
	 * ascending and the ok icon for descending.
	 */
	class HeaderRenderer extends DefaultTableCellRenderer
	{
        private final ImageIcon mDownIcon;
        private final ImageIcon mUpIcon;

        public HeaderRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition( SwingConstants.LEFT );

            mDownIcon = UserInterface.getOkIcon();
            mUpIcon = UserInterface.getGotoIcon();
        }

		@Override
		public Component getTableCellRendererComponent(JTable table, 
		   Object value, boolean selected, boolean focused, int row, int column)
		{
    	    JTableHeader hdr = table.getTableHeader();
    	    setForeground( hdr.getForeground() );
    	    setBackground( hdr.getBackground() );
    	    Font hdrFont = hdr.getFont();
    	    
    	    int col = table.convertColumnIndexToModel( column );
    	    // Other columns get no icon. Painting the sorted column also runs updateButtonStates,
    	    // so header repaints keep the arrow buttons in step with the sort.
    	    if (col != queryComparator.getSortColumn() )
    	    {
    	    	setIcon(null);
    	    }
    	    else
    	    {
                // refresh buttons here
                updateButtonStates();

    	    	ImageIcon icon = queryComparator.isAscending() ? mUpIcon : mDownIcon;
    	    	setIcon(icon);
    	    }
    	    setFont(hdrFont);
    	    setText( (value == null) ? "" : value.toString() );
    	    setBorder( UIManager.getBorder( "TableHeader.cellBorder" ) );
    	    
    	    return this;
		}
	}
	
	
	/**
	 * A double click opens the modify dialog, as the modify button would, except for a keyword
	 * already stored in the project while not read-only, in which case modify is disabled instead.
	 * A single click runs the selection listener directly, with a null event so its adjusting
	 * check is skipped.
	 */
	class TableMouseListener extends MouseAdapter{
		@Override
		public void mouseClicked(MouseEvent e){
			// Popup clicks are left to QueryPopupListener.
			if (e.isPopupTrigger()) {
				return;
			}
			if (e.getClickCount() == 2) { // do the same as modify button
				if (queryTable.getSelectedRows().length==0)
					return;
				Query query = (Query) tableModel.GetRow(queryTable.getSelectedRow());				
                if (project == null || readOnly) {
                    changeOptionsDialog = new ChangeOptionsAction(query);
                } else {
                    boolean isUsed = isQueryInUse(query.GetName());
                    modifyButton.setEnabled(!isUsed);
                    if (!isUsed) {
                        changeOptionsDialog = new ChangeOptionsAction( query );
                    }
                }
			} else {
                selectionListener.valueChanged(null);
			}
		}
	}
    
    // Renderer for the text and number columns
    public class KeywordsTableRenderer extends DefaultTableCellRenderer
    {
        /**
         * Delimiter rows get a one-pixel black line at the bottom, and other rows an empty border
         * of the same height, so all rows keep the same height.
         */
        private Border mMattedBorder = BorderFactory.createMatteBorder(0, 0, 1, 0,
        		Color.BLACK);
        private Border mEmptyBorder = BorderFactory.createEmptyBorder(0, 0, 1, 0);

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column)
        {
            if (value == null) 
                return this;


            // View columns 0 and 2 are centered, the rest left aligned.
            if( table.convertColumnIndexToView(column) == 0 || table.convertColumnIndexToView(column) == 2)
                setHorizontalAlignment(SwingConstants.CENTER);
            else
                setHorizontalAlignment(SwingConstants.LEFT);
            
            if( table.getRowCount() <= 0 ) return this;
            
            if( queryMap.isEmpty() ) return this;  
            
            Color color = null;
            // The color comes from the query found in queryMap under the row's column 1 name;
            // unselected rows draw their text in that color.
            String queryName = (String)table.getModel().getValueAt( row, 1);

            Query query = (Query)queryMap.get( queryName );

            if (query!=null) {
                color = query.GetColor();	
            }

            if (isSelected) {
                setBackground(table.getSelectionBackground());
                setForeground(table.getSelectionForeground());
            } else {
                setBackground(table.getBackground());
                setForeground(color);
            }

            setText(value.toString());

            if (query!=null && query.IsDelimiter()) {
                setBorder(mMattedBorder);
            } else {
                setBorder(mEmptyBorder);
            }
            
            return this;
        }
    }

	/**
	 * Applies the color combo's choice to the selected keywords. With several rows, all are
	 * recolored; a single row is recolored only when the input text equals its name, which the
	 * selection listener arranges by copying the name there. The table data is then reset, with a
	 * re-sort only when sorting by column 3.
	 */
	class ChangeColorFromComboAction extends AbstractAction
	{
        public void actionPerformed(ActionEvent e)
        {
            if( queryTable.getRowCount() <= 0 ) return;
            if (queryTable.getSelectedRow() < 0)
                return;


            int[] selectedRows = queryTable.getSelectedRows();

            if( selectedRows == null || selectedRows.length == 0 ) return;

            Color col = colorCombo.GetSelectedColor();
            if (col == null)
                return;
            String queryName;
            Query query;

            if (selectedRows.length > 1) {
                for (int i = selectedRows.length - 1; i >= 0; i--) {
                    queryName = (String) tableModel
                            .getValueAt(selectedRows[i], 1);
					query = (Query) queryMap.get(queryName);
					
					if (query != null)
						query.SetColor(col.getRed(), col.getGreen(), col.getBlue());
                }
            } else {
                queryName = (String) tableModel.getValueAt(selectedRows[0], 1);
				query = (Query) queryMap.get(queryName);
			    if (keywordCombo.getEditor().getItem().equals(query.GetName()))
			        query.SetColor(col.getRed(), col.getGreen(), col.getBlue());
            }
    	    // Only a column 3 sort depends on color, so only then is a re-sort needed.
    	    if( queryComparator.getSortColumn() == 3 )
                Collections.sort(sortedQueries, queryComparator);
            tableModel.SetData(sortedQueries);
        }
	}
	
	public class MyListCellRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, 
                Object value, int index, boolean isSelected, boolean cellHasFocus) 
            {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
     		
    		setText(value.toString());
         	
    		for (Iterator it = queries.iterator(); it.hasNext();) {
    			Query query = (Query) it.next();
    			
    			setForeground(query.GetColor());
    		}
    		
    		return this;
    	}
    }

    /**
     * Modal dialog for one keyword's name, translation, color, priority, status and delimiter
     * flag. The constructor builds and shows it and registers it in changeOptionsDialog so the
     * priority dialog can update its priority field. Edits are applied only by ModifyQuery after
     * OK.
     */
    class ChangeOptionsAction extends EscapeDialog implements ActionListener
    {
        private Query mQuery;
        private Color mNewColor;
        private String mNewName;
        private String mNewCustom;
        private JTextField mTxtKeyWord;
        private JTextField mTxtTranslation;
        private JTextField mTxtCustomNr;
        private JTextField mTxtColorShow;
        private JLabel mLblKey = new JLabel( LocalizedStrings.getString(resourceBundle, "keywords.modify.lbl") );
        private JLabel mLblCustom = new JLabel( LocalizedStrings.getString(resourceBundle, "keywords.title.custom") );
        private JCheckBox mIsDelimiter = new JCheckBox( LocalizedStrings.getString(resourceBundle, "query.is.delimiter") );

        public ChangeOptionsAction( Query query )
        {
            super( dialog, true );
            
            mQuery = query;
            mNewColor = mQuery.GetColor();
            mNewName = mQuery.GetName();
            mNewCustom = Integer.toString( mQuery.GetPriority() );
            
            mTxtKeyWord = new JTextField( mQuery.GetName(), 15 );
            mTxtTranslation = new JTextField( mQuery.GetTranslation(), 15 );

            // The name can be changed only when the editor is editable.
            mTxtKeyWord.setEditable(editable);
            
            mTxtColorShow = new JTextField( 4);

            mTxtCustomNr = new JTextField( Integer.toString(mQuery.GetPriority()), 15 );

            mIsDelimiter.setSelected(mQuery.IsDelimiter());
            
            JButton okButton = new JButton( LocalizedStrings.getString(resourceBundle, UserInterface.okLabel) );
            okButton.setActionCommand( okCommand );
            okButton.addActionListener( this );

        // The choose button
            JButton chooseButton = new JButton( LocalizedStrings.getString(resourceBundle, "...") );
            chooseButton.addActionListener( this );
            chooseButton.setActionCommand( chooseCommand );

            mTxtColorShow.setBackground( query.GetColor() );
            mTxtColorShow.setEditable( false );
            mTxtColorShow.setFocusable( false );

            JPanel colorPnl = new JPanel( new GridBagLayout() );
            colorPnl.setBorder( BorderFactory.createEmptyBorder(2, 0, 2, 0) );
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0; gbc.gridy = 0;
            gbc.insets = new Insets( 0, 0, 0, 2 );
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 1;
            gbc.gridwidth = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            colorPnl.add( mTxtColorShow, gbc );
            gbc.gridx = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets = new Insets( 0, 0, 0, 0 );
            colorPnl.add( chooseButton, gbc );
            
            JPanel optionsPanel = new JPanel( new GridBagLayout() );
            JLabel colorLbl = new JLabel( LocalizedStrings.getString(resourceBundle, colorKey) );
            colorLbl.setBorder( BorderFactory.createEmptyBorder(2, 0, 2, 0) );
            mTxtColorShow.setBorder( BorderFactory.createLineBorder( Color.BLACK) );
            mTxtColorShow.setSize( mTxtColorShow.getSize().width, chooseButton.getSize().height - 3 );

            JPanel statusPanel = new JPanel( new GridBagLayout() );
            statusPanel.setBorder( new TitledBorder( LocalizedStrings.getString(resourceBundle, statusKey) ) );
            activeRadio = new JRadioButton(LocalizedStrings.getString(resourceBundle, activeOptionKey));
            gbc.gridx = 0; gbc.gridy = 0;
            gbc.weightx = 1;
            gbc.weighty = 0;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.NONE;
            statusPanel.add(activeRadio, gbc);
            inactiveRadio = new JRadioButton(LocalizedStrings.getString(resourceBundle, inactiveOptionKey));
            gbc.gridx = 1; gbc.gridy = 0;
            statusPanel.add(inactiveRadio, gbc);
            // Active is preselected; ModifyQuery moves the keyword only when inactive is chosen.
            activeRadio.setSelected(true);
            ButtonGroup buttonGroup = new ButtonGroup();
            buttonGroup.add(activeRadio);
            buttonGroup.add(inactiveRadio);
            
        // The labels panel
            gbc = new GridBagConstraints();
            gbc.insets = new Insets( 2, 4, 2, 4 );
            gbc.gridx = 0; gbc.gridy = 0;
            gbc.weightx = 1;
            gbc.weighty = 0;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.fill = GridBagConstraints.NONE;

    	    optionsPanel.add( mLblKey, gbc );
            gbc.gridy++;
            optionsPanel.add( new JLabel( LocalizedStrings.getString(resourceBundle, "translation") ), gbc );
            gbc.gridy++;
            optionsPanel.add( colorLbl, gbc );
            gbc.gridy++;
            optionsPanel.add( mLblCustom, gbc );
            gbc.gridy++;

            gbc.gridwidth = 2;
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.WEST;
            optionsPanel.add( mTxtKeyWord, gbc );
            gbc.gridy++;
            optionsPanel.add( mTxtTranslation, gbc );
            gbc.gridy++;
            optionsPanel.add( colorPnl, gbc );
            gbc.gridy++;

            JPanel priorityPanel = new JPanel( new GridBagLayout() );
            GridBagConstraints priorityConstraints = new GridBagConstraints();
            priorityConstraints.gridy = 0;
            priorityConstraints.gridx = 0;
            priorityConstraints.anchor = GridBagConstraints.WEST;
            priorityConstraints.fill = GridBagConstraints.HORIZONTAL;
            priorityConstraints.insets = new Insets( 4, 0, 4, 4 );
            priorityConstraints.weightx = 2;
            priorityPanel.add( mTxtCustomNr, priorityConstraints );
            // Disables the priority field when the query's priority comes from a fetched source.
            EnablePriorityText();
            priorityConstraints.insets = new Insets( 4, 0, 4, 0 );
            priorityConstraints.weightx = 0;
            priorityConstraints.gridx = 1;
            priorityConstraints.fill = GridBagConstraints.NONE;
            priorityConstraints.anchor = GridBagConstraints.EAST;
            // Opens the priority dialog for this query only.
            priorityPanel.add( createQueryPriorityButton( mQuery ), priorityConstraints );
    	    optionsPanel.add( priorityPanel, gbc );
            
            optionsPanel.setBorder( BorderFactory.createTitledBorder( LocalizedStrings.getString(resourceBundle, topOptionsKey) ) );
            
            JPanel contentPanel = (JPanel)getContentPane();

    	    contentPanel.setLayout( new GridBagLayout() );

    		gbc.anchor = GridBagConstraints.CENTER;
            gbc.gridx = 0; gbc.gridy = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            contentPanel.add( optionsPanel, gbc );
            gbc.gridy++;
            contentPanel.add( statusPanel, gbc );
            gbc.gridy++;
            // The delimiter option appears only for queries whose ID is 0 or more.
            if (mQuery.GetID()>=0) {
                contentPanel.add( mIsDelimiter, gbc );
                gbc.gridy++;
            }

    		gbc.fill = GridBagConstraints.NONE;
            JPanel buttonPanel = new JPanel( new GridBagLayout() );
            JButton cancelButton = new JButton( UserInterface.cancelLabel );
            cancelButton.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    dispose();
                }
            });

            GridBagConstraints buttonConstraints = new GridBagConstraints();
            buttonConstraints.insets = new Insets(4,4,4,4);
            buttonConstraints.gridx = 0; buttonConstraints.gridy = 0;
            buttonPanel.add( okButton, buttonConstraints );
            buttonConstraints.gridx = 1;
            buttonPanel.add( cancelButton, buttonConstraints );
            contentPanel.add(buttonPanel, gbc);
            contentPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

            setSize( 300, 300 );
            setLocationRelativeTo( UserInterface.getMainFrame() );
            setTitle( LocalizedStrings.getString(resourceBundle, modifyTitleKey) );
            setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
            // Set before setVisible, which blocks for this modal dialog, so the priority dialog
            // can reach the dialog while it is open.
            changeOptionsDialog = this;
            setVisible( true );
        }

        public JTextField GetPriorityTextField(){
            return mTxtCustomNr;
        }

        public Query GetQuery(){
            return mQuery;
        }

        /**
         * "choose" opens a color chooser, and a null result clears mNewColor so ModifyQuery leaves
         * the color unchanged. "ok" trims the new name and shows the rename warning dialog,
         * telling it whether the name changed ignoring case.
         */
        public void actionPerformed( ActionEvent e )
        {
            if( e.getActionCommand().equalsIgnoreCase( chooseCommand ) )
            {
                mNewColor = UiUtils.chooseColor( LocalizedStrings.getString(resourceBundle, chooseTitleKey),
                        this, mQuery.GetColor(), "QueriesColors" );
                if( mNewColor != null ) mTxtColorShow.setBackground( mNewColor );
            }
            if( e.getActionCommand().equalsIgnoreCase( okCommand ) ) {
				mNewName = mTxtKeyWord.getText().trim();

            	ModifyQueryWarning modifyQueryWarning = new ModifyQueryWarning(!mNewName.equalsIgnoreCase(mQuery.GetName()));
            	modifyQueryWarning.show();
            }
        }
        
        /**
         * Confirming and skipping the warning both apply the changes.
         */
        class ModifyQueryWarning extends DontShowAgainDialog {
            public ModifyQueryWarning(boolean modified) {
            	super(modified, renameWarningKey, null, renameWarningMessages);
            }
            
            @Override
            protected void onConfirmed() {
        		ModifyQuery();
            }

            @Override
            protected void onSkipped() {
                ModifyQuery();
            }
        }
        
        /**
         * Sources 1, 2 and 3 supply priorities themselves, so the field is read-only for them; 0
         * and any other value allow typing.
         */
        private void EnablePriorityText()
        {
            if( mTxtCustomNr == null ) return;
            switch( mQuery.GetPrioritySource() ) {
			case 1 :
            case 2 :
            case 3 :
	            mTxtCustomNr.setEnabled( false ); break;
            default :
	            mTxtCustomNr.setEnabled( true ); break;
            }
        }

        /**
         * Applies the dialog's values. The query's own map entry is removed first, so keeping its
         * name doesn't count as a duplicate; a clash with another keyword restores the entry and
         * warns. A blank name also restores the entry and shows an error.
         */
        private void ModifyQuery()
        {
			queryMap.remove( mQuery.GetName() );
            if( queryMap.containsKey( mNewName ) )
            {
                queryMap.put( mQuery.GetName(), mQuery );
                JOptionPane.showMessageDialog( this,
                        LocalizedStrings.getString(resourceBundle, addQueryExistsKey),
                        LocalizedStrings.getString(resourceBundle, "warning"),
                        JOptionPane.WARNING_MESSAGE );
                return;
            }
            mNewCustom = mTxtCustomNr.getText();

            // Check if the new name is empty.
            if (ReportUtils.isNotEmpty(mNewName))
            {
                if( !mQuery.GetName().equals(mNewName) )
                {
                    mQuery.SetName( mNewName );
                    // A renamed keyword loses its project ID, so it no longer points at the stored
                    // record of its old name.
                    mQuery.SetID( -1 );
                }
                
                if( mNewColor != null )
                {
                    mQuery.SetColor( mNewColor.getRed(), mNewColor.getGreen(), mNewColor.getBlue() );
                }

                try {
                    // A priority that doesn't parse leaves the old value in place.
                    mQuery.SetPriority( Integer.parseInt( mNewCustom ) );
                } catch( Exception e ) {
                    // Ignored
                }
                
                // Moving to the inactive list keeps the map entry, which is put back below under
                // the current name.
                if (inactiveRadio.isSelected()) {
                	mQuery.SetActive(false);
                	inactiveQueries.add(mQuery);
                	queries.remove(mQuery);
                }

                // A change to the delimiter flag marks the project's keyword preferences as
                // changed.
                if (mQuery.IsDelimiter() != mIsDelimiter.isSelected()) {
                	if (project != null)
                		project.SetQueriesPreferencesChanged(true);
                }
                mQuery.SetDelimiter(mIsDelimiter.isSelected());

                String tmpTranslation = mTxtTranslation.getText().trim();
                // A translation change is flagged only when the query had a translation before.
                if (mQuery.GetTranslation() != null && !mQuery.GetTranslation().equals(tmpTranslation)) {
                	if (project != null)
                		project.SetQueriesPreferencesChanged(true);
                }
                mQuery.SetTranslation(tmpTranslation);

                queryMap.put( mQuery.GetName(), mQuery );
                refreshQueries(queryComparator.getSortColumn(), true);
                dispose();
            }
            else
            {
                queryMap.put( mQuery.GetName(), mQuery );
                JOptionPane.showMessageDialog( this,
                        LocalizedStrings.getString(resourceBundle, cantBeEmptyKey),
                        "Warning", JOptionPane.ERROR_MESSAGE );
            }
        }
    }
	
    /**
     * Moves the selection to the top. A contiguous block is shifted up one row per pass,
     * selectedRows[0] passes in all, with each block row swapping with the row above, top row
     * first. Example: a block at rows 2-3 moves to 1-2 and then to 0-1. A single row instead swaps
     * its index with each row above in turn, nearest first.
     */
    class MoveTopAction implements ActionListener {
    	public void actionPerformed(ActionEvent event) {
    		if ((queryTable.getSelectedRow() < 0)) {
    			return;
    		}

    		int multiRowSelection = 0;
    		int selectedRows[] = queryTable.getSelectedRows();
    		if (selectedRows.length > 1) {
    			multiRowSelection = 1;
    			for (int i = 0; i < selectedRows.length - 1; i++) {
    				if (selectedRows[i] + 1 != selectedRows[i + 1]) {
    					multiRowSelection = 0;
    					break;
    				}
    			}
    		}

    		if (multiRowSelection == 1) {
      		  int actualSelectedRow = selectedRows[0];
      		  int rowsToMove = selectedRows[0];
      		  // we move the block one row at a time to the top
      		  for (int i = 0; i < rowsToMove; i++) {
          		  int startRow = actualSelectedRow - i;
          		  
          		  for (int j = 0; j < selectedRows.length; j++) {
	          		  int newPosition = startRow + j;
	
	          		  Query queryFromUpperPosition = (Query) tableModel.GetRow((newPosition)); 
	          		  Query queryToMoveDown = (Query) tableModel.GetRow((newPosition - 1));
	          		  
	          		  swapIndexes(queryFromUpperPosition, queryToMoveDown);
	          		  Collections.swap(queries, newPosition, newPosition - 1);
	          		  refreshQueries(queryComparator.getSortColumn(), true );
	          		  
          		  }
          		  queryTable.getSelectionModel().setSelectionInterval(startRow - 1, startRow - 1 + selectedRows.length - 1);
      		  }
    		} else {
        	  Query selectedQuery = (Query)sortedQueries.get(queryTable.getSelectedRow());
        	  int selectedIndex = sortedQueries.indexOf(selectedQuery);
        	  // Example: with indexes 1, 2, 3 and the third selected, swapping with the second
        	  // gives the selection 2 and the second 3, then swapping with the first gives the
        	  // selection 1 and the first 2, so it ends on top and the others shift down one.
        	  for (int i=(selectedIndex - 1); i>=0;i--) {
        		  Query queryToMoveDown = (Query)sortedQueries.get(i);
        		  swapIndexes(selectedQuery, queryToMoveDown);
        	  }
        	  
        	  // refreshQueries rebuilds sortedQueries right after, so the order shown comes from
        	  // the new index values.
        	  sortedQueries.remove(queryTable.getSelectedRow());
        	  sortedQueries.add(0, selectedQuery);
        	  
        	  refreshQueries(queryComparator.getSortColumn(), true );

        	  queryTable.changeSelection(0, 1, false, false);
    		}
    	}
    }
    
    /**
     * Moves the selection to the bottom. A contiguous block is shifted down one row per pass, once
     * for each row below it, with block rows swapped bottom-up; a single row swaps its index with
     * each row below in turn, nearest first, which carries the largest index to it.
     */
    class MoveBottomAction implements ActionListener {
    	public void actionPerformed(ActionEvent event) {
    		if ((queryTable.getSelectedRow() < 0)) {
    			return;
    		}

    		int multiRowSelection = 0;
    		int selectedRows[] = queryTable.getSelectedRows();
    		if (selectedRows.length > 1) {
    			multiRowSelection = 1;
    			for (int i = 0; i < selectedRows.length - 1; i++) {
    				if (selectedRows[i] + 1 != selectedRows[i + 1]) {
    					multiRowSelection = 0;
    					break;
    				}
    			}
    		}
    		
    		if (multiRowSelection == 1) {
    			int rowCount = selectedRows.length;
    			int actualSelectedRow = selectedRows[0];
    			// Example: five rows with a block at rows 1-2 need 5 - 2 - 1 = 2 passes.
    			int rowsToMove = (tableModel.getRowCount() - selectedRows[(selectedRows.length - 1)] - 1);
        	  	// we move the block one row at a time to the bottom
    			for (int i = 0; i < rowsToMove; i++) {
    				int startRow = actualSelectedRow + i;

    				for (int j = rowCount-1; j >= 0 ; j--) {
    					int newPosition = startRow + j;

    					Query queryFromUpperPosition = (Query)tableModel.GetRow((newPosition));
    					Query queryToMoveDown = (Query)tableModel.GetRow((newPosition + 1));

    					swapIndexes(queryFromUpperPosition, queryToMoveDown);
        		  
    					Collections.swap(queries, newPosition, newPosition + 1);
    					refreshQueries(queryComparator.getSortColumn(), true );
    				}
    				queryTable.getSelectionModel().setSelectionInterval(startRow + 1, startRow + rowCount);
    			}
    		} else {
        	  Query selectedQuery = (Query)sortedQueries.get(queryTable.getSelectedRow());
        	  int selectedIndex = sortedQueries.indexOf(selectedQuery);
        	  int rowCount = sortedQueries.size();
        	  for (int i=(selectedIndex + 1); i < rowCount;i++) {
        		  Query queryToMoveUp = (Query)sortedQueries.get(i);
        		  swapIndexes(selectedQuery, queryToMoveUp);
        	  }
        	  
        	  sortedQueries.remove(queryTable.getSelectedRow());
        	  sortedQueries.add(selectedQuery);
        	  
        	  refreshQueries(queryComparator.getSortColumn(), true );

        	  // Selects the last row, where the moved keyword now sits.
        	  queryTable.changeSelection(queryTable.getRowCount()-1, 2, false, false);
    		}
    	}
    }

	/**
	 * Handles selection changes: it skips adjusting events, clears the suggestion items, copies
	 * the selected keyword's name into the input and sets modify and remove. The final
	 * updateButtonStates call recomputes those two buttons, so its result is what stays.
	 */
	class SelectionListener implements ListSelectionListener {

		public void valueChanged(ListSelectionEvent e) {
			// A null event comes from TableMouseListener and is never treated as adjusting.
			if (e != null && e.getValueIsAdjusting())
				return;
			updateButtonStates();
			if (queryTable.getRowCount() <= 0)
				return;
			
			if (queryTable == null) {
			    if( keywordCombo != null ) keywordCombo.getEditor().setItem("");
                modifyButton.setEnabled(false);
                removeButton.setEnabled(false);
			} else {
    			if( queryTable.getSelectedRows().length == 0 ) return;
    		    // Old suggestion items are dropped before the selected name is put in the editor.
    		    keywordCombo.removeAllItems();
    			int queryIdx = -1;
    			Query query = null;
    			queryIdx = queryTable.getSelectedRow();
    			if (queryIdx >= 0)
    				try {
    					query = (Query) sortedQueries.get(queryIdx);
    				} catch (Exception ex){ }

    			if (query != null)
    			    keywordCombo.getEditor().setItem(query.GetName());

                // Stops if the table has shrunk below the selected row.
                if( tableModel.getRowCount() - 1 < queryTable.getSelectedRow() ) return;
					
                if (query != null && isEditableQuery(query.GetName())) {
                    modifyButton.setEnabled(true);
                } else {
                    modifyButton.setEnabled(false);
                }

                removeButton.setEnabled(true);
			}
	        updateButtonStates();
		}
	}

    /**
     * Debounces suggestions: the pending thread is flagged cancelled and a new one started, so a
     * fetch happens only after a 500 ms pause following the last such key.
     */
    public void restartSuggestionTimer() {
        suggestionTimer.cancel();
        suggestionTimer = new SuggestionRefreshTask();
        suggestionTimer.start();
    }

	/**
	 * Sleeps 500 ms and then fetches suggestions unless it was cancelled meanwhile; a cancelled
	 * thread still wakes but returns without fetching.
	 */
	class SuggestionRefreshTask extends GroupThread
	{
        boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        public SuggestionRefreshTask() {
		}

		@Override
        public void run()
		{
			try
			{
				Thread.sleep( 500 );
			}
			catch (InterruptedException e)
			{
                // ignore the thread got interrupted
			}

			if (cancelled)
			    return;

			refreshSuggestions();
		}
	}
	
    /**
     * Picks the fetch by the selected source label; a label matching none of the three constants
     * falls back to names already in the editor.
     */
    private Vector fetchSuggestions(String keyword) {
        Vector suggetions;
    	String country = (String)suggestionSourceCombo.getSelectedItem();

        if (country.equals(googleLabel)) {
            suggetions = getGoogleSuggestions( keyword );
		} else if (country.equals(overtureValue))  {
            suggetions = getOvertureSuggestions( keyword );
		} else if (country.equals(wordtrackerValue))  {
			suggetions = getWordtrackerSuggestions(keyword);
		} else {
            suggetions = findLocalSuggestions(keyword);
        }

        return suggetions;
    }

    /**
     * Runs on the suggestion thread, so the network fetch stays off the Swing thread; hiding the
     * popup and updating the list are handed to the Swing thread with invokeLater. Empty input
     * just hides the popup.
     */
    public void refreshSuggestions() {
        Object val = keywordCombo.getEditor().getItem();

        if (val == null) return;

        String keyword = val.toString();

        if (keyword.length() == 0) {
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    try { keywordCombo.hidePopup(); } catch (Exception e) { }
                }
            });
            return;
    	}

        final Vector suggetions = fetchSuggestions(keyword);

        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                updateSuggestionList( suggetions );
            }
        });
    }

    /**
     * Replaces the combo items with the suggestions and sizes the popup. On Mac, 3 to 10 items
     * show one row fewer than the count, 2 or fewer are padded and show 2 rows, and more than 10
     * show 10. Elsewhere the row count is the item count capped at 10. Example: 5 items show 4
     * rows on Mac and 5 elsewhere.
     */
    private void updateSuggestionList( Vector suggestions )
    {
        keywordCombo.removeAllItems();

        int itemCount = suggestions.size();
		// No suggestions: close the popup and stop.
		if (itemCount == 0) {
            try { keywordCombo.hidePopup(); } catch (Exception e) { }
            return;
        }

        for (int i = 0; i < itemCount; i++) {
            keywordCombo.addItem(suggestions.elementAt(i));
        }

        if (OsDetector.isMac()) {
			if (itemCount > 2 && itemCount <= 10) {
				keywordCombo.setMaximumRowCount(itemCount - 1);
			} else if (itemCount <= 2) {
				// pad short lists with two empty entries
				keywordCombo.addItem("");
				keywordCombo.addItem("");
				keywordCombo.setMaximumRowCount(2);
			} else {
				keywordCombo.setMaximumRowCount(10);
			}
        } else {
            if( itemCount <= 10 ) keywordCombo.setMaximumRowCount( itemCount );
            else keywordCombo.setMaximumRowCount( 10 );
        }

        // only show the popup while the dialog is visible
        if (! dialog.isVisible()) {
            return;
        }
        try {
            if( ! keywordCombo.isPopupVisible() )
            keywordCombo.showPopup();
        }
	    catch( Exception e ) {
            // Ignored
        }
    }
    
    /**
     * Case-insensitive prefix match over every name in queryMap, active and inactive. The order
     * follows the map's iteration, and details are empty. Example: "sh" finds "Shoes" and
     * "shirts".
     */
    private Vector findLocalSuggestions( String keyword )
    {
        Vector suggestions = new Vector();

        Iterator vectIt = queryMap.values().iterator();
    	while (vectIt.hasNext()) {
    		Query query = (Query) vectIt.next();
    		
			String name = query.GetName().toLowerCase();
    		String search = keyword.toLowerCase();

			if ( name.startsWith( search ) ) {
                suggestions.add( new Suggestion( query.GetName(), "" ) );
			}
    	}

        return suggestions;
    }

    /**
     * Fetches related phrases through WordTrackerClient with the stored key. Each returned string
     * is split on colons into a Suggestion whose value is the second part and whose detail is the
     * first, and the list is then sorted by the detail's number, largest first. Example: "120:red
     * shoes" gives value "red shoes" and detail "120".
     */
    public Vector getWordtrackerSuggestions( String keyword ) {
        Vector suggestions = new Vector();
        if( keyword == null ) return suggestions;
		keyword = keyword.trim();
		if( keyword.length() == 0 ) 
            return suggestions;

	    ProxySettings settings = Application.GetDefaultProxySettings();
		suggestions = WordTrackerClient.getLateralKeyphrases( settings, keyword, WordtrackerPrefsDialog.GetWordtrackerKey() );

	    int count = suggestions.size();
        String[] split;
	    for( int i = 0; i < count; i++ ) {
	        split = ((String)suggestions.get(i)).split( ":" );
	        suggestions.set(i, new Suggestion(split[1], split[0]) );
	    }
        Collections.sort(suggestions, SuggestionComparator.getInstance());
	    return suggestions;
	}
	
    /**
     * Same conversion and ordering as getWordtrackerSuggestions, using strings from
     * OvertureSuggestImporter.
     */
    public Vector getOvertureSuggestions( String keyword ) {
        Vector suggestions = new Vector();
        if( keyword == null ) return suggestions;

		keyword = keyword.trim();
        if( keyword.length() == 0 ) 
        	return suggestions;
        
        suggestions = OvertureSuggestImporter.fetchSuggestions( Application.GetDefaultProxySettings(), keyword );
	    int count = suggestions.size();

	    String[] split;
	    for( int idx = 0; idx < count; idx++ ) {
	        split = ((String)suggestions.get(idx)).split( ":" );
	        suggestions.set( idx, new Suggestion( split[1], split[0] ) );
	    }

        Collections.sort( suggestions, SuggestionComparator.getInstance() );
	    return suggestions;
	}
	
	/**
	 * Requests Google suggestions for the trimmed keyword in the stored country (default "us"),
	 * reads the whole response into one string and turns each parsed suggestion into a Suggestion
	 * with an empty detail. The GetMethod is kept in httpMethod so a cancelled priority run can
	 * abort it. Failures are logged and the list built so far is returned.
	 */
	public Vector getGoogleSuggestions(String keyword) {
        Vector suggestions = new Vector();
        if( keyword == null ) return suggestions;

		keyword = keyword.trim();

        if( keyword.length() == 0 ) 
        	return suggestions;
        
        try {
            ISearchEngineGoogleSuggest googleSearchEngine = new GoogleSuggestUtils();
            URL url = googleSearchEngine.GetSuggestURLForKeyword( keyword, Application.GetStorage()
                    .getString( GoogleSuggestProvider.countrySettingKey, "us" ) );

	        ProxySettings settings = Application.GetDefaultProxySettings();
	        httpMethod = new GetMethod( url.toString() );
	        BufferedReader reader = HttpUtil.fetchReaderWithMethod( url, 5000,
	        		1, "UTF-8", settings, null, httpMethod );
	        StringBuffer buffer = new StringBuffer();
	        String line;
	        while( (line = reader.readLine()) != null )
	            buffer.append( line );
	        reader.close();
	
	        ArrayList sgstList = googleSearchEngine.ParseGoogleSuggest( buffer.toString() );
	        Iterator it = sgstList.iterator();
	        while( it.hasNext() ) {
	            line = (String)it.next();
	            suggestions.add( new Suggestion( line, "" ) );
	        }
        } catch( Exception e ) {
            AbstractApplication.log(Level.INFO, "Cannot get suggestions from Google for:" + keyword, e);
        }
	    return suggestions;
	}

    /**
     * Built on the first call and cached.
     */
    public LinkList GetContextHelp() {
        if( contextHelpLinks != null ) return contextHelpLinks;
        contextHelpLinks = new LinkList();
        contextHelpLinks.addLink( HelpLink.create( "project-settings-kw", null ) );
        contextHelpLinks.addLink( HelpLink.create( "project-settings-kw1", null ) );
        contextHelpLinks.addLink( HelpLink.create( "project-settings-kw2", null ) );
        contextHelpLinks.addLink( HelpLink.create( "project-settings-kw3", null ) );
        return contextHelpLinks;
    }

    /**
     * KeywordListener callback; each keyword passes through addQuery, so it gets the current color
     * and triggers a re-sort.
     */
    public void addKeywordText( String text ) {
        addQuery( text );
    }

    // ---------------------------------------------------------------------------------------------
    //  Inner classes
    // ---------------------------------------------------------------------------------------------
    class ImportAction extends AbstractAction
    {
        public void actionPerformed( ActionEvent e )
        {
            JButton source = (JButton)e.getSource();
            int height = source.getHeight();
            JPopupMenu menu = new JPopupMenu();
            JMenuItem typeItem = new JMenuItem( LocalizedStrings.getString( resourceBundle, "type.keywords.title" ) + "..." );
            JMenuItem fileItem = new JMenuItem( LocalizedStrings.getString( resourceBundle, "keyimport.fromfile" ) );
            JMenuItem urlItem = new JMenuItem( LocalizedStrings.getString( resourceBundle, "keyimport.fromurl" ) );
            JMenuItem websiteItem = new JMenuItem( LocalizedStrings.getString( resourceBundle, "keyimport.fromwebsite" ) );
            JMenuItem googleItem = new JMenuItem( LocalizedStrings.getString( resourceBundle, "keyimport.fromgoogle" ) );
            JMenuItem overtureItem = new JMenuItem( LocalizedStrings.getString( resourceBundle, "keyimport.fromoverture" ) );
            JMenuItem wordtrackerItem = new JMenuItem( LocalizedStrings.getString( resourceBundle, "keyimport.fromwordtracker" ) );
            menu.add( typeItem );
            menu.add( fileItem );
            menu.add( urlItem );
            menu.add( websiteItem );
            typeItem.addActionListener( new ImportTypeAction() );
            fileItem.addActionListener( new ImportFileAction() );
            urlItem.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    importFromUrl();
                }
            });
            websiteItem.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    importFromWebsite();
                }
            });
            googleItem.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    importFromGoogle();
                }
            });
            overtureItem.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    importFromOverture();
                }
            });
            wordtrackerItem.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    importFromWordtracker();
                }
            });
            // y equal to the button height puts the menu right under the button.
            menu.show( source, 0, height );
        }
    }

    /**
     * Writes sortedQueries, the current filtered and sorted view, to a text file in one of three
     * formats, using the encoding chosen through valueEditor. The tab-separated layout of name,
     * priority and "r g b" is the one importFromFile reads back.
     */
    class ExportAction extends AbstractAction
    {
        private static final String kLastExportPath = "EditQueries.ExportAction.kExportLastPath";
        private final String kDefaultLastExportPath = System.getProperty( "user.home" );

        public ExportAction() {
        }

        /**
         * Same storage rules as setLastImportPath, under a separate key.
         */
        public void SetLastExportPath( String path ) {
            if( project != null ) {
                project.GetStorage().savePreference( kLastExportPath, path );
            } else if( preferencesMap != null ) {
                preferencesMap.put( kLastExportPath, path );
            }
        }

        public String GetLastExportPath() {
            String path = kDefaultLastExportPath;
            if( project != null ) {
                path = project.GetStorage().getPreference( kLastExportPath, kDefaultLastExportPath );
            } else if( preferencesMap != null ) {
                String storedPath = (String) preferencesMap.get( kLastExportPath );
                if( storedPath != null ) path = storedPath;
            }
            return path;
        }

        public void actionPerformed( ActionEvent e )
        {
            Object[] options = new Object[3];
            options[0] = UserInterface.GetSimpleResource( "kw.full" );
            options[1] = UserInterface.GetSimpleResource( "kw.prio" );
            options[2] = UserInterface.GetSimpleResource( "kw.only" );
            Object choice = JOptionPane.showInputDialog( dialog,
                    UserInterface.GetSimpleResource( "sel.kw.export.type" ),
                    UserInterface.GetSimpleResource( "sel.kw.export.type.title" ),
                    JOptionPane.INFORMATION_MESSAGE, null, options, null );
            if( choice == null ) return;
            // 0 = name, priority and color; 1 = name and priority; 2 = name only
            int exportType = choice == options[0] ? 0 : choice == options[1] ? 1 : 2;

            JFileChooser chooser = new JFileChooser( GetLastExportPath() );
            chooser.addChoosableFileFilter( new ExtensionFileFilter( "TXT "
                    + LocalizedStrings.getString( resourceBundle, "files" ), ".txt" ) );
            if( chooser.showSaveDialog( exportButton ) != JFileChooser.APPROVE_OPTION ) return;
            File selectedFile = chooser.getSelectedFile();
            if( selectedFile == null ) return;

            BufferedWriter writer = null;
            try {
                String path = selectedFile.getPath();
                // A name without ".txt" gets it appended; for example "list" becomes "list.txt".
                if( !path.toLowerCase().endsWith( ".txt" ) ) {
                    selectedFile = new File( path + ".txt" );
                }
                // An existing file is overwritten only after OK in the confirmation dialog.
                if( !selectedFile.exists() || JOptionPane.showConfirmDialog( UserInterface.getMainFrame(),
                        resourceBundle.getString( overwriteConfirmKey ),
                        resourceBundle.getString( overwriteTitleKey ), JOptionPane.OK_CANCEL_OPTION ) == JOptionPane.OK_OPTION ) {
                    SetLastExportPath( selectedFile.getAbsolutePath() );
                    // The encoding dialog is shown on every export.
                    valueEditor.editValue();
                    writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( selectedFile ),
                            valueEditor.getValue() ) );
                    for( Iterator it = sortedQueries.iterator(); it.hasNext(); ) {
                        Query query = (Query) it.next();
                        writer.write( query.GetName() );
                        if( exportType == 0 || exportType == 1 ) {
                            // Example of a full line: "shoes\t12\t255 0 0".
                            writer.write( "\t" + query.GetPriority() );
                        }
                        if( exportType == 0 ) {
                            writer.write( "\t" + query.GetColor().getRed() + " "
                                    + query.GetColor().getGreen() + " " + query.GetColor().getBlue() );
                        }
                        // Uses the platform line separator.
                        writer.write( System.getProperty("line.separator") );
                    }
                }
            } catch( IOException ex ) {
                AbstractApplication.log( Level.WARNING,
                        LocalizedStrings.getString( resourceBundle, exportErrorKey ) + " " + selectedFile.getPath(), ex );
            } finally {
                if( writer != null ) {
                    try {
                        writer.close();
                    } catch( IOException ex ) { }
                }
            }
        }
    }

    private class ImportFileAction implements ActionListener {

        public ImportFileAction() {
        }

        public void actionPerformed( ActionEvent e ) {
            importFromFile();
        }
    }

    private class ImportTypeAction implements ActionListener {

        public ImportTypeAction() {
        }

        public void actionPerformed( ActionEvent e ) {
            TypeKeywordsDialog typeKeywordsDialog = new TypeKeywordsDialog();
            typeKeywordsDialog.setVisible(true);
        }
    }

    /**
     * Dialog in which keywords are typed one per line.
     */
    class TypeKeywordsDialog extends AbstractTypeDialog {

        public TypeKeywordsDialog() {
            super( dialog, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "type.keywords.title"),
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "type.keywords.tip"), true );
        }

        @Override
        public void ImportType( String text ) {
            text = text.trim();
            if( text.length() == 0 ) {
                return;
            }

            String[] keywords = text.split( "\n" );
            Query query;
            for( int i = 0; i < keywords.length; i++ ) {
                text = keywords[i].trim();
                if( ! queryMap.containsKey( text ) && text.length() > 0 ) {
                    query = new Query( text, 0 );
                    if (!addQueryToList(query)) {
                        break;
                    }
                }
            }
            sortAndRefresh(queryComparator.getSortColumn(), true, queryComparator.isAscending());
        }
    }

	/**
	 * Selects the row under a popup trigger. Depending on the platform, the trigger arrives on
	 * press or on release, so all three mouse events are checked; a row already in the selection
	 * keeps the whole selection.
	 */
	class QueryPopupListener extends MouseAdapter {
        
		@Override
		public void mouseClicked( MouseEvent e ) {
			selectRowOnPopup(e);
		}

		@Override
		public void mousePressed( MouseEvent e ) {
            selectRowOnPopup(e);
        }

		@Override
		public void mouseReleased( MouseEvent e ) {
            selectRowOnPopup(e);
        }

		public void selectRowOnPopup(MouseEvent e) {
			if (!e.isPopupTrigger()) {
                return;
            }

			int row = queryTable.rowAtPoint(e.getPoint());
			if (!queryTable.isRowSelected(row)) {
				queryTable.getSelectionModel ().setSelectionInterval (row, row);
			}
		}
	}
    
	/**
	 * Comparator that compares only queries whose indexes are both in the bit set and treats any
	 * other pair as equal. When the base comparison puts a pair out of order it also swaps their
	 * index values, so sorting with it rewrites indexes.
	 */
	class PriorityOrderComparator extends QueryComparator
    {
        private ExpandingBitSet indexSet;
        
        public PriorityOrderComparator( ExpandingBitSet indexSetValue )
        {
            indexSet=indexSetValue;
        }

        @Override
        public int compare( Object keywordA, Object keywordB )
        {
            Query a = (Query)keywordA;
            Query b = (Query)keywordB;
            
            if( indexSet.contains(a.GetIndex()) && indexSet.contains(b.GetIndex()))
            {
            	int compare = super.compare(keywordA, keywordB);
            	if (compare > 0) {
            		swapIndexes(a,b);	
            	}
                return compare;
            }
            else
            	return 0;
        }
    }

	/**
	 * Paints the color column as a square swatch, with the same bottom line for delimiter rows as
	 * the text renderer.
	 */
	public static class KeywordsColorTableRenderer extends JPanel implements 
                                                                     TableCellRenderer
	{
		private Border mMattedBorder = BorderFactory.createMatteBorder(0, 0, 1, 0,
    			Color.BLACK);
    	/**
    	 * Non-delimiter rows use the default border of a fresh JPanel.
    	 */
    	private Border mEmptyBorder = (new JPanel()).getBorder();
		private JLabel mLabel;

		public KeywordsColorTableRenderer() {
		    super(new GridBagLayout());
		    GridBagConstraints gbc = new GridBagConstraints();

			gbc.gridy = 0;
			gbc.gridx = 0;
		    gbc.weighty = 1;
		    gbc.fill = GridBagConstraints.BOTH;

		    mLabel = new JLabel();
		    add(mLabel, gbc);
		}

		public Component getTableCellRendererComponent(JTable table, 
		                                               Object value, 
		                                               boolean isSelected, 
		                                               boolean hasFocus, 
		                                               int row, int column) 
		{
			// A null value returns null instead of a component.
			if (value==null)
				return null;
			Query query = (Query) value;
			Color color = query.GetColor();	

			SquareSwatchUtil.setSquareColor( mLabel, color);

			if (isSelected) {
				super.setBackground(table.getSelectionBackground());
				super.setForeground(table.getSelectionForeground());
			} else {
				super.setBackground(table.getBackground());
				super.setForeground(table.getForeground());
			}

			if (query.IsDelimiter()) {
				setBorder(mMattedBorder);
			} else {
				setBorder(mEmptyBorder);
			}
			
			return this;
		}
	}
    
	/**
	 * Keeps the settings buttons in step with the suggestion source: the third source's button
	 * shows only for that source, and the country button only for Google. Switching to a different
	 * source clears the stale suggestion items.
	 */
	private class ComboChangeListener implements ActionListener
    {
    	private JButton wordtrackerIsAll;
    	private JButton googleIsAll;
    	private int lastIndex;

		public ComboChangeListener(JButton wordtrackerIsAll, JButton googleIsAll) {
    		this.wordtrackerIsAll = wordtrackerIsAll;
    		this.googleIsAll = googleIsAll;
    		// Taken when the listener is built, so the first event compares against the initial
    		// source.
    		lastIndex = suggestionSourceCombo.getSelectedIndex(); 
    	}

        public void actionPerformed(ActionEvent arg0) {
			boolean show = ((String) suggestionSourceCombo.getSelectedItem()).equals(wordtrackerValue);
			boolean showGoogle = ((String) suggestionSourceCombo.getSelectedItem()).equals(googleLabel);
			wordtrackerIsAll.setVisible(show);
			googleIsAll.setVisible(showGoogle);
    		
    		if (lastIndex != suggestionSourceCombo.getSelectedIndex()) {
    			if (keywordCombo != null)
    				keywordCombo.removeAllItems();
    		}
    		lastIndex = suggestionSourceCombo.getSelectedIndex();
		}
    }

	/**
	 * Shows the Google entry as "label (country)" when the saved country isn't "us". After a
	 * country change, mRebuildDisplay makes the next render set the combo's prototype display
	 * value to the new text, so the combo resizes to fit it.
	 */
	class ComboRenderer extends DefaultListCellRenderer
	{
		private boolean mRebuildDisplay = false;

		@Override
		public Component getListCellRendererComponent( JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus )
		{
			String text = value.toString();
			if( value.equals( googleLabel ) ) {
				String country = GoogleSuggestProvider.loadSavedCountry();
				if( !country.equals( "us" ) ) {
					// Element 0 is the Google label, which createSuggestionPanel adds first.
					text = list.getModel().getElementAt( 0 ) + " (" + country + ")";
					super.getListCellRendererComponent( list, text, index, isSelected, cellHasFocus );
				}
			}
			Component component = super.getListCellRendererComponent( list, text, index, isSelected, cellHasFocus );
			if( mRebuildDisplay ) {
				mRebuildDisplay = false;
				suggestionSourceCombo.setPrototypeDisplayValue( text );
			}
			return component;
		}
	}

	// adds elements without selecting the first one
	static class CustomComboBoxModel extends DefaultComboBoxModel
	{
		/**
		 * DefaultComboBoxModel.addElement selects the first element added to an empty model,
		 * whereas inserting at the end with insertElementAt does not.
		 */
		@Override
		public void addElement( Object element ) {
			insertElementAt( element, getSize() );
		}
	}

	/**
	 * Suggestion text plus a detail string. sortValue is the number from the detail's first
	 * space-separated word with commas removed, or Integer.MIN_VALUE when that word isn't a
	 * number. Example: detail "1,230 results" gives 1230, and an empty detail gives
	 * Integer.MIN_VALUE.
	 */
	static class Suggestion {
		private String value;
		private String detail;
		private int sortValue;
        private boolean prefixOnly;

        /**
         * prefixOnly changes how SuggestionCellRenderer shows the detail.
         */
        public Suggestion( String value, String detail, boolean prefixOnly ) {
            this.prefixOnly = prefixOnly;
			this.value = value;
			this.detail = detail;

			String[] values = this.detail.split( " " );
			if( values != null && values.length > 0 ){
			    sortValue = parseSortValue( values[0] );
            } else {
                sortValue = parseSortValue(this.detail);
            }
        }

        public Suggestion( String value, String detail ){
            this( value, detail, false );
        }

        public String getValue() {
			return value;
		}
		
		public String getDetail() {
			return detail;
		}
		
		@Override
		public String toString() {
			return value;
		}

        public boolean isPrefixOnly() {
            return prefixOnly;
        }

        private int parseSortValue( String value ){
            value = value.replaceAll( ",", "" );
            int val = Integer.MIN_VALUE;
            try {
                val = Integer.parseInt( value );
            } catch( NumberFormatException nfe ){ }
			return val;
		}
	}

	/**
	 * One shared instance. With descending false, a larger sortValue comes first. Example: 500
	 * sorts before 20, and non-numeric details, at Integer.MIN_VALUE, go last.
	 */
	static class SuggestionComparator implements Comparator {
		private boolean descending = false;
		private static SuggestionComparator instance;
		
		public static SuggestionComparator getInstance() {
			if (instance == null) {
				instance = new SuggestionComparator();
			}
			return instance;
		}

		private SuggestionComparator() {
		}
		
		public int compare(Object arg0, Object arg1) {
			if ((arg0 instanceof Suggestion) && (arg1 instanceof Suggestion)) {
				Suggestion one = (Suggestion)arg0;
				Suggestion two = (Suggestion)arg1;
				
				int first = one.sortValue;
				int second = two.sortValue;
				
				if (first > second) {
					return descending ? 1 : -1;
				} else if (first == second) {
					return 0;
				} else if (first < second) {
					return descending ? -1 : 1;
				} else {
					return 0;
				}
			}
			return 0;
		}
	}
	
	/**
	 * Renders each suggestion with its value on the left and its detail on the right. A
	 * prefix-only suggestion with an empty detail shows no detail, other prefix-only ones show the
	 * detail through the "results" text, and plain suggestions show the detail as is.
	 * Non-Suggestion items, such as the Mac padding strings, set only the value label.
	 */
	static class SuggestionCellRenderer implements ListCellRenderer {
		private JPanel panel = new JPanel(new BorderLayout());
		private JLabel valueLabel = new JLabel();
		private JLabel detailLabel = new JLabel();
		
		public SuggestionCellRenderer() {
			panel.add(valueLabel, BorderLayout.WEST);
			panel.add(detailLabel, BorderLayout.EAST);
			panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		}
		
		public Component getListCellRendererComponent(
				JList list, 			// The JList we're painting.
				Object value,            // The value of the cell.
				int index,               // The index of the cell.
				boolean isSelected,      // True if the cell is selected.
				boolean cellHasFocus)    // True if the cell has the focus.
		{
            Color foreground;
			Color background;
			if (isSelected) {
				foreground = list.getSelectionForeground();
				background = list.getSelectionBackground();
				valueLabel.setForeground(foreground);
				valueLabel.setBackground(background);
				detailLabel.setForeground(foreground);
				detailLabel.setBackground(background);
				panel.setForeground(foreground);
				panel.setBackground(background);
			} else {
				foreground = list.getForeground();
				background = list.getBackground();
				valueLabel.setForeground(foreground);
				valueLabel.setBackground(background);
				detailLabel.setForeground(foreground);
				detailLabel.setBackground(background);
				panel.setForeground(foreground);
				panel.setBackground(background);
			}
		    
			if ( value instanceof Suggestion) {
				Suggestion suggestion = (Suggestion)value;
                valueLabel.setText( suggestion.getValue() );

                if( suggestion.isPrefixOnly() && suggestion.getDetail().length() == 0 ) detailLabel.setText( "" );
                else detailLabel.setText(suggestion.isPrefixOnly() ? LocalizedStrings.format( Application.getResourceBundle(),
                        "results", suggestion.getDetail() ) : suggestion.getDetail());
			} else {
                valueLabel.setText( value.toString() );
            }
			return panel;
		}
	}

    /**
     * Filter pane with contains, begins-with and regex criteria in that order, which is the index
     * order filterByText maps; any filter change re-runs refreshQueries and keeps the sort.
     */
    class KeywordsFilterComponent extends FilterPane
    {
        public KeywordsFilterComponent( ResourceBundle resources ) {
            super( resources, true );
            AddCriteria( LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "filter.contains"), null );
            AddCriteria( LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "filter.beginswith"), null );
            AddCriteria( LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "filter.regex"), null );
        }

        @Override
        public void FilterData() {
            refreshQueries( queryComparator.getSortColumn(), true );
        }
		
    }

    /**
     * Modal tool that turns the words of an input line into keyword combinations. Quoted phrases
     * stay whole, the combinations come from Combinatorics and each is listed with its word count;
     * Add All adds every listed row to the editor through addQueryToList.
     */
    class KeywordBuilder
    {
        private JTextField keywordInput;
        private ArrayList keywordWords;
        private JDialog dialog;
        private JTable wordTable;

        private JButton removeButton;
        private JButton generateButton;
        private JButton addAllButton;
        private JButton closeButton;
        private JDialog owner;
        private JButton helpButton;
        private KeywordsTableModel wordTableModel;
        /**
         * Header texts indexed by model column: the keyword first, then the count.
         */
        private final String[] columnTitles = { LocalizedStrings.getString(resourceBundle, "query.title"),
                LocalizedStrings.getString(resourceBundle, "kw.analysis.count") };
        private KeywordWordComparator sorter = new KeywordWordComparator();

        public KeywordBuilder( JDialog owner ) {
            this.owner = owner;

            dialog = new JDialog( this.owner, LocalizedStrings.getString(resourceBundle, "kwbuilder.title"), true );

            keywordWords = new ArrayList();
            wordTableModel = new KeywordsTableModel( keywordWords );
            wordTable = new JTable( wordTableModel );
            wordTable.setShowVerticalLines( false );
            TableColumn valueColumn = wordTable.getColumnModel().getColumn( 0 );
            TableColumn countColumn = wordTable.getColumnModel().getColumn( 1 );

            valueColumn.setCellRenderer( new WordsCellRender() );
            countColumn.setCellRenderer( new NumberCellRender() );

            helpButton = new JButton( UserInterface.helpLabel );
            try {
                UserInterface.getHelpDialog().enableButtonHelp( "query", helpButton );
            } catch( Exception e ) { AbstractApplication.log( Level.INFO, "Help problem " + e.getMessage() ); }

            generateButton = new JButton( LocalizedStrings.getString(resourceBundle, "button.generate") );
            removeButton = new JButton( LocalizedStrings.getString(resourceBundle, "button.remove")  );
            keywordInput = new JTextField();
            addAllButton = new JButton( LocalizedStrings.getString(resourceBundle, "addall.prj") );
            closeButton = new JButton( UserInterface.cancelLabel );

            wordTable.getTableHeader().setDefaultRenderer( new KwHeaderRenderer() );
            wordTable.getTableHeader().addMouseListener( new KeywordHeaderSortListener() );

            // The first sortBy on a new comparator selects column 1 ascending.
            sorter.sortBy( 1 );
            restoreColumnWidths();
        }

        /**
         * The layout is built and its listeners are attached here, and generate creates a new
         * builder on each click. The table is filled from the input before the dialog appears.
         */
        public void show() {
            layoutDialog();
            sizeDialog();
            dialog.setLocationRelativeTo( owner );
            analyzeKeywords();
            dialog.setVisible( true );
        }

        public void setInput( String input ) {
            keywordInput.setText( input );
        }

        /**
         * Fixed widths of 150 and 50 are used only with a preferences map and no project;
         * otherwise the project storage keys kw.builder0 and kw.builder1 supply them, with those
         * widths as defaults.
         */
        private void restoreColumnWidths() {
            int[] widths = { 150, 50 };
            Project project = EditQueries.this.project;

            if( preferencesMap != null && project == null ) {
                for( int idx = 0; idx < wordTable.getColumnCount(); idx++ ) {
                    wordTable.getColumnModel().getColumn( idx ).setPreferredWidth( widths[idx] );
                }
            } else {
                ProjectBase storage = project.GetProjectStorage();
                for( int idx = 0; idx < wordTable.getColumnCount(); idx++ ) {
                    wordTable.getColumnModel().getColumn( idx ).setPreferredWidth(
                            storage.getIntPreference( "kw.builder" + idx, widths[idx] ) );
                }
            }
        }

        /**
         * Saves the current widths, not the preferred ones, under kw.builder plus the column
         * index: to the preferences map when present, else to project storage, and nowhere without
         * either.
         */
        private void saveColumnWidths() {
            Project project = EditQueries.this.project;

            if( preferencesMap != null  ) {
                HashMap prefs = preferencesMap;
                String prefName;
                String prefValue;
                for( int idx = 0; idx < wordTable.getColumnCount(); idx++ ) {
                    prefName = "kw.builder" + idx;
                    prefValue = Integer.toString( wordTable.getColumnModel().getColumn( idx ).getWidth(), 10 );
                    prefs.put( prefName, prefValue );
                }
            } else {
                if( project == null ) return;
                ProjectBase storage = project.GetProjectStorage();

                for( int idx = 0; idx < wordTable.getColumnCount(); idx++ ) {
                    storage.setIntPreference( "kw.builder" + idx, wordTable.getColumnModel().getColumn( idx ).getWidth() );
                }
            }
        }

        private void sizeDialog(){
            dialog.setSize( 400, 300 );
        }

        private void layoutDialog()
        {
            JPanel contentPanel = (JPanel)dialog.getContentPane();
            contentPanel.setLayout( new BorderLayout(0,4) );

            addAllButton.addActionListener( new AddKeywordsAction() );
            closeButton.addActionListener( new CloseAction() );
            generateButton.addActionListener( new AnalyzeAction() );
            removeButton.addActionListener( new RemoveWordAction() );

            contentPanel.add( createTablePanel(), BorderLayout.CENTER );
            contentPanel.add( createButtonPanel(), BorderLayout.SOUTH );
        }

        private JPanel createInputPanel() {
            JPanel panel = new JPanel( new BorderLayout(4,0) );
            panel.setBorder( BorderFactory.createEmptyBorder(2,0,0,2));
            panel.add( keywordInput, BorderLayout.CENTER );
            // Enter in the input field re-runs the analysis.
            keywordInput.addActionListener( new AnalyzeAction() );
            return panel;
        }

        private JPanel createButtonPanel() {
            JPanel aux = new JPanel( new BorderLayout() );
            JPanel panel = new JPanel( new FlowLayout() );
            panel.add( helpButton );
            aux.add( panel, BorderLayout.WEST );
            panel = new JPanel( new FlowLayout() );
            panel.add( addAllButton );
            panel.add( closeButton );
            aux.add( panel, BorderLayout.EAST );
            panel.setBorder( null );
            return aux;
        }

        private JPanel createTablePanel()
        {
            JPanel aux1 = new JPanel( new BorderLayout(4,0) );
            JPanel aux2 = new JPanel( new BorderLayout(0,4) );
            JPanel inputPnl = createInputPanel();

            aux2.add( inputPnl, BorderLayout.NORTH );
            aux2.add( new CustomScrollPane(wordTable), BorderLayout.CENTER );

            // Put the buttons in a column
            JPanel buttonsPanel = new JPanel( new GridLayout( 2, 1, 0, 10 ) );
            buttonsPanel.add( generateButton );
            buttonsPanel.add( removeButton );

            JPanel buttonsPanelReal = new JPanel( new BorderLayout() );
            buttonsPanelReal.add( buttonsPanel, BorderLayout.NORTH );

            aux1.add( aux2, BorderLayout.CENTER );
            aux1.add( buttonsPanelReal, BorderLayout.EAST );
            aux1.setBorder( BorderFactory.createEmptyBorder(4,4,4,4));

            return aux1;
        }

        /**
         * Each remaining row becomes a priority 0 keyword, stopping at the free edition limit. The
         * dialog then closes, widths are saved, and the editor is refreshed with keepOrder false
         * and the inverted direction.
         */
        private void acceptImport() {
            // import the processed words
            Object obj;
            Query query;
            for( int idx = 0; idx < wordTable.getRowCount(); idx++ ) {
                obj = wordTableModel.GetElementAt( idx );
                query = new Query( obj.toString(), 0 );
                if (!addQueryToList(query)) {
                    break;
                }
            }
            dialog.setVisible( false );
            saveColumnWidths();
            sortAndRefresh( queryComparator.getSortColumn(), false, !queryComparator.isAscending() );
        }

        private void closeDialog() {
            dialog.setVisible( false );
        }

        /**
         * Refuses more than 7 words with a message and leaves the table as it was; otherwise
         * replaces the rows with every combination and sorts them.
         */
        private void analyzeKeywords()
        {
            ArrayList words = extractWords( keywordInput.getText() );
            
            if (words.size() > 7) {
            	JOptionPane.showMessageDialog(dialog, LocalizedStrings.getString(resourceBundle, "too.many.keywords"));
            	return;
            }
            
            Iterator it = Combinatorics.combinations( words ).iterator();
            keywordWords.clear();
            
            while( it.hasNext() ) {
                keywordWords.add( new KeywordWord( (String)it.next() ) );
            }

            Collections.sort( keywordWords, sorter );
            wordTableModel.fireTableDataChanged();
        }

        /**
         * Removes from the highest row down so that lower row numbers stay valid.
         */
        private void removeSelectedWords()
        {
            int[] rows = wordTable.getSelectedRows();
            for( int idx = rows.length - 1; idx >= 0; idx-- ) {
                wordTableModel.RemoveRow( rows[idx] );
            }
            wordTableModel.fireTableDataChanged();
        }

        /**
         * Quoted phrases come first, followed by the space-separated tokens of the remaining text.
         * Example: for red shoes in quotes followed by cheap, the phrase red shoes comes first,
         * then cheap.
         */
        private ArrayList extractWords( String input )
        {
            String intputRemainder = input;
            ArrayList keywords = new ArrayList();
            ArrayList groups = extractQuotedWords( intputRemainder );
            intputRemainder = stripQuotedWords( intputRemainder, groups );
            keywords.addAll( groups );
            keywords.addAll( Combinatorics.tokenize( intputRemainder, " " ) );
            return keywords;
        }

        // Extracts only the first level of quoting
        private ArrayList extractQuotedWords( String input )
        {
            ArrayList words = new ArrayList();

            // The non-greedy group makes each pair of quotes a separate phrase, and a repeated
            // phrase is kept once.
            Pattern pattern = Pattern.compile( "\"(.*?)\"" );
            Matcher matcher = pattern.matcher( input );

            while( matcher.find() )
            {
                // getting matched groups
                String phrase = matcher.group( 1 );
                if( ! words.contains( phrase ) ) {
                    words.add( phrase );
                }
            }

            return words;
        }

        /**
         * Removes each quoted phrase, quotes included, with replaceAll; dots, asterisks and
         * question marks are escaped first so that they match literally.
         */
        private String stripQuotedWords( String input, ArrayList groups )
        {
            String strippedInput = input;
            Iterator it = groups.iterator();
            String quotedWord;

            while( it.hasNext() ) {
                quotedWord = "\"" + it.next().toString() + "\"";
                quotedWord = quotedWord.replaceAll( "[.]", "[.]" )
                        .replaceAll( "[*]", "[*]" )
                        .replaceAll( "[?]", "[?]" );
                strippedInput = strippedInput.replaceAll( quotedWord, "" );
            }
            return strippedInput;
        }

        /**
         * Clicking a header sorts by that column, reversing the direction when it is already the
         * sort column.
         */
        class KeywordHeaderSortListener extends MouseAdapter{
            @Override
            public void mouseClicked( MouseEvent e ) {
                JTableHeader hdr = (JTableHeader)e.getSource();
                JTable table = hdr.getTable();
                TableColumnModel colModel = table.getColumnModel();
                int vcol = colModel.getColumnIndexAtX( e.getX() );
                int mcol = table.convertColumnIndexToModel( vcol );

                if( vcol == -1 ) return;
                table.getTableHeader().repaint();

                sorter.sortBy( mcol );
                Collections.sort( keywordWords, sorter );
            }
        }

        /**
         * Header showing the titles from columnTitles and the sort icon, with the same icon
         * convention as HeaderRenderer.
         */
        class KwHeaderRenderer extends DefaultTableCellRenderer
        {
            public KwHeaderRenderer(){
                setHorizontalAlignment( SwingConstants.CENTER );
                setHorizontalTextPosition( SwingConstants.LEFT );
            }

            @Override
            public Component getTableCellRendererComponent( JTable table, Object value, boolean selected,
             boolean hasFocus, int row, int column ) {
                JTableHeader tableHeader = table.getTableHeader();
                setForeground( tableHeader.getForeground() );
                setBackground( tableHeader.getBackground() );
                Font hdrFont = tableHeader.getFont();

                int col = table.convertColumnIndexToModel( column );
                if( col != sorter.getSortColumn() ) {
                    setIcon( null );
                } else {
                    setIcon( sorter.isAscending() ? UserInterface.getGotoIcon() : UserInterface.getOkIcon() );
                }
                setFont( hdrFont );
                setText( columnTitles[ table.convertColumnIndexToModel(column) ] );
                setBorder(UIManager.getBorder("TableHeader.cellBorder"));
                return this;
            }
        }

        class RemoveWordAction implements ActionListener {
            public void actionPerformed( ActionEvent e ) {
                removeSelectedWords();
            }
        }

        class AnalyzeAction implements ActionListener {
            public void actionPerformed( ActionEvent e ) {
                analyzeKeywords();
            }
        }

        class AddKeywordsAction implements ActionListener {
            public void actionPerformed( ActionEvent e ) {
                acceptImport();
            }
        }

        class CloseAction implements ActionListener {

            public void actionPerformed( ActionEvent e ) {
                closeDialog();
            }
        }

        /**
         * Centers the count. When sorting by count, rows with an odd count get a background 15
         * darker in each channel, banding the groups; for example, a channel of 255 becomes 240.
         */
        class NumberCellRender extends DefaultTableCellRenderer{
            @Override
            public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
                super.setHorizontalAlignment( DefaultTableCellRenderer.CENTER );
                KeywordWord word = (KeywordWord)wordTableModel.GetElementAt( row );
                setText( Integer.toString( word.getCount() ) );
		
                if( ! isSelected ) {
                    setForeground( wordTable.getForeground() );
                    Color bgColor = wordTable.getBackground();
                    if( ! Combinatorics.isEven( word.getCount() ) && sorter.getSortColumn() == 1 ) {
                        bgColor = new Color( bgColor.getRed() - 15, bgColor.getGreen() - 15, bgColor.getBlue() - 15 );
                    }
                    setBackground( bgColor );
                } else {
                    setForeground( wordTable.getSelectionForeground() );
                    setBackground( wordTable.getSelectionBackground() );
                }
                return this;
            }
        }

        /**
         * Same banding as NumberCellRender, applied to the word column.
         */
        class WordsCellRender extends DefaultTableCellRenderer{
            @Override
            public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
                KeywordWord word = (KeywordWord)wordTableModel.GetElementAt( row );
                setText( word.toString() );

                if( ! isSelected ) {
                    setForeground( wordTable.getForeground() );
                    Color bgColor = wordTable.getBackground();
                    if( ! Combinatorics.isEven( word.getCount() ) && sorter.getSortColumn() == 1 ) {
                        bgColor = new Color( bgColor.getRed() - 15, bgColor.getGreen() - 15, bgColor.getBlue() - 15 );
                    }
                    setBackground( bgColor );
                } else {
                    setForeground( wordTable.getSelectionForeground() );
                    setBackground( wordTable.getSelectionBackground() );
                }
                return this;
            }
        }
    }

    /**
     * Two-column model, word and count, over the builder's list itself, so sorting or clearing
     * that list changes the rows directly.
     */
    static class KeywordsTableModel extends AbstractTableModel
    {
        private ArrayList mTableData;

        public KeywordsTableModel( ArrayList keywordLists ) {
            mTableData = keywordLists;
        }

        public int getColumnCount() {
            return 2;
        }

        public int getRowCount() {
            if( mTableData == null ) return 0;
            return mTableData.size();
        }

        public Object getValueAt( int rowIndex, int columnIndex ) {
            // A negative row yields null.
            if( rowIndex < 0 ) return null;
            KeywordWord item = (KeywordWord)mTableData.get( rowIndex );
            if( columnIndex == 0 ) return item.getWord();
            else if( columnIndex == 1 ) return item.getCount();
            else return null;
        }

        // Removes element from data
        public void RemoveRow( int rowIndex ){
            if( mTableData != null ) {
                mTableData.remove( rowIndex );
            }
        }

        public Object GetElementAt( int rowIndex ){
            return mTableData.get( rowIndex );
        }
    }

    /**
     * Holds a trimmed combination and its word count, computed as the number of single spaces plus
     * one. The spaces are counted in the untrimmed argument, so "cheap red shoes" gives 3 and a
     * leading space adds one more.
     */
    static class KeywordWord
    {
        private String word;
        private int count;

        public KeywordWord( String word ) {
            this.word = word.trim();
            Pattern p = Pattern.compile( " " );
            Matcher m = p.matcher( word );
            int occurances = 0;
            while( m.find() ) {
                occurances++;
            }
            count = occurances + 1;
        }

        public String getWord() {
            return word;
        }

        public int getCount() {
            return count;
        }

        @Override
        public String toString() {
            return word;
        }
    }

    /**
     * Sorts builder rows by word, ignoring case, for column 0, or by count for column 1; other
     * columns compare as equal. sortBy flips the direction when called again with the same column
     * and resets it to ascending for a new one.
     */
    static class KeywordWordComparator implements Comparator {
        private int sortColumn = -1;
        private boolean ascending = true;

        public void sortBy( int column ){
            if( column == sortColumn ) setAscending( !ascending );
            else setAscending( true );
            sortColumn = column;
        }

        public void setAscending( boolean ascending ){
            this.ascending = ascending;
        }

        public int getSortColumn() {
            return sortColumn;
        }

        public boolean isAscending() {
            return ascending;
        }

        public int compare( Object obj1, Object obj2 ) {
            KeywordWord word1 = (KeywordWord)obj1;
            KeywordWord word2 = (KeywordWord)obj2;

            // compareTo becomes 1 when ascending and -1 when descending. Example, ascending by
            // count: 3 against 1 gives 2, so the three-word entry sorts after the one-word entry.
            int compareTo = -1;
            if( ascending ) compareTo *= -1;

            if( sortColumn == 0 ) {
                return word1.getWord().compareToIgnoreCase( word2.getWord() ) * compareTo;
            } else if( sortColumn == 1 ) {
                return (word1.getCount() - word2.getCount()) * compareTo;
            }
            return 0;
        }
    }

}
