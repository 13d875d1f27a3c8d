/*
 * Orders competition rows by the model's sorting column and order. Rank columns, with an index
 * above 0, compare each row's current rank and reverse the result when the sorting order is true.
 * Column 0 goes to the delegate, which receives either the raw IDs or the looked-up Query objects,
 * depending on its type.
 */
package com.evdevel.awebrank.ui.reports.competition.table;

import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;

import java.util.Comparator;

public class RowComparator implements Comparator {
	
	private CompetitionModel model;
	private Comparator delegate;
	
	public RowComparator(CompetitionModel model) {
		this.model = model;
	}
	
	public void setDelegate(Comparator delegate) {
		this.delegate = delegate;
	}

	public int compareRows(CompetitionRow r1, CompetitionRow r2) {
		try { 
			int result = 0;
			if (model.GetSortingColumn() > 0) {
				Long v1 = ((PositionChange) r1.GetColumnDataAt(model.GetSortingColumn())).getCurrentRank();
				if ((Object) v1 instanceof String) v1 = -1L;
				Long v2 = ((PositionChange) r2.GetColumnDataAt(model.GetSortingColumn())).getCurrentRank();
				if ((Object) v2 instanceof String) v2 = -1L;
				result = ((Comparable) v1).compareTo(v2);
			} else {
				if (model.GetSortingColumn() == 0) {
					if (delegate != null) {
						// The delegate's result is returned as it is, so the sorting order does
						// not reverse it; with no matching delegate the result stays 0.
						if (delegate instanceof SearchEngineComparator)
							return delegate.compare((Integer) r1.GetColumnDataAt(0), (Integer) r2.GetColumnDataAt(0));
						else if (delegate instanceof QueryComparator)
							return delegate.compare(model.GetQueryByID((Integer) r1.GetColumnDataAt(0)),
									model.GetQueryByID((Integer) r2.GetColumnDataAt(0)));
					}
				} else {
					return 0;
				}
			}
			if (model.GetSortingOrder() == false)
				return result;
			else
				return (-result);
		} catch (Exception e) {
			return 0;
		}
		

	}

	public int compare(Object o1, Object o2) {
		CompetitionRow r1 = (CompetitionRow) o1;
		CompetitionRow r2 = (CompetitionRow) o2;
		
		return compareRows(r1, r2);
	}
}
