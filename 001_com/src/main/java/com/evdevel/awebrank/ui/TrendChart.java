/*
 * Draws the rank history of one keyword and query as a JFreeChart time-series line chart, with one
 * coloured line per URL. initChart creates the dataset and chart. refresh then clears the dataset,
 * loads each stored date inside the project's time range, turns record positions into series, and
 * adds them through addSeriesWithColor in order, so the renderer's series index matches the
 * dataset index. The first constructor also builds a panel and registers with the project and
 * store; the second only charts the given keyword, query and URL selection and fills the chart at
 * once. The "ContinousGraphs" preference chooses one unbroken line per URL, or lines split at
 * missing positions.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.data.RankHistory;
import com.evdevel.awebrank.data.RankRecord;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.util.SingleBevelBorder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.StandardXYItemRenderer;
import org.jfree.chart.renderer.XYItemRenderer;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

class TrendChart extends AbstractProjectRefresher {
    private final Project project;

    private final RankHistory store;

    /**
     * When set, this list replaces the project's selected URLs as the highlight filter in
     * addSeriesWithColor.
     */
    private ArrayList selectedUrls = null;

    /**
     * Stays null when the second constructor is used, because only buildPanel creates it.
     */
    private JPanel panel = null;

    private TimeSeriesCollection dataset;

    private JFreeChart chart;

    public TrendChart(Project argProject, RankHistory argStore) {
        project = argProject;
        store = argStore;

        buildPanel();

        // Registering as an observer lets the project and store notify this chart; the second
        // constructor does not register.
        project.AddProjectObserver(this);
        store.addObserver(this);
    }

    public TrendChart(Project argProject, RankHistory argStore, String keyword, Query aQuery, ArrayList argSelectedURLs) {
        project = argProject;
        store = argStore;
        selectedUrls = argSelectedURLs;

        // initChart must run before refresh, because refresh uses dataset and chart.
        initChart();

        this.keyword = keyword;
        query = aQuery;

        refresh();
    }

    /**
     * Replaces chart and dataset through initChart, then places a ChartPanel in row 1 of a
     * grid-bag panel, stretched both ways, with a preferred size of 200 by 150.
     */
    public void buildPanel() {
        initChart();

        panel = new JPanel(new GridBagLayout());

        GridBagConstraints gridBagConstraints;

        ChartPanel chartPanel = new ChartPanel(chart);
        chartPanel.setBorder(SingleBevelBorder.CreateLowered());
        chartPanel.setPreferredSize(new Dimension(200, 150));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;

        panel.add(chartPanel, gridBagConstraints);
    }

    public JFreeChart getChart() {
        return chart;
    }

    public JPanel getPanel() {
        return panel;
    }

    public void refresh() {
        // The flag is read again on every refresh from the user preferences node of the
        // UserInterface class's package, so a change shows on the next refresh.
        Preferences prefs = Preferences.userNodeForPackage((userInterfaceClass == null ?
                (userInterfaceClass = classForName("com.evdevel.awebrank.ui.UserInterface"))
                : userInterfaceClass));
        boolean combine = prefs.getBoolean("ContinousGraphs", false);

        int seriesCount = dataset.getSeriesCount();

        // Removing index 0 seriesCount times empties the dataset, so new series start at index 0
        // and match chartSeriesIndex below.
        for (int i = 0; i < seriesCount; i++) {
            dataset.removeSeries(0);
        }

        if (keyword == null || query == null) {
            return;
        }

        // A FileNotFoundException from the store is treated like having no dates, which leaves the
        // chart empty.
        long[] keys = null;
        try {
            keys = store.getDates(keyword, query);
        } catch (FileNotFoundException file_ex) {
            keys = null;
        }
        if (keys == null) {
            return;
        }

        HashMap seriesMap = new HashMap();

        com.evdevel.util.CalendarDate today = new com.evdevel.util.CalendarDate();
        long startDate = 0;
        long stopDate = 0;
        // A negative value is a window ending now, with start equal to today's time plus that
        // value. A positive value is a fixed start, with stop taken from the project, or now when
        // stop is 0. Zero leaves both bounds at 0, which the filter below reads as no limit.
        long timeRangeDelta = project.GetTimeRangeStart();
        if (timeRangeDelta < 0) {
            startDate = today.getTime() + timeRangeDelta;
            stopDate = today.getTime();
        }
        if (timeRangeDelta > 0) {
            startDate = timeRangeDelta;
            stopDate = project.GetTimeRangeStop();
            if (stopDate == 0) {
                stopDate = today.getTime();
            }
        }

        for (int i = 0; i < keys.length; i++) {
            try {
                long key = keys[i];

                // Keys are kept inside the inclusive range; with both bounds at 0, every date
                // passes. A date whose records cannot be read is skipped by the empty catch below.
                if ((key >= startDate && key <= stopDate) || (startDate == 0 && stopDate == 0)) {
                    ArrayList dataList = store.getRecords(
                            keyword,
                            query,
                            key
                    );

                    for (Iterator vi = dataList.iterator(); vi.hasNext();) {
                        if (!combine) {
                            RankRecord aData = (RankRecord) vi.next();

                            // Stored positions are zero-based, so position 0 plots as rank 1. A
                            // position of -1 or below gives a rank of 0 or less, which means not
                            // found.
                            double rank = aData.getPosition() + 1;
                            String url = aData.getUrl();

                            // In this mode seriesMap holds a list of TimeSeries segments per URL;
                            // the last segment is the one being extended.
                            ArrayList urlSeries = (ArrayList) seriesMap.get(url);
                            if (urlSeries == null) {
                                urlSeries = new ArrayList();
                                seriesMap.put(url, urlSeries);
                            }

                            TimeSeries timeSeries = null;
                            int lastPos = urlSeries.size() - 1;
                            if (lastPos < 0) {
                                timeSeries = new TimeSeries(url, (dayClass == null ? (dayClass = classForName("org.jfree.data.time.Day")) : dayClass));
                                urlSeries.add(timeSeries);
                            } else {
                                timeSeries = (TimeSeries) urlSeries.get(lastPos);
                            }

                            if (rank <= 0) {
                                // a missing position starts a new segment of the line
                                if (timeSeries.getItemCount() > 0) {
                                    timeSeries = new TimeSeries(url, (dayClass == null ? (dayClass = classForName("org.jfree.data.time.Day")) : dayClass));
                                    urlSeries.add(timeSeries);
                                }
                            } else {
                                com.evdevel.util.CalendarDate day = new com.evdevel.util.CalendarDate(key);
                                timeSeries.add(new Day(day.getDate()), rank);
                            }
                        } else {
                            // In combined mode seriesMap holds one TimeSeries per URL and missing
                            // positions are dropped, so the line joins the points on either side
                            // of a gap.
                            RankRecord aData = (RankRecord) vi.next();

                            double rank = aData.getPosition() + 1;
                            if (rank <= 0) {
                                continue;
                            }

                            String url = aData.getUrl();

                            TimeSeries timeSeries = (TimeSeries) seriesMap.get(url);
                            if (timeSeries == null) {
                                timeSeries = new TimeSeries(url, (dayClass == null ? (dayClass = classForName("org.jfree.data.time.Day")) : dayClass));
                                seriesMap.put(url, timeSeries);
                            }

                            com.evdevel.util.CalendarDate day = new com.evdevel.util.CalendarDate(key);
                            timeSeries.add(new Day(day.getDate()), rank);
                        }
                    }
                }
            } catch (FileNotFoundException ex) {
            }
        }

        // seriesNames gathers the names of non-empty series for the legend. chartSeriesIndex
        // counts every series added, empty ones included, so it stays equal to the dataset index.
        HashSet seriesNames = new HashSet();
        int chartSeriesIndex = 0;
        // The !combine test in the loop condition keeps this loop from casting the TimeSeries
        // values of combined mode to ArrayList.
        for (Iterator mapIterator = seriesMap.values().iterator(); !combine && mapIterator.hasNext();) {
            ArrayList seriesList = (ArrayList) mapIterator.next();
            for (Iterator listIterator =  seriesList.iterator(); listIterator.hasNext();) {
                TimeSeries timeSeries = (TimeSeries) listIterator.next();
                addSeriesWithColor(seriesNames, timeSeries, chartSeriesIndex);

                chartSeriesIndex++;
            }
        }
        if (combine) {
            for (Iterator collectionIterator = seriesMap.values().iterator(); collectionIterator.hasNext();) {
                TimeSeries timeSeries = (TimeSeries) collectionIterator.next();

                addSeriesWithColor(seriesNames, timeSeries, chartSeriesIndex);
                chartSeriesIndex++;
            }
        }


        // A new legend replaces the previous one on each refresh. Each name is coloured with the
        // project colour for that name, and the HashSet gives no fixed order.
        ChartLegend legend = new ChartLegend(chart, true);
        Iterator legendIterator = seriesNames.iterator();
        while (legendIterator.hasNext()) {
            String seriesName = (String)legendIterator.next();
            Color seriesColor = project.GetURLColor(seriesName);
            legend.addItem(seriesName, seriesColor);
        }
        chart.setLegend(legend);
    }

    /**
     * Adds the series and sets the renderer paint at aSeriesIndex, which the caller must keep
     * equal to the series' position in the dataset. A null or empty filter gives every series its
     * full project colour. Otherwise, a series whose name starts with a filtered URL takes that
     * URL's colour, and the rest take their own colour with alpha 50, which draws them faint.
     */
    public void addSeriesWithColor(HashSet seriesNames, TimeSeries aTimeSeries, int aSeriesIndex) {
        XYItemRenderer aRenderer = chart.getXYPlot().getRenderer();

        dataset.addSeries(aTimeSeries);

        ArrayList urlFilter = null;
        if (selectedUrls == null) {
            urlFilter = project.GetSelectedURLs();
        } else {
            urlFilter = selectedUrls;
        }

        // Only series with at least one point are named in the legend, and a name shared by
        // several segments appears once.
        if (!seriesNames.contains(aTimeSeries.getName()) &&
                aTimeSeries.getItemCount() != 0){
            seriesNames.add(aTimeSeries.getName());
        }

        if (urlFilter == null) {
            aRenderer.setSeriesPaint(aSeriesIndex, project.GetURLColor(aTimeSeries.getName()));
        } else {
            if (urlFilter.size() > 0) {
                String url = findMatchingUrl(aTimeSeries.getName(), urlFilter);
                if (url != null) {
                    aRenderer.setSeriesPaint(aSeriesIndex, project.GetURLColor(url));
                } else {
                    Color aColor = project.GetURLColor(aTimeSeries.getName());
                    aRenderer.setSeriesPaint(aSeriesIndex, new Color(aColor.getRed(), aColor.getGreen(), aColor.getBlue(), 50));
                }
            } else {
                aRenderer.setSeriesPaint(aSeriesIndex, project.GetURLColor(aTimeSeries.getName()));
            }
        }
    }

    /**
     * Returns the name of the first ProjectUrl in the list that is a case-insensitive prefix of
     * search, or null if there is none, so a series named after a page URL matches the project URL
     * it begins with.
     */
    public String findMatchingUrl(String search, ArrayList URLList) {
        String url = null;
        Iterator urlsIterator =  URLList.iterator();
        while (urlsIterator.hasNext()) {
            com.evdevel.awebrank.project.ProjectUrl url1 = (com.evdevel.awebrank.project.ProjectUrl) urlsIterator.next();
            if (search.toLowerCase().startsWith(url1.getName().toLowerCase())) {
                url = url1.getName();

                break;
            }
        }
        return url;
    }

    /**
     * Candidate tick spacings for the date axis, from one millisecond up to a hundred years; the
     * axis picks among them by the visible range. Day-level units print day and month, month units
     * print month and year, and year units print the year.
     */
    private TickUnits createTickUnits() {
        TickUnits aTickUnits = new TickUnits();

        aTickUnits.add(new DateTickUnit(DateTickUnit.MILLISECOND, 1, new SimpleDateFormat("d-MMM")));
        aTickUnits.add(new DateTickUnit(DateTickUnit.DAY, 1, new SimpleDateFormat("d-MMM")));
        aTickUnits.add(new DateTickUnit(DateTickUnit.DAY, 2, new SimpleDateFormat("d-MMM")));
        aTickUnits.add(new DateTickUnit(DateTickUnit.DAY, 7, new SimpleDateFormat("d-MMM")));
        aTickUnits.add(new DateTickUnit(DateTickUnit.DAY, 15, new SimpleDateFormat("d-MMM")));

        aTickUnits.add(new DateTickUnit(DateTickUnit.MONTH, 1, new SimpleDateFormat("MMM-yyyy")));
        aTickUnits.add(new DateTickUnit(DateTickUnit.MONTH, 2, new SimpleDateFormat("MMM-yyyy")));
        aTickUnits.add(new DateTickUnit(DateTickUnit.MONTH, 6, new SimpleDateFormat("MMM-yyyy")));

        aTickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 1, new SimpleDateFormat("yyyy")));
        aTickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 2, new SimpleDateFormat("yyyy")));
        aTickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 5, new SimpleDateFormat("yyyy")));
        aTickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 10, new SimpleDateFormat("yyyy")));
        aTickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 25, new SimpleDateFormat("yyyy")));
        aTickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 50, new SimpleDateFormat("yyyy")));
        aTickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 100, new SimpleDateFormat("yyyy")));

        return aTickUnits;
    }

    private void initChart() {
        dataset = new TimeSeriesCollection();

        // The arguments give no title, set the axis labels "Date" and "Position", and turn on the
        // legend and tooltips but not URLs.
        chart = ChartFactory.createTimeSeriesChart(
                null,
                "Date",
                "Position",
                dataset,
                true,
                true,
                false
        );

        // The background shades from white at the top to gray at y = 1000.
        chart.setBackgroundPaint(new GradientPaint(0.0f, 0.0f, Color.white, 0.0f, 1000.0f, Color.gray));
        XYPlot aXYPlot = chart.getXYPlot();

        // best positions (lowest numbers) are drawn at the top
        ValueAxis rangeAxis = aXYPlot.getRangeAxis();
        rangeAxis.setInverted(true);
        // The cast relies on the chart factory's renderer being a StandardXYItemRenderer.
        StandardXYItemRenderer aRenderer = (StandardXYItemRenderer)aXYPlot.getRenderer();

        // Shapes are drawn and filled at each point; the two statements that follow set
        // whole-number ticks on the position axis and the date units from createTickUnits.
        aRenderer.setPlotShapes(true);
        aRenderer.setShapesFilled(true);

        ((NumberAxis)aXYPlot.getRangeAxis()).setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        ((DateAxis)aXYPlot.getDomainAxis()).setStandardTickUnits(createTickUnits());

        // With a single shape in the supplier, every series draws the same 4 by 4 circle centred
        // on its point.
        Shape[] someShapes = new Shape[1];
        someShapes[0] = new Ellipse2D.Double(-2,-2.0,4.0,4.0);

        aXYPlot.setDrawingSupplier(new DefaultDrawingSupplier(
            DefaultDrawingSupplier.DEFAULT_PAINT_SEQUENCE,
            DefaultDrawingSupplier.DEFAULT_OUTLINE_PAINT_SEQUENCE,
            DefaultDrawingSupplier.DEFAULT_STROKE_SEQUENCE,
            DefaultDrawingSupplier.DEFAULT_OUTLINE_STROKE_SEQUENCE,
            someShapes
        ));
    }

    static Class userInterfaceClass;
    static Class dayClass;

    /**
     * Wraps a ClassNotFoundException in a NoClassDefFoundError; the results are cached lazily in
     * the static fields above.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
