/*
 * Draws the competition chart: one time series per tracked query for the currently selected search
 * engine, each point being a day and a numeric value from the project's competition data.
 * showResults reads the date window from the attached ChartReportPanel and calls loadData.
 * loadData fetches the rows, stores the result set and the window, then calls buildSeries, which
 * groups rows by query ID into series and hands them to the chart base class. applyFilter reruns
 * buildSeries on the stored rows, and isSeriesEnabled checks names against the same filter.
 * setChartReportPanel must be called before showResults, onNotesEnabled, getStartDay or getEndDay,
 * since each of them dereferences it.
 */
package com.evdevel.awebrank.ui.reports.competition;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRChart;
import com.evdevel.awebrank.ui.reports.ChartReportPanel;
import com.evdevel.awebrank.ui.reports.ChartTimeSeries;
import com.evdevel.charts.SeriesStyle;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.util.FilterMatcher;
import com.evdevel.util.JulianDay;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JPanel;

import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;

public class CompetitionChartPanel extends AWRChart
{
    /**
     * Wrapper around the base class's main panel, created on first request by getChartPanel.
     */
    private JPanel chartPanel;
    /**
     * Last non-null result from loadData; it stays null until the first successful load, and
     * applyFilter uses that to decide whether series can be rebuilt yet.
     */
    private ResultSet resultSet = null;
    /**
     * Query ID to TimeSeries; a new map is built on every buildSeries call and then handed to the
     * base class.
     */
    private HashMap seriesMap;
    /**
     * Selection captured by loadData; addEmptyRows reads it, so it must be refreshed before that
     * call.
     */
    private Vector selectedKeys;
    /**
     * Captured by loadData and unboxed in buildSeries, so buildSeries must not run before the
     * first loadData.
     */
    private Integer selectedSEId;
    private HashMap queriesById;
    /**
     * Source of the date window, the zoom maximum and the notes series.
     */
    private ChartReportPanel chartReportPanel;
    /**
     * Project preference key for the legend divider position, written by saveDividerLocation and
     * read by restoreLayout.
     */
    public static final String LEGEND_DIV_KEY = "CompetitionChartLegendDiv";
    private CompetitionChartView chartView;
    /**
     * Filter text and mode are handed unchanged to FilterMatcher; they start empty and -1 until
     * applyFilter sets them.
     */
    private String filterText = "";
    private int filterMode = -1;


    public CompetitionChartPanel(AbstractSettingsPanel interfaceContext, CompetitionChartView chartView)
    {
        super(interfaceContext, true, "reports.competition.chart.vertical.resource", false, true,
            null);
        this.chartView = chartView;
        markerAllowed = false;
    }

    @Override
    public String getLogName()
    {
        // Also the prefix of every preference key built by the get...Key methods below, so
        // changing it makes previously stored range and index settings unreachable.
        return "CompetitionChartOutputPanel";
    }

    @Override
    public String getQuery()
    {
        // No query text is used; the data comes from the project in loadData.
        return null;
    }


    /**
     * Built once; later calls return the same wrapper, so it can be added to a container without
     * being recreated.
     */
    public JPanel getChartPanel()
    {
        if (chartPanel == null)
        {
            chartPanel = new JPanel(new BorderLayout());
            chartPanel.add(getMainPanel());
        }
        return chartPanel;
    }

    public JPanel getPanel()
    {
        return getChartPanel();
    }

    public void setChartReportPanel(ChartReportPanel chartReportPanel)
    {
        this.chartReportPanel = chartReportPanel;
    }

    public void setUpdating(boolean updateLegend)
    {
        // Nothing is drawn before buildSeries has produced a series map.
        if (getSeriesMap() == null)
        {
            return;
        }
        // The series limit comes from the stored kAlphaChannelPercent setting, 20 when unset.
        setSeriesLimit(Application.GetStorage().getInt("kAlphaChannelPercent", 20));
        int seriesNo = 0;
        try
        {
        	addSeriesFromCollection(getSeriesMap().values(), true, seriesNo);
        }
        catch (ConcurrentModificationException e)
        {
        	// The exception is logged at INFO and not rethrown, so the legend refresh below still
        	// runs.
        	Application.log(Level.INFO, "ConcurrentModificationException while trying to draw chart" + e);
        }

        if (updateLegend)
        {
            refreshLegend();
        }
    }

    /**
     * Copies the keys into a new list so sorting does not reorder the base class's collection; no
     * keys gives an empty legend. Sorting uses natural order, so the keys must be mutually
     * comparable.
     */
    private void refreshLegend() {
        ArrayList seriesListSorted = null;

        if(getSeriesKeys() == null)
            seriesListSorted = new ArrayList();
        else
            seriesListSorted = new ArrayList(getSeriesKeys());

        Collections.sort(seriesListSorted);

        populateLegend(seriesListSorted);
    }

    /**
     * Empty series get no style. A cached style is reused; otherwise series are grouped by color
     * and the style index is the series' position within its color group, modulo 10. For example,
     * red series "A", "B" and "C" get indices 0, 1 and 2, and an eleventh red series gets 0 again.
     * The series must be a ChartTimeSeries for the color lookup.
     */
    public SeriesStyle getSeriesStyle(TimeSeries timeSeries)
    {
        if(timeSeries.getItemCount() == 0)
            return null;

        String seriesName = timeSeries.getKey().toString();

        SeriesStyle style = super.getStyle(seriesName);
        if (style != null)
        {
            return style;
        }
        Color color = ((ChartTimeSeries) timeSeries).GetColor();
        ArrayList<String> seriesByColor = getSeriesByColor(color);
        if(seriesByColor == null)
        {
            seriesByColor = new ArrayList<String>();
            seriesByColor.add(seriesName);
            putSeriesByColor(color, seriesByColor);
        }
        else
        {
            if(seriesByColor.contains(seriesName) == false)
                seriesByColor.add(seriesName);
        }
        int seriesNo = seriesByColor.indexOf(seriesName) % 10;


        SeriesStyle newStyle = new SeriesStyle(seriesNo, color, null);
        super.putStyle(seriesName, newStyle);
        return newStyle;
    }

    public String getLastSelectedIndexKey()
    {
        return 	getLogName() + "LastSelectedIndex";
    }

    public String getLastSelectedValueRangeIndexKey()
    {
        return 	getLogName() + "LastSelectedValueRangeIndex";
    }

    public String getTimeRangeEndCustomKey()
    {
        return 	getLogName() + "TimeRangeEndCustom";
    }

    public String getTimeRangeEndKey()
    {
        return 	getLogName() + "TimeRangeEnd";
    }

    public String getTimeRangeStartCustomKey()
    {
        return 	getLogName() + "TimeRangeStartCustom";
    }

    public String getTimeRangeStartKey()
    {
        return 	getLogName() + "TimeRangeStart";
    }

    public String getValueRangeEndKey()
    {
        return 	getLogName() + "ValueRangeEnd";
    }

    public String getValueRangeMaxCustomKey()
    {
        return 	getLogName() + "ValueRangeMaxCustom";
    }

    public String getValueRangeMinCustomKey()
    {
        return 	getLogName() + "ValueRangeMinCustom";
    }

    public String getValueRangeStartKey()
    {
        return 	getLogName() + "ValueRangeStart";
    }

    /**
     * A fresh map is built on each call from the project's query list, keyed by Query.GetID(); a
     * null list gives an empty map, and a repeated ID keeps the last query.
     */
    public HashMap getQueriesById()
    {
        HashMap queriesByIdMap = new HashMap();
        Collection queries = ((Project)getInput().getProject()).GetStorage().getQueryList(this);
        if (queries != null)
        {
            Iterator it = queries.iterator();
            while (it.hasNext())
            {
                Query query = (Query)it.next();
                queriesByIdMap.put(query.GetID(), query);
            }
        }

        return queriesByIdMap;
    }

    private Vector getSelectedKeys()
    {
        return ((Project)getInput().getProject()).GetSelectedKeysCompetition(null);
    }
    private String getDisplayName(int id)
    {
        return SearchEngineRegistry.getInstance().getDisplayNameById(id);
    }

    private int getSelectedSEId()
    {
        return ((Project)getInput().getProject()).GetSelectedSEID();
    }

    /**
     * The base class takes a collection of views, so this panel is wrapped alone in a Vector.
     */
    public void registerOutputs()
    {
        java.util.Vector views = new Vector();
        views.add(this);
        getInput().addActions(views);
    }

    @Override
    public void onNotesEnabled()
    {
        // The zoom is set to the report panel's maximum before the annotations are reset.
        setZoomMillis(chartReportPanel.getMaxValue());
        resetAnnotations();
    }

    @Override
    public synchronized void showResults()
    {
        DatabaseChangeInfo eventInfo = ((CompetitionReport)getInput()).getEventInfoForView(((CompetitionReport)getInput()).getActiveView());

        // When the active view's event flags are exactly 4096 and the page model has no chart
        // data, the method returns without loading anything.
        if (eventInfo != null && eventInfo.getFlags() == 4096)
        {
            ChartReportPanel currentPageModel = (ChartReportPanel)chartView.getPageModel();
            if (currentPageModel.getChartData() == null)
            {
                return;
            }
        }

        // Notes come from the report panel's series, and the panel is built on the first call.
        setNotes(chartReportPanel.getSeries());
        refreshAnnotations();
        if (!isConfigured())
        {
            buildPanel(false);
        }

        // Both values are Julian day numbers; loadData stores them as the inclusive window that
        // buildSeries filters by.
        int startJulian = chartReportPanel.getStartDate();
        int endJulian = chartReportPanel.getEndDate();

        chartView.applyPendingState();
        markCompleted();
        loadData(startJulian, endJulian);
    }

    @Override
    public void beforeQuery()
    {
    }

    @Override
    public AbstractResultSet getResultSet()
    {
        return null;
    }

    @Override
    public int getQueryTarget()
    {
        return 0;
    }

    @Override
    public JulianDay getEndDay()
    {
        return new JulianDay(chartReportPanel.getEndDate());
    }

    @Override
    public JulianDay getStartDay()
    {
        return new JulianDay(chartReportPanel.getStartDate());
    }

    @Override
    public int getDateRangeMode()
    {
        return 1;
    }

    public void saveDividerLocation()
    {
        int currentDivider = getDividerLocation();

        // Only positive positions are stored, so a divider at 0 or below does not overwrite the
        // saved one.
        if(currentDivider > 0)
            getInput().getProject().GetProjectStorage().setIntPreference(LEGEND_DIV_KEY, currentDivider);
    }

    public void restoreLayout()
    {
        // The default is 70% of the main frame height minus 100; a 1000-pixel frame gives 0.7 ×
        // 900 = 630.
        int defaultHeight = (int)((0.70 * ((UserInterface.getMainFrame().getHeight() - 100))));

        selectedIndex = getInput().getProject().GetProjectStorage().getIntPreference(getLastSelectedValueRangeIndexKey(), 0);

        int dividerPosition = getInput().getProject().GetProjectStorage().getIntPreference(LEGEND_DIV_KEY, defaultHeight);

        // to avoid small dividers
        if(dividerPosition <= 20)
            dividerPosition = defaultHeight;

        restoreDividerLocation(dividerPosition);
    }

    /**
     * Synchronized like showResults, so a filter change and a load on this panel cannot
     * interleave.
     */
    public synchronized void applyFilter(String filterText, int filterType)
    {
        this.filterText = filterText;
        this.filterMode = filterType;

        // Before the first load there is no data yet; loadData builds the series with this filter.
        if (resultSet != null)
        {
            // Rebuilds from the stored rows and window without fetching new data.
            buildSeries();
        }
    }

    /**
     * A series is drawn when it passes the chart's filter.
     */
    public boolean isSeriesEnabled(String seriesName)
    {
        return matchesFilter(seriesName);
    }

    public boolean matchesFilter(String seriesName)
    {
        return FilterMatcher.matchesText(filterMode, filterText, seriesName);
    }

    /**
     * The key is ignored; the selection flag is read from the ChartTimeSeries itself.
     */
    public boolean isSeriesSelected(TimeSeries series, String key)
    {
        return ((ChartTimeSeries)series).IsSelected();
    }



    public int loadSelectedIndex()
    {
        selectedIndex = getInput().getProject().GetProjectStorage().getIntPreference(getLastSelectedValueRangeIndexKey(), 0);

        return selectedIndex;
    }

    /**
     * Each row is a String array of query ID, Julian day and value. Rows outside [startJulian,
     * endJulian] and rows whose query is not in the project's query list are skipped. singleName
     * and singleColor record the first series created, and julianDay ends as the last row's day,
     * or -1 when there are no rows; all three are passed to addSeriesToMap.
     */
    protected void buildSeries()
    {
        int julianDay = -1;
        String singleName = null;
        Color singleColor = null;

        queriesById = getQueriesById();
        // Every series in one build shares this engine's display name, e.g. "shoes - <engine
        // name>".
        String searchEngine = getDisplayName(selectedSEId);
        seriesMap = new HashMap();
        for (int i = 0; i < resultSet.GetRowCount(); i++)
        {
            Vector rows = resultSet.GetRows();
            Integer queryId = Integer.parseInt(((String[])rows.get(i))[0]);
            julianDay = Integer.parseInt(((String[])rows.get(i))[1]);
            Day day = new Day(new JulianDay(julianDay).GetGregorianDate());
            // Both bounds are inclusive: with a window of 2460000 to 2460030, a row for day
            // 2460030 is kept and one for 2460031 is skipped.
            if ((julianDay < startJulian) || (julianDay > endJulian))
            {
                continue;
            }
            Long value = Long.parseLong(((String[])rows.get(i))[2]);
            TimeSeries series = (TimeSeries)(seriesMap.get(queryId));
            if (series == null)
            {
                Query query = (Query)queriesById.get(queryId);
                if (query == null)
                {
                    continue;
                }
                String queryName = query.GetName();
                String seriesName = queryName + " - " + searchEngine;
                if (singleName == null)
                {
                    singleName = seriesName;
                    singleColor = query.GetColor();
                }
                series = new ChartTimeSeries(seriesName, query.GetColor(), false);
            }
            // addOrUpdate replaces the value when the same query has two rows for one day, so the
            // later row wins.
            series.addOrUpdate(day, value);
            seriesMap.put(queryId, series);
        }

        addSeriesToMap(seriesMap, startJulian, endJulian, singleName, singleColor, false, julianDay);

        setSeriesMap(seriesMap);

        // refresh the chart
        if (hasLegend())
        {
          refreshLater();
        }
        else
        {
          refreshChart(startJulian, endJulian);
        }

    }

    public void loadData(int startJulian, int endJulian)
    {
        // The selection is captured first, because both the query and addEmptyRows depend on it.
        selectedKeys = getSelectedKeys();
        selectedSEId = getSelectedSEId();

        ResultSet loadedResultSet = (getProject().GetCompetitionChartData(getDataSource(), startJulian, endJulian, selectedSEId, selectedKeys));

        // A null result leaves the previous rows, window and series unchanged.
        if (loadedResultSet == null)
        {
            return;
        }
        resultSet = loadedResultSet;

        if (resultSet.GetRowCount() == 0)
        {
            // With no rows, one synthetic row per selected key is added at the last update day, so
            // each selected query can still produce a point.
            addEmptyRows(getLastUpdateDay());
        }

        // The window is stored before buildSeries because buildSeries filters by these fields.
        this.startJulian = startJulian;
        this.endJulian = endJulian;

        buildSeries();
    }

    private Long lookupCompetitionValue(int selectedSEId, int selectedKey)
    {
        // A stored value of 0 is turned into -1, e.g. 0 becomes -1 while 57 stays 57; the
        // comparison unboxes the Long, so the lookup must not return null.
        Long mainEngine = ((Project)getInput().getProject()).GetStorage().getCompetitionValue(Integer.valueOf(selectedSEId), selectedKey, this);
        if (mainEngine == 0)
        {
            mainEngine = Long.valueOf(-1);
        }
        return mainEngine;
    }

    /**
     * Nothing is added without selected keys or an engine ID. Each row uses the same layout that
     * buildSeries parses: key, day, value.
     */
    private void addEmptyRows(int f_lastUpdateDay)
    {
        if (selectedKeys == null || selectedKeys.size() == 0)
        {
            return;
        }

        if (selectedSEId == null)
        {
            return;
        }

        for (int i = 0; i < selectedKeys.size(); i++)
        {
            String[] row = {((Integer)selectedKeys.get(i)).toString(), Integer.valueOf(f_lastUpdateDay).toString(), lookupCompetitionValue(selectedSEId,
                    (Integer)selectedKeys.get(i)).toString()};
            resultSet.newrow(row);
        }
    }

    private int getLastUpdateDay()
    {
        return (getProject().GetStorage().getLastUpdateDay(this));
    }
}
