package com.evdevel.awebrank.reports;

import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.data.DateEntry;
import com.evdevel.settings2.RecordSet;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

/**
 * Record set that supplies the rows of a report, chosen by the report type and the group.
 */
public class ReportTableModel implements RecordSet {
	/**
	 * The first group index.
	 */
	private static final int GROUP_ZERO = 0;

	/**
	 * The second group index.
	 */
	private static final int GROUP_ONE = 1;

	/**
	 * The project used to build the overview items
	 */
	private Project project;

	/**
	 * The report whose rows this model supplies
	 */
	private ReportTemplate reportData;
	
	/**
	 * Cached days in range.
	 */
	private Collection caseItems;
	
	/**
	 * Cached overview items.
	 */
	private Collection overviewItems;
	
	/**
	 * Cached rows of group 1 in sortedRowsD.
	 */
	private Collection cacheD1;
	
	/**
	 * Cached rows of group 1 in sortedRowsC.
	 */
	private Collection cacheC1;
	
	/**
	 * Cached rows of group 0 in sortedRowsD.
	 */
	private Collection cacheD0;
	
	/**
	 * Cached rows of group 0 in sortedRowsB.
	 */
	private Collection cacheB0;
	
	/**
	 * Cached rows of group 1 in sortedRowsB.
	 */
	private Collection cacheB1;
	
	/**
	 * Cached rows of group 0 in sortedRowsC.
	 */
	private Collection cacheC0;
	
	/**
	 * Cached rows of group 0 in sortedRowsA.
	 */
	private Collection cacheA0;
	
	/**
	 * Cached rows of group 1 in sortedRowsA.
	 */
	private Collection cacheA1;

	ReportTableModel(ReportTemplate data) {
		reportData = data;
	}

	/**
	 * Create the result rows, or return the cached rows if they are not null.
	 */
	@Override
	public Collection findRows(int grouping, Object status, int dataType) {
		// The report type picks the row source and dataType picks the group (0 or 1). The grouping
		// and status arguments are not used. Unknown types return null.
		int type = reportData.getType();
		if (type == 0) {
			return sortedRowsC(dataType);
		} else if (type == 4) {
			return sortedRowsD(dataType);
		} else if (type == 3) {
			return sortedRowsB(dataType);
		} else if (type == 1) {
			return sortedRowsA(dataType);
		} else if (type == 2) {
			return cachedRows(dataType);
		} else if (type == 8 || type == 9) {
			return cachedCaseItems();
		} else if (type == 5){
            return placeholderRows(dataType);
        }
		
		return null;
	}

	public DateEntry getRecord(int row) {
		return null;
	}

	/**
	 * Returns 0 for report type 6, otherwise 1
	 */
	@Override
	public int getRowCount() {
		if (reportData.getType() == 6) {
			return 0;
		} else {
			return GROUP_ONE;
		}
	}

	/**
	 * Returns the number of rows for the report type and the given group.
	 */
	@Override
	public int insertRow(int grouping, Object status, int dataType) {
		// The counts mirror findRows: types 0, 4, 3, 1, 2, 8/9 and 5 each use their own counter
		// with the same group rule. Unknown types count 0.
		int type = reportData.getType();
		if (type == 0) {
			return countDataRows(dataType);
		} else if (type == 4) {
			return countOtherRows(dataType);
		} else if (type == 3) {
			return countColumnsByType(dataType);
		} else if (type == 1) {
			return countRowsByType(dataType);
		} else if (type == 2) {
			return countSelected(dataType);
		} else if (type == 8 || type == 9) {
			return countCaseItems(dataType);
		} else if (type == 5) {
            return countLong(dataType);
        }
		
		return 0;
	}

	/**
	 * @see ReportTableModel#findRows(int, Object, int)
	 */
	private int countRowsByType(int grouping) {
		switch (grouping) {
		case 0:
			// The report's grouping swaps the two groups: with grouping 0, group 0 holds the
			// selected Ses and group 1 the filtered queries, and the other way round otherwise.
			// This matches sortedRowsA.
			if (reportData.getGrouping() == 0) {
				return (grouping == GROUP_ZERO) ? reportData.getSelectedSes().size() : 0;
			} else {
				return (grouping == GROUP_ZERO) ? reportData.getFilteredQueries().size() : 0;
			}
		case 1:
			if (reportData.getGrouping() == 0) {
				return (grouping == GROUP_ONE) ? reportData.getFilteredQueries().size() : 0;
			} else {
				return (grouping == GROUP_ONE) ? reportData.getSelectedSes().size() : 0;
			}
		default:
			return 0;
		}		
	}

	/**
	 * @see ReportTableModel#findRows(int, Object, int)
	 */
	private int countColumnsByType(int grouping) {
		switch (grouping) {
		case 0:
			// Same swap as sortedRowsB: group 0 or 1 counts the selected pages depending on the
			// grouping, and the other group counts the filtered queries.
			if (reportData.getGrouping() == 0) {
				return (grouping == GROUP_ZERO) ? reportData.getSelectedPages().size() : 0;
			} else {
				return (grouping == GROUP_ZERO) ? reportData.getFilteredQueries().size() : 0;
			}
		case 1:
			if (reportData.getGrouping() == 0) {
				return (grouping == GROUP_ONE) ? reportData.getFilteredQueries().size() : 0;
			} else {
				return (grouping == GROUP_ONE) ? reportData.getSelectedPages().size() : 0;
			}
		default:
			return 0;
		}
	}

	/**
	 * @see ReportTableModel#findRows(int, Object, int)
	 */
	private int countDataRows(int grouping) {
		switch (grouping) {
		case 0:
			// Same swap as sortedRowsC, between the selected Ses and the filtered queries.
			if (reportData.getGrouping() == 0) {
				return (grouping == GROUP_ZERO) ? reportData.getSelectedSes().size() : 0;
			} else {
				return (grouping == GROUP_ZERO) ? reportData.getFilteredQueries().size() : 0;
			}
		case 1:
			if (reportData.getGrouping() == 0) {
				return (grouping == GROUP_ONE) ? reportData.getFilteredQueries().size() : 0;
			} else {
				return (grouping == GROUP_ONE) ? reportData.getSelectedSes().size() : 0;
			}
		default:
			return 0;
		}
	}

	/**
	 * @see ReportTableModel#findRows(int, Object, int)
	 */
	private int countOtherRows(int grouping) {
		switch (grouping) {
		case 0:
			// Same swap as sortedRowsD, between the selected Ses and the selected pages.
			if (reportData.getGrouping() == 0) {
				return (grouping == GROUP_ZERO) ? reportData.getSelectedSes().size() : 0;
			} else {
				return (grouping == GROUP_ZERO) ? reportData.getSelectedPages().size() : 0;
			}
		case 1:
			if (reportData.getGrouping() == 0) {
				return (grouping == GROUP_ONE) ? reportData.getSelectedPages().size() : 0;
			} else {
				return (grouping == GROUP_ONE) ? reportData.getSelectedSes().size() : 0;
			}
		default:
			return 0;
		}		
	}

	public int[] getColumnTypes() {
		return null;
	}

	public int[] getIndexes() {
		return null;
	}

	public int[] getSortOrder() {
		return null;
	}

	public int getColumnCount() {
		return 0;
	}

	public int getGroupSize(int group) {
		return 0;
	}

	public boolean isDirty() {
		return false;
	}

	public boolean isEmpty() {
		return false;
	}

	@Override
	public int getValueIndex(int columnIndex) {
		return 0;
	}

	public String getColumnName(int column) {
		return "";
	}

	public String getKeyName(int column) {
		return "";
	}

	public int getKeyIndex(int column) {
		return 0;
	}

	public void reset() {
	}

	@Override
	public void reload() {
	}

	public boolean isOpen() {
		return false;
	}

	public int getKind() {
		return 0;
	}

	public String getLabel(int childIndex) {
		return "";
	}

	public String getTitle(int columnIndex) {
		return "";
	}

	public Vector toVector() {
		return null;
	}

	/**
	 * Returns the rows of the given group, sorted and cached.
	 * @param type
	 *            the group type
	 * @return the sorted model rows
	 */
	private Collection sortedRowsA(int type){
		AbstractList rows;
		QueryComparator search;
		QueryComparator vector;
		// Each cache is keyed only by group index, so it keeps the rows of whichever grouping was
		// in effect on the first call.
		switch (type) {
		case 0:
			if (cacheA0 != null) {
				return cacheA0;
			}
			if (reportData.getGrouping() == 0) {
				rows = reportData.getSelectedSes();
				// Collections.sort reorders the list object that reportData returns. The first
				// call returns that list, and later calls return the copy made below, taken at
				// sort time.
				Collections.sort(rows, reportData.getColumnComparator());
				this.cacheA0 = new ArrayList();
				cacheA0.addAll(rows);
				return rows;
			} else {
				//Use the query comparator
				vector = ReportUtils.createKeywordsSettingsFromResults(reportData);
				rows = reportData.getFilteredQueries();
				Collections.sort(rows, vector);
				//To preserve the order add them in a list
				this.cacheA0 = new ArrayList();
				cacheA0.addAll(rows);
				return rows;
			}
		case 1:
			if (cacheA1 != null) {
				return cacheA1;
			}
			if (reportData.getGrouping() == 0) {
				//Use the query comparator
				search = ReportUtils.createKeywordsSettingsFromResults(reportData);
				rows = reportData.getFilteredQueries();
				Collections.sort(rows, search);
				//To preserve the order add them in a list
				this.cacheA1 = new ArrayList();
				cacheA1.addAll(rows);
				return rows;
			} else {
				rows = reportData.getSelectedSes();
				Collections.sort(rows, reportData.getColumnComparator());
				this.cacheA1 = new ArrayList();
				cacheA1.addAll(rows);
				return rows;
			}
		default:
			return null;
		}
		

	}

	/**
	 * Returns the rows of the given group, sorted or grouped by domain, and cached.
	 * @param type
	 *            the group type
	 * @return the model rows
	 */
	private Collection sortedRowsB(int type) {
		AbstractList rows;
		QueryComparator search;
		QueryComparator vector;
		switch (type) {
		case 0:
			if (cacheB0 != null) {
				return cacheB0;
			}
			if (reportData.getGrouping() == 0) {
				ArrayList sorted = new ArrayList();
				// Pages grouped by domain are copied into a new list, and the cache gets a second
				// copy.
				sorted.addAll(ReportUtils.groupPagesByDomain(reportData));
				this.cacheB0 = new ArrayList();
				cacheB0.addAll(sorted);
				return sorted;
			} else {
				//Use the query comparator
				vector = ReportUtils.createKeywordsSettingsFromResults(reportData);
				rows = reportData.getFilteredQueries();
				Collections.sort(rows, vector);
				//To preserve the order add them in a list
				this.cacheB0 = new ArrayList();
				cacheB0.addAll(rows);
				return rows;
			}
		case 1:
			if (cacheB1 != null) {
				return cacheB1;
			}
			if (reportData.getGrouping() == 0) {
				//Use the query comparator
				search = ReportUtils.createKeywordsSettingsFromResults(reportData);
				rows = reportData.getFilteredQueries();
				Collections.sort(rows, search);
				//To preserve the order add them in a list
				this.cacheB1 = new ArrayList();
				cacheB1.addAll(rows);
				return rows;
			} else {
				ArrayList sorted = new ArrayList();
				sorted.addAll(ReportUtils.groupPagesByDomain(reportData));
				this.cacheB1 = new ArrayList();
				cacheB1.addAll(sorted);
				return sorted;			
			}
		default:
			return null;
		}
	}

	/**
	 * Returns the rows of the given group, sorted and cached.
	 * @param type
	 *            the group type
	 * @return the sorted model rows
	 */
	private Collection sortedRowsC(int type){
		AbstractList rows;
		QueryComparator vector;
		switch (type) {
		case 0:
			if (cacheC0 != null) {
				return cacheC0;
			}
			if (reportData.getGrouping() == 0) {
				rows = reportData.getSelectedSes();
				Collections.sort(rows, reportData.getColumnComparator());
				this.cacheC0 = new ArrayList();
				cacheC0.addAll(rows);
				return rows;
			} else {
				//Use the query comparator
				vector = ReportUtils.createKeywordsSettingsFromResults(reportData);
				rows = reportData.getFilteredQueries();
				Collections.sort(rows, vector);
				//To preserve the order add them in a list
				this.cacheC0 = new ArrayList();
				cacheC0.addAll(rows);
				return rows;
			}
		case 1:
			// Here the cache is checked only when the grouping is 0. The other branch sorts again
			// and replaces cacheC1 on every call.
			if (reportData.getGrouping() == 0) {
				if (cacheC1 != null) {
					return cacheC1;
				}
				//Use the query comparator
				vector = ReportUtils.createKeywordsSettingsFromResults(reportData);
				rows = reportData.getFilteredQueries();
				Collections.sort(rows, vector);
				//To preserve the order add them in a list
				this.cacheC1 = new ArrayList();
				cacheC1.addAll(rows);
				return rows;
			} else {
				rows = reportData.getSelectedSes();
				Collections.sort(rows, reportData.getColumnComparator());
				this.cacheC1 = new ArrayList();
				cacheC1.addAll(rows);
				return rows;			
			}
		default:
			return null;
		}
	}

	/**
	 * Returns the rows of the given group, sorted or grouped by domain, and caches them.
	 * @param type
	 *            the group type
	 * @return the model rows
	 */
	private Collection sortedRowsD(int type) {
		AbstractList rows;
		switch (type) {
		case 0:
			// With a grouping other than 0, cacheD0 is never read. The rows are rebuilt and the
			// cache is overwritten on each call.
			if (reportData.getGrouping() == 0) {
				if (cacheD0 != null) {
					return cacheD0; 
				}
				rows = reportData.getSelectedSes();
				Collections.sort(rows, reportData.getColumnComparator());
				cacheD0 = new ArrayList();
				cacheD0.addAll(rows);
				return rows;
			} else {
				rows = ReportUtils.groupPagesByDomain(reportData);
				cacheD0 = new ArrayList();
				cacheD0.addAll(rows);
				return rows;				
			}
		case 1:
			if (cacheD1 != null) {
				return cacheD1;
			}
			if (reportData.getGrouping() == 0) {
				rows = ReportUtils.groupPagesByDomain(reportData);
				cacheD1 = new ArrayList();
				cacheD1.addAll(rows);
				return rows;
			} else {
				rows = reportData.getSelectedSes();
				Collections.sort(rows, reportData.getColumnComparator());
				cacheD1 = new ArrayList();
				cacheD1.addAll(rows);
				return rows;	
			}
		default:
			return null;
		}

	}

	public void setRange(int date, int groupIndex, Collection rows) {
	}

	public Collection selectRows(int valueIndex, int dateEntry) {
		return null;
	}

	/**
	 * Sets the project that use the rows provide by this model.
	 * @param givenProject
	 *            The Project data.
	 */
	public void setProject(Project givenProject) {
		this.project = givenProject;
	}

	/**
	 * Returns the number of overview items selected for this report.
	 */
	private int countSelected(int grouping) {
		// Only group 0 has overview rows. The overview input type picks which selection is counted
		// (0 Ses, 1 filtered queries, 2 pages), and any other value counts 0.
		if (grouping == 0) {
			switch (reportData.getOverviewInputType()) {
				case 0: return reportData.getSelectedSes().size();
				case 1: return reportData.getFilteredQueries().size();
				case 2: return reportData.getSelectedPages().size();
				default: return 0;
			}
		}
		return 0;
	}
	
	/**
	 * Returns the number of placeholder rows if grouping is 0
	 * @param grouping the grouping to match for 0
	 * @return 1 or 0, depending on the requested case
	 */
	private int countLong(int grouping) {
        if (grouping == 0) {
            // placeholderRows always holds one blank row, so group 0 counts 1 and every other
            // group counts 0.
            return placeholderRows(grouping).size();
        } else {
            return 0;
        }
    }
	
	/**
	 * Returns the number of days in range if grouping is 0.
	 */
	private int countCaseItems(int grouping) {
		if (grouping == 0) {
			// The days are loaded once and shared with cachedCaseItems. A null result counts as 0
			// and is requested again on the next call.
			if (caseItems == null) {
				caseItems = reportData.getDaysInRange();
			}
			if (caseItems != null) {
				return caseItems.size();
			}
		}
		return 0;
	}
	
	/**
	 * Creates a collection holding a single blank row.
	 */
	private Collection placeholderRows(int grouping) {
		// The grouping argument is not used. Every call returns a new list holding one empty
		// string.
		ArrayList rows = new ArrayList();
		rows.add("");
		return rows;
	}

	/**
	 * Returns the rows, or creates it if it is null.
	 */
	private Collection cachedRows(int grouping) {
		if (overviewItems == null) {
			// This uses the project passed to setProject. If none was set, null is passed. The
			// items are built once and then reused.
			overviewItems = ReportUtils.buildOverviewItems(project, reportData);
		}
		return overviewItems;
	}
	
	private Collection cachedCaseItems() {
		if (caseItems == null) {
			caseItems = reportData.getDaysInRange();
		}
		return caseItems;
	}

}
