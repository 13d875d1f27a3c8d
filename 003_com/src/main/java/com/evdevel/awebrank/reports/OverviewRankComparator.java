/*
 * Orders overview report rows, each an InputSet holding an input and a row input, by the selected
 * column and direction. Column 0 is passed to a RowComparator. Other columns are looked up in
 * column specs, taken from the report view's visible columns or from columns set directly, and
 * sent to rank (specs 0-3), count (4) or query priority (5) comparisons. Anything else falls
 * through to per-column position data. sortBy flips the direction when the same column is chosen
 * again and passes it to the sorter's input panel. The filtered flag switches position ordering
 * between plain positions and a change-based score.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.awebrank.db.AlexaRank;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.db.MozRank;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.ColumnSpec;
import com.evdevel.awebrank.ui.reports.overview.OverviewReportSEView;
import com.evdevel.awebrank.ui.reports.overview.rows.DomainRow;
import com.evdevel.awebrank.ui.reports.overview.rows.InputSet;
import com.evdevel.awebrank.ui.reports.overview.rows.QueryRow;
import com.evdevel.awebrank.ui.reports.overview.rows.RowComparator;
import com.evdevel.awebrank.ui.reports.overview.rows.ValueRow;
import com.evdevel.db.DatabaseAccess;

import java.util.Comparator;

public class OverviewRankComparator implements Comparator{
	
	private OverviewReportSEView reportView;
	/**
	 * Column specs used only when there is no report view. Any constructor or setter that sets a
	 * view clears them.
	 */
	private int[] columns;
	private int sortColumn = 0;
	private String sortKey = null;
	private boolean ascending = false;
	private boolean filtered;
	private Project project;
	private RowComparator sorter;
	private int sortType = -1;
	
	public OverviewRankComparator(Project project, DatabaseAccess conn) {
		this.project = project;		
		this.sorter = new RowComparator(this.project, false, conn);
	}
	
	public OverviewRankComparator(Project project, OverviewReportSEView reportView)
	{
		this.project = project;
		// The sorter is told rows are sorted, and gets the view's action bar, only when a view is
		// present.
		this.sorter = new RowComparator(this.project, reportView != null, reportView != null ? reportView.getActionBar() : null);
		this.reportView = reportView;
		if(this.reportView != null) this.columns = null;		
	}

	/**
	 * The copy shares the same RowComparator object, so direction changes pushed into the sorter
	 * affect both comparators.
	 */
	private OverviewRankComparator(OverviewRankComparator src) {
		this.reportView = src.reportView;
		this.columns = src.columns;
		this.sortColumn = src.sortColumn;
		this.sortKey = src.sortKey;
		this.ascending = src.ascending;
		this.filtered = src.filtered;
		this.project = src.project;
		this.sorter = src.sorter;
	}
	
	public void setReportView(OverviewReportSEView reportView) {
		this.reportView = reportView;
		this.sorter.setSorted(this.reportView != null);
		this.columns = null;
	}
	public void setSortType(int sortType){
		this.sortType = sortType;
	}
	
	public int getSortType(){
		return this.sortType;
	}
	
	public void setColumns(int[] columns) {
		this.columns = columns;
	}

	public boolean isFiltered() {
		return filtered;
	}

	public OverviewRankComparator copy() {
		return new OverviewRankComparator(this);
	}
	
	public RowComparator getSorter(){
		return sorter;
	}

	public void setFiltered(boolean filtered) {
		this.filtered = filtered;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}
	
	public String getSortKey() {
		return sortKey;
	}

	/**
	 * Choosing the current column again flips the direction. A new column starts ascending and
	 * clears sortKey. For example, sortBy(3) twice gives ascending, then descending.
	 */
	public void sortBy(int sortColumn) {
		if (this.sortColumn == sortColumn) {
			ascending = !ascending;			
		} else {
			ascending = true;
			sortKey = null;
		}
		this.getSorter().getInputPanel().setAscending(isAscending());
		this.sortColumn = sortColumn;		
	}

	public int getSortColumn() {
		return sortColumn;
	}

	public int compare(Object o1, Object o2) {
		InputSet v1 = (InputSet)o1;
		InputSet v2 = (InputSet)o2;
		// Two nulls or the same object are equal, and a null row sorts before a non-null one.
		if (v1 == v2) return 0;
		if (v1 == null) return -1;
		if (v2 == null) return 1;
		if (sortColumn == 0) {
			if(this.reportView != null) this.sorter.setAscending(ascending);
			int res = sorter.compare(v1.getRowInput(), v2.getRowInput());
			// Rows whose row inputs tie are ordered by their own inputs.
			if (res == 0) {
				res = sorter.compare(v1.getInput(), v2.getInput());
			}
			return res;
		}
		// getRankColumn returns -1 when there is no rank data or the column is outside the spec
		// range, which sends the comparison to compareRanks.
		int colspec = getRankColumn(sortColumn);
		switch (colspec) {
		case 0:
		case 1:
		case 2:
		case 3:
			return compareByRank(v1, v2, colspec);
		case 4:
			return compareByCount(v1, v2);
		case 5:
			return compareByQuery(v1, v2);
		default:
			return compareRanks(v1, v2);
		}
	}
	
	protected int compareRanks(InputSet v1, InputSet v2) {
		// Columns after the spec columns are mapped to rank-data slots. For example, with 2 spec
		// columns, sortColumn 6 gives index 4, then index2 2, so rankData[2] is compared. Column 1
		// is mapped to index 2.
		int index = sortColumn == 1 ? sortColumn + 1 : sortColumn - 2;
		int index2 = index - getColumnCount();
		if (index2 < 0) return 0;
		
		
		// Missing rank arrays or an index past either array's end count as equal.
		if (v1.getRankData() == null || v2.getRankData() == null || v1.getRankData().length <= index2 || v2.getRankData().length <= index2) 
			return 0;
			
		int res = comparePosition(v1.getRankData()[index2],v2.getRankData()[index2]);
		
		if (res == 0) {
			return sorter.compare(v1.getRowInput(), v2.getRowInput()); 
		}
		return res;
	}
	/**
	 * With a view, rank data depends on the view's extra columns being enabled. Without a view, it
	 * depends on columns having been set.
	 */
	protected boolean hasRankData() {
		boolean hasRankData = false;
		if(this.reportView != null){
			if(this.reportView.isExtraEnabled()) {
				hasRankData = true;
			}			
		} else if(this.columns !=null ){
			hasRankData = true;
		}		
		return hasRankData;
	}
	private int getRankColumn(int i) {
		if(!hasRankData()) return -1;
		int[] colspecs = null;
		if(this.reportView != null && hasRankData()) {
			colspecs = ColumnSpec.getWidths(this.reportView.getVisibleColumns());
		} else if(columns != null) {
			colspecs = columns;
		}
		if (colspecs == null) return -1; 
		// Sort columns start at 2 in the spec array. For example, with specs {4, 0}, column 2
		// gives 4 (count), column 3 gives 0 and column 4 gives -1.
		if (i < 2 || i >= colspecs.length + 2) return -1;
		return colspecs[i - 2];
	}
	
	 protected int compareByRank(InputSet v1, InputSet v2, int spec) {
		// kind 2: the input itself is the domain row, otherwise the row input is
		DomainRow row1;
		DomainRow row2;
		if (v1.getInput().getKind() == 2) row1 = (DomainRow)v1.getInput();
		else row1 = (DomainRow)v1.getRowInput();
		if (v2.getInput().getKind() == 2) row2 = (DomainRow)v2.getInput();
		else row2 = (DomainRow)v2.getRowInput();
		int ret = ascending?1:-1;
		GoogleRank gr1;
		GoogleRank gr2;
		AlexaRank ar1;
		AlexaRank ar2;
		MozRank mr1;
		MozRank mr2;
		MozRank mdr1;
		MozRank mdr2;
		switch (spec) {
			case 0:
				gr1 = ((DomainPage)row1.getSource()).GetGooglePageRank();
				gr2 = ((DomainPage)row2.getSource()).GetGooglePageRank();
				// A missing rank on either side counts as equal, so those rows keep whatever order
				// the sort leaves them.
				if (gr1 == null || gr2 == null) return 0;
				return (gr1.GetPageRank() - gr2.GetPageRank()) * ret;
			case 1:				
				ar1 = ((DomainPage)row1.getSource()).GetAlexaPageRank();
				ar2 = ((DomainPage)row2.getSource()).GetAlexaPageRank();
				if (ar1 == null || ar2 == null) return 0;
				return (ar1.GetPageRank() - ar2.GetPageRank()) * ret;
			case 2:
				mr1 = ((DomainPage)row1.getSource()).GetMozPageRank();
				mr2 = ((DomainPage)row2.getSource()).GetMozPageRank();
				if (mr1 == null || mr2 == null) return 0;
				// Fractional ranks are compared directly, so gaps below 1 still order the rows.
				return Double.compare(mr1.GetPageRank(), mr2.GetPageRank()) * ret;
			case 3:
				mdr1 = ((DomainPage)row1.getSource()).GetDomainMozRank();
				mdr2 = ((DomainPage)row2.getSource()).GetDomainMozRank();
				if (mdr1 == null || mdr2 == null) return 0;
				return Double.compare(mdr1.GetPageRank(), mdr2.GetPageRank()) * ret;
			default:
				return 0;
		}
	}
	
	protected int compareByQuery(InputSet v1, InputSet v2) {
		QueryRow qr1;
		QueryRow qr2;
		Query q1 = null;
		Query q2 = null;
		// Kind 1 means the input is the query row. Otherwise the row input is used.
		if (v1.getInput().getKind() == 1) qr1 = (QueryRow)v1.getInput(); 
		else qr1 = (QueryRow)v1.getRowInput();
		if (v2.getInput().getKind() == 1) qr2 = (QueryRow)v2.getInput();  
		else qr2 = (QueryRow)v2.getRowInput();
		q1 = (Query)qr1.getSource();
		q2 = (Query)qr2.getSource();
		if (q1 == null || q2 == null) return 0;
		int ret = ascending?1:-1;
		return (q1.GetPriority() - q2.GetPriority()) * ret;
	}
	
	protected int compareByCount(InputSet v1, InputSet v2) {
		long c1 = 0;
		long c2 = 0;
		// For kind 1 the count comes from the ValueRow row input, and otherwise from the QueryRow
		// row input.
		if (v1.getInput().getKind() == 1){
			ValueRow vr1 = (ValueRow) v1.getRowInput();
			c1 = vr1.getValue();			
		} else {			
			QueryRow qr1 = (QueryRow) v1.getRowInput();
			c1 = qr1.getValue();
		}
		if (v2.getInput().getKind() == 1){
			ValueRow vr2 = (ValueRow) v2.getRowInput();
			c2 = vr2.getValue();
		} else {
			QueryRow qr2 = (QueryRow) v2.getRowInput();
			c2 = qr2.getValue();
		}
		int ret = ascending?1:-1;
		// For example, counts 7 and 3 give 4 ascending and -4 descending.
		return ((int)(c1 - c2 ))* ret;
	}
	
	/**
	 * With a view, the count is zero unless rank data is enabled. Without a view, it is the length
	 * of the set columns.
	 */
	public int getColumnCount() {
		int count = 0;
		if(this.reportView != null && hasRankData()) {
			int[] colspecs = ColumnSpec.getWidths(this.reportView.getVisibleColumns());
			count = colspecs != null ? colspecs.length : 0;
		} else if(columns != null) {
			count = columns.length;			
		}
		return count;
	}
	
	private int comparePosition(OverviewRankData o1,
			OverviewRankData o2) 
	{		
		int ret = (ascending)? 1: -1;
		if(!filtered)
		{			
			// missing or placeholder entries always go last
			boolean e1 = o1 == null || ReportUtils.emptyRankData.GetURL().equals(o1.GetURL());
			boolean e2 = o2 == null || ReportUtils.emptyRankData.GetURL().equals(o2.GetURL());
			if (e1 && e2) return 0;
			else if (e1) return Integer.MAX_VALUE;
			else if (e2) return -Integer.MAX_VALUE;
			
			int p1 = o1.GetPosition();
			int p2 = o2.GetPosition();
			// A negative position is treated as the largest value, so it sorts after any real
			// position. For example, ascending with p1 = 3 and p2 = 7 returns -4.
			p1 = p1 < 0 ? Integer.MAX_VALUE : p1;
			p2 = p2 < 0 ? Integer.MAX_VALUE : p2;
			
			return (p1 - p2)*ret;
		}
		// In filtered mode, an entry that is null or has neither a current nor a previous position
		// equals another such entry and sorts after every entry that has one.
		if (o1 == null && o2 == null) return 0;
		if (o1 != null && o2 != null && o1.GetPosition() < 0 && o1.GetPrevPosition() < 0 && o2.GetPosition() < 0 && o2.GetPrevPosition() < 0) return 0;
		if (o1 == null && o2 != null && o2.GetPosition() < 0 && o2.GetPrevPosition() < 0) return 0;
		if (o2 == null && o1 != null && o1.GetPosition() < 0 && o1.GetPrevPosition() < 0) return 0;
		if (o1 == null || (o1.GetPosition() < 0 && o1.GetPrevPosition() < 0)) return Integer.MAX_VALUE;
		if (o2 == null || (o2.GetPosition() < 0 && o2.GetPrevPosition() < 0)) return Integer.MIN_VALUE;
		// A higher change score comes first when ascending. For example, prev 10 and now 4 scores
		// 6, while prev 5 and now 5 scores 0, so the first entry wins with -6. Equal scores fall
		// back to current position.
		int x = positionScore(o1);
		int y = positionScore(o2);
		if(x == y)
			return o1.GetPosition() - o2.GetPosition();
		else
			return -(x -y)*ret;
	}

	// Scores the change between previous and current position; entries that
	// dropped out or newly appeared get scores at the far ends of the range.
	private int positionScore(OverviewRankData rd) {
		if (rd == null) return Integer.MIN_VALUE / 2;		
		// An entry that dropped out scores near the bottom, with a larger previous position
		// scoring slightly higher.
		if (rd.GetPosition() < 0 && rd.GetPrevPosition() >= 0) return (Integer.MIN_VALUE / 2 + rd.GetPrevPosition());
		// A new entry scores near the top, and a better (lower) position scores higher.
		if (rd.GetPosition() >= 0 && rd.GetPrevPosition() < 0) return (Integer.MAX_VALUE / 2 - rd.GetPosition());
		// The score is positions gained. For example, prev 10 and now 4 gives 6, and prev 2 and
		// now 5 gives -3.
		return -(rd.GetPosition() - rd.GetPrevPosition());
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;		
	}

	public boolean isAscending() {		
		return this.ascending;
	}

	
}
