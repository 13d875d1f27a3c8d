/*
 * Builds and shows a tree of search engines for a project and reports the user's on/off choices
 * back to the caller. The top-level nodes are engine lists from global storage plus one project
 * node whose engineId is -1 and which holds the project's own engines. Data flows from storage or
 * the editor dialog into TreeItem roots in treeRoots, then through rebuildModel into a new Swing
 * tree model. The popup menu and the edit buttons change the roots, and saveData flattens them
 * into the caller's enabled and disabled id lists. The tree must be rebuilt and set on the JTree
 * after every structural change.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineInfo;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.IdFilterRule;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.ContextHelpProvider;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ToStringComparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/*
 * Select a list of sub-engines and groups of sub-engines
 */
public class SelectProjectSearchEngines implements ContextHelpProvider
{
	/**
	 * Editor from the last accepted edit, kept so saveData can persist its data again; it is set
	 * back to null after a cancel.
	 */
	private EditProjectSearchEngines editor = null;

	/**
	 * Passed unchanged to every EditProjectSearchEngines this panel opens.
	 */
	private ArrayList extraIds = null;

	private boolean readOnly;
	
	private Project project;

	private JDialog dialog;

	/**
	 * TreeItem roots in display order: the list roots sorted by name, then the project root, which
	 * loading always appends last.
	 */
	private Vector treeRoots;

	private JTree tree;

	/**
	 * Replaced by rebuildModel on each rebuild, so the JTree must be given the new model
	 * afterwards.
	 */
	private DefaultTreeModel treeModel;

	private JPanel panel;
	private JButton editEnginesButton;
	private JButton editListsButton;

	/**
	 * Both lists belong to the caller and are cleared and refilled in place by saveData.
	 */
	private ArrayList enabledEngineIds;
	private ArrayList disabledEngineIds;

	/**
	 * Built lazily on the first GetContextHelp call and reused afterwards.
	 */
	private LinkList contextHelp;

	/**
	 * Sorts TreeItems by toString, which returns their name, so both roots and children end up in
	 * name order.
	 */
	private static final ToStringComparator comparator = new ToStringComparator();

	/**
	 * Popup labels resolved once when the class loads; createToggleAction picks one from the
	 * item's current state.
	 */
	private static final String activateLabel = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "buttons.activate");

	private static final String inactiveLabel = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "se.inactive");

	/**
	 * 
	 * @param project
	 *            the current project
	 * @param dialog
	 *            the parent dialog
	 * @param enabledEngineIds
	 *            a list of enabled search engine ids for the given project
	 * @param disabledEngineIds
	 *            a list of disabled search engine ids for the given project
	 * @param readOnly
	 *            if true, the dialog won't allow editing
	 * @param extraIds
	 *            additional search engine ids passed to the editor
	 */
	public SelectProjectSearchEngines(Project project, JDialog dialog, ArrayList enabledEngineIds, ArrayList disabledEngineIds, boolean readOnly,
			ArrayList extraIds)
	{
		super();

		this.project = project;
		this.dialog = dialog;
		this.readOnly = readOnly;

		this.enabledEngineIds = enabledEngineIds;
		this.disabledEngineIds = disabledEngineIds;

		this.extraIds = extraIds;

		treeRoots = new Vector();

		// With a project, the tree comes from the project's stored lists and engines; without one,
		// only a project root of default engines is built.
		if (this.project != null)
		{
			loadProjectTree();
		}
		else
		{
			// add only default engines

			TreeItem rootItem = new TreeItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "prj.ses.item"), -1, true,
					ResourceIcons.iconFile, true);

			// Every engine added here starts selected and available, and engines that the registry
			// cannot resolve are skipped.
			Collection<Integer> seIds = SearchEngineRegistry.getInstance().getSubEngineIds();

			for (int id : seIds)
			{

				SearchEngineInfo info = Application.GetSearchEngine(id);

				if (!info.GetDefault()) continue;

				ISearchEngine searchEngine = SearchEngineRegistry.getInstance().getEngineById(id);

				if (searchEngine == null) continue;

				String name = info.GetDisplayName();
				ImageIcon icon = searchEngine.GetImage(info.GetName());
				TreeItem item = new TreeItem(name, id, true, icon, true);

				rootItem.addChild(item);
			}

			// A root is added and a model built only when at least one default engine was found.
			if (rootItem.getChildCount() > 0)
			{
				rootItem.sortChildren();
				treeRoots.add(rootItem);

				rebuildModel();
			}
		}

		panel = new JPanel(new BorderLayout(3, 3));
		panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		// The hidden model root makes the list roots and the project root show as the top-level
		// rows.
		tree = new JTree(treeModel);
		tree.setCellRenderer(new TreeRenderer());
		tree.setShowsRootHandles(true);
		tree.setRootVisible(false);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		tree.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent event)
			{
				// Both press and release are handled because Swing reports the popup trigger on
				// press on some platforms and on release on others.
				showPopup(event);
			}

			public void mouseReleased(MouseEvent event)
			{
				showPopup(event);
			}

			/**
			 * Selects the row under the mouse and shows the context menu on a popup trigger.
			 */
			private void showPopup(MouseEvent event)
			{
				JTree tree = (JTree) event.getComponent();
				// The nearest row is selected before the menu is built, so the actions below work
				// on the row under the mouse.
				int closestRow = tree.getClosestRowForLocation(event.getX(), event.getY());
				if (closestRow != -1)
					tree.setSelectionRow(closestRow);

				if (!event.isPopupTrigger()) return;

				JPopupMenu menu = new JPopupMenu();

				JMenuItem expandItem = new JMenuItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "expand"));
				expandItem.addActionListener(createExpandAction());

				JMenuItem collapseItem = new JMenuItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "collapse"));
				collapseItem.addActionListener(createCollapseAction());

				TreePath selectedPath = tree.getSelectionPath();
				if (selectedPath != null)
				{
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
					Object userObject = node.getUserObject();

					if (userObject instanceof TreeItem)
					{
						TreeItem treeData = ((TreeItem) userObject);

						// A leaf at level 2 is an engine under some root, since level 1 holds the
						// roots below the hidden model root.
						if (treeData.getChildCount() == 0 && treeData.engineId != -1 && node.getLevel() > 1)
						{
							// check whether it is a real engine
							DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) node.getParent();
							// The cast holds because rebuildModel gives every node a TreeItem
							// except the hidden model root, and a node below level 1 sits under
							// a root item.
							TreeItem parentData = (TreeItem) parentNode.getUserObject();

							// Only engines under the project root get toggle, remove and
							// properties; engines inside a list get no item-specific actions.
							if (parentData.engineId == -1)
							{
								menu.add(createToggleAction(treeData));
								menu.add(createRemoveAction(treeData, parentData));
								menu.add(createSelectPropertiesAction(treeData));
								menu.addSeparator();
							}

						}
						else if (treeData.engineId != -1 && treeData.available)
						{
							// group is either enabled or inactive

							menu.add(createToggleAction(treeData));
							menu.add(createRemoveAction(treeData, null));
							menu.addSeparator();
						}
					}
				}

				// Expand and collapse are offered on every popup, whatever was clicked.
				menu.add(expandItem);
				menu.add(collapseItem);

				menu.show(event.getComponent(), event.getX(), event.getY());

			}
		});

		// expand the nodes
		expandAll();

		// The JTree keeps no model reference of its own here, so later rebuilds must call
		// setModel.
		panel.add(new JScrollPane(tree), BorderLayout.CENTER);

		editEnginesButton = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "edit.search.engines"));
		editEnginesButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Type 0 with engine -1 opens the editor on its engines view without preselecting
				// an engine.
				openEditor(0, -1);
			}
		});

		editListsButton = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "edit.search.engines.lists"));
		editListsButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Type 1 opens the editor on its lists view.
				openEditor(1, -1);
			}
		});

		JPanel buttonsPanel = new JPanel(new BorderLayout());

		JPanel buttonPanel = new JPanel(new FlowLayout());

		buttonPanel.add(editEnginesButton);
		buttonPanel.add(editListsButton);

		buttonsPanel.add(buttonPanel, BorderLayout.WEST);

		panel.add(buttonsPanel, BorderLayout.SOUTH);

		// Read-only mode only disables the two buttons; the popup menu is still built as in
		// editable mode.
		if (readOnly)
		{
			editEnginesButton.setEnabled(false);
			editListsButton.setEnabled(false);
		}
	}

	/**
	 * @return the panel
	 */
	public JPanel getPanel()
	{
		return panel;
	}

	private AbstractAction createToggleAction(final TreeItem treeData)
	{
		AbstractAction action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// For a group, each child follows the group's new state unless the group's filter
				// excludes it.
				treeData.selected = !treeData.selected;

				// if it is an engine group, change also all engines under it, if not excluded
				if (treeData.getChildCount() > 0)
				{
					for (int i = 0; i < treeData.getChildCount(); i++)
					{
						TreeItem child = treeData.getChild(i);
						// For example, a group with children 4 and 9, where 9 is excluded,
						// switched on gives 4 selected and 9 unselected; switched off gives both
						// unselected.
						child.selected = !treeData.entry.getExcluded().contains(child.engineId) && treeData.selected;
					}
				}

				// Only the painting changes, so a repaint is enough and the model is not rebuilt.
				tree.repaint();
			}
		};

		// The label names the state the item will enter, so a selected item shows the inactive
		// label.
		action.putValue(Action.NAME, treeData.selected ? inactiveLabel : activateLabel);

		return action;
	}

	private AbstractAction createSelectPropertiesAction(final TreeItem treeData)
	{
		AbstractAction action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Type 0 with this engine's id opens the editor with the engine preselected.
				openEditor(0, treeData.engineId);
			}
		};

		action.putValue(Action.NAME, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "se.select.prop"));

		return action;
	}

	private AbstractAction createRemoveAction(final TreeItem treeData, final TreeItem parentData)
	{
		AbstractAction action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A null parent marks a top-level list root, which is removed from treeRoots
				// itself.
				if (parentData != null)
				{
					// remove the sub-engine
					parentData.removeChild(treeData);
				}
				else
				{
					// remove the sub-engine group
					treeRoots.remove(treeData);
				}

				// Removal changes the structure, so the model has to be rebuilt, not just
				// repainted.
				refreshTree();
			}
		};

		action.putValue(Action.NAME, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.remove"));

		return action;
	}

	/**
	 * @return the uncheckedIds
	 */
	public ArrayList getUncheckedIds()
	{
		// Collects ids whose state in getEngineStates is false, so only engines under the project
		// root are counted.
		ArrayList uncheckedIds = new ArrayList();

		Hashtable engineStates = getEngineStates();

		Set<Map.Entry<Integer, Boolean>> entrySetEngineStates = engineStates.entrySet();

		for (Map.Entry<Integer, Boolean> entry : entrySetEngineStates)
		{
			Integer id = entry.getKey();
			// Unboxes the Boolean state for the test below.
			boolean value = entry.getValue();

			if (!value)
			{
				uncheckedIds.add(id);
			}
		}

		return uncheckedIds;
	}

	/**
	 * @return the ids of all engines under the project root, checked or not
	 */
	public ArrayList getEngineIds()
	{
		// Despite the local's name, every key is returned, selected or not, in Hashtable iteration
		// order.
		ArrayList checkedIds = new ArrayList();

		Hashtable engineStates = getEngineStates();

		Set<Integer> keySetEngineStates = engineStates.keySet();

		for (Integer id : keySetEngineStates)
		{
			checkedIds.add(id);
		}

		return checkedIds;
	}

	/**
	 * @param type
	 */
	private void openEditor(int type, int engineId)
	{
		// calculate engine ids
		ArrayList engineIds = getEngineIds();

		// calculate unchecked engine ids
		ArrayList uncheckedIds = getUncheckedIds();

		// calculate root states
		Hashtable treeRootsStates = getRootStates();

		// The editor receives snapshots of the tree state: all project engines, the unchecked
		// ones, and the state of each root that has children.
		editor = new EditProjectSearchEngines(project, dialog, engineIds, uncheckedIds, treeRootsStates, readOnly, type, engineId, extraIds);

		// show the dialog and get the results : selected engines and new engine lists
		editor.Show(dialog);

		// On cancel the editor may still have changed stored lists, so the tree is brought in line
		// with storage instead of with editor results.
		if (editor.IsCancelPressed())
		{
			editor = null;
			syncWithStorage();
		}
		else
		{
			// After an accepted edit the editor's data is saved first, then the tree is rebuilt
			// from what the editor returns.
			editor.SaveData();

			// we must read the new data back
			Hashtable selectedLists = editor.GetSELists();
			Hashtable selectedEngines = editor.GetSearchEngines();

			loadEngines(selectedLists, selectedEngines);
		}

	}

	/**
	 * 
	 * @param selectedLists
	 *            the selected lists to read
	 * @param selectedEngines
	 *            the selected engines to read
	 */
	private void loadEngines(Hashtable selectedLists, Hashtable selectedEngines)
	{
		// The whole tree is rebuilt from the given tables, so existing roots are dropped first.
		treeRoots.clear();

		// add all search engine lists selected for the project

		Hashtable searchEngineLists = selectedLists;

		ArrayList stringEntries = Application.GetStorage().getSeLists();

		ArrayList tempRoots = new ArrayList();

		for (Iterator iterator = stringEntries.iterator(); iterator.hasNext();)
		{
			IdFilterRule entry = (IdFilterRule) iterator.next();

			// Only stored lists that have an entry in selectedLists appear, and their Boolean
			// value becomes the root's selected state.
			Boolean state = (Boolean) searchEngineLists.get(entry.getId());

			if (state == null) continue;

			// The root's availability comes from whether the stored list is enabled.
			TreeItem root = new TreeItem(entry.getName(), entry.getId(), state, ResourceIcons.iconFile, entry.isEnabled());

			// keep the filter entry
			root.entry = entry;

			// get the list engines
			IntHashSet included = entry.getIncluded();
			IntHashSet excluded = entry.getExcluded();

			for (int i : included.getKeys())
			{
				// A child is selected only if it is not excluded and the list itself is selected;
				// for example, engine 5 that is not excluded, in an unselected list, starts
				// unselected.
				boolean isSelected = !excluded.contains(i);

				ISearchEngine searchEngine = SearchEngineRegistry.getInstance().getEngineById(i);

				if (searchEngine == null) continue;

				String name = SearchEngineRegistry.getInstance().getDisplayNameById(i);
				ImageIcon icon = searchEngine.GetImage(SearchEngineRegistry.getInstance().getSubEngineName(i));
				TreeItem item = new TreeItem(name, i, isSelected && state.booleanValue(), icon, root.available);

				root.addChild(item);
			}

			root.sortChildren();

			tempRoots.add(root);
		}

		// sort all roots and add them to the list
		Collections.sort(tempRoots, comparator);
		// Lists are added sorted by name before the project root, keeping the project root last.
		treeRoots.addAll(tempRoots);

		TreeItem projectRoot = new TreeItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "prj.ses.item"), -1, true,
				ResourceIcons.iconFile, true);

		Hashtable keys = selectedEngines;

		Set<Map.Entry<Integer, Boolean>> entrySetKeys = keys.entrySet();

		for (Map.Entry<Integer, Boolean> entry : entrySetKeys)
		{
			Integer id = entry.getKey();
			boolean state = entry.getValue();

			int searchEngineId = id;

			ISearchEngine searchEngine = SearchEngineRegistry.getInstance().getEngineById(searchEngineId);

			if (searchEngine == null) continue;

			String name = SearchEngineRegistry.getInstance().getDisplayNameById(searchEngineId);
			ImageIcon icon = searchEngine.GetImage(SearchEngineRegistry.getInstance().getSubEngineName(searchEngineId));
			// Project engines are always available; their selected state comes straight from the
			// editor's table.
			TreeItem item = new TreeItem(name, searchEngineId, state, icon, true);

			projectRoot.addChild(item);
		}

		projectRoot.sortChildren();
		treeRoots.add(projectRoot);

		// A new model is built, set on the tree, and expanded, matching refreshTree.
		rebuildModel();

		tree.setModel(treeModel);
		tree.repaint();

		expandAll();
	}

	private void refreshTree()
	{
		rebuildModel();

		tree.setModel(treeModel);
		tree.repaint();

		expandAll();
	}

	/**
	 * Brings the engine lists in the tree in line with the filters in storage.
	 */
	private void syncWithStorage()
	{
		// Reconciles the current roots with the stored filters by id, changing names and child
		// states only where they differ.
		IntHashTable filters = Application.GetStorage().getSeListTable();

		HashSet toRemove = null;

		boolean changed = false;

		for (Iterator iterator = treeRoots.iterator(); iterator.hasNext();)
		{

			TreeItem item = (TreeItem) iterator.next();

			// Only list roots carry a filter entry; the project root is left as it is.
			if (item.entry == null) continue;

			// A root whose id is no longer in storage, or with no filter table at all, is
			// collected for removal.
			if (filters != null && filters.keySetInteger().contains(item.entry.getId()))
			{
				IdFilterRule filter = (IdFilterRule) filters.get(item.entry.getId());

				// verify the item name
				if (!item.name.equals(filter.getName()))
				{
					// the filter was renamed
					changed = true;
					item.name = filter.getName();
				}

				// verify each engine under the filter
				for (int i = 0; i < item.getChildCount(); i++)
				{
					TreeItem engine = item.getChild(i);
					int id = engine.getEngineId();

					// A missing included or excluded set counts as not containing the id.
					boolean include = filter.getIncluded() != null ? (filter.getIncluded().contains(id)) : false;
					boolean exclude = filter.getExcluded() != null ? (filter.getExcluded().contains(id)) : false;

					if (!include)
					{
						// group doesn't contain it, remove engine
						if (toRemove == null) toRemove = new HashSet();
						toRemove.add(engine);
					}
					else
					{
						// An included engine is on exactly when it is not excluded; for example,
						// an engine in both sets that is currently selected is switched off.
						if (include && exclude && engine.selected)
						{
							// switch off
							engine.selected = false;
							changed = true;
						}
						else if (include && !exclude && !engine.selected)
						{
							// switch on
							engine.selected = true;
							changed = true;
						}
						// else they are synchronized
					}
				}

			}
			else
			{
				// we should delete this item
				if (toRemove == null) toRemove = new HashSet();
				toRemove.add(item);
			}
		}

		// Any removal marks the tree as changed so that it is rebuilt below.
		if (toRemove != null)
		{
			treeRoots.removeAll(toRemove);
			changed = true;
		}

		// The tree is rebuilt only when something differed, which keeps the current expansion and
		// selection otherwise.
		if (changed)
		{
			rebuildModel();

			tree.setModel(treeModel);
			tree.repaint();

			expandAll();
		}
	}

	private void loadProjectTree()
	{
		// add all search engine lists selected for the project

		Hashtable searchEngineLists = project.GetStorage().getSelectedSELists();

		ArrayList stringEntries = Application.GetStorage().getSeLists();

		ArrayList tempRoots = new ArrayList();

		for (Iterator iterator = stringEntries.iterator(); iterator.hasNext();)
		{
			IdFilterRule entry = (IdFilterRule) iterator.next();

			// Lists with no stored state for this project are not shown.
			Boolean state = (Boolean) searchEngineLists.get(entry.getId());

			if (state == null) continue;

			TreeItem root = new TreeItem(entry.getName(), entry.getId(), state, ResourceIcons.iconFile, entry.isEnabled());

			// keep the filter entry
			root.entry = entry;

			// get the list engines
			IntHashSet included = entry.getIncluded();
			IntHashSet excluded = entry.getExcluded();

			for (int i : included.getKeys())
			{
				boolean isSelected = !excluded.contains(i);

				ISearchEngine searchEngine = SearchEngineRegistry.getInstance().getEngineById(i);

				if (searchEngine == null) continue;

				String name = SearchEngineRegistry.getInstance().getDisplayNameById(i);
				ImageIcon icon = searchEngine.GetImage(SearchEngineRegistry.getInstance().getSubEngineName(i));
				TreeItem item = new TreeItem(name, i, isSelected && state.booleanValue(), icon, root.available);

				root.addChild(item);
			}

			root.sortChildren();

			tempRoots.add(root);
		}

		// sort all roots and add them to the list
		Collections.sort(tempRoots, comparator);
		treeRoots.addAll(tempRoots);

		TreeItem projectRoot = new TreeItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "prj.ses.item"), -1, true,
				ResourceIcons.iconFile, true);

		// The result set groups engine ids under a state key, with key 1 meaning selected.
		HashtableResultSet keys = project.GetStorage().getSearchEngines(null);

		for (Object engineState : keys.GetKeys())
		{
			// For example, a key of 1 holding ids 12 and 15 adds both engines as selected; any
			// other key adds them unselected.
			boolean selected = Integer.parseInt(engineState.toString()) == 1;

			// Each value is parsed from its string form into an engine id.
			for (Object engineId : keys.GetValues(engineState))
			{
				int id = Integer.parseInt(engineId.toString());

				ISearchEngine searchEngine = SearchEngineRegistry.getInstance().getEngineById(id);

				if (searchEngine == null) continue;

				String name = SearchEngineRegistry.getInstance().getDisplayNameById(id);
				ImageIcon icon = searchEngine.GetImage(SearchEngineRegistry.getInstance().getSubEngineName(id));
				TreeItem item = new TreeItem(name, id, selected, icon, true);

				projectRoot.addChild(item);
			}
		}

		projectRoot.sortChildren();
		// The project root is added even when it has no children.
		treeRoots.add(projectRoot);

		rebuildModel();
	}

	/**
	 * @return the selected state of each engine under the project root, by engine id
	 */
	public Hashtable getEngineStates()
	{
		Hashtable engineStates = new Hashtable();

		for (Object element : treeRoots)
		{
			TreeItem root = (TreeItem) element;
			// Only the project root, marked by engineId -1, contributes, and a root with no
			// children is skipped.
			if (root.engineId != -1 || root.children == null) continue;

			for (Iterator iterator = root.children.iterator(); iterator.hasNext();)
			{
				TreeItem engine = (TreeItem) iterator.next();

				// If the same engine id appears twice, the later entry overwrites the earlier one.
				engineStates.put(engine.engineId, engine.selected);
			}
		}

		return engineStates;
	}

	/**
	 * @return the selected state of each root having children, by root id
	 */
	public Hashtable getRootStates()
	{
		Hashtable engineStates = new Hashtable();

		for (Object element : treeRoots)
		{
			TreeItem root = (TreeItem) element;
			// Roots with no children are left out, so an empty project root or an empty list
			// reports no state.
			if (root.getChildCount() == 0) continue;

			// The project root is stored under key -1 along with the list roots' own ids.
			engineStates.put(root.engineId, root.selected);
		}

		return engineStates;
	}

	private ActionListener createExpandAction()
	{
		return new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				expandAll();
			}
		};
	}

	private ActionListener createCollapseAction()
	{
		return new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				collapseAll();
			}
		};
	}

	public void expandAll()
	{
		// save old selection
		TreePath selected = tree.getSelectionPath();
		try
		{
			int i = 0;
			// getRowCount is read on every pass, so rows revealed by an expansion are reached
			// later in the same loop, which expands nested levels too.
			while (i < tree.getRowCount())
			{
				tree.expandRow(i++);
			}
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			// A failure to expand is only logged at FINE level, and the saved selection is still
			// restored afterwards.
			AbstractApplication.log(Level.FINE, "Cannot expand tree!", ex);
		}

		// restore selection
		tree.setSelectionPath(selected);
	}

	public void collapseAll()
	{
		// save old selection
		TreePath selected = tree.getSelectionPath();
		try
		{
			int i = 0;
			// Collapsing a row hides its children, so the loop moves on to the next visible row as
			// the count shrinks.
			while (i < tree.getRowCount())
			{
				tree.collapseRow(i++);
			}
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			AbstractApplication.log(Level.FINE, "Cannot collapse tree!", ex);
		}

		// restore selection
		tree.setSelectionPath(selected);
	}

	/**
	 * Builds a new tree model from the current roots.
	 */
	private void rebuildModel()
	{
		// The unnamed root node is the one the JTree hides; its children carry the TreeItem roots.
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();

		for (Object element : treeRoots)
		{
			TreeItem root = (TreeItem) element;
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(root);

			// Only two levels are built: a root and its direct children, which matches the depth
			// checks in the popup menu.
			if (root.getChildCount() > 0)
			{
				for (int i = 0; i < root.getChildCount(); i++)
				{
					TreeItem child = root.getChild(i);
					node.add(new DefaultMutableTreeNode(child));
				}
			}

			rootNode.add(node);
		}

		// A fresh model is created on each call, and nothing in it points back to the old one.
		treeModel = new DefaultTreeModel(rootNode);
	}

	/**
	 * One node's data, used both for top-level roots and for engines; engineId is a list id for
	 * list roots, -1 for the project root, and an engine id for children.
	 */
	private static class TreeItem
	{
		/**
		 * Created on the first addChild, so it stays null for leaves, and callers use
		 * getChildCount instead of reading it directly.
		 */
		public Vector children;

		public String name;

		public int engineId;

		/**
		 * For a list root, whether the list is used; for an engine, whether the engine is on.
		 */
		public boolean selected = true;

		/**
		 * Copied from the stored list's enabled flag for list roots and their children; otherwise
		 * always true.
		 */
		public boolean available = true;

		/**
		 * for storage type use only
		 */
		public IdFilterRule entry;

		public Icon icon;

		public TreeItem(String name, int engineId, boolean selected, Icon icon, boolean available)
		{
			super();
			this.name = name;
			this.engineId = engineId;
			this.icon = icon;
			this.selected = selected;
			this.available = available;
		}

		/**
		 * Sorts all children
		 */
		public void sortChildren()
		{
			// Sorting by name through the shared comparator gives children the same order as the
			// roots.
			if (children != null) Collections.sort(children, comparator);
		}

		public void addChild(TreeItem item)
		{
			if (children == null)
			{
				children = new Vector();
			}

			children.add(item);
		}

		public void removeChild(TreeItem item)
		{
			children.remove(item);
		}

		public int getChildCount()
		{
			if (children == null) return 0;
			return children.size();
		}

		public TreeItem getChild(int i)
		{
			// Returns null for an item with no children, while an index past the end throws from
			// the Vector.
			if (children == null) return null;

			return (TreeItem) children.get(i);
		}

		/**
		 * @return the engineId
		 */
		public int getEngineId()
		{
			return engineId;
		}

		public String toString()
		{
			// The name is what both the comparator and the default renderer use as the label.
			return name;
		}
	}

	/**
	 * manages how each item from the tree is drawn
	 */
	private static class TreeRenderer extends DefaultTreeCellRenderer
	{
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			Component result;

			// The super call sets the label text, colours and enabled state again for each cell,
			// so the changes below affect only this row.
			result = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			if (value instanceof DefaultMutableTreeNode)
			{
				Object userObject = ((DefaultMutableTreeNode) value).getUserObject();

				if (userObject instanceof TreeItem)
				{
					TreeItem item = (TreeItem) userObject;
					// set the icon
					if (item.icon != null)
						setIcon(item.icon);
					else
						setIcon(ResourceIcons.iconFile);

					// Unselected or unavailable items are drawn greyed out.
					if (!item.selected || !item.available)
						setEnabled(false);

					// The inactive suffix is added only to unavailable groups that have children,
					// not to their engines.
					if (!item.available && item.getChildCount() > 0) 
					{
						setText(getText() + " (" + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "global.inactive") + ")");
					}
				}
			}

			return result;
		}
	}

	/**
	 * saves all engines & engine lists actual state into the project
	 */
	public boolean saveData()
	{
		// Saves the data of the last editor that was accepted, if any, before reading the tree.
		if (editor != null) editor.SaveData();

		ArrayList engineIds = getEngineIds();
		Hashtable roots = getRootStates();

		// When the tree has no engines and no root with children, nothing is written and the
		// caller's lists are left as they are.
		if (engineIds.size() == 0 && roots.size() == 0) return false;

		// The caller's lists are emptied only after the empty check, so a false result leaves
		// their contents untouched.
		enabledEngineIds.clear();
		disabledEngineIds.clear();

		ArrayList uncheckedIds = getUncheckedIds();

		// For example, states of 3 on, 4 off and 9 on give enabled ids 3 and 9 and disabled id 4,
		// in Hashtable iteration order.
		engineIds.removeAll(uncheckedIds);

		// first add enabled, then disabled
		enabledEngineIds.addAll(engineIds);
		disabledEngineIds.addAll(uncheckedIds);

		// we also save the state of the engine groups
		if (project != null)
		{
			// List states are written only for a real project; without one, only the caller's
			// lists are filled.
			project.GetStorage().saveSelectedSELists(roots);
		}

		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.ui.ContextHelpProvider#GetContextHelp()
	 */
	public LinkList GetContextHelp()
	{
		
		// The help link list is built once and then reused on later calls.
		if (contextHelp != null) return contextHelp;
		
		contextHelp = new LinkList();
		
		contextHelp.addLink(ContextHelpCatalog.getContextHelp("project-settings-se",null));
		contextHelp.addLink(ContextHelpCatalog.getContextHelp("project-settings-se1",null));
		contextHelp.addLink(ContextHelpCatalog.getContextHelp("project-settings-se2",null));
		
		return contextHelp;
	}
}
