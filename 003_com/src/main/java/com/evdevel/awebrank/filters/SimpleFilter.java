/*
 * Holds one filter condition as a criteria code, an operation code and a numeric value, using the
 * codes defined in FilterRegistry. Each Matches method serves a different kind of row data and
 * picks a ReportUtils check by criteria. Criteria a method does not handle return false. Copies
 * get id -1, and equals then compares criteria, operation, value and any names present, but not
 * ids.
 */
package com.evdevel.awebrank.filters;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.competition.table.PositionChange;
import com.evdevel.awebrank.ui.reports.topsites.CellData;
import com.evdevel.util.LocalizedStrings;

import java.util.ResourceBundle;

public class SimpleFilter extends Filter
{
	/**
	 * Criteria code, operation code and threshold. The threshold is read only by the numeric
	 * operations.
	 */
	private int mCriteria;
	private int mOperation;
	private int mValue;
	
	@Override
	public Filter Copy(String forName)
	{
		// Id -1 marks the copy as unregistered. equals ignores ids whenever either side has -1.
		return new SimpleFilter(-1, mCriteria, mOperation, mValue, forName);
	}

	@Override
	public boolean MatchesRankData(OverviewRankData orData)
	{
		// Criteria codes outside 0 to 7 reach the final false.
		switch (mCriteria)
		{
		case FilterRegistry.CRITERIA_POSITION:
			return ReportUtils.matchesPositionShift(this, orData);

		case FilterRegistry.CRITERIA_LAST_POSITION:
			return ReportUtils.matchesPrevPosition(this, orData);

		case FilterRegistry.CRITERIA_CHANGES:
			return ReportUtils.matchesPositionChange(this, orData);

		case FilterRegistry.CRITERIA_PAGE:
			return ReportUtils.matchesPage(this, orData);

		case FilterRegistry.CRITERIA_BEST:
			// Best, Google rank and Alexa rank read RankData fields, so other OverviewRankData
			// passes these three criteria.
			if (!(orData instanceof RankData))
			{
				// Data that is not a RankData always matches
				return true;
			}
			return ReportUtils.matchesBest(this, (RankData)orData);

		case FilterRegistry.CRITERIA_GOOGLE_RANK:
			if (!(orData instanceof RankData))
			{
				return true;
			}
			return ReportUtils.matchesPageRank(this, ((RankData)orData).GetGooglePageRank());

		case FilterRegistry.CRITERIA_ALEXA_RANK:
			if (!(orData instanceof RankData))
			{
				return true;
			}
			return ReportUtils.matchesPageRank(this, ((RankData)orData).GetAlexaPageRank());
			
		case FilterRegistry.CRITERIA_KEYWORDS_TITLE:
			return ReportUtils.matchesPriority(this, orData);
		}
		return false;
	}
	
	@Override
	public boolean MatchesCellData(CellData cellData)
	{
		// Only position, last position, changes and the two page-rank criteria apply to cell data.
		// Page, best and keywords-title fall through to false.
		switch (mCriteria)
		{
		case FilterRegistry.CRITERIA_POSITION:
			return ReportUtils.evaluatePositionShift(
					GetOperation(), GetValue(), cellData.mPosition, cellData.mPrevPosition);

		case FilterRegistry.CRITERIA_LAST_POSITION:
			return ReportUtils.evaluatePrevPosition(
					GetOperation(), GetValue(), cellData.mPrevPosition);

		case FilterRegistry.CRITERIA_CHANGES:
			return ReportUtils.evaluatePositionChange(
					GetOperation(), GetValue(), cellData.mPosition, cellData.mPrevPosition);
			
		case FilterRegistry.CRITERIA_GOOGLE_RANK:
			return ReportUtils.matchesPageRank(this, cellData.GetGooglePageRank());

		case FilterRegistry.CRITERIA_ALEXA_RANK:
			return ReportUtils.matchesPageRank(this, cellData.GetAlexaPageRank());

		}
		return false;
	}	
	
	@Override
	public boolean MatchesCompetitionCellData(PositionChange cellData)
	{
		switch (mCriteria)
		{
		case FilterRegistry.CRITERIA_POSITION:
			// A missing rank becomes -1 before evaluation. Any criteria other than position does
			// not match.
			return ReportUtils.evaluatePositionChange(
					GetOperation(), GetValue(),
					cellData.getCurrentRank() == null ? -1 : cellData.getCurrentRank().intValue(),
					cellData.getPreviousRank() == null ? -1 : cellData.getPreviousRank().intValue());

		default:
			return false;
		}
	}	
	
	@Override
	public boolean ContainsFilter(int filter)
	{
		// A simple filter contains only itself.
		if (GetID() == filter)
		{
			return true;
		}
		return false;
	}

	/**
	 * Criteria, operation and value stay 0, which means position, up, 0.
	 */
	public SimpleFilter(int id, String name)
	{
		super(id, name);
	}
	public SimpleFilter(int id, 
			int criteria, int operation, int value, String name)
	{
		super(id, name);		
		mCriteria = criteria;
		mOperation = operation;
		mValue = value;
	}
	/**
	 * Changes the condition in place. Equality with other filters changes with it, while hashCode
	 * stays constant.
	 */
	public void SetProperties(int criteria, int operation, int value)
	{
		mCriteria = criteria;
		mOperation = operation;
		mValue = value;
	}
	
	public int GetCriteria()
	{
		return mCriteria;
	}
	public int GetOperation()
	{
		return mOperation;
	}
	public int GetValue()
	{
		return mValue;
	}

	/**
	 * A constant hash stays consistent with equals, which can treat filters with different ids or
	 * names as equal. Every instance therefore falls into the same hash bucket.
	 */
	@Override
	public int hashCode()
	{
		// TODO optimize
		return 0;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof SimpleFilter))
		{
			return false;
		}
		SimpleFilter f = (SimpleFilter)obj;

		// Ids count only when both differ from -1, and names only when both are non-null. For
		// example, a copy made with a null name equals its source if criteria, operation and value
		// match.
		if (mID != -1 && f.GetID() != -1)
		{
			if (mID != f.GetID())
			{
				return false;
			}
		}
		if (mName != null && f.GetName() != null)
		{
			if (!mName.equals(f.GetName()))
			{
				return false;
			}
		}
		if (mCriteria != f.GetCriteria())
		{
			return false;
		}
		if (mOperation != f.GetOperation())
		{
			return false;
		}
		if (mValue != f.GetValue())
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// For example, name Top 5 with position, less-or-equal and value 5 gives Top 5[ followed
		// by the localized criteria, a space, the localized operation, a space, 5 and ]. A
		// nameless filter starts with [.
		if (mName != null && mName.length() > 0)
		{
			sb.append(mName);
		}
		ResourceBundle rs = Application.getResourceBundle();
		sb.append("[");
		sb.append(LocalizedStrings.getString(rs, FilterRegistry.getCriteriaKey(mCriteria)));
		sb.append(" ");
		sb.append(LocalizedStrings.getString(rs, FilterRegistry.getOperationKey(mOperation)));
		if (FilterRegistry.isNumericOperation(mOperation))
		{
			sb.append(" ");
			sb.append(Integer.toString(mValue));
		}
		sb.append("]");
		
		return sb.toString();
	}
}
