/*
 * Shows search engines as a tree of check boxes and records which engine ids are chosen. Load
 * takes a collection of engine ids, as Integers or numeric Strings, plus the ids already chosen;
 * it fills mSelectedSEs and builds the tree. Sub-engines that share an engine name are grouped
 * under a node named after that engine, while a sub-engine alone in its engine becomes a top-level
 * leaf. Clicks toggle leaves, the select-all box locks the tree and marks every id, the deselect
 * button clears the set, and the filter pane rebuilds the tree from ids whose display name
 * matches. GetItemsList returns null while select-all is checked.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.FilterPane;
import com.evdevel.util.LocalizedStrings;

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
import java.util.Iterator;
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

public class SearchEnginesPanel extends InputPanel
{
    private JTree mTree;
    private DefaultMutableTreeNode mSETree;
    private DefaultTreeModel mSETreeModel;

    /**
     * Chosen engine ids as Integers. The set is created lazily, so it stays null until Load, a
     * select-all or deselect action, or a click creates it.
     */
    private HashSet mSelectedSEs;
    /**
     * Every id from the last Load, converted to Integer and sorted with mSEComparator; select-all
     * and deselect rebuild the tree from this list.
     */
    private ArrayList mSEs; // engine id
    private SearchEngineComparator mSEComparator = new SearchEngineComparator();
    /**
     * The raw ids passed to Load (String or Integer); MoreSENamesInGroup and ChooseSelectedSEs
     * scan it again later.
     */
    private Collection mAllSes;

    public SearchEnginesPanel()
    {
       this(true);
    }

    /**
     * Creates the buttons and the filter pane first, then the empty tree, then the scroll pane
     * around it, and only then the listeners, which refer to all of these. bSelectAll false hides
     * the select-all box. The tree stays empty until Load.
     */
    public SearchEnginesPanel(boolean bSelectAll)
    {
        mDeselectAll = new JButton(LocalizedStrings.getString(bundle, "reports.custom.deselect"));
        mSelectAll = new JCheckBox(LocalizedStrings.getString(bundle, "reports.custom.se.all"));
        mSelectAll.setVisible(bSelectAll);

        mFilterPane = new FilterSEComponent(bundle);
        mFilterPane.SetCustomTooltip(bundle.getString("se.title"));
        mFilterPane.SetSelectedIndex(0);

        AddEngines();
        mScroll = new CustomScrollPane(mTree);

        AddAllSEListeners();
        GetInputPanel();
    }

    /**
     * Null or empty text leaves the current filter alone. Otherwise FilterData rebuilds the tree
     * from matching ids, and all rows are opened again.
     */
    public void SetFilterText(String text)
    {
        if((text == null) || (text.length() == 0))
        {
            return;
        }

        mFilterPane.SetFilterText(text);
        mFilterPane.FilterData();
        ExpandTreeRows();
    }

    public void ClearSelectedSEs()
    {
        if(mSelectedSEs != null)
            mSelectedSEs.clear();
    }

    /**
     * With isAll, the tree and the deselect button are disabled and selectedValues is ignored,
     * because the rebuild below marks every id. Otherwise the set is replaced by selectedValues,
     * and null gives an empty set. Items may mix String and Integer ids; a String that is not a
     * number makes Integer.valueOf throw NumberFormatException.
     */
    public void Load(boolean isAll, Collection selectedValues, 
                     Collection items, ReportTemplate template)
    {
        mAllSes = items;
        boolean selectAllSes = isAll;
        mSelectAll.setSelected(selectAllSes);

        if(selectAllSes)
        {
            mTree.setEnabled(false);
            mDeselectAll.setEnabled(false);
        }
        else
        {
            mTree.setEnabled(true);

            if(mSelectedSEs == null)
            {
                mSelectedSEs = new HashSet();
            }
            else
            {
                mSelectedSEs.clear();
            }

            if(selectedValues != null)
                mSelectedSEs.addAll(selectedValues);
        }

        GetSearchEnginesAndBuildTree(selectAllSes);
        mTree.repaint();
    }

    public boolean GetSelectAll()
    {
        return mSelectAll.isSelected();
    }

    /**
     * Returns a new list, so later clicks do not change what the caller got. Null stands for all
     * engines.
     */
    public Collection GetItemsList()
    {
        if(mSelectAll.isSelected())
            return null;

        return new ArrayList(mSelectedSEs);
    }

    /**
     * Shows a warning and returns true when no engine is selected; returns false otherwise.
     */
    public boolean CheckData()
    {
        if(mSelectedSEs.size() == 0)
        {
            String message = LocalizedStrings.getString(bundle, "report.empty.warning.text");
            String title = LocalizedStrings.getString(bundle, "warning");
            JOptionPane.showMessageDialog(UserInterface.getMainFrame(), 
                    message, 
                    title, 
                    JOptionPane.WARNING_MESSAGE);
            return true;
        }
        return false;
    }

    private void AddAllSEListeners()
    {
        // Deselect empties the set and rebuilds the tree, so every box shows unchecked.
        mDeselectAll.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SetSelectedAllSEs(false);
                mTree.repaint();
            }
        });

        // Checking select-all locks the tree and fills the set with every id. Unchecking only
        // unlocks it, so all ids stay selected until the user clicks or deselects.
        mSelectAll.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean State = mSelectAll.isSelected();
                mDeselectAll.setEnabled(!State);
                mTree.setEnabled(!State);

                if(State)
                    SetSelectedAllSEs(true);
            }
        });
    }

    /**
     * The tree is given a DefaultTreeModel over the same root node, so later edits to mSETree show
     * up once mSETreeModel.reload() runs.
     */
    private void AddEngines()
    {
        mSETree = new DefaultMutableTreeNode(LocalizedStrings.getString(bundle, 
                    "se.title"));

        mTree = new JTree(mSETree);
        mTree.addMouseListener(new TreeClickListener());

        MyTreeCellRenderer renderer = new MyTreeCellRenderer();
        mTree.setCellRenderer(renderer);
    
        mSETreeModel = new DefaultTreeModel(mSETree);
        mTree.setModel(mSETreeModel);
    }

    /**
     * Converts each raw id to Integer (String ids via Integer.valueOf), marks each one as selected
     * when selectAll is set, then sorts the ids and rebuilds the tree. Example: items "3" and 1
     * with selectAll give mSEs holding 1 and 3 in comparator order, and mSelectedSEs {1, 3}.
     */
    private void GetSearchEnginesAndBuildTree(boolean selectAll)
    {
        if(selectAll)
        {
            if(mSelectedSEs == null)            
                mSelectedSEs = new HashSet();

            mSelectedSEs.clear();
        }

        mSEs = new ArrayList();

        if(mAllSes != null)
        {
            Iterator iterator = mAllSes.iterator();

            while(iterator.hasNext())
            {
                Object obj = iterator.next();
                
                Integer engineId = null;

                if(obj instanceof String)
                {
                    String s = (String)obj;
                
                    engineId = Integer.valueOf(s);
                }
                else
                {
                    engineId = (Integer)obj;
                }

                if(selectAll)
                {
                    mSelectedSEs.add(engineId);
                }

                mSEs.add(engineId);
            }
        }

        Collections.sort(mSEs, mSEComparator);
        BuildTree(mSEs);
        ExpandTreeRows();
    }

    /**
     * Shared by the select-all and deselect actions: replaces the selection with every id in mSEs,
     * or with none, and redraws.
     */
    private void SetSelectedAllSEs(boolean bState)
    {
        if(mSelectedSEs == null)            
        {
            mSelectedSEs = new HashSet();
        }
        
        mSelectedSEs.clear();

        if(bState)
        {
            mSelectedSEs.addAll(mSEs);
        }

        BuildTree(mSEs);
        ExpandTreeRows();
    }

    /**
     * Rebuilds the tree from scratch for the given ids. Each id maps to a sub-engine name and then
     * to its engine; ids with no engine are skipped. A leaf joins an existing node whose text
     * equals the engine name. Otherwise a group node is made if another id in mAllSes has the same
     * engine, else the leaf goes straight under the root. Example: sub-engines "a" and "b" of
     * engine "E" give node "E" with two leaves, while a lone sub-engine of engine "F" appears at
     * top level.
     */
    private void BuildTree(ArrayList listSEs) // listSEs are engine ids
    {
        mSETree.removeAllChildren();

        Iterator iterator = listSEs.iterator();

        while(iterator.hasNext())
        {
            Integer id = (Integer)iterator.next();
            String subName = SearchEngineRegistry.getInstance().getSubEngineName(id);
            ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName(subName);

            if (engine == null) 
                continue;

            String engineName = engine.GetName();

            // Each leaf takes its check mark from mSelectedSEs, so rebuilding after a filter
            // change keeps earlier clicks.
            boolean checked = false;

            if(mSelectedSEs.contains(id))
            {
                checked = true;
            }

            DefaultMutableTreeNode childNode = null;

            DefaultMutableTreeNode node = NodeExistsInTree(engineName);

            if(node != null)
            {
                childNode = new DefaultMutableTreeNode(
                            new SearchEngineItem(subName, checked));

                if(SEMatchesFilter(subName))
                {
                    node.add(childNode);
                }
            }
            else// node does not exist
            {
                // check if more than one SE name in the group
                if(MoreSENamesInGroup(subName, engineName))
                {
                    // create a node with this name
                    if(SEMatchesFilter(subName))
                    {
                        DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(engineName);
                        mSETree.add(treeNode);

                        treeNode.add(
                            new DefaultMutableTreeNode(
                                        new SearchEngineItem(subName, checked)));
                    }
                }
                else
                {
                    childNode = new DefaultMutableTreeNode(
                            new SearchEngineItem(subName, checked));

                    if(SEMatchesFilter(subName))
                    {
                        mSETree.add(childNode);
                    }
                }
           }


        }

        // reload tells the tree its structure changed. Hiding the root lets groups and lone
        // sub-engines appear as top-level rows.
        mSETreeModel.reload();
        mTree.setRootVisible(false);

        // Root handles are shown only when at least one group node exists; a flat list needs no
        // expand handles.
        if(TreeHasLeafs())
        {
            mTree.setShowsRootHandles(true);
        }
        else
        {
            mTree.setShowsRootHandles(false);
        }
    }

    /**
     * Returns true when another id in mAllSes has a different sub-engine name but the same engine
     * name. Ids the registry cannot name are ignored. The whole collection is scanned on each
     * call, and BuildTree calls this for every ungrouped id.
     */
    private boolean MoreSENamesInGroup(String subEngineName, String engineName)
    {
        Iterator iterator = mAllSes.iterator();

        while(iterator.hasNext())
        {
            Object obj = iterator.next();
                
            Integer engineId = null;

            if(obj instanceof String)
            {
                String s = (String)obj;
                
                engineId = Integer.valueOf(s);
            }
            else
            {
                engineId = (Integer)obj;
            }

            String subName = SearchEngineRegistry.getInstance().getSubEngineName(engineId);
            if((subName != null) && (subName.compareTo(subEngineName) != 0))
            {
                String name = SearchEngineRegistry.getInstance().getEngineBySubName(subName).GetName();

                if(name.compareTo(engineName) == 0)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Matches the filter against the engine's display name for this sub-engine, not against the
     * raw id or the engine name.
     */
    private boolean SEMatchesFilter(String subEngineName)
    {
        ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName(subEngineName);
        String name = engine.GetDisplayName(subEngineName);
        
        return ReportUtils.matchesFilter(mFilterPane, name);
    }

    /**
     * Searches from the root in preorder, comparing each node's toString with userObject, and
     * returns the first match or null. Group nodes print their engine name; leaves print their
     * sub-engine name.
     */
    private DefaultMutableTreeNode NodeExistsInTree(String userObject)
    {
        if(mSETree == null)
        {
            return null;
        }

        DefaultMutableTreeNode node = null;

        Enumeration enu = mSETree.preorderEnumeration();

        while(enu.hasMoreElements())
        {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode)enu.nextElement();

            if(userObject.compareTo(n.toString()) == 0)
            {
                node = n;

                break;
            }
        }

        return node;
    }

    /**
     * Walks every node below the root in preorder and returns true at the first one that is not a
     * leaf.
     */
    private boolean TreeHasLeafs()
    {
        DefaultMutableTreeNode node = mSETree.getNextNode();

        while(node != null)
        {
            if(mSETreeModel.isLeaf(node) != true)
            {
                return true;
            }

            node = node.getNextNode();
        }

        return false;
    }

    /**
     * Runs when the filter changes. It keeps the ids from mAllSes whose registry display name
     * matches and skips String ids that are not numbers, then sorts and rebuilds. Unlike the Load
     * path, it leaves mSEs and the selection unchanged.
     */
    private void ChooseSelectedSEs()
    {
        ArrayList enginesList = new ArrayList();
        
        if(mAllSes != null)
        {
            Iterator iterator = mAllSes.iterator();

            while(iterator.hasNext())
            {
                Object obj = iterator.next();
                
                Integer engineId = null;

                if(obj instanceof String)
                {
                    String s = (String)obj;
                
                    try
                    {
                        engineId = Integer.valueOf(s);
                    }
                    catch(Exception ex)
                    {
                        continue;
                    }
                }
                else
                {
                    engineId = (Integer)obj;
                }

                String engName = SearchEngineRegistry.getInstance().getDisplayNameById(engineId);
                if(ReportUtils.matchesFilter(mFilterPane, engName))
                {
                    enginesList.add(engineId);
                }
            }
        }

        Collections.sort(enginesList, mSEComparator);

        BuildTree(enginesList);
        ExpandTreeRows();
    }

    public String GetName()
    {
        return LocalizedStrings.getString(bundle, "se.title");
    }

    /**
     * getRowCount is read again on each pass because expanding a row inserts its children as new
     * rows; walking down the list this way opens every group.
     */
    private void ExpandTreeRows()
    {
        try
        {
            int row = 0;

            while (row < mTree.getRowCount())
            {
                mTree.expandRow(row++);
            }
        }
        catch(Exception ex)
        {
        }
    }

    // private inner classes
    private class TreeClickListener extends MouseAdapter
    {
        /**
         * Clicks are ignored while the tree is disabled, which is the case while select-all is
         * checked. Only leaf items toggle, since group nodes hold plain Strings. The set is
         * updated before the item's flag flips, so the checked test sees the state from before the
         * click.
         */
        public void mouseClicked(MouseEvent e)
        {
            if((e.getSource() == mTree))
            {
                if(mTree.isEnabled() == false){
                    return;
                }

                TreePath path = mTree.getPathForLocation(e.getX(), e.getY());
                
                if(path != null){
                    DefaultMutableTreeNode node =
                        (DefaultMutableTreeNode)path.getLastPathComponent();

                    if(node.getUserObject() instanceof SearchEngineItem)
                    {
                        SearchEngineItem item =
                            (SearchEngineItem)node.getUserObject();

                        if(!item.isChecked())
                        {
                            if(mSelectedSEs == null)
                               mSelectedSEs = new HashSet();
                            String id = item.toString();
                            // The key added or removed is Integer.valueOf of the hash code of the
                            // sub-engine name that the item holds.
                            mSelectedSEs.add(Integer.valueOf(id.hashCode()));
                        }
                        else
                        {
                            String id = item.toString();
                            mSelectedSEs.remove(Integer.valueOf(id.hashCode()));
                        }

                        item.setChecked(!item.isChecked());

                        mTree.repaint();
                    }
                }
            }
        }
    }

    /**
     * Inner (non-static) filter pane, so FilterData can rebuild the enclosing panel's tree through
     * ChooseSelectedSEs.
     */
    class FilterSEComponent extends FilterPane
    {
        public FilterSEComponent(ResourceBundle bundle)
        {
           super(bundle, true);
           
           AddDefaultCriterias();
        }
        
        public void FilterData()
        {
            ChooseSelectedSEs();
            mTree.repaint();
        }
    }

    /**
     * Payload of a leaf node: the sub-engine name, stored in the field engineId, and its check
     * state. toString returns the name, which NodeExistsInTree and the renderer use.
     */
    private static class SearchEngineItem
    {
        private String engineId;
        private boolean checked;

        public SearchEngineItem(String engineId, boolean checked)
        {
            this.checked = checked;
            this.engineId = engineId;
        }

        public boolean isChecked() 
        {
            return checked;
        }
    
        public void setChecked(boolean checked) 
        {
            this.checked = checked;
        }
    
        public String toString() 
        {
            return engineId;
        }
    }

    /**
     * Base of the cell renderer. The check box on the right carries the text, and the label on the
     * left carries only the icon; setEnabled is overridden to grey out both.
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
            mCheckBox.setOpaque(true);
        }

        public void setText(String text)
        {
            mCheckBox.setText(text);
        }

        public void setSelected(boolean state)
        {
            mCheckBox.setSelected(state);
        }

        public void setEnabled(boolean state)
        {
            mCheckBox.setEnabled(state);
            mLabel.setEnabled(state);
        }

        public void setIcon(ImageIcon icon)
        {
            mLabel.setIcon(icon);
        }
    }

    /**
     * A single instance draws every leaf, taking its check state and enabled flag from the item on
     * each call. Group nodes get a new JLabel with the engine's image, fetched with a null
     * sub-engine name.
     */
    private class MyTreeCellRenderer extends TreeItemPanel implements TreeCellRenderer
    {
        public Component getTreeCellRendererComponent(JTree tree,
                                                      Object value,
                                                      boolean selected,
                                                      boolean expanded,
                                                      boolean leaf,
                                                      int row,
                                                      boolean hasFocus)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;

            if(node.getUserObject() instanceof SearchEngineItem)
            {
                SearchEngineItem item = (SearchEngineItem)node.getUserObject();
                String id = item.toString();

                this.setEnabled(tree.isEnabled());
                ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName(id);
                if(engine != null)
                {
                    // Text and icon are set only when the registry resolves the sub-engine name to
                    // an engine.
                    this.setText(SearchEngineRegistry.getInstance().getDisplayName(id));
                    this.setIcon(engine.GetImage(id));
                }
                this.setSelected(item.isChecked());

                return this;
            }
            else
            {
                String name = (String)node.getUserObject();
                ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineByName(name);
                JLabel label = new JLabel(name);
                if(engine != null)
                {
                    label.setIcon(engine.GetImage(null));
                }
                label.setEnabled(tree.isEnabled());

                return label;
            }
        }
    }
}
