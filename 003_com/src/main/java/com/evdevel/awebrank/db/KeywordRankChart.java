/*
 * Builds a rank-over-time chart and table with one row per URL and keyword query from stored rank
 * data. load must run first: it fetches the keyword/URL records that match the filters, keeps the
 * sorted day entries for the configured date range or selection, and loads rank values into
 * chartData keyed by day and record id. fillRows then walks those days twice, first to collect URL
 * ids for one matched-URL lookup, then to build table rows and one time series per row display
 * name. It ends by adding rows for filtered pages that had no data and passing the series through
 * the base class scaling steps.
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.dates.DateRange2;
import com.evdevel.awebrank.dates.DateSelection;
import com.evdevel.awebrank.dates.IdentifiedItem;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.awebrank.ui.reports.ChartTimeSeries;
import com.evdevel.data.DateEntry;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.resultset.IntHashSetResultSet;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.JulianDay;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.jfree.data.general.SeriesException;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;

public class KeywordRankChart extends RankChartBase {

	/**
	 * When set, records whose query the category does not match are left out of rows and series;
	 * null keeps every query.
	 */
	private QueryCategory category;

	public KeywordRankChart(Project project) {
		super(project);
	}

	public void setCategory(QueryCategory category) {
		this.category = category;
	}

	/**
	 * Rebuilds days, seriesByName and rows from what load fetched, and returns without touching
	 * them if chartData or keywordUrls is still null.
	 */
	@Override
	public void fillRows(DatabaseAccess db) {
		if (chartData == null || keywordUrls == null) {
			return;
		}

		// Rows are keyed by "urlID<tab>queryID", so each URL and query pair gets one row spanning
		// all days.
		Hashtable hashtable = new Hashtable();
		days.clear();
		seriesByName.clear();
		// Day numbers as strings, the form chartData uses as its primary key, in the order load
		// left dayRecords.
		Vector chartDays = new Vector();
		for (Iterator iterator = dayRecords.iterator(); iterator.hasNext();)
			chartDays.add(Integer.toString(((DateEntry) iterator.next()).julianDay.mDay));

		// First pass gathers the URL id of every record on any shown day, so project URLs are
		// matched in one call below.
		IntHashSet modifiedUrlSet = new IntHashSet();
		for (int i = 0; i < chartDays.size(); i++) {
			String day = (String) chartDays.get(i);
			Collection SKeys = chartData.GetSecondaryKeys(day);
			if (SKeys == null)
				continue;
			for (Iterator iterator1 = SKeys.iterator(); iterator1.hasNext();) {
				String SKey = (String) iterator1.next();
				// A key that does not parse stays -1 and is skipped, as is a literal key of -1.
				int SK = -1;
				try {
					SK = Integer.parseInt(SKey);
				} catch (NumberFormatException nfe) {
				}
				if (SK == -1)
					continue;
				ProjectStorage.SEKeywordURL seu = (ProjectStorage.SEKeywordURL) keywordUrls.GetValue(SK);
				if (seu == null)
					continue;
				modifiedUrlSet.add(seu.mURLID);
			}

		}

		IntHashSetResultSet foundUrlsET = project.GetStorage().getProjectURLsForMatchedURL(modifiedUrlSet, db);
		// Month units set detailedInfo and week units set dotChart; both only reach
		// scaleAndPruneSeries.
		boolean detailedInfo = false;
		boolean dotChart = false;
		IdentifiedItem item = getConfig();
		if (item instanceof DateRange2) {
			detailedInfo = ((DateRange2) item).getUnit() == DateRange2.UNIT_MONTHS;
			dotChart = ((DateRange2) item).getUnit() == DateRange2.UNIT_WEEKS;
		}
		// dayMap gives each distinct converted day its column in days; chart days converting to
		// the same day share a column, and dayOccurrences counts them, e.g. three entries
		// converting to one day give 3.
		IntHashTable dayMap = new IntHashTable();
		IntHashTable dayOccurrences = new IntHashTable();
		for (int i = 0; i < chartDays.size(); i++) {
			String day = (String) chartDays.get(i);
			JulianDay jDay = new JulianDay(Integer.parseInt(convertDay(day)));
			if (!days.contains(jDay)) {
				days.add(jDay);
				dayMap.put(jDay.mDay, Integer.valueOf(days.size() - 1));
				dayOccurrences.put(jDay.mDay, Integer.valueOf(1));
			} else {
				Integer occurrences = (Integer) dayOccurrences.get(jDay.mDay);
				dayOccurrences.put(jDay.mDay, Integer.valueOf(occurrences.intValue() + 1));
			}
		}

		// occurTimes maps a day to a table from series name to how many values were merged into
		// that day's point, read by the scaling steps at the end.
		IntHashTable occurTimes = new IntHashTable();
		// Holds each keyword and page pair that had data, so addMissingEntries skips those pairs.
		HashSet foundPages = new HashSet();
		for (int i = 0; i < chartDays.size(); i++) {
			String day = (String) chartDays.get(i);
			JulianDay jDay = new JulianDay(Integer.parseInt(convertDay(day)));
			Collection SKeys = chartData.GetSecondaryKeys(day);
			if (SKeys == null)
				continue;
			for (Iterator iterator1 = SKeys.iterator(); iterator1.hasNext();) {
				String SKey = (String) iterator1.next();
				int SK = -1;
				try {
					SK = Integer.parseInt(SKey);
				} catch (NumberFormatException nfe) {
				}
				if (SK == -1)
					continue;
				ProjectStorage.SEKeywordURL seu = (ProjectStorage.SEKeywordURL) keywordUrls.GetValue(SK);
				if (seu == null)
					continue;
				// The query is loaded per record; a record with no stored query, or one outside
				// the category, gets no row and no series point.
				Query query = project.GetStorage().loadQueryById(db, seu.mKeywordID);
				if (query == null)
					continue;
				if (category != null && !category.MatchesQuery(query))
					continue;
				int urlID = seu.mURLID;
				String urlText = project.GetURLText(urlID, db);
				if (urlText == null)
					continue;
				DomainPage page = project.GetPageForFoundURL(urlText, foundUrlsET, db);
				if (page != null)
					foundPages.add(new IdPairKey(seu.mKeywordID, page.GetId()));
				// A URL with no matching page is drawn on black, while a matched page without a
				// color drops the record.
				Color bgcolor;
				if (page == null)
					bgcolor = Color.BLACK;
				else
					bgcolor = page.GetColor();
				if (bgcolor == null)
					continue;
				String prefix = project.GetURLDisplayString(urlText, foundUrlsET, db);
				if (prefix == null)
					continue;
				String countString = (String) chartData.GetValue(day, SKey);
				if (countString == null)
					continue;
				int count = Integer.parseInt(countString);
				String key = (new StringBuilder()).append(urlID).append("\t").append(query.GetID()).toString();
				MultipleDateOutputPanel.MultipleDateRow row = (MultipleDateOutputPanel.MultipleDateRow) hashtable.get(key);
				if (row == null) {
					row = new MultipleDateOutputPanel.MultipleDateRow(days.size());
					hashtable.put(key, row);
					row.backgroundColor = bgcolor;
					row.textColor = query.GetColor();
				}
				// Column for this day; a later record landing in the same column overwrites the
				// earlier position.
				int idx = ((Integer) dayMap.get(jDay.mDay)).intValue();
				row.positions[idx] = count;
				// Name, prefix and lastPosition are reassigned on every record, so the last record
				// seen for the row sets them; lastPosition holds the URL id here.
				row.name = Application.GetQueryUIDisplay(query);
				row.rowIndex = query.GetID();
				row.prefix = prefix;
				row.lastPosition = urlID;
				// A count of -1 stays in the row but adds no point to the series.
				if (count == -1)
					continue;
				// Series are shared by display name, so rows with equal display names feed one
				// series.
				String name = row.getDisplayName();
				TimeSeries series = (TimeSeries) seriesByName.get(name);
				if (series == null) {
					series = new ChartTimeSeries(name, row.textColor, true);
					seriesByName.put(name, series);
				}
				if (item instanceof DateRange2) {
					DateRange2 range = (DateRange2) item;
					try {
						Hashtable ht = (Hashtable) occurTimes.get(jDay.mDay);
						if (ht == null) {
							ht = new Hashtable();
							occurTimes.put(jDay.mDay, ht);
						}
						if (ht.get(name) == null)
							ht.put(name, Integer.valueOf(1));
						else
							ht.put(name, Integer.valueOf(((Integer) ht.get(name)).intValue() + 1));
						// Series points hold the rank plus one; a count of 4 is stored as 5.
						int value = count + 1;
						Day timeSeriesDay = new Day(jDay.GetGregorianDate());
						TimeSeriesDataItem dataItem = series.getDataItem(timeSeriesDay);
						// The first value for a day is added as is, leaving the row position at
						// the raw count.
						if (dataItem == null) {
							series.add(timeSeriesDay, value);
							continue;
						}
						// Combine values of the same day: 0 keeps the minimum, 2 the maximum, 1 the sum
						if (range.getSelection() == DateRange2.SELECTION_BEST) {
							if (dataItem.getValue().intValue() > value)
								dataItem.setValue(value);
						} else if (range.getSelection() == DateRange2.SELECTION_LOWEST) {
							if (dataItem.getValue().intValue() < value)
								dataItem.setValue(value);
						} else if (range.getSelection() == DateRange2.SELECTION_AVERAGE)
							dataItem.setValue(dataItem.getValue().intValue() + value);
						// The row shows the merged point minus one: with 5 stored and a new count
						// of 2 (value 3), best selection keeps 3 and the row shows 2, lowest keeps
						// 5 and shows 4, and average sums to 8 and shows 7.
						row.positions[idx] = dataItem.getValue().intValue() - 1;
					} catch (SeriesException e) {
					}
					continue;
				}
				// A later entry for a day already charted for this row replaces it, as it does in the row.
				series.addOrUpdate(new Day(jDay.GetGregorianDate()), Integer.valueOf(count + 1));
			}

		}

		// Missing rows must enter hashtable before rows is refilled from it, and the series are
		// scaled and pruned before scaleByCounts runs.
		addMissingEntries(foundPages, hashtable, db);
		scaleAndPruneSeries(detailedInfo, dotChart, item, occurTimes);
		rows.clear();
		rows.addAll(hashtable.values());
		scaleByCounts(item, occurTimes);
	}

	/**
	 * Adds a row for each query and filtered page pair absent from foundPages, walking the leading
	 * filters or, when there are none, every stored query. Filter entries may be Query objects or
	 * Integer ids, and filteredRows may hold DomainPage objects or page ids; pages with no found
	 * URL get no row.
	 */
	private void addMissingEntries(HashSet foundPages, Hashtable hashtable, DatabaseAccess db) {
		for (Iterator iterator = (leadingFilters == null || leadingFilters.size() == 0) ? project.GetStorage().getQueryList(db).iterator() : leadingFilters.iterator(); iterator.hasNext();) {
			Object o = iterator.next();
			Integer queryIDObj;
			if (o instanceof Query)
				queryIDObj = ((Query) o).GetID();
			else
				queryIDObj = ((Integer) o).intValue();
			for (Iterator iterator1 = filteredRows.iterator(); iterator1.hasNext();) {
				Object pageObj = iterator1.next();
				DomainPage page = null;
				if (pageObj instanceof DomainPage)
					page = (DomainPage) pageObj;
				else
					page = project.GetStorage().getDomainPages(db).GetPageForId((Integer) pageObj);
				if (page == null)
					continue;
				if (foundPages.contains(new IdPairKey(queryIDObj, page.GetId())))
					continue;
				// Such rows are keyed by the found URL id, lastPosition holds the page id, and
				// positions stay as a new row leaves them.
				Query query = project.GetStorage().loadQuery(db, queryIDObj);
				FoundURL foundURL = project.GetFoundURL(page.toURL(), db);
				if (foundURL == null)
					continue;
				MultipleDateOutputPanel.MultipleDateRow row = new MultipleDateOutputPanel.MultipleDateRow(days.size());
				hashtable.put((new StringBuilder()).append(foundURL.GetID()).append("\t").append(queryIDObj).toString(), row);
				row.rowIndex = query.GetID();
				row.lastPosition = page.GetId();
				row.textColor = query.GetColor();
				row.backgroundColor = page.GetColor();
				row.name = query.GetName();
				row.prefix = page.toDisplayURL();
			}

		}

	}

	/**
	 * Releases any earlier chart data, then refetches the keyword/URL records for the current
	 * filters and the rank data for the configured dates; fillRows relies on chartData,
	 * keywordUrls and dayRecords set here.
	 */
	@Override
	public void load(DatabaseAccess db) {
		if (chartData != null) {
			chartData.CleanupAll();
			keywordUrls = null;
		}
		keywordUrls = project.GetStorage().getSimpleSEKeywordURLs(trailingFilters, leadingFilters, filteredRows, db);
		IdentifiedItem item = getConfig();
		if (item instanceof DateRange2) {
			DateRange2 dateRange = (DateRange2) item;
			// dates holds the first and last Julian day; only sorted day entries inside both
			// bounds, inclusive, are kept.
			int dates[] = project.GetDays(dateRange, db);
			dayRecords = new Vector();
			Vector allDays = project.GetAllDays(db);
			Collections.sort(allDays);
			for (int i = 0; i < allDays.size(); i++) {
				DateEntry de = (DateEntry) allDays.get(i);
				if (de.julianDay.mDay >= dates[0] && de.julianDay.mDay <= dates[1])
					dayRecords.add(de);
			}

			chartData = project.GetRankChartData(db, dates[0], dates[1], keywordUrls.GetKeys());
		} else if (item instanceof DateSelection) {
			DateSelection dateSelection = (DateSelection) item;
			Vector allDays = project.GetAllDays(db);
			Collections.sort(allDays);
			dayRecords = new Vector();
			if (dateSelection != null)
				dayRecords.addAll(dateSelection.mergeDates(allDays));
			chartData = project.GetRankChartData(db, dayRecords, keywordUrls.GetKeys());
		}
	}

	/**
	 * Equality key for a keyword id and page id pair, used in foundPages.
	 */
	private static class IdPairKey {

		private int keywordId;
		private int pageId;

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof IdPairKey))
				return false;
			IdPairKey cmp = (IdPairKey) obj;
			return keywordId == cmp.keywordId && pageId == cmp.pageId;
		}

		/**
		 * Mixes both ids; keywordId 1 and pageId 2 give 7 + 218 = 225, then 225 + 6977 = 7202.
		 */
		@Override
		public int hashCode() {
			int hash = 7;
			hash += 31 * hash + keywordId;
			hash += 31 * hash + pageId;
			return hash;
		}

		public IdPairKey(int keywordId, int pageId) {
			this.keywordId = keywordId;
			this.pageId = pageId;
		}
	}
}
