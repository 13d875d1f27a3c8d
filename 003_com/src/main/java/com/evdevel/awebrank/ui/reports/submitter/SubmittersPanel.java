/*
 * Shows submission targets as a two-level tree, with top-level engines and their grouped
 * sub-submitters, beside a detail area that holds a cached description page, a comment box and the
 * last submission date. Engine names come from SearchEngineRegistry: loadSubmitterEntries builds
 * the top-level entries, and buildTreeModel attaches grouped children and applies the text filter
 * and the submitted-only toggle before rebuildTree swaps in a fresh JTree. Every Submitter and the
 * report dialog read one shared submitterResults set, which reloadDetails refills from the project
 * database. Selecting a node hands its Submitter to SubmitterDetailPanel, which downloads and
 * caches HTML pages on background threads and saves comments on switch, on clear and shortly after
 * typing stops. The detail panel must be created through createContentComponent before the engine
 * panel is built, because rebuilding the tree clears it.
 */
package com.evdevel.awebrank.ui.reports.submitter;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISubmitter;
import com.evdevel.awebrank.submission.Submitter;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.event.ChangeFlags;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.ControlKeys;
import com.evdevel.util.FileUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.HttpUtil;
import com.evdevel.util.SimpleFilterPane;
import com.evdevel.util.SingleBevelBorder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Settings panel whose main panel is the engine tree with its filter bar and whose content
 * component is the SubmitterDetailPanel; getInstance keeps one shared instance.
 */
public class SubmittersPanel extends  AbstractSettingsPanel
{
    
//----------------------------------------------------------------
// Class
//----------------------------------------------------------------

	/**
	 * Split panel divider location is stored into project storage 
	 */
	public static final String SPLITTER_KEY = "SubmitterSplitter";

	
	/**
	 * Stays null until getEnginePanel or createMainPanel builds the components.
	 */
	private JPanel enginePanel; 
	/**
	 * Replaced by a new JTree on every rebuildTree, so no outside code should keep a reference to
	 * an old tree.
	 */
	private JTree engineTree;
	private CustomScrollPane treeScrollPane;
	private FilterComponent filterPane; 
	private JPanel topPanel;
	private JToggleButton filterToggle;

	/**
	 * Set from filterToggle by FilterAction; when true, passesSubmittedFilter lets through only
	 * engines that have a stored submission.
	 */
	private boolean showAllEngines = false;
	
	/**
	 * Actions
	 */
	private Action openAction;
	/**
	 * Created lazily by createContentComponent; buildTreeModel and the selection listener call it
	 * without a null check, so it has to exist before any tree is built.
	 */
	private SubmitterDetailPanel detailPanel;
	
	/**
	 * DB
	 */
	private HashtableResultSet submitterResults = new HashtableResultSet(new int[] {0,1,2}, false, true);
	/**
	 * Set by the first getInstance call and never replaced.
	 */
	private static SubmittersPanel instance;	

	/**
	 * Resolved once when the class loads, so a later change of resource bundle does not alter the
	 * title.
	 */
	public static final String panelName = LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"submitter");
	
//----------------------------------------------------------------
// Constructor
//----------------------------------------------------------------	
    public SubmittersPanel(AbstractProject project)
    {
    	super(project,7) ;
        // Registers this panel for project events; the handlers below do nothing with them.
        getProject().addProjectListener (this) ;
    }
    
	//------------------------------------------------------------
	// Other
	//------------------------------------------------------------	
    /**
     * Initializes this panel.<br>
     * construieste interfata utilizator pentru acest panel
     */
    public void buildComponents ()
    {	
    	// Order matters here: treeScrollPane and filterPane must exist before rebuildTree, because
    	// rebuildTree puts the tree into the scroll pane and matchesFilter reads the filter text.
    	enginePanel = new JPanel (new BorderLayout());

		treeScrollPane = new CustomScrollPane();
		
		// setup engine list filter panel
		topPanel = new JPanel ();
		topPanel.setLayout(new BorderLayout());
		filterPane = new FilterComponent(Application.getResourceBundle());
		filterToggle = new JToggleButton(new FilterAction());
				
		Border toggleBorder = BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
																BorderFactory.createEmptyBorder(0,2,0,2));
		
		filterToggle.setBorder(toggleBorder);
		filterToggle.setMargin(AbstractUserInterface.getDefaultInsets());
		filterToggle.setFocusable(false);
		
		JPanel togglePanel = new JPanel(new BorderLayout());
					
		togglePanel.add(filterToggle, BorderLayout.EAST);

		// The first build does not expand rows, so top-level engines start collapsed; only filter
		// changes call expandAllRows.
		rebuildTree();
				
		topPanel.add(filterPane, BorderLayout.CENTER);
		topPanel.add(togglePanel, BorderLayout.EAST);
		
		
		enginePanel.add(topPanel, BorderLayout.NORTH);
		enginePanel.add(treeScrollPane, BorderLayout.CENTER);

    }
 
	/**
	 * Factory method<br>
	 * build or return the main panel object for this GUI
	 */ 
	public JPanel getEnginePanel()
	{
		// Lazy build, so repeated calls return the same panel and run buildComponents only once.
		if (enginePanel == null)
			buildComponents ();
		return enginePanel;
	}

	
    /**
     * Rebuild the search engines tree based on the current filter.
     */
    
    private synchronized void rebuildTree()
    {
    	// Each rebuild creates a new tree with new listeners, which drops the previous selection
    	// and expansion state.
    	engineTree = new JTree (buildTreeModel());
		
		engineTree.addMouseListener(new PopupMouseListener());
		
		engineTree.setRootVisible (false);
		engineTree.setShowsRootHandles (true);
		
		SETreeCellRenderer renderer = new SETreeCellRenderer();
		
		engineTree.setCellRenderer(renderer);
		
		// Swapping the viewport view is what makes the rebuilt tree visible; the old tree and its
		// listeners are simply dropped.
		treeScrollPane.setViewportView(engineTree);
		
		engineTree.addTreeSelectionListener(new SearchEngineSelectionListener());
    }
 
    /**
     * Checks if engine name is one of the excluded names
     * (.cntr and .lang files, names starting with a digit, MSN.sponsored)
     */
    public boolean isExcludedEngine(String text)
    {
		// Text must be non-empty, because charAt(0) throws StringIndexOutOfBoundsException on an
		// empty name.
		return isResourceFile(text)
		|| Character.isDigit(text.charAt (0))
		|| (text.startsWith("MSN.sponsored"))
		;
    }
    
   /**
    * Build the tree model 
    */ 
  private DefaultMutableTreeNode buildTreeModel ()
  {
		// Works in three passes: map top-level entries by name, attach grouped sub-submitters to
		// their parent entry, then emit one node per visible entry with child nodes under it.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode ();

		HashMap entryMap = new HashMap ();
	
		// retrieve and add all engines
		ArrayList entries = loadSubmitterEntries();
		for (Iterator iterator = entries.iterator (); iterator.hasNext ();)
		{
			SearchEngineEntry entry = (SearchEngineEntry)iterator.next ();
			// Keyed by engine name, so if two entries share a name the later one in sorted order
			// replaces the earlier one in the map.
			entryMap.put (entry.getEngineName (), entry);
		}		
	
		for (Iterator iterator = SearchEngineRegistry.getInstance().getEngines ().iterator (); iterator.hasNext ();)
		{
			ISearchEngine searchEngine = (ISearchEngine)iterator.next ();
			
			// Only engines that implement ISubmitter take part; other registry engines are
			// skipped.
			if (! (searchEngine instanceof ISubmitter))
				continue;
			
			for(Iterator subIterator = searchEngine.GetSubSearchEngineList().iterator(); subIterator.hasNext();)
			{
				String submitterName = (String)subIterator.next();
				
				if (isExcludedEngine(submitterName))
					continue;

				// Only names that have a group parent are handled here; parentless names became
				// top-level entries in loadSubmitterEntries.
				if (((ISubmitter)searchEngine).GetGroupParent(submitterName) != null)
				{
					// Null when the parent was not loaded as a top-level entry, for example when
					// it is a resource file or its Submitter failed to build; the child is then
					// dropped.
					SearchEngineEntry entry = (SearchEngineEntry)entryMap.get (((ISubmitter)searchEngine).GetGroupParent(submitterName));
		
					Submitter submitter;
					try
					{			
						submitter = new Submitter (submitterName, (Project)getProject(), submitterResults);
					}
					catch (Submitter.MissingSearchEngineException ex)
					{
						// A sub-engine whose Submitter cannot be built is left out of the tree
						// silently.
						continue;
					}
						
					// Children are filtered before attaching, so an entry ends up with submitters
					// only when at least one child matches both filters.
					if (entry != null && matchesFilter(submitter.getDisplayName())
							&& passesSubmittedFilter(submitterName))
						entry.addSubmitter(submitter);
				}			
			}
		}
	
		for (Iterator iterator = entries.iterator (); iterator.hasNext ();)
		{
			SearchEngineEntry entry = (SearchEngineEntry)iterator.next ();
			
			// ne asiguram ca motoarele principale cu submitteri associati sunt vizibile 
			// sau daca nu au submitteri trebuie sa corespunda cu filtrul
			if (entry.getSubmitters().size()!= 0 || (// motorul are submitteri
					matchesFilter(entry.submitter.getDisplayName()) // respecta filtrul
					&& passesSubmittedFilter(entry.getEngineName())))
			{
				SearchEngineNode engineNode;
				try
				{
					// Tree nodes wrap a fresh Submitter built from the engine name rather than
					// reusing the entry's Submitter.
					engineNode = new SearchEngineNode(entry.getEngineName());
				}
				catch (Submitter.MissingSearchEngineException ex)
				{
					continue;
				}
				// Entries were sorted by loadSubmitterEntries, so top-level rows follow
				// display-name order.
				root.add (engineNode);
				
				if (entry.getSubmitters ().size () > 0)
				{
					for (Iterator iter1 = entry.getSubmitters ().iterator (); iter1.hasNext ();)
					{
						Submitter submitter = (Submitter)iter1.next ();
						// The children are filtered again here, with the same tests as in the
						// second pass.
						if (!matchesFilter(submitter.getDisplayName()))
							continue;
						
						if (!passesSubmittedFilter(submitter.getSearchEngineName()))
							continue;

						SearchEngineNode node = null; 
						try
						{				
							// Child nodes are built from the Submitter's search engine name, and
							// getSubmitters has sorted them by display name.
							node = new SearchEngineNode(submitter.getSearchEngineName());
						}
						catch (Submitter.MissingSearchEngineException ex)
						{
							continue;
						}						
						
						engineNode.add (node);
					}
				}
			}
		}

		// The old selection belongs to the discarded tree, so the detail area is cleared and its
		// comments saved.
		detailPanel.clearDetails();
		return root;
  }

  /**
   * Expands every row of the engine tree.
   */
  private void expandAllRows()
  {
  		try
  		{
  			int nRowIndex = 0;
  			// getRowCount is read on every pass, so rows revealed by an expansion are visited as
  			// well; with two top rows where row 0 has three children, the count grows from 2 to 5
  			// and row 4 is still reached.
  			while (nRowIndex<engineTree.getRowCount())
  			{
  				engineTree.expandRow(nRowIndex++);
  			} 
  		}
  		catch (ArrayIndexOutOfBoundsException ex)
  		{
			// A failure is only logged at FINE, and rows already expanded stay expanded.
			AbstractApplication.log(Level.FINE,"Cannot expand tree!", ex);
  		}
  }
  
  /**
   * Checks if the name ends with .cntr or .lang
   */
  public boolean isResourceFile(String text)
  {
	  // The suffix test is case-sensitive, so ".CNTR" is not treated as a resource file.
	  return (text.endsWith(".cntr") || text.endsWith(".lang"));
	  
  }
	/**
	 * incarca returneaza informatie despre motoare
	 */
	private ArrayList loadSubmitterEntries ()
	{
		SearchEngineRegistry registry = SearchEngineRegistry.getInstance ();
	
		Collection allSubSearchEngines = registry.getSubEngineNames ();
	
		ArrayList result = new ArrayList ();
	
		for (Iterator iterator = allSubSearchEngines.iterator (); iterator.hasNext ();)
		{
			String searchEngineName = (String)iterator.next ();
			// Looks up the registry engine that owns this sub-engine name, so its ISubmitter group
			// information can be queried.
			ISearchEngine parentEngine = registry.getEngineBySubName (searchEngineName);
			// Only resource files are skipped for top-level entries; the digit and "MSN.sponsored"
			// exclusions of isExcludedEngine apply to grouped children only.
			if ( parentEngine instanceof ISubmitter &&  !isResourceFile(searchEngineName))
			{
					// Names with no group parent become top-level entries, and the grouped names
					// are attached to them later in buildTreeModel.
					if (((ISubmitter)parentEngine).GetGroupParent(searchEngineName) == null)
						try
						{
							SearchEngineEntry entry = new SearchEngineEntry(
							new Submitter (searchEngineName, (Project)getProject(), submitterResults), searchEngineName);
							result.add (entry);
						}
						catch (Submitter.MissingSearchEngineException ex)
						{
							// could not create search engine object
						}
			}
		}
	
		// Sorted by the entries' display names with String.compareTo, which is case-sensitive, so
		// "Zeta" sorts before "alpha".
		Collections.sort (result, new EntryNameComparator ());
		return result;
	}
	
	/**
	 *  open submittion page for selected engine
	 */
	public synchronized void openSelectedSubmitter ()
	{
		// engineTree stays null until the components are built, so this shows the same selection
		// warning as an empty selection.
		if (engineTree == null)
		{
			JOptionPane.showMessageDialog (UserInterface.getMainFrame (), 
					LocalizedStrings.getString(Application.getResourceBundle(), "err.select.se" ),
					LocalizedStrings.getString(Application.getResourceBundle(), "warning" ),
					JOptionPane.ERROR_MESSAGE);
			return;
		}	
		
		TreePath treePath = engineTree.getSelectionPath ();
		if (treePath == null)
		{
			JOptionPane.showMessageDialog (UserInterface.getMainFrame (), 
					LocalizedStrings.getString(Application.getResourceBundle(), "err.select.se" ),
					LocalizedStrings.getString(Application.getResourceBundle(), "warning" ),
					JOptionPane. ERROR_MESSAGE);
			return;
		}
		SearchEngineNode node = (SearchEngineNode)treePath.getLastPathComponent ();
		
		if (node == null)
		{
			return;
		}
		
		// Hands the node's submission URL to the application's browser opener; the selection path
		// ends at either a top-level or a child node, and both wrap a Submitter.
		Application.GetBrowserOpener().open(
			(node.GetSubmissionURL()) 
		);
	}	
	
	/**
	 * Checks if the visual component representing the
	 * input string matches the current filter text, or filter is not applied
	 * 
	 * @param name
	 * @return true if the text matches the filter, or filter is not applied
	 */
	
	public boolean matchesFilter(String name)
	{
		//< no filter applied, display all search engines names
		if (filterPane.GetFilterText().length () == 0)
			return true;
		
		// cauta subsirul; insensibil la case
		if (name.toLowerCase ().indexOf (
			(filterPane.GetFilterText().toLowerCase ())) >= 0)
			return true;
		
		// Reached only with a non-empty filter that the name does not contain, ignoring case; with
		// filter "SEEK", "AlphaSeek" returned true above while "Beta" ends here.
		return false;
	}
	
	
	/**
	 * Checks if input search engine has been submitted or not
	 * 
	 * @param searchEngineName
	 * @return true if Submitted, false if not 
	 */
	
	public boolean isSubmitted(String searchEngineName)
	{
		// The project's results are keyed by the numeric search engine ID as a string, not by the
		// engine name.
		String seID = Integer.toString(Application.GetSearchEngineID(searchEngineName)); 
		
		
		// Looks up the secondary key stored for this ID and then reads the value at that key pair.
		String value = (String)submitterResults.GetSecondaryKey(seID);
		value = (String)submitterResults.GetValue(seID, value);
		
			// Counts as submitted only when a value exists, the ID is a primary key and the value
			// is not "-1".
			if (value != null && submitterResults.ContainsPrimaryKey(seID) 
					&& !value.equals("-1"))
				return true;
	
		return false;
	}
	
	/**
	 * Checks the current display engine filter state: all or submitted only 
	 * 
	 * @param searchEngineName
	 * @return true if the engine passes the filter
	 */
	
	public boolean passesSubmittedFilter(String searchEngineName)
	{
		// With the toggle off, every engine passes.
		if(!showAllEngines)
			return true;
		
		// With the toggle on, only engines for which isSubmitted is true pass.
		if(showAllEngines && isSubmitted(searchEngineName))
			return true;
		
		return false;
	}
	
	public Action getOpenAction()
	{
		// The same Action object backs the detail panel's open button and the tree popup menu.
		if (openAction == null)
			openAction = new OpenSubmitAction();
		return openAction;
	}

	@Override
	public void setScale (double scale)
	{
	}
	
	//------------------------------------------------------------
	// Drawing and geometry
	//------------------------------------------------------------	
	
	@Override
	public void refresh ()
	{
	}
	
//----------------------------------------------------------------
// Other 
//----------------------------------------------------------------	
    /**
     * get button panel, always null
     */
	@Override
	protected JPanel createToolPanel() {
		return null;
	}
	
	/**
	 * return status line panel or null
	 */
	@Override
	protected JPanel createFooterPanel() {
		return null;
	}    
	
	/**
	 * build and return the main panel object
	 */
	@Override
	protected JPanel createMainPanel() {
		// Returns the engine tree panel, building it on first use.
		return getEnginePanel();
	}
	
	/**
	 * build the submitter detail panel on first use and return its root panel
	 */
	@Override
	protected JComponent createContentComponent() {
		// Built once; getRootPanel is null until buildUI has run, which happens right here.
		if (detailPanel == null)
		{
			detailPanel = new SubmitterDetailPanel ();
			detailPanel.buildUI ();
		}
			
		return detailPanel.getRootPanel();
	}
	
	
	/**
	 * returns the content component as panel
	 */
	@Override
	protected JPanel createOptionsPanel() {
		// The cast holds because the content component is the detail panel's rootPanel, which is a
		// JPanel.
		return (JPanel)createContentComponent() ;
	}
	
	//-------------------------------------------------------------
	//AbstractProjectListener methods (implementation of interface)
	//-------------------------------------------------------------
	@Override
	public  void  handleLoadedEvent(ChangeFlags flags) {
	}
	
	@Override
	public  void  handleOtherEvent(ChangeFlags flags) {
	}
	
	//set a pane active
	@Override
	public  void  onActivate() {
	}

	//get panel name
	@Override
	public  String  getTitleKey() {
	    return panelName;
	}
	
	//set a pane initialized
	@Override
	public  void  initialize() {
		// The results are reloaded first so that submitters shown afterwards read fresh data;
		// restoreSplitterPosition then also clears the selection and details.
		reloadDetails();
		if (detailPanel != null)
			detailPanel.restoreSplitterPosition();
	}
	
	//set a pane deactivated
	@Override
	public  void  onDeactivate() {
		// Keeps the divider position in project storage so initialize can restore it next time.
		if (detailPanel != null)
			detailPanel.saveSplitterPosition();
	}
	
	//Get the singleton instance of this class.
	public static  SubmittersPanel  getInstance(AbstractProject project) {
		// The project argument is used only by the first call; later calls return the existing
		// instance whatever project they pass.
		if (instance == null)
			instance = new SubmittersPanel(project);
		return instance;
	}
	
	//Select a submitter.
	public void selectSubmitter(Submitter submitter) {
		
		if (submitter == null)
			return;
		
		// Needs the tree to be built; only the root's direct children and their children are
		// searched.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) engineTree.getModel().getRoot();
	    Enumeration enumeration = root.children();
		// rowOffset counts the visible rows added by expanded engines before the current one,
		// because JTree rows count visible nodes and not model indexes.
		int rowOffset = 0, rowIndex = -1;
		
		// search the first level of engines for selected submitter
		
	    while (enumeration.hasMoreElements())
	    {
		      SearchEngineNode node = (SearchEngineNode) enumeration.nextElement();
		      
		      //  if searchengine and ( possible submitter ) parent have same name 
		      if (node.GetSearchEngine().equals(submitter.getSearchEngineName()))
		      {
  				// The engine's own row is its index among the root's children plus the rows opened
  				// above it.
  				rowIndex = root.getIndex(node);
				
	    		if (rowIndex != -1)
	    		{
					//  set the specified row to be the only selected row.
				    engineTree.setSelectionRow(rowIndex+rowOffset);
				    return;
	    		}
		      }
		      
		      // Always true for DefaultMutableTreeNode unless turned off, so every top-level
		      // node's children are scanned.
		      if (node.getAllowsChildren())
		      {
					int childIndex = -1;
					Enumeration childrenEnum = node.children();
					
					while(childrenEnum.hasMoreElements())
					{
						SearchEngineNode subNode = (SearchEngineNode)childrenEnum.nextElement();
						if (subNode.GetSearchEngine().equals(submitter.getSearchEngineName()))
						{
							// Finds the parent's row index so the parent can be expanded before
							// its child is selected.
							rowIndex = root.getIndex(subNode.getParent());
							
				    		if (rowIndex == -1)
					    		continue;
	
							childIndex  = node.getIndex(subNode);
							
							if (childIndex == -1)
								continue;
					
							//  expand the row that contains the specified node
			  		    	engineTree.expandRow(rowIndex+rowOffset);
				  			//  set the specified row to be the only selected row.
			    	        engineTree.setSelectionRow(rowIndex+rowOffset+childIndex+1);
			    	        return;
						}
					}
		      }
		      
		      // increase RO if needed (row is expanded)
		      if (engineTree.isExpanded(root.getIndex(node)+rowOffset))
		    	  rowOffset+=node.getChildCount();
	   }
	}
	
	public void reloadDetails()
	{
		// Clears the shared set first so that rows removed from the database do not stay visible
		// to existing Submitters.
		submitterResults.CleanupAll();
		// load submitter details results
		ProjectDataAccess access = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				// Fills the shared result set that all Submitter instances and the report dialog
				// read.
				queryInto(SqlStatements.selectSubmitters(), submitterResults);
			}

			@Override
			public String getTitle()
			{
				return "SubmitterDetailsReader";
			}
		};		

		// The project runs the data access object against its databases.
		getProject().readDatabases(access);
	}

  	/**
  	 * return link list context help associated with this panel
  	 */ 

  	private LinkList contextHelp;
  	@Override
  	public LinkList getContextHelp()
  	{
  		// Built once; the four topics are added in a fixed order.
  		if (contextHelp == null)
  		{
  			contextHelp = new LinkList();
  			contextHelp.addLink(ContextHelpCatalog.getContextHelp("submitter",null));
  			contextHelp.addLink(ContextHelpCatalog.getContextHelp("submitter-open",null));
  			contextHelp.addLink(ContextHelpCatalog.getContextHelp("submitter-track",null));
  			contextHelp.addLink(ContextHelpCatalog.getContextHelp("submitter-comments",null));	  			
  		}
  		
  		return contextHelp;
  	}	

	@Override
	public Icon getIcon()
	{
		return null;
	}

	@Override
	public String getDescription()
	{
		return "";
	}

	@Override
	public Hashtable getSettingsTable()
	{
		// A new empty table on every call, so nothing from this panel is persisted through
		// settings.
		return new Hashtable();
	}

	@Override
	public void setSettingsTable(Hashtable settings)
	{
	}
//----------------------------------------------------------------
// Event Handling
//----------------------------------------------------------------	
   class SearchEngineSelectionListener implements TreeSelectionListener
   {
		public void valueChanged(TreeSelectionEvent e)
		{
			TreePath path = (e.getPath ());
			// A null path or node clears the detail area, which also saves the comments of the
			// previous submitter.
			if (path == null)
			{
				detailPanel.clearDetails ();
				return;
			}
			
			SearchEngineNode node = (SearchEngineNode)path.getLastPathComponent(); 
			if (node == null)
			{
				detailPanel.clearDetails ();
				return;
			}
			// showSubmitter saves the previous submitter's comments before it switches.
			detailPanel.showSubmitter(node.mSubmitter);
	    }
   }
    
//----------------------------------------------------------------
// Nested Classes
//----------------------------------------------------------------
    
	/**
	 * filter pane that rebuilds the engine tree
	 */ 
	class FilterComponent extends SimpleFilterPane
	{
		public FilterComponent (ResourceBundle bundle)
		{
			super (bundle);
		}
		
		@Override
		public void FilterData ()
		{
	        // Rebuilding loses expansion, so every row is expanded to show the filter matches
	        // inside groups.
	        rebuildTree();
            expandAllRows();
		}
	};

	class OpenSubmitAction extends AbstractAction
	{
		
		public OpenSubmitAction ()
		{
			putValue(AbstractAction.NAME, 
					LocalizedStrings.getString(Application.getResourceBundle(), "submit.se") );
			putValue(AbstractAction.SHORT_DESCRIPTION, 
					LocalizedStrings.getString(Application.getResourceBundle(), "submit.se"));
		}
		
		public void actionPerformed (ActionEvent evt)
		{
		// Opens the selected node's submission page, or warns when nothing is selected.
		openSelectedSubmitter ();
		
		}
	}
	
	static class SubmitterNameComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			Submitter entry1 = (Submitter)o1;
			Submitter entry2 = (Submitter)o2;
		
			// Case-sensitive comparison of display names, the same ordering as
			// EntryNameComparator.
			return entry1.getDisplayName().compareTo(entry2.getDisplayName ());
		}
	}
	

	class SearchEngineNode extends DefaultMutableTreeNode
	{
		/**
		 * Read directly by the renderer, the selection listener and openSelectedSubmitter.
		 */
		Submitter mSubmitter;
		
		public SearchEngineNode(String searchEngine) throws Submitter.MissingSearchEngineException
		{
			// Throws when the name cannot be resolved to a search engine; callers skip such nodes.
			mSubmitter = new Submitter(searchEngine, (Project)getProject(),
						submitterResults);
		}

		public String GetSubmissionURL()
		{
			return mSubmitter.getSubmissionUrl();
		}

		public String GetSearchEngine()
		{
			return mSubmitter.getSearchEngineName();
		}		
	}
	
	static class SearchEngineEntry
	{
		/**
		 * submitter is the top-level engine itself, while submitters holds the grouped children
		 * attached by buildTreeModel.
		 */
		Submitter submitter;
		ArrayList submitters;
		String engineName;
		
		public SearchEngineEntry (Submitter submitter, String engineName )
		{
			this.submitter = submitter;
			submitters = new ArrayList ();
			this.engineName = engineName;
		}
		
		public void addSubmitter (Submitter submitter)
		{
			submitters.add (submitter);
		}
		
		public ArrayList getSubmitters ()
		{
			// Sorts the list in place on every call, so callers always see it in display-name
			// order.
			Collections.sort(submitters, new SubmitterNameComparator ());
			
			return submitters;
		}
		
		public String getEngineName ()
		{
			return engineName;
		}
	}

/**
 * Renders search engine nodes with the submitter's name and icon
 */
	static class SETreeCellRenderer extends DefaultTreeCellRenderer
	{
		@Override
		public Component  getTreeCellRendererComponent(JTree tree,Object value,boolean sel,boolean expanded,boolean leaf,int row,boolean hasFocus)
		{
			// The superclass call sets colors and selection state; only the text and icon are
			// replaced.
			Component comp = super.getTreeCellRendererComponent (tree, value, sel, expanded, leaf, row, hasFocus);
			if (!(value instanceof SearchEngineNode))
			{
				// The hidden root is a plain DefaultMutableTreeNode, so it falls back to toString.
				setText (value.toString ());
				return comp;
			}
			
			SearchEngineNode node = (SearchEngineNode)value;
			// Shows the Submitter's display name and icon instead of the node's toString.
			setText (node.mSubmitter.getDisplayName ());
			setIcon (node.mSubmitter.getIcon ());
			return comp;
		}
	}

	/**
	 * Class for comparing entries.
	 */	
		static class EntryNameComparator implements Comparator
		{
			public int compare(Object o1, Object o2)
			{
				SearchEngineEntry entry1 = (SearchEngineEntry)o1;
				SearchEngineEntry entry2 = (SearchEngineEntry)o2;
			
				// Orders entries by the display name of their top-level Submitter, so the
				// top-level rows are alphabetical by that name.
				return entry1.submitter.getDisplayName ().compareTo((entry2.submitter.getDisplayName ()));
			}
		}		

	/**
	 * The JTree control throws an AWT event when the user right clicks. The PopupMouseListener
	 * handles the AWT event and displays the PopupMenu.	
	 */
	
	class PopupMouseListener extends MouseAdapter
	{
		@Override
		public void mouseClicked (MouseEvent evt) 
		{
			
			// A right click shows the popup; any other button with a double click opens the
			// selected engine, which the first click has already selected.
			if (evt.getButton () == MouseEvent.BUTTON3)
				showPopup(evt ); 
			else
				if (evt.getClickCount () == 2)//< double click opens selected engine
					openSelectedSubmitter ();
					
		}
		
		public void showPopup (MouseEvent evt)
		{
			JPopupMenu popup = new JPopupMenu ();
			// Uses the openAction field directly; it is filled once buildUI has created the open
			// button through getOpenAction.
			popup.add(new JMenuItem(openAction));
			popup.show (engineTree, evt.getX (), evt.getY ());
		}
	}

	/*
	 * editor pane with text antialiasing
	 */
	static class AntiAliasEditorPane extends JEditorPane
	{
		@Override
		public void paint(Graphics g)
		{
			// Turn on antialias
			Graphics2D g2d = (Graphics2D) g;
			// The hint is set on the shared Graphics before painting, so the text is drawn
			// antialiased.
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
			super.paint(g2d);
		}
	}
	
	
	class SubmitterDetailPanel extends CompletableOutputPanel
	{
	    /**
	     * The submitter whose comments are in commentArea; every path that replaces or clears it
	     * saves the text first.
	     */
	    private Submitter currentSubmitter;
	    
	    // editor part
	    private JEditorPane submitterEditor;
	    private JPanel editorPanel;
	    
	    private JPanel commentPanel;
	    private JPanel bottomPanel;
	
	    private JTextArea commentArea;
	    private JButton markButton;
	    private JButton openButton;
	    private JButton reportButton;
	    private JLabel lastSubmitLabel;
	    
	    private JSplitPane splitPane;
	    private JPanel rootPanel;
	
	    
	    public SubmitterDetailPanel()
	    {
	    	super(SubmittersPanel.this);
	   }
	        
	public void clearDetails()
	{
		// The comments typed so far are saved before the delayed save fires, and the cleared
		// text is then saved for no submitter.
		if (currentSubmitter != null)
		{
			// Saves before clearing, so the last keystrokes are kept even if the delayed key-timer
			// save has not fired yet.
			currentSubmitter.saveDetailsAsync(commentArea.getText());
			// With the field null, a key-timer save that is still pending finds no submitter and
			// skips.
			currentSubmitter = null;
		}
		commentArea.setText("");
		// Loads an empty page into the editor.
		clearEditor();
		
		lastSubmitLabel.setText(
			LocalizedStrings.getString(Application.getResourceBundle(), "never" ));
	}
	
	public void showSubmitter(Submitter submitter)
	{
		if (submitter == null)
			return;
	   
	    // Saves the outgoing submitter's comments before switching, so text typed for one engine
	    // is not saved under another.
	    if (currentSubmitter != null)
	        currentSubmitter.saveDetailsAsync(commentArea.getText());
	    currentSubmitter = submitter;
	        
	    try
	    {
	        // A page that fails to load is logged at INFO; the comments and date are still shown.
	        loadLocalPage();
	    }
	    catch (Exception ex)
	    {
    		AbstractApplication.log(Level.INFO,"unable to load ui for submitter " + currentSubmitter.getDisplayName());
	    }    
	    
	    // Replaces the comment text with what was saved for the new submitter.
	    commentArea.setText(currentSubmitter.getSavedDetails());
	    updateLastSubmitLabel();
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Saves any pending comments when the panel is garbage-collected.
		if (currentSubmitter != null)
			currentSubmitter.saveDetailsAsync(commentArea.getText());

		super.finalize();
	}
	    
	    public void buildUI()
	    { 
	    	// Read-only editor, used only to show the downloaded description page.
	    	submitterEditor = new AntiAliasEditorPane();
	        submitterEditor.setEditable(false);
	        
	        rootPanel = new JPanel(new BorderLayout());
	        
	        // center panel
	        
	        editorPanel = new JPanel(new BorderLayout());
	        commentPanel = new JPanel(new BorderLayout());
	        
	        commentArea = new JTextArea();
	        
	        CustomScrollPane editorScroller = new CustomScrollPane(submitterEditor);
	        CustomScrollPane commentScroller = new CustomScrollPane(commentArea);
	        
	        editorPanel.add(editorScroller, BorderLayout.CENTER);
	        commentPanel.add(commentScroller, BorderLayout.CENTER);
	        
	        JLabel titleLabel = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(),
	        		"comments"));
	        titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
	        
	        commentPanel.add(titleLabel, BorderLayout.NORTH);
	        lastSubmitLabel = new JLabel();
	        JLabel statusLabel = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(),
	    		"last.submit") );
	        
	        JPanel statusPanel = new JPanel(new BorderLayout());
	        
	        // trecem statusul IN STANGA si plasam butonul Mark
	        

	        statusPanel.add(statusLabel, BorderLayout.WEST);
	        statusPanel.add(lastSubmitLabel, BorderLayout.CENTER);
	        
	        // add button panel
	        
	        bottomPanel = new JPanel(new BorderLayout());
	    	markButton = new JButton(LocalizedStrings.getString(Application.getResourceBundle(),
	    		"mark.submit"));
	    	
	        bottomPanel.add(statusPanel, BorderLayout.WEST);
	    	
	        JPanel subPanel = new JPanel(new BorderLayout(4, 0));
	        subPanel.add(markButton, BorderLayout.EAST);

	        // getOpenAction also sets the openAction field that the tree popup menu relies on.
	        openButton = new JButton(getOpenAction());
	        subPanel.add(openButton, BorderLayout.CENTER);

	        // Opens the submission report dialog over the shared result set.
	        reportButton = new JButton(new OpenSubmissionReportAction());
	        subPanel.add(reportButton,BorderLayout.WEST);
	        
	        bottomPanel.add(subPanel, BorderLayout.EAST);
	        
	        Border border = BorderFactory.createTitledBorder(
			LocalizedStrings.getString(Application.getResourceBundle(),
	    				"status"));
	    	
	        bottomPanel.setBorder(BorderFactory.createCompoundBorder(border,BorderFactory.createEmptyBorder(0,0,6,0)));
	        
	        // The description page goes on top and the comments below; the divider position is
	        // saved and restored per project.
	        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	        splitPane.setTopComponent(editorPanel);
	        splitPane.setBottomComponent(commentPanel);

	        // Saves comments shortly after typing stops.
	        commentArea.addKeyListener(new SubmitKeyListener());
	        // Records today as the submission date for the current submitter.
	        markButton.addActionListener(new MarkSubmittedListener());
	        
	        rootPanel.add(splitPane, BorderLayout.CENTER);
	        rootPanel.add(bottomPanel, BorderLayout.SOUTH);
	    }
	
	    public void setSplitterPosition(int position)
	    {
	        // Ignored until buildUI has created the split pane.
	        if (splitPane != null)
	            splitPane.setDividerLocation(position);
	    }
	    
	    public JPanel getRootPanel()
	    {
	        return rootPanel;    
	    }
	    
	  /**
	   * Stores splitter position to project 
	   */
	    public void saveSplitterPosition()
	    {
	    	// get last use splitter position 
	    	int position = splitPane.getDividerLocation();
			// Non-positive positions are not stored, so a collapsed or unlaid-out divider keeps
			// the previously saved value.
			if (position > 0)
				SubmittersPanel.this.getProject().GetProjectStorage().setIntPreference(
					SubmittersPanel.SPLITTER_KEY, position);
	    }
	       
	   /**
	    * Retrieve last splitter position from the project (500 by default)
	    * and set UI to this position, then clear the tree selection.
	    */    
	    public void restoreSplitterPosition()
	    {
			// Falls back to 500 when no value is stored; a stored -1 leaves the divider where it
			// is.
			int position = SubmittersPanel.this.getProject().GetProjectStorage().getIntPreference(
				SubmittersPanel.SPLITTER_KEY, 500);
			if (position != -1)
				setSplitterPosition(position);
			
			// clear existing component selection 
			if (engineTree != null)
			{
				// Clearing the selection and the details means each activation starts with no
				// submitter shown.
				engineTree.clearSelection();
				clearDetails();
			}
	    }
	    
	    
	    private void loadLocalPage()
	    {
	    	// The cached page is stored at submitFolder/en/<description page>.
	    	File f = new File(Submitter.submitFolder + File.separator + "en" + File.separator + 
				currentSubmitter.getDescriptionPageUrl());
	    	
	    	// A cached page is shown at once and checked for updates in the background; without
	    	// one the files are downloaded first.
	    	if (f.exists())
	    	{
	    		showPageFile(f);
	    		checkForUpdates();
	    	}
		    else
		    	refreshPage(false);
	    }
	    
	    private void showPageFile(final File f)
	    {
	    	// setPage must run on the event thread, because the download threads call this method
	    	// too.
	    	SwingUtilities.invokeLater(
	    		new Runnable()
	    		{
	    			public void run()
	    			{
	    				try
	    				{
	    					// Load errors are ignored, so the editor keeps whatever page it showed
	    					// before.
	    					submitterEditor.setPage(FileUtils.toUrl(f));	
	    				}
	    				catch (Exception ex)
	    				{
	    				}
	    			}
	    		}
	    	);
	    }

	private static final String SUBMIT_URL_BASE = "http://www.seotool.example/submit/";
	private static final String UPDATE_URL = "http://www.seotool.example/updates/submit.php";

	/**
	 * Query parameter names used in the update-check request.
	 */
	private static final String NAME_PARAM = "name";
	private static final String DATE_PARAM = "date";
	private static final String LANG_PARAM = "lang";
	    
	    private void checkForUpdates()
	    {
	    	// No update check is made unless the current submitter reports that it is running.
	    	if (!currentSubmitter.isRunning())
	    		return;
	    	
	    	// build request url
	    	
	    	new GroupThread()
	    	{
	    		@Override
	    		public void run()
	    		{
		    		// Builds the same cached-file path as loadLocalPage, so the modified date sent
		    		// is the cached copy's.
		    		File f = new File(Submitter.submitFolder + File.separator + "en" + File.separator + 
		    				currentSubmitter.getDescriptionPageUrl());
		    		
		    		// The language is always "en", matching the only cache folder this code reads.
		    		String locale = "en";
		    		URL url = null;
		    		BufferedReader reader = null;

		    		try
		    		{
		    			String modifiedDate = Submitter.formatModifiedDate(f);
		    			url = new URL(UPDATE_URL + "?" + NAME_PARAM + "=" + currentSubmitter.getDescriptionUrl() + "&" +
		    					DATE_PARAM + "=" + modifiedDate + "&" + LANG_PARAM + "=" + locale );
		    			reader = HttpUtil.fetchReaderWithAgent(url, 
		    					30000, 1, "UTF-8", AbstractApplication.GetDefaultProxySettings(), 
						"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
		    			String line = reader.readLine();

		    			// A first reply line of exactly "1" deletes the cached page and image and
		    			// downloads them again with a forced editor clear; any other reply leaves
		    			// the cache as it is.
		    			if (line != null && line.equals("1"))
		    			{
		    				// clear cached files
		    				f.delete();
		    				
		    				f = new File(Submitter.submitFolder + File.separator + "images" + File.separator +
		    					currentSubmitter.getImageUrl());
		    				f.delete();
		    				
		    				currentSubmitter.requestStop();
		    				refreshPage(true);
		    			}
		    		}
		    		catch (Exception ex)
		    		{
		    			// Network or parse errors are only logged, and the cached page stays on
		    			// screen.
		    			AbstractApplication.log(Level.INFO,"web script error", ex);
		    		}
		    		finally
		    		{
		    			// The reader is closed on every path; close failures are ignored.
		    			if (reader != null)
		    				try {reader.close();} catch (Exception ex) {}
		    		}
	    		}
	    	}.start();
	    }
	    
	    private void refreshPage(final boolean forced)
	    {
	    	// Downloads run off the event thread; the stylesheet, the engine image and the page
	    	// are fetched in that order before the page is shown.
	    	new GroupThread()
	    	{
	    		@Override
	    		public void run()
	    		{
		    		// download .css
		    		downloadFile("en/style.css");
		        	
		    		// download search engine image
		    		downloadFile("images/" + currentSubmitter.getImageUrl());
		    			    		
		    		// download html file
		    		downloadFile("en/" + currentSubmitter.getDescriptionUrl());
		    		
		    		// show results
		    		File f = new File(Submitter.submitFolder + File.separator + "en" + File.separator + 
		    				currentSubmitter.getDescriptionUrl());
		    		// A forced refresh clears the editor first, so the stale page does not linger
		    		// while the new one loads.
		    		if (forced)
		    			clearEditor();
		    		// If the page download failed, nothing new is shown.
		    		if (f.exists())
		    			showPageFile(f);
		    		
		    		submitterEditor.repaint();
	    		}
	    	}.start();
	    }
	 
	    private void downloadFile(String title)
	    {
	    	int tries = 0;
	    	InputStream inputstream = null;
			File f;
			FileOutputStream writer = null;
			
			try
			{
				// title used as path + file

				String fileName = title;
				// The title serves as both the URL suffix and the local relative path, so
				// "en/style.css" is saved to submitFolder/en/style.css.
				URL url = new URL(SUBMIT_URL_BASE + title);
				inputstream = HttpUtil.openStream(url, 30000, 
								AbstractApplication.GetDefaultProxySettings()); 
				f = new File(Submitter.submitFolder + File.separator + fileName);

	    		// An existing file is never overwritten, so cached files count as valid until they
	    		// are deleted; otherwise up to 4 attempts are made.
	    		while (!f.exists() && tries < 4)
	    		{
	    			try
	    			{
		    			byte buffer[] = null;
		    			// Opening the stream creates the file, so the loop normally ends after one
		    			// pass even if the copy stops partway.
		    			writer = new FileOutputStream(f);
		    			buffer = new byte[4096];
		    			
		    			// Copies 4096-byte chunks until read returns 0 or less.
		    			for (int offset = 0, read = 0; (read = inputstream.read(buffer)) > 0; offset += read)
	    					writer.write(buffer, 0, read);
	    			}
	    			catch (Exception ex)
	    			{
	    				
	    			}
	    			// Counts every pass, whether it succeeded or failed.
	    			tries++;
	    		}
			}
			catch(Exception ex)
			{
				
			}
			finally
			{
				// The input stream and the last writer are closed whatever happened; close
				// failures are ignored.
				if (inputstream != null)
					try {inputstream.close();} catch (Exception ex) {}
				if (writer != null)
					try {writer.close();} catch (Exception ex) {}
			}
	    }

	    private void updateLastSubmitLabel()
	    {
	        JulianDay today = null;
	        
	        // A position of -1 means no recorded submission; any other value is treated as a
	        // Julian day number and formatted as a Gregorian date.
	        int pos = currentSubmitter.getPosition();
	        String dateText = null;
	        
	        if (pos == -1)
	            dateText = LocalizedStrings.getString(Application.getResourceBundle(), "never");
	        else
	            dateText = Application.GetDateFormatter().formatDate(
	                new JulianDay(pos).GetGregorianDate());
	            
	        // The leading space separates the date from the status label to its left.
	        lastSubmitLabel.setText(" " + dateText);            
	    }
	
	    private void clearEditor()
	    {
	    	// Writes an empty HTML page to temp.html in the working directory and loads it, since
	    	// the editor is cleared by loading a page.
	    	String nullPage = "<html></html>";
	    	File temp = new File("temp.html");
	    	
			PrintWriter writer = null;
			try
			{
				writer = new PrintWriter(new FileOutputStream(temp));
				writer.println(nullPage);
			}
			catch(FileNotFoundException ex)
			{
				
			}
			finally
			{
				if (writer != null)
					try {writer.close();} catch (Exception ex) {}
			}
			
			// Shown through the same event-thread path as downloaded pages.
			showPageFile(temp);
	    }
	    
	 
/**
 * 
 * This timer runs for x miliseconds. After the time finishes the panels sets 
 * the current submitter to have its comments saved. 
 * If the user hits key before the timer expires, the timer is reset.
 *
 */	    
	    class SubmitKeyListener extends  KeyAdapter
	    {

			/**
			 * The current timer thread; a new one replaces it only after the previous one has
			 * counted down.
			 */
			private KeyRepeatTimer keyTimer;
	
		    private void restartTimer()
		    {
				keyTimer = new KeyRepeatTimer();
				keyTimer.start();    	
		    }
		    
			@Override
			public void keyPressed(KeyEvent evt)
			{
				// Keys that ControlKeys counts as control keys do not restart the countdown.
				if (ControlKeys.isControlKey(evt.getKeyCode()))
					return;
				
				if (keyTimer == null)
				{
					restartTimer();
				}
				else
				{
					// While the timer is still counting, the count is reset to 2, which delays the
					// save instead of starting another thread.
					if (keyTimer.getRemainingCount() > 0)
					{
						keyTimer.resetCount();	
					}
					else
					{
						// Once the previous timer has reached 0, a new thread is started.
						restartTimer();
					}
				}
			}
			
			//------------------------------------------------------------------------
			private class KeyRepeatTimer extends GroupThread
			{
				/**
				 * DELAY_MS times MAX_COUNT puts the save roughly 300 to 600 ms after the last
				 * non-control key.
				 */
				private static final int DELAY_MS = 300;
				private static final int MAX_COUNT = 2;
				private int remainingCount = MAX_COUNT;	
				
				public void resetCount()
				{
					remainingCount = MAX_COUNT;
				}
				
				public int getRemainingCount()
				{
					return remainingCount;
				}
				@Override
				public void run()
				{
					// A count changed before the thread starts is set back to MAX_COUNT.
					if (remainingCount != MAX_COUNT)
						resetCount();
					
					// Sleeps one DELAY_MS step per count; resetCount from a keypress pushes the
					// end back.
					while (remainingCount > 0)
					{
						try
						{
							Thread.sleep(DELAY_MS);
						}
						catch (Exception ex)
						{
						}
						
						remainingCount--;
					}
					
					if (remainingCount == -1)
						return ; 
					
					// Reached after the countdown ends, and the save is handed to the event
					// thread.
					if (remainingCount == 0)
					{
						// switch to handler thread to save comments
						SwingUtilities.invokeLater( new Runnable ()
						{
							public void run()
							{
								// Skips the save when clearDetails has already saved and removed
								// the submitter.
								if (currentSubmitter != null)
									currentSubmitter.saveDetailsAsync(commentArea.getText());
							}
						});
					}
				}
			}	     
		}
	    
	    public void onAttach()
	    {
	    	
	    }
	    @Override
		public AbstractResultSet getResultSet()
		{
			return null;
		}
		
	    @Override
		public JulianDay getEndDay()
		{
			return null;
		}
	    @Override
		public JulianDay getStartDay()
		{
			return null;
		}
	    @Override
		public int getDateRangeMode()
		{
			return 0;
		}
	    @Override
		public String getLogName()
		{
			return null;
		}
	    @Override
		public String getQuery()
		{
			return null;
		}
	    @Override
		public int getQueryTarget()
		{
			return 0;
		}
	    @Override
		public void showResults()
		{
			
		}
	    @Override
		public void beforeQuery()
		{
			
		}	    
	    class MarkSubmittedListener implements ActionListener
	    {
			public void actionPerformed(ActionEvent evt)
			{
				// Nothing happens when no submitter is shown.
				if (currentSubmitter == null)
					return;
				// recordToday stores the date, and the label is refreshed from the submitter's
				// position.
				currentSubmitter.recordToday();
				updateLastSubmitLabel();
			}
	    }
	}
	
	/**
	 * class for handling engine filtering actions
	 */
	class FilterAction extends AbstractAction
	{
		/**
		 * Bundle for the tooltip texts switched in actionPerformed; the first tooltip comes from
		 * AbstractApplication's bundle.
		 */
		private ResourceBundle mStrBundle = Application.getResourceBundle();
		
		String tooltip =  LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"ses.submitted.show");
		String path = "com/evdevel/ui/images/filter.png";
		
		public FilterAction()
		{
			// The icon is loaded through the system class loader from a classpath path.
			URL  url = ClassLoader.getSystemResource(path);				
			putValue(AbstractAction.SMALL_ICON, new ImageIcon(url));
			putValue(AbstractAction.SHORT_DESCRIPTION, tooltip);	
		}
		
		public void  actionPerformed(ActionEvent evt)
		{
			// Copies the toggle state before rebuilding, so passesSubmittedFilter sees the new
			// value.
			showAllEngines = filterToggle.isSelected();
			// The tooltip swaps between two localized strings chosen by the toggle state.
			tooltip = showAllEngines ? LocalizedStrings.getString(mStrBundle,"ses.all.show") : 
				LocalizedStrings.getString(mStrBundle,"ses.submitted.show");
			 
			putValue(AbstractAction.SHORT_DESCRIPTION, tooltip);				

			// Rebuilds under the new filter and expands every row so that matching children are
			// visible.
			rebuildTree();
			expandAllRows();
			
			// On Mac the toggle's border is refreshed through AWRUIOutputViewManager after each
			// change.
			if (OsDetector.isMac())
				AWRUIOutputViewManager.refreshToggleBorder(filterToggle);
		}
	}	
	
	/**
	 * Prompting user with submission report specific dialog
	 */
	
	class OpenSubmissionReportAction extends AbstractAction
	{
		
		public OpenSubmissionReportAction ()
		{
			putValue(AbstractAction.NAME, 
					LocalizedStrings.getString(Application.getResourceBundle(), "submit.se.report") );
			putValue(AbstractAction.SHORT_DESCRIPTION, 
					LocalizedStrings.getString(Application.getResourceBundle(), "submit.se.report"));
		}
		
		public void actionPerformed (ActionEvent evt)
		{
			// The dialog is given the same shared result set that the tree and the detail panel
			// read.
			new SubmissionReportDialog((Project)getProject(),UserInterface.getMainFrame(), submitterResults).ShowDialog();
		}
	}
}
