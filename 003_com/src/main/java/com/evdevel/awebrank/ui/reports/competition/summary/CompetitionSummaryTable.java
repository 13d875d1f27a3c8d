/*
 * Shows running totals of competition-report outcomes in a two-row table with no header. The top
 * row holds the localized labels and the bottom row the matching counts, one column per outcome.
 * Each Add method adds to a shared SummaryCounts object and then passes it to the inner model,
 * which fires a full data change so the table repaints. ResetData swaps in fresh zeroed counts the
 * same way.
 */
package com.evdevel.awebrank.ui.reports.competition.summary;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.ui.ReportSummaryTable;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.util.LocalizedStrings;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class CompetitionSummaryTable extends JTable
{
	//strings definition
    private final String[] kItems = { "kw.analysis.added", "not.updated", 
    		"current.filter.up", "current.filter.down", "not.changed" };
    
    /**
     * Filled in the constructor with the localized text for each key in kItems, in the same order,
     * and read by GetItemName for row 0.
     */
    private String[] kItemsStrings;
    
    //column index
    private static final int kAddedIndex = 0;
    /**
     * These indices must follow the order of kItems, because column n shows the label for
     * kItems[n] on top and the count that GetValueAt's switch picks for n below it.
     */
    private static final int kNotAvailableIndex = 1; 
    private static final int kUpIndex = 2;
    private static final int kDownIndex = 3;
    private static final int kNotChangedIndex = 4;

    private SummaryCounts mData;
    
    public CompetitionSummaryTable()
    {
        setModel(new TableModel( this ));
        
        UserInterface.setupTable(this);
        
        // Runs while the header still exists; after setTableHeader(null), getTableHeader() returns
        // null.
        getTableHeader().setReorderingAllowed(false);
        setTableHeader(null);

        setIntercellSpacing(new Dimension(0,1));
        setShowVerticalLines(false);
        setShowHorizontalLines(false);
        ReportSummaryTable.TableRenderer renderer = new ReportSummaryTable.TableRenderer();
        setDefaultRenderer(Object.class,renderer);
        
        kItemsStrings = new String[kItems.length];
        
        for ( int i = 0; i < kItems.length; ++i )
        	kItemsStrings[i] = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), kItems[i]);
        
        mData = new SummaryCounts();
        // Passes the zeroed counts to the model, so row 1 shows 0 in every column from the start.
        RefreshData();
    }
    
    /**
     * Counts accumulate: AddAddedItems(3) followed by AddAddedItems(2) shows 5 in the first
     * column.
     */
    public void AddAddedItems(int _count){
    	mData.addAdded(_count);
    	RefreshData();
    }
    
    public void AddNotAvailableItems(int _count){
    	mData.addNotAvailable(_count);
    	RefreshData();
    }
    
    public void AddMovedUpItems(int _count){
    	mData.addMovedUp(_count);
    	RefreshData(); 	
    }
    
    public void AddMovedDownItems(int _count){
    	mData.addMovedDown(_count);
    	RefreshData();   	
    }
    
    public void AddNotChangedItems(int _count){
    	mData.addNotChanged(_count);
    	RefreshData();
    }
    
    private void RefreshData()
    {
    	// The model keeps its own reference to the counts, so after ResetData replaces mData this
    	// points it at the new object; fireTableDataChanged then repaints every cell.
    	TableModel model = (TableModel)getModel();
        model.SetData(mData);
        model.fireTableDataChanged();
    }
    
    public void ResetData()
    {
    	mData = new SummaryCounts();
    	RefreshData();
    }
    
    protected int GetColumnCount()
    {
        return kItems.length;
    }
    
    protected String GetItemName( int _index )
    {
        return kItemsStrings[_index];
    }
      
    class TableModel extends AbstractTableModel
    {
    	private SummaryCounts mData;
        private CompetitionSummaryTable mSummaryTable;

        public TableModel(CompetitionSummaryTable summaryTable)
        {
            mSummaryTable = summaryTable;
        }
        
        public void SetData( SummaryCounts counts )
        {
        	mData = counts;
        }
        
        public int getColumnCount()
        {
            return mSummaryTable.GetColumnCount();
        }

        public int getRowCount()
        {
            // Fixed at two rows: labels first, then counts.
            return 2;
        }

        public Object getValueAt( int row, int col )
        {
            if( row == 0 )
                return mSummaryTable.GetItemName( col );
            
            // Covers the case where SetData has not yet been called; the label row still renders.
            if ( mData == null )
                return null;
            
            return GetValueAt(col);

        }

        public int GetValueAt( int index )
        {
            switch( index )
            {
            case kAddedIndex:
                return mData.getAdded();
            case kNotAvailableIndex:
                return mData.getNotAvailable();
            case kUpIndex:
                return mData.getMovedUp();
            case kDownIndex:
                return mData.getMovedDown();
            case kNotChangedIndex:
                return mData.getNotChanged();
            }
            // Any column outside the five known indices shows 0.
            return 0;
        }
    }

}
