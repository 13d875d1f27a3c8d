/*
 * Builds a time-series chart of per-page ranking visibility over a span of days. loadData fetches
 * a map of row lists from the project database. buildSeries turns each entry into a named, colored
 * series through addSeriesPoints. setUpdating and getSeriesStyle then hand those series to the
 * base chart with per-series styles and an alphabetically sorted legend. When comparison is on,
 * rows whose day falls in the compare window are shifted to the end of the chart range and
 * collected into a separate series drawn in an inverted color. The chart type decides both which
 * row value is plotted and the title. When useSePrefix is set, the preference key getters store
 * settings under "SE"-prefixed names.
 */
package com.evdevel.awebrank.ui.reports.visibility;

import com.evdevel.awebrank.ui.FilterCombo;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.reports.AWRChart;
import com.evdevel.awebrank.ui.reports.ChartTimeSeries;
import com.evdevel.awebrank.ui.reports.CompareChartTimeSeries;
import com.evdevel.awebrank.ui.reports.serank.SERankChart;
import com.evdevel.charts.ChartTimeSeriesDataItem;
import com.evdevel.charts.CompareTimeSeriesDataItem;
import com.evdevel.charts.SeriesStyle;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.InterfaceContext;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.awt.Font;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.jfree.chart.title.TextTitle;
import org.jfree.data.general.SeriesException;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;

public class VisibilityChart extends AWRChart
{

    public static final String KEY_VALUE_RANGE_START = "Visibility.ValueRangeStart";
    public static final String KEY_VALUE_RANGE_END = "Visibility.ValueRangeEnd";
    public static final String KEY_LAST_SELECTED_VALUE_RANGE_INDEX = "Visibility.LastSelectedValueRangeIndex";
    public static final String KEY_LAST_SELECTED_INDEX = "Visibility.LastSelectedIndex";
    public static final String KEY_VALUE_RANGE_MAX_CUSTOM = "Visibility.ValueRangeMaxCustom";
    public static final String KEY_VALUE_RANGE_MIN_CUSTOM = "Visibility.ValueRangeMinCustom";
    public static final String KEY_TIME_RANGE_START = "Visibility.TimeRangeStart";
    public static final String KEY_TIME_RANGE_END = "Visibility.TimeRangeEnd";
    public static final String KEY_TIME_RANGE_CUSTOM_START = "Visibility.TimeRangeCustomStart";
    public static final String KEY_TIME_RANGE_CUSTOM_END = "Visibility.TimeRangeCustomEnd";
    public static final String SE_PREFIX = "SE";

    /**
     * Result of the last database load, keyed by Project.ProjectPageKey or by Integer page id,
     * each mapping to an ArrayList of DomainRow; null when the load returned nothing.
     */
    private HashMap visibilityByKey;
    /**
     * Display name of a page (or page plus engine) mapped to the Color its series uses; rebuilt on
     * every buildSeries call.
     */
    private HashMap seriesColors;
    /**
     * Key of the first series created during the last buildSeries, passed on to addDefaultSeries.
     */
    private String firstSeriesKey;

    /**
     * Set only when the selection collection holds exactly one Integer; -1 means no single
     * selection, and buildTitle then adds no suffix.
     */
    private int selectedPageId = -1;
    private boolean hasMultipleSelection;
    /**
     * Next palette slot; it is reset only for single selection, so repeated builds with several
     * selected items keep advancing through the palette.
     */
    private int colorIndex;
    private int chartType;
    /** Day span the chart shows, and the compare window drawn over it. */
    private int startDateDay;
    private int endDateDay;
    private int rangeStartDay;
    private int rangeEndDay;

    private Project project;

    protected AbstractList pageList;
    private IntHashTable pagesById;

    boolean useSePrefix;

    /**
     * Supplies the selected filter name for getChartTitle; only the first constructor sets it.
     */
    private com.evdevel.awebrank.ui.reports.visibility.VisibilityOutputView visibilityOptions;

    public VisibilityChart(InterfaceContext input, boolean active,
                    AbstractList pageList, boolean useSePrefix, com.evdevel.awebrank.ui.reports.visibility.VisibilityOutputView options)
    {
        super(input, true, "", false, true, active, null);
        colorIndex = 0;

        project = (Project)input.getProject();
        this.pageList = pageList;
        this.useSePrefix = useSePrefix;
        visibilityOptions = options;
    }

    public VisibilityChart(DatabaseAccess db, int action, AbstractList pages, int startDay, int endDay,
        int chartRangeStart, int chartRangeEnd, boolean active, Project project1, Collection collection, boolean totalVisibility, int rangeEndDay, int rangeStartDay)
    {
        super(null, false, "", false, true, active, db);
        colorIndex = 0;
        chartType = action;
        project = project1;

        // A one-element selection is unboxed as an Integer id; a larger selection only sets the
        // multiple-selection flag.
        if(collection != null && collection.size() == 1)
            selectedPageId = ((Integer)collection.iterator().next()).intValue();
        hasMultipleSelection = collection != null && collection.size() > 1;

        buildPanel(false);


        // An end day of 0 with a real start day means "up to today", so the current Julian day is
        // substituted; if both are 0, both stay 0.
        if(endDay == 0 && startDay != 0)
        {
            JulianDay today = new JulianDay();
            endDay = today.GetJulianDay();
        }

        // The title is built before loadData, so it reflects the chart type and single selection
        // passed here.
        TextTitle t = new TextTitle(buildTitle(), chartPanel.getFont().deriveFont(Font.BOLD));
        chartPanel.getChart().setTitle(t);
        loadData(startDay, endDay, chartRangeStart, chartRangeEnd, pages, collection, totalVisibility, rangeEndDay, rangeStartDay);
    }

    /**
     * Rebuilds the id-to-page lookup that buildSeries uses to resolve map keys; with a null list
     * the previous lookup is kept.
     */
    private void indexPages()
    {
        if(pageList == null)
        {
            return;
        }
        pagesById = new IntHashTable();
        DomainPage page;
        for(Iterator it = pageList.iterator(); it.hasNext(); pagesById.put(page.GetId(), page))
        {
            page = (DomainPage)it.next();
        }

    }

    /**
     * Turns the page list into Integer ids for the database query; a null list yields null rather
     * than an empty list.
     */
    private ArrayList pageIds(AbstractList pageList)
    {
        if(pageList == null)
            return null;
        DomainPage page;
        ArrayList list= new ArrayList();
        for(Iterator iter = pageList.iterator(); iter.hasNext(); list.add(Integer.valueOf(page.GetId())))
            page = (DomainPage)iter.next();

        return list;
    }

    @Override
    public JulianDay getEndDay()
    {
		return null;
	}

	@Override
	public JulianDay getStartDay()
    {
		return null;
	}

    @Override
    public void showResults() {}

    @Override
    public String getLogName()
    {
        return null;
    }

    public void clearSelection() {
		//empty
	}

	@Override
	public String getQuery()
    {

		return null;
	}

	@Override
	public AbstractResultSet getResultSet() {
		return null;
	}

	public void loadData(int startDateDay, int endDateDay, long startTime, long endTime, AbstractList pageList, Collection filters,
                         boolean totalVisibility, int rangeEndDay, int rangeStartDay)
    {
        // hasData doubles as the comparison switch: only when it is true does addSeriesPoints
        // split rows into compare series and shift their days.
        hasData = totalVisibility;
        this.rangeEndDay = rangeEndDay;
        this.rangeStartDay = rangeStartDay;
        // The compare bounds are stored before the query because addSeriesPoints later reads the
        // fields, not these parameters.
        visibilityByKey = project.GetVisibilityFromDatabase(
            getDataSource(), startDateDay, endDateDay, pageIds(pageList), filters, totalVisibility, this.rangeEndDay, this.rangeStartDay);

        hasMultipleSelection = filters != null && filters.size() > 1;

        this.pageList = pageList;
        // On a null result the method returns before storing the new day span, so startDateDay and
        // endDateDay keep their previous values.
        if(visibilityByKey == null)
            return;

        this.startDateDay = startDateDay;
        this.endDateDay = endDateDay;

        buildSeries();

        // With a legend the redraw is deferred; otherwise the chart is refreshed at once with the
        // given time bounds.
        if(hasLegend())
            refreshLater();
        else
            refreshChart(startTime, endTime);
    }

    /**
     * Rebuilds every series from visibilityByKey; setSeriesMap is called only after all points are
     * in place, so a partial map is never installed.
     */
    public void buildSeries()
    {
        indexPages();

        if(!hasMultipleSelection)
            colorIndex = 0;

        // Only types 37 and 38 let the value axis go below zero; addSeriesPoints likewise keeps
        // their zero and negative values.
        chartModel.setAllowNegativeRange(chartType == 37 || chartType == 38);

        if(visibilityByKey == null)
            return;

        // Colors are cleared before the pageList check, so a null page list leaves no colors and
        // no new series map.
        seriesColors = new HashMap();
        if(pageList == null)
            return;

        HashMap seriesMap = new HashMap();

        int firstSeriesIndex = -1;
        firstSeriesKey = null;

        for(Iterator iterator = visibilityByKey.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry pair = (Map.Entry)iterator.next();
            ArrayList rowList = (ArrayList)pair.getValue();
            if(rowList == null)
                continue;
            Color color;
            String pageName = null;
            DomainPage page = null;
            // Per-engine keys produce one series per page and engine, named "url - engine name";
            // plain Integer keys produce one series per page.
            if(pair.getKey() instanceof Project.ProjectPageKey)
            {
                com.evdevel.awebrank.project.Project.ProjectPageKey key = (com.evdevel.awebrank.project.Project.ProjectPageKey)pair.getKey();
                page = (DomainPage)pagesById.get(key.urlId);
                // Entries whose page is not in the current list, or whose engine id the registry
                // does not know, are skipped silently.
                if(page == null)
                    continue;
                SearchEngineRegistry searchEngineRegistry = SearchEngineRegistry.getInstance();
                if(!searchEngineRegistry.hasSubEngineId(key.seId))
                    continue;
                pageName = (new StringBuilder()).append(page.toDisplayURL()).append(" - ").append(SearchEngineRegistry.getInstance().getDisplayNameById(key.seId)).toString();
            } else
            {
                Integer pageKey = (Integer)pair.getKey();
                page = (DomainPage)pagesById.get(pageKey);
                if(page == null)
                    continue;
                pageName = page.toDisplayURL();
            }
            // The first entry that produces a given display name fixes its color; later entries
            // with the same name reuse it.
            if(!seriesColors.containsKey(pageName))
            {
                DomainValue domainValue = page.GetDomain();
                Color c = Color.BLACK;
                // A single selection takes the domain's own color; several selected items, or a
                // page without a domain, take successive palette colors so series differ.
                if(domainValue != null && !hasMultipleSelection)
                    color = domainValue.GetColor();
                else
                    color = SERankChart.getPaletteColor(colorIndex++);
                seriesColors.put(pageName, color);
            }
            addSeriesPoints(pageName, rowList, seriesMap);
        }

        // Fills in default series for the day span after all real points are added.
        addDefaultSeries(seriesMap, startDateDay, endDateDay, firstSeriesKey, firstSeriesIndex);
        setSeriesMap(seriesMap);
    }

    /**
     * Adds one page's rows to seriesMap, splitting them into a normal series and at most one
     * compare series per page.
     */
    private void addSeriesPoints(String pageName, ArrayList rowList, HashMap seriesMap)
    {
        TimeSeries currentSeries = null;
        String compareSeriesKey = null;
        Object meta = null;
        int addedCount = -1;
        for(Iterator iterator = rowList.iterator(); iterator.hasNext();)
        {
            DomainRow row = (DomainRow)iterator.next();
            int value;

            // Type 21 plots the visibility percent and drops zero values; other types use
            // getValueByType and drop values below 1, except types 37 and 38.
            if(chartType == 21)
            {
                value = row.getVisibilityPercent();
                if(value == 0)
                    continue;
            }
            else
            {
                value = getValueByType(row, chartType);
                if( (chartType == 38 || chartType == 37 || value > 0) == false)
                    continue;
            }

            // A row belongs to the compare window when its day lies between rangeEndDay and
            // rangeStartDay inclusive.
            boolean compareSeries = hasData && row.getSequence() >= rangeEndDay && row.getSequence() <= rangeStartDay;
            String key = pageName;
            if(compareSeries)
            {
                // The compare series name is built once per call, e.g. "site.com (date of
                // rangeEndDay - date of rangeStartDay)", and reused for every later row in the
                // window.
                if(compareSeriesKey == null)
                    compareSeriesKey = (new StringBuilder()).append(key).append(" (").append(AbstractApplication.GetDateFormatter().format((new JulianDay(rangeEndDay)).GetGregorianDate())).append(" - ").append(AbstractApplication.GetDateFormatter().format((new JulianDay(rangeStartDay)).GetGregorianDate())).append(")").toString();
                key = compareSeriesKey;
            }
            currentSeries = (TimeSeries)seriesMap.get(key);
            if(currentSeries == null)
            {
                // Both series kinds carry pageName, which getSeriesStyle uses to find the shared
                // base color.
                currentSeries = compareSeries ? ((TimeSeries) (new CompareChartTimeSeries(key, pageName))) : new ChartTimeSeries(pageName);
                seriesMap.put(key, currentSeries);
                // Only the very first series created across all pages is recorded, because the
                // field is cleared once per buildSeries and not per page.
                if(firstSeriesKey == null)
                    firstSeriesKey = key;
            }
            // days inside the compare range are shifted so they line up with the end of the chart range
            if(chartType == 21)
            {
                // Worked shift: endDateDay 100, window 50 to 60, row day 55 gives 55 + (100 - 60 -
                // 1) = 94, so the window lands on days 89 to 99.
                try
                {
                    // A second row for the same day makes TimeSeries.add throw SeriesException,
                    // which is ignored, so the first value for a day wins for type 21.
                    int chartTimeDay = hasData && row.getSequence() >= rangeEndDay && row.getSequence() <= rangeStartDay ? row.getSequence() + (endDateDay - rangeStartDay - 1) : row.getSequence();
                    currentSeries.add(
                        hasData ?
                            ((TimeSeriesDataItem) (new CompareTimeSeriesDataItem(new Day((new JulianDay(chartTimeDay)).GetGregorianDate()), row.getSequence(), value)))
                            : (new ChartTimeSeriesDataItem(new Day((new JulianDay(chartTimeDay)).GetGregorianDate()), value)));
                }
                catch(SeriesException exception) { }
            } else
            {
                // Unlike type 21, other types look up an existing item for the day and overwrite
                // it, so the last row for a day wins.
                int chartTimeDay = hasData && row.getSequence() >= rangeEndDay && row.getSequence() <= rangeStartDay ? row.getSequence() + (endDateDay - rangeStartDay - 1) : row.getSequence();
                TimeSeriesDataItem existingValue = currentSeries.getDataItem(new Day((new JulianDay(chartTimeDay)).GetGregorianDate()));
                if(existingValue == null)
                    currentSeries.add(hasData ?
                        ((TimeSeriesDataItem) (new CompareTimeSeriesDataItem(new Day((new JulianDay(chartTimeDay)).GetGregorianDate()), row.getSequence(), value)))
                        : ((TimeSeriesDataItem) (new ChartTimeSeriesDataItem(new Day((new JulianDay(chartTimeDay)).GetGregorianDate()), value))));
                else
                    existingValue.setValue(value);
            }
        }

    }

    /**
     * The value a row gives for a chart type; the types are the visibility filter ids of
     * FilterCombo (the chart shows the filter selected in the view).
     */
    private int getValueByType(DomainRow row, int chartType)
    {
        // A null row and any type without a case return -1, which addSeriesPoints then drops
        // unless the type is 37 or 38.
        if(row == null)
            return -1;
        switch(chartType)
        {
        default:
            return -1;

        case FilterCombo.kNetGainLoss:
            return row.getNetDropDistance();

        case FilterCombo.kGainLoss:
            return row.getNetMoveCount();

        case FilterCombo.kRanked:
            return row.getFoundCount();

        case FilterCombo.kNotRanked:
            return row.getNotFoundCount();

        case FilterCombo.kUp:
            return row.getRaiseCount();

        case FilterCombo.kDown:
            return row.getDropCount();

        case FilterCombo.kAdded:
            return row.getNewCount();

        case FilterCombo.kDropped:
            return row.getLostCount();

        case FilterCombo.kTopFirst:
            return row.getFirstPlaceCount();

        case FilterCombo.kTop3:
            return row.getTop3Count();

        case FilterCombo.kTop5:
            return row.getTop5Count();

        case FilterCombo.kTop10:
            return row.getTop10Count();

        case FilterCombo.kTop20:
            return row.getTop20Count();

        case FilterCombo.kTop30:
            return row.getTop30Count();

        case FilterCombo.kVisibilityScore:
            return row.getPositionScoreSum();

        case FilterCombo.kLandeTo:
            return row.getWeightedTraffic();

        case FilterCombo.kAverageLandeTo:
            return row.getAverageTraffic();
        }
    }

    @Override
    public int getDateRangeMode()
    {
        return 1;
    }

    @Override
    public int getQueryTarget()
    {
        return 0;
    }

    @Override
    public void beforeQuery() {}

    /**
     * Pushes the built series into the chart; it does nothing until buildSeries has installed a
     * series map.
     */
    public void setUpdating(boolean add)
    {
        if(getSeriesMap() == null)
            return;
        // The stored "kAlphaChannelPercent" preference, defaulting to 20, is passed as the series
        // limit.
        setSeriesLimit(Application.GetStorage().getInt("kAlphaChannelPercent", 20));
        int seriesCount = 0;
        try
        {
            // Active charts add the whole collection in one call; inactive ones add series one at
            // a time, threading the running count through addSeries.
            if(isActive())
                addSeriesFromCollection(getSeriesMap().values(), true, seriesCount);
            else
            {
                for(Iterator iterator = getSeriesMap().values().iterator(); iterator.hasNext();)
                {
                    Object s = iterator.next();
                    seriesCount = addSeries(s, seriesCount, false);
                }

            }
        }
        catch(ConcurrentModificationException ex)
        {
            // If the series map changes while being iterated, the pass stops and is only logged,
            // so the chart may show a partial set until the next update.
            Application.log(Level.INFO, LocalizedStrings.getString(bundle, "unknown.exception") + ex);
        }
        // Only when add is true is the legend rebuilt from the sorted series keys.
        if(add)
            applySortedSeries();
        return;

    }

    /**
     * Returns a cached style per series key or builds one; an empty series gets no style.
     */
    public com.evdevel.charts.SeriesStyle getSeriesStyle(TimeSeries timeSeries)
    {
        if(timeSeries.getItemCount() == 0)
            return null;
        boolean compare = timeSeries instanceof CompareChartTimeSeries;
        String serieKey = timeSeries.getKey().toString();
        SeriesStyle existingStyle = getStyle(serieKey);
        if(existingStyle != null)
            return existingStyle;

        String keyStroke = compare ? ((CompareChartTimeSeries)timeSeries).GetTooltipName() : timeSeries.getKey().toString();
        // A compare series is looked up by its page name, so it takes the same base color as its
        // normal series before inversion.
        Color seriesColor = (Color)seriesColors.get(keyStroke);
        if(seriesColor == null)
            seriesColor = Color.BLACK;
        if(compare)
            seriesColor = invertColor(seriesColor);
        ArrayList seriesList = getSeriesByColor(seriesColor);
        if(seriesList == null)
        {
            seriesList = new ArrayList();
            seriesList.add(serieKey);
            putSeriesByColor(seriesColor, seriesList);
        } else
        if(!seriesList.contains(serieKey))
            seriesList.add(serieKey);
        // Series sharing a color are told apart by their position in that color's list; the index
        // wraps after 10, so the 11th series reuses the first index.
        int seriesIndex = seriesList.indexOf(serieKey) % 10;
        SeriesStyle newStyle = new SeriesStyle(seriesIndex, seriesColor, null);
        putStyle(serieKey, newStyle);
        return newStyle;
    }

    /**
     * getRGB includes the alpha byte, and Color(int) keeps only the low 24 bits, so red 0xFFFF0000
     * gives 0x0100FFFF and becomes cyan 0x00FFFF.
     */
    private Color invertColor(Color c)
    {
        // Black is special-cased because its complement would be white; it becomes mid grey
        // instead.
        if(c.getRGB() == Color.BLACK.getRGB())
            return new Color(0xaaaaaa);
        return new Color(0xffffff - c.getRGB());
    }

    /**
     * The legend lists series keys in natural String order, and an empty list is used when there
     * are no keys.
     */
    private void applySortedSeries()
    {
        ArrayList seriesNames = null;
        if(getSeriesKeys() == null)
            seriesNames = new ArrayList();
        else
            seriesNames = new ArrayList(getSeriesKeys());
        Collections.sort(seriesNames);
        populateLegend(seriesNames);
    }

	public boolean isSeriesEnabled(String seriesType)
    {
		return true;
	}

	public boolean isSeriesSelected(TimeSeries timeSeries, String key) {
		return true;
    }

    /**
     * With useSePrefix set, e.g. "Visibility.TimeRangeEnd" becomes "SEVisibility.TimeRangeEnd", so
     * each flavor reads and writes its own preferences.
     */
    private String withPrefix(String key)
    {
        if(useSePrefix)
            return (new StringBuilder()).append(SE_PREFIX).append(key).toString();
        else
            return key;
    }

    public String getMaxCustomKey()
    {
        return withPrefix(KEY_VALUE_RANGE_MAX_CUSTOM);
    }

    public String getMinCustomKey()
    {
        return withPrefix(KEY_VALUE_RANGE_MIN_CUSTOM);
    }

    public String getValueRangeStartKey()
    {
        return withPrefix(KEY_VALUE_RANGE_START);
    }

    public String getValueRangeEndKey()
    {
        return withPrefix(KEY_VALUE_RANGE_END);
    }

    public String getTimeRangeStartKey()
    {
        return withPrefix(KEY_TIME_RANGE_START);
    }

    public String getTimeRangeEndKey()
    {
        return withPrefix(KEY_TIME_RANGE_END);
    }

    public String getTimeRangeCustomStartKey()
    {
        return withPrefix(KEY_TIME_RANGE_CUSTOM_START);
    }

    public String getTimeRangeCustomEndKey()
    {
        return withPrefix(KEY_TIME_RANGE_CUSTOM_END);
    }

    public String getLastSelectedIndexKey()
    {
        return withPrefix(KEY_LAST_SELECTED_INDEX);
    }

    public String getLastSelectedValueRangeIndexKey()
    {
        return withPrefix(KEY_LAST_SELECTED_VALUE_RANGE_INDEX);
    }

    /**
     * Reads the saved value-range index from project storage, defaulting to 0, and also stores it
     * in the inherited selectedIndex.
     */
    public int loadLastSelectedValueRangeIndex()
    {
        String property = getLastSelectedValueRangeIndexKey();
        selectedIndex = getInput().getProject().GetProjectStorage().getIntPreference(property, 0);
        return selectedIndex;
    }

    public int getChartType()
    {
        return chartType;
    }

    public void setChartType(int action)
    {
        chartType = action;
    }

    public String buildTitle()
    {
        String chartSuffix = "";
        // selectedPageId is looked up as an engine display name to form a " - name" suffix on
        // every title variant.
        if(selectedPageId != -1)
            chartSuffix = (new StringBuilder()).append(" - ").append(SearchEngineRegistry.getInstance().getDisplayNameById(selectedPageId)).toString();
        // Types 20, 21, 22, 23, 37 and 38 have their own localized labels; any other type is named
        // through FilterRegistry.
        switch(chartType)
        {
        default:
            return (new StringBuilder()).append(FilterRegistry.getFilterName(chartType, null)).append(chartSuffix).toString();

        case 20:
            return (new StringBuilder()).append(LocalizedStrings.getString(bundle, "visibility.score")).append(chartSuffix).toString();

        case 22:
            return (new StringBuilder()).append(LocalizedStrings.getString(bundle, "site.rank")).append(chartSuffix).toString();

        case 23:
            return (new StringBuilder()).append(LocalizedStrings.getString(bundle, "average.site.rank")).append(chartSuffix).toString();

        case 21:
            return (new StringBuilder()).append(LocalizedStrings.getString(bundle, "visibility.percent")).append(chartSuffix).toString();

        case 37:
            return (new StringBuilder()).append(LocalizedStrings.getString(bundle, "gain.loss")).append(chartSuffix).toString();

        case 38:
            return (new StringBuilder()).append(LocalizedStrings.getString(bundle, "net.gain.loss1")).append(chartSuffix).toString();
        }
    }

    /**
     * True both before any load and when the last load found no rows.
     */
    public boolean hasNoVisibility()
    {
        return visibilityByKey == null || visibilityByKey.size() == 0;
    }

    @Override
    public String getChartTitle()
    {
        // With no selected filter name the title is just the input's title key; otherwise " -
        // filter name" is appended.
        String base = visibilityOptions.getSelectedFilterName();
        if(base == null)
            return getInput().getTitleKey();
        else
            return (new StringBuilder()).append(getInput().getTitleKey()).append(" - ").append(base).toString();
    }
}
