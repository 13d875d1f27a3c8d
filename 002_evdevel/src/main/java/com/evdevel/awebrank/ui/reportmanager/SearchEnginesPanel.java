/*
 * Displays a checkbox tree of search engines for report input and tracks which engine ids the user
 * has selected. Load stores the candidate ids and the initial selection, and the tree is then
 * rebuilt from the sorted candidates. Engines sharing a name are grouped under a name node, and
 * the rest sit directly under the hidden root. A select-all checkbox disables the tree and selects
 * every candidate, the deselect button clears the selection, a click on an engine row toggles it,
 * and the filter pane rebuilds the tree from the candidates whose names match. GetSelectAll and
 * GetItemsList report the result to the caller.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.FilterPane;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public class SearchEnginesPanel extends InputPanel 
{
	private JTree mTree;
	private DefaultMutableTreeNode mSETree;
	private DefaultTreeModel mSETreeModel;
	/**
	 * Holds the selected engine ids as Integers. It is created lazily by whichever of Load, the
	 * select-all path or a click runs first.
	 */
	private HashSet		 mSelectedSEs;
	/**
	 * Sorted candidate ids from the last Load. SetSelectedAllSEs selects and rebuilds from this
	 * list, not from the filtered view.
	 */
	private ArrayList	 mSEs;
	private SearchEngineComparator mSEComparator = new SearchEngineComparator();
	/**
	 * Raw candidates as given to Load. Entries may be Integers or numeric Strings, and each pass
	 * over this collection converts Strings with IntegerUtils.parse.
	 */
	private Collection mAllSes;
	
	/**
	 * A single registry instance is shared by all panels and maps ids to keys and keys to engines.
	 */
	private static final SearchEngineRegistry mSearchEngineManager = SearchEngineRegistry.getInstance();
	
	public SearchEnginesPanel()
	{
		this(true);
	}
	
	/**
	 * The all flag only controls whether the select-all checkbox is shown. AddEngines must run
	 * before the scroll pane is built because it creates mTree, and listeners are attached only
	 * once the buttons exist.
	 */
	public SearchEnginesPanel(boolean all)
	{
		mDeselectAll = new JButton(Messages.get(resourceBundle, "reports.custom.deselect"));	
		mSelectAll = new JCheckBox(Messages.get(resourceBundle, "reports.custom.se.all"));
		mSelectAll.setVisible(all);
		
		mFilterPane = new FilterSEComponent(resourceBundle);
		mFilterPane.SetCustomTooltip(resourceBundle.getString("se.title"));
		mFilterPane.SetSelectedIndex(0);
		
		//adds search engines to a simple tree
		AddEngines();
		mScroll = new CustomScrollPane(mTree);
		
		AddAllSEListeners();
		
		GetInputPanel();
	}
	
	public void SetFilterText(String filter)
	{
		// A null or empty filter is ignored, so any filter already applied stays in place.
		if (filter == null || filter.length() == 0)
		{
			return;
		}
		
		mFilterPane.SetFilterText(filter);
		// FilterSEComponent overrides FilterData to rebuild the tree, so the new text takes effect
		// at once.
		mFilterPane.FilterData();
		ExpandTreeRows();
	}	
		
	public void ClearSelectedSEs()
	{
		if (mSelectedSEs != null)
		{
			mSelectedSEs.clear();
		}
	}
	
	/**
	 * When selectAll is true, the tree and deselect button are disabled and the build step selects
	 * every candidate. When it is false, the tree is enabled and the selection is replaced by
	 * selSes, or left empty when selSes is null.
	 */
	public void Load(boolean selectAll, Collection selSes, Collection allSes)
	{
		mAllSes = allSes;

		boolean bSelectedAll = selectAll;
		mSelectAll.setSelected(bSelectedAll);
		if (bSelectedAll)
		{
			mTree.setEnabled(false);
			mDeselectAll.setEnabled(false);
		}
		else
		{
			mTree.setEnabled(true);
			if (mSelectedSEs == null)
			{
				mSelectedSEs = new HashSet();
			}
			else
			{
				mSelectedSEs.clear();
			}
			
			if (selSes != null)
			{
				mSelectedSEs.addAll(selSes);
			}
		}
		
		GetSearchEnginesAndBuildTree(bSelectedAll);
		mTree.repaint();
	}

	public boolean GetSelectAll()
	{		
		return mSelectAll.isSelected();
	}
	
	/**
	 * Returns null to mean all engines. Otherwise it returns a new list copied from the selection,
	 * in HashSet iteration order.
	 */
	public Collection GetItemsList()
	{
		if (mSelectAll.isSelected())
		{
			return null;
		}
		
		return new ArrayList(mSelectedSEs);
	}
	
	/**
	 * Shows a warning and returns true when nothing is selected, and returns false otherwise.
	 */
	public boolean CheckData()
	{
		if (mSelectedSEs.size() == 0)
		{
			String msg = Messages.get(resourceBundle, "report.empty.warning.text");
			String title = Messages.get(resourceBundle, "warning");
			JOptionPane.showMessageDialog(UserInterface.getMainFrame(), msg, title, JOptionPane.WARNING_MESSAGE);				
			return true;
		}
		
		return false;
	}
	
	private void AddAllSEListeners()
	{
		mDeselectAll.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						//deselect all
						SetSelectedAllSEs(false);
						mTree.repaint();
					}
				});

		mSelectAll.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Unchecking keeps the all-selected set, so the user starts from
						// everything and can clear rows one by one.
						boolean selected = mSelectAll.isSelected();
						
						mDeselectAll.setEnabled(!selected);
						mTree.setEnabled(!selected);
						
						if (selected)
						{
							SetSelectedAllSEs(true);
						}						
					}
				});
	}
	
	private void AddEngines()
	{
		mSETree = new DefaultMutableTreeNode(Messages.get(resourceBundle, "se.title"));
		mTree = new JTree(mSETree);
		mTree.addMouseListener(new TreeClickListener());
		MyTreeCellRenderer maker = new MyTreeCellRenderer();
		mTree.setCellRenderer(maker);
		mSETreeModel = new DefaultTreeModel(mSETree);
		mTree.setModel(mSETreeModel);			
	}
	
	/**
	 * Converts each candidate to an Integer, parsing Strings, and adds it to mSEs, and also to the
	 * selection when bCheckAll is set. It then sorts with SearchEngineComparator, builds the tree
	 * and expands it. For example, candidates "3" and 1 become Integer ids 3 and 1, ordered by
	 * that comparator.
	 */
	private void GetSearchEnginesAndBuildTree(boolean bCheckAll)	
	{
		if (bCheckAll)
		{
			if (mSelectedSEs == null)
			{
				mSelectedSEs = new HashSet();
			}

			mSelectedSEs.clear();
		}
		
		mSEs = new ArrayList();
		
		if (mAllSes != null)
		{
			for (Object object : mAllSes)
			{
				Integer key3 = null;
				String key2;
				if (object instanceof String)
				{
					key2 = (String) object;
					key3 = IntegerUtils.parse(key2);
		
				}
				else
				{
					key3 = (Integer) object;
				}
				if (bCheckAll)
				{
					mSelectedSEs.add(key3);
				}
				
				mSEs.add(key3);
			}
		}
			
		Collections.sort(mSEs, mSEComparator);
		
		BuildTree(mSEs);	
		ExpandTreeRows();
	}
	
	private void SetSelectedAllSEs(boolean bCheckAll)
	{
		if (mSelectedSEs == null)
		{
			mSelectedSEs = new HashSet();
		}	
		mSelectedSEs.clear();
		
		if (bCheckAll)
		{
			mSelectedSEs.addAll(mSEs);
		}
		
		BuildTree(mSEs);		
		ExpandTreeRows();
	}
		
	/**
	 * Clears the root and re-adds each id that passes the filter, copying its selected flag from
	 * mSelectedSEs. If a node already shows the engine's name, the engine goes under it. If
	 * another candidate shares the name, a group node is created first. Otherwise the engine
	 * becomes a direct child of the root. For example, keys k1 and k2 both named G and k3 named H
	 * give a G node holding k1 and k2, plus k3 at top level.
	 */
	private void BuildTree(ArrayList seIDs)
	{
		mSETree.removeAllChildren();
		
		for (Integer seID : (ArrayList<Integer>) seIDs)
		{
			String SEid = mSearchEngineManager.getSeKey(seID);
			ISearchEngine se = mSearchEngineManager.getEngine(SEid);
			String gKey = se.GetName();
			
			boolean selected = false;
			if (mSelectedSEs.contains(seID))
			{
				selected = true;
			}
			DefaultMutableTreeNode Node = NodeExistsInTree(gKey);
			if (Node != null)
			{
				EngineItem item = new EngineItem(SEid, selected);
				DefaultMutableTreeNode child = new DefaultMutableTreeNode(item);
				if (SEMatchesFilter(item.toString()))
				{
					Node.add(child);
				}
			}
			else if (MoreSENamesInGroup(SEid, gKey) == true)
			{
				if (SEMatchesFilter(SEid) )
				{
					DefaultMutableTreeNode p = new DefaultMutableTreeNode(gKey);
					mSETree.add(p);
				
					EngineItem item = new EngineItem(SEid, selected);
					p.add(new DefaultMutableTreeNode(item));					
				}
			}
			else
			{
				EngineItem item = new EngineItem(SEid, selected);
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(item);
				if (SEMatchesFilter(node.toString()))
				{
					mSETree.add(node);
				}
			}
		}
		// reload makes the tree show the changed children. Root handles appear only when some
		// group node exists.
		mSETreeModel.reload();
		mTree.setRootVisible(false);
		mTree.setShowsRootHandles(TreeHasLeafs());
	}
	
	/**
	 * Scans the full candidate set, not the filtered one, for a different key with the same engine
	 * name. The answer decides whether the name needs a group node.
	 */
	private boolean MoreSENamesInGroup(String SEid, String SEName)
	{
		for (Object object : mAllSes)
		{
			Integer key3 = null;
			String key2;
			if (object instanceof String)
			{
				key2 = (String) object;
				key3 = IntegerUtils.parse(key2);
	
			}
			else
			{
				key3 = (Integer) object;
			}
									
			String SEKey = mSearchEngineManager.getSeKey(key3);
			if (SEKey.compareTo(SEid) != 0)
			{
				ISearchEngine se = mSearchEngineManager.getEngine(SEKey);			
				if (se.GetName().compareTo(SEName) == 0)
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Callers pass engine keys, and the match is made against the engine's display name for that
	 * key.
	 */
	private boolean SEMatchesFilter(String SEid)
	{
		ISearchEngine se = mSearchEngineManager.getEngine(SEid);
		String seName = se.GetDisplayName(SEid);
		
		return ReportUtils.matchesSimpleFilter(mFilterPane, seName);
	}
	
	/**
	 * Walks the tree in preorder, root included, and returns the first node whose text equals
	 * itemKey. Group nodes show a name and engine nodes show their key.
	 */
	private DefaultMutableTreeNode NodeExistsInTree(String itemKey)
	{
		if (mSETree == null)
		{
			return null;
		}
		
		Enumeration en = mSETree.preorderEnumeration();
		DefaultMutableTreeNode n2;
		while (en.hasMoreElements())
		{
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) en.nextElement();
			n2 = n;
			if (itemKey.compareTo(n2.toString()) == 0)
			{
				return n;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns true when any node below the root has children, that is, when a group exists. The
	 * result decides whether expand handles are shown.
	 */
	private boolean TreeHasLeafs()
	{
		DefaultMutableTreeNode current = mSETree.getNextNode();
		while (current != null)
		{
			if (mSETreeModel.isLeaf(current) == false)
			{
				return true;
			}
			
			current = current.getNextNode();
		}
		
		return false;
	}
	
	/**
	 * Used on the filter path. It collects candidates whose registry name matches the filter,
	 * skips Strings that fail to parse, then sorts and rebuilds. mSEs stays as loaded, so
	 * select-all still covers the unfiltered candidates.
	 */
	private void ChooseSelectedSEs()
	{
		ArrayList chosenSes = new ArrayList();
		if (mAllSes != null)
		{
			for (Object object : mAllSes)
			{
				Integer key3 = null;
				String key2;
				if (object instanceof String)
				{
					key2 = (String) object;
					try
					{
						key3 = IntegerUtils.parse(key2);
					}
					catch (Exception ex)
					{
						continue;
					}
					
				}
				else
				{
					key3 = (Integer) object;
				}
					
				String seName = mSearchEngineManager.getSeName(key3);
				
				if (ReportUtils.matchesSimpleFilter(mFilterPane, seName) == false)
				{
					continue;
				}
				
				chosenSes.add(key3);
			}
		}
			
		Collections.sort(chosenSes, mSEComparator);
		BuildTree(chosenSes);
		
		ExpandTreeRows();
	}

	public String GetName()
	{
		return Messages.get(resourceBundle, "se.title");
	}
	
	/**
	 * One reused instance renders every engine row, reset on each call, while group rows get a
	 * fresh label. Both follow the tree's enabled state, so rows appear disabled while select-all
	 * is checked.
	 */
	private class MyTreeCellRenderer extends TreeItemPanel implements TreeCellRenderer
	{		
		public Component getTreeCellRendererComponent(JTree tree,
				Object object, boolean sel, boolean expanded, boolean leaf, int row, boolean focus)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) object;
			Object userObject = node.getUserObject();
			if (userObject instanceof EngineItem == false)
			{
				// Nodes that are not engine items are group names. findEngine supplies the icon,
				// and the label is shown without one when findEngine returns null.
				String key = (String) node.getUserObject();
				ISearchEngine se = mSearchEngineManager.findEngine(key);
				
				JLabel label = new JLabel(key);
				if (se != null)
				{
					label.setIcon(se.GetImage(null));
				}
				
				label.setEnabled(tree.isEnabled());
				return label;
			}
			
			EngineItem engine = (EngineItem)userObject;
			String seKey = engine.toString();
			setEnabled(tree.isEnabled());
			
			ISearchEngine se = mSearchEngineManager.getEngine(seKey);
			if (se != null)
			{
				setText(se.GetDisplayName(seKey));
				setIcon(se.GetImage(seKey));
			}
			
			setSelected(engine.isSelected());
			return this;
		}
	}
	
	/**
	 * Lays out an engine row with the checkbox carrying the display name on the east side and the
	 * icon label on the west side.
	 */
	private class TreeItemPanel extends JPanel
	{
		private final JCheckBox mCheckBox = new JCheckBox();
		private final JLabel mLabel = new JLabel();

		TreeItemPanel()
		{
			setLayout(new BorderLayout());
			add(BorderLayout.EAST, mCheckBox);
			add(BorderLayout.WEST, mLabel);

			mCheckBox.setBackground(Color.WHITE);
			mLabel.setBackground(Color.WHITE);
			mLabel.setOpaque(true);
		}

		public void setText(String text)
		{
			mCheckBox.setText(text);
		}

		public void setSelected(boolean selected)
		{
			mCheckBox.setSelected(selected);
		}

		public void setEnabled(boolean enabled)
		{
			mCheckBox.setEnabled(enabled);
			mLabel.setEnabled(enabled);
		}

		public void setIcon(ImageIcon icon)
		{
			mLabel.setIcon(icon);
		}
	}

	/**
	 * Holds the tree node payload for one engine. toString returns the key, which NodeExistsInTree
	 * and the renderer both rely on.
	 */
	private static class EngineItem
	{
		private boolean selected = false;
		private String seKey;

		public EngineItem(String seKey, boolean selected)
		{
			this.selected = selected;
			this.seKey = seKey;
		}

		public boolean isSelected()
		{
			return this.selected;
		}

		public void setSelected4(boolean selected2)
		{
			this.selected = selected2;
		}

		public String toString()
		{
			return seKey;
		}
	}
	
	/**
	 * getRowCount is re-read on every pass because expanding a group adds its children as new
	 * rows, so nested rows are reached too. Any exception ends the loop quietly.
	 */
	private void ExpandTreeRows()
	{
		try
		{
			int j = 0;
			while (j < mTree.getRowCount())
			{
				mTree.expandRow(j++);
			}
			
		}
		catch (Exception exyt)
		{
			return;
		}
		
	}
	
	private class TreeClickListener extends MouseAdapter
	{
		/**
		 * Ignores clicks while the tree is disabled or outside any row. Clicks on group nodes
		 * change nothing.
		 */
		public void mouseClicked(MouseEvent event)
		{		
			if (event.getSource() == mTree)
			{
				if (mTree.isEnabled() == false)
				{
					return;
				}
				
				TreePath tp = mTree.getPathForLocation(event.getX(), event.getY());
				if (tp == null)
				{
					return;
				}
				
				DefaultMutableTreeNode n = (DefaultMutableTreeNode)tp.getLastPathComponent();
				if (n.getUserObject() instanceof EngineItem)
				{
					EngineItem item = (EngineItem) n.getUserObject();
					if (!item.isSelected())
					{
						if (mSelectedSEs == null)
						{
							mSelectedSEs = new HashSet();
						}
						
						String SEKey = item.toString();
						// The set entry is the key's hashCode passed through
						// IntegerUtils.toInteger, so adding and removing use the same value for a
						// given key.
						mSelectedSEs.add(IntegerUtils.toInteger(SEKey.hashCode()));
					}
					else
					{
						String SEKey = item.toString();
						mSelectedSEs.remove(IntegerUtils.toInteger(SEKey.hashCode()));
					}
					
					// The item's own flag drives its checkbox on the repaint that follows.
					item.setSelected4(!item.isSelected());					
					mTree.repaint();
				}
			}
		}
	}	
	
	/**
	 * Adds the default criteria, and overrides FilterData to rebuild this panel's tree from the
	 * filtered candidates.
	 */
	class FilterSEComponent extends FilterPane
	{
		public FilterSEComponent(ResourceBundle resourceBundle)
		{
			super(resourceBundle, true);
			
			AddDefaultCriterias();
		}

		public void FilterData()
		{
			ChooseSelectedSEs();
			mTree.repaint();
		}
	}	
}
