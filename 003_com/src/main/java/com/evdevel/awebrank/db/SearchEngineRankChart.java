/*
 * Builds a rank-over-time chart and table with one row per URL and search engine from stored rank
 * data. load must run first: it fetches the keyword/URL records for the filters, keeps the sorted
 * day entries for the configured date range or selection, and loads rank values into chartData
 * keyed by day and record id. fillRows walks those days twice, first collecting URL ids for one
 * matched-URL lookup, then building rows and one time series per row display name, with row text
 * colors taken from a palette in creation order. It then adds rows for filtered pages with no data
 * and passes the series through the base class scaling steps.
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.dates.DateRange2;
import com.evdevel.awebrank.dates.DateSelection;
import com.evdevel.awebrank.dates.IdentifiedItem;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.awebrank.ui.reports.ChartTimeSeries;
import com.evdevel.awebrank.ui.reports.serank.SERankChart;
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

public class SearchEngineRankChart extends RankChartBase {

	public SearchEngineRankChart(Project project) {
		super(project);
	}

	/**
	 * Rebuilds days, seriesByName and rows from what load fetched; if chartData or keywordUrls is
	 * null it returns before clearing anything.
	 */
	@Override
	public void fillRows(DatabaseAccess db) {
		if (chartData == null || keywordUrls == null) {
			return;
		}
		// Rows are keyed by "urlID<tab>engineID", one per URL and search engine pair.
		Hashtable hashtable = new Hashtable();
		days.clear();
		Vector seriesKeys = new Vector(chartData.GetKeys());
		Collections.sort(seriesKeys);
		seriesByName.clear();
		Vector chartDays = new Vector();
		for (Iterator iterator = dayRecords.iterator(); iterator.hasNext();)
			chartDays.add(Integer.toString(((DateEntry) iterator.next()).julianDay.mDay));

		// First pass gathers the URL id of every record on shown days so project URLs are matched
		// in one call.
		IntHashSet modifiedUrlSet = new IntHashSet();
		for (int i = 0; i < chartDays.size(); i++) {
			String day = (String) chartDays.get(i);
			Collection SKeys = chartData.GetSecondaryKeys(day);
			if (SKeys == null)
				continue;
			for (Iterator iterator1 = SKeys.iterator(); iterator1.hasNext();) {
				String SKey = (String) iterator1.next();
				// Unparsable keys stay -1 and are skipped along with a literal -1.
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
		boolean detailedInfo = false;
		boolean dotChart = false;
		IdentifiedItem item = getConfig();
		if (item instanceof DateRange2) {
			detailedInfo = ((DateRange2) item).getUnit() == DateRange2.UNIT_MONTHS;
			dotChart = ((DateRange2) item).getUnit() == DateRange2.UNIT_WEEKS;
		}
		// Each distinct converted day gets one column in days; repeats share it and are counted in
		// dayOccurrences.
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

		// Each new row takes the next palette index, e.g. the third row created uses color 2;
		// addMissingEntries continues from the value reached here.
		int colorOrdinal = 0;
		HashSet foundPages = new HashSet();
		// Per day, how many values each series name merged into that day's point, read by the
		// scaling steps.
		IntHashTable occurTimes = new IntHashTable();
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
				// A record counts only if the registry knows the engine id and the project has
				// that engine.
				if (!SearchEngineRegistry.getInstance().hasSubEngineId(seu.mSEID) || !project.GetStorage().hasSearchEngine(seu.mSEID, db))
					continue;
				String seuName = SearchEngineRegistry.getInstance().getDisplayNameById(seu.mSEID);
				int urlID = seu.mURLID;
				String urlText = project.GetURLText(urlID, db);
				if (urlText == null)
					continue;
				DomainPage page = project.GetPageForFoundURL(urlText, foundUrlsET, db);
				if (page != null)
					foundPages.add(new IdPairKey(seu.mSEID, page.GetId()));
				// Background color comes from the project's URL lookup; a null color drops the
				// record.
				Color bgcolor = project.GetURLColor(urlText, foundUrlsET, db);
				if (bgcolor == null)
					continue;
				String prefix = project.GetURLDisplayString(urlText, foundUrlsET, db);
				if (prefix == null)
					continue;
				String countString = (String) chartData.GetValue(day, SKey);
				if (countString == null)
					continue;
				int count = Integer.parseInt(countString);
				String key = (new StringBuilder()).append(urlID).append("\t").append(seu.mSEID).toString();
				MultipleDateOutputPanel.MultipleDateRow row = (MultipleDateOutputPanel.MultipleDateRow) hashtable.get(key);
				if (row == null) {
					row = new MultipleDateOutputPanel.MultipleDateRow(days.size());
					hashtable.put(key, row);
					row.textColor = SERankChart.getPaletteColor(colorOrdinal++);
					row.backgroundColor = bgcolor;
				}
				// A later record in the same column overwrites the earlier position; name, prefix
				// and lastPosition (the URL id) follow the last record.
				int idx = ((Integer) dayMap.get(jDay.mDay)).intValue();
				row.positions[idx] = count;
				row.name = seuName;
				row.rowIndex = seu.mSEID;
				row.prefix = prefix;
				row.lastPosition = urlID;
				// A count of -1 is kept in the row but adds no series point.
				if (count == -1)
					continue;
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
						// Points store rank plus one, so a count of 0 is plotted as 1.
						int value = count + 1;
						Day timeSeriesDay = new Day(jDay.GetGregorianDate());
						TimeSeriesDataItem dataItem = series.getDataItem(timeSeriesDay);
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
						// The row shows the merged point minus one; with 5 stored and a count of
						// 2, best keeps 3 (row 2) and average sums to 8 (row 7).
						row.positions[idx] = dataItem.getValue().intValue() - 1;
					} catch (SeriesException e) {
					}
					continue;
				}
				// Without a date range, a repeated day replaces the point instead of merging.
				series.addOrUpdate(new Day(jDay.GetGregorianDate()), Integer.valueOf(count + 1));
			}

		}

		// Missing rows must be in hashtable before rows is refilled, and series are scaled and
		// pruned before scaleByCounts.
		addMissingEntries(foundPages, hashtable, colorOrdinal, db);
		scaleAndPruneSeries(detailedInfo, dotChart, item, occurTimes);
		rows.clear();
		rows.addAll(hashtable.values());
		scaleByCounts(item, occurTimes);
	}

	/**
	 * Adds a row for each engine and filtered page pair absent from foundPages, walking the
	 * trailing filters or, when there are none, every engine in the project map. filteredRows may
	 * hold DomainPage objects or page ids; pages with no found URL are skipped, and rows are keyed
	 * by the found URL id.
	 */
	private void addMissingEntries(HashSet foundPages, Hashtable hashtable, int colorOrdinal, DatabaseAccess db) {
		for (Iterator iterator = (trailingFilters == null || trailingFilters.size() == 0) ? project.GetStorage().getSearchEngineMap(db).keySet().iterator() : trailingFilters.iterator(); iterator.hasNext();) {
			Integer seID = (Integer) iterator.next();
			for (Iterator iterator1 = filteredRows.iterator(); iterator1.hasNext();) {
				Object pageObj = iterator1.next();
				DomainPage page = null;
				if (pageObj instanceof DomainPage)
					page = (DomainPage) pageObj;
				else
					page = project.GetStorage().getDomainPages(db).GetPageForId((Integer) pageObj);
				if (page == null)
					continue;
				if (foundPages.contains(new IdPairKey(seID, page.GetId())))
					continue;
				FoundURL foundURL = project.GetFoundURL(page.toURL(), db);
				if (foundURL == null)
					continue;
				MultipleDateOutputPanel.MultipleDateRow row = new MultipleDateOutputPanel.MultipleDateRow(days.size());
				hashtable.put((new StringBuilder()).append(foundURL.GetID()).append("\t").append(seID).toString(), row);
				row.textColor = SERankChart.getPaletteColor(colorOrdinal++);
				row.name = SearchEngineRegistry.getInstance().getDisplayNameById(seID.intValue());
				row.rowIndex = seID.intValue();
				row.backgroundColor = page.GetColor();
				row.prefix = page.toDisplayURL();
			}

		}

	}

	/**
	 * Releases earlier chart data, then refetches keyword/URL records for the filters and rank
	 * data for the configured dates, setting what fillRows reads.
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
			// Only sorted day entries between dates[0] and dates[1], inclusive, are kept.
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
		} else {
			// Any config that is not a date range is taken as a date selection, and dayRecords
			// becomes the merged list itself.
			DateSelection dateSelection = (DateSelection) item;
			Vector allDays = project.GetAllDays(db);
			Collections.sort(allDays);
			dayRecords = (Vector) dateSelection.mergeDates(allDays);
			chartData = project.GetRankChartData(db, dayRecords, keywordUrls.GetKeys());
		}
	}

	/**
	 * Equality key for a search engine id and page id pair held in foundPages; keywordId stores
	 * the engine id here.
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
		 * Mixes both ids; 1 and 2 give 7 + 218 = 225, then 225 + 6977 = 7202.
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
