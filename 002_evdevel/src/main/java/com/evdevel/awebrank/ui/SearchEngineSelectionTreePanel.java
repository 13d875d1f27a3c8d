/*
 * Shows a checkable tree of search engines built from a caller-supplied map of engine name to
 * Boolean, and writes every check change straight back into that same map, which is stored rather
 * than copied. The constructor sorts the names, and buildPanel must then run once to create the
 * filter pane, the buttons and the tree before anything else touches them. Filtering refills
 * filteredEngines from engines and calls rebuildTree, which puts engines that share a registry
 * name under a common group node. Clicks and the select or deselect buttons update the map first,
 * and then update the EngineItem flags that the renderer draws.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.FilterPane;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class SearchEngineSelectionTreePanel
{
    private FilterComponent filterComponent;
    private ResourceBundle bundle = Application.GetResourceBundle();
    private JButton deselectButton, selectAllButton;
    private JTree tree;
    private DefaultMutableTreeNode root;
    private DefaultTreeModel treeModel;   
    /**
     * Subset of engines that passes the current filter, kept in sorted order because it is always
     * refilled by walking engines; rebuildTree and the select or deselect buttons act only on this
     * list.
     */
    private ArrayList filteredEngines;
    private ArrayList engines;
    /**
     * Caller's map of engine name to checked state. Each engine name must map to a non-null
     * Boolean, because rebuildTree and refreshCheckStates unbox the value.
     */
    private HashMap selection;

    public SearchEngineSelectionTreePanel(HashMap selection)
    {
        // The keys are the engine names; sorting this separate list leaves the map itself
        // untouched.
        engines = new ArrayList(selection.keySet());

        Collections.sort(engines, new SearchEngineComparator());

        filteredEngines = new ArrayList();
        filteredEngines.addAll (engines);

        this.selection = selection;
    }

    /**
     * Lays out three rows in one GridBagLayout column: the filter pane, the button row, and the
     * scrolled tree, which alone takes spare space through its weights. createTree must run before
     * the scroll pane wraps tree, and rebuildTree runs last to fill the still empty root.
     */
    public JPanel buildPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        filterComponent = new FilterComponent(bundle);
        filterComponent.SetSelectedIndex(0);
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        panel.add(filterComponent, c);

        c.gridy++;
        panel.add(createButtonPanel(), c);

        createTree();
        CustomScrollPane scrollPanel = new CustomScrollPane(tree);
        c.gridx = 0;
        c.gridy++;
        c.weightx = 1;
        c.weighty = 1;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.BOTH;
        panel.add(scrollPanel, c);

        rebuildTree();

        return panel;
    }

    /**
     * Walks every node below the root in preorder. rebuildTree only ever adds a group node
     * together with a child, so any non-leaf found here is a group, and the result decides whether
     * expand handles are shown.
     */
    private boolean hasGroupNodes()
    {
        for (DefaultMutableTreeNode node = (DefaultMutableTreeNode)root.getNextNode(); node != null; node = (DefaultMutableTreeNode)node.getNextNode())
        {
            if (!treeModel.isLeaf(node))
                return true;
        }

        return false;
    }

    // True if another engine shares the given group name, so the engines need a group node
    private boolean hasOtherWithSameName(String name, String group)
    {
        SearchEngineRegistry registry = SearchEngineRegistry.getInstance();

        for (Iterator iter = engines.iterator(); iter.hasNext();)
        {
            String engineName = (String) iter.next();

            // Skips the engine itself. The scan covers every engine, not only the filtered ones,
            // so an engine whose group partner is filtered out still lands under a group node of
            // its own.
            if (engineName.compareTo(name) == 0)
                continue;

            if (registry.getEngine(engineName).GetName().compareTo(group) == 0)
                return true;
        }

        return false;
    }

    /**
     * The JTree is built on root and then given a DefaultTreeModel that is kept in treeModel, so
     * rebuildTree can call reload after changing root's children directly.
     */
    private void createTree()
    {
        root = new DefaultMutableTreeNode(Messages.getMessage(bundle, "se.title"));
        tree = new JTree(root);
        tree.addMouseListener(new TreeClickListener());

        MyTreeCellRenderer renderer = new MyTreeCellRenderer();
        tree.setCellRenderer(renderer);

        treeModel = new DefaultTreeModel(root);
        tree.setModel(treeModel);
    }

    /**
     * Copies the map's values into the EngineItem flags that the renderer reads. It visits the
     * engine rows directly under the root and the children of each group, and assumes group
     * children hold EngineItems. rebuildTree builds at most two levels, so no deeper walk is
     * needed.
     */
    private void refreshCheckStates()
    {
        DefaultMutableTreeNode root = this.root;

        for (int k = 0; k < root.getChildCount(); k++)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(k);
            
            if(node.getUserObject() instanceof EngineItem)
            {
                EngineItem item = (EngineItem) node.getUserObject();
                String engineName = item.engineName;
                boolean value = false;
                if ((Boolean) selection.get(engineName))
                    value = true;
                item.setSelected2(value);
            }
            
            if (node.getChildCount() > 0)
            {
                for (int l = 0; l < node.getChildCount(); l++)
                {
                    DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) node.getChildAt(l);
                    EngineItem item = (EngineItem) childNode.getUserObject();
                    boolean value = false;
                    if ((Boolean) selection.get(item.engineName))
                        value = true;
                    item.setSelected2(value);
                }
            }            
        }
        
        tree.repaint();
    }

    /**
     * Makes new nodes from filteredEngines on every call. Engines are grouped by the registry's
     * GetName: with A1 and A2 both named A and B1 named B, the root gets a group node A holding A1
     * and A2, and B1 sits directly under the root as a leaf.
     */
    private void rebuildTree()
    {
        root.removeAllChildren();

        SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
        Hashtable<String, DefaultMutableTreeNode> hash = new Hashtable<String, DefaultMutableTreeNode>();

        for (Iterator iter = filteredEngines.iterator(); iter.hasNext();)
        {
            String engineName = (String) iter.next();

            final String GROUP_NAME = registry.getEngine(engineName).GetName();
            boolean value = false;
            if ((Boolean) selection.get(engineName))
                value = true;

            // hash starts empty on each rebuild, so a group node is found only when an earlier
            // engine with the same name created it in this pass.
            DefaultMutableTreeNode group = hash.get(GROUP_NAME);

            if (group != null)
            {
                group.add(new DefaultMutableTreeNode(new EngineItem(engineName, value)));
            }
            else
            {
                // A name that no other engine shares gets a plain leaf under the root instead of a
                // group with one child.
                if (hasOtherWithSameName(engineName, GROUP_NAME))
                {
                    group = new DefaultMutableTreeNode(GROUP_NAME);
                    hash.put (GROUP_NAME, group);
                    root.add(group);
                    group.add(new DefaultMutableTreeNode(new EngineItem(engineName, value)));
                }
                else
                {
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(new EngineItem(engineName, value));
                    root.add(node);
                }
            }
        }

        // reload tells the JTree that root's children changed wholesale. The root is hidden so
        // that groups and single engines appear as the top rows, and handles appear only when a
        // group exists.
        treeModel.reload();
        tree.setRootVisible(false);
        tree.setShowsRootHandles(hasGroupNodes());
    }
    
    /**
     * Writes only the currently filtered engines, so the map entries of hidden engines keep their
     * values, then syncs the displayed flags.
     */
    private void selectAll(boolean select)
    {
        for (final Iterator iter = filteredEngines.iterator(); iter.hasNext();)
            selection.put (iter.next(), select);
        
        refreshCheckStates();
    }
    
    private JPanel createButtonPanel()
    {
        JPanel panel = new JPanel();
        JLabel label = new JLabel (Messages.getMessage(bundle, "reports.custom.se"));        
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.weightx = 1;

        panel.add (label, c);

        deselectButton = new JButton (Messages.getMessage(bundle, "reports.custom.deselect"));
        c.gridx = 1;
        c.gridy = 0;
        c.anchor = GridBagConstraints.CENTER;
        panel.add (deselectButton, c);
        // Both buttons go through selectAll, so they affect only the engines the filter currently
        // shows.
        deselectButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                selectAll (false);
                tree.repaint();
            }
        });

        selectAllButton = new JButton (Messages.getMessage(bundle, "reports.custom.se.all"));
        c.gridx = 2;
        c.gridy = 0;
        c.anchor = GridBagConstraints.EAST;
        panel.add (selectAllButton, c);

        selectAllButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                selectAll (true);
            }
        });

        return panel;
    }

    /**
     * Filter pane whose FilterData refills filteredEngines from the full sorted engine list and
     * then redraws the tree.
     */
    private class FilterComponent extends FilterPane
    {
        public FilterComponent(ResourceBundle resources)
        {
            super(resources, true);
            AddDefaultCriterias();
        }

        @Override
        public void FilterData()
        {
            // Cleared first, so each filter pass starts from all engines rather than narrowing the
            // previous result.
            filteredEngines.clear();
            SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
            
            for (Iterator iter1 = engines.iterator(); iter1.hasNext();)
            {
                String engineName =  (String) iter1.next();

                // The match is tested on the registry's group name for the engine, through the
                // outer filterComponent field, which refers to this same pane once buildPanel has
                // assigned it.
                if (ReportUtils.matchesFilterPane(filterComponent, registry.getGroupName(engineName)))
                    filteredEngines.add (engineName);
            }
            rebuildTree();
        }
    }

    /**
     * Draws two kinds of rows. Group nodes, whose user object is the group name String, get a new
     * JLabel with the icon of the engine that findEngine returns for that name. Engine rows reuse
     * this one panel, which takes its text, icon, enabled state and check state from the
     * EngineItem on each call.
     */
    private class MyTreeCellRenderer extends TreeItemPanel implements TreeCellRenderer
    {
        private MyTreeCellRenderer()
        {
            super();
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            if (!(node.getUserObject() instanceof EngineItem))
            {
                String group = (String) node.getUserObject();
                ISearchEngine engine = registry.findEngine (group);
                JLabel label = new JLabel (group);
                if (engine != null)
                    label.setIcon(engine.GetImage(null));
                label.setEnabled(tree.isEnabled());
                return label;
            }

            EngineItem item = (EngineItem) node.getUserObject();
            String engineName = item.toString();

            setEnabled(tree.isEnabled());

            ISearchEngine engine = registry.getEngine(engineName);

            if (engine != null)
            {
                setText(engine.GetDisplayName(engineName));
                setIcon(engine.GetImage(engineName));
            }

            setSelected(item.isSelected());

            return this;
        }
    }
    
    /**
     * Row component with the check box on the east side and the icon label on the west. setText
     * puts the display name on the check box, so the name is drawn beside the box.
     */
    private class TreeItemPanel extends JPanel
    {
        private final JCheckBox mCheckBox = new JCheckBox();
        private final JLabel mLabel = new JLabel();

        TreeItemPanel()
        {
            setLayout(new BorderLayout());
            add("East", mCheckBox);
            add("West", mLabel);
            mCheckBox.setBackground(java.awt.Color.WHITE);
            mLabel.setBackground(java.awt.Color.WHITE);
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

        /**
         * Forwards to both children, so a disabled tree greys out the check box and the icon
         * label.
         */
        @Override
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
     * Holds an engine name and the checked flag that the renderer draws. refreshCheckStates and
     * the click listener keep the flag in step with the selection map, and toString returns the
     * name, which serves as the map key.
     */
    private static class EngineItem
    {
        private boolean selected;
        private String engineName;

        public EngineItem (String engineName, boolean isSelected)
        {
            this.selected = isSelected;
            this.engineName = engineName;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public void setSelected2(boolean b)
        {
            selected = b;
        }

        @Override
        public String toString()
        {
            return engineName;
        }
    }
    
    /**
     * A click anywhere on an engine row toggles it, not only a click on the box. The map is
     * written with the inverse of the item's flag and then the flag is flipped, so both end equal.
     * Clicks on group rows or empty space, or clicks while the tree is disabled, change nothing.
     */
    private class TreeClickListener extends MouseAdapter
    {
        @Override
        public void mouseClicked(MouseEvent evt)
        {
            if (evt.getSource() == tree)
            {
                if (tree.isEnabled() == false)
                    return;

                TreePath path = tree.getPathForLocation(evt.getX(), evt.getY());
                if (path != null)
                {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();

                    if (node.getUserObject() instanceof EngineItem)
                    {
                        EngineItem item = (EngineItem) node.getUserObject();

                        String engineName = item.toString();

                        if (item.isSelected() == false)
                        {
                            SearchEngineSelectionTreePanel.this.selection.put(engineName, true);
                        }
                        else
                        {
                            SearchEngineSelectionTreePanel.this.selection.put(engineName, false);
                        }

                        item.setSelected2(!item.isSelected());
                        SearchEngineSelectionTreePanel.this.tree.repaint();
                    }
                }
            }
        }
    }

}
