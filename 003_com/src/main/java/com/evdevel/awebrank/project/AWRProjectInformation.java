/*
 * Holds the loaded state of one project: active and inactive keywords and search engines, ranked
 * URLs with their pages, days, notes, triggers, export templates and several result sets. Most
 * fields are filled through setters and read back through getters. The Is...Loaded methods treat a
 * null field as not loaded yet, so callers can load parts on demand. Reset puts notes, keywords,
 * URLs, days and logger events back to null, and IsReset checks exactly those fields. Static
 * helpers sort URL, keyword and search-engine lists in place, reading the sort column and
 * direction from stored options.
 */
package com.evdevel.awebrank.project;

import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.DomainValueComparator;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.project.ProjectBase;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.HashtableResultSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class AWRProjectInformation extends ProjectInformation {

    /**
     * Null until triggers are loaded, which is what IsTriggerLoaded reports.
     */
    protected ArrayList mTriggers;
    protected ArrayList mExportDataTemplates;

    private ArrayList           mKeywords;
	private ArrayList           mInactiveKeywords;
    private ArrayList           mSearchEngines;
	private ArrayList           mInactiveSEs;
    private ArrayList           mURLs;
	private ArrayList           mAllDays;
	private ArrayList			mNotes;
	
	/**
	 * Shared by every instance and every call. Each is created on first use and then reconfigured
	 * with a new key and direction before each sort.
	 */
	private static DomainValueComparator mDomainsComparator;
	private static QueryComparator mKeywordsComparator;
	
	private QueryResultSet mQueryResultSet;
    private HashtableResultSet mSearchEnginesResultSet;
    private DomainPageResultSet mDomainPagesResultSet;
	private DomainsResultSet mDomainResultSet;
    
	/**
	 * Defaults to false. It is only stored and returned here; nothing in this class reads it.
	 */
	private boolean mIgnoreSELists = false;
	
    public AWRProjectInformation(String fileName) {
        super(fileName);
    }

    public ArrayList GetKeywords() {
		return mKeywords;
	}

	/**
	 * Linear scan that returns the first keyword with the id. -1 is treated as no id. Every
	 * element of the keyword list must be a Query, or the cast fails.
	 */
	public  Query GetKeyword(int queryId) {
		if (mKeywords == null || queryId == -1)
			return null;			
		for (Query query : (ArrayList<Query>)mKeywords)
			if (query.GetID() == queryId)
				return query; 
		return null;
	}

	/**
	 * Copies into a list owned by this object, so later changes to the caller's collection do not
	 * show here. A null argument leaves an empty list, not null, which also makes IsReset false.
	 */
	public void SetAllDays(Collection allDays) {
		if (mAllDays == null) 
			mAllDays = new ArrayList(); 
		else        				
			mAllDays.clear();
         	
		if (allDays != null) 
			mAllDays.addAll(allDays);
	}

	public Collection GetAllDays() {
		return mAllDays; 
	}
	
	/**
	 * Searches the pages of every domain in turn and returns the first page with the id. Domains
	 * with no page list are skipped.
	 */
	public DomainPage GetDomainPage(int domainPageId) {
		if (mURLs == null || domainPageId == -1)
			return null ;
        	
		for (DomainValue domainValue : (ArrayList<DomainValue>)mURLs) {
			ArrayList pages = domainValue.GetPages();
			if (pages != null)
				for (DomainPage domainPage : (ArrayList<DomainPage>)pages)
					if (domainPage.GetId() == domainPageId)
					return domainPage;
		}
		return null;
	}

    /**
     * Input counts as loaded as soon as the search-engine result set is present; the other result
     * sets are not checked.
     */
    public boolean IsInputLoaded() {
		return (mSearchEnginesResultSet != null);
	}
	
	public boolean IsTriggerLoaded() {
		return (mTriggers != null);
	}
	
	public boolean IsExportLoaded() {
		return (mExportDataTemplates != null);
		
	}

	public boolean IsNotesLoaded() {
		return (mNotes != null);
	}
	
	public void SetKeywords(ArrayList keywords) {
		mKeywords = keywords;		
	} 
	    
	public ArrayList GetNotes() {
		return mNotes;		
	} 
	
	public void SetNotes(ArrayList notes) {
		mNotes = notes;
	} 
	
	/**
	 * Sorts the given list in place and returns the same reference. Defaults are criterion 0,
	 * ascending. "urls.order" equal to 1 means ascending and any other integer means descending; a
	 * non-numeric value keeps the default. For example, crit "3" with order "0" sorts by key 3,
	 * descending.
	 */
	public static ArrayList SortWebsites(ArrayList rankedURLs, HashtableResultSet rankedURLsOptions) {
	   
		if (rankedURLs == null)
		    return null;
		
		int crit = 0 ;
		boolean order = true;
		
		String key = null;
		key = ProjectBase.getStoredValue("urls.crit", rankedURLsOptions);			
		if (key != null)
			try {
				int tmp = Integer.parseInt(key);
				crit = tmp;
			} catch (NumberFormatException exc){}
		
		key = ProjectBase.getStoredValue("urls.order", rankedURLsOptions);		
		if (key != null)
			try{
				int tmp = Integer.parseInt(key);
				order = (tmp == 1);
			} catch (NumberFormatException exc){}
			
        if (mDomainsComparator == null)
        	mDomainsComparator = new DomainValueComparator();
        
       	mDomainsComparator.setSortKey(crit);
        mDomainsComparator.setAscending(order);
        
    	Collections.sort(rankedURLs, mDomainsComparator);
    	
		return rankedURLs;		
	}
	
	/**
	 * Column 5, descending, is fixed. A fresh comparator is built on each call, unlike the shared
	 * ones used for URLs and keywords.
	 */
	public static ArrayList SortSearchEngines(ArrayList engines) {
	   
		if (engines == null)
		    return null;
		
		SearchEngineComparator comp = new SearchEngineComparator();
		comp.setSortColumn(5);
		comp.setAscending(false);
		Collections.sort(engines, comp);
		
		return engines;		
	}
	
	
	/**
	 * Same scheme as SortWebsites, but it reads the "keywords.crit" and "keywords.order" options
	 * and sorts with the shared QueryComparator.
	 */
	public static ArrayList SortKeywords(ArrayList rankedKeywords, HashtableResultSet rankedKeywordsOptions) {
	   
		if (rankedKeywords == null)
		    return null;
		
		int crit = 0 ;
		boolean order = true;
		
		String key = null;
		key =  ProjectBase.getStoredValue("keywords.crit", rankedKeywordsOptions);		
		if (key != null)
			try {
				int tmp = Integer.parseInt(key);
				crit = tmp;
			} catch (NumberFormatException exc){}
		
		key =  ProjectBase.getStoredValue("keywords.order", rankedKeywordsOptions);		
		if (key != null)
			try{
				int tmp = Integer.parseInt(key);
				order = (tmp == 1);
			} catch (NumberFormatException exc){}
			
        if (mKeywordsComparator == null)
        	mKeywordsComparator = new QueryComparator();
        
       	mKeywordsComparator.setSortColumn(crit);
        mKeywordsComparator.setAscending(order);
        
    	Collections.sort(rankedKeywords, mKeywordsComparator);
    	
		return rankedKeywords;		
	}
 
	/**
	 * Returns false when there is neither an id nor general information, or when the base class
	 * reports missing data. Otherwise it returns true only if at least one of the five lists is
	 * non-null. Example: with only notes set, tmp ends false, so the method returns true.
	 */
	public boolean HasAllInformation() {
		if ((mId == -1) && (mGeneralInformation == null))
			return false;
		
		boolean tmp = super.HasAllInformation();
		if (!tmp)
			return tmp;
		
		// only missing when none of the lists is set
		tmp = tmp && (mSearchEngines == null);
        tmp = tmp && (mURLs == null);
		tmp = tmp && (mKeywords == null);
        tmp = tmp && (mLoggerEvents == null);
		tmp = tmp && (mNotes == null);
                
        return !tmp;
    }

    public ArrayList GetSearchEngines() {
        return mSearchEngines;
    }

    public void SetSearchEngines( ArrayList mSearchEngines) {
        this.mSearchEngines = mSearchEngines;
    }

    public ArrayList GetURLs() {
        return mURLs;
    }

    public void SetURLs(ArrayList mURLs) {
        this.mURLs = mURLs;
    }
	
	public ArrayList GetInactiveKeywords() {
		return mInactiveKeywords;
	}

	public void SetInactiveKeywords(ArrayList inactiveKeywords) {
		mInactiveKeywords = inactiveKeywords;
	}
	
	public ArrayList GetInactiveSEs() {
		return mInactiveSEs;
	}

	public void SetInactiveSEs(ArrayList inactiveSEs) {
		mInactiveSEs = inactiveSEs;
	}
	
	public ArrayList GetTriggers() {
		return mTriggers;
	}

	public void SetTriggers(ArrayList triggers) {
		mTriggers = triggers;
	}

	public void SetExportDataTemplates(ArrayList exportDataTemplates) {
		mExportDataTemplates = exportDataTemplates;
	}

	public ArrayList GetExportDataTemplates() {
		return mExportDataTemplates;
	}
	
    /**
     * Search engines, inactive lists, triggers, export templates, result sets and the ignore flag
     * survive a reset.
     */
    public void Reset() {
    	
    	super.Reset();
    	
		mNotes = null;
        mKeywords = null;
        mURLs = null;
		mAllDays = null;
		mLoggerEvents = null;
		
    }    
    
	/**
	 * Checks the same fields that Reset clears, plus the base class's own reset state.
	 */
	public boolean IsReset() {
		return ( super.IsReset() &&
				         (mNotes == null) && 
				         (mKeywords == null) && 
				         (mURLs == null) &&
						 (mAllDays == null) && 
				         (mLoggerEvents == null));
   }

	public QueryResultSet GetQueryResultSet() {
		return mQueryResultSet;
	}
	
	
	public void SetQueryResultSet(QueryResultSet theQueryResultSet) {
		mQueryResultSet = theQueryResultSet;
	}

	public HashtableResultSet GetSearchEnginesResultSet() {
		return mSearchEnginesResultSet; 
	}
	
	public void SetSearchEnginesResultSet(HashtableResultSet theSearchEnginesResultSet) {
		mSearchEnginesResultSet = theSearchEnginesResultSet;
	}

	public DomainPageResultSet GetDomainPagesResultSet() {
		return mDomainPagesResultSet;
	}
	
	public void SetDomainPagesResultSet(DomainPageResultSet theDomainPagesResultSet) {
		mDomainPagesResultSet = theDomainPagesResultSet;
	}

	public DomainsResultSet GetDomainResultSet() {
		return mDomainResultSet;
	}

	public void SetDomainResultSet(DomainsResultSet domainResultSet) {
		this.mDomainResultSet = domainResultSet;
	}

	public void SetIgnoreSELists(boolean value) {
		this.mIgnoreSELists = value;
	}

	public boolean IgnoreSELists() {
		return mIgnoreSELists;
	}
	
	
}
