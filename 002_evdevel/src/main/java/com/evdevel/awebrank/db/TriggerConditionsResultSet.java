/*
 * Reads trigger condition rows into Condition objects grouped under their trigger ID. It also
 * defines Condition, which decides whether a search engine, query or web site falls under a
 * trigger and returns those lists sorted for reports. AddNewRow fills only the condition ID and
 * the three 'all' flags from columns 1 to 4. The Filter and the three lists start null and must be
 * set through the setters before HasSE, HasKeys, HasURLs or the sorting methods see any members.
 * Rows sharing a trigger ID are all kept, so one trigger can carry several conditions.
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.reports.ChartReportSettings;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.WebSiteComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.IntegerUtils;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;

public class TriggerConditionsResultSet extends HashtableResultSet
{
    public static final long serialVersionUID = 1111111L;
	
    private static final int kTriggerIDColumn 			= 0; //sorting
    private static final int kConditionIDColumn 		= 1; //serial
    private static final int kAllSesColumn 				= 2; 
    private static final int kAllKeysColumn 			= 3;
    private static final int kAllURLsColumn 			= 4;

	
    public TriggerConditionsResultSet() 
    {
        super
        (   
            new int[] //unique keys
            { 
            	kTriggerIDColumn, 
				-1, 
				kConditionIDColumn
            }, 
            true, 
            false 
        );
    }    
    
    /* ----------------------------- CONDITION CLASS ------------------------------------------- */
    
	public static class Condition implements Serializable
    {
        public static final long serialVersionUID = 1111111L;
		
		private int mConditionID;
		
		private Filter mCondition;
		
		/**
		 * When an 'all' flag is true, the matching Has method answers true without looking at its
		 * list; the constructor always overwrites these initial values.
		 */
		private boolean mAllSes = true, mAllKeys = true, mAllURLs = true;
		
		/**
		 * mSes is searched with boxed Integer IDs, mKeys with Query objects and mURLs with
		 * DomainPage objects, each through contains and therefore through their equals methods.
		 */
		private AbstractList mSes, mKeys, mURLs;
		
		public Condition(int conditionID, boolean allSes, boolean allKeys, boolean allURLs)
		{
			this.mConditionID = conditionID;
			
			this.mAllSes = allSes;
			this.mAllKeys = allKeys;
			this.mAllURLs = allURLs;
		}
		
		public void SetCondition(Filter condition)
		{
			this.mCondition = condition;
		}
		
		public Filter GetCondition()
		{
			return mCondition;
		}
		
		/**
		 * Returns null when no Filter has been set, which is the state AddNewRow leaves every
		 * Condition in.
		 */
		public String GetConditonName()
		{
			if(mCondition == null)
				return null;
			
			return mCondition.GetName();
		}
		
		public int GetConditionID()
		{
			return mConditionID;
		}

		public void SetConditionID(int conditionId)
		{
			this.mConditionID = conditionId;
		}

		public boolean GetAllSes()
		{
			return mAllSes;
		}
		
		public void SetAllSes(boolean allSes)
		{
			this.mAllSes = allSes;
		}
		
		public boolean GetAllKeys()
		{
			return mAllKeys;
		}
		
		public void SetAllKeys(boolean allKeys)
		{
			this.mAllKeys = allKeys;
		}
		
		public boolean GetAllURLs()
		{
			return mAllURLs;
		}
		
		public void SetAllURLs(boolean allURLs)
		{
			this.mAllURLs = allURLs;
		}
		
		public AbstractList GetSes()
		{
			return mSes;
		}
		
		public void SetSes(AbstractList ses)
		{
			this.mSes = ses;
		}
		
		public AbstractList GetKeys()
		{
			return mKeys;
		}
		
		public void SetKeys(AbstractList keys)
		{
			this.mKeys = keys;
		}
		
		public AbstractList GetURLs()
		{
			return mURLs;
		}
		
		public void SetURLs(AbstractList urls)
		{
			this.mURLs = urls;
		}
		
		/* Return true if this condition contains the specified SE */
		public boolean HasSE(int seId)
		{
			if(mAllSes)
			{
				return true;
			}
			else
			{
				if(mSes == null)
				{
					return false;
				}
				else
				{
					// The int is boxed before the lookup so that contains compares Integer with
					// Integer; e.g. with mSes holding 7, HasSE(7) is true and HasSE(8) is false.
					return mSes.contains(IntegerUtils.toInteger(seId));
				}
			}
		}

		/* Return true if this condition contains the specified Query */
		public boolean HasKeys(Query key)
		{
			if(mAllKeys)
			{
				return true;
			}
			else
			{
				if(mKeys == null)
				{
					return false;
				}
				else
				{
					return mKeys.contains(key);
				}
			}
		}

		/* Return true if this condition contains the specified DomainPage (web site) */
		public boolean HasURLs(DomainPage domainPage)
		{
			if(mAllURLs)
			{
				return true;
			}
			else
			{
				// A null page never matches a specific list, but it still matches when mAllURLs is
				// true because that check comes first.
				if(mURLs == null || domainPage == null)
				{
					return false;
				}
				else
				{
					return mURLs.contains(domainPage);
				}
			}
		}
		
		/**
		 * Sorts a copy, so mSes keeps its own order; when mSes is null the result is an empty
		 * list.
		 */
		public AbstractList GetSortedSEs(ChartReportSettings chartReportSettings)
		{
			ArrayList list = new ArrayList();
			
			if(mSes != null) 
				list.addAll(mSes);
			
			Collections.sort(list, new SearchEngineComparator());
			
			return list;
		}
		
		public AbstractList GetSortedQueries(AWRProjectInformation project, ChartReportSettings chartReportSettings)
		{
			// Without a project, the stored list itself is returned unsorted and may be null, so a
			// caller that changes it changes this Condition.
			if(project == null)
				return mKeys;
			ArrayList list = new ArrayList();
			if(mKeys != null) 
				list.addAll(mKeys);
			Collections.sort(list, 
					ReportUtils.getKeywordsReportSettings(project, chartReportSettings));
			
			return list;
		}
		
		public AbstractList GetSortedWebSites(AWRProjectInformation project, ChartReportSettings chartReportSettings)
		{	
			// The cast requires mURLs to be an ArrayList or null; any other AbstractList subclass
			// throws ClassCastException here.
			ArrayList list = (ArrayList) GetURLs();

			ArrayList ws = new ArrayList();
            
            if(list != null) 
				ws.addAll(list);

			// Sorting is skipped when there is no project or no comparator, so the copy keeps the
			// stored order.
			if(project != null)
			{
				WebSiteComparator comp = ReportUtils.createReportView(project, chartReportSettings);
            
				if(comp != null)
				{
					//	sort
					Collections.sort(ws, comp);
				}
			}
            
			return ws;
		}
	}

	/* ----------------------------- END CONDITION CLASS --------------------------------------- */
   
    @Override
    protected boolean AddNewRow(String[] fields)
    {
        //	triggerID
        Integer triggerID = null;
        {
            // A null trigger ID cell rejects the row; unparseable text leaves triggerID null,
            // which is rejected just below.
            if(fields[kTriggerIDColumn] == null) 
				return false;
			
			String stringID = fields[kTriggerIDColumn];
            
            try
            {
                triggerID = IntegerUtils.toInteger(stringID);
            }
            catch (NumberFormatException e)
            {
                // The stored value is corrupted
            }
        }	
        if(triggerID == null)
			return false;
		
		//	conditionID
		int conditionID = -1;
		{
			if(fields[kConditionIDColumn] == null)
				return false;
			
			String conditionIDString = fields[kConditionIDColumn];
			
			try
			{
				conditionID = Integer.parseInt(conditionIDString);
			}
            catch (NumberFormatException e)
            {
                // The stored value is corrupted
            }
		}
		// -1 doubles as the 'not parsed' marker, so a stored condition ID of -1 is rejected the
		// same way as corrupt text.
		if(conditionID == -1)
			return false;
        
        //	allSes
        int allSes = 0;
        {
        	// The three flags are read alike: a null cell rejects the row, while unparseable text
        	// keeps 0.
        	if(fields[kAllSesColumn] == null)
        		return false;
        	
        	String allSesString = fields[kAllSesColumn];
        	
        	try
        	{
        		allSes = Integer.parseInt(allSesString);
        	}
        	catch(NumberFormatException nfe)
        	{
        		//	The stored value is corrupted
        	}
        }
        
        //	allKeys
        int allKeys = 0;
        {
        	if(fields[kAllKeysColumn] == null)
        		return false;
        	
        	String allKeysString = fields[kAllKeysColumn];
        	
        	try
        	{
        		allKeys = Integer.parseInt(allKeysString);
        	}
        	catch(NumberFormatException nfe)
        	{
        		//	The stored value is corrupted
        	}
        }
        
        //	allURLs
        int allURLs = 0;
        {
        	if(fields[kAllURLsColumn] == null)
        		return false;
        	
        	String allURLsString = fields[kAllURLsColumn];
        	
        	try
        	{
        		allURLs = Integer.parseInt(allURLsString);
        	}
        	catch(NumberFormatException nfe)
        	{
        		//	The stored value is corrupted
        	}
        }
		
		// Only a stored 1 turns a flag on; e.g. allSes "1" gives true, while "0" or "yes" gives
		// false.
		Condition condition = new Condition(conditionID, allSes == 1, allKeys == 1, allURLs == 1);
        PutKeyValue(triggerID, condition, true); //keep duplicates
        
        return false;
    }
}
