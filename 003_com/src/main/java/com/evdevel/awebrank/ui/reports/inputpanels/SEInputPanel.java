/*
 * Shows the project's search engines as a two-level Swing tree, with sub-engine ids grouped under
 * their parent engine name, and lets the user pick one engine (the shared single-selection
 * instance) or several (the multi-selection instance). showResults reads engine ids from project
 * storage and passes them through filterByText and groupByName to buildTree, then builds an
 * InputValues selection from the project's stored choice. loadInput writes that selection back to
 * the project, and rebuildSelection marks the matching tree rows. The `selectable` flag is
 * switched off around every programmatic selection so that the tree listener only reacts to the
 * user, who triggers setData plus reloadData. A search box rebuilds the tree filtered by display
 * name, and a context menu edits, deactivates or annotates the engine under the pointer.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineInfo;
import com.evdevel.awebrank.SearchEngineProjectInfo;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectComponent;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine3;
import com.evdevel.awebrank.ui.ListSearchPane;
import com.evdevel.awebrank.ui.ProjectDialog;
import com.evdevel.awebrank.ui.SEPropertiesDialog;
import com.evdevel.awebrank.ui.SelectSearchEngines;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.data.InputValues;
import com.evdevel.event.ChangeFlags;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.event.InputChangedListener;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ChoiceGroup;
import com.evdevel.ui.InputTreeNode;
import com.evdevel.ui.UiUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.ui.util.ResourceIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Simple Search Engine browser panel .
 */
public class SEInputPanel extends TreeSelectionInputPanel implements InputChangedListener
{
    /**
     * Lazily created shared panel with selection mode 1 and multiSelect false; elsewhere
     * `equals(getInstance(project))` is how the code tells the single-selection behaviour apart
     * from the multi-selection one.
     */
    private static SEInputPanel defaultInstance;
    /**
     * Lazily created shared panel with selection mode 4 and multiSelect true; only this flag adds
     * the select-all button in getOrCreatePanel.
     */
    private static SEInputPanel multiSelectInstance;
    
    /** The search engines this panel gets data from */
    private HashtableResultSet resultSet;
    /** Specifies if this input panel allows multiple search engine selection */
    private boolean multiSelect;
    /**
     * Built by getSorter and used in buildTree to order the top-level group keys by name,
     * ascending.
     */
    private SearchEngineComparator sorter;
    /**
     * Holds the title label, a custom component or the search box in its CENTER slot and the
     * button strip in EAST; it stays null until getOrCreatePanel runs, and setComponent does
     * nothing before then.
     */
    private JPanel topPanel;
    /**
     * Component shown in place of the title label; null means the title label is shown, which
     * getComponent relies on.
     */
    private Component currentComponent;
    /**
     * Last event received by inputChanged; showResults consumes it once, and only takes the short
     * reload path when its input's value kind is -2.
     */
    private InputChangedEvent pendingInputEvent;
    /**
     * Change flags seen by the previous showResults call; receiving equal flags again leads to a
     * plain reload instead of a tree rebuild.
     */
    private ChangeFlags lastUserState;
    private JPanel mainPanel;
    private SearchComponent searchComponent;
    private JLabel titleLabel;
    private JPopupMenu popupMenu;
    /**
     * The same tree that getTree returns, cached by the constructor and used by the popup actions
     * to read the selection.
     */
    private JTree tree2;
    /**
     * -1 means no engine is selected; it is set by loadInput and selectFirstLeaf, and reset to -1
     * by buildTree.
     */
    private int selectedSEID = -1;
    /**
     * Replaced on every loadInput with the ids parsed from that input, and cleared by buildTree.
     */
    private Vector selectedIds = new Vector(); //keeps the selected ids in the tree
    private boolean allSelected = false; //true after all nodes were selected with the select all button
    private ResourceBundle bundle = Application.getResourceBundle();
    /**
     * Maps each top-level key to its list of sub-engine id strings; a lone id with no group is
     * keyed by itself with a null value. It is rebuilt by every buildTree call.
     */
    private HashMap groupedEngines;
    /**
     * Group keys in sorter order; showResults takes the first one as the default when no stored
     * engine is valid.
     */
    private ArrayList<String> sortedKeys;

    protected Project project;
    /**
     * Created together with the popup menu; until then setSwapPanelsEnabled keeps the wanted state
     * in swapPanelsEnabled.
     */
    private AbstractAction swapPanelsAction;
    private boolean swapPanelsEnabled;

    /**
     * Singleton instance constructor 
     */
    public static SEInputPanel getInstance(Project project)
    {
        // The check is not synchronized, and the project argument only matters on the first call;
        // later calls return the panel bound to the first project, whatever they pass.
        if (defaultInstance == null)
            defaultInstance = new SEInputPanel(project, 1);

        return defaultInstance;
    }

    public static SEInputPanel getMultiSelectInstance(Project project)
    {
        // Same lazy pattern as getInstance, but builds the multi-selection panel (mode 4,
        // multiSelect true).
        if (multiSelectInstance == null)
            multiSelectInstance = new SEInputPanel(project,
                                                   4, true);
        
        return multiSelectInstance;
    }
    
    /**
     * Checks to see if a given ID is the selected ID.
     * @param id
     * @return True if the specified id is not the selected ID.  
     */
    public boolean isNotSelected(int id)
    {
        return id != this.selectedSEID;
    }
    
    /**
     * Gets the selected search engine unique ID. 
     */
    public int getSelectedSEID()
    {
        return this.selectedSEID;
    }
    
    /**
     * Gets the comparator that is used for displaying search engine inputs
     */
    public SearchEngineComparator getSorter()
    {
        // Created at most once; the constructor calls this, so the field is already set before any
        // tree is built.
        if (this.sorter == null)
        {
            this.sorter = new SearchEngineComparator();
            this.sorter.setSortColumn(SearchEngineComparator.SORT_BY_NAME);
            this.sorter.setAscending(true);
        }
        
        return this.sorter;
    }
    
    /**
     * Shows the specified component along side search button 
     * @param component
     */
    @Override
    public void setComponent(Component component)
    {
        if (topPanel == null)
            return;
        
        // The search box is hidden first because the chosen component takes over the same CENTER
        // slot of topPanel.
        if (searchComponent != null)
            searchComponent.Hide();

        if (component == null)
        {
            // getComponent returns the title label when no component is set, so this removes
            // whatever currently fills the CENTER slot before the title is put back.
            if (getComponent() != null)
                topPanel.remove(getComponent());
            currentComponent = null;
            topPanel.add(titleLabel, BorderLayout.CENTER);
        }
        else
        {
            if (titleLabel != null)
                topPanel.remove(titleLabel);
            currentComponent = component;
            topPanel.add(component, BorderLayout.CENTER);
        }

        // Only a repaint is requested here, not a revalidate as the search component does.
        mainPanel.repaint();
    }
    
    @Override
    public Component getComponent()
    {
        // Callers always receive the component shown in the header: the custom one, or the title
        // label as the fallback.
        if (currentComponent == null)
            return titleLabel;
        
        return currentComponent;
    }
    
    
    
    /**
     * Check whether all nodes were selected
     */
    public boolean isAllSelected()
    {
        return allSelected;
    }
    
    /**
     * Returns the ids selected in the tree
     */
    public HashSet getSelectedIds()
    {
        // Returns a fresh set, so callers cannot change the panel's own vector.
        return new HashSet(selectedIds);
    }
    
    public void selectSEFromInput(InputValues data)
    {
        if (data == null || data.getKeys().size() == 0)
            return;
        
        // Only the first key of the input is used, and it must be a decimal id string, since
        // Integer.valueOf throws NumberFormatException otherwise.
        Integer id = Integer.valueOf((String)data.getKeys().iterator().next());
        // add invalid test to avoid exception
        if(!SearchEngineRegistry.getInstance().isValidSubEngineId(id))
            return;
        
        // Selection events are muted while the row is picked by name, so the tree listener does
        // not replace the data with the -3 special item.
        setSelectable(false);
        selectByName(id.toString());
        selectedSEID = id;
        setSelectable(true);
        // After the tree shows the engine, the same input is stored, recorded by loadInput (which
        // also writes the id to the project) and passed on through reloadData.
        setData(data);
        loadInput(data);
        reloadData();
    }

    @Override
    public void afterPanelBuilt()
    {
        // A user-driven selection change replaces the data with the -3 special item, reloads, and
        // clears allSelected, because any manual change ends the select-all state.
        final TreeSelectionListener listener = new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent ev)
            {
                if (!selectable)
                    return;
                setData(new SpecialItemType(-3));
                reloadData();
                allSelected = false;
            }
        };
        
          getTree().addTreeSelectionListener(listener);
    }
    
    /**
     * Main class constructor
     */
    private SEInputPanel(Project project, int selectionMode)
    {
        // The superclass gets no initial data, only the selection mode (1 for single, 4 for multi
        // in the shown factories).
        super(null, selectionMode);
        sorter = getSorter();
        this.project = project;
        tree2 = getTree();
        // Root handles are hidden, so top-level groups show without expand handles at the root.
        tree2.setShowsRootHandles(false);
        // Right-click handling selects the row under the pointer and shows the context menu.
        tree2.addMouseListener(new PopupMouseListener());

        setPlaceholder(LocalizedStrings.getString(bundle,
                                                "no.searchengines.message"));
    }

    /**
     * Alternate class constructor 
     * @param selectionMode Defines how many search engines can be selected at once
     * @param multiSelect Defines if multiple search engines can be selected at a time
     */
    private SEInputPanel(Project project, int selectionMode, boolean multiSelect)
    {
    	// multiSelect is set right after construction, before getOrCreatePanel reads it to decide
    	// on the select-all button.
    	this(project, selectionMode);
        this.multiSelect = multiSelect;
    }
    
    /**
     * Returns the ids contained in the given input values
     * @param inputValues
     */
    public HashSet getIdsFromInput(InputValues inputValues)
    {
        // A null input gives an empty set rather than null.
        HashSet ids = new HashSet();
        if (inputValues == null)
            return ids;
        
        for (String key : (Set<String>) inputValues.getKeys())
        {
            ArrayList list = inputValues.getValueList(key);
            // A key with no value list is itself the id; keys that are not integers are skipped.
            // With a value list, each entry is parsed instead and the key is ignored.
            if (list == null || list.size() == 0)   // only one item selected
            {
            	Integer value = parseId(key); //try if an int 
            	if (value == null)
					continue;
				ids.add(value);
            } 
            else //multiple selection
				for (String id : (ArrayList<String>) list)
                    ids.add(parseId(id));
        }
        
        return ids;
    }
    
    /**
     * Turns a non-numeric or null string into null instead of throwing, so callers can skip it.
     */
    private Integer parseId(String str)
    {
    	if (str == null)
			return null;
    
    	try 
    	{
			return Integer.valueOf(str);
		}
    	catch (NumberFormatException e) 
    	{
			return null;
		}
    }

    /**
     * Invoked when the settings panel changes, if the settings panel changes
     * notifies the reports panel.
     * @param scopeChanged
     */
    public void onSettingsChanged(boolean scopeChanged)
    {
        // The scope flag is not used; every settings change leads to the same notification.
        notifyUserInterface();
    }
    
    /**
     * Notifies the settings panel of the selected tab that it should rebuild data 
     */
    public void notifyUserInterface()
    {
                // Finds the settings panel of the currently selected tab and queues this panel as
                // one of its actions; if no panel matches the tab id, nothing happens.
                ChoiceGroup choice = ChoiceGroup.getInstance();
                int tabId = choice.getSelectedId();
                AbstractSettingsPanel panel = choice.findItemById(tabId);
                if (panel != null)
                {
                    panel.addAction(this);
                }
    }
    
    /**
     * Gets the name of the database this user interface is associated with
     */
    @Override
    public String getQuery()
    {
        return null;
    }
    
    /**
     * Gets the status that appears in the statusbar of a user interface
     */
    @Override
    public int getQueryTarget()
    {
        // Fixed query target value; this panel has no query of its own (getQuery returns null).
        return 1;
    }
    
    /**
     * Identifies this panel when connecting with the storage
     */
    @Override
    public String getLogName()
    {
        return "SEInputPanel";
    }
    
    /**
     * Returns the result set used for building the data model
     */
    @Override
    public AbstractResultSet getResultSet()
    {
        return null;
    }
    
    /**
     * Recreates the current data
     */
    @Override
    public synchronized void reloadData()
    {
        // The tree selection is saved by the superclass first; then loadInput records selectedData
        // (ids, selected id, project state) and setInput passes it on. This method is synchronized
        // with loadInput and buildTree on the same instance.
        super.saveSelection();
        loadInput(selectedData);
        setInput(selectedData);
    }
    
    /**
     * Builds the panel for the first time
     */
    @Override
    public void showResults()
    {
        // The flags describe which kinds of database change the report input manager has seen
        // since the last call.
        ChangeFlags state = ReportInputPanelManager
                .getInstance(project)
                .getListener();
        // When any of the four engine-related change types is flagged, the existing result set is
        // marked out of sync before it is fetched again on the next line.
        if (resultSet != null && state != null
            && (state.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_1) 
                || state.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_2) 
                || state.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_3)
                || state.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_4)))
            resultSet.SetInSync(false);

        // synch the result set (only if needed)
        resultSet = project.GetSearchEngines(this);

        // An input event with value kind -2 only needs a reload; it is consumed here so that later
        // calls go through the normal checks.
        if (pendingInputEvent != null
            && pendingInputEvent.GetInput().getValueKind() == -2)
        {
            reloadData();
            pendingInputEvent = null;
            return;
        }

        // is called more times without user action?
        if (state != null && state.equals(lastUserState))
        {
            // The same flags as the previous call mean nothing new happened to the engines, so the
            // tree is kept and only the data is reloaded.
            reloadData();
            return;
        }
        
        // Stored before the quick-path test so that the next call can compare against these flags.
        lastUserState = state;
        // quick reload when none of the engine change flags is set
        if (lastUserState != null
            && !lastUserState.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_1)
            && !lastUserState.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_2)
            && !lastUserState.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_3)
            && !lastUserState.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_4)
            && showsWaitDialog())
        {
            // The quick path needs both no engine change flags and showsWaitDialog returning true;
            // otherwise the tree is rebuilt.
            reloadData();
            return;
        }
                
        // if we are here means we have to render again the results.
        Application.log(Level.FINEST, "[" + getLogName() + "] Process ResultSet & Refresh UI.");

        // Full rebuild: the result set is fetched again from project storage, replacing the one
        // obtained above, and the tree is built from its values under key "1".
        resultSet = project.GetStorage().getSearchEngines(this);
        
        // Passing store=false skips refreshView here; rebuildSelection refreshes the view once the
        // selection is redone.
        buildTree(resultSet.GetValues("1"), false);
        // set default input
        selectedData = new InputValues();
        // filter search engine input panel for a single selection
        if (equals(getInstance(project)))
        {
            //select the stored search engine if it exists, else the first sorted one
            int id = project.GetSelectedSEID();
            // A stored id known to the registry wins. Otherwise the first sorted key is used: a
            // bare sub-engine id directly, or for a group name the first id of its list, which
            // groupByName has sorted by display name. Example: first key "GroupA" mapping to
            // ["12","7"] ordered that way selects "12".
            if (SearchEngineRegistry.getInstance().hasSubEngineId(id))
                selectedData.getOrCreateList(Integer.toString(id), false);
            else if (sortedKeys != null && sortedKeys.size() > 0)
            {
                String key = sortedKeys.iterator().next();
                if (key != null && SearchEngineRegistry.getInstance().isValidSubEngine(key))
                {    
                    selectedData.getOrCreateList(key, false);
                    project.SetSelectedSEID(Integer.parseInt(key));
                }else{
                	//use inner group value
                	ArrayList list = (ArrayList)groupedEngines.get(key);                	
                	if(list != null && list.size()>0){
                		String val = (String)list.get(0);
                		selectedData.getOrCreateList(val, false);
                		project.SetSelectedSEID(Integer.parseInt(val));
                	}
                	
                }
            }
        }
        else  
        //search engine input panel for multiple selection
        {
            // The multi-selection panel starts from the project's stored visible-engine set, with
            // each id becoming a key of the input.
            selectedNodes = project.GetSelectedSEsVisibility(this);
            for (Integer id : (HashSet<Integer>) selectedNodes)
                selectedData.getOrCreateList(id.toString(), true);
        }

        // loadInput runs before the tree is reselected. When called off the event thread,
        // rebuildSelection is queued with invokeLater, so setInput below can run before the tree
        // selection is updated.
        loadInput(selectedData);
        if (EventQueue.isDispatchThread())
            rebuildSelection();
        else
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    rebuildSelection();
                }
            });

        setInput(selectedData);
    }

    
    /**
     * Rebuilds the tree selection from project state with `selectable` off throughout, so none of
     * these changes reach the selection listener.
     */
    private void rebuildSelection()
    {
        setSelectable(false);

        // previous selection
        clearTreeSelection();
        refreshView();
      
        
        // add input values
        // filter search engine input panel for a single selection
        if (equals(getInstance(project)))
        {   
            //select the stored search engine
            int id = project.GetSelectedSEID(); 
            
            // An id of -1 or one absent from the result set is replaced by the first leaf.
            // containsId and selectFirstLeaf both parse strings, and a NumberFormatException from
            // either leaves the tree unselected.
            try  
            {   
                // select first engine if the stored one is missing
                if (id == -1 || !containsId(id))      
                    id = selectFirstLeaf();

                // Cleared again because the steps above may have changed the selection;
                // selectFirstLeaf itself only returns an id and sets selectedSEID.
                clearTreeSelection();
                // Only ids known to the registry are selected; an unknown id is retried once with
                // the first leaf.
                if (SearchEngineRegistry.getInstance().hasSubEngineId(id))
                    selectId(id);
                else if (id != -1)
                {
                    //fall back to the first leaf
                    id = selectFirstLeaf();
                    if (SearchEngineRegistry.getInstance().hasSubEngineId(id))
                        selectId(id);
                }
            } catch (NumberFormatException e)
            {
                // do nothing
            }
        }
        else 
        //search engine input panel for multiple selection
        //select the ids in the tree
        {
            // Each id stored for the multi-selection panel is selected in turn.
            clearTreeSelection();
            for (Integer id : (HashSet<Integer>) selectedNodes)
                selectId(id);
        }

        // Selection events are passed to the listener again only after all programmatic selections
        // are done.
        setSelectable(true);
    }

    /**
     * Compares the current selected ids against the specified ids
     */
    public boolean hasChanged(HashSet ids)
    {
        // Order of tests: an empty selection with null ids means unchanged, and an empty selection
        // with non-null ids (even an empty set) counts as changed. Example: selected {3,5} versus
        // {5,3} gives equal sizes and containment, so the result is false.
        if (selectedIds.size() == 0 && ids == null)
            return false;
        
        if (selectedIds.size() == 0)
            return true;
        
        if (ids == null)
            return true;
        
        if (ids.size() != selectedIds.size())
            return true;

        // Sizes are equal at this point and the copy holds unique ids, so containment here means
        // both sets are equal.
        if (ids.containsAll(getSelectedIds()))
            return false;
        
        return true;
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
    
    /**
     * All rows from the represented values are selected.
     */
    public int getRowCount()
    {
        // -1 stands for all rows rather than a count.
        return -1;
    }
    
    /**
     * Left empty; loadInput still calls it on every load.
     */
    @Override
    public void applyData(InputValues inputValues)
    {
        
    }

    @Override
    public synchronized void loadInput(InputValues inputValues)
    {
		// Records the first registry-known id, or -1, before the id set is rebuilt from the same
		// input.
		selectedSEID = getFirstValidId(inputValues);
        applyData(inputValues);
        
        selectedIds.clear();
        // This local set shadows the field; the field is referenced through this.selectedIds on
        // the next line.
        HashSet selectedIds = getIdsFromInput(inputValues);
        if (selectedIds != null)
        	this.selectedIds.addAll(selectedIds);
        
        // set the ID if single selection type
        // filter single selection type and set the ID as soon as it gets changed
        if (equals(getInstance(project)))
            project.SetSelectedSEID(selectedSEID);
        else
        // multiple selection
            project.SetSelectedSEsVisibility(getSelectedIds());
    }
    
    /**
     * Scans keys in the set's iteration order, using the key's value when there is one and the key
     * itself otherwise, and returns the first integer the registry knows. Example: keys "abc" and
     * "15" skip "abc" on the parse error and return 15 if it is registered; if none qualifies the
     * result is -1.
     */
    public int getFirstValidId(InputValues iv) {
    	if (iv == null)
    		return -1;
    	
    	Set<String> keys = iv.getKeys();    	
    	for (String key : keys) {
    		String valueStr = iv.getValue(key);
    		if (valueStr == null)
    			valueStr = key;
    		if (valueStr == null)
    			continue;
    		
    		try 
    		{
    			int id = Integer.parseInt(valueStr);
    			if (SearchEngineRegistry.getInstance().hasSubEngineId(id))
    				return id;
    		}
    		catch (NumberFormatException e) {}
    	}
    	
    	return -1;
    }
    
    /**
     * Toggles the swap panels action
     * @param enabled True to enable it and False to disable it. 
     */
    public void setSwapPanelsEnabled(boolean enabled)
    {
        // Before the popup menu exists there is no action yet, so the flag is kept and applied
        // when getPopupMenu creates it.
        if (swapPanelsAction != null)
            swapPanelsAction.setEnabled(enabled);
        else
            swapPanelsEnabled = enabled;
    }
    
    public JPopupMenu getPopupMenu()
    {
        // The menu is built once. Properties must stay at index 0 and inactive at index 1, because
        // the enable logic below addresses them by position.
        if (popupMenu == null)
        {
            popupMenu = new JPopupMenu();
            swapPanelsAction = new SwapPanelsAction(bundle, project);
            swapPanelsAction.setEnabled(swapPanelsEnabled);   
            AbstractAction action = swapPanelsAction; 
            JMenuItem item = new JMenuItem(action);
            popupMenu.add(new PropertiesAction());
            popupMenu.add(new InactiveAction());
            popupMenu.addSeparator();
            JMenuItem item3 = new JMenuItem(new AddUserNotesAction(project));
            popupMenu.add(item3);
            popupMenu.addSeparator();
            popupMenu.add(item);
        }
        
        //enable or disable properties and inactive actions (the first 2 items)
        TreePath path = getTree().getSelectionPath();
        // The first two items are disabled when nothing is selected or when the last node's text
        // is not an integer, as with group nodes named after their engine; a null text also fails
        // parseInt and disables them.
        boolean disabled = (path == null);
        if (!disabled)
        {
            Object object = path.getLastPathComponent();
            String sePath = null;
            if (object != null)
                sePath = object.toString();
            try 
            {
                Integer.parseInt(sePath);
                
            } catch (NumberFormatException e) 
            {
                disabled = true;
            }
        }
        popupMenu.getComponent(0).setEnabled(!disabled);
        popupMenu.getComponent(1).setEnabled(!disabled);
        
        return popupMenu;
    }
    
    /**
     * Draws the panel as it should appear in the control panel 
     */
    @Override
    public JPanel getOrCreatePanel(TreeCellRenderer renderer)
    {
        // Each call builds new main, top, title and search components and replaces the fields, so
        // earlier panels no longer receive updates.
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        
        //the selected component e.g.: title or search
        topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        mainPanel.add(topPanel, BorderLayout.NORTH);
        
        // The superclass supplies the tree panel, which fills the centre below the header.
        JPanel panel = super.getOrCreatePanel(renderer);
        mainPanel.add(panel, BorderLayout.CENTER);

        //the search component 
        searchComponent = new SearchComponent(bundle);
        // Arrow keys typed in the search box move the tree selection (see KeyNavigationListener).
        searchComponent.AddKeyListener(new KeyNavigationListener());
        
        titleLabel = new JLabel(bundle.getString("se.title"));
        titleLabel.setIcon(ResourceIcons.iconSearchEngine);
        // A click on the title is forwarded to the tree.
        UiUtils.forwardClickTo(titleLabel, tree2); 
        titleLabel.setBorder(BorderFactory.createCompoundBorder(
                SingleBevelBorder.CreateRaised(),
                BorderFactory.createEmptyBorder(3,5,3,3)));
        topPanel.add(titleLabel, BorderLayout.CENTER);
        
        // The icon is loaded through the system class loader from a classpath resource.
        URL portletIconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/pick.png");
        JButton selectEnginesButton = new JButton(new ImageIcon(portletIconURL));
        selectEnginesButton.setBorder(BorderFactory.createCompoundBorder(
                SingleBevelBorder.CreateRaised(),
                BorderFactory.createEmptyBorder(0,2,0,2)));
        selectEnginesButton.setMargin(AbstractUserInterface.getDefaultInsets());
        selectEnginesButton.setFocusable(false);
        selectEnginesButton.setToolTipText(
                LocalizedStrings.getString(bundle, "prj.selectengines"));
        // Opens the project dialog on its search-engine page; only a result of 1 applies the
        // chosen engines, queries and domains to the project, with a wait cursor shown meanwhile.
        selectEnginesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProjectDialog pd = new ProjectDialog(project);
                if (pd.showSearchEngines(UserInterface.getMainFrame()) == 1) {
                    UserInterface.getMainFrame().setCursor(
                            Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // The returned flag reports whether parent or sub engines changed, and the
                    // top-sites refresh check uses it.
                    boolean changedParentSubSE = Application.UpdateProject(
                            pd.getSearchEngineComponents(), pd.getQueryComponents(), pd.getDomainComponents(), false,
                            false);
                    UserInterface.CheckTopSitesRefresh(project, changedParentSubSE, pd);
                    // The default cursor is restored only if both calls above return normally.
                    UserInterface.getMainFrame().setCursor(
                            Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });
        
        JButton selectAllButton = null;
        // Only the multi-selection panel gets a select-all button.
        if (multiSelect)
        {
            selectAllButton = new JButton(ResourceIcons.iconSelectAll);
            selectAllButton.setBorder(BorderFactory.createCompoundBorder(
                    SingleBevelBorder.CreateRaised(),
                    BorderFactory.createEmptyBorder(0,2,0,2)));
            selectAllButton.setFocusable(false);
            selectAllButton.setToolTipText(
                    LocalizedStrings.getString(bundle, "sel.all"));
            
            selectAllButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev)
                {
                    selectAll();
                }
            });
        }
        
        // The buttons are laid out as filter on the left, engine picker in the centre and
        // select-all on the right.
        JPanel buttonsPanel = new JPanel(new BorderLayout());
        buttonsPanel.add(selectEnginesButton, BorderLayout.CENTER);        
        
        if(selectAllButton != null) //merge all buttons in horizontal manner
            buttonsPanel.add(selectAllButton, BorderLayout.EAST);
            
        JButton filterButton = searchComponent.GetShowSearchButton();
        filterButton.setMargin(AbstractUserInterface.getDefaultInsets());
        buttonsPanel.add(filterButton, BorderLayout.WEST);
        searchComponent.GetShowSearchButton().setToolTipText(
                        LocalizedStrings.getString(bundle, "filter.ses"));
        topPanel.add(buttonsPanel, BorderLayout.EAST);

        return mainPanel;
    }
    
    /**
     * Selects all nodes from the tree
     */
    private void selectAll()
    {
        // expand all nodes, it expands recursively
        expandAll();
        // expandAll runs first so the row count includes every nested row. Selecting the range
        // fires the tree listener, which sets allSelected to false, so the flag is set to true
        // only afterwards.
        int rowCount = getTree().getRowCount();
        if (rowCount > 0)
            getTree().addSelectionInterval(0, rowCount - 1);
        allSelected = true;
    }

    private boolean containsId(int id)
    {
        // Looks the id up among the result set's values under key "1". A non-numeric value throws
        // NumberFormatException, which rebuildSelection catches.
        Collection c = resultSet.GetValues("1");
        if (c == null)
            return false;
        for (String item : (Collection<String>)c)
        {
            if (Integer.parseInt(item) == id)
                return true;
        }
        return false;
    }
    
    private synchronized void buildTree(Collection secondaryKeys, boolean store)
    {
        // Clears the tree and the selection state first, so callers must reselect afterwards, as
        // rebuildSelection and SelectItem do.
        clearTree();
        selectedSEID = -1;
        selectedIds.clear();
        
        // Ids are filtered by the search text first and then grouped, so a group only holds the
        // members that match.
        groupedEngines = groupByName(filterByText(secondaryKeys));
        
        Set top = groupedEngines.keySet();
        // to order alphabetic the top engines list
        sortedKeys = new ArrayList<String>(top);
        // Only the top-level keys are sorted here; the order inside each group comes from
        // groupByName.
        Collections.sort(sortedKeys, getSorter());
        int size = sortedKeys.size();
        for (int i = 0; i < size; i++)
        {
        	Object key = sortedKeys.get(i);
        	// Each key becomes a top node with its id list as children; an ungrouped id has a null
        	// collection.
        	addNode(
        			key, (Collection)groupedEngines.get(key), Color.black);
        }
        
        // force the GUI to show it
        if (store)
            refreshView();
    }

    
    /**
     * Ids without a registry sub-engine name are dropped. With an empty or absent filter every
     * remaining id is kept; otherwise display names are matched case-insensitively as substrings,
     * so the filter "ex" keeps "Example Web".
     */
    private Collection filterByText(Collection secondaryKeys)
    {
        ArrayList filtered = new ArrayList();
        if (secondaryKeys == null)
            return filtered;
        
        String filter = searchComponent == null ? null : searchComponent
                .GetText();
        for (String id : (Collection<String>)secondaryKeys)
        {
            SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
            String subName = registry.getSubEngineName(Integer.parseInt(id)); 
            if (subName == null)
              continue; //add for invalid test

            ISearchEngine se = registry.getEngineBySubName(subName);
            String name = se.GetDisplayName(subName);
            if (filter == null || filter.length() == 0)
                //if no filter set then add all search engines
            	filtered.add(id);
            else if (name.toLowerCase().indexOf(filter.toLowerCase()) >= 0)
                filtered.add(id);
        }
        
        return filtered;
    }
    
    /**
     * Returns a list of top search engine names and the list of its ids. 
     * @param ids The ids of the search engines (from project specific) which are grouped into list values.
     */
    private HashMap groupByName(Collection ids)
    {
        // Builds the groups one id at a time with addToGroup, then sorts each group's members by
        // display name.
        HashMap itemGroups = new HashMap();
        if (ids == null)
            return itemGroups;
        //grouped by group name and put the IDs in value
        
        for (String id : (Collection<String>)ids)
        {   
            addToGroup(itemGroups, id);
        }
        
        //sort names
        SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
        Collection<ArrayList> values = itemGroups.values();
        for (ArrayList list : values)
        {
        	// Ungrouped ids have a null value and nothing to sort.
        	if (list == null)
				continue;
            
        	HashMap names = new HashMap();
            
            for (int i = 0; i < list.size(); i++)
            {
            	String id = (String)list.get(i);
				Integer databaseId = Integer.valueOf(id);
                String subName = registry.getSubEngineName(databaseId.intValue());
				ISearchEngine engine = registry.getEngineById(databaseId.intValue());
                // Maps each member's display name to its position in the list.
                names.put(engine.GetDisplayName(subName), Integer.valueOf(i));
            }
            
            ArrayList<String> modified = new ArrayList<String>(names.keySet());
            Collections.sort(modified);
            ArrayList temp = new ArrayList();
            for(int i=0;i<modified.size();i++)
            {
            	// Walks the sorted names and copies the members in that order. Example: list
            	// ["30","12"] with names "B" and "A" gives the map {B:0, A:1}, sorted [A, B], so
            	// the result is ["12","30"].
            	temp.add(list.get(((Integer)names.get(modified.get(i))).intValue()));
            }
            //replace the items in sorted order
            list.clear();
            list.addAll(temp);
        }
        
        return itemGroups;
    }

    /**
     * Three cases, in order: a group keyed by this engine's name already exists, so the id is
     * appended; an existing key (a group name or a lone id) whose engine lists this sub-engine
     * absorbs it; otherwise the id becomes its own key with a null value, provided the registry
     * resolves it.
     */
    private void addToGroup(HashMap itemGroups, String id)
    {
        boolean added = false;
        SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
        Integer ID = Integer.valueOf(id);
		ISearchEngine engine = registry.getEngineById(ID.intValue());
        // A group is found by the engine's untrimmed name, while new groups are stored under the
        // trimmed name.
        if (itemGroups.containsKey(engine.GetName()))
        {
            ArrayList list = (ArrayList) itemGroups.get(engine.GetName());
            if (list == null)
                list = new ArrayList();
            list.add(id);
            return;
        }
        Iterator iterator = itemGroups.entrySet().iterator();
        while (iterator.hasNext() && !added)
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            String item = (String) entry.getKey();
            Integer key = null;
			try 
			{
				// Group-name keys are not numeric, so key stays null and the engine is then looked
				// up by name.
				key = Integer.valueOf(item);
			} 
			catch (NumberFormatException e) { }
			ISearchEngine engi = null;
            boolean fromList = false;
            if (SearchEngineRegistry.getInstance().isValidSubEngineId(key))
            {
                engi = registry.getEngineById(key.intValue());
                fromList = true;
            }
            else
                engi = registry.getEngineByName(item);
			// Tests whether the key's engine lists the new id's sub-engine name among its sub
			// engines.
			if (engi != null && engi.GetSubSearchEngineList().contains(SearchEngineRegistry.getInstance().getSubEngineName(ID)))
            {
                // add the sub search engine if the parent is in the list
                Collection c = (Collection) entry.getValue();
                // A lone id's value is null, so joining it creates the group's list here.
                if (c == null)
                    c = new ArrayList();
                c.add(id);                
                
                // When the matched key was a lone id, both ids move under the engine name and the
                // old id key is removed. Example: ids "5" then "6" of engine X give {"5": null}
                // and then {"X": ["6","5"]}. The loop ends right after, so the iterator is not
                // advanced after the map changes.
                if (fromList)
                {
                    // add the parent to the list, put the name to the map key as well
                    c.add(item);
                    itemGroups.put(engi.GetName().trim(), c);
                    itemGroups.remove(item);
                }
                added = true;
            }
        }

        // An id that matched no group only gets its own key if the registry finds an engine for
        // its sub name.
        if (!added)
        {
        	if (registry.getEngineBySubName(SearchEngineRegistry.getInstance().getSubEngineName(ID)) != null)
        		itemGroups.put(id, null);
        }
    }

    public void inputChanged(InputChangedEvent e)
    {
        // The event is kept for showResults, its input becomes the current data, and the settings
        // panel of the selected tab is asked to rebuild.
        pendingInputEvent = e;
        setData(e.GetInput());
        notifyUserInterface();
    }
    
    private void expandAll()
    {    
        JTree tree = getTree();
        int nr = 0;
        try
        {
            // The row count is read again after each expand because expanding inserts rows below,
            // so nested rows are expanded in the same pass. An index error is only logged at FINE.
            int rows = tree.getRowCount();
            while (nr < rows)
            {
                tree.expandRow(nr);
                nr++;
                rows = tree.getRowCount();                
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            AbstractApplication.log(
                    Level.FINE, "Cannot expand tree!", e);
        }
    }

    /**
     * Selects the path identified by name
     * @param name
     */
    private void selectByName(String name)
    {
        // expand all nodes, it expands recursively
        expandAll();
        
        //select the node in the tree
        int nrTree = -1;
        // Computes the visible row index by walking a two-level model; this assumes every node is
        // expanded, hence the expandAll call first. nrTree counts rows from -1, and a matching
        // group name selects the row of its first child.
        boolean unknown = true;
        JTree tree = getTree();
        TreeModel treeModel = tree.getModel();
        Object root = treeModel.getRoot();
        int size = treeModel.getChildCount(root);
        Object topElem;
        // Example: top nodes leaf "3" and group G with "5","6", looking for "6": "3" is row 0, G
        // row 1, "5" row 2, "6" row 3, so row 3 is selected.
        for (int i = 0; i < size && unknown; i++)
        {
            topElem = treeModel.getChild(root, i);
            nrTree++;
            int size2 = treeModel.getChildCount(topElem);
            if (size2 <= 0)
            {
                if (topElem.toString().equals(name))
                {
                    unknown = false;
                }
            }
            else
            {
                // a matching group selects its first child
                if (topElem.toString().equals(name))
                {
                    nrTree++;
                    unknown = false;
                }
                
                for (int j = 0; j < size2 && unknown; j++)
                {
                    Object item = treeModel.getChild(topElem, j);
                    nrTree++;
                    if (item.toString().equals(name))
                    {
                        unknown = false;
                    }
                }
            }
        }

        // Nothing is selected when no node text matches.
        if (!unknown)
            tree.setSelectionRow(nrTree);
    }
    
    /**
     * Selects the tree path which contains the received id.
     */
    private void selectId(int id)
    {
    	// Ids whose sub name has no engine in the registry are ignored.
    	SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
    	ISearchEngine engine = registry.getEngineBySubName(registry.getSubEngineName(id));
        if (engine == null)
			return; //for invalid test

        String searchEngineName = engine.GetName();

        // An id grouped under its engine name is selected through the group path; otherwise it is
        // looked for as a top-level node.
        if (groupedEngines != null && groupedEngines.containsKey(searchEngineName))
            selectPath(searchEngineName, Integer.toString(id));
        else
            selectPath(Integer.toString(id), null);        
    }
    
    /**
     * Selects the first leaf of the search Engines tree.
     * @return Leaf' search Engine ID. Returns <code>-1</code> if does not find.
     */
    private int selectFirstLeaf()
    {
        // Looks only at the root's first child: if it is a leaf, its content is the id; if it is a
        // group, its first child's content is used. The content must be a decimal integer. The
        // tree selection is not changed; only selectedSEID is updated.
        int leafNumber = -1;
        
        InputTreeNode root = (InputTreeNode)getTreeModel().getRoot();
        Vector rootChildren = root.getChildsAsVector();
        if (rootChildren == null)
            return leafNumber;
        
        InputTreeNode firstChild = (InputTreeNode)rootChildren.get(0);
    
        if (firstChild.isLeaf())
        {
            leafNumber = Integer.parseInt(firstChild.GetContent().toString(), 10);
        }
        else 
        {
            Vector leaves = firstChild.getChildsAsVector();
            if (leaves == null)
                return leafNumber;
            
            leafNumber = Integer.parseInt(((InputTreeNode)leaves.get(0)).GetContent().toString(), 10); 
        }
        
        selectedSEID = leafNumber;

        return leafNumber;
    }
    
    /**
     * Inactivates the current selected engine
     * @param id
     */
    private void setInactive(int id)
    {
        // Ids unknown to the registry are ignored.
        SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
        if (!registry.hasSubEngineId(id))
            return;
        
        SearchEngineInfo seInfo = Application.GetSearchEngine(id);
        
        // The stored engine info is used when there is one; otherwise a new info is created from
        // the sub-engine name. Either way it becomes the value of the component passed to the
        // project.
        ProjectComponent pc = new ProjectComponent(id, 1);
        
        // create a new info when none is stored for this engine
        if (seInfo != null)
            pc.value = seInfo;
        else
        {
            SearchEngineInfo info = SearchEngineInfo
                    .GetSearchEngineInfoInstance(registry.getSubEngineName(id));
            pc.value = info;
        }
        
        SearchEngineInfo info = (SearchEngineInfo)pc.value;
        //set it's default number of results for the top sub search engine
        int defaultTopResults = Application.GetDefaultSearchEngineResultsPerPage(id);
        // Deactivating resets the results per page to the engine's default and clears the
        // preferred flag before the project is updated.
        info.SetGlobalResultsPerPage(defaultTopResults);
        info.SetPrefered(false);
        project.UpdateSE(pc);
    }
    
    /**
     * Helper class which listens to arrow keys and move the selection on the 
     * tree. 
     *
     */
    class KeyNavigationListener extends KeyAdapter
    {
        @Override
        public void keyPressed(KeyEvent e)
        {
            // Only the first selected row is used; without rows or a selection, keys are ignored.
            JTree tree = getTree();
            if (tree.getRowCount() <= 0)
                return;
            
            int[] sel = tree.getSelectionRows();
            if (sel == null)
                return;
            
            if (e.getKeyCode() == KeyEvent.VK_DOWN)
            {
                // Down stops at the last row, and a negative row jumps to the first one.
                if (sel[0] != tree.getRowCount() - 1)
                {
                    if (sel[0] < 0)
                        tree.setSelectionRow(0);
                    else
                        tree.setSelectionRow(sel[0] + 1);
                }
            }
            if (e.getKeyCode() == KeyEvent.VK_UP)
            {
                // Up stops at row 0, which is selected again when already at the top.
                if (sel[0] > 0)
                    tree.setSelectionRow(sel[0] - 1);
                else
                    tree.setSelectionRow(0);
            }
        }
    }
    
    /**
     * Displays a search pane which enables a client to filter the search
     * engines.
     *
     */
    class SearchComponent extends ListSearchPane
    {
        public SearchComponent(ResourceBundle bundle)
        {
            super(bundle);
        }

        @Override
        public void RemoveSearchPanel()
        {
            // Closing the search box applies any typed filter first, then puts the header
            // component (title or custom) back in its place.
            if (mFilterText.getText().length() > 0)
                SetSelectionByCriteria();
            
            topPanel.remove(searchComponent);
            topPanel.add(SEInputPanel.this.getComponent(), BorderLayout.CENTER);
            mainPanel.revalidate();
            mainPanel.repaint();
        }
        
        @Override
        public void ShowSearchPanel()
        {
            // Applies any typed filter, then swaps the header component out for the search box.
            if (mFilterText.getText().length() > 0)
                SetSelectionByCriteria();
            
            topPanel.remove(SEInputPanel.this.getComponent());
            topPanel.add(searchComponent, BorderLayout.CENTER);
            mainPanel.revalidate();
            mainPanel.repaint();
        }
        
        @Override
        public void SetSelectionByCriteria()
        {
            // Rebuilds the tree from the result set's secondary keys under "1" with the current
            // filter, expands it and selects the first row. `selectable` is not changed here, so
            // when it is on, the tree listener resets the data and reloads.
            Collection grKeys = resultSet.GetSecondaryKeys("1");
            SEInputPanel.this.buildTree(grKeys, true);
            SEInputPanel.this.expandAll();
            JTree tree = SEInputPanel.this.getTree();

            // select the first row
            if (tree.getRowCount() > 0)
                tree.setSelectionRow(0);
        }
        
        @Override
        public void SelectItem()
        {
            // With no selection, the tree is rebuilt with selection events muted and the data
            // reloaded with the -3 special item, so no engine is chosen.
            TreePath selPath = SEInputPanel.this.getTree().getSelectionPath();
            
            Collection items = resultSet.GetSecondaryKeys("1");
            
            if (selPath == null)
            {
                SEInputPanel.this.setSelectable(false);
                SEInputPanel.this.buildTree(items, false);
                SEInputPanel.this.setSelectable(true);
                SEInputPanel.this.setData(new SpecialItemType(-3));
                // reload data since no engine is selected and filter was cleared
                SEInputPanel.this.reloadData();
                return;
            }
            
            // The selected node is read before buildTree clears the tree, and its text is used to
            // find the same engine in the rebuilt tree.
            Object selObject = selPath.getLastPathComponent();

            SEInputPanel.this.setSelectable(false);
            // store=true refreshes the view right away, so selectByName works on the rebuilt rows.
            SEInputPanel.this.buildTree(items, true);
            SEInputPanel.this.selectByName(selObject.toString());
            SEInputPanel.this.setSelectable(true);
            SEInputPanel.this
                    .setData(new SpecialItemType(-3));
            // reload the data
            SEInputPanel.this.reloadData();
        }        
    }
    
    /**
     * Both press and release are checked because the popup trigger comes on one or the other
     * depending on the platform. The row under the pointer is selected first so the menu's enabled
     * state matches it.
     */
    private class PopupMouseListener extends MouseAdapter
    {
        @Override
        public void mousePressed(MouseEvent me) 
        {
            showPopup(me);
        }
        
        @Override
        public void mouseReleased(MouseEvent me) 
        {
            showPopup(me);
        }
        
        private void showPopup(MouseEvent me)
        {
            if (me.isPopupTrigger()) 
            {
                JTree tree = getTree();
                TreePath path = tree.getPathForLocation(me.getPoint().x,
                                                        me.getPoint().y);
		        if(path != null)
		        {
	                tree.setSelectionPath(path);
		        }
                
                getPopupMenu().show(me.getComponent(), me.getX(), me.getY());
            }
        }
    }
    
    /**
     * Opens the properties dialog for a numeric (engine id) node and saves both the global engine
     * info and the project-specific settings.
     */
    class PropertiesAction extends AbstractAction 
    {
        PropertiesAction() 
        {
            super();
            putValue(AbstractAction.NAME, LocalizedStrings.getString(bundle, 
                                                                   "se.select.prop"));
        }
        
        public void actionPerformed(ActionEvent e) 
        {
            TreePath selPath = tree2.getSelectionPath();            
            if (selPath == null)
                return;
            
            TreeNode node = (TreeNode)selPath.getLastPathComponent();
            
            Integer id = null;
            
            try 
            {
                // Group nodes have non-numeric text, so the action quietly does nothing for them.
                id = Integer.valueOf(node.toString());
                
            } catch (NumberFormatException ex) 
            {
                return;
            }
            
            //    get the info based on the id - an ISearchEngine 
            SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
            // The stored info is used if present; otherwise a new one is created from the
            // sub-engine name.
            SearchEngineInfo info = Application.GetSearchEngine(id);
            if (info == null)
                info = SearchEngineInfo.GetSearchEngineInfoInstance(registry.getSubEngineName(id));
            SearchEngineProjectInfo projectInfo = (SearchEngineProjectInfo)project
                    .GetStorage().getSEProjectSettings().GetValue(id);
              String subName = registry.getSubEngineName(id);       
              ISearchEngine engine = registry.getEngineBySubName(subName);
            
            int[] pages = null;
            // Page options exist only for engines implementing ISearchEngine3; otherwise the
            // dialog gets null.
            if (engine instanceof ISearchEngine3){
            	ISearchEngine3 engine3 = (ISearchEngine3)engine;
            	pages = engine3.GetPageOptions(subName);
            }
            
            String engineName = info.GetName();
            SelectSearchEngines.SEProperties props = new SelectSearchEngines.SEProperties(
                    info, projectInfo, engine.GetDisplayName(engineName), engine.GetCountry(engineName)[0],
                    engine.GetLanguage(engineName)[0], engine.GetCategory(engineName), 1);
            SEPropertiesDialog dlg = new SEPropertiesDialog(props, pages);
            dlg.showDialog(engine.GetDisplayName(subName), id);
            
            props = dlg.buildProperties();
            // A null result from the dialog ends the action without saving anything.
            if (props == null)
                return;
            
            // With state 2, setInactive applies the engine defaults and updates the project first;
            // the results per page chosen in the dialog are then set on this info object
            // afterwards.
            info.CopyProps(props);
            // set inactive if necessary
            if (dlg.getSelectedState() == 2)
                setInactive(id);
            
            //the default number of results for this engine
            info.SetGlobalResultsPerPage(dlg.getGlobalResultsPerPage());
            
            ArrayList list = new ArrayList();
            list.add(info);
            
            // The global engine info is saved as a one-element list, and after it the
            // project-specific settings.
            Application.GetStorage().saveSearchEngines(list);
            
            //update search engine ProjectInfo as well
            project.GetStorage().saveSearchEngineProjectInfo(props.GetSearchEngineProjectInfo());
        }
    }
    
    /**
     * Deactivates the selected engine from the context menu; group nodes (non-numeric text) are
     * ignored.
     */
    class InactiveAction extends AbstractAction {
        InactiveAction() {
            super();
            putValue(AbstractAction.NAME, LocalizedStrings.getString(bundle,
                                                                   "se.inactive"));
        }
        
        public void actionPerformed(ActionEvent e) {
            // Does nothing while a project update is running.
            if (project.UpdateIsRunning())
                return;
            
            TreePath selPath = tree2.getSelectionPath();
            
            if (selPath == null)
                return;
            
            TreeNode node = (TreeNode) selPath.getLastPathComponent();
            
            Integer id = null;
            
            try {
                id = Integer.valueOf(node.toString());
                
            } catch (NumberFormatException ex) {
                return;
            }
            
            setInactive(id.intValue());
        }
    }

    /**
     * No preparation is needed before a query.
     */
    @Override
    public void beforeQuery()
    {
    }    
}
