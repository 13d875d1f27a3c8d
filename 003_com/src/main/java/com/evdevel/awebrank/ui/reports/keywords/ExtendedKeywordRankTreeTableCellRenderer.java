/*
 * Renders the tree column of a keyword rank tree table, reusing one JLabel for every node it
 * returns. The root node shows a title only when the model has categories, and category nodes show
 * the category name. RankData nodes show the query text in the query colour, in bold when the
 * RankData is marked selected. When squares are on, nodes that are neither root-type nor category
 * nodes are rendered once as unselected. SquareSwatchUtil then adds the selection look and a
 * square in the label's foreground colour.
 */
package com.evdevel.awebrank.ui.reports.keywords;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.ChangePanel;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.util.SquareSwatchUtil;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ExtendedKeywordRankTreeTableCellRenderer extends DefaultTreeCellRenderer {

    /**
     * This one label is returned for every node, so its font, text and icon are reset at the start
     * of each render.
     */
    private JLabel mLabelComponent;
    private KeywordRankTableModel mTreetableModel;
    private JTreeTable mTreeTable;

    public ExtendedKeywordRankTreeTableCellRenderer(JTreeTable treeTable) {
        mTreeTable = treeTable;
        // The tree's model must be a KeywordRankTableModel, or the cast throws.
        mTreetableModel = (KeywordRankTableModel) treeTable.getTree().getModel();
        mLabelComponent = new JLabel();
        mLabelComponent.setIcon(null);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

        if (Application.ShowSquare() && !(value instanceof DefaultMutableTreeNode) && !(value instanceof KeywordRankTableModel.CategoryNode)) {
            // render without selection, then add the colored square
            Component nonOptComp = GetTreeCellRendererComponent(tree, value, false, expanded, leaf, row, hasFocus);
            // For unselected rows the label's foreground is the query colour set below, so the
            // square matches the text.
            return SquareSwatchUtil.decorateWithSquare(nonOptComp, isSelected, 0, 0, nonOptComp.getForeground(), true);

        } else {
            return GetTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, hasFocus);

        }
    }

    public Component GetTreeCellRendererComponent(JTree tree, Object value,
            boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // This call updates only this renderer's own state; the component returned is always
        // mLabelComponent.
        super.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, hasFocus);

        // These resets stop bold text or old labels from a previous node from carrying over.
        mLabelComponent.setFont(ChangePanel.kPlainFont);
        mLabelComponent.setText(null);
        mLabelComponent.setIcon(null);

        QueryCategory category = null;

        if (value instanceof DefaultMutableTreeNode) {
            // Without categories, the root node returns the blank label.
            if (!mTreetableModel.hasCategories()) {
                // without categories the root is shown empty
                return mLabelComponent;
            }
            mLabelComponent.setText(UserInterface.GetSimpleResource("query.title"));
            if (!isSelected) {
                mLabelComponent.setForeground(Color.BLACK);
            } else {
                mLabelComponent.setForeground(mTreeTable.getSelectionForeground());
                // When a node is selected, this renderer's selection background is set to the tree
                // background, and the label takes the tree table's selection foreground.
                setBackgroundSelectionColor(tree.getBackground());
            }

        } else if (value instanceof KeywordRankTableModel.CategoryNode) {
            category = ((KeywordRankTableModel.CategoryNode) value).category;
            // A category node with a null category keeps empty text but is still coloured.
            if (category != null) {
                mLabelComponent.setText(category.GetName());
            }
            if (!isSelected) {
                mLabelComponent.setForeground(Color.BLACK);
            } else {
                mLabelComponent.setForeground(mTreeTable.getSelectionForeground());
                setBackgroundSelectionColor(tree.getBackground());
            }

        } else if (value instanceof RankData) {
            final Query query = ((RankData) value).GetAttachedQuery();

            // A RankData with no attached query renders as an empty label.
            if (query == null) {
                return mLabelComponent;
            }

            if (!isSelected) {
                final Color queryColor = query.GetColor();
                // An unselected row whose query has no colour returns before any text is set, so
                // it appears blank.
                if (queryColor == null) {
                    return mLabelComponent;
                }
                mLabelComponent.setForeground(queryColor);
            } else {
                mLabelComponent.setForeground(mTreeTable.getSelectionForeground());
                setBackgroundSelectionColor(tree.getBackground());
            }

            // Bold follows the RankData's own selected flag, not the table's row selection.
            if (((RankData) value).IsSelected()) {
                mLabelComponent.setFont(ChangePanel.kBoldFont);
            }

            mLabelComponent.setText(Application.GetQueryUIDisplay(query));
        }

        return mLabelComponent;
    }

}
