/*
 * Holds one project's loaded data (keywords, search engines, URLs with their pages, days, notes,
 * triggers and export templates) along with the result sets read for it. Each list is null until a
 * caller sets it, and the Is...Loaded checks test only for non-null. Reset clears the per-load
 * subset, and IsReset checks exactly that subset. Lookups by id scan the loaded lists. The static
 * sorters read their order from preference settings and sort the caller's list in place.
 */
package com.evdevel.awebrank.project;

import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.DomainComparator;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.resultset.HashtableResultSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * The AWRProjectInformation holds project's information like ID, path to the project, queries,
 * URLs, triggers etc.
 * 
 */
public class AWRProjectInformation extends ProjectInformation
{
	/**
	 * Triggers and export templates are protected, unlike the other lists; a non-null value is
	 * what marks them loaded for IsTriggerLoaded and IsExportLoaded.
	 */
	protected ArrayList mTriggers;
	protected ArrayList mExportDataTemplates;
	/**
	 * Holds Query objects; GetKeyword casts each element and compares GetID.
	 */
	private ArrayList mKeywords;
	private ArrayList mInactiveKeywords;
	private ArrayList mSearchEngines;
	private ArrayList mInactiveSEs;
	/**
	 * Holds DomainValue objects, each carrying a list of DomainPage entries that GetDomainPage
	 * searches.
	 */
	private ArrayList mURLs;
	private ArrayList mAllDays;
	private ArrayList mNotes;
	/**
	 * Both comparators are static, so every instance shares them; each sort call sets criteria and
	 * direction again before sorting.
	 */
	private static DomainComparator mDomainsComparator;
	private static QueryComparator mKeywordsComparator;
	private QueryResultSet mQueryResultSet;
	private HashtableResultSet mSearchEnginesResultSet;
	private DomainPageResultSet mDomainPagesResultSet;
	private DomainsResultSet mDomainResultSet;
	private boolean mIgnoreSELists = false;

	public AWRProjectInformation(String projectPath)
	{
		super(projectPath);
	}

	public ArrayList GetKeywords()
	{
		return mKeywords;
	}

	/**
	 * Linear scan returning the first keyword whose ID matches; -1 is treated as no ID and, like
	 * an unloaded list, yields null.
	 */
	public Query GetKeyword(int id)
	{
		if (mKeywords == null || id == -1)
		{
			return null;
		}
		for (Iterator it = mKeywords.iterator(); it.hasNext();)
		{
			Query q = (Query) it.next();
			if (q.GetID() == id)
			{
				return q;
			}
		}
		return null;
	}

	/**
	 * Copies the days into a list this object owns, reusing the old list if there is one, so later
	 * changes to the caller's collection are not seen. A null argument leaves an empty list rather
	 * than null, so IsReset reports false afterwards.
	 */
	public void SetAllDays(Collection days)
	{
		if (mAllDays == null)
		{
			mAllDays = new ArrayList();
		}
		else
		{
			mAllDays.clear();
		}
		if (days != null)
		{
			mAllDays.addAll(days);
		}
	}

	public Collection GetAllDays()
	{
		return mAllDays;
	}

	/**
	 * Walks every page of every domain in order and returns the first page whose id matches;
	 * domains with no page list are skipped.
	 */
	public DomainPage GetDomainPage(int id)
	{
		if (mURLs == null || id == -1)
		{
			return null;
		}
		for (Iterator it = mURLs.iterator(); it.hasNext();)
		{
			DomainValue dv = (DomainValue) it.next();
			ArrayList paths = dv.GetPages();
			if (paths != null)
			{
				for (Iterator it1 = paths.iterator(); it1.hasNext();)
				{
					DomainPage dp = (DomainPage) it1.next();
					if (dp.GetId() == id)
					{
						return dp;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Input counts as loaded once the search-engine result set is set; the keyword and URL lists
	 * are not checked.
	 */
	public boolean IsInputLoaded()
	{
		if (mSearchEnginesResultSet != null)
		{
			return true;
		}
		return false;
	}

	public boolean IsTriggerLoaded()
	{
		if (mTriggers != null)
		{
			return true;
		}
		return false;
	}

	public boolean IsExportLoaded()
	{
		if (mExportDataTemplates != null)
		{
			return true;
		}
		return false;
	}

	public boolean IsNotesLoaded()
	{
		if (mNotes != null)
		{
			return true;
		}
		return false;
	}

	public void SetKeywords(ArrayList keywords)
	{
		mKeywords = keywords;
	}

	public ArrayList GetNotes()
	{
		return mNotes;
	}

	public void SetNotes(ArrayList notes)
	{
		mNotes = notes;
	}

	/**
	 * Sorts the given list in place and returns that same list, so callers may ignore the return
	 * value.
	 */
	public static ArrayList SortWebsites(ArrayList domains, HashtableResultSet prefs)
	{
		if (domains == null)
		{
			return null;
		}
		int crit = 0;
		boolean ascending = true;
		String critPref = null;
		String critAsc = null;
		// Missing settings keep criterion 0 and ascending order; a value that is not an integer
		// makes parseInt throw NumberFormatException.
		critPref = ProjectStorage2.getSetting("urls.crit", prefs);
		if (critPref != null)
		{
			crit = Integer.parseInt(critPref);
		}
		critAsc = ProjectStorage2.getSetting("urls.order", prefs);
		if (critAsc != null)
		{
			// Only the value 1 means ascending, so "0" or "2" both sort descending.
			ascending = Integer.parseInt(critAsc) == 1;
		}
		if (mDomainsComparator == null)
		{
			mDomainsComparator = new DomainComparator();
		}
		mDomainsComparator.setCriteria(crit);
		mDomainsComparator.setAscending(ascending);
		Collections.sort(domains, mDomainsComparator);
		return domains;
	}

    public static ArrayList SortSearchEngines(ArrayList searchEngines) {
        if (searchEngines == null) {
            return null;
        }
        // A fresh comparator on each call fixes column 5 in descending order, with no preference
        // lookup.
        SearchEngineComparator comp = new SearchEngineComparator();
        comp.setColumn(5);
        comp.setAscending(false);
        Collections.sort(searchEngines,comp);
        return searchEngines;
    }
	
	/**
	 * Follows the same scheme as SortWebsites but reads keywords.crit and keywords.order; e.g.
	 * keywords.order "1" with no keywords.crit sorts ascending on criterion 0.
	 */
	public static ArrayList SortKeywords(ArrayList queries, HashtableResultSet prefs)
	{
		if (queries == null)
		{
			return null;
		}
		int crit = 0;
		boolean ascending = true;
		String critPref = null;
		String critAsc = null;
		critPref = ProjectStorage2.getSetting("keywords.crit", prefs);
		if (critPref != null)
		{
			crit = Integer.parseInt(critPref);
		}
		critAsc = ProjectStorage2.getSetting("keywords.order", prefs);
		if (critAsc != null)
		{
			ascending = Integer.parseInt(critAsc) == 1;
		}
		if (mKeywordsComparator == null)
		{
			mKeywordsComparator = new QueryComparator();
		}
		mKeywordsComparator.setCriteria(crit);
		mKeywordsComparator.setAscending(ascending);
		Collections.sort(queries, mKeywordsComparator);
		return queries;
	}

	/**
	 * Returns true only if an id or general information exists, the superclass check passes, and
	 * at least one of the search-engine, URL, keyword, logger-event or notes lists is loaded; with
	 * only notes loaded, for example, it returns true.
	 */
	public boolean HasAllInformation()
	{
		// there is no valid id and date to load all the information
		if (mId == -1 && mGeneralInformation == null)
		{
			return false;
		}

		// mId, mGeneralInformation and mLoggerEvents are not declared in this class and come from
		// ProjectInformation.
		boolean ret = super.HasAllInformation();
		if (!ret)
		{
			return ret;
		}

		// only missing when none of the lists is loaded
		ret = !(mSearchEngines == null && mURLs == null && mKeywords == null
				&& mLoggerEvents == null && mNotes == null);
		return ret;
	}

	/***************************************************************************
	 * @return Returns the mSearchEngines.
	 **************************************************************************/
	public ArrayList GetSearchEngines()
	{
		return mSearchEngines;
	}

	/***************************************************************************
	 * @param searchEngines
	 *            The mSearchEngines to set.
	 **************************************************************************/
	public void SetSearchEngines(ArrayList searchEngines)
	{
		mSearchEngines = searchEngines;
	}

	public ArrayList GetURLs()
	{
		return mURLs;
	}

	public void SetURLs(ArrayList urls)
	{
		mURLs = urls;
	}

	/***************************************************************************
	 * @return Returns the inactive Keywords.
	 **************************************************************************/
	public ArrayList GetInactiveKeywords()
	{
		return mInactiveKeywords;
	}

	/***************************************************************************
	 * @param inactiveKeywords
	 *            The inactive Keywords to set.
	 **************************************************************************/
	public void SetInactiveKeywords(ArrayList inactiveKeywords)
	{
		mInactiveKeywords = inactiveKeywords;
	}

	/***************************************************************************
	 * @return Returns the inactive SearchEngines.
	 **************************************************************************/
	public ArrayList GetInactiveSEs()
	{
		return mInactiveSEs;
	}

	/***************************************************************************
	 * @param inactiveSE
	 *            The inactive SearchEngines to set.
	 **************************************************************************/
	public void SetInactiveSEs(ArrayList inactiveSE)
	{
		mInactiveSEs = inactiveSE;
	}

	public ArrayList GetTriggers()
	{
		return mTriggers;
	}

	public void SetTriggers(ArrayList mTriggers)
	{
		this.mTriggers = mTriggers;
	}

	/***************************************************************************
	 * @param exportDataTemplates
	 *            The mExportDataTemplates to set.
	 **************************************************************************/
	public void SetExportDataTemplates(ArrayList exportDataTemplates)
	{
		mExportDataTemplates = exportDataTemplates;
	}

	/***************************************************************************
	 * @return Returns the mExportDataTemplates.
	 **************************************************************************/
	public ArrayList GetExportDataTemplates()
	{
		return mExportDataTemplates;
	}

	/**
	 * Clears the per-load data so it can be fetched again, but keeps search engines, the inactive
	 * lists, triggers, export templates, the result sets and the ignore flag.
	 */
	public void Reset()
	{
		super.Reset();
		mNotes = null;
		mKeywords = null;
		// Inactive Keywords and SEs are not reset.

		mURLs = null;
		mAllDays = null;
		mLoggerEvents = null;
	}

	/**
	 * Checks the same fields that Reset clears, plus the superclass state, so the two methods must
	 * be changed together.
	 */
	public boolean IsReset()
	{
		boolean result = super.IsReset();
		result = result && mNotes == null;
		result = result && mKeywords == null;
		result = result && mURLs == null;
		result = result && mAllDays == null;
		result = result && mLoggerEvents == null;

		return result;
	}

	public QueryResultSet GetQueryResultSet()
	{
		return mQueryResultSet;
	}

	public void SetQueryResultSet(QueryResultSet queryResultSet)
	{
		mQueryResultSet = queryResultSet;
	}

	public HashtableResultSet GetSearchEnginesResultSet()
	{
		return mSearchEnginesResultSet;
	}

	public void SetSearchEnginesResultSet(HashtableResultSet mSearchEnginesResultSet)
	{
		this.mSearchEnginesResultSet = mSearchEnginesResultSet;
	}

	public DomainPageResultSet GetDomainPagesResultSet()
	{
		return mDomainPagesResultSet;
	}

	public void SetDomainPagesResultSet(DomainPageResultSet domainPagesResultSet)
	{
		mDomainPagesResultSet = domainPagesResultSet;
	}

	public DomainsResultSet GetDomainResultSet()
	{
		return mDomainResultSet;
	}

	public void SetDomainResultSet(DomainsResultSet domainResultSet)
	{
		mDomainResultSet = domainResultSet;
	}

	/**
	 * Set it to true if the results will be shown without the SE filters.
	 * 
	 * @param ignore
	 *            whether the SE filters are ignored
	 */
	public void SetIgnoreSELists(boolean ignore)
	{
		mIgnoreSELists = ignore;
	}

	/**
	 * @return true if the results will be shown without the SE filters.
	 */
	public boolean IgnoreSELists()
	{
		return mIgnoreSELists;
	}
}
