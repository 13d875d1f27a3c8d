/*
 * Compares DomainValue rows by index, domain name, page rank or colour, chosen by a numeric sort
 * key, with a direction flag. The key starts at -1, which matches no case, so every pair compares
 * as equal until setSortKey is called. Null arguments compare as equal, and any other argument
 * that is not a DomainValue fails the cast.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.GoogleRank;

import java.util.Comparator;

public class DomainValueComparator implements Comparator {
	/**
	 * Always +1 or -1, and multiplied into each result.
	 */
	private int sortAscending = 1;
	private int sortKey = -1;
	private int previousSortKey = -1;

	private static final int SORT_INDEX = 0;
	private static final int SORT_DOMAIN = 1;
	private static final int SORT_PAGERANK = 3;
	private static final int SORT_COLOR = 4;

	public void setAscending(boolean val) {
		if (val) {
			this.sortAscending = 1;
		} else {
			this.sortAscending = -1;
		}
	}
	
	public boolean isAscending()
	{
		if (this.sortAscending == 1)
			return true;
		else
			return false;
	}

	public void setSortKey(int val) {
		// Remembers the key that was in force before this call. Calling setSortKey twice with the
		// same key leaves both values equal.
		this.previousSortKey = this.sortKey;
		this.sortKey = val;
	}
	
	public int getSortKey() { return this.sortKey; }

	public int getPreviousSortKey() { return this.previousSortKey; }

	public int compare(Object o1, Object o2) {
		int retVal = 0;
		int grval1;
		int grval2;
		int c1;
		int c2;

		if (o1 == null || o2 == null)
			return 0;

		DomainValue d1 = (DomainValue) o1;
		DomainValue d2 = (DomainValue) o2;

		switch (this.sortKey) {
		case SORT_INDEX:
			grval1 = d1.GetIndex();
			grval2 = d2.GetIndex();
			if (grval1 < grval2)
				retVal = -1 * sortAscending;
			else if (grval1 == grval2)
				retVal = 0;
			else
				retVal = 1 * sortAscending;
			break;

		case SORT_DOMAIN:
			retVal = d1.GetDomain().compareToIgnoreCase(d2.GetDomain())
					* sortAscending;
			break;

		// Here sortAscending multiplies the whole result, including the missing-rank cases and the
		// domain tie-break. So when descending, a domain without a known rank sorts after a ranked
		// one.
		case SORT_PAGERANK:
			int GoogleRankdifference = 0;
			GoogleRank gr1 = d1.GetGooglePageRank();
			GoogleRank gr2 = d2.GetGooglePageRank();
			
			// a missing or negative page rank sorts before a known one
			if ((gr1 == null || gr1.GetPageRank() < 0) && (gr2 != null && gr2.GetPageRank()>=0))
				GoogleRankdifference = -1;
			else if ((gr1 != null && gr1.GetPageRank()>=0) && (gr2 == null || gr2.GetPageRank()< -1))
				GoogleRankdifference = +1;
			else if (gr1 == gr2)
				GoogleRankdifference = 0;
			else if (gr1 == null || gr2 == null)
				GoogleRankdifference = 0;
			else
				GoogleRankdifference = gr1.GetPageRank() - gr2.GetPageRank();
			
			if (GoogleRankdifference == 0) {
				GoogleRankdifference = d1.GetDomain().compareToIgnoreCase(d2.GetDomain());
			}
			
			retVal = GoogleRankdifference * sortAscending;
			break;

		// When ascending, the larger getRGB value sorts first. Equal colours fall back to the
		// domain name, in the chosen direction.
		case SORT_COLOR:
			c1 = d1.GetColor().getRGB();
			c2 = d2.GetColor().getRGB();
			if (c1 == c2)
				retVal = (sortAscending) * d1.GetDomain().compareToIgnoreCase(d2.GetDomain());
			else if (c1 > c2)
				retVal = -(sortAscending);
			else
				retVal = sortAscending; 
			break;

		default:
			retVal = 0;
		}

		return retVal;
	}

}
