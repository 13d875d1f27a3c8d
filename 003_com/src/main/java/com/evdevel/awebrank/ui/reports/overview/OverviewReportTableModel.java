/*
 * Table model for the flat, non-tree form of the overview report. Each row is one InputSet taken
 * from the Vector supplied at construction. Columns 0 and 1 show that set's row input and input.
 * All later columns, and the column count, names and classes, come from the output panel.
 * getValueAt shifts the column index back by 2 before asking the panel, while getDataValue passes
 * data column indexes through unchanged for callers such as the summary strip.
 */
package com.evdevel.awebrank.ui.reports.overview;

import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.overview.rows.InputSet;
import com.evdevel.awebrank.ui.reports.overview.rows.RowSource;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class OverviewReportTableModel extends AbstractTableModel implements OverviewTableData
{
    private OverviewReportOutputPanel mOutputPanel;
    private Vector mRankDataSEQuery;



    public OverviewReportTableModel(OverviewReportOutputPanel outputPanel, Vector se)
    {
        super();
        mOutputPanel = outputPanel;
        mRankDataSEQuery = se;
    }

    /**
     * Columns 0 and 1 are RowSource. With extra columns, the first ones after those two take the
     * panel's class; for example, with 3 extra columns, columns 2 to 4 use the panel's classes and
     * columns from 5 on are OverviewRankData.
     */
    public Class getColumnClass(int columnIndex)
    {
        if (columnIndex == 0)
        {
            return RowSource.class;
        }

        if (columnIndex == 1)
        {
            return RowSource.class;
        }

        if (!mOutputPanel.hasExtraColumns())
        {
            return OverviewRankData.class;
        }
        else
        {
            int aInd = columnIndex - 2;

            if (aInd < mOutputPanel.getExtraColumnCount())
            {
                return mOutputPanel.getColumnClass(aInd);
            }
            else
            {
                return OverviewRankData.class;
            }
        }


    }


    /**
     * The index is compared with the extra column count as given, without the 2-column shift used
     * in getColumnClass. The result is false whenever the panel has no extra columns.
     */
    public boolean IsRankColumn(int columnIndex)
    {
        boolean aRes = false;

        if (mOutputPanel.hasExtraColumns())
        {
            aRes = columnIndex < mOutputPanel.getExtraColumnCount();
        }


        return aRes;
    }



    /**
     * Returns null only when there is no row vector. An index outside the vector makes Vector.get
     * throw.
     */
    public InputSet GetRow(int index)
    {
        if (mRankDataSEQuery == null)
        {
            return null;
        }

        return (InputSet)mRankDataSEQuery.get(index);
    }


    public int getRowCount()
    {
        if (mRankDataSEQuery == null)
        {
            return 0;
        }
        return mRankDataSEQuery.size();
    }

    public int getDataColumnCount()
    {
        return mOutputPanel.getDataColumnCount();
    }

    public int getColumnCount()
    {
        return mOutputPanel.getTotalColumnCount();
    }

    public String getColumnName(int columnIndex)
    {
        if (columnIndex == 0)
        {
            return mOutputPanel.getTitleForMode();
        }
        
        if (columnIndex == 1)
        {
            return mOutputPanel.getTitle();
        }
        
        return mOutputPanel.getColumnName(columnIndex);
    }

    /**
     * The index is a data column index, not a table column, so it reaches the panel without the
     * shift applied in getValueAt.
     */
    public Object getDataValue(int rowIndex, int columnIndex)
    {
        return mOutputPanel.getCellValue(rowIndex, columnIndex);
    }


    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // A missing vector or an out-of-range row yields null instead of an exception.
        if (!ReportUtils.isValidIndex(mRankDataSEQuery, rowIndex))
        {
            return null;
        }
        
        InputSet aSet = (InputSet)mRankDataSEQuery.get(rowIndex); 
        
        if (columnIndex == 0)
        {
            return aSet.getRowInput();
        }
        
        if (columnIndex == 1)
        {
            return aSet.getInput();
        }
        
        columnIndex = columnIndex - 2;
        return mOutputPanel.getCellValue(rowIndex, columnIndex);
    }

}
