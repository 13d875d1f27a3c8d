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
	 * Compares two RankData objects by a CurrentRankReport column id (the digit HeaderRenderer
	 * pushes for report type 0; 7, the URL, is the first column).
	 *
	 * @return The comparison result, 0 for unknown columns.
	 */
	@Override
	public int compareDigit(Object first, Object second, int id)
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

		switch (id)
		{
		case CurrentRankReport.POS_COLUMN: return comparePosition(rd0, rd1);
		case CurrentRankReport.LPOS_COLUMN: return comparePrevPosition(rd0, rd1);
		case CurrentRankReport.CHANGES_COLUMN: return compareChange(rd0, rd1);
		case CurrentRankReport.PG_COLUMN: return comparePage(rd0, rd1);
		case CurrentRankReport.BEST_COLUMN: return compareBest(rd0, rd1);
		case CurrentRankReport.FILTER_RANK_COLUMN: return comparePageRank(rd0, rd1, 0);
		case CurrentRankReport.ALEXA_RANK_COLUMN: return comparePageRank(rd0, rd1, 1);
		case CurrentRankReport.URL_COLUMN: return compareUrl(rd0, rd1);
		case CurrentRankReport.SE_QUERY_COLUMN: return compareQuery(rd0, rd1);
		case CurrentRankReport.SE_LOCATION_COLUMN: return compareSearchEngine(rd0, rd1);
		case CurrentRankReport.KEYWORD_TAB_TITLE_COLUMN: return compareTitle(rd0, rd1);
		case CurrentRankReport.EVENT_DESCRIPTION_COLUMN: return compareDescription(rd0, rd1);
		case CurrentRankReport.MOZRANK_COLUMN: return comparePageRank(rd0, rd1, 2);
		case CurrentRankReport.DOMAIN_MOZRANK_COLUMN: return comparePageRank(rd0, rd1, 3);
		}
		// The competition column (10) and unknown ids compare as equal, leaving the order to the
		// next criterion.
		return 0;
	}

	/**
	 * Positions gained since the previous check; a missing rank counts as NOT_RANKED (below every
	 * real position).
	 */
	public static int getChange(RankData rank)
	{
		int position = rank.GetPosition() < 0 ? NOT_RANKED : rank.GetPosition();
		int previous = rank.GetPrevPosition() < 0 ? NOT_RANKED : rank.GetPrevPosition();
		return previous - position;
	}

	/** Stand-in position of an unranked row when computing changes. */
	public static final int NOT_RANKED = 1000;

	protected int compareChange(RankData first, RankData second)
	{
		return Integer.compare(getChange(first), getChange(second));
	}

	protected int compareSearchEngine(RankData first, RankData second)
	{
		return getSeComparator().compare(Integer.toString(first.GetSEId()), Integer.toString(second.GetSEId()));
	}
}
