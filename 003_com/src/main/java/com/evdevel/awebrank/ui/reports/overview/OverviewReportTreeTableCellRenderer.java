/*
 * Draws the tree column of the overview tree-table with one shared JLabel, whose text, font and
 * icon are reset before each node. DefaultMutableTreeNode values show the query title, and only
 * when the model has categories. CategoryNode values show the category name, and InputSet values
 * show the item's display text in the item's colour. When Application.ShowSquare() is on, nodes of
 * any other kind are drawn as unselected and then passed to SquareSwatchUtil together with the
 * real selection flag.
 */
package com.evdevel.awebrank.ui.reports.overview;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.ChangePanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewTreeTableModel.CategoryNode;
import com.evdevel.awebrank.ui.reports.overview.rows.InputSet;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.util.SquareSwatchUtil;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class OverviewReportTreeTableCellRenderer extends DefaultTreeCellRenderer
{

    private JLabel mLabelComponent;
    
    private JTreeTable mTreeTable;
    private OverviewTreeTableModel mTreetableModel;
    
    
    public OverviewReportTreeTableCellRenderer(JTreeTable treeTable, OverviewTreeTableModel treeTableModel)
    {
        super();
        mTreeTable = treeTable;
        mTreetableModel = treeTableModel;
        mLabelComponent = new JLabel();
        mLabelComponent.setIcon(null);
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        
        // Only values outside the two node types are decorated. Passing false for the selection
        // lets the swatch utility handle the selected look itself.
        if(Application.ShowSquare())
        {
            if ((!(value instanceof DefaultMutableTreeNode)) && (!(value instanceof CategoryNode)))
            {
                Component  component = GetTreeCellRendererComponent(tree, value, false, expanded, leaf, row, hasFocus);
                return SquareSwatchUtil.decorateWithSquare(component, sel, 0, 0, component.getForeground(), true);
            }
        }
        
        return GetTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    }
    
    public Component GetTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        // The superclass still computes its own state, but the component returned is always
        // mLabelComponent, not this renderer.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        // The label is reused for every node, so text and icon are cleared here; each branch then
        // sets its own foreground. A value of an unlisted type comes back blank.
        mLabelComponent.setFont(ChangePanel.kPlainFont);
        mLabelComponent.setText(null);
        mLabelComponent.setIcon(null);

        if (value instanceof DefaultMutableTreeNode)
        {

           // Without categories this node gets a blank label.
           if (! mTreetableModel.hasCategories())
            {
                return mLabelComponent;
            }

            mLabelComponent.setText(UserInterface.GetSimpleResource("query.title"));


            // Selected category and query nodes take the tree-table's selection foreground;
            // unselected ones are always black.
            if (sel)
            {
                mLabelComponent.setForeground(mTreeTable.getSelectionForeground());
                mLabelComponent.setBackground(tree.getBackground());
            }
            else
            {
                mLabelComponent.setForeground(Color.BLACK);
            }
            
            
        }
        else if (value instanceof CategoryNode)
        {
            
            CategoryNode aNode = (CategoryNode) value;
            
            QueryCategory  aCategory = aNode.category;

            if(aCategory != null)
            {
                mLabelComponent.setText(aCategory.GetName());
            }


            if (sel)
            {
                mLabelComponent.setForeground(mTreeTable.getSelectionForeground());
                mLabelComponent.setBackground(tree.getBackground());
            }
            else
            {
                mLabelComponent.setForeground(Color.BLACK);
            }
        }
        else if (value instanceof InputSet)
        {
            InputSet aInput = (InputSet) value;
          
            // The colour and text both come from the row input. An unselected item is drawn in its
            // own colour, unlike the fixed black used for category nodes.
            Color aColor = ReportUtils.getItemColor(aInput.getRowInput());
                    
            mLabelComponent.setText(ReportUtils.getItemDisplayText(aInput.getRowInput() ,true));

            if (sel)
            {
                mLabelComponent.setForeground(mTreeTable.getSelectionForeground());
                setBackgroundSelectionColor(tree.getBackground());
            }
            else
            {
                mLabelComponent.setForeground(aColor);
            }
        }

        return mLabelComponent;
    }
    
  
}
