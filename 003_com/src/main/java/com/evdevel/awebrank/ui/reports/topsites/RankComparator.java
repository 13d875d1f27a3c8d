/*
 * Gives RadixComparator the per-column comparison for sorting CellData rows. Columns 1, 2, 5 and 6
 * compare rank index 0, 1, 2 and 3 through comparePageRank, column 3 compares positions and column
 * 4 compares URLs as strings. Any other column compares equal. Null cells sort before non-null
 * ones.
 */
package com.evdevel.awebrank.ui.reports.topsites;

import com.evdevel.awebrank.db.AlexaRank;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.db.MozRank;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.util.RadixComparator;

public class RankComparator extends RadixComparator
{
	RankComparator(int available_column, int order, int default_order, int default_ordered_by)
	{
		super(available_column, order, default_order, default_ordered_by);
	}

	@Override
	public int compareDigit(Object obj1, Object obj2, int column)
	{
		CellData column1 = (CellData) obj1;
		CellData column2 = (CellData) obj2;
		int result = 0;
		if (column1 == column2)
			return 0;

		if (column1 == null)
			return -1;

		if (column2 == null)
			return 1;

		switch (column)
		{
			case 1:
				result = comparePageRank(column1, column2, 0);
				break;

			case 2:
				result = comparePageRank(column1, column2, 1);
				break;
				
			case 3:
				// Positions are small, non-negative indexes, so plain subtraction gives the sign.
				result = column1.mPosition - column2.mPosition;
				break;

			case 4:
				// A null URL on the first cell throws NullPointerException here.
				result = column1.mURL.compareTo(column2.mURL);
				break;
				
			case 5:
				result = comparePageRank(column1, column2, 2);
				break;

			case 6:
				result = comparePageRank(column1, column2, 3);
				break;
		}

		return result;
	}

	/**
	 * Two ranks are compared only when both are present and of the same class; otherwise the
	 * result is 0. GoogleRank and MozRank sort higher first, and AlexaRank sorts lower first.
	 * Example: GoogleRank 7 against 3 gives 3 - 7 = -4, so 7 comes first; AlexaRank 100 against
	 * 2000 gives 100 - 2000 = -1900, so 100 comes first.
	 */
	public int comparePageRank(CellData column1, CellData column2, int prIndex)
		{
		
			PageRank pg1 = column1.GetPageRank(prIndex );
			PageRank pg2 = column2.GetPageRank(prIndex);

			if (pg1 != null && pg1 instanceof GoogleRank && pg2 != null && pg2 instanceof GoogleRank)
			{
				int pr1 = ((GoogleRank)pg1).GetPageRank();
				int pr2 = ((GoogleRank)pg2).GetPageRank();
				
				// Negative values mark an unknown rank; returning an extreme value pushes it to
				// the end, and when both are negative the two compare as equal.
				if (pr1 < 0 && pr2 < 0)
					return 0;
				if (pr2 < 0)
					return Integer.MIN_VALUE;
				if (pr1 < 0)
					return Integer.MAX_VALUE;
				

				return pr2 - pr1;
			}
			
			else if (pg1 != null && pg1 instanceof AlexaRank &&  pg2 != null && pg2 instanceof AlexaRank)
			{
				int pr1 = ((AlexaRank)pg1).GetPageRank();
				int pr2 = ((AlexaRank)pg2).GetPageRank();
				// Negative AlexaRank values are unknown and get the same extreme values, which
				// puts them after every known rank.
				if (pr1 < 0 && pr2 < 0)
					return 0;
				
				if (pr1 < 0)
					return Integer.MAX_VALUE;
				if (pr2 < 0)
					return Integer.MIN_VALUE;
				

				return pr1 - pr2;
			}
			
			else if (pg1 != null && pg1 instanceof MozRank &&  pg2 != null && pg2 instanceof MozRank)
			{
				float pr1 = ((MozRank)pg1).GetPageRank();
				float pr2 = ((MozRank)pg2).GetPageRank();
				if (pr1 < 0 && pr2 < 0)
					return 0;
				
				if (pr2 < 0)
					return Integer.MIN_VALUE;
				if (pr1 < 0)
					return Integer.MAX_VALUE;
				

				// The float values are compared directly, so higher Moz rank sorts first.
				return Float.compare(pr2, pr1);
			}
			
			else
				return 0;
						
		}
	
	
	
}
