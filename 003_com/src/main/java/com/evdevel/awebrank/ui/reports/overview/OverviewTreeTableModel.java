/*
 * Turns a map from query categories to row lists into a two-level tree table. The root is a
 * DefaultMutableTreeNode, its children are one CategoryNode per category sorted by
 * CategoryManager, and each category's children are InputSet rows. Child lookup works by type
 * checks on the parent rather than through the root node's own children. Column names, classes,
 * counts and the cells after the first two columns come from OverviewReportOutputPanel.
 */
package com.evdevel.awebrank.ui.reports.overview;

import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.ui.reports.overview.rows.InputSet;
import com.evdevel.awebrank.ui.reports.overview.rows.RowSource;
import com.evdevel.ui.treetable.AbstractTreeTableModel;
import com.evdevel.ui.treetable.TreeTableModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree table model for the overview report.
 *
 */
public class OverviewTreeTableModel extends AbstractTreeTableModel {
    /**
     * Returned for every column except the first on category rows, and for nodes of unknown type.
     */
    public static Object PLACEHOLDER_VALUE = new Object(); // returned for cells that have no value

    private OverviewReportOutputPanel panel;
    /**
     * Rebuilt by loadCategories; getChild and getChildCount read it whenever the parent is the
     * root.
     */
    private Vector categoryNodes = new Vector();

    /**
     * Construct a new OverviewTreeTableModel.
     *
     * @param categories map of categories to their rows.
     * @param panel      table panel.
     */
    public OverviewTreeTableModel(HashMap categories, OverviewReportOutputPanel panel) {
        // The categories are loaded before the root is created; the order has no effect because
        // the root holds no references to them.
        super(null);
        this.panel = panel;
        loadCategories(categories);
        createRoot();
    }

    /**
     * Create a root node for the tree.
     */
    public void createRoot() {
        root = new DefaultMutableTreeNode();
    }

    @Override
    public Object getRoot() {
        return root;
    }

    /**
     * Get the total columns count.
     */
    public int getColumnCount() {
        return panel.getTotalColumnCount();
    }

    /**
     * Get the name of the designated column.
     */
    public String getColumnName(int column) {
        if (column == 0) {
            return panel.getTitleForMode();
        } else if (column == 1)
            return panel.getTitle();
        else
            return panel.getColumnName(column);
    }

    /**
     * Get the class for the designated column.
     */
    @Override
    public Class getColumnClass(int column) {
        // Column 0 is marked as the tree column and column 1 as the row input. With 3 extra
        // columns, column 4 maps to extra index 2 and asks the panel for its class, while column 5
        // maps to index 3 and falls back to OverviewRankData.
        if (column == 0)
            return TreeTableModel.class;
        else if (column == 1)
            return RowSource.class;
        else if (!panel.hasExtraColumns())
            return OverviewRankData.class;
        else {
            column -= 2;

            if (column < panel.getExtraColumnCount())
                return panel.getColumnClass(column);
            else
                return OverviewRankData.class;
        }
    }

    /**
     * A category row shows only its category in column 0. For an input row, column 0 is the row
     * input, column 1 is the input, and later columns are resolved by the panel.
     */
    public Object getValueAt(Object node, int column) {
        if (node instanceof CategoryNode) {
            if (column == 0) {
                return ((CategoryNode) node).category;
            } else {
                return PLACEHOLDER_VALUE;
            }
        }
        if (node instanceof InputSet) {
            InputSet rowSource = (InputSet) node;

            if (rowSource == null)
                return null;

            if (column == 0) {
                return rowSource.getRowInput();
            } else {
                if (column == 1)
                    return rowSource.getInput();
                else {
                    // Removes the tree and input columns from the count, so table column 2 becomes
                    // panel column 0.
                    column -= 2;
                    return panel.resolveCell(rowSource, column);
                }
            }
        }
        return PLACEHOLDER_VALUE;
    }

    public Object getChild(Object parent, int index) {
        // Any DefaultMutableTreeNode is treated as the root, so its children are always the
        // category nodes.
        if (parent instanceof DefaultMutableTreeNode) {
            return categoryNodes.get(index);
        } else if (parent instanceof CategoryNode) {
            // The rows list must hold only InputSet objects; any other element makes this cast
            // fail.
            return (InputSet) ((CategoryNode) parent).rows.get(index);
        }

        return null;
    }

    public int getChildCount(Object parent) {
        if (parent instanceof DefaultMutableTreeNode) {
            return categoryNodes.size();
        } else if (parent instanceof CategoryNode) {
            return ((CategoryNode) parent).rows.size();
        }

        return 0;
    }

    /**
     * Load the categories to display them as tree nodes.
     *
     * @param categories map of categories to their rows.
     */
    public void loadCategories(HashMap categories) {
        // The list is cleared first, so a null map leaves a tree with no categories.
        categoryNodes.clear();

        if (categories == null) {
            return;
        }

        ArrayList mapKeys = new ArrayList(categories.keySet());
        CategoryManager.sortCategories(mapKeys);

        for (Object mapKey : mapKeys) {
            QueryCategory category = (QueryCategory) mapKey;
            // Each category's row list is stored by reference in its node, not copied.
            ArrayList rowSets = (ArrayList) categories.get(category);
            CategoryNode cateNode = new CategoryNode(category, rowSets);
            categoryNodes.add(cateNode);
        }
    }

    public Vector getCategoryNodes() {
        return categoryNodes;
    }

    public boolean hasCategories() {
        return categoryNodes.size() != 0;
    }

    /**
     * Groups one category with its rows. The category ID is read once at construction, so the
     * category must not be null.
     */
    public static class CategoryNode {
        public int categoryId;
        public QueryCategory category;
        public ArrayList rows;

        CategoryNode(QueryCategory category, ArrayList rows) {
            this.category = category;
            this.categoryId = category.GetID();
            this.rows = rows;
        }
    }
}
