/*
 * Reads trigger condition rows into Condition objects stored under their trigger id. Each row
 * gives a trigger id, a condition id and three flags that choose whether the search engine,
 * keyword and URL scopes cover everything. The filter and the scope lists are attached to a
 * Condition later through its setters. The Has methods test membership using the all flags first.
 * The GetSorted methods return sorted copies of the lists for reports.
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.DomainComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.resultset.HashtableResultSet;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;

public class TriggerConditionsResultSet extends HashtableResultSet {
	public static final long serialVersionUID = 1111111L;

	private static final int kTriggerIDColumn = 0;
    private static final int kConditionIDColumn = 1;
    private static final int kAllSesColumn = 2;
    private static final int kAllKeysColumn = 3;
    private static final int kAllURLsColumn = 4;

    private static final boolean hashValue = true;
    
	public TriggerConditionsResultSet() {
		super(new int[] {kTriggerIDColumn,-1,kConditionIDColumn}, hashValue, false);
		
	}

	protected boolean AddNewRow(String[] pRow) {
		/*TriggerID*/
		Integer lTriggerID = null;
		// A null or non-numeric trigger id skips the row.
		if(pRow[kTriggerIDColumn] == null)return false;
		String lTriggerIDString = pRow[kTriggerIDColumn];
		try {
			lTriggerID = Integer.valueOf(lTriggerIDString);
		} catch (NumberFormatException e) {
		}
		if(lTriggerID == null) return false;
		
		/*ConditionID*/
		Integer lConditionID = null;
		if(pRow[kConditionIDColumn] == null)return false;
		String lConditionIDString = pRow[kConditionIDColumn];
		// The condition id falls back to -1 when it cannot be parsed. Because -1 skips the row, a
		// stored condition id of -1 is rejected as well.
		int lID =-1;
		try{
			lID = Integer.parseInt(lConditionIDString);
		}catch (NumberFormatException e) {
		
		}
		lConditionID = lID;
		if(lConditionID == -1) return false;
		
		/*All searchengines*/
		Integer lAll_SesC = null;
		if(pRow[kAllSesColumn] == null)return false;
		String lAll_SesString = pRow[kAllSesColumn];
		// Unlike the ids, a non-numeric flag does not skip the row. It stays 0 and reads as false;
		// only a null flag column skips.
		int lAll_SesI =0;
		try{
			lAll_SesI = Integer.parseInt(lAll_SesString);
		}catch (NumberFormatException e) {
		
		}
		lAll_SesC = lAll_SesI;
			
		Integer lAll_KeysC = null;
		if(pRow[kAllKeysColumn] == null)return false;
		String lAll_KeysString = pRow[kAllKeysColumn];
		int lAll_KeysI =0;
		try{
			lAll_KeysI = Integer.parseInt(lAll_KeysString);
		}catch (NumberFormatException e) {
		}
		lAll_KeysC = lAll_KeysI;
		
		
		 Integer lAll_URLsC = null;
		if(pRow[kAllURLsColumn] == null)return false;
		String lAll_URLsString = pRow[kAllURLsColumn];
		int lAll_URLsI =0;
		try{
			lAll_URLsI = Integer.parseInt(lAll_URLsString);
		}catch (NumberFormatException e) {
		
		}
		lAll_URLsC = lAll_URLsI;

		// Each flag becomes true only when it is exactly 1, so a stored 2 gives false.
		Condition lCondition = new Condition( lConditionID, (lAll_SesC == 1), (lAll_KeysC == 1), (lAll_URLsC == 1));
		PutKeyValue(lTriggerID, lCondition, hashValue);
		
		return false;
	}

	/*A trigger condition with its search engine, keyword and URL scopes*/
public static class Condition implements Serializable{

	public static final long serialVersionUID = 1111111L;

	private int mConditionID;
	/**
	 * These true defaults are always overwritten by the single constructor.
	 */
	private boolean mAllSes = true;
	private boolean mAllKeys = true;
	private boolean mAllURLs = true;
	
	/**
	 * Stays null until SetCondition is called, and GetConditonName returns null in that state.
	 */
	private Filter mCondition;
	private AbstractList mSes;
	private AbstractList mKeys;
	private AbstractList mURLs;
	
	public Condition(int pConditionID,boolean pAllSes,boolean pAllKeys,boolean pAllURLs)
	{
		mConditionID = pConditionID;
		mAllSes = pAllSes;
		mAllKeys = pAllKeys;
		mAllURLs = pAllURLs;
	}
	
	public void SetCondition(Filter pFilter)
	{
		mCondition = pFilter;
	}

	public Filter GetCondition()
	{
		return mCondition;
	}
	
	public String GetConditonName()
	{
		if (mCondition == null) {
			return null;
		}		
		return mCondition.GetName();
	}



	public int GetConditionID()
	{
		return mConditionID;
	}

	public void SetConditionID(int pID)
	{
		mConditionID = pID;
	}
	

	public boolean GetAllSes()
	{
		return mAllSes;
	}
	
	public void SetAllSes(boolean pNewValue)
	{
		mAllSes = pNewValue;
	}
	
	public boolean GetAllKeys()
	{
		return mAllKeys;
	}
	
	public void SetAllKeys(boolean pNewValue)
	{
		mAllKeys = pNewValue;
	}
	
	public boolean GetAllURLs()
	{
		return mAllURLs;
	}
	
	public void SetAllURLs(boolean pNewValue)
	{
		mAllURLs = pNewValue;
	}
	
	
	public AbstractList GetSes()
	{
		return mSes;
	}
	
	public void SetSes(AbstractList pSes)
	{
		mSes = pSes;
	}
	
	public AbstractList GetKeys()
	{
		return mKeys;
	}
	
	public void SetKeys(AbstractList pKeys)
	{
		mKeys = pKeys;
	}
	
	
	public AbstractList GetURLs()
	{
		return mURLs;
	}
	
	public void SetURLs(AbstractList pURLs)
	{
		mURLs = pURLs;
	}
	
	/**
	 * An all-search-engines scope accepts any id. Otherwise a null list accepts none. The id is
	 * boxed to Integer before lookup, so the list must hold Integer values for a match.
	 */
	public boolean HasSE(int pSEID)
	{
		if(mAllSes) return true;
		if(mSes == null) return false;
		return mSes.contains(pSEID);
	}
	
	public boolean HasKeys(Query pKey)
	{
		if(mAllKeys) return true;
		if(mKeys == null) return false;
		return mKeys.contains(pKey);
	}
	
	/**
	 * A null URL is rejected only when the scope is limited; with mAllURLs set it still passes.
	 */
	public boolean HasURLs(DomainPage pURL)
	{
		if(mAllURLs) return true;
		if(mURLs == null || pURL == null) return false;
		return mURLs.contains(pURL);
	}
	
	/*Operations with sorted Collections*/
	public AbstractList GetSortedSEs(TriggerReportTemplate pTemplate)
	{
		// Sorts a new list, so the order of mSes is never changed by this call.
		ArrayList mVector = new ArrayList();
		if(mSes != null)mVector.addAll(mSes);			
		Collections.sort(mVector, new SearchEngineComparator());
		return mVector;
	}
	
	public AbstractList GetSortedQueries(AWRProjectInformation pProjectInfo,TriggerReportTemplate pTemplate)
	{
		// Without project info, the stored list itself is returned unsorted, not a copy, so
		// changes made through it affect this condition.
		if(pProjectInfo == null) return mKeys;
		ArrayList mVector = new ArrayList();
		if(mKeys != null)mVector.addAll(mKeys);
		Collections.sort(mVector, ReportUtils.createKeywordsSettings(pProjectInfo, pTemplate));
		return mVector;
	}
	
	
	public AbstractList GetSortedWebSites(AWRProjectInformation pProjectInfo,TriggerReportTemplate pTemplate)
	{
		// The cast needs the URL list to be an ArrayList or null. The copy is sorted only when
		// both project info and a comparator exist; otherwise it keeps the stored order.
		ArrayList lURLs = (ArrayList) GetURLs();
		ArrayList mVector = new ArrayList();
		DomainComparator lListComparator = null;		

		if(lURLs != null)mVector.addAll(lURLs);	
		if(pProjectInfo != null){
			if((lListComparator = ReportUtils.createReportView(pProjectInfo ,pTemplate))!= null)Collections.sort(mVector,lListComparator);
		}
		return mVector;
	}
	

	
	
}





}
