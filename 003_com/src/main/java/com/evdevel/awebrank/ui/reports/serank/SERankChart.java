/*
 * Builds search-engine rank charts from stored rank data. It loads, for a combined ID and a list
 * of IDs, the keyword/search-engine/URL records and their per-day positions, then turns them into
 * JFreeChart time series grouped by search engine name and display URL. The data constructors call
 * buildPanel and then loadData, which fills keywordUrlResultSet and the inherited resultSet, runs
 * buildChartData and refreshes the chart. buildChartData stores a map that setUpdating later walks
 * to add series, and getSeriesStyle colors series using the seriesCount that setUpdating
 * maintains. The settings ContinousGraphs and ShowBestInGraphs choose between one continuous line
 * per pair or broken segments, and whether the best daily value wins.
 */
package com.evdevel.awebrank.ui.reports.serank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.db.SimpleSEKeywordURLResultSet;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.ui.reports.AWRChart;
import com.evdevel.awebrank.ui.reports.ChartTimeSeries;
import com.evdevel.charts.SeriesStyle;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.InterfaceContext;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.UrlNormalizer;

import java.awt.Color;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import org.jfree.data.general.SeriesException;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;

/**
 * Chart subclass that supplies rank data and series styles to AWRChart; several query and date
 * overrides only return null, 0 or false.
 */
public class SERankChart extends AWRChart {

    /**
     * Storage keys for the chart's value and time ranges, handed out through the getter methods
     * further down.
     */
    public static final String valueRangeStartKey = "SERankChart.ValueRangeStart";
    public static final String valueRangeEndKey = "SERankChart.ValueRangeEnd";
    public static final String valueRangeMaxCustomKey = "SERankChart.ValueRangeMaxCustom";
    public static final String valueRangeMinCustomKey = "SERankChart.ValueRangeMinCustom";

    public static final String timeRangeStartKey = "SERankChart.TimeRangeStart";
    public static final String timeRangeEndKey = "SERankChart.TimeRangeEnd";
    public static final String timeRangeCustomStartKey = "SERankChart.TimeRangeCustomStart";
    public static final String timeRangeCustomEndKey = "SERankChart.TimeRangeCustomEnd";

    /**
     * Same text as the literal returned by getLastSelectedValueRangeIndexKey, which does not read
     * this constant.
     */
    public static final String lastSelectedValueRangeIndexKey = "SERankChart.LastSelectedValueRangeIndex";
    /**
     * Number of series visited in the last setUpdating pass; getSeriesStyle uses its current value
     * to pick the palette color.
     */
    protected int seriesCount;
    /**
     * Search engine IDs to keep, null meaning no filter; set only by the single-ID constructor,
     * from its keywordIDs list.
     */
    private HashSet seIds;
    /**
     * Maps record indices found in the rank rows to SEKeywordURL records; every loadData call
     * rebuilds or clears it.
     */
    private SimpleSEKeywordURLResultSet keywordUrlResultSet;
    /**
     * Project given to the data constructors; null after the panel constructor, in which case
     * getProject falls back to the input's project.
     */
    private Project project;
    /**
     * Series colors, read through getPaletteColor with the index wrapped modulo the array length,
     * so colors repeat once the index passes the end.
     */
    private static final Color[] PALETTE = new Color[]{
            new Color(0x33, 0x66, 0x00),
            new Color(0x99, 0x99, 0x00),
            new Color(0x99, 0x33, 0x00),
            new Color(0x99, 0x00, 0x33),
            new Color(0x99, 0x00, 0x99),
            new Color(0x00, 0x00, 0x99),
            new Color(0x00, 0x99, 0x99),
            new Color(0x00, 0xCC, 0x99),
            new Color(0x33, 0xCC, 0x00),
            new Color(0xCC, 0xCC, 0x00),
            new Color(0xCC, 0x99, 0x00),
            new Color(0xCC, 0x66, 0x00),
            new Color(0xCC, 0x00, 0x66),
            new Color(0xCC, 0x00, 0xCC),
            new Color(0x99, 0x00, 0xCC),
            new Color(0x00, 0x00, 0xCC),
            new Color(0x00, 0x66, 0xCC),
            new Color(0x00, 0x99, 0xCC),
            new Color(0x00, 0xCC, 0xCC),
            new Color(0x00, 0xFF, 0x33),
            new Color(0xCC, 0xFF, 0x00),
            new Color(0xFF, 0xCC, 0x00),
            new Color(0xFF, 0x99, 0x00),
            new Color(0xFF, 0x66, 0x00),
            new Color(0xFF, 0x00, 0x66),
            new Color(0xCC, 0x00, 0xFF),
            new Color(0x99, 0x00, 0xFF),
            new Color(0x00, 0x33, 0xFF),
            new Color(0x00, 0x99, 0xFF),
            new Color(0x00, 0xCC, 0xFF),
            new Color(0x33, 0xFF, 0xCC),
            new Color(0x33, 0xFF, 0x33),
            new Color(0xCC, 0xFF, 0x33),
            new Color(0xCC, 0xFF, 0x33),
            new Color(0xFF, 0xCC, 0x33),
            new Color(0xFF, 0x99, 0x33),
            new Color(0xFF, 0x99, 0x33),
            new Color(0xFF, 0x33, 0x99),
            new Color(0xFF, 0x33, 0xFF),
            new Color(0x99, 0x33, 0xFF),
            new Color(0x66, 0x00, 0xFF),
            new Color(0x33, 0x33, 0xFF),
            new Color(0x33, 0x99, 0xFF),
            new Color(0x33, 0xCC, 0xFF),
            new Color(0x66, 0xFF, 0xCC),
            new Color(0x66, 0xFF, 0x99),
            new Color(0xCC, 0xFF, 0x66),
            new Color(0xFF, 0xCC, 0x66),
            new Color(0xFF, 0x99, 0x66),
            new Color(0xFF, 0x66, 0x99),
            new Color(0xFF, 0x66, 0xFF),
            new Color(0x99, 0x66, 0xFF),
            new Color(0x66, 0x66, 0xFF),
            new Color(0x66, 0x99, 0xFF),
            new Color(0x99, 0xFF, 0xCC),
            new Color(0xCC, 0xFF, 0x99),
            new Color(0xFF, 0xFF, 0x99),
            new Color(0xFF, 0x99, 0x99),
            new Color(0xFF, 0x99, 0xFF),
            new Color(0xCC, 0x99, 0xFF),
            new Color(0x99, 0x99, 0xFF),
            new Color(0x99, 0xCC, 0xFF),
            new Color(0x99, 0xFF, 0xFF),
            new Color(0xCC, 0xFF, 0xCC),
            new Color(0xFF, 0xFF, 0xCC),
            new Color(0xFF, 0xCC, 0xCC),
            new Color(0xFF, 0xCC, 0xFF),
            new Color(0xCC, 0xCC, 0xFF),
            new Color(0xCC, 0xFF, 0xFF)
    };

    /**
     * Panel constructor with no project or data; nothing is loaded until loadData is called.
     */
    public SERankChart(InterfaceContext intContext, boolean vertAxisShown, String title, boolean legendOn) {
        super(intContext, vertAxisShown, title, legendOn, true, null);
    }

    /**
     * keywordIDs becomes the seIds filter that buildChartData checks against each record's search
     * engine ID, while seID is wrapped by initData into the one-item list loadData expects;
     * buildPanel runs before any data is loaded and refreshed.
     */
    public SERankChart(Project p, int combinedID, int seID, ArrayList keywordIDs,
                       int startJulianDay, int endDayJulianDay, int selectAxisRangeStart, int selectAxisRangeEnd,
                       boolean urlHasTitle, DatabaseAccess db) {
        super(null, false, "cr.pos", true, urlHasTitle, db);
        project = p;
        if (keywordIDs != null) {
            seIds = new HashSet(keywordIDs);
        }
        this.buildPanel(false);
        // An open end day of 0 with a set start becomes today's Julian day; when both are 0 the
        // range stays 0 to 0.
        if (endDayJulianDay == 0 && startJulianDay != 0) {
            endDayJulianDay = new JulianDay().GetJulianDay();
        }

        initData(startJulianDay, endDayJulianDay, combinedID, seID, selectAxisRangeStart, selectAxisRangeEnd);
    }

    /**
     * The seIDs list goes straight to loadData as its ID list; seIds stays null here, so records
     * of every active search engine are drawn.
     */
    public SERankChart(Project p, int combinedID, AbstractList seIDs, ArrayList keywordIDs, int startJulianDay,
                       int endDayJulianDay, int selectAxisRangeStart, int selectAxisRangeEnd, boolean urlHasTitle, DatabaseAccess db) {
        super(null, false, "cr.pos", true, urlHasTitle, db);
        project = p;
        this.buildPanel(false);

        loadData(startJulianDay, endDayJulianDay, combinedID, seIDs, selectAxisRangeStart, selectAxisRangeEnd);
    }

    /**
     * Stores the day range and wraps the single ID into a list; loadData stores the same range
     * again.
     */
    private void initData(int startJulianDay, int endDayJulianDay, int combinedID, int url, int selectAxisRangeStart, int selectAxisRangeEnd) {
        startJulian = startJulianDay;
        endJulian = endDayJulianDay;
        ArrayList urls = new ArrayList();
        urls.add(new Integer(url));
        loadData(startJulianDay, endDayJulianDay, combinedID, urls, selectAxisRangeStart, selectAxisRangeEnd);
    }

    /**
     * Needs a combinedID other than -1 and a non-empty list; after building the series the chart
     * is refreshed later when a legend is shown, or at once with the given value axis range.
     */
    protected void loadData(int startJulianDay, int endDayJulianDay, int combinedID, AbstractList urls,
                            long selectAxisRangeStart, long selectAxisRangeEnd) {
        startJulian = startJulianDay;
        endJulian = endDayJulianDay;
        // With no combined ID or no URLs, the old result set is cleaned up and released, and the
        // keyword map is dropped, so nothing is loaded.
        if (combinedID != -1 && urls != null && urls.size() != 0) {
            // Resolves the keyword/engine/URL records for the combined ID; their keys select which
            // rank rows GetRankChartData returns for the day range.
            keywordUrlResultSet = getProject().GetStorage().getCombinedIDs(combinedID, -1, urls, getDataSource());
            resultSet = getProject().GetRankChartData(getDataSource(), startJulianDay, endDayJulianDay,
                    keywordUrlResultSet.GetKeys());

        } else {
            if (resultSet != null) resultSet.CleanupAll();
            resultSet = null;
            keywordUrlResultSet = null;
        }

        // Also reached when GetRankChartData yields null; the series map stored earlier is then
        // left unchanged.
        if (resultSet == null) return;

        buildChartData();

        // With a legend the refresh is deferred and the axis range arguments go unused.
        if (hasLegend()) refreshLater();
        else refreshChart(selectAxisRangeStart, selectAxisRangeEnd);
    }

    protected void applyList(ArrayList arrNotes) {
        setNotes(arrNotes);
    }

    public String getValueRangeMaxCustomKey() {
        return valueRangeMaxCustomKey;
    }

    public String getValueRangeMinCustomKey() {
        return valueRangeMinCustomKey;
    }

    public String getValueRangeStartKey() {
        return valueRangeStartKey;
    }

    public String getValueRangeEndKey() {
        return valueRangeEndKey;
    }

    public String getTimeRangeStartKey() {
        return timeRangeStartKey;
    }

    public String getTimeRangeEndKey() {
        return timeRangeEndKey;
    }

    public String getTimeRangeCustomStartKey() {
        return timeRangeCustomStartKey;
    }

    public String getTimeRangeCustomEndKey() {
        return timeRangeCustomEndKey;
    }

    public String getLastSelectedIndexKey() {
        return "SERankChart.LastSelectedIndex";
    }

    public String getLastSelectedValueRangeIndexKey() {
        return "SERankChart.LastSelectedValueRangeIndex";
    }

    /**
     * Returns the inherited selectedIndex; no separate value range index is kept.
     */
    public int getValueRangeIndex() {
        return selectedIndex;
    }

    /**
     * Returns null; the chart's own data lives in resultSet and keywordUrlResultSet instead.
     */
    @Override
    public AbstractResultSet getResultSet() {
        return (SimpleSEKeywordURLResultSet) null;
    }

    @Override
    public JulianDay getEndDay() {
        return null;
    }

    @Override
    public JulianDay getStartDay() {
        return null;
    }

    @Override
    public int getDateRangeMode() {
        return 0;
    }

    @Override
    public void showResults() {
    }

    /**
     * Re-adds every entry of the stored series map through addSeries, feeding the running count
     * back in and passing the ContinousGraphs flag (active) as the third argument, and recounts
     * seriesCount from 0; does nothing before a map has been stored.
     */
    public void setUpdating(boolean clearLegendSelection) {
        Object obj;
        if (getSeriesMap() == null) {
            return;
        }

        // seriesLimit comes from the kAlphaChannelPercent setting, default 20.
        seriesLimit = com.evdevel.awebrank.Application.GetStorage().getInt(
                "kAlphaChannelPercent", 20);
        int count = 0;
        seriesCount = 0;

        // A change to the series map during iteration is logged at INFO and ends the pass early,
        // leaving seriesCount at the number reached so far.
        try {
            if (active) {
                Collection cols = getSeriesMap().values();
                Iterator iter = cols.iterator();
                while (iter.hasNext()) {
                    obj = iter.next();
                    count = addSeries(obj, count, true);
                    ++seriesCount;
                }

            } else {
                Collection cols = getSeriesMap().values();
                Iterator iter = cols.iterator();
                while (iter.hasNext()) {
                    obj = iter.next();
                    count = addSeries(obj, count, false);
                    ++seriesCount;
                }
            }
        } catch (ConcurrentModificationException ex) {
            AbstractApplication.log(Level.INFO,
                    LocalizedStrings.getString(bundle, "unknown.exception") + ex);
        }
        // The legend is rebuilt in sorted key order only when the caller asks for it.
        if (clearLegendSelection) {
            sortItems();
        }
    }

    public boolean isSeriesEnabled(String seriesKey) {
        return false;
    }

    public boolean isSeriesSelected(TimeSeries data, String seriesKey) {
        return false;
    }

    /**
     * Empty series get no style. A cached style for the key is reused; a new one takes the palette
     * color at seriesCount and, as its first argument, the key's position among keys already given
     * that color, modulo 10. Example: the third distinct key on one color gets 2, the twelfth gets
     * 11 % 10 = 1.
     */
    public SeriesStyle getSeriesStyle(TimeSeries data) {
        if (data.getItemCount() == 0) {
            return null;
        }
        String key = data.getKey().toString();

        SeriesStyle style = getStyle(key);
        if (style != null) {
            return style;
        }
        Color color = getPaletteColor(seriesCount);
        ArrayList colors = getSeriesByColor(color);

        if (colors == null) {
            colors = new ArrayList();
            colors.add(key);
            putSeriesByColor(color, colors);
        } else {
            // Each key is listed once per color, so its position and thus its style stay stable
            // across calls.
            if (!colors.contains(key)) {
                colors.add(key);
            }
        }
        style = new SeriesStyle(colors.indexOf(key) % 10, color, null);
        putStyle(key, style);
        return style;
    }

    /**
     * Wraps the index over the palette: an index equal to the palette length returns the first
     * color again.
     */
    public static Color getPaletteColor(int index) {
        return PALETTE[index % PALETTE.length];

    }

    /**
     * Sorts the series keys by their natural order and hands them to populateLegend; with no keys
     * the legend gets an empty list.
     */
    private void sortItems() {
        ArrayList items;
        TimeSeries item = null;
        if (getSeriesKeys() == null) {
            items = new ArrayList();

        } else {
            items = new ArrayList(getSeriesKeys());
        }
        Collections.sort(items);
        populateLegend(items);
    }


    @Override
    public Project getProject() {
        if (project == null) {
            return (Project) getInput().getProject();
        }
        return project;
    }

    public void beforeQuery() {
    }

    @Override
    public String getLogName() {
        return null;
    }

    @Override
    public String getQuery() {
        return null;
    }

    @Override
    public int getQueryTarget() {
        return 0;
    }

    /**
     * Each secondary key of a day's rank row is an index into keywordUrlResultSet and its value is
     * a position stored as text. The resulting map is keyed by engine display name, then by
     * display URL; in continuous mode each URL maps to one TimeSeries, otherwise to a list of
     * TimeSeries segments.
     */
    protected void buildChartData() {

        if (resultSet == null || keywordUrlResultSet == null) {
            return;
        }
        Vector daysVec = new Vector(resultSet.GetKeys());
        HashMap seriesMap = new HashMap();
        // Day keys are strings, so the sort is lexicographic, which matches numeric order while
        // all day numbers have the same number of digits.
        Collections.sort(daysVec);


        HashSet lastDaySeSet = null;
        HashSet todaySeSet = null;

        // active selects continuous series; extraFlag keeps the best value per day and also
        // simplifies URLs.
        active = com.evdevel.awebrank.Application.GetStorage().getBoolean("ContinousGraphs", false);

        // show best flag
        extraFlag = Application.GetStorage().getBoolean("ShowBestInGraphs", false);

        // firstSeries and lastDay, the Julian day of the last sorted key, go to addDefaultSeries
        // at the end; lastDay stays -1 when there are no days.
        String firstSeries = null;
        int lastDay = -1;
        IntHashSet siToActiveDays = null;
        for (int i = 0; i < daysVec.size(); i++) {
            String julianDayStr = (String) daysVec.get(i);
            int julianDay = Integer.parseInt(julianDayStr);

            todaySeSet = null;
            boolean needSeparator = false;
            // In segmented mode needSeparator comes from hasKeyInRange over the previous and
            // current day and the project's day set, loaded once on the first day; the first day
            // passes -1 as its previous day.
            if (!active) {
                // previous julian day
                int lastJulianDay = -1;
                if (i > 0) {
                    lastJulianDay = Integer.parseInt((String) daysVec.get(i - 1));
                }

                if (siToActiveDays == null) {
                    siToActiveDays = getProject().GetAllDaysSet(getDataSource());
                }
                needSeparator = hasKeyInRange(julianDay, lastJulianDay, siToActiveDays);
                todaySeSet = new HashSet();
            }

            JulianDay jd = new JulianDay(julianDay);
            if (i == daysVec.size() - 1) {
                lastDay = jd.GetJulianDay();
            }

            Collection eachDayVec = resultSet.GetSecondaryKeys(julianDayStr);
            Iterator it = eachDayVec.iterator();

            while (it.hasNext()) {
                String idx = (String) it.next();

                // Keys that are not numbers leave k at -1 and are skipped.
                int k = -1;
                try {
                    k = Integer.parseInt(idx);
                } catch (NumberFormatException e) {

                }
                if (k == -1) continue;
                Project p = getProject();
                ProjectStorage.SEKeywordURL obj = (ProjectStorage.SEKeywordURL) keywordUrlResultSet.GetValue(k);
                if (obj == null) {
                    continue;
                }
                int urlID = obj.mURLID;
                int seID = obj.mSEID;

                // Skipped when a filter exists and lacks this engine ID, or when the engine is
                // inactive; && binds before ||, so the inactive check applies with or without a
                // filter.
                if (seIds != null && !seIds.contains(seID) || !p.IsSearchEngineActive(getDataSource(), seID)) {
                    continue;
                }
                String sURL = p.GetURLText(urlID, getDataSource());
                String sSE = SearchEngineRegistry.getInstance().getDisplayNameById(seID);
                if (sURL == null || sSE == null) continue;
                // A matching FoundURL replaces the URL text with its stored URL before the display
                // form is built.
                FoundURL foundURL = getFoundURL(sURL, getDataSource());
                if (foundURL != null) {
                    sURL = foundURL.GetURL();
                    int fuID = foundURL.GetID();
                }
                // Series are keyed by this final string, so URLs that end up equal after
                // normalization, and simplification with extraFlag, share one series.
                sURL = p.GetURLDisplayString(sURL, getDataSource());
                sURL = UrlNormalizer.normalize(sURL);

                if (extraFlag) {
                    sURL = UrlNormalizer.simplify(sURL);
                }

                String posStr = (String) resultSet.GetValue(julianDayStr, idx);
                if (posStr == null) continue;
                int pos = Integer.parseInt(posStr);

                // Negative positions are dropped; the plotted value is position + 1, so a stored 0
                // plots as 1.
                if (pos < 0) continue;

                if (active) {
                    // A new table is made each time but kept only when the engine has none yet.
                    Hashtable seriesMapPerSEInstance = new Hashtable();

                    // Series key is engine name, " - ", display URL, for example "Engine -
                    // site/page".
                    String seriesKey = sSE + " - " + sURL;
                    if (firstSeries == null) {
                        firstSeries = seriesKey;
                    }
                    TimeSeries lastSeries = null;

                    if (!seriesMap.containsKey(sSE)) {
                        lastSeries = new ChartTimeSeries(seriesKey);
                        seriesMapPerSEInstance.put(sURL, lastSeries);
                        seriesMap.put(sSE, seriesMapPerSEInstance);
                    } else {
                        seriesMapPerSEInstance = (Hashtable) seriesMap.get(sSE);
                        if (!seriesMapPerSEInstance.containsKey(sURL)) {
                            lastSeries = new ChartTimeSeries(seriesKey);
                            seriesMapPerSEInstance.put(sURL, lastSeries);
                        } else {
                            lastSeries = (TimeSeries) seriesMapPerSEInstance.get(sURL);
                        }
                    }
                    try {
                        pos += 1;
                        Day day = new Day(jd.GetGregorianDate());

                        // Several records can map to one series on one day; the smaller value
                        // wins. Example: values 5 then 3 on one day leave 3, and 3 then 5 also
                        // leave 3.
                        TimeSeriesDataItem itm = lastSeries.getDataItem(day);
                        if (itm == null) {
                            lastSeries.add(day, pos);
                        } else {
                            if (itm.getValue().intValue() > pos) {
                                lastSeries.addOrUpdate(day, pos);
                            }
                        }
                    } catch (SeriesException ex) {

                    }
                } else {
                    double pos1 = 1 + pos;
                    TimeSeries lastSeries = null;
                    HashMap seriesMapPerSEInstance = (HashMap) seriesMap.get(sSE);
                    if (seriesMapPerSEInstance == null) {
                        seriesMapPerSEInstance = new HashMap();
                        seriesMap.put(sSE, seriesMapPerSEInstance);
                    }

                    // Each URL keeps a list of segments and new points always go to the last one.
                    ArrayList seriesValues = (ArrayList) seriesMapPerSEInstance.get(sURL);
                    if (seriesValues == null) {
                        seriesValues = new ArrayList();
                        seriesMapPerSEInstance.put(sURL, seriesValues);
                    }
                    int seriesIndex = seriesValues.size() - 1;
                    String seriesKey = null;
                    seriesKey = sSE + " - " + sURL;

                    if (firstSeries == null) {
                        firstSeries = seriesKey;
                    }
                    if (seriesIndex < 0) {
                        lastSeries = new ChartTimeSeries(seriesKey);

                        seriesValues.add(lastSeries);
                    } else {
                        lastSeries = (TimeSeries) seriesValues.get(seriesIndex);
                    }

                    // A new segment starts when the day needs a separator, or when the key had no
                    // row on the previous processed day and none yet today, provided the current
                    // segment has points. Example: with days 100, 101 and 102 in the data but no
                    // row for the key on 101, its point on 102 opens a new segment, breaking the
                    // line over the gap.
                    boolean hasLastDaySe = lastDaySeSet == null ? false : lastDaySeSet.contains(seriesKey);
                    if ((needSeparator || (!hasLastDaySe &&
                            !todaySeSet.contains(seriesKey))) &&
                            lastSeries.getItemCount() > 0) {
                        lastSeries = new ChartTimeSeries(seriesKey);
                        seriesValues.add(lastSeries);
                    }
                    todaySeSet.add(seriesKey);
                    try {
                        Day day = new Day(jd.GetGregorianDate());
                        // With extraFlag the smaller value per day wins as in continuous mode;
                        // without it a second value for the same day makes add throw
                        // SeriesException, which is ignored, so the first value stays.
                        if (extraFlag) {
                            TimeSeriesDataItem itm = lastSeries.getDataItem(day);
                            if (itm == null) {
                                lastSeries.add(day, pos1);
                            } else {
                                if (itm.getValue().intValue() > pos1) {
                                    lastSeries.addOrUpdate(day, pos1);
                                }
                            }
                        } else {
                            lastSeries.add(day, pos1);
                        }
                    } catch (SeriesException ex1) {

                    }
                }
            }
            // Today's keys become the previous-day set checked while the next day is built.
            if (!active) {
                lastDaySeSet = todaySeSet;
            }

        }
        // addDefaultSeries gets the map with the range stored by loadData; the map then becomes
        // the one setUpdating walks.
        addDefaultSeries(seriesMap, startJulian, endJulian, firstSeries, lastDay);
        setSeriesMap(seriesMap);
    }
}
