package com.evdevel.awebrank.ui.reports.serank;

import com.evdevel.awebrank.db.RankComparator;
import com.evdevel.awebrank.db.RankData;

public class RankDataComparator extends RankComparator
{
	public RankDataComparator(int urlRanks, int viewRanks, int isRanks,
			int hasNulls)
	{
		super(urlRanks, viewRanks, isRanks, hasNulls);
	}

	@Override
	public int compareColumn(Object o1, Object o2, int colNo)
	{
		RankData rankdata1 = (RankData) o1;
		RankData rankdata2 = (RankData) o2;

		// same object (or both null): equal
		if (rankdata1 == rankdata2)
			return 0;

		// a null entry sorts before a non-null one
		if (rankdata1 == null)
			return -1;
		if (rankdata2 == null)
			return 1;

		switch (colNo)
		{
			case 0:
				return compareByUrl(rankdata1, rankdata2);
			case 1:
				return compareBySearchEngine(rankdata1, rankdata2);
			case 3:
				return compareByRank(rankdata1, rankdata2);
			case 4:
				return compareByPreviousRank(rankdata1, rankdata2);
			case 5:
				return compareByRankChange(rankdata1, rankdata2);
			case 6:
				return compareByBestRank(rankdata1, rankdata2);

			// Columns not listed here, including 2, compare as equal and keep their current order.
			default:
				return 0;
		}
	}
}
