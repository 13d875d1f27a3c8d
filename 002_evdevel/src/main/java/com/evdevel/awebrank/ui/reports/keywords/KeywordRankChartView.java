/*
 * Combines a date and position range panel (ChartRange) with an inner rank-chart output panel and
 * a legend panel that holds a text filter for the chart series. The constructor links the three:
 * input panel changes go to the range panel, and the range and output panels hold references to
 * each other. The options, legend and output getters build their panels on first use and register
 * them with the keyword rank controller on every call. Refreshes set refreshPending.
 * processAndRefresh then reads the search engine, keyword and URL selections and either rebuilds
 * the chart or reloads and refilters it. Settings are kept in project storage.
 */
package com.evdevel.awebrank.ui.reports.keywords;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.changes.ChangeType;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.ChartRange;
import com.evdevel.awebrank.ui.reports.ChartTimeSeries;
import com.evdevel.awebrank.ui.reports.ReportContext;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.data.DataFilterSetting;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.ReportInputSource;
import com.evdevel.ui.ReportPanel;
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
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jfree.data.time.TimeSeries;

/**
 * Report view that holds the input panel, the output ( chart panel )
 * 
 */

public class KeywordRankChartView

extends OutputView {

	/**
	 * Same object as the ReportPanel given to the constructor, cast so it can track pending
	 * changes and filter visibility; any other panel type fails the cast.
	 */
	private KeywordRankController reportController;
	private UIOutputViewManager outputViewManager;
	private ChartRange chartPanel;
	private RankChartOutputPanel outputPanel;
	private ReportInputPanel inputPanel;
	private JPanel optionsPanel;
	private JPanel legendPanel;        
	private FilterComponent filterComponent;
	/**
	 * Position limits offered in the options panel: 10, 20, 30, 40, 50 and 100, as strings.
	 */
	private ArrayList rankLimits;
	private ResourceBundle bundle;
	/**
	 * Set by openOutputView and refresh, cleared after a refresh is processed; while set,
	 * processRefresh ignores the filter setting and rebuilds the chart.
	 */
	private boolean refreshPending;
	
	/**
	 * Project storage key for the legend divider location written by saveLegendHeight and read by
	 * loadLegendHeight.
	 */
	public static final String LEGEND_HEIGHT_KEY = "LegendDivQ";

	
	public KeywordRankChartView( ReportPanel reportPanel, 
	                             ReportInputPanel inputPanel,
	                             UIOutputViewManager viewManager ) {
		super( reportPanel );
		this.reportController = (KeywordRankController) reportPanel;
		this.outputViewManager = viewManager;
		this.inputPanel = inputPanel;
		this.rankLimits = new ArrayList();
		rankLimits.add("10");
		rankLimits.add("20");
		rankLimits.add("30");
		rankLimits.add("40");
		rankLimits.add("50");
		rankLimits.add("100");
		this.bundle = Application.GetResourceBundle();
		
		// The output panel is created before the range panel, and the range panel takes this view,
		// so the cross links are set only after both exist.
		this.outputPanel = new RankChartOutputPanel( reportPanel );
		this.chartPanel = new ChartRange( reportPanel, inputPanel, this );
		outputPanel.setRangePanel( chartPanel );
		inputPanel.addChangeListener( chartPanel );
		chartPanel.setOutputPanel(outputPanel);         
	}
	
	public JulianDay getFromDate() {
		return new JulianDay(chartPanel.getFromDay());
	}	
	
	public JulianDay getToDate() {
		return new JulianDay(chartPanel.getToDay());
	}
	
	@Override
	public void setLegendVisible(boolean selected) {
		// Needs createLegendPanel to have built legendPanel first.
		legendPanel.setVisible(selected);        	
	}
	
	@Override
	public boolean isLegendVisible() {
		return legendPanel.isVisible();
	}
	
	public int getFromPosition() {
		return chartPanel.getFromPosition();
	}
	
	public int getToPosition() {
		return chartPanel.getToPosition();
	}
	
	@Override
	public AbstractReportPanel getRangePanel() {
		return chartPanel;
	}
	
	@Override
	public JPanel createOptionsPanel() {            
		// Builds a new options panel from the rank limits on each call and keeps the latest one.
		optionsPanel = chartPanel.createOptionsPanel(rankLimits);
		return optionsPanel;
	}
	
	@Override
	public JPanel getOptionsPanel() {
		// The options panel is built once, but it is registered with the controller on every call.
		if (optionsPanel == null)
		{
			createOptionsPanel();
		}
		reportController.registerOptionsPanel(optionsPanel);
		return optionsPanel;
	}
	
	@Override
	public ReportInputSource getInputSource() {
		return outputPanel;
	}
	

	@Override
	public JComponent createOutputComponent() {       
		return outputPanel.getContentPanel();
	}
	
	@Override
	public JComponent getOutputComponent() {
		JPanel panel = outputPanel.getContentPanel();
		reportController.registerOutputComponent(panel);
		return panel;
	}
	
	public void refreshChart() {
		// Forces a full update and copies the current position range before rebuilding, so the
		// chart and legend reflect the range panel's settings.
		outputPanel.setFullUpdate(true);
		outputPanel.setPositionRange(chartPanel.getFromPosition(), chartPanel.getToPosition());
		outputPanel.rebuildChart();
		outputPanel.updateLegend();
	}
	
	@Override
	public JPanel createLegendPanel() {
		// The filter component is created once and reused each time the legend panel is rebuilt,
		// so its text survives. It starts with empty text and the first criterion selected.
		if (filterComponent == null)
		{
			filterComponent = new FilterComponent(bundle);
			filterComponent.SetCustomTooltip(bundle.getString("url.title"));
			filterComponent.SetFilterText("");                        
			filterComponent.SetSelectedIndex(0);
		}
		
		// A new legend panel replaces the old one on every call, with the filter placed on its
		// west side.
		legendPanel = new JPanel(new BorderLayout());
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createEmptyBorder());

		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		c.gridx = 0;          
		c.insets = new Insets(3, 0, 4, 0);
		
		p.add(filterComponent, c);
		
		legendPanel.add(p, BorderLayout.WEST);                 
		// Legend visibility follows the controller's filter visibility flag.
		setLegendVisible(reportController.isFilterVisible());
		return legendPanel;
	}
	
	@Override
	public JPanel getLegendPanel() {
		if (legendPanel == null)
		{
			createLegendPanel();
		}
		reportController.registerLegendPanel(legendPanel);
		return legendPanel;
	}
	
	@Override
	public UIOutputViewManager getOutputViewManager() {
		return outputViewManager;
	}
	
	public void openOutputView(){
		Project project = (Project) getReportPanel().getProject();
		// Registers this view's manager as the project's current output view before any refresh.
		project.SetUIReportOutputView( getReportPanel(), outputViewManager );

		Vector v = new Vector();
		v.add( chartPanel );      
		// Marks a refresh as pending so that the next processRefresh rebuilds the chart instead of
		// only reloading data.
		refreshPending = true;
		getReportPanel().refreshPanels(v); 			
	}
	
	@Override
	public void activateView() {
		Project project = (Project) getReportPanel().getProject();
		project.SetUIReportOutputView( getReportPanel(), outputViewManager );
		// Unlike openOutputView, this redraws straight away through refreshChart and leaves
		// refreshPending as it is.
		refreshChart();
	}
	
	@Override
	public void loadSettings() {
		// Range settings are loaded first, then the legend height, then the filter state stored
		// under this report's id.
		chartPanel.loadSettings();
		outputPanel.loadLegendHeight();
		((AWRUIOutputViewManager)outputViewManager).restoreFilterState(reportController.getProject().GetProjectStorage(), 
		                                                               getReportPanel().getReportId());
	}
	
	@Override
	public void saveSettings() {
		chartPanel.saveSettings();
		outputPanel.saveLegendHeight();
		((AWRUIOutputViewManager)outputViewManager).saveFilterState(reportController.getProject().GetProjectStorage(), 
		                                                            getReportPanel().getReportId());
	}
	
	public boolean isInitialized() {
		// True only when both the range panel and the chart panel report being initialized.
		return chartPanel.isInitialized() && outputPanel.isInitialized();
	}
	
	@Override
	public String getIconPath() {
		return "com/evdevel/awebrank/ui/chart.png";
	}
      
	public HashMap getChartData() {
		return outputPanel.getChartData();
	}
	
	@Override
	public String getTitle() {
		return ReportUtils.chartTitle; 
	}      
	
	/**
	 * * Keyword rank chart output panel implementation
	 * 
	 */      
	class RankChartOutputPanel extends AbstractRankChartPanel {
		/**
		 * Filled from storage under getStorageKey, which is a different key from
		 * LEGEND_HEIGHT_KEY.
		 */
		private int legendHeight = -1;

		public RankChartOutputPanel( ReportPanel reportPanel ) {
			super( reportPanel, true, "cr.pos", true );
		}
		
		@Override
		public void refresh() {
			// in case the report is being refreshed outside the input panels
			if ( !KeywordRankChartView.this.isDisplayed() ) {
				KeywordRankChartView.this.showView();
				return;
			}
			AbstractApplication.log(Level.FINEST, "[" + getPanelName() + "] Refresh called");
			// The pending flag is set before the owner panel refreshes, so the processing that
			// follows rebuilds the chart.
			KeywordRankChartView.this.refreshPending = true;
			getOwnerPanel().refreshPanel(this);
		}
		
		public void onChange(ChangeType changeType) {}


		@Override
		public String getDescription() {
			return null;
		}	
		
		@Override
		public String getPanelName() {
			return "KeywordRankChartOutputPanel";
		}
		
		@Override
		public void updatePositionLimit() {	
			// The chart's maximum position follows the range panel's upper position.
			setMaxPosition( KeywordRankChartView.this.chartPanel.getToPosition() );
			updateChart();               
		}
		
		@Override
		protected boolean includesQuery( Query query ) {
			
			// include the query if it is selected in the Queries input panel
			// or if there's nothing selected in the Queries input panel, since
			// in this case all the queries are selected by default
			Vector v = (Vector) KeywordInputPanel.getInstance((Project) getOwnerPanel().getProject() ).getSelectedQueries();
			// A null selection or a null query counts as included. With selected IDs {3, 7}, query
			// 7 returns true and query 5 returns false.
			if( v == null || query == null ) {
				return true;
			}
			boolean found = false;
			Iterator iterator = v.iterator();
			int id = query.GetID();
			// Matches by query ID, not by object identity, and stops at the first match.
			while( iterator.hasNext() && !found ) {
				if( id == ( (Query) iterator.next() ).GetID() ) {
					found = true;
				}
			}
			return found;
		}
		
		
		@Override
		public synchronized void processAndRefresh() {
			AbstractApplication.log( Level.FINEST, "[" + getPanelName() + "] Process & Refresh UI." );
			
			// get the all available data needed for the data query
			int to = KeywordRankChartView.this.chartPanel.getToDay();
			int from = KeywordRankChartView.this.chartPanel.getFromDay();
			int seId = SEInputPanel.getDefault( (Project) getOwnerPanel().getProject() ).getSelectedSearchEngineId();
			Query query = KeywordInputPanel.getInstance( (Project) getOwnerPanel().getProject() ).getSelectedQuery();
			// -1 when no single query is selected; the value is passed to processRefresh only.
			int querySEId = (query != null) ? query.GetID() : -1;
			AbstractList urls = URLInputPanel.getInstance( (Project) getOwnerPanel().getProject() ).getSelectedUrls();
			
			// The current search engine and URLs are applied before any build or reload path runs.
			setSelection(seId, urls);
			
			// On the first run the full chart is built with partial update off. The method returns
			// without clearing refreshPending or the pending change.
			if( isInitialized() == false ) {                            
				setPartialUpdate(false);
				buildChart( to, from, seId, urls, 
				        KeywordRankChartView.this.chartPanel.getFromPosition(), KeywordRankChartView.this.chartPanel.getToPosition());
				
				return;
			}            
			ChangeType change = KeywordRankChartView.this.reportController.getPendingChange(KeywordRankChartView.this);
			// With no pending change, processRefresh decides between rebuild and reload from the
			// filter setting and refreshPending.
			if(change == null) {
				processRefresh( to, from, seId, querySEId, urls );
				return;
			}
			if( needsFullRefresh(change) ) {
				// A search engine change, or the first search engine being added, also clears the
				// filter text before the rebuild.
				if( change.matches( ChangeType.SEARCH_ENGINE_CHANGED ) || change.matches( ChangeType.FIRST_SEARCH_ENGINE_ADDED ) ) {
					KeywordRankChartView.this.filterComponent.SetFilterText( "" );                                        
				}

				buildChart( to, from, seId, urls, 
					KeywordRankChartView.this.chartPanel.getFromPosition(), KeywordRankChartView.this.chartPanel.getToPosition());                                
			}
			else if (needsDataReload( change )) {
				reloadData();
				applyFilter();
			}
			// Clearing both flags keeps the same change from being processed again on the next
			// refresh.
			KeywordRankChartView.this.refreshPending = false;   
			KeywordRankChartView.this.reportController.setPendingChange( KeywordRankChartView.this, null );
		}
		
		@Override
		public AbstractResultSet getResultSet() {
			return null;
		}

		@Override
		public JulianDay getFromDate() {
			return new JulianDay( KeywordRankChartView.this.chartPanel.getFromDay() );
		}

		@Override
		public JulianDay getToDate() {
			return new JulianDay( KeywordRankChartView.this.chartPanel.getToDay() );
		}      
		
		@Override
		public int getChartType() {
			return 1;
		}            
		
		public void saveLegendHeight() {
			// Only a positive divider location is stored; zero or a negative value leaves the
			// stored one unchanged.
			int h = getLegendDividerLocation(); 
			if (h > 0)
			{
				getOwnerPanel().getProject().GetProjectStorage().putInt(LEGEND_HEIGHT_KEY, h);
			}
		}
		
		public void loadLegendHeight() {

			// Default divider location is 80% of the main frame height minus 100. For example, a
			// 700-pixel frame gives (700 - 100) * 0.8 = 480.
			int legendHeightQ = (int) ((UserInterface.getMainFrame().getHeight() - 100) * 0.8);
			this.legendHeight = getOwnerPanel().getProject().GetProjectStorage().getInt(getStorageKey(), 0);
			int l = getOwnerPanel().getProject().GetProjectStorage().getInt(LEGEND_HEIGHT_KEY, legendHeightQ);
			// A stored location of 20 or less falls back to the default. For example, 15 becomes
			// 480 with a 700-pixel frame.
			if (l <= 20) l = legendHeightQ;
			setLegendDividerLocation(l);                        
		}
		
		@Override
		public boolean matchesFilter(String text) {
			// Every series passes while the filter is hidden or its text is empty; otherwise the
			// simple filter decides.
			if (! KeywordRankChartView.this.reportController.isFilterVisible() ) {
				return true;
			}
			if (KeywordRankChartView.this.filterComponent.GetFilterText().length() == 0) {
				return true;
			}            
			if (ReportUtils.matchesSimpleFilter(KeywordRankChartView.this.filterComponent, text)) {
				return true;
			}            
			return false;
		}
		
		@Override
		public boolean isSeriesSelected(TimeSeries s, String sid) {
			// The sid argument is ignored, and s must be a ChartTimeSeries for the cast to work.
			return  ((ChartTimeSeries) s).IsSelected();                        
		}
		
		@Override
		public int getStoredLegendHeight() {
			// Reads storage again on every call and updates the cached field.
			this.legendHeight = getOwnerPanel().getProject().GetProjectStorage().getInt(getStorageKey(), 0);
			return this.legendHeight;
		}
		
		@Override
		public int getInitialIndex() {
			return 0;
		}
		
		@Override
		public void reset() {
		}           
		
		/**
		 * Decides whether the chart is rebuilt or only reloaded and filtered again
		 * 
		 * @param to        end of the interval
		 * @param from    start of the interval
		 * @param seId    search engine id
		 * @param urls    list of URL's
		 */
		private void processRefresh( int to, int from, int seId, int querySEId, AbstractList urls) {
			// The filter setting is read only when no refresh is pending; with a pending refresh,
			// filter stays null and the chart is rebuilt.
			DataFilterSetting filter = null;
			if (KeywordRankChartView.this.refreshPending == false) {
				filter = KeywordRankChartView.this.chartPanel.getFilterSetting();
			}
			boolean rebuild = false;
			if (filter != null) {                
				int s = filter.getStatus();
				// status -2: leave the chart as it is
				if( s == -2) {
					return;
				}
				// This branch runs only when refreshPending is false, so
				// ReportContext.requiresRebuild decides here.
				rebuild = 
					ReportContext.requiresRebuild( filter ) 
					|| KeywordRankChartView.this.refreshPending ;
			}                
			else {
				rebuild = KeywordRankChartView.this.refreshPending;
			}

			if(rebuild) {
				buildChart( to, from, seId, urls, 
					KeywordRankChartView.this.chartPanel.getFromPosition(), KeywordRankChartView.this.chartPanel.getToPosition() );
			}
			else {
				// Without a rebuild, the data is reloaded and the filter reapplied on the existing
				// chart.
				reloadData();
				applyFilter();
			}               
			KeywordRankChartView.this.refreshPending = false;
		}

		/**
		 * Determine if the chart has to be built again.
		 * 
		 * @param change    the last change
		 * @return            true if the chart needs to be rebuilt, false otherwise
		 */
		private boolean needsFullRefresh( ChangeType change ) {
			// True if the change matches any of these types, each of which leads to a full chart
			// rebuild in processAndRefresh.
			return    change.matches( ChangeType.SEARCH_ENGINE_CHANGED )
				    || change.matches( ChangeType.FIRST_SEARCH_ENGINE_ADDED )
					|| change.matches( ChangeType.QUERY_URL_CHANGED )
					|| change.matches( ChangeType.PERIOD_CHANGED )
					|| change.matches( ChangeType.LAST_SEARCH_ENGINE_DELETED )
					|| change.matches( ChangeType.SEARCH_ENGINE_QUERY_CHANGED )
					|| change.matches( ChangeType.QUERY_PROCESSED )
					|| change.matches( ChangeType.SEARCH_ENGINE_REFRESHED )
					|| change.matches( ChangeType.URL_ADDED )
						|| change.matches( ChangeType.TIME_ZONE_CHANGED )
			;
		}

		private boolean needsDataReload( ChangeType change ) {
			// These changes lead only to reloadData and applyFilter, and only when
			// needsFullRefresh is false.
			return    change.matches( ChangeType.RANKS_UPDATED )
					|| change.matches( ChangeType.SELECTION_CHANGED )
					|| change.matches( ChangeType.FILTER_CHANGED )               
			;
		}

	}  
	
	/**
	 * * Filter panel for the chart series
	 *
	 */
	private class FilterComponent extends FilterPane {     
		public FilterComponent( ResourceBundle bundle ) {
			super(bundle, true);
			// Default filter criteria are added once at construction.
			AddDefaultCriterias();
		}
		
		@Override
		public void FilterData() {
			// Filtering is handed to the output panel, which reapplies the filter to the current
			// chart.
			KeywordRankChartView.this.outputPanel.applyFilter();
		}
	}
      
}
