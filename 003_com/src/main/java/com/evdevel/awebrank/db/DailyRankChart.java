/*
 * Turns loaded rank data into one table row per ranked URL and one chart line per URL display
 * title. Each column is a day, or a julian week or month when a date range summarizes by week or
 * month. load must run first: it fetches the SE/keyword/URL entries for the current filters, picks
 * the day records from the configured range or date selection, and reads rank values keyed by day
 * number and entry id into chartData. fillRows then reads that data back day by day and fills
 * rows, days and seriesByName. It then hands them to the base class helpers that scale averaged
 * values, add the end-point series and sort.
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.dates.DateRange2;
import com.evdevel.awebrank.dates.DateSelection;
import com.evdevel.awebrank.dates.IdentifiedItem;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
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

/**
 * Rank chart data for the URLs of a project over a series of days, weeks or months, shown both as rows and as line
 * graph series.
 */
public class DailyRankChart extends RankChartBase
{
    public DailyRankChart(Project project)
    {
        super(project);
    }

    /**
     * Builds the rows, the days and the chart series (<code>rows, days, seriesByName</code>) from the loaded rank
     * data.
     */
    @Override
    public void fillRows(DatabaseAccess dbAccess)
    {
        // no data loaded
        if (chartData == null || keywordUrls == null)
        {
            // Returning here leaves rows, days and series from any earlier call untouched, since
            // all clearing happens only after this check.
            return;
        }
        // Rows are keyed by URL id, so every engine or keyword entry that points at the same URL
        // updates one row.
        IntHashTable rowMap = new IntHashTable();
        // days is rebuilt from the day records below, and its order sets the column index used in
        // every row's positions array.
        days.clear();

        Vector sortedKeys = new Vector(chartData.GetKeys());
        Collections.sort(sortedKeys);

        // Series are recreated on each call; the base class later copies this map into seriesCopy
        // for drawing.
        seriesByName.clear();

        // change to day with DateEntry list
        Vector dayRecordIds = new Vector();
        // chartData is keyed by the julian day number as a string, so the day records are turned
        // into those same strings once and reused by the three passes below.
        for (Iterator iter = dayRecords.iterator(); iter.hasNext();)
        {
            DateEntry dr = (DateEntry) iter.next();
            dayRecordIds.add(Integer.toString(dr.julianDay.mDay));
        }

        // find all referenced URLs; extract SE/keyword IDs from chart data
        String curDay;
        String curId;
        int intId;
        ProjectStorage.SEKeywordURL keywordUrl;
        IntHashSet ids = new IntHashSet();
        // The first pass only gathers the URL ids behind all ranked entries, so the project's URL
        // matches can be fetched in one query before any row is built.
        for (int i = 0; i < dayRecordIds.size(); i++)
        {
            curDay = (String) dayRecordIds.get(i);
            Collection keys = chartData.GetSecondaryKeys(curDay);
            // if date is not defined in DB skip it
            if (keys == null) continue;
            for (Iterator it = keys.iterator(); it.hasNext();)
            {
                curId = (String) it.next();
                intId = -1;
                try
                {
                    intId = Integer.parseInt(curId);
                }
                catch (NumberFormatException nfe)
                {
                    // nothing
                }
                // Keys that are not numbers are skipped; because -1 is the sentinel, an entry
                // whose id really is -1 is skipped as well.
                if (intId == -1) continue;

                // find actual SE/keyword ID and URL ID
                keywordUrl = (ProjectStorage.SEKeywordURL) keywordUrls.GetValue(intId);
                if (keywordUrl == null) continue;
                ids.add(keywordUrl.mURLID);
            }
        }

        // foundUrls is passed to the page, color and display lookups in the third pass.
        IntHashSetResultSet foundUrls = project.GetStorage().getProjectURLsForMatchedURL(ids, dbAccess);

        IntHashTable seidToIndex = new IntHashTable();
        IntHashTable numSeidsPerDay = new IntHashTable();
        String key;
        // The second pass makes the columns. With a week or month summary several day records
        // convert to the same key; for example, two days of one week both become that week's
        // julian day. Only the first of them adds a column, and seidToIndex maps the converted day
        // to that column index.
        for (int i = 0; i < dayRecordIds.size(); i++)
        {
            key = (String) dayRecordIds.get(i);
            key = convertDay(key);

            JulianDay jDay = new JulianDay(Integer.parseInt(key));
            if (!days.contains(jDay))
            {
                days.add(jDay);
                seidToIndex.put(jDay.mDay, new Integer(days.size() - 1));

                // count the day records merged into each day
                numSeidsPerDay.put(jDay.mDay, new Integer(1));

            }
            else
            {
                Integer numSeid = (Integer) numSeidsPerDay.get(jDay.mDay);
                numSeidsPerDay.put(jDay.mDay, new Integer(numSeid.intValue() + 1));
            }

        }

        // isMonth and isWeek only affect where scaleAndPruneSeries places the end-point series;
        // with a DateSelection both stay false.
        boolean isMonth = false;
        boolean isWeek = false;
        IdentifiedItem config = getConfig();
        if (config instanceof DateRange2)
        {
            isMonth = ((DateRange2) config).getUnit() == DateRange2.UNIT_MONTHS;
            isWeek = ((DateRange2) config).getUnit() == DateRange2.UNIT_WEEKS;
        }
        // Maps each converted day to a table of display title to the number of ranks merged into
        // that column; the base class divides averaged sums by these counts.
        IntHashTable rankNumbersPerDatePerName = new IntHashTable();

        // Holds the ids of pages that do have ranks, and addPageRows skips them.
        HashSet foundPageIds = new HashSet();
        // The third pass fills rows and series; an entry is dropped without a row when its URL
        // text, color, display title or rank value is missing.
        for (int i = 0; i < dayRecordIds.size(); i++)
        {
            curDay = (String) dayRecordIds.get(i);
            // key2 is the converted day, so it selects the column and, for week or month
            // summaries, the date the chart point is placed on.
            JulianDay key2 = new JulianDay(Integer.parseInt(convertDay(curDay)));

            Collection keys = chartData.GetSecondaryKeys(curDay);
            // if date is not defined in DB skip it
            if (keys == null) continue;
            for (Iterator it = keys.iterator(); it.hasNext();)
            {
                curId = (String) it.next();
                intId = -1;
                try
                {
                    intId = Integer.parseInt(curId);
                }
                catch (NumberFormatException nfe)
                {
                    // nothing
                }
                if (intId == -1) continue;

                // find actual SE/keyword ID and URL ID
                keywordUrl = (ProjectStorage.SEKeywordURL) keywordUrls.GetValue(intId);
                if (keywordUrl == null) continue;
                int urlId = keywordUrl.mURLID;

                String url = project.GetURLText(urlId, dbAccess);
                if (url == null) continue;

                DomainPage dp = project.GetPageForFoundURL(url, foundUrls, dbAccess);
                if (dp != null)
                {
                    foundPageIds.add(dp.GetId());
                }
                // find color to use
                Color c = project.GetURLColor(url, foundUrls, dbAccess);
                if (c == null) continue;

                // for display
                String title = project.GetURLDisplayString(url, foundUrls, dbAccess);
                if (title == null) continue;

                // find actual value

                String display;
                display = (String) chartData.GetValue(curDay, curId);
                if (display == null) continue;
                int rankValue = Integer.parseInt(display);
                MultipleDateOutputPanel.MultipleDateRow row = (MultipleDateOutputPanel.MultipleDateRow) rowMap.get(urlId);
                // The row is sized to the final column count, which is why the second pass has to
                // finish before any row exists.
                if (row == null)
                {
                    row = new MultipleDateOutputPanel.MultipleDateRow(days.size());
                    rowMap.put(urlId, row);
                    row.textColor = c;
                }
                int theIndex = ((Integer) seidToIndex.get(key2.mDay)).intValue();
                // The raw rank goes into the row first; for a date range the combined value
                // overwrites it further down, and a later entry for the same URL and column
                // replaces it.
                row.positions[theIndex] = rankValue;
                row.name = title;
                row.rowIndex = urlId;
                // negative ranks are not charted
                if (rankValue < 0) continue;
                // create new series, if necessary
                TimeSeries series = (TimeSeries) seriesByName.get(title);
                if (series == null)
                {
                    series = new ChartTimeSeries(title, c, true);
                    seriesByName.put(title, series);
                }

                // add rank
                if (config instanceof DateRange2)
                {
                    DateRange2 selection = (DateRange2) config;
                    Hashtable rankNumbersPerDate = null;
                    try
                    {

                        // Counts are kept per converted day and title for every selection, though
                        // only the averaging code in the base class reads them.
                        rankNumbersPerDate = (Hashtable) rankNumbersPerDatePerName.get(key2.mDay);
                        if (rankNumbersPerDate == null)
                        {
                            rankNumbersPerDate = new Hashtable();
                            rankNumbersPerDatePerName.put(key2.mDay, rankNumbersPerDate);
                        }

                        if (rankNumbersPerDate.get(title) == null)
                        {
                            rankNumbersPerDate.put(title, 1);
                        }
                        else
                        {
                            Integer soFar = (Integer) rankNumbersPerDate.get(title);
                            rankNumbersPerDate.put(title, soFar.intValue() + 1);
                        }

                        // chart values are rank + 1
                        Day intDay = new Day(key2.GetGregorianDate());

                        // The existing point for this title and column decides whether this rank
                        // starts the column or is combined with an earlier one.
                        TimeSeriesDataItem cur = series.getDataItem(intDay);

                        // Example for one week with ranks 3 then 5 for a title: the first stores
                        // 4. With BEST the second value, 6, is not lower, so 4 stays and the row
                        // shows 3. With LOWEST it becomes 6 and the row shows 5. With AVERAGE it
                        // becomes 10 and the row shows 9 until scaleByCounts divides it.
                        rankValue++;
                        if (cur == null)
                        {

                            series.add(intDay, rankValue);
                            // The first point for a column skips the row update below, because the
                            // row already holds the raw rank.
                            continue;
                        }
                        else if (selection.getSelection() == DateRange2.SELECTION_BEST)
                        {
                            // keep the lowest value
                            if (cur.getValue().intValue() > rankValue)
                            {
                                cur.setValue(rankValue);
                            }
                        }
                        else if (selection.getSelection() == DateRange2.SELECTION_LOWEST)
                        {
                            // keep the highest value
                            if (cur.getValue().intValue() < rankValue)
                            {
                                cur.setValue(rankValue);
                            }
                        }
                        else if (selection.getSelection() == DateRange2.SELECTION_AVERAGE)
                        {
                            // sum the values
                            cur.setValue(cur.getValue().intValue() + rankValue);
                        }
                        // Any other selection leaves the point unchanged, so this line then just
                        // copies the stored value, minus the offset, back to the row.
                        row.positions[theIndex] = cur.getValue().intValue() - 1;
                    }
                    catch (SeriesException se)
                    {
                        // skip this entry
                    }

                }
                else
                {
                    // With a DateSelection every key is its own day; a later entry for a day
                    // already charted for this title replaces it, as it does in the row.
                    series.addOrUpdate(new Day(key2.GetGregorianDate()), Integer.valueOf(rankValue + 1));
                }
            }
        }
        // Pages collected in foundPageIds already have rows; the remaining pages get empty rows so
        // they still appear in the table.
        addPageRows(foundPageIds, rowMap, dbAccess);
        // Series averaging and the end-point series come before rows are published, and
        // scaleByCounts has to run after rows.addAll because it walks rows.
        scaleAndPruneSeries(isMonth, isWeek, config, rankNumbersPerDatePerName);
        rows.clear();
        rows.addAll(rowMap.values());

        scaleByCounts(config, rankNumbersPerDatePerName);
        // sortRows orders rankedRows with rowComparator; rows itself keeps the order of
        // rowMap.values().
        sortRows();
    }

    /**
     * Adds rows to <code>rowMap</code> for the project's pages which have no recorded ranks.
     * 
     * @param ids
     *            ids of pages that should be skipped
     * @param rowMap
     *            container of rows
     * @param dbAccess
     *            database access
     */
    private void addPageRows(HashSet ids, IntHashTable rowMap, DatabaseAccess dbAccess)
    {
        Object pageObj;
        DomainPage page;
        FoundURL fu;
        Collection keys = null;
        // A non-empty filteredRows restricts the pages to those listed; otherwise every domain
        // page key of the project is used.
        if (filteredRows != null && filteredRows.size() != 0)
        {
            keys = filteredRows;
        }
        else
        {
            keys = project.GetStorage().getDomainPages(dbAccess).GetKeys();
        }
        for (Iterator it = keys.iterator(); it.hasNext();)
        {
            pageObj = it.next();
            page = null;
            if (pageObj instanceof DomainPage)
            {
                page = (DomainPage) pageObj;
            }
            else
            {
                // Elements may be DomainPage objects or Integer page ids; ids are resolved against
                // the project's domain pages, and ids that resolve to null are skipped.
                page = project.GetStorage().getDomainPages(dbAccess).GetPageForId((Integer) pageObj);
            }
            if (page == null || ids.contains(page.GetId())) continue;

            fu = project.GetFoundURL(page.toURL(), dbAccess);
            if (fu == null) continue;

            MultipleDateOutputPanel.MultipleDateRow row = new MultipleDateOutputPanel.MultipleDateRow(days.size());
            // Page rows share the key space of ranked rows, the found URL id. No positions are
            // written here, so they keep whatever the row constructor sets.
            rowMap.put(fu.GetID(), row);
            row.textColor = page.GetColor();
            row.name = page.toDisplayURL();
        }
    }

    /**
     * Loads the keyword URLs, the day records and the rank chart data from the database.
     */
    @Override
    public void load(DatabaseAccess dbAccess)
    {
        // clear data
        if (chartData != null)
        {
            // Earlier data is released before reloading; keywordUrls is replaced right after in
            // any case.
            chartData.CleanupAll();
            keywordUrls = null;
        }
        // The SE/keyword/URL entries depend on the filters set through the base class setters, so
        // those must be set before load.
        keywordUrls = project.GetStorage().getSimpleSEKeywordURLs(trailingFilters, leadingFilters, filteredRows,
                dbAccess);

        IdentifiedItem config = getConfig();

        if (config instanceof DateRange2)
        {
            DateRange2 selection = (DateRange2) config;

            // info[0] and info[1] are the first and last julian day of the selected range, both
            // included by the check below.
            int[] info = project.GetDays(selection, dbAccess);
            dayRecords = new Vector();
            Vector allDays = project.GetAllDays(dbAccess);
            // Sorting keeps dayRecords in date order. fillRows relies on that order to create
            // columns, and scaleAndPruneSeries uses it to find the first and last day.
            Collections.sort(allDays);
            for (int i = 0; i < allDays.size(); i++)
            {
                DateEntry dr = (DateEntry) allDays.get(i);
                if (dr.julianDay.mDay >= info[0] && dr.julianDay.mDay <= info[1])
                {
                    dayRecords.add(dr);
                }
            }

            chartData = project.GetRankChartData(dbAccess, info[0], info[1], keywordUrls.GetKeys());

        }
        else
        {
            // Any config that is not a DateRange2 is treated as a DateSelection, whose mergeDates
            // picks the day records from the sorted full list.
            DateSelection selection = (DateSelection) config;
            Vector allDays = project.GetAllDays(dbAccess);
            Collections.sort(allDays);
            dayRecords = (Vector) selection.mergeDates(allDays);
            chartData = project.GetRankChartData(dbAccess, dayRecords, keywordUrls.GetKeys());
        }

    }
}
