package com.evdevel.awebrank.ui.reports.keywords;

import com.evdevel.awebrank.db.RankComparator;
import com.evdevel.awebrank.db.RankData;

/**
 * Orders RankData rows by a report column, sorting nulls before non-null rows.
 */
public class KeywordRankComparator extends RankComparator
{

	public KeywordRankComparator(int crtColumn, int crtDirection, int startDate, int endDate)
	{
		super(crtColumn, crtDirection, startDate, endDate);
	}

	/**
	 * Each digit is a KeywordRankReport column id (what HeaderRenderer.toColumnId pushes for report
	 * type 1; 6 is the keyword column shown first).
	 */
	@Override
	public int compareDigit(Object o1, Object o2, int column)
	{
		RankData rank1 = (RankData) o1;
		RankData rank2 = (RankData) o2;

		if (rank1 == rank2)
		{
			return 0;
		}

		if (rank1 == null)
		{
			return -1;
		}

		if (rank2 == null)
		{
			return 1;
		}

		switch (column)
		{
			case KeywordRankReport.POS_COLUMN:
				return comparePosition(rank1, rank2);
			case KeywordRankReport.LAST_POS_COLUMN:
				return comparePrevPosition(rank1, rank2);
			case KeywordRankReport.CHANGES_COLUMN:
				return compareChange(rank1, rank2);
			case KeywordRankReport.PAGE_COLUMN:
				return comparePage(rank1, rank2);
			case KeywordRankReport.BEST_COLUMN:
				return compareBest(rank1, rank2);
			case KeywordRankReport.URL_COLUMN:
				return compareUrl(rank1, rank2);
			case KeywordRankReport.QUERY_TITLE_COLUMN:
				return compareQuery(rank1, rank2);
			case KeywordRankReport.SE_COLUMN:
				return getSeComparator().compare(Integer.toString(rank1.GetSEId()), Integer.toString(rank2.GetSEId()));
			case KeywordRankReport.CUSTOM_TITLE_COLUMN:
				// The cell renderer shows the keyword priority in this column.
				return comparePriority(rank1, rank2);
			case KeywordRankReport.TAB_TITLE_COLUMN:
				return compareTitle(rank1, rank2);
			case KeywordRankReport.DESCRIPTION_COLUMN:
				return compareDescription(rank1, rank2);
			default:
				// The competition column (8) and unknown ids compare as equal, leaving the order to
				// the next digit.
				return 0;
		}
	}

	/**
	 * Positions gained between the previous and the current check; a missing rank counts as
	 * NOT_RANKED (below every real position).
	 */
	public static int getChange(RankData rank)
	{
		int position = rank.GetPosition() < 0 ? NOT_RANKED : rank.GetPosition();
		int previous = rank.GetPrevPosition() < 0 ? NOT_RANKED : rank.GetPrevPosition();
		return previous - position;
	}

	/** Stand-in position of an unranked keyword when computing changes. */
	public static final int NOT_RANKED = 1000;

	protected int compareChange(RankData rank1, RankData rank2)
	{
		return Integer.compare(getChange(rank1), getChange(rank2));
	}
}
