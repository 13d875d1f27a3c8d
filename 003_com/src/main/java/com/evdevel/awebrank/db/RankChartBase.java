/*
 * Holds the state shared by rank chart builders and the steps that follow a subclass's load and
 * fillRows. Filter setters and setConfig shape what load fetches, and fillRows fills rows, days
 * and seriesByName. applyFilter copies matching rows into rankedRows and all series into
 * seriesCopy. populateChart or redrawChart then put seriesCopy on the chart made by createChart,
 * so createChart has to come first. For averaged date ranges, fillRows stores summed values that
 * scaleAndPruneSeries and scaleByCounts divide by the counts it collected per day and display
 * name.
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.dates.DateRange2;
import com.evdevel.awebrank.dates.DateSelection;
import com.evdevel.awebrank.dates.IdentifiedItem;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.awebrank.ui.reports.ChartTimeSeries;
import com.evdevel.charts.TimeSeriesChart;
import com.evdevel.data.DateEntry;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.JulianDay;

import java.awt.Color;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeriesDataItem;

public abstract class RankChartBase
{
    /**
     * The leading and trailing filter ids and the selected row ids are handed to the storage query
     * in load; the setters build single-element lists from int arguments, with -1 meaning none.
     */
    protected AbstractList leadingFilters;

    protected AbstractList trailingFilters;

    protected AbstractList filteredRows;

    /**
     * One MultipleDateRow per URL or page, each holding one positions entry per column in days.
     */
    protected Vector rows = new Vector();

    /**
     * Holds the rows kept by applyFilter; getFilteredRows returns this list and sortRows orders
     * it.
     */
    protected Vector rankedRows = new Vector();

    /**
     * One JulianDay per column, in the order fillRows created the columns.
     */
    protected Vector days = new Vector();

    /**
     * Chart series by display title, rebuilt by fillRows; seriesCopy is the set actually drawn and
     * is refilled from this map by applyFilter.
     */
    protected HashMap seriesByName = new HashMap();

    protected HashMap seriesCopy = new HashMap();

    /**
     * Rank values keyed first by julian day string and then by entry id string.
     */
    protected HashtableResultSet chartData; // data for line graph

    // SE/keyword/URL entries, looked up by id
    protected SimpleSEKeywordURLResultSet keywordUrls;

    protected MultipleDateOutputPanel.RowComparator rowComparator;

    protected Project project;

    protected IdentifiedItem config;

    protected TimeSeriesChart chart;

    /**
     * DateEntry records chosen by load; their first and last entries set the end points of the
     * dummy series.
     */
    protected Vector dayRecords = new Vector();

    public RankChartBase(Project project)
    {
        this.project = project;
    }

    abstract public void fillRows(DatabaseAccess dbAccess);

    abstract public void load(DatabaseAccess dbAccess);

    /**
     * Only rankedRows is ordered; rows is left as it is.
     */
    public void sortRows()
    {
        Collections.sort(rankedRows, rowComparator);
    }

    /**
     * The three filter setters differ only in which inputs arrive as lists and which as single
     * ids; a list argument is stored as given, not copied.
     */
    public void setLeadingAndTrailingFilters(int leadingFilter, AbstractList trailingFilters, int filteredRow)
    {
        leadingFilters = new Vector();
        if (leadingFilter != -1)
        {
            leadingFilters.add(new Integer(leadingFilter));
        }

        this.trailingFilters = trailingFilters;

        filteredRows = new Vector();
        if (filteredRow != -1)
        {
            filteredRows.add(new Integer(filteredRow));
        }
    }

    public void setLeadingAndTrailingFiltersFromLists(AbstractList leadingFilters, int trailingFilter,
            AbstractList filteredRows)
    {
        this.leadingFilters = leadingFilters;
        this.trailingFilters = new Vector();
        if (trailingFilter != -1)
        {
            this.trailingFilters.add(new Integer(trailingFilter));
        }
        this.filteredRows = filteredRows;
    }

    public void setFiltersWithFilteredRows(int leadingFilter, int trailingFilter, AbstractList filteredRows)
    {
        leadingFilters = new Vector();
        if (leadingFilter != -1)
        {
            leadingFilters.add(new Integer(leadingFilter));
        }
        trailingFilters = new Vector();
        if (trailingFilter != -1)
        {
            trailingFilters.add(new Integer(trailingFilter));
        }
        this.filteredRows = filteredRows;
    }

    public IdentifiedItem getConfig()
    {
        return config;
    }

    public void setConfig(IdentifiedItem config)
    {
        this.config = config;
    }

    /**
     * Has to run before populateChart or redrawChart, which use chart directly.
     */
    public void createChart(boolean showLegend, String yAxisLabel, boolean showXAxisGrid, boolean showYAxisGrid,
            ResourceBundle rb)
    {
        chart = new TimeSeriesChart(showLegend, yAxisLabel, showXAxisGrid, showYAxisGrid);
        chart.initChart(rb);
    }

    public Vector getRows()
    {
        return rows;
    }

    public void setRows(Vector rows)
    {
        this.rows = rows;
    }

    /**
     * Returns rankedRows, the list applyFilter fills, not rows.
     */
    public Vector getFilteredRows()
    {
        return rankedRows;
    }

    public void setRankedRows(Vector rankedRows)
    {
        this.rankedRows = rankedRows;
    }

    public Vector getDays()
    {
        return days;
    }

    public void setDays(Vector days)
    {
        this.days = days;
    }

    public HashMap getSeriesByName()
    {
        return seriesByName;
    }

    public void setSeriesByName(HashMap seriesByName)
    {
        this.seriesByName = seriesByName;
    }

    public HashMap getSeriesCopy()
    {
        return seriesCopy;
    }

    public void setSeriesCopy(HashMap seriesCopy)
    {
        this.seriesCopy = seriesCopy;
    }

    public HashtableResultSet getChartData()
    {
        return chartData;
    }

    public void setChartData(HashtableResultSet chartData)
    {
        this.chartData = chartData;
    }

    public SimpleSEKeywordURLResultSet getKeywordUrls()
    {
        return keywordUrls;
    }

    public void setKeywordUrls(SimpleSEKeywordURLResultSet keywordUrls)
    {
        this.keywordUrls = keywordUrls;
    }

    public MultipleDateOutputPanel.RowComparator getRowComparator()
    {
        return rowComparator;
    }

    public void setRowComparator(MultipleDateOutputPanel.RowComparator rowComparator)
    {
        this.rowComparator = rowComparator;
    }

    /*
     * For a date range by week (unit 1) or month (unit 2) whose selection is not 3, changes the day key to the
     * julian week / month; otherwise the day key is returned unchanged.
     */
    protected String convertDay(String day)
    {

        IdentifiedItem config = getConfig();
        // A DateSelection has already merged its days, so its keys are columns as they stand. For
        // example, with a week summary, two days of the same week both return that week's julian
        // day, which fillRows turns into one column.
        if (config instanceof DateSelection)
        {
            return day;
        }
        else
        {
            int dayInt = Integer.parseInt(day);
            JulianDay jday = new JulianDay(dayInt);
            DateRange2 o = (DateRange2) config;
            if ((o.getUnit() == DateRange2.UNIT_WEEKS) && (o.getSelection() != DateRange2.SELECTION_ALL_DAYS))
            {
                return jday.GetJulianWeek() + "";
            }
            else if ((o.getUnit() == DateRange2.UNIT_MONTHS) && (o.getSelection() != DateRange2.SELECTION_ALL_DAYS))
            {
                return jday.GetJulianMonth() + "";
            }
            else
            {
                return day;
            }
        }
    }

    public TimeSeriesChart getChart()
    {
        return chart;
    }

    public void setChart(TimeSeriesChart chart)
    {
        this.chart = chart;
    }

    /**
     * Adds the collection of series in <code>seriesCopy</code> to the chart. Note that the series in seriesCopy may not
     * be the same as those currently in the chart.
     */
    public void populateChart()
    {
        // remove all existing series
        chart.getDataset().removeAllSeries();

        // The series map is replaced before the series are added so it matches what the chart
        // holds.
        chart.setSeriesMap(seriesCopy);

        // add back previous series
        int i = 0;
        ChartTimeSeries series;
        // i counts the series in the order they are added, and that count is the renderer index
        // used for each series' color.
        for (Iterator iter = seriesCopy.values().iterator(); iter.hasNext();)
        {
            series = (ChartTimeSeries) iter.next();
            chart.addSeries(series);
            chart.getChart().getXYPlot().getRenderer().setSeriesPaint(i++, series.GetColor());
        }

    }

    public void redrawChart()
    {
        populateChart();
        chart.getDataset().FireAllChanges();
    }

    /**
     * Copies the rows matching the template's filter into the list returned by <code>getFilteredRows()</code>.
     */
    public void applyFilter(ReportTemplate t)
    {
        // seriesCopy is reset to every series, so the chart shows all lines regardless of which
        // rows the filter keeps.
        getFilteredRows().clear();
        // reset chart
        getSeriesCopy().clear();
        getSeriesCopy().putAll(getSeriesByName());

        OverviewRankData fd = null;
        for (Iterator it = getRows().iterator(); it.hasNext();)
        {
            MultipleDateOutputPanel.MultipleDateRow row = (MultipleDateOutputPanel.MultipleDateRow) it.next();
            Filter f = t.getFilterObject();
            // Without a filter every row is kept and its changes array is cleared.
            if (f == null)
            {
                getFilteredRows().add(row);
                row.changes = null;
                continue;
            }
            boolean match = false;
            row.changes = new int[row.positions.length];
            for (int j = 0; j < row.positions.length; j++)
            {
                int position = row.positions[j];
                // -2 is the previous position given for the first column, which has no
                // predecessor.
                int prevPosition = -2;
                if (j != 0)
                {
                    prevPosition = row.positions[j - 1];
                }
                if (fd == null)
                {
                    // One OverviewRankData is reused for every check, with both positions reset
                    // each time.
                    fd = new OverviewRankData();
                }
                fd.SetPosition(position);
                fd.SetPrevPosition(prevPosition);
                if (f.MatchesRankData(fd))
                {
                    match = true;
                    row.changes[j] = position;
                }
                else if (ReportPreferencesPanel.isMultipleDateNotMatch())
                {
                    row.changes[j] = -3;
                }
                else
                {
                    row.changes[j] = position;
                }
            }
            if (match)
            {
                getFilteredRows().add(row);
            }
        }

    }

    /**
     * Turns the summed positions that fillRows leaves for an averaged date range back into average
     * ranks; any other config leaves rows untouched.
     */
    protected void scaleByCounts(IdentifiedItem config, IntHashTable countsByDay)
    {
        boolean isSummarized = config instanceof DateRange2;
        if (isSummarized)
        {
            DateRange2 o = (DateRange2) config;
            int selection = o.getSelection();
            // selection 1 sums the ranks
            if (selection == DateRange2.SELECTION_AVERAGE)
            {
                for (Iterator it = rows.iterator(); it.hasNext();)
                {
                    MultipleDateOutputPanel.MultipleDateRow row = (MultipleDateOutputPanel.MultipleDateRow) it.next();
                    for (int i = 0; i < row.positions.length; i++)
                    {
                        Integer count = null;
                        // Counts are looked up by the column's day and the row's display name; a
                        // missing table or count leaves the position as it is.
                        Hashtable innerTable = (Hashtable) countsByDay.get(((JulianDay) days.get(i)).mDay);
                        if (innerTable != null)
                        {
                            count = (Integer) innerTable.get(row.getDisplayName());
                            if (count != null)
                            {
                                // positions holds the sum of the rank + 1 values minus 1, so 1 is
                                // added back, the sum divided by the count and 1 taken off. For
                                // ranks 3 and 5 the row holds 9, and (9 + 1) / 2 - 1 = 4. Integer
                                // division rounds down.
                                row.positions[i] = ((row.positions[i] + 1) / count.intValue()) - 1;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scales the series in the chart data by frequency count.
     */
    protected void scaleAndPruneSeries(boolean isMonth, boolean isWeek, IdentifiedItem config, IntHashTable countsByDay)
    {
        boolean isSummarized = config instanceof DateRange2;

        if (isSummarized)
        {
            DateRange2 o = (DateRange2) config;
            int selection = o.getSelection();
            // selection 1 sums the ranks
            if (selection == DateRange2.SELECTION_AVERAGE)
            {
                Object seriesName;
                ChartTimeSeries series;
                Hashtable innerTable;
                for (Iterator iter = seriesByName.keySet().iterator(); iter.hasNext();)
                {
                    seriesName = iter.next();
                    series = (ChartTimeSeries) seriesByName.get(seriesName);
                    // recompute position for each date
                    for (int i = 0; i < series.getItemCount(); i++)
                    {
                        TimeSeriesDataItem item = series.getDataItem(i);
                        Date d = ((Day) item.getPeriod()).getStart();
                        // The item's date is turned back into a julian day number to find the
                        // count table fillRows stored for that column.
                        int day = new JulianDay(d).mDay;

                        // get frequencies
                        Integer count;
                        innerTable = (Hashtable) countsByDay.get(day);
                        if (innerTable != null)
                        {
                            count = null;
                            count = (Integer) innerTable.get(seriesName);
                            if (count != null)
                            {
                                // compute average value
                                int newValue = ((item.getValue().intValue()) / count.intValue());

                                if (newValue == 0)
                                {
                                    // remove any unranked item
                                    series.delete(i, i);
                                    // delete shifts later items down one place, so the index steps
                                    // back to check the item now at i.
                                    i--;
                                }
                                else
                                {
                                    item.setValue(newValue);
                                }
                            }
                        }
                    }
                }
            }
        }

        // make series end points equal
        if (dayRecords != null && dayRecords.size() > 0)
        {
            // the dummy series starts on the first day and ends on the last day, or on the julian week / month of
            // the last day when summarizing by week / month
            Day d = new Day(((DateEntry) dayRecords.get(0)).julianDay.GetGregorianDate());
            // The series is built after averaging, so its values are never divided. It is stored
            // in seriesByName under an empty name, so applyFilter copies it into seriesCopy with
            // the rest.
            ChartTimeSeries dummySeries = new ChartTimeSeries("", Color.white, true);
            dummySeries.add(d, -10000000);
            if (dayRecords.size() > 1)
            {
                int day;
                if (isMonth || isWeek)
                {
                    if (isMonth)
                    {
                        day = ((DateEntry) dayRecords.get(dayRecords.size() - 1)).julianDay.GetJulianMonth();
                    }
                    else
                    {
                        day = ((DateEntry) dayRecords.get(dayRecords.size() - 1)).julianDay.GetJulianWeek();
                    }
                    // The week or month number is used as a julian day for the point's date, the
                    // same way fillRows dates summarized points.
                    d = new Day(new JulianDay(day).GetGregorianDate());
                }
                else
                {
                    d = new Day(((DateEntry) dayRecords.get(dayRecords.size() - 1)).julianDay.GetGregorianDate());
                }
                // addOrUpdate leaves a single point when the last date equals the first.
                dummySeries.addOrUpdate(d, -10000000);

            }
            seriesByName.put("", dummySeries);
        }
    }

}
