/*
 * Orders DomainPage rows either by page name or by page rank, with the sort direction passed in on
 * each call; the constructor defaults to page name, ascending. If either argument is not a
 * DomainPage, the pair compares as equal.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.sorting.ColumnComparator;

public class DomainPageComparator extends ColumnComparator {
	
	public static final int SORT_PAGE = 0;
	public static final int SORT_PAGERANK_ONLY = 1;
	
	public DomainPageComparator() {
		setSortColumn(SORT_PAGE);
		setAscending(true);
	}

	@Override
	protected int compareByColumn(Object first, Object second,
			int column, boolean ascending) {
		if (!(first instanceof DomainPage)) {
			return 0;
		}
		if (!(second instanceof DomainPage)) {
			return 0;
		}
		
		return comparePages((DomainPage) first, (DomainPage) second, column, ascending);
	}
	
	private int comparePages(DomainPage first, DomainPage second, int column, boolean ascending) {
		// mul reverses results for descending order. The -1 and +1 outcomes below and the
		// page-name tie-break are not multiplied, so they do not change with direction.
		int mul = ascending ? 1 : -1;
		switch (column) {
		case SORT_PAGE:
			return first.GetPage().compareToIgnoreCase(second.GetPage()) * mul;
		case SORT_PAGERANK_ONLY:
			{
				GoogleRank gr1 = first.GetGooglePageRank();
				GoogleRank gr2 = second.GetGooglePageRank();
				
				int compare = 0;
				
				if ((gr1 == null || gr1.GetPageRank() < 0) && (gr2 != null && gr2.GetPageRank()>=0))
					compare = -1;
				else if ((gr1 != null && gr1.GetPageRank()>=0) && (gr2 == null || gr2.GetPageRank()< -1))
					compare = +1;
				else if (gr1 == gr2)
					compare = 0;
				else if (gr1 == null || gr2 == null)
					compare = 0;
				else
					compare = (gr1.GetPageRank() - gr2.GetPageRank()) * mul;
				
				// Ties fall back to a case-insensitive page-name comparison. Example: ranks 5 and
				// 3 give 2 when ascending and -2 when descending.
				if (compare == 0) {
					compare = first.GetPage().compareToIgnoreCase(second.GetPage());
				}
				return compare;
			}
		}
		
		return 0;
	}
	
}
