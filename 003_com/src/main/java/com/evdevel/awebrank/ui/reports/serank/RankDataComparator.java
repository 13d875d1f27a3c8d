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

	/**
	 * Rows of the search engine rank report are listed by search engine, so the title column
	 * orders them by engine (see RankComparator.compareQuery) while the comparator is active.
	 */
	public void setActive(boolean active)
	{
		setSortBySeId(active);
	}

	/** The sort state to store (what the constructor takes back as its first argument). */
	public int getSortKey()
	{
		return getState();
	}

	/** The search engine comparator that orders the engine column. */
	public com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator getResultData()
	{
		return getSeComparator();
	}

	/**
	 * Compares two RankData objects by a SERankReport column id (the digit HeaderRenderer pushes
	 * for report type 2; 6, the search engine, is the first column).
	 */
	@Override
	public int compareDigit(Object o1, Object o2, int colNo)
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
			case SERankReport.POSITION_COLUMN:
				return comparePosition(rankdata1, rankdata2);
			case SERankReport.LAST_POSITION_COLUMN:
				return comparePrevPosition(rankdata1, rankdata2);
			case SERankReport.CHANGES_COLUMN:
				return compareChange(rankdata1, rankdata2);
			case SERankReport.PAGE_COLUMN:
				return comparePage(rankdata1, rankdata2);
			case SERankReport.BEST_COLUMN:
				return compareBest(rankdata1, rankdata2);
			case SERankReport.URL_COLUMN:
				return compareUrl(rankdata1, rankdata2);
			case SERankReport.SE_COLUMN:
				return compareSearchEngine(rankdata1, rankdata2);
			case SERankReport.KW_TAB_TITLE_COLUMN:
				return compareTitle(rankdata1, rankdata2);
			case SERankReport.EVENT_DESCRIPTION_COLUMN:
				return compareDescription(rankdata1, rankdata2);

			// Title (7), competition (8) and unknown ids compare as equal and keep their order.
			default:
				return 0;
		}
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
