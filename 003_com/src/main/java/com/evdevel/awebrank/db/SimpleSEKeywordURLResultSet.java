/*
 * Parses rows of four integer columns (row id, search engine id, keyword id, URL id) into
 * ProjectStorage.SEKeywordURL values keyed by the row id. Rows can optionally be limited to search
 * engine and keyword ids found in two given sets.
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.resultset.IntPriKeyHashtableResultSet;
import com.evdevel.util.IntHashSet;

public class SimpleSEKeywordURLResultSet extends IntPriKeyHashtableResultSet {
	public static final long serialVersionUID = 1111111L;

	private static final int kDefaultIDColumnIndex = 0;
	private static final int kDefaultSEIDColumnIndex = 1;
	private static final int kDefaultKeywordIDColumnIndex = 2;
	private static final int kDefaultURLIDColumnIndex = 3;
	
	private IntHashSet mKeys, mSes;


	public SimpleSEKeywordURLResultSet()
	{
		
	}

	/**
	 * Either set may be null, and then that column is not filtered at all.
	 */
	public SimpleSEKeywordURLResultSet(IntHashSet pKeys, IntHashSet pSes)
	{
		mKeys = pKeys;
		mSes = pSes;
	}
	/**
	 * A row is skipped when any column is not a number, or when its search engine or keyword id is
	 * outside a non-null set. Kept rows are stored with the row id as key. The method returns
	 * false in both cases.
	 */
	protected boolean AddNewRow(String[] pRow)
	{

		int lID = -1;
		try{
			lID = Integer.parseInt(pRow[kDefaultIDColumnIndex]);
		}catch (NumberFormatException e) {
			return false;
		}

		
		int lSEID =-1;
		try{
			lSEID = Integer.parseInt(pRow[kDefaultSEIDColumnIndex]);
		
			// This check comes after the parse, so a malformed id is rejected by the catch block
			// before any set lookup.
			if(mSes != null && !mSes.contains(lSEID)) return false;
		}catch (NumberFormatException e) {
			return false;
		}
		
		int lKeywordID = -1;
		try{
			lKeywordID = Integer.parseInt(pRow[kDefaultKeywordIDColumnIndex]);
		
		
			if(mKeys != null && !mKeys.contains(lKeywordID)) return false;
		}catch (NumberFormatException e) {
			return false;
		}
		
		int lURLID = -1;
		try{
			lURLID = Integer.parseInt(pRow[kDefaultURLIDColumnIndex], 10);
		}catch (NumberFormatException e) {
			return false;
		}
		
		
		
		ProjectStorage.SEKeywordURL lSEKeywordURL = new ProjectStorage.SEKeywordURL(lID, lSEID, lKeywordID, lURLID);

		this.PutKeyValue(lID, lSEKeywordURL);
		
		return false;
	}
}
