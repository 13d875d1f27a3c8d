/*
 * Turns text rows of search engine settings into SearchEngineInfo records and stores each one
 * through the DoubleHashtableResultSet base. AddNewRow reads the ID, name, results per page and
 * preferred flag from column positions held in fields. It then reads the sleep, delay and
 * importance settings from fixed columns 4 to 10. Numeric text that fails to parse keeps a
 * per-field default. A null cell in any column it reads, other than the two random delay columns,
 * drops the row before anything is stored.
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.SearchEngineInfo;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.util.IntegerUtils;

public class SEResultSet extends DoubleHashtableResultSet
{
    public static final long serialVersionUID = 1111111L;
	
    /**
     * Column nr 0 stores The SearchEngine ID
     */
    private static final int kDefaultIDColumnIndex = 0;
    /**
     * Column nr 1 stores The SearchEngine Name
     */
    private static final int kDefaultNameColumnIndex = 1;
    /**
     * Column nr 2 stores Results Per Page
     */	
    private static final int kDefaultResultsPerPageColumnIndex = 2;   
    /**
     * Column nr 3 stores Prefered flag
     */	
    private static final int kDefaultPreferedColumnIndex = 3;    
    /**
     * Column nr 4 stores Override Global Sleep flag
     */	
    private static final int kOverrideGlobalSleepColumnIndex = 4;   
    /**
     * Column nr 5 stores Random Delay - Start value
     */
    private static final int kRandomDelayStartColumnIndex = 5;   
    /**
     * Column nr 6 stores Random Delay - End value
     */
    private static final int kRandomDelayEndColumnIndex = 6;
    /**
     * Column nr 7 stores flag 'Sleep between searches'
     */	
    private static final int kSleepSearchColumnIndex = 7;
    /**
     * Column nr 8 stores Sleep min value
     */	
    private static final int kSleepSearchMinColumnIndex = 8;
    /**
     * Column nr 9 stores 'Sleep for y queries'
     */	
    private static final int kSleepSearchQueriesColumnIndex = 9; 
    /**
     * Column nr 10 stores SE importance
     */	
    private static final int kImportanceColumnIndex = 10;
    
                
    /**
     * Column positions used by AddNewRow. The ID and name positions follow the array given to the
     * constructor, while results per page and the preferred flag are always taken from columns 2
     * and 3.
     */
    private int mIDColumnIndex;
    private int mNameColumnIndex;
    private int mResultsPerPageColumnIndex;
    private int mPreferedColumnIndex;    
    
    public SEResultSet() 
    {
        // The other constructor reads this same layout back, taking entry 0 as the ID column and
        // entry 2 as the name column, so here they resolve to columns 0 and 1.
        super( new int[]
             {
                kDefaultIDColumnIndex,   
                -1,
                kDefaultNameColumnIndex,                                  
                1,
                1               
             } 
        );
        
        mIDColumnIndex = kDefaultIDColumnIndex;
    	mNameColumnIndex = kDefaultNameColumnIndex;
        mResultsPerPageColumnIndex = kDefaultResultsPerPageColumnIndex;
        mPreferedColumnIndex = kDefaultPreferedColumnIndex;
    }    
    
    public SEResultSet(int[] tableColumnIds)
    {
    	super(tableColumnIds);
    	// Only entries 0 and 2 of the array are read here, so an array with fewer than three
    	// entries throws ArrayIndexOutOfBoundsException.
    	mIDColumnIndex = tableColumnIds[0];
    	mNameColumnIndex = tableColumnIds[2];
    	mResultsPerPageColumnIndex = kDefaultResultsPerPageColumnIndex;
        mPreferedColumnIndex = kDefaultPreferedColumnIndex;            
    } 
    
    /**
     * Builds one SearchEngineInfo from a row and stores it; a row that fails a null check returns
     * before PutKeyValue, so nothing partial is stored.
     */
    @Override
    protected boolean AddNewRow(String[] fields)
    {
        Integer id = null;

        if (mIDColumnIndex != -1) 
        {
            // A null ID cell rejects the row outright.
            if(fields[mIDColumnIndex] == null) return false;  
            
            try
            {
                id = IntegerUtils.toInteger(fields[mIDColumnIndex]);  
            }   
            catch (NumberFormatException e)
            {
                
            }         
        }   
    
        // Ten results per page is kept when the cell holds non-numeric text; e.g. "ten" fails
        // parseInt and leaves 10.
        int resultsPerPage = 10;
        if (mResultsPerPageColumnIndex != -1) 
        {
            if(fields[mResultsPerPageColumnIndex] == null) return false;  
            
            try
            {
                resultsPerPage = Integer.parseInt(fields[mResultsPerPageColumnIndex], 10);
            }
            catch (NumberFormatException e)
            {
                
            }         
        }   
            
        String name = null;
        if (mNameColumnIndex != -1) 
        {
            if(fields[mNameColumnIndex] == null) return false;  
            name =  fields[mNameColumnIndex];         
        }
          
        // Only a parsed value of exactly 1 later marks the engine as preferred; 0, 2 or
        // unparseable text all give false.
        int prefered = 0;
        if (mPreferedColumnIndex != -1) 
        {
            if(fields[mPreferedColumnIndex] == null) return false;  
            
            try
            {
                prefered =  Integer.parseInt(fields[mPreferedColumnIndex]);                       
            }
            catch (NumberFormatException e)
            {
                
            }         
        }           
           
        //next columns must be Override Global Sleep,Random Delay Start, Random Delay End, Sleep search, Sleep search min and 'Sleep search queries'
        
        //Override Global Sleep
        int overrideGlobalSleep = 0;
        // The remaining seven settings sit at fixed columns 4 to 10 whatever array the constructor
        // got, so each row needs at least eleven cells.
        if(fields[kOverrideGlobalSleepColumnIndex] == null) return false;
        
        try
        {
        	overrideGlobalSleep = Integer.parseInt(fields[kOverrideGlobalSleepColumnIndex]);                       
        }
        catch (Exception e)
        {
            
        }
        
        //Delay start
        int randomDelayStart = 5;
        
        // There is no null check here: Integer.parseInt(null) throws NumberFormatException, which
        // the catch absorbs, so a missing start delay becomes 5 and a missing end delay becomes
        // 15.
        try
        {
        	randomDelayStart = Integer.parseInt(fields[kRandomDelayStartColumnIndex]);                       
        }
        catch (Exception e)
        {
            
        }
        
        //delay end
        int randomDelayEnd = 15;
        
        try
        {
        	randomDelayEnd = Integer.parseInt(fields[kRandomDelayEndColumnIndex]);                       
        }
        catch (Exception e)
        {
            
        }

        //Sleep between searches
        int sleepSearch = 0;
        if(fields[kSleepSearchColumnIndex] == null) return false;
        
        try
        {
        	sleepSearch = Integer.parseInt(fields[kSleepSearchColumnIndex]);                       
        }
        catch (Exception e)
        {
            
        }
        
        //Sleep min
        int sleepSearchMin = 0;
        if(fields[kSleepSearchMinColumnIndex] == null) return false;
        
        try
        {
        	sleepSearchMin = Integer.parseInt(fields[kSleepSearchMinColumnIndex]);                       
        }
        catch (Exception e)
        {
            
        }
        
        //Sleep x queries
        int sleepSearchQueries = 0;
        if(fields[kSleepSearchQueriesColumnIndex] == null) return false;
        
        try
        {
        	sleepSearchQueries = Integer.parseInt(fields[kSleepSearchQueriesColumnIndex]);                       
        }
        catch (Exception e)
        {
            
        }
        
        //importance
        int importance = -1;
        // Importance falls back to -1 when the text does not parse, while a null cell still
        // rejects the row.
        if(fields[kImportanceColumnIndex] == null) return false;
        
        try
        {
        	importance = Integer.parseInt(fields[kImportanceColumnIndex]);                       
        }
        catch (Exception e)
        {
            
        }
        
        // Each int flag becomes a boolean by comparing it with 1; e.g. overrideGlobalSleep 1 gives
        // true and 0 gives false.
        SearchEngineInfo se = new SearchEngineInfo(id.intValue(),
                name,
                resultsPerPage,
                prefered==1,
                overrideGlobalSleep == 1,
                randomDelayStart,
                randomDelayEnd,
                sleepSearch==1,
                sleepSearchMin,
                sleepSearchQueries,
                importance
                );       
                
        // The record is passed twice, once beside its numeric id and once beside its name, with
        // true as the final argument to the base class.
        PutKeyValue(id, se, name, se, true);        
        return false;
    }
}
