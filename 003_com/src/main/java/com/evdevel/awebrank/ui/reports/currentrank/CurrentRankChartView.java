/*
 * Builds the chart view of the current-rank report and connects three pieces: a ChartReportPanel
 * for the date and range controls, a CurrentRankChartOutputPanel that draws the series, and a text
 * filter for series names. Input changes flow from the input panel to the chart component and from
 * there to the output panel, whose showResults chooses between a full range load and a series
 * rebuild. The chart component's processResultSet fetches notes for the selected site and keyword
 * only when notes are enabled. The filter container is built lazily by getFooterPanel and is
 * shared with getToolbarPanel, focus handling and state restore. Combo and filter choices can be
 * exported to and restored from a Hashtable of string values, and legend width and filter state
 * are kept in project storage.
 */
package com.evdevel.awebrank.ui.reports.currentrank;

import com.evdevel.awebrank.Application;
import com.evdevel.ui.AbstractDatePanel;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRChart;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.ChartReportPanel;
import com.evdevel.awebrank.ui.reports.ChartTimeSeries;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.inputpanels.TreeSelectionInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.charts.TimeRangeSelector;
import com.evdevel.data.InputValues;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.InterfaceContext;
import com.evdevel.ui.RangeCombo;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.util.FilterPane;
import com.evdevel.util.JulianDay;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jfree.data.time.TimeSeries;

public class CurrentRankChartView extends AbstractViewPanel
{
    private UIOutputViewManager outputViewManager;
    private Project project;
    private ChartReportPanel chartComponent;
    private JPanel chartPanel;
    private CurrentRankChartOutputPanel outputPanel;
    private TreeSelectionInputPanel inputPanel;
    /**
     * Labels handed to the chart component when it builds its range combo.
     */
    private ArrayList rangeOptions;
    private CurrentRankReport reportHost;
    private JPanel filterContainer;
    private	FilterComponent filterComponent;
    private ResourceBundle bundle = Application.getResourceBundle();
    /**
     * Keys for the state Hashtable built by getTable; legendDivKey is instead an integer
     * preference in project storage.
     */
    public static final String legendDivKey = "LegendDiv";
    public static final String filtersEnabledKey = "filters enabled";
    public static final String filterTextKey = "filter component text";
    public static final String filterIndexKey = "filter component index";
    public static final String rangeComboIndexKey = "range combo index";
    public static final String timeRangeComboIndexKey = "timerange combo index";
    /**
     * project is assigned before the chart component is created because its processResultSet
     * override reads that field; the last three lines wire the output panel to the chart's date
     * range and listeners.
     */
    CurrentRankChartView(CurrentRankReport rpt, TreeSelectionInputPanel inputPanel, UIOutputViewManager viewMan) {
        super(rpt);
        reportHost = rpt;
        outputViewManager = viewMan;
        this.inputPanel = inputPanel;
        rangeOptions = new ArrayList();
        rangeOptions.add("10");
        rangeOptions.add("20");
        rangeOptions.add("30");
        rangeOptions.add("40");
        rangeOptions.add("50");
        rangeOptions.add("100");
        project = (Project) ((CurrentRankReport)getApplication()).getProject();
        outputPanel = new CurrentRankChartOutputPanel(rpt);

        chartComponent = new ChartReportPanel(rpt, inputPanel, this) {
            @Override
            public void processResultSet(DatabaseAccess db) {
                // With notes disabled the inherited series is cleared, so showResults later
                // applies a null series of notes.
                if (!AWRChart.isNotesEnabled()) {
                    series = null;
                    return;
                }
                int siteId = project.GetSelectedSEID();
                int keyId = project.GetSelectedKeyID();
                series = project.GetCurrentRankNotes(db, keyId, siteId);
            }};

        outputPanel.setDateRangeSource(chartComponent);
        this.inputPanel.addInputListener(chartComponent);
        chartComponent.addListener(outputPanel);
    }

    /**
     * The chart keeps its start and end as day numbers, wrapped here as JulianDay; the time
     * getters return the chart's min and max values instead.
     */
    public JulianDay getStartDay()
    { return new JulianDay(chartComponent.getStartDate()); }

    public JulianDay getEndDay()
    { return new JulianDay(chartComponent.getEndDate()); }
    public long getStartTime() { return chartComponent.getMinValue(); }
    public long getEndTime() { return chartComponent.getMaxValue(); }

    @Override
    public void onFocusChanged(boolean focused)
    {
        // Needs getFooterPanel to have built filterContainer first; the filter is shown only while
        // the view has focus.
        filterContainer.setVisible(focused);
    }
    @Override
     public boolean canClose() {
        // Closing is allowed only while the filter container is visible, which follows the last
        // focus change.
        return filterContainer.isVisible();
    }

    @Override
    public AbstractDatePanel getPageModel()
    { return chartComponent; }

    @Override
    public JPanel getHeaderPanel()
    {
        // Builds a new chart panel on every call and keeps it, so getBodyPanel can reuse it.
        chartPanel = chartComponent.buildPanel(rangeOptions);
        return chartPanel;
    }

    @Override
    public JPanel getBodyPanel()
    {
        // If the header was never requested, the body builds the panel itself; only the reuse path
        // registers it as the date-range help component.
        if (chartPanel == null)
            return getHeaderPanel();
        else {
            reportHost.setDateRangeHelpComponent(chartPanel);
            return chartPanel;
        }
    }

    @Override
    public CompletableOutputPanel getActionBar()
    { return outputPanel; }

    @Override
    public JComponent getTitleComponent()
    {
        return outputPanel.getMainPanel();
    }

    @Override
    public JComponent getMenuComponent()
    {
        JPanel menuComponent = outputPanel.getMainPanel();
        reportHost.setOutputHelpComponent(menuComponent);
        return menuComponent;
    }

    @Override
    public JPanel getFooterPanel()
    {
        // The filter component is created once and selects criterion 0; the container around it is
        // rebuilt on each call and the same component is added to the new one.
        if(filterComponent == null) {
			filterComponent = new FilterComponent(bundle);
			filterComponent.SetCustomTooltip(bundle.getString("url.title"));
			filterComponent.SetSelectedIndex(0);
		}

        filterContainer = new JPanel(new BorderLayout());
        JPanel filterSubContainer = new JPanel(new GridBagLayout());
        filterSubContainer.setBorder(BorderFactory.createEmptyBorder());
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridy = 0; gc.gridx = 0;
		gc.insets = new Insets(3, 0, 4, 0);
        filterSubContainer.add(filterComponent, gc);

        filterContainer.add(filterSubContainer, BorderLayout.WEST);
        // The initial visibility follows whether the report has multiple dates enabled, not the
        // actual focus.
        onFocusChanged(reportHost.isMultipleDateEnabled());

        return filterContainer;
    }

    @Override
    public JPanel getToolbarPanel()
    {
		// Builds the filter panel if it was not built yet, since help registration and the
		// returned panel both need it.
		if(filterContainer == null) this.getFooterPanel(); // build the filter panel if it was not built yet
        reportHost.setFilterHelpComponent(filterContainer);
        return filterContainer;
    }

    @Override
    public UIOutputViewManager getOutputViewManager()
    { return outputViewManager; }

    /**
     * Points the project at this view's output manager and adds the chart component to the
     * application's action history.
     */
    public void refreshOnShow()
    {
        Project proj = (Project)getApplication().getProject();
        proj.SetUIReportOutputView(getApplication(), outputViewManager);
        Vector history = new Vector();
        history.add(chartComponent);
        getApplication().addActions(history);
    }

    @Override
    public void refresh() {
        Project proj = (Project)getApplication().getProject();
        proj.SetUIReportOutputView(getApplication(), outputViewManager);
        refreshOutputPanel();
    }

    /**
     * Restores the legend divider and the saved filter state, keyed by the application's title
     * key, after refreshing the chart component.
     */
    @Override
    public void onDeactivate() {
        chartComponent.onRefresh();
        outputPanel.restoreLegendWidth();
        ((AWRUIOutputViewManager)outputViewManager).loadFilterState(project.GetProjectStorage(), getApplication().getTitleKey());
    }

    /**
     * Saves the legend divider and filter state under the same title key used when they are loaded
     * back.
     */
    @Override
    public void save() {
        chartComponent.onDataChanged();
        outputPanel.saveLegendWidth();
        ((AWRUIOutputViewManager)outputViewManager).saveFilterState(project.GetProjectStorage(), getApplication().getTitleKey());
    }

    /**
     * Ready only when the chart allows a custom range and the output panel reports it has
     * completed.
     */
    public boolean isReady()
    {
        return chartComponent.isCustomAllowed() && outputPanel.isCompleted();
    }

    /**
     * Returns an image resource path rather than a display name.
     */
    @Override
    public String getName()
    { return "com/evdevel/ui/images/chart.png"; }

    /**
     * Redraws markers, range, tooltips and annotations from the chart's current min and max
     * values.
     */
    public void refreshOutputPanel()
    {
        outputPanel.updateMarkers(true);
        outputPanel.updateRange(chartComponent.getMinValue(), chartComponent.getMaxValue());
        outputPanel.updateTooltips();
        outputPanel.refreshAnnotations();
    }

    public HashMap getPageCache()
    { return outputPanel.getSeriesMap(); }

    @Override
    public String getHelpTopic() {
        return ReportUtils.crChart;
    }

    /**
     * Exports combo indexes and filter settings as strings; the last entry of each combo is saved
     * as 0, so with four items index 3 is stored as "0" and index 2 as "2".
     */
    public Hashtable getTable() {
        Hashtable chartStateTable = new Hashtable();

        RangeCombo rangeCombo = chartComponent.getRangeCombo();
        int selectedIndex = rangeCombo.getSelectedIndex();
        if (selectedIndex < (rangeCombo.getItemCount() - 1)) {// the last entry is not stored
            chartStateTable.put(rangeComboIndexKey, Integer.toString(selectedIndex));
        } else {
            chartStateTable.put(rangeComboIndexKey, Integer.toString(0));
        }

        TimeRangeSelector timeComboRange = chartComponent.getRangeSelector();
        selectedIndex = timeComboRange.getSelectedIndex();
        if (selectedIndex < (timeComboRange.getItemCount() - 1)) // the last entry is not stored
        {
            chartStateTable.put(timeRangeComboIndexKey, Integer.toString(selectedIndex));
        } else {
            chartStateTable.put(timeRangeComboIndexKey, Integer.toString(0));
        }

        // Filter text and criterion index are stored only while the filter is selected.
        boolean filterSelected = ((AWRUIOutputViewManager)outputViewManager).isFilterSelected();
       if (filterSelected) { 
            chartStateTable.put(filtersEnabledKey, Boolean.toString(true));
            chartStateTable.put(filterTextKey, filterComponent.GetFilterText());
            chartStateTable.put(filterIndexKey, Integer.toString(filterComponent.GetSelectedIndex()));
        } else {
            chartStateTable.put(filtersEnabledKey, Boolean.toString(false));
        }
        return chartStateTable;
    }

    /**
     * Expects both combo keys to be present as numeric strings, since Integer.parseInt fails on a
     * missing or non-numeric value.
     */
    public void setTable(Hashtable table) {
        chartComponent.getRangeCombo().setSelectedIndex(Integer.parseInt((String) table.get(rangeComboIndexKey)));
        chartComponent.getRangeSelector().setSelectedIndex(Integer.parseInt((String) table.get(timeRangeComboIndexKey)));

        AWRUIOutputViewManager manager = (AWRUIOutputViewManager)outputViewManager;
        // Filter index and text are read only when filtersEnabledKey holds "true", and this needs
        // filterComponent built by getFooterPanel; the output is refreshed last so it sees every
        // restored value.
        if (Boolean.parseBoolean((String) table.get(filtersEnabledKey))) {
            manager.syncFilterState(true);
            filterComponent.SetSelectedIndex(Integer.parseInt((String) table.get((filterIndexKey))));
            filterComponent.SetFilterText((String) table.get(filterTextKey));
        } else {
              manager.syncFilterState(false);
        }
        outputPanel.refreshOutput();
    }
	/**
	 * Draws the chart series for the selected site and keyword, filtered by selected pages and by
	 * the filter text.
	 */
	class CurrentRankChartOutputPanel extends CurrentRankChart
    {
        /**
         * Pages chosen in the URL input panel, read again on each showResults; refreshPending
         * records that refreshOutput asked for a reload.
         */
        private AbstractList domainPages;
        private boolean refreshPending;

        public CurrentRankChartOutputPanel(InterfaceContext application)
        { super(CurrentRankChartView.this.project, application, true); }

        @Override
        public void refreshOutput()
        {
            // An inactive view only records that it needs a refresh; an active one marks the
            // reload as pending and queues itself as an action on its input.
            if(!CurrentRankChartView.this.isActive()) {
                CurrentRankChartView.this.requestRefresh();
                return;
            }
            Application.log(Level.FINEST, "[" + getLogName() + "] Refresh called");
            refreshPending = true;
            getInput().addAction(this);
        }


        /**
         * A null URL, or no selected pages, matches everything; otherwise the URL must match the
         * id of at least one selected page.
         */
        protected boolean matchesUrl(String url) {
            if (url == null)
                return true;

            boolean matches = false;
            if (domainPages == null || domainPages.size() == 0)
                matches = true;
            else
                for (Iterator i = domainPages.iterator(); i.hasNext();) {

                    DomainPage page = (DomainPage) i.next();
                    Integer id = page.GetId();

                    if (getProject().URLMatchesPageID(url, id, this))
                        return true;
                }
            return matches;
        }

        public void onCriteriaChanged(DatabaseChangeInfo changeInfo)
        { }

        @Override
        public String getQuery()
        { return null; }

        @Override
        public String getLogName()
        { return "CurrentRankChartOutputPanel"; }

        /**
         * Reads the current range, site, keyword, pages and notes, then picks a path: an
         * incomplete panel builds and loads the whole range; no pending change event goes through
         * refreshData; otherwise the event's change types decide.
         */
        @Override
        public synchronized void showResults()
        {
            Application.log(Level.FINEST, "[" + getLogName() + "] Process & Refresh UI.");
            int startDay = chartComponent.getStartDate();
            int endDay = chartComponent.getEndDate();
            int siteId = getProject().GetSelectedSEID();
            int keyId = getProject().GetSelectedKeyID();
            domainPages = URLInputPanel.getInstance(project).getSelectedPages();
            applyNotes(chartComponent.getSeries());

            // This path returns before refreshPending and the stored event are cleared, so a later
            // call still sees them.
            if (!isCompleted()) {
                buildPanel(false);
                loadRange(startDay, endDay, siteId, keyId, chartComponent.getMinValue(), chartComponent.getMaxValue());
                return;
            }

            DatabaseChangeInfo changeInfo = reportHost.eventForView(CurrentRankChartView.this);
            if (changeInfo == null) {
                refreshData(startDay, endDay, siteId, keyId);
                return;
            }

            // CHANGE_TYPE_0 appears in both lists, and because the full refresh is checked first,
            // it always leads to a full range load.
            if (requiresFullRefresh(changeInfo)) {
                // Change types 10 and 1 also clear the filter text before reloading.
                if (changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_10) || changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_1))
                    filterComponent.SetFilterText("");

                loadRange(startDay, endDay, siteId, keyId, chartComponent.getMinValue(), chartComponent.getMaxValue());
            } else if (requiresDataReload(changeInfo)) {
                buildSeries();
                refreshLater();
            }
            // Marks the pending reload and the view's change event as handled, so the next call
            // without a new event goes through refreshData.
            refreshPending = false;
            reportHost.setEventForView(CurrentRankChartView.this,null);
        }

        @Override
        public AbstractResultSet getResultSet()
        { return null; }

        @Override
        public void onNotesEnabled()
        {
            // Zooms to the chart's max value and redraws annotations so the enabled notes appear.
            setZoomMillis(chartComponent.getMaxValue());
            resetAnnotations();
        }

        @Override
        public JulianDay getEndDay()
        { return new JulianDay(chartComponent.getEndDate()); }

        @Override
        public JulianDay getStartDay()
        { return new JulianDay(chartComponent.getStartDate()); }

       @Override
       public int getDateRangeMode()
        { return 1; }

        /**
         * Only a positive divider location is stored, so a collapsed or unset divider keeps the
         * previous value.
         */
        public void saveLegendWidth() {
            int legendDim = getDividerLocation();
            if (legendDim > 0)
                getInput().getProject().GetProjectStorage().setIntPreference(legendDivKey, legendDim);
        }

        /**
         * The default is 70 percent of the main frame height minus 100, so a 900-pixel frame gives
         * 560; a stored value of 20 or less falls back to that default.
         */
        public void restoreLegendWidth() {
            int legendWidth = (int) ((UserInterface.getMainFrame().getHeight() - 100) * 0.7);
            // Also reloads the stored value-range index into the inherited selectedIndex,
            // defaulting to 0.
            selectedIndex = getInput().getProject().GetProjectStorage().getIntPreference(getLastSelectedValueRangeIndexKey(), 0);
            int legendDim = getInput().getProject().GetProjectStorage().getIntPreference(legendDivKey, legendWidth);
            if (legendDim > 20)
                restoreDividerLocation(legendDim);
            else
                restoreDividerLocation(legendWidth);
        }

        /**
         * Every series is enabled when multiple dates are off or the filter text is empty;
         * otherwise the series name must match the filter.
         */
        @Override
        public boolean isSeriesEnabled(String seriesName)
            {
                if (!reportHost.isMultipleDateEnabled())
                    return true;
                if (filterComponent.GetFilterText().length() == 0 )
                    return true;
                else if (ReportUtils.matchesFilter(filterComponent, seriesName))
                    return true;
                else return false;
            }

        @Override
        public boolean isSeriesSelected(TimeSeries series, String legendName)
       { return ((ChartTimeSeries)series).IsSelected(); }

        /**
         * Returns the stored value-range index (0 when unset) and keeps it in selectedIndex.
         */
        @Override
        public int getRankCount() {
            selectedIndex = getInput().getProject().GetProjectStorage().getIntPreference(getLastSelectedValueRangeIndexKey(), 0);
            return selectedIndex;
        }

        @Override
        public int getQueryTarget()
        { return 0; }

        @Override
        public void beforeQuery() {}

        /**
         * Loads the whole range when a reload is pending or the chart data matches the
         * current-rank report; otherwise it only rebuilds the series. Chart data of type -4
         * returns at once and leaves refreshPending as it is.
         */
        private void refreshData(int startDay, int endDay, int siteId, int keyId)
        {
            boolean refreshDataSet = false;
            InputValues data = null;

            // While a reload is pending the chart data is not read, since the pending flag alone
            // forces the range load.
            if (!refreshPending)
                data = chartComponent.getChartData();

            if (data != null) {
                if (data.getType() == -4)
                    return;

                if (DateRangePanel.matchesCurrentRank(reportHost, data))
                    refreshDataSet = true;
            }
            // For example, data that does not match with refreshPending true still loads the
            // range, because the flag is ORed in.
            refreshDataSet |= refreshPending;

            if (refreshDataSet)
                loadRange(startDay, endDay, siteId, keyId, chartComponent.getMinValue(), chartComponent.getMaxValue());
            else {
                buildSeries();
                refreshLater();
            }
            refreshPending = false;
        }


        /**
         * Change types that need the whole range loaded again from the database.
         */
        private boolean requiresFullRefresh(DatabaseChangeInfo changeInfo)
        {
            return changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_10)
                    || changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_1)
                    || changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_2)
                    || changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_11)
                    || changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_0)
                    || changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_3)
                    || changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_4)
                    || changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_15)
                    || changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_8)
                    || changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_9);
                     }

        /**
         * Change types that only need the series rebuilt from data already loaded.
         */
        private boolean requiresDataReload(DatabaseChangeInfo changeInfo)
        {
            return changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_5)
                    || changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_7)
                    || changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_6)
                    || changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_16)
                    || changeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_0);
        }
    }
	/**
	 * Filter pane over the default criteria; each filter change asks the output panel to redraw
	 * later, which applies isSeriesEnabled again.
	 */
	private class FilterComponent extends FilterPane {
		public FilterComponent(ResourceBundle strBundle)
		{
			super(strBundle, true);
			AddDefaultCriterias();
		}

		@Override
		public void FilterData() {
			outputPanel.refreshLater();
		}
	}
}
