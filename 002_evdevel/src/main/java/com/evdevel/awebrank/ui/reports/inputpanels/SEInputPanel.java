/*
 * Shows the project's search engines in a Swing tree beside the reports, with the selection passed
 * on to the project and to the active report panel. There are two shared instances: the default
 * panel keeps one selected engine id, and the multi-select panel keeps a set of visible engine
 * ids. reloadData loads the engines, rebuildTree filters, groups and sorts them into nodes,
 * applyInput stores the chosen ids in the project, and populateTree re-selects the matching rows
 * on the event thread. The selection listener ignores events while updating is false, so every
 * programmatic selection is wrapped in setUpdating(false) and setUpdating(true).
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineInfo;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.changes.ChangeType;
import com.evdevel.awebrank.project.DomainChange;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine3;
import com.evdevel.awebrank.ui.ListSearchPane;
import com.evdevel.awebrank.ui.NewProjectDialog;
import com.evdevel.awebrank.ui.SEPropertiesDialog;
import com.evdevel.awebrank.ui.SelectSearchEngines;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.data.DataFilterSetting;
import com.evdevel.event.EventArgs;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.event.InputChangedListener;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.UITreeNode;
import com.evdevel.ui.UIManager2;
import com.evdevel.util.JulianDay;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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

public class SEInputPanel extends ReportInputPanel implements InputChangedListener {

	/**
	 * Lazily created shared instances; the project passed to getDefault or getMultiSelect is used
	 * only by the call that creates the instance, and later calls return it unchanged.
	 */
	private static SEInputPanel defaultInstance;
	private static SEInputPanel multiSelectInstance;

	private HashtableResultSet resultSet;
	private boolean multiSelect;

	private SearchEngineComparator sorter;
	/**
	 * -1 means no engine is selected; applyInput, rebuildTree and getFirstSEId overwrite it.
	 */
	private int selectedSEId = -1;
	/**
	 * Integer engine ids gathered by collectSEIds from the last applied input; getSelectedIds
	 * hands out a copy.
	 */
	private Vector selectedIds = new Vector();

	/**
	 * One registry shared by every instance; most methods also call
	 * SearchEngineRegistry.getInstance() directly.
	 */
	private static final SearchEngineRegistry engineRegistry = SearchEngineRegistry
			.getInstance();
	private ResourceBundle resourceBundle = Application.GetResourceBundle();

	//find by name functionality
	private JPanel centerContainer;
	/**
	 * Component shown in the header instead of titleLabel; null means the title label is showing.
	 */
	private Component currentComponent;

	/**
	 * Input event stored by addSelectionChanged; reloadData consumes it only when its input type
	 * is -2.
	 */
	private InputChangedEvent pendingInputEvent;
	/**
	 * The last swapper event that reloadData handled; an equal event later only refreshes and
	 * skips the rebuild.
	 */
	private EventArgs lastSelectionState;

	private JPanel rootPanel;
	private SearchComponent searchComponent;
	private JLabel titleLabel;
	private javax.swing.JPopupMenu popupMenu;
	private JTree engineTree;
	/**
	 * Maps each group key (an engine id string, or a parent engine's trimmed name) to its member
	 * id list, or to null for a standalone engine.
	 */
	private HashMap groupedEngines;
	/**
	 * Group keys in sorter order; reloadData takes the first one as the fallback default
	 * selection.
	 */
	private ArrayList sortedKeys;
	protected Project project;
	private AbstractAction swapAction;
	/**
	 * Holds the swap state requested before the popup menu exists; getPopupMenu applies it when it
	 * builds the swap action.
	 */
	private boolean swapEnabled;
	
	/**
	 * The default instance is built with type 1 and single selection.
	 */
	public static SEInputPanel getDefault(Project project) {
		if (defaultInstance == null)
			defaultInstance = new SEInputPanel(project, 1);
		return defaultInstance;
	}

	/**
	 * The multi-select instance is built with type 4 and shows a select-all button.
	 */
	public static SEInputPanel getMultiSelect(Project project) {
		if (multiSelectInstance == null)
			multiSelectInstance = new SEInputPanel(project,
					4, true);
		return multiSelectInstance;
	}	

	public boolean isNotSelectedId(int id) {
		return (id != selectedSEId);
	}

	public int getSelectedSEId() {
		return selectedSEId;
	}

	/**
	 * Built on first use and sorts by column 0 ascending; rebuildTree sorts the group keys with
	 * it.
	 */
	public SearchEngineComparator getSorter() {
		if (sorter == null) {
			sorter = new SearchEngineComparator();
			sorter.setSortColumn(0);
			sorter.setAscending(true);

		}
		return sorter;
	}

	/**
	 * Does nothing until createPanel has built centerContainer; a null argument removes the
	 * current component and puts the title label back.
	 */
	@Override
	public void setCenterComponent(Component c) {
		if (centerContainer == null)
			return;
		if (c == null) {
			if (getCenterComponent() != null) {
				centerContainer.remove(getCenterComponent());
			}
			currentComponent = null;
			centerContainer.add(titleLabel, BorderLayout.CENTER);
		} else {
			if (titleLabel != null)
				centerContainer.remove(titleLabel);
			currentComponent = c;
			centerContainer.add(c, BorderLayout.CENTER);
		}
		rootPanel.repaint();
	}

	@Override
	public Component getCenterComponent() {
		if (currentComponent == null) {
			return titleLabel;
		}
		return currentComponent;
	}

	/**
	 * A new HashSet each call, so callers cannot change selectedIds through it.
	 */
	public HashSet getSelectedIds() {
		return new HashSet(selectedIds);
	}

	/**
	 * Only the first key of the input is used, and an id the registry does not report as
	 * registered is ignored. The node is selected while updating is false, so the tree listener
	 * does not reset the input before setCurrentInput and applyInput run.
	 */
	public void setInput(DataFilterSetting input) {
		if (input == null || input.getKeys().size() == 0)
			return;

		Integer value = IntegerUtils.parseInteger((String) input.getKeys()
				.iterator().next());
		if (!engineRegistry.isRegistered(value))
			return;

		setUpdating(false);
		selectNodeByName(value.toString());
		this.selectedSEId = value.intValue();
		setUpdating(true);
		setCurrentInput(input);
		applyInput(input);
		
		refreshContent();
	}

	/**
	 * A selection the user makes in the tree replaces the current input with InputPanelParams(-3)
	 * and refreshes; programmatic selections are skipped through the updating flag.
	 */
	@Override
	public void addSelectionListener() {
		TreeSelectionListener listener = new TreeSelectionListener() {
			public void valueChanged(final TreeSelectionEvent event) {
				if (!updating)
					return;
				
				setCurrentInput(new InputPanelParams(-3));
				refreshContent();
			}
		};
		getTree().addTreeSelectionListener(listener);
	}


	/**
	 * The constructor takes the sorter and tree from the base panel and attaches the popup mouse
	 * handler; createPanel builds the visible parts later.
	 */
	private SEInputPanel(Project project, int type) {
		super(null, type);
		sorter = getSorter();
		this.project = project;
		engineTree = getTree();
		engineTree.setShowsRootHandles(false); //hides groups root handles	
		engineTree.addMouseListener(new TreePopupAdapter());
		
		//creates a message for no search engines
		setEmptyMessage(Messages.getString(resourceBundle, "no.searchengines.message"));
		
	}
	
	/**
	 * multiSelect is assigned only after the other constructor has run, so that constructor always
	 * sees it as false.
	 */
	private SEInputPanel(Project project, int type, boolean multiSelect) {
		this(project, type);
		this.multiSelect = multiSelect;
	}

	/**
	 * Gathers the engine ids an input refers to. A key without sub-keys is parsed as an id itself,
	 * and a key with sub-keys contributes its sub-keys instead. For example, {"12"} gives {12},
	 * and a key with sub-keys ["3","5"] gives {3,5}. A plain key that does not parse is skipped.
	 */
	public HashSet collectSEIds(DataFilterSetting input) {
		HashSet values = new HashSet();

		if (input == null) {
			return values;
		}

		Integer value;
		for (String key : (Set<String>) input.getKeys()) {
			ArrayList subEngineList = input.getSubKeys(key);
			if (subEngineList == null || subEngineList.size() == 0) {
				if ((value = parseSEId(key)) == null)
					continue;
				values.add(value);
			} else {
				for (String se : (ArrayList<String>) subEngineList) {
					values.add(parseSEId(se));
				}
			}
		}
		
		return values;
	}

	/**
	 * Returns null for null or non-numeric text instead of throwing.
	 */
	private Integer parseSEId(String value) {
		if (value == null)
			return null;
		Integer result = null;
		try {
			result = IntegerUtils.parseInteger(value);
		} catch (NumberFormatException e) {
			return null;
		}
		return result;
	}

	/**
	 * The inputChange flag is not used; every refresh forwards this panel to the active report.
	 */
	public void onRefresh(boolean inputChange) {
		
		notifyUIListener();
	}

	/**
	 * Looks up the report panel for the active report type; when the project has none for that
	 * type, nothing is notified.
	 */
	public void notifyUIListener() {
		ReportPanel panel = project.getReportPanel(UIManager2.getInstance()
				.getActiveReportType());
		if (panel != null)
			panel.updateFromInput(this);
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public int getKind() {
		return 1;
	}

	@Override
	public String getPanelName() {
		return "SEInputPanel";
	}

	@Override
	public AbstractResultSet getExtraResultSet() {		
		return null;
	}

	/**
	 * Redraws through the base class, stores the inherited selection in the project through
	 * applyInput, then fires the input change. It is synchronized with applyInput and rebuildTree.
	 */
	@Override
	public synchronized void refreshContent() {
		super.updateContent();
		applyInput(selection);
		fireInputChanged(selection);
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	/**
	 * Rebuilds the panel only when engines or the project changed. Otherwise it just refreshes the
	 * current selection.
	 */
	@Override
	public void reloadData() {		
		ProjectPanelSwapper swapper = ProjectPanelSwapper.getInstance(project);
		EventArgs eventArgs = swapper.getLastEvent();
		
		// After an engine add, remove or modify, or a project load, the old result set is marked
		// out of sync before the project is asked for it again.
		if (resultSet != null && eventArgs != null && (eventArgs.contains(ChangeType.SE_ADDED) || 
				eventArgs.contains(ChangeType.SE_REMOVED) || eventArgs.contains(ChangeType.SE_MODIFIED) || eventArgs.contains(ChangeType.PROJECT_LOADED))) { 
			resultSet.SetInSync(false);
		}
		resultSet = project.GetSearchEngines(this);

		// A pending event whose input type is -2 only causes a refresh and is then cleared.
		if (pendingInputEvent != null 
				&& pendingInputEvent.GetInput().getType() == -2) {
			refreshContent();
			pendingInputEvent = null;
			return;
		}
		
		if (eventArgs != null && eventArgs.equals(lastSelectionState)) {
			refreshContent();
			return;
		}
		
		lastSelectionState = eventArgs;

		// An event that is none of the four engine or project changes only refreshes a panel that
		// is already loaded. A null event, as on the first load, always falls through to the full
		// rebuild.
		if (lastSelectionState != null 
				&& !lastSelectionState.contains(ChangeType.SE_ADDED) && 
				!lastSelectionState.contains(ChangeType.SE_REMOVED) && !lastSelectionState.contains(ChangeType.SE_MODIFIED) && 
				!lastSelectionState.contains(ChangeType.PROJECT_LOADED)) {
			if (isLoaded()) {
				refreshContent();
				return;
			}
		}

		Application.log(Level.FINEST, "[" + getPanelName() + "] Process ResultSet & Refresh UI.");		
		// Full rebuild: reload from storage and rebuild the nodes from column "1" of the result
		// set.
		resultSet = project.GetStorage().loadSearchEngines(this);
		rebuildTree(resultSet.GetValues("1"), false);		     
		
		selection = new DataFilterSetting();
		// The default panel selects one engine: the project's stored id if the registry reports it
		// available, otherwise the first sorted key. If that key is a group name rather than an
		// engine key, the group's first member is used, and the project is updated with the new
		// id.
		if (equals(getDefault(project))) {
			int id = project.GetSelectedSEID();
			if (SearchEngineRegistry.getInstance().isAvailable(id)) {
				selection.add(Integer.toString(id), false);
			} else if (sortedKeys != null && sortedKeys.size() > 0) {
				String key = (String) sortedKeys.iterator().next();
				if (key != null && SearchEngineRegistry.getInstance().isEngineKey(key)) {
					selection.add(key, false);
					project.SetSelectedSEID(Integer.parseInt(key));
				} else {
					ArrayList list = (ArrayList) groupedEngines.get(key);
					if (list != null && list.size() > 0) {
						String subId = (String) list.get(0);
						selection.add(subId, false);
						project.SetSelectedSEID(Integer.parseInt(subId));
					}
				}
			}
		} else {
				
			// The multi-select panel selects every id the project keeps as visible for it.
			visibleSEIds = project.GetSelectedSEsVisibility(this);			
			for (Integer SEID : (HashSet<Integer>) visibleSEIds) {							
				selection.add(SEID.toString(), true);
			}			
		}			
		
		applyInput(selection);
		// Tree changes must happen on the Swing event thread, so off that thread populateTree is
		// queued, and fireInputChanged may run before it.
		if (EventQueue.isDispatchThread()) {
			populateTree();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					populateTree();
				}
			});
		}
		fireInputChanged(selection);
	}


	/**
	 * Re-selects rows after the model is reloaded, with updating off so these selections do not
	 * reset the input.
	 */
	private void populateTree() {
		setUpdating(false);		
		refreshTree();
		reloadTreeModel();

		if (equals(getDefault(project))) {
			int SEId = project.GetSelectedSEID();
			try {

				// The stored id falls back to the first engine in the tree when none is set or the
				// loaded engines do not contain it. getFirstSEId also writes selectedSEId.
				if (SEId == -1 || !containsSEId(SEId)) {
					SEId = getFirstSEId();
				}

				clearTreeSelection();
				if (engineRegistry.isAvailable(SEId)) {
					addSEToSelection(SEId);
				} else if (SEId != -1) {
					SEId = getFirstSEId();
					if (engineRegistry.isAvailable(SEId)) {
						addSEToSelection(SEId);
					}
				}

			} catch (NumberFormatException e) {
			}
		} else {
			clearTreeSelection();
			for (Integer SEId : (HashSet<Integer>) visibleSEIds) {			
				addSEToSelection(SEId);
			}
		}		
		
		setUpdating(true);
	}

	/**
	 * Compares the given ids with selectedIds ignoring order. Empty plus null counts as unchanged,
	 * and empty or null on only one side counts as changed. For example, {3,5} against {5,3} is
	 * false and against {3,7} is true.
	 */
	public boolean isSelectionChanged(HashSet seIds) {
		if (selectedIds.size() == 0 && seIds == null) {
			return false;
		}
		if (selectedIds.size() == 0) {
			return true;
		}
		if (seIds == null) {
			return true;
		}
		if (seIds.size() != selectedIds.size()) {
			return true;
		}
		if (seIds.containsAll(getSelectedIds()))
			return false;

		return true;
	}

	@Override
	public JulianDay getStartDate() {
		return null;
	}

	@Override
	public JulianDay getEndDate() {
		return null;
	}

	@Override
	public int getDefaultId() {
		return -1;
	}

	@Override
	public void onInputChanged(DataFilterSetting value) {
		
	}
	
	/**
	 * selectedSEId becomes the first available id in the input. selectedIds then mirrors every id
	 * in it, and the result is written to the project. Calling getDefault here creates the default
	 * instance if it does not exist yet.
	 */
	@Override
	public synchronized void applyInput(DataFilterSetting value) {
		selectedSEId = findFirstValidId(value);
		
		onInputChanged(value);
		
		selectedIds.clear();
		HashSet se = collectSEIds(value);
		if (se != null) {
			selectedIds.addAll(se);
		}		

		if (equals(getDefault(project))){
			project.SetSelectedSEID(selectedSEId);
		} else {
			project.SetSelectedSEsVisibility(getSelectedIds());
		}
		
	}

	/**
	 * Checks keys in the key set's iteration order. A key's mapped value is used when present,
	 * otherwise the key itself. The first value that parses and that the registry reports
	 * available is returned. For example, a non-numeric "abc" is skipped and an available "7"
	 * gives 7; if none qualifies the result is -1.
	 */
	public int findFirstValidId(DataFilterSetting value) {
		if (value == null)
			return -1;

		Set ids = value.getKeys();
		String seIdRaw = null;
		int seId;
		Iterator iter = ids.iterator();
		SearchEngineRegistry engines = engineRegistry;
		while (iter.hasNext()) {
			String key = (String) iter.next();
			seIdRaw = value.getValue(key);
			if (seIdRaw == null)
				seIdRaw = key;
			if (seIdRaw == null)
				continue;

			try {
				seId = Integer.parseInt(seIdRaw);
			} catch (NumberFormatException e) {
				continue;
			}

			if (!engines.isAvailable(seId))
				continue;

			return seId;
		}
		return -1;
	}
	
	/**
	 * Before the popup exists only the flag is stored; afterwards the action is enabled or
	 * disabled directly.
	 */
	public void setSwapEnabled(boolean enabled) {
		if (swapAction != null)
			swapAction.setEnabled(enabled);
		else 
			this.swapEnabled = enabled;
	}
	
	
	/**
	 * Built once with Properties at index 0 and Inactive at index 1, followed by notes and swap
	 * items. Those two are enabled again on every call, only when the selected node's text parses
	 * as an integer, meaning a single engine rather than a group name. No selection, or a null
	 * node text (parseInt of null throws NumberFormatException), also disables them.
	 */
	public JPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
						
			swapAction = new SwapPanelsAction(resourceBundle, project); 
			swapAction.setEnabled(swapEnabled);
			JMenuItem swapPanelsItem = new JMenuItem(swapAction);
			popupMenu.add(new PropertiesAction());
			popupMenu.add(new InactiveAction());
			popupMenu.addSeparator();
			JMenuItem addUserNotesMenuItem = new JMenuItem(new AddUserNotesAction(project));
			popupMenu.add(addUserNotesMenuItem);
			popupMenu.addSeparator();
			popupMenu.add(swapPanelsItem);
		}
		
		TreePath path = getTree().getSelectionPath();
		boolean disabled = path == null;
		if (!disabled) {
			Object node = path.getLastPathComponent(); 
			String name = null;
			if (node != null)
				name = node.toString();
			try {
				Integer.parseInt(name);
			} catch (NumberFormatException e) {
				disabled = true;
			}
		}
		popupMenu.getComponent(0).setEnabled(!disabled);
		popupMenu.getComponent(1).setEnabled(!disabled);
		
		return popupMenu;
	}
	
	@Override
	public JPanel createPanel(TreeCellRenderer renderer) {
		// The header container goes NORTH, holding the title or search field in its centre and the
		// buttons to the east; the base tree panel fills the rest.
		rootPanel = new JPanel();
		rootPanel.setLayout(new BorderLayout());
		centerContainer = new javax.swing.JPanel();
		centerContainer.setLayout(new java.awt.BorderLayout());		
		rootPanel.add(centerContainer, java.awt.BorderLayout.NORTH);

		JPanel panel = super.createPanel(renderer);
		rootPanel.add(panel, java.awt.BorderLayout.CENTER);

		searchComponent = new SearchComponent(resourceBundle);
		searchComponent.AddKeyListener(new TreeKeyNavigationAdapter());

		titleLabel = new JLabel(resourceBundle.getString("se.title"));
		titleLabel.setBorder(BorderFactory.createCompoundBorder(
				SingleBevelBorder.CreateRaised(), BorderFactory
						.createEmptyBorder(3, 5, 3, 3)));
		centerContainer.add(titleLabel, BorderLayout.CENTER);
		
		//button for "Add / Remove" Search Engines actions
		URL resource = ClassLoader
				.getSystemResource("com/evdevel/awebrank/ui/pick.png");
		JButton searchEnginesButton = new JButton(new ImageIcon(resource));
		searchEnginesButton.setBorder(javax.swing.BorderFactory
				.createCompoundBorder(com.evdevel.util.SingleBevelBorder
						.CreateRaised(), javax.swing.BorderFactory
						.createEmptyBorder(0, 2, 0, 2)));
		searchEnginesButton.setMargin(com.evdevel.ui.AbstractUserInterface
				.getDefaultInsets());
		searchEnginesButton.setFocusable(false);
		searchEnginesButton.setToolTipText(Messages.getString(resourceBundle,
				"prj.selectengines"));
		searchEnginesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				NewProjectDialog dialog = new NewProjectDialog(project);
				int result = dialog.showDialog(UserInterface
						.getMainFrame());
				// Only a dialog result of 1 updates the project, under a wait cursor that is reset
				// to the default afterwards.
				if (result == 1) {
					UserInterface
							.getMainFrame()
							.setCursor(
									java.awt.Cursor
											.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
					boolean updated = Application.UpdateProject(dialog.getProjectInfo(),
							dialog.getKeywords(), dialog.getSearchEngines(), dialog.getCompetitors(),
							dialog.getOptions());
					
					UserInterface.CheckTopSitesRefresh(project, updated, dialog);
					
					UserInterface
							.getMainFrame()
							.setCursor(
									java.awt.Cursor
											.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
				}
			}
		});

		JButton selectAllButton = null;
		// The select-all button exists only on the multi-select panel.
		if (multiSelect) {
			URL select_All = ClassLoader
					.getSystemResource("com/evdevel/ui/select_all.png");
			selectAllButton = new JButton(new ImageIcon(select_All));
			selectAllButton.setBorder(javax.swing.BorderFactory
					.createCompoundBorder(com.evdevel.util.SingleBevelBorder
							.CreateRaised(), javax.swing.BorderFactory
							.createEmptyBorder(0, 2, 0, 2)));
			selectAllButton.setFocusable(false);
			selectAllButton.setToolTipText(Messages.getString(resourceBundle,
					"sel.all"));
			selectAllButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {				
					selectAllEngines();
				}
			});
		}

		// Button layout: search toggle west, engine picker centre, select-all east when present.
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(searchEnginesButton, BorderLayout.CENTER);

		if (selectAllButton != null)
			buttonPanel.add(selectAllButton, BorderLayout.EAST);

		JButton searchButton = searchComponent.GetShowSearchButton();
		searchButton.setMargin(AbstractUserInterface.getDefaultInsets());
		buttonPanel.add(searchButton, BorderLayout.WEST);
		searchComponent.GetShowSearchButton().setToolTipText(
				Messages.getString(resourceBundle, "se.title"));

		centerContainer.add(buttonPanel, BorderLayout.EAST);
		return rootPanel;
	}

	/**
	 * Every row is expanded first so member rows exist; then all rows are selected. For example, 3
	 * groups that expand to 8 rows give the interval 0..7. Because updating is left on, the tree
	 * listener reacts as it does to a user selection.
	 */
	private void selectAllEngines() {		
		expandAllRows();		
		
		int rowCount = getTree().getRowCount();
		if (rowCount>0) {
			getTree().addSelectionInterval(0, rowCount-1);
		}
	}

	/**
	 * Scans column "1" of the current result set and parses each value as an id; an absent column
	 * means not contained.
	 */
	private boolean containsSEId(int SEId) {		
		Collection ids = resultSet.GetValues("1");		
		if (ids == null) {
			return false;
		}
		Iterator iter = ids.iterator();
		while (iter.hasNext()) {
			int id = Integer.parseInt((String) iter.next());
			if (id == SEId)
				return true;
		}
		return false;
	}

	/**
	 * Clears nodes and selection state, then filters, groups and sorts. The flag only decides
	 * whether the tree model is reloaded here; filterByText always applies the current search
	 * text. The reloadData path passes false and leaves the reload to populateTree.
	 */
	private synchronized void rebuildTree(Collection seList,
			boolean useTextFilter) {
		removeAllNodes();
		selectedSEId = -1;
		selectedIds.clear();
		Collection filteredCriteria = filterByText(seList);
		groupedEngines = groupBySubEngine(filteredCriteria);		

		Set keys = groupedEngines.keySet();
		sortedKeys = new ArrayList(keys);
		Collections.sort(sortedKeys, getSorter());
		int size = sortedKeys.size();
		for (int i=0;i<size;++i) {
			Object key = sortedKeys.get(i);
			Collection se = (Collection) groupedEngines.get(key);
			addTreeNode(key, se, Color.black);
		}

		if (useTextFilter) {
			reloadTreeModel();
		}
	}

	/**
	 * Keeps ids whose display name contains the search text, ignoring case; with no search
	 * component or empty text every id is kept. For example, "web" keeps an engine shown as "Web
	 * Search UK".
	 */
	private Collection filterByText(Collection seIds) {
		ArrayList filteredValues = new ArrayList();
		if (seIds == null) {
			return filteredValues;
		}

		String criteria = searchComponent == null ? null : searchComponent
				.GetText();

		Iterator iter = seIds.iterator();
		while (iter.hasNext()) {
			String id = (String) iter.next();
			String searchEngine = SearchEngineRegistry.getInstance().getKeyById(Integer
					.parseInt(id));
			String name = SearchEngineRegistry.getInstance().getEngine(searchEngine)
					.GetDisplayName(searchEngine);
			if (criteria != null && criteria.length() > 0) {
				if (name.toLowerCase().indexOf(criteria.toLowerCase()) >= 0)
					filteredValues.add(id);
			} else {
				filteredValues.add(id);
			}
		}
		return filteredValues;
	}

	/**
	 * After grouping, each member list is reordered alphabetically by display name, in place, so
	 * the map keeps the same list objects. For example, ["9","4"] named "Zeta" and "Alpha" gives
	 * names [Alpha, Zeta] and the list ["4","9"]. Standalone entries hold null and are skipped.
	 */
	private HashMap groupBySubEngine(Collection seIds) {
		HashMap result = new HashMap();
		if (seIds == null) {
			return result;
		}
		Iterator iter = seIds.iterator();
		while (iter.hasNext()) {
			addToGroup(result, (String) iter.next());
		}

		SearchEngineRegistry registry = SearchEngineRegistry
				.getInstance();
		Collection subengines = result.values(); 
		Iterator _iter = subengines.iterator();
		ArrayList list;
		Integer id;
		String seKey;
		HashMap map;
		ArrayList names;
		ArrayList sorted;
		while (_iter.hasNext()) {
			list = (ArrayList) _iter.next();
			if (list == null)
				continue;			
			map = new HashMap();
			for (int i = 0; i < list.size(); i++) {
				id = IntegerUtils.parseInteger((String) list.get(i));
				seKey = registry.getKey(id);				
				map.put(registry.getEngineById(id).GetDisplayName(
						seKey), IntegerUtils.valueOf(i));
			}
			names = new ArrayList(map.keySet());		
			Collections.sort(names);
			sorted = new ArrayList();
			for (int i=0;i<names.size();++i) {
				sorted.add(list.get(((Integer)map.get(names.get(i))).intValue()));
			}
			list.clear();
			list.addAll(sorted);			
		}
		
		return result;
	}

	// Puts the engine under an existing entry whose engine lists it as a sub-engine,
	// otherwise adds it as a standalone entry.
	private void addToGroup(HashMap filteredEngines, String seId) {		
		// A group keyed by this engine's own name takes the id directly.
		boolean keyFnd = false;
		SearchEngineRegistry registry = SearchEngineRegistry
				.getInstance();
		Integer id = IntegerUtils.parseInteger(seId);
		ISearchEngine seInst = registry.getEngineById(id);
		if (filteredEngines.containsKey(seInst.GetName())) {
			ArrayList list = (ArrayList) filteredEngines.get(seInst.GetName());
			if (list == null)
				list = new ArrayList();
			list.add(seId);			
			return;
		}

		Iterator iter = filteredEngines.entrySet().iterator();

		// Otherwise the engine goes into the first existing entry whose engine lists this engine's
		// key as a sub-engine.
		while (iter.hasNext() && !keyFnd) {
			Map.Entry entry = (Map.Entry) iter.next();
			String seIdKey = (String) entry.getKey();
			Integer seIdKeyInt = null;
			// Group-name keys are not numeric, so parsing fails and the key is then looked up as
			// an engine name.
			try {
				seIdKeyInt = IntegerUtils.parseInteger(seIdKey);
			} catch (NumberFormatException e) {
			}
			ISearchEngine model = null;
			boolean preferred = false;
			if (SearchEngineRegistry.getInstance()
					.isRegistered(seIdKeyInt)) {
				model = registry.getEngineById(seIdKeyInt);
				preferred = true;
			} else {
				model = registry.getEngineByName(seIdKey);
			}
			if (model != null
					&& model.GetSubSearchEngineList().contains(
							SearchEngineRegistry.getInstance()
									.getKey(id))) {
				Collection value = (Collection) entry.getValue();
				if (value == null)
					value = new ArrayList();
				value.add(seId);
				// When the matching key was a bare parent id, the parent id joins the list and the
				// entry is re-keyed under the parent's trimmed name. For example, {"10": null}
				// plus sub-engine "11" becomes {"Parent": ["11","10"]}.
				if (preferred) {
					value.add(seIdKey);
					filteredEngines.put(model.GetName().trim(), value);
					filteredEngines.remove(seIdKey);
				}

				keyFnd = true;
			}
		}
		// An engine with no matching parent becomes a standalone key mapped to null, but only if
		// the registry resolves its key.
		if (!keyFnd && registry.getEngine(SearchEngineRegistry
				.getInstance().getKey(id)) != null) {
			filteredEngines.put(seId, null);
		}
	}

	/**
	 * Stores the event so the next reloadData can recognise it, and notifies the report panel at
	 * once.
	 */
	public void addSelectionChanged(InputChangedEvent evt) {
		pendingInputEvent = evt;
		setCurrentInput(evt.GetInput());
		notifyUIListener();
	}

	/**
	 * rowCount is read again after every expansion because expanding a row inserts its children
	 * below it. The loop therefore also visits the new rows and ends with every group open.
	 */
	private void expandAllRows() {
		int i = 0;
		JTree tree = getTree();
		try {
			int rowCount = tree.getRowCount();

			for (; i < rowCount; i++, rowCount = tree.getRowCount()) { 
				tree.expandRow(i);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			AbstractApplication
					.log(Level.FINE, "Cannot expand tree!", e);
		}
	}

	/**
	 * Works out the visible row number by hand, on the premise that every row is expanded, so it
	 * expands first. A match on a group selects its first child row. For example, with groups A
	 * (two children) and B (standalone) the rows are A=0, a1=1, a2=2, B=3: "B" selects 3 and "A"
	 * selects 1.
	 */
	private void selectNodeByName(String criteria) {
		expandAllRows();

		JTree tree = getTree();
		TreeModel model = tree.getModel();
		Object rootObject = model.getRoot();
		int rootNodes = model.getChildCount(rootObject);
		int rootIndex = -1;
		int index = -1;
		for (int i = 0; i < rootNodes && rootIndex == -1; i++) {
			Object group = model.getChild(rootObject, i);
			index++;
			int nodeCount = model.getChildCount(group);
			if (nodeCount > 0) {				
				if( group.toString().equals(criteria))
					rootIndex = index + 1;				
				for (int k = 0; k < nodeCount && rootIndex == -1; k++) {
					Object child = model.getChild(group, k);
					index++;
					if (child.toString().equals(criteria))
						rootIndex = index;
				}
			} else {
				if (group.toString().equals(criteria)) {
					rootIndex = index;				
				}
			}
		}

		if (rootIndex != -1) {
			tree.setSelectionRow(rootIndex);
		}
	}

	/**
	 * An engine whose name is a group key is selected as a child of that group; otherwise its own
	 * id node is selected.
	 */
	private void addSEToSelection(int seId) {		
		SearchEngineRegistry seRegistry = SearchEngineRegistry
				.getInstance();
		ISearchEngine oldSE = seRegistry
				.getEngine(seRegistry.getKeyById(seId));
		if (oldSE == null)
			return;

		String seName = oldSE.GetName();
		if (groupedEngines != null && groupedEngines.containsKey(seName)) {
			selectNode(seName, Integer.toString(seId));
		} else {
			selectNode(Integer.toString(seId), null);
		}
	}
 
	/**
	 * Takes the first top-level node, or the first child when that node is a group, and parses its
	 * data as the id; the result is also stored in selectedSEId.
	 */
	private int getFirstSEId() {
		int result = -1;
		Vector rootNodes = ((UITreeNode) getTreeModel().getRoot()).getChildNodes();
		if (rootNodes == null) {
			return result;
		}

		UITreeNode parentNode = (UITreeNode) rootNodes.get(0);
		if (parentNode.isLeaf()) {
			result = Integer.parseInt(parentNode.getData().toString(), 10);
		} else {
			Vector leafNodes = parentNode.getChildNodes();
			if (leafNodes == null) {
				return result;
			}

			result = Integer.parseInt(((UITreeNode) leafNodes.get(0))
					.getData().toString(), 10);
		}
		selectedSEId = result;
		return result;
	}

	/**
	 * Sends the project a change for an available engine, with its results-per-page reset to the
	 * application default and its preferred flag cleared. When the application already has an info
	 * object, that same object is changed.
	 */
	private void updateSEInfo(int SEId) {
		if (!engineRegistry.isAvailable(SEId))
			return;

		SearchEngineInfo oldSE = Application.GetSearchEngine(SEId);
		DomainChange change = new DomainChange(SEId,
				1);
		if (oldSE != null)
			change.data = oldSE;
		else
			change.data = new SearchEngineInfo(engineRegistry
					.getKeyById(SEId));

		SearchEngineInfo newSE = (SearchEngineInfo) change.data;
		newSE.SetResultsPerPage(Application
				.GetDefaultSearchEngineResultsPerPage(SEId));
		newSE.SetPrefered(false);
		project.UpdateSE(change);
	}

	/**
	 * Lets the arrow keys in the search field move the tree selection from the first selected row.
	 * Down stops at the last row, and up stops at row 0.
	 */
	class TreeKeyNavigationAdapter extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent evt) {
			JTree tree = getTree();
			if (tree.getRowCount() <= 0)
				return;
			int[] selRows = tree.getSelectionRows();
			if (selRows == null)
				return;

			if (evt.getKeyCode() == KeyEvent.VK_DOWN
					&& selRows[0] != tree.getRowCount() - 1) {
				if (selRows[0] < 0) {
					tree.setSelectionRow(0);
				} else {
					tree.setSelectionRow(selRows[0] + 1);
				}
			}
			if (evt.getKeyCode() == KeyEvent.VK_UP) {
				if (selRows[0] > 0) {
					tree.setSelectionRow(selRows[0] - 1);
				} else {
					tree.setSelectionRow(0);
				}

			}
		}
	}

	
	/**
	 * The header switches between the title and this search field. Both switching methods first
	 * apply any text already typed.
	 */
	class SearchComponent extends ListSearchPane {
		public SearchComponent(ResourceBundle resourceBundle) {
			super(resourceBundle);
		}

		@Override
		public void RemoveSearchPanel() {
			if (mFilterText.getText().length() > 0) {
				SetSelectionByCriteria();
			}

			centerContainer.remove(searchComponent);
			centerContainer.add(getCenterComponent(),
					java.awt.BorderLayout.CENTER);
			rootPanel.revalidate();
			rootPanel.repaint();
		}

		@Override
		public void ShowSearchPanel() {
			if (mFilterText.getText().length() > 0) {
				SetSelectionByCriteria();
			}
			
			centerContainer.remove(getCenterComponent());
			centerContainer.add(searchComponent, java.awt.BorderLayout.CENTER);
			rootPanel.revalidate();
			rootPanel.repaint();
		}

		@Override
		public void SetSelectionByCriteria() {
			// Rebuilds from the secondary keys of column "1" with the current text, then selects
			// the first row; that selection goes through the tree listener if updating is on.
			Collection values = resultSet.GetSecondaryKeys("1");
			rebuildTree(values, true);
			expandAllRows();

			JTree tree = getTree();
			if (tree.getRowCount() > 0) {
				tree.setSelectionRow(0);
			}
		}

		@Override
		public void SelectItem() {
			Object node = null;
			TreePath path = getTree().getSelectionPath();
			Collection values = resultSet.GetSecondaryKeys("1");
			// With nothing selected the tree is rebuilt without a model reload and the input is
			// reset; otherwise the selected node's text is looked up again in the rebuilt,
			// filtered tree.
			if (path == null) {
				setUpdating(false);
				rebuildTree(values, false);
				setUpdating(true);
				
				setCurrentInput(new InputPanelParams(-3));
				refreshContent();
				
				return;
			}
			
			node = path.getLastPathComponent();
			setUpdating(false);
			rebuildTree(values, true);
			selectNodeByName(node.toString());
			setUpdating(true);
			setCurrentInput(new InputPanelParams(-3));
			refreshContent();					
		}
	}
	
	/**
	 * Checks both pressed and released events because Swing platforms differ on which one is the
	 * popup trigger. The row under the pointer is selected first, so the menu's enabled state
	 * matches it.
	 */
	private class TreePopupAdapter extends MouseAdapter {		
		@Override
		public void mousePressed(MouseEvent e) {
			showPopupIfTrigger(e);
		}
		
		
		@Override
		public void mouseReleased(MouseEvent e) {
			showPopupIfTrigger(e);
		}

		private void showPopupIfTrigger(MouseEvent e) {
			if (e.isPopupTrigger()) {
				JTree tree = getTree();
				TreePath path = tree.getPathForLocation(e.getPoint().x, e.getPoint().y); 
				if (path != null)
					tree.setSelectionPath(path);
				getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
			}			
		}		
		
	}
	
	@Override
	public void onClose(){}
	
	/**
	 * Edits the properties of the engine under the selected node; group nodes, whose text is not
	 * numeric, are ignored.
	 */
	class PropertiesAction extends AbstractAction {		
		PropertiesAction() {
			putValue(AbstractAction.NAME, Messages.getString(resourceBundle,
					"se.select.prop"));
			
		}
		public void actionPerformed(ActionEvent e) {
			TreePath path = engineTree.getSelectionPath();
			if (path == null)
				return;

			TreeNode node = (TreeNode) path.getLastPathComponent();

			int id;
			try {
				id = IntegerUtils.parseInteger(node.toString())
						.intValue();
			} catch (NumberFormatException exn) {
				return;
			}

			SearchEngineRegistry seRegistry = SearchEngineRegistry
					.getInstance();
			SearchEngineInfo selectedSearchEngineInfo = Application
					.GetSearchEngine(id);
			String searchEngineKey = seRegistry.getKey(id);
			ISearchEngine seInstance = seRegistry
					.getEngine(searchEngineKey);
			int[] maxPages = null;
			// Page options are offered only by engines that implement ISearchEngine3; otherwise
			// the dialog gets null.
			if (seInstance instanceof ISearchEngine3)
				maxPages = ((ISearchEngine3) seInstance)
						.GetPageOptions(searchEngineKey);

			String seInfoKey = selectedSearchEngineInfo.GetName();
			// The dialog gets the first listed country and language of the engine.
			SelectSearchEngines.SEProperties props = new SelectSearchEngines.SEProperties(
					selectedSearchEngineInfo, seInstance.GetDisplayName(seInfoKey), 
					seInstance.GetCountry(seInfoKey)[0], seInstance.GetLanguage(seInfoKey)[0], 
					seInstance.GetCategory(seInfoKey), 1);

			SEPropertiesDialog dlg = new SEPropertiesDialog(props, maxPages);
			dlg.setEngine(seInstance.GetDisplayName(searchEngineKey), id);
			
			SelectSearchEngines.SEProperties selectedProperties  = dlg.showProperties();			
			// A null result means the dialog was cancelled and nothing is saved.
			if (selectedProperties == null)	{
				return;
			}

			selectedSearchEngineInfo.CopyProps(selectedProperties);
			// updateSEInfo resets results-per-page to the default, so the dialog's value is set
			// afterwards and that is the value saved.
			if (dlg.getResult() == 2)
				updateSEInfo(id);
			selectedSearchEngineInfo.SetResultsPerPage(dlg.getResultsPerPage());
			ArrayList infoSet = new ArrayList();
			infoSet.add(selectedSearchEngineInfo);
			Application.GetStorage().saveSearchEngineInfos(infoSet);
		}	
				
	}

	/**
	 * Refused while a project update is running; otherwise it resets the selected engine through
	 * updateSEInfo.
	 */
	class InactiveAction extends AbstractAction {
		InactiveAction() {
			putValue(AbstractAction.NAME, Messages.getString(resourceBundle,
					"se.inactive"));
		}

		public void actionPerformed(java.awt.event.ActionEvent evt) {
			if (project.UpdateIsRunning())
				return;

			TreePath path = engineTree.getSelectionPath();
			if (path == null)
				return;

			TreeNode node = (TreeNode) path.getLastPathComponent();

			int id;
			try {
				id = IntegerUtils.parseInteger(node.toString())
						.intValue();
			} catch (NumberFormatException e) {
				return;
			}

			updateSEInfo(id);
		}
	}

	
	
}
