/*
 * Extends the tree table so that the tree column is drawn by a renderer that paints the whole row,
 * using the table's selection color for the selected row and ReportUtils.getRowColor for the
 * others. The constructor swaps in that renderer and wires one selection model shared by tree and
 * table, with single-row selection. Hovering over a row whose node is RankData shows that node's
 * title and description tooltip. CollapseAllNodes folds the visible rows below the root and keeps
 * the current selection.
 */
package com.evdevel.awebrank.ui.reports.currentrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.ui.treetable.TreeTableModelAdapter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.logging.Level;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ExtendedJTreeTable extends JTreeTable {

    /**
     * Set through SetExpandColumnsStatus and cleared by CollapseAllNodes; the class itself only
     * stores the flag.
     */
    private boolean mExpandColumnsStatus;

    /**
     * The table side gets a fresh adapter over ttm and the current tree before the tree-table
     * model itself is replaced.
     */
    public void SetModel(TreeTableModel ttm) {
        super.setModel(new TreeTableModelAdapter(ttm, tree));
        setModel(ttm);
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        // rowAtPoint maps the mouse position to a row, and the adapter maps that row to its tree
        // node; any node that isn't RankData gives null, so no tooltip shows.
        Object curNode = ((TreeTableModelAdapter) this.getModel()).nodeForRow(rowAtPoint(e.getPoint()));
        RankData rd;
        if (curNode instanceof RankData) {
            rd = (RankData) curNode;
            return rd.GetTitleDescriptionTooltip();
        }
        return null;
    }

    public ExtendedJTreeTable(TreeTableModel treeTableModel) {
        // The base constructor gets a null second argument; the tree is then replaced by the
        // row-painting renderer, and a new adapter is bound to it.
        super(treeTableModel, null);

        //Create the tree: this is the treeTableCellRender
        tree = new ExtendedTreeTableCellRenderer(treeTableModel);

        //Install a treetableModel AbstractTableModel
        super.setModel(new TreeTableModelAdapter(treeTableModel, tree));

        // Install the tree editor renderer and editor
        ListToTreeSelectionModelWrapper selectionWrapper = new ListToTreeSelectionModelWrapper();
        // The wrapper's list selection model becomes the table's, so selecting a row selects the
        // matching tree path.
        tree.setSelectionModel(selectionWrapper);
        tree.setRootVisible(true);
        tree.setShowsRootHandles(false);
        setSelectionModel(selectionWrapper.getListSelectionModel());

        setDefaultRenderer(TreeTableModel.class, tree);
        setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());

        // No grid.
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));

        // Single cell selection.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        AbstractUserInterface.setupTable(this);
        getTableHeader().addMouseListener(new JTreeTable.HeaderMouseListener());
    }

    public void SetExpandColumnsStatus(boolean expand) {
        mExpandColumnsStatus = expand;
    }

    public boolean GetExpandColumnsStatus() {
        return mExpandColumnsStatus;
    }

    public void SetRootVisible(boolean visible) {
        tree.setRootVisible(visible);
    }

    /**
     * Walks the visible rows from row 1, so the root row stays as it is, and collapses each one;
     * collapsing shrinks getRowCount, so the loop stops at the last visible row. An index error
     * during the loop is only logged, and the earlier selection path is restored afterwards.
     */
    @Override
    public void CollapseAllNodes() {
        SetExpandColumnsStatus(false);
        TreePath oldSelection = tree.getSelectionPath();
        try {
            int i = 1;
            while (i < tree.getRowCount()) {
                tree.collapseRow(i);
                i++;
            }
        } catch (ArrayIndexOutOfBoundsException aie) {
            AbstractApplication.log(Level.FINE, "Cannot collapse tree!", aie);
        }
        tree.setSelectionPath(oldSelection);
    }

    public TreeTableCellRenderer GetTree() {
        return tree;
    }

    //Create a row renderer for tree (entire rows means all coloumns)
    private class ExtendedTreeTableCellRenderer extends TreeTableCellRenderer {

        public ExtendedTreeTableCellRenderer(TreeModel model) {
            super(model, null);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            // Selected rows take the table's selection background; other rows get
            // ReportUtils.getRowColor for their row number.
            if (isSelected) {
                this.setBackground(table.getSelectionBackground());
            } else {
                this.setBackground(ReportUtils.getRowColor(row));
            }
            // The row is recorded in visibleRow before the renderer returns itself.
            visibleRow = row;

            return this;
        }
    }
}
