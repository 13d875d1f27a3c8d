package com.evdevel.awebrank.ui.reports.currentrank;

import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.RankComparator;

/**
 * Compares RankData objects by a selected column.
 */
public class RankDataComparator extends RankComparator
{
	/**
	 * Create a new RankDataComparator.
	 */
	public RankDataComparator()
	{
		super();
	}
	
	/**
	 * Create a new RankDataComparator.
	 * @param firstCriteria The first criteria.
	 * @param secondCriteria The second criteria.
	 * @param thirdCriteria The third criteria.
	 * @param fourthCriteria The fourth criteria.
	 */
	public RankDataComparator(int firstCriteria, int secondCriteria, int thirdCriteria, int fourthCriteria)
	{
		super(firstCriteria, secondCriteria, thirdCriteria, fourthCriteria);
	}
	
	/**
	 * Compares two RankData objects by the given column.
	 * 
	 * @param first The first RankData.
	 * @param second The second RankData.
	 * @param id The column to compare by.
	 * @return The comparison result, 0 for unknown columns.
	 */
	@Override
	public int compareByField(Object first, Object second, int id)
	{
		RankData rd0 = (RankData) first;
		RankData rd1 = (RankData) second;
					
		// Identical references, including two nulls, are equal; null sorts before any RankData.
		if (rd0 == rd1) 
			return 0;
		if (rd0 == null) 
			return -1;
		if (rd1 == null) 
			return 1;
		
		// Column ids not listed here compare as equal, so sorting by them leaves the order to the
		// other criteria.
		switch (id)
		{
		case 0: return compareKeywords(rd0, rd1);
		case 1: return compareSearchEngines(rd0, rd1);
		case 3: return compareURLs(rd0, rd1);
		case 4: return comparePositions(rd0, rd1);
		case 5: return compareEngineRanks(rd0, rd1, 0);
		case 6: return compareEngineRanks(rd0, rd1, 1);
		case 7: return compareDates(rd0, rd1);
		case 11: return compareTitles(rd0, rd1);
		case 12: return compareChanges(rd0, rd1);
		case 13: return compareEngineRanks(rd0, rd1, 2);
		case 14: return compareEngineRanks(rd0, rd1, 3);
		}
		return 0;
	}
}
