/*
 * Orders search engine entries for sorted lists, where each entry is an engine id given as an
 * Integer or a numeric String, or a sub-engine name given as a String. Ids are resolved through
 * the SearchEngineRegistry singleton. The chosen column decides whether display name, category,
 * first country, first language, match type or importance is compared, and importance can come
 * from an optional result set.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.awebrank.SearchEngineInfo;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.SEResultSet;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.sorting.ColumnComparator;

/**
 * Compares two search engine row values by the selected sort column.
 */
public class SearchEngineComparator extends ColumnComparator {

	/** result set used to look up the search engine info */
	private SEResultSet resultSet;

	/**
	 * Column numbers passed to setSortColumn and received as iSortColumn.
	 */
	public static final int SORT_BY_NAME = 0;
	public static final int SORT_BY_CATEGORY = 1;
	public static final int SORT_BY_COUNTRY = 2;
	public static final int SORT_BY_LANGUAGE = 3;
	public static final int SORT_BY_WEIGHT = 4;
	public static final int SORT_BY_IMPORTANCE = 5;

	/**
	 * Create a new comparator that sorts by name, ascending
	 */
	public SearchEngineComparator() {
		setSortColumn(SORT_BY_NAME);
		setAscending(true);
	}

	@Override
	protected int compareByColumn(Object value1, Object value2,
			int iSortColumn, boolean bAscending) {

		// for null values return 0
		if (value1 == null || value2 == null) {
			// A null on either side counts as equal.
			return 0;
		}

		// A string that parses as an integer is treated as an id, and any string that does not
		// marks the pair for name comparison. Example: "12" becomes id 12, while a non-numeric
		// name leaves its id null.
		Integer seId1 = null;
		boolean isSubEngine = false;
		if (value1 instanceof String) {
			try {
				seId1 = Integer.valueOf((String) value1);
			} catch (NumberFormatException e) {
				isSubEngine = true;
			}
		} else {
			seId1 = (Integer) value1;
		}
		Integer seId2 = null;
		if (value2 instanceof String) {
			try {
				seId2 = Integer.valueOf((String) value2);
			} catch (NumberFormatException e) {
				isSubEngine = true;
			}
		} else {
			seId2 = (Integer) value2;
		}

		if (isSubEngine) {
			// child comparison, values that are not ids are compared by name
			if (seId1 == null && seId2 == null) {
				// When both values are names, they are compared as plain text, ignoring case.
				return value1.toString().compareToIgnoreCase(value2.toString());

			} else if (seId1 == null) {
				// For a mixed pair, the id side is turned into its sub-engine name; an unknown
				// name makes the pair equal.
				String name = SearchEngineRegistry.getInstance()
						.getSubEngineName(seId2);
				if (name == null) {
					return 0;
				}
				return value1.toString().compareToIgnoreCase(name);

			} else {
				String name = SearchEngineRegistry.getInstance()
						.getSubEngineName(seId1);
				if (name == null) {
					return 0;
				}
				return name.compareToIgnoreCase(value2.toString());
			}
		}

		ISearchEngine engine1 = SearchEngineRegistry.getInstance()
				.getEngineById(seId1.intValue());
		ISearchEngine engine2 = SearchEngineRegistry.getInstance()
				.getEngineById(seId2.intValue());
		// An id the registry does not know makes the pair equal.
		if (engine1 == null || engine2 == null) {
			return 0;
		}
		String subEngineName1 = SearchEngineRegistry.getInstance()
				.getSubEngineName(seId1);
		String subEngineName2 = SearchEngineRegistry.getInstance()
				.getSubEngineName(seId2);

		int res = 0;
		switch (iSortColumn) {
		case SORT_BY_NAME:
			res = SearchEngineRegistry.getInstance().getDisplayNameById(seId1)
					.compareToIgnoreCase(
							SearchEngineRegistry.getInstance().getDisplayNameById(seId2));
			break;
		case SORT_BY_CATEGORY:
			res = engine1.GetCategory(subEngineName1).compareToIgnoreCase(
					engine2.GetCategory(subEngineName2));
			break;
		case SORT_BY_COUNTRY:
			// Only the first country entry of each engine is compared.
			res = engine1.GetCountry(subEngineName1)[0]
					.compareToIgnoreCase(engine2
							.GetCountry(subEngineName2)[0]);
			break;
		case SORT_BY_LANGUAGE:
			res = engine1.GetLanguage(subEngineName1)[0]
					.compareToIgnoreCase(engine2
							.GetLanguage(subEngineName2)[0]);
			break;

		case SORT_BY_IMPORTANCE:
			// The order is reversed here, so higher importance gives a negative result. Example:
			// importances 3 and 7 give 7 - 3 = 4, so in ascending order the engine with 7 comes
			// first.
			res = getSearchEngineInfo(seId2).GetImportance()
					- getSearchEngineInfo(seId1).GetImportance();
			break;

		case SORT_BY_WEIGHT:

			// The result is the first engine's match type minus the second's, so ascending order
			// lists lower match types first.
			int weight2 = SearchEngineRegistry.getInstance()
					.getSearchMatchType(engine1, subEngineName1);
			int weight1 = SearchEngineRegistry.getInstance()
					.getSearchMatchType(engine2, subEngineName2);
			res = weight2 - weight1;
			break;

		}

		// Descending order negates the result, and an unknown column leaves 0.
		return (bAscending ? 1 : -1) * res;
	}

	public void setResultSet(SEResultSet resultSet) {
		this.resultSet = resultSet;
	}

	public SEResultSet getResultSet() {
		return resultSet;
	}

	public boolean isResultSetNull() {
		return resultSet == null;
	}

	private SearchEngineInfo getSearchEngineInfo(Integer seId) {
		// Prefers the info stored in the result set for this id and falls back to an instance
		// looked up by sub-engine name.
		SearchEngineInfo info = resultSet != null ? (SearchEngineInfo) resultSet
				.GetValue(seId)
				: null;

		if (info == null) {
			info = SearchEngineInfo
					.GetSearchEngineInfoInstance(SearchEngineRegistry
							.getInstance().getSubEngineName(seId));
		}

		return info;
	}

}
