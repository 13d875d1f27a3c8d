/*
 * Builds a Swing panel whose tree shows which search engines a project uses: one top-level node
 * per engine list taken from application storage, plus one group node (engine id -1) holding
 * individually chosen engines, each with engine children. The Vector `nodes` holds that state;
 * each change rebuilds it, turns it into a fresh DefaultTreeModel and hands that model to the
 * JTree. The popup menu and the two buttons change `nodes` directly or through an
 * EditProjectSearchEngines dialog, which gets the current state and returns maps that rebuild the
 * tree. save() then copies the result into the id lists the caller passed in and, for a project,
 * into its storage.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.SearchEngineRecord;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.ContextHelpProvider;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelp2;
import com.evdevel.ui.util.ButtonIcons;
import com.evdevel.ui.util.IntHashSet;
import com.evdevel.util.EngineSortOrder;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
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

/**
 * Adapts an engine-selection tree to a panel that a settings dialog embeds; the id lists passed to
 * the constructor are written only by save().
 */
public class SelectProjectSearchEngines implements ContextHelpProvider {
	
	/**
	 * Kept after a confirmed edit dialog so that save() can call its SaveData again; reset to null
	 * when the dialog is cancelled.
	 */
	private EditProjectSearchEngines m_editSearchEngines = null;
	private boolean readOnly = false;
	
	private Project project;
	private JDialog parentDialog;
	/**
	 * Top-level EngineTreeNodes in display order: sorted lists first, then the engine group with
	 * id -1, which getEngineEnabledMap relies on to find the engine choices.
	 */
	private Vector nodes;
	private JTree tree;
	private DefaultTreeModel treeModel;
	private JPanel panel;
	private JButton btnAdd;
	private JButton editListsButton;
	
	/**
	 * Owned by the caller; save() clears this and the next list and refills them, so the caller
	 * sees the result in its own objects.
	 */
	private ArrayList enabledEngineIds;
	private ArrayList disabledEngineIds;
	private ContextHelp2 m_contextHelp;

	/**
	 * Shared comparator used both for the list nodes and for the children of every node.
	 */
	private static final EngineSortOrder sortOrder = new EngineSortOrder();
	
	private static final String activateText = Messages.get("buttons.activate");
	private static final String deactivateText = Messages.get("se.inactive");
	
	/**
	 * The id lists are only stored here; the tree is built from the project, or from fixed
	 * defaults when the project is null.
	 */
	public SelectProjectSearchEngines(Project project, JDialog frame, ArrayList enabledEngineIds, ArrayList disabledEngineIds, boolean readOnly) {
		this.project = project;
		this.parentDialog = frame;
		this.readOnly = readOnly;
		this.enabledEngineIds = enabledEngineIds;
		this.disabledEngineIds = disabledEngineIds;
		
		nodes = new Vector();
		
		// populate tree model from project
		if (this.project != null) {
			// Sets treeModel, which must exist before the JTree is created below.
			loadFromProject();
		} else { // outside a project populate tree model with top 3 engines active
			EngineTreeNode root = new EngineTreeNode(Messages.get("prj.ses.item"), -1, true, ButtonIcons.newIcon, true);
			
			String[] defaultEngines = new String[] {"Google", "Yahoo", "MSN"};
			for (String eng : defaultEngines) {
				// The engine id is the String hash code of the name, so a default appears only if
				// the registry uses that same id.
				int engId = eng.hashCode();
				
				// skip engines not found in the registry
				ISearchEngine engine = SearchEngineRegistry.getInstance().getEngine(engId);
				if (engine == null) continue;
				String name = SearchEngineRegistry.getInstance().getEngineName(engId);
				ImageIcon icon = engine.GetImage(SearchEngineRegistry.getInstance().getImageName(engId));
					
				// Defaults start both enabled and active.
				root.addChild(new EngineTreeNode(name, engId, true, icon, true));
			}
			
			root.sortChildren();
			
			nodes.add(root);
			
			//rebuild tree model
			rebuildTreeModel();
		}
		
		panel = new JPanel(new BorderLayout(3, 3));
		panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		
		// treeModel was set by loadFromProject or rebuildTreeModel above; later rebuilds must call
		// setModel again because they create a new model object.
		tree = new JTree(treeModel);
		tree.setCellRenderer(new TreeRenderer());
		tree.setShowsRootHandles(true);
		// With the synthetic root hidden, the list nodes and the engine group appear as the
		// top-level rows.
		tree.setRootVisible(false);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addMouseListener(new MouseAdapter() {
			// Both press and release are handled because the popup trigger fires on different
			// events on different platforms; showPopup checks isPopupTrigger itself.
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
			
			private void showPopup(MouseEvent e) {
				JTree t = (JTree)e.getComponent();
				int row = t.getClosestRowForLocation(e.getX(), e.getY());
                // Any click selects the closest row, so the popup acts on the row under the
                // pointer rather than on an older selection.
                if (row != -1) t.setSelectionRow(row);
				
				// For ordinary clicks the selection change above is all that happens.
				if (!e.isPopupTrigger()) return;
				
				JPopupMenu popupMenu = new JPopupMenu();

				JMenuItem item = new JMenuItem(Messages.get("expand"));
		        item.addActionListener(new ActionListener() {
		          public void actionPerformed(ActionEvent evt) {
		            expandAll();
		          }
		        });
		        JMenuItem item2 = new JMenuItem(Messages.get("collapse"));
		        item2.addActionListener(new ActionListener() {
		          public void actionPerformed(ActionEvent evt) {
		            collapseAll();
		          }
		        });

				// add menu items
				TreePath sel = t.getSelectionPath();
				if (sel != null) {
					DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)sel.getLastPathComponent();
					Object uo = treeNode.getUserObject();
					if (uo instanceof EngineTreeNode) {
						EngineTreeNode node = (EngineTreeNode)uo;
						
						// Level 1 holds top-level nodes under the hidden root, so this matches a
						// leaf engine inside a top-level node; only engines inside the -1 group
						// get actions, while engines inside a list get just expand and collapse.
						if (node.getChildCount() == 0 && node.engineId != -1 && treeNode.getLevel() > 1) {
							
							DefaultMutableTreeNode parentOfNode = (DefaultMutableTreeNode)treeNode.getParent(); 
							EngineTreeNode parentNode = (EngineTreeNode)parentOfNode.getUserObject();

							if (parentNode.engineId == -1) { // node is an engine
							
								popupMenu.add(createToggleAction(node));
								popupMenu.add(createRemoveAction(node, parentNode));
								popupMenu.add(createSelectPropertiesAction(node));
								popupMenu.addSeparator();
							}
							
						} else if (node.engineId != -1 && node.active) { // node is a engines list
							popupMenu.add(createToggleAction(node));
							popupMenu.add(createRemoveAction(node, null));
							popupMenu.addSeparator();
						}
					}
				}
				
		        // Expand and collapse are added on every popup, even when no row is selected.
		        popupMenu.add(item);
		        popupMenu.add(item2);
		        
		        popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		});
		
		expandAll();
		
		panel.add(new JScrollPane(tree), BorderLayout.CENTER);
		
		btnAdd = new JButton(Messages.get("edit.search.engines"));
		btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// open the search engines tab
				openEditDialog(0, -1);
			}
		});
		editListsButton = new JButton(Messages.get("edit.search.engines.lists"));
		editListsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// open the search engine lists tab
				openEditDialog(1, -1);
			}
		});
		
		JPanel bottomButtonsPanel = new JPanel(new BorderLayout());

		JPanel leftPanel = new JPanel(new FlowLayout());
		leftPanel.add(btnAdd);
		leftPanel.add(editListsButton);
		
		bottomButtonsPanel.add(leftPanel, BorderLayout.WEST);

		panel.add(bottomButtonsPanel, BorderLayout.SOUTH);
		
		// Only the two buttons are disabled; readOnly is also passed on to the edit dialog.
		if (readOnly) {
			btnAdd.setEnabled(false);
			editListsButton.setEnabled(false);
		}
	}
	
	public JPanel getPanel() {
		return panel;
	}

	/**
	 * Toggling a list also recomputes each child: it is enabled only if it is not in the list's
	 * disabled set and the list is now enabled. Only list nodes have children, so dbEntry is set
	 * whenever that loop runs.
	 */
	private AbstractAction createToggleAction(final EngineTreeNode node) {
		
		AbstractAction toggle = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				node.enabled = !node.enabled;
				
				if (node.getChildCount() > 0) {
					for (int i = 0; i < node.getChildCount(); i++) {
						EngineTreeNode child = node.getChild(i);
						child.enabled = !(node.dbEntry.getDisabledEngines().contains(child.engineId)) && node.enabled;
					}
				}
				
				tree.repaint();
			}
		};

		// The label reflects the state when the menu is built; an enabled node shows the
		// deactivate text.
		toggle.putValue(Action.NAME, node.enabled ? deactivateText : activateText);

		return toggle;
	}
	
	private AbstractAction createSelectPropertiesAction(final EngineTreeNode node) {
		
		AbstractAction action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				openEditDialog(0, node.engineId);
			}
		};

		action.putValue(Action.NAME, Messages.get("se.select.prop"));

		return action;
	}
	
	/**
	 * A null parentNode means a top-level list, which is removed from nodes and so disappears from
	 * getListEnabledMap; otherwise the engine leaves the -1 group.
	 */
	private AbstractAction createRemoveAction(final EngineTreeNode node, final EngineTreeNode parentNode) {
		
		AbstractAction remove = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (parentNode != null) {
					parentNode.removeChild(node);
				} else {
					nodes.remove(node);
				}
				//rebuild tree model
				refreshTree();
			}
		};

		remove.putValue(Action.NAME, Messages.get("button.remove"));

		return remove;
	}

	/**
	 * Returns only engines in the -1 group whose enabled flag is false; engines inside lists are
	 * never included. Order follows Hashtable iteration and is unspecified.
	 */
	public ArrayList getDisabledEngineIds() {
		ArrayList ids = new ArrayList();
		
		// get disabled search engines
		Hashtable enabledEngineMap = getEngineEnabledMap();
		for (Iterator iterator = enabledEngineMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();

			Integer engineID = (Integer)entry.getKey(); 
			boolean enabled = (Boolean)entry.getValue();

			if (!enabled) {
				ids.add(engineID);
			}
		}
		
		return ids;
	}
	
	/**
	 * Returns every engine id in the -1 group, enabled or not; save() subtracts the disabled ones
	 * to get the enabled set.
	 */
	public ArrayList getEngineIds() {
		ArrayList ids = new ArrayList();
		
		// get enabled/disabled search engines
		Hashtable enabledEngineMap = getEngineEnabledMap();
		for (Iterator iterator = enabledEngineMap.keySet().iterator(); iterator.hasNext();) {
			Integer engineID = (Integer) iterator.next();
			ids.add(engineID);
		}
		
		return ids;
	}

	/**
	 * The dialog is seeded with the current tree state; on cancel nothing changes, otherwise its
	 * data is saved and the tree is rebuilt from the maps it returns.
	 */
	private void openEditDialog(int activeTab, int selectEngineId) {
		m_editSearchEngines = new EditProjectSearchEngines(project, parentDialog, getEngineIds(), getDisabledEngineIds(), getListEnabledMap(), readOnly, activeTab, selectEngineId);
		m_editSearchEngines.Show(parentDialog);
		if (m_editSearchEngines.IsCancelPressed()) {
			m_editSearchEngines = null;
			return;
		}
		m_editSearchEngines.SaveData();
		
		//update lists from dialog
		applyLoadedData(m_editSearchEngines.GetSELists(), m_editSearchEngines.GetSearchEngines());
	}

	/**
	 * Rebuilds nodes from scratch: lists come from application storage but only those with an
	 * entry in listEnabledHash are shown, and the engine group comes from enabledEngineMap.
	 */
	private void applyLoadedData(Hashtable listEnabledHash, Hashtable enabledEngineMap) {
		nodes.clear();
		
		Hashtable listsEnabled = listEnabledHash;
		
		// populate list nodes from the edited list states
		ArrayList tmp = new ArrayList();
		ArrayList lists = Application.GetStorage().getSearchEngineLists();
		for (Iterator iterator = lists.iterator(); iterator.hasNext();) {
			SearchEngineRecord list = (SearchEngineRecord) iterator.next();
			
			Boolean listEnabled = (Boolean)listsEnabled.get(list.getId());
			
			// A list missing from the map is left out of the tree entirely, not shown as disabled.
			if (listEnabled == null) continue;
			
			EngineTreeNode root = new EngineTreeNode(list.getName(), list.getId(), listEnabled, ButtonIcons.newIcon, list.isActive());
			root.dbEntry = list;

			IntHashSet listEngines = list.getEngines();
			IntHashSet listDisabledEngines = list.getDisabledEngines(); 
			int[] listEngIds = listEngines.getKeys();
			for (int engId : listEngIds) {
				boolean enabled = !(listDisabledEngines.contains(engId));
				
				// skip engines not found in the registry
				ISearchEngine engine = SearchEngineRegistry.getInstance().getEngine(engId);
				if (engine == null) continue;
				String name = SearchEngineRegistry.getInstance().getEngineName(engId);
				ImageIcon icon = engine.GetImage(SearchEngineRegistry.getInstance().getImageName(engId));
					
				// A child is enabled only if it is enabled in the list and the list is enabled; it
				// inherits the list's active flag, so the renderer greys out all children of an
				// inactive list.
				root.addChild(new EngineTreeNode(name, engId, enabled && listEnabled, icon, root.active));
			}
			
			root.sortChildren();
			
			tmp.add(root);
		}
		
		// Lists are sorted before the group is appended, so the group always ends up last.
		Collections.sort(tmp, sortOrder);
		
		nodes.addAll(tmp);

		EngineTreeNode root = new EngineTreeNode(Messages.get("prj.ses.item"), -1, true, ButtonIcons.newIcon, true);
		
		Set setSe = enabledEngineMap.keySet();
		for (Iterator it = setSe.iterator(); it.hasNext();) {
			Integer engIdInt = (Integer) it.next();
			boolean engineEnabled = (Boolean)enabledEngineMap.get(engIdInt);
			int engId = engIdInt.intValue();
			
			// skip engines not found in the registry
			ISearchEngine engine = SearchEngineRegistry.getInstance().getEngine(engId);
			if (engine == null) continue;
			String name = SearchEngineRegistry.getInstance().getEngineName(engId);
			ImageIcon icon = engine.GetImage(SearchEngineRegistry.getInstance().getImageName(engId));
				
			root.addChild(new EngineTreeNode(name, engId, engineEnabled, icon, true));
		}
		
		root.sortChildren();
		
		nodes.add(root);

		// rebuildTreeModel only creates a new model object; setModel is needed for the tree to
		// show it.
		rebuildTreeModel();
		tree.setModel(treeModel);
		tree.repaint();
		// expand all nodes
		expandAll();
	}

	private void refreshTree() {
		//rebuild tree model
		rebuildTreeModel();
		tree.setModel(treeModel);
		tree.repaint();
		
		expandAll();
	}
	
	/**
	 * Same shape as applyLoadedData, but list states come from project storage and the engine
	 * group from the project's engine table.
	 */
	private void loadFromProject() {

		// collect tree customizations
		Hashtable listsEnabled = project.GetStorage().getListsEnabled();

		// populate tree model from project
		ArrayList tmp = new ArrayList();
		ArrayList lists = Application.GetStorage().getSearchEngineLists();
		for (Iterator iterator = lists.iterator(); iterator.hasNext();) {
			SearchEngineRecord list = (SearchEngineRecord) iterator.next();

			Boolean listEnabled = (Boolean)listsEnabled.get(list.getId());
			if (listEnabled == null) continue;
			
			EngineTreeNode root = new EngineTreeNode(list.getName(), list.getId(), listEnabled, ButtonIcons.newIcon, list.isActive());
			root.dbEntry = list;
			
			IntHashSet listEngines = list.getEngines();
			IntHashSet listDisabledEngines = list.getDisabledEngines(); 
			int[] listEngIds = listEngines.getKeys();
			for (int engId : listEngIds) {
				boolean enabled = !(listDisabledEngines.contains(engId));
				
				// skip engines not found in the registry
				ISearchEngine engine = SearchEngineRegistry.getInstance().getEngine(engId);
				if (engine == null) continue;
				String name = SearchEngineRegistry.getInstance().getEngineName(engId);
				ImageIcon icon = engine.GetImage(SearchEngineRegistry.getInstance().getImageName(engId));
					
				root.addChild(new EngineTreeNode(name, engId, enabled && listEnabled, icon, root.active));
			}
			
			root.sortChildren();
			
			tmp.add(root);
		}
		
		Collections.sort(tmp, sortOrder);
		
		nodes.addAll(tmp);

		EngineTreeNode root = new EngineTreeNode(Messages.get("prj.ses.item"), -1, true, ButtonIcons.newIcon, true);
		
		// collect project search engines
		HashtableResultSet projectEngines = project.GetStorage().getProjectEngines();
		// Each key of the project engine table groups engine ids. Only a key whose text parses to
		// 1 marks its engines enabled, so a key of 0 yields disabled children. Non-numeric keys or
		// ids make Integer.parseInt throw NumberFormatException.
		for (Object engineOwner : projectEngines.GetKeys()) {
			boolean ownerEnabled = (Integer.parseInt(engineOwner.toString()) == 1);
			for (Object enId : projectEngines.GetValues(engineOwner)) {
				int engId = (Integer.parseInt(enId.toString()));
				
				// skip engines not found in the registry
				ISearchEngine engine = SearchEngineRegistry.getInstance().getEngine(engId);
				if (engine == null) continue;
				String name = SearchEngineRegistry.getInstance().getEngineName(engId);
				ImageIcon icon = engine.GetImage(SearchEngineRegistry.getInstance().getImageName(engId));
					
				root.addChild(new EngineTreeNode(name, engId, ownerEnabled, icon, true));
			}
		}
		
		root.sortChildren();
		
		nodes.add(root);

		rebuildTreeModel();
	}
	
	/**
	 * Maps each engine id in the -1 group to its enabled flag. If an id occurs twice, the later
	 * child overwrites the earlier value.
	 */
	public Hashtable getEngineEnabledMap() {
		Hashtable table = new Hashtable();
		
		for (Iterator it = nodes.iterator(); it.hasNext();) {
			EngineTreeNode node = (EngineTreeNode) it.next();
			if (node.engineId != -1) {
				// list entry
				continue;
			}
			//iterate through children and collect engine enabled values
			
			if (node.children != null) {
				for (Iterator it2 = node.children.iterator(); it2.hasNext();) {
					EngineTreeNode engine = (EngineTreeNode) it2.next();
					
					table.put(engine.engineId, engine.enabled);
				}
			}
		}
		
		return table;
	}

	/**
	 * Includes every top-level node that has children, keyed by its id: each non-empty list, and
	 * the group under key -1 when it holds any engine. Lists with no children are left out.
	 */
	public Hashtable getListEnabledMap() {
		Hashtable table = new Hashtable();
		
		for (Iterator it = nodes.iterator(); it.hasNext();) {
			EngineTreeNode node = (EngineTreeNode) it.next();
			if (node.getChildCount() > 0)
				table.put(node.engineId, node.enabled);
		}
		
		return table;
	}
	
	/**
	 * getRowCount grows as rows expand, so the loop also reaches rows it has just made visible.
	 * Any index error is logged at FINE, and the previous selection is restored afterwards.
	 */
	public void expandAll() {
		TreePath selectedNodePath = tree.getSelectionPath();
		try {
			for (int i = 0; i < tree.getRowCount(); i++) {
				tree.expandRow(i);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			AbstractApplication.log(Level.FINE, "Cannot expand tree!", e);
		}
		tree.setSelectionPath(selectedNodePath);
	}

	/**
	 * Collapsing a top-level row hides its children, so the next index reaches the next top-level
	 * row rather than one of the hidden children.
	 */
	public void collapseAll() {
		TreePath selectedNodePath = tree.getSelectionPath();
		try {
			for (int i = 0; i < tree.getRowCount(); i++) {
				tree.collapseRow(i);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			AbstractApplication.log(Level.FINE, "Cannot collapse tree!", e);
		}
		tree.setSelectionPath(selectedNodePath);
	}

	/**
	 * Copies just two levels, top-level nodes and their direct children, each wrapped as a
	 * DefaultMutableTreeNode user object; the default renderer shows the text from
	 * EngineTreeNode.toString.
	 */
	private void rebuildTreeModel() {
		DefaultMutableTreeNode rootT = new DefaultMutableTreeNode();
		
		for (Iterator nodeit = nodes.iterator(); nodeit.hasNext();) {
			EngineTreeNode node = (EngineTreeNode) nodeit.next();
			
			DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode(node);
			
			if (node.getChildCount() > 0) {
				for (int i = 0; i < node.getChildCount(); i++) {
					EngineTreeNode child = (EngineTreeNode) node.getChild(i);
					
					DefaultMutableTreeNode treeChild = new DefaultMutableTreeNode(child);
					treeRoot.add(treeChild);
				}
			}
			
			rootT.add(treeRoot);
		}
		
		treeModel = new DefaultTreeModel(rootT);
	}

	/**
	 * Returns false and leaves the caller's lists untouched when the group is empty and no list
	 * has children. Otherwise, for example, a group {A: enabled, B: disabled} gives enabled [A]
	 * and disabled [B].
	 */
	public boolean save() {
		// Calls SaveData again on the last confirmed dialog before reading the tree.
		if (m_editSearchEngines != null) {
			m_editSearchEngines.SaveData();
		}

        ArrayList enabledEngines = getEngineIds();
        Hashtable eL = getListEnabledMap();

        if ( enabledEngines.size() == 0 && eL.size() == 0 )
            return false;

        enabledEngineIds.clear();
        disabledEngineIds.clear();
        
        ArrayList disabledEngines = getDisabledEngineIds(); //this recalculates
        enabledEngines.removeAll(disabledEngines);
        
        enabledEngineIds.addAll(enabledEngines);        
        disabledEngineIds.addAll(disabledEngines);
        
        // Without a project only the caller's id lists are updated.
        if (project != null) {
	        project.GetStorage().setListsEnabled(eL);
        }

        return true;
	}

	/**
	 * Draws each node with its own icon, or the default one, greys out nodes that are disabled or
	 * inactive, and marks inactive lists with an extra suffix.
	 */
	private static class TreeRenderer extends DefaultTreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            Component 	comp;

            // paint default component
            comp = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

			if ((value == null) || !(value instanceof DefaultMutableTreeNode)) {
				return comp;
			}

			Object uo = ((DefaultMutableTreeNode)value).getUserObject();
			if (uo == null || !(uo instanceof EngineTreeNode)) return comp;

			EngineTreeNode node = (EngineTreeNode) uo;

            if (node.icon != null) setIcon(node.icon);
            else setIcon(ButtonIcons.newIcon);
			
            if (!node.enabled || !node.active) setEnabled(false);
			// The suffix is added only to inactive nodes that have children, so inactive engines
			// are greyed out but keep their plain name.
			if (!node.active && node.getChildCount() > 0) setText(getText() + " (" + Messages.get("global.inactive") + ")"); 

			return comp;
		}
	}

	/**
	 * Plain data holder for one tree entry: a list, the engine group with id -1, or an engine;
	 * children is created lazily on the first addChild.
	 */
	private static class EngineTreeNode {

		public Vector children; // list of EngineTreeNodes
		public String label;
		public int engineId;
		public boolean enabled = true;
		public boolean active = true;
		
		/**
		 * Set only on list nodes; the toggle action reads its disabled-engine set.
		 */
		public SearchEngineRecord dbEntry;	//referenced for Engines Lists
		public Icon icon;

		public EngineTreeNode(String label, int engineId, boolean enabled, Icon icon, boolean active) {
			this.label = label;
			this.engineId = engineId;
			this.icon = icon;
			this.enabled = enabled;
			this.active = active;
		}

		public void sortChildren() {
			if (children != null) Collections.sort(children, sortOrder);
		}
		
		public void addChild(EngineTreeNode child) {
			if (children == null)
				children = new Vector();
			children.add(child);
		}
		
		public void removeChild(EngineTreeNode child) {
			children.remove(child);
		}
		
		public int getChildCount() {
			if (children == null) return 0;
			return children.size();
		}
		
		/**
		 * Returns null when the node has no children; otherwise an index out of range makes
		 * Vector.get throw.
		 */
		public EngineTreeNode getChild(int index) {
			if (children == null) return null;
			
			return (EngineTreeNode)children.get(index);
		}
		
		public String toString() {
			return label;
		}
	}

	/**
	 * Built on the first call and cached; every later call returns the same three help entries.
	 */
	public ContextHelp2 GetContextHelp() {

		if ( m_contextHelp != null )
			return m_contextHelp;
		
		m_contextHelp = new ContextHelp2();
		
		m_contextHelp.add(ContextHelp.create("project-settings-se", null));
		m_contextHelp.add(ContextHelp.create("project-settings-se1", null));
		m_contextHelp.add(ContextHelp.create("project-settings-se2", null));

		return m_contextHelp;
	}
}
