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

	@Override
	public int compareColumn(Object o1, Object o2, int column)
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

		// Columns 2, 7, 8 and any other unlisted index compare as equal, so sorting on them leaves
		// the order to the caller.
		switch (column)
		{
			case 0:
				return compareKeyword(rank1, rank2);
			case 1:
				return compareStatus(rank1, rank2);
			case 3:
				return compareStartRank(rank1, rank2);
			case 4:
				return compareEndRank(rank1, rank2);
			case 5:
				return compareStartUrl(rank1, rank2);
			case 6:
				return compareEndUrl(rank1, rank2);
			case 9:
				return compareChange(rank1, rank2);
			default:
				return 0;
		}
	}
}
