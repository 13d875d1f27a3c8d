/*
 * Shows the current-rank report as a chart inside an output view. It wires a RankChartOutputPanel
 * to a ChartRange, and the ChartRange acts as both the input source and the holder of the day and
 * index range. A FilterComponent applies URL text filtering to the chart, and the legend and
 * filter panels are created lazily and reattached to the report view. prepareOutput restores the
 * range, legend divider and filter state from project storage, and releaseOutput saves them back.
 * The inner panel's refreshUI reads the pending ChangeType and chooses between a full load, a
 * clear-and-refilter, or refreshData.
 */
package com.evdevel.awebrank.ui.reports.currentrank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.changes.ChangeType;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.ChartRange;
import com.evdevel.awebrank.ui.reports.ChartTimeSeries;
import com.evdevel.awebrank.ui.reports.ReportChangeUtils;
import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.awebrank.ui.reports.ReportContext;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.ReportInputSource;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.util.FilterPane;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jfree.data.time.TimeSeries;

public class CurrentRankChartView extends OutputView {

	private RankChartOutputPanel outputPanel;
	
	private JPanel legendPanel;
	
	private ResourceBundle resourceBundle = Application.GetResourceBundle();
	
	private UIOutputViewManager outputViewManager;
	
	private ChartRange chartPanel;
	
	private FilterComponent filterComponent;
	
	private ReportInputPanel inputPanel;
	
	private Project project;
	
	/**
	 * Legend size choices, stored as strings and handed to ChartRange.createLegendSizePanel.
	 */
	private ArrayList legendSizes; 
	
	private CurrentRankColumns reportView;
	
	private JPanel filterContainer;
	
	/**
	 * Project-storage key under which the legend divider location is saved and restored.
	 */
	public static final String LEGEND_DIVIDER_KEY="LegendDiv";
	
	CurrentRankChartView(CurrentRankColumns v, ReportInputPanel inputPanel, UIOutputViewManager manager)
	{
		super(v);
		reportView = v;
		outputViewManager = manager;
		this.inputPanel = inputPanel;
		
		legendSizes = new ArrayList();
		legendSizes.add("10");
		legendSizes.add("20");
		legendSizes.add("30");
		legendSizes.add("40");
		legendSizes.add("50");
		legendSizes.add("100");
		
		// The project must be set before the output panel is built, because RankChartOutputPanel's
		// constructor passes this outer field to its superclass.
		this.project = (Project)((CurrentRankColumns)getReportPanel()).getProject();
		
		// The output panel and ChartRange keep references to each other. Registering chartPanel as
		// a change listener lets input-panel changes reach the range.
		outputPanel = new RankChartOutputPanel(v);
		chartPanel = new ChartRange(v, inputPanel, this);
		outputPanel.setChartRange(chartPanel);
		inputPanel.addChangeListener(chartPanel);
		chartPanel.setOutputPanel(outputPanel);
	}

	public JulianDay getStartDay() {
		
		// Returns a new JulianDay on each call, built from the range's current day number.
		return new JulianDay(chartPanel.getStartDayNumber());
	}

	public JulianDay getEndDay() {
		
		return new JulianDay(chartPanel.getEndDayNumber());
	}

	public int getStartIndex() {
		
		return chartPanel.getStartIndex();
	}

	public int getEndIndex() {		
		return chartPanel.getEndIndex();
	}

	@Override
	public void setFilterVisible(boolean visible) {
		// filterContainer stays null until createFilterPanel or getFilterContainer has run, so
		// this needs one of them first.
		filterContainer.setVisible(visible);
		
	}

	@Override
	public boolean isFilterVisible() {
		return filterContainer.isVisible();
	}
	
	@Override
	public ReportInputSource getChartModel()
	{
		return this.chartPanel;
	}

	@Override
	public JPanel createLegendPanel() {
		// Each call builds a new legend panel and replaces the cached one.
		legendPanel=chartPanel.createLegendSizePanel(legendSizes);
		return legendPanel;
	}

	@Override
	public JPanel getLegendPanel() {
		// The first call builds the panel. Later calls reattach the cached panel to the report
		// view before returning it.
		if (legendPanel == null)
			return createLegendPanel();
		else
			reportView.attachLegendPanel(legendPanel);
			return legendPanel;
	}

	@Override
	public AbstractReportPanel getOutputPanel() {
		
		return outputPanel;
	}

	@Override
	public JComponent getOutputComponent() {
		return outputPanel.getChartPanel();
	}
	
	@Override
	public JComponent getExportComponent()
	{
		JPanel p=outputPanel.getChartPanel();
		// The export component is the same chart panel as the output component, after the report
		// view has prepared it for export.
		reportView.prepareExport(p);
		return p;
	}

	@Override
	public JPanel createFilterPanel() {
		// The FilterComponent is created once and keeps its text across calls, but the surrounding
		// container is rebuilt on every call.
		if (this.filterComponent == null)
		{
			this.filterComponent = new FilterComponent(resourceBundle);
			this.filterComponent.SetCustomTooltip(this.resourceBundle.getString("url.title"));
			this.filterComponent.SetSelectedIndex(0);
		}

		filterContainer = new JPanel(new BorderLayout());
		JPanel innerPanel = new JPanel(new GridBagLayout());
		innerPanel.setBorder(BorderFactory.createEmptyBorder());
		GridBagConstraints filterPaneGBC = new GridBagConstraints();
		filterPaneGBC.gridy = 0;
		filterPaneGBC.gridx = 0;
		filterPaneGBC.insets = new Insets(3, 0, 4, 0);
		innerPanel.add(filterComponent, filterPaneGBC);
		filterContainer.add(innerPanel, BorderLayout.WEST);

		// Initial visibility follows the report's filter-enabled flag.
		setFilterVisible(reportView.isFilterEnabled());	
		return filterContainer;
	}
	
	@Override
	public JPanel getFilterContainer()
	{
		if (filterContainer == null)
			createFilterPanel();
		
		reportView.attachFilterPanel(filterContainer);
		
		return filterContainer;
	}
	
	@Override
	public UIOutputViewManager getOutputViewManager()
	{
		return outputViewManager;
	}
	
	public void registerChartPanel() {
		((Project)getReportPanel().getProject()).SetUIReportOutputView(getReportPanel(), outputViewManager);
		Vector v=new Vector();
		v.add(chartPanel);
		this.getReportPanel().setInputSources(v);
	}
	
	@Override
	public void onActivate()
	{
		((Project)getReportPanel().getProject()).SetUIReportOutputView(getReportPanel(), outputViewManager);
		// The chart is rebuilt each time the view is activated.
		this.reloadCharts();	
	}
	
	@Override
	public void prepareOutput() {
		// The range state is restored first, then the legend divider, then the filter state keyed
		// by report name. releaseOutput saves the same three items.
		chartPanel.restoreState();
		outputPanel.sizeLegend();
		((AWRUIOutputViewManager)outputViewManager).restoreFilterState(this.project.GetProjectStorage(), getReportPanel().getReportName());
	}
	
	@Override
	public void releaseOutput() {
		chartPanel.saveState();
		outputPanel.restoreLegendSize();
		((AWRUIOutputViewManager)outputViewManager).saveFilterState(this.project.GetProjectStorage(), getReportPanel().getReportName());
	}
	
	public boolean isLoaded()
	{
		return chartPanel.isRangeLoaded() && outputPanel.isDataLoaded();
	}

	@Override
	public String getIconPath() {
		return "com/evdevel/awebrank/ui/chart.png";
	}
	
	public void reloadCharts()
	{
		// The current start and end indices of the range are pushed into the output panel before
		// it rebuilds the chart and legend.
		outputPanel.setReloadPending(true);
		outputPanel.setIndexRange(chartPanel.getStartIndex(), chartPanel.getEndIndex());
		outputPanel.rebuildChart();
		outputPanel.updateLegend();
	}
	
	public HashMap getChartData()
	{
		return outputPanel.getSeriesMap();
	}
	
	private class FilterComponent extends FilterPane
	{
		/**
		 * Constructor.
		 *
		 * @param rb the resource bundle
		 */
		public FilterComponent(ResourceBundle rb) {
			super(rb, true);
			AddDefaultCriterias();
		}

		@Override
		public void FilterData() {
			// Any filter change reapplies the filter on the chart panel. acceptsFilter below
			// decides which URLs pass.
			CurrentRankChartView.this.outputPanel.applyFilter();			
		}		
	}
	
	class RankChartOutputPanel extends AbstractRankChartPanel
	{

		/**
		 * Set by requestRefresh and cleared at the end of refreshUI and refreshData. While it is
		 * set, refreshData reloads the data instead of only refiltering.
		 */
		private boolean refreshRequested;
		
		/**
		 * Checked domain pages captured on each refreshUI and used by matchesUrl.
		 */
		private AbstractList domainPages;
		
		public RankChartOutputPanel(ReportPanel reportPanel) {
			super(project, reportPanel, true);
		}

		@Override
		public void requestRefresh() {
			// An inactive view only marks itself dirty, so no refresh is scheduled until it
			// becomes active.
			if (!CurrentRankChartView.this.isViewActive())
			{
				CurrentRankChartView.this.markDirty();
				return;
			}
			Application.log(Level.FINEST, "[" + getPanelName() + "] Refresh called");
			refreshRequested = true;
			getParentPanel().scheduleRefresh(this);
		}
		
		@Override
		protected boolean matchesUrl(String url)
		{
			// A null URL, or an empty or null page list, matches everything. Otherwise the first
			// page whose id the input model matches against the URL returns true.
			if (url == null)
				return true;
			
			boolean result = false; 
			if (domainPages == null || domainPages.size() == 0)
				result = true;
			else
			{
				Iterator it = domainPages.iterator();
				DomainPage dp = null;
                Integer domainPageId;
				while(it.hasNext())
				{
					dp = (DomainPage)it.next(); 
                    domainPageId = IntegerUtils.valueOf(dp.GetId());
					result = getInputModel().URLMatchesPageID(url, domainPageId, this);
					if (result == true)
						return true;
				}
			
			}
			return result;
		}

		public void handleSelection(  ChangeType changes )
		{
		}

		@Override
		public String getSubtitle()
		{
			return null;	
		}

		@Override
		public String getPanelName()
		{
			return "CurrentRankChartOutputPanel";			
		}

		@Override
		public synchronized void refreshUI()
		{
			Application.log(Level.FINEST, "[" + getPanelName() + "] Process & Refresh UI.");
			int endDay = chartPanel.getEndDayNumber();
			int startDay = chartPanel.getStartDayNumber();
			int seid = getInputModel().GetSelectedSEID();
			int keyId = getInputModel().GetSelectedKeyID();
			
			// Store checked domain pages
			this.domainPages = URLInputPanel.getInstance(CurrentRankChartView.this.project).getCheckedPages();
			
			// Update keywords
			this.updateKeywords(keyId, seid);
			
			// On first load the panel is marked not ready and data is loaded. The method returns
			// before pending changes are cleared.
			if (!isDataLoaded())
			{
				setReady(false);
				loadData(
						endDay, startDay, seid, keyId,
						CurrentRankChartView.this.chartPanel.getStartIndex(), CurrentRankChartView.this.chartPanel.getEndIndex());
				return;
			}
			
			// With no pending changes, refreshData decides between reloading and refiltering.
			ChangeType changes = reportView.getPendingChanges(CurrentRankChartView.this);
			if (changes == null)
			{
				refreshData(endDay, startDay, seid, keyId);
				return;
			}
			
			// Full refresh is checked before rebuild, so a change set that includes DATE_RANGE,
			// which appears in both tests, always loads data. A project or search-engine change
			// also empties the filter text.
			if (this.needsFullRefresh(changes))
			{
				if (changes.contains(ChangeType.PROJECT) ||
					changes.contains(ChangeType.SEARCH_ENGINE))
					CurrentRankChartView.this.filterComponent.SetFilterText("");
				// need to fetch and create chart
				loadData(
					endDay, startDay, seid, keyId,
					CurrentRankChartView.this.chartPanel.getStartIndex(), CurrentRankChartView.this.chartPanel.getEndIndex());
			}
			else if (this.needsRebuild(changes))
			{
				// empty table and process again
				clearData();
				applyFilter();	
			}
			
			// Once the changes are handled, the flag and this view's pending changes are both
			// reset.
			refreshRequested = false;
			reportView.setPendingChanges(CurrentRankChartView.this, null);
			
		}

		@Override
		public  AbstractResultSet getResultSet()
		{
			return null;
		}
		
		@Override
		public void updateRowLimit()
		{
			// The row limit follows the end index of the chart range.
			setRowLimit(CurrentRankChartView.this.chartPanel.getEndIndex());
			refreshChart();
		}

		@Override
		public JulianDay getStartDate() {
			return new JulianDay(CurrentRankChartView.this.chartPanel.getStartDayNumber());
		}

		@Override
		public JulianDay getEndDate() {
			return new JulianDay(CurrentRankChartView.this.chartPanel.getEndDayNumber());
		}

		@Override
		public int getGroupCount() {
			return 1;
		}
		
		public void restoreLegendSize() {
			// Saves the current divider location under LEGEND_DIVIDER_KEY, but only when it is
			// positive.
			int height = getLegendDividerLocation();
			if (height > 0)
				getParentPanel().getProject().GetProjectStorage().putInt(LEGEND_DIVIDER_KEY, height);
		}

		public void sizeLegend() {
			// The default is 80% of the main frame height minus 100; for example, a 900-pixel
			// frame gives (int)(0.8*800)=640. A stored value is used only when it is above 20.
			int height = (int)(0.8 * (UserInterface.getMainFrame().getHeight() - 100));

			storedHeight = getParentPanel().getProject().GetProjectStorage().getInt(getHeightKey(), 0);
			int value = getParentPanel().getProject().GetProjectStorage().getInt(LEGEND_DIVIDER_KEY, height);
			if (value > 20)
				height = value;
			setLegendDividerLocation(height);
		}
		
		@Override
		public boolean acceptsFilter(String url)
		{
			// Everything passes when filtering is disabled or the filter text is empty. Otherwise
			// ReportUtils.matchesSimpleFilter decides.
			if (!CurrentRankChartView.this.reportView.isFilterEnabled())
				return true;

			if (CurrentRankChartView.this.filterComponent.GetFilterText().length() == 0)
				return true;

			if (ReportUtils.matchesSimpleFilter(CurrentRankChartView.this.filterComponent, url))
				return true;

			return false;
		}
		
		@Override
		public boolean isSeriesSelected(TimeSeries ts, String selectedUrl)
		{
			// The series must be ChartTimeSeries, and selection comes from the series itself, so
			// selectedUrl is ignored.
			return ((ChartTimeSeries)ts).IsSelected();
		}

		@Override
		public int computeHeight() {
			// Reads the stored height, defaulting to 0, and caches it in storedHeight.
			this.storedHeight = this.getParentPanel().getProject().GetProjectStorage().getInt(this.getHeightKey(), 0);
			return this.storedHeight;
		}
		
		private boolean needsFullRefresh(ChangeType changeType)
		{
			// Any of these change types needs data fetched again through loadData.
			return changeType.contains(ChangeType.PROJECT) ||
				   changeType.contains(ChangeType.SEARCH_ENGINE) ||
				   changeType.contains(ChangeType.KEYWORDS) ||
				   changeType.contains(ChangeType.URLS) ||
				   changeType.contains(ChangeType.DATE_RANGE) ||
				   changeType.contains(ChangeType.RANK_LIMIT) ||
				   changeType.contains(ChangeType.GROUPING) ||
				   changeType.contains(ChangeType.COMPETITORS) ||
				   changeType.contains(ChangeType.HISTORY) ||
				   changeType.contains(ChangeType.LIMITS);
		}
		
		private boolean needsRebuild(ChangeType changeType)
		{
			// These change types need only the existing data cleared and refiltered.
			return changeType.contains(ChangeType.SELECTION) ||
			   changeType.contains(ChangeType.COLORS) ||
			   changeType.contains(ChangeType.FILTER) ||
			   changeType.contains(ChangeType.DATE_RANGE);
		}

		@Override
		public int getInitialIndex() {
			return 0;
		}
		
		private void refreshData(int endDay, int startDay, int seid, int keyId)
		{
			ReportContext context = null;
			// The report context is consulted only when no refresh was requested. After
			// requestRefresh, data is always reloaded.
			if (!refreshRequested)
				context = CurrentRankChartView.this.chartPanel.getReportContext();
			
			boolean shouldRepopulate = false;
			if (context != null)
			{
				// the report limits are not available yet
				if (context.getStatus() == -4)
					return;
				
				// Whether a reload is needed is decided by ReportChangeUtils from the report view
				// and the context.
				shouldRepopulate = ReportChangeUtils.needsRepopulate(reportView, context);
			}
			if (shouldRepopulate || this.refreshRequested)
				loadData(
						endDay, startDay, seid, keyId,
						CurrentRankChartView.this.chartPanel.getStartIndex(), CurrentRankChartView.this.chartPanel.getEndIndex());
			else
			{
				// Without a reload, the chart data is cleared and rebuilt through the filter.
				clearData();
				applyFilter();
			}
			refreshRequested = false;
		}

		@Override
		public void onDataReady()
		{
		}
		
	}

	@Override
	public String getTitle() {
		return ReportUtils.chartTitle;
	}


}
