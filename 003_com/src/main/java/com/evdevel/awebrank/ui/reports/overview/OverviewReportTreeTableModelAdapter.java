/*
 * Adapts the overview tree model to table form and supplies OverviewTableData. Column counts come
 * from the output panel. getDataValue ignores the column and returns the row's node only when it
 * is a CategoryNode, otherwise null. The summary strip therefore skips every other row in tree
 * mode and sums each category's InputSets through the panel's resolveCell.
 */
package com.evdevel.awebrank.ui.reports.overview;

import com.evdevel.awebrank.ui.reports.overview.OverviewTreeTableModel.CategoryNode;
import com.evdevel.ui.treetable.TreeTableModelAdapter;

import javax.swing.JTree;

public class OverviewReportTreeTableModelAdapter extends TreeTableModelAdapter implements OverviewTableData
{

    private OverviewReportOutputPanel mOutputPanel;
    
    
    
 
    
    public OverviewReportTreeTableModelAdapter(OverviewTreeTableModel treeModel, JTree tree, OverviewReportOutputPanel outputPanel)
    {
        super(treeModel, tree);
        mOutputPanel = outputPanel;
    }

    public int getDataColumnCount()
    {
        return mOutputPanel.getDataColumnCount();
    }

    public int getColumnCount()
    {
        return mOutputPanel.getTotalColumnCount();
    }
    

    public Object getDataValue(int rowIndex, int columnIndex)
    {
        Object aNode = super.nodeForRow(rowIndex);
        
        if (aNode instanceof CategoryNode)
        {
            return aNode;
        }
        else
        {
            return null;
        }
    }
    
   


   
}
