/*
 * Serializable holder that pairs an engine ID with a flag choosing the global results-per-page
 * value and a project-specific count. It only stores values, with no validation or registry
 * lookups.
 */
package com.evdevel.awebrank;

import java.io.Serializable;

public class SearchEngineProjectInfo implements Serializable {
            
    /**
     * Same fixed serial version as SearchEngineInfo; changing it breaks reading previously
     * serialized instances.
     */
    public static final long serialVersionUID = (long) 1111111;
    
    private int mID;
    
    private boolean mUseGlobalResPerPage;
    
    private int mResultsPerPage;
    
    public SearchEngineProjectInfo(int id, boolean useGlobalResPerPage, int resultsPerPage) {
        this.mID = id;
        this.mUseGlobalResPerPage = useGlobalResPerPage;
        this.mResultsPerPage = resultsPerPage;
    }

    public int GetID() 
    {
        return mID;
    }

    public void SetID(int id) 
    {
        this.mID = id;
    }
    
    public boolean GetUseGlobalResPerPage() 
    {
        return mUseGlobalResPerPage;
    }
    
    public void SetUseGlobalResPerPage(boolean useGlobalResPerPage) 
    {
        this.mUseGlobalResPerPage = useGlobalResPerPage;
    }
    
    public int GetResultsPerPage() 
    {
        return mResultsPerPage;
    }
    
    public void SetResultsPerPage(int resultsPerPage) 
    {
        this.mResultsPerPage = resultsPerPage;
    }
        
}
