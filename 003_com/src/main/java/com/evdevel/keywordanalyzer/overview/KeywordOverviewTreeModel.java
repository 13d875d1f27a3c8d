/*
 * Supplies tree-table data for a keyword overview: a root OverviewNode whose children come from
 * setItems, header labels from an ArrayList of names, and cell values read from each node. Until
 * setColumnNames supplies a list, the model shows nothing: getRoot returns null and getColumnCount
 * returns 0. Header labels get a numeric prefix that shifts around the group column. blendColor
 * caches averages of a given color with the highlight color. getInstance lazily creates one shared
 * model.
 */
package com.evdevel.keywordanalyzer.overview;

import com.evdevel.ui.treetable.AbstractTreeTableModel;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.util.ColorUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

public class KeywordOverviewTreeModel extends AbstractTreeTableModel {
    /**
     * Keyed by the input color and never cleared, so it grows by one entry for each distinct color
     * passed to blendColor.
     */
    private HashMap<Color, Color> colorCache = new HashMap<Color, Color>();
    public final Color highlightColor = new Color(200, 242, 255);

    private int groupColumn = -1;
    private OverviewNode root;
    private ArrayList columnNames;
    private boolean includeUnavailable;
    private static KeywordOverviewTreeModel instance;

    public KeywordOverviewTreeModel() {
        this(new OverviewNode());
    }

    public KeywordOverviewTreeModel(OverviewNode root) {
        super(root);
        this.root = root;
    }      

    /**
     * Returns the root of the data, or null while no columns are set.
     *
     * @return a real root of the table data model
     */
    public Object getRoot() {
        if (columnNames == null)
            return null;
        else
            return root;
    }

    public int getColumnCount() {
        if (columnNames == null)
            return 0;
        else
            return columnNames.size();
    }

    public String getColumnName(int column) {
        if (columnNames != null && columnNames.size() > 0) {
            // The column must be below the list size, or ArrayList.get throws
            // IndexOutOfBoundsException.
            String columnName = (String) columnNames.get(column);            
            String prefix = "";
            if(column == 1)
            {
                if(getGroupColumn() == -1)
                    prefix = "";
                else
                    prefix = getGroupColumn() + " - ";
            }
            else if(column > 1)
            {
                // Columns at or before the group column show column minus one, and later columns
                // show their own index. With group column 2, column 1 reads "2 - ", column 2 reads
                // "1 - " and column 3 reads "3 - ". Column 0 never gets a prefix.
                int groupingColumn = (getGroupColumn() == -1 || getGroupColumn() >= column) ? (column - 1) : column;
                prefix = groupingColumn + " - ";
            }
            return prefix + columnName;
        } else
            return "";
    }

    public void setColumnNames(ArrayList columnNames) {
        this.columnNames = columnNames;
    }

    public void setGroupColumn(int column) {
        groupColumn = column;
    }

    public int getGroupColumn() {
        return groupColumn;
    }        

    public void setIncludeUnavailable(boolean includeUnavailable) {
        this.includeUnavailable = includeUnavailable;
    }

    public Object getValueAt(Object node, int column) {
        if(node != null && node instanceof OverviewNode)
        {
            OverviewNode tableNode = (OverviewNode) node;
            Object object = tableNode.getCellValue(column, includeUnavailable);
            if (object == null) {
                // For a missing value, the not-available marker is shown when unavailable values
                // are included; otherwise it is shown only on leaves, and inner rows stay blank.
                return includeUnavailable ? AbstractKeywordOptimizationOverview.kNotAvailable : (isLeaf(node) ? AbstractKeywordOptimizationOverview.kNotAvailable : null);
            }
            else if (includeUnavailable && object.equals(AbstractKeywordOptimizationOverview.kNotAvailable)) {
                // When the node reports the not-available marker, it is asked again with the flag
                // off, and that answer is returned as is, even if it is null.
                return tableNode.getCellValue(column, !includeUnavailable);
            }
            else
                return tableNode.getCellValue(column, includeUnavailable);

        }
        return null;
    }

    public Object getChild(Object root, int i) {
        if (root == null) {
            return null;
        } else if (root instanceof OverviewNode) {
            return ((OverviewNode) root).getChild(i);
        } else {
            return null;
        }
    }

    public int getChildCount(Object root) {
        if (root == null) {
            return 0;
        } else if (root instanceof OverviewNode) {
            return ((OverviewNode) root).getChildren() == null ? 0 : ((OverviewNode) root).getChildren().size();
        } else {
            // A non-null parent that is not an OverviewNode reports the root's child count, but
            // getChild returns null for it.
            int count = 0;
            if (this.root != null && this.root.getChildren() != null) {
                count = this.root.getChildren().size();
            }
            return count;
        }
    }

    public void setItems(ArrayList items) {
        root.setChildren(items);
    }

    public Class getColumnClass(int column) {
        if (column == 0) {
            // Column 0 reports TreeTableModel.class to mark it as the tree column. Every other
            // column is typed as String.
            return TreeTableModel.class;
        } else {
            return String.class;
        }
    }

    public boolean isLeaf(Object node) {
        if (!(node instanceof OverviewNode)) {
            return false;
        }

        // A node without a children list counts as a leaf.
        return ((OverviewNode) node).getChildren() == null || ((OverviewNode) node).getChildren().size() == 0;
    }

    public Color getHighlightColor() {
        return highlightColor;
    }

    public Color blendColor(Color color) {
        Color blended = colorCache.get(color);
        if (blended == null) {
            // Each distinct color is averaged once; later calls return the cached blend.
            blended = ColorUtil.average(color, highlightColor);
            colorCache.put(color, blended);
        }
        return blended;
    }

    public String getNextColumnName(int index) {
        String name = null;
        // Reads the entry after the given index, so index 2 returns name 3, or null once past the
        // end of the list.
        index++;

        if (columnNames != null && columnNames.size() > index) {
            name = (String) columnNames.get(index);
        }

        return name;
    }

    public static KeywordOverviewTreeModel getInstance()
    {
        // The first call builds a model with an empty root, and every later call returns that same
        // object.
        if(instance == null)
            instance = new KeywordOverviewTreeModel();
        return instance;
    }

}
