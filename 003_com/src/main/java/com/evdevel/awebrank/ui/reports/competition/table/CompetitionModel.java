package com.evdevel.awebrank.ui.reports.competition.table;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.competition.IdentifiedLabel;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the competition report
 * This class stores all the data needed to be displayed in the table, column header names, sorting columns
 * and the comparator used to sort data on different operations used by the model
 * 
 *
 */
public class CompetitionModel extends AbstractTableModel
{
   
	//column names for the header column, correspondent of left header
	private String mSEColumnName = LocalizedStrings.getString(Application.getResourceBundle(), "se.title");
	/**
	 * Label for column 0 when queries form the rows.
	 */
	private String mQueryColumnName = LocalizedStrings.getString(Application.getResourceBundle(), "query.title");
	
	/**
	 * Data
	 * list of rows, where every row is a CompetitionRow which is a vector containing
	 * the information displayed on one specific row.
	 * */
	private Vector mData;
	/**
	 * Column names
	 * mColumnNames stores a Vector of IDs of the columns that belongs to one search engine
	 * or keyword, depending on across whom are on the result table
	 */
	private Vector mColumnNames;
    private Project mProject;
    
    /** Will be used for sorting the table */
    private RowComparator mComparator;
    
    /** Stores a list with selected keys IDs */
    private Vector mSelectedKeysIDs = new Vector(); 
    
    /** Selected SearchEngine ID */
    private Integer mSelectedSEID;	
    
    /** Stores a list with keywords for the report */
    private HashMap mQueries;
    
    /** Store a list with Search Engine for the report*/
    private HashMap mSearchEngines;
    
    /**
     * Sorting column
     * mSortingColumn stores an int that indicates the index of the column 
     * on which the table is sorted.
     */
    private int mSortingColumn = 0;
    
    /** Sorting order */
    private boolean mSortingOrder = false;
       
    /** Stores the report vertical structure */
    private boolean mKeywordsOnHeader;  
    
    
    /**
     * Creates a new CompetitionModel, with reference to project instance
     * @param _project
     */
    public CompetitionModel(Project _project)
    {
    	mProject = _project;
        mComparator = new RowComparator(this);
    }
    
    /**
     * Checks if the searchengineID is the same with the  SearchEngineID
     * sent as parameter
     *
     * @param SearchEngineID ID to be checked
     * @return true if is selected, false otherwise
     */
    public boolean IsSelectedSEID(Integer SearchEngineID)
    {
        // Throws if SetSelectedSEID was never called or was given null.
        return mSelectedSEID.intValue() == SearchEngineID.intValue();
    }
    
    /**
     * Sets the selected search engine when vertical structure if disabled
     * 
     * @param _index
     */
    public void SetSelectedSEID( Integer _index )
    {
        mSelectedSEID = _index;
    }
    
    /**
     * Sets all search engine to the model of the table for report
     * 
     * @param _searchEngines
     */
    public void SetSearchEngines( HashMap _searchEngines )
    {
        mSearchEngines = _searchEngines;
    }
    
    /**
     * Verify if a key ID is within the list of query IDs
     * to be shown in the report
     * @param _index
     * @return
     */
    public boolean IsKeyIndexSelected( Integer _index )
    {
    	// The selection list is only checked once queries are set; before then nothing counts as
    	// selected.
    	if ( _index != null && mQueries != null)
    		return mSelectedKeysIDs.contains(_index);
        
        return false;
    }
    
    /**
     * Sets the IDs of the selected keywords for the table of competition report
     * @param _selectedQueries
     */
    public void SetSelectedQueries( Vector _selectedQueries )
    {
        // A null list keeps the previous selection instead of clearing it.
        if ( _selectedQueries != null )
            mSelectedKeysIDs = _selectedQueries;
    }
    
    /**
     * Return the Query with the specified ID
     * @param index
     * @return  Query at specified 
     */
    public Query GetQueryByID(int index)
    {
    	// Returns null for an unknown ID; callers that read the name then fail.
    	return (Query)mQueries.get(index);
    }
    
    /**
     * This method return the column id at specified index for the table
     * @param index
     * @return
     */
    public Integer GetColumnHeaderID(int index)
    {
        return (Integer)mColumnNames.get( index );
    }
    
    /**
     * Return the search engine name by ID from searchengines 
     * on the report
     * @param index
     * @return
     */
    public String GetSENameByID(Integer index)
    {
        return (String)mSearchEngines.get(index);
    }
    
    
    /**
     * Return if on keywords on headers on the vertical structure or 
     * search engines on headers
     * @return
     */
    public boolean GetKeysOnHeaders()
    {
        return mKeywordsOnHeader;
    }
    
    /**
     * Sets if on keywords on headers on the vertial structure
     * otherwise false
     * @param _keysOnHeaders
     */
    public void SetKeysOnHeaders( boolean _keysOnHeaders )
    {
        mKeywordsOnHeader = _keysOnHeaders;
    }

    /**
     * Sets the list of keywords used on report
     * 
     * @param _queries  map with keywords by ID
     */
    public void SetQueries( HashMap _queries )
    {
        mQueries = _queries;
    }
    
    public Vector GetData()
    {
        return mData;
    }

    public void SetData( Vector _data )
    {
        mData = _data;
    }

    /**
     * Return a vector with columns IDs
     * @return
     */
    public Vector GetColumnNames()
    {
    	return mColumnNames;
    }

    /**
     * Add column IDs to the CompetitionModel list
     * @param _columnNames
     */
    public void SetColumnNames( Vector _columnNames )
    {
    	// Null is replaced by an empty list, so getColumnCount and getColumnName never see null
    	// here.
    	if ( _columnNames != null )
    		mColumnNames = _columnNames;
    	else
    		mColumnNames = new Vector();
    }

    /**
     * 
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount()
    {
        // Column count follows mColumnNames but is 0 until data is set, so SetColumnNames must run
        // before SetData shows rows.
        if ( mData == null )
            return 0;
        return mColumnNames.size();
    }

    /**
     * 
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount()
    {
        if ( mData == null )
            return 0;
        
        return mData.size();
    }

    /**
     * 
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt( int row, int column )
    {
        // Rows past the end give null; a column past the row's end also gives null through
        // GetColumnDataAt.
        if ( mData == null || row >= mData.size() )
            return null;
        
        CompetitionRow data = (CompetitionRow)mData.get( row );
        return data.GetColumnDataAt( column );
        
    }
    
    /**
     * Returns the color for a query specified by its index in 
     * the queries or search engines array
     * @param _index position for query/se in map
     * @return color associated to the query/search engine
     */
    public Color GetKeywordColor( Integer _index )
    {
    	// Throws when the ID has no query; the header renderer catches this, the cell renderer
    	// does not.
    	Query query = (Query)mQueries.get(_index);
    	Color color = query.GetColor();
    	if ( color == null )
    		color = Color.BLACK;
    	return color;
    }

    /**
     * 
     * @see javax.swing.table.AbstractTableModel#getColumnName(int)
     */
    @Override
    public String getColumnName( int column )
    {
    	// Column -1 is used for cells outside the model and gets no name.
    	if (column < 0)
            return "";
    	
        if ( !GetKeysOnHeaders() )
        {
        	//the first column has name "keyword"
        	if ( column == 0 )
            {
        		return mQueryColumnName;
            }else{
            	if (mColumnNames == null || mSearchEngines == null)
            		return "";
            	Integer filterID = (Integer)mColumnNames.get( column );
	            return (String)mSearchEngines.get( filterID );
            }
        }

    	// the keywords on columns option
        if ( column == 0 )
        {
            return mSEColumnName;
        }
               
        if (mColumnNames == null || mQueries == null )
        	return "";
         	
        // The header ID is resolved to a query; an ID with no query gives an empty name.
        Integer filterID = (Integer)mColumnNames.get( column );
        Query query = (Query)mQueries.get( filterID );
        
        /*Avoid NullPointerException*/
        if (query == null)
        	return "";
        else
        	
        	return query.GetName();
    }
    
    /**
     * This method sets the column used for sorting for the table
     * @param _column column index sorted
     */
    public void SetSortingColumn( int _column )
    {
        mSortingColumn = _column;
    }

    public int GetSortingColumn()
    {
        return mSortingColumn;
    }
    
    public void SetSortingOrder( boolean _ascending )
    {
        mSortingOrder = _ascending;
    }

    public boolean GetSortingOrder()
    {
        return mSortingOrder;
    }
    
    /**
     * Returns the query or a search engine label for a header column, or null if the lookup
     * throws.
     */
    public Object GetObjectOnHeader( int _index )
    {

        Integer Header = GetColumnHeaderID( _index );
        try
        {
        	 if ( GetKeysOnHeaders() )
             {
        		 return mQueries.get(Header);
             }else{
            	 return new IdentifiedLabel( Header, (String)mSearchEngines.get(Header) );
             }
        }
        catch ( Exception ex )
        {
            return null;
        }
    }

    /**
     * Same idea for the object behind a row's first cell; a row index out of range still throws,
     * as it is read before the try.
     */
    public Object GetObjectOnFirstCol( int _index )
    {
        CompetitionRow row = (CompetitionRow)mData.get( _index );
        Integer Key = (Integer)row.GetColumnDataAt( 0 );
        
        try
        {
        	if( GetKeysOnHeaders() )
        	{
        		return new IdentifiedLabel(Key,(String)(mSearchEngines.get(Key)));
        	}else{
        		return mQueries.get(Key);
        	}
        }        
        catch ( Exception ex )
        {
            return null;
        }
    }

    /**
     * Sort the table data with current column and order
     * 
     * The actual sort is performed by the row comparator.
     *
     */
    public void Sort()
    {
    	//if there is no data or the sorting column is invalid, reset to the first column
        if ( mData == null || mData.size() == 0 || mData.get(0) == null ||
        	 ((CompetitionRow)mData.get(0)).size() == 0 ||
        	 GetSortingColumn() > ((CompetitionRow)mData.get( 0 )).size() )
        {
        	// Bad input resets the sort column to 0 and leaves the data unsorted.
        	SetSortingColumn(0);
            return;
        }
        
        // Only column 0 sorts by name through a project comparator; other columns use the row
        // comparator without a delegate.
        if (GetSortingColumn() == 0)
        {
            if ( GetKeysOnHeaders() )
            {
            	SearchEngineComparator com = mProject.GetSEComparator();
                com.setAscending( GetSortingOrder() );
                mComparator.setDelegate( com ); 
            }
            else
            {
            	QueryComparator com = mProject.GetQueryComparator();
                com.setAscending( GetSortingOrder() );
                mComparator.setDelegate( com );
            }
        }
        Collections.sort( mData, mComparator );
        // Cleared after each sort so a later sort on another column does not reuse the name
        // comparator.
        mComparator.setDelegate( null );
    }
}
