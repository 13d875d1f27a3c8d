/*
 * Shows a filterable checkbox tree of search engine keys. Whether each key is checked is kept in a
 * map from key to Boolean that the caller supplies. The constructor sorts all keys once.
 * createPanel then builds the filter, the select and deselect buttons and the tree, and
 * rebuildTree groups the visible keys under their engine names. Clicks, the two buttons and filter
 * changes all write to that shared map, then either flip one item in place or copy the map back
 * onto the tree items. The buttons act only on visible keys, so keys hidden by the filter keep
 * their state.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.FilterMatcher;
import com.evdevel.util.FilterPane;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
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

public class SearchEngineSelectionTreePanel {

    private FilterComponent filter;
    private ResourceBundle bundle = Application.getResourceBundle();
    private JButton deselectButton;
    private JButton selectAllButton;

    private JTree tree;

    private DefaultMutableTreeNode rootNode;
    private DefaultTreeModel treeModel;

    /**
     * The keys that pass the current filter and are shown in the tree
     */
    private ArrayList<String> visibleKeys;
    /**
     * Every key of the selection map, sorted once in the constructor; filtering picks from this
     * list, so visible keys keep the same order.
     */
    private ArrayList<String> allKeys;
    /**
     * Shared with the caller, which reads the choices from it; each value is unboxed as a Boolean
     * when the tree is built or refreshed.
     */
    private HashMap selectionMap;

    /**
     * The map itself is stored, not a copy, so every later put is seen by the caller; visibleKeys
     * starts as all keys until the filter first runs.
     */
    public SearchEngineSelectionTreePanel(HashMap selectionMap) {
        allKeys = new ArrayList<String>(selectionMap.keySet());
        Collections.sort(allKeys, new SearchEngineComparator());
        visibleKeys = new ArrayList<String>();
        visibleKeys.addAll(allKeys);
        this.selectionMap = selectionMap;
    }

    public JPanel createPanel() {
        JPanel jpane = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        filter = new FilterComponent(bundle);
        // Starts the filter on its first criterion.
        filter.SetSelectedIndex(0);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;

        jpane.add(filter, gbc);

        gbc.gridy++;
        jpane.add(createButtonPanel(), gbc);

        // Creates the tree that the scroll pane below wraps, so it has to run before the scroll
        // pane is built.
        initTree();

        CustomScrollPane scrollPane = new CustomScrollPane(tree);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        // Full weights with BOTH fill let the scroll pane take all spare space, while the filter
        // and button rows keep their natural size on the west side.
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.BOTH;
        jpane.add(scrollPane, gbc);

        // Fills the tree from visibleKeys, which here still holds every key.
        rebuildTree();
        return jpane;
    }

	/**
	 * @return true if any node below the root is not a leaf
	 */
	private boolean hasBranches() {
		// Walks the nodes in preorder starting below the root and stops at the first one with
		// children, which can only be a group node.
		DefaultMutableTreeNode itemCount = rootNode.getNextNode();
    	while (itemCount != null) {
    		if (!treeModel.isLeaf(itemCount))
    			return true;
    		itemCount = itemCount.getNextNode();
    	}
		return false;
	}

	/**
	 * @return true if another key belongs to the same engine group
	 */
	private boolean hasSiblingInGroup(String subName, String group) {
		// The key itself is skipped, so the result is true only if another key maps to the same
		// engine name. For example, keys a1 and a2 under engine A give true for a1. allKeys is
		// checked rather than visibleKeys, so a group node is still made when the filter hides the
		// siblings.
		SearchEngineRegistry ser = SearchEngineRegistry.getInstance();
        for (String eachKey: allKeys) {
            if (eachKey.compareTo(subName) == 0)
                continue;

            String eachGroup = ser.getEngineBySubName(eachKey).GetName();
            if (eachGroup.compareTo(group) == 0)
            	return true;
        }
		return false;
	}

	private void initTree() {
        rootNode = new DefaultMutableTreeNode(LocalizedStrings.getString(bundle, "se.title"));
        tree = new JTree(rootNode);
        tree.addMouseListener(new TreeClickListener());
        MyTreeCellRenderer cellRenderer = new MyTreeCellRenderer();
        tree.setCellRenderer(cellRenderer);
        // treeModel is kept in a field so rebuildTree can call reload and hasBranches can call
        // isLeaf.
        treeModel = new DefaultTreeModel(rootNode);
        tree.setModel(treeModel);
    }

    /**
     * Copies map values onto the existing items without rebuilding, so expanded groups stay open.
     * Two levels are handled: items directly under the root, and the children of group nodes. A
     * group node holds a String, so instanceof skips it, and its children are cast straight to
     * SearchEngineItem because only items are ever added under groups.
     */
    private void refreshSelectionState() {
        DefaultMutableTreeNode root = rootNode;
        for (int i=0; i<root.getChildCount(); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
            if (node.getUserObject() instanceof SearchEngineItem) {
                SearchEngineItem item = (SearchEngineItem) node.getUserObject();
                String key = item.key;
                boolean selected = false;
                if (((Boolean)selectionMap.get(key)))
                    selected = true;
                item.setSelected(selected);
            }
            if (node.getChildCount()>0) {
                for (int j=0; j<node.getChildCount(); j++) {
                    SearchEngineItem item = (SearchEngineItem) ((DefaultMutableTreeNode)node.getChildAt(j)).getUserObject();
                    boolean selected = false;
                    if (((Boolean)selectionMap.get(item.key)))
                        selected = true;
                    item.setSelected(selected);
                }
            }
        }
        tree.repaint();
    }

    /**
     * Rebuilds from visibleKeys. A key whose engine has other keys goes under a group node named
     * after the engine; any other key sits directly under the root. For example, a1 and a2 under
     * engine A plus b1 alone under B give a node A holding a1 and a2, next to a leaf b1.
     */
    private void rebuildTree() {
        rootNode.removeAllChildren();
        SearchEngineRegistry ser = SearchEngineRegistry.getInstance();
        Hashtable<String, DefaultMutableTreeNode> categories = new Hashtable<String, DefaultMutableTreeNode>();
        for (String key: visibleKeys) {
            String category = ser.getEngineBySubName(key).GetName();
            boolean selected = false;
            if (((Boolean)selectionMap.get(key)))
                selected = true;
            // The first key of a group creates the group node; later keys of that engine are found
            // here and join it.
            DefaultMutableTreeNode catNode = categories.get(category);
            if (catNode!=null) {
                catNode.add(new DefaultMutableTreeNode(new SearchEngineItem(key, selected)));
                continue;
            }

            if (hasSiblingInGroup(key, category)) {
	            DefaultMutableTreeNode catTreeNode = new DefaultMutableTreeNode(category);
	            categories.put(category, catTreeNode);
	            rootNode.add(catTreeNode);
	            DefaultMutableTreeNode keyNode = new DefaultMutableTreeNode(new SearchEngineItem(key, selected));
	            catTreeNode.add(keyNode);
            } else {
	            DefaultMutableTreeNode keyNode = new DefaultMutableTreeNode(new SearchEngineItem(key, selected));
	            rootNode.add(keyNode);
            }
        }
        // Tells the tree the structure changed. The root is hidden, and handles are shown only
        // when group nodes exist, so a flat list has no handle indent.
        treeModel.reload();

        tree.setRootVisible(false);
        tree.setShowsRootHandles(hasBranches());
    }

    /**
     * Changes only the keys that pass the filter, then pushes the values onto the items in place
     * rather than rebuilding.
     */
    private void setAllSelected(boolean value) {
        for (String e: visibleKeys)
            selectionMap.put(e, value);
        refreshSelectionState();
    }

    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel();
        JLabel messageLabel = new JLabel(LocalizedStrings.getString(bundle, "reports.custom.se"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 1.0;
        buttonPanel.add(messageLabel, gbc);
        deselectButton = new JButton(LocalizedStrings.getString(bundle, "reports.custom.deselect"));
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        buttonPanel.add(deselectButton, gbc);
        // Clears every visible key.
        deselectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setAllSelected(false);
                tree.repaint();
            }
        });
        selectAllButton = new JButton(LocalizedStrings.getString(bundle, "reports.custom.se.all"));
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.EAST;
        buttonPanel.add(selectAllButton, gbc);
        // Checks every visible key.
        selectAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setAllSelected(true);
            }
        });
        return buttonPanel;
    }

    /**
     * Row component for an item: the icon goes in the label on the west, and the key's text and
     * check mark go in the checkbox on the east.
     */
    private class TreeItemPanel extends JPanel {
        private final JCheckBox mCheckBox = new JCheckBox();
        private final JLabel mLabel = new JLabel();

        TreeItemPanel() {
            setLayout(new BorderLayout());
            add(BorderLayout.EAST, mCheckBox);
            add(BorderLayout.WEST, mLabel);
            mCheckBox.setBackground(Color.WHITE);
            mLabel.setBackground(Color.WHITE);
            mLabel.setOpaque(true);
        }

        public void setText(String text) { mCheckBox.setText(text); }
        public void setSelected(boolean value) { mCheckBox.setSelected(value); }
        public void setEnabled(boolean value) { mCheckBox.setEnabled(value); mLabel.setEnabled(value); }
        public void setIcon(ImageIcon icon) { mLabel.setIcon(icon); }
    }

    /**
     * Holds a key and its check state for one tree row; toString returns the key, which the click
     * listener uses to look up the map.
     */
    private static class SearchEngineItem {

        private boolean selected;
        private String key;

    	public SearchEngineItem(String key, boolean selected) {
    		super();
            this.selected = selected;
            this.key = key;
		}

        public boolean isSelected() {
            return selected;
        }
        public void setSelected(boolean value) {
            selected = value;
        }
        public String toString() {
            return key;
        }
    }

    /**
     * A click writes the inverse state into the map, then flips the item, so the two stay in step.
     * It does nothing when the tree is disabled, when the click misses a row, or when the row is a
     * group node, so clicking a group does not toggle its children.
     */
    private class TreeClickListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            if (e.getSource()==tree) {
                if (!tree.isEnabled())
                    return;
                TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
                if (selPath!=null) {
                    DefaultMutableTreeNode selNode = (DefaultMutableTreeNode)
                            selPath.getLastPathComponent();

                    if (selNode.getUserObject() instanceof SearchEngineItem) {
                    	SearchEngineItem item = (SearchEngineItem)selNode.getUserObject();
                    	String key = item.toString();
                        if (!item.isSelected())
                            selectionMap.put(key, true);
                        else
                            selectionMap.put(key, false);

                        item.setSelected(!item.isSelected());
                        tree.repaint();
                    }
                }
            }

        }
    }

    /**
     * Group nodes get a new label, with the icon of the engine found by name. Every item row
     * reuses this single panel. If no engine is found for a key, its text and icon are left as the
     * previously rendered row set them.
     */
    private class MyTreeCellRenderer extends TreeItemPanel implements TreeCellRenderer  {

        public Component getTreeCellRendererComponent(JTree oTree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            SearchEngineRegistry ser = SearchEngineRegistry.getInstance();

            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            if (!(node.getUserObject() instanceof SearchEngineItem)) {
                String category = (String) node.getUserObject();
                ISearchEngine eng = ser.getEngineByName(category);
                JLabel catLabel = new JLabel(category);
                if (eng!=null) {
                    catLabel.setIcon(eng.GetImage(null));
                }
                catLabel.setEnabled(oTree.isEnabled());
                return catLabel;
            }

            SearchEngineItem item = (SearchEngineItem) node.getUserObject();
            String key = item.toString();
            this.setEnabled(oTree.isEnabled());
            ISearchEngine eng = ser.getEngineBySubName(key);
            if (eng!=null) {
                this.setText(ser.getDisplayName(key));
                this.setIcon(eng.GetImage(key));
            }
            this.setSelected(item.isSelected());
            return this;
        }

    }

    /**
     * Filter pane over the display names.
     */
    private class FilterComponent extends FilterPane {
        public FilterComponent(ResourceBundle rb) {
            super(rb, true);
            // Adds the pane's standard criteria.
            AddDefaultCriterias();
        }

        /**
         * Refills visibleKeys from allKeys in sorted order, keeping each key whose display name
         * matches the filter, then rebuilds the tree; checked states in the map are not touched.
         */
        public void FilterData() {
            visibleKeys.clear();
            SearchEngineRegistry ser = SearchEngineRegistry.getInstance();
            for (String key: allKeys) {
                if (FilterMatcher.matchesFilterPane(filter, ser.getDisplayName(key)))
                    visibleKeys.add(key);
            }
            rebuildTree();
        }
    }
}
