/*
 * Presents every registered sub-engine in a sortable, filterable Swing table where the user marks
 * each one active, inactive or removed, edits per-engine settings, and can post a request for a
 * new engine. The constructor copies the caller's active and inactive ID lists into two working
 * sets. createMainPanel then builds the filter row, loads one SEProperties per engine into
 * allProperties, builds the table and the bottom controls, and must run before any method that
 * touches the table or checkboxes. Each selection action updates the row state and the working
 * sets, and refreshTable reapplies filters and sort. applyChanges or refreshState refill the
 * caller's lists from the row states, store changed engine info and save sort order and column
 * widths in the project's storage.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.SearchEngineInfo;
import com.evdevel.awebrank.SearchEngineProjectInfo;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.searchengine.IGoogleAdwordsPreviewItems;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine3;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ContextHelpProvider;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.ExportSelectedItemsToCSVAction;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.FilterMatcher;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class SelectSearchEngines implements ContextHelpProvider {
	/**
	 * Preference key prefix; a column index is appended, so each column's width is stored under
	 * its own key.
	 */
	public static final String COLUMN_WIDTH_KEY = "SearchEngineSelection.ColumnWidth"; //$NON-NLS-1$

	/** The column names language keys */
    public static final String[] columnNames = { "cr.se", "selectse.cat", "selectse.country", "selectse.language", "search.type", "search.importance", "search.custom.name", };  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
    /**
     * Parallel to the bundle keys in columnNames, index for index; only the importance column
     * reports Integer, matching the boxed value getValueAt returns for it.
     */
    private static final Class[] columnClasses = { String.class, String.class, String.class, String.class, String.class, Integer.class, String.class };

    /**
     * Model column indices; they index columnNames, columnClasses and the switches in TableData
     * and SortComparator, and the first five also equal the filter criteria indices added in
     * createFilterPanel.
     */
    private static final int COL_DISPLAY_NAME = 0;
    private static final int COL_CATEGORY = 1;
    private static final int COL_COUNTRY = 2;
    private static final int COL_LANGUAGE = 3;
    private static final int COL_TYPE = 4;
    private static final int COL_IMPORTANCE = 5;
    private static final int COL_CUSTOM_NAME = 6;

    /**
     * Indices of the filterCombo items, in the order createShowSelectedPanel adds them;
     * SELECTION_ADDED has no combo item and matchesFilter treats it as matching nothing.
     */
    private static final int SELECTION_ALL = 0;
    private static final int SELECTION_ACTIVE = 1;
    private static final int SELECTION_INACTIVE = 2;
    private static final int SELECTION_ADDED = 3;

    public static final String SORT_BY_COLUMN_KEY = "SearchEngineSelection.SortByColumn"; //$NON-NLS-1$
    public static final String SORT_ORDER_KEY = "SearchEngineSelection.SortOrder"; //$NON-NLS-1$
    /**
     * Used when no project is given or the project has no stored sort column.
     */
    public static final int DEFAULT_SORT_COLUMN = SelectSearchEngines.COL_IMPORTANCE;
    
    /**
     * Per-engine selection states held in SEProperties; active and inactive both count as
     * selected, removed means not chosen.
     */
    public static final int STATE_REMOVED = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_INACTIVE = 2;

    private final ResourceBundle bundle = Application.getResourceBundle();

    /**
     * When true, applyChanges skips the removal confirmation and change tracking, and falls back
     * to a fixed default engine if nothing ends up active.
     */
    private final  boolean requireSelection;

    /**
     * May be null; then sort order, widths and per-engine project settings are not read from or
     * written to storage, and edits go to customProperties instead.
     */
    private Project project;

    /**
     * The caller's lists, kept by reference; applyChanges and refreshState clear and refill them
     * from the row states.
     */
    private AbstractList activeList;
    private AbstractList inactiveList;
    
    /**
     * Working sets of engine IDs, changed by every selection action; they give loadEngines its
     * initial states and drive the count label and the free-edition limit.
     */
    private HashSet activeSet;
    private HashSet inactiveSet;
    
    /**
     * IDs from the registry, read once in the constructor and used only for the total in the count
     * label.
     */
    private final Collection allEngines;
    private JTable table;
    private TableData tableModel;
    /**
     * One SEProperties per registry sub-engine that resolves to an engine, built by loadEngines;
     * the table shows a filtered, sorted copy of it.
     */
    private ArrayList allProperties;
    private JCheckBox showSelectedOnlyBox;
    private JComboBox filterCombo;
    private JLabel countLabel;
    private JButton multiSelectButton;
    private SortComparator sortComparator;
    
    /**
     * Set by applyChanges when any engine went from removed or inactive to active.
     */
    private boolean changed = false;
    private FilterComponent filterPane;
	/**
	 * Set by saveTableState when the stored sort column or order differs from the current one.
	 */
	private boolean sortChanged = false;

	private JButton requestButton;
	/**
	 * Per-engine settings edited while no project is open, kept as SEProperties and copied onto
	 * rows before each edit dialog.
	 */
	private ArrayList customProperties;

	private LinkList contextHelp;

	/**
	 * Endpoint that sendRequest posts its form-encoded request to.
	 */
	private String requestUrl = "http://requests.example/updates/newse.php"; //$NON-NLS-1$ 

    /**
     * Stores the caller's lists and copies them into the working sets; no UI is built here, so
     * createMainPanel must follow before filtering, table or panel methods are used. countLabel is
     * created now so updateCountLabel can run from createSearchPanel before the bottom panel adds
     * it.
     */
    public SelectSearchEngines(Project project, ArrayList activeList, ArrayList inactiveList, boolean requireSelection, ArrayList customProperties) {
    	this.project = project;
    	this.requireSelection = requireSelection;
    	this.inactiveList = inactiveList;
    	this.activeList = activeList;
    	
    	allEngines = SearchEngineRegistry.getInstance().getSubEngineIds();
    	activeSet = new HashSet();
    	activeSet.addAll(this.activeList);
    	
    	this.customProperties = customProperties;
    	
    	inactiveSet = new HashSet();
    	inactiveSet.addAll(this.inactiveList);
    	
    	countLabel = new JLabel();
    }

    /**
     * Needs filterPane, which exists only after createFilterPanel, normally through
     * createMainPanel, has run.
     */
    public void focusFilter()
	{
		filterPane.FocusOnTextField();
	}
    
    /**
     * Walks allProperties and keeps each row that passes both the text filter and the selection
     * filter, returning a new list in allProperties order. With a null component or empty text
     * only matchesFilter decides. Otherwise the criteria index chooses which lowercased field
     * FilterMatcher tests against the component's own settings; an index outside 0 to 5 matches
     * nothing.
     */
    private ArrayList filterEngines(boolean usingSelection, int selectionId, FilterComponent filterComp) {
        ArrayList filteredModel = new ArrayList();
        String filterText = ""; //$NON-NLS-1$
        
        int filterItem = 0;
        if(filterComp != null)
        {   
	        filterText = filterComp.GetFilterText();
	        filterItem = filterComp.GetSelectedCriteria();
        }
        
        for (Iterator iterator = allProperties.iterator(); iterator.hasNext();) {
            SEProperties props = (SEProperties) iterator.next();
            if (filterText == null || filterText.length() == 0) {
                if (matchesFilter(usingSelection, selectionId, props)) {
                    filteredModel.add(props);
                }
            } else {
                filterText = filterText.toLowerCase();
                boolean matches = false;

                
                switch (filterItem) {

                case COL_DISPLAY_NAME:
                    if (FilterMatcher.matchesExtendedPane(filterComp, props.getDisplayName().toLowerCase()))
                        matches = true;
                    break;

                case COL_CATEGORY:
                    if (FilterMatcher.matchesExtendedPane(filterComp, props.getCategory().toLowerCase()))
                        matches = true;
                    break;

                case COL_COUNTRY:
                    if (FilterMatcher.matchesExtendedPane(filterComp, props.getCountry().toLowerCase()))
                        matches = true;
                    break;

                case COL_LANGUAGE:
                    if (FilterMatcher.matchesExtendedPane(filterComp, props.getLanguage().toLowerCase()))
                        matches = true;
                    break;

                case COL_TYPE:
                    if (FilterMatcher.matchesExtendedPane(filterComp, getTypeLabel(props).toLowerCase()))
                        matches = true;
                    break;

                // Rows without a custom name never match here; this criterion index differs from
                // COL_CUSTOM_NAME, which is 6, because the criteria list has no importance entry.
                case 5: // criteria index of the custom name column
                    if (props.GetCustomName() != null && FilterMatcher.matchesExtendedPane(filterComp, props.GetCustomName().toLowerCase()))
                    {
                        matches = true;
                    }
                    break;
                
                default:
                    matches = false;
                    break;
                }
                
                // A text match still has to pass the selection filter before the row is kept.
                if (matches && matchesFilter(usingSelection, selectionId, props)) {
                    filteredModel.add(props);
                }
            }
        }
        return filteredModel;
    }

    /**
     * Rebuilds allProperties from the registry's sub-engine names. Each ID is the name's String
     * hashCode, the same key used in the working sets; names the registry cannot resolve to an
     * engine are skipped. Stored engine info is preferred over a fresh instance for the name, and
     * project settings for the engine are read only when a project exists.
     */
    private void loadEngines() {
        allProperties = new ArrayList();
        
        Collection all = SearchEngineRegistry.getInstance().getSubEngineNames();
        for (Iterator iterator = all.iterator(); iterator.hasNext();) {
            String complexName = (String) iterator.next();
            Integer id = complexName.hashCode();
            ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName(complexName); 
            if(engine == null)
            {
            	continue;
            }
            // Initial state comes from the working sets; an ID present in both ends up inactive
            // because that check runs second.
            int selected = STATE_REMOVED;
            if (isActive(id)) {
            	selected = STATE_ACTIVE;
            }
            if (isInactive(id)) {
            	selected = STATE_INACTIVE;
            }
            
            SearchEngineInfo info = Application.GetSearchEngine(id);
			if(info == null)
			{
				info = SearchEngineInfo.GetSearchEngineInfoInstance(complexName);
			}
			
			SearchEngineProjectInfo seProps = null;
			if(project == null)
			{
				seProps = null;
			}
			else
			{
				ProjectStorage storage = project.GetStorage();
				seProps = (SearchEngineProjectInfo) storage.loadSEProjectSettings().GetValue(id);
			}
        	
            // Only the first country and the first language the engine reports for the name are
            // shown.
            SEProperties props = new SEProperties(info, seProps, 
            		engine.GetDisplayName(complexName), 
            		engine.GetCountry(complexName)[0], 
            		engine.GetLanguage(complexName)[0], 
            		engine.GetCategory(complexName), 
            		selected);
           
            allProperties.add(props);
        }
    }

    /**
     * @return true if an engine was added or activated
     */
    public boolean hasChanges() {
        return changed;
    }

    /**
     * Shows a wait cursor and, unless requireSelection, asks once for confirmation if any engine
     * changed into the removed state; declining restores the cursor and returns false with nothing
     * written. Otherwise it refills the caller's lists, stores changed engine info and the table
     * state, and returns true.
     */
    public boolean applyChanges() {
        UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        boolean showdMsg = false;
        
        if (!requireSelection) {
            for (Iterator iter = allProperties.iterator(); iter.hasNext();) {
                SEProperties p = (SEProperties) iter.next();
                // Only the first such row shows the dialog; showdMsg suppresses it for the rest.
                if (p.isRemoved() && p.stateChanged()) {
                	if(!showdMsg)
                	{
	                    int result = JOptionPane.showConfirmDialog(UserInterface.getMainFrame(),
	                    			LocalizedStrings.getString(bundle, "remse.warning"), LocalizedStrings.getString(bundle, "remse.title"), JOptionPane.YES_NO_OPTION);
	                    if (result != JOptionPane.YES_OPTION) 
	                    {
	                    	UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	                    	return false;
	                    }
                    
	                    // The modal dialog may have changed the cursor, so the wait cursor is set
	                    // again.
	                    UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	                    
	                    showdMsg = true;
                	}
                }
                if (p.hasBeenActivated() || p.hasBeenAdded()) {
                	if(!changed)
                	{	
                		changed = true;
                	}
                }
            }
        }

        // persistEngineInfo appends to these lists, so they are emptied first; otherwise IDs would
        // be duplicated.
        activeList.clear();
        inactiveList.clear();
        
        persistEngineInfo();
        
        // Falls back to a fixed default engine, resolved through the application by name, so a
        // required selection is never left empty.
        if(requireSelection && activeList.size() == 0)
        {
        	activeList.add(Application.GetSearchEngineID("Google")); //$NON-NLS-1$
        }
        
        // With nothing active the project's selected engine is reset to -1.
        if(activeList.size() == 0 && project != null)
        {
        	project.SetSelectedSEID(-1);
        }
      
        saveTableState();
        
        UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		
		return true;
    }
    
    /**
     * Appends each row's ID to activeList or inactiveList by its state, then merges the row into
     * the application's stored SearchEngineInfo for that ID, creating one when none exists, and
     * hands every entry that differed to storage in one save. Callers clear the two lists first.
     * When allProperties is empty the list handed to storage stays null.
     */
    public void persistEngineInfo()
    {
    	ArrayList modifiedSE = null;
        for (Iterator iter = allProperties.iterator(); iter.hasNext();) 
        {
            SEProperties p = (SEProperties) iter.next();

            Integer id = p.GetID();
            if (p.getSelected() == STATE_ACTIVE) {
            	activeList.add(id);
            } else if(p.getSelected() == STATE_INACTIVE){
				inactiveList.add(id);
            } 
            
            SearchEngineInfo src = Application.GetSearchEngine(id);
            
            boolean diferent = false;
			if(src == null)
			{
				src = new SearchEngineInfo(p);
				diferent = !p.equals(src);
			}
			else
			{	
	            // Equality is checked before CopyProps; checked afterward, the stored entry would
	            // always equal the row.
	            diferent = !p.equals(src);
	            src.CopyProps(p);				
			}
        	
            if(modifiedSE == null)
        	{
            	modifiedSE = new ArrayList();
        	}
        	
            if(diferent)
            {
    			modifiedSE.add(src);
            }
        }
        
		Application.GetStorage().saveSearchEngines(modifiedSE);
    }
    
    /**
     * Same writing steps as applyChanges without the confirmation, change tracking or
     * default-engine fallback; the lists are cleared before persistEngineInfo appends to them.
     */
    public void refreshState()
    {
    	saveTableState();
    	activeList.clear();
    	inactiveList.clear();
    	persistEngineInfo();
    }

    /**
     * Builds the filter pane once and returns the same instance on later calls. The order of the
     * criteria fixes their indices for filterEngines: 0 to 4 equal the first five column constants
     * and 5 is the custom name.
     */
    public JPanel createFilterPanel()
	{
		if (filterPane != null)
			return filterPane;

		filterPane = new FilterComponent(bundle);
		
		// The pane's submenus are hidden when OsDetector reports a Mac.
		filterPane.SetSubMenusVisible(!OsDetector.isMac());
		
		filterPane.AddCriteria(LocalizedStrings.getString(bundle, columnNames[COL_DISPLAY_NAME]), null);
		filterPane.AddCriteria(LocalizedStrings.getString(bundle, columnNames[COL_CATEGORY]), null);
		filterPane.AddCriteria(LocalizedStrings.getString(bundle, columnNames[COL_COUNTRY]), null);
		filterPane.AddCriteria(LocalizedStrings.getString(bundle, columnNames[COL_LANGUAGE]), null);
		filterPane.AddCriteria(LocalizedStrings.getString(bundle, columnNames[COL_TYPE]), null);
		filterPane.AddCriteria(LocalizedStrings.getString(bundle, columnNames[COL_CUSTOM_NAME]), null);

		// Starts with the display-name criterion selected.
		filterPane.SetSelectedIndex(0, 0);
		
		return filterPane;
	}
    
    /**
     * Lays out the filter pane to stretch across the row, with the request button fixed at its
     * right and 4 pixels apart. The components are added before the GridBagLayout is installed, so
     * their constraints are registered directly through addLayoutComponent.
     */
    public JPanel createSearchPanel() {
        JPanel searchPanel = new JPanel();
        searchPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
        requestButton = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "se.select.request")); //$NON-NLS-1$
        
        requestButton.addActionListener(new RequestAction());
		searchPanel.add(requestButton);
		
        JPanel filterPanel = createFilterPanel();
        
        searchPanel.add(filterPanel);
        
        GridBagLayout gridBag = new GridBagLayout();
		searchPanel.setLayout(gridBag);
		GridBagConstraints c = new GridBagConstraints();
		
		c.gridwidth = 1; 
		c.weightx = 1.0;

		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		gridBag.addLayoutComponent(filterPanel, c);
		
		c.gridwidth = 1; 
		c.weightx = 0.0;

		c.gridx = 1;
		c.gridy = 0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0, 4, 0, 0);
		gridBag.addLayoutComponent(requestButton, c);
		
        // Fills countLabel from the working sets now, although the bottom panel that shows it is
        // built later.
        updateCountLabel();

        return searchPanel;
    }   

    /**
     * Builds the editor in the order later parts depend on: the search panel creates filterPane,
     * createTablePane loads the engines and creates table and tableModel, and the bottom panel
     * creates the checkbox and combo that refreshTable reads.
     */
    public JPanel createMainPanel() {
        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        GridBagConstraints c = new GridBagConstraints();

        c.fill = GridBagConstraints.HORIZONTAL;
        JPanel searchPanel = createSearchPanel();
        // The first add uses the default relative position, which places the search panel at
        // column 0, row 0.
        mainPanel.add(searchPanel, c);
        

        c.anchor = GridBagConstraints.WEST;
        CustomScrollPane ttp = createTablePane();

        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        // Only the table row has a vertical weight, so it takes all extra height.
        c.fill = GridBagConstraints.BOTH;
        
        mainPanel.add(ttp, c);
        ttp.setFocusable(true);

        JPanel bottomPanel = createBottomPanel();

        c.gridx = 0;
        // Row 2 is empty, so the bottom panel sits directly under the table.
        c.gridy = 3;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(bottomPanel, c);

        return mainPanel;
    }   
    
    /**
     * Opens the properties dialog for one row and applies its result. Stored custom settings for
     * the same ID are first copied onto the row, so the dialog shows earlier edits made without a
     * project. A null result from buildProperties leaves everything as it was. Otherwise the
     * settings are stored, the working sets follow the new state and the row takes the result's
     * values, unless the free-edition limit refuses the new state, in which case the row keeps its
     * old values.
     */
    public void editProperties(SEProperties props){
    	
    	for(Iterator it = customProperties.iterator(); it.hasNext();)
    	{
    		SEProperties setProp = (SEProperties) it.next();
    		if(props.GetID() == setProp.GetID())
    		{
    			props.Copy(setProp);
    			break;
    		}
    	}
    	
    	String engine = props.GetName();
    	Integer ID = (Integer) props.GetID();
    	ISearchEngine se = SearchEngineRegistry.getInstance().getEngineBySubName(engine);
    	
    	int[] resultsPerPage = null;
    	if(se instanceof ISearchEngine3)
    	{
    		// Page-size choices come only from engines that implement ISearchEngine3.
    		resultsPerPage = ((ISearchEngine3)se).GetPageOptions(engine);
    	}
		// A single choice leaves nothing to pick, so the dialog gets no page-size options.
		if(resultsPerPage != null && resultsPerPage.length == 1)
		{
			resultsPerPage = null;
		}
    	
		SEPropertiesDialog dlg = new SEPropertiesDialog(props, resultsPerPage);
		dlg.showDialog(se.GetDisplayName(engine), props.GetID());

		SEProperties info = dlg.buildProperties();
		
		
		if(info == null)
		{
			return;
		}
		
		// Without a project the result replaces any earlier entry for the same ID in
		// customProperties; with one it goes to project storage.
		if(project == null)
		{
			for(Iterator it = customProperties.iterator(); it.hasNext();)
			{
				SEProperties setProp = (SEProperties) it.next();
				if(info.GetID() == setProp.GetID())
				{
					customProperties.remove(setProp);
					break;
				}
			}
			customProperties.add(info);
		}
		else
		{
			ProjectStorage storage = project.GetStorage();

			storage.saveSearchEngineProjectInfo(info.GetSearchEngineProjectInfo());
		}
		
		if(info.getSelected() == STATE_ACTIVE)
		{
			// The limit counts active plus inactive engines, so moving an engine from inactive to
			// active does not grow the count and is allowed. Example in the free edition with two
			// active and one inactive: activating the inactive one passes, activating a fourth
			// engine shows the limit message and returns.
			if(isFreeLimitReached() && !inactiveSet.contains(ID))
			{
				UserInterface.DisplayMaximumSearchEginesInFree();
				return;
			}			
			activeSet.add(ID);
			inactiveSet.remove(ID);
		}
		else if(info.getSelected() == STATE_INACTIVE)
		{
			if(isFreeLimitReached() && !activeSet.contains(ID))
			{
				UserInterface.DisplayMaximumSearchEginesInFree();
				return;
			}			
			inactiveSet.add(ID);
			activeSet.remove(ID);
		}
		else if(info.getSelected() == STATE_REMOVED)
		{
			activeSet.remove(ID);
			inactiveSet.remove(ID);
		}
		
		props.Copy(info);
		
		refreshTable();
		updateCountLabel();
    }

	/**
	 * Batch form of editProperties over the given rows: custom settings are copied onto them
	 * first, and the dialog returns only the engines it changed, or null when cancelled. Each
	 * changed engine is stored and matched back to its row by ID; a row whose new state the
	 * free-edition limit refuses is left as it was, and the loop moves on to the next changed
	 * engine.
	 */
	public void editMultipleProperties(ArrayList engines)
	{
		//update the values
		for(Iterator engines_it = engines.iterator(); engines_it.hasNext();)
		{
			SEProperties eng = (SEProperties) engines_it.next();
			for(Iterator it = customProperties.iterator(); it.hasNext();)
	    	{
	    		SEProperties setProp = (SEProperties) it.next();
	    		if(eng.GetID() == setProp.GetID())
	    		{
	    			eng.Copy(setProp);
	    			break;
	    		}
	    	}
		}

		MultiSEPropertiesDialog dlg = new MultiSEPropertiesDialog(engines);
		dlg.showDialog();

		ArrayList toUpdate = dlg.getUpdatedEngines();
		if(toUpdate == null)
		{
			return;
		}

		for(Iterator tu_it = toUpdate.iterator(); tu_it.hasNext();)
		{
			SEProperties info = (SEProperties) tu_it.next();
			
			if(project == null)
			{
				for(Iterator it = customProperties.iterator(); it.hasNext();)
				{
					SEProperties setProp = (SEProperties) it.next();
					if(info.GetID() == setProp.GetID())
					{
						customProperties.remove(setProp);
						break;
					}
				}
				customProperties.add(info);
			}
			else
			{
				ProjectStorage storage = project.GetStorage();

				storage.saveSearchEngineProjectInfo(info.GetSearchEngineProjectInfo());
			}

			for(Iterator engines_it = engines.iterator(); engines_it.hasNext();)
			{
				SEProperties eng = (SEProperties) engines_it.next();
				if(eng.GetID() != info.GetID()) 
				{
					continue;
				}
					if(info.getSelected() == STATE_ACTIVE)
					{
						if(isFreeLimitReached() && !inactiveSet.contains(eng.GetID()))
						{
							UserInterface.DisplayMaximumSearchEginesInFree();
							// break leaves only the inner search, so Copy is skipped for this row
							// alone.
							break;
						}			
						activeSet.add(eng.GetID());
						inactiveSet.remove(eng.GetID());
					}
					else if(info.getSelected() == STATE_INACTIVE)
					{
						if(isFreeLimitReached() && !activeSet.contains(eng.GetID()))
						{
							UserInterface.DisplayMaximumSearchEginesInFree();
							break;
						}			
						inactiveSet.add(eng.GetID());
						activeSet.remove(eng.GetID());
					}
					else if(info.getSelected() == STATE_REMOVED)
					{
						activeSet.remove(eng.GetID());
						inactiveSet.remove(eng.GetID());
					}

					
					eng.Copy(info);
			}
		}

		refreshTable();
		updateCountLabel();
	}

	/**
	 * The combo stays disabled until the checkbox turns on the selection filter. Its three items
	 * are added in the order of SELECTION_ALL, SELECTION_ACTIVE and SELECTION_INACTIVE, so
	 * filterEngines can use the selected index directly.
	 */
	private JPanel createShowSelectedPanel()
	{
		JPanel panel = new JPanel();
		
		showSelectedOnlyBox = new JCheckBox(LocalizedStrings.getString(bundle, "se.select.showselectiononly")); //$NON-NLS-1$
		filterCombo = new JCombo();
		filterCombo.setEnabled(false);

		filterCombo.addItem(LocalizedStrings.getString(bundle, "kw.analysis.all"));
		filterCombo.addItem(LocalizedStrings.getString(bundle, "option.active"));
		filterCombo.addItem(LocalizedStrings.getString(bundle, "option.inactive"));
		
		filterCombo.addActionListener(new ActionListener()
				{

					@Override
					public void actionPerformed(ActionEvent e) {
						// The refresh is queued to run after the combo's event has finished.
						SwingUtilities.invokeLater(new Runnable()
								{

							@Override
							public void run(){
								refreshTable();
							}
						});

					}

				});
		
		panel.add(showSelectedOnlyBox);
		panel.add(filterCombo); 

		
		// The components were added before the layout was set, so their constraints go through
		// addLayoutComponent.
		GridBagLayout gridBag = new GridBagLayout();
		panel.setLayout(gridBag);
		
		GridBagConstraints c = new GridBagConstraints();
		

		c.gridx = 0;
		c.gridy = 0;
		gridBag.addLayoutComponent(showSelectedOnlyBox, c);
		
		c.gridx = 1;
		c.gridy = 0;
		gridBag.addLayoutComponent(filterCombo, c);
        return panel;
	}

    /**
     * Wraps the show-selected panel; the listener is attached only after createShowSelectedPanel
     * has created showSelectedOnlyBox.
     */
    private JPanel createCheckboxPanel() {
        JPanel p = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.WEST;

        p.add(createShowSelectedPanel(), c);
       
        showSelectedOnlyBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {
            	
            	// Unchecking disables the combo, and filterEngines then ignores its index because
            	// usingSelection is false.
            	filterCombo.setEnabled(showSelectedOnlyBox.isSelected());
            	
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                       
                        refreshTable();
                    }
                });
            }
        });

        return p;
    }

    /**
     * Button whose popup is rebuilt on every click, offering select all, deselect all and invert
     * over every shown row, plus a Select submenu holding value lists.
     */
    private JPanel createMultiSelectPanel() {
        JPanel p = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();

        multiSelectButton = new JButton(LocalizedStrings.getString(bundle, "multiple.selection"));
        multiSelectButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JComponent button = (JComponent) e.getSource();
                final JPopupMenu menu = new JPopupMenu();
                menu.add(new SelectAllAction(false));
                menu.add(new DeselectAllAction(false));
                menu.add(new InvertAction(false));
                menu.addSeparator();

                final JMenu selectMenu = new JMenu(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.select")); //$NON-NLS-1$

                MenuListener selectMenuListener = new MenuSelectionListener() {

                    // The four value submenus are recreated each time Select opens, and each fills
                    // itself only when opened; the codes 0 to 3 passed to populateMenu are the
                    // category, country, language and type codes of getDistinctValues.
                    public void menuSelected(MenuEvent e) {
                        selectMenu.removeAll();
                        final JMenu catMenu = new JMenu(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "selectse.cat")); //$NON-NLS-1$
                        MenuListener menuListener = new MenuSelectionListener() {

                            public void menuSelected(MenuEvent e) {
                                populateMenu(catMenu, 0, menu);
                            }

                        };
                        catMenu.addMenuListener(menuListener);
                        selectMenu.add(catMenu);

                        final JMenu cntMenu = new JMenu(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "selectse.country")); //$NON-NLS-1$
                        menuListener = new MenuSelectionListener() {

                            public void menuSelected(MenuEvent e) {
                                populateMenu(cntMenu, 1, menu);
                            }

                        };
                        cntMenu.addMenuListener(menuListener);
                        selectMenu.add(cntMenu);

                        final JMenu langMenu = new JMenu(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "selectse.language")); //$NON-NLS-1$
                        menuListener = new MenuSelectionListener() {

                            public void menuSelected(MenuEvent e) {
                                populateMenu(langMenu, 2, menu);
                            }

                        };
                        langMenu.addMenuListener(menuListener);
                        selectMenu.add(langMenu);

                        final JMenu typeMenu = new JMenu(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "search.type")); //$NON-NLS-1$
                        menuListener = new MenuSelectionListener() {

                            public void menuSelected(MenuEvent e) {
                                populateMenu(typeMenu, 3, menu);
                            }

                        };
                        typeMenu.addMenuListener(menuListener);
                        selectMenu.add(typeMenu);

                    }

                };
                selectMenu.addMenuListener(selectMenuListener);
                menu.add(selectMenu);

                menu.show(button, button.getX(), button.getY());
            }
        });


        c.gridx = 0;
        c.gridy = 0;

        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        
        p.add(multiSelectButton, c);
        
        return p;
    }

    /**
     * Adapter so the anonymous listeners only need to implement menuSelected.
     */
    public abstract class MenuSelectionListener implements MenuListener {

        public void menuCanceled(MenuEvent e) {
        }

        public void menuDeselected(MenuEvent e) {
        }
    }

    /**
     * FilterData is the hook the pane calls when its text or criteria change; it re-runs filtering
     * through refreshTable.
     */
    class FilterComponent extends ExtendedFilterPane {
        public FilterComponent(ResourceBundle bundle) {
            super(bundle);
        }

        @Override
        public void FilterData() {
            refreshTable();
        }
    }

    /**
     * Fills a submenu with a single-selection list of distinct values taken from the rows
     * currently shown. A double click activates every shown, unselected row with that value and
     * hides the whole popup; single clicks only move the list selection.
     */
    private void populateMenu(JMenu menu, final int filterType, final JPopupMenu popupMenu) {
        ArrayList distinctValues = getDistinctValues(filterType);
        menu.removeAll();
        final JList valueList = new JList();
        valueList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        valueList.setListData(new Vector(distinctValues));
        // Shrinks the list when there are fewer values than its visible row count, so no blank
        // rows show.
        if (valueList.getVisibleRowCount() > distinctValues.size()) {
            valueList.setVisibleRowCount(distinctValues.size());
        }

        valueList.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() != 2) {
                    return;
                }
                String val = (String) valueList.getSelectedValue();
                selectAllByValue(filterType, val);
                popupMenu.setVisible(false);
            }

        });

        menu.add(new JScrollPane(valueList));

    }

    /**
     * The checkbox panel and the multi-select button share the first row; the count label spans
     * both columns in the second.
     */
    private JPanel createBottomPanel() {
        JPanel bottomPanel = new JPanel(new GridBagLayout());
        GridBagConstraints cb = new GridBagConstraints();

        cb.gridx = 0;
        cb.gridy = 0;
        cb.gridwidth = 1;
        cb.gridheight = 1;
        cb.weightx = 1.0;
        cb.weighty = 1.0;
        cb.fill = GridBagConstraints.HORIZONTAL;
        bottomPanel.add(createCheckboxPanel(), cb);

        cb.gridx = 1;
        cb.gridy = 0;
        cb.gridwidth = 1;
        cb.gridheight = 1;
        cb.weightx = 1.0;
        cb.weighty = 1.0;
        cb.fill = GridBagConstraints.NONE;
        cb.insets = new Insets(2, 2, 2, 2);
        bottomPanel.add(createMultiSelectPanel(), cb);

        cb.gridy++;
        cb.gridx = 0;
        cb.gridwidth = 2;

        bottomPanel.add(countLabel, cb);

        return bottomPanel;
    }

    /**
     * Reapplies the selection and text filters to allProperties, sorts the result and reloads the
     * model. Column widths are captured first and written back as preferred widths afterward,
     * keeping the user's sizing. Needs table, tableModel, showSelectedOnlyBox, filterCombo and
     * filterPane, all created by createMainPanel.
     */
    private void refreshTable()
    {
        JTableHeader tableHeader = table.getTableHeader();
        int colCount = tableHeader.getColumnModel().getColumnCount();
        int[] colWidths = new int[colCount];
        
        for (int i = 0; i < colCount; ++i)
        {
            colWidths[i] = tableHeader.getColumnModel().getColumn(i).getWidth();
        }
        
        ArrayList filteredModel = filterEngines(showSelectedOnlyBox.isSelected(), filterCombo.getSelectedIndex(), filterPane);
        tableModel.SetData(filteredModel);
        tableModel.Sort(sortComparator);
        tableModel.fireTableDataChanged();
        // The first column's renderer is installed again after the reload.
        table.getColumnModel().getColumn(0).setCellRenderer(new SECellRenderer());
        
        for (int i = 0; i < colCount; ++i)
        {
            tableHeader.getColumnModel().getColumn(i).setPreferredWidth(colWidths[i]);
        }
    }

    /**
     * Total comes from the registry IDs and the other counts from the working sets, not from row
     * states. Example: 120 IDs, 5 active and 2 inactive give "120 total, 7 selected, 5 active, 2
     * inactive", with the words taken from the bundle.
     */
    private void updateCountLabel() {
    	int total = allEngines.size();
    	int active = activeSet.size();
    	int inative = inactiveSet.size();
        	countLabel.setText(total + " " + LocalizedStrings.getString(bundle, "se.select.total") + ", " + (active + inative) + " " 
        			+ LocalizedStrings.getString(bundle, "se.select.selected") + ", " 
        			+ active + " " + LocalizedStrings.getString(bundle, "se.select.active") + ", " 
        			+ inative + " " + "" + LocalizedStrings.getString(bundle, "se.select.inactive"));
    }   

    /**
     * Reads sort column and direction from project storage, defaulting to importance ascending,
     * then loads the engines and fills the model with every engine, since at creation the
     * selection filter is off and no filter component is passed. It then installs the renderers,
     * header sorting, the context-menu listener and a tooltip listener, and sets column widths.
     */
    public CustomScrollPane createTablePane() {
    	
    	int mainSortColumn = DEFAULT_SORT_COLUMN;
    	boolean mainSortAscending = true;
    		if ( project != null ) {
    			ProjectStorage storage = project.GetStorage();
    			mainSortColumn = storage.getIntPreference(SORT_BY_COLUMN_KEY, DEFAULT_SORT_COLUMN);
    			mainSortAscending = storage.getBooleanPreference(SORT_ORDER_KEY, true);
    		}
        sortComparator = new SortComparator();
        sortComparator.setSortColumn(mainSortColumn);
        sortComparator.setAscending(mainSortAscending);
        
        loadEngines();

        // The cast picks the FilterComponent overload for the null argument.
        ArrayList filteredModel = filterEngines(false, SELECTION_ALL, (FilterComponent)null);
        tableModel = new TableData();
        tableModel.SetData(filteredModel);
        tableModel.Sort(sortComparator);
        
        table = new JTable(tableModel);
        table.addMouseMotionListener(
        		new MouseMotionListener() {
					
					@Override
					public void mouseMoved(MouseEvent e) {
						Point p = e.getPoint();
						if(p == null) {
							return;
						}
                        int col = table.columnAtPoint(p);
                        col = table.convertColumnIndexToModel(col);
                        int row = table.rowAtPoint(p);
                        // Tooltips are only for the first model column; any other column clears
                        // it.
                        if(col > 0) {
                            table.setToolTipText(null);
                            return;
                        }
						TableData model = (TableData) table.getModel();
						// GetRow returns null for -1 or past the last row, which covers the
						// pointer being below the rows.
						SEProperties se = (SEProperties) model.GetRow(row);
						if(se == null) {
							table.setToolTipText(null);
							return;
						}
						String engineName = se.GetName();
	                    String text = null;
	                    ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName(engineName);

	                    Query query = new Query(""); //$NON-NLS-1$
	                    
	                    URL queryURL = null;
	                    
	                    
	                    try
	                    {
	                        
	                    	// Engines with preview info get an HTML card; others, or those
	                    	// returning no info, fall back to the URL the engine builds for an
	                    	// empty query.
	                    	if(engine instanceof IGoogleAdwordsPreviewItems) {
	                    		Hashtable info = ((IGoogleAdwordsPreviewItems)engine).GetInfo(engineName);
	                    		if(info != null) {
	                    			text = buildPreviewHtml(info, se.mCountry);
	                    		}
	                    	}
	                    	if(text == null) {
		                        if(engine instanceof ISearchEngine4)
		                        {
		                        	queryURL = ((ISearchEngine4)engine).GetQueryURL1(query, 0, engineName);
		                        }
		                        else
		                        {
		                            queryURL = engine.GetQueryURL(query, 0, engineName);
		                        }
		                        
		                        if(queryURL != null) {
		                            text = queryURL.toString();
		                        }
	                    	}
	                    }
	                    catch (MalformedURLException ex)
	                    {
	                    }
	                    catch (UnsupportedEncodingException ex)
	                    {
	                    }
	                    // When URL building throws, text stays null and the tooltip is cleared.
	                    table.setToolTipText(text);
					}
					
					public void mouseDragged(MouseEvent e) {}
				});
        table.setShowVerticalLines(false);
        table.setFocusable(false);
        table.addMouseListener(new TableMouseListener());
        
        // Column 0 draws icon, checkbox and name; importance and custom name get their own
        // renderers.
        table.getColumnModel().getColumn(0).setCellRenderer(new SECellRenderer());
        table.getColumnModel().getColumn(COL_IMPORTANCE).setCellRenderer(new ImportanceRenderer());
        table.getColumnModel().getColumn(COL_CUSTOM_NAME).setCellRenderer(new CustomNameRenderer());
        
        JTableHeader tableHeader = table.getTableHeader();
        tableHeader.setDefaultRenderer(new HeaderRenderer());
        tableHeader.addMouseListener(new HeaderClickListener());
        
        int columnCount = tableHeader.getColumnModel().getColumnCount();

        for (int i = 0; i < columnCount; i++) 
        {
            TableColumn column = tableHeader.getColumnModel().getColumn(i);
            int w = column.getWidth();
            if(i == 0)
            {
            	// The first column, holding icon, checkbox and name, starts 100 pixels wider than
            	// its default.
            	w += 100;
            }
            
            int colWidth = w;
            if ( project != null )
            {
                ProjectStorage storage = project.GetStorage();
                // Stored widths are keyed by index i, which equals the model index here because
                // the table was just created.
                colWidth = storage.getIntPreference(COLUMN_WIDTH_KEY + i, w);
            }   
            column.setPreferredWidth(colWidth);
        }
        
        return new CustomScrollPane(table);
    }
    
    /**
     * Builds an HTML tooltip with host and country lines always, and region and city lines only
     * when present in the table. The property argument is shown as the country; a missing host
     * appends the text null, as StringBuffer does for null.
     */
    public String buildPreviewHtml( Hashtable info, String property )
	{
		if ( info == null ) return null;
		
		String host = (String) info.get( "host" );
		String region = (String) info.get( "region" );
		String city = (String) info.get( "city" );
		
		StringBuffer sb = new StringBuffer( "<html>" );
		sb.append(LocalizedStrings.getString( Application.getResourceBundle(), "host" ) ).append( ": " ).append( "<b>" ).append( host ).append( "</b>" ).append( "<br>" );
		sb.append(LocalizedStrings.getString( Application.getResourceBundle(), "selectse.country" ) ).append( ": " ).append( "<b>" ).append( property ).append( "</b>" ).append( "<br>" );
		if ( region != null ) sb.append(LocalizedStrings.getString( Application.getResourceBundle(), "region" ) ).append( ": " ).append( "<b>" ).append( region ).append( "</b>" ).append( "<br>" );
		if ( city != null ) sb.append(LocalizedStrings.getString( Application.getResourceBundle(), "city" ) ).append( ": " ).append( "<b>" ).append( city ).append( "</b>" ).append( "<br>" );
		sb.append( "</html>" );
		
		return sb.toString();
	}
    
    // filterType: 0 = category, 1 = country, 2 = language, 3 = search type
    public ArrayList getDistinctValues(int filterType) {
        // Collects values from the shown rows of tableModel, not from allProperties, so active
        // filters narrow the lists; the HashSet removes duplicates and the result is sorted in
        // natural string order. An unknown code yields an empty list.
        HashSet aux = new HashSet();

        for (int i = 0; i < tableModel.getRowCount(); i++) {
            SEProperties p = (SEProperties) tableModel.GetRow(i);

            switch (filterType) {
            case 0:
                aux.add(p.getCategory());
                break;
            case 1:
                aux.add(p.getCountry());
                break;
            case 2:
                aux.add(p.getLanguage());
                break;
            case 3:
                // Falling into default only breaks, so it adds nothing.
                aux.add(getTypeLabel(p));
            default:
                break;
            }

        }

        ArrayList values = new ArrayList(aux);
        Collections.sort(values);
        return values;
    }

    // filterType: 0 = category, 1 = country, 2 = language, 3 = search type
    public void selectAllByValue(int filterType, String value) {
    	// Activates shown rows that match the value and are neither active nor inactive, adding
    	// their IDs to activeSet. When the free-edition limit is hit the loop stops, keeping rows
    	// activated before it. Only the model is refreshed, not the filter, so rows stay listed
    	// until the next refreshTable.
    	for (int i = 0; i < tableModel.getRowCount(); i++)
    	{
    		SEProperties p = (SEProperties) tableModel.GetRow(i);

    		boolean select = false;
    		switch (filterType)
    		{
    		case 0:
    			if (p.getCategory().equals(value) && !p.isSelected())
    			{
    				select = true;
    			}
    			break;
    		case 1:
    			if (p.getCountry().equals(value) && !p.isSelected())
    			{
    				select = true;
    			}
    			break;
    		case 2:
    			if (p.getLanguage().equals(value) && !p.isSelected())
    			{
    				select = true;
    			}
    			break;
    		case 3:
    			if (getTypeLabel(p).equals(value) && !p.isSelected())
    			{
    				select = true;
    			}
    		default:
    			break;
    		}
    		if(select)
    		{		
    			if(isFreeLimitReached())
    			{
    				UserInterface.DisplayMaximumSearchEginesInFree();
    				break;
    			}
    			p.setSelected(STATE_ACTIVE);
    			activeSet.add(p.GetID());
    		}
    	}
    	tableModel.fireTableDataChanged();
    	updateCountLabel();
    }   

    /**
     * Runs only with a project. sortChanged compares the stored preference with the current
     * comparator before overwriting it. Widths are written under the model index while reading the
     * column at its current view position, so dragged columns keep their widths.
     */
    private void saveTableState()
    {
        if ( project != null )
        {
            ProjectStorage storage = project.GetStorage();
            sortChanged = storage.getIntPreference(SORT_BY_COLUMN_KEY, DEFAULT_SORT_COLUMN) != sortComparator.getSortColumn();
            sortChanged |= storage.getBooleanPreference(SORT_ORDER_KEY, true) != sortComparator.isAscending();
            storage.setIntPreference(SORT_BY_COLUMN_KEY, sortComparator.getSortColumn());
            storage.setBooleanPreference(SORT_ORDER_KEY, sortComparator.isAscending());
            
            JTableHeader tableHeader = table.getTableHeader();
            int columnCount = tableHeader.getColumnModel().getColumnCount();

            for (int i = 0; i < columnCount; i++) 
            {
            	int pos = table.convertColumnIndexToView(i);
            	TableColumn column = tableHeader.getColumnModel().getColumn(pos);
                project.GetStorage().setIntPreference(COLUMN_WIDTH_KEY + i, column.getWidth());
            }
        }
    }

    /**
     * With useSelection false every row passes. Otherwise the combo index decides: all means
     * active or inactive, so removed rows never pass.
     */
    private boolean matchesFilter(boolean useSelection, int selectionId, SEProperties p) 
    {
        boolean isSelected = p.getSelected() == STATE_ACTIVE;
        boolean isInactive = p.getSelected() == STATE_INACTIVE;
    	boolean matches = false;
        switch (selectionId) {
        case SELECTION_ALL:
            matches = isSelected || isInactive;
            break;

        case SELECTION_ACTIVE:
        	matches = isSelected;
            break;
            
        case SELECTION_INACTIVE:
        	matches = isInactive;
            break;
            
        default:
        	matches = false;
            break;
        }
        
        boolean ok = false;

        if (useSelection) {
            if (matches) {
                ok = true;
            }
        }

        else {
            ok = true;
        }
        
        return ok;
    }

    private boolean  isActive(Integer id) {
        return activeSet.contains(id);
    }
    
    private boolean  isInactive(Integer id) {
        return inactiveSet.contains(id);
    }

    /**
     * Row object: the stored engine info plus localized country, language and category, the
     * display name, the current selection state, and the state and importance seen at load,
     * against which hasBeenActivated, hasBeenAdded, stateChanged and importanceChanged compare.
     */
    public static class SEProperties extends SearchEngineInfo {
    	private SearchEngineProjectInfo mSEProjectInfo;

    	private String mCountry;
        private String mLanguage;
        private String mCategory;
        private String mDisplayName;
        
        private int mSelected;
        private int mInitSelection;
        private int mInitImportance;
        
        
        
        public SEProperties(SearchEngineInfo info, 
        		SearchEngineProjectInfo seProps, 
        		String displayName, String country, String language, String category, int selected) 
        {
        	super(info);
        	
        	mSEProjectInfo = seProps;
        	
            ResourceBundle bundle = SearchEngineRegistry.getInstance().getResourceBundle();

            mSelected = selected;
			mInitSelection = selected;

            // Localized through the registry's bundle under prefixed keys, for example country.
            // followed by the engine's country code.
            mCountry = LocalizedStrings.getString(bundle, "country." + country); //$NON-NLS-1$
            mLanguage = LocalizedStrings.getString(bundle, "language." + language); //$NON-NLS-1$
            mCategory = LocalizedStrings.getString(bundle, "cat." + category); //$NON-NLS-1$
            mDisplayName = displayName;
            mInitImportance = info.GetImportance();

            // An importance of -1 is replaced by the registry's weight for the engine name;
            // mInitImportance keeps the -1 that was read.
            if(mInitImportance == -1) {
            	SetImportance(SearchEngineRegistry.getEngineWeight(info.GetName()));
            }
        }

		public SearchEngineProjectInfo GetSearchEngineProjectInfo() {
			return mSEProjectInfo;
		}

		public void SetSearchEngineProjectInfo( SearchEngineProjectInfo info ) {
			mSEProjectInfo = info;
		}

		public boolean GetUseGlobalResultsPerPage() {
    		// Without project settings the global page size is used.
    		if(mSEProjectInfo == null) {
    			return true;
    		}
			return mSEProjectInfo.GetUseGlobalResPerPage();
		}

		public int GetProjectResultsPerPage() {
    		// Without project settings the page size reported is 10.
    		if(mSEProjectInfo == null) {
    			return 10;
    		}
			return mSEProjectInfo.GetResultsPerPage();
		}

		/**
		 * Copies the selection state, the project-settings reference and the base engine
		 * properties; the localized texts and the load-time values stay, so change checks still
		 * compare against the state at load.
		 */
		public void Copy( SEProperties p) {
			mSelected = p.mSelected;
			mSEProjectInfo = p.mSEProjectInfo;
			super.CopyProps(p);
		}

		public String getCountry() {
            return mCountry;
        }

        public String getLanguage() {
            return mLanguage;
        }
        
		public String getLanguageCountry() {
            return mLanguage + ", " + mCountry;		 //$NON-NLS-1$
		}

        public String getCategory() {
            return mCategory;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public boolean isRemoved() {
            return mSelected == STATE_REMOVED;
        }

        public boolean isSelected() {
            return mSelected == STATE_ACTIVE || mSelected == STATE_INACTIVE;
        }
        
        public int getSelected()
        {
        	return mSelected;
        }
        
        public void setSelected(int state)
        {
        	mSelected = state;
        }

        /**
         * True only for inactive at load and active now.
         */
        public boolean hasBeenActivated() {
            return mInitSelection == STATE_INACTIVE && mSelected == STATE_ACTIVE;
        }

        /**
         * True only for removed at load and active now.
         */
        public boolean hasBeenAdded() {
            return mInitSelection == STATE_REMOVED && mSelected == STATE_ACTIVE;
        }
        
        public boolean stateChanged() {
            return mInitSelection != mSelected;
        }
        
        public boolean importanceChanged() {
            return GetImportance() != mInitImportance;
        }
        
    }
    
    /**
     * Table model over its own copy of the filtered rows; SetData replaces the copy, Sort orders
     * it in place, and callers then fire the change themselves.
     */
    class TableData extends AbstractTableModel {
        private Vector mSEFilteredList = new Vector();

        public TableData() {
        }

        public void SetData(ArrayList filteredModel) {
            mSEFilteredList.clear();
            mSEFilteredList.addAll(filteredModel);
        }


        /**
         * Returns null outside the current rows, which the mouse handlers and renderers rely on.
         */
        public Object GetRow(int row) {
            if (row >= 0 && row < mSEFilteredList.size()) {
                return mSEFilteredList.get(row);
            } else {						
                return null;
            }
        }

        public void Sort(Comparator comparator) {
            Collections.sort(mSEFilteredList, comparator);
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return mSEFilteredList.size();
        }

        public String getColumnName(int col) {
            return LocalizedStrings.getString(bundle, columnNames[col]);
        }

        public Class getColumnClass(int col) {
            return columnClasses[col];
        }

        public Object getValueAt(int row, int col) {
            if (row >= 0 && row < mSEFilteredList.size()) {
            	SEProperties p = (SEProperties) mSEFilteredList.get(row);
                switch (col) {
                case COL_DISPLAY_NAME:
                    return p.getDisplayName();

                case COL_CATEGORY:
                    return p.getCategory();

                case COL_COUNTRY:
                    return p.getCountry();

                case COL_LANGUAGE:
                    return p.getLanguage();

                case COL_TYPE:
                    return getTypeLabel(p);

                case COL_IMPORTANCE:
                    return Integer.valueOf(p.GetImportance());

                case COL_CUSTOM_NAME:
                    // A missing custom name shows as a dash, which CustomNameRenderer centers.
                    return p.GetCustomName() == null? "-":p.GetCustomName(); //$NON-NLS-1$

                default:
                    break;
                }
            }
            return null;
        }
    }

    /**
     * Sorts by the clicked header's model column; the header is repainted so HeaderRenderer moves
     * the sort icon.
     */
    class HeaderClickListener extends MouseAdapter {

        public void mouseClicked(MouseEvent e) {
	            int columnModelIndex = table.getColumnModel().getColumnIndexAtX(e.getX());
	            int modelIndex = table.convertColumnIndexToModel(columnModelIndex);
	
	            // -1 means the click was not over a column.
	            if (e.getClickCount() < 1 || modelIndex == -1) {
	                return;
	            }
	            if (tableModel == null) {
	                return;
	            }
	
	            sortComparator.setSortColumn(modelIndex);
	            table.getTableHeader().repaint();
	            tableModel.Sort(sortComparator);
	            tableModel.fireTableDataChanged();
        }
    }

    /**
     * Marks the sorted column with one icon for ascending and another for descending; other
     * headers get none.
     */
    class HeaderRenderer extends DefaultTableCellRenderer {
        public HeaderRenderer()
        {
            setHorizontalAlignment(CENTER);
            setHorizontalTextPosition(LEFT); 
        }
        
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        
            JTableHeader header = table.getTableHeader();
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            Font font = header.getFont();
            

            if (table.convertColumnIndexToModel(column) != sortComparator.getSortColumn())
            {
                setIcon(null);
            }
            else
            {
                setIcon(sortComparator.isAscending() ? UserInterface.getGotoIcon() : UserInterface.getOkIcon());
            }
            setFont(font);

            setText((value == null) ? "" : value.toString()); //$NON-NLS-1$
            setBorder(UIManager.getBorder("TableHeader.cellBorder")); //$NON-NLS-1$
            return this;
        }

    }

    /**
     * Returns a localized search-type label from markers in the engine name. Example: a name
     * containing .lang.cntr gives the label filled with "language, country". The combined marker
     * is tested first because such a name also contains .cntr and .lang; a name with none of them
     * is a web search.
     */
    private String getTypeLabel(SEProperties props) {
    	String type = null;
    	if ( props == null ) return null;
    	
    	if ( props.GetName().indexOf( ".lang.cntr" ) != -1 ) {
    		type = LocalizedStrings.format(bundle, "search.in.country.language", props.getLanguageCountry());
    	} else
    		if ( props.GetName().indexOf( ".cntr" ) != -1 ) {
        		type = LocalizedStrings.format(bundle, "search.in.country.language", props.getCountry());
    		} else
    			if ( props.GetName().indexOf( ".lang" ) != -1 ) {
    				type = LocalizedStrings.format(bundle, "search.in.country.language", props.getLanguage());
    			} else {
    				type = LocalizedStrings.getString(bundle, "seoption.websearch");
    			}
    	
        return type;
    }

    /**
     * Builds the link list on first call and returns the same instance afterward.
     */
    public LinkList GetContextHelp() {
        if (contextHelp != null) {
            return contextHelp;
        } else {
            contextHelp = new LinkList();
            contextHelp.addLink(ContextHelpCatalog.getContextHelp("project-settings-se", null)); //$NON-NLS-1$
            contextHelp.addLink(ContextHelpCatalog.getContextHelp("project-settings-se1", null)); //$NON-NLS-1$
            contextHelp.addLink(ContextHelpCatalog.getContextHelp("project-settings-se2", null)); //$NON-NLS-1$

            return contextHelp;
        }
    }

	public boolean isSortChanged() {
		return sortChanged;
	}

	/**
	 * Sort order for the rows. Ties on any column fall back to display name, and the direction is
	 * applied last by negating the result.
	 */
	class SortComparator extends ColumnComparator 
	{

		
		@Override
		public int compareByColumn( Object o1, Object o2, int column, boolean asc) {
			
			SEProperties p1 = (SEProperties) o1;
			SEProperties p2 = (SEProperties) o2;
			int res;

            if (p1 == p2) {
                return 0;
            }

            // A null row sorts first ascending and last descending; these early returns already
            // carry the direction.
            if (p1 == null) {
                return asc ? -1 : 1;
            }

            if (p2 == null) {
                return asc ? 1 : -1;
            }

            res = 0;
            
            switch (column) {
            case COL_DISPLAY_NAME:
                res = p1.getDisplayName().compareToIgnoreCase(p2.getDisplayName());
                break;

            case COL_CATEGORY:
                res = p1.getCategory().compareToIgnoreCase(p2.getCategory());
                break;

            case COL_COUNTRY:
                res = p1.getCountry().compareToIgnoreCase(p2.getCountry());
                break;

            case COL_LANGUAGE:
                res = p1.getLanguage().compareToIgnoreCase(p2.getLanguage());
                break;

            case COL_TYPE:
                res = getTypeLabel(p1).compareToIgnoreCase(getTypeLabel(p2));
                break;
                
            case COL_IMPORTANCE:
            	// Compared second minus first, so ascending lists higher importance first.
            	// Example: importance 3 against 1 gives 1 - 3 = -2, placing the 3 ahead.
            	res = p2.GetImportance() - p1.GetImportance();
            	break;
           	
            case COL_CUSTOM_NAME:
            {
            	// Missing custom names come before present ones in ascending order, and present
            	// names compare in reverse, second against first.
            	if(p1.GetCustomName() == null && p2.GetCustomName() == null)
            	{
            		res = 0;
            	}
            	else if (p1.GetCustomName() == null)
        		{
        			res = -1;
        		} else if (p2.GetCustomName() == null)
        			{
        				res = 1;
        			} else {
                		res = p2.GetCustomName().compareToIgnoreCase(p1.GetCustomName());
            		}
            	break;
            }
            default:
                break;
            }

            // Equal keys fall back to display name before the direction is applied.
            if (res == 0) {
                res = p1.getDisplayName().compareToIgnoreCase(p2.getDisplayName());
            }
            
            res = asc ? res : -res;
            return res;
		}

	}
	
	/**
	 * IDs of all rows that are active or inactive, across allProperties rather than only the shown
	 * rows.
	 */
	public IntHashSet getSelectedIds()
	{
		IntHashSet selectedIds = new IntHashSet();
        for (Iterator iter = allProperties.iterator(); iter.hasNext();) {
            SEProperties p = (SEProperties) iter.next();
            if((p.getSelected() != STATE_INACTIVE && p.getSelected() != STATE_ACTIVE))
            {
            	continue;
            }
            Integer id = p.GetID();
            selectedIds.add(id);
        }
        return selectedIds;
	}
	
	/**
	 * IDs of all inactive rows in allProperties.
	 */
	public IntHashSet getInactiveIds()
	{
		IntHashSet selectedIds = new IntHashSet();
        for (Iterator iter = allProperties.iterator(); iter.hasNext();) {
            SEProperties p = (SEProperties) iter.next();
            if(p.getSelected() != STATE_INACTIVE)
            {
            	continue;
            }
            Integer id = p.GetID();
            selectedIds.add(id);
        }
        return selectedIds;
	}

	/**
	 * Searches only the shown rows, so an engine hidden by filters yields null.
	 */
	public SEProperties findRowById(int id)
	{
		TableData model = (TableData)table.getModel();
		for(int i = 0; i < model.getRowCount(); i++)
		{
			SEProperties se = (SEProperties)model.GetRow(i);
			if(se.GetID() == id)
			{
				return se;
			}
		}
		return null;
	}

	/**
	 * Send a request for new search engines to our server
	 */
	public void sendRequest( String source, String comments ) {
		
		// Shows the request dialog; null means cancelled. An empty source ends silently. A source
		// or comment over 100 characters shows a warning and reopens the dialog with the entered
		// text by calling itself, until the input fits or is cancelled.
		String[] data = showRequestDialog(source, comments);
		
		if(data == null) {
			return;
		}
		
		source = data[0];
		comments = data[1];
		
		if(source.length() == 0)
		{
			return;
		}
		
		if(source.length() > 100) {
			JOptionPane.showMessageDialog(UserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "se.request.warning"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), //$NON-NLS-1$ //$NON-NLS-2$
				JOptionPane.WARNING_MESSAGE);
			sendRequest(source, comments);
			return;
		}
		if(comments.length() > 100) {
			JOptionPane.showMessageDialog(UserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "se.request.warning1"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), //$NON-NLS-1$ //$NON-NLS-2$
				JOptionPane.WARNING_MESSAGE);
			sendRequest(source, comments);
			return;
		}
		
		OutputStreamWriter out = null;
		BufferedReader in = null;
		
		try
		{
			String licenseId = null;
			// The license ID is sent only outside trial mode and is appended without URL encoding;
			// the email is always encoded and sent.
			if(!LicenseManager.isTrialMode()) {
				licenseId = LicenseManager.getLicenseId();
			}
			String email = LicenseManager.getRegisteredEmail();
			
			StringBuffer sb = new StringBuffer();
			sb.append("src=" + URLEncoder.encode(source, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("&comments=" + URLEncoder.encode(comments, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
			if(licenseId != null) {
				sb.append("&id=" + licenseId); //$NON-NLS-1$
			}
			sb.append("&email=" + URLEncoder.encode(email, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
			
			// Posts the form body, then reads one response line, which is discarded and not
			// checked.
			URL url = new URL(requestUrl);
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			out = new OutputStreamWriter(conn.getOutputStream());  
			out.write(sb.toString());  
			out.flush();
			
			
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			in.readLine();
		}
		catch (UnknownHostException ex) {
			// An unknown host is logged as severe and any other failure as info; neither is shown
			// to the user.
			AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "se.request.error1"), ex); //$NON-NLS-1$
			return;
		} catch (Exception ex) {
			AbstractApplication.log(Level.INFO, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "se.request.error"), ex); //$NON-NLS-1$
			return;
		} finally {
			// Both streams are closed whatever happened, and failures while closing are ignored.
			if (out != null){
				try {
					out.close();
				} catch (IOException ex) {}
			}
			if (in != null){
				try {
					in.close();
				} catch (IOException ex) {}
			}
		}
		
	}

	/**
	 * Modal option pane with the message, a source field, a label and a scrollable comments area.
	 * Given texts are prefilled and fully selected so typing replaces them. Returns both texts on
	 * OK, null on cancel or close.
	 */
	private String[] showRequestDialog( String source, String comments) {
		String message = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "se.request.text"); //$NON-NLS-1$
		JLabel requestLabel = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "comments")); //$NON-NLS-1$
		JTextField tbSource = new JTextField();
		JTextArea tbComments = new JTextArea();
		CustomScrollPane scroll = new CustomScrollPane(tbComments);
		scroll.setPreferredSize(new Dimension(300, 100));
		
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		panel.add(scroll, c);
		 
		Object[] params = new Object[] { message, tbSource, requestLabel, scroll };
	
		JOptionPane pane = new JOptionPane(params, JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null, null);
		Object[] options = pane.getOptions();
		pane.setWantsInput(false);
		
		JDialog dialog = pane.createDialog(UserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "se.request.title")); //$NON-NLS-1$
	
		if(source != null) {
			tbSource.setText(source);
			tbSource.setSelectionStart(0);
			tbSource.setSelectionEnd(source.length());
		}
		if(comments != null) {
			tbComments.setText(comments);
			tbComments.setSelectionStart(0);
			tbComments.setSelectionEnd(comments.length());
		}
		
		// setVisible blocks until the modal dialog closes; the chosen value is read afterward.
		dialog.setVisible(true);
		dialog.dispose();
		
		int result = getDialogResult(pane.getValue(), options);
		if(result == JOptionPane.OK_OPTION) {
			return new String[] { tbSource.getText(), tbComments.getText() };
		} else {
			return null;
		}
	}

	/**
	 * Maps the pane's value to a result code. The pane here is created with null options, so
	 * getOptions returns null and the Integer the pane stores decides; a dialog closed by its
	 * frame leaves value null, which maps to CLOSED_OPTION.
	 */
	private static int getDialogResult(Object value, Object[] options) {
		        if (value == null) {
		            return JOptionPane.CLOSED_OPTION;
		        }

		        if (options == null) {
		            if (value instanceof Integer)
		                return ((Integer) value).intValue();
		            return JOptionPane.CLOSED_OPTION;
		        }

		        int n = options.length;
		        for (int i = 0; i < n; i++) {
		            if (options[i].equals(value))
		                return i;
		        }

		        return JOptionPane.CLOSED_OPTION;
		    }
	
	// the free edition allows at most three selected engines
	private boolean isFreeLimitReached()
	{
		if(!LicenseManager.isFreeEdition())
		{
			return false;
		}
		
		// Active and inactive both count; example: 2 active plus 1 inactive reaches the limit, so
		// callers refuse any further engine not already counted.
		int sz = activeSet.size() + inactiveSet.size();
		if(sz >= 3)
		{
			return true;
		}
		return false;
	}

	/**
	 * Context-menu action that runs editProperties on the row captured when the menu was built.
	 */
	class PropertiesAction extends AbstractAction {
		private SEProperties mSE;

		PropertiesAction( SEProperties se) {
			putValue(AbstractAction.NAME, LocalizedStrings.getString(bundle, "se.select.prop"));
			mSE = se;
		}

		public void actionPerformed(ActionEvent e) {
			editProperties(mSE);
		}

	}
	
	/**
	 * Same as PropertiesAction for several rows, through editMultipleProperties.
	 */
	class MultiPropertiesAction extends AbstractAction {
		private ArrayList mSEs;

		MultiPropertiesAction( ArrayList se) {
			putValue(AbstractAction.NAME, LocalizedStrings.getString(bundle, "se.select.prop"));
			mSEs = se;
		}

		public void actionPerformed(ActionEvent e) {
			editMultipleProperties(mSEs);
		}

	}

	
	/**
	 * Flips every shown row, or only the table-selected rows: removed becomes active, active or
	 * inactive becomes removed. At the free limit the loop stops at the first refused activation,
	 * keeping earlier changes. Example in the free edition with two engines selected and rows A
	 * removed, B removed, C active: A is activated and reaches three, B is refused and the loop
	 * ends, so C stays active.
	 */
	class InvertAction extends AbstractAction {
		
		boolean mOnlySelected = false;
		
		InvertAction(){
			this(false);
		}
		
		InvertAction(boolean onlySelected){
			putValue(AbstractAction.NAME, LocalizedStrings.getString(bundle, "se.select.invert"));
			mOnlySelected = onlySelected;
		}
		
		public void actionPerformed(ActionEvent e) {
			TableData model = (TableData) table.getModel();
			if(mOnlySelected)
			{
				int[] rows = table.getSelectedRows();
				for(int i = 0; i < rows.length; i++)
				{
					SEProperties seProp = (SEProperties)model.GetRow(rows[i]);
					if(seProp == null)
					{
						continue;
					}
					
					int newValue = (seProp.getSelected() != STATE_ACTIVE && seProp.getSelected() != STATE_INACTIVE) ? STATE_ACTIVE : STATE_REMOVED;
					
					
					if(newValue == STATE_ACTIVE)
					{	
						if(isFreeLimitReached())
						{
							UserInterface.DisplayMaximumSearchEginesInFree();
							break;
						}	
						activeSet.add(seProp.GetID());
					}
					else if(newValue == STATE_REMOVED)
					{
						activeSet.remove(seProp.GetID());
						inactiveSet.remove(seProp.GetID());
					}
					seProp.setSelected(newValue);
				}
			}
			else
			{
				int aRecordCount = model.getRowCount();
				for(int i = 0; i < aRecordCount; ++i) 
				{
					SEProperties seProp = (SEProperties)model.GetRow(i);
					if(seProp == null)
					{
						continue;
					}
					
					int newValue = (seProp.getSelected() != STATE_ACTIVE && seProp.getSelected() != STATE_INACTIVE) ? STATE_ACTIVE : STATE_REMOVED;
					
					if(newValue == STATE_ACTIVE)
					{	
						if(isFreeLimitReached())
						{
							UserInterface.DisplayMaximumSearchEginesInFree();
							break;
						}	
						activeSet.add(seProp.GetID());
					}
					else if(newValue == STATE_REMOVED)
					{
						activeSet.remove(seProp.GetID());
						inactiveSet.remove(seProp.GetID());
					}
					seProp.setSelected(newValue);
				}
			}
			refreshTable();
			updateCountLabel();
		}
	}

	/**
	 * Sets every shown row, or only the table-selected ones, to removed and drops its ID from both
	 * sets; removal never hits the limit.
	 */
	class DeselectAllAction extends AbstractAction {
		boolean mOnlySelected = false;

		DeselectAllAction() {
			this(false);
		}
		DeselectAllAction(boolean onlySelected) {
			putValue(AbstractAction.NAME, LocalizedStrings.getString(bundle, "reports.custom.deselect"));
			mOnlySelected = onlySelected;
		}

		public void actionPerformed(ActionEvent e) {

			TableData model = (TableData) table.getModel();
			if(mOnlySelected)
			{
				int[] rows = table.getSelectedRows();
				for(int i = 0; i < rows.length; i++)
				{
					SEProperties seProp = (SEProperties)model.GetRow(rows[i]);
					if(seProp == null)
					{
						continue;
					}
					
					seProp.setSelected(STATE_REMOVED);
					activeSet.remove(seProp.GetID());
					inactiveSet.remove(seProp.GetID());
				}
			}
			else
			{	
				int aRecordCount = model.getRowCount();
				for(int i = 0; i < aRecordCount; ++i) 
				{
					SEProperties seProp = (SEProperties)model.GetRow(i);
					if(seProp == null)
					{
						continue;
					}
					
					seProp.setSelected(STATE_REMOVED);
					activeSet.remove(seProp.GetID());
					inactiveSet.remove(seProp.GetID());
				}
			}
			refreshTable();
			updateCountLabel();
		}
	}

	/**
	 * Sets every shown row, or only the table-selected ones, to active and adds its ID to
	 * activeSet; the free-edition check runs before each row and stops the loop at the limit.
	 */
	class SelectAllAction extends AbstractAction {
		boolean mOnlySelected = false;

		SelectAllAction() {
			this(false);
		}
		
		SelectAllAction(boolean onlySelected) {
			putValue(AbstractAction.NAME, LocalizedStrings.getString(bundle, "se.select.all"));
			mOnlySelected = onlySelected;
		}

		public void actionPerformed(ActionEvent e) {

			TableData model = (TableData) table.getModel();
			if(mOnlySelected)
			{
				int[] rows = table.getSelectedRows();
				for(int i = 0; i < rows.length; i++)
				{
					SEProperties seProp = (SEProperties)model.GetRow(rows[i]);
					if(seProp == null)
					{
						continue;
					}
					
					if(isFreeLimitReached())
					{
						UserInterface.DisplayMaximumSearchEginesInFree();
						break;
					}
					seProp.setSelected(STATE_ACTIVE);
					activeSet.add(seProp.GetID());
				}
			}
			else
			{	
				int aRecordCount = model.getRowCount();
				for(int i = 0; i < aRecordCount; ++i) 
				{
					SEProperties seProp = (SEProperties)model.GetRow(i);
					if(seProp == null)
					{
						continue;
					}
					
					if(isFreeLimitReached())
					{
						UserInterface.DisplayMaximumSearchEginesInFree();
						break;
					}
					seProp.setSelected(STATE_ACTIVE);
					activeSet.add(seProp.GetID());
				}
			}

			refreshTable();
			updateCountLabel();
		}
	}
	
	class TableMouseListener extends MouseAdapter
	{

		/**
		 * The popup is checked on both press and release because platforms differ in which of the
		 * two events Swing reports as the popup trigger.
		 */
		public void mousePressed(MouseEvent evt) {
			handlePopup(evt);
		}

		public void mouseReleased(MouseEvent evt) {
			handlePopup(evt);
		}

		private void handlePopup(MouseEvent evt) {
			if(evt.isPopupTrigger()) {
					
				// With at most one row selected, the row under the pointer is selected first so
				// the single-row menu targets it; a click below the last row shows no menu.
				if (table.getSelectedRowCount() <= 1)
				{
					int row = table.rowAtPoint(evt.getPoint());
					table.changeSelection(row, 0, false, false);
					
					if(row == -1)
					{
						return;
					}
					
					TableData model = (TableData) table.getModel();
					SEProperties se = (SEProperties)model.GetRow(row);
					if(se == null)
					{
						return;
					}

					JPopupMenu menu = new JPopupMenu();
					menu.add(new PropertiesAction(se));
					menu.add(new OpenURLAction());
					menu.add(new ExportToCSVAction());
					menu.show(evt.getComponent(), evt.getX(), evt.getY());	
				}
				else
				{
					// With several rows selected the menu offers batch properties and select,
					// deselect and invert over just those rows.
					JComponent button = (JComponent) evt.getSource();
					final JPopupMenu menu = new JPopupMenu();
					
					int[] rows = table.getSelectedRows();
					if(rows != null)
					{
						ArrayList seProps = new ArrayList();
						for(int i = 0; i < rows.length; i++)
						{
							SEProperties se = (SEProperties)((TableData) table.getModel()).GetRow(rows[i]);
							seProps.add(se);
						}
						menu.add(new MultiPropertiesAction(seProps));
					}
					
					menu.add(new SelectAllAction(true));
					menu.add(new DeselectAllAction(true));
					menu.add(new InvertAction(true));
					
					menu.show(button, evt.getX(), evt.getY());
				}
			}
		}

		/**
		 * A double click opens the properties dialog; a single click within 40 pixels of the
		 * table's left edge toggles the row, covering the icon and checkbox in the first column.
		 * Active and inactive both count as selected, so such a click removes either, and a
		 * removed row comes back as active.
		 */
		public void mouseClicked(MouseEvent evt) {
			if(evt.getSource() != table) return;
			
			int row = table.getSelectedRow();
			if (row == -1) return;
			
			TableData model = (TableData) table.getModel();
			SEProperties props = (SEProperties)model.GetRow(row);
			if(props == null) return;
			Integer id = props.GetID();
			
			if (evt.getClickCount() > 1) {
				editProperties(props);
				return;
			} else {
				if (evt.getX() <= 40) {
					boolean newValue = !props.isSelected();
					
					// Only adding is limited; removing always proceeds.
					if(isFreeLimitReached() && newValue)
					{
						UserInterface.DisplayMaximumSearchEginesInFree();
						return;
					}
					
					props.setSelected(newValue ? STATE_ACTIVE : STATE_REMOVED);
					if(props.getSelected() == STATE_ACTIVE)
					{
						activeSet.add(id);
					}
					else if(props.getSelected() == STATE_REMOVED)
					{
						activeSet.remove(id);
						inactiveSet.remove(id);
					}
					// With the selection filter on, a toggled row may have to leave the view, so
					// the full refresh runs; otherwise a repaint is enough.
					if(!showSelectedOnlyBox.isSelected()) {
						table.repaint();
					} else {
						refreshTable();
					}
				}
			}
			updateCountLabel();
		}
	}
	
	/**
	 * Renderer component: the engine icon sits on the west side and the checkbox, whose text is
	 * the name, fills the rest; both are opaque with white defaults.
	 */
	public class SEItemPanel extends JPanel
    {
		private final JCheckBox mCheckBox;
		private final JLabel mIconLabel;
    	
        SEItemPanel()
        {
        	mCheckBox = new JCheckBox();
            mIconLabel = new JLabel();

            setLayout(new BorderLayout());
            
            add("Center", mCheckBox);
            add("West", mIconLabel);
        	
        	mCheckBox.setBackground(Color.WHITE);
        	mIconLabel.setBackground(Color.WHITE);
        	
        	mIconLabel.setOpaque(true);
            mCheckBox.setOpaque(true);
        }
        
        public void setText(String text)
        {
				mCheckBox.setText(text);
        }
        
        public void setSelected(boolean selected)
        {
				mCheckBox.setSelected(selected);
        }
        
        public void setBackgroundColor(Color bg)
        {
				mCheckBox.setBackground(bg);
        }

        public void setTextColor(Color fg)
        {
        	mCheckBox.setForeground(fg);
        }
        
        public void setIcon(ImageIcon icon)
        {
        	mIconLabel.setIcon(icon);
        }
    }
	
	/**
	 * Reads the row object from the model using the view row, then shows icon, name and checkbox
	 * state. Rows not selected in the table draw inactive engines in gray and others in black on
	 * white; table-selected rows use the table's selection colors.
	 */
	public class SECellRenderer extends SEItemPanel implements TableCellRenderer
    {
        public SECellRenderer()
        {
        	super();
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
        	TableData model = (TableData) table.getModel();
        	SEProperties se = (SEProperties)model.GetRow(row);
        	if(se == null)
        	{
				setText(null);
				setIcon(null);
				return this;
        	}
        	String engineName = se.GetName();
			setText(se.getDisplayName());
        	ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName(engineName); 
            
            if(engine != null)
            {	
            	setIcon(engine.GetImage(engineName));
            }
			setSelected(se.isSelected());
			
			if (!isSelected)
			{
				if(se.getSelected() == STATE_REMOVED)
				{
					setTextColor(Color.BLACK);
				}
				else if(se.getSelected() == STATE_INACTIVE)
					{
						setTextColor(Color.GRAY);
					}
					else
					{
						setTextColor(Color.BLACK);
					}
				setBackgroundColor(Color.WHITE);
			}
			else
			{
				setTextColor(SelectSearchEngines.this.table.getSelectionForeground());
		        setBackgroundColor(SelectSearchEngines.this.table.getSelectionBackground());
			}
		
			return this;
		}
    }
	
	/**
	 * Shows the importance as a label with a color from SEPropertiesDialog; table-selected rows
	 * keep the selection foreground.
	 */
	static class ImportanceRenderer extends DefaultTableCellRenderer  {

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

			// The value is the Integer that getValueAt boxes for COL_IMPORTANCE.
			setText(SEPropertiesDialog.getImportanceLabel(((Integer) value).intValue(), false));
			
			if ( !isSelected )
				setForeground(SEPropertiesDialog.getImportanceColor((Integer) value));
			
			return comp;
		}
	}
	
	/**
	 * Centers the dash that getValueAt shows for a missing custom name and left-aligns real names.
	 */
	static class CustomNameRenderer extends DefaultTableCellRenderer
	{
		
		public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) {
			Component component = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, rowIndex, vColIndex );
			if(value.equals("-")) {
				setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
			} else {
				setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
			}
			return component;
		}
	}
	
	/**
	 * Opens the request dialog with empty fields.
	 */
	class RequestAction implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			sendRequest("",""); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Opens the browser at the URL the engine builds for an empty query at offset 0, using
	 * GetQueryURL1 for engines implementing ISearchEngine4; any exception while building ends the
	 * action without a message.
	 */
	private class OpenURLAction extends AbstractAction {
		
		public OpenURLAction() {
			putValue(AbstractAction.NAME, LocalizedStrings.getString(bundle, "se.openbr"));
		}
		
		public void actionPerformed(ActionEvent e) {
			int row = table.getSelectedRow();
			SEProperties se = (SEProperties)((TableData) table.getModel()).GetRow(row);
			if(se == null) {
				return;
			}
			
			String engineName = se.GetName();
			ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName(engineName); 
	        Query query;
	        URL queryURL = null;
			
			try {
				query = new Query(""); //$NON-NLS-1$
				if(engine instanceof ISearchEngine4) {
					queryURL = ((ISearchEngine4)engine).GetQueryURL1(query, 0, engineName);
				} else {
					queryURL = engine.GetQueryURL(query, 0, engineName);
				}
			} catch (Exception e1) {
				return;
			}

			Application.GetBrowserOpener().open(queryURL.toString());
		}
	}
	
	/**
	 * Writes the shown table rows, all of them, to CSV through the inherited export dialog.
	 */
	protected class ExportToCSVAction extends ExportSelectedItemsToCSVAction
	{		
		public ExportToCSVAction()
		{	
			super(AbstractUserInterface.getMainFrame());
		}
			
		/**
		 * selected gives the column order and sorted, indexed by column, marks which columns are
		 * written; if the order array does not cover every column nothing is written. Fields
		 * containing a comma, quote, CR or LF are quoted with inner quotes doubled, so He said
		 * "hi" becomes "He said ""hi""". Every field, the last included, is followed by a comma.
		 */
		public void AddItems( PrintWriter out, int[] selected, boolean[] sorted ) {
			
			if ( selected.length != tableModel.getColumnCount() )
				return;
			
			for ( int i=0; i < tableModel.getRowCount(); i++ ) {
				for ( int j = 0; j < tableModel.getColumnCount(); j++) {
					int col = selected[j];
					if(!sorted[col]) {
						continue;
					}
					String text = String.valueOf( tableModel.getValueAt( i, col ) );
					if ( text.indexOf( ',' ) != -1 || text.indexOf( '"' ) != -1 || text.indexOf( '\n' ) != -1 || text.indexOf( '\r' ) != -1 ) {
						text = "\"" + text.replace( "\"", "\"\"" ) + "\"";
					}
					out.print( text + "," );
				}
				out.println();
			}
				
		}

		@Override
		public String GetItemName( int i ) {
			
			// Returns header names for columns 0 to 5 and null for -1 or any other index.
			if ( i == -1 ) return null;
			
			switch ( i ) {
			case 0: return tableModel.getColumnName(0);
			case 1: return tableModel.getColumnName(1);
			case 2: return tableModel.getColumnName(2);
			case 3: return tableModel.getColumnName(3);
			case 4: return tableModel.getColumnName(4);
			case 5: return tableModel.getColumnName(5);
			default: return null;
			}
		}
		
		@Override
		public void InitInputElems() {
			// Column keys, default order and default inclusion for the export dialog, all seven
			// columns included; the three string keys name the stored export preferences.
			kItemsNames = columnNames;
			kDefaultItemsOrder = new int [] { 0, 1, 2, 3, 4, 5, 6 };
			kDefaultItemsSelection = new boolean [] { true, true, true, true, true, true, true };
					
			kItems = "SearchEngines.Items";
			kItemsSelected = "SearchEngines.ItemsSelected";
			kLastExportPath = "SearchEngines.ExportCSV.Path";
			mDefaultItemCannotDeselect = 0;	// name cannot be deselected
		}
		
	}

}
